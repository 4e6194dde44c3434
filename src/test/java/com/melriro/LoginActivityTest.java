/*
 * Starts LoginActivity from the package's launch intent and checks three things. The form is
 * prefilled from the "appConfig" preferences, Sign Up fires a view intent for the registration
 * page, and Offline opens the local list for the current month. launch is package-visible, and the
 * online, report and help tests start from it.
 */
package com.melriro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.Calendar;

/** Jobs 1, 3 and 4: the launcher's login form, Sign Up and Offline. */
@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

	/** Starts the app as Android does: its launcher activity from the launch intent. */
	static LoginActivity launch() {
		Context context = RuntimeEnvironment.getApplication();
		Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		// Fails if the manifest's launcher is not LoginActivity.
		assertEquals(LoginActivity.class.getName(), launch.getComponent().getClassName());
		return Robolectric.buildActivity(LoginActivity.class, launch).setup().get();
	}

	@Test
	public void startShowsTheFormWithTheSavedUsername() {
		RuntimeEnvironment.getApplication().getSharedPreferences("appConfig", 0).edit()
				.putString("username", "alice").commit();

		// The preferences are written before launch, because the form reads them while it is being
		// created.
		LoginActivity login = launch();

		assertEquals("alice", ((EditText) login.findViewById(R.id.editUsername)).getText().toString());
		// The password is never prefilled, even when a username is saved.
		assertEquals("", ((EditText) login.findViewById(R.id.editPassword)).getText().toString());
		// The cancel button reads Offline on this screen.
		assertEquals("Offline", ((Button) login.findViewById(R.id.buttonCancelLogin)).getText().toString());
	}

	@Test
	public void signUpAsksABrowserToViewTheRegistrationPage() {
		LoginActivity login = launch();

		login.findViewById(R.id.buttonSignUp).performClick();

		Intent browse = shadowOf(login).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browse.getAction());
		// The intent carries the registration page as its data URI and does not name a browser.
		assertEquals(Resources.REGISTER_MOBILE_PAGE, browse.getDataString());
	}

	@Test
	public void offlineOpensTheLocalListOfThisMonthWithItsTotal() {
		RuntimeEnvironment.getApplication().getSharedPreferences("appConfig", 0).edit()
				.putString("currency", "&euro;").commit();
		// The saved "&euro;" currency must be passed on to the offline list.
		LoginActivity login = launch();

		login.findViewById(R.id.buttonCancelLogin).performClick();

		Intent offline = shadowOf(login).getNextStartedActivity();
		assertEquals(ExpenseListLocalActivity.class.getName(), offline.getComponent().getClassName());
		ExpenseListLocalActivity list = Robolectric.buildActivity(ExpenseListLocalActivity.class, offline).setup().get();
		// Lets any work the list posted while loading finish before its labels are read.
		ShadowLooper.idleMainLooper();
		Calendar now = Calendar.getInstance();
		assertEquals(MonthYearPickerDialog.mMonthNames[now.get(Calendar.MONTH)] + " " + now.get(Calendar.YEAR),
				((TextView) list.findViewById(R.id.txtMonthYearSelected)).getText().toString());
		// The entity is shown as the euro sign. Nothing has been seeded, so the total is 0.00.
		assertEquals("Total: \u20ac 0.00", ((TextView) list.findViewById(R.id.txtTotalAmount)).getText().toString());
		// The local database starts empty in this test, so no rows appear.
		assertTrue(list.getListView().getAdapter().isEmpty());
	}
}
