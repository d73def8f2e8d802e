/*
 * Handles the app's own broadcast action and picks the work to do from the "type" extra. "device"
 * stores one device's JSON in the database on a background task. "destroy" resets per-device
 * preference keys. "add_contact" saves a contact, and "gcm" sends the push registration id to the
 * server when it differs from the saved one. "syncDevice" builds an encrypted contact payload,
 * posts it to the sync endpoint and, on the accepted reply, stores this phone as a device and
 * broadcasts "device" back to this receiver. onReceive sets the shared context and preferences
 * fields, which the later methods and tasks read, so it must run first.
 */
package com.privaria.privaria;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.Base64;

import com.google.android.gcm.GCMRegistrar;
import com.google.gson.JsonObject;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

public class MyReceiver extends BroadcastReceiver {
	/**
	 * Context from the most recent onReceive; syncDevice and every inner task read it, so they
	 * rely on onReceive having set it.
	 */
	Context cont;
	/**
	 * Shared database used directly by insertDeviceContacts and updateSearchText, which neither
	 * open nor close it; it must already be open when those tasks run.
	 */
	static Database db;
	/**
	 * Reassigned on every handled broadcast; sendGcm and syncDevice read "user-agent" from it, so
	 * in this process an onReceive must have run before them.
	 */
	private static SharedPreferences mSharedPreferences;
	@Override
	public void onReceive(Context context, Intent intent) {
		// Only this action is handled; a broadcast with any other action does nothing.
		if (intent.getAction().contentEquals(
				"com.privaria.privaria.broadcast")) {
			mSharedPreferences = context.getApplicationContext()
					.getSharedPreferences("MyPref", Context.MODE_PRIVATE);
			cont =context;
			// Selects one branch; a type matching none of the branches does nothing.
			String type = intent.getStringExtra("type");
			if (type.contentEquals("device")) {
				String device_id = intent.getStringExtra("device_id");
				String device_type = intent.getStringExtra("device_type");
				String jsonString = intent.getStringExtra("json");
				// Argument order device_id, device_type, json matches the indexes 0, 1, 2 that
				// insertBulk reads.
				new insertBulk().execute(new String[] { device_id,
						device_type, jsonString });
			}else if(type.contentEquals("destroy")){
				// For each stored device, sets DEVICEID+"bool" to false and DEVICEID+"string" to
				// empty; for DEVICEID "abc" the keys are "abcbool" and "abcstring". Any exception,
				// such as bad JSON or a missing DEVICEID in a row, ends the loop silently and
				// leaves later devices unchanged.
				try {
					Database db = new Database(context);
					db.open();
					Cursor c = db.getAllDevicesInDb();
					c.moveToFirst();
					SharedPreferences mSharedPreferences = context
							.getApplicationContext().getSharedPreferences(
									"MyPref", Context.MODE_PRIVATE);
					while (!c.isAfterLast()) {
						JSONObject jsdev = new JSONObject(c.getString(c
								.getColumnIndex("json")));
						SharedPreferences.Editor ed = mSharedPreferences
								.edit();
						ed.putBoolean(jsdev.getString("DEVICEID")
								+ "bool", false);
						ed.putString(jsdev.getString("DEVICEID")
								+ "string", "");
						// Committed per row, so devices handled before a failure keep their reset
						// values.
						ed.commit();
						c.moveToNext();
					}
					c.close();
					db.close();
				} catch (Exception e) {
				}
			} else if (type.contentEquals("add_contact")) {
				String jsonString = intent.getStringExtra("json");
				ContactClass contacts = new ContactClass(context);
				contacts.saveContact(jsonString);
			} else if(type.contentEquals("gcm")){
				// GCMSAVED holds the last push id that sendGcm stored from a server reply, or
				// empty if none was stored.
				String gcmReceived = context
						.getApplicationContext().getSharedPreferences(
				"MyPref", Context.MODE_PRIVATE).getString("GCMSAVED", "");
				doReg(context, gcmReceived);
			}else if(type.contentEquals("syncDevice")){
				// Set before the task starts; syncDevice clears it in its reply callback or in its
				// offline branch.
				StaticVariables.syncing =true;
				 new SyncDevice().execute(new String[]{});
			}
		}
	}
	
	/**
	 * If GCM has no registration id yet, it only asks GCM to register and sends nothing; the id is
	 * sent on a later "gcm" broadcast. Otherwise it sends when nothing is saved or the saved id
	 * differs. Both branches of isRegisteredOnServer apply the same test, so the outcome does not
	 * depend on it.
	 */
	private void doReg(Context context, String savedString) {
		// regid - Used to send gcm to server 		
		GCMRegistrar.checkDevice(context);
		GCMRegistrar.checkManifest(context);
		String regId = GCMRegistrar.getRegistrationId(context);
		if (regId.equals("")) {
			// register device
			GCMRegistrar.register(context, "YOUR_GCM_SENDER_ID");
		} else {
			System.out.println("*******Cloud messaging registration id " + regId);
			if (GCMRegistrar.isRegisteredOnServer(context)) {
				if (savedString.contentEquals("")
						|| (!savedString.contentEquals(regId))) {
					sendGcm(context, regId);
				}				
			} else {	
				System.out.println("************** not registered");
				if (savedString.contentEquals("")
						|| (!savedString.contentEquals(regId))) {
					sendGcm(context, regId);
				}
			}
		}
	}	
	/**
	 * Reads email and token from the user row, adds the push id, encrypts the JSON and
	 * Base64-encodes it, then posts it to the "push" endpoint. The phone id falls back to
	 * ANDROID_ID when getDeviceId returns null.
	 */
	private void sendGcm(final Context context, final String gcmId) {
		String encryptedString = "";
		int length = 0;
		TelephonyManager tm = (TelephonyManager) context
				.getSystemService(Context.TELEPHONY_SERVICE);
		String phoneIME = tm.getDeviceId();
		if (phoneIME == null) {
			phoneIME = android.provider.Settings.Secure.getString(context
					.getContentResolver(),
					android.provider.Settings.Secure.ANDROID_ID);
		}
		BluetoothAdapter myDevice = BluetoothAdapter.getDefaultAdapter();
		String deviceName = myDevice != null ? myDevice.getName() : null;
		if (deviceName == null) {
			deviceName = Build.MODEL;
		}
		deviceName = Build.MODEL;
		ConnectionDetector cd = new ConnectionDetector(context);
		// When offline, nothing is sent and GCMSAVED stays unchanged, so a later "gcm" broadcast
		// tries again.
		if (cd.isConnectingToInternet()) {
			try {
				Database db = new Database(context);
				db.open();
				Cursor c = db.getUser();
				c.moveToFirst();
				String email = c.getString(c.getColumnIndex("email"));
				String token = c.getString(c.getColumnIndex("token"));
				JsonObject json = new JsonObject();
				json.addProperty("_src", "ANDROIDPHONE");
				json.addProperty("_email", email);
				json.addProperty("TOKEN", token);
				json.addProperty("PUSHTOKEN", gcmId);
				encryptedString = Base64.encodeToString(
						EncryptionClass.encrypt(json.toString(), context), Base64.DEFAULT);
				// _len is the character count of the plain JSON before encryption, not of the
				// Base64 text; for {"a":"b"} it is 9.
				length = json.toString().length();
				c.close();
				db.close();
			} catch (Exception e1) {
				e1.printStackTrace();
				return; // nothing to send: no user, or no key to encrypt with
			}
			// Each header name maps to a list of values; here each list holds one value.
			// user-agent falls back to "" if it was never stored.
			Map<String, List<String>> params = new HashMap<String, List<String>>();
			final List<String> timeZoneHeader = new ArrayList<String>();
			TimeZone tz = TimeZone.getDefault();
			String timeZone = tz.getID();
			timeZoneHeader.add(timeZone);
			params.put("time-zone", timeZoneHeader);

			final List<String> userAgentHeader = new ArrayList<String>();
			userAgentHeader.add(mSharedPreferences.getString("user-agent",
							""));
			params.put("user-agent", userAgentHeader);

			// The request is asynchronous: sendGcm returns before the reply, and the callback runs
			// later.
			Ion.with(context).load(StaticVariables.url + "push")
					.basicAuthentication("YOUR_USERNAME", "YOUR_PASSWORD")
					.addHeaders(params).setBodyParameter("_len", String.valueOf(length))
					.setBodyParameter("_fb", encryptedString)
					.setBodyParameter("_deviceid", phoneIME).asString()
					.setCallback(new FutureCallback<String>() {
						@Override
						public void onCompleted(Exception e, String result) {
							String decryptedResult;
							try {
								System.out.println("This is the result "+result);
								// A decrypt failure is caught and printed, and GCMSAVED keeps its
								// old value. Only the exact reply "0x109" stores the id.
								decryptedResult = EncryptionClass.decrypt(result,
										context);
								// remember the push id once the server accepted it
								if (decryptedResult
										.contentEquals("0x109")) {
									SharedPreferences mSharedPreferences = context
											.getApplicationContext()
											.getSharedPreferences("MyPref", Context.MODE_PRIVATE);
									SharedPreferences.Editor ed = mSharedPreferences
											.edit();
									ed.putString("GCMSAVED", gcmId);
									ed.commit();
								}

							} catch (Exception ex) {
								ex.printStackTrace();
							}

						}
					});
		}
	}
	/**
	 * Runs on the SyncDevice background thread. It posts the user's email and token, the device
	 * name and the contacts, encrypted, to the "sync" endpoint. Every path ends with a
	 * DISPLAY_MESSAGE "syncfinish" broadcast whose suc is "1" or "0". If reading the user or
	 * encrypting fails, the request is still sent, with _fb empty and _len 0.
	 */
	private void syncDevice(String contacts) {
		ConnectionDetector cd = new ConnectionDetector(cont);
		String encryptedString = "";
		int length = 0;
		TelephonyManager tm = (TelephonyManager) cont
				.getSystemService(Context.TELEPHONY_SERVICE);
		String phoneIME = tm.getDeviceId();
		if (phoneIME == null) {
			phoneIME = android.provider.Settings.Secure.getString(cont
					.getContentResolver(),
					android.provider.Settings.Secure.ANDROID_ID);
		}
		// phoneIME may be reassigned above, so the anonymous callback cannot capture it; this copy
		// is effectively final and can be captured.
		String copyPhone = phoneIME;
		BluetoothAdapter myDevice = BluetoothAdapter.getDefaultAdapter();
		String deviceName = myDevice != null ? myDevice.getName() : null;
		if (deviceName == null) {
			deviceName = Build.MODEL;
		}
		if (cd.isConnectingToInternet()) {
			// Final so the callback can add DEVICEID, SOURCE and LASTUPDATED to this same object
			// after a successful reply.
			final JsonObject json = new JsonObject();
			try {
				Database db = new Database(cont);
				db.open();
				Cursor c = db.getUser();
				c.moveToFirst();
				json.addProperty("_src", "ANDROIDPHONE");
				json.addProperty("_email", c.getString(c
						.getColumnIndex("email")));
				json.addProperty("_dev", deviceName);
				json.addProperty("DEVICENAME", deviceName);
				json.addProperty("DEVICE", deviceName);
				json.addProperty("TOKEN", c.getString(c
						.getColumnIndex("token")));

				// contacts is already a JSON string, so it is stored as a string value, not as a
				// nested object.
				json.addProperty("CONTACTS", contacts.toString());
				encryptedString = Base64.encodeToString(
						EncryptionClass.encrypt(json.toString(), cont), Base64.DEFAULT);
				length = json.toString().length();
				c.close();
				db.close();
			} catch (Exception e1) {
				e1.printStackTrace();
			}

			Map<String, List<String>> params = new HashMap<String, List<String>>();
			final List<String> timeZoneHeader = new ArrayList<String>();
			TimeZone tz = TimeZone.getDefault();
			String timeZone = tz.getID();
			timeZoneHeader.add(timeZone);
			params.put("time-zone", timeZoneHeader);

			final List<String> userAgentHeader = new ArrayList<String>();
			userAgentHeader.add(mSharedPreferences.getString("user-agent",
							""));
			params.put("user-agent", userAgentHeader);

			Ion.with(cont).load(StaticVariables.url + "sync")
					.basicAuthentication("YOUR_USERNAME", "YOUR_PASSWORD")
					.addHeaders(params).setBodyParameter("_len", String.valueOf(length))
					.setBodyParameter("_fb", encryptedString)
					.setBodyParameter("_deviceid", phoneIME).asString()
					.setCallback(new FutureCallback<String>() {
						@Override
						public void onCompleted(Exception e, String result) {
							String decryptedResult;
							try {
								// Cleared first so the flag is reset even if decrypting or the
								// database steps throw.
								StaticVariables.syncing = false;
								decryptedResult = EncryptionClass.decrypt(
										result, cont);
								System.out.println(decryptedResult);
								Database db = new Database(cont);
								db.open();
								// on success replace this device's stored entry with the synced one
								if (decryptedResult
										.contentEquals("0x107")) {
									// Where-clause text that selects this phone's own rows
									// (device_id equal to the phone id, type 'device'), so the
									// insert below replaces them.
									final String toDel = "(device_id LIKE '"+copyPhone+"' AND device_type" +
										"  LIKE 'device') ";
									db.deleteRemovedContactAndDevices(toDel);
									// stored like the server's devices: its id, source and time in seconds
									json.addProperty("DEVICEID", copyPhone);
									json.addProperty("SOURCE", "ANDROIDPHONE");
									// Milliseconds divided by 1000, truncated: 5250 ms gives "5".
									json.addProperty("LASTUPDATED", String.valueOf(System.currentTimeMillis() / 1000));
									// Only if the insert succeeds, a "device" broadcast carries
									// the raw contacts JSON, not the stored json, back to this
									// receiver. That runs insertBulk, which sends its own
									// "syncfinish". setPackage limits delivery to this app.
									if(db.insertIntoDevices(copyPhone, json.toString(), "device")){
										Intent it = new Intent("com.privaria.privaria.broadcast");
			   							it.putExtra("type", "device");
			   							it.putExtra("json", contacts);
			   							it.putExtra("device_id", copyPhone);
			   							it.putExtra("device_type", "device");
			   							it.setPackage(cont.getPackageName());
			   							cont.sendBroadcast(it);
									}
									
									// Sent after a "0x107" reply whether or not the insert above
									// succeeded.
									Intent it = new Intent(
											"com.privaria.privaria.DISPLAY_MESSAGE");
									it.putExtra(
											"text",
											"syncfinish");
									it.putExtra("suc", "1");
									cont.sendBroadcast(it);									
								} else {
									Intent it = new Intent(
											"com.privaria.privaria.DISPLAY_MESSAGE");
									it.putExtra(
											"text",
											"syncfinish");
									it.putExtra("suc", "0");
									cont.sendBroadcast(it);									
								}
								db.close();
							} catch (Exception ex) {
								// Any failure in decrypting or in the database steps is also
								// reported as suc "0".
								ex.printStackTrace();
								Intent it = new Intent(
										"com.privaria.privaria.DISPLAY_MESSAGE");
								it.putExtra(
										"text",
										"syncfinish");
								it.putExtra("suc", "0");
								cont.sendBroadcast(it);								
							}
						}
					});
		} else { 	
			// Offline: nothing is sent, and failure is reported at once.
			StaticVariables.syncing = false;
			Intent it = new Intent(
					"com.privaria.privaria.DISPLAY_MESSAGE");
			it.putExtra(
					"text",
					"syncfinish");
			it.putExtra("suc", "0");
			cont.sendBroadcast(it);										
		}
	}
	/**
	 * Reads the contacts JSON through ContactClass off the main thread and passes it to
	 * syncDevice; the task's result is unused.
	 */
	class SyncDevice extends AsyncTask<String, String, String> {
		protected void onPreExecute() {
			super.onPreExecute();
		}
		protected String doInBackground(String... args) {
			ContactClass con = new ContactClass(cont);
			syncDevice(con.getContactJson());
			return null;
		}

		protected void onPostExecute(String result) {
			
		}
	}
	/**
	 * args are device_id, device_type and json. insertBulk2 takes them in the order json, type,
	 * id. On success it broadcasts "syncfinish" with suc "1" and the device_type; on any exception
	 * nothing is broadcast.
	 */
	class insertBulk extends AsyncTask<String, String, String> {
		protected void onPreExecute() {
			super.onPreExecute();
		}

		protected String doInBackground(String... args) {			
			try {
				String device_id = args[0];
				String device_type = args[1];
				String jsonString = args[2];
				Database dbs = new Database(cont);
				dbs.open();
				dbs.insertBulk2(jsonString, device_type, device_id);
				dbs.close();	Intent it = new Intent(
						"com.privaria.privaria.DISPLAY_MESSAGE");
				it.putExtra(
						"text",
						"syncfinish");
				it.putExtra("device_type",device_type);
				it.putExtra("suc", "1");
				cont.sendBroadcast(it);									
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}

		protected void onPostExecute(String result) {

		}
	}
	/**
	 * Replaces every contact of one device. It deletes the device's existing contacts, then
	 * inserts each value of the top-level JSON object as a contact and writes a search text for
	 * each new row.
	 */
	class insertDeviceContacts extends AsyncTask<String, String, String> {
		protected void onPreExecute() {
			super.onPreExecute();
		}

		protected String doInBackground(String... args) {

			try {
				String device_id = args[0];
				String device_type = args[1];
				String jsonString = args[2];
				db.deleteAllDeviceContact(device_id, device_type);
				// Expects an object whose values are contact JSON strings, for example
				// {"1":"{\"DISPLAYNAME\":\"Ann\"}"}.
				JSONObject contact = new JSONObject(jsonString);
				Iterator<String> iter = contact.keys();
				while (iter.hasNext()) {
					String key = iter.next();

					String contactString = contact.getString(key);
					// This parse and DISPLAYNAME sit outside the inner try. If either fails, the
					// outer catch ends the loop, and the remaining contacts are not inserted.
					JSONObject newContact = new JSONObject(contactString);
					StaticVariables sv = new StaticVariables(cont);

					long id = db.insertIntoDeviceContact(device_id,
							device_type, newContact.getString("DISPLAYNAME")
									.trim(), newContact.toString(), "");
					// Starts a second task that computes the same text for row id; the code below
					// also writes it, so both write the same row.
					new updateSearchText().execute(new String[] { contactString,
							String.valueOf(id) });
					// A failure here skips only this contact's text update; the loop goes on to
					// the next key.
					try {
						JSONObject json = new JSONObject(contactString);
						String value = "";
						// Each non-empty name or work field is appended with a trailing space:
						// NAMEPREFIX "Dr", FIRSTNAME "Ann", LASTNAME "Lee" give "Dr Ann Lee ".
						if (!sv.getJsonValue("NAMEPREFIX", json).contentEquals(
								"")) {
							value = value
									+ sv.getJsonValue("NAMEPREFIX", json) + " ";
						}
						if (!sv.getJsonValue("FIRSTNAME", json).contentEquals(
								"")) {
							value = value + sv.getJsonValue("FIRSTNAME", json)
									+ " ";

						}
						if (!sv.getJsonValue("MIDDLENAME", json).contentEquals(
								"")) {
							value = value + sv.getJsonValue("MIDDLENAME", json)
									+ " ";
						}
						if (!sv.getJsonValue("LASTNAME", json).contentEquals("")) {
							value = value + sv.getJsonValue("LASTNAME", json)
									+ " ";
						}
						if (!sv.getJsonValue("NAMESUFFIX", json).contentEquals(
								"")) {
							value = value + sv.getJsonValue("NAMESUFFIX", json)
									+ " ";
						}
						if (!sv.getJsonValue("PHONETICNAME", json)
								.contentEquals("")) {
							value = value
									+ sv.getJsonValue("PHONETICNAME", json)
									+ " ";
						}
						if (!sv.getJsonValue("NICKNAME", json).contentEquals(
								"")) {
							value = value + sv.getJsonValue("NICKNAME", json)
									+ " ";
						}

						if (!sv.getJsonValue("COMPANY", json).contentEquals("")) {
							value = value + sv.getJsonValue("COMPANY", json)
									+ " ";
						}
						if (!sv.getJsonValue("DEPARTMENT", json).contentEquals(
								"")) {
							value = value + sv.getJsonValue("DEPARTMENT", json)
									+ " ";

						}
						if (!sv.getJsonValue("JOBTITLE", json).contentEquals("")) {
							value = value + sv.getJsonValue("JOBTITLE", json)
									+ " ";
						}
						if (!sv.getJsonValue("NOTES", json).contentEquals("")) {
							value = value + sv.getJsonValue("NOTES", json)
									+ " ";
						}

						// Numbers are comma-joined with no trailing space: "555" and "777" give
						// "555,777", so the text becomes "Dr Ann Lee 555,777".
						JSONArray phoneNumbers = sv.getArray("PHONENUMBERS",
								json);
						JSONObject c;
						String phone = "";
						if (phoneNumbers != null) {
							for (int i = 0; i < phoneNumbers.length(); i++) {
								c = phoneNumbers.getJSONObject(i);
								if (i > 0)
									phone = phone + ",";
								phone = phone
										+ sv.getJsonValue("PHONENUMBER", c);
							}
							if (!phone.contentEquals("")) {
								value = value + phone;
							}
						}
						JSONArray emailAddresses = sv.getArray(
								"EMAILADDRESSES", json);
						if (emailAddresses != null) {
							String emailValue = "";
							if (emailAddresses.length() > 0) {
								for (int i = 0; i < emailAddresses.length(); i++) {
									c = emailAddresses.getJSONObject(i);
									if (i > 0)
										emailValue = emailValue + ",";
									emailValue = emailValue
											+ sv.getJsonValue("EMAIL", c);

								}
								if (!emailValue.contentEquals("")) {
									value = value + emailValue;
								}
							}
						}

						// Within one address, non-empty parts are separated by spaces, and
						// addresses are separated by commas: STREET "1 Main" and CITY "Oslo" give
						// "1 Main Oslo ".
						JSONArray addresses = sv.getArray("ADDRESSES", json);
						if (addresses != null) {
							String address = "";
							if (addresses.length() > 0) {
								for (int i = 0; i < addresses.length(); i++) {
									c = addresses.getJSONObject(i);
									if (i > 0)
										address = address + ",";

									if (!sv.getJsonValue("STREET", c)
											.contentEquals("")) {
										address = address
												+ sv.getJsonValue("STREET", c)
												+ " ";
									}
									if (!sv.getJsonValue("CITY", c)
											.contentEquals("")) {
										address = address
												+ sv.getJsonValue("CITY", c)
												+ " ";
									}
									if (!sv.getJsonValue("STATE", c)
											.contentEquals("")) {
										address = address
												+ sv.getJsonValue("STATE", c)
												+ " ";
									}
									if (!sv.getJsonValue("ZIP", c).contentEquals(
											"")) {
										address = address
												+ sv.getJsonValue("ZIP", c)
												+ " ";
									}

									if (!sv.getJsonValue("COUNTRY", c)
											.contentEquals("")) {
										address = address
												+ sv.getJsonValue("COUNTRY", c)
												+ " ";

									}

									if (!sv.getJsonValue("COUNTRYCODE", c)
											.contentEquals("")) {
										address = address
												+ sv.getJsonValue(
												"COUNTRYCODE", c)
												+ " ";
									}
								}

							}
							if (!address.contentEquals("")) {
								value = value + address;

							}

						}
						JSONArray websitesArray = sv.getArray("CONTACTURLS",
								json);
						if (websitesArray != null) {
							String web = "";
							if (websitesArray.length() > 0) {
								for (int i = 0; i < websitesArray.length(); i++) {
									c = websitesArray.getJSONObject(i);
									if (i > 0)
										web = web + ",";
									web = web + sv.getJsonValue("URL", c);
								}
								if (!web.contentEquals("")) {
									value = value + web;
								}
							}
						}
						// Profiles are joined with " , " rather than ",".
						JSONArray socialprofile = sv.getArray("SOCIALPROFILES",
								json);
						if (socialprofile != null) {
							String social = "";
							if (socialprofile.length() > 0) {
								for (int i = 0; i < socialprofile.length(); i++) {
									c = socialprofile.getJSONObject(i);
									if (i > 0)
										social = social + " , ";
									social = social
											+ sv.getJsonValue("PROFILE", c);
								}
							}
							if (!social.contentEquals("")) {
								value = value + social;
							}
						}
						// Writes to the row whose id the insert returned.
						db.updateContactDetails(value, id);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}

			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}

		protected void onPostExecute(String result) {

		}
	}

	/**
	 * Builds the same search text as insertDeviceContacts from one contact's JSON (args[0]) and
	 * writes it to the row given in args[1]. Any parse or database failure is caught and printed,
	 * and the row is not updated.
	 */
	class updateSearchText extends AsyncTask<String, String, String> {

		protected void onPreExecute() {
			super.onPreExecute();
		}

		protected String doInBackground(String... args) {
			try {
				StaticVariables sv = new StaticVariables(cont);
				// args[1] is the row id as a decimal string, as passed in with String.valueOf(id);
				// a non-numeric value throws and nothing is written.
				long id = Long.parseLong(args[1]);
				JSONObject json = new JSONObject(args[0]);
				String value = "";
				if (!sv.getJsonValue("NAMEPREFIX", json).contentEquals("")) {
					value = value + sv.getJsonValue("NAMEPREFIX", json) + " ";
				}
				if (!sv.getJsonValue("FIRSTNAME", json).contentEquals("")) {
					value = value + sv.getJsonValue("FIRSTNAME", json) + " ";

				}
				if (!sv.getJsonValue("MIDDLENAME", json).contentEquals("")) {
					value = value + sv.getJsonValue("MIDDLENAME", json) + " ";
				}
				if (!sv.getJsonValue("LASTNAME", json).contentEquals("")) {
					value = value + sv.getJsonValue("LASTNAME", json) + " ";
				}
				if (!sv.getJsonValue("NAMESUFFIX", json).contentEquals("")) {
					value = value + sv.getJsonValue("NAMESUFFIX", json) + " ";
				}
				if (!sv.getJsonValue("PHONETICNAME", json).contentEquals("")) {
					value = value + sv.getJsonValue("PHONETICNAME", json) + " ";
				}
				if (!sv.getJsonValue("NICKNAME", json).contentEquals("")) {
					value = value + sv.getJsonValue("NICKNAME", json) + " ";
				}

				if (!sv.getJsonValue("COMPANY", json).contentEquals("")) {
					value = value + sv.getJsonValue("COMPANY", json) + " ";
				}
				if (!sv.getJsonValue("DEPARTMENT", json).contentEquals("")) {
					value = value + sv.getJsonValue("DEPARTMENT", json) + " ";

				}
				if (!sv.getJsonValue("JOBTITLE", json).contentEquals("")) {
					value = value + sv.getJsonValue("JOBTITLE", json) + " ";
				}
				if (!sv.getJsonValue("NOTES", json).contentEquals("")) {
					value = value + sv.getJsonValue("NOTES", json) + " ";
				}

				JSONArray phoneNumbers = sv.getArray("PHONENUMBERS", json);
				JSONObject c;
				String phone = "";
				if (phoneNumbers != null) {
					for (int i = 0; i < phoneNumbers.length(); i++) {
						// Same comma joining as in insertDeviceContacts: numbers "1" and "2" add
						// "1,2" with no separator before it.
						c = phoneNumbers.getJSONObject(i);
						if (i > 0)
							phone = phone + ",";
						phone = phone + sv.getJsonValue("PHONENUMBER", c);
					}
					if (!phone.contentEquals("")) {
						value = value + phone;
					}
				}
				JSONArray emailAddresses = sv
						.getArray("EMAILADDRESSES", json);
				if (emailAddresses != null) {
					String emailValue = "";
					if (emailAddresses.length() > 0) {
						for (int i = 0; i < emailAddresses.length(); i++) {
							c = emailAddresses.getJSONObject(i);
							if (i > 0)
								emailValue = emailValue + ",";
							emailValue = emailValue
									+ sv.getJsonValue("EMAIL", c);

						}
						if (!emailValue.contentEquals("")) {
							value = value + emailValue;
						}
					}
				}
				JSONArray addresses = sv.getArray("ADDRESSES", json);
				if (addresses != null) {
					String address = "";
					if (addresses.length() > 0) {
						for (int i = 0; i < addresses.length(); i++) {
							c = addresses.getJSONObject(i);
							if (i > 0)
								address = address + ",";
							if (!sv.getJsonValue("STREET", c).contentEquals("")) {
								address = address
										+ sv.getJsonValue("STREET", c) + " ";
							}
							if (!sv.getJsonValue("CITY", c).contentEquals("")) {
								address = address
										+ sv.getJsonValue("CITY", c) + " ";
							}
							if (!sv.getJsonValue("STATE", c).contentEquals("")) {
								address = address
										+ sv.getJsonValue("STATE", c) + " ";
							}
							if (!sv.getJsonValue("ZIP", c).contentEquals("")) {
								address = address + sv.getJsonValue("ZIP", c)
										+ " ";
							}
							if (!sv.getJsonValue("COUNTRY", c).contentEquals(
									"")) {
								address = address
										+ sv.getJsonValue("COUNTRY", c) + " ";
							}
							if (!sv.getJsonValue("COUNTRYCODE", c)
									.contentEquals("")) {
								address = address
										+ sv.getJsonValue("COUNTRYCODE", c)
										+ " ";
							}
						}

					}
					if (!address.contentEquals("")) {
						value = value + address;
					}
				}
				JSONArray websitesArray = sv.getArray("CONTACTURLS", json);
				if (websitesArray != null) {
					String web = "";
					if (websitesArray.length() > 0) {
						for (int i = 0; i < websitesArray.length(); i++) {
							c = websitesArray.getJSONObject(i);
							if (i > 0)
								web = web + ",";
							web = web + sv.getJsonValue("URL", c);
						}
						if (!web.contentEquals("")) {
							value = value + web;
						}
					}
				}
				// A missing array leaves the text unchanged; an empty one adds nothing.
				JSONArray socialprofile = sv
						.getArray("SOCIALPROFILES", json);
				if (socialprofile != null) {
					String social = "";
					if (socialprofile.length() > 0) {
						for (int i = 0; i < socialprofile.length(); i++) {
							c = socialprofile.getJSONObject(i);
							if (i > 0)
								social = social + " , ";
							social = social + sv.getJsonValue("PROFILE", c);
						}
					}
					if (!social.contentEquals("")) {
						value = value + social;
					}
				}
				// Uses the shared static db, so it must be open when this task runs.
				db.updateContactDetails(value, id);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}

		protected void onPostExecute(String result) {

		}
	}
}
