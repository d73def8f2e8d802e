/*
 * Shows the guests a shared device has and lets the user cancel sharing. Opened from the owner's
 * side (from "device"), it lists guests and can remove one or all of them. Opened from the guest's
 * side (from "share"), it can only stop the user's own share. onCreate reads the intent extras and
 * the stored email and token, shows any guest list cached in SharedPreferences, then calls
 * getSharedDevices to fetch a fresh list. Each request encrypts a JSON body with EncryptionClass,
 * Base64-encodes it, and posts it through Ion with time-zone and user-agent headers. The reply is
 * decrypted and matched against fixed codes; details, email, token, encryptedString, length and
 * pDialog are shared by all three requests.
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
import android.database.DatabaseUtils;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.provider.Settings.Secure;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.telephony.TelephonyManager;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.JsonObject;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The intent must carry the extras "from", "DEVICEID" and "DEVICENAME"; "CONTACTS", "LASTUPDATED"
 * and "HOST" fill the header texts and the guest-side cancel.
 */
public class DeviceInfo extends ActionBarActivity {

	/**
	 * Loaded once in onCreate from the assets folder and reused by CustomAdaptor for every row.
	 */
	Typeface avBlack, avMedium, avLight;
	TextView tvInfoDeviceName, tvInfoDeviceContact, tvInfoLastUpdated,
			tvShareW, contatcts, tvDeviceName, tvNameDevice, tvLast,
			tvDeviceNot;

	ListView list;
	ProgressBar pbBar;
	/**
	 * Either "device" (the owner's view) or "share" (a guest's view); it decides list clicks, the
	 * menu title and what a successful cancel does. It is read with contentEquals, so a missing
	 * extra throws.
	 */
	String from;
	/**
	 * Static handle to the "MyPref" file, which holds the per-device guest cache and the
	 * "user-agent" header value.
	 */
	private static SharedPreferences mSharedPreferences;
	/**
	 * One dialog shared by both cancel requests; every request callback dismisses it, including
	 * the list fetch.
	 */
	ProgressDialog pDialog;
	TelephonyManager tm;
	/**
	 * Current guest rows; each adapter is built on this same list, so row positions from clicks
	 * index straight into it.
	 */
	ArrayList<GettersAndSetters> details;
	/**
	 * encryptedString and length are rewritten by each request builder just before its Ion call.
	 * host is only set when from is "share".
	 */
	String phoneIME, email = "", host, token = "", encryptedString, deviceName,
			device;
	/**
	 * Character count of the plain JSON text, not of the encrypted text; sent as "_len". For
	 * {"a":"b"} it is 9.
	 */
	int length;
	/**
	 * Set in onCreateOptionsMenu; its title later selects which cancel dialog appears.
	 */
	MenuItem cancelItem;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.device_info);

		avBlack = Typeface.createFromAsset(getAssets(),
				"Avenir LT 95 Black.ttf");
		avMedium = Typeface.createFromAsset(getAssets(),
				"Avenir LT 65 Medium.ttf");
		avLight = Typeface.createFromAsset(getAssets(),
				"Avenir LT 35 Light.ttf");

		// Actionbar
		ActionBar action = getSupportActionBar();
		action.setCustomView(R.layout.actionbar_title);
		action.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);

		action.setDisplayHomeAsUpEnabled(false);
		action.setDisplayUseLogoEnabled(false);
		// The custom action-bar layout must contain tvActiobarTitle, or this cast line throws.
		TextView title = ((TextView) action.getCustomView().findViewById(
				R.id.tvActiobarTitle));
		title.setText(getIntent().getStringExtra("DEVICENAME"));
		title.setTypeface(avMedium);

		RelativeLayout rlActionBack = ((RelativeLayout) action.getCustomView()
				.findViewById(R.id.rlActionBack));
		// The custom back area closes the screen, since the standard home-as-up arrow is turned
		// off above.
		rlActionBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		tvInfoDeviceName = (TextView) findViewById(R.id.tvInfoDeviceName);
		tvInfoDeviceContact = (TextView) findViewById(R.id.tvInfoDeviceContact);
		tvInfoLastUpdated = (TextView) findViewById(R.id.tvInfoLastUpdated);
		tvDeviceName = (TextView) findViewById(R.id.tvDeviceName);
		tvNameDevice = (TextView) findViewById(R.id.tvNameDevice);
		tvDeviceNot = (TextView) findViewById(R.id.tvDeviceNot);
		tvLast = (TextView) findViewById(R.id.tvLast);
		tvShareW = (TextView) findViewById(R.id.tvShareW);
		contatcts = (TextView) findViewById(R.id.contatcts);

		tvInfoDeviceName.setText(getIntent().getStringExtra("DEVICENAME"));
		tvInfoDeviceContact.setText(getIntent().getStringExtra("CONTACTS"));
		tvInfoLastUpdated.setText(getIntent().getStringExtra("LASTUPDATED"));

		tvInfoDeviceName.setTypeface(avLight);
		tvInfoDeviceContact.setTypeface(avLight);
		tvInfoLastUpdated.setTypeface(avLight);
		tvDeviceName.setTypeface(avLight);
		tvNameDevice.setTypeface(avMedium);
		contatcts.setTypeface(avMedium);
		tvLast.setTypeface(avMedium);
		tvShareW.setTypeface(avLight);
		tvDeviceNot.setTypeface(avMedium);

		// contentEquals on a null extra throws, so every caller must pass "from".
		from = getIntent().getStringExtra("from");

		// When opened from a share, remember the host of the shared device
		if (from.contentEquals("share")) {
			host = getIntent().getStringExtra("HOST");
		}

		list = (ListView) findViewById(R.id.lvDeviceInfoList);
		pbBar = (ProgressBar) findViewById(R.id.pbBar);

		mSharedPreferences = getApplicationContext().getSharedPreferences(
				"MyPref", MODE_PRIVATE);

		pDialog = new ProgressDialog(this);

		tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

		// getDeviceId can return null, for example on devices without telephony; ANDROID_ID is
		// used then. phoneIME is sent as "_deviceid" with every request.
		phoneIME = tm.getDeviceId();

		if (phoneIME == null) {
			phoneIME = Secure.getString(getContentResolver(),
					Secure.ANDROID_ID);
		}

		// getDefaultAdapter returns null when the device has no Bluetooth, and getName can also
		// return null; either way the model name is used.
		BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		deviceName = bluetoothAdapter != null ? bluetoothAdapter.getName() : null;

		if (deviceName == null) {
			deviceName = android.os.Build.MODEL;
		}

		device = android.os.Build.MODEL;

		// Only the owner's view reacts to row taps; a guest's view ignores them.
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					final int position, long id) {

				if (from.contentEquals("device")) {
					
					AlertDialog alert = new AlertDialog.Builder(DeviceInfo.this)
					.create();

			// position is final, so the cancel callback removes the same row that was tapped.
			alert.setTitle(details.get(position).name);
			alert.setMessage(details.get(position).device_name + "\n" + "What do you want to do");
			// The cancel choice sits on the negative button and the do-nothing choice on the
			// positive one.
			alert.setButton(DialogInterface.BUTTON_NEGATIVE, "Cancel Share", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					
					GettersAndSetters Detail = details.get(position);
					
					if (from.contentEquals("device")) {
						// Owner removing a guest: the guest's device_name goes in as the guest,
						// the user's email as the host, with isHost 1.
						cancelShared(Detail.device_name, email, 1, position);
					}
					
				}
			});
			
			alert.setButton(DialogInterface.BUTTON_POSITIVE, "Dismiss", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
				}
			});
			
			alert.show();
					
				}

			}
		});

		// Getting the email and token from the database
		try {
			Database db = new Database(this);
			db.open();
			Cursor c = db.getUser();
			// Reads the first user row only; an empty cursor makes getString throw, which lands in
			// the catch.
			c.moveToFirst();
			email = c.getString(c.getColumnIndex("email"));
			token = c.getString(c.getColumnIndex("token"));
			c.close();
			db.close();
		} catch (Exception e) {
			e.printStackTrace();
		}

		// Cache keys are DEVICEID plus a suffix. For DEVICEID "abc" the flag is "abcbool" and the
		// JSON text is "abcstring", both written by getSharedDevices.
		if (mSharedPreferences.getBoolean(
				getIntent().getStringExtra("DEVICEID") + "bool", false)) {
			pbBar.setVisibility(View.GONE);

			String savedGuests = mSharedPreferences.getString(getIntent()
					.getStringExtra("DEVICEID") + "string", "");

			try {

				// The cache holds the raw decrypted reply, so it parses in the same format as a
				// live response.
				JSONArray jsonArray = new JSONArray(savedGuests);

				details = new ArrayList<>();

				for (int i = 0; i < jsonArray.length(); i++) {
					JSONObject c = jsonArray.getJSONObject(i);
					GettersAndSetters Details = new GettersAndSetters();

					// The name is FIRSTNAME, a space, then LASTNAME. "Ann" and "Lee" give "Ann
					// Lee".
					String name = "";

					if (c.getString("FIRSTNAME") != null)
						name += c.getString("FIRSTNAME") + " ";

					if (c.getString("LASTNAME") != null)
						name += c.getString("LASTNAME");

					Details.setName(name);
					Details.setStatus(c.getString("STATUS"));
					Details.setDevice_name(c.getString("GUEST"));
					details.add(Details);
				}
				list.setAdapter(new CustomAdaptor(details, this));

			} catch (Exception e1) {
				e1.printStackTrace();
			}

		} else {
			// With no cache, the spinner stays visible until the fetch callback hides it.
			pbBar.setVisibility(View.VISIBLE);
		}

		// The list is always refreshed from the server, even when a cached list is already shown.
		getSharedDevices();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		switch (item.getItemId()) {

		case android.R.id.home:
			finish();
			break;

		case R.id.action_cancel:

			
			// The title comes from onCreateOptionsMenu, so it reflects from: the owner's view
			// cancels all guests, and a guest's view cancels its own share.
			if (cancelItem.getTitle().toString().contentEquals("Cancel All Sharing")) {
				AlertDialog alert = new AlertDialog.Builder(DeviceInfo.this)
				.create();

				alert.setMessage("Are you sure you want to cancel all sharing");
				// Here "Yes" is the negative button and "No" the positive one; only the labels tie
				// them to the action.
				alert.setButton(DialogInterface.BUTTON_NEGATIVE, "Yes", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					cancelAllShared();
				}
			});
			
			alert.setButton(DialogInterface.BUTTON_POSITIVE, "No", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
			}
		});

		alert.show();
			}else{
				
				AlertDialog alert = new AlertDialog.Builder(DeviceInfo.this)
				.create();

				alert.setMessage("Are you sure you want to cancel sharing");
				alert.setButton(DialogInterface.BUTTON_NEGATIVE, "Yes", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					// Guest leaving a share: the user's email is the guest and the stored host is
					// the host, with isHost 0. Position -1 marks that no list row is involved.
					cancelShared(email, host, 0, -1);
				}
			});
			
			alert.setButton(DialogInterface.BUTTON_POSITIVE, "No", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
			}
		});

		alert.show();
				
			}

			break;
		default:
			break;
		}

		// Every item, handled or not, still goes on to the superclass.
		return super.onOptionsItemSelected(item);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.share_menu, menu);
		// The cancel item's title is later compared by exact text in onOptionsItemSelected, so
		// both strings must stay in step.
		cancelItem = menu.findItem(R.id.action_cancel);
		
		if (from.contentEquals("device")) {
			cancelItem.setTitle("Cancel All Sharing");
		} else {
			cancelItem.setTitle("Cancel Sharing");
		}
		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * Posts to the "info" endpoint for this DEVICEID. On a list reply, it rebuilds details and the
	 * adapter, and caches the raw reply when it has rows. With no connection, it only shows a
	 * toast.
	 */
	private void getSharedDevices() {

		ConnectionDetector cd = new ConnectionDetector(this);

		if (cd.isConnectingToInternet()) {
			try {

				JsonObject json = new JsonObject();
				json.addProperty("_email", email);
				json.addProperty("TOKEN", token);
				json.addProperty("_src", "ANDROIDPHONE");
				json.addProperty("SHAREDDEVICEID",
						getIntent().getStringExtra("DEVICEID"));

				// The JSON is encrypted first and then Base64-encoded with DEFAULT flags. The
				// server gets this text as "_fb".
				encryptedString = Base64
						.encodeToString(EncryptionClass.encrypt(
								json.toString(), this), Base64.DEFAULT);

				length = json.toString().length();

			} catch (Exception e) {
				e.printStackTrace();
			}

			// Ion takes each header as a name mapped to a list of values. The time zone is the
			// device's ID, for example "Europe/London", and the user agent is the stored value, or
			// "" if none is stored.
			Map<String, List<String>> params;
			params = new HashMap<>();
			List<String> timeZoneHeader = new ArrayList<>();

			TimeZone tz = TimeZone.getDefault();

			String timeZone = tz.getID();

			timeZoneHeader.add(timeZone);

			params.put("time-zone", timeZoneHeader);

			List<String> userAgentHeader = new ArrayList<>();
			
			userAgentHeader.add(mSharedPreferences.getString("user-agent", ""));

			params.put("user-agent", userAgentHeader);

			Ion.with(this)
					.load(StaticVariables.url + "info")
					.basicAuthentication("API_USER_PLACEHOLDER", "API_PASSWORD_PLACEHOLDER")
					.addHeaders(params)
					.setBodyParameter("_len", String.valueOf(length))
					.setBodyParameter("_fb", encryptedString)
					.setBodyParameter("_deviceid", phoneIME).asString()
					.setCallback(new FutureCallback<String>() {
						@Override
						public void onCompleted(Exception e, String result) {

							try {

								// The spinner is hidden first, so it disappears even if decrypting
								// or parsing fails below.
								pbBar.setVisibility(View.GONE);

								String decryptedResult;

								System.out.println("This is the result " + result);

								decryptedResult = EncryptionClass.decrypt(result,
										DeviceInfo.this);

								System.out.println(decryptedResult);

								Database db = new Database(DeviceInfo.this);

								db.open();

								// The reply "0x201" logs the stored user out and opens Welcome in
								// place of this screen.
								if (decryptedResult.contentEquals("0x201")) {
									db.logout();
									startActivity(new Intent(DeviceInfo.this,
											Welcome.class));
									System.out
											.println("2015,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,");
									finish();
								} else {
									JSONArray jsonArray = new JSONArray(
											decryptedResult);

									details = new ArrayList<>();

									for (int i = 0; i < jsonArray.length(); i++) {
										JSONObject c = jsonArray.getJSONObject(i);
										GettersAndSetters Details = new GettersAndSetters();

										String name = "";

										if (c.getString("FIRSTNAME") != null)
											name += c.getString("FIRSTNAME") + " ";

										if (c.getString("LASTNAME") != null)
											name += c.getString("LASTNAME");

										Details.setName(name);
										Details.setStatus(c.getString("STATUS"));
										Details.setDevice_name(c.getString("GUEST"));
										details.add(Details);
									}
									list.setAdapter(new CustomAdaptor(details,
											DeviceInfo.this));

									// Only a non-empty list is cached; an empty one shows the "no
									// devices" text instead.
									if (details.size() > 0) {
										tvDeviceNot.setVisibility(View.GONE);

										SharedPreferences.Editor editor = mSharedPreferences
												.edit();
										editor.putBoolean(getIntent()
												.getStringExtra("DEVICEID")
												+ "bool", true);
										editor.putString(getIntent()
												.getStringExtra("DEVICEID")
												+ "string", decryptedResult);
										// commit writes synchronously, so the cache is already on
										// disk for the next onCreate.
										editor.commit();
									} else {
										tvDeviceNot.setVisibility(View.VISIBLE);
									}

								}

								db.close();

							} catch (Exception ex) {
								ex.printStackTrace();
								Toast.makeText(DeviceInfo.this, "Unable to load the sharing list", Toast.LENGTH_LONG).show();
							}

							pDialog.dismiss();
						}
					});

		} else {
			Toast.makeText(this,
					"No internet Connection Please try again later",
					Toast.LENGTH_LONG).show();
		}
	}

	// isHost is 1 when the device owner removes a guest,
	// 0 when a guest stops a share from the host
	private void cancelShared(String guest, String host, int isHost,
			final int position) {

		// Posts to the "cancel" endpoint with the guest, host and isHost trio described above. The
		// blocking dialog stays up until the reply arrives.
		ConnectionDetector cd = new ConnectionDetector(this);

		if (cd.isConnectingToInternet()) {
			try {

				JsonObject json = new JsonObject();
				json.addProperty("_src", "ANDROIDPHONE");
				json.addProperty("_email", email);
				json.addProperty("TOKEN", token);
				json.addProperty("GUEST", guest);
				json.addProperty("HOST", host);
				json.addProperty("SHAREDDEVICEID",
						getIntent().getStringExtra("DEVICEID"));
				json.addProperty("ISHOST", String.valueOf(isHost));

				encryptedString = Base64
						.encodeToString(EncryptionClass.encrypt(
								json.toString(), this), Base64.DEFAULT);

				length = json.toString().length();

			} catch (Exception e) {
				e.printStackTrace();
			}

			pDialog.setMessage("Cancelling sharing...");
			pDialog.setIndeterminate(false);
			pDialog.setCancelable(false);
			pDialog.show();

			Map<String, List<String>> params;
			params = new HashMap<>();
			List<String> timeZoneHeader = new ArrayList<>();

			TimeZone tz = TimeZone.getDefault();

			String timeZone = tz.getID();

			timeZoneHeader.add(timeZone);

			params.put("time-zone", timeZoneHeader);

			List<String> userAgentHeader = new ArrayList<>();
			
			userAgentHeader.add(mSharedPreferences.getString("user-agent", ""));

			params.put("user-agent", userAgentHeader);

			Ion.with(this)
					.load(StaticVariables.url + "cancel")
					.basicAuthentication("API_USER_PLACEHOLDER", "API_PASSWORD_PLACEHOLDER")
					.addHeaders(params)
					.setBodyParameter("_len", String.valueOf(length))
					.setBodyParameter("_fb", encryptedString)
					.setBodyParameter("_deviceid", phoneIME).asString()
					.setCallback(new FutureCallback<String>() {
						@Override
						public void onCompleted(Exception e, String result) {

							try {

								// The dialog is dismissed before anything else, so it closes even
								// when the reply fails to decrypt.
								pDialog.dismiss();

								String decryptedResult;

								System.out.println("This is the result " + result);

								decryptedResult = EncryptionClass.decrypt(result,
										DeviceInfo.this);

								System.out.println(decryptedResult);

								Database db = new Database(DeviceInfo.this);

								db.open();

								if (decryptedResult.contentEquals("0x201")) {
									db.logout();
									db.close();
									Intent intent = new Intent(DeviceInfo.this,
											Welcome.class);
									// CLEAR_TOP sends the user back to Welcome; if Welcome is
									// already in the back stack, the activities above it are
									// removed.
									intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
									startActivity(intent);
									finish();
								} else if (decryptedResult.contentEquals("0x117")) {
									Toast.makeText(DeviceInfo.this,
											"Sharing cancelled", Toast.LENGTH_LONG)
											.show();
									if (from.contentEquals("device")) {
										// The removed row is the one captured in the tap handler;
										// the fresh adapter redraws the shortened list.
										details.remove(position);

										db.close();
										
										list.setAdapter(new CustomAdaptor(details,
												DeviceInfo.this));
									} else {
										// sqlEscapeString wraps the id in quotes and doubles any
										// quote inside it, so the id stays one string literal in
										// the LIKE clause. Only rows of type 'share' for this
										// device are removed.
										db.deleteRemovedContactAndDevices("device_id LIKE "
												+ DatabaseUtils.sqlEscapeString(getIntent().getStringExtra(
														"DEVICEID"))
												+ " AND device_type LIKE 'share'");
										
										db.close();

										Intent intent = new Intent();
										// RESULT_OK tells the calling screen that the shared
										// device was dropped locally.
										setResult(RESULT_OK, intent);
										finish();
									}

								} else {
									// Any other reply just closes the database and shows nothing
									// to the user.
									db.close();
								}

							} catch (Exception ex) {
								ex.printStackTrace();
							}

						}
					});

		} else {
			Toast.makeText(this,
					"No internet Connection Please try again later",
					Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Posts to the "cancelall" endpoint with only the device id and credentials. On "0x117" it
	 * empties the list and resets this device's cache.
	 */
	private void cancelAllShared() {

		ConnectionDetector cd = new ConnectionDetector(this);

		if (cd.isConnectingToInternet()) {
			try {

				JsonObject json = new JsonObject();
				json.addProperty("_src", "ANDROIDPHONE");
				json.addProperty("_email", email);
				json.addProperty("TOKEN", token);
				json.addProperty("SHAREDDEVICEID",
						getIntent().getStringExtra("DEVICEID"));

				encryptedString = Base64
						.encodeToString(EncryptionClass.encrypt(
								json.toString(), this), Base64.DEFAULT);

				length = json.toString().length();

			} catch (Exception e) {
				e.printStackTrace();
			}

			pDialog.setMessage("Cancelling All Sharing...");
			pDialog.setIndeterminate(false);
			pDialog.setCancelable(false);
			pDialog.show();

			Map<String, List<String>> params;
			params = new HashMap<>();
			List<String> timeZoneHeader = new ArrayList<>();

			TimeZone tz = TimeZone.getDefault();

			String timeZone = tz.getID();

			timeZoneHeader.add(timeZone);

			params.put("time-zone", timeZoneHeader);

			List<String> userAgentHeader = new ArrayList<>();
			
			userAgentHeader.add(mSharedPreferences.getString("user-agent", ""));

			params.put("user-agent", userAgentHeader);

			Ion.with(this)
					.load(StaticVariables.url + "cancelall")
					.basicAuthentication("API_USER_PLACEHOLDER", "API_PASSWORD_PLACEHOLDER")
					.addHeaders(params)
					.setBodyParameter("_len", String.valueOf(length))
					.setBodyParameter("_fb", encryptedString)
					.setBodyParameter("_deviceid", phoneIME).asString()
					.setCallback(new FutureCallback<String>() {
						@Override
						public void onCompleted(Exception e, String result) {

							try {

								pDialog.dismiss();

								String decryptedResult;

								System.out.println("This is the result " + result);

								decryptedResult = EncryptionClass.decrypt(result,
										DeviceInfo.this);

								System.out.println(decryptedResult);

								Database db = new Database(DeviceInfo.this);

								db.open();

								if (decryptedResult.contentEquals("0x201")) {
									db.logout();
									Intent intent = new Intent(DeviceInfo.this,
											Welcome.class);
									intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
									startActivity(intent);
									finish();
								} else if (decryptedResult.contentEquals("0x117")) {
									Toast.makeText(DeviceInfo.this,
											"All Sharing Cancelled",
											Toast.LENGTH_LONG).show();

									// details is cleared in place, and a new adapter is built on
									// the now-empty list.
									details.clear();
									SharedPreferences.Editor editor = mSharedPreferences
											.edit();
									// Resetting the flag to false and the JSON to "" makes the
									// next onCreate show the spinner instead of the old guests.
									editor.putBoolean(getIntent().getStringExtra(
											"DEVICEID")
											+ "bool", false);
									editor.putString(getIntent().getStringExtra(
											"DEVICEID")
											+ "string", "");
									editor.commit();

									list.setAdapter(new CustomAdaptor(details,
											DeviceInfo.this));

									tvDeviceNot.setVisibility(View.VISIBLE);

								}

								db.close();

							} catch (Exception ex) {
								ex.printStackTrace();
							}
						}
					});

		} else {
			Toast.makeText(this,
					"No internet Connection Please try again later",
					Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Adapter over a list of GettersAndSetters. Each row shows the name, the guest's device_name
	 * and a status label.
	 */
	private class CustomAdaptor extends BaseAdapter {
		private ArrayList<GettersAndSetters> _data;
		Context _c;

		public CustomAdaptor(ArrayList<GettersAndSetters> data, Context c) {
			_data = data;
			_c = c;
		}

		public int getCount() {
			return _data.size();
		}

		public Object getItem(int position) {
			return position;
		}

		public long getItemId(int position) {
			return position;
		}

		/**
		 * Reuses convertView when given and inflates device_info_row only when there is none, so
		 * every field set below must be set on each call.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = convertView;
			if (v == null) {
				LayoutInflater vi = (LayoutInflater) _c
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = vi.inflate(R.layout.device_info_row, null);
			}

			GettersAndSetters gt = _data.get(position);
			TextView name = (TextView) v.findViewById(R.id.tvRequestRowName);
			TextView email = (TextView) v
					.findViewById(R.id.tvRequestRowDevice);
			TextView status = (TextView) v
					.findViewById(R.id.tvDeviceInforowStatus);

			name.setTypeface(avMedium);
			email.setTypeface(avLight);
			status.setTypeface(avLight);

			// A status of "1" shows green "Accepted"; any other value shows grey "Pending".
			if (gt.status.contentEquals("1")) {
				status.setText("Accepted");
				status.setTextColor(Color.GREEN);
			} else {
				status.setText("Pending");
				status.setTextColor(Color.GRAY); // the row may have shown an accepted share
			}

			// An empty name leaves the name view as it already is and does not change its
			// visibility.
			if (!gt.name.contentEquals("")) {
				name.setText(gt.name);
				name.setVisibility(View.VISIBLE);
			}
			email.setText(gt.device_name);

			return v;
		}
	}
}
