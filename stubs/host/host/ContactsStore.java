/*
 * Stand-in for the phone's contacts store (Android's ContactsContract provider), which the
 * Robolectric host does not have: raw contacts and their data rows in an in-memory SQLite
 * database, answering the data queries and the batch inserts ContactClass makes and notifying
 * observers of each change, as the real store does. register() installs it under the contacts
 * authority.
 */
package host;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.ContactsContract;

import org.robolectric.Robolectric;

public class ContactsStore extends ContentProvider {
	private SQLiteDatabase db;

	public static ContactsStore register() {
		return Robolectric.setupContentProvider(ContactsStore.class, ContactsContract.AUTHORITY);
	}

	@Override
	public boolean onCreate() {
		db = SQLiteDatabase.create(null);
		db.execSQL("CREATE TABLE raw_contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT, account_type TEXT, account_name TEXT)");
		StringBuilder data = new StringBuilder("CREATE TABLE data (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
				+ "raw_contact_id INTEGER NOT NULL, mimetype TEXT NOT NULL");
		for (int i = 1; i <= 15; i++)
			data.append(", data").append(i).append(" TEXT");
		db.execSQL(data.append(")").toString());
		return true;
	}

	/** data rows carry their contact's id, one contact per raw contact here */
	private static String table(Uri uri) {
		return uri.getPathSegments().get(0).equals("data")
				? "(SELECT *, raw_contact_id AS contact_id FROM data)" : "raw_contacts";
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		return db.query(table(uri), projection, selection, selectionArgs, null, null, sortOrder);
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		Uri row = ContentUris.withAppendedId(uri, db.insert(uri.getPathSegments().get(0), null, values));
		getContext().getContentResolver().notifyChange(row, null);
		return row;
	}

	/** The app neither changes nor deletes contacts. */
	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		throw new UnsupportedOperationException();
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		throw new UnsupportedOperationException();
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}
}
