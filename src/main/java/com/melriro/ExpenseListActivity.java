package com.melriro;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.Calendar;

/**
 * Expense List Activity implements common functions for handling the UI when the user 
 * views the list of expenses for local or online mode. To write an activity
 * that uses this abstract class, it has to define the actions of each function that is
 * marked abstract.
 * 
 */
public abstract class ExpenseListActivity extends ListActivity
implements View.OnClickListener, MonthYearPickerListener 
{
	/**
	 * Key under which the form activities report which action they performed.
	 */
	public static final String REQUEST_CODE_DETAIL = "REQUEST_CODE_DETAIL";

	// Menu request codes
	protected static final int MENU_ITEM_ONLINE = Menu.FIRST;
	protected static final int MENU_ITEM_LOCAL = Menu.FIRST + 1;
	protected static final int MENU_ITEM_LOGOUT = Menu.FIRST + 4;
	protected static final int MENU_ITEM_REPORTS = Menu.FIRST + 29;
	protected static final int MENU_ITEM_NEW = Menu.FIRST + 9;
	protected static final int MENU_ITEM_HELP = Menu.FIRST + 89;

	// Menu request titles
	protected static final String MENU_ITEM_ONLINE_TITLE = "Online";
	protected static final String MENU_ITEM_LOCAL_TITLE = "Offline";
	protected static final String MENU_ITEM_REPORTS_TITLE = "Reports";
	protected static final String MENU_ITEM_LOGOUT_TITLE = "Logout";
	protected static final String MENU_ITEM_NEW_TITLE = "New";
	protected static final String MENU_ITEM_HELP_TITLE = "Help";


	// Define the request codes for ourselves
	public static final int REQUEST_LOGIN = Menu.FIRST + 9;
	public static final int REQUEST_EXPENSE_ENTRY_NEW = Menu.FIRST;
	public static final int REQUEST_EXPENSE_ENTRY_VIEW = Menu.FIRST + 1;
	public static final int REQUEST_EXPENSE_ENTRY_DELETE = Menu.FIRST + 2;
	public static final int REQUEST_EXPENSE_ENTRY_EDIT = Menu.FIRST + 3;
	public static final int REQUEST_EXPENSE_ENTRY_UPLOAD = Menu.FIRST + 4;
	public static final int REQUEST_EXPENSE_ENTRY_NEW_ONLINE = Menu.FIRST + 10;
	public static final int REQUEST_DATE_PICKER = Menu.FIRST + 29;

	/**
	 * Read once in onCreate, so subclasses must set it before super.onCreate runs, or the title is
	 * empty.
	 */
	protected String mTitle = "";

	protected int mTitlebarColor = Resources.COLOR_ONLINE;
	protected Calendar mCalendar = Calendar.getInstance();
	/**
	 * Month is 0-based as Calendar returns it, and it indexes MonthYearPickerDialog.mMonthNames
	 * directly.
	 */
	protected int mYearSelected = mCalendar.get(Calendar.YEAR);
	protected int mMonthSelected = mCalendar.get(Calendar.MONTH);

	protected Button mBtnAddNewExpense = null;
	protected TextView mTxtMonthYearSelection = null;
	protected Button mBtnMonthPicker = null;
	protected Menu mMenu = null; // online/local menu


	// titlebar
	protected TextView mTxtTotalAmount = null;
	protected TextView mTxtViewTitle = null;
	protected RelativeLayout mLayoutTitlebar = null;
	protected String mUsername = null; // needed to login for online mode
	protected String mPassword = null; // needed to login for online mode 
	protected String mCurrencyCode = ""; // holds what currency the signed in user has
	protected String mDefaultPaymentMethod = "0";
	
	/**
	 * Pulls out the Extra from the Intent passed into this Activity.  Every instance 
	 * of this class needs to have all these fields in the Intent. 
	 * 
	 * @param savedInstanceState bundles of saved app data
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setTitle("melriRo");
		setContentView(R.layout.expense_list);

		// Read the values passed in the Intent
		Bundle data = getIntent().getExtras(); 

		// Extras are required; the bundle is dereferenced without a null check. Missing keys leave
		// these fields null.
		mUsername = data.getString("username"); 
		mPassword = data.getString("password"); 
		mCurrencyCode = data.getString("currency");
		mDefaultPaymentMethod = data.getString("defaultPaymentMethod");

		// titlebar and add new expense button
		mLayoutTitlebar = (RelativeLayout) findViewById(R.id.titlebar);
		mTxtViewTitle = (TextView) findViewById(R.id.textTitle);
		// mTitle must already hold the subclass's title here.
		mTxtViewTitle.setText(mTitle);

		mTxtTotalAmount = (TextView) findViewById(R.id.txtTotalAmount);
		mBtnAddNewExpense = (Button) findViewById(R.id.btnAddNewExpense);
		mBtnAddNewExpense.setOnClickListener(this);

		mTxtMonthYearSelection = (TextView) findViewById(R.id.txtMonthYearSelected);
		mBtnMonthPicker = (Button) findViewById(R.id.btnMonthPicker);
		mBtnMonthPicker.setOnClickListener(this);

		// Shows the current month and year before the click listener is attached.
		showSelectedMonthYear();
		mTxtMonthYearSelection.setOnClickListener(this);
	}

	/**
	 * Handle the onClick events here (add new expense button pressed and 
	 * the Month Year text is pressed).
	 */
	public void onClick(View view) 
	{
		if (view == mBtnAddNewExpense)
			startActivityNewExpenseEntry();
		else if (view == mTxtMonthYearSelection || view == mBtnMonthPicker)
			showMonthYearPickerDialog();
	}
	
	/**
	 * month must be 0-based, matching mMonthSelected, because it is used as an array index. The
	 * list is reloaded for every pick.
	 */
	public void onPicked(int year, int month)
	{
		mYearSelected = year;
		mMonthSelected = month;
		showSelectedMonthYear();
		refreshList();
	}


	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		// position and id are forwarded unchanged; the subclass decides how to load that entry.
		startActivityEditExpenseEntry(position, id);
	}

	/**
	 * Override this method to refresh the list in this ExpenseList
	 *
	 */
	public abstract void refreshList();
	
	// start the Activity for editing the expense entry that was clicked.
	protected abstract void startActivityEditExpenseEntry(int position, long id);
	
	/**
	 * Start the Activity for entering a new expense.  The workflow differs
	 * between local and online mode, so each child class defines it.
	 */
	protected abstract void startActivityNewExpenseEntry();

	/**
	 * Handle changing the month and year and updating the expense list.
	 * This will be available from the Expense List page so the user can choose
	 * to change the month and year querying from.  The query is then executed
	 * against the server or local database based on the mode (Online or Local).
	 */
	protected void showMonthYearPickerDialog() 
	{
		MonthYearPickerDialog picker = new MonthYearPickerDialog(this, this, mYearSelected, mMonthSelected);			
		picker.show();
	}

	/**
	 * Update the text in the UI with the current month and year selected.
	 */
	protected void showSelectedMonthYear() 
	{
		// Example: month 0 and year 2010 show the first entry of mMonthNames followed by " 2010".
		mTxtMonthYearSelection.setText(new StringBuilder(MonthYearPickerDialog.mMonthNames[mMonthSelected])
		.append(" ").append(mYearSelected).toString());
	}

	/**
	 * Add the app data to the Bundle passed in.
	 */
	protected void putAppDataInBundle(Bundle bundle)
	{
		// These four keys are what ExpenseEntryFormActivity.initData reads. "currency" must be
		// non-null there, and "defaultPaymentMethod" falls back to 0 unless it parses as an
		// integer.
		bundle.putString("username", mUsername);
		bundle.putString("password", mPassword);
		bundle.putString("currency", mCurrencyCode);
		bundle.putString("defaultPaymentMethod", mDefaultPaymentMethod);
	}
	
	/**
	 * Start the LoginActivity passing the username so
	 * the activity can login the user.
	 */
	protected void startActivityLogin() 
	{
		Intent intent = new Intent(this, LoginActivity.class);
		Bundle bundleData = new Bundle();
		// Only the username is passed to the login screen, not the password.
		bundleData.putString("username", mUsername);
		intent.putExtras(bundleData);
		startActivityForResult(intent, REQUEST_LOGIN);
	}
	
	protected abstract void putExpenseDataInBundle(Bundle bundle, int position, long id);

	/**
	 * Returns true if the user is logged in or if the login parameters
	 * a user and password exist.
	 * 
	 * @return boolean true if the user is logged in.
	 */
	protected boolean isLoggedIn()
	{
		// Both values must be non-empty. The form activity's check accepts empty strings.
		return mUsername != null && mUsername.length() > 0 &&
		mPassword != null && mPassword.length() > 0;
	}
	
	/**
	 * The following message dialog is used as 1) display message such as error message and 
	 * information messages to the user.
	 * 
	 * @param strTitle string of title for message dialog
	 * @param strMessage string of message for message dialog
	 * @param strButtonText string of button text for message dialog
	 */
	protected void showMessageDialog(String strTitle, String strMessage, String strButtonText) 
	{
		new AlertDialog.Builder(this)
		.setTitle(strTitle)
		.setMessage(strMessage)
		.setPositiveButton(strButtonText, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				// just close the dialog
			}
		})
		.show();
	}


}
