package com.melriro;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.TextView;

import java.text.DateFormatSymbols;

/**
 * Allows the user to select the month and year.
 *
 */
public class MonthYearPickerDialog extends Dialog implements AdapterView.OnItemClickListener, View.OnClickListener
{
    // Keys used in saving the year/month selected to a bundle
    public static String YEAR_SELECTED = "YearSelected";
    public static String MONTH_SELECTED = "MonthSelected";

    // Month names
    public static String[] mMonthNames = new DateFormatSymbols().getMonths();

    // Date selections
    private int mYearSelected = 1970;
    private int mMonthSelected = 0;

    // Other
    private Context mParentContext = null;
    private MonthYearPickerListener mListener = null;

    // Controls
    private ImageButton mBtnNextYear = null;
    private ImageButton mBtnPrevYear = null;
    private TextView mTxtYearDisplay = null;
    private Button mBtnSet = null;
    private Button mBtnCancel = null;

    /**
     * Constructor.
     *
     * @param context The context.
     * @param listener The listener.
     * @param year The year to display.
     * @param month The month to display.
     */
    public MonthYearPickerDialog(Context context, MonthYearPickerListener listener, int year, int month)
    {
        super(context);
        mParentContext = context;
        mListener = listener;
        mYearSelected = year;
        mMonthSelected = month;
        // The title is set here so the starting month and year show before any interaction.
        setTitle(getSelectedMonthYear());
    }

    /**
     * Sets up the view containing the month and year pickers.
     */
    @Override
    public void onCreate(Bundle data)
    {
        super.onCreate(data);
        setContentView(R.layout.month_year_picker);

        // Get the controls and add event handlers
        mBtnPrevYear = (ImageButton)findViewById(R.id.btnPrevYear);
        mBtnPrevYear.setOnClickListener(this);
        mBtnNextYear = (ImageButton)findViewById(R.id.btnNextYear);
        mBtnNextYear.setOnClickListener(this);
        mTxtYearDisplay = (TextView)findViewById(R.id.txtYearDisplay);
        mTxtYearDisplay.setText(mYearSelected + "");

        // Display the list of months and add event handler
        GridView gridview = (GridView) findViewById(R.id.gridviewMonths);
        // A grid position equals an index into mMonthNames, which onItemClick stores as the month.
        gridview.setAdapter(new MonthsListAdapter(mParentContext, mMonthNames));
        gridview.setOnItemClickListener(this);

        // Add onclick handlers
        mBtnSet = (Button)findViewById(R.id.buttonSetMonthYear);
        mBtnSet.setOnClickListener(this);
        mBtnCancel = (Button)findViewById(R.id.buttonCancelMonthYear);
        mBtnCancel.setOnClickListener(this);
    }

    /**
     * Handles the button clicks (next/prev year, set/cancel).
     */
    @Override
    public void onClick(View view)
    {
        if (view == mBtnPrevYear)
        {
            // Go back one year
            decrSelectedYear();
        }
        else if (view == mBtnNextYear)
        {
            // Go forward one year
            incrSelectedYear();
        }
        else if (view == mBtnSet)
        {
            // Set the date
            mListener.onPicked(mYearSelected, mMonthSelected);
            dismiss();
        }
        else if (view == mBtnCancel)
        {
            // Date setting was cancelled
            dismiss();
        }
    }

    /**
     * Updates the dialog title with the selected month and year when user
     * clicks on a month.
     */
    public void onItemClick(AdapterView<?> parent, View v, int position, long id)
    {
        // Clicking a month only updates the title. Nothing reaches the listener until Set is
        // pressed.
        mMonthSelected = position;
        setTitle(getSelectedMonthYear());
    }

    /**
     * Returns a (long) string for the selected month and year.
     *
     * @return A (long) string for the selected month and year.
     */
    protected String getSelectedMonthYear()
    {
        return mMonthNames[mMonthSelected] + " " + mYearSelected;
    }

    /**
     * Increments the year and updates the display.
     */
    private void incrSelectedYear()
    {
        // The year has no upper or lower bound.
        mYearSelected++;
        showYearChange();
    }

    /**
     * Decrements the year and udpates the display.
     */
    private void decrSelectedYear()
    {
        mYearSelected--;
        showYearChange();
    }

    /**
     * Updates the dialog title and year display when the next/prev
     * button clicked.
     */
    private void showYearChange()
    {
        mTxtYearDisplay.setText(mYearSelected + "");
        setTitle(getSelectedMonthYear());
    }
}
