package com.privaria.privaria;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;

/**
 * The launcher: nobody signed in goes to Welcome; a signed-in user gets the account's devices
 * fetched, then Main.
 */
public class Loading extends ActionBarActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.loading);
		getSupportActionBar().hide();
		if (!getApplicationContext().getSharedPreferences("MyPref", MODE_PRIVATE)
				.getBoolean(StaticVariables.LOGGED_IN, false)) {
			startActivity(new Intent(this, Welcome.class));
			finish();
			return;
		}
		Main.refreshDevices(this, Main.deviceList(this), new Runnable() {
			public void run() {
				startActivity(new Intent(Loading.this, Main.class));
				finish();
			}
		});
	}
}
