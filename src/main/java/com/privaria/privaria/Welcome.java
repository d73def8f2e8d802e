/*
 * Shows the first screen, hides the action bar, sets bundled Avenir typefaces on its views and
 * sends the button to SignIn and the sign-up text to signUp, finishing itself either way. Each
 * time it is created it also builds a user-agent string from the SDK level, OS release, device
 * name and default locale and commits it under "user-agent" in the private "MyPref" preferences,
 * where signUp reads it back as a request header.
 */
package com.privaria.privaria;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import java.util.Locale;
import java.util.TimeZone;

public class Welcome extends ActionBarActivity implements View.OnClickListener {

	Typeface avBlack, avMedium, avLight;
	Button bWelcome;
	TextView tvWelcomeTopic, tvWelcomeWel, tvWelcomeDown, tvWelcomeAccount,
			tvSignUp;
	String language, timeZone, osLevel, sdkLevel, deviceName;
	/**
	 * Static, so it outlives this instance; onCreate reassigns it from the application context
	 * every time.
	 */
	private static SharedPreferences mSharedPreferences;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.welcome);
		// The asset names must match the font files exactly, spaces included.
		avBlack = Typeface.createFromAsset(getAssets(),
				"Avenir LT 95 Black.ttf");
		avMedium = Typeface.createFromAsset(getAssets(),
				"Avenir LT 65 Medium.ttf");
		avLight = Typeface.createFromAsset(getAssets(),
				"Avenir LT 35 Light.ttf");
		ActionBar action = getSupportActionBar();
		action.hide();
		bWelcome = (Button) findViewById(R.id.bWelcome);
		tvSignUp = (TextView) findViewById(R.id.tvSignUp);
		tvWelcomeTopic = (TextView) findViewById(R.id.tvWelcomeTopic);
		tvWelcomeWel = (TextView) findViewById(R.id.tvWelcomeWel);
		tvWelcomeDown = (TextView) findViewById(R.id.tvWelcomeDown);
		tvWelcomeAccount = (TextView) findViewById(R.id.tvWelcomeAccount);
		bWelcome.setOnClickListener(this);
		tvSignUp.setOnClickListener(this);
		tvWelcomeTopic.setTypeface(avBlack);
		tvWelcomeWel.setTypeface(avMedium);
		tvWelcomeDown.setTypeface(avLight);
		tvWelcomeAccount.setTypeface(avLight);
		tvSignUp.setTypeface(avMedium);
		bWelcome.setTypeface(avMedium);
		mSharedPreferences = this.getApplicationContext()
				.getSharedPreferences("MyPref", MODE_PRIVATE);

		language = Locale.getDefault().toString();
		System.out.println("language: " + language);

		// get the current timeZone using getDefault()
		TimeZone tz = TimeZone.getDefault();
		timeZone = tz.getID();
		System.out.println("time zone: " + timeZone);

		// get sdk verison
		osLevel = android.os.Build.VERSION.RELEASE;
		sdkLevel = String.valueOf(Build.VERSION.SDK_INT);
		System.out.println("sdk level: " + sdkLevel + " os level: " + osLevel);

		// get devicename
		deviceName = getDeviceName();
		System.out.println("device name: " + deviceName);

		// With SDK 19, release 4.4.2, device "Samsung GT-I9505" and locale en_US this gives
		// "Privaria/0.9 Android(19/4.4.2; Samsung GT-I9505; en_US)", with no space before the
		// parenthesis.
		String buildString = "Privaria/0.9 " + "Android" + "(" + sdkLevel
				+ "/" + osLevel + "; " + deviceName + "; " + language + ")";

		System.out.println(buildString);
		SharedPreferences.Editor ed = mSharedPreferences.edit();
		ed.putString("user-agent", buildString);
		// commit() writes synchronously, so the value is stored before either next screen can read
		// it.
		ed.commit();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.bWelcome:
			startActivity(new Intent(Welcome.this, SignIn.class));
			// Finishing removes this screen, so back from SignIn does not return to it.
			finish();
			break;
		case R.id.tvSignUp:
			startActivity(new Intent(Welcome.this, signUp.class));
			finish();
			break;
		}
	}

	public String getDeviceName() {
		String manufacturer = Build.MANUFACTURER;
		String model = Build.MODEL;
		// The prefix test is case-sensitive: manufacturer "HTC" with model "HTC One" gives "HTC
		// One", while "samsung" with "GT-I9505" gives "Samsung GT-I9505".
		if (model.startsWith(manufacturer)) {
			return capitalize(model);
		} else {
			return capitalize(manufacturer) + " " + model;
		}
	}

	private String capitalize(String s) {
		// Null or empty input gives an empty string; otherwise only the first character is
		// upper-cased and the rest is left as is.
		if (s == null || s.length() == 0) {
			return "";
		}
		char first = s.charAt(0);
		if (Character.isUpperCase(first)) {
			return s;
		} else {
			return Character.toUpperCase(first) + s.substring(1);
		}
	}
}
