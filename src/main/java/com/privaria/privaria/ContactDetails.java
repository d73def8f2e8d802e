/*
 * Shows one contact's details, passed in as a JSON string in the launching Intent, as a sectioned
 * list. onCreate sets up a custom action bar and loads the fonts. bindata then turns the JSON into
 * a flat list of GettersAndSetters rows, each tagged with a num that picks its layout, and hands
 * that list to CustomAdaptor. The adapter and onItemClick share the same details list, so a list
 * position indexes it directly. The options menu can broadcast the raw JSON so that another
 * component adds the contact, and phone rows can start a call or an SMS.
 */
package com.privaria.privaria;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class ContactDetails extends ActionBarActivity implements
		AdapterView.OnItemClickListener {
	ListView list;
	/**
	 * Row model shared by the adapter and onItemClick, filled only by bindata in display order.
	 */
	ArrayList<GettersAndSetters> details;
	/**
	 * Assigned in onCreate and read by CustomAdaptor.getView on every bind to style titles and
	 * contents.
	 */
	Typeface avBlack, avLight, avMedium;
	/**
	 * Kept unparsed so the add-to-contact broadcast can forward exactly what this screen received.
	 */
	String jsonString;

	// click types for list rows.
	private static final int PHONENUM = 1;
	private static final int EMAIL = 2;
	private static final int WEBSITE = 3;

	/**
	 * The order matters: the layout and action bar come first, then the fonts and the list view,
	 * and only then bindata. bindata sets the adapter, whose rows need the fonts and the ListView
	 * to exist.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.contact_details);
		ActionBar action = getSupportActionBar();
		action.setCustomView(R.layout.actionbar_title);
		action.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
		// Home-as-up is turned off, so the custom rlActionBack view below gives the way back
		// instead.
		action.setDisplayHomeAsUpEnabled(false);
		action.setDisplayUseLogoEnabled(false);
		TextView title = (TextView) action.getCustomView().findViewById(
				R.id.tvActiobarTitle);
		title.setText(getIntent().getStringExtra("DISPLAYNAME"));
		RelativeLayout rlActionBack = (RelativeLayout) action.getCustomView()
				.findViewById(R.id.rlActionBack);
		// Tapping the back area of the custom bar closes the screen, returning to whatever
		// launched it.
		rlActionBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		avBlack = Typeface.createFromAsset(getAssets(),
				"Avenir LT 95 Black.ttf");
		avMedium = Typeface.createFromAsset(getAssets(),
				"Avenir LT 65 Medium.ttf");
		avLight = Typeface.createFromAsset(getAssets(),
				"Avenir LT 35 Light.ttf");
		title.setTypeface(avMedium);
		// Must exist before bindata runs, because bindata appends every row to this list.
		details = new ArrayList<GettersAndSetters>();
		list = (ListView) findViewById(R.id.lvList);
		// The local jsonString parameter of bindata hides the field, so the field is set
		// separately on the next line for later use by the menu.
		bindata(getIntent().getStringExtra("json"));
		jsonString = getIntent().getStringExtra("json");
		list.setOnItemClickListener(this);

	}

	/**
	 * Builds the rows in a fixed order: an always-present banner, then INFORMATION, PHONE, EMAIL,
	 * ADDRESS, WEBSITES, DATES, SOCIAL PROFILE and INSTANT MESSAGE. Each section gets a num 0
	 * header only when it has content. Any exception is caught and printed. The adapter is set
	 * only as the last step, so a failure midway leaves the list with no adapter, even though
	 * details may already hold some rows.
	 */
	private void bindata(String jsonString) {
		try {
			JSONObject json = new JSONObject(jsonString);
			// Every getJsonValue result is compared with contentEquals, so a null return would
			// throw and end the whole parse through the catch below.
			StaticVariables sv = new StaticVariables(this);

			// title
			String name = "";
			GettersAndSetters Details;

			// The num 3 banner row is always added first, so it sits at position 0 even for an
			// empty contact.
			Details = new GettersAndSetters();
			Details.setNum(3);
			details.add(Details);

			// Each non-empty name part is appended with a trailing space. For example prefix "Dr",
			// first "Ann" and last "Lee" give "Dr Ann Lee ". Each value is looked up twice, once
			// to test and once to append.
			if (!sv.getJsonValue("NAMEPREFIX", json).contentEquals(""))
				name = name + sv.getJsonValue("NAMEPREFIX", json) + " ";
			if (!sv.getJsonValue("FIRSTNAME", json).contentEquals(""))
				name = name + sv.getJsonValue("FIRSTNAME", json) + " ";
			if (!sv.getJsonValue("MIDDLENAME", json).contentEquals(""))
				name = name + sv.getJsonValue("MIDDLENAME", json) + " ";
			if (!sv.getJsonValue("LASTNAME", json).contentEquals(""))
				name = name + sv.getJsonValue("LASTNAME", json) + " ";
			if (!sv.getJsonValue("NAMESUFFIX", json).contentEquals(""))
				name = name + sv.getJsonValue("NAMESUFFIX", json) + " ";
			String phonetic = sv.getJsonValue("PHONETICNAME", json);
			String nickname = sv.getJsonValue("NICKNAME", json);
			// Built the same way as the name: department "Sales" and job title "Manager" with no
			// company give "Sales Manager ".
			String organisation = "";
			if (!sv.getJsonValue("COMPANY", json).contentEquals(""))
				organisation = organisation + sv.getJsonValue("COMPANY", json)
						+ " ";
			if (!sv.getJsonValue("DEPARTMENT", json).contentEquals(""))
				organisation = organisation
						+ sv.getJsonValue("DEPARTMENT", json) + " ";
			if (!sv.getJsonValue("JOBTITLE", json).contentEquals(""))
				organisation = organisation
						+ sv.getJsonValue("JOBTITLE", json) + " ";
			String notes = sv.getJsonValue("NOTES", json);
			// The INFORMATION header is added only if at least one of the five fields is
			// non-empty. Each non-empty field then becomes a num 1 two-line row, always in the
			// order name, phonetic, nickname, organisation, notes.
			if (!name.contentEquals("") || !phonetic.contentEquals("")
					|| !nickname.contentEquals("")
					|| !organisation.contentEquals("")
					|| !notes.contentEquals("")) {
				Details = new GettersAndSetters();
				Details.setNum(0);
				Details.setTitle("INFORMATION");
				details.add(Details);

				if (!name.contentEquals("")) {
					Details = new GettersAndSetters();
					Details.setNum(1);
					Details.setTitle("Name");
					Details.setContent(name);
					details.add(Details);
				}
				if (!phonetic.contentEquals("")) {
					Details = new GettersAndSetters();
					Details.setNum(1);
					Details.setTitle("Phonetic Name");
					Details.setContent(phonetic);
					details.add(Details);
				}
				if (!nickname.contentEquals("")) {
					Details = new GettersAndSetters();
					Details.setNum(1);
					Details.setTitle("Nickname");
					Details.setContent(nickname);
					details.add(Details);
				}
				if (!organisation.contentEquals("")) {
					Details = new GettersAndSetters();
					Details.setNum(1);
					Details.setTitle("Organisation");
					Details.setContent(organisation);
					details.add(Details);
				}
				if (!notes.contentEquals("")) {
					Details = new GettersAndSetters();
					Details.setNum(1);
					Details.setTitle("Notes");
					Details.setContent(notes);
					details.add(Details);
				}
			}

			// phone number
			JSONArray phoneNumbers = sv.getArray("PHONENUMBERS", json);
			// getArray may return null, so both the null check and the length check decide whether
			// the PHONE section exists.
			if (phoneNumbers != null && phoneNumbers.length() > 0) {
				Details = new GettersAndSetters();
				Details.setNum(0);
				Details.setTitle("PHONE");
				details.add(Details);
				for (int i = 0; i < phoneNumbers.length(); i++) {
					JSONObject c = phoneNumbers.getJSONObject(i);
					Details = new GettersAndSetters();
					// num 4 selects the phone_row layout with an SMS button. PHONENUM makes a tap
					// on the row place a call in onItemClick.
					Details.setNum(4);
					Details.setClickType(PHONENUM);
					Details.setDeviceType(R.drawable.phone);
					String label = sv.getJsonValue("PHONELABEL", c);
					// Capitalises the label by lowercasing it all and then uppercasing the first
					// character, so "MOBILE" becomes "Mobile". An empty label stays empty.
					StringBuilder labelBuilder = new StringBuilder(
							label.toLowerCase());
					if (labelBuilder.length() > 0)
						labelBuilder.setCharAt(0,
								Character.toUpperCase(labelBuilder.charAt(0)));
					label = labelBuilder.toString();
					Details.setTitle(label);
					Details.setContent(sv.getJsonValue("PHONENUMBER", c));
					details.add(Details);

				}
			}

			// EMAIL
			JSONArray emailAddresses = sv.getArray("EMAILADDRESSES", json);
			if (emailAddresses != null && emailAddresses.length() > 0) {
				Details = new GettersAndSetters();
				Details.setNum(0);
				Details.setTitle("EMAIL");
				details.add(Details);
				for (int i = 0; i < emailAddresses.length(); i++) {
					JSONObject c = emailAddresses.getJSONObject(i);
					Details = new GettersAndSetters();
					// Email rows use the num 2 icon layout. The EMAIL click type makes a tap open
					// a send intent addressed to this row's content.
					Details.setNum(2);
					Details.setDeviceType(R.drawable.email);
					Details.setClickType(EMAIL);
					String label = sv.getJsonValue("EMAILLABEL", c);
					StringBuilder labelBuilder = new StringBuilder(
							label.toLowerCase());
					if (labelBuilder.length() > 0)
						labelBuilder.setCharAt(0,
								Character.toUpperCase(labelBuilder.charAt(0)));
					label = labelBuilder.toString();
					Details.setTitle(label);
					Details.setContent(sv.getJsonValue("EMAIL", c));
					details.add(Details);

				}
			}
			// ADDRESS
			JSONArray addresses = sv.getArray("ADDRESSES", json);
			if (addresses != null && addresses.length() > 0) {
				Details = new GettersAndSetters();
				Details.setNum(0);
				Details.setTitle("ADDRESS");
				details.add(Details);
				for (int i = 0; i < addresses.length(); i++) {
					JSONObject c = addresses.getJSONObject(i);
					Details = new GettersAndSetters();
					// No click type is set here, so a tap on an address row matches no case in
					// onItemClick.
					Details.setNum(2);
					Details.setDeviceType(R.drawable.address);
					String label = sv.getJsonValue("ADDRESSLABEL", c);
					StringBuilder labelBuilder = new StringBuilder(
							label.toLowerCase());
					if (labelBuilder.length() > 0)
						labelBuilder.setCharAt(0,
								Character.toUpperCase(labelBuilder.charAt(0)));
					label = labelBuilder.toString();
					Details.setTitle(label);

					// Each non-empty part is capitalised like the labels and joined with newlines,
					// in the order street, city, state, zip, country, country code. For example
					// street "1 MAIN ST" and city "SPRINGFIELD" give "1 main st\nSpringfield",
					// because every character after the first is lowercased. Each part is tested
					// for emptiness first, so charAt(0) never sees an empty string here.
					String addressString = "";
					if (!sv.getJsonValue("STREET", c).contentEquals("")) {
						String adlabel = sv.getJsonValue("STREET", c);
						StringBuilder partBuilder = new StringBuilder(
								adlabel.toLowerCase());
						partBuilder.setCharAt(0, Character
								.toUpperCase(partBuilder.charAt(0)));
						adlabel = partBuilder.toString();
						addressString = addressString + adlabel;
					}

					if (!sv.getJsonValue("CITY", c).contentEquals("")) {
						String adlabel = sv.getJsonValue("CITY", c);
						StringBuilder partBuilder = new StringBuilder(
								adlabel.toLowerCase());
						partBuilder.setCharAt(0, Character
								.toUpperCase(partBuilder.charAt(0)));
						adlabel = partBuilder.toString();
						// A newline is added only when something is already present, so the text
						// never starts with a blank line.
						if (!addressString.contentEquals(""))
							addressString = addressString + "\n";
						addressString = addressString + adlabel;
					}

					if (!sv.getJsonValue("STATE", c).contentEquals("")) {
						String adlabel = sv.getJsonValue("STATE", c);
						StringBuilder partBuilder = new StringBuilder(
								adlabel.toLowerCase());
						partBuilder.setCharAt(0, Character
								.toUpperCase(partBuilder.charAt(0)));
						adlabel = partBuilder.toString();
						if (!addressString.contentEquals(""))
							addressString = addressString + "\n";
						addressString = addressString + adlabel;
					}

					if (!sv.getJsonValue("ZIP", c).contentEquals("")) {
						String adlabel = sv.getJsonValue("ZIP", c);
						StringBuilder partBuilder = new StringBuilder(
								adlabel.toLowerCase());
						partBuilder.setCharAt(0, Character
								.toUpperCase(partBuilder.charAt(0)));
						adlabel = partBuilder.toString();
						if (!addressString.contentEquals(""))
							addressString = addressString + "\n";
						addressString = addressString + adlabel;
						System.out.println(adlabel);
					}

					if (!sv.getJsonValue("COUNTRY", c).contentEquals("")) {
						String adlabel = sv.getJsonValue("COUNTRY", c);
						StringBuilder partBuilder = new StringBuilder(
								adlabel.toLowerCase());
						partBuilder.setCharAt(0, Character
								.toUpperCase(partBuilder.charAt(0)));
						adlabel = partBuilder.toString();
						if (!addressString.contentEquals(""))
							addressString = addressString + "\n";
						addressString = addressString + adlabel;
					}

					if (!sv.getJsonValue("COUNTRYCODE", c).contentEquals("")) {
						String adlabel = sv.getJsonValue("COUNTRYCODE", c);
						StringBuilder partBuilder = new StringBuilder(
								adlabel.toLowerCase());
						partBuilder.setCharAt(0, Character
								.toUpperCase(partBuilder.charAt(0)));
						adlabel = partBuilder.toString();
						if (!addressString.contentEquals(""))
							addressString = addressString + "\n";
						addressString = addressString + adlabel;
					}

					// If every part was empty, the row still appears, with its label and empty
					// content.
					Details.setContent(addressString);
					details.add(Details);

				}
			}
			// WEBSITE
			JSONArray websitesArray = sv.getArray("CONTACTURLS", json);
			if (websitesArray != null && websitesArray.length() > 0) {
				Details = new GettersAndSetters();
				Details.setNum(0);
				Details.setTitle("WEBSITES");
				details.add(Details);
				for (int i = 0; i < websitesArray.length(); i++) {
					JSONObject c = websitesArray.getJSONObject(i);
					Details = new GettersAndSetters();
					Details.setNum(2);
					Details.setDeviceType(R.drawable.web);
					// These rows are tagged WEBSITE, but onItemClick only acts on PHONENUM and
					// EMAIL, so tapping one does nothing.
					Details.setClickType(WEBSITE);
					String label = sv.getJsonValue("URLLABEL", c);
					StringBuilder labelBuilder = new StringBuilder(
							label.toLowerCase());
					if (labelBuilder.length() > 0)
						labelBuilder.setCharAt(0,
								Character.toUpperCase(labelBuilder.charAt(0)));
					label = labelBuilder.toString();
					Details.setTitle(label);
					Details.setContent(sv.getJsonValue("URL", c));
					details.add(Details);
				}
			}

			// DATE
			JSONArray dateArray = sv.getArray("DATES", json);
			if (dateArray != null && dateArray.length() > 0) {
				Details = new GettersAndSetters();
				Details.setNum(0);
				Details.setTitle("DATES");
				details.add(Details);
				for (int i = 0; i < dateArray.length(); i++) {
					JSONObject c = dateArray.getJSONObject(i);
					Details = new GettersAndSetters();
					Details.setNum(2);
					Details.setDeviceType(R.drawable.date);
					String label = sv.getJsonValue("DATELABEL", c);
					// Unlike the other sections, the label is capitalised only when non-empty, so
					// an empty DATELABEL gives an empty title and does not end the parse.
					if (!label.contentEquals("")) {
						StringBuilder labelBuilder = new StringBuilder(
								label.toLowerCase());
						labelBuilder
								.setCharAt(0, Character
										.toUpperCase(labelBuilder.charAt(0)));
						label = labelBuilder.toString();
					}
					Details.setTitle(label);
					Details.setContent(sv.getJsonValue("DATE", c));
					details.add(Details);
				}
			}

			// SOCIAL PROFILE
			JSONArray socialprofile = sv.getArray("SOCIALPROFILES", json);
			if (socialprofile != null && socialprofile.length() > 0) {
				Details = new GettersAndSetters();
				Details.setNum(0);
				Details.setTitle("SOCIAL PROFILE");
				details.add(Details);
				for (int i = 0; i < socialprofile.length(); i++) {
					JSONObject c = socialprofile.getJSONObject(i);
					Details = new GettersAndSetters();
					Details.setNum(2);
					Details.setDeviceType(R.drawable.date);
					String label = sv.getJsonValue("SPLABEL", c);
					StringBuilder labelBuilder = new StringBuilder(
							label.toLowerCase());
					if (labelBuilder.length() > 0)
						labelBuilder.setCharAt(0,
								Character.toUpperCase(labelBuilder.charAt(0)));
					label = labelBuilder.toString();
					Details.setTitle(label);
					Details.setContent(sv.getJsonValue("PROFILE", c));
					details.add(Details);
				}
			}

			// INSTANT MESSAGE
			JSONArray instantMessages = sv.getArray("INSTANTMESSAGE", json);
			if (instantMessages != null && instantMessages.length() > 0) {
				Details = new GettersAndSetters();
				Details.setNum(0);
				Details.setTitle("INSTANT MESSAGE");
				details.add(Details);
				for (int i = 0; i < instantMessages.length(); i++) {
					JSONObject c = instantMessages.getJSONObject(i);
					Details = new GettersAndSetters();
					Details.setNum(2);
					Details.setDeviceType(R.drawable.date);
					String label = sv.getJsonValue("IMLABEL", c);
					StringBuilder labelBuilder = new StringBuilder(
							label.toLowerCase());
					if (labelBuilder.length() > 0)
						labelBuilder.setCharAt(0,
								Character.toUpperCase(labelBuilder.charAt(0)));
					label = labelBuilder.toString();
					Details.setTitle(label);
					Details.setContent(sv.getJsonValue("IM", c));
					details.add(Details);
				}
			}

			// The adapter receives the same list instance, which keeps adapter positions and
			// details indexes in step for onItemClick.
			list.setAdapter(new CustomAdaptor(details, ContactDetails.this));
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Add-to-contact shows a confirmation dialog. "Yes" is registered on the negative button slot
	 * and "Cancel" on the positive one, so their on-screen placement follows those slots.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.action_add_to_contact:
			AlertDialog dd = new AlertDialog.Builder(this).create();
			dd.setMessage("Add to your contact");
			dd.setButton(AlertDialog.BUTTON_NEGATIVE, "Yes",
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Sends the unparsed JSON in a broadcast tagged type "add_contact".
							// The toast appears right after sending, without waiting for any
							// result from a receiver.
							Intent it = new Intent(
									"com.privaria.privaria.broadcast");
							it.putExtra("type", "add_contact");
							it.putExtra("json", jsonString);
							it.setPackage(getPackageName());
							sendBroadcast(it);
							Toast.makeText(ContactDetails.this,
									"Contacts inserted", Toast.LENGTH_LONG)
									.show();
						}
					});
			dd.setButton(AlertDialog.BUTTON_POSITIVE, "Cancel",
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
						}
					});
			dd.show();
			break;
		case android.R.id.home:
			finish();
			break;
		}
		// The superclass result is returned even for items handled above.
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Looks the row up in details by the clicked position, which works only because the adapter
	 * shows this same list. Headers, the banner and rows with any other click type fall through
	 * and do nothing.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		GettersAndSetters gt = details.get(position);
		switch (gt.clickType) {
		case PHONENUM:
			// ACTION_CALL dials at once, with no dialer confirmation, and needs the call-phone
			// permission to be granted.
			Intent callIntent = new Intent(Intent.ACTION_CALL);
			callIntent.setData(Uri.parse("tel:" + gt.content));
			startActivity(callIntent);
			break;
		case EMAIL:
			// EXTRA_EMAIL expects an array of addresses, so the single address is wrapped in one.
			String[] maAddress = { gt.content };
			Intent emailIntent = new Intent(Intent.ACTION_SEND);
			emailIntent.putExtra(Intent.EXTRA_EMAIL, maAddress);
			emailIntent.setType("text/plain");
			startActivity(emailIntent);
			break;
		}
	}

	/**
	 * Maps each row's num to one of five view types and inflates a layout per type. Inflated rows
	 * are reused through a ViewHolder stored as the view's tag, so each layout is searched only
	 * once.
	 */
	private class CustomAdaptor extends BaseAdapter {
		private ArrayList<GettersAndSetters> _data;
		Context _c;
		/**
		 * Must cover every value getItemViewType can return (0 to 4), or the ListView's view
		 * recycling breaks.
		 */
		private static final int LIST_ITEM_TYPE_COUNT = 5;

		public CustomAdaptor(ArrayList<GettersAndSetters> data, Context c) {
			_data = data;
			_c = c;
		}

		@Override
		public int getItemViewType(int position) {
			// The map is one-to-one for num 0 to 4, and any other num falls back to type 0, the
			// section-title layout.
			int type = 0;
			GettersAndSetters data = _data.get(position);
			if (data.num == 0)
				type = 0;
			else if (data.num == 1)
				type = 1;
			else if (data.num == 2)
				type = 2;
			else if (data.num == 3)
				type = 3;
			else if (data.num == 4)
				type = 4;
			return type;
		}

		/**
		 * Adds to the list shared with the activity, so details grows too, and the list view
		 * refreshes.
		 */
		public void addItem(final GettersAndSetters item) {
			_data.add(item);
			notifyDataSetChanged();
		}

		@Override
		public int getViewTypeCount() {
			return LIST_ITEM_TYPE_COUNT;
		}

		@Override
		public int getCount() {
			return _data.size();
		}

		@Override
		public Object getItem(int position) {
			// Returns the position, not the row object. Row data is read from details or _data
			// directly instead.
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			// Declared final so the SMS click listener below can capture this row's number.
			final GettersAndSetters gt = _data.get(position);
			ViewHolder holder;
			/*
			 * num == 0 - section title, num == 1 - 2 line display, num == 2 -
			 * row with icon, num == 3 - banner, num == 4 - phone row with sms
			 * button
			 */
			if (convertView == null) {
				LayoutInflater vi = (LayoutInflater) _c
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				holder = new ViewHolder();
				int type = getItemViewType(position);
				switch (type) {
				case 0:
					convertView = vi.inflate(R.layout.actions, null);
					holder.title = (TextView) convertView
							.findViewById(R.id.tvActionTitle);
					convertView.setTag(holder);
					break;
				case 1:
					convertView = vi.inflate(R.layout.information, null);
					holder.content = (TextView) convertView
							.findViewById(R.id.tvInfoName);
					holder.title = (TextView) convertView
							.findViewById(R.id.tvInfoNameTitle);
					convertView.setTag(holder);
					break;
				case 2:
					convertView = vi.inflate(R.layout.phone_row, null);
					holder.content = (TextView) convertView
							.findViewById(R.id.tvInfoName);
					holder.title = (TextView) convertView
							.findViewById(R.id.tvInfoNameTitle);
					holder.image = (ImageView) convertView
							.findViewById(R.id.ivPhoneRowImage);
					holder.sms = (Button) convertView
							.findViewById(R.id.ivPhoneRowSms);
					convertView.setTag(holder);
					break;
				case 3:
					convertView = vi.inflate(R.layout.banner, null);
					// The banner needs no views looked up, so its holder stays empty and binding
					// does nothing for it.
					convertView.setTag(holder);
					break;
				case 4:
					convertView = vi.inflate(R.layout.phone_row, null);
					holder.content = (TextView) convertView
							.findViewById(R.id.tvInfoName);
					holder.title = (TextView) convertView
							.findViewById(R.id.tvInfoNameTitle);
					holder.image = (ImageView) convertView
							.findViewById(R.id.ivPhoneRowImage);
					holder.sms = (Button) convertView
							.findViewById(R.id.ivPhoneRowSms);
					convertView.setTag(holder);
					break;
				}
			} else
				holder = (ViewHolder) convertView.getTag();

			// The type is computed again because the inflate branch above is skipped when a view
			// is recycled.
			int type = getItemViewType(position);
			switch (type) {
			case 0:
				holder.title.setText(gt.title);
				holder.title.setTypeface(avLight);
				break;
			case 1:
				holder.content.setText(gt.content);
				holder.title.setText(gt.title);
				holder.content.setTypeface(avLight);
				holder.title.setTypeface(avMedium);
				break;
			case 2:
				holder.content.setText(gt.content);
				holder.title.setText(gt.title);
				holder.image.setImageResource(gt.deviceType);
				holder.content.setTypeface(avLight);
				holder.title.setTypeface(avMedium);
				break;
			case 3:
				break;
			case 4:
				holder.content.setText(gt.content);
				holder.title.setText(gt.title);
				holder.image.setImageResource(gt.deviceType);
				holder.content.setTypeface(avLight);
				holder.title.setTypeface(avMedium);
				// A new listener replaces the old one on every bind, so a recycled row always
				// texts the number it now shows.
				holder.sms.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						String number = gt.content;
						// Uri.fromParts builds an sms: URI for the number, and ACTION_VIEW hands
						// it to a messaging app.
						startActivity(new Intent(Intent.ACTION_VIEW, Uri
								.fromParts("sms", number, null)));
					}
				});
				break;
			}
			return convertView;
		}

		/**
		 * Which fields are filled depends on the row type: title rows set only title, the banner
		 * sets none, and unset fields stay null.
		 */
		class ViewHolder {
			TextView title, content;
			ImageView image;
			Button sms;
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The inflated menu supplies action_add_to_contact, which onOptionsItemSelected handles.
		getMenuInflater().inflate(R.menu.contact_list_save, menu);
		return super.onCreateOptionsMenu(menu);
	}

}
