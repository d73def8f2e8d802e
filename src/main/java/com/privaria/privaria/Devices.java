/*
 * Shows the user's linked devices as a list built from the local Database and keeps it current
 * through broadcasts on the com.privaria.privaria.DISPLAY_MESSAGE action. bindData parses each
 * device row's json column into GettersAndSetters items, and CustomAdaptor renders them; the two
 * AsyncTasks rebuild the items off the UI thread and then re-bind the list on it. The receiver
 * registered in onCreate reacts to "fire", "linkfinish" and "syncfinish" messages. The fragment
 * sends "link", "sync contact", "refreshDevices" and "hide" on the same action. The flags
 * justSent, justSync, refreshMe and showRefreshed carry state between these handlers.
 */
package com.privaria.privaria;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;

import org.json.JSONObject;

public class Devices extends Fragment implements AdapterView.OnItemClickListener {
/**
 * Backing list for the ListView and for click handlers; bindData replaces it with a new list
 * rather than editing it in place.
 */
ArrayList<GettersAndSetters> details;
boolean delete=false;
ArrayList<GettersAndSetters> temp;
RelativeLayout rlDevicesButton;
ListView list;
Button bDevicesLink;
/**
 * Set by a "fire" broadcast without a "forit" extra; refreshDevicesList shows its toast only when
 * this is set, then clears it.
 */
boolean showRefreshed = false;
TextView tvDevicesLight,tvDevicesMessage,tvDevicesNodevice,tvMessage;
LinearLayout llDevicesNo,llLinking;

/**
 * Row index saved on long press so onContextItemSelected knows which device the menu was opened
 * for.
 */
int itemPosition;
Typeface avBlack,avMedium,avLight;
/**
 * justSent marks that this fragment started a link, so a later "linkfinish" is acted on only then;
 * justSync is set once contact syncing begins and cleared on "syncfinish".
 */
boolean justSent=false,justSync=false;
@Override
public View onCreateView(LayoutInflater inflater, ViewGroup container,
		Bundle savedInstanceState) {
	View theLayout=null;
	// With no parent container there is nothing to attach to, so no view or listeners are created.
	if (container == null) {
        return null;
    }
	    theLayout = inflater.inflate(R.layout.devices, container, false);
	    tvDevicesNodevice=(TextView) theLayout.findViewById(R.id.tvDevicesNodevice);
	    tvDevicesMessage=(TextView) theLayout.findViewById(R.id.tvDevicesMessage);
	    tvDevicesLight=(TextView) theLayout.findViewById(R.id.tvDevicesLight);
	    bDevicesLink=(Button) theLayout.findViewById(R.id.bDevicesLink);
	    rlDevicesButton=(RelativeLayout) theLayout.findViewById(R.id.rlDevicesButton);
	    
	    llLinking=(LinearLayout) theLayout.findViewById(R.id.llLinking);
	    tvMessage=(TextView) theLayout.findViewById(R.id.tvMessage);
	    
	    rlDevicesButton.setOnClickListener(new View.OnClickListener(){
	    	@Override
	    	public void onClick(View v) {
	    	   
	    	    	AlertDialog dd = new AlertDialog.Builder(getActivity()).create();
	    			
	    			 dd.setTitle("Are you sure you want to link this device?");
	    			 dd.setMessage("Linking this device will also sync your contacts to this account");
	    			 
	    			 // The "Yes" label sits on the negative button slot and is the one that starts
	    			 // linking; "No" on the positive slot only dismisses.
	    			 dd.setButton(DialogInterface.BUTTON_NEGATIVE, "Yes", new DialogInterface.OnClickListener() {
	    				 @Override
	    				 public void onClick(DialogInterface dialog, int which) {
	    				 	justSent=true;
	    					llDevicesNo.setVisibility(View.GONE);
	    					llLinking.setVisibility(View.VISIBLE);
	    					// Swaps the empty-state panel for the linking panel and asks whoever
	    					// listens on DISPLAY_MESSAGE to start the link; the outcome comes back
	    					// as a "linkfinish" broadcast.
	    					Intent it = new Intent("com.privaria.privaria.DISPLAY_MESSAGE");
		    				it.putExtra("text", "link");
		    				getActivity().sendBroadcast(it);
	    				 }
	    			 }); 
	    			 
	    			 dd.setButton(DialogInterface.BUTTON_POSITIVE, "No", new DialogInterface.OnClickListener() {
	    				 @Override
	    				 public void onClick(DialogInterface dialog, int which) {

	    				 }
	    			 }); 
	    			 dd.show();
	    	    } 
	    	});
	    
	    llDevicesNo=(LinearLayout) theLayout.findViewById(R.id.llDevicesNo);
	    
		avBlack=Typeface.createFromAsset(getActivity().getAssets(),"Avenir LT 95 Black.ttf");
		avMedium=Typeface.createFromAsset(getActivity().getAssets(),"Avenir LT 65 Medium.ttf");
		avLight=Typeface.createFromAsset(getActivity().getAssets(),"Avenir LT 35 Light.ttf");
	
		list = (ListView) (theLayout
			    .findViewById(R.id.lvList)); 
			details = new ArrayList<GettersAndSetters>();
			try {
				Database db = new Database(getActivity());
				
				db.open();
				// Lets the first bindData after the view is built send one "refreshDevices"
				// request with the device timestamps.
				refreshMe=true;
				bindData(db.getAllDevices("device"));
				list.setAdapter(new CustomAdaptor(details,getActivity()));
				// With no devices, the empty-state panel is shown unless StaticVariables.syncing
				// is set, in which case the linking panel reads "syncing devices ..." instead.
				if(details.size()<=0){
					if(!StaticVariables.syncing){
					llDevicesNo.setVisibility(View.VISIBLE);
					
					Cursor cCur =db.getUser();
					cCur.moveToFirst();
					// The link button is offered only when the user row's isfree column is exactly
					// "yes".
					if(cCur.getString(cCur.getColumnIndex("isfree")).contentEquals("yes")){
						System.out.println("came here");
						bDevicesLink.setVisibility(View.VISIBLE);
						rlDevicesButton.setVisibility(View.VISIBLE);
					}else{
						bDevicesLink.setVisibility(View.GONE);
						rlDevicesButton.setVisibility(View.GONE);
					}
					cCur.close();
					}else{
						llDevicesNo.setVisibility(View.GONE);
						llLinking.setVisibility(View.VISIBLE);
						tvMessage.setText("syncing devices ...");
					}
					
				}else{

					llDevicesNo.setVisibility(View.GONE);
					
				}
				db.close();
		    	
			} catch (Exception e) {
				e.printStackTrace();
			}
			tvMessage.setTypeface(avMedium);
			// The context menu comes from R.menu.device_context; which row it refers to is taken
			// from itemPosition, not from menuInfo.
			list.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
			    @Override
			    public void onCreateContextMenu(android.view.ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
			        getActivity().getMenuInflater().inflate(R.menu.device_context, menu);
			    }
			    
			});
			
			
			list.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

                   @Override
                   public boolean onItemLongClick(AdapterView<?> parent,
                                   View view, int position, long id) {
                           // Returning false leaves the long press unconsumed, so the list goes on
                           // to open the context menu.
                           itemPosition=position;
                           return false;
                   }
			});

			
		    tvDevicesNodevice.setTypeface(avMedium);
		    tvDevicesMessage.setTypeface(avLight);
		    tvDevicesLight.setTypeface(avLight);
		    bDevicesLink.setTypeface(avMedium);
		    list.setOnItemClickListener(this);
		    
	    
	    
	return theLayout;
	    
}
/**
 * Maps the SOURCE field to a platform icon; any other value, including a lowercase one, gives 0.
 */
private int source(String source) {
	if(source.contentEquals("IPHONE")){
		return R.drawable.ios;
	}else if(source.contentEquals("WINDOWSPHONE")){
		return R.drawable.windows;
	}else if(source.contentEquals("ANDROIDPHONE")){
		return R.drawable.android;
	}else{
		return 0;
	}
}
/**
 * Walks the cursor from its first row, builds one item per row and closes the cursor; any parse
 * failure aborts the walk and leaves details unchanged, because the swap happens only after the
 * loop.
 */
private void bindData(Cursor cursor) {

		try{
			cursor.moveToFirst();

			
			ArrayList<GettersAndSetters> temp = new ArrayList<GettersAndSetters>();
			
			JsonArray jj = new JsonArray(); // entries mapping device id to last updated
			while(!cursor.isAfterLast()){
				JsonObject obj = new JsonObject();
				GettersAndSetters Details = new GettersAndSetters();
				// Each row stores its device as a JSON string whose DEVICENAME, SOURCE, DEVICEID
				// and LASTUPDATED keys are required; a missing key throws and ends the whole bind.
				JSONObject c= new JSONObject(cursor.getString(cursor.getColumnIndex("json")));
				Details.setDevice_name(c.getString("DEVICENAME"));
				Details.setDeviceType(source(c.getString("SOURCE")));
				Details.setDevice_id(c.getString("DEVICEID"));
				obj.addProperty(c.getString("DEVICEID"), c.getString("LASTUPDATED"));
				

				// The count comes from the row's total_contact column, not from the JSON, e.g. 42
				// gives "42 Contacts".
				Details.setDevice_number(cursor.getInt(cursor.getColumnIndex("total_contact"))+" Contacts");
				// LASTUPDATED is either the literal "NULL", shown as is, or epoch seconds
				// formatted by getDate.
				if(!c.getString("LASTUPDATED").contentEquals("NULL"))
				Details.setUpdated("Last Updated "+getDate(Long.parseLong(c.getString("LASTUPDATED"))));
				else
				Details.setUpdated(c.getString("LASTUPDATED"));
				temp.add(Details);
				cursor.moveToNext();

				jj.add(obj);
			}
			cursor.close();
			details = temp; // a new list: the shown adapter keeps the old one
			// Sent only when at least one device was read; with no devices refreshMe stays true,
			// so a later bind that finds devices sends the request instead.
			if(jj.size() > 0 && refreshMe){
				refreshMe=false;
				Intent it = new Intent("com.privaria.privaria.DISPLAY_MESSAGE");
				it.putExtra("text", "refreshDevices");
				it.putExtra("jsonArray", jj.toString()); 
				getActivity().sendBroadcast(it);
			}
			
		}catch(Exception e){
			e.printStackTrace();
		}
			
}
/**
 * Read and cleared by bindData.
 */
boolean refreshMe=false;
 
/**
 * Opens ContactList for the tapped device, indexing details by the list position.
 */
@Override
public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
	 Intent it = new Intent(getActivity(), ContactList.class);
	    it.putExtra("DEVICENAME", details.get(position).device_name);
	    it.putExtra("contact", details.get(position).contactString);
	    it.putExtra("DEVICEID", details.get(position).device_id);
	    it.putExtra("from", "device");
	    startActivity(it);
	
}
/**
 * Turns epoch seconds into a relative age string measured against the current clock.
 */
private String getDate(long date){
	Calendar cal = Calendar.getInstance(Locale.ENGLISH);
	// The stored value is in seconds, so it is scaled to milliseconds before use.
	cal.setTimeInMillis(date*1000);
	
	System.out.println("time in devices: "+date*1000);
	
	String dateString="";
	Date date1 = new Date(date*1000);
	Date date2 = new Date(System.currentTimeMillis());
	long different = date2.getTime() - date1.getTime();

	long secondsInMilli = 1000;
	long minutesInMilli = secondsInMilli * 60;
	long hoursInMilli = minutesInMilli * 60;
	long daysInMilli = hoursInMilli * 24;

	// The gap is split into days, hours, minutes and seconds by successive division and remainder;
	// e.g. 90,061,000 ms gives 1 day, 1 hour, 1 minute, 1 second.
	long elapsedDays = different / daysInMilli;
	different = different % daysInMilli;

	long elapsedHours = different / hoursInMilli;
	different = different % hoursInMilli;

	long elapsedMinutes = different / minutesInMilli;
	different = different % minutesInMilli;

	long elapsedSeconds = different / secondsInMilli;

	System.out.printf(
	    "%d days, %d hours, %d minutes, %d seconds%n", 
	    elapsedDays,
	    elapsedHours, elapsedMinutes, elapsedSeconds);

	// Only the largest non-zero unit is shown: 1 day gives "A day ago", 2 to 10 days "N days ago",
	// 11 or more the plain date dd-MM-yyyy. A future timestamp makes every part negative (division
	// truncates toward zero), so it falls through to "-5 seconds ago" style text.
	if(elapsedDays>0){
		if(elapsedDays>10){
			dateString=DateFormat.format("dd-MM-yyyy", cal).toString();
		}else if(elapsedDays==1){
			dateString="A day ago";
		}else{
		dateString=elapsedDays+" days ago";
		}
	}else if(elapsedHours>0){
		if(elapsedHours==1){
			dateString="An hour ago";
		}else{
			dateString=elapsedHours+" hours ago";
		}
	}else if(elapsedMinutes>0){
		if(elapsedMinutes==1){
			dateString="A minute ago";
		}else{
			dateString=elapsedMinutes+" minutes ago";
		}
	}else{
		if(elapsedSeconds==0){
			dateString="Now";
		}else if(elapsedSeconds==1){
			dateString="A second ago";
		}else{
			dateString=elapsedSeconds+" seconds ago";
		}
	}
	
	return dateString;
	
}
/**
 * Renders the list handed to it at construction; a refresh builds a new adapter instead of
 * notifying this one.
 */
private class CustomAdaptor extends BaseAdapter{
	 Context _c;
	private ArrayList<GettersAndSetters> _data;
	public CustomAdaptor(ArrayList<GettersAndSetters> data, Context c){
		_data=data;
		_c=c;
	}

	@Override
	public int getCount() {
		return _data.size();
	}

	@Override
	public Object getItem(int position) {
		// Returns the position itself rather than the item; callers read details directly.
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		
		// Rows are recycled, so every field is set on each call to keep a reused row from showing
		// another device's values.
		View v = convertView;
		if (v == null)
		{
		    LayoutInflater vi = (LayoutInflater)_c.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		    v = vi.inflate(R.layout.device_row, null);
		}
		GettersAndSetters gt = _data.get(position);
		ImageView ivPhone=(ImageView) v.findViewById(R.id.ivPhone);
		TextView tvDeviceRowName=(TextView) v.findViewById(R.id.tvDeviceRowName);
		TextView tvDeviceNum=(TextView) v.findViewById(R.id.tvDeviceNum);
		TextView tvDeviceUpdated=(TextView) v.findViewById(R.id.tvDeviceUpdated);
		
		tvDeviceNum.setText(gt.device_number);
		tvDeviceRowName.setText(gt.device_name);
		ivPhone.setImageResource(gt.deviceType);
		tvDeviceUpdated.setText(gt.updated);
		tvDeviceRowName.setTypeface(avMedium);
		tvDeviceNum.setTypeface(avLight);
		tvDeviceUpdated.setTypeface(avLight);
		
		return v;
	}
	
	
}
/**
 * Reloads the devices after a sync finishes; same empty-state rules as onCreateView, including the
 * syncing check.
 */
class loadDevices extends AsyncTask<String, String, String> {
	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		
	}
	@Override
	protected String doInBackground(String... args) {
		
		    
		    
			try{
			Database db = new Database(getActivity());
			
			db.open();
			// Runs on a worker thread, so bindData parses and swaps details there; onPostExecute
			// then binds the new list on the UI thread.
			bindData(db.getAllDevices("device"));
			db.close();
			}catch(Exception e){
				e.printStackTrace();
			}
			return null;
	}
	@Override
	protected void onPostExecute(String result) {
		if (getActivity() == null) return; // the fragment is gone
		list.setAdapter(new CustomAdaptor(details,getActivity()));
		if(details.size()<=0){
			if(!StaticVariables.syncing){
			llDevicesNo.setVisibility(View.VISIBLE);
			

			Database db = new Database(getActivity());
			db.open();
			Cursor cCur =db.getUser();
			cCur.moveToFirst();
			if(cCur.getString(cCur.getColumnIndex("isfree")).contentEquals("yes")){
				System.out.println("came here");
				bDevicesLink.setVisibility(View.VISIBLE);
				rlDevicesButton.setVisibility(View.VISIBLE);
			}else{
				bDevicesLink.setVisibility(View.GONE);
				rlDevicesButton.setVisibility(View.GONE);
			}
			cCur.close();
			db.close();
			}else{
				llDevicesNo.setVisibility(View.GONE);
				llLinking.setVisibility(View.VISIBLE);
				tvMessage.setText("syncing devices ...");
			}
			
			
			
		}else{

			llDevicesNo.setVisibility(View.GONE);
			
		}
		
		
	}
	
}

/**
 * Reloads the devices on a "fire" broadcast; unlike loadDevices it shows the empty-state panel
 * even while syncing.
 */
class refreshDevicesList extends AsyncTask<String, String, String> {
	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		
	}
	@Override
	protected String doInBackground(String... args) {
		
		    
		    
			try{
			Database db = new Database(getActivity());
			
			db.open();
			bindData(db.getAllDevices("device"));
			db.close();
			}catch(Exception e){
				e.printStackTrace();
			}
			
			return null;
	}
	@Override
	protected void onPostExecute(String result) {
		if (getActivity() == null) return; // the fragment is gone
		// The toast appears only for a refresh requested without the "forit" extra.
		if (showRefreshed){
    		Toast.makeText(getActivity(), "Devices refreshed", Toast.LENGTH_LONG).show();
    	}
		showRefreshed=false;
		list.setAdapter(new CustomAdaptor(details,getActivity()));
		if(details.size()<=0){
			llDevicesNo.setVisibility(View.VISIBLE);
			

			Database db = new Database(getActivity());
			db.open();
			Cursor cCur =db.getUser();
			cCur.moveToFirst();
			if(cCur.getString(cCur.getColumnIndex("isfree")).contentEquals("yes")){
				bDevicesLink.setVisibility(View.VISIBLE);
				rlDevicesButton.setVisibility(View.VISIBLE);
			}else{
				bDevicesLink.setVisibility(View.GONE);
				rlDevicesButton.setVisibility(View.GONE);
			}
			cCur.close();
			db.close();
			
		}else{

			llDevicesNo.setVisibility(View.GONE);
			
		}
		
		
	}
}
/**
 * Counts keys whose value parses as a JSON object, stopping at the first that doesn't; e.g. two
 * object values then a plain string gives 2.
 */
private int getTotalContact(JSONObject contact,int itemPosition) {
	int i = 0;
	try {
			Iterator<String> iter = contact.keys();
			while (iter.hasNext()) {
				String key = iter.next();
				String contactString = contact.getString(key);
				new JSONObject(contactString);
				i++;
				
			}
		
	} catch (Exception e) {}
	return i;
}

@Override
public void onDestroy() {
	// Pairs with the registration in onCreate; an exception from an unregistered receiver is
	// logged rather than thrown.
	try {
		getActivity().unregisterReceiver(mHandleMessageReceiver);
	} catch (Exception e) {
		Log.e("UnRegister Receiver Error", "> " + e.getMessage());
	}
	super.onDestroy();
}
/**
 * Handles every DISPLAY_MESSAGE broadcast, including ones this fragment sends itself, whose text
 * values match none of the branches here.
 */
private final BroadcastReceiver mHandleMessageReceiver = new BroadcastReceiver() {
	

    @Override
    public void onReceive(Context context, Intent intent) {
      // Each message is expected to carry a text extra; the comparisons below call contentEquals
      // on it.
      String text = intent.getStringExtra("text");
      if(text.contentEquals("fire")){	
    		try{
    			// A "fire" without "forit" means the refresh should be announced with a toast.
    			if(intent.getStringExtra("forit")==null)
    				showRefreshed=true;
    		new refreshDevicesList().execute();
    		}catch(Exception e){}
    	    
      }else if(text.contentEquals("linkfinish")){
    	  String success = intent.getStringExtra("suc");
    	  // Ignores link results this fragment did not start; "suc" of "1" moves on to contact
    	  // sync, anything else restores the empty-state panel. justSent is cleared either way.
    	  if(justSent){
    		  if(success.contentEquals("1")){
    			  justSync=true;
    			  tvMessage.setText("Syncing Contacts ...");
    			  Intent it = new Intent("com.privaria.privaria.DISPLAY_MESSAGE");
    			  it.putExtra("text", "sync contact");
    			  getActivity().sendBroadcast(it);
    			 
    		  }else{
    			  llDevicesNo.setVisibility(View.VISIBLE);
    			  llLinking.setVisibility(View.GONE);
    			  
    			  
    		  }
    	  }
    	  justSent=false;
    	  
      }else if(text.contentEquals("syncfinish")){
    	  // Both panels are hidden before the reload; loadDevices then decides which one to show
    	  // again.
    	  llDevicesNo.setVisibility(View.GONE);
    	  llLinking.setVisibility(View.GONE);
    	  
    	  new loadDevices().execute();
    	  if(intent.getStringExtra("from")!=null && intent.getStringExtra("from").contentEquals("sync")){
    		  Toast.makeText(getActivity(), "Device synced successfully",
    				  Toast.LENGTH_LONG).show(); 
    	  }
    	  justSync=false;
    	  Intent it = new Intent("com.privaria.privaria.DISPLAY_MESSAGE");
    	  it.putExtra("text", "hide");
    	  getActivity().sendBroadcast(it);
    	  
      }
    }
};

/**
 * Both actions use the row saved by the long-click listener; share opens SearchContact and info
 * opens DeviceInfo with the row's display strings.
 */
@Override
public boolean onContextItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
                case R.id.menu_share:
                	 Intent ito = new Intent(getActivity(), SearchContact.class);
             	    ito.putExtra("DEVICEID", details.get(itemPosition).device_id);
             	    startActivity(ito);
                        break;
                
                case R.id.menu_info:
                	Intent it = new Intent(getActivity(), DeviceInfo.class);
         		    GettersAndSetters Detail = details.get(itemPosition);
         		    it.putExtra("CONTACTS", Detail.device_number);
         		    it.putExtra("LASTUPDATED", Detail.updated);
         		    it.putExtra("DEVICENAME", Detail.device_name);
         		    it.putExtra("DEVICEID", Detail.device_id);
         		    it.putExtra("from", "device");
         		    startActivity(it);
                break;
                default:
        }
        return super.onContextItemSelected(item);
}
// registered once for the fragment's life, as onDestroy unregisters it
@Override
public void onCreate(Bundle savedInstanceState) {
	getActivity().registerReceiver(mHandleMessageReceiver,
			new IntentFilter("com.privaria.privaria.DISPLAY_MESSAGE"));
	super.onCreate(savedInstanceState);
}
}
