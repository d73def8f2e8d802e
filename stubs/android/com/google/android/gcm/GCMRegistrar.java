/*
 * Stand-in for the push library's GCMRegistrar (com.google.android.gcm), which no package
 * registry serves: only the members the app calls. There is no push service here, so register
 * makes a registration id itself and hands it to the app's GCMIntentService the way the library's
 * service does when the push service answers.
 */
package com.google.android.gcm;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

public final class GCMRegistrar {
	private static final String PREFERENCES = "com.google.android.gcm";
	private static final String PROPERTY_REG_ID = "regId";
	private static final String PROPERTY_ON_SERVER = "onServer";

	private GCMRegistrar() {
	}

	private static SharedPreferences prefs(Context context) {
		return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
	}

	/** The library checks for the push service here; this machine has none to check. */
	public static void checkDevice(Context context) {
	}

	/** The library checks the manifest's push permissions here. */
	public static void checkManifest(Context context) {
	}

	public static String getRegistrationId(Context context) {
		return prefs(context).getString(PROPERTY_REG_ID, "");
	}

	public static boolean isRegisteredOnServer(Context context) {
		return prefs(context).getBoolean(PROPERTY_ON_SERVER, false);
	}

	public static void register(Context context, String... senderIds) {
		String regId = UUID.randomUUID().toString();
		prefs(context).edit().putString(PROPERTY_REG_ID, regId).commit();
		GCMBaseIntentService.registered(context, regId);
	}
}
