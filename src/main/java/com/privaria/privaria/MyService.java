/*
 * Watches the whole contacts authority. Each change is checked against the auto sync setting,
 * which defaults to on, and the stored user must be linked ("yes" in ISATT). The full contact JSON
 * is then rebuilt and compared with StaticVariables.jsonSent. Only a difference updates jsonSent
 * and sends the "syncDevice" broadcast.
 */
package com.privaria.privaria;

import android.app.Service;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.provider.ContactsContract;

/**
 * Auto sync: watches the phone's contacts store and, while this device is linked and auto sync
 * is on, asks MyReceiver to sync the contacts whenever they differ from the ones last sent.
 */
public class MyService extends Service {

	/**
	 * The handler on the main looper makes onChange, and so the full contact read, run on the main
	 * thread.
	 */
	private final ContentObserver observer = new ContentObserver(new Handler(Looper.getMainLooper())) {
		@Override
		public void onChange(boolean selfChange) {
			contactsChanged();
		}
	};

	@Override
	public void onCreate() {
		super.onCreate();
		// With true, changes under any URI below the authority are reported as well.
		getContentResolver().registerContentObserver(ContactsContract.AUTHORITY_URI, true, observer);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Sticky, so the system restarts the service and its observer after killing it.
		return START_STICKY;
	}

	@Override
	public void onDestroy() {
		getContentResolver().unregisterContentObserver(observer);
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	void contactsChanged() {
		if (!getApplicationContext().getSharedPreferences("MyPref", MODE_PRIVATE)
				.getBoolean(StaticVariables.ACTIVE_STATUS, true))
			return;
		try {
			Database db = new Database(this);
			db.open();
			Cursor c = db.getUser();
			// With no user row, the device counts as not linked.
			boolean linked = c.moveToFirst()
					&& c.getString(c.getColumnIndex(Database.ISATT)).contentEquals("yes");
			c.close();
			db.close();
			if (!linked)
				return;
		} catch (Exception e) {
			e.printStackTrace();
			return;
		}
		String contacts = new ContactClass(this).getContactJson();
		// String.valueOf turns a null jsonSent into "null", which the contact JSON (at least "{}")
		// never equals, so the first change after start is always sent.
		if (contacts.contentEquals(String.valueOf(StaticVariables.jsonSent)))
			return;
		// jsonSent is static, so it is shared with whatever else in the app reads or resets it.
		StaticVariables.jsonSent = contacts;
		Intent it = new Intent("com.privaria.privaria.broadcast");
		it.putExtra("type", "syncDevice");
		sendBroadcast(it);
	}
}
