/*
 * Receives what the push library delivers for the sender id in StaticVariables. A new registration
 * only triggers the app broadcast of type "gcm", and errors are printed. An incoming message is
 * parsed as JSON, stored raw in the request table, and shown as a notification that opens Request.
 */
package com.privaria.privaria;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

import com.google.android.gcm.GCMBaseIntentService;

import org.json.JSONObject;

/** Takes what the push library hands over: the registration id and share requests. */
public class GCMIntentService extends GCMBaseIntentService {

	public GCMIntentService() {
		super(StaticVariables.SENDER_ID);
	}

	@Override
	protected void onRegistered(Context context, String registrationId) {
		// MyReceiver sends the new id to the server
		Intent it = new Intent("com.privaria.privaria.broadcast");
		// The registration id itself is not put in the intent; the receiver gets only the type.
		it.putExtra("type", "gcm");
		context.sendBroadcast(it);
	}

	@Override
	protected void onUnregistered(Context context, String registrationId) {
	}

	@Override
	protected void onError(Context context, String errorId) {
		System.out.println("push error: " + errorId);
	}

	/** A share request: stored for the Request screen and notified. */
	@Override
	protected void onMessage(Context context, Intent intent) {
		String message = intent.getStringExtra("message");
		try {
			// Parsing comes first, so text that is not JSON is neither stored nor notified. A JSON
			// message that lacks FIRSTNAME, LASTNAME or DEVICENAME is stored but throws before the
			// notification is posted.
			JSONObject json = new JSONObject(message);
			Database db = new Database(context);
			db.open();
			db.insertIntoRequest(message);
			db.close();
			Intent it = new Intent(context, Request.class);
			it.putExtra("from", "notification");
			it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			// With request code 0 and FLAG_UPDATE_CURRENT, one pending intent is reused and its
			// extras replaced for each message.
			PendingIntent pending = PendingIntent.getActivity(context, 0, it,
					PendingIntent.FLAG_UPDATE_CURRENT);
			// The notification is posted with id 0, so a newer request replaces the one still
			// shown.
			Notification notification = new NotificationCompat.Builder(context)
					.setSmallIcon(R.drawable.android)
					.setContentTitle("Share Request")
					.setContentText(json.getString("FIRSTNAME") + " " + json.getString("LASTNAME")
							+ " wants to share " + json.getString("DEVICENAME") + " with you")
					.setContentIntent(pending)
					.setAutoCancel(true).build();
			((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).notify(0, notification);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
