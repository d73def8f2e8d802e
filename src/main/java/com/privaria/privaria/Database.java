/*
 * Wraps one SQLite database holding a single-row user record, a single-row stored JSON document
 * with an update counter, pending request JSON strings, a devices table and a contacts table.
 * Callers construct it with a Context and must call open() before anything else, since every
 * method works through the SQLiteDatabase that open() gets from the nested SQLiteOpenHelper;
 * close() releases it. Contacts are linked to devices by the device_id/device_type pair:
 * insertIntoDevices stores a device's JSON and reports whether its CONTACTS block changed, and
 * insertBulk or insertBulk2 turn that block into one contact row per entry inside a transaction.
 * Cursor-returning methods hand back open cursors that the caller must close. logout() empties
 * every table and resets preferences, a service and a static field.
 */
package com.privaria.privaria;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

public class Database {
	/**
	 * Column name constants are public so callers can read the Cursors returned here by name; the
	 * same name (ID, DEVICE_ID, JSON_STRING and others) is reused across several tables.
	 */
	public static final String ID = "id";
	public static final String TOKEN = "token";
	public static final String STATUS = "status";
	public static final String SLOTS = "slots";
	public static final String ISFREE = "isfree";
	/**
	 * ISATT maps to the column named latitude in the user table, stored as TEXT like the other
	 * user fields.
	 */
	public static final String ISATT = "latitude";
	public static final String FIRSTNAME = "firstname";
	public static final String EMAIL = "email";
	public static final String ISPRE = "isPre";

	public static final String JSON_STRING = "json";
	/**
	 * Names an integer column used as a generation counter: json_table holds the current value and
	 * contact rows are tagged with a generation, which deleteTable and searchContact compare
	 * against.
	 */
	public static final String UPDATE = "update_done";

	public static final String NAME = "name";
	public static final String POSITION = "position";

	public static final String DEVICE_ID = "device_id";
	public static final String DEVICE_TYPE = "device_type";
	public static final String TOTAL_CONTACT = "total_contact";
	public static final String PHONE_NUM = "phone_num";

	/**
	 * Table names stay private; outside code reaches them only through these methods, except
	 * deleteRemovedContactAndDevices, whose caller supplies the where clause.
	 */
	private static final String TABLE_USER = "user";
	private static final String TABLE_JSON = "json_table";
	private static final String TABLE_CONTACT = "contact_table";
	private static final String TABLE_REQUEST = "request";
	private static final String TABLE_DEVICES = "table_devices";
	

	private static final String DATABASE_NAME = "privaria";
	/**
	 * Raising this number makes SQLiteOpenHelper call onUpgrade on existing installs, which drops
	 * and recreates every table.
	 */
	private static final int DATABASE_VERSION = 1;

	/**
	 * Both stay null until open() runs, so calling any other method first throws
	 * NullPointerException.
	 */
	private DBHandler ourHandler;
	private SQLiteDatabase ourDatabase;

	/**
	 * Used to build the helper in open() and, in logout() and the bulk inserts, to reach
	 * SharedPreferences, the service and StaticVariables.
	 */
	private Context mContext = null;

	public Database(Context c) {
		mContext = c;
	}

	/**
	 * Returns this so construction and opening can be chained; getWritableDatabase creates the
	 * file and runs onCreate on first use, and can throw if the database cannot be opened.
	 */
	public Database open() throws SQLException {
		ourHandler = new DBHandler(mContext);
		ourDatabase = ourHandler.getWritableDatabase();

		return this;
	}

	/**
	 * Closes only the SQLiteDatabase; a new helper is built on the next open().
	 */
	public void close() {
		ourDatabase.close();
	}

	/**
	 * The Activity constructor takes the same path as the Context one, since an Activity is a
	 * Context.
	 */
	private class DBHandler extends SQLiteOpenHelper {

		public DBHandler(Activity activity) {
			super(activity, DATABASE_NAME, null, DATABASE_VERSION);
		}

		public DBHandler(Context c) {
			super(c, DATABASE_NAME, null, DATABASE_VERSION);
		}

		/**
		 * Runs once, when the database file is first created. user and json_table are kept at one
		 * row by the upsert methods below, while contact_table serves both the position/update
		 * contacts of insertIntoContact and the device contacts of the bulk inserts.
		 */
		@Override
		public void onCreate(SQLiteDatabase db) {
			db.execSQL("CREATE TABLE " + TABLE_USER + " ( " + ID
					+ " INTEGER PRIMARY KEY AUTOINCREMENT, " + TOKEN
					+ " TEXT NOT NULL, " + STATUS + " TEXT NOT NULL, " + SLOTS
					+ " TEXT NOT NULL, " + ISFREE + " TEXT NOT NULL, " + ISATT
					+ " TEXT NOT NULL, " + FIRSTNAME + " TEXT NOT NULL, "
					+ EMAIL + " TEXT NOT NULL, "+ISPRE+" TEXT NOT NULL);");

			db.execSQL("CREATE TABLE " + TABLE_JSON + " ( " + ID
					+ " INTEGER PRIMARY KEY AUTOINCREMENT, " + UPDATE
					+ " INTEGER NOT NULL, " + JSON_STRING + " TEXT NOT NULL);");

			db.execSQL("CREATE TABLE " + TABLE_REQUEST + " ( " + ID
					+ " INTEGER PRIMARY KEY AUTOINCREMENT, " + JSON_STRING
					+ " TEXT NOT NULL);");

			// position and update_done are the only nullable columns here, because device-based
			// inserts never set them; device_id, device_type and phone_num are NOT NULL, which is
			// why insertIntoContact fills them with empty strings.
			db.execSQL("CREATE TABLE " + TABLE_CONTACT + " ( " + ID
					+ " INTEGER PRIMARY KEY AUTOINCREMENT, " + NAME
					+ " TEXT NOT NULL, " + DEVICE_ID + " TEXT NOT NULL, "
					+ DEVICE_TYPE + " TEXT NOT NULL, " + PHONE_NUM
					+ " TEXT NOT NULL, " + POSITION + " INTEGER, " + UPDATE
					+ " INTEGER, " + JSON_STRING + " TEXT NOT NULL);");
			
			// total_contact holds how many contact rows a bulk insert wrote for the device;
			// insertIntoDevices starts it at 0 for a new device.
			db.execSQL("CREATE TABLE " + TABLE_DEVICES + " ( " + ID
					+ " INTEGER PRIMARY KEY AUTOINCREMENT, " + DEVICE_ID
					+ " TEXT NOT NULL, " + DEVICE_TYPE + " TEXT NOT NULL, "
					+ TOTAL_CONTACT + " INTEGER NOT NULL, " + JSON_STRING
					+ " TEXT NOT NULL);");
			
		}

		/**
		 * Any version change discards all stored data instead of migrating it, then rebuilds the
		 * schema through onCreate.
		 */
		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			db.execSQL("DROP TABLE IF EXISTS " + TABLE_USER);
			db.execSQL("DROP TABLE IF EXISTS " + TABLE_JSON);
			db.execSQL("DROP TABLE IF EXISTS " + TABLE_CONTACT);
			db.execSQL("DROP TABLE IF EXISTS " + TABLE_REQUEST);
			db.execSQL("DROP TABLE IF EXISTS " + TABLE_DEVICES);
			onCreate(db);
		}

	}

	/**
	 * Keeps the user table at one row: on an empty table a row is inserted, otherwise every
	 * existing row is overwritten, since update is given no where clause.
	 */
	public void insertIntoUser(String email, String fName, String isfree,
			String isPre, String isatt, String slot, String token, String status)
			throws SQLException {
		String[] columns = { ID };

		// Only the row count matters, so only the id column is fetched, and the cursor is closed
		// before writing.
		Cursor c = ourDatabase.query(TABLE_USER, columns, null, null, null, null, null);
		ContentValues cv = new ContentValues();
		cv.put(TOKEN, token);
		cv.put(EMAIL, email);
		cv.put(FIRSTNAME, fName);
		cv.put(ISFREE, isfree);
		cv.put(ISPRE, isPre);
		cv.put(ISATT, isatt);
		cv.put(SLOTS, slot);
		cv.put(STATUS, status);

		int count = c.getCount();
		c.close();
		if (count == 0) { // insert new data if table is empty
			ourDatabase.insert(TABLE_USER, null, cv);
		} else { // update new data
			ourDatabase.update(TABLE_USER, cv, null, null);
		}

	}

	/**
	 * Changes just isfree and latitude on every user row, leaving the rest of the record from
	 * insertIntoUser as it was; on an empty table nothing is written.
	 */
	public void updateState(String isAtt, String isFree) throws SQLException {
		ContentValues cv = new ContentValues();
		cv.put(ISFREE, isFree);
		cv.put(ISATT, isAtt);
		ourDatabase.update(TABLE_USER, cv, null, null);
	}

	/**
	 * Returns an open cursor positioned before the first row; the caller must move it and close
	 * it.
	 */
	public Cursor getUser() throws SQLException {
		String[] columns = { ID, EMAIL, FIRSTNAME, ISFREE, ISPRE, ISATT, SLOTS,
				TOKEN, STATUS }; // names of column in our database

		Cursor c = ourDatabase.query(TABLE_USER, columns, null, null, null, null, null);

		return c;
	}

	/**
	 * Removes every user row, so the next insertIntoUser inserts instead of updating.
	 */
	public void deleteUser() throws SQLException {
		ourDatabase.delete(TABLE_USER, null, null);
	}

	// json
	public void insertJson(String json, int update) throws SQLException {
		// Same single-row upsert as insertIntoUser: the first call inserts, later calls overwrite
		// the stored JSON and its update counter.
		String[] columns = { ID };
		Cursor c = ourDatabase.query(TABLE_JSON, columns, null, null, null, null, null);

		ContentValues cv = new ContentValues();
		cv.put(JSON_STRING, json);
		cv.put(UPDATE, update);

		int count = c.getCount();
		c.close();
		if (count > 0)
			ourDatabase.update(TABLE_JSON, cv, null, null);
		else
			ourDatabase.insert(TABLE_JSON, null, cv);
	}

	public void deleteJson() throws SQLException {
		ourDatabase.delete(TABLE_JSON, null, null);
	}

	/**
	 * Reads the first row of json_table. On an empty table moveToFirst returns false and getString
	 * throws, so insertJson must have run first; getJsonUpdate has the same precondition.
	 */
	public String getJsonString() throws SQLException {
		String[] columns = { JSON_STRING };
		Cursor c = ourDatabase.query(TABLE_JSON, columns, null, null, null, null, null);
		c.moveToFirst();
		String json = c.getString(c.getColumnIndex(JSON_STRING));
		c.close();
		return json;
	}

	public int getJsonUpdate() throws SQLException {
		String[] columns = { UPDATE };
		Cursor c = ourDatabase.query(TABLE_JSON, columns, null, null, null, null, null);
		c.moveToFirst();
		int update = c.getInt(c.getColumnIndex(UPDATE));
		c.close();
		return update;
	}

	// contact
	public void insertIntoContact(String name, String jsonString, int position,
			int update) throws SQLException {
		// Contacts added here are tied to a position and update generation, not to a device; the
		// three device columns get empty strings only to meet their NOT NULL constraints, without
		// which insert would return -1 and add nothing.
		ContentValues cv = new ContentValues();
		cv.put(NAME, name);
		cv.put(JSON_STRING, jsonString);
		cv.put(POSITION, position);
		cv.put(UPDATE, update);
		cv.put(DEVICE_ID, "");
		cv.put(DEVICE_TYPE, "");
		cv.put(PHONE_NUM, "");
		ourDatabase.insert(TABLE_CONTACT, null, cv);
	}

	/**
	 * Deletes one generation of contacts. With update 0 it uses the stored counter minus one: if
	 * json_table holds 5, rows tagged 4 are removed. Any other value deletes that generation
	 * directly. The 0 path needs a row in json_table.
	 */
	public void deleteTable(int update) throws SQLException {
		if (update == 0)
			update = getJsonUpdate() - 1;
		ourDatabase.delete(TABLE_CONTACT, UPDATE + " = " + update, null);
	}

	public void deleteAllTable() throws SQLException {
		ourDatabase.delete(TABLE_CONTACT, null, null);
	}

	/**
	 * The name is bound as %name% so it matches any contact whose name contains the text, e.g.
	 * "an" matches "Banana"; position and update are integers joined straight into the clause.
	 * With update 0 the stored generation is used. Results are sorted by name in SQLite's default
	 * ordering.
	 */
	public Cursor searchContact(String name, int position, int update)
			throws SQLException {
		if (update == 0)
			update = getJsonUpdate();
		String[] columns = { NAME, JSON_STRING };
		return ourDatabase.query(TABLE_CONTACT, columns, "" + NAME + " LIKE ? AND "
				+ POSITION + " = " + position
				+ " AND " + UPDATE + " = " + update,
				new String[] { "%" + name + "%" }, null, null, NAME
				+ " ASC");
	}
	
	/**
	 * Returns only how many contact rows carry the given generation; the query's cursor is used
	 * for its count.
	 */
	public int searchContact(int update)
			throws SQLException {
		String[] columns = { NAME, JSON_STRING };
		return ourDatabase.query(TABLE_CONTACT, columns, "" + UPDATE + " = " + update, null,
				null, null, NAME
				+ " ASC").getCount();
	}

	/**
	 * Clears all five tables (contact_table through both deleteAllTable and deleteAllContact),
	 * then resets two keys in the MyPref preferences, stops MyService and clears
	 * StaticVariables.jsonSent. commit() writes the preferences synchronously before the service
	 * is stopped.
	 */
	public void logout() throws SQLException {
		deleteAllTable();
		deleteAllDevices();
		deleteUser();
		deleteJson();
		deleteAllRequest();
		deleteAllContact();
		SharedPreferences mSharedPreferences;
		mSharedPreferences = mContext.getApplicationContext()
				.getSharedPreferences("MyPref", Context.MODE_PRIVATE);
		SharedPreferences.Editor ed = mSharedPreferences.edit();
		ed.putBoolean("long", false);
		ed.putString("GCMSAVED","");
		ed.commit();
		mContext.stopService(new Intent(mContext, MyService.class));
		StaticVariables.jsonSent = null;
	}

	// request table
	public void insertIntoRequest(String request) throws SQLException {

		// Adds one request JSON; rows stay until deleteOneRequest or deleteAllRequest removes
		// them.
		ContentValues cv = new ContentValues();
		cv.put(JSON_STRING, request);
		ourDatabase.insert(TABLE_REQUEST, null, cv);
	}

	public void deleteAllRequest() throws SQLException {
		ourDatabase.delete(TABLE_REQUEST, null, null);
	}

	public void deleteOneRequest(long id) throws SQLException {
		ourDatabase.delete(TABLE_REQUEST, ID + " = " + id, null);
	}

	/**
	 * No ORDER BY is given, so row order is not guaranteed; the id column lets the caller delete
	 * each request through deleteOneRequest after handling it.
	 */
	public Cursor getAllRequest() throws SQLException {
		String[] columns = { ID, JSON_STRING };
		return ourDatabase.query(TABLE_REQUEST, columns, null, null, null, null, null);
	}

	// devices
	public boolean insertIntoDevices(String device_id, String jsonString,
			String type) throws SQLException {
	// Returns true when the device is new or its CONTACTS block changed, meaning its contacts were
	// cleared and need rebuilding; false when nothing changed or when any exception below (bad
	// JSON, missing CONTACTS key) is caught.
	boolean newUpdated =false;
		try {
			String[] columns = {JSON_STRING,TOTAL_CONTACT};
			// Id and type are bound as LIKE patterns without wildcards, so they match equal text,
			// ignoring ASCII letter case as SQLite's LIKE does by default; String.valueOf turns a
			// null argument into the text "null".
			String[] deviceArgs = { String.valueOf(device_id), String.valueOf(type) };
			Cursor c = ourDatabase.query(TABLE_DEVICES, columns, DEVICE_ID
					+ " LIKE ? AND " + DEVICE_TYPE
					+ " LIKE ?", deviceArgs, null, null, null);

			ContentValues cv = new ContentValues();
			cv.put(JSON_STRING, jsonString);
			cv.put(DEVICE_ID, device_id);
			cv.put(DEVICE_TYPE, type);
			
			// Only the first matching row is compared. If the trimmed CONTACTS strings differ, the
			// JSON is replaced, the row's existing total_contact is written back unchanged, and
			// all of that device's contact rows are deleted. If they are equal, the JSON is still
			// rewritten but contacts are kept.
			if (c.getCount() > 0) { // if device is already added into database
				
				c.moveToFirst();
				String json = c.getString(c.getColumnIndex(JSON_STRING));
				JSONObject oldJson = new JSONObject(json);
				JSONObject newJson = new JSONObject(jsonString);
				
					String oldcontact = oldJson.getString("CONTACTS").trim();
					String newContact = newJson.getString("CONTACTS").trim();
					if (!oldcontact.contentEquals(newContact)) {
						cv.put(TOTAL_CONTACT, c.getInt(c.getColumnIndex(TOTAL_CONTACT)));
						ourDatabase.update(TABLE_DEVICES, cv, DEVICE_ID
								+ " LIKE ? AND " + DEVICE_TYPE
								+ " LIKE ?", deviceArgs);
						System.out.println(type+": true updated");
						deleteAllDeviceContact(device_id, type);
						newUpdated = true;
					} else {
						ourDatabase.update(TABLE_DEVICES, cv, DEVICE_ID
								+ " LIKE ? AND " + DEVICE_TYPE
								+ " LIKE ?", deviceArgs);
						System.out.println(type+": false ");
					}
				
			} else {
				// A new device starts with total_contact 0 until a bulk insert stores the real
				// count.
				cv.put(TOTAL_CONTACT, 0); // device is inserted for first time/now
				System.out.println(type+": true inserted");
				ourDatabase.insert(TABLE_DEVICES, null, cv);
				newUpdated = true;
			} 
			c.close();
		} catch (Exception exp) {
			exp.printStackTrace();
		}
		return newUpdated;
	}

	/**
	 * Filters by device_type with the same wildcard-free LIKE match and returns each device's JSON
	 * and contact count.
	 */
	public Cursor getAllDevices(String type) throws SQLException {
		String[] columns = { DEVICE_ID, DEVICE_TYPE, JSON_STRING,
				TOTAL_CONTACT };

		return ourDatabase.query(TABLE_DEVICES, columns, DEVICE_TYPE
				+ " LIKE ?", new String[] { String.valueOf(type) }, null, null, null);
	}
	
	public Cursor getAllDevicesInDb() throws SQLException {
		String[] columns = { DEVICE_ID, DEVICE_TYPE, JSON_STRING,
				TOTAL_CONTACT };
		return ourDatabase.query(TABLE_DEVICES, columns, null, null, null, null, null);
	}

	private void deleteAllDevices() throws SQLException {
		ourDatabase.delete(TABLE_DEVICES, null, null);
	}

	// contacts of all devices
	public long insertIntoDeviceContact(String devices_id, String device_type,
			String name, String jsonString, String phone_Num) throws SQLException {
		// Inserts one device contact outside any transaction and returns the new row id, or -1 if
		// the insert fails; phone_Num goes into the column searchAllContact matches against.
		ContentValues cv = new ContentValues();
		cv.put(DEVICE_ID, devices_id);
		cv.put(DEVICE_TYPE, device_type);
		cv.put(NAME, name);
		cv.put(JSON_STRING, jsonString);
		cv.put(PHONE_NUM, phone_Num);
		return ourDatabase.insert(TABLE_CONTACT, null, cv);
	}

	/**
	 * Parses the device JSON, reads DEVICEID, then parses the CONTACTS value, a JSON object string
	 * whose values are contact JSON strings. Each contact becomes one contact_table row inside one
	 * transaction, after which a devices row is inserted with the number of contacts written.
	 * Unlike insertBulk2, it always inserts that devices row, so a device already present gets a
	 * second row.
	 */
	public void insertBulk(String jsonString, String type) throws SQLException {

		try {
			// Compiled once and rebound for each contact; the five placeholders are device_id,
			// device_type, name, json and phone_num, in that order.
			String sql = "INSERT INTO "+TABLE_CONTACT+"("+DEVICE_ID+", "+DEVICE_TYPE+", "+NAME+", "+JSON_STRING+", "+PHONE_NUM+") VALUES (?,?,?,?,?);";
			SQLiteStatement statement = ourDatabase.compileStatement(sql);
			

			JSONObject cd = new JSONObject(jsonString);
			String device_id = cd.getString("DEVICEID");
			
			JSONObject contact = new JSONObject(cd.getString("CONTACTS").trim());
			Iterator iter = contact.keys();

			int count = 0;
			// A single transaction wraps all row inserts so they commit together instead of once
			// per row.
			ourDatabase.beginTransaction();

			while (iter.hasNext()) {

				// A failure for one contact (bad JSON, missing DISPLAYNAME) is caught here, so
				// that contact is skipped, left out of count, and the loop goes on to the next
				// key.
				try {
					String key = (String) iter.next();
					// get each contact
					String contactString = contact.getString(key);
					// parse the json
					StaticVariables sv = new StaticVariables(mContext);
					JSONObject json = new JSONObject(contactString);
					// searchable text built from the contact fields, stored in the phone number column
					String value = "";
					if (!sv.getJsonValue("NAMEPREFIX", json).contentEquals(""))
						value += sv.getJsonValue("NAMEPREFIX", json) + " ";
					if (!sv.getJsonValue("FIRSTNAME", json).contentEquals(""))
						value += sv.getJsonValue("FIRSTNAME", json) + " ";
					if (!sv.getJsonValue("MIDDLENAME", json).contentEquals(""))
						value += sv.getJsonValue("MIDDLENAME", json) + " ";
					if (!sv.getJsonValue("LASTNAME", json).contentEquals(""))
						value += sv.getJsonValue("LASTNAME", json) + " ";
					if (!sv.getJsonValue("NAMESUFFIX", json).contentEquals(""))
						value += sv.getJsonValue("NAMESUFFIX", json) + " ";
					if (!sv.getJsonValue("PHONETICNAME", json).contentEquals(""))
						value += sv.getJsonValue("PHONETICNAME", json) + " ";
					if (!sv.getJsonValue("NICKNAME", json).contentEquals(""))
						value += sv.getJsonValue("NICKNAME", json) + " ";
					if (!sv.getJsonValue("COMPANY", json).contentEquals(""))
						value += sv.getJsonValue("COMPANY", json) + " ";
					if (!sv.getJsonValue("DEPARTMENT", json).contentEquals(""))
						value += sv.getJsonValue("DEPARTMENT", json) + " ";
					if (!sv.getJsonValue("JOBTITLE", json).contentEquals(""))
						value += sv.getJsonValue("JOBTITLE", json) + " ";
					if (!sv.getJsonValue("NOTES", json).contentEquals(""))
						value += sv.getJsonValue("NOTES", json) + " ";
					// Phone numbers are comma-joined; an empty array yields an empty string, so
					// nothing is appended.
					JSONArray arr = sv.getArray("PHONENUMBERS", json);
					if (arr != null) {
						String phone = "";
						for (int i = 0; i < arr.length(); i++) {
							JSONObject c = arr.getJSONObject(i);
							if (i > 0)
								phone += ",";
							phone += sv.getJsonValue("PHONENUMBER", c);
						}
						if (!phone.contentEquals(""))
							value += phone;
					}

					arr = sv.getArray("EMAILADDRESSES", json);
					if (arr != null) {
						String phone = "";
						if (arr.length() > 0) {
							for (int i = 0; i < arr.length(); i++) {
								JSONObject c = arr.getJSONObject(i);
								if (i > 0)
									phone += ",";
								phone += sv.getJsonValue("EMAIL", c);
							}
							if (!phone.contentEquals(""))
								value += phone;
						}
					}

					// Each address adds its non-empty parts, each followed by a space, and
					// addresses are separated by commas.
					arr = sv.getArray("ADDRESSES", json);
					if (arr != null) {
						String phone = "";
						if (arr.length() > 0) {
							for (int i = 0; i < arr.length(); i++) {
								JSONObject c = arr.getJSONObject(i);
								if (i > 0)
									phone += ",";
								if (!sv.getJsonValue("STREET", c)
										.contentEquals(""))
									phone += sv.getJsonValue("STREET", c) + " ";
								if (!sv.getJsonValue("CITY", c).contentEquals(
										""))
									phone += sv.getJsonValue("CITY", c) + " ";
								if (!sv.getJsonValue("STATE", c).contentEquals(
										""))
									phone += sv.getJsonValue("STATE", c) + " ";
								if (!sv.getJsonValue("ZIP", c)
										.contentEquals(""))
									phone += sv.getJsonValue("ZIP", c) + " ";
								if (!sv.getJsonValue("COUNTRY", c)
										.contentEquals(""))
									phone += sv.getJsonValue("COUNTRY", c)
											+ " ";
								if (!sv.getJsonValue("COUNTRYCODE", c)
										.contentEquals(""))
									phone += sv.getJsonValue("COUNTRYCODE", c)
											+ " ";
							}
						}
						if (!phone.contentEquals(""))
							value += phone;
					}

					arr = sv.getArray("CONTACTURLS", json);
					if (arr != null) {
						String phone = "";
						if (arr.length() > 0) {
							for (int i = 0; i < arr.length(); i++) {
								JSONObject c = arr.getJSONObject(i);
								if (i > 0)
									phone += ",";
								phone += sv.getJsonValue("URL", c);
							}
							if (!phone.contentEquals(""))
								value += phone;
						}
					}

					// Social profiles are joined with " , ", unlike the plain commas used for the
					// other lists.
					arr = sv.getArray("SOCIALPROFILES", json);
					if (arr != null) {
						String phone = "";
						if (arr.length() > 0) {
							for (int i = 0; i < arr.length(); i++) {
								JSONObject c = arr.getJSONObject(i);
								if (i > 0)
									phone += " , ";
								phone += sv.getJsonValue("PROFILE", c);
							}
						}
						if (!phone.contentEquals(""))
							value += phone;
					}

					statement.clearBindings();
					statement.bindString(1, device_id);
					statement.bindString(2, type);
					// getString throws when DISPLAYNAME is absent, sending this contact to the
					// catch below.
					statement.bindString(3, json.getString("DISPLAYNAME").trim());
					// The contact is stored re-serialised from the parsed object rather than as
					// the original text.
					statement.bindString(4, json.toString());
					statement.bindString(5, value);
					statement.execute();
				
					count++;
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			System.out.println("bulk inserted");
			
			// Marks success and ends the transaction, committing every row inserted above; the
			// devices row is written afterwards, outside the transaction.
			ourDatabase.setTransactionSuccessful();
			ourDatabase.endTransaction();
			statement.close();
			
			// insert it into main table
			ContentValues cv = new ContentValues();
			cv.put(JSON_STRING, jsonString);
			cv.put(DEVICE_ID, device_id);
			cv.put(DEVICE_TYPE, type);
			cv.put(TOTAL_CONTACT, count);
			ourDatabase.insert(TABLE_DEVICES, null, cv);
			
		} catch (Exception e) {

			// On a failure outside the per-contact loop the transaction is still marked successful
			// and ended, so rows inserted before it are kept; if the failure came before
			// beginTransaction, these calls throw and the inner handler catches that.
			e.printStackTrace();

			try {

				System.out.println("bulk inserted");
				ourDatabase.setTransactionSuccessful();
				ourDatabase.endTransaction();
			} catch (Exception exp) {
				exp.printStackTrace();
			}
		}
	}

	// update phone number
	public void updateContactDetails(String values, long id)
			throws SQLException {
		// Rewrites the searchable text of one contact row chosen by row id; other columns stay as
		// they were.
		ContentValues cv = new ContentValues();
		cv.put(PHONE_NUM, values);
		ourDatabase.update(TABLE_CONTACT, cv, ID + " = " + id, null);
	}

	// searching
	public Cursor searchAllContact(String searchValue) throws SQLException {
		// Matches against phone_num, which holds the combined name, phone, email, address, URL and
		// profile text built by the bulk inserts, so one substring can hit any of them; sorted by
		// name ignoring case.
		String[] columns = { JSON_STRING, NAME };

		return ourDatabase.query(TABLE_CONTACT, columns, PHONE_NUM + " LIKE ?",
				new String[] { "%" + searchValue + "%" }, null, null, NAME
				+ " COLLATE NOCASE ASC");
	}
	
	/**
	 * All contacts of one device, sorted by name ignoring case, using the same wildcard-free LIKE
	 * match on id and type.
	 */
	public Cursor getAllDeviceContact(String device_id, String device_type) throws SQLException {
		String[] columns = { JSON_STRING, NAME };

		return ourDatabase.query(TABLE_CONTACT, columns, DEVICE_ID+" LIKE ? AND "+DEVICE_TYPE+" LIKE ?",
				new String[] { String.valueOf(device_id), String.valueOf(device_type) }, null,
				null, NAME + " COLLATE NOCASE ASC");
	}
	
	/**
	 * Returns the device's stored JSON; the cursor may hold no row, or several after repeated
	 * insertBulk calls for one device.
	 */
	public Cursor getSingleDevice(String device_id, String device_type) throws SQLException {
		  
		String[] column = new String[] { 
                JSON_STRING};
		return ourDatabase.query(TABLE_DEVICES, column, DEVICE_ID
				+ " LIKE ? AND " + DEVICE_TYPE
				+ " LIKE ?", new String[] { String.valueOf(device_id), String.valueOf(device_type) }, null, null, null);
	}
	
	// contacts of a single device matching the search text
	public Cursor getAllDeviceContactShare(String device_id, String device_type, String search) throws SQLException {
		// Matches the search text as a substring of either the display name or the phone_num
		// search text, limited to one device.
		String[] columns = { JSON_STRING, NAME };

		return ourDatabase.query(TABLE_CONTACT, columns, DEVICE_ID+" LIKE ? AND "+DEVICE_TYPE+" LIKE ? AND ("+ NAME+" LIKE ? OR "+PHONE_NUM+" LIKE ?)",
				new String[] { String.valueOf(device_id), String.valueOf(device_type), "%" + search + "%", "%" + search + "%" }, null,
				null, NAME + " COLLATE NOCASE ASC");
	}
	
	/**
	 * Called by insertIntoDevices to clear a device's contacts before they are imported again.
	 */
	public void deleteAllDeviceContact(String device_id, String device_type) throws SQLException {
		ourDatabase.delete(TABLE_CONTACT, DEVICE_ID+" LIKE ? AND "+DEVICE_TYPE+" LIKE ?",
				new String[] { String.valueOf(device_id), String.valueOf(device_type) });
	}
	
	public void deleteAllContact() throws SQLException {
		ourDatabase.delete(TABLE_CONTACT, null, null);
	}
	
	/**
	 * Passes no arguments, so device_query must be a complete where clause with its values written
	 * inline.
	 */
	public void deleteRemovedContactAndDevices(String device_query) throws SQLException {
		deleteRemovedContactAndDevices(device_query, null);
	}

	/** As above, with the where clause's values passed as ? arguments. */
	public void deleteRemovedContactAndDevices(String device_query, String[] args) throws SQLException {
		// The same clause runs on devices and then on contacts, so it may only name columns both
		// tables have, such as device_id and device_type; a null clause empties both tables.
		ourDatabase.delete(TABLE_DEVICES, device_query, args);
		ourDatabase.delete(TABLE_CONTACT, device_query, args);
	}
	
	/**
	 * Removes every device of one type and every contact of that type, whatever the device id.
	 */
	public void deleteAllDevicesAndContact(String device_type) throws SQLException {
		ourDatabase.delete(TABLE_DEVICES, DEVICE_TYPE+" LIKE ?", new String[] { String.valueOf(device_type) });
		ourDatabase.delete(TABLE_CONTACT, DEVICE_TYPE+" LIKE ?", new String[] { String.valueOf(device_type) });
	}
	
	/**
	 * Same per-contact parsing and transaction as insertBulk, but jsonString is the contacts
	 * object itself and device_id is passed in. Afterwards it only updates total_contact on an
	 * existing devices row, so that row must already exist, for example from insertIntoDevices; if
	 * none matches, the count is not stored.
	 */
	public void insertBulk2(String jsonString, String type, String device_id) throws SQLException {

		try {
			String sql = "INSERT INTO "+TABLE_CONTACT+"("+DEVICE_ID+", "+DEVICE_TYPE+", "+NAME+", "+JSON_STRING+", "+PHONE_NUM+") VALUES (?,?,?,?,?);";
			SQLiteStatement statement = ourDatabase.compileStatement(sql);
		

			JSONObject contact = new JSONObject(jsonString);
			Iterator iter = contact.keys();

			int count = 0;
			ourDatabase.beginTransaction();

			while (iter.hasNext()) {

				try {
					String key = (String) iter.next();
					// get each contact
					String contactString = contact.getString(key);
					// parse the json
					StaticVariables sv = new StaticVariables(mContext);
					JSONObject json = new JSONObject(contactString);
					// searchable text built from the contact fields, stored in the phone number column
					String value = "";
					if (!sv.getJsonValue("NAMEPREFIX", json).contentEquals(""))
						value += sv.getJsonValue("NAMEPREFIX", json) + " ";
					if (!sv.getJsonValue("FIRSTNAME", json).contentEquals(""))
						value += sv.getJsonValue("FIRSTNAME", json) + " ";
					if (!sv.getJsonValue("MIDDLENAME", json).contentEquals(""))
						value += sv.getJsonValue("MIDDLENAME", json) + " ";
					if (!sv.getJsonValue("LASTNAME", json).contentEquals(""))
						value += sv.getJsonValue("LASTNAME", json) + " ";
					if (!sv.getJsonValue("NAMESUFFIX", json).contentEquals(""))
						value += sv.getJsonValue("NAMESUFFIX", json) + " ";
					if (!sv.getJsonValue("PHONETICNAME", json).contentEquals(""))
						value += sv.getJsonValue("PHONETICNAME", json) + " ";
					if (!sv.getJsonValue("NICKNAME", json).contentEquals(""))
						value += sv.getJsonValue("NICKNAME", json) + " ";
					if (!sv.getJsonValue("COMPANY", json).contentEquals(""))
						value += sv.getJsonValue("COMPANY", json) + " ";
					if (!sv.getJsonValue("DEPARTMENT", json).contentEquals(""))
						value += sv.getJsonValue("DEPARTMENT", json) + " ";
					if (!sv.getJsonValue("JOBTITLE", json).contentEquals(""))
						value += sv.getJsonValue("JOBTITLE", json) + " ";
					if (!sv.getJsonValue("NOTES", json).contentEquals(""))
						value += sv.getJsonValue("NOTES", json) + " ";
					JSONArray arr = sv.getArray("PHONENUMBERS", json);
					if (arr != null) {
						String phone = "";
						for (int i = 0; i < arr.length(); i++) {
							JSONObject c = arr.getJSONObject(i);
							if (i > 0)
								phone += ",";
							phone += sv.getJsonValue("PHONENUMBER", c);
						}
						if (!phone.contentEquals(""))
							value += phone;
					}

					arr = sv.getArray("EMAILADDRESSES", json);
					if (arr != null) {
						String phone = "";
						if (arr.length() > 0) {
							for (int i = 0; i < arr.length(); i++) {
								JSONObject c = arr.getJSONObject(i);
								if (i > 0)
									phone += ",";
								phone += sv.getJsonValue("EMAIL", c);
							}
							if (!phone.contentEquals(""))
								value += phone;
						}
					}

					arr = sv.getArray("ADDRESSES", json);
					if (arr != null) {
						String phone = "";
						if (arr.length() > 0) {
							for (int i = 0; i < arr.length(); i++) {
								JSONObject c = arr.getJSONObject(i);
								if (i > 0)
									phone += ",";
								if (!sv.getJsonValue("STREET", c)
										.contentEquals(""))
									phone += sv.getJsonValue("STREET", c) + " ";
								if (!sv.getJsonValue("CITY", c).contentEquals(
										""))
									phone += sv.getJsonValue("CITY", c) + " ";
								if (!sv.getJsonValue("STATE", c).contentEquals(
										""))
									phone += sv.getJsonValue("STATE", c) + " ";
								if (!sv.getJsonValue("ZIP", c)
										.contentEquals(""))
									phone += sv.getJsonValue("ZIP", c) + " ";
								if (!sv.getJsonValue("COUNTRY", c)
										.contentEquals(""))
									phone += sv.getJsonValue("COUNTRY", c)
											+ " ";
								if (!sv.getJsonValue("COUNTRYCODE", c)
										.contentEquals(""))
									phone += sv.getJsonValue("COUNTRYCODE", c)
											+ " ";
							}
						}
						if (!phone.contentEquals(""))
							value += phone;
					}

					arr = sv.getArray("CONTACTURLS", json);
					if (arr != null) {
						String phone = "";
						if (arr.length() > 0) {
							for (int i = 0; i < arr.length(); i++) {
								JSONObject c = arr.getJSONObject(i);
								if (i > 0)
									phone += ",";
								phone += sv.getJsonValue("URL", c);
							}
							if (!phone.contentEquals(""))
								value += phone;
						}
					}

					arr = sv.getArray("SOCIALPROFILES", json);
					if (arr != null) {
						String phone = "";
						if (arr.length() > 0) {
							for (int i = 0; i < arr.length(); i++) {
								JSONObject c = arr.getJSONObject(i);
								if (i > 0)
									phone += " , ";
								phone += sv.getJsonValue("PROFILE", c);
							}
						}
						if (!phone.contentEquals(""))
							value += phone;
					}

					statement.clearBindings();
					statement.bindString(1, device_id);
					statement.bindString(2, type);
					statement.bindString(3, json.getString("DISPLAYNAME").trim());
					statement.bindString(4, json.toString());
					statement.bindString(5, value);
					statement.execute();
				
					count++;
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			System.out.println("bulk inserted");
			
			ourDatabase.setTransactionSuccessful();
			ourDatabase.endTransaction();
			statement.close();
			
			// update the contact count in the devices table
			ContentValues cv = new ContentValues();
			// Only total_contact is set; the device JSON stays as insertIntoDevices wrote it.
			cv.put(TOTAL_CONTACT, count);
			ourDatabase.update(TABLE_DEVICES , cv, DEVICE_ID+" LIKE ? AND "+DEVICE_TYPE+" LIKE ?",
					new String[] { String.valueOf(device_id), String.valueOf(type) });
			
		} catch (Exception e) {

			e.printStackTrace();

			try {

				System.out.println("bulk inserted");
				ourDatabase.setTransactionSuccessful();
				ourDatabase.endTransaction();
			} catch (Exception exp) {
				exp.printStackTrace();
			}
		}
	}
	
	/**
	 * Reports whether the database from open() is still open; throws NullPointerException if
	 * open() was never called.
	 */
	public boolean checkOpen() throws SQLException {
		return ourDatabase.isOpen();
	}
	
}
