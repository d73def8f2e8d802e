/*
 * Collects a new account's first and last name, email and password, checks them locally, then
 * packs them with the device model into a JSON object, encrypts and Base64-encodes it, and posts
 * it with Ion to the server's "create" address. onCreate must run first: it fixes the device id
 * and generates a key and IV, keeping their Base64 text in fields and in the "MyPref" preferences,
 * and the post sends those same fields beside the ciphertext. The decrypted reply either triggers
 * an error toast or is parsed as JSON and stored as a local user row before Main opens. The back
 * button, the custom bar's back area and the home item all return to Welcome.
 */
package com.privaria.privaria;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings.Secure;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.telephony.TelephonyManager;
import android.util.Base64;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.JsonObject;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;

import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

public class signUp extends ActionBarActivity implements View.OnClickListener {
	EditText fName, lName, email, password;
	Button bSignUp;
	/**
	 * Set by onClick on a valid submit and read again later by the network callback, so a second
	 * submit before the reply arrives would overwrite the values the callback stores.
	 */
	String fNameString, lNameString, emailString, passwordString;
	Typeface avLight, avMedium, avBlack;
	TextView tvTerms;
	/**
	 * generateKey and generateIv hold Base64 text that is stored under "_csrftk" and "_fbtk" and
	 * posted under the same names.
	 */
	String phoneIME, deviceName, encryptedString, jsonString, generateKey,
			generateIv;
	TelephonyManager tm;
	/**
	 * Character count of the plaintext JSON, sent as "_len".
	 */
	int length;
	// letters and whitespace only
	private static final String USERNAME_PATTERN = "^[a-zA-Z\\s]+";
	ProgressDialog pDialog;

	/**
	 * Static, so it outlives the instance; onCreate reassigns it every time.
	 */
	private static SharedPreferences mSharedPreferences;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.signup);
		avBlack = Typeface.createFromAsset(getAssets(),
				"Avenir LT 95 Black.ttf");
		avMedium = Typeface.createFromAsset(getAssets(),
				"Avenir LT 65 Medium.ttf");
		avLight = Typeface.createFromAsset(getAssets(),
				"Avenir LT 35 Light.ttf");
		ActionBar action = getSupportActionBar();

		// setting custom action bar
		action.setDisplayShowTitleEnabled(false);
		action.setCustomView(R.layout.actionbar_title);
		action.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
		action.setDisplayHomeAsUpEnabled(false);

		TextView title = (TextView) action.getCustomView().findViewById(
				R.id.tvActiobarTitle);
		title.setText("Create Account");
		title.setTypeface(avMedium);

		action.setDisplayUseLogoEnabled(false);
		RelativeLayout rlActionBack = (RelativeLayout) action.getCustomView()
				.findViewById(R.id.rlActionBack);
		rlActionBack.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				startActivity(new Intent(signUp.this, Welcome.class));
				finish();

			}
		});

		tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// getDeviceId can return null, for example on devices without telephony, in which case the
		// secure ANDROID_ID is used instead.
		phoneIME = tm.getDeviceId();

		if (phoneIME == null) {
			phoneIME = Secure.getString(getContentResolver(),
					Secure.ANDROID_ID);
		}

		// One dialog is reused for every request; Ion receives it and the callback dismisses it.
		pDialog = new ProgressDialog(this);
		deviceName = Build.MODEL;
		mSharedPreferences = this.getApplicationContext()
				.getSharedPreferences("MyPref", MODE_PRIVATE);
		lName = (EditText) findViewById(R.id.etLastName);
		email = (EditText) findViewById(R.id.etSignInEmail);
		fName = (EditText) findViewById(R.id.etfirstName);
		tvTerms = (TextView) findViewById(R.id.tvTerms);
		password = (EditText) findViewById(R.id.etSignUpPassword);
		bSignUp = (Button) findViewById(R.id.bSignUp);
		bSignUp.setOnClickListener(this);
		bSignUp.setTypeface(avMedium);
		lName.setTypeface(avLight);
		fName.setTypeface(avLight);
		email.setTypeface(avLight);
		password.setTypeface(avLight);
		tvTerms.setTypeface(avLight);
		try {
			// Base64.DEFAULT output ends with a line break, which stays in the stored and posted
			// values.
			generateKey = Base64.encodeToString(EncryptionClass.generateKey()
					.getEncoded(), Base64.DEFAULT);
			generateIv = Base64.encodeToString(EncryptionClass.generateIV(),
					Base64.DEFAULT);
			SharedPreferences.Editor ed = mSharedPreferences.edit();
			ed.putString("_csrftk", generateKey);
			ed.putString("_fbtk", generateIv);
			ed.commit();
		} catch (NoSuchAlgorithmException e1) {
			e1.printStackTrace();
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			startActivity(new Intent(this, Welcome.class));
			finish();
			break;
		}
		// The super result is returned even when home was handled above.
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onBackPressed() {
		// Welcome is started first, then the default handling finishes this screen.
		startActivity(new Intent(this, Welcome.class));

		super.onBackPressed();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.bSignUp:
			// Names and email are trimmed but the password is not, so its spaces count toward the
			// length check.
			fNameString = fName.getText().toString().trim();
			lNameString = lName.getText().toString().trim();
			emailString = email.getText().toString().trim();
			passwordString = password.getText().toString();

			// Checks run in order and only the first failing one shows a toast; an invalid email
			// moves focus nowhere.
			if (!validateUsername(fNameString)) {
				Toast.makeText(this, "Invalid First Name", Toast.LENGTH_LONG)
						.show();
				fName.requestFocus();
			} else if (!validateUsername(lNameString)) {
				Toast.makeText(this, "Invalid Last Name", Toast.LENGTH_LONG)
						.show();
				lName.requestFocus();
			} else if (!validateEmail(emailString)) {
				Toast.makeText(this, "invalid email address",
						Toast.LENGTH_LONG).show();
			} else if (passwordString.length() < 6) {
				Toast.makeText(this, "password legnth too short",
						Toast.LENGTH_LONG).show();
				password.requestFocus();
			} else {
				// encrypt the sting ^_^
				JsonObject json = new JsonObject();

				json.addProperty("_src", "ANDROIDPHONE");
				json.addProperty("FIRSTNAME", fNameString);
				json.addProperty("LASTNAME", lNameString);
				json.addProperty("_email", emailString);
				json.addProperty("PASSWORD", passwordString);
				json.addProperty("_dev", deviceName);
				json.addProperty("DEVICENAME", deviceName);
				json.addProperty("DEVICE", deviceName);

				try {
					// Measured from the same toString() that is encrypted next, so "_len" matches
					// the plaintext.
					length = json.toString().length();
					encryptedString = Base64.encodeToString(EncryptionClass
							.encrypt(json.toString(), this), Base64.DEFAULT);
					System.out.println("Encrypted: " + encryptedString);
					signUp();
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			}
		}
	}

	public boolean validateUsername(String username) {

		Pattern pattern = Pattern.compile(USERNAME_PATTERN);
		Matcher matcher = pattern.matcher(username);

		return matcher.matches();

	}

	public boolean validateEmail(String strEmail) {

		String EMAIL_PATTERN = "[a-zA-Z0-9\\+\\.\\_\\%\\-\\+]{1,256}\\@[a-zA-Z0-9][a-zA-Z0-9\\-]{0,64}(\\.[a-zA-Z0-9][a-zA-Z0-9\\-]{0,25})+";
		// Compiles the given regular expression into a pattern.
		Pattern pattern = Pattern.compile(EMAIL_PATTERN);
		// Match the given input against this pattern
		Matcher matcher = pattern.matcher(strEmail);

		return matcher.matches();
	}

	private void signUp() {
		ConnectionDetector cd = new ConnectionDetector(this);
		// Offline, only a toast is shown; the encrypted fields stay set for the next try.
		if (cd.isConnectingToInternet()) {
			pDialog.setMessage("Creating Account...");
			pDialog.setIndeterminate(false);
			pDialog.setCancelable(false);
			pDialog.show();

			// Header name to its list of values, passed to Ion through addHeaders.
			Map<String, List<String>> params = new HashMap<String, List<String>>();
			// timezone
			List<String> timeZoneHeader = new ArrayList<String>();

			TimeZone tz = TimeZone.getDefault();
			String timeZone = tz.getID();
			timeZoneHeader.add(timeZone);
			params.put("time-zone", timeZoneHeader);

			// user agent
			List<String> userAgentHeader = new ArrayList<String>();
			// Falls back to an empty header if Welcome never stored the value.
			userAgentHeader.add(mSharedPreferences.getString("user-agent", ""));
			params.put("user-agent", userAgentHeader);

			Ion.with(this).load(StaticVariables.url + "create")
					.basicAuthentication("YOUR_API_USER", "YOUR_API_PASSWORD")
					.addHeaders(params).progressDialog(pDialog)
					.setBodyParameter("_len", String.valueOf(length))
					.setBodyParameter("_fb", encryptedString)
					.setBodyParameter("_csrftk", generateKey)
					.setBodyParameter("_fbtk", generateIv)
					.setBodyParameter("_deviceid", phoneIME)
					.setBodyParameter("devkey", "YOUR_DEV_KEY").asString()
					.setCallback(new FutureCallback<String>() {

						@Override
						public void onCompleted(Exception e, String result) {
							// Dismissed first, so the dialog closes on every outcome, including
							// the catch path below.
							pDialog.dismiss();
							String isFree = "no", isAttach = "no";
							try {
								System.out.println("tryimg to see: " + result);
								String decryptedResult = EncryptionClass
										.decrypt(result, signUp.this);
								// These two decrypted replies get the toasts shown; any other
								// reply is parsed as a JSON object.
								if (decryptedResult.contentEquals("0x200")) {
									Toast.makeText(signUp.this,
											"wrong username and password",
											Toast.LENGTH_LONG).show();
								} else if (decryptedResult.contentEquals(
										"0x205")) {
									Toast.makeText(signUp.this,
											"Email already exist",
											Toast.LENGTH_LONG).show();
								} else {
									JSONObject jj = new JSONObject(
											decryptedResult);
									SharedPreferences.Editor ed = mSharedPreferences
											.edit();
									// Set before any field is read, so it stays true even if a
									// later getString throws.
									ed.putBoolean("long", true);
									ed.commit();
									String response = jj.getString("RESPONSE");
									// Both flags default to "no": RESPONSE "0x102" or "0x105"
									// makes isFree "yes", "0x101" makes isAttach "yes", and any
									// other value leaves both "no".
									if (response.contentEquals("0x102")
											|| response.contentEquals("0x105")) {
										isFree = "yes";
										System.out.println();
									} else if (response.contentEquals("0x101")) {
										isAttach = "yes";
									}
									Database db = new Database(signUp.this);
									db.open();
									// Each getString throws if its key is absent, which skips the
									// insert and the move to Main and ends in the failure toast.
									db.insertIntoUser(emailString,
											fNameString, isFree,
											jj.getString("ISPREMIUM"),
											isAttach, jj.getString("SLOTS"),
											jj.getString("TOKEN"),
											jj.getString("STATUS"));
									db.close();

									startActivity(new Intent(signUp.this,
											Main.class));
									finish();
								}
							} catch (Exception ex) {
								ex.printStackTrace();
								Toast.makeText(signUp.this,
										"Unable to Create Account",
										Toast.LENGTH_LONG).show();
							}

						}

					});
		} else {
			Toast.makeText(this,
					"No internet Connection Please try again later",
					Toast.LENGTH_LONG).show();

		}

	}
}
