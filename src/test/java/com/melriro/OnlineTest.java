/*
 * Runs the online paths against the service stub: login, the online list, form save/edit/delete,
 * Upload from an offline list, switching to online through the login screen, and logout.
 * Background work from the activities is queued on a PausedExecutorService and runs only when
 * runTasks is called. Some tests seed data through Client in a future year (year + 1 to year + 4),
 * so the month they check holds only those rows, even though the stub is shared by the whole run.
 * openForm and returnToList share formRequest in the same order as the offline tests.
 */
package com.melriro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.ksoap2.serialization.SoapObject;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

/** Jobs 2, 9 to 15 and 19 against the expense service stub. */
@RunWith(RobolectricTestRunner.class)
public class OnlineTest {

	private final Calendar now = Calendar.getInstance();
	private final int year = now.get(Calendar.YEAR);
	private final int month = now.get(Calendar.MONTH) + 1;
	/**
	 * Replaced before each test by the executor StubService.start() installs for queued background
	 * work.
	 */
	private PausedExecutorService executor;
	private Intent formRequest;

	@Before
	public void startService() throws Exception {
		// The stub is started only once per run, but a fresh executor is installed for every test.
		executor = StubService.start();
	}

	@Test
	public void loginSavesTheProfileAndOpensTheOnlineList() {
		LoginActivity login = LoginActivityTest.launch();
		// logIn runs the login check, follows to the online list, and loads its month.
		ExpenseListOnlineActivity list = logIn(login, "alice", "secret");

		SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("appConfig", 0);
		// These three values are saved from the service profile for alice: her username, "&euro;"
		// and payment method "1".
		assertEquals("alice", prefs.getString("username", null));
		assertEquals("&euro;", prefs.getString("currency", null));
		assertEquals("1", prefs.getString("defaultPaymentMethod", null));
		assertEquals("melriRo", ((TextView) list.findViewById(R.id.textTitle)).getText().toString());
		// Only the prefix is checked, because other tests may add alice expenses to this month.
		assertTrue(text(list, R.id.txtTotalAmount).startsWith("Total: \u20ac "));
	}

	@Test
	public void loginWorksForAProfileWithoutADefaultPaymentMethod() {
		ExpenseListOnlineActivity list = logIn(LoginActivityTest.launch(), "carol", "tulip");

		SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("appConfig", 0);
		// carol's profile has no default payment method, so an empty string is stored. Her
		// currency shows as the pound sign.
		assertEquals("", prefs.getString("defaultPaymentMethod", null));
		assertTrue(text(list, R.id.txtTotalAmount).startsWith("Total: \u00a3 "));
	}

	@Test
	public void loginWithAWrongPasswordFailsAndAnEmptyFieldAsksForIt() {
		LoginActivity login = LoginActivityTest.launch();
		EditText password = (EditText) login.findViewById(R.id.editPassword);
		((EditText) login.findViewById(R.id.editUsername)).setText("alice");

		login.findViewById(R.id.buttonLogin).performClick();
		// With the password empty, the prompt appears before any background work is queued.
		assertTrue(message().startsWith("Enter your "));
		assertFalse(executor.hasQueuedTasks());

		password.setText("wrong");
		login.findViewById(R.id.buttonLogin).performClick();
		// A wrong password must show the failure message, clear the field and start no activity.
		runTasks();
		assertEquals("Login Failed!  Try again.", message());
		assertEquals("", password.getText().toString());
		assertNull(shadowOf(login).getNextStartedActivity());
	}

	@Test
	public void clientLoginChecksTheCredentialsWithTheService() {
		// Client.login is called straight from the test thread, outside the executor.
		assertTrue(new Client("bob", "hunter2").login());
		assertFalse(new Client("bob", "secret").login());
	}

	@Test
	public void onlineListShowsTheMonthFromTheServiceAndThePickerReloadsIt() {
		Client bob = new Client("bob", "hunter2");
		// All three rows are in year + 1: two in March, and Rent on April 1 as the boundary case.
		assertTrue(bob.newExpense("3/5/" + (year + 1), "Books", 20f, "Cash"));
		assertTrue(bob.newExpense("3/20/" + (year + 1), "Lunch", 12.5f, "Credit Card"));
		assertTrue(bob.newExpense("4/1/" + (year + 1), "Rent", 500f, "Cash"));
		ExpenseListOnlineActivity list = openList("bob", "hunter2", "&#36;");

		list.findViewById(R.id.btnMonthPicker).performClick();
		MonthYearPickerDialog picker = (MonthYearPickerDialog) ShadowDialog.getLatestDialog();
		// One step forward, then position 2 (March).
		picker.findViewById(R.id.btnNextYear).performClick();
		((GridView) picker.findViewById(R.id.gridviewMonths)).performItemClick(null, 2, 0);
		picker.findViewById(R.id.buttonSetMonthYear).performClick();
		// Lets the month change queue its reload, run it, and deliver the rows.
		runTasks();

		assertEquals(MonthYearPickerDialog.mMonthNames[2] + " " + (year + 1), text(list, R.id.txtMonthYearSelected));
		// Books (day 5) comes before Lunch (day 20), the reverse of the offline list's order.
		assertEquals(Arrays.asList("Books", "Lunch"), rows(list));
		// 20 + 12.5 = 32.50. Rent on April 1 is not counted.
		assertEquals("Total: $ 32.50", text(list, R.id.txtTotalAmount));
	}

	@Test
	public void newOnlineExpenseIsSavedAndListed() {
		ExpenseListOnlineActivity list = openList("alice", "secret", "&euro;");
		// onPicked takes a month counted from 0, so 5 is June, in a year no test seeds.
		list.onPicked(year + 2, 5);
		runTasks();

		shadowOf(list).clickMenuItem(10);
		Activity form = openForm(list, ExpenseEntryFormOnlineActivity.class);
		// Position 1 comes from the "1" default that openList passes.
		assertEquals(1, ((Spinner) form.findViewById(R.id.paymentType)).getSelectedItemPosition());
		((EditText) form.findViewById(R.id.editExpenseDate)).setText("6/7/" + (year + 2));
		// The date is set by hand to June of year + 2, so the new row lands in the month shown.
		ExpenseListLocalActivityTest.fill(form, "Taxi", "9.5");
		form.findViewById(R.id.btnSaveExpense).performClick();
		runTasks();
		returnToList(list, form);

		assertEquals(Arrays.asList("Taxi"), rows(list));
		// Taxi is the only row, so the total is 9.50.
		assertEquals("Total: \u20ac 9.50", text(list, R.id.txtTotalAmount));
	}

	@Test
	public void editedOnlineExpenseIsUpdated() {
		assertTrue(new Client("alice", "secret").newExpense("7/10/" + (year + 3), "Gym", 30f, "Debit Card"));
		ExpenseListOnlineActivity list = openList("alice", "secret", "&euro;");
		// Month 6 is July, where Gym was seeded.
		list.onPicked(year + 3, 6);
		runTasks();

		shadowOf(list.getListView()).performItemClick(0);
		Activity form = openForm(list, ExpenseEntryFormOnlineActivity.class);
		assertEquals("7/10/" + (year + 3), ((EditText) form.findViewById(R.id.editExpenseDate)).getText().toString());
		assertEquals("30.00", ((EditText) form.findViewById(R.id.editExpenseAmount)).getText().toString());
		// The seeded "Debit Card" is shown at spinner position 2.
		assertEquals(2, ((Spinner) form.findViewById(R.id.paymentType)).getSelectedItemPosition());
		ExpenseListLocalActivityTest.fill(form, "Gym pass", "35");
		shadowOf(form).clickMenuItem(ExpenseEntryFormActivity.MENU_ITEM_SAVE);
		runTasks();
		returnToList(list, form);

		assertEquals(Arrays.asList("Gym pass"), rows(list));
		// The edited amount replaces the old one rather than adding to it: 35.00.
		assertEquals("Total: \u20ac 35.00", text(list, R.id.txtTotalAmount));
	}

	@Test
	public void deletedOnlineExpenseIsGone() {
		Client alice = new Client("alice", "secret");
		assertTrue(alice.newExpense("2/3/" + (year + 4), "Cinema", 11f, "Cash"));
		assertTrue(alice.newExpense("2/9/" + (year + 4), "Dinner", 40f, "Cash"));
		ExpenseListOnlineActivity list = openList("alice", "secret", "&euro;");
		// Month 1 is February of year + 4.
		list.onPicked(year + 4, 1);
		runTasks();

		// Position 0 is Cinema (day 3).
		shadowOf(list.getListView()).performItemClick(0);
		Activity form = openForm(list, ExpenseEntryFormOnlineActivity.class);
		shadowOf(form).clickMenuItem(ExpenseEntryFormActivity.MENU_ITEM_DELETE);
		// The Yes click queues the service delete. The idle runs the click, and runTasks then runs
		// the delete.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		runTasks();
		returnToList(list, form);

		assertEquals(Arrays.asList("Dinner"), rows(list));
		// Only Dinner's 40.00 is left.
		assertEquals("Total: \u20ac 40.00", text(list, R.id.txtTotalAmount));
	}

	@Test
	public void uploadFromTheOfflineListOfALoggedInUserMovesTheExpenseToTheService() throws Exception {
		ExpenseListOnlineActivity online = openList("bob", "hunter2", "&#36;");
		// Online menu item 2 starts the offline list with an ordinary start, not for a result.
		shadowOf(online).clickMenuItem(2);
		Intent offline = shadowOf(online).getNextStartedActivity();
		// Inserted after the intent is captured but before the list is built, so the list's first
		// load includes it. The local payment method is 3.
		new ExpenseDBAdapter(RuntimeEnvironment.getApplication()).open()
				.insertExpense(month + "/3/" + year, "Souvenir " + year, 6f, 3);
		ExpenseListLocalActivity list = Robolectric.buildActivity(ExpenseListLocalActivity.class, offline).setup().get();

		shadowOf(list.getListView()).performItemClick(0);
		Activity form = openForm(list, ExpenseEntryFormLocalActivity.class);
		shadowOf(form).clickMenuItem(ExpenseEntryFormActivity.MENU_ITEM_UPLOAD);
		runTasks();
		returnToList(list, form);

		// A successful upload removes the row from the local list.
		assertTrue(rows(list).isEmpty());
		// listExpenses is given month counted from 1 here, unlike onPicked.
		SoapObject uploaded = new Client("bob", "hunter2").listExpenses(year, month);
		boolean found = false;
		for (int i = 0; i < uploaded.getPropertyCount(); i++) {
			SoapObject expense = (SoapObject) uploaded.getProperty(i);
			// |= keeps found true once any expense matches both the description and the payment
			// type "3".
			found |= ("Souvenir " + year).equals(expense.getProperty("expenseDescription"))
					&& "3".equals(expense.getProperty("expensePaymentType"));
		}
		assertTrue(found);
	}

	@Test
	public void onlineFromTheOfflineListGoesThroughTheLoginScreen() {
		Intent offlineIntent = new Intent(RuntimeEnvironment.getApplication(), ExpenseListLocalActivity.class)
				.putExtra("currency", "").putExtra("defaultPaymentMethod", "0");
		ExpenseListLocalActivity offline = Robolectric.buildActivity(ExpenseListLocalActivity.class, offlineIntent).setup().get();

		// Offline menu item 1 starts the login screen for a result.
		shadowOf(offline).clickMenuItem(1);
		Intent loginIntent = shadowOf(offline).getNextStartedActivityForResult().intent;
		assertEquals(LoginActivity.class.getName(), loginIntent.getComponent().getClassName());
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class, loginIntent).setup().get();

		ExpenseListOnlineActivity online = logIn(login, "bob", "hunter2");
		// After login, bob's profile currency is shown as "$".
		assertTrue(text(online, R.id.txtTotalAmount).startsWith("Total: $ "));
	}

	@Test
	public void logoutDropsThePasswordAndOpensTheLoginScreen() {
		ExpenseListOnlineActivity list = openList("bob", "hunter2", "&#36;");

		shadowOf(list).clickMenuItem(5);

		// Logout clears the password field on the list before starting the login screen.
		assertNull(list.mPassword);
		Intent next = shadowOf(list).getNextStartedActivityForResult().intent;
		assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
	}

	/**
	 * Calls runTasks twice: once for the login check, and once for the online list's first month
	 * load after it is built.
	 */
	private ExpenseListOnlineActivity logIn(LoginActivity login, String username, String password) {
		((EditText) login.findViewById(R.id.editUsername)).setText(username);
		((EditText) login.findViewById(R.id.editPassword)).setText(password);
		login.findViewById(R.id.buttonLogin).performClick();
		runTasks();
		Intent next = shadowOf(login).getNextStartedActivity();
		assertEquals(ExpenseListOnlineActivity.class.getName(), next.getComponent().getClassName());
		ExpenseListOnlineActivity list = Robolectric.buildActivity(ExpenseListOnlineActivity.class, next).setup().get();
		runTasks();
		return list;
	}

	private ExpenseListOnlineActivity openList(String username, String password, String currency) {
		return openList(executor, username, password, currency);
	}

	/** The online list as the login screen hands it on, with its month loaded. */
	static ExpenseListOnlineActivity openList(PausedExecutorService executor, String username, String password,
			String currency) {
		// These extras mirror what the login screen passes on, with the default payment method
		// fixed at "1".
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ExpenseListOnlineActivity.class)
				.putExtra("username", username).putExtra("password", password)
				.putExtra("currency", currency).putExtra("defaultPaymentMethod", "1");
		ExpenseListOnlineActivity list = Robolectric.buildActivity(ExpenseListOnlineActivity.class, intent).setup().get();
		// The list's first load is queued while it is being set up, so it must be run before the
		// list is returned.
		runTasks(executor);
		return list;
	}

	/**
	 * Consumes the list's next started-for-result intent and keeps it for returnToList.
	 */
	private Activity openForm(ExpenseListActivity list, Class<? extends Activity> formClass) {
		formRequest = shadowOf(list).getNextStartedActivityForResult().intent;
		assertEquals(formClass.getName(), formRequest.getComponent().getClassName());
		return Robolectric.buildActivity(formClass, formRequest).setup().get();
	}

	private void returnToList(ExpenseListActivity list, Activity form) {
		// The form must already have finished, or there would be no result to hand back.
		assertTrue(form.isFinishing());
		shadowOf(list).receiveResult(formRequest, shadowOf(form).getResultCode(), shadowOf(form).getResultIntent());
		// Runs the reload the returned result triggers.
		runTasks();
	}

	private void runTasks() {
		runTasks(executor);
	}

	/**
	 * The order matters. The first idle lets the UI thread queue its tasks, runAll runs them, and
	 * the second idle delivers their results to the UI.
	 */
	private static void runTasks(PausedExecutorService executor) {
		ShadowLooper.idleMainLooper();
		executor.runAll();
		ShadowLooper.idleMainLooper();
	}

	/**
	 * Reads the message of the latest alert, so it must be the last dialog shown.
	 */
	private static String message() {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		return shadowOf(dialog).getMessage().toString();
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private static List<String> rows(ExpenseListActivity list) {
		return ExpenseListLocalActivityTest.descriptions(list.getListAdapter(), list);
	}
}
