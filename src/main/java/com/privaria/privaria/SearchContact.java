/*
 * Lets the user pick who gets the device named by the DEVICEID extra. Every change to the trimmed
 * search text rebuilds the contact list from the database and sets a new adapter. Tapping a row
 * reads the first e-mail address from the stored contact JSON and asks for confirmation.
 * Confirming posts a share request with that address and the device id, and the decrypted reply
 * code picks the toast, a logout, or closing the screen.
 */
package com.privaria.privaria;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.JsonObject;
import com.koushikdutta.async.future.FutureCallback;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Picks who to share the device of the DEVICEID extra with: a search box over the synced
 * contacts; tapping one with an e-mail address sends the share request to that address.
 */
public class SearchContact extends ActionBarActivity implements AdapterView.OnItemClickListener {
	/**
	 * Replaced wholesale by each search. The adapter and onItemClick index into it, so row
	 * positions always match the latest search.
	 */
	ArrayList<GettersAndSetters> details = new ArrayList<GettersAndSetters>();
	ListView list;
	EditText etSearch;
	Typeface avMedium, avLight;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.search_contact);
		avMedium = Typeface.createFromAsset(getAssets(), "Avenir LT 65 Medium.ttf");
		avLight = Typeface.createFromAsset(getAssets(), "Avenir LT 35 Light.ttf");
		ActionBar action = getSupportActionBar();
		action.setCustomView(R.layout.actionbar_title);
		action.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
		action.setDisplayHomeAsUpEnabled(false);
		action.setDisplayUseLogoEnabled(false);
		TextView title = (TextView) action.getCustomView().findViewById(R.id.tvActiobarTitle);
		title.setText("Share");
		title.setTypeface(avMedium);
		RelativeLayout rlActionBack = (RelativeLayout) action.getCustomView().findViewById(R.id.rlActionBack);
		rlActionBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		list = (ListView) findViewById(R.id.lvList);
		etSearch = (EditText) findViewById(R.id.etSearch);
		etSearch.setTypeface(avLight);
		etSearch.addTextChangedListener(new TextWatcher() {
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			public void afterTextChanged(Editable s) {
				search(s.toString().trim());
			}
		});
		list.setOnItemClickListener(this);
		// The same search with "" fills the list when the screen opens.
		search("");
	}

	private void search(String text) {
		details = new ArrayList<GettersAndSetters>();
		try {
			Database db = new Database(this);
			db.open();
			Cursor c = db.searchAllContact(text);
			while (c.moveToNext()) {
				GettersAndSetters Details = new GettersAndSetters();
				Details.setName(c.getString(c.getColumnIndex("name")));
				Details.setContactString(c.getString(c.getColumnIndex("json")));
				details.add(Details);
			}
			c.close();
			db.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		// A new adapter is set even after an error, showing the rows read before it.
		list.setAdapter(new CustomAdaptor());
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		String guest = "";
		try {
			// The stored contact is in ContactClass's format. A missing array or bad JSON leaves
			// guest as "".
			JSONArray emails = new JSONObject(details.get(position).contactString).optJSONArray("EMAILADDRESSES");
			if (emails != null && emails.length() > 0)
				guest = emails.getJSONObject(0).getString("EMAIL");
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (guest.contentEquals("")) {
			Toast.makeText(this, "This contact has no email address", Toast.LENGTH_LONG).show();
			return;
		}
		final String email = guest;
		AlertDialog dd = new AlertDialog.Builder(this).create();
		dd.setMessage("Share this device with " + details.get(position).name + " (" + email + ")?");
		// Yes is attached as the negative button and is the one that sends the request; No, the
		// positive button, only closes the dialog.
		dd.setButton(DialogInterface.BUTTON_NEGATIVE, "Yes", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				share(email);
			}
		});
		dd.setButton(DialogInterface.BUTTON_POSITIVE, "No", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
			}
		});
		dd.show();
	}

	private void share(String guest) {
		// Offline, nothing is sent and the dialog's choice is dropped.
		if (!new ConnectionDetector(this).isConnectingToInternet()) {
			Toast.makeText(this, "No internet Connection Please try again later", Toast.LENGTH_LONG).show();
			return;
		}
		JsonObject json = Main.userJson(this);
		json.addProperty(StaticVariables.GUEST, guest);
		// The device id comes from the DEVICEID extra of the intent that started this screen.
		json.addProperty(StaticVariables.SHAREDDEVICEID, getIntent().getStringExtra("DEVICEID"));
		Main.post(this, "share", json).setCallback(new FutureCallback<String>() {
			@Override
			public void onCompleted(Exception e, String result) {
				try {
					String decryptedResult = EncryptionClass.decrypt(result, SearchContact.this);
					// "0x201" logs out, "0x113" confirms and closes the screen, "0x114" means no
					// account for that address, and anything else reports a failure.
					if (decryptedResult.contentEquals("0x201")) {
						Main.logout(SearchContact.this);
					} else if (decryptedResult.contentEquals("0x113")) {
						Toast.makeText(SearchContact.this, "Share request sent", Toast.LENGTH_LONG).show();
						finish();
					} else if (decryptedResult.contentEquals("0x114")) {
						Toast.makeText(SearchContact.this, "This person has no account yet", Toast.LENGTH_LONG).show();
					} else {
						Toast.makeText(SearchContact.this, "Unable to share device", Toast.LENGTH_LONG).show();
					}
				} catch (Exception ex) {
					// An exception while decrypting or handling the reply is shown as the same
					// failure toast.
					ex.printStackTrace();
					Toast.makeText(SearchContact.this, "Unable to share device", Toast.LENGTH_LONG).show();
				}
			}
		});
	}

	/**
	 * getItem returns the position itself, not the row; rows are read from details by position.
	 */
	private class CustomAdaptor extends BaseAdapter {
		public int getCount() {
			return details.size();
		}

		public Object getItem(int position) {
			return position;
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			// Recycled rows are reused as they are; only the name text and typeface are set again.
			if (convertView == null)
				convertView = ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE))
						.inflate(R.layout.contact_row, null);
			TextView name = (TextView) convertView.findViewById(R.id.tvContactRowName);
			name.setText(details.get(position).name);
			name.setTypeface(avMedium);
			return convertView;
		}
	}
}
