/*
 * Shows the signed-in user's expenses for the selected month, fetched from a SOAP web service.
 * refreshList starts a ClientTask for "listExpensesInMonth", and the reply arrives in
 * handleCallback, which keeps the SoapObject, shows the summed total and fills the list. A tapped
 * row is looked up in that same SoapObject by its position to fill the edit form. The online forms
 * save their own changes, so onActivityResult only fetches the list again; the menu also leads to
 * the offline list, reports, help and logout.
 */
package com.melriro;

import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;

import org.ksoap2.serialization.SoapObject;

public class ExpenseListOnlineActivity  extends ExpenseListActivity implements ClientCallbackHandler {

	protected String mTitle = "melriRo";
	protected int mTitlebarColor = Resources.COLOR_ONLINE;
	
	/**
	 * Holds the reply of the last successful fetch. Its properties are expense records in list
	 * order, and putExpenseDataInBundle reads them again.
	 */
	private SoapObject mSOExpenses = null;
	
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		mLayoutTitlebar.setBackgroundColor(mTitlebarColor);
		mTxtViewTitle.setText(mTitle);
		
		// Without a login this shows an error dialog instead of fetching.
		refreshList();
	}

	/*
	 * MENU ********************************** 
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		mMenu = menu;
		mMenu.add(Menu.NONE, MENU_ITEM_LOCAL, MENU_ITEM_LOCAL, "Offline").setIcon(R.drawable.ic_menu_scratchpad);
		mMenu.add(Menu.NONE, MENU_ITEM_NEW, MENU_ITEM_NEW, "New").setIcon(R.drawable.ic_menu_add);
		mMenu.add(Menu.NONE, MENU_ITEM_HELP, MENU_ITEM_HELP, "Help").setIcon(R.drawable.ic_menu_help);
		mMenu.add(Menu.NONE, MENU_ITEM_REPORTS, MENU_ITEM_REPORTS, "Reports").setIcon(R.drawable.ic_menu_reports);
		mMenu.add(Menu.NONE, MENU_ITEM_LOGOUT, MENU_ITEM_LOGOUT, "Logout").setIcon(R.drawable.ic_menu_online);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean bRet = true;

		switch (item.getItemId()) {
		case MENU_ITEM_LOCAL:
			startActivityExpenseListLocal();
			break;
		case MENU_ITEM_NEW:
			startActivityNewExpenseEntry();
			break;
		case MENU_ITEM_HELP:
			startActivityHelp();
			break;
		case MENU_ITEM_LOGOUT:
			logout();
			break;
		case MENU_ITEM_REPORTS:
			startActivityReports();
			break;
		default:
			bRet = false;
		}

		return bRet;
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent inData) {
		if (inData == null)
			return;

		// Edits and new entries are saved by the online form, so the list is fetched
		// again. Other codes, such as 222 for reports, are ignored.
		switch (requestCode) {
		case REQUEST_EXPENSE_ENTRY_VIEW: // Edit or Delete
		{
			if (resultCode == RESULT_OK) {
				refreshList();
			}
		}
		break;
		case REQUEST_EXPENSE_ENTRY_NEW_ONLINE: // New expense
		{
			if(resultCode == RESULT_OK){				
				refreshList();
			}
		}		
		default:
			break;
		}	
	}

	@Override
	public void handleCallback(String methodName, Object objResponse) {
		// A null reply leaves the previous list and total in place.
		if(objResponse != null){
			mSOExpenses = (SoapObject)objResponse;
			
			// Get total amount of expense and show
			showExpenseTotalAmount(getTotalExpenseAmount(mSOExpenses));
			
			String[] from = new String[] { "date", "description", "amount" };
			int[] to = new int[] { R.id.dateExpense, R.id.descriptionExpense, R.id.amountExpense };
			ArrayList<HashMap<String, String>> listExpense = new ArrayList<HashMap<String, String>>();
			
			int i = 0;
			// Create HashMap list for the view
			for (i = 0; i < mSOExpenses.getPropertyCount(); ++i) {
				HashMap<String, String> expenseItem = new HashMap<String, String>();

				SoapObject temp = (SoapObject) mSOExpenses.getProperty(i);

				// _id and payment_type are kept in the map, although only date, description and
				// amount are bound to the row views.
				expenseItem.put("_id", (String) temp.getProperty("expenseId"));
				expenseItem.put("date", (String) temp.getProperty("expenseDate"));
				expenseItem.put("description", (String) temp.getProperty("expenseDescription"));
				expenseItem.put("amount", (String) temp.getProperty("expenseAmount"));
				expenseItem.put("payment_type", (String) temp.getProperty("expensePaymentType"));

				listExpense.add(expenseItem);
			}

			SimpleAdapter adapterExpenseList = new SimpleAdapter(this, listExpense, R.layout.row, from, to);

			setListAdapter(adapterExpenseList);
		}   
	}	

	@Override
	public void refreshList(){
		if (!isLoggedIn()){
			showMessageDialog("Error", "Not logged in.  Login to list expenses.", "OK");
		}else{
			// this is passed twice, because the activity implements ClientCallbackHandler and its
			// handleCallback receives the reply.
			ClientTask task = new ClientTask(mUsername, mPassword, this, this);
			// The month is sent one-based and without padding, so a zero-based mMonthSelected of 2
			// sends "3".
			task.execute("listExpensesInMonth", "" + mYearSelected, "" + (mMonthSelected + 1));
		}
	}	
	
	@Override
	protected void showSelectedMonthYear() {
		// mMonthNames is indexed by the zero-based month, so 0 picks its first name.
		mTxtMonthYearSelection.setText(MonthYearPickerDialog.mMonthNames[mMonthSelected] + " " + mYearSelected);
	}
	
	protected void startActivityReports() {
		Intent i = new Intent(this, ExpenseReportSetupActivity.class);

		Bundle bundle = new Bundle();
		bundle.putString("username", mUsername);
		bundle.putString("password", mPassword);
		bundle.putString("currency", mCurrencyCode);

		i.putExtras(bundle);
		// 222 is not among the codes that onActivityResult handles, so the reports screen returns
		// nothing that changes this list.
		startActivityForResult(i, 222);
	}	
	
	@Override
	protected void startActivityEditExpenseEntry(int position, long id) {
		Intent i = new Intent(this, ExpenseEntryFormOnlineActivity.class);

		Bundle bundle = new Bundle();
		bundle.putInt("Mode", ExpenseEntryFormActivity.MODE_EDIT);
		putAppDataInBundle(bundle);
		putExpenseDataInBundle(bundle, position, id);

		i.putExtras(bundle);
		startActivityForResult(i, REQUEST_EXPENSE_ENTRY_VIEW);		
	}
	
	
	@Override
	protected void startActivityNewExpenseEntry() {
		Intent intent = new Intent(this, ExpenseEntryFormOnlineActivity.class);

		Bundle bundleData = new Bundle();
		bundleData.putInt("Mode", ExpenseEntryFormActivity.MODE_NEW);
		putAppDataInBundle(bundleData);
		intent.putExtras(bundleData);

		startActivityForResult(intent, REQUEST_EXPENSE_ENTRY_NEW_ONLINE);		
	}
	
	protected void logout() {
		// Clears the password before opening the login screen. The username and currency are kept.
		mPassword = null;
		startActivityLogin();
	}
	
	protected void startActivityHelp() {
		Intent intent = new Intent(this, HelpActivity.class);
		
		Bundle bundleData = new Bundle();
		bundleData.putInt("helpContext", HelpActivity.HELP_TOPIC_ONLINE);
		intent.putExtras(bundleData);
		
		startActivity(intent);
	}		
		
	@Override
	protected void putExpenseDataInBundle(Bundle bundle, int position, long id){
		// position must index the same reply that handleCallback listed. _id is taken from the
		// record itself.
		SoapObject temp = (SoapObject) mSOExpenses.getProperty(position);

		try {
			bundle.putString("_id", (String) temp.getProperty("expenseId"));
			bundle.putString("date", (String) temp.getProperty("expenseDate"));
			bundle.putString("description", (String) temp.getProperty("expenseDescription"));
			bundle.putFloat("amount", Float.valueOf((String) temp.getProperty("expenseAmount")));
			bundle.putInt("payment_type", Integer.valueOf((String) temp.getProperty("expensePaymentType")));
		} catch (Exception nf) {
			bundle.putInt("payment_type", 0);
		}		
	}
	
	protected float getTotalExpenseAmount(SoapObject soExpenses){
		float fTotal = 0.0f;
		
		try{
			for(int i=0; i<soExpenses.getPropertyCount(); i++){
				SoapObject expenseRecord = (SoapObject) soExpenses.getProperty(i);
				String strAmount = (String)expenseRecord.getProperty("expenseAmount");				
				// Amounts are trimmed before parsing. A missing or non-numeric amount throws and
				// stops the loop.
				fTotal += Float.valueOf(strAmount.trim()).floatValue();
			}
		}catch(Exception ex){
			// The sum of the records before the bad one is still returned. For example, amounts "
			// 2.5", "1" and "x" give 3.5, and this toast is shown.
			Toast.makeText(this, "Can't calculate total expense amount, found invalid amount value.", Toast.LENGTH_LONG).show();
		}
		
		return fTotal;
		
	}	
	
	protected void showExpenseTotalAmount(float fAmount){
		// Html.fromHtml decodes HTML entities in the currency code before it is displayed.
		mTxtTotalAmount.setText("Total: " + Html.fromHtml(mCurrencyCode).toString() + " " + TextFormat.formatAmount(fAmount));
	}
	
	protected void startActivityExpenseListLocal() {
		Intent intent = new Intent(this, ExpenseListLocalActivity.class);

		Bundle bundleData = new Bundle();
		bundleData.putString("currency", mCurrencyCode);
		bundleData.putString("username", mUsername);
		bundleData.putString("password", mPassword);

		intent.putExtras(bundleData);

		// Started without a request code, so nothing comes back here from the offline list.
		startActivity(intent);
	}	
}
