/*
 * Reads every row of the phone's contacts Data table into one JSON object keyed by contact id, and
 * writes one such contact back into the store. On reading, the first row seen for an id creates a
 * contact with every FIELDS key set to "" and every ARRAYS key set to an empty array. Each later
 * row fills that contact according to its mime type, and a final pass names or drops the contacts
 * that have no display name. saveContact goes the other way: it builds a batch whose first
 * operation inserts a raw contact, and every data row refers back to that insert. Errors are
 * printed and not passed to the caller.
 */
package com.privaria.privaria;

import android.content.ContentProviderOperation;
import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Event;
import android.provider.ContactsContract.CommonDataKinds.Im;
import android.provider.ContactsContract.CommonDataKinds.Nickname;
import android.provider.ContactsContract.CommonDataKinds.Note;
import android.provider.ContactsContract.CommonDataKinds.Organization;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal;
import android.provider.ContactsContract.CommonDataKinds.Website;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Reads the phone's contacts store into the contact JSON the app stores and syncs (an object
 * keyed by contact id), and writes such a contact back into the store.
 */
public class ContactClass {
	/**
	 * Indexed by the Website type value: 0 custom through 7 other, in the order of the Website
	 * TYPE_ constants. Any type outside 0..7 falls back to index 7, "Other".
	 */
	private static final String[] WEBSITE_LABELS = { "Custom", "Homepage", "Blog", "Profile",
			"Home", "Work", "FTP", "Other" };
	/**
	 * Every contact gets each of these keys as an empty array up front, so add() can call
	 * getJSONArray without checking, and readers see the key even when the contact has no items.
	 */
	private static final String[] ARRAYS = { "PHONENUMBERS", "EMAILADDRESSES", "ADDRESSES",
			"CONTACTURLS", "DATES", "SOCIALPROFILES", "INSTANTMESSAGE" };
	/**
	 * Preset to "" so the naming pass can call getString("DISPLAYNAME") on contacts that have no
	 * name row.
	 */
	private static final String[] FIELDS = { "DISPLAYNAME", "NAMEPREFIX", "FIRSTNAME",
			"MIDDLENAME", "LASTNAME", "NAMESUFFIX", "PHONETICNAME", "NICKNAME", "COMPANY",
			"DEPARTMENT", "JOBTITLE", "NOTES" };
	private Context mContext;

	public ContactClass(Context context) {
		mContext = context;
	}

	public String getContactJson() {
		JSONObject contacts = new JSONObject();
		try {
			// All columns and all mime types come back in one cursor; the rows of one contact are
			// merged by the id lookup below.
			Cursor c = mContext.getContentResolver().query(Data.CONTENT_URI, null, null, null,
					Data.CONTACT_ID);
			// With no cursor the result is "{}".
			if (c == null)
				return contacts.toString();
			Resources res = mContext.getResources();
			while (c.moveToNext()) {
				String id = get(c, Data.CONTACT_ID);
				// Rows of the same contact can arrive in any mix of mime types. Each one fills the
				// object created by the first of them.
				JSONObject contact = contacts.optJSONObject(id);
				if (contact == null) {
					contact = new JSONObject();
					for (String field : FIELDS)
						contact.put(field, "");
					for (String array : ARRAYS)
						contact.put(array, new JSONArray());
					contacts.put(id, contact);
				}
				String mime = get(c, Data.MIMETYPE);
				// Phone.TYPE and Phone.LABEL are the generic data2 and data3 columns, so this one
				// read also gives the type and label for email, postal, website and event rows.
				int type = c.getInt(c.getColumnIndex(Phone.TYPE));
				String label = get(c, Phone.LABEL);
				if (mime.contentEquals(StructuredName.CONTENT_ITEM_TYPE)) {
					contact.put("DISPLAYNAME", get(c, StructuredName.DISPLAY_NAME));
					contact.put("NAMEPREFIX", get(c, StructuredName.PREFIX));
					contact.put("FIRSTNAME", get(c, StructuredName.GIVEN_NAME));
					contact.put("MIDDLENAME", get(c, StructuredName.MIDDLE_NAME));
					contact.put("LASTNAME", get(c, StructuredName.FAMILY_NAME));
					contact.put("NAMESUFFIX", get(c, StructuredName.SUFFIX));
					// The three phonetic parts are joined by spaces, trimmed, and runs of spaces
					// collapsed. For example, "", "", "Doe" becomes "  Doe", which gives "Doe".
					contact.put("PHONETICNAME", (get(c, StructuredName.PHONETIC_GIVEN_NAME) + " "
							+ get(c, StructuredName.PHONETIC_MIDDLE_NAME) + " "
							+ get(c, StructuredName.PHONETIC_FAMILY_NAME)).trim().replaceAll(" +", " "));
				} else if (mime.contentEquals(Nickname.CONTENT_ITEM_TYPE)) {
					contact.put("NICKNAME", get(c, Nickname.NAME));
				} else if (mime.contentEquals(Organization.CONTENT_ITEM_TYPE)) {
					contact.put("COMPANY", get(c, Organization.COMPANY));
					contact.put("DEPARTMENT", get(c, Organization.DEPARTMENT));
					contact.put("JOBTITLE", get(c, Organization.TITLE));
				} else if (mime.contentEquals(Note.CONTENT_ITEM_TYPE)) {
					contact.put("NOTES", get(c, Note.NOTE));
				} else if (mime.contentEquals(Phone.CONTENT_ITEM_TYPE)) {
					// getTypeLabel gives the stored label for a custom type and the localized type
					// name otherwise; add() turns a blank result into "Other".
					add(contact, "PHONENUMBERS", "PHONELABEL", Phone.getTypeLabel(res, type, label),
							"PHONENUMBER", get(c, Phone.NUMBER));
				} else if (mime.contentEquals(Email.CONTENT_ITEM_TYPE)) {
					add(contact, "EMAILADDRESSES", "EMAILLABEL", Email.getTypeLabel(res, type, label),
							"EMAIL", get(c, Email.ADDRESS));
				} else if (mime.contentEquals(StructuredPostal.CONTENT_ITEM_TYPE)) {
					// COUNTRYCODE is never read from the store, so it is always "" here.
					add(contact, "ADDRESSES", "ADDRESSLABEL", StructuredPostal.getTypeLabel(res, type, label),
							"STREET", get(c, StructuredPostal.STREET), "CITY", get(c, StructuredPostal.CITY),
							"STATE", get(c, StructuredPostal.REGION), "ZIP", get(c, StructuredPostal.POSTCODE),
							"COUNTRY", get(c, StructuredPostal.COUNTRY), "COUNTRYCODE", "");
				} else if (mime.contentEquals(Website.CONTENT_ITEM_TYPE)) {
					// A non-empty stored label wins. Otherwise type 2 gives "Blog", and an unknown
					// type such as 9 gives "Other".
					String name = label.length() > 0 ? label
							: WEBSITE_LABELS[type >= 0 && type < WEBSITE_LABELS.length ? type : 7];
					// Profile-type websites are split into SOCIALPROFILES; saveContact writes them
					// back with TYPE_PROFILE, so the split survives a round trip.
					if (type == Website.TYPE_PROFILE)
						add(contact, "SOCIALPROFILES", "SPLABEL", name, "PROFILE", get(c, Website.URL));
					else
						add(contact, "CONTACTURLS", "URLLABEL", name, "URL", get(c, Website.URL));
				} else if (mime.contentEquals(Event.CONTENT_ITEM_TYPE)) {
					// The stored label is used only for a custom event that has one; every other
					// case uses the platform's string for the event type.
					add(contact, "DATES", "DATELABEL", type == Event.TYPE_CUSTOM && label.length() > 0 ? label
							: res.getString(Event.getTypeResource(type)), "DATE", get(c, Event.START_DATE));
				} else if (mime.contentEquals(Im.CONTENT_ITEM_TYPE)) {
					// IM rows are labelled by protocol, not by type; the custom protocol text
					// serves as the label of a custom protocol.
					add(contact, "INSTANTMESSAGE", "IMLABEL", Im.getProtocolLabel(res,
							c.getInt(c.getColumnIndex(Im.PROTOCOL)), get(c, Im.CUSTOM_PROTOCOL)),
							"IM", get(c, Im.DATA));
				}
			}
			c.close();
			// a contact with no name shows as its first number or address, one with neither is
			// left out since the lists need a name
			Iterator<String> ids = contacts.keys();
			// Ids are removed after the loop, since the keys iterator walks the live object.
			ArrayList<String> unnamed = new ArrayList<String>();
			while (ids.hasNext()) {
				String id = ids.next();
				JSONObject contact = contacts.getJSONObject(id);
				// Any non-blank name is kept as it is.
				if (contact.getString("DISPLAYNAME").trim().length() > 0)
					continue;
				JSONArray phones = contact.getJSONArray("PHONENUMBERS");
				JSONArray emails = contact.getJSONArray("EMAILADDRESSES");
				// A phone number beats an e-mail address. For example, a contact with no name,
				// phone "555" and e-mail "a@b" is listed as "555".
				if (phones.length() > 0)
					contact.put("DISPLAYNAME", phones.getJSONObject(0).getString("PHONENUMBER"));
				else if (emails.length() > 0)
					contact.put("DISPLAYNAME", emails.getJSONObject(0).getString("EMAIL"));
				else
					unnamed.add(id);
			}
			for (String id : unnamed)
				contacts.remove(id);
		} catch (Exception e) {
			// After a failure the contacts built so far are still returned.
			e.printStackTrace();
		}
		return contacts.toString();
	}

	/**
	 * Maps a null column value to "", so callers can concatenate and call length() without checks.
	 */
	private static String get(Cursor c, String column) {
		String value = c.getString(c.getColumnIndex(column));
		return value == null ? "" : value;
	}

	/** Appends {label: its text, then the given key/value pairs} to the named array. */
	private static void add(JSONObject contact, String array, String labelKey, CharSequence label,
			String... keyValues) throws Exception {
		JSONObject item = new JSONObject();
		String text = label == null ? "" : label.toString();
		// A null or blank label is stored as "Other".
		item.put(labelKey, text.trim().length() > 0 ? text : "Other");
		// keyValues holds key/value pairs, so its length must be even; an odd count would index
		// past the end.
		for (int i = 0; i < keyValues.length; i += 2)
			item.put(keyValues[i], keyValues[i + 1]);
		contact.getJSONArray(array).put(item);
	}

	/** Writes one contact of the app's JSON into the phone's contacts store as a new contact. */
	public void saveContact(String jsonString) {
		try {
			// The plain fields are read through StaticVariables.getJsonValue; the arrays are read
			// directly by items().
			JSONObject json = new JSONObject(jsonString);
			StaticVariables sv = new StaticVariables(mContext);
			ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
			// Operation 0 creates the raw contact with no account; its result is what every data
			// row's back reference 0 points at, so it must stay first in ops.
			ops.add(ContentProviderOperation.newInsert(RawContacts.CONTENT_URI)
					.withValue(RawContacts.ACCOUNT_TYPE, null)
					.withValue(RawContacts.ACCOUNT_NAME, null).build());
			// The joined PHONETICNAME that getContactJson builds goes back whole into the phonetic
			// given name column.
			row(ops, StructuredName.CONTENT_ITEM_TYPE,
					StructuredName.DISPLAY_NAME, sv.getJsonValue("DISPLAYNAME", json),
					StructuredName.PREFIX, sv.getJsonValue("NAMEPREFIX", json),
					StructuredName.GIVEN_NAME, sv.getJsonValue("FIRSTNAME", json),
					StructuredName.MIDDLE_NAME, sv.getJsonValue("MIDDLENAME", json),
					StructuredName.FAMILY_NAME, sv.getJsonValue("LASTNAME", json),
					StructuredName.SUFFIX, sv.getJsonValue("NAMESUFFIX", json),
					StructuredName.PHONETIC_GIVEN_NAME, sv.getJsonValue("PHONETICNAME", json));
			row(ops, Nickname.CONTENT_ITEM_TYPE, Nickname.NAME, sv.getJsonValue("NICKNAME", json));
			row(ops, Organization.CONTENT_ITEM_TYPE,
					Organization.COMPANY, sv.getJsonValue("COMPANY", json),
					Organization.DEPARTMENT, sv.getJsonValue("DEPARTMENT", json),
					Organization.TITLE, sv.getJsonValue("JOBTITLE", json));
			row(ops, Note.CONTENT_ITEM_TYPE, Note.NOTE, sv.getJsonValue("NOTES", json));
			// labels go back as custom labels, so the store keeps the text the contact had
			items(ops, json, "PHONENUMBERS", Phone.CONTENT_ITEM_TYPE, Phone.TYPE, Phone.TYPE_CUSTOM, Phone.LABEL,
					"PHONELABEL", Phone.NUMBER, "PHONENUMBER");
			items(ops, json, "EMAILADDRESSES", Email.CONTENT_ITEM_TYPE, Email.TYPE, Email.TYPE_CUSTOM, Email.LABEL,
					"EMAILLABEL", Email.ADDRESS, "EMAIL");
			// COUNTRYCODE is not written; the store gets only the five postal parts.
			items(ops, json, "ADDRESSES", StructuredPostal.CONTENT_ITEM_TYPE, StructuredPostal.TYPE,
					StructuredPostal.TYPE_CUSTOM, StructuredPostal.LABEL, "ADDRESSLABEL",
					StructuredPostal.STREET, "STREET", StructuredPostal.CITY, "CITY", StructuredPostal.REGION, "STATE",
					StructuredPostal.POSTCODE, "ZIP", StructuredPostal.COUNTRY, "COUNTRY");
			items(ops, json, "CONTACTURLS", Website.CONTENT_ITEM_TYPE, Website.TYPE, Website.TYPE_CUSTOM, Website.LABEL,
					"URLLABEL", Website.URL, "URL");
			// Social profiles are written with TYPE_PROFILE rather than custom, but their label
			// still goes into the label column.
			items(ops, json, "SOCIALPROFILES", Website.CONTENT_ITEM_TYPE, Website.TYPE, Website.TYPE_PROFILE,
					Website.LABEL, "SPLABEL", Website.URL, "PROFILE");
			items(ops, json, "DATES", Event.CONTENT_ITEM_TYPE, Event.TYPE, Event.TYPE_CUSTOM, Event.LABEL, "DATELABEL",
					Event.START_DATE, "DATE");
			// IM items use the protocol column as their type and the custom protocol column as
			// their label, matching how they are read.
			items(ops, json, "INSTANTMESSAGE", Im.CONTENT_ITEM_TYPE, Im.PROTOCOL, Im.PROTOCOL_CUSTOM,
					Im.CUSTOM_PROTOCOL, "IMLABEL", Im.DATA, "IM");
			// Applying everything in one batch is what lets the back references to operation 0
			// resolve to the raw contact inserted here.
			mContext.getContentResolver().applyBatch(ContactsContract.AUTHORITY, ops);
		} catch (Exception e) {
			// Bad JSON or a failed batch is only printed; the caller gets no signal.
			e.printStackTrace();
		}
	}

	/** Adds a data row for each item of the named array: its type and label, then its values. */
	private static void items(ArrayList<ContentProviderOperation> ops, JSONObject json, String array, String mime,
			String typeColumn, int type, String labelColumn, String labelKey, String... columnKeys) throws Exception {
		// A missing array adds no rows.
		JSONArray arr = json.optJSONArray(array);
		for (int i = 0; arr != null && i < arr.length(); i++) {
			JSONObject item = arr.getJSONObject(i);
			// Layout: type column, type value, label column, label text, then column/value pairs.
			// For a phone, columnKeys {NUMBER, "PHONENUMBER"} gives 2 + 4 = 6 slots.
			Object[] columnValues = new Object[columnKeys.length + 4];
			columnValues[0] = typeColumn;
			columnValues[1] = type;
			columnValues[2] = labelColumn;
			// optString yields "" for a missing key, so a missing value reaches row() as empty
			// text.
			columnValues[3] = item.optString(labelKey);
			for (int k = 0; k < columnKeys.length; k += 2) {
				columnValues[4 + k] = columnKeys[k];
				columnValues[5 + k] = item.optString(columnKeys[k + 1]);
			}
			// The label text counts as filled in row(), so an item with only a label is still
			// written.
			row(ops, mime, columnValues);
		}
	}

	/** Adds a data row of the new contact, unless none of its text values is filled. */
	private static void row(ArrayList<ContentProviderOperation> ops, String mime, Object... columnValues) {
		boolean filled = false;
		// The raw contact id is taken from the result of operation 0 in the same batch.
		ContentProviderOperation.Builder op = ContentProviderOperation.newInsert(Data.CONTENT_URI)
				.withValueBackReference(Data.RAW_CONTACT_ID, 0).withValue(Data.MIMETYPE, mime);
		for (int i = 0; i < columnValues.length; i += 2) {
			op.withValue((String) columnValues[i], columnValues[i + 1]);
			// Only non-empty Strings count; the Integer type value never does. For example, a
			// nickname of "" produces no row at all.
			if (columnValues[i + 1] instanceof String && ((String) columnValues[i + 1]).length() > 0)
				filled = true;
		}
		if (filled)
			ops.add(op.build());
	}
}
