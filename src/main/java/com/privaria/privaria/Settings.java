/*
 * Shows the settings screen as a sectioned list built from the stored user record, and turns taps
 * on its rows into navigation or into confirmed account actions. onCreate loads the fonts, sets up
 * the custom action bar and works out the device name and id. bindData then fills the details list
 * and installs CustomAdaptor, which picks one of nine row layouts from each entry's num code. A
 * tap on a row is dispatched on that same code. Sign out, unlink and link each encrypt a small
 * JSON payload, post it with Ion and act on the decrypted reply code. They update the local
 * Database, rebuild the list or return to the welcome screen, and all three share the
 * encryptedString, length, phoneIME and pDialog fields set up by onCreate.
 */
package com.privaria.privaria;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.telephony.TelephonyManager;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.JsonObject;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.builder.Builders;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

public class Settings   extends ActionBarActivity {
	/**
	 * Loaded from assets in onCreate; the adapter applies avLight to section headers and
	 * avMedium/avLight to row titles and contents when it binds each row.
	 */
	Typeface avBlack , avMedium , avLight;
	ListView list;
	/**
	 * Row codes stored in each entry's num. The adapter uses the code directly as its view type,
	 * and the click listener compares it against the same codes, so a new
	 * code must be handled in both places and stay below LIST_ITEM_TYPE_COUNT.
	 */
	private static final int TITLE = 0; 
	private static final int ACCOUNT = 1;
	private static final int SIGNOUT = 2;
	private static final int LINK   = 3; 
	private static final int AUTOSYNC = 4;
	private static final int ABOUT_US =5;
	private static final int UNLINK = 6;
	private static final int HELP = 7;
	private static final int TALK = 8;
	String talktous = "http://www.app-service.example/contactus";
	String help = "http://www.app-service.example/faqs";
	/**
	 * Static, so it is shared by every instance and is reassigned on each onCreate to the private
	 * MyPref file. That file holds the auto sync flag under actiestatus and the user-agent header
	 * value sent with every request.
	 */
	private static SharedPreferences  mSharedPreferences;
	/**
	 * Rows currently shown, recreated from scratch by each bindData call. The click listener and
	 * the auto sync checkbox read entries from this field by position, so it has to be the same
	 * list the current adapter holds.
	 */
	ArrayList<GettersAndSetters> details; 
	/**
	 * Plaintext length of the JSON built by the most recent request method, sent next to the
	 * encrypted body as _len.
	 */
	int length ;
	TelephonyManager tm;
	/**
	 * encryptedString is overwritten by each request method just before its post; phoneIME is sent
	 * as _deviceid; deviceName goes into the link payload.
	 */
	String phoneIME,encryptedString , deviceName ,  device;
	/**
	 * Created once at the end of onCreate and reused by all three requests, so only one of them
	 * can show progress at a time.
	 */
	ProgressDialog pDialog;

	@Override
		protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
				setContentView(R.layout.settings);
				avBlack = Typeface.createFromAsset(this.getAssets(),"Avenir LT 95 Black.ttf"); 
				avMedium = Typeface.createFromAsset(this.getAssets(),"Avenir LT 65 Medium.ttf"); 
				avLight = Typeface.createFromAsset(this.getAssets(),"Avenir LT 35 Light.ttf");
				final ActionBar action = getSupportActionBar();
				list= (ListView) findViewById(R.id.lvList);
				mSharedPreferences = getApplicationContext().getSharedPreferences("MyPref", MODE_PRIVATE);
				action.setCustomView(R.layout.actionbar_title);
				action.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
				action.setDisplayHomeAsUpEnabled(false);
				action.setDisplayUseLogoEnabled(false);
				TextView title = (TextView) action.getCustomView().findViewById(R.id.tvActiobarTitle);
				title.setText("Settings");
				RelativeLayout rlActionBack = (RelativeLayout) action.getCustomView().findViewById(R.id.rlActionBack);
				// The back arrow in the custom bar starts Main explicitly and finishes this
				// screen, so it does not depend on what is below Settings in the back stack.
				rlActionBack.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						startActivity(new Intent(Settings.this, Main.class));
						finish();
						
					}
				});
				title.setTypeface(avMedium);
				// The Bluetooth adapter name is used as the readable device name;
				// getDefaultAdapter returns null on hardware without Bluetooth.
				BluetoothAdapter myDevice = BluetoothAdapter.getDefaultAdapter();
				deviceName = myDevice != null ? myDevice.getName() : null;
				
				// Both a missing adapter and an unnamed one fall back to the model string, so
				// deviceName is never null when a link request is built.
				if(deviceName == null ){
					
					deviceName = Build.MODEL;
				}
				device = Build.MODEL;
				
				// Must run after list is found, since it installs the adapter on it.
				bindData();
				list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							final int position, long id) {
						// Dispatch is on the row code, not the position, because the rows before a
						// given entry shift with the stored link state (Auto Sync exists only for
						// some users). Header rows have num 0 and match no branch, so tapping them
						// does nothing.
						int num = details.get(position).num;
						if( num == ACCOUNT){
							startActivity(new Intent(Settings.this, AccountDetails.class));
						}
						else if (num == SIGNOUT){
							// Yes sits in the NEGATIVE slot and No in POSITIVE; only the Yes
							// handler acts, so moving the labels changes which button signs out.
							AlertDialog dd = new AlertDialog.Builder(Settings.this).create();
							dd.setMessage("Are you sure you want to logout");
							
							dd.setButton(DialogInterface.BUTTON_NEGATIVE,"Yes",new DialogInterface.OnClickListener() {
								
								@Override
								public void onClick(DialogInterface dialog, int which) {
									logout();
									
								}
							});
							dd.setButton(DialogInterface.BUTTON_POSITIVE,"No",new DialogInterface.OnClickListener() {
								
								@Override
								public void onClick(DialogInterface dialog, int which) {
									
								}
							});
							dd.show();
							
							
						}
						else if (num == ABOUT_US){
							startActivity(new Intent(Settings.this, AboutUs.class));
							
						}
						else if(num == HELP){
							Intent it = new Intent(Settings.this, WebPageClass.class);
							it.putExtra("url", help);
							it.putExtra("title", "Help/FAQ");
							startActivity(it);
						}
						else if (num == TALK){
							Intent it = new Intent(Settings.this, TalkToUs.class);
							startActivity(it);
						}
						else if (num == UNLINK){
							
							// Inactive unlink rows (drawn grey) ignore taps; only the active one,
							// built when latitude is yes, opens the dialog.
							if(details.get(position).active){
							
								AlertDialog dd = new AlertDialog.Builder(Settings.this).create();
								dd.setTitle("Unlike this device");
								dd.setMessage("You want be able to sync your contact on this device to your account when you unlinke this device. Would want to still keep the contact of this device on your account?");
								
								dd.setButton(DialogInterface.BUTTON_NEGATIVE,"Delete Contact",new DialogInterface.OnClickListener() {
									
									@Override
									public void onClick(DialogInterface dialog, int which) {
										// 0 asks for this device's contacts to be removed as well;
										// Keep Contact passes 1 and leaves them.
										deleteDevice(0);
										
									}
								});
								dd.setButton(DialogInterface.BUTTON_NEUTRAL,"Keep Contact",new DialogInterface.OnClickListener() {
									
									@Override
									public void onClick(DialogInterface dialog, int which) {
										deleteDevice(1);
										
									}
								});
								dd.setButton(DialogInterface.BUTTON_POSITIVE,"Cancel",new DialogInterface.OnClickListener() {
									
									@Override
									public void onClick(DialogInterface dialog, int which) {
										
									}
								});
								dd.show();
								
							}
						}
						else if ( num == LINK){
							 // The link dialog is only reachable from the Link Device row, which
							 // bindData builds only when isfree is yes.
							 AlertDialog dd = new AlertDialog.Builder(Settings.this).create();
								dd.setTitle("Are you sure you want to link this device?");
								dd.setMessage("Linking this device will also sync your contacts to this account");
								
								dd.setButton(DialogInterface.BUTTON_NEGATIVE,"Yes",new DialogInterface.OnClickListener() {
									
									@Override
									public void onClick(DialogInterface dialog, int which) {
										linkDevice();
										
									}
								});
								dd.setButton(DialogInterface.BUTTON_POSITIVE,"No",new DialogInterface.OnClickListener() {
									
									@Override
									public void onClick(DialogInterface dialog, int which) {
										
									}
								});
								dd.show();
						}
					}
				});
				
				 // The device id comes from the telephony service, with ANDROID_ID as the fallback
				 // when that returns null. It is only read by the request methods, which run from
				 // clicks after onCreate has returned.
				 tm = (TelephonyManager) getSystemService(this.TELEPHONY_SERVICE);
			        phoneIME = tm.getDeviceId();
			        if ( phoneIME == null ){
			        	
			        	phoneIME = android.provider.Settings.Secure.getString(getContentResolver(), android.provider.Settings.Secure.ANDROID_ID); 
			        }
			        System.out.println("Settings id: "+phoneIME);
				// Created last, but still before any click handler can call show on it.
				pDialog = new ProgressDialog(this);
				
		}
		@Override
		public void onBackPressed() {
			// Main is started before finishing, so Back always lands on Main even when Settings
			// was not opened from it; super.onBackPressed then finishes again.
			startActivity(new Intent(this, Main.class));
			  finish();
			super.onBackPressed();
		}
		
		/**
		 * Rebuilds the rows from the first row of the stored user cursor in a fixed order. The
		 * order is a header, Account with the email, Sign Out, a THIS DEVICE header, one device
		 * row, an optional Auto Sync row, then a SUPPORT header and three support rows. Any
		 * exception is only printed, for example when an empty cursor makes getString fail, and
		 * the adapter is replaced only when every read succeeds.
		 */
		private void bindData(){
				try {
						Database db = new Database(this);
						db.open();
						Cursor c = db.getUser();
						c.moveToFirst();
						details = new ArrayList<GettersAndSetters>();
						GettersAndSetters Details = new GettersAndSetters();
						Details.setNum(TITLE);
						Details.setTitle("PRIVARIA");
						details.add(Details);
						
						GettersAndSetters Details1 = new GettersAndSetters();
						Details1.setTitle("Account");
						Details1.setContent(c.getString(c.getColumnIndex("email")));
						Details1.setNum(ACCOUNT);
						Details1.setActive(true);
						details.add(Details1);
						
						GettersAndSetters Details2 = new GettersAndSetters();
						Details2.setTitle("Sign Out");
						Details2.setContent("");
						Details2.setNum(SIGNOUT);
						Details2.setActive(true);
						details.add(Details2);
				
						GettersAndSetters Details3 = new GettersAndSetters();
						Details3.setNum(TITLE);
						Details3.setTitle("THIS DEVICE");
						details.add(Details3);
							// The device row is chosen as follows. isfree yes gives Link Device
							// (code 3); otherwise latitude yes gives an active Unlink Device row
							// (code 6); anything else gives the same row inactive. For example,
							// isfree no and latitude no give the grey, untappable Unlink row.
							if( c.getString(c.getColumnIndex("isfree")).contentEquals("yes")){
								
										GettersAndSetters Details4 = new GettersAndSetters();
										Details4.setActive(true);
										Details4.setNum(LINK);
										Details4.setTitle("Link Device");
										Details4.setContent("");
										details.add(Details4);
							}
							else if ( c.getString(c.getColumnIndex("latitude")).contentEquals("yes") ){
								
										GettersAndSetters Details4 = new GettersAndSetters();
										Details4.setActive(true);
										Details4.setNum(UNLINK);
										Details4.setTitle("Unlink Device");
										Details4.setContent("This device is attached to an account");
										details.add(Details4);
								
							}
							else {
								
										GettersAndSetters Details4 = new GettersAndSetters();
										Details4.setActive(false);
										Details4.setNum(UNLINK);
										Details4.setTitle("Unlink Device");
										Details4.setContent("This device is attached to an account");
										details.add(Details4);
								
							}
						// Auto Sync appears only when latitude is yes; its checkbox state comes
						// from actiestatus, which reads as true when it was never written.
						if( c.getString(c.getColumnIndex("latitude")).contentEquals("yes")){
									GettersAndSetters Details4 = new GettersAndSetters();
									Details4.setNum(AUTOSYNC);
									Details4.setActive(mSharedPreferences.getBoolean("actiestatus", true));
									Details4.setTitle("Auto Sync");
									details.add(Details4);
							
						}
				
						GettersAndSetters Details4 = new GettersAndSetters();
						Details4.setNum(TITLE);
						Details4.setTitle("SUPPORT");
						details.add(Details4);
						
						GettersAndSetters Details5 = new GettersAndSetters();
						Details5.setTitle("About Us");
						Details5.setContent("");
						Details5.setNum(ABOUT_US);
						Details5.setActive(true);
						details.add(Details5);
						
						GettersAndSetters Details6 = new GettersAndSetters();
						Details6.setTitle("Help/FAQ");
						Details6.setContent("");
						Details6.setNum(HELP);
						Details6.setActive(true);
						details.add(Details6);
						
						GettersAndSetters Details7 = new GettersAndSetters();
						Details7.setTitle("Talk to us");
						Details7.setContent("");
						Details7.setNum(TALK);
						Details7.setActive(true);
						details.add(Details7);
						
						// A fresh adapter is installed on every call, so rebuilding after an
						// unlink replaces the rows rather than appending to them.
						list.setAdapter(new CustomAdaptor(details , this));
						c.close();
						db.close();
						
				}
				catch (Exception e ){
						e.printStackTrace();
				}
		}
		
		/**
		 * Draws each entry with a layout chosen by its num code and caches its child views in a
		 * ViewHolder tag so recycled rows skip the lookups.
		 */
		private class CustomAdaptor extends BaseAdapter{
			private ArrayList<GettersAndSetters> _data; 
			/**
			 * ListView needs every type returned by getItemViewType to be below this count; the
			 * codes used here run 0 to 8.
			 */
			private static final int LIST_ITEM_TYPE_COUNT = 9;
			Context _c;
			public CustomAdaptor(ArrayList<GettersAndSetters> Data , Context c){
					_data = Data;
					_c = c;
			}
			/**
			 * Maps the row code one-to-one onto view types 0 to 8, and any other code falls
			 * through to 0 and is drawn as a header. ListView recycles views per type, which is
			 * why a non-null convertView in getView always carries a holder for the matching
			 * layout.
			 */
			public int getItemViewType ( int Position ){
					int type = TITLE;
					GettersAndSetters data = _data.get(Position);
					
					if(data.num == TITLE){
						
									type = TITLE;
							
					}
					else if(data.num == ACCOUNT){
								
								type = ACCOUNT;
								
					}
					else if (data.num == SIGNOUT){
							
							type = SIGNOUT;
							
					}
					else if (data.num == LINK){
							
							type = LINK;
							
					}
					else if ( data.num == AUTOSYNC){
							
							type = AUTOSYNC;
							;
					}
					else if ( data.num == ABOUT_US){
							
							type = ABOUT_US;
							
					}
					else if ( data.num == UNLINK){
							
							type = UNLINK;
							
					}
					else if ( data.num == HELP){
						
						type = HELP;
						
					}
					else if ( data.num == TALK){
						
						type = TALK;
						
					}
					return type;
			}
			
			/**
			 * Appends to the list object passed to the constructor, which is the activity's
			 * details, and then asks the list to redraw.
			 */
			public void addItem( GettersAndSetters item){
					_data.add(item);
					notifyDataSetChanged();
			}
			public int getViewTypeCount(){
					
					return LIST_ITEM_TYPE_COUNT;
			}
			@Override
			public int getCount() {
			
			
				return _data.size();
			}
			
			public Object getItem(int position){
				
				return position;
			}
			public long getItemId(int position) {
			
				return position;
			}
			
			@Override
			public View getView(final int position, View convertView, ViewGroup parent) {
					// gt is final so the checkbox listener can write back into this exact entry.
					final	GettersAndSetters gt = _data.get(position);
	
					ViewHolder holder = null;
					
					
					// Views are inflated only for new rows. Headers use the actions layout, Auto
					// Sync uses auto_sink with its checkbox, and every other type shares the
					// information layout.
					if ( convertView == null){
							LayoutInflater vi = (LayoutInflater)  _c.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
						
								
								holder = new ViewHolder();
								int type = getItemViewType(position);
								
								switch (type){
									case TITLE:
											convertView  = vi.inflate(R.layout.actions, null);
											holder.title = (TextView) convertView.findViewById(R.id.tvActionTitle);
											convertView.setTag(holder);
											break;
										case ACCOUNT:
											convertView  = vi.inflate(R.layout.information, null);
											holder.content = (TextView) convertView.findViewById(R.id.tvInfoName);
											holder.title = (TextView) convertView.findViewById(R.id.tvInfoNameTitle);
											holder.rlBackINfo = (RelativeLayout) convertView.findViewById(R.id.rlBackINfo);
											convertView.setTag(holder);
											
											break;
										case SIGNOUT:
											convertView  = vi.inflate(R.layout.information, null);
											holder.content = (TextView) convertView.findViewById(R.id.tvInfoName);
											holder.title = (TextView) convertView.findViewById(R.id.tvInfoNameTitle);
											holder.rlBackINfo = (RelativeLayout) convertView.findViewById(R.id.rlBackINfo);
											convertView.setTag(holder);
											break;
											
										case LINK:
											convertView  = vi.inflate(R.layout.information, null);
											holder.content = (TextView) convertView.findViewById(R.id.tvInfoName);
											holder.title = (TextView) convertView.findViewById(R.id.tvInfoNameTitle);
											holder.rlBackINfo = (RelativeLayout) convertView.findViewById(R.id.rlBackINfo);
											convertView.setTag(holder);
											
											break;
										case AUTOSYNC:
											convertView  = vi.inflate(R.layout.auto_sink, null);
											holder.autoSync = (CheckBox) convertView.findViewById(R.id.chAutoCheck);
											holder.title = (TextView) convertView.findViewById(R.id.tvInfoNameTitle);
											
											convertView.setTag(holder);
											break;
										case ABOUT_US:
											convertView  = vi.inflate(R.layout.information, null);
											holder.content = (TextView) convertView.findViewById(R.id.tvInfoName);
											holder.title = (TextView) convertView.findViewById(R.id.tvInfoNameTitle);
											holder.rlBackINfo = (RelativeLayout) convertView.findViewById(R.id.rlBackINfo);
											convertView.setTag(holder);
											
											break;
										case UNLINK:
											convertView  = vi.inflate(R.layout.information, null);
											holder.content = (TextView) convertView.findViewById(R.id.tvInfoName);
											holder.title = (TextView) convertView.findViewById(R.id.tvInfoNameTitle);
											holder.rlBackINfo = (RelativeLayout) convertView.findViewById(R.id.rlBackINfo);
											convertView.setTag(holder);
											
											break;
										case HELP:
											convertView  = vi.inflate(R.layout.information, null);
											holder.content = (TextView) convertView.findViewById(R.id.tvInfoName);
											holder.title = (TextView) convertView.findViewById(R.id.tvInfoNameTitle);
											holder.rlBackINfo = (RelativeLayout) convertView.findViewById(R.id.rlBackINfo);
											convertView.setTag(holder);
											
											break;
										case TALK:
											convertView  = vi.inflate(R.layout.information, null);
											holder.content = (TextView) convertView.findViewById(R.id.tvInfoName);
											holder.title = (TextView) convertView.findViewById(R.id.tvInfoNameTitle);
											holder.rlBackINfo = (RelativeLayout) convertView.findViewById(R.id.rlBackINfo);
											convertView.setTag(holder);
											
											break;
								}
					}
					else {
							holder = (ViewHolder) convertView.getTag();
					}
					
					// Binding runs for both freshly inflated and recycled views, so every field
					// shown must be set here rather than only at inflate time.
					int type = getItemViewType(position);
					switch ( type ){
							case TITLE:
								holder.title.setText(gt.title);
								holder.title.setTypeface(avLight);
								break;
							case ACCOUNT:
							case SIGNOUT: 
							case LINK:
							case ABOUT_US:
							case UNLINK:
							case HELP:
							case TALK:
								holder.content.setText(gt.content);
								holder.title.setTypeface(avMedium);
								holder.content.setTypeface(avLight);
								// Empty titles or contents are collapsed; for example, Sign Out
								// has empty content, so only its title line shows.
								if(gt.title.contentEquals("")){
									
									holder.title.setVisibility(View.GONE);
								}
								if ( gt.content.contentEquals("")){
									
									holder.content.setVisibility(View.GONE);
								}
								holder.title.setText(gt.title);
								// Inactive entries get a light grey background so the disabled
								// Unlink row looks different from the tappable ones.
								if(!gt.active){
									
										holder.rlBackINfo.setBackgroundColor(Color.parseColor("#eeeeee"));
								}
								break;
							case AUTOSYNC:
								holder.title.setText(gt.title);
								holder.title.setTypeface(avMedium);
								holder.autoSync.setChecked(gt.active);
								
								// A final copy of holder for the listener. The listener is set
								// again on every bind, so a recycled checkbox always writes for
								// the position it currently shows.
								final ViewHolder	temp = holder;
								holder.autoSync.setOnClickListener(new View.OnClickListener() {
									
									@Override
									public void onClick(View v) {
											final SharedPreferences.Editor ed = mSharedPreferences.edit();
											// The flag is committed to preferences at once, and
											// both the list entry and gt are updated so a later
											// rebind shows the new state.
											ed.putBoolean("actiestatus", temp.autoSync.isChecked());
											ed.commit();
											details.get(position).active = temp.autoSync.isChecked();
											gt.active = temp.autoSync.isChecked();
									
										
									}
								});
								
								break;
					}
					return convertView;
			}
			
				/**
				 * Slots are filled per layout; header holders only have title, and only the auto
				 * sync holder has autoSync.
				 */
				class ViewHolder{
						TextView title,content;
						CheckBox autoSync;
						RelativeLayout rlBackINfo;
				}
		}
		/**
		 * Signs out on the server first and clears the local user only when the server confirms;
		 * with no connection it shows a toast and sends nothing. The payload is just the source
		 * tag and the stored email.
		 */
		private void logout(){
	    	final ConnectionDetector cd = new ConnectionDetector(this);
	    	
	    	 if ( cd.isConnectingToInternet() ){
	    		  JsonObject json = new JsonObject();
	    		 try{
	    			 final Database db = new Database(this);
	    			 	  db.open();
	    			 	  Cursor c = db.getUser();
	    			 	  c.moveToFirst();
	    			 	 json.addProperty("_src", "ANDROIDPHONE");
	    			 	 json.addProperty("_email", c.getString(c.getColumnIndex("email")));
	    			 	// encrypt returns bytes, which are Base64-encoded with DEFAULT flags
	    			 	// (line-wrapped); length is taken from the plaintext JSON, not from the
	    			 	// encoded text.
	    			 	encryptedString = Base64.encodeToString(EncryptionClass.encrypt(json.toString(),this), Base64.DEFAULT);
	    				 System.out.println(" encrpted " + encryptedString  +" : value " + json.toString());
	    				 length = json.toString().length();
	    			 	 c.close();
	    			 	 db.close();
	    		 }
	    		 catch (Exception e ){
	    			  e.printStackTrace();
	    		 }
	    		 // The dialog cannot be cancelled, and it is also handed to Ion through
	    		 // progressDialog while the request runs.
	    		 pDialog.setMessage("loging out...");
				 pDialog.setIndeterminate(false);
			     pDialog.setCancelable(false);
			    	pDialog.show();
			    	
			    	// Ion takes each header as a list of values, here one each: the default time
			    	// zone id (such as Europe/London) and the stored user-agent, or an empty
			    	// string when none was saved.
			    	Map<String, List<String>> params = new HashMap<String,List<String>>();
	        		List<String> timeZoneHeader = new ArrayList<String>();
	        		 TimeZone tz = TimeZone.getDefault();
	        		String timeZone =  tz.getID();
	        		timeZoneHeader.add(timeZone);
	        		params.put("time-zone",timeZoneHeader);
	        		List<String> userAgentHeader = new ArrayList<String>();
	        		userAgentHeader.add(mSharedPreferences.getString("user-agent", ""));
	        		params.put("user-agent", userAgentHeader);
	        		
			    	Ion.with(this)
			    	.load(StaticVariables.url + "signout")
					.basicAuthentication("API_USER", "API_PASSWORD")
			    	.addHeaders(params)
					.progressDialog(pDialog)
					.setBodyParameter( "_len", String.valueOf(length))
					.setBodyParameter("_fb",encryptedString)
					.setBodyParameter("_deviceid", phoneIME)
					.asString()
					.setCallback(new FutureCallback<String>() {
					   	 @Override
					   	 public void onCompleted(Exception e, String result) {
					   				try {
					   					// Dismissed first so the dialog does not stay up when
					   					// decryption or a database call below throws.
					   					pDialog.dismiss();
					   					System.out.println("This is the result "+ result);
					   					String decryptedResult = EncryptionClass.decrypt(result,Settings.this);
					   					System.out.println(decryptedResult);
					   					// Only a decrypted reply of exactly 0x110 clears the local
					   					// user and opens Welcome with FLAG_ACTIVITY_CLEAR_TOP. Any
					   					// other reply shows a toast, and an exception from a
					   					// failed request or decrypt is only printed.
					   					if  ( decryptedResult.contentEquals("0x110")){
					   						final Database db =  new Database(Settings.this);
					   							db.open();
					   							db.logout();
					   							db.close();
					   							Intent it = new Intent(Settings.this, Welcome.class);
					   							it.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					   							startActivity(it);
					   							finish();
					   							
					   					}
					   					else{
					   						
					   							Toast.makeText(Settings.this, "Unable to logout", Toast.LENGTH_LONG ).show();
					   					}
					   				}
					   				catch ( Exception ex ){
					   					 ex.printStackTrace();
					   				}
					   				
					   				// Runs whether or not the try block threw.
					   				pDialog.dismiss();
					   			}
					   		});
			    	
	    	 }
	    	 else {
	    		 
	    		 Toast.makeText(this, "No internet Connection Please try again later",Toast.LENGTH_LONG).show();
	    	 }
	    	 
	     }
		
		
		
		/**
		 * Unlinks this device on the server, then locally. ghost 0 also deletes its contacts from
		 * the local store, and 1 keeps them. The payload adds the stored token and GHOST as the
		 * string "0" or "1" to the source and email.
		 */
		private void deleteDevice(final int ghost){
	    	final ConnectionDetector cd = new ConnectionDetector(this);
	    	
	    	 if ( cd.isConnectingToInternet() ){
	    		  JsonObject json = new JsonObject();
	    		 try{
	    			 final   Database db = new Database(this);
	    			 	  db.open();
	    			 	  Cursor c = db.getUser();
	    			 	  c.moveToFirst();
	    			 	 json.addProperty("_src", "ANDROIDPHONE");
	    			 	 json.addProperty("_email", c.getString(c.getColumnIndex("email")));
	    			 	json.addProperty("TOKEN", c.getString(c.getColumnIndex("token")));
	    			 	json.addProperty("GHOST", String.valueOf(ghost));
	    			 	encryptedString = Base64.encodeToString(EncryptionClass.encrypt(json.toString(),this), Base64.DEFAULT);
	    				 System.out.println(" encrpted " + encryptedString);
	    				 length = json.toString().length();
	    			 	 c.close();
	    			 	 db.close();
	    		 }
	    		 catch (Exception e ){
	    			  e.printStackTrace();
	    		 }
	    		 // Same dialog setup as logout; only the message differs.
	    		 pDialog.setMessage("Unlinking device...");
				 pDialog.setIndeterminate(false);
			     pDialog.setCancelable(false);
			    	pDialog.show();
			    	
			    	Map<String, List<String>> params = new HashMap<String,List<String>>();
	        		List<String> timeZoneHeader = new ArrayList<String>();
	        		 TimeZone tz = TimeZone.getDefault();
	        		String timeZone =  tz.getID();
	        		timeZoneHeader.add(timeZone);
	        		params.put("time-zone",timeZoneHeader);
	        		List<String> userAgentHeader = new ArrayList<String>();
	        		userAgentHeader.add(mSharedPreferences.getString("user-agent", ""));
	        		params.put("user-agent", userAgentHeader);
	        		
			    	Ion.with(this)
			    	.load(StaticVariables.url + "unlink")
					.basicAuthentication("API_USER", "API_PASSWORD")
			    	.addHeaders(params)
					.progressDialog(pDialog)
					.setBodyParameter( "_len", String.valueOf(length))
					.setBodyParameter("_fb",encryptedString)
					.setBodyParameter("_deviceid", phoneIME)
				
					.asString()
					.setCallback(new FutureCallback<String>() {
					   	 @Override
					   	 public void onCompleted(Exception e, String result) {
					   				try {
					   					pDialog.dismiss();
					   					System.out.println("This is the result "+ result);
					   					String decryptedResult = EncryptionClass.decrypt(result,Settings.this);
					   					System.out.println(decryptedResult);
					   					// 0x111 and 0x112 get identical handling. Both write
					   					// updateState("no", "yes"), the reverse of the pair
					   					// linkDevice writes, and both rebuild the list so the
					   					// device row reflects the new state.
					   					if  ( decryptedResult.contentEquals("0x111")){
					   						Toast.makeText(Settings.this, "Device unlinked successfully", Toast.LENGTH_LONG ).show();
					   						Database db =  new Database(Settings.this);
				   							db.open();
				   							db.updateState("no", "yes");
				   							// Local contact and device rows for this id are
				   							// deleted only when the user picked Delete Contact.
				   							if ( ghost ==0){
				   								// quotes in the id are doubled so it stays inside the SQL literal
				   								String query = "(device_id LIKE '"+String.valueOf(phoneIME).replace("'", "''") + "' "+"AND device_type  LIKE 'device') ";
				   								System.out.println(query);
				   								db.deleteRemovedContactAndDevices(query);
				   							}
				   							db.close();
				   							// Runs on the callback; the new adapter built from the
				   							// updated user row replaces the old rows.
				   							bindData();
					   						
					   					}
					   					else if ( decryptedResult.contentEquals("0x112")){
					   						Toast.makeText(Settings.this, "Device unlinked successfully", Toast.LENGTH_LONG ).show();
					   						Database db =  new Database(Settings.this);
					   						db.open();
				   							db.updateState("no", "yes");
				   							if ( ghost ==0){
				   								String query = "(device_id LIKE '"+String.valueOf(phoneIME).replace("'", "''") + "' "+"AND device_type  LIKE 'device') ";
				   								System.out.println(query);
				   								db.deleteRemovedContactAndDevices(query);
				   							
				   							}
				   							db.close();
				   							bindData();
					   						
					   					}
					   					else{
					   						
					   							// Any reply other than the two success codes leaves
					   							// the local state untouched.
					   							Toast.makeText(Settings.this, "Unable to unlike device", Toast.LENGTH_LONG ).show();
					   					}
					   				}
					   				catch ( Exception ex ){
					   					 ex.printStackTrace();
					   				}
					   				
					   				pDialog.dismiss();
					   			}
					   		});
			    	
	    	 }
	    	 else {
	    		 
	    		 Toast.makeText(this, "No internet Connection Please try again later",Toast.LENGTH_LONG).show();
	    	 }
	    	 
	     }
		@Override
		public boolean onOptionsItemSelected(MenuItem item) {   
			// Up goes to Main explicitly, the same as the back arrow and the back key.
			switch (item.getItemId()) {
	      	  	case android.R.id.home:      // Respond to the action bar's Up button 	
	      	  		startActivity(new Intent(this, Main.class));
	      	  		finish();
	      	  		break;
			}
			return super.onOptionsItemSelected(item);
		}
		
		
		/**
		 * Links this device to the stored account. Unlike the other two requests, the dialog is
		 * shown before the payload is built and is not passed to Ion, so only the callback
		 * dismisses it. The payload carries the email, the token and deviceName twice, under _dev
		 * and DEVICENAME.
		 */
		private void linkDevice (){
			final ConnectionDetector cd = new ConnectionDetector(this);
			if ( cd.isConnectingToInternet()){
	        	
				JsonObject json = new JsonObject();
				pDialog.setMessage("Linking device...");
				pDialog.setIndeterminate(false);
				pDialog.setCancelable(false);
				pDialog.show();
	        	 try{
	        		Database db =  new Database(this);
	        		db.open();
	        		Cursor c = db.getUser();
	        		c.moveToFirst();
	        		json.addProperty("_email", c.getString(c.getColumnIndex("email")));
	        		json.addProperty("_dev", deviceName);
	        		json.addProperty("DEVICENAME",deviceName);
	        		json.addProperty("TOKEN", c.getString(c.getColumnIndex("token")));
	        		encryptedString = Base64.encodeToString(EncryptionClass.encrypt(json.toString(),this), Base64.DEFAULT);
					 System.out.println(" encrpted " + encryptedString);
	        		 length = json.toString().length();
	        		c.close();
	        		db.close();
	        	 } 
	        	 catch ( Exception e ){
	        		 
	        		 e.printStackTrace();
	        	 }
	        	 
	        	 Map<String, List<String>> params = new HashMap<String,List<String>>();
	        		List<String> timeZoneHeader = new ArrayList<String>();
	        		 TimeZone tz = TimeZone.getDefault();
	        		String timeZone =  tz.getID();
	        		timeZoneHeader.add(timeZone);
	        		params.put("time-zone",timeZoneHeader);
	        		List<String> userAgentHeader = new ArrayList<String>();
	        		userAgentHeader.add(mSharedPreferences.getString("user-agent", ""));
	        		params.put("user-agent", userAgentHeader);
	        		
	        		Ion.with(this)
					.load(StaticVariables.url + "link")
					.basicAuthentication("API_USER", "API_PASSWORD")
					.addHeaders(params)
					.setBodyParameter( "_len", String.valueOf(length))
					.setBodyParameter("_fb",encryptedString)
					.setBodyParameter("_deviceid", phoneIME)
					.asString()
					.setCallback(new FutureCallback<String>() {
					    @Override
					    public void onCompleted(Exception e, String result) {
					    	
					    	try{
					    		pDialog.dismiss();
					    		System.out.println("This is the result "+ result);
			    					String decryptedResult = EncryptionClass.decrypt(result,Settings.this);
			    					 System.out.println(decryptedResult);
			    					 // Opened before the reply is checked and closed after all
			    					 // branches, so every outcome below may use db.
			    					 Database db = new Database(Settings.this);
			    					 	db.open();
					    			// 0x201 clears the local user and returns to Welcome. 0x108
					    			// writes updateState("yes", "no"), rebuilds the list and
					    			// broadcasts a syncDevice request, and 0x210 shows a failure
					    			// toast. Any other reply only closes the database and the dialog.
					    			if ( decryptedResult.contentEquals("0x201")){
					    				db.logout();
					    				 Intent it = new Intent(Settings.this,   Welcome.class);
					        			 it.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
										 startActivity(it);
										 finish();
					    			}else if ( decryptedResult.contentEquals("0x108"))
					    			{
					    				
					    				Toast.makeText(Settings.this, "Device linked successfully", Toast.LENGTH_LONG ).show();
					    				db.updateState("yes", "no");
					    				bindData();
					    				// Announces the new link with an app-wide broadcast on
					    				// this action whose type extra is syncDevice, so a
					    				// receiver for that action can react to it.
					    				Intent it = new Intent("com.privaria.privaria.broadcast");
										it.putExtra("type", "syncDevice");
										sendBroadcast(it);
					    			}
					    			else if ( decryptedResult.contentEquals("0x210")){
					    				
					    				Toast.makeText(Settings.this, "Unable to linke device", Toast.LENGTH_LONG ).show();
					    			}
					    			db.close();
					       }
					       catch ( Exception ex ){
					    	   
					    	   ex.printStackTrace();
					       }
					    	
					    	// Runs even when decryption or the database calls above threw.
					    	pDialog.dismiss();
					    	
					    	
					    }
					});
	        	 
			 }
			 else{
				 Toast.makeText(this, "No internet Connection Please try again later", Toast.LENGTH_LONG ).show();
			 }

		
	}
	
	
	
}
