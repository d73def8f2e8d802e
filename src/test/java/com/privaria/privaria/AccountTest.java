/*
 * Robolectric tests that walk the account screens: sign-up, sign-in, password reset, settings,
 * feedback and the info pages. They use helpers inherited from Screens and check the toasts shown,
 * the stored user row and what the test backend records. Most tests start either by creating an
 * account with newAccount or by registering the shared email from an OtherPhone. They then follow
 * each screen the app opens with next(...), in the order the app starts them.
 */
package com.privaria.privaria;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class AccountTest extends Screens {

	/**
	 * Casts the found view to TextView, so the id must name a text view on the given screen or the
	 * cast fails.
	 */
	static String text(android.app.Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/**
	 * The screen is reached through the Main options menu, the same way a user taps it.
	 */
	Settings settings(Main main) throws Exception {
		shadowOf(main).clickMenuItem(R.id.action_settings);
		return next(Settings.class);
	}

	@Test
	public void createAccountOpensMainWithTheAccountStored() throws Exception {
		newAccount();
		assertEquals(email, user("email"));
		assertEquals("Ann", user("firstname"));
		assertEquals("yes", user("isfree"));
		assertTrue(signedIn());
	}

	@Test
	public void createAccountChecksEachFieldAndRefusesATakenEmail() throws Exception {
		// Registering the email from another phone first is what makes the last, otherwise valid,
		// step end in the taken-email refusal.
		new OtherPhone("p-taken").as(email);
		Robolectric.buildActivity(Loading.class).setup();
		click(next(Welcome.class), R.id.tvSignUp);
		signUp form = next(signUp.class);
		// Each row holds first name, last name, email, password and the toast expected. Every row
		// breaks one field in turn: a digit in the name, an empty last name, an email with no
		// domain, and a five-character password. The fifth row is valid except that its email is
		// taken.
		String[][] steps = { { "Ann1", "Lee", email, "secret1", "Invalid First Name" },
				{ "Ann", "", email, "secret1", "Invalid Last Name" },
				{ "Ann", "Lee", "ann@", "secret1", "invalid email address" },
				{ "Ann", "Lee", email, "12345", "password legnth too short" },
				{ "Ann", "Lee", email, "secret1", "Email already exist" } };
		for (String[] step : steps) {
			type(form, R.id.etfirstName, step[0]);
			type(form, R.id.etLastName, step[1]);
			type(form, R.id.etSignInEmail, step[2]);
			type(form, R.id.etSignUpPassword, step[3]);
			click(form, R.id.bSignUp);
			waitToast(step[4]);
		}
		// After all five refusals, no user row may have been stored locally.
		assertNull(user("email"));
	}

	@Test
	public void signInGoesThroughLoadingToMain() throws Exception {
		// The account made by the other phone carries the first name Bo, which the local user row
		// must hold after signing in.
		new OtherPhone("p-signin").as(email);
		signIn(email, "secret1");
		next(Loading.class);
		assertEquals("Privaria", next(Main.class).getSupportActionBar().getTitle().toString());
		assertEquals("Bo", user("firstname"));
		assertTrue(signedIn());
	}

	@Test
	public void signInChecksTheFormAndTheServersRefusals() throws Exception {
		new OtherPhone("p-refused").as(email);
		SignIn form = signIn("not-an-email", "secret1");
		waitToast("invalid email address");
		// The email stays valid while the password changes: "12345" is refused for length, and the
		// long wrong one is refused for not matching.
		String[][] steps = { { "12345", "password legnth too short" },
				{ "wrong-password", "wrong username and password" } };
		for (String[] step : steps) {
			type(form, R.id.etSignInEmail, email);
			type(form, R.id.etSignUpPassword, step[0]);
			click(form, R.id.bSignIn);
			waitToast(step[1]);
		}
		// Once the account is blocked, even the right password gets the blocked message instead of
		// signing in.
		backend.block(email);
		type(form, R.id.etSignUpPassword, "secret1");
		click(form, R.id.bSignIn);
		waitToast("Account blocked Please contact surport");
		assertFalse(signedIn());
	}

	@Test
	public void resetPasswordChecksTheEmailAndAsksTheServer() throws Exception {
		new OtherPhone("p-forgot").as(email);
		// Blank fields only serve to reach the sign-in form, whose forgot-password link opens the
		// reset screen.
		click(signIn("", ""), R.id.tvSignForgot);
		Forgoting forgot = next(Forgoting.class);
		type(forgot, R.id.etForgotinEmail, "nobody");
		click(forgot, R.id.bSignIn);
		waitToast("invalid email address");
		// The spaces around the address are still accepted, and the reset is recorded under the
		// bare email.
		type(forgot, R.id.etForgotinEmail, " " + email + " ");
		click(forgot, R.id.bSignIn);
		waitToast("Check your email to reset your password");
		assertTrue(backend.resets.contains(email));
	}

	@Test
	public void settingsShowsTheAccountThenSignsOut() throws Exception {
		Settings settings = settings(newAccount());
		ListView list = (ListView) settings.findViewById(R.id.lvList);
		// Row 1 of the settings list opens the account details, and row 2 signs out after a Yes
		// answer.
		clickRow(list, 1);
		AccountDetails account = next(AccountDetails.class);
		assertEquals(email, text(account, R.id.tvAccountEmailContent));
		assertEquals("Ann", text(account, R.id.tvAccountFnameContent));
		// The slot count shown must equal the backend's SLOTS constant.
		assertEquals(String.valueOf(host.BackendServer.SLOTS), text(account, R.id.tvAccountSlotContent));
		assertEquals("Regular", text(account, R.id.tvAccountMembershipContent));
		clickRow(list, 2);
		answer("Yes");
		next(Welcome.class);
		assertNull(user("email"));
		assertFalse(signedIn());
	}

	@Test
	public void talkToUsChecksTheFormAndSendsTheReport() throws Exception {
		Settings settings = settings(newAccount());
		// Row 8 of the settings list opens the feedback form. Its send button reuses the bSignIn
		// id.
		clickRow((ListView) settings.findViewById(R.id.lvList), 8);
		TalkToUs talk = next(TalkToUs.class);
		click(talk, R.id.bSignIn);
		waitToast("Subject cannot be empty");
		type(talk, R.id.etTalkToUsSubject, "Hello");
		click(talk, R.id.bSignIn);
		waitToast("Message cannot be empty");
		type(talk, R.id.etTalkToUsMessage, "It works");
		click(talk, R.id.bSignIn);
		waitToast("Report Sent");
		// The backend stores each report as "email: subject: message".
		assertTrue(backend.reports.contains(email + ": Hello: It works"));
	}

	@Test
	public void aboutUsAndHelpOpenTheirPages() throws Exception {
		Settings settings = settings(newAccount());
		ListView list = (ListView) settings.findViewById(R.id.lvList);
		// Row 6 opens About Us, whose second and third rows open Terms and Privacy; row 7 of
		// settings opens Help.
		clickRow(list, 6);
		AboutUs about = next(AboutUs.class);
		click(about, R.id.rlAbout2);
		WebPageClass terms = next(WebPageClass.class);
		assertEquals("Terms of Service", WelcomeTest.barTitle(terms));
		// The Robolectric shadow records the address the WebView was last asked to load.
		assertEquals("http://www.legal-pages.example/termsofservice", shadowOf(terms.wvPage).getLastLoadedUrl());
		click(about, R.id.rlAbout3);
		assertEquals("Privacy Policy", WelcomeTest.barTitle(next(WebPageClass.class)));
		clickRow(list, 7);
		WebPageClass help = next(WebPageClass.class);
		assertEquals("Help/FAQ", WelcomeTest.barTitle(help));
		assertEquals("http://www.app-service.example/faqs", shadowOf(help.wvPage).getLastLoadedUrl());
	}

	@Test
	public void aRejectedTokenSignsOutToWelcome() throws Exception {
		Main main = newAccount();
		Database db = new Database(main);
		db.open();
		// Rewrites the stored user row with the token "expired-token". The refresh below sends it
		// and is expected to end the session.
		db.insertIntoUser(email, "Ann", "yes", "0", "no", "3", "expired-token", "1");
		db.close();
		shadowOf(main).clickMenuItem(R.id.action_refresh);
		next(Welcome.class);
		assertNull(user("email"));
		assertFalse(signedIn());
		// Signing out this way also stops MyService, which shows up as the next stopped service.
		Intent stop = shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService();
		assertEquals(MyService.class.getName(), stop.getComponent().getClassName());
	}

	@Test
	public void encryptedTextComesBackWhole() throws Exception {
		newAccount();
		// 300 characters make the encoded result long enough that Base64.DEFAULT inserts line
		// breaks. Both decrypt and deencrypt must therefore read line-wrapped input.
		String text = "{\"CONTACTS\":\"" + "x".repeat(300) + "\"}";
		String sent = android.util.Base64.encodeToString(EncryptionClass.encrypt(text,
				RuntimeEnvironment.getApplication()), android.util.Base64.DEFAULT);
		assertTrue(sent.contains("\n"));
		assertEquals(text, EncryptionClass.decrypt(sent, RuntimeEnvironment.getApplication()));
		assertEquals(text, new String(EncryptionClass.deencrypt(sent)));
	}
}
