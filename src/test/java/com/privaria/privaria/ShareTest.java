/*
 * Drives device sharing end to end between this phone and accounts played by OtherPhone against
 * the in-memory backend. In some tests this phone is the host: linkedHost links it, then it shares
 * from the Devices tab or DeviceInfo. In others it is the guest: sharedWithThisPhone sets that up,
 * deliverPushes hands the queued share messages to GCMIntentService, and acceptedShare opens the
 * Shared tab. Outcomes are checked on the screens and in backend replies such as info, which lists
 * a device's guests with STATUS "0" while pending and "1" once accepted.
 */
package com.privaria.privaria;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.google.android.gcm.GCMRegistrar;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;

public class ShareTest extends Screens {
	/**
	 * nanoTime keeps the guest address unique per test; the one backend keeps its accounts for the
	 * whole run, so a reused address would find an existing account.
	 */
	String guest = "guest" + System.nanoTime() + "@example.com";

	static Context app() {
		return RuntimeEnvironment.getApplication();
	}

	/** This phone's account with this phone linked and synced; returns its Devices tab. */
	Devices linkedHost(Main main) throws Exception {
		// Three contacts for the share search: the first has the guest's address, the second an
		// address with no account, and the third only a phone number.
		ContactsTest.addContact("Bo Ray", null, guest);
		ContactsTest.addContact("Cy Cole", null, "nobody@example.com");
		ContactsTest.addContact("Di Dunn", "555 1", null);
		return ContactsTest.linkFromPanel(main);
	}

	static void longClick(ListView list, int position) {
		// Calls the list's long-click listener directly with the row laid out by Screens.row, so
		// the view and the position agree.
		list.getOnItemLongClickListener().onItemLongClick(list, Screens.row(list, position), position, position);
	}

	@Test
	public void aDeviceIsSharedWithAContactWhoHasAnAccount() throws Exception {
		// The guest account is made first; otherwise the backend would answer this share with
		// 0x114, the same reply it gives for the address with no account.
		OtherPhone bo = new OtherPhone("p-bo").as(guest);
		Devices devices = linkedHost(newAccount());
		longClick(devices.list, 0);
		devices.onContextItemSelected(new RoboMenuItem(R.id.menu_share));
		SearchContact search = next(SearchContact.class);
		// All three contacts from linkedHost are listed before any filter is typed.
		assertEquals(3, search.details.size());
		// "555" matches only the phone-only contact. With no email on that row the share ends in a
		// toast, and no dialog is shown.
		type(search, R.id.etSearch, "555");
		assertEquals("Di Dunn", search.details.get(0).name);
		clickRow(search.list, 0);
		waitToast("This contact has no email address");
		type(search, R.id.etSearch, "cole");
		// The confirmed share reaches the backend, which finds no account for this address.
		clickRow(search.list, 0);
		answer("Yes");
		waitToast("This person has no account yet");
		type(search, R.id.etSearch, "ray");
		clickRow(search.list, 0);
		answer("Yes");
		waitToast("Share request sent");
		assertTrue(search.isFinishing());
		// the host sees the guest waiting
		String info = new OtherPhone("p-look").as(email).call("info",
				new JSONObject().put("SHAREDDEVICEID", devices.details.get(0).device_id));
		assertEquals("[{\"FIRSTNAME\":\"Bo\",\"LASTNAME\":\"Ray\",\"STATUS\":\"0\",\"GUEST\":\"" + guest + "\"}]", info);
		// sdev lists only accepted shares, so the guest's reply is "[]"; length minus 2 is 0.
		assertEquals(0, bo.call("sdev", new JSONObject()).length() - 2);
	}

	@Test
	public void mainRegistersThePhoneForPushes() throws Exception {
		newAccount();
		// Passes once a registration id exists and the app has saved that same id under GCMSAVED.
		idleUntil(() -> !GCMRegistrar.getRegistrationId(app()).isEmpty()
				&& GCMRegistrar.getRegistrationId(app()).equals(app().getSharedPreferences("MyPref", 0).getString("GCMSAVED", "")));
	}

	/** This phone, signed in as guest with pushes registered; host has shared its phone with it. */
	OtherPhone sharedWithThisPhone() throws Exception {
		Robolectric.buildActivity(Loading.class).setup();
		signUp(guest, "secret1");
		// The backend queues a share message only for push tokens the guest has registered when
		// share runs, so this wait must come before the share.
		idleUntil(() -> !app().getSharedPreferences("MyPref", 0).getString("GCMSAVED", "").isEmpty());
		// The host's device is this OtherPhone's id "p-host", synced with two contacts. The
		// backend keys devices by _deviceid, so that id is also the SHAREDDEVICEID below.
		OtherPhone host = new OtherPhone("p-host").as(email).linkAndSync("{\"1\":"
				+ ContactsTest.contact("Amy Adams", "555 1", null) + ",\"2\":" + ContactsTest.contact("Al Ames", null, null) + "}");
		assertEquals("0x113", host.call("share", new JSONObject().put("GUEST", guest).put("SHAREDDEVICEID", "p-host")));
		return host;
	}

	/** Plays the push service: hands the backend's messages for this phone to GCMIntentService. */
	void deliverPushes() throws Exception {
		// takePushes removes what it returns, so a second call delivers nothing new.
		for (String message : backend.takePushes(GCMRegistrar.getRegistrationId(app())))
			new GCMIntentService().onMessage(app(), new Intent().putExtra("message", message));
	}

	@Test
	public void aShareRequestIsNotifiedListedAndAccepted() throws Exception {
		sharedWithThisPhone();
		deliverPushes();
		Notification notification = shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE))
				.getNotification(0);
		// The intent the notification would open, so Request starts as if the user tapped it.
		Intent open = shadowOf(notification.contentIntent).getSavedIntent();
		Request request = Robolectric.buildActivity(Request.class, open).setup().get();
		assertEquals("notification", request.from);
		assertEquals(1, request.details.size());
		assertEquals("Bo Ray", request.details.get(0).name);
		assertEquals("Bo's phone", request.details.get(0).device_name);
		// TIMEREQUESTED was set when share ran moments ago, so it reads NOW;
		// requestTimesReadAsLabels covers older times.
		assertEquals("NOW", request.details.get(0).time);
		Screens.row(request.list, 0).findViewById(R.id.llRequestRowAccept).performClick();
		assertEquals(0, request.details.size());
		Main main = Robolectric.buildActivity(Main.class).setup().get();
		main.tvTabShared.performClick();
		Share share = (Share) ContactsTest.tab(main);
		ContactsTest.waitRows(share.list, 1);
		assertEquals("Bo's phone", share.details.get(0).device_name);
		assertEquals(email, share.details.get(0).host);
		// Both contacts synced by the host have been stored for the share.
		idleUntil(() -> ContactsTest.deviceContacts("share") == 2);
		clickRow(share.list, 0);
		ContactList contacts = next(ContactList.class);
		idleUntil(() -> contacts.list.getAdapter() != null);
		// Rows are sorted under a letter header, so "Al" comes before "Amy".
		assertEquals(List.of("header A", "Al Ames", "Amy Adams"), ContactsTest.names(contacts));
	}

	@Test
	public void aDeniedShareRequestEndsTheShare() throws Exception {
		OtherPhone host = sharedWithThisPhone();
		deliverPushes();
		Request request = Robolectric.buildActivity(Request.class).setup().get();
		Screens.row(request.list, 0).findViewById(R.id.llRequestRowDeny).performClick();
		// BooleanSupplier cannot throw checked exceptions, so failures are rethrown as
		// AssertionError. A RESPONSE other than "1" makes the backend remove the share, and info
		// then returns "[]".
		idleUntil(() -> {
			try {
				return host.call("info", new JSONObject().put("SHAREDDEVICEID", "p-host")).equals("[]");
			} catch (Exception e) {
				throw new AssertionError(e);
			}
		});
	}

	/** Accepts the waiting share as this phone's user from another phone, then opens the Shared tab. */
	Share acceptedShare(OtherPhone host) throws Exception {
		// The guest accepts from a different phone id, so this phone learns of it only when the
		// Shared tab refreshes.
		new OtherPhone("p-guest").as(guest).call("response",
				new JSONObject().put("RESPONSE", "1").put("HOST", email).put("SHAREDDEVICEID", "p-host"));
		Main main = Robolectric.buildActivity(Main.class).setup().get();
		main.tvTabShared.performClick();
		Share share = (Share) ContactsTest.tab(main);
		ContactsTest.waitRows(share.list, 1);
		return share;
	}

	@Test
	public void theSharedTabListsADeviceWhoseContactsDoNotRead() throws Exception {
		Robolectric.buildActivity(Loading.class).setup();
		signUp(guest, "secret1");
		// The empty string is not a contacts JSON object; the second device, synced below, carries
		// one real contact.
		OtherPhone host = new OtherPhone("p-host").as(email).linkAndSync("");
		new OtherPhone("p-host2").as(email).linkAndSync("{\"1\":" + ContactsTest.contact("Amy Adams", "555 1", null) + "}");
		OtherPhone me = new OtherPhone("p-guest").as(guest);
		for (String id : new String[] { "p-host", "p-host2" }) {
			host.call("share", new JSONObject().put("GUEST", guest).put("SHAREDDEVICEID", id));
			me.call("response", new JSONObject().put("RESPONSE", "1").put("HOST", email).put("SHAREDDEVICEID", id));
		}
		Main main = Robolectric.buildActivity(Main.class).setup().get();
		main.tvTabShared.performClick();
		Share share = (Share) ContactsTest.tab(main);
		ContactsTest.waitRows(share.list, 2);
		// Both devices are listed, but only the one contact from the readable device gets stored.
		idleUntil(() -> ContactsTest.deviceContacts("share") == 1);
		// the contacts went to this app's receiver alone
		for (Intent sent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents())
			if (sent.hasExtra("json"))
				assertEquals(app().getPackageName(), sent.getPackage());
	}

	@Test
	public void theSharedTabKeepsAnUnchangedShareAcrossRefreshes() throws Exception {
		Main main = (Main) acceptedShare(sharedWithThisPhone()).getActivity();
		idleUntil(() -> ContactsTest.deviceContacts("share") == 2);
		main.tvTabDevices.performClick();
		main.tvTabShared.performClick();
		// Runs the tab switch now. The new fragment lists from the database first and then asks
		// the backend for a refresh.
		main.getSupportFragmentManager().executePendingTransactions(); // lists the database, asks for a refresh
		Share again = (Share) main.getSupportFragmentManager().findFragmentById(R.id.flTabs);
		Object fromDatabase = again.list.getAdapter();
		// Waits until the refresh has swapped the adapter that was filled from the database.
		idleUntil(() -> again.list.getAdapter() != fromDatabase);
		// refreshshared returns the unchanged share again; one row and two contacts show it was
		// neither dropped nor duplicated.
		assertEquals(1, again.list.getAdapter().getCount());
		assertEquals(2, ContactsTest.deviceContacts("share"));
	}

	@Test
	public void theSharedTabDropsSharesTheHostEnded() throws Exception {
		OtherPhone host = sharedWithThisPhone();
		Share share = acceptedShare(host);
		// ISHOST "1" lets the host remove the guest; the backend checks that the session email is
		// the share's host.
		assertEquals("0x117", host.call("cancel", new JSONObject().put("GUEST", guest).put("HOST", email)
				.put("SHAREDDEVICEID", "p-host").put("ISHOST", "1")));
		Main main = (Main) share.getActivity();
		main.tvTabDevices.performClick();
		main.tvTabShared.performClick();
		Share again = (Share) ContactsTest.tab(main);
		// The refresh now returns an empty SHAREDDEVICES, so the row and the stored contacts are
		// cleared.
		ContactsTest.waitRows(again.list, 0);
		assertEquals(0, ContactsTest.deviceContacts("share"));
	}

	@Test
	public void aGuestStopsAShareFromTheSharedTab() throws Exception {
		OtherPhone host = sharedWithThisPhone();
		Share share = acceptedShare(host);
		longClick(share.list, 0);
		share.onContextItemSelected(new RoboMenuItem(R.id.menu_infoShare));
		stopSharing(share.getActivity());
		assertEquals("[]", host.call("info", new JSONObject().put("SHAREDDEVICEID", "p-host")));
	}

	@Test
	public void aGuestStopsAShareFromSearch() throws Exception {
		OtherPhone host = sharedWithThisPhone();
		Main main = (Main) acceptedShare(host).getActivity();
		main.tvTabSearch.performClick();
		Search search = (Search) ContactsTest.tab(main);
		Main.etSearch.setText("bo's");
		// Typing "bo's" matches the shared device's name; that device is expected at position 1
		// with this phone's account as host.
		assertEquals(email, search.details.get(1).host);
		Screens.row(search.list, 1).performLongClick();
		search.onContextItemSelected(new RoboMenuItem(R.id.menu_infoShare_search));
		stopSharing(main);
		assertEquals("[]", host.call("info", new JSONObject().put("SHAREDDEVICEID", "p-host")));
	}

	/** DeviceInfo opened from a shared device: Cancel Sharing, confirmed. */
	static void stopSharing(android.app.Activity from) throws Exception {
		DeviceInfo info = next(DeviceInfo.class);
		// On a device shared with this phone the menu item reads "Cancel Sharing"; on the host's
		// own device it reads "Cancel All Sharing".
		assertEquals("Cancel Sharing", info.cancelItem.getTitle().toString());
		shadowOf(info).clickMenuItem(R.id.action_cancel);
		answer("Yes");
		waitToast("Sharing cancelled");
		assertTrue(info.isFinishing());
		assertEquals(0, ContactsTest.deviceContacts("share"));
	}

	@Test
	public void deviceInfoListsGuestsAndCancelsOneThenAll() throws Exception {
		Devices devices = linkedHost(newAccount());
		// The id of this phone's linked device, which the other sessions share.
		String id = devices.details.get(0).device_id;
		for (String g : new String[] { guest, "second" + guest }) {
			// Each guest needs an account, or share would be refused.
			new OtherPhone("p-" + g).as(g);
			assertEquals("0x113", new OtherPhone("p-look").as(email).call("share",
					new JSONObject().put("GUEST", g).put("SHAREDDEVICEID", id)));
		}
		// Only the first guest accepts, so the two rows read Accepted and Pending.
		new OtherPhone("p-" + guest).as(guest).call("response",
				new JSONObject().put("RESPONSE", "1").put("HOST", email).put("SHAREDDEVICEID", id));
		longClick(devices.list, 0);
		devices.onContextItemSelected(new RoboMenuItem(R.id.menu_info));
		DeviceInfo info = next(DeviceInfo.class);
		ContactsTest.waitRows(info.list, 2);
		List<String> shown = new ArrayList<>();
		for (int i = 0; i < 2; i++)
			shown.add(((android.widget.TextView) Screens.row(info.list, i).findViewById(R.id.tvDeviceInforowStatus)).getText()
					+ " " + info.details.get(i).device_name);
		assertEquals(List.of("Accepted " + guest, "Pending second" + guest), shown);
		// Row 1 is the pending second guest; its dialog offers "Cancel Share".
		clickRow(info.list, 1);
		answer("Cancel Share");
		waitToast("Sharing cancelled");
		assertEquals(1, info.details.size());
		assertEquals("Cancel All Sharing", info.cancelItem.getTitle().toString());
		shadowOf(info).clickMenuItem(R.id.action_cancel);
		answer("Yes");
		waitToast("All Sharing Cancelled");
		// With the last guest gone, the no-guests text is shown.
		assertEquals(View.VISIBLE, info.tvDeviceNot.getVisibility());
		assertEquals("[]", new OtherPhone("p-look").as(email).call("info", new JSONObject().put("SHAREDDEVICEID", id)));
	}

	@Test
	public void requestTimesReadAsLabels() throws Exception {
		newAccount();
		// 40 days is 3,456,000,000 ms, more than an int holds, so the L keeps the multiplication
		// in long.
		long now = System.currentTimeMillis(), longAgo = now - 40 * 24 * 3600000L;
		Database db = new Database(app());
		db.open();
		// Rows go straight into the database, with no push, so Request reads them as stored.
		for (long time : new long[] { now, longAgo })
			db.insertIntoRequest(new JSONObject().put("FIRSTNAME", "Bo").put("LASTNAME", "Ray").put("DEVICEID", "d")
					.put("HOST", "h").put("DEVICENAME", "n").put("TIMEREQUESTED", String.valueOf(time)).toString());
		db.close();
		Request request = Robolectric.buildActivity(Request.class).setup().get();
		assertEquals("NOW", request.details.get(0).time);
		// Older times are shown as dd-MM-yyyy HH:mm in the default time zone.
		assertEquals(new java.text.SimpleDateFormat("dd-MM-yyyy HH:mm").format(new java.util.Date(longAgo)),
				request.details.get(1).time);
	}
}
