package com.privaria.privaria;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import host.BackendServer;
import host.Host;

import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The phone, the backend and the steps a user takes on the app's screens. */
@RunWith(RobolectricTestRunner.class)
public abstract class Screens {
	static int accounts;
	BackendServer backend;
	String email;

	@Before
	public void phone() throws Exception {
		backend = Host.phone("phone-" + getClass().getSimpleName());
		email = "user" + (++accounts) + System.nanoTime() + "@example.com";
	}

	static void type(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	static void click(Activity a, int id) {
		a.findViewById(id).performClick();
	}

	static void idleUntil(BooleanSupplier done) throws InterruptedException {
		Host.idleUntil(done);
	}

	/** Waits for a toast reading text, shown since the last one waited for. */
	static void waitToast(String text) throws InterruptedException {
		try {
			idleUntil(() -> ShadowToast.showedToast(text));
		} catch (AssertionError e) {
			throw new AssertionError("toast shown: " + ShadowToast.getTextOfLatestToast());
		}
		ShadowToast.reset();
	}

	/** Presses the dialog button that reads label. */
	static void answer(String label) throws InterruptedException {
		idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		for (int which : new int[] { DialogInterface.BUTTON_NEGATIVE, DialogInterface.BUTTON_NEUTRAL,
				DialogInterface.BUTTON_POSITIVE })
			if (dialog.getButton(which) != null && label.equals(dialog.getButton(which).getText().toString())) {
				dialog.getButton(which).performClick();
				ShadowAlertDialog.reset();
				shadowOf(android.os.Looper.getMainLooper()).idle();
				return;
			}
		throw new AssertionError("no button " + label);
	}

	@SuppressWarnings("unchecked")
	static <T extends Activity> T next(Class<T> expected) throws InterruptedException {
		Activity a = Host.next();
		assertEquals(expected, a.getClass());
		return (T) a;
	}

	/** Welcome -> Create Account, filled and sent; returns Main. */
	Main signUp(String email, String password) throws Exception {
		click(next(Welcome.class), R.id.tvSignUp);
		signUp form = next(signUp.class);
		type(form, R.id.etfirstName, "Ann");
		type(form, R.id.etLastName, "Lee");
		type(form, R.id.etSignInEmail, email);
		type(form, R.id.etSignUpPassword, password);
		click(form, R.id.bSignUp);
		return next(Main.class);
	}

	/** From the launcher, with nobody signed in: Welcome -> Sign In; returns the form sent. */
	SignIn signIn(String email, String password) throws Exception {
		org.robolectric.Robolectric.buildActivity(Loading.class).setup();
		click(next(Welcome.class), R.id.bWelcome);
		SignIn form = next(SignIn.class);
		type(form, R.id.etSignInEmail, email);
		type(form, R.id.etSignUpPassword, password);
		click(form, R.id.bSignIn);
		return form;
	}

	/** The launcher with a fresh phone, then an account of its own. */
	Main newAccount() throws Exception {
		org.robolectric.Robolectric.buildActivity(Loading.class).setup();
		return signUp(email, "secret1");
	}

	/** Clicks the list row at position, laid out as the user sees it. */
	static View row(ListView list, int position) {
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 4000);
		return list.getChildAt(position - list.getFirstVisiblePosition());
	}

	static void clickRow(ListView list, int position) {
		list.performItemClick(row(list, position), position, position);
	}

	/** A column of the stored user, or null when nobody is stored. */
	static String user(String column) {
		Database db = new Database(RuntimeEnvironment.getApplication());
		db.open();
		android.database.Cursor c = db.getUser();
		String value = c.moveToFirst() ? c.getString(c.getColumnIndex(column)) : null;
		c.close();
		db.close();
		return value;
	}

	static boolean signedIn() {
		return RuntimeEnvironment.getApplication().getSharedPreferences("MyPref", 0).getBoolean("long", false);
	}
}
