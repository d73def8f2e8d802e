/*
 * Report screen: onClick requires a subject and a message that are non-empty after trimming, then
 * sendTalk reads the stored user's email and token from Database, builds and encrypts a JSON with
 * them, and posts the ciphertext, its plain length and the device id to url + "report" with
 * time-zone and user-agent headers. The callback decrypts the reply and closes the screen only
 * when it reads "124"; every other outcome shows a toast and keeps the typed text for another try.
 */
package com.privaria.privaria;

import static com.privaria.privaria.StaticVariables.*;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Typeface;
import android.os.Bundle;
import android.provider.Settings.Secure;
import android.support.v7.app.ActionBarActivity;
import android.telephony.TelephonyManager;
import android.util.Base64;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.google.gson.JsonObject;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

public class TalkToUs extends ActionBarActivity implements View.OnClickListener {
	Typeface avBlack,avMedium,avLight ;
	TelephonyManager tm;
	String phoneIME;	
	EditText etTalkToUsSubject, etTalkToUsMessage ;
	/**
	 * This is the send button; the layout gives it the id bSignIn, which onClick switches on.
	 */
	Button bSignIn ;
	String subjectString,messageString ;
	ProgressDialog pDialog ;
	String encryptedString ;
	int length ;
	private static SharedPreferences mSharedPreferences;
	@Override
	protected void onCreate(Bundle savedInstanceState) {	
		super.onCreate(savedInstanceState);
		setContentView(R.layout.talk_to_us);
		avBlack = Typeface.createFromAsset(getAssets(), "Avenir LT 95 Black.ttf");
		avMedium = Typeface.createFromAsset(getAssets(), "Avenir LT 65 Medium.ttf");
		avLight = Typeface.createFromAsset(getAssets(), "Avenir LT 35 Light.ttf");
		
		etTalkToUsSubject = (EditText)findViewById(R.id.etTalkToUsSubject) ;
		etTalkToUsMessage = (EditText)findViewById(R.id.etTalkToUsMessage) ;
		
		//get preferences
		mSharedPreferences = getApplicationContext().getSharedPreferences("MyPref", MODE_PRIVATE);
		
		bSignIn = (Button)findViewById(R.id.bSignIn) ;
		
		bSignIn.setTypeface(avMedium);
		etTalkToUsMessage.setTypeface(avLight);
		etTalkToUsSubject.setTypeface(avLight);
		
		bSignIn.setOnClickListener(this);
		pDialog = new ProgressDialog(this);
		tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE) ;
		// A null id falls back to ANDROID_ID; the value is posted as DEVICEIDER with the report.
		phoneIME = tm.getDeviceId();
		if(phoneIME == null)
		phoneIME = Secure.getString(this.getContentResolver(), Secure.ANDROID_ID); 
		
	}
	
	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.bSignIn:
			subjectString = etTalkToUsSubject.getText().toString().trim() ;
			messageString = etTalkToUsMessage.getText().toString().trim() ;
			// Both fields are trimmed first, so input of only spaces counts as empty.
			if (subjectString.contentEquals("")){
				Toast.makeText(this, "Subject cannot be empty", Toast.LENGTH_LONG).show();	
			}else if (messageString.contentEquals("")){
				Toast.makeText(this, "Message cannot be empty", Toast.LENGTH_LONG).show();	
			}else{				
				sendTalk();
			}
			break;
		}		
	}
	
	private void sendTalk(){
		ConnectionDetector cd = new ConnectionDetector(TalkToUs.this);
		if (cd.isConnectingToInternet()){
			
			try{				
				//open database
				Database db = new Database(this);
				db.open();
				// getUser must yield a row: on an empty cursor moveToFirst returns false and the
				// next getString throws, landing in the catch before any dialog or request.
				Cursor c = db.getUser();				
				c.moveToFirst();
				//put into json object	
				JsonObject json = new JsonObject();
				json.addProperty(SOURCER, "ANDROIDPHONE");
				json.addProperty(EMAILER, c.getString(c.getColumnIndex("email")));
				json.addProperty(StaticVariables.MESSAGE, messageString);
				json.addProperty(SUBJECT, subjectString);
				json.addProperty(TOKEN, c.getString(c.getColumnIndex("token")));
				encryptedString = Base64.encodeToString(EncryptionClass.encrypt(json.toString(), TalkToUs.this), Base64.DEFAULT) ;
				System.out.println(" encrpted "+encryptedString);
				
				// length counts the characters of the same JSON text that was encrypted; the
				// request body reads both fields.
				length = json.toString().length() ;
				c.close();
				db.close();
				
			}catch(Exception e){
				e.printStackTrace();
				Toast.makeText(TalkToUs.this, "Unable to send report", Toast.LENGTH_LONG).show();
				return; // nothing to send: no user, or no key to encrypt with
			}
			
			// Shown only once the payload is ready, non-cancelable, and dismissed in the callback.
			pDialog.setMessage("Sending report...");
			pDialog.setIndeterminate(false);
			pDialog.setCancelable(false);
			pDialog.show();
			
			Map<String, List<String>> params = new HashMap<String, List<String>>();				
			List<String> timeZoneHeader = new ArrayList<String>();
			// The time zone is read fresh on each send; USER_AGENT comes from preferences, empty
			// when unset.
			TimeZone tz = TimeZone.getDefault();
			String timeZone = tz.getID();
			
			timeZoneHeader.add(timeZone);			
			params.put(StaticVariables.TIME_ZONE,timeZoneHeader );

			List<String> userAgentHeader = new ArrayList<String>();
			userAgentHeader.add(mSharedPreferences.getString(StaticVariables.USER_AGENT, ""));			
			params.put(StaticVariables.USER_AGENT,userAgentHeader);
						
			Ion.with(this)
			.load(StaticVariables.url + "report")
			.basicAuthentication("YOUR_API_USER", "YOUR_API_PASSWORD")
			.addHeaders(params)
			.progressDialog(pDialog)
			.setBodyParameter(LEN, String.valueOf(length))
			.setBodyParameter(StaticVariables.PRIVARIA,encryptedString)
			.setBodyParameter(DEVICEIDER, phoneIME)
			.asString()
			.setCallback(new FutureCallback<String>() {
				
				@Override
				public void onCompleted(Exception e, String result) {
					try{
						pDialog.dismiss();
						System.out.println("This is the result " + result);
						// If the request failed, any exception from decrypting or comparing lands
						// in the catch, which shows the same toast as a reply other than "124".
						String decryptedResult = EncryptionClass.decrypt(result, TalkToUs.this);
						System.out.println(decryptedResult);
						if (decryptedResult.contentEquals("124")){
							Toast.makeText(TalkToUs.this, "Report Sent", Toast.LENGTH_LONG).show();	
							finish();
						}else{
							Toast.makeText(TalkToUs.this, "Unable to send report", Toast.LENGTH_LONG).show();	
						}
						
					}catch(Exception ex){
						ex.printStackTrace();
						Toast.makeText(TalkToUs.this, "Unable to send report", Toast.LENGTH_LONG).show();
					}
					pDialog.dismiss();
				}
			});
		}else{
			Toast.makeText(TalkToUs.this, "No internet Connection Please try again later", Toast.LENGTH_LONG).show();

		}
	}

}
