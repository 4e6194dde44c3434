/*
 * Runs one Client call off the UI thread while a non-cancelable progress dialog is shown, then
 * hands the result to a ClientCallbackHandler. The first execute argument picks the operation, and
 * the remaining arguments carry its parameters as strings. The chosen method name is kept so that
 * onPostExecute can report which call the response belongs to.
 */
package com.melriro;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;

public class ClientTask extends AsyncTask<String, String, Object> {

	private String mStrUsername = null;
	private String mStrPassword = null;

	private Client mClient = null;
	private ProgressDialog mDialog = null;

	private ClientCallbackHandler mCallbackHandler = null;
	private String mMethodName = null;

	public ClientTask(String username, String password, Context context,
			ClientCallbackHandler callbackHandler) {
		mStrUsername = username;
		mStrPassword = password;

		// The Client is built once here with the task's credentials and serves the single call
		// this task makes.
		mClient = new Client(mStrUsername, mStrPassword);
		mDialog = new ProgressDialog(context);
		mDialog.setMessage("Loading...");
		mDialog.setCancelable(false);

		mCallbackHandler = callbackHandler;
	}

	@Override
	protected void onPreExecute() {
		this.mDialog.show();
	}

	@Override
	protected Object doInBackground(String... args) {
		// The response is a Properties for the profile, a SoapObject for the month listing and a
		// Boolean for the write calls. It stays null for any other method name and for any
		// exception, such as a bad number or a missing argument.
		Object objResponse = null;
		try {
			// first get the method name. This is also used in
			// handleCallback
			mMethodName = args[0];

			if (Client.METHOD_GET_USER_PROFILE.equals(mMethodName)) {
				objResponse = mClient.getUserProfile();
			} else if (Client.METHOD_LIST_EXPENSES_IN_MONTH.equals(mMethodName)) {
				// args[1] and args[2] are parsed as year and month and passed on unchanged.
				int year = Integer.parseInt(args[1]);
				int month = Integer.parseInt(args[2]);
				objResponse = mClient.listExpenses(year, month);
			} else if (Client.METHOD_NEW_EXPENSE.equals(mMethodName)) {
				// Data is in date, description, amount and
				// payment type.
				float amount = Float.parseFloat(args[3]);
				if (mClient.newExpense(args[1], args[2], amount, args[4]) == true) {
					objResponse = new Boolean(true);
				} else {
					objResponse = new Boolean(false);
				}
			} else if (Client.METHOD_UPDATE_EXPENSE.equals(mMethodName)) {
				// Data is in UUID, date, description, amount and
				// payment type.
				float amount = Float.parseFloat(args[4]);
				if (mClient.updateExpense(args[1], args[2], args[3], amount,
						args[5]) == true) {
					objResponse = new Boolean(true);
				} else {
					objResponse = new Boolean(false);
				}
			} else if (Client.METHOD_DELETE_EXPENSE.equals(mMethodName)) {
				if (mClient.deleteExpense(args[1]) == true) {
					objResponse = new Boolean(true);
				} else {
					objResponse = new Boolean(false);
				}
			}
		} catch (Exception e) {
			// Set the response to null for error.
			objResponse = null;
		}
		return objResponse;
	}

	@Override
	protected void onPostExecute(Object response) {
		// Runs on the UI thread after doInBackground, so mMethodName is already set; the dialog is
		// dismissed before the callback runs.
		mDialog.dismiss();
		mCallbackHandler.handleCallback(mMethodName, response);
	}
}
