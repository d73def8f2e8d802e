/*
 * Searches the locally stored devices and their contacts as the user types into Main.etSearch.
 * onCreateView loads every device row from Database into devices through bindData, then attaches a
 * TextWatcher that rebuilds the details list on each edit. A blank query empties the list; any
 * other query goes to searchDevices, which flattens the results into header, device and contact
 * entries. CustomAdaptor draws details with one of three row layouts, chosen by each entry's num.
 * Row clicks and context menu items read entries back from details by position, with itemPosition
 * set on long press.
 */
package com.privaria.privaria;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.format.DateFormat;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

import org.json.JSONObject;

@SuppressWarnings("unused")
public class Search extends Fragment implements AdapterView.OnItemClickListener {
	/**
	 * DEVICE, TITLE and CONTACT serve both as the num tag on entries and as adapter view-type ids,
	 * so they must stay within 0 to LIST_ITEM_TYPE_COUNT minus one.
	 */
	private static final int DEVICE = 0;
	private static final int TITLE = 1;
	private static final int CONTACT = 2;
	/**
	 * The flattened result rows currently shown. Each search replaces the list, and click handlers
	 * index it by position, so it must be the same list the current adapter holds.
	 */
	ArrayList<GettersAndSetters> details;
	/**
	 * Index into details of the device row last long-pressed; onContextItemSelected reads it.
	 */
	int itemPosition;
	ListView list;
	/**
	 * All devices, loaded once per view creation. Searches filter this list in memory instead of
	 * re-reading device rows.
	 */
	ArrayList<GettersAndSetters> devices;
	Typeface avBlack, avMedium, avLight;
	LinearLayout llDevicesNo;
	TextView tvDevicesNodevice, tvDevicesMessage, tvDevicesLight;
	/**
	 * Kept so that onDestroyView can remove this exact instance from the shared Main.etSearch
	 * field.
	 */
	TextWatcher watcher;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// With no parent container the fragment returns no view at all.
		if (container == null) {
			return null;
		}
		View theLayout = inflater.inflate(R.layout.search, container, false);
		llDevicesNo = (LinearLayout) theLayout.findViewById(R.id.llDevicesNo);
		avBlack = Typeface.createFromAsset(getActivity().getAssets(),
				"Avenir LT 95 Black.ttf");
		avMedium = Typeface.createFromAsset(getActivity().getAssets(),
				"Avenir LT 65 Medium.ttf");
		avLight = Typeface.createFromAsset(getActivity().getAssets(),
				"Avenir LT 35 Light.ttf");
		list = (ListView) theLayout.findViewById(R.id.lvList);
		tvDevicesNodevice = (TextView) theLayout
				.findViewById(R.id.tvDevicesNodevice);
		tvDevicesMessage = (TextView) theLayout
				.findViewById(R.id.tvDevicesMessage);
		tvDevicesLight = (TextView) theLayout.findViewById(R.id.tvDevicesLight);
		tvDevicesNodevice.setTypeface(avMedium);
		tvDevicesMessage.setTypeface(avLight);
		tvDevicesLight.setTypeface(avLight);
		// Must run before the watcher is attached, because searchDevices iterates devices.
		bindData();

		Main.etSearch.addTextChangedListener(watcher = new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// Whitespace-only queries count as empty, so typing "  " shows an empty list and
				// the no-devices panel.
				if (s.toString().trim().contentEquals("")) {
					details = new ArrayList<GettersAndSetters>();
					list.setAdapter(new CustomAdaptor(details, getActivity()));
					llDevicesNo.setVisibility(View.VISIBLE);
				} else {
					searchDevices(s.toString());
				}

			}
		});
		list.setOnItemClickListener(this);
		return theLayout;
	}

	@Override
	public void onDestroyView() {
		// Main.etSearch outlives this view, so without removal the watcher would keep updating a
		// destroyed list.
		Main.etSearch.removeTextChangedListener(watcher);
		super.onDestroyView();
	}

	/**
	 * Each cursor row's json column is parsed for name, id, host and SOURCE, which source turns
	 * into an icon id. The total_contact column becomes text such as "5 Contacts" and device_type
	 * is copied as is. If an exception occurs, devices keeps only the rows parsed before it.
	 */
	private void bindData() {
		devices = new ArrayList<GettersAndSetters>();
		try {
			Database db = new Database(getActivity());
			db.open();
			Cursor dbDevice = db.getAllDevicesInDb();
			dbDevice.moveToFirst();
			while (dbDevice.isAfterLast() == false) {
				GettersAndSetters Details = new GettersAndSetters();
				JSONObject c = new JSONObject(dbDevice.getString(dbDevice
						.getColumnIndex("json")));
				Details.setDevice_name(c.getString("DEVICENAME"));
				Details.setDeviceType(source(c.getString("SOURCE")));
				Details.setDevice_id(c.getString("DEVICEID"));
				Details.setDevice_number(dbDevice.getInt(dbDevice
						.getColumnIndex("total_contact")) + " Contacts");
				Details.setDevType(dbDevice.getString(dbDevice
						.getColumnIndex("device_type")));
				Details.setHost(c.optString("HOST"));
				// LASTUPDATED holds epoch seconds as text unless it is literally "NULL", which is
				// stored unchanged. For example, a value of "1500" becomes "Last Updated "
				// followed by getDate(1500).
				if (!c.getString("LASTUPDATED").contentEquals("NULL")) {
					Details.setUpdated("Last Updated "
							+ getDate(Long.parseLong(c.getString("LASTUPDATED"))));
				} else {
					Details.setUpdated(c.getString("LASTUPDATED"));
				}
				devices.add(Details);
				dbDevice.moveToNext();
			}
			dbDevice.close();
			db.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * details is built in this order: an "ALL DEVICES" header with the device match count and
	 * copies of the matching devices, then, for each device, a header naming it followed by its
	 * contacts returned by getAllDeviceContactShare. A header is added only when its section has
	 * results.
	 */
	private void searchDevices(String searchWord) {
		details = new ArrayList<GettersAndSetters>();
		// getTotalContain uses the same case-insensitive containment test as the loop below, so
		// the header count equals the number of DEVICE rows. For example, the query "ph" against
		// "iPhone" and "Pixel" gives 1.
		int total = getTotalContain(searchWord);
		if (total > 0) {
			GettersAndSetters Details = new GettersAndSetters();
			Details.setNum(TITLE);
			Details.setName("ALL DEVICES");
			Details.setContent(total + " found");
			details.add(Details);
			for (int i = 0; i < devices.size(); i++) {
				if (devices.get(i).device_name.toUpperCase().contains(
						(searchWord.toUpperCase()))) {
					GettersAndSetters gt = devices.get(i);
					// Fields are copied into a new object, so setting num to DEVICE leaves the
					// entry stored in devices untouched.
					GettersAndSetters Details1 = new GettersAndSetters();
					Details1.setNum(DEVICE);
					Details1.setDevice_name(gt.device_name);
					Details1.setDeviceType(gt.deviceType);
					Details1.setDevice_id(gt.device_id);
					Details1.setDevice_number(gt.device_number);
					Details1.setDevType(gt.devType);
					Details1.setUpdated(gt.updated);
					Details1.setHost(gt.host);
					details.add(Details1);
				}
			}
		}
		try {

			Database db = new Database(getActivity());
			db.open();
			// Every device is queried for matching contacts, not only the devices whose names
			// matched.
			for (int i = 0; i < devices.size(); i++) {
				GettersAndSetters gt = devices.get(i);
				Cursor c = db.getAllDeviceContactShare(devices.get(i).device_id,
						devices.get(i).devType, searchWord);
				if (c.getCount() > 0) {
					GettersAndSetters Details = new GettersAndSetters();
					Details.setNum(TITLE);
					Details.setName(gt.device_name);
					Details.setContent(c.getCount() + " found");
					details.add(Details);
					c.moveToFirst();
					while (c.isAfterLast() == false) {
						GettersAndSetters Details1 = new GettersAndSetters();
						String name = c.getString(c.getColumnIndex("name"));
						Details1.setNum(CONTACT);
						Details1.setName(name);
						Details1.setContactString(c.getString(c
								.getColumnIndex("json")));
						Details1.setSelected(false);
						details.add(Details1);
						c.moveToNext();
					}
				}
				c.close();
			}
			// The adapter and the panel visibility are set only after all devices have been
			// queried, so an exception from the database skips both.
			list.setAdapter(new CustomAdaptor(details, getActivity()));
			if (details.size() <= 0) {
				llDevicesNo.setVisibility(View.VISIBLE);
			} else {
				llDevicesNo.setVisibility(View.GONE);
			}
			db.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Acts on the device row at itemPosition. menu_share opens SearchContact with the device id.
	 * menu_info and menu_infoShare_search both open DeviceInfo with the device's contacts text,
	 * update text, name and id. The share variant also passes HOST and "share", and starts for a
	 * result under request code 11, which onActivityResult handles.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {

		switch (item.getItemId()) {
		case R.id.menu_share: {
			Intent ito = new Intent(getActivity(), SearchContact.class);
			ito.putExtra("DEVICEID", details.get(itemPosition).device_id);
			startActivity(ito);
			break;
		}
		case R.id.menu_info: {
			Intent it = new Intent(getActivity(), DeviceInfo.class);
			GettersAndSetters Detail = details.get(itemPosition);
			it.putExtra("CONTACTS", Detail.device_number);
			it.putExtra("LASTUPDATED", Detail.updated);
			it.putExtra("DEVICENAME", Detail.device_name);
			it.putExtra("DEVICEID", Detail.device_id);
			it.putExtra("from", "device");
			startActivity(it);
			break;
		}
		case R.id.menu_infoShare_search: {
			Intent itos = new Intent(getActivity(), DeviceInfo.class);
			GettersAndSetters Details = details.get(itemPosition);
			itos.putExtra("CONTACTS", Details.device_number);
			itos.putExtra("LASTUPDATED", Details.updated);
			itos.putExtra("DEVICENAME", Details.device_name);
			itos.putExtra("DEVICEID", Details.device_id);
			itos.putExtra("HOST", details.get(itemPosition).host);
			itos.putExtra("from", "share");
			startActivityForResult(itos, 11);
			break;
		}
		default:
			break;
		}

		// Every item, handled or not, also falls through to the superclass.
		return super.onContextItemSelected(item);
	}

	// Formats a LASTUPDATED time (seconds) either as a full date or as a relative time compared to now
	private String getDate(long time) {
		Calendar cal = Calendar.getInstance(Locale.ENGLISH);
		cal.setTimeInMillis(time * 1000);
		int year = cal.get(Calendar.YEAR);
		int month = cal.get(Calendar.MONTH);
		int day = cal.get(Calendar.DAY_OF_MONTH);
		Calendar cal2 = Calendar.getInstance(Locale.ENGLISH);
		cal2.setTimeInMillis(System.currentTimeMillis());
		int year2 = cal2.get(Calendar.YEAR);
		int month2 = cal2.get(Calendar.MONTH);
		int day2 = cal2.get(Calendar.DAY_OF_MONTH);
		String date = "";
		// Calendar fields are compared in sequence. A later current year or month, or a gap of
		// more than one day, gives "dd-MM-yyyy HH:mm". A gap of exactly one day gives the
		// yesterday label, and the same day gives relative text. If no branch matches, the empty
		// string is returned.
		if (year2 > year) {
			date = DateFormat.format("dd-MM-yyyy HH:mm", cal).toString();
		} else if (month2 > month) {
			date = DateFormat.format("dd-MM-yyyy HH:mm", cal).toString();
		} else if ((day2 - day) > 1) {
			date = DateFormat.format("dd-MM-yyyy HH:mm", cal).toString();
		} else if ((day2 - day) == 1) {
			date = "YESTURDAY";
		} else if (day2 == day) {
			int hour = cal.get(Calendar.HOUR_OF_DAY);
			int minute = cal.get(Calendar.MINUTE);
			int second = cal.get(Calendar.SECOND);
			int hour2 = cal2.get(Calendar.HOUR_OF_DAY);
			int minute2 = cal2.get(Calendar.MINUTE);
			int second2 = cal2.get(Calendar.SECOND);
			// Minute-of-day difference; seconds are ignored. For example, 09:15 then 11:40 gives
			// 700 - 555 = 145 minutes, and 145 / 60 = 2, so the text is "2 HOURS AGO". A
			// difference of 1 gives "A MINUTE AGO", and zero or less gives "NOW".
			int minutes = (hour2 * 60 + minute2) - (hour * 60 + minute);
			if (minutes >= 60) {
				if (minutes / 60 == 1) {
					date = "AN HOUR AGO";
				} else {
					date = (minutes / 60) + " HOURS AGO";
				}
			} else if (minutes > 0) {
				if (minutes == 1) {
					date = "A MINUTE AGO";
				} else {
					date = minutes + " MINUTES AGO";
				}
			} else {
				date = "NOW";
			}
		}
		return date;
	}

	/**
	 * Unrecognised SOURCE values return 0, which getView passes unchanged to setImageResource.
	 */
	private int source(String s) {
		if (s.contentEquals("IPHONE"))
			return R.drawable.ios;
		else if (s.contentEquals("WINDOWSPHONE"))
			return R.drawable.windows;
		else if (s.contentEquals("ANDROIDPHONE"))
			return R.drawable.android;
		return 0;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Only CONTACT rows open ContactDetails here. DEVICE rows get their click handling from
		// the rlDevicesRow listener in getView, and TITLE rows do nothing.
		if (details.get(position).num == CONTACT) {
			Intent it = new Intent(getActivity(), ContactDetails.class);
			it.putExtra("json", details.get(position).contactString);
			it.putExtra("DISPLAYNAME", details.get(position).name);
			startActivity(it);
		} else if (details.get(position).num == DEVICE) {

		}
	}

	/**
	 * Counts the devices whose upper-cased name contains the upper-cased query.
	 */
	private int getTotalContain(String searchWord) {
		int contain = 0;
		for (int i = 0; i < devices.size(); i++)
			if (devices.get(i).device_name.toUpperCase().contains(searchWord.toUpperCase()))
				contain = contain + 1;
		return contain;
	}

	/**
	 * Since getItemViewType returns an entry's num, the list hands back recycled views only of the
	 * same type. A recycled ViewHolder therefore already has the fields filled in for that layout.
	 */
	private class CustomAdaptor extends BaseAdapter {

		private ArrayList<GettersAndSetters> _data;
		Context _c;
		private static final int LIST_ITEM_TYPE_COUNT = 3;

		public CustomAdaptor(ArrayList<GettersAndSetters> data, Context c) {
			_data = data;
			_c = c;
		}

		@Override
		public int getItemViewType(int position) {
			GettersAndSetters data = _data.get(position);
			// An entry with any other num is drawn with the device layout.
			int type = DEVICE;
			if (data.num == DEVICE)
				type = DEVICE;
			else if (data.num == TITLE)
				type = TITLE;
			else if (data.num == CONTACT)
				type = CONTACT;
			return type;
		}

		public void addItem(GettersAndSetters item) {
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
			// Returns the position, not the entry; the click handlers here index details directly
			// instead.
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		class ViewHolder {
			TextView tvDeviceNum, tvDeviceRowName, tvSearchActionContent,
					tvSearchActionTitle, tvDeviceUpdated, name;
			LinearLayout cover;
			ImageView ivPhone;
			RelativeLayout rlDevicesRow;
		}

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			final ViewHolder holder;
			final GettersAndSetters gt = _data.get(position);
			if (convertView == null) {
				LayoutInflater vi = (LayoutInflater) _c
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				holder = new ViewHolder();
				int type = getItemViewType(position);
				switch (type) {
				case DEVICE:
					convertView = vi.inflate(R.layout.device_row, null);
					holder.ivPhone = (ImageView) convertView
							.findViewById(R.id.ivPhone);
					holder.tvDeviceRowName = (TextView) convertView
							.findViewById(R.id.tvDeviceRowName);
					holder.tvDeviceNum = (TextView) convertView
							.findViewById(R.id.tvDeviceNum);
					holder.tvDeviceUpdated = (TextView) convertView
							.findViewById(R.id.tvDeviceUpdated);
					holder.rlDevicesRow = (RelativeLayout) convertView
							.findViewById(R.id.rlDevicesRow);
					convertView.setTag(holder);
					break;
				case TITLE:
					convertView = vi.inflate(R.layout.search_action_title, null);
					holder.tvSearchActionContent = (TextView) convertView
							.findViewById(R.id.tvSearchActionContent);
					holder.tvSearchActionTitle = (TextView) convertView
							.findViewById(R.id.tvSearchActionTitle);
					convertView.setTag(holder);
					break;
				case CONTACT:
					convertView = vi.inflate(R.layout.contact_row, null);
					holder.name = (TextView) convertView
							.findViewById(R.id.tvContactRowName);
					holder.cover = (LinearLayout) convertView
							.findViewById(R.id.ivLysricCustomcover);
					convertView.setTag(holder);
					break;
				}
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			// Binding runs for new and recycled views alike. Listeners are attached again on each
			// bind so they capture this row's position and gt.
			int type = getItemViewType(position);
			switch (type) {
			case DEVICE:
				holder.tvDeviceNum.setText(gt.device_number);
				holder.tvDeviceRowName.setText(gt.device_name);
				holder.ivPhone.setImageResource(gt.deviceType);
				holder.tvDeviceUpdated.setText(gt.updated);
				holder.tvDeviceRowName.setTypeface(avMedium);
				holder.tvDeviceNum.setTypeface(avLight);
				holder.tvDeviceUpdated.setTypeface(avLight);
				holder.rlDevicesRow
						.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {

							@Override
							public void onCreateContextMenu(ContextMenu menu,
									View v, ContextMenu.ContextMenuInfo menuInfo) {
								MenuInflater inflate = getActivity()
										.getMenuInflater();
								// Devices whose devType is "share" get share_context_search, whose
								// menu_infoShare_search item is handled in onContextItemSelected.
								// All other devices get device_context.
								if (gt.devType.contentEquals("share")) {
									inflate.inflate(R.menu.share_context_search,
											menu);
								} else {
									inflate.inflate(R.menu.device_context, menu);
								}
							}
						});
				holder.rlDevicesRow.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						Intent it = new Intent(getActivity(), ContactList.class);
						// Reads from details rather than _data; they are the same list because
						// every adapter here is built from details.
						it.putExtra("DEVICENAME", details.get(position).device_name);
						it.putExtra("contact", details.get(position).contactString);
						it.putExtra("DEVICEID", details.get(position).device_id);
						it.putExtra("from", details.get(position).devType);
						startActivity(it);
					}
				});

				holder.rlDevicesRow.setOnLongClickListener(new View.OnLongClickListener() {

					@Override
					public boolean onLongClick(View v) {
						// Remember the row so the context menu acts on it
						itemPosition = position;
						// Returning false leaves the long press unconsumed, so the context menu
						// listener still runs after itemPosition is set.
						return false;
					}
				});
				break;
			case TITLE:
				holder.tvSearchActionTitle.setText(gt.name);
				holder.tvSearchActionTitle.setTypeface(avMedium);
				holder.tvSearchActionContent.setText(gt.content);
				holder.tvSearchActionContent.setTypeface(avLight);
				break;
			case CONTACT:
				holder.name.setText(gt.name);
				holder.name.setTypeface(avMedium);
				// Entries built by searchDevices always start unselected, so the cover stays
				// hidden unless something later calls setSelected(true).
				if (details.get(position).isSelected()) {
					holder.cover.setVisibility(View.VISIBLE);
				} else {
					holder.cover.setVisibility(View.GONE);
				}
				break;
			}
			return convertView;
		}

	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only a RESULT_OK reply to the DeviceInfo share launch (request 11) clears results.
		// setText("") also fires the watcher's empty branch, which clears the list and shows the
		// panel a second time.
		if (resultCode == Activity.RESULT_OK) {
			if (requestCode == 11) {
				details = new ArrayList<GettersAndSetters>();
				list.setAdapter(new CustomAdaptor(details, getActivity()));
				Main.etSearch.setText("");
				llDevicesNo.setVisibility(View.VISIBLE);
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

}
