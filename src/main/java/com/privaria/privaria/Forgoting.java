/*
 * Lets a user ask for a password reset by email address. When the button is clicked, the email is
 * trimmed and checked against a pattern. If the device is online, resetPassword shows a blocking
 * progress dialog and posts the device identifier and email, with time-zone and stored user-agent
 * headers, through Ion. The callback prints the response and closes the dialog. onCreate must run
 * first, because it sets the views, preferences and device identifier that the click path reads.
 */
package com.privaria.privaria;

import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.telephony.TelephonyManager;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Forgoting extends ActionBarActivity implements View.OnClickListener {

	int length;
	Typeface avBlack;
	Typeface avMedium;
	Typeface avLight;
	TextView tvTerms;
	ProgressDialog pDialog;
	EditText etForgotinEmail;
	Button bSignIn;
	String emailString, encryptedString;
	/**
	 * Static, so it is shared across instances and reassigned on every onCreate; resetPassword reads
	 * the "user-agent" value from it.
	 */
	private static SharedPreferences mSharedPreferences;
	TelephonyManager tm;
	/**
	 * Sent as the "_deviceid" body field: the telephony device id, or ANDROID_ID when that is
	 * null.
	 */
	String phoneIME;
	String deviceName;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.forgoten_password);
		mSharedPreferences = getApplicationContext().getSharedPreferences( "MyPref", MODE_PRIVATE);

		final ActionBar action = getSupportActionBar();
		
		action.setDisplayShowTitleEnabled(false);
        action.setCustomView(R.layout.actionbar_title);
        // setDisplayOptions replaces every display flag at once, so only the custom title view
        // stays visible.
        action.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        action.setDisplayHomeAsUpEnabled(false);
        action.setDisplayUseLogoEnabled(false); 
        
        TextView title = (TextView) action.getCustomView().findViewById(R.id.tvActiobarTitle);		
		title.setText("Reset Password");
		
        RelativeLayout rlActionBack = (RelativeLayout) action.getCustomView().findViewById(R.id.rlActionBack);		
		// The custom back area is the way out, since home-as-up is turned off below.
		rlActionBack.setOnClickListener(new View.OnClickListener() {
		         @Override
		         public void onClick(View v) {
		        	 finish();
		         }
       		});

		
		// handle custom fonts
		avBlack = Typeface.createFromAsset(getAssets(), "Avenir LT 95 Black.ttf");
		avMedium = Typeface.createFromAsset(getAssets(), "Avenir LT 65 Medium.ttf");
		avLight = Typeface.createFromAsset(getAssets(), "Avenir LT 35 Light.ttf");
		title.setTypeface(avMedium);
		
		etForgotinEmail = (EditText) findViewById(R.id.etForgotinEmail);
		bSignIn = (Button) findViewById(R.id.bSignIn);
		tvTerms = (TextView) findViewById(R.id.tvTerms);

		tvTerms.setTypeface(avLight);
		etForgotinEmail.setTypeface(avLight);
		bSignIn.setTypeface(avMedium);

		tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		phoneIME = tm.getDeviceId();

		// getDeviceId can return null, for example on devices without telephony, hence the
		// ANDROID_ID fallback.
		if (phoneIME == null) {
			phoneIME = android.provider.Settings.Secure.getString(this.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);

		}

		pDialog = new ProgressDialog(this);

		deviceName = android.os.Build.MODEL;

		bSignIn.setOnClickListener(this);

	}
	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the home item is handled here; every item still reaches the superclass.
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
        }
        return super.onOptionsItemSelected(item);
    }
	private void resetPassword() {

		ConnectionDetector cd = new ConnectionDetector(Forgoting.this);
		// When offline, only a toast is shown and no request or dialog starts.
		if (cd.isConnectingToInternet()) {

			pDialog.setMessage("Resetting password...");
			pDialog.setIndeterminate(false);
			// Not cancelable, so the screen stays blocked until the callback dismisses it.
			pDialog.setCancelable(false);
			pDialog.show();

			// Ion's addHeaders takes a map from header name to values; each header here has one
			// value.
			Map<String, List<String>> params = new HashMap<String, List<String>>();
			List<String> timeZoneHeader = new ArrayList<String>();
			// get time zone
			TimeZone tz = TimeZone.getDefault();
			String timeZone = tz.getID();
			timeZoneHeader.add(timeZone);
			params.put("time-zone", timeZoneHeader);

			List<String> userAgentHeader = new ArrayList<String>();

			// stored user agent header
			userAgentHeader.add(mSharedPreferences.getString("user-agent", ""));
			params.put("user-agent", userAgentHeader);

			Ion.with(Forgoting.this).load(StaticVariables.url + "forgot").basicAuthentication("API_USERNAME", "API_PASSWORD")
					.addHeaders(params).progressDialog(pDialog).setBodyParameter("_deviceid", phoneIME).setBodyParameter("_email", emailString).asString().setCallback(new FutureCallback<String>() {
						@Override
						public void onCompleted(Exception e, String result) {

							try {
								System.out.print("result is:  " + result);
								if (e != null || result == null)
									Toast.makeText(Forgoting.this, "Unable to reset password", Toast.LENGTH_LONG).show();
								else
									Toast.makeText(Forgoting.this, "Check your email to reset your password", Toast.LENGTH_LONG).show();
							}
							catch (Exception ex) {
								ex.printStackTrace();
							}
							
							pDialog.dismiss();
						}
					});

		}
		else {

			Toast.makeText(Forgoting.this, "No internet Connection Please try again later", Toast.LENGTH_LONG).show();

		}

	}

	public boolean validateEmail(String strEmail) {
		String EMAIL_PATTERN = "[a-zA-Z0-9\\+\\.\\_\\%\\-\\+]{1,256}\\@[a-zA-Z0-9][a-zA-Z0-9\\-]{0,64}(\\.[a-zA-Z0-9][a-zA-Z0-9\\-]{0,25})+";
		Pattern pattern = Pattern.compile(EMAIL_PATTERN);
		Matcher matcher = pattern.matcher(strEmail);
		return matcher.matches();

	}

	@Override
	public void onClick(View v) {
		// Trimmed so surrounding spaces neither fail the check nor get sent; resetPassword reads this
		// field.
		emailString = etForgotinEmail.getText().toString().trim();

		if (!validateEmail(emailString)) {
			Toast.makeText(Forgoting.this, "invalid email address", Toast.LENGTH_LONG).show();
		}
		else {

			resetPassword();
		}

	}

}
