/*
 * Checks the launcher path with nobody signed in. Loading opens Welcome, whose Sign In button
 * leads to SignIn and whose sign-up link leads to Create Account; each screen is recognized by its
 * action bar title.
 */
package com.privaria.privaria;

import static org.junit.Assert.assertEquals;

import android.support.v7.app.ActionBarActivity;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;

public class WelcomeTest extends Screens {

	static String barTitle(ActionBarActivity a) {
		// Reads the title TextView inside the custom action bar view.
		return ((TextView) a.getSupportActionBar().getCustomView().findViewById(R.id.tvActiobarTitle))
				.getText().toString();
	}

	@Test
	public void launcherWithNobodySignedInShowsWelcomeWhichOpensSignInAndCreateAccount() throws Exception {
		Robolectric.buildActivity(Loading.class).setup();
		Welcome welcome = next(Welcome.class);
		assertEquals("Sign In", ((TextView) welcome.findViewById(R.id.bWelcome)).getText().toString());
		click(welcome, R.id.bWelcome);
		assertEquals("Sign In", barTitle(next(SignIn.class)));
		// A fresh Welcome is built because the first one has already navigated away.
		click(Robolectric.buildActivity(Welcome.class).setup().get(), R.id.tvSignUp);
		assertEquals("Create Account", barTitle(next(signUp.class)));
	}
}
