/*
 * Shows the devices other users have shared with this user, keeps them in a local database and
 * syncs them with a remote service. On first view it builds an encrypted request from the stored
 * user row. If no shared devices are stored yet, load() fetches them. Otherwise the stored rows
 * are bound, and bindData() sends their last-updated times to refreshDevices(). Server replies are
 * decrypted and written to the database, broadcast per device for contact syncing, and a built
 * condition is passed for deleting rows whose ids the reply omits. Each path ends in bindData()
 * rebuilding details and a new CustomAdaptor over it, while a receiver registered in onCreate lets
 * other screens trigger a reload or rebind.
 */
package com.privaria.privaria;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Settings.Secure;
import android.support.v4.app.Fragment;
import android.telephony.TelephonyManager;
import android.text.format.DateFormat;
import android.util.Base64;
import android.util.Log;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnCreateContextMenuListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Acts as its own row-click listener so a tap opens ContactList; the long-press and context menu
 * handlers are attached in onCreateView.
 */
public class Share extends Fragment implements OnItemClickListener  {
	
	// variables for listView list
	ArrayList<GettersAndSetters> details;
	ArrayList<GettersAndSetters> temp;
	
	ListView list;
	TextView tvDevicesMessage, tvDevicesLight, tvDevicesNodevice;
	/**
	 * Row index recorded by the long-click listener, read later by onContextItemSelected because
	 * the context menu callback does not receive the position.
	 */
	int itemPosition;
	Typeface avBlack, avMedium, avLight;	
	Button bDevicesLink;
	/**
	 * Static, so it is reassigned on every onCreateView and read by both network calls for the
	 * user-agent header.
	 */
	private static SharedPreferences mSharedPreferences = null;
	
	// phone identity
	TelephonyManager tm;
	String phoneIME;
	
	// send data for encryption
	String encryptedString;
	/**
	 * Length of the plaintext JSON, not of the encrypted text, sent as _len beside
	 * encryptedString; both are overwritten by onCreateView and by refreshDevices, so load() sends
	 * whichever payload was built last.
	 */
	int length;
	
	/**
	 * Set to false only for the first automatic load from onCreateView, so that load's completion
	 * shows no "Shared refreshed" toast; the callback sets it back to true.
	 */
	boolean isShare = true;
	
	ProgressBar pbBar;
	
	LinearLayout llDevicesNo;
	ImageView ivNoDevices;
	RelativeLayout rlDevicesButton;
	
	boolean delete = false;
	/**
	 * True while a load was requested through the "share" broadcast; the completion paths then
	 * broadcast "hide" and clear it.
	 */
	boolean fromMain = false;
	/**
	 * One-shot flag read by bindData: when true and rows exist, bindData clears it and calls
	 * refreshDevices, so the rebind after a refresh does not start another refresh.
	 */
	boolean refreshMe = false;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {	
		
        // A null container means there is no frame to attach to, so no view, listeners or
        // receivers' targets are set up here.
        if (container == null) {
        	
            // We have different layouts, and in one of them this			
            // fragment's containing frame doesn't exist.  The fragment			
            // may still be created from its saved state, but there is			
            // no reason to try to create its view hierarchy because it			
            // won't be displayed.  Note this is not needed -- we could			
            // just run the code below, where we would create and return			
            // the view hierarchy; it would just never be used.
            return null;
            
        }
	        
		View theLayout = inflater.inflate(R.layout.devices, container, false);
		
		avBlack = Typeface.createFromAsset(getActivity().getAssets(), "Avenir LT 95 Black.ttf");
		avMedium = Typeface.createFromAsset(getActivity().getAssets(), "Avenir LT 65 Medium.ttf");
		avLight = Typeface.createFromAsset(getActivity().getAssets(), "Avenir LT 35 Light.ttf");
		
		// Read later by load() and refreshDevices() for the user-agent header, defaulting to an
		// empty string.
		mSharedPreferences = getActivity().getApplicationContext().getSharedPreferences("MyPref", getActivity().MODE_PRIVATE);
		
		list = (ListView) theLayout.findViewById(R.id.lvList);
		
		ivNoDevices = (ImageView) theLayout.findViewById(R.id.ivNoDevices);
		tvDevicesNodevice = (TextView) theLayout.findViewById(R.id.tvDevicesNodevice);
		tvDevicesMessage = (TextView) theLayout.findViewById(R.id.tvDevicesMessage);
		tvDevicesLight = (TextView) theLayout.findViewById(R.id.tvDevicesLight);
		bDevicesLink = (Button) theLayout.findViewById(R.id.bDevicesLink);
		rlDevicesButton = (RelativeLayout) theLayout.findViewById(R.id.rlDevicesButton);
		llDevicesNo = (LinearLayout) theLayout.findViewById(R.id.llDevicesNo);
		
		details = new ArrayList<GettersAndSetters>();
		tm = (TelephonyManager) getActivity().getSystemService(Context.TELEPHONY_SERVICE);
		pbBar = (ProgressBar)  theLayout.findViewById(R.id.pbBar);
		
		//getting iemi
		phoneIME = tm.getDeviceId();
		// Falls back to the secure Android ID when the telephony device id is unavailable, so
		// _deviceid is never left null on that path.
		if ( phoneIME == null ) phoneIME = Secure.getString(getActivity().getContentResolver(),Secure.ANDROID_ID); 
		
		list.setOnItemClickListener(this);
		
		try {
			Database db = new Database(getActivity());
			
			//opening database
			db.open();
			
			//getting user from local database for information about user
			Cursor c = db.getUser();
			
			// Without a stored user row nothing is loaded or bound, and the list keeps no adapter.
			if (c.getCount() > 0) {
				
				//moving first and only row of users table
				c.moveToFirst();	
				
				// preparing to send data to client sever
				JsonObject json = new JsonObject();
					
				json.addProperty("_src", "ANDROIDPHONE");
				json.addProperty("_email", c.getString(c.getColumnIndex("email")));
				json.addProperty("TOKEN", c.getString(c.getColumnIndex("token")));
				
				//encrypting data to be send using encrypt fuction in Encryption Class
				// returns an array of byte
				encryptedString =  Base64.encodeToString(EncryptionClass.encrypt(json.toString(),getActivity()), Base64.DEFAULT);
								
				length =  json.toString().length();
				
				//getting shared devices from local database using method  getAllDevices
				Cursor shared = db.getAllDevices("share");
				
				// An empty local table triggers a full fetch with the progress bar shown;
				// otherwise stored rows are shown at once and refreshed in the background through
				// refreshMe.
				if(shared.getCount() <= 0){
					pbBar.setVisibility(View.VISIBLE);
					isShare = false;
					System.out.println("coming to load shared");
					load();
				} else {
					// Must be set before bindData so that bindData passes the stored devices'
					// last-updated times to refreshDevices.
					refreshMe = true;
					//binding devices results to ListView
					bindData(db.getAllDevices("share"));
					
					// calling list adaptor
					list.setAdapter(new CustomAdaptor(details, getActivity()));
					
					
						
					if (details.size() <= 0){
						llDevicesNo.setVisibility(View.VISIBLE);
					} else {
						llDevicesNo.setVisibility(View.GONE);
					}
				}	
				
				// bindData closes the second cursor it was given; this closes the one used only
				// for the count.
				shared.close();
			}
			c.close();
			db.close();
			
		} catch (Exception e){
			e.printStackTrace();
		}	
		
		//context menu for device list row
		list.setOnCreateContextMenuListener(new OnCreateContextMenuListener(){

			@Override
			public void onCreateContextMenu(ContextMenu menu, View v,
					ContextMenuInfo menuInfo) {
			
				MenuInflater menuInflater = getActivity().getMenuInflater();
				menuInflater.inflate(R.menu.share_context, menu);
					
			}
			
		});
		
		// Returning false leaves the long press unconsumed, so the context menu still opens after
		// the position is stored.
		list.setOnItemLongClickListener(new OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					int position, long id) {
				itemPosition = position;
				return false;
			}
			
		});
		
		tvDevicesNodevice.setTypeface(avMedium);
		tvDevicesMessage.setTypeface(avLight);
		tvDevicesLight.setTypeface(avLight);
		bDevicesLink.setTypeface(avMedium);
		
		tvDevicesNodevice.setText("No Shared Device");
		tvDevicesMessage.setText("No device has been shared with you");
		ivNoDevices.setImageResource(R.drawable.no_shared);	
		
		return theLayout;
		
	}
	
	/********************************
	 * Maps a device source to its icon
	 * IPHONE -> iOS icon
	 * WINDOWSPHONE -> windows icon
	 * ANDROIDPHONE -> android icon
	 * anything else -> 0
	 *******************************/
	private int source(String source){
		int image = 0;
		
		// contentEquals is case-sensitive, so "iphone" falls through and returns 0 like any
		// unknown source.
		if(source.contentEquals("IPHONE")){
			image =  R.drawable.ios;
		} else if(source.contentEquals("WINDOWSPHONE")) {
			image = R.drawable.windows;
		} else if(source.contentEquals("ANDROIDPHONE")) {
			image = R.drawable.android;
		}
		
		return image;
	}
	
	
	/*****************************
	 * Binding data to String and 
	 *  ArrayList of Cursor @param Cursor
	 ******************************/
	
	private void bindData(Cursor cursor) {
		
		try {
				
			// Built in a local list and only assigned to details after every row parses, so a bad
			// row leaves details unchanged.
			ArrayList<GettersAndSetters> temp = new ArrayList<GettersAndSetters>();
			cursor.moveToFirst();
			System.out.println("Total count of cursor:  "+cursor.getCount());
			
			JsonArray jj = new JsonArray();
			while(!cursor.isAfterLast()){
				
				GettersAndSetters Details = new GettersAndSetters();
								
				JsonObject obj = new JsonObject();
				
				// Each row keeps the device's whole JSON text in the json column, as written by
				// insertIntoDevices in the sync paths.
				JSONObject c = new JSONObject(cursor.getString(cursor.getColumnIndex("json")));
				
				Details.setDevice_name(c.getString("DEVICENAME"));
				Details.setDeviceType(source(c.getString("SOURCE")));
				Details.setDevice_id(c.getString("DEVICEID"));
				// Collects one {DEVICEID: LASTUPDATED} object per device; the array is what
				// refreshDevices sends as SHAREDLIST.
				obj.addProperty(c.getString("DEVICEID"), c.getString("LASTUPDATED"));
				Details.setHost(c.getString("HOST"));
				
				
				System.out.println(c.getString("CONTACTS").trim());	
				
				
				// The count comes from the total_contact column, not from the JSON, e.g. 12 gives
				// "12 Contacts".
				Details.setDevice_number(cursor.getInt(cursor.getColumnIndex("total_contact")) + " Contacts");
				
			
				// The literal "NULL" is shown as-is; any other value is parsed as epoch seconds
				// and turned into relative text by getDate.
				if(!c.getString("LASTUPDATED").contentEquals("NULL")){
					Details.setUpdated("Last Updated " +getDate(Long.parseLong(c.getString("LASTUPDATED"))));
				}else {
					Details.setUpdated(c.getString("LASTUPDATED"));
				}
				
				temp.add(Details);
				cursor.moveToNext();
				jj.add(obj);
			}
			//replacing the existing list with a new one here; the shown adapter keeps the old one
			details = temp;
			
			cursor.close();
			
			// jj is empty when the cursor has no rows, so no refresh request is made for an empty
			// table even if refreshMe is true.
			if(jj.size() > 0 && refreshMe){
				refreshMe = false;
				refreshDevices(jj.toString());
			}
		
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {		
	
		switch (item.getItemId()){
		
		// Request code 11 is the one onActivityResult checks before rebinding.
		case R.id.menu_infoShare:
			Intent it = new Intent(getActivity(), DeviceInfo.class);
			
			GettersAndSetters Detail = details.get(itemPosition);

			// CONTACTS carries the display text such as "5 Contacts", not a contact list.
			it.putExtra("CONTACTS", Detail.device_number);
			it.putExtra("LASTUPDATED", Detail.updated);
			it.putExtra("DEVICENAME", Detail.device_name);
			it.putExtra("DEVICEID", Detail.device_id);
			it.putExtra("HOST", details.get(itemPosition).host);

			it.putExtra("from", "share");
			startActivityForResult(it, 11);
		
			break;
			
		}
		
		// Returns the superclass result for every item, including the handled one.
		return super.onContextItemSelected(item);
	}
	
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		
		System.out.println("on Activity Result --------------------------------");
		
		// Only a successful return from the DeviceInfo screen started above reloads the rows;
		// setting refreshMe first makes that rebind also call refreshDevices.
		if (resultCode == Activity.RESULT_OK && requestCode == 11 ) {
			try {
				
				Database db = new Database(getActivity());
				db.open();
				
				System.out.println("on Activity Result -------------------------------- bind data");
				Cursor shared = db.getAllDevices("share");
				
				refreshMe = true;
				
				bindData(shared);
								
				list.setAdapter(new CustomAdaptor(details, getActivity()));
				
				if (details.size() <= 0){
					llDevicesNo.setVisibility(View.VISIBLE);
				} else {
					llDevicesNo.setVisibility(View.GONE);
				}
				
				shared.close();
				db.close();
				
			} catch (Exception e){
				e.printStackTrace();
			}
		}
		
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	/**
	 * @param Long past
	 * Method to format the date from seconds to user-friendly format
	 */	
	private String getDate(long past){
		
		String date = "";
		Calendar cal = Calendar.getInstance(Locale.ENGLISH);
		// The argument is in seconds, so it is scaled to milliseconds for both the Calendar and
		// the Date.
		cal.setTimeInMillis(past * 1000);
		
		Date dateCurrent = new Date(past * 1000);
		Date present = new Date(System.currentTimeMillis());
				
		long difference = present.getTime() - dateCurrent.getTime();
		   
	    long secondsInMilli = 1000;
	    long minutesInMilli = secondsInMilli * 60;
	    long hoursInMilli = minutesInMilli * 60;
	    long daysInMilli = hoursInMilli * 24;

	    // The difference is broken down by successive division and remainder, e.g. 90,000,000 ms
	    // gives 1 day, remainder 3,600,000 ms, then 1 hour.
	    long elapsedDays = difference / daysInMilli;
	    difference = difference % daysInMilli;

	    long elapsedHours = difference / hoursInMilli;
	    difference = difference % hoursInMilli;

	    long elapsedMinutes = difference / minutesInMilli;
	    difference = difference % minutesInMilli;

	    long elapsedSeconds = difference / secondsInMilli;
	   
	    System.out.printf("%d days, %d hours, %d minutes, %d seconds%n", elapsedDays, elapsedHours, elapsedMinutes, elapsedSeconds);
		
	    // Only the largest nonzero unit is shown: 90,000,000 ms yields "A day ago", not one day
	    // and one hour.
	    if (elapsedDays > 0){
	    	// Past ten whole days the absolute date is shown instead, e.g. 11 days gives the
	    	// dd-MM-yyyy form of the timestamp; exactly 10 still gives "10 days ago".
	    	if (elapsedDays > 10){
	    		date = DateFormat.format("dd-MM-yyyy", cal).toString();
	    	} else if (elapsedDays == 1) {
	    		date = "A day ago";
	    	} else {
	    		date = elapsedDays + " days ago";
	    	}
	    } else if (elapsedHours > 0){
	    	if (elapsedHours == 1) {
	    		date = "An hour ago";
	    	} else {
	    		date = elapsedHours + " hours ago";
	    	}
	    } else if (elapsedMinutes > 0){
	    	if (elapsedMinutes == 1) {
	    		date = "A minute ago";
	    	} else {
	    		date = elapsedMinutes + " minutes ago";
	    	}
	    	
	    } else {
	    	// Under one second the text is "Now"; 1,500 ms gives elapsedSeconds 1 and "A second
	    	// ago".
	    	if (elapsedSeconds == 0){
	    		date = "Now";
	    	} else if (elapsedSeconds == 1){
	    		date = "A second ago";
	    	} else {
	    		date = elapsedSeconds + " seconds ago";
	    	}
	    	
	    }
		
		return date;
	}
	
	private void load(){
		
		//check is there is internet
		ConnectionDetector cd = new ConnectionDetector(getActivity());
		// Without a connection only a toast is shown and the progress bar, if shown by
		// onCreateView, stays visible.
		if (cd.isConnectingToInternet()){
			
			Map<String, List<String>> params = new HashMap<String, List<String>>();
		    List<String> timeZoneHeader = new ArrayList<String>();
		    TimeZone tz = TimeZone.getDefault();  
	        String timeZone= tz.getID();
		    // The device's time zone id is sent so the server can interpret times for this user.
		    timeZoneHeader.add(timeZone);
		    params.put("time-zone", timeZoneHeader);
		    
		    List<String> userAgentHeader = new ArrayList<String>();
		    userAgentHeader.add(mSharedPreferences.getString("user-agent", ""));
		    params.put("user-agent", userAgentHeader);
			    
			// Ion binds the request to this fragment, and the callback runs the reply through
			// decryption before any parsing.
			Ion.with(this)
			.load(StaticVariables.url + "sdev")
			.basicAuthentication("API_USER", "API_PASSWORD")
			.addHeaders(params)
			.setBodyParameter("_len", String.valueOf(length))
			.setBodyParameter("_fb", encryptedString)
			.setBodyParameter("_deviceid", phoneIME)
	  		.asString()
	  		.setCallback(new FutureCallback<String>() {
	  	    @Override
	  	    public void onCompleted(Exception e, String result) {
	  	        // do stuff with the result or error
	  	    	try {
	  	    		System.out.println("This is the raw result from shred:  -> "+result);
	  	    		
	  	    		String decryptedResult = EncryptionClass.decrypt(result, getActivity());
	  	    		
	  	    		System.out.println("This is the encrypted result from shred:  -> "+decryptedResult);
	  	    		
	  	    		
	  	    		// This exact decrypted reply closes the hosting activity instead of saving
	  	    		// anything.
	  	    		if(decryptedResult.contentEquals("0x201")){
	  	    			getActivity().finish();
	  	    		}else {
		  	    		// Parsing and database writes run off the UI thread; the adapter and the
		  	    		// progress bar are updated in onPostExecute.
		  	    		new saveSharedDevices().execute(decryptedResult);
		  	    		
		  	    		if(isShare){
		  	    			Toast.makeText(getActivity(), "Shared refreshed", Toast.LENGTH_LONG).show();
		  	    		}
		  	    		// Reset after the check so later loads, such as those triggered by the
		  	    		// "share" broadcast, show the toast.
		  	    		isShare = true;
	  	    		}
	  	    		
	  	    	} catch (Exception ex){
	  	    		ex.printStackTrace();
	  	    		// Any failure, including a decryption or parse error, hides the progress bar
	  	    		// and tells the user.
	  	    		pbBar.setVisibility(View.GONE);
	  	    		Toast.makeText(getActivity(), "Unable to load shared devices", Toast.LENGTH_LONG).show();
	  	    		if (fromMain){
	  	    			// The hide message goes out on the action this fragment also receives;
	  	    			// onReceive matches none of its branches for "hide", so only other
	  	    			// receivers act on it.
	  	    			Intent it = new Intent("com.privaria.privaria.DISPLAY_MESSAGE");
			    			it.putExtra("text", "hide");
			    			getActivity().sendBroadcast(it);	
			    			fromMain = false;
			    		}
	  	    	}
	  	    }
	  	});
		} else {
			Toast.makeText(getActivity(), "No internet Connection Please try again later", Toast.LENGTH_LONG).show();
		}
		
	}
	
	
	/**
	 * Counts the top-level keys by walking the iterator, e.g. {"a":1,"b":2} gives 2; an exception
	 * returns the count reached so far.
	 */
	private int getTotalContact(JSONObject contact){
		int i = 0;
		try {
			 
			// get element name
			Iterator<?> iter = contact.keys();
			while (iter.hasNext()) {
				iter.next();
				i++;
			}
			
		} catch (Exception e){
			e.printStackTrace();
		}
		return i;
	}
	
	/**
	 * Opens the contact list of the tapped device; positions index details directly, so details
	 * must match the list the adapter shows.
	 */
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		
		Intent it = new Intent(getActivity(), ContactList.class);
		
		it.putExtra("DEVICENAME", details.get(position).device_name);
		it.putExtra("contact", details.get(position).contactString);
		it.putExtra("DEVICEID", details.get(position).device_id);		
		it.putExtra("from", "share");
		startActivity(it);
	}
	
	 @Override
	    public void onDestroy() {
	        try {
	            // A failed unregister, e.g. when onCreate never registered the receiver, is logged
	            // instead of stopping destruction.
	            getActivity().unregisterReceiver(mHandleMessageReceiver);
	        } catch (Exception e) {
	            Log.e("UnRegister Receiver Error", "> " + e.getMessage());
	        }
	        super.onDestroy();
	    }	
	 
	 
	 // registered once for the fragment's life, as onDestroy unregisters it
	 @Override
	    public void onCreate(Bundle savedInstanceState) {
		 	// The filter uses the same action the "hide" messages are sent on, so this receiver
		 	// also gets those and ignores them.
		 	getActivity().registerReceiver(mHandleMessageReceiver,
	                new IntentFilter("com.privaria.privaria.DISPLAY_MESSAGE"));
		 	super.onCreate(savedInstanceState);
	 }
	 
	 
	 private final BroadcastReceiver mHandleMessageReceiver = 
	            new BroadcastReceiver() {

					@Override
					public void onReceive(Context context, Intent intent) {
						String newMessage = intent.getStringExtra("text");
						// "share" asks for a fresh server load; fromMain makes the completion send
						// "hide" back.
						if(newMessage.contentEquals("share")){
							try {
								fromMain = true;
								load();
							} catch (Exception e){}
						}else if (newMessage.contentEquals("loader")){
							try {
							
								Database db = new Database(getActivity());
    							db.open();
    							//binding devices results to ListView
    							bindData(db.getAllDevices("share"));
    							db.close();
    							
    							// calling list adaptor
    							list.setAdapter(new CustomAdaptor(details, getActivity()));
    							
							} catch (Exception e){
								e.printStackTrace();
							}
						}else if (newMessage.contentEquals("syncfinish") 
								&& intent.getStringExtra("device_type") != null 
								&& intent.getStringExtra("device_type").toLowerCase().contentEquals("share")){
							
							try {
							
								Database db = new Database(getActivity());
    							db.open();
    							//binding devices results to ListView
    							bindData(db.getAllDevices("share"));
    							db.close();
    							
    							// calling list adaptor
    							list.setAdapter(new CustomAdaptor(details, getActivity()));
    							
							} catch (Exception e){
								e.printStackTrace();
							}
						
						}
					}	        	
	 };
	 
	 /**
	  * Saves the device array returned by load(): doInBackground writes rows and builds details,
	  * and onPostExecute shows them on the UI thread.
	  */
	 class saveSharedDevices extends AsyncTask<String, String, String>{

			@Override
			protected void onPreExecute() {
				 super.onPreExecute();	
			}

			@Override
			protected String doInBackground(String... args) {
				try {
					
					Database db = new Database(getActivity());
					db.open();
					// The decrypted reply must be a JSON array of device objects, each with at
					// least DEVICEID, HOST and CONTACTS.
					JSONArray jArray = new JSONArray(args[0]);
					
					String buildToRemove = "";
					
					System.out.println("array legnth: "+jArray.length());
						for(int i = 0; i < jArray.length(); i++){
							
							JSONObject c = jArray.getJSONObject(i);
							
							System.out.println("Device host present: "+c.getString("HOST"));

							
							JSONObject contact = new JSONObject();
							
							try {
								// CONTACTS holds JSON as a string; if it does not parse, the empty
								// object made above is broadcast instead.
								contact = new JSONObject(c.getString("CONTACTS").trim());
							}catch (Exception ex){
								
								ex.printStackTrace();
							}

							////////////////////////////////////////////
							//inserting devices JSON string in database
							////////////////////////////////////////////
							// insert into db once here
							if(db.insertIntoDevices(c.getString("DEVICEID"), c.toString(), "share")){
								
								//////////////////////////////////////////
								//broadcast contact string for synching contact
								/////////////////////////////////////////
								Intent it = new Intent("com.privaria.privaria.broadcast");
								it.putExtra("type", "device");
								it.putExtra("json", contact.toString());
								it.putExtra("device_id", c.getString("DEVICEID"));
								it.putExtra("device_type", "share");
								// Limits the broadcast to receivers in this app's own package.
								it.setPackage(getActivity().getPackageName());
								getActivity().sendBroadcast(it);
								
								if(buildToRemove.length() > 0){
									buildToRemove += " AND ";
								}
								
								// Single quotes in the id are doubled so the clause stays one
								// quoted literal, e.g. O'B becomes 'O''B'.
								buildToRemove += "(device_id NOT LIKE '"+c.getString("DEVICEID").replace("'", "''")+"' AND device_type  LIKE 'share')";			
							}else{
								if(buildToRemove.length() > 0){
									buildToRemove += " AND ";
								}
								
								buildToRemove += "(device_id NOT LIKE '"+c.getString("DEVICEID").replace("'", "''")+"' AND device_type  LIKE 'share')";
								
							}					
						}
						
						// Clauses are joined with AND, so for ids A and B the condition matches
						// share rows whose id is neither A nor B; an empty array adds no clause
						// and removes nothing.
						if(!buildToRemove.contentEquals("")){
							System.out.println(buildToRemove);
							db.deleteRemovedContactAndDevices(buildToRemove);
						}
						bindData(db.getAllDevices("share"));
						db.close();
						
				} catch (Exception e){
					e.printStackTrace();
				}
				return null;
			}

			@Override
			protected void onPostExecute(String result) {
				try {
				
					// onPostExecute runs on the UI thread, so the "hide" reply, the progress bar
					// and the new adapter are handled here and not in doInBackground.
					if(fromMain){
						Intent it = new Intent("com.privaria.privaria.DISPLAY_MESSAGE");
			    			it.putExtra("text", "hide");
			    			getActivity().sendBroadcast(it);
			    			fromMain = false;
			    		}
					
					pbBar.setVisibility(View.GONE);
					list.setAdapter(new CustomAdaptor(details, getActivity()));
					
					// The empty-state panel follows the rebuilt details, so a reply with no
					// devices shows the "No Shared Device" message.
					if (details.size() <= 0){
						llDevicesNo.setVisibility(View.VISIBLE);
					} else {
						llDevicesNo.setVisibility(View.GONE);
					}
				
				
				} catch (Exception e){
					e.printStackTrace();
				}
			}
		}
	 
	 /**
	  * Sends the stored devices' last-updated times so the server can return the devices that
	  * changed and the full id list the user still has.
	  */
	 private void refreshDevices(String jsonArray){
		 
		 	//check is there is internet
		 	ConnectionDetector cd = new ConnectionDetector(getActivity());
			if (cd.isConnectingToInternet()){ 
				   
				try {
					
					Database db = new Database(getActivity());
					
					//opening database
					db.open();
					
					//getting user from local database for information about user
					Cursor c = db.getUser();
					
					// Without a user row the fields keep the payload built earlier and the request
					// is still sent.
					if (c.getCount() > 0) {
						
						//moving first and only row of users table
						c.moveToFirst();	
						
						// preparing to send data to client sever
						JsonObject json = new JsonObject();
							
						json.addProperty("_src", "ANDROIDPHONE");
						json.addProperty("_email", c.getString(c.getColumnIndex("email")));
						json.addProperty("TOKEN", c.getString(c.getColumnIndex("token")));
						// The array is sent as a JSON string nested inside the payload, not as a
						// nested array.
						json.addProperty("SHAREDLIST", jsonArray.toString());		
												
						//encrypting data to be send using encrypt fuction in Encryption Class
						// returns an array of byte
						encryptedString =  Base64.encodeToString(EncryptionClass.encrypt(json.toString(),getActivity()), Base64.DEFAULT);
										
						// Overwrites the fields load() also sends, so a later load() sends this
						// payload with SHAREDLIST included.
						length =  json.toString().length();
					
					}					
					
					c.close();
					db.close();
					
				} catch (Exception e){
					e.printStackTrace();
				}  
				
				
				Map<String, List<String>> params = new HashMap<String, List<String>>();
			    List<String> timeZoneHeader = new ArrayList<String>();
			    TimeZone tz = TimeZone.getDefault();  
		        String timeZone= tz.getID();
			    timeZoneHeader.add(timeZone);
			    params.put("time-zone", timeZoneHeader);
			    
			    List<String> userAgentHeader = new ArrayList<String>();
			    userAgentHeader.add(mSharedPreferences.getString("user-agent", ""));
			    params.put("user-agent", userAgentHeader);
				    
				Ion.with(this)
				.load(StaticVariables.url + "refreshshared")
				.basicAuthentication("API_USER", "API_PASSWORD")
				.addHeaders(params)
				.setBodyParameter("_len", String.valueOf(length))
	  			.setBodyParameter("_fb", encryptedString)
	  			.setBodyParameter("_deviceid", phoneIME)
		  		.asString()
		  		.setCallback(new FutureCallback<String>() {
		  	    @Override
		  	    public void onCompleted(Exception e, String result) {
		  	        // do stuff with the result or error
		  	    	try {  	    		
		  	    		
		  	    		System.out.println("shared result to decrypt: "+result);
		  	    		String decryptedResult = EncryptionClass.decrypt(result, getActivity());
		  	    		JSONObject json = null;
		  	    		
		  	    		// The same decrypted reply as in load() closes the hosting activity.
		  	    		if(decryptedResult.contentEquals("0x201")){
			  	    		getActivity().finish();
			  	    	}else{
			  	    		
				  	    	// do stuff with the result or error for the shredad ones
				  	    	
				  	    	json = new JSONObject(decryptedResult);
				  	    	
				  	    	// The reply object must carry SHAREDDEVICES, the changed devices to
				  	    	// upsert, and DEVICEIDS, all ids still shared; a missing key throws
				  	    	// and skips the rest of the update.
				  	    	JSONArray jArray = json.getJSONArray("SHAREDDEVICES");
				  	    	
							Database db = new Database(getActivity());
							db.open();
							
							//inserting shared devices and for their contacts
							
							if(jArray.length() > 0){
								for(int i = 0; i < jArray.length(); i++){
									
									JSONObject c = jArray.getJSONObject(i);
									System.out.println("One Share device here-> "+c.toString());
									System.out.println(c.toString());
									
									JSONObject contact = new JSONObject();
								
									try {
										contact = new JSONObject(c.getString("CONTACTS").trim());
									}catch (Exception ex){
										ex.printStackTrace();
									}
			
									////////////////////////////////////////////
									//inserting devices JSON string in database
									////////////////////////////////////////////
									if(db.insertIntoDevices(c.getString("DEVICEID"), c.toString(), "share")){								
										//////////////////////////////////////////
										//broadcast contact string for synching contact
										/////////////////////////////////////////
										Intent it = new Intent("com.privaria.privaria.broadcast");
										it.putExtra("type", "device");
										it.putExtra("json", contact.toString());
										it.putExtra("device_id", c.getString("DEVICEID"));
										it.putExtra("device_type", "share");
										it.setPackage(getActivity().getPackageName());
										getActivity().sendBroadcast(it);
										
									}					
								}
							} else {
								//deleteing all shared devices of user
								db.deleteAllDevicesAndContact("share");				
							}
							
							String buildToRemove = "";
		  	    			//deleted shared devices and contact deleted 
		  	    			JSONArray deviceIDs =  json.getJSONArray("DEVICEIDS");
		  	    			System.out.println("Device ids I have -> "+deviceIDs.toString());
		  	    			for(int i = 0; i < deviceIDs.length(); i++){
		  	    				
		  	    				String devId = deviceIDs.getString(i);
		  	    				
		  	    				if(buildToRemove.length() > 0){
		  	    					buildToRemove += " AND ";
		  	    				}
		  	    				// Each clause doubles single quotes in the id and is ANDed, so
		  	    				// only share rows matching none of the listed ids meet the
		  	    				// condition.
		  	    				buildToRemove += "(device_id NOT  LIKE '"+devId.replace("'", "''")+"' AND "+"device_type"+"  LIKE 'share') ";
		  	    			}	
		  	    			
		  	    			if(!buildToRemove.contentEquals("")){
		  	    				System.out.println(buildToRemove);
		  	    				db.deleteRemovedContactAndDevices(buildToRemove);
		  	    			}			
		  	    			
		  	    			// refreshMe was cleared by the bindData call that started this
		  	    			// request, so this rebind does not call refreshDevices again.
		  	    			bindData(db.getAllDevices("share"));						
							list.setAdapter(new CustomAdaptor(details, getActivity()));
		
							db.close();
			  	    	}
				  	    	
		  	    	} catch (Exception ex){
		  	    		ex.printStackTrace();
		  	    	}
		  	    }
		  	});
			}
	 }

	
	
	/**
	 * Displays the list it was given at construction; a later replacement of details needs a new
	 * adapter, which is why each path calls setAdapter again.
	 */
	private class CustomAdaptor extends BaseAdapter {

		private ArrayList<GettersAndSetters> _data;
		Context _c;

		public CustomAdaptor(ArrayList<GettersAndSetters> data, Context c){
		  	_data = data;
		  	_c = c;
		}

		public int getCount() {
		  return _data.size();
		}

		public Object getItem(int position) {
		  // Returns the position itself rather than a row object; onItemClick reads details by
		  // position instead.
		  return position;
		}

		public long getItemId(int position) {
		  return position;
		}   

		public View getView(int position, View convertView, ViewGroup parent) {
			
			
			View v = convertView;

			// Recycled rows are reused and only new ones are inflated, so every field below must
			// be set on each call to clear the values of the row's previous device.
			if (v == null) {

			  LayoutInflater vi =  (LayoutInflater)_c.getSystemService(Context.LAYOUT_INFLATER_SERVICE);  
			  v = vi.inflate(R.layout.device_row, null);

			}

			GettersAndSetters gt = _data.get(position);


			// setting the TextViews by data
			ImageView ivPhone = (ImageView) v.findViewById(R.id.ivPhone);
			TextView tvDeviceRowName = (TextView) v.findViewById(R.id.tvDeviceRowName);
			TextView tvDeviceNum = (TextView) v.findViewById(R.id.tvDeviceNum);
			TextView tvDeviceUpdated = (TextView) v.findViewById(R.id.tvDeviceUpdated);

			tvDeviceNum.setText(gt.device_number);
			tvDeviceRowName.setText(gt.device_name);
			// An unknown source maps to 0 in source(), so such rows get no icon resource.
			ivPhone.setImageResource(gt.deviceType);
			tvDeviceUpdated.setText(gt.updated);
			
			tvDeviceRowName.setTypeface(avMedium);
			tvDeviceNum.setTypeface(avLight);
			tvDeviceUpdated.setTypeface(avLight);

			return v;
	   }

	}

}
