package com.melriro;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Calendar;
import java.util.Properties;

import org.ksoap2.serialization.SoapObject;

/**
 * Setup options for viewing expense reports.
 *
 */
public class ExpenseReportSetupActivity extends Activity implements View.OnClickListener
{
    // Request constants
    public static final int REQUEST_MONTH_INCOME_EXPENSE_REPORT = 1;
    /**
     * ReportType values sent to ExpenseReportActivity are its REPORT_TYPE constants, not these.
     */
    public static final int REQUEST_MONTH_EXPENSES_REPORT = 2;

    // Current date info
    protected Calendar mCalendar = Calendar.getInstance();
    /**
     * Calendar.MONTH is zero-based (0 = January), the same indexing as mMonthNames, so it can
     * index that array directly. Each report keeps its own year and month, and both start at the
     * current month.
     */
    protected int mYearIncomeExpenseReport = mCalendar.get(Calendar.YEAR);
    protected int mMonthIncomeExpenseReport = mCalendar.get(Calendar.MONTH);
    protected int mYearExpensesReport = mCalendar.get(Calendar.YEAR);
    protected int mMonthExpensesReport = mCalendar.get(Calendar.MONTH);

    // Controls for selecting report criteria
    protected TextView mTxtMonthIncomeExpenseReport = null;
    protected Button mBtnMonthPickerIncomeExpenseReport = null;
    protected Button mBtnViewIncomeExpenseReport = null;
    protected TextView mTxtMonthExpensesReport = null;
    protected Button mBtnMonthPickerExpensesReport = null;
    protected Button mBtnViewExpensesReport = null;

    // User/Account info
    protected String mUsername = null;
    protected String mPassword = null;
    protected String mCurrency = null;

    /**
     * Gets the instance controls and the username from the bundle.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.expense_report_setup);

        // Income & Expense report criteria
        mTxtMonthIncomeExpenseReport = (TextView)findViewById(R.id.txtIncomeAndExpenseReportMonth);
        mBtnMonthPickerIncomeExpenseReport = (Button)findViewById(R.id.btnMonthPickerIncomeAndExpenseReport);
        mBtnViewIncomeExpenseReport = (Button)findViewById(R.id.buttonViewIncomeAndExpenseReport);
        displayMonthIncomeExpensesReport();

        // Set the button click events and the month click event
        mBtnViewIncomeExpenseReport.setOnClickListener(this);
        mTxtMonthIncomeExpenseReport.setOnClickListener(this);
        mBtnMonthPickerIncomeExpenseReport.setOnClickListener(this);

        // Expense report criteria
        mTxtMonthExpensesReport = (TextView)findViewById(R.id.txtExpensesReportMonth);
        mBtnMonthPickerExpensesReport = (Button)findViewById(R.id.btnMonthPickerExpensesReport);
        mBtnViewExpensesReport = (Button)findViewById(R.id.buttonViewExpensesReport);
        displayMonthExpensesReport();

        // Set the button click events and the month click event
        mBtnViewExpensesReport.setOnClickListener(this);
        mTxtMonthExpensesReport.setOnClickListener(this);
        mBtnMonthPickerExpensesReport.setOnClickListener(this);

        // Get username, password and currency
        Bundle bundle = this.getIntent().getExtras();
        // These keys must match the extras put in by whatever starts this activity. The username
        // and password are passed to every Client created for a report.
        mUsername = bundle.getString("username");
        mPassword = bundle.getString("password");
        mCurrency = bundle.getString("currency");
    }

    /**
     * Handles the button clicks.
     */
    public void onClick(View view)
    {
        // Views are matched by identity. The month label and its picker button open the same
        // dialog.
        if (view == mBtnViewIncomeExpenseReport)
        {
            startActivityIncomeExpenseReport();
        }
        else if (view == mTxtMonthIncomeExpenseReport || view == mBtnMonthPickerIncomeExpenseReport)
        {
            // The dialog opens on this report's current selection. Its listener writes back only
            // this report's fields.
            MonthYearPickerDialog picker = new MonthYearPickerDialog(
                    this,
                    new MonthYearPickerListenerForIncomeExpenseReport(),
                    mYearIncomeExpenseReport,
                    mMonthIncomeExpenseReport);

            picker.show();
        }
        else if (view == mBtnViewExpensesReport)
        {
            startActivityExpensesReport();
        }
        else if (view == mTxtMonthExpensesReport || view == mBtnMonthPickerExpensesReport)
        {
            MonthYearPickerDialog picker = new MonthYearPickerDialog(
                    this,
                    new MonthYearPickerListenerForExpensesReport(),
                    mYearExpensesReport,
                    mMonthExpensesReport);

            picker.show();
        }
    }

    /**
     * A non-static inner class, so it can update the outer activity's fields and refresh the
     * label. Picking a month here leaves the expenses report's month unchanged.
     */
    public class MonthYearPickerListenerForIncomeExpenseReport implements MonthYearPickerListener
    {
        public void onPicked(int year, int month)
        {
            mYearIncomeExpenseReport = year;
            mMonthIncomeExpenseReport = month;
            displayMonthIncomeExpensesReport();
        }
    }

    public class MonthYearPickerListenerForExpensesReport implements MonthYearPickerListener
    {
        public void onPicked(int year, int month)
        {
            mYearExpensesReport = year;
            mMonthExpensesReport = month;
            displayMonthExpensesReport();
        }
    }

    /**
     * Get money in/out amounts and start activity for displaying an income
     * and expense report.
     */
    protected void startActivityIncomeExpenseReport()
    {
        // Get the money in/out amounts for the month/year selected
        Client clientER = new Client(mUsername, mPassword);
        // If prop is null, or the month index is outside mMonthNames, the exception is caught
        // below, no report activity starts and a message says so.
        Properties prop = clientER.getIncomeExpense(mYearIncomeExpenseReport, mMonthIncomeExpenseReport);

        // Start ExpenseReportActivity
        Intent i = new Intent(this, ExpenseReportActivity.class);
        Bundle bundle = new Bundle();
        bundle.putInt("ReportType", ExpenseReportActivity.REPORT_TYPE_INCOME_EXPENSE);

        // Put data into bundle
        try
        {
            bundle.putString("expenseAmount", prop.getProperty("expenseAmount"));
            bundle.putString("incomeAmount", prop.getProperty("incomeAmount"));
            bundle.putString("currency", mCurrency);
            bundle.putString("year", mYearIncomeExpenseReport + "");
            // The month is sent as its name and the year as a string, not as numbers.
            bundle.putString("month", MonthYearPickerDialog.mMonthNames[mMonthIncomeExpenseReport]);
            i.putExtras(bundle);
            startActivity(i);
        }
        catch (Exception ex)
        {
            Toast.makeText(this, "Can't get the report data.  Try again later", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Builds the expenses report from rows holding "description" and "amount". A null result
     * starts nothing and shows a message.
     */
    protected void startActivityExpensesReport()
    {
        // Get the list of expense amounts by description for the year/month
        Client clientER = new Client(mUsername, mPassword);
        SoapObject soExpenses = clientER.getExpensesGroupByDescription(mYearExpensesReport, mMonthExpensesReport);

        // If we got the list back then display the report
        if (soExpenses != null)
        {
            // Get the expense descriptions and amounts
            int iRowCount = soExpenses.getPropertyCount();
            // These are parallel arrays: index i in descriptions belongs to index i in amounts.
            // With zero rows the report still starts, with empty arrays and a total of "0.0".
            String[] descriptions = new String[iRowCount];
            String[] amounts = new String[iRowCount];
            float tempAmount;
            float totalAmount = 0;
            SoapObject temp;   // temp place holder for SoapObject
            for (int i = 0; i < iRowCount; i++)
            {
                // Get description and amount
                temp = (SoapObject)soExpenses.getProperty(i);
                descriptions[i] = (String)temp.getProperty("description");
                amounts[i] = (String)temp.getProperty("amount");

                // Update the total expense amount
                tempAmount = 0;
                try
                {
                    tempAmount = Float.parseFloat(amounts[i]);
                }
                catch (Exception e)
                {
                    // Intentionally blank
                }
                totalAmount += tempAmount;
            }

            // Start ExpenseReportActivity
            Intent i = new Intent(this, ExpenseReportActivity.class);
            Bundle bundle = new Bundle();
            bundle.putInt("ReportType", ExpenseReportActivity.REPORT_TYPE_EXPENSES);

            // Create report from list of expenses
            try
            {
                bundle.putStringArray("description", descriptions);
                bundle.putStringArray("amount", amounts);
                // Rounds to cents. For example, 12.3456 becomes 1234.56, then Math.round gives
                // 1235, then 12.35. Trailing zeros are dropped, so 10.5 gives "10.5" and 10 gives
                // "10.0".
                bundle.putString("totalAmount", "" + Math.round(totalAmount * 100) / 100f);
                bundle.putString("currency", mCurrency);
                bundle.putString("year", mYearExpensesReport + "");
                bundle.putString("month", MonthYearPickerDialog.mMonthNames[mMonthExpensesReport]);
                i.putExtras(bundle);
                startActivity(i);
            }
            catch (Exception e)
            {
                // Intentionally blank
            }
        }
        else
        {
            Toast.makeText(this, "Can't get the report data.  Try again later", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Displays the month/year selected/defaulted on the screen.
     */
    protected void displayMonthIncomeExpensesReport()
    {
        // The label shows the month name, a space, then the year, which is the same format as the
        // picker's title.
        mTxtMonthIncomeExpenseReport.setText(
                MonthYearPickerDialog.mMonthNames[mMonthIncomeExpenseReport] + " " + mYearIncomeExpenseReport);
    }

    protected void displayMonthExpensesReport()
    {
        mTxtMonthExpensesReport.setText(
                MonthYearPickerDialog.mMonthNames[mMonthExpensesReport] + " " + mYearExpensesReport);
    }
}
