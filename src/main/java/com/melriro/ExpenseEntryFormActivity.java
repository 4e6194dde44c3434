package com.melriro;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Html;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.Calendar;

/**
 * Expense Entry Form Activity implements common functions for handling the UI when the user 
 * has to enter an expense either for local or online mode.  To write an activity that uses 
 * this abstract class, it has to override the save, delete and upload functions.
 * 
 */
public abstract class ExpenseEntryFormActivity extends Activity
implements View.OnTouchListener, View.OnClickListener 
{
	/**
	 * MODE_NEW selects the blank form and hides Delete. Any other value of mMode, including the -1
	 * default, is treated as editing.
	 */
	public static final int MODE_NEW = 1;
	public static final int MODE_EDIT = 3;
	public static final String MODE_INDICATOR = "Mode";
	public static final String TITLE_SUFFIX_NEW_EXPENSE = "New Expense";
	public static final String TITLE_SUFFIX_EDIT_EXPENSE = "Edit Expense";
	protected static final String DELIMITER_DATE_FIELD = "/";

	protected static final int MENU_ITEM_SAVE = Menu.FIRST;
	protected static final int MENU_ITEM_DELETE = Menu.FIRST + 2;
	protected static final int MENU_ITEM_UPLOAD = Menu.FIRST + 3;
	protected static final int MENU_ITEM_CANCEL = Menu.FIRST + 9;

	protected static final String MENU_ITEM_SAVE_TITLE = "Save";
	protected static final String MENU_ITEM_DELETE_TITLE = "Delete";
	protected static final String MENU_ITEM_CANCEL_TITLE = "Cancel";
	protected static final String MENU_ITEM_UPLOAD_TITLE = "Upload";

	protected static final int DIALOG_ID_DATE_PICKER = 1;

	protected TextView mFormTitle = null;
	protected TextView mTextCurrencySymbol = null; 
	protected EditText mEditAmount = null;
	protected EditText mEditDescription = null;
	protected EditText mEditDate = null;
	protected Button mBtnSaveExpense = null;
	protected Menu mMenu = null;
	protected Spinner mSpinnerPaymentType = null;
	private ArrayAdapter mAdapterPaymentTypes = null;
	protected String mExpenseId = null;

	/**
	 * Month is 0-based, as Calendar and DatePickerDialog use it. setDate replaces these values. If
	 * its parsing fails, they stay as they are.
	 */
	protected int mExpenseYear = 2010;
	protected int mExpenseMonth = 1;
	protected int mExpenseDay = 20;
	protected String mUsername = null;
	protected String mPassword = null;
	protected int mMode = -1;
	private String mCurrencyCode = "";
	private int mDefaultPaymentMethod = 0;

	/** 
	 * Date listener that is invoked when the user sets a date in the date picker.
	 */
	private DatePickerDialog.OnDateSetListener mDateSetListener =
		new DatePickerDialog.OnDateSetListener() 
	{
		public void onDateSet(DatePicker view, int year, int monthOfYear,
				int dayOfMonth) 
		{
			// monthOfYear arrives 0-based and is stored unchanged. updateDateDisplay adds 1 when
			// formatting.
			mExpenseYear = year;
			mExpenseMonth = monthOfYear;
			mExpenseDay = dayOfMonth;
			updateDateDisplay(); 
		}
	};

	/**
	 * Called when the activity is first created.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		// The layout must be set before the findViewById calls below, or they return null.
		setContentView(R.layout.form_expense);

		mFormTitle = (TextView) findViewById(R.id.textExpenseFormTitle);
		mBtnSaveExpense = (Button) findViewById(R.id.btnSaveExpense);
		mTextCurrencySymbol = (TextView) findViewById(R.id.txtCurrencySymbolAmountField);
		mEditAmount = (EditText) findViewById(R.id.editExpenseAmount);
		mEditDescription = (EditText) findViewById(R.id.editExpenseDescription);
		mEditDate = (EditText) findViewById(R.id.editExpenseDate);

		mSpinnerPaymentType = (Spinner) findViewById(R.id.paymentType);
		mAdapterPaymentTypes = ArrayAdapter.createFromResource(
				this, R.array.paymentTypes, android.R.layout.simple_spinner_item);
		mAdapterPaymentTypes.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

		mBtnSaveExpense.setOnClickListener(this);
		mSpinnerPaymentType.setAdapter(mAdapterPaymentTypes);
		// Touching the date field opens the picker instead of the keyboard. onTouch consumes the
		// event.
		mEditDate.setOnTouchListener(this);

		mEditAmount.requestFocus();

		// initData must run before the branch below because it sets mMode. Extras are required:
		// initData dereferences the bundle and its "currency" entry without a null check.
		initData( getIntent().getExtras() );
		// The currency text goes through Html.fromHtml, so HTML character entities in it show as
		// their characters.
		mTextCurrencySymbol.setText(Html.fromHtml(mCurrencyCode));

		if (mMode == MODE_NEW) {
			showNewExpenseForm();
		} else {
			showEditExpenseForm( getIntent().getExtras() );
		}
	}

	/**
	 * Initialize data we need to load into this form when this Activity
	 * is created.  
	 * 
	 */
	private void initData(Bundle data) {
		mUsername = data.getString("username");
		mPassword = data.getString("password");
		// A missing mode key reads as 0, which is not MODE_NEW, so the edit form is shown.
		mMode = data.getInt(MODE_INDICATOR); // mode is either new or edit
		mExpenseId = data.getString("_id");
		mCurrencyCode = data.getString("currency").toString();
		// A missing or non-numeric default falls back to spinner position 0, because
		// Integer.parseInt throws on null and on bad text.
		try {
			mDefaultPaymentMethod = Integer.parseInt( data.getString("defaultPaymentMethod") );
		} catch(Exception e) {
			mDefaultPaymentMethod = 0;
		}
	}


	@Override
	public boolean onCreateOptionsMenu(Menu menu) 
	{
		// Kept so subclasses can add items after calling super.
		mMenu = menu;
		mMenu.add(Menu.NONE, MENU_ITEM_SAVE, 1, MENU_ITEM_SAVE_TITLE).setIcon(R.drawable.ic_menu_save);

		mMenu.add(Menu.NONE, MENU_ITEM_CANCEL, 10, MENU_ITEM_CANCEL_TITLE)
		.setIcon(R.drawable.ic_menu_close_clear_cancel);

		// Delete is only offered for existing entries. The third argument orders the items: Save
		// 1, Delete 3, Cancel 10.
		if (mMode != MODE_NEW) {
			mMenu.add(Menu.NONE, MENU_ITEM_DELETE, 3, MENU_ITEM_DELETE_TITLE)
			.setIcon(R.drawable.ic_menu_delete);
		}

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) 
	{
		boolean handled = false;
		switch (item.getItemId()) 
		{
		case MENU_ITEM_SAVE:
			saveExpenseEntry();
			handled = true;
			break;

		case MENU_ITEM_UPLOAD:
			uploadExpenseEntry();
			handled = true;
			break;

		case MENU_ITEM_CANCEL:
			cancelExpenseEntry();
			handled = true;
			break;

		case MENU_ITEM_DELETE:
			showDeleteExpenseEntryDialog();
			handled = true;
			break;
		}

		// Unknown ids return false so the framework can still handle them.
		return handled;
	}

	public void onClick(View v) 
	{
		if (v == mBtnSaveExpense) {
			saveExpenseEntry();
		}
	}

	/**
	 * Validate the form before saving the data.  Returns true if enough info exists
	 * to save the data.
	 * 
	 * @return boolean true if data to save is valid. 
	 */
	public boolean validateForm()
	{
		// Any exception, such as an empty or non-numeric amount, leaves this false. Zero and
		// negative amounts are rejected: "0" and "-5" fail, "12.50" passes.
		boolean valid = false;
		try 
		{
			String date = mEditDate.getText().toString();
			String desc = mEditDescription.getText().toString();
			String amt = mEditAmount.getText().toString();
			float fAmt = Float.parseFloat( amt );
			if (desc != null && desc.length() > 0 && !(fAmt <= 0) && date != null && date.length() > 0)
				return true;
		} 
		catch(Exception e) {}

		return valid;
	}

	public void showValidateFormErrorMessage()
	{
		showMessageDialog("Error", "Date, description and amount are required to save an expense entry.", "OK");
	}

	/**
	 * Cancel the entry of this expense entry since the user does not want
	 * to create a new expense, delete and edit an existing one.
	 */
	protected void cancelExpenseEntry()
	{
		setResult( RESULT_CANCELED, null );
		finish();
	}

	protected boolean isNewExpense()
	{
		// An entry counts as new only when no "_id" extra was passed, regardless of mMode.
		boolean isNew = true;
		if (mExpenseId != null)
			isNew = false;

		return isNew;
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) 
	{
		// Android builds a managed dialog through onCreateDialog only on its first show. Its
		// starting date therefore comes from the date fields at that moment.
		showDialog(DIALOG_ID_DATE_PICKER);
		return true;
	}

	@Override
	protected Dialog onCreateDialog(int id) 
	{
		switch (id) 
		{
		case DIALOG_ID_DATE_PICKER:
			return new DatePickerDialog(this, 
					mDateSetListener, 
					mExpenseYear, mExpenseMonth, mExpenseDay);
		}
		return null;
	}

	/**
	 * Save the current expense entry.
	 */
	protected abstract void saveExpenseEntry();

	/**
	 * Upload the current expense entry.
	 */
	protected abstract void uploadExpenseEntry();	

	/**
	 * Delete the expense entry.
	 */
	protected abstract void deleteExpenseEntry();

	protected int getPaymentTypeCode()
	{
		// The payment type is the spinner position, so stored codes depend on the order of
		// R.array.paymentTypes.
		return mSpinnerPaymentType.getSelectedItemPosition();
	}

	/**
	 * Returns true is this activity was called because the user chose to use
	 * offline mode.
	 * 
	 * @return boolean true if it's using offline mode.
	 */
	private boolean isLocal()
	{
		return getCallingActivity().getClassName().compareTo( ExpenseListLocalActivity.class.getName() ) == 0;
	}

	/**
	 * Update the Date field we're showing in this view with the variables
	 * that hold the Date. 
	 */
	protected void updateDateDisplay() 
	{
		// No zero padding: year 2010, month 0, day 5 displays as "1/5/2010".
		mEditDate.setText(
				new StringBuilder()
				// Month is 0 based so add 1
				.append(mExpenseMonth + 1).append(DELIMITER_DATE_FIELD)
				.append(mExpenseDay).append(DELIMITER_DATE_FIELD)
				.append(mExpenseYear));
	}

	/**
	 * Fill in the form with an empty new Expense.
	 */
	protected void showNewExpenseForm() 
	{
		// null means today's date.
		setDate(null);
		updateDateDisplay();
		mSpinnerPaymentType.setSelection(mDefaultPaymentMethod);
	}

	/**
	 * Fill in the form with the Expense Extra data.
	 * 
	 * @param dataExpense
	 */
	protected void showEditExpenseForm(Bundle dataExpense) 
	{
		// An exception in any step stops the remaining fields from being filled and shows its
		// message in a toast.
		try 
		{
			// the date was saved in ISO format so it needs to be 
			// formatted in US format before setting it to the displayed fields
			// since mEditDate needs it in US format
			setDate( TextFormat.formatDateISOToUS(dataExpense.getString("date")) );
			updateDateDisplay();
			mEditDescription.setText(dataExpense.getString("description"));
			mEditAmount.setText(TextFormat.formatAmount(dataExpense.getFloat("amount")));
			mSpinnerPaymentType.setSelection(dataExpense.getInt("payment_type"));
		} 
		catch(Exception e) 
		{
			Toast.makeText(this, e.getMessage(), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * This function will be used to allow uploading if the user is logged in.
	 * 
	 * return boolean true if the user is logged in.
	 */
	protected boolean isLoggedIn()
	{
		boolean isLoggedIn = false;

		// Only checks for presence, so empty strings still count as logged in.
		if (mUsername != null && mPassword != null)
			isLoggedIn = true;

		return isLoggedIn;
	}

	/**
	 * Sets the date and month and year variables in this activity.  This sets them
	 * to the current date if strUSDate is null.  
	 *
	 * This is USED WHEN THE ACTIVITY STARTS to use the values passed in, otherwise
	 * it's set to the current date.
	 * 
	 * @param strUSDate String date to format and use for the expense date field
	 *                  in US format MM/dd/yyyy since that's how the mEditDate field
	 *                  will be set in the UI.
	 */
	private void setDate(String strUSDate)
	{
		try 
		{
			Calendar cal = Calendar.getInstance(); 

			// On a parse failure the catch below leaves the previous day, month and year in place.
			if (strUSDate != null) 
			{
				SimpleDateFormat df = new SimpleDateFormat("MM/dd/yyyy");
				cal.setTime( df.parse(strUSDate) );
			}

			mExpenseDay = cal.get(Calendar.DAY_OF_MONTH);
			mExpenseMonth = cal.get(Calendar.MONTH);
			mExpenseYear = cal.get(Calendar.YEAR);
		}
		catch(Exception e) 
		{
			// do nothing, keep the values already assigned
		}
	}

	/**
	 * Ask the user to confirm deleting the expense and delete it if confirmed.
	 */
	private void showDeleteExpenseEntryDialog() 
	{
		new AlertDialog.Builder(this)
		.setTitle("Delete Expense")
		.setMessage("Are you sure you want to delete this expense?")
		.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				// Deletion runs only on Yes. Each subclass decides whether it finishes at once or
				// after a server reply.
				deleteExpenseEntry();
			}
		})
		.setNegativeButton("No", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				// dont delete
			}
		})
		.show();
	}

	/**
	 * Show a message dialog to the user.
	 * 
	 * @param strTitle
	 * @param strMessage
	 * @param strButtonText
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
