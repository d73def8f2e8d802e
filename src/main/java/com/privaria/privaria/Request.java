/*
 * Shows pending share requests stored in the local database and lets the user accept or deny each
 * one. onCreate gathers device identity (phone ID, Bluetooth name, model) and calls bindData,
 * which parses each stored request's JSON into the shared details list and hands it to
 * CustomAdaptor. Each row's Accept or Deny button calls respond with its list position. respond
 * deletes that request locally, rebuilds the list, encrypts a JSON reply built from the stored
 * user's email and token, and posts it with Ion. The posted body reads encryptedString, length and
 * phoneIME.
 */
package com.privaria.privaria;

import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.telephony.TelephonyManager;
import android.text.format.DateFormat;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.JsonObject;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONObject;

public class Request extends ActionBarActivity {
	/**
	 * Filled by bindData. Adapter positions index straight into it, so respond must read an entry
	 * before bindData replaces the list.
	 */
	ArrayList<GettersAndSetters>details;
	ListView list;
	/**
	 * Static, so it is reassigned on every onCreate. respond reads the saved "user-agent" from it
	 * for the request header.
	 */
	private static SharedPreferences mSharedPreferences;
	Typeface avBlack,avMedium,avLight;
	String deviceName,device,phoneIME,from,email="",token="";
	TelephonyManager tm;
	/**
	 * Character count of the plain reply JSON before encryption. It is sent as "_len" beside the
	 * encrypted payload.
	 */
	int length;
	NotificationManager notificationManager;
	/**
	 * Base64 form of the encrypted reply. It is set in respond and read when the request body is
	 * built.
	 */
	String encryptedString;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.request_main);
		mSharedPreferences = getApplicationContext().getSharedPreferences("MyPref", MODE_PRIVATE);//prefs
		avBlack= Typeface.createFromAsset(getAssets(), "Avenir LT 95 Black.ttf");//font
		avMedium= Typeface.createFromAsset(getAssets(), "Avenir LT 65 Medium.ttf");//font
		avLight= Typeface.createFromAsset(getAssets(), "Avenir LT 35 Light.ttf");//font
        android.support.v7.app.ActionBar action = getSupportActionBar();
        action.setCustomView(R.layout.actionbar_title);
		action.setDisplayOptions(android.support.v7.app.ActionBar.DISPLAY_SHOW_CUSTOM);
		action.setDisplayHomeAsUpEnabled(false);//user  can not go back
		notificationManager = (NotificationManager)this.getSystemService(Context.NOTIFICATION_SERVICE);
    	// Cancels the notification posted with id 0.
    	notificationManager.cancel(0);//clear  notifications
    	TextView title = (TextView)action.getCustomView().findViewById(R.id.tvActiobarTitle);
		title.setText("Share Request");
		title.setTypeface(avMedium);
		action.setDisplayUseLogoEnabled(false);
		RelativeLayout rlActionBack =  (RelativeLayout)action.getCustomView().findViewById(R.id.rlActionBack);
		rlActionBack.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Request.this.finish();
			}
		});
		list = (ListView)findViewById(R.id.lvList);
		tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);//get phone id
		// Falls back to ANDROID_ID when the telephony ID is null, so "_deviceid" is always filled
		// from one of the two sources.
		phoneIME=tm.getDeviceId();
		if(phoneIME == null){// other wise get android id
			phoneIME = android.provider.Settings.Secure.getString(getContentResolver(),android.provider.Settings.Secure.ANDROID_ID); 
		}
		BluetoothAdapter  myDevice = BluetoothAdapter.getDefaultAdapter();
		deviceName = myDevice != null ? myDevice.getName() : null;//get phone name
		if(deviceName==null){
			deviceName=Build.MODEL;//or phone model
		}
		device = Build.MODEL;
		// Non-null only when the launching intent carried "from". onBackPressed uses it to decide
		// whether to reopen Main.
		from=getIntent().getStringExtra("from");
		bindData();
	}
	
	
	/**
	 * Reads every stored request row, parses its "json" column and builds a fresh details list.
	 * Any parse or database error is only printed, so one bad row stops the loop and leaves the
	 * adapter from the previous bind in place.
	 */
	private void bindData() {
		
		try{
			Database db = new Database(this);
			db.open();
			Cursor c  = db.getAllRequest();
			// On an empty cursor moveToFirst leaves it after the last row, so the loop is skipped
			// and an empty adapter is set.
			c.moveToFirst();
			details= new ArrayList<GettersAndSetters>();
			while(!c.isAfterLast()){
				GettersAndSetters Detail  = new GettersAndSetters();
				Detail.setId(c.getInt(c.getColumnIndex("id")));
				
				JSONObject json =  new JSONObject(c.getString(c.getColumnIndex("json")));
				Detail.setName(json.getString("FIRSTNAME")+" "+json.getString("LASTNAME"));
				// TIMEREQUESTED is stored as a string of epoch milliseconds. It is turned into a
				// relative label by getDate.
				Detail.setTime(getDate(Long.parseLong(json.getString("TIMEREQUESTED"))));
				Detail.setDevice_id(json.getString("DEVICEID"));
				Detail.setHost(json.getString("HOST"));
				Detail.setDevice_name(json.getString("DEVICENAME"));
				details.add(Detail);
				c.moveToNext();
			}
			list.setAdapter(new CustomAdaptor(details,Request.this));
			c.close();
			db.close();
			
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		
		case android.R.id.home://option on the left of the action bar
			this.finish();
			break;

		default:
			break;
		}
		return super.onOptionsItemSelected(item);
	}
	/**
	 * Compares the request time with now, field by field, in the device's time zone. An older year
	 * or month, or a day gap above one, gives "dd-MM-yyyy HH:mm". A gap of exactly one day gives
	 * "YESTURDAY". The same day falls through to hours, then minutes, then "NOW". A day later than
	 * today in the same month matches no branch and returns the empty string.
	 */
	private String getDate(long time)//convert time stamp to date
	{
		Calendar cal = Calendar.getInstance(Locale.ENGLISH);
		cal.setTimeInMillis(time);//time of the request
		
		//date 
		int year = cal.get(Calendar.YEAR);
		int month = cal.get(Calendar.MONTH);
		int day= cal.get(Calendar.DAY_OF_MONTH);
		
		Calendar cal2 = Calendar.getInstance(Locale.ENGLISH);
		cal2.setTimeInMillis(System.currentTimeMillis());//current time
		
		//date 
		int year2 = cal2.get(Calendar.YEAR);
		int month2 = cal2.get(Calendar.MONTH);
		int day2= cal2.get(Calendar.DAY_OF_MONTH);
		
		
		String date="";
		
				
		if(year2>year){//check if it was last but year
			date = DateFormat.format("dd-MM-yyyy HH:mm", cal).toString();
		}
		else{
			if(month2>month){
				date = DateFormat.format("dd-MM-yyyy HH:mm", cal).toString();
			}
			else{
				if((day2-day)>1){
					date = DateFormat.format("dd-MM-yyyy HH:mm", cal).toString();
				}
				else{
					if((day2-day)==1){
						date= "YESTURDAY";
					}
					else{
						
						if(day2==day){
							int hour  = cal.get(Calendar.HOUR_OF_DAY);
							int min = cal.get(Calendar.MINUTE);
							int sec = cal.get(Calendar.SECOND);
							int hour2  = cal2.get(Calendar.HOUR_OF_DAY);
							int min2 = cal2.get(Calendar.MINUTE);
							int sec2 = cal2.get(Calendar.SECOND);
							// Only the hour fields are compared, not elapsed time. For example, a
							// request at 10:15 seen at 13:05 gives 13-10=3, so "3 HOURS AGO". A
							// request at 12:59 seen at 13:01 gives "AN HOUR AGO".
							if(hour2>hour){
								if((hour2-hour)==1){
									date= "AN HOUR AGO";
								}
								else{
									date=(hour2-hour)+" HOURS AGO";
								}
							}
							else{
								
								// Reached only in the same hour. For example, 13:02 seen at 13:07
								// gives "5MINUTES AGO". An equal minute, or an earlier current
								// minute, gives "NOW".
								if(min2>min){
									if((min2-min)==1){
										date= "A MINUTE AGO";
									}
									else{
										date=(min2-min)+"MINUTES AGO";
									}
								}
								else{
									date="NOW";
								}
							}
						}
						
						
					}
				}
			}
		}
		return date;
	}
	
	
	private class CustomAdaptor extends BaseAdapter {
		private ArrayList<GettersAndSetters>  _data;
		Context _c;
		public CustomAdaptor(
				ArrayList<GettersAndSetters>  data,
				Context c) {
			
			_data = data;
			_c = c;
		}
		@Override
		public int getCount() {
			return _data.size();
		}
		@Override
		public Object getItem(int position) {
			return position;
		}
		@Override
		public long getItemId(int position) {
			return position;
		}
		@Override
		public View getView(final int position, View v, ViewGroup parent) {
			// Reuses a recycled row when the list supplies one, and inflates request_row only when
			// none exists. Fonts and listeners are then set again on every call, so a recycled row
			// never keeps an old position.
			if(v == null)
			{
				LayoutInflater vi = (LayoutInflater)_c.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v =vi.inflate(R.layout.request_row, null);
			}
			
			GettersAndSetters gt = _data.get(position);
			LinearLayout accept = (LinearLayout)v.findViewById(R.id.llRequestRowAccept);
			LinearLayout delete = (LinearLayout)v.findViewById(R.id.llRequestRowDeny);
			TextView name = (TextView)v.findViewById(R.id.tvRequestRowName);
			TextView device = (TextView)v.findViewById(R.id.tvRequestRowDevice);
			name.setText(gt.name);
			device.setText(gt.device_name);
			name.setTypeface(avMedium);
			device.setTypeface(avLight);
			// Status 1 marks acceptance and 0 marks denial. respond sends it as the RESPONSE
			// value.
			accept.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					respond(position,1);
				}
			});
			delete.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					respond(position,0);
				}
			});
			return v;
		}	
	}

	/**
	 * Does nothing but show a toast when offline. Online, once the reply is built, it removes the
	 * request from the database and refreshes the list before the reply is sent, so the row
	 * disappears even if the post later fails.
	 */
	private void respond(int position, int status) {
		ConnectionDetector cd = new ConnectionDetector(this);
		if(cd.isConnectingToInternet()){
			try{
				Database db = new Database(this);
				db.open();
				// Read before bindData, because bindData replaces details and the position could
				// then point at a different request.
				GettersAndSetters Detail = details.get(position);
				// Takes the first user row's email and token. These authenticate the reply as the
				// "_email" and "TOKEN" properties.
				Cursor c  = db.getUser();
				c.moveToFirst();
				email=c.getString(c.getColumnIndex("email"));
				token=c.getString(c.getColumnIndex("token"));
				JsonObject json = new JsonObject();
				json.addProperty("_src", "ANDROIDPHONE");
				json.addProperty("_email", email);
				json.addProperty("TOKEN",token);
				json.addProperty("RESPONSE",String.valueOf(status));
				json.addProperty("HOST",Detail.host);
				json.addProperty("SHAREDDEVICEID",Detail.device_id);
				// The encrypted bytes are Base64-encoded so they can travel as a text form
				// parameter.
				encryptedString = Base64.encodeToString(EncryptionClass.encrypt(json.toString(),this), Base64.DEFAULT);
				length = json.toString().length();
				db.deleteOneRequest(Detail.id);
				bindData();
				c.close();
				db.close();
			}catch(Exception e){
				e.printStackTrace();
				Toast.makeText(this, "Unable to respond, please try again", Toast.LENGTH_LONG).show();
				return; // the request stays, and nothing half built is sent
			}
			// Ion takes headers as a map from name to a list of values. Each header here therefore
			// gets a single-element list.
			Map<String, List<String>> params = new HashMap<String, List<String>>(); 
			List<String> timeZoneHeader = new ArrayList<String>();
			TimeZone tz = TimeZone.getDefault();
			String timeZone = tz.getID(); 
			timeZoneHeader.add(timeZone);
			params.put("time-zone", timeZoneHeader);
			List<String> userAgentHeader = new ArrayList<String>();
			userAgentHeader.add(mSharedPreferences.getString("user-agent", ""));
			params.put("user-agent", userAgentHeader);
				
			Ion.with(Request.this)
			.load(StaticVariables.url + "response")
			.basicAuthentication("API_USER_PLACEHOLDER", "API_PASSWORD_PLACEHOLDER")//user name and password
			.addHeaders(params)//time zone and the user agent
			.setBodyParameter("_len", String.valueOf(length))//length of the plain json string
			.setBodyParameter("_fb", encryptedString)
			.setBodyParameter("_deviceid",phoneIME)//device id
			.asString()
			.setCallback(new FutureCallback<String>() {
				// Decrypts the server's reply and only prints it. Nothing in the UI reacts to the
				// result, and the exception e passed in is not checked before decrypting.
				@Override
				public void onCompleted(Exception e, String result) {
					
					
					try {
						System.out.println("This is the result "+result);
						String decryptedResult = EncryptionClass.decrypt(result, Request.this);
						System.out.println(decryptedResult);
						
					} catch (Exception e1) {
						e1.printStackTrace();
					}
				}
			});	
		}
		else{
			Toast.makeText(this, "No internet Connection Please try again later",Toast.LENGTH_LONG).show();
		}
	}
	
	@Override
	public void onBackPressed() {
		// When opened with a "from" extra, Main is started before this screen finishes.
		// super.onBackPressed still runs afterwards.
		if(from!=null){
			startActivity(new Intent(this,Main.class));
			this.finish();
		}
		super.onBackPressed();
	}
}
