/*
 * A tab row swaps a new Devices, Share or Search fragment into flTabs, and messages from the
 * fragments arrive as DISPLAY_MESSAGE_ACTION broadcasts whose "text" extra picks the action. Its
 * static helpers are shared with Loading and SearchContact. userJson adds the signed-in user's
 * fields, post encrypts and sends a request, refreshDevices brings the stored devices up to date,
 * and logout ends the session. Every reply is decrypted, and "0x201" leads to logout.
 */
package com.privaria.privaria;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings.Secure;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBarActivity;
import android.telephony.TelephonyManager;
import android.util.Base64;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.future.ResponseFuture;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The signed-in screen: a tab row over the Devices, Share and Search fragments, the search box
 * that Search listens to, and the receiver for the messages the fragments send.
 */
public class Main extends ActionBarActivity implements View.OnClickListener {
	/**
	 * Static, so it always holds the search box of the most recently created Main.
	 */
	public static EditText etSearch;
	TextView tvTabDevices, tvTabShared, tvTabSearch;
	ProgressBar pbMain;
	Typeface avMedium, avLight;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		avMedium = Typeface.createFromAsset(getAssets(), "Avenir LT 65 Medium.ttf");
		avLight = Typeface.createFromAsset(getAssets(), "Avenir LT 35 Light.ttf");
		tvTabDevices = (TextView) findViewById(R.id.tvTabDevices);
		tvTabShared = (TextView) findViewById(R.id.tvTabShared);
		tvTabSearch = (TextView) findViewById(R.id.tvTabSearch);
		pbMain = (ProgressBar) findViewById(R.id.pbMain);
		etSearch = (EditText) findViewById(R.id.etSearch);
		etSearch.setTypeface(avLight);
		for (TextView tab : new TextView[] { tvTabDevices, tvTabShared, tvTabSearch }) {
			tab.setTypeface(avMedium);
			tab.setOnClickListener(this);
		}
		// Registered here and unregistered in onDestroy; the two calls must stay paired.
		registerReceiver(mHandleMessageReceiver, new IntentFilter(
				StaticVariables.DISPLAY_MESSAGE_ACTION));
		startService(new Intent(this, MyService.class));
		// This is the same "gcm" broadcast that GCMIntentService sends after registering.
		Intent it = new Intent("com.privaria.privaria.broadcast");
		it.putExtra("type", "gcm");
		sendBroadcast(it);
		// Calling the handler directly opens the Devices tab on start.
		onClick(tvTabDevices);
	}

	@Override
	public void onClick(View v) {
		// Any view other than the Shared or Search tab opens Devices, so a new fragment instance
		// is created on every tap.
		Fragment tab = v == tvTabShared ? new Share() : v == tvTabSearch ? new Search() : new Devices();
		tvTabDevices.setSelected(v == tvTabDevices);
		tvTabShared.setSelected(v == tvTabShared);
		tvTabSearch.setSelected(v == tvTabSearch);
		// The search box is shown only on the Search tab.
		etSearch.setVisibility(v == tvTabSearch ? View.VISIBLE : View.GONE);
		getSupportFragmentManager().beginTransaction().replace(R.id.flTabs, tab).commit();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.main, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.action_settings:
			// Settings goes back by starting Main again
			startActivity(new Intent(this, Settings.class));
			// This Main is finished because Settings starts a fresh one.
			finish();
			break;
		case R.id.action_request:
			startActivity(new Intent(this, Request.class));
			break;
		case R.id.action_refresh:
			// The progress bar stays visible until fire hides it. Share gets the "share" message,
			// and Devices is refreshed by the devices request.
			pbMain.setVisibility(View.VISIBLE);
			Intent it = new Intent(StaticVariables.DISPLAY_MESSAGE_ACTION);
			it.putExtra("text", "share");
			sendBroadcast(it);
			refreshDevices(this, deviceList(this), fire);
			break;
		}
		// The menu click is passed on to super in every case.
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onDestroy() {
		// The "destroy" broadcast goes out before the receiver is unregistered.
		Intent it = new Intent("com.privaria.privaria.broadcast");
		it.putExtra("type", "destroy");
		sendBroadcast(it);
		unregisterReceiver(mHandleMessageReceiver);
		super.onDestroy();
	}

	/** After a devices refresh: Devices lists them again. */
	private final Runnable fire = new Runnable() {
		public void run() {
			// Hides the bar, then sends the "fire" message.
			pbMain.setVisibility(View.GONE);
			Intent it = new Intent(StaticVariables.DISPLAY_MESSAGE_ACTION);
			it.putExtra("text", "fire");
			sendBroadcast(it);
		}
	};

	private final BroadcastReceiver mHandleMessageReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Each intent sent to this action must carry a "text" extra; contentEquals is called
			// on it directly.
			String text = intent.getStringExtra("text");
			if (text.contentEquals("link")) {
				linkDevice();
			} else if (text.contentEquals("sync contact")) {
				Intent it = new Intent("com.privaria.privaria.broadcast");
				it.putExtra("type", "syncDevice");
				sendBroadcast(it);
			} else if (text.contentEquals("refreshDevices")) {
				// The device list comes from the sender's "jsonArray" extra, not from deviceList.
				refreshDevices(Main.this, intent.getStringExtra("jsonArray"), fire);
			} else if (text.contentEquals("hide")) {
				pbMain.setVisibility(View.GONE);
			}
		}
	};

	private void linkFinish(String suc) {
		// "suc" is "1" after a successful link and "0" for every failure path.
		Intent it = new Intent(StaticVariables.DISPLAY_MESSAGE_ACTION);
		it.putExtra("text", "linkfinish");
		it.putExtra("suc", suc);
		sendBroadcast(it);
	}

	/** Links this device to the account, as Settings does, and tells Devices how it went. */
	private void linkDevice() {
		// Offline, Devices is told "0" at once and no request is sent.
		if (!new ConnectionDetector(this).isConnectingToInternet()) {
			Toast.makeText(this, "No internet Connection Please try again later", Toast.LENGTH_LONG).show();
			linkFinish("0");
			return;
		}
		String deviceName = null;
		// The Bluetooth adapter's name is used when there is one; with no adapter or a null name,
		// Build.MODEL is used.
		BluetoothAdapter myDevice = BluetoothAdapter.getDefaultAdapter();
		if (myDevice != null)
			deviceName = myDevice.getName();
		if (deviceName == null)
			deviceName = Build.MODEL;
		JsonObject json = userJson(this);
		// The same name is sent under both _dev and DEVICENAME.
		json.addProperty("_dev", deviceName);
		json.addProperty("DEVICENAME", deviceName);
		post(this, "link", json).setCallback(new FutureCallback<String>() {
			@Override
			public void onCompleted(Exception e, String result) {
				try {
					String decryptedResult = EncryptionClass.decrypt(result, Main.this);
					// After "0x201" only logout happens; linkFinish is not called.
					if (decryptedResult.contentEquals("0x201")) {
						logout(Main.this);
						return;
					}
					if (decryptedResult.contentEquals("0x108")) {
						Toast.makeText(Main.this, "Device linked successfully", Toast.LENGTH_LONG).show();
						Database db = new Database(Main.this);
						db.open();
						db.updateState("yes", "no");
						db.close();
						linkFinish("1");
					} else {
						Toast.makeText(Main.this, "Unable to link device", Toast.LENGTH_LONG).show();
						linkFinish("0");
					}
				} catch (Exception ex) {
					ex.printStackTrace();
					// Any exception while decrypting or handling the reply is reported as a failed
					// link.
					linkFinish("0");
				}
			}
		});
	}

	/** Device ids with their LASTUPDATED, as the refreshdevices request sends them. */
	static String deviceList(Context context) {
		// Builds one single-key object per stored device, for example [{"abc":"t1"}] for device
		// abc last updated t1. After an error it returns what was built, down to "[]".
		JsonArray jj = new JsonArray();
		try {
			Database db = new Database(context);
			db.open();
			Cursor c = db.getAllDevices("device");
			// The isAfterLast loop condition keeps an empty cursor from being read.
			c.moveToFirst();
			while (!c.isAfterLast()) {
				JSONObject device = new JSONObject(c.getString(c.getColumnIndex("json")));
				JsonObject obj = new JsonObject();
				obj.addProperty(device.getString("DEVICEID"), device.getString("LASTUPDATED"));
				jj.add(obj);
				c.moveToNext();
			}
			c.close();
			db.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return jj.toString();
	}

	/**
	 * Asks the server for the account's devices that are new or changed since jsonArray, stores
	 * them and has MyReceiver rebuild their contacts, drops the devices the account no longer
	 * has, then runs done.
	 */
	static void refreshDevices(final Activity activity, String jsonArray, final Runnable done) {
		// Offline, done runs at once, so Loading still moves on to Main and the refresh menu still
		// hides its bar.
		if (!new ConnectionDetector(activity).isConnectingToInternet()) {
			done.run();
			return;
		}
		JsonObject json = userJson(activity);
		// The list goes as its string form inside one property, not as a nested array.
		json.addProperty(StaticVariables.DEVICELIST, jsonArray);
		post(activity, "refreshdevices", json).setCallback(new FutureCallback<String>() {
			@Override
			public void onCompleted(Exception e, String result) {
				try {
					String decryptedResult = EncryptionClass.decrypt(result, activity);
					if (decryptedResult.contentEquals("0x201")) {
						logout(activity);
						return;
					}
					JSONObject reply = new JSONObject(decryptedResult);
					JSONArray devices = reply.getJSONArray(StaticVariables.DEVICES);
					Database db = new Database(activity);
					db.open();
					for (int i = 0; i < devices.length(); i++) {
						JSONObject c = devices.getJSONObject(i);
						String contacts = c.getString("CONTACTS").trim();
						// The contacts broadcast goes out only when insertIntoDevices returns true
						// for that device.
						if (db.insertIntoDevices(c.getString("DEVICEID"), c.toString(), "device")) {
							Intent it = new Intent("com.privaria.privaria.broadcast");
							it.putExtra("type", "device");
							it.putExtra("json", contacts);
							it.putExtra("device_id", c.getString("DEVICEID"));
							it.putExtra("device_type", "device");
							activity.sendBroadcast(it);
						}
					}
					JSONArray deviceIDs = reply.getJSONArray(StaticVariables.DEVICEIDS);
					// An empty DEVICEIDS list deletes every device of type "device". For ids
					// ["a","b"] the selection is "device_type LIKE ? AND device_id NOT LIKE ? AND
					// device_id NOT LIKE ?" with arguments {"device","a","b"}.
					if (deviceIDs.length() == 0) {
						db.deleteAllDevicesAndContact("device");
					} else {
						String buildToRemove = "device_type LIKE ?";
						String[] ids = new String[deviceIDs.length() + 1];
						ids[0] = "device";
						for (int i = 0; i < deviceIDs.length(); i++) {
							buildToRemove += " AND device_id NOT LIKE ?";
							ids[i + 1] = deviceIDs.getString(i);
						}
						db.deleteRemovedContactAndDevices(buildToRemove, ids);
					}
					db.close();
				} catch (Exception ex) {
					ex.printStackTrace();
				}
				// done runs after success and after errors, but not after the "0x201" logout,
				// which returns first.
				done.run();
			}
		});
	}

	/** Ends the session on this phone after a 0x201 reply and goes back to Welcome. */
	static void logout(Activity activity) {
		// Clears the stored session and returns to Welcome with CLEAR_TOP; the calling activity is
		// finished.
		Database db = new Database(activity);
		db.open();
		db.logout();
		db.close();
		Intent it = new Intent(activity, Welcome.class);
		it.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		activity.startActivity(it);
		activity.finish();
	}

	/** The _src, _email and TOKEN every signed-in request carries. */
	static JsonObject userJson(Context context) {
		JsonObject json = new JsonObject();
		json.addProperty("_src", "ANDROIDPHONE");
		Database db = new Database(context);
		db.open();
		Cursor c = db.getUser();
		// With no stored user, only _src is sent.
		if (c.moveToFirst()) {
			json.addProperty("_email", c.getString(c.getColumnIndex("email")));
			json.addProperty("TOKEN", c.getString(c.getColumnIndex("token")));
		}
		c.close();
		db.close();
		return json;
	}

	static String deviceId(Context context) {
		TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		// The telephony device id is used when there is one, and ANDROID_ID otherwise.
		String phoneIME = tm.getDeviceId();
		if (phoneIME == null)
			phoneIME = Secure.getString(context.getContentResolver(), Secure.ANDROID_ID);
		return phoneIME;
	}

	/** Posts json, encrypted with the session key, to the backend's name endpoint. */
	static ResponseFuture<String> post(Context context, String name, JsonObject json) {
		// If encryption fails, _fb is sent as "" and the request still goes out.
		String encryptedString = "";
		try {
			encryptedString = Base64.encodeToString(EncryptionClass.encrypt(json.toString(), context), Base64.DEFAULT);
		} catch (Exception e) {
			e.printStackTrace();
		}
		SharedPreferences mSharedPreferences = context.getApplicationContext().getSharedPreferences("MyPref", Context.MODE_PRIVATE);
		Map<String, List<String>> params = new HashMap<String, List<String>>();
		List<String> timeZoneHeader = new ArrayList<String>();
		// The device's time zone id and the stored user-agent, "" when unset, are sent as headers.
		timeZoneHeader.add(TimeZone.getDefault().getID());
		params.put("time-zone", timeZoneHeader);
		List<String> userAgentHeader = new ArrayList<String>();
		userAgentHeader.add(mSharedPreferences.getString("user-agent", ""));
		params.put("user-agent", userAgentHeader);
		// _len is the length of the plain JSON, not of the encrypted body; {"_src":"ANDROIDPHONE"}
		// gives 23. Callers get the reply text and decrypt it themselves.
		return Ion.with(context).load(StaticVariables.url + name)
				.basicAuthentication("API_USER", "API_PASSWORD")
				.addHeaders(params)
				.setBodyParameter("_len", String.valueOf(json.toString().length()))
				.setBodyParameter("_fb", encryptedString)
				.setBodyParameter("_deviceid", deviceId(context))
				.asString();
	}
}
