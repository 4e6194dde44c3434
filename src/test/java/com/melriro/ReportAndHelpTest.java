/*
 * Checks both report screens against the service stub, and the help page on three screens. A
 * report test seeds alice's expenses in a future month, opens the report setup from the online
 * list's menu, and picks that month. Pressing View starts the report activity, which is then built
 * from that intent. The test checks that its WebView loaded a page whose script calls the
 * reportHandler bridge. The bridge is then called off the main thread, and the javascript: URL it
 * loads is compared with the expected chart call. Help tests open menu item 90 on the login
 * screen, the offline list and the online list, then check the help page and its asset.
 */
package com.melriro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.GridView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

import java.io.InputStream;
import java.util.Calendar;
import java.util.Scanner;

/** Jobs 16 and 17 (the two reports, against the service stub) and 18 (help on three screens). */
@RunWith(RobolectricTestRunner.class)
public class ReportAndHelpTest {

	/**
	 * Each report test seeds a different later year (year + 5 and year + 6), so the checked month
	 * holds only its own rows.
	 */
	private final int year = Calendar.getInstance().get(Calendar.YEAR);
	private PausedExecutorService executor;

	@Before
	public void startService() throws Exception {
		// Reports and the online list load through the paused executor, but these tests only run
		// it as far as openList does.
		executor = StubService.start();
	}

	@Test
	public void incomeAndExpenseReportDrawsTheMonthsIncomeAndExpenses() throws Exception {
		Client alice = new Client("alice", "secret");
		// August holds Fuel 40 and Fuel 5.5. Rent on September 1 is the boundary case and must be
		// left out.
		assertTrue(alice.newExpense("8/2/" + (year + 5), "Fuel", 40f, "Cash"));
		assertTrue(alice.newExpense("8/31/" + (year + 5), "Fuel", 5.5f, "Cash"));
		assertTrue(alice.newExpense("9/1/" + (year + 5), "Rent", 900f, "Cash"));
		ExpenseReportSetupActivity setup = openSetup();

		// Five steps forward to year + 5, then position 7 (August).
		pickMonth(setup, R.id.btnMonthPickerIncomeAndExpenseReport, 5, 7);
		assertEquals(MonthYearPickerDialog.mMonthNames[7] + " " + (year + 5),
				((TextView) setup.findViewById(R.id.txtIncomeAndExpenseReportMonth)).getText().toString());
		setup.findViewById(R.id.buttonViewIncomeAndExpenseReport).performClick();
		ShadowWebView page = openReport(setup, ExpenseReportActivity.REPORT_INCOME_VS_EXPENSES,
				"reportHandler.reportIncomeAndExpense()", "function drawIncomeAndExpensesChart(");
		callBridge(page, "reportIncomeAndExpense");

		// The expenses are 40 + 5.5 = 45.50. The income figure does not come from these seeded
		// expenses.
		assertEquals("javascript:drawIncomeAndExpensesChart('barChartIncomeAndExpenses', "
				+ "'Income (\u20ac)=2500.00;Expenses (\u20ac)=45.50', 'BarGreenMild;BarRedMild', 150, 300, "
				+ "'Income and Expenses " + MonthYearPickerDialog.mMonthNames[7] + " " + (year + 5) + "');",
				page.getLastLoadedUrl());
	}

	@Test
	public void expensesReportDrawsTheMonthByDescriptionWithItsTotal() throws Exception {
		Client alice = new Client("alice", "secret");
		assertTrue(alice.newExpense("5/4/" + (year + 6), "Fuel", 40f, "Cash"));
		// Both Fuel rows count under one description even though they use different payment types.
		// The newline in "Car\nwash" tests escaping.
		assertTrue(alice.newExpense("5/20/" + (year + 6), "Fuel", 5.5f, "Check"));
		assertTrue(alice.newExpense("5/9/" + (year + 6), "Books", 12f, "Cash"));
		assertTrue(alice.newExpense("5/11/" + (year + 6), "Car\nwash", 3f, "Cash"));
		assertTrue(alice.newExpense("6/1/" + (year + 6), "Rent", 900f, "Cash"));
		ExpenseReportSetupActivity setup = openSetup();

		// This picker is opened from the month label instead of a button, four steps... six steps
		// forward to year + 6, then position 4 (May).
		pickMonth(setup, R.id.txtExpensesReportMonth, 6, 4);
		setup.findViewById(R.id.buttonViewExpensesReport).performClick();
		ShadowWebView page = openReport(setup, ExpenseReportActivity.REPORT_EXPENSES,
				"reportHandler.reportExpenses()", "function drawExpensesByDescriptionChart(");
		callBridge(page, "reportExpenses");

		String url = page.getLastLoadedUrl();
		// The total 40 + 5.5 + 12 + 3 = 60.5 is shown without two-decimal formatting.
		assertTrue(url, url.contains("showTotalAmount('\u20ac','60.5')"));
		// Entries are sorted by description, and Fuel is 40 + 5.5 = 45.50. The newline appears as
		// a backslash and n inside the script string.
		assertTrue(url, url.contains("drawExpensesByDescriptionChart('pieChart', 'pieChartLegendTable', "
				+ "'Books=12.00;Car\\nwash=3.00;Fuel=45.50', 'Expenses " + MonthYearPickerDialog.mMonthNames[4] + " " + (year + 6) + "')"));
	}

	@Test
	public void helpOnEachScreenOpensItsPage() throws Exception {
		LoginActivity login = LoginActivityTest.launch();
		// Menu item 90 opens help on each of the three screens.
		assertHelp(login, 90, HelpActivity.HELP_CONTENT_MAIN);

		Intent offline = new Intent(RuntimeEnvironment.getApplication(), ExpenseListLocalActivity.class)
				.putExtra("currency", "").putExtra("defaultPaymentMethod", "0");
		assertHelp(Robolectric.buildActivity(ExpenseListLocalActivity.class, offline).setup().get(), 90,
				HelpActivity.HELP_CONTENT_OFFLINE);

		assertHelp(OnlineTest.openList(executor, "alice", "secret", "&euro;"), 90, HelpActivity.HELP_CONTENT_ONLINE);
	}

	private void assertHelp(Activity screen, int menuItem, String page) throws Exception {
		shadowOf(screen).clickMenuItem(menuItem);
		Intent help = shadowOf(screen).getNextStartedActivity();
		HelpActivity helpActivity = Robolectric.buildActivity(HelpActivity.class, help).setup().get();
		// Each screen opens its own help page.
		assertEquals(page, shadowOf((WebView) helpActivity.findViewById(R.id.webviewHelp)).getLastLoadedUrl());
		// Reading the asset fails if the page is not packaged.
		assertTrue(asset(helpActivity, page).contains("<h2>"));
	}

	/** Online list, menu Reports. */
	private ExpenseReportSetupActivity openSetup() {
		ExpenseListOnlineActivity list = OnlineTest.openList(executor, "alice", "secret", "&euro;");
		// Online menu item 30 starts the report setup for a result.
		shadowOf(list).clickMenuItem(30);
		Intent setup = shadowOf(list).getNextStartedActivityForResult().intent;
		return Robolectric.buildActivity(ExpenseReportSetupActivity.class, setup).setup().get();
	}

	private static void pickMonth(Activity setup, int opener, int yearsAhead, int month) {
		setup.findViewById(opener).performClick();
		MonthYearPickerDialog picker = (MonthYearPickerDialog) ShadowDialog.getLatestDialog();
		// Each click moves the picker one year ahead of the current year.
		for (int i = 0; i < yearsAhead; i++) {
			picker.findViewById(R.id.btnNextYear).performClick();
		}
		((GridView) picker.findViewById(R.id.gridviewMonths)).performItemClick(null, month, 0);
		picker.findViewById(R.id.buttonSetMonthYear).performClick();
	}

	/** The report activity that View started, on its page, whose script calls the bridge. */
	private static ShadowWebView openReport(Activity setup, String page, String bridgeCall, String callback)
			throws Exception {
		Intent started = shadowOf(setup).getNextStartedActivity();
		ExpenseReportActivity report = Robolectric.buildActivity(ExpenseReportActivity.class, started).setup().get();
		ShadowWebView webView = shadowOf((WebView) report.findViewById(R.id.webviewReport));
		assertEquals(page, webView.getLastLoadedUrl());
		String html = asset(report, page);
		// The page script must call the bridge method and define the chart function the result is
		// drawn with.
		assertTrue(html.contains(bridgeCall));
		assertTrue(html.contains(callback));
		return webView;
	}

	/**
	 * Calls the "reportHandler" bridge by name, as the page's script does once loaded: on a thread
	 * of its own, as WebView runs it. Nothing may reach the page until the main thread runs.
	 */
	private static void callBridge(ShadowWebView webView, String method) throws Exception {
		// The handler is looked up by the name the page's script uses.
		Object handler = webView.getJavascriptInterface("reportHandler");
		String page = webView.getLastLoadedUrl();
		Thread bridge = new Thread(() -> {
			try {
				// The method is called by name through reflection, and any failure is rethrown as
				// a test failure.
				handler.getClass().getMethod(method).invoke(handler);
			} catch (ReflectiveOperationException e) {
				throw new AssertionError(e);
			}
		});
		bridge.start();
		// join waits for the bridge call to return before anything is checked.
		bridge.join();
		// The URL must be unchanged here, so the handler must post its page update to the main
		// thread rather than load it from the bridge thread.
		assertEquals(page, webView.getLastLoadedUrl());
		// Running the main looper delivers the posted javascript: load.
		ShadowLooper.idleMainLooper();
	}

	private static String asset(Activity activity, String url) throws Exception {
		InputStream in = activity.getAssets().open(url.substring("file:///android_asset/".length()));
		// The "\A" delimiter makes the whole stream one token, and try-with-resources closes the
		// scanner and the stream. An empty asset makes next() throw NoSuchElementException.
		try (Scanner scanner = new Scanner(in, "UTF-8").useDelimiter("\\A")) {
			return scanner.next();
		}
	}
}
