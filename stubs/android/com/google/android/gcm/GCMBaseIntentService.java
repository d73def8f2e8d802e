/*
 * Stand-in for the push library's GCMBaseIntentService (com.google.android.gcm), which no
 * package registry serves: the callbacks the app's GCMIntentService overrides. The library finds
 * that service as <package>.GCMIntentService; so does registered here.
 */
package com.google.android.gcm;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

public abstract class GCMBaseIntentService extends IntentService {

	protected GCMBaseIntentService(String... senderIds) {
		super("GCMIntentService");
	}

	protected abstract void onRegistered(Context context, String registrationId);

	protected abstract void onUnregistered(Context context, String registrationId);

	protected abstract void onError(Context context, String errorId);

	protected abstract void onMessage(Context context, Intent intent);

	/** A push message (extras as the sender gave them) arriving for this app. */
	@Override
	protected void onHandleIntent(Intent intent) {
		onMessage(getApplicationContext(), intent);
	}

	static void registered(Context context, String regId) {
		try {
			GCMBaseIntentService service = (GCMBaseIntentService) Class
					.forName(context.getPackageName() + ".GCMIntentService").newInstance();
			service.onRegistered(context, regId);
		} catch (Exception e) {
			throw new IllegalStateException("no GCMIntentService in " + context.getPackageName(), e);
		}
	}
}
