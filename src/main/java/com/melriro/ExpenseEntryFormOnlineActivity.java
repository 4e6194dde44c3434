package com.melriro;

import android.content.Intent;
import android.os.Bundle;

/**
 * Expense Entry Form Activity handle the process of asking the user to enter
 * an expense in online mode where the expenses are saved on the server.
 * 
 *
 */
public class ExpenseEntryFormOnlineActivity extends ExpenseEntryFormActivity
implements ClientCallbackHandler 
{
	
	/**
	 * Called when the activity is first created. 
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		findViewById(R.id.layoutFormTitle).setBackgroundColor(Resources.COLOR_ONLINE);
	}

	/**
	 * handleCallback handles the callbacks that happen when this Activity
	 * requested a connection to the webservice in the server.
	 */
	public void handleCallback(String methodName, Object objResponse) 
	{
		if (methodName != null && objResponse != null) 
		{
			// Other method names and null responses are ignored and leave the form open.
			if (methodName.equals("newExpense")) 
				handleCallbackNewExpense(objResponse);
			else if (methodName.equals("updateExpense")) 
				handleCallbackUpdateExpense(objResponse);
			else if (methodName.equals("deleteExpense")) 
				handleCallbackDeleteExpense(objResponse);
		}
	}

	protected void handleCallbackNewExpense(Object objResponse) 
	{
		Boolean bResponse = (Boolean) objResponse;
		if (bResponse) 
		{
			// On success only the entry date is returned. On failure the form stays open so the
			// user can retry.
			setResult(RESULT_OK, createSaveExpenseResult( mEditDate.getText().toString() ));
			finish();
		}
		else 
		{
			showMessageDialog("Error", 
					"Error, can't save this expense entry.  Try again later", "OK");
		}
	}

	protected void handleCallbackUpdateExpense(Object objResponse) 
	{
		Boolean bResponse = (Boolean) objResponse;
		if (bResponse) 
		{
			setResult(RESULT_OK, createSaveExpenseResult( mEditDate.getText().toString() ));
			finish();
		}
		else 
		{
			showMessageDialog("Error", 
					"Error, can't save this expense entry.  Try again later", "OK");
		}
	}

	protected void handleCallbackDeleteExpense(Object objResponse) 
	{
		Boolean bResponse = (Boolean) objResponse;
		if (bResponse) 
		{
			// A successful delete returns RESULT_OK with an empty bundle.
			Intent data = new Intent();
			Bundle bundle = new Bundle();
			data.putExtras(bundle);
			setResult(RESULT_OK, data);
			finish();
		}
		else // error
		{
			showMessageDialog("Error", 
					"Error, can't delete this expense entry.  Try again later", "OK");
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
	 * Send the expense entry that the user just added or edited to the server.
	 * The result is handled in the callbacks.
	 */
	protected void saveExpenseEntry() 
	{
		if ( !validateForm() ) 
		{
			showValidateFormErrorMessage();
		} 
		else 
		{
			String date = mEditDate.getText().toString();
			String desc = mEditDescription.getText().toString();
			// validateForm has already parsed this text. Concatenation formats the float, e.g.
			// 12.5f becomes "12.5".
			float amount = Float.parseFloat(mEditAmount.getText().toString());
			String pType = mSpinnerPaymentType.getSelectedItem().toString();
			
			ClientTask task = new ClientTask(mUsername, mPassword, this, this);

			// New versus update depends on whether an "_id" was passed. An update sends that id
			// before the fields.
			if ( isNewExpense() ) 
			{
				task.execute(new String[] {"newExpense", date, desc, "" + amount, pType});
			} 
			else // editing an expense that already exists
			{	
				task.execute(new String[] {"updateExpense", mExpenseId, date, desc, 
						"" + amount, pType});
			}
		}
	}

	/**
	 * Upload the current expense entry.  This function does nothing in
	 * Online Mode since the ability to upload is only in Local Mode.
	 */
	protected void uploadExpenseEntry() { }
	
	/**
	 * Delete the expense entry.
	 */
	protected void deleteExpenseEntry() 
	{
		ClientTask task = new ClientTask(mUsername, mPassword, this, this);
		// The reply arrives in handleCallbackDeleteExpense, and this activity stays open until
		// then.
		task.execute(new String[] {"deleteExpense", mExpenseId});
	}

	private Intent createSaveExpenseResult(String date) 
	{
		Intent data = new Intent();
		Bundle bundle = new Bundle();	
		bundle.putString("date", date);
		data.putExtras(bundle);
		
		return data;
	}
	
	

}
