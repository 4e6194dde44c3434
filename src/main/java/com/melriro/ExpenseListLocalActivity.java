/*
 * Lists the locally stored expenses for one selected month, using an ExpenseDBAdapter that is
 * opened in onCreate and closed in onDestroy. refreshList builds the month's date range, shows the
 * total and binds a managed cursor to the list, while onResume recomputes only the total. New and
 * edited entries come back through onActivityResult, where saveExpense inserts or updates a row
 * and the list is rebuilt. The menu starts with an Online item that leads to the login screen and
 * then the online list; after a login that item is swapped for Logout.
 */
package com.melriro;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Html;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.SimpleCursorAdapter;

import java.util.Calendar;
import java.util.GregorianCalendar;

public class ExpenseListLocalActivity extends ExpenseListActivity {
	/**
	 * Written to the inherited title bar views in onCreate, after super.onCreate has run.
	 */
	protected String mTitle = "Offline";
	protected int mTitlebarColor = Color.BLACK;
	
	private ExpenseDBAdapter mAdapterExpense = null;

	/**
	 * Set by refreshList and bound to the list. putExpenseDataInBundle reads rows from it by list
	 * position, so it must be the cursor behind the adapter that is currently shown.
	 */
	private Cursor mCursorExpenses = null;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mLayoutTitlebar.setBackgroundColor(mTitlebarColor);
		mTxtViewTitle.setText(mTitle);

		// Opened before refreshList, because that call queries the database straight away. It
		// stays open until onDestroy.
		mAdapterExpense = new ExpenseDBAdapter(this);
		mAdapterExpense.open();
		
		refreshList();		
	}

	@Override
	protected void onDestroy() {
		// super closes the managed list cursor before the database goes.
		super.onDestroy();
		mAdapterExpense.close();
	}

	@Override
	public void onResume() {
		super.onResume();

		// mMonthSelected is zero-based. For example, 2 becomes "03", giving the range
		// "03/01/<year>" to "03/31/<year>". The end day is the month's last day.
		int iMonth = mMonthSelected + 1;
		String strMonth = String.format("%02d", iMonth);
		String strStartDate = strMonth + "/01/" + mYearSelected;
		String strEndDate = strMonth + "/" + lastDayOfSelectedMonth() + "/" + mYearSelected;
		
		// Only the total is recomputed here. The list itself is reloaded by refreshList after a
		// save or delete.
		showExpenseTotalAmount(mAdapterExpense.getExpenseTotal(strStartDate, strEndDate));
	}
	
	/*
	 * MENU ********************************** 
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Kept so that onActivityResult and logout can swap the Online and Logout items later.
		mMenu = menu;
		// Logout only appears after a login, added in onActivityResult.
		mMenu.add(Menu.NONE, MENU_ITEM_ONLINE, MENU_ITEM_ONLINE, "Online").setIcon(R.drawable.ic_menu_online);
		mMenu.add(Menu.NONE, MENU_ITEM_NEW, MENU_ITEM_NEW, "New").setIcon(R.drawable.ic_menu_add);
		mMenu.add(Menu.NONE, MENU_ITEM_HELP, MENU_ITEM_HELP, "Help").setIcon(R.drawable.ic_menu_help);
		return true;
	}	

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean bRet = true;

		switch (item.getItemId()) {
		case MENU_ITEM_NEW:
			startActivityNewExpenseEntry();
			break;
		case MENU_ITEM_ONLINE:
			startActivityExpenseListOnline();
			break;
		case MENU_ITEM_LOGOUT:
			logout();
			break;
		case MENU_ITEM_HELP:
			startActivityHelp();
			break;
		default:
			// Returning false for ids not handled here lets the framework go on with its own
			// handling of the item.
			bRet = false;
		}

		return bRet;
	}

	/*
	 * ACTIVITY RESULT ********************************** 
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent inData) {
		// A result without data changes nothing. RESULT_OK is checked in each case below.
		if (inData == null)
			return;

		Bundle bundleResult = inData.getExtras();

		// Request codes match those used to start the forms and the login screen.
		switch (requestCode) {
		case REQUEST_EXPENSE_ENTRY_NEW: // New expense
		{
			if (resultCode == RESULT_OK) {
				saveExpense(bundleResult);
				refreshList();
			}
		}
			break;
		case REQUEST_EXPENSE_ENTRY_VIEW: // Edit or Delete
		{
			if (resultCode == RESULT_OK) {
				// The detail form returns REQUEST_EXPENSE_ENTRY_DELETE in REQUEST_CODE_DETAIL to ask
				// for a delete. Any other value means the entry is saved.
				if (bundleResult.getInt("REQUEST_CODE_DETAIL") == REQUEST_EXPENSE_ENTRY_DELETE) {
					mAdapterExpense.deleteExpense(Long.parseLong(bundleResult.getString("_id")));
				} else {
					saveExpense(bundleResult);
				}
				refreshList();
			}
		}
			break;
		case REQUEST_LOGIN:
			// When user returns from login screen
			mUsername = bundleResult.getString("username");
			mPassword = bundleResult.getString("password");
			mCurrencyCode = bundleResult.getString("currency");
			mDefaultPaymentMethod  =  bundleResult.getString("defaultPaymentMethod");

			// The returned credentials are now in place, so this call passes them on to the online
			// list when isLoggedIn accepts them.
			startActivityExpenseListOnline();
			
			// Modify the login menu item
			mMenu.removeItem(MENU_ITEM_ONLINE);		
			mMenu.add(Menu.NONE, MENU_ITEM_LOGOUT, MENU_ITEM_LOGOUT, "Logout");
			break;			
		default:
			break;
		}
	}

	/*
	 * SAVE *************************** 
	 */
	protected boolean saveExpense(Bundle bundleResult) {
		// Returns true only when the row was written. A null bundle returns false without showing
		// a message.
		boolean bRet = false;

		if (bundleResult != null) {
			try {
				float fAmount = Float.parseFloat(bundleResult.getString("amount"));
				String strDate = bundleResult.getString("date");
				String strDesc = bundleResult.getString("description");
				int iPaymentType = bundleResult.getInt("payment_type");

				// The form sends _id as a string, and an _id of 0 or less means a new entry. For
				// example, "7" parses to 7 and updates row 7. A missing or non-numeric _id throws
				// and is caught below, just like a non-numeric amount.
				long id = Long.parseLong(bundleResult.getString("_id"));

				if (id <= 0) {
					// New expense
					mAdapterExpense.insertExpense(strDate, strDesc, fAmount, iPaymentType);
				} else { // Update expense
					mAdapterExpense.updateExpense(id, strDate, strDesc, fAmount, iPaymentType);
				}
				bRet = true;
			} catch (Exception ex) {
				// Any parse or database exception ends here, so nothing is written and false is
				// returned.
				showMessageDialog("Error", "Error, can't save this expense entry.", "OK");
			}
		}

		return bRet;
	}

	@Override
	protected void startActivityNewExpenseEntry() {
		Intent intent = new Intent(this, ExpenseEntryFormLocalActivity.class);

		Bundle bundleData = new Bundle();
		bundleData.putInt("Mode", ExpenseEntryFormActivity.MODE_NEW);
		// Mode is MODE_NEW, and unlike the edit path, no expense fields are added.
		putAppDataInBundle(bundleData);
		intent.putExtras(bundleData);

		startActivityForResult(intent, REQUEST_EXPENSE_ENTRY_NEW);		
	}
	
	@Override
	protected void startActivityEditExpenseEntry(int position, long id) {
		Intent i = new Intent(this, ExpenseEntryFormLocalActivity.class);

		Bundle bundleExpense = new Bundle();
		bundleExpense.putInt("Mode", ExpenseEntryFormActivity.MODE_EDIT);
		putAppDataInBundle(bundleExpense);
		putExpenseDataInBundle(bundleExpense, position, id);
		
		i.putExtras(bundleExpense);
		startActivityForResult(i, REQUEST_EXPENSE_ENTRY_VIEW);		
	}	
	
	protected void showExpenseTotalAmount(float fAmount){
		// Html.fromHtml decodes HTML entities in the currency code, so an entity-coded symbol is
		// shown as the symbol itself.
		mTxtTotalAmount.setText("Total: " + Html.fromHtml(mCurrencyCode).toString() + " " + TextFormat.formatAmount(fAmount));
	}
	
	@Override
	protected void putExpenseDataInBundle(Bundle bundleExpense, int position, long id){
		// Moves the cursor to the tapped row. The id is stored as a string so that saveExpense can
		// parse it back and choose an update.
		Cursor c = mCursorExpenses;
		c.moveToPosition(position);

		bundleExpense.putString("_id", "" + id);
		bundleExpense.putString("date", c.getString(c.getColumnIndexOrThrow("date")));
		bundleExpense.putString("description", c.getString(c.getColumnIndexOrThrow("description")));
		bundleExpense.putFloat("amount", c.getFloat(c.getColumnIndexOrThrow("amount")));
		bundleExpense.putInt("payment_type", c.getInt(c.getColumnIndexOrThrow("payment_type")));		
	}
	
	protected void startActivityExpenseListOnline() {
		// Without a login this opens the login screen. Its result comes back as REQUEST_LOGIN,
		// which stores the credentials and calls this method again.
		if (!isLoggedIn()){
			startActivityLogin();
		}else{
			Intent intent = new Intent(this, ExpenseListOnlineActivity.class);

			Bundle bundleData = new Bundle();
			bundleData.putString("currency", mCurrencyCode);
			bundleData.putString("defaultPaymentMethod", mDefaultPaymentMethod);
			bundleData.putString("username", mUsername);
			bundleData.putString("password", mPassword);
			intent.putExtras(bundleData);
			

			startActivity(intent);
		}
	}

	private void startActivityHelp() {
		Intent intent = new Intent(this, HelpActivity.class);
		
		Bundle bundleData = new Bundle();
		bundleData.putInt("helpContext", HelpActivity.HELP_TOPIC_OFFLINE);
		intent.putExtras(bundleData);
		
		startActivity(intent);
	}	

	protected void logout() {
		// Undoes the menu swap made after login. Only the password is cleared, so the username and
		// currency are kept.
		mMenu.removeItem(MENU_ITEM_LOGOUT);
		mMenu.add(Menu.NONE, MENU_ITEM_ONLINE, MENU_ITEM_ONLINE, "Online");		
		mPassword = null;
	}

	/**
	 * GregorianCalendar also takes a zero-based month, so mMonthSelected is passed unchanged.
	 * getActualMaximum accounts for leap years: month 1 gives 29 in a leap year and 28 otherwise.
	 */
	private int lastDayOfSelectedMonth() {
		return new GregorianCalendar(mYearSelected, mMonthSelected, 1).getActualMaximum(Calendar.DAY_OF_MONTH);
	}

	@Override
	public void refreshList(){
		int iMonth = mMonthSelected + 1;
		String strMonth = String.format("%02d", iMonth);
		String strStartDate = strMonth + "/01/" + mYearSelected;
		String strEndDate = strMonth + "/" + lastDayOfSelectedMonth() + "/" + mYearSelected;
		
		showExpenseTotalAmount(mAdapterExpense.getExpenseTotal(strStartDate, strEndDate));

		// Uses the same range as onResume. SimpleCursorAdapter needs the cursor to expose an _id
		// column.
		mCursorExpenses = mAdapterExpense.getExpenses(strStartDate, strEndDate);

		// Managing the cursor ties it to the activity lifecycle. Each refresh adds a new managed
		// cursor, and the earlier ones stay managed until the activity is destroyed.
		startManagingCursor(mCursorExpenses);

		// Columns and view ids pair by index: date goes to dateExpense, description to
		// descriptionExpense and amount to amountExpense.
		String[] from = new String[] { "date", "description", "amount" };
		int[] to = new int[] { R.id.dateExpense, R.id.descriptionExpense, R.id.amountExpense };

		SimpleCursorAdapter expenseCursorAdapter = new SimpleCursorAdapter(this, R.layout.row, mCursorExpenses, from, to);
		expenseCursorAdapter.setViewBinder(new ExpenseRowViewBinder());
		setListAdapter(expenseCursorAdapter);
	
	}
	
}
