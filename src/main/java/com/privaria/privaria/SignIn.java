/*
 * Sign-in screen: onCreate gathers a device id and name, makes a fresh session key and IV and
 * stores them in the "MyPref" preferences. onClick checks the email and password, packs them with
 * the device name into JSON, encrypts it and calls logUser. logUser posts the ciphertext, its
 * plain length, the key, IV and device id to url + "login" with time-zone and user-agent headers.
 * Its callback decrypts the reply and either shows an error toast or saves the user through
 * Database, sets LOGGED_IN and opens Loading. The back arrow, the home item and the back key each
 * return to Welcome.
 */
package com.privaria.privaria;

import static com.privaria.privaria.StaticVariables.*;

import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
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

import com.androidquery.AQuery;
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

public class SignIn extends ActionBarActivity implements View.OnClickListener {
	AQuery aq;
	Typeface avBlack, avMedium, avLight;
	TextView tvSignForgot;
	Button bSignIn ;
	EditText email,password;
	TelephonyManager tm ;
	String phoneIME ;
	String deviceName ;
	/**
	 * Character count of the plain JSON before encryption, sent as the LEN body parameter; for
	 * {"a":"b"} it would be 9.
	 */
	int length ;
	ProgressDialog pDialog ;
	String encryptedString;
	String emailString,passwordString; 
	private static SharedPreferences mSharedPreferences;
	String namePattern="[^A-Za-z-\\\\sæÆøØåÅéÉöÖäÄüÜ-ñÑõÕéÉáÁóÓôÔа-я]";
	String emailPattern = "[a-z0-9!#$%&'*+/=?^_`{|}~-]+(?:\\\\.[a-z0-9!#$%&'*+/=?^_`{|}~-]+)*@(?:[az0-9](?:[a-z0-9-]*[a-z0-9])?\\\\.)+[a-z0-9](?:[a-z0-9-]*[a-z0-9])?";

	private static final String USERNAME_PATTERN = "^[a-zA-Z\\\\s]+";
	
	/**
	 * Base64 text of the session key and IV made in onCreate, both stored in preferences and
	 * posted with the login request; they stay null if generation throws.
	 */
	String generateKey , generateIv ;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {	
		super.onCreate(savedInstanceState);
		setContentView(R.layout.signin);
		avBlack = Typeface.createFromAsset(getAssets(), "Avenir LT 95 Black.ttf");
		avMedium = Typeface.createFromAsset(getAssets(), "Avenir LT 65 Medium.ttf");
		avLight = Typeface.createFromAsset(getAssets(), "Avenir LT 35 Light.ttf");

		ActionBar action = getSupportActionBar();
		action.setDisplayShowTitleEnabled(false);
		action.setCustomView(R.layout.actionbar_title);
		action.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);	
		action.setDisplayHomeAsUpEnabled(false);
		TextView title = (TextView) action.getCustomView().findViewById(R.id.tvActiobarTitle);
		title.setText("Sign In");
		title.setTypeface(avMedium);
		action.setDisplayUseLogoEnabled(false);
		RelativeLayout rlActionBack = (RelativeLayout) action.getCustomView().findViewById(R.id.rlActionBack);
		
		rlActionBack.setOnClickListener(new android.view.View.OnClickListener() {		
			@Override
			public void onClick(View v) {
				startActivity(new Intent(SignIn.this, Welcome.class));	
				finish();			
			}
		});
		
		email =  (EditText)findViewById(R.id.etSignInEmail) ;
		password =  (EditText)findViewById(R.id.etSignUpPassword);
		tvSignForgot = (TextView)findViewById(R.id.tvSignForgot);	
		tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE) ;
		bSignIn = (Button)findViewById(R.id.bSignIn) ;
		// getDeviceId can return null, hence the ANDROID_ID fallback; the value is posted as
		// DEVICEIDER in logUser.
		phoneIME = tm.getDeviceId();	
				
		if(phoneIME == null)
		phoneIME = Secure.getString(this.getContentResolver(), Secure.ANDROID_ID); 
		pDialog = new ProgressDialog(SignIn.this);
		aq = new AQuery(this);

		BluetoothAdapter myDevice = BluetoothAdapter.getDefaultAdapter(); 
		// devices without Bluetooth have no default adapter
		deviceName = myDevice != null ? myDevice.getName() : null;
		// Covers both a missing adapter and an adapter with no name, so the device model stands in
		// for the Bluetooth name.
		if(deviceName == null)
			deviceName = Build.MODEL ;

		//get preferences
		mSharedPreferences = getApplicationContext().getSharedPreferences("MyPref", MODE_PRIVATE);

		bSignIn.setOnClickListener(this);
		email.setTypeface(avLight);
		password.setTypeface(avLight);
		tvSignForgot.setTypeface(avMedium);
		bSignIn.setTypeface(avMedium);
		tvSignForgot.setOnClickListener(this);

		try {
			//Create key for session used to encript
			generateKey = Base64.encodeToString(EncryptionClass.generateKey().getEncoded(), Base64.DEFAULT);
			generateIv = Base64.encodeToString(EncryptionClass.generateIV(), Base64.DEFAULT);

			// commit() writes synchronously, so the key and IV are in "MyPref" before Sign In can
			// be pressed; if generation throws, this step is skipped and nothing is stored.
			SharedPreferences.Editor ed = mSharedPreferences.edit();
			ed.putString(StaticVariables.GENERATE_KEY, generateKey );
			ed.putString(StaticVariables.GENERATE_IV,generateIv);
			ed.commit();

		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}			

		TimeZone tz = TimeZone.getDefault();
		timeZone = tz.getID();	

	}	

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		switch (item.getItemId()) {		
		case android.R.id.home:
			startActivity(new Intent(this, Welcome.class));
			finish();			
			break;		
		default:
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onBackPressed() {		
		// Welcome is started before super, which finishes this activity, so backing out lands on
		// Welcome.
		startActivity(new Intent(this, Welcome.class));		
		super.onBackPressed();
	}

	public boolean validateUsername(String username){
		Pattern p = Pattern.compile(USERNAME_PATTERN);
		Matcher m = p.matcher(username);
		return m.matches();
	}
	public boolean validateEmail(final String strEmail) {
		String EMAIL_PATTERN = "[a-zA-Z0-9\\+\\.\\_\\%\\-\\+]{1,256}\\@[a-zA-Z0-9][a-zA-Z0-9\\-]{0,64}(\\.[a-zA-Z0-9][a-zA-Z0-9\\-]{0,25})+";

		Pattern p = Pattern.compile(EMAIL_PATTERN);
		Matcher m = p.matcher(strEmail);
		return m.matches();

	}

	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.bSignIn:
			// The email is trimmed but the password is not, so surrounding spaces count toward the
			// six-character minimum and are sent as typed.
			emailString = email.getText().toString().trim();
			passwordString = password.getText().toString();
			
			if (!validateEmail(emailString)){							
				Toast.makeText(this, "invalid email address", Toast.LENGTH_LONG).show();	
			}else if (passwordString.length() < 6){								
				Toast.makeText(this, "password legnth too short", Toast.LENGTH_LONG).show();	
				password.requestFocus();	
			}else{								
				JsonObject json = new JsonObject();
				// The device name goes in under three keys (DEVICEER, DEVICENAME, DEVICE); the
				// literal "PASSWORD" equals the PASSWORD constant.
				json.addProperty(SOURCER, "ANDROIDPHONE");
				json.addProperty(EMAILER, emailString);
				json.addProperty("PASSWORD", passwordString);
				json.addProperty(DEVICEER, deviceName);
				json.addProperty(StaticVariables.DEVICENAME, deviceName);
				json.addProperty(DEVICE, deviceName);

				try {
					//encrypt data

					length = json.toString().length() ;
					// If encrypt throws, the catch only prints the stack and logUser is not
					// called, so no request and no toast follow.
					encryptedString = Base64.encodeToString(EncryptionClass.encrypt(json.toString(), SignIn.this), Base64.DEFAULT) ;
					System.out.println("Encrypted: " + encryptedString);

					logUser();
				} catch (Exception e1) {
					e1.printStackTrace();
				}	
			}

			break;
		case R.id.tvSignForgot:
			startActivity(new Intent(SignIn.this, Forgoting.class));
			break;
		}

	}

	String timeZone ;

	private void logUser(){
		ConnectionDetector cd = new ConnectionDetector(SignIn.this);
		// Without a connection only a toast appears; otherwise the non-cancelable dialog blocks
		// the screen until the callback dismisses it.
		if (cd.isConnectingToInternet()){

			pDialog.setMessage("Logging in...");
			pDialog.setIndeterminate(false);
			pDialog.setCancelable(false);
			pDialog.show();

			Map<String, List<String>> params = new HashMap<String, List<String>>();				
			List<String> timeZoneHeader = new ArrayList<String>();
			timeZoneHeader.add(timeZone);			
			params.put(TIME_ZONE,timeZoneHeader );

			List<String> userAgentHeader = new ArrayList<String>();
			userAgentHeader.add(mSharedPreferences.getString(USER_AGENT, ""));			
			params.put(USER_AGENT,userAgentHeader);
			
			// encryptedString and length are read from fields set in onClick, so encryption must
			// run before this call.
			Ion.with(SignIn.this)
			.load(url+"login")
			.basicAuthentication("YOUR_API_USER", "YOUR_API_PASSWORD")
			.addHeaders(params)
			.progressDialog(pDialog)
			.setBodyParameter(LEN,String.valueOf(length))
			.setBodyParameter(PRIVARIA, encryptedString)
			.setBodyParameter(GENERATE_KEY, generateKey)
			.setBodyParameter(GENERATE_IV, generateIv)
			.setBodyParameter(DEVICEIDER, phoneIME)
			.setBodyParameter(Base64.encodeToString("devkey".getBytes(), Base64.DEFAULT), "YOUR_DEV_KEY")
			.asString()
			.setCallback(new FutureCallback<String>() {				
				@Override
				public void onCompleted(Exception e, String result) {
					// Exceptions from decrypt, JSON parsing, a missing key such as TOKEN, or the
					// database all fall to the catch, which leaves the user not logged in.
					try{


						System.out.println("this is the result: " + result);
						String decryptedResult = EncryptionClass.decrypt(result, SignIn.this);
						// The whole reply is compared to "0x200" and "0x202" before any parsing;
						// any other reply must be a JSON object.
						if (decryptedResult.contentEquals("0x200")){
							Toast.makeText(SignIn.this, "wrong username and password", Toast.LENGTH_LONG).show();
						}else if (decryptedResult.contentEquals("0x202")){
							Toast.makeText(SignIn.this, "Account blocked Please contact surport", Toast.LENGTH_LONG).show();
						}else{

							//parse the json data that has been returnd							
							JSONObject jj = new JSONObject(decryptedResult);

							String response = jj.getString(RESPONSE);
							String isFree = "no";
							String isAttach = "no";
							
							// RESPONSE "0x102" or "0x105" sets isFree, "0x101" sets isAttach; any
							// other value leaves both "no".
							if (response.contentEquals("0x102") || response.contentEquals("0x105")){
								isFree = "yes";
								
							}else if(response.contentEquals("0x101")){
								isAttach = "yes";
							}
							
							//try insert User model into database
							
							Database db = new Database(SignIn.this);
							db.open();
							// The row is inserted before LOGGED_IN is set, so if the insert throws
							// the flag stays unset and the screen stays open.
							db.insertIntoUser(emailString, jj.getString(FIRSTNAME), isFree, jj.getString(ISPREMIUM), isAttach, jj.getString(SLOTS), jj.getString(TOKEN), jj.getString(STATUS));
							db.close();
							SharedPreferences.Editor ed = mSharedPreferences.edit();
							ed.putBoolean(LOGGED_IN, true);
							ed.commit();
							
							startActivity(new Intent(SignIn.this, Loading.class));
							finish();
						}					
					}catch(Exception ex){
						Toast.makeText(SignIn.this, "Unable to Sign in", Toast.LENGTH_LONG).show();
						ex.printStackTrace();

					}				
					// Runs after both the try and the catch, so the dialog closes whichever way
					// the reply was handled.
					pDialog.dismiss();
				}
			});	
		}else{
			Toast.makeText(SignIn.this, "No internet Connection Please try again later", Toast.LENGTH_LONG).show();

		}
	}
}
