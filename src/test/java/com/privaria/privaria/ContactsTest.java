/*
 * Robolectric tests for device linking, contact syncing and the screens that show synced contacts.
 * Static helpers seed the phone's contacts provider, build contacts in the JSON shape the backend
 * keeps, and total the contacts stored in the local Database. The tests link this phone or let
 * other phones of the same account sync through OtherPhone. They then check Devices, ContactList,
 * ContactDetails, Search and Settings. Syncs and refreshes finish in the background, so tests wait
 * with idleUntil, waitRows and waitToast instead of asserting at once.
 */
package com.privaria.privaria;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class ContactsTest extends Screens {

	/**
	 * The application's resolver, which in Robolectric reaches the emulated contacts provider.
	 */
	static ContentResolver store() {
		return RuntimeEnvironment.getApplication().getContentResolver();
	}

	/** A contact added on the phone, as its contacts app stores it. */
	static void addContact(String name, String phone, String email) {
		// A raw contact with a null account type is a local one. Its new id links the data rows
		// inserted below.
		ContentValues raw = new ContentValues();
		raw.putNull(RawContacts.ACCOUNT_TYPE);
		long id = ContentUris.parseId(store().insert(RawContacts.CONTENT_URI, raw));
		// Each row holds mime type, value column and value. A null value skips that row, so a
		// contact can lack a name, a phone or an email.
		String[][] rows = { { StructuredName.CONTENT_ITEM_TYPE, StructuredName.DISPLAY_NAME, name },
				{ Phone.CONTENT_ITEM_TYPE, Phone.NUMBER, phone }, { Email.CONTENT_ITEM_TYPE, Email.ADDRESS, email } };
		for (String[] row : rows) {
			if (row[2] == null)
				continue;
			ContentValues values = new ContentValues();
			values.put(Data.RAW_CONTACT_ID, id);
			values.put(Data.MIMETYPE, row[0]);
			values.put(row[1], row[2]);
			// Comparing by reference works here because row[0] is the very constant object placed
			// in the array. Phone.TYPE and Email.TYPE name the same column, so the email row gets
			// this type too.
			if (row[0] != StructuredName.CONTENT_ITEM_TYPE)
				values.put(Phone.TYPE, Phone.TYPE_MOBILE);
			else {
				// The name must contain a space or the [1] index fails. A null name never gets
				// here because its row is skipped above.
				values.put(StructuredName.GIVEN_NAME, name.split(" ")[0]);
				values.put(StructuredName.FAMILY_NAME, name.split(" ")[1]);
			}
			store().insert(Data.CONTENT_URI, values);
		}
	}

	/** The display names in the phone's contacts store. */
	static List<String> phoneContacts() {
		List<String> names = new ArrayList<>();
		// Only structured-name rows are read, so a contact added without a name is not listed.
		Cursor c = store().query(Data.CONTENT_URI, null, Data.MIMETYPE + " = ?",
				new String[] { StructuredName.CONTENT_ITEM_TYPE }, null);
		while (c.moveToNext())
			names.add(c.getString(c.getColumnIndex(StructuredName.DISPLAY_NAME)));
		c.close();
		return names;
	}

	static String contact(String name, String phone, String email) throws Exception {
		// For example, contact("Amy Adams", "555 1", null) gives DISPLAYNAME "Amy Adams",
		// FIRSTNAME "Amy" and one MOBILE phone entry, with no EMAILADDRESSES key.
		JSONObject c = new JSONObject().put("DISPLAYNAME", name).put("FIRSTNAME", name.split(" ")[0]);
		if (phone != null)
			c.put("PHONENUMBERS", new org.json.JSONArray().put(new JSONObject().put("PHONELABEL", "MOBILE").put("PHONENUMBER", phone)));
		if (email != null)
			c.put("EMAILADDRESSES", new org.json.JSONArray().put(new JSONObject().put("EMAILLABEL", "work").put("EMAIL", email)));
		return c.toString();
	}

	static Fragment tab(Main main) {
		// Idling the main looper first lets pending fragment transactions commit, so the current
		// tab can be found.
		shadowOf(android.os.Looper.getMainLooper()).idle();
		return main.getSupportFragmentManager().findFragmentById(R.id.flTabs);
	}

	static ListView list(Fragment tab) {
		return (ListView) tab.getView().findViewById(R.id.lvList);
	}

	static String rowText(ListView list, int position, int id) {
		return ((TextView) row(list, position).findViewById(id)).getText().toString();
	}

	static void waitRows(ListView list, int rows) throws InterruptedException {
		// Waits until the adapter exists and holds exactly this many rows, not merely at least
		// that many.
		idleUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() == rows);
	}

	/** Links this phone from the Devices panel; returns Devices once the synced device is listed. */
	static Devices linkFromPanel(Main main) throws Exception {
		// The cast assumes the Devices panel is the tab showing. The link button must be visible
		// before linking.
		Devices devices = (Devices) tab(main);
		assertEquals(View.VISIBLE, devices.rlDevicesButton.getVisibility());
		devices.rlDevicesButton.performClick();
		answer("Yes");
		waitRows(devices.list, 1);
		return devices;
	}

	@Test
	public void linkFromTheDevicesPanelSyncsThePhonesContactsAndListsTheDevice() throws Exception {
		// The third contact has a phone but no name. It still counts toward "3 Contacts" below.
		addContact("Zed Stone", "555 1000", null);
		addContact("Amy Adams", null, "amy@example.com");
		addContact(null, "555 2000", null);
		Devices devices = linkFromPanel(newAccount());
		assertEquals("3 Contacts", rowText(devices.list, 0, R.id.tvDeviceNum));
		// synced this second or, on a slow run, the one before
		assertTrue(rowText(devices.list, 0, R.id.tvDeviceUpdated).matches("Last Updated (Now|A second ago)"));
		// The device row for this phone uses the android icon.
		assertEquals(R.drawable.android, devices.details.get(0).deviceType);
		// The user row's latitude field reads "yes" once linked. After an unlink that keeps
		// contacts, it reads "no".
		assertEquals("yes", user("latitude"));
		// A different phone of the same account must see this device, with its contacts, in the
		// backend's device list.
		JSONObject synced = new JSONObject(new OtherPhone("p-look").as(email).call("refreshdevices",
				new JSONObject()).toString()).getJSONArray("DEVICES").getJSONObject(0);
		assertTrue(synced.getString("CONTACTS").contains("Zed Stone"));
	}

	@Test
	public void linkFromSettingsIsRefusedWithoutAFreeSlotThenLinksAndSyncs() throws Exception {
		addContact("Zed Stone", "555 1000", null);
		Main main = newAccount();
		// Every backend slot is taken by another phone, so the first link attempt from settings is
		// refused.
		for (int i = 0; i < host.BackendServer.SLOTS; i++)
			new OtherPhone("p-slot" + i).as(email).linkAndSync("{}");
		shadowOf(main).clickMenuItem(R.id.action_settings);
		Settings settings = next(Settings.class);
		ListView list = (ListView) settings.findViewById(R.id.lvList);
		// Row 4's title shows the link state: "Link Device" before linking, "Unlink Device" after.
		assertEquals("Link Device", settings.details.get(4).title);
		clickRow(list, 4);
		answer("Yes");
		waitToast("Unable to linke device");
		// Unlinking one of the other phones frees a slot, so the second attempt succeeds.
		new OtherPhone("p-slot0").as(email).call("unlink", new JSONObject().put("GHOST", "0"));
		clickRow(list, 4);
		answer("Yes");
		waitToast("Device linked successfully");
		assertEquals("Unlink Device", settings.details.get(4).title);
		// The single seeded contact reaches the local store once the sync after linking ends.
		idleUntil(() -> deviceContacts("device") == 1);
	}

	@Test
	public void aSyncWithoutANetworkEndsTheSync() throws Exception {
		newAccount();
		// A null active network makes the app see no connection when the sync request arrives.
		shadowOf((android.net.ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(android.content.Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		RuntimeEnvironment.getApplication().sendBroadcast(
				new Intent("com.privaria.privaria.broadcast").putExtra("type", "syncDevice"));
		// The shared syncing flag must drop back to false, or later syncs could stay blocked.
		idleUntil(() -> !StaticVariables.syncing);
	}

	@Test
	public void aPhoneWithoutBluetoothLinksSyncsAndTakesRequests() throws Exception {
		// Without Bluetooth the device name is expected to fall back to Build.MODEL.
		org.robolectric.shadows.ShadowBluetoothAdapter.setIsBluetoothSupported(false);
		addContact("Zed Stone", "555 1000", null);
		Devices devices = linkFromPanel(newAccount());
		assertEquals(android.os.Build.MODEL, devices.details.get(0).device_name);
		// Waits for the GCMSAVED entry in MyPref to be filled before opening Request.
		idleUntil(() -> !RuntimeEnvironment.getApplication().getSharedPreferences("MyPref", 0).getString("GCMSAVED", "").isEmpty());
		assertFalse(Robolectric.buildActivity(Request.class).setup().get().isFinishing());
	}

	@Test
	public void devicesTakesEachMessageOnceAfterTheUserComesBack() throws Exception {
		newAccount(); // one Devices tab
		Robolectric.buildActivity(Main.class).setup().pause().resume().pause().resume(); // and a second
		shadowOf(android.os.Looper.getMainLooper()).idle();
		// Toasts from the setup above are cleared so that only the broadcast's toasts are counted.
		org.robolectric.shadows.ShadowToast.reset();
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent("com.privaria.privaria.DISPLAY_MESSAGE")
				.putExtra("text", "syncfinish").putExtra("from", "sync"));
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertTrue(org.robolectric.shadows.ShadowToast.showedToast("Device synced successfully"));
		assertEquals(2, org.robolectric.shadows.ShadowToast.shownToastCount()); // once a tab
	}

	@Test
	public void theContactBatchTableStoresFindsAndDropsItsBatches() throws Exception {
		Database db = new Database(RuntimeEnvironment.getApplication());
		db.open();
		// Stores batch number 2 as the current one that searchContact(name, 0, 0) searches.
		db.insertJson("{}", 2);
		// The last argument is the batch. Amy Adams is in batch 1 and Amy Ames in batch 2, so
		// "amy" finds only Ames.
		db.insertIntoContact("Amy Adams", "{}", 0, 1);
		db.insertIntoContact("Amy Ames", "{}", 0, 2);
		db.insertIntoContact("Bob Brown", "{}", 1, 2);
		Cursor found = db.searchContact("amy", 0, 0); // 0: the stored batch, 2
		assertTrue(found.moveToFirst());
		assertEquals("Amy Ames", found.getString(0));
		assertFalse(found.moveToNext());
		found.close();
		// searchContact with an int counts a batch's rows: batch 2 holds Amy Ames and Bob Brown.
		assertEquals(2, db.searchContact(2));
		db.deleteTable(0); // 0: the batch before the stored one
		// Deleting the earlier batch empties batch 1 and leaves batch 2's two rows.
		assertEquals(0, db.searchContact(1));
		assertEquals(2, db.searchContact(2));
		db.close();
		// a new version drops every table and makes them again
		Class<?> handler = Class.forName(Database.class.getName() + "$DBHandler");
		java.lang.reflect.Constructor<?> make = handler.getDeclaredConstructor(Database.class, android.content.Context.class);
		make.setAccessible(true);
		android.database.sqlite.SQLiteOpenHelper helper = (android.database.sqlite.SQLiteOpenHelper) make
				.newInstance(db, RuntimeEnvironment.getApplication());
		android.database.sqlite.SQLiteDatabase sql = helper.getWritableDatabase();
		helper.onUpgrade(sql, 1, 2);
		assertEquals(0, android.database.DatabaseUtils.queryNumEntries(sql, "json_table"));
		assertEquals(0, android.database.DatabaseUtils.queryNumEntries(sql, "contact_table"));
		sql.close();
	}

	/** The contacts stored for the devices of a type ("device" or "share"). */
	static int deviceContacts(String type) {
		// Sums total_contact over every device row of the given type.
		Database db = new Database(RuntimeEnvironment.getApplication());
		db.open();
		Cursor c = db.getAllDevices(type);
		int total = 0;
		while (c.moveToNext())
			total += c.getInt(c.getColumnIndex("total_contact"));
		c.close();
		db.close();
		return total;
	}

	@Test
	public void theAccountsOtherDevicesAreFetchedAtSignInAndKeptFresh() throws Exception {
		// The third contact has no DISPLAYNAME. The later expected total of 2 shows it is not
		// stored.
		OtherPhone other = new OtherPhone("p-other").as(email)
				.linkAndSync("{\"1\":" + contact("Amy Adams", "555 1", null) + ",\"2\":" + contact("Bob Brown", null, null)
						+ ",\"3\":{\"FIRSTNAME\":\"no display name\"}}");
		signIn(email, "secret1");
		next(Loading.class);
		Main main = next(Main.class);
		Devices devices = (Devices) tab(main);
		waitRows(devices.list, 1);
		idleUntil(() -> deviceContacts("device") == 2);
		waitToast("Devices refreshed"); // Devices' own refresh at start, so each later toast is its menu refresh's
		// The other phone's row is named "Bo's phone" and uses the ios icon.
		assertEquals("Bo's phone", rowText(devices.list, 0, R.id.tvDeviceRowName));
		assertEquals(R.drawable.ios, devices.details.get(0).deviceType);

		Thread.sleep(1100); // a newer LASTUPDATED
		// The resync holds only Amy, so after the menu refresh the stored total falls from 2 to 1.
		other.linkAndSync("{\"1\":" + contact("Amy Adams", "555 1", null) + "}");
		shadowOf(main).clickMenuItem(R.id.action_refresh);
		idleUntil(() -> deviceContacts("device") == 1);
		waitToast("Devices refreshed");

		OtherPhone tablet = new OtherPhone("p-tablet").as(email).linkAndSync("{}");
		// After the tablet links and the first phone unlinks, the refresh must show only the
		// tablet. Unlinking the tablet then empties the list and shows the no-devices view.
		other.call("unlink", new JSONObject().put("GHOST", "0"));
		shadowOf(main).clickMenuItem(R.id.action_refresh);
		waitToast("Devices refreshed");
		assertEquals("p-tablet", devices.details.get(0).device_id);
		assertEquals(1, devices.details.size());
		tablet.call("unlink", new JSONObject().put("GHOST", "0"));
		shadowOf(main).clickMenuItem(R.id.action_refresh);
		waitRows(devices.list, 0);
		assertEquals(View.VISIBLE, devices.llDevicesNo.getVisibility());
	}

	/** Signs in where the account's other phone synced these contacts; opens that device's list. */
	ContactList otherPhonesContacts(String contacts) throws Exception {
		new OtherPhone("p-list").as(email).linkAndSync(contacts);
		signIn(email, "secret1");
		next(Loading.class);
		Devices devices = (Devices) tab(next(Main.class));
		waitRows(devices.list, 1);
		// Waits for some stored contact, since the list opens from the local store.
		idleUntil(() -> deviceContacts("device") > 0);
		clickRow(devices.list, 0);
		ContactList list = next(ContactList.class);
		idleUntil(() -> list.list.getAdapter() != null);
		return list;
	}

	/**
	 * Rows with num 0 are letter headers and are marked as such, so order checks cover headers
	 * too.
	 */
	static List<String> names(ContactList list) {
		List<String> names = new ArrayList<>();
		for (GettersAndSetters row : list.details)
			names.add((row.num == 0 ? "header " : "") + row.name);
		return names;
	}

	@Test
	public void aDevicesContactsAreGroupedByLetterAndFilteredBySearch() throws Exception {
		// Names starting with a digit gather under "#" first. Letters group without regard to
		// case, so "anna Bell" sits under A after "Amy Adams".
		ContactList list = otherPhonesContacts("{\"1\":" + contact("anna Bell", null, null) + ",\"2\":"
				+ contact("Bob Brown", "555 77", null) + ",\"3\":" + contact("Amy Adams", null, null) + ",\"4\":"
				+ contact("1 Taxi", null, null) + ",\"5\":" + contact("7 Pizza", null, null) + "}");
		assertEquals(List.of("header #", "1 Taxi", "7 Pizza", "header A", "Amy Adams", "anna Bell", "header B",
				"Bob Brown"), names(list));
		// "77" matches Bob's phone number, not a name. The result keeps Bob's letter header,
		// giving 2 rows.
		type(list, R.id.etSearch, "77");
		assertEquals(List.of("header B", "Bob Brown"), names(list));
		assertEquals(2, list.list.getAdapter().getCount());
	}

	@Test
	public void contactDetailsShowSectionsAndCallTextAndMail() throws Exception {
		// Removing "MOBILE" leaves Eve's phone with an empty label. With headers at 0 and 2, Eve
		// is row 3 and Amy row 1.
		ContactList list = otherPhonesContacts("{\"1\":" + contact("Amy Adams", "555 1234", "amy@example.com")
				+ ",\"2\":" + contact("Eve Earl", "555 9", null).replace("MOBILE", "") + "}");
		clickRow(list.list, 3);
		ContactDetails unlabelled = next(ContactDetails.class);
		// Eve's details hold five rows: a null-titled top row, the INFORMATION and Name rows, the
		// PHONE section and one phone row titled "" from the empty label.
		assertEquals(5, unlabelled.list.getAdapter().getCount());
		assertEquals("", unlabelled.details.get(4).title);
		assertEquals("555 9", unlabelled.details.get(4).content);
		clickRow(list.list, 1);
		ContactDetails details = next(ContactDetails.class);
		List<String> titles = new ArrayList<>();
		for (GettersAndSetters row : details.details)
			titles.add(row.title);
		// In Amy's details, row 4 is the mobile number and row 6 the work email, which the clicks
		// below use.
		assertEquals(java.util.Arrays.asList(null, "INFORMATION", "Name", "PHONE", "Mobile", "EMAIL", "Work"), titles);
		clickRow(details.list, 4);
		Intent call = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals(Uri.parse("tel:555 1234"), call.getData());
		row(details.list, 4).findViewById(R.id.ivPhoneRowSms).performClick();
		Intent sms = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, sms.getAction());
		assertEquals("sms", sms.getData().getScheme());
		assertEquals("555 1234", sms.getData().getSchemeSpecificPart());
		clickRow(details.list, 6);
		Intent mail = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertEquals("amy@example.com", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
	}

	/** A long press as the list delivers it: a click follows when the long click is not consumed. */
	static void longPress(ContactList list, int position) {
		// Mimics ListView: an item click follows only when the long click returns false.
		if (!list.onItemLongClick(list.list, row(list.list, position), position, position))
			list.onItemClick(list.list, row(list.list, position), position, position);
	}

	@Test
	public void contactsAreSavedToThePhoneOneAllOrSelected() throws Exception {
		ContactList list = otherPhonesContacts("{\"1\":" + contact("Amy Adams", "555 1234", "amy@example.com")
				+ ",\"2\":" + contact("Bob Brown", null, null) + ",\"3\":" + contact("Cy Cole", null, null) + "}");
		// one, from its details
		clickRow(list.list, 1);
		ContactDetails details = next(ContactDetails.class);
		shadowOf(details).clickMenuItem(R.id.action_add_to_contact);
		answer("Yes");
		idleUntil(() -> phoneContacts().equals(List.of("Amy Adams")));
		JSONObject saved = new JSONObject(new ContactClass(details).getContactJson());
		JSONObject amy = saved.getJSONObject(saved.keys().next());
		assertEquals("555 1234", amy.getJSONArray("PHONENUMBERS").getJSONObject(0).getString("PHONENUMBER"));
		assertEquals("MOBILE", amy.getJSONArray("PHONENUMBERS").getJSONObject(0).getString("PHONELABEL"));
		assertEquals("amy@example.com", amy.getJSONArray("EMAILADDRESSES").getJSONObject(0).getString("EMAIL"));
		// the selected ones: a long press starts the selection, others add a row or drop it again
		longPress(list, 3);
		longPress(list, 5);
		longPress(list, 1);
		longPress(list, 1);
		assertEquals(2, list.numClicks);
		assertTrue(list.details.get(5).isSelected());
		assertFalse(list.details.get(1).isSelected());
		// Saves Bob and Cy. Amy was already saved, so the phone ends with three contacts.
		list.new saveNumberContact().execute();
		idleUntil(() -> phoneContacts().size() == 3);
		assertEquals(List.of("Amy Adams", "Bob Brown", "Cy Cole"), phoneContacts());
		// Saving clears the selection marks.
		assertFalse(list.details.get(5).isSelected());
		// all of them
		shadowOf(list).clickMenuItem(R.id.action_add_to_contact);
		answer("Yes");
		idleUntil(() -> phoneContacts().size() == 6);
		for (Intent sent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents())
			if ("add_contact".equals(sent.getStringExtra("type")))
				assertTrue(sent.getStringExtra("json") != null); // no letter header
	}

	@Test
	public void mainSearchesEveryDeviceAndContact() throws Exception {
		// The other phone is named "Bo's phone", so "bo" below matches the device as well as Bob.
		new OtherPhone("p-search").as(email).linkAndSync("{\"1\":" + contact("Amy Adams", "555 1234", null)
				+ ",\"2\":" + contact("Bob Brown", "555 9999", null) + "}");
		signIn(email, "secret1");
		next(Loading.class);
		Main main = next(Main.class);
		idleUntil(() -> deviceContacts("device") == 2);
		waitToast("Devices refreshed");
		main.tvTabSearch.performClick();
		Search search = (Search) tab(main);
		assertEquals(View.VISIBLE, Main.etSearch.getVisibility());
		Main.etSearch.setText("1234");
		// "1234" matches only Amy's number. The result gives her device row first, then her.
		assertEquals(2, search.details.size());
		assertEquals("Bo's phone", search.details.get(0).name);
		assertEquals("Amy Adams", search.details.get(1).name);
		Main.etSearch.setText("bo");
		// A name search puts an "ALL DEVICES" row first. Bob Brown lands at row 3, which opens his
		// details.
		assertEquals("ALL DEVICES", search.details.get(0).name);
		assertEquals("Bo's phone", search.details.get(1).device_name);
		assertTrue(search.details.get(1).updated.matches("Last Updated (NOW|A MINUTE AGO)")); // a minute may turn
		assertEquals("Bob Brown", search.details.get(3).name);
		clickRow(search.list, 3);
		assertEquals("Bob Brown", next(ContactDetails.class).getIntent().getStringExtra("DISPLAYNAME"));
	}

	Settings linkedSettings() throws Exception {
		// Seeds one contact and links this phone from the Devices panel before opening Settings,
		// so row 4 reads "Unlink Device".
		addContact("Zed Stone", "555 1000", null);
		Main main = newAccount();
		linkFromPanel(main);
		shadowOf(main).clickMenuItem(R.id.action_settings);
		return next(Settings.class);
	}

	@Test
	public void unlinkDeletingContactsDropsTheDeviceEverywhere() throws Exception {
		Settings settings = linkedSettings();
		assertEquals("Unlink Device", settings.details.get(4).title);
		clickRow((ListView) settings.findViewById(R.id.lvList), 4);
		// Choosing to delete contacts removes the device locally and from the backend, and sets
		// isfree back to "yes".
		answer("Delete Contact");
		waitToast("Device unlinked successfully");
		assertEquals(0, deviceContacts("device"));
		assertEquals("yes", user("isfree"));
		assertEquals("Link Device", settings.details.get(4).title);
		assertEquals("{\"DEVICES\":[],\"DEVICEIDS\":[]}", new OtherPhone("p-look").as(email).call("refreshdevices", new JSONObject()));
	}

	@Test
	public void unlinkKeepingContactsKeepsTheDevice() throws Exception {
		Settings settings = linkedSettings();
		clickRow((ListView) settings.findViewById(R.id.lvList), 4);
		// Keeping contacts leaves the local device and its contact, and the backend still lists
		// them.
		answer("Keep Contact");
		waitToast("Device unlinked successfully");
		assertEquals(1, deviceContacts("device"));
		assertEquals("no", user("latitude"));
		assertTrue(new OtherPhone("p-look").as(email).call("refreshdevices", new JSONObject()).contains("Zed Stone"));
	}

	@Test
	public void autoSyncSendsChangedContactsOnlyWhileSwitchedOn() throws Exception {
		Settings settings = linkedSettings();
		// The service is created here, and the checks below rely on contacts added later being
		// synced.
		Robolectric.buildService(MyService.class).create();
		ListView list = (ListView) settings.findViewById(R.id.lvList);
		assertEquals("Auto Sync", settings.details.get(5).title);
		android.widget.CheckBox box = (android.widget.CheckBox) row(list, 5).findViewById(R.id.chAutoCheck);
		// Auto sync starts switched on, so the first added contact syncs, giving 2.
		assertTrue(box.isChecked());
		addContact("Amy Adams", "555 1", null);
		idleUntil(() -> deviceContacts("device") == 2);

		box.performClick();
		// Unchecking stores actiestatus as false in MyPref.
		assertFalse(RuntimeEnvironment.getApplication().getSharedPreferences("MyPref", 0).getBoolean("actiestatus", true));
		// Counts the sync broadcasts so far. Adding Bob while switched off must add none.
		int sent = syncRequests();
		addContact("Bob Brown", "555 2", null);
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertEquals(sent, syncRequests());
		// Switching back on and adding Cy brings the total to 4: Zed, Amy, Bob and Cy.
		box.performClick();
		addContact("Cy Cole", "555 3", null);
		idleUntil(() -> deviceContacts("device") == 4);
	}

	static int syncRequests() {
		// Counts every broadcast so far whose "type" extra is "syncDevice".
		int n = 0;
		for (Intent it : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents())
			if ("syncDevice".equals(it.getStringExtra("type")))
				n++;
		return n;
	}
}
