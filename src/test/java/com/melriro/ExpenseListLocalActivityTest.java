/*
 * Drives the offline expense list under Robolectric. It seeds the local database with six expenses
 * in and around the current month, then opens the list with the extras the login screen's Offline
 * button passes. From there it works the month picker, the entry form, and the form's menu and
 * validation dialogs. A form is started for a result: openForm captures that request in
 * formRequest and builds the form from it, and returnToList later replays the form's result
 * against the same request, so each test calls them in that order. Rows are read from the views
 * the list adapter inflates, so descriptions and totals are checked as the screen shows them.
 */
package com.melriro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.MotionEvent;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/** Jobs 5 to 8 on the offline list, and the form's error paths. */
@RunWith(RobolectricTestRunner.class)
public class ExpenseListLocalActivityTest {

	/**
	 * Read once per test instance, so the seeded dates and the expected labels agree even if a
	 * test runs across midnight.
	 */
	private final Calendar now = Calendar.getInstance();
	private final int year = now.get(Calendar.YEAR);
	/**
	 * Calendar.MONTH counts from 0, so one is added to match the "M/D/YYYY" dates stored below.
	 * For example, March gives 2 + 1 = 3.
	 */
	private final int month = now.get(Calendar.MONTH) + 1;
	private ExpenseDBAdapter db;
	private ExpenseListLocalActivity list;
	private Intent formRequest;

	@Before
	public void seedAndOpenOfflineList() throws Exception {
		// The adapter that open() returns is kept, so every insert below uses an open database.
		db = new ExpenseDBAdapter(RuntimeEnvironment.getApplication()).open();
		// Coffee on day 1 and Books on day 10 are the only rows in the current month. The
		// assertions expect the later day first, so Books comes before Coffee.
		db.insertExpense(month + "/1/" + year, "Coffee", 3f, 0);
		// The next insert wraps the month. For month 12, 12 % 12 + 1 = 1 and the year becomes year
		// + 1, so Rent always falls on the day after this month ends.
		db.insertExpense(month + "/10/" + year, "Books", 20f, 1);
		// The first day of the next month must not show.
		db.insertExpense((month % 12 + 1) + "/1/" + (month == 12 ? year + 1 : year), "Rent", 500f, 0);
		// Gift and Food fall in February of last year, and Train on the March 1 just after it. The
		// picker test loads that February and expects 10 + 5 = 15.
		db.insertExpense("2/28/" + (year - 1), "Gift", 10f, 0);
		db.insertExpense("2/1/" + (year - 1), "Food", 5f, 0);
		db.insertExpense("3/1/" + (year - 1), "Train", 7f, 0);

		// What the login screen's Offline button hands on.
		Intent offline = new Intent(RuntimeEnvironment.getApplication(), ExpenseListLocalActivity.class)
				.putExtra("currency", "&#36;").putExtra("defaultPaymentMethod", "2");
		// setup() runs the activity through create, start and resume, so the current month is
		// already loaded when a test begins.
		list = Robolectric.buildActivity(ExpenseListLocalActivity.class, offline).setup().get();
	}

	@Test
	public void monthPickerShowsAndLoadsThePickedMonthAndCancelKeepsIt() {
		// The picker is read back as the latest dialog, so it must be the last dialog shown.
		list.findViewById(R.id.btnMonthPicker).performClick();
		MonthYearPickerDialog picker = (MonthYearPickerDialog) ShadowDialog.getLatestDialog();
		GridView months = (GridView) picker.findViewById(R.id.gridviewMonths);
		// A month is chosen, then Cancel is pressed, so neither the label nor the rows may change.
		months.performItemClick(null, 5, 0);
		picker.findViewById(R.id.buttonCancelMonthYear).performClick();
		// mMonthNames is indexed from 0, so the current month's name is at month - 1.
		assertEquals(MonthYearPickerDialog.mMonthNames[month - 1] + " " + year, text(R.id.txtMonthYearSelected));
		assertEquals(list("Books", "Coffee"), rowDescriptions());

		// The month label opens the picker as well as the button does.
		list.findViewById(R.id.txtMonthYearSelected).performClick();
		picker = (MonthYearPickerDialog) ShadowDialog.getLatestDialog();
		picker.findViewById(R.id.btnPrevYear).performClick();
		picker.findViewById(R.id.btnPrevYear).performClick();
		// Two steps back and one forward leave the picker on year - 1.
		picker.findViewById(R.id.btnNextYear).performClick();
		assertEquals("" + (year - 1), ((TextView) picker.findViewById(R.id.txtYearDisplay)).getText().toString());
		((GridView) picker.findViewById(R.id.gridviewMonths)).performItemClick(null, 1, 0);
		// Grid position 1 is February, matching mMonthNames[1] below.
		picker.findViewById(R.id.buttonSetMonthYear).performClick();

		assertEquals(MonthYearPickerDialog.mMonthNames[1] + " " + (year - 1), text(R.id.txtMonthYearSelected));
		// Gift (day 28) comes before Food (day 1). Train on March 1 is left out.
		assertEquals(list("Gift", "Food"), rowDescriptions());
		// 10 + 5 = 15.00. The "&#36;" currency extra shows as "$".
		assertEquals("Total: $ 15.00", text(R.id.txtTotalAmount));
	}

	@Test
	public void addedExpenseIsListedInItsMonthWithTheTotal() {
		list.findViewById(R.id.btnAddNewExpense).performClick();
		Activity form = openForm();
		EditText date = (EditText) form.findViewById(R.id.editExpenseDate);
		// The date defaults to today without zero padding, for example "3/7/2024" style.
		assertEquals(month + "/" + now.get(Calendar.DAY_OF_MONTH) + "/" + year, date.getText().toString());
		// Position 2 comes from the "2" defaultPaymentMethod extra.
		assertEquals(2, ((Spinner) form.findViewById(R.id.paymentType)).getSelectedItemPosition());

		// A touch on the date field, not a click, opens the DatePickerDialog.
		date.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
		DatePickerDialog datePicker = (DatePickerDialog) ShadowDialog.getLatestDialog();
		// updateDate takes a month counted from 0, hence month - 1.
		datePicker.updateDate(year, month - 1, 5);
		datePicker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The dialog's answer reaches the field only after the main looper runs.
		ShadowLooper.idleMainLooper();
		assertEquals(month + "/5/" + year, date.getText().toString());
		fill(form, "Lunch", "12.5");
		form.findViewById(R.id.btnSaveExpense).performClick();
		returnToList(form);

		// Lunch on day 5 sorts between Books (day 10) and Coffee (day 1).
		assertEquals(list("Books", "Lunch", "Coffee"), rowDescriptions());
		// 20 + 12.5 + 3 = 35.50.
		assertEquals("Total: $ 35.50", text(R.id.txtTotalAmount));
	}

	@Test
	public void editedRowIsUpdated() {
		// Position 1 is Coffee, because Books is listed first.
		shadowOf(list.getListView()).performItemClick(1);
		Activity form = openForm();
		assertEquals("Coffee", ((EditText) form.findViewById(R.id.editExpenseDescription)).getText().toString());
		// The stored 3f is shown with two decimals.
		assertEquals("3.00", ((EditText) form.findViewById(R.id.editExpenseAmount)).getText().toString());
		assertEquals(month + "/1/" + year, ((EditText) form.findViewById(R.id.editExpenseDate)).getText().toString());

		fill(form, "Espresso", "4.25");
		// This saves through the menu instead of the button. Both must give the same result.
		shadowOf(form).clickMenuItem(ExpenseEntryFormActivity.MENU_ITEM_SAVE);
		returnToList(form);

		assertEquals(list("Books", "Espresso"), rowDescriptions());
		// Books 20 + Espresso 4.25 = 24.25.
		assertEquals("Total: $ 24.25", text(R.id.txtTotalAmount));
	}

	@Test
	public void deleteAskedAndAnsweredYesRemovesTheRowAndNoKeepsIt() {
		// Position 0 is Books.
		shadowOf(list.getListView()).performItemClick(0);
		Activity form = openForm();

		shadowOf(form).clickMenuItem(ExpenseEntryFormActivity.MENU_ITEM_DELETE);
		// Answering No must leave the form open with the row intact.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertFalse(form.isFinishing());
		shadowOf(form).clickMenuItem(ExpenseEntryFormActivity.MENU_ITEM_DELETE);
		// Answering Yes deletes the row and finishes the form. The looper idle lets the click's
		// handler run.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		returnToList(form);

		assertEquals(list("Coffee"), rowDescriptions());
		// Only Coffee's 3.00 is left.
		assertEquals("Total: $ 3.00", text(R.id.txtTotalAmount));
	}

	@Test
	public void formRejectsAMissingDescriptionOrANonPositiveAmountAndCancelSavesNothing() {
		// List menu item 10 opens the same form as the Add button; openForm checks the class.
		shadowOf(list).clickMenuItem(10);
		Activity form = openForm();
		// An empty description with a valid amount must be refused.
		fill(form, "", "8");
		form.findViewById(R.id.btnSaveExpense).performClick();
		assertRequiredFieldsDialog(form);
		// An amount of 0 counts as non-positive, so it is refused even though the description is
		// filled.
		fill(form, "Taxi", "0");
		shadowOf(form).clickMenuItem(ExpenseEntryFormActivity.MENU_ITEM_SAVE);
		assertRequiredFieldsDialog(form);

		shadowOf(form).clickMenuItem(ExpenseEntryFormActivity.MENU_ITEM_CANCEL);
		// Cancel finishes the form without setting any result intent, so the list reloads nothing
		// new.
		assertTrue(form.isFinishing());
		assertNull(shadowOf(form).getResultIntent());
		returnToList(form);
		assertEquals(list("Books", "Coffee"), rowDescriptions());
	}

	@Test
	public void uploadWithoutALoginSaysNotLoggedIn() {
		shadowOf(list.getListView()).performItemClick(0);
		Activity form = openForm();

		// The offline list has no login, so Upload only shows a dialog and keeps the form open.
		shadowOf(form).clickMenuItem(ExpenseEntryFormActivity.MENU_ITEM_UPLOAD);

		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Not Logged In", shadowOf(dialog).getTitle().toString());
		assertFalse(form.isFinishing());
	}

	/**
	 * Checks only the start of the message, then dismisses the dialog and confirms the form stayed
	 * open.
	 */
	private void assertRequiredFieldsDialog(Activity form) {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(shadowOf(dialog).getMessage().toString().startsWith("Date, description and amount are required"));
		dialog.dismiss();
		assertFalse(form.isFinishing());
	}

	private Activity openForm() {
		// This consumes the next started-for-result intent, so it must run once for each form the
		// list starts.
		formRequest = shadowOf(list).getNextStartedActivityForResult().intent;
		assertEquals(ExpenseEntryFormLocalActivity.class.getName(), formRequest.getComponent().getClassName());
		return Robolectric.buildActivity(ExpenseEntryFormLocalActivity.class, formRequest).setup().get();
	}

	private void returnToList(Activity form) {
		// Replays the form's result code and data into the list's result handler. The idle lets
		// the reload that follows run.
		shadowOf(list).receiveResult(formRequest, shadowOf(form).getResultCode(), shadowOf(form).getResultIntent());
		ShadowLooper.idleMainLooper();
	}

	/**
	 * Package-visible so OnlineTest can fill online forms the same way. setText replaces any
	 * prefilled value.
	 */
	static void fill(Activity form, String description, String amount) {
		((EditText) form.findViewById(R.id.editExpenseDescription)).setText(description);
		((EditText) form.findViewById(R.id.editExpenseAmount)).setText(amount);
	}

	private String text(int id) {
		return ((TextView) list.findViewById(id)).getText().toString();
	}

	private List<String> rowDescriptions() {
		return descriptions(list.getListAdapter(), list);
	}

	/**
	 * Builds each row's view with no recycled view, under the list's ListView, and reads its
	 * description field. An empty adapter gives an empty list.
	 */
	static List<String> descriptions(ListAdapter adapter, ExpenseListActivity activity) {
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < adapter.getCount(); i++) {
			rows.add(((TextView) adapter.getView(i, null, activity.getListView())
					.findViewById(R.id.descriptionExpense)).getText().toString());
		}
		return rows;
	}

	/**
	 * A fixed-size Arrays.asList view is enough here, because List.equals compares elements across
	 * implementations.
	 */
	private static List<String> list(String... items) {
		return java.util.Arrays.asList(items);
	}
}
