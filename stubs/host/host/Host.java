/*
 * The host's part of the phone, played by the start and the tests under Robolectric: the backend
 * stand-in, the contacts store stand-in, the device's id (Robolectric's phone has none), and
 * opening the activity the app asked for, since Robolectric only records startActivity.
 */
package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.function.BooleanSupplier;

public class Host {

	/** Sets the phone up with deviceId as its ANDROID_ID; returns the backend it talks to. */
	public static BackendServer phone(String deviceId) throws Exception {
		BackendServer backend = BackendServer.start();
		ContactsStore.register();
		Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
				Settings.Secure.ANDROID_ID, deviceId);
		return backend;
	}

	/** Runs the main looper until done holds (replies arrive on other threads), for 10 s at most. */
	public static void idleUntil(BooleanSupplier done) throws InterruptedException {
		long end = System.currentTimeMillis() + 10000;
		do {
			shadowOf(Looper.getMainLooper()).idle();
			if (done.getAsBoolean())
				return;
			Thread.sleep(20);
		} while (System.currentTimeMillis() < end);
		throw new AssertionError("timed out waiting for the app");
	}

	/** Opens the activity the app started last, as the phone would. */
	public static Activity next() throws InterruptedException {
		Intent[] started = new Intent[1];
		idleUntil(() -> (started[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
		try {
			Class<? extends Activity> cls = Class.forName(started[0].getComponent().getClassName())
					.asSubclass(Activity.class);
			return Robolectric.buildActivity(cls, started[0]).setup().get();
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}
}
