package com.melriro;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;

/**
 * Expense Entry Form Activity handle the process of asking the user to enter
 * an expense or using offline mode where the expenses are saved in the device
 * and can be uploaded to the server at a later time.
 * 
 *
 */
public class ExpenseEntryFormLocalActivity extends ExpenseEntryFormActivity
implements ClientCallbackHandler 
{

	/**
	 * Called when the activity is first created.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
	}

	/**
	 * Called when the Menu is first created.  Call the super class first and
	 * then we add the upload menu item if a entry to edit is not a new one. 
	 * 
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) 
	{
		// super adds Save, Cancel and Delete and stores mMenu, which the upload item below relies
		// on.
		super.onCreateOptionsMenu(menu);

		if (mMode != MODE_NEW) 
		{
			// Upload is offered only for entries that already exist locally.
			mMenu.add(Menu.NONE, MENU_ITEM_UPLOAD, 4, MENU_ITEM_UPLOAD_TITLE)
			.setIcon(R.drawable.ic_menu_upload);
		}

		return true;
	}


	/**
	 * handleCallback handles the callbacks that happen when this Activity
	 * requested a connection to the webservice in the server.
	 */
	public void handleCallback(String methodName, Object objResponse) 
	{
		if (methodName != null && objResponse != null) 
		{
			if (methodName.equals("newExpense")) {
				handleCallbackNewExpense(objResponse);
			}
		}
	}

	protected void handleCallbackNewExpense(Object objResponse) 
	{
		// The "newExpense" response must be a Boolean, or this cast throws ClassCastException.
		Boolean bResponse = (Boolean) objResponse;
		// deleteExpenseEntry also finishes this activity, returning the delete request to the
		// caller.
		if (bResponse) { // remove the local entry now that it was uploaded
			deleteExpenseEntry();
		} else {
			showMessageDialog("Error", 
					"Error, can't upload this expense entry.  Try again later", "OK");
		}
	}

	@Override
	protected void showNewExpenseForm() 
	{
		super.showNewExpenseForm();
		mFormTitle.setText(TITLE_SUFFIX_NEW_EXPENSE);
	}

	@Override
	protected void showEditExpenseForm(Bundle dataExpense) 
	{
		super.showEditExpenseForm(dataExpense);
		mFormTitle.setText(TITLE_SUFFIX_EDIT_EXPENSE);
	}


	/**
	 * Save the expense entry that the user just added in a map returned when
	 * this activity finishes, the activity that called this one will save
	 * this new entry in the database. <b>This is only for the Local
	 * storage of expense entries</b> not online.
	 */
	protected void saveExpenseEntry() 
	{
		if ( !validateForm() ) 
		{
			showValidateFormErrorMessage();
		} 
		else 
		{
			Intent data = new Intent();
			Bundle bundle = new Bundle();	

			// The caller reads REQUEST_CODE_DETAIL to tell edit from new. An "_id" of "-1" marks a
			// new entry.
			if (! isNewExpense()) // editing an expense that already exists
			{	
				bundle.putInt(ExpenseListActivity.REQUEST_CODE_DETAIL, 
						ExpenseListActivity.REQUEST_EXPENSE_ENTRY_VIEW);
				bundle.putString("_id", mExpenseId);
			} 
			else // going to save a new expense
			{
				bundle.putInt(ExpenseListActivity.REQUEST_CODE_DETAIL, 
						ExpenseListActivity.REQUEST_EXPENSE_ENTRY_NEW);
				bundle.putString("_id", "-1");
			}	

			// Amount and date are returned as the typed text; the date is in the displayed
			// M/d/yyyy form.
			bundle.putString("amount", mEditAmount.getText().toString());
			bundle.putString("date", mEditDate.getText().toString());
			bundle.putString("description", mEditDescription.getText().toString());
			bundle.putInt("payment_type", getPaymentTypeCode());

			data.putExtras(bundle);
			setResult(RESULT_OK, data);
			finish();
		}
	}

	/**
	 * Upload the current expense entry to the server.  <b>ONLY in offline mode</b>
	 */
	protected void uploadExpenseEntry()
	{
		if ( ! isLoggedIn() )
		{
			showMessageDialog("Not Logged In", 
					"Login and then you can upload your expenses.", "OK");
		}
		else if ( ! validateForm() ) 
		{
			showValidateFormErrorMessage();
		}
		else
		{
			// save using username and password
			ClientTask task = new ClientTask(
					mUsername, mPassword, this, this);

			try
			{
				// The amount is reparsed and sent as float text, so "012" is sent as "12.0".
				// Unlike a local save, the payment type is sent as its display name, not its
				// position.
				task.execute(new String[] {"newExpense", 
						mEditDate.getText().toString(),
						mEditDescription.getText().toString(),
						"" + Float.parseFloat(mEditAmount.getText().toString()),
				mSpinnerPaymentType.getSelectedItem().toString()});
			}
			catch(Exception e)
			{
				showMessageDialog( "Invalid Entry",
						"Type in a date, amount, description and click the Upload button.",
						"OK" );
			}
		}

	}

	/**
	 * Delete the expense entry.
	 */
	protected void deleteExpenseEntry() 
	{
		// The caller performs the removal using this id. mExpenseId is null for an entry that was
		// never saved.
		Intent intentDelete = new Intent();
		Bundle bundleDelete = new Bundle();	
		bundleDelete.putInt(ExpenseListActivity.REQUEST_CODE_DETAIL, 
				ExpenseListActivity.REQUEST_EXPENSE_ENTRY_DELETE);
		bundleDelete.putString("_id", mExpenseId);
		intentDelete.putExtras(bundleDelete);

		setResult(RESULT_OK, intentDelete);
		finish();
	}

}
