/*
 * Shows the contacts stored for one device as a list grouped under letter header rows. The data is
 * read from Database using the DEVICEID and from intent extras. The user can open a contact,
 * filter by search text, select rows and pass contacts on for saving. The loadContacts task loads the
 * full list off the UI thread into details and then attaches a CustomAdaptor; typing in etSearch
 * requeries and replaces both details and the adapter. onItemClick, onItemLongClick and
 * ActionModeCallback share the selection state through hasLongClicked, numClicks, firstLongClick
 * and each row's selected flag. Saving sends one app-internal broadcast per contact, carrying its
 * JSON, either for every row or only for the selected ones.
 */
package com.privaria.privaria;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.view.ActionMode;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONObject;

public class ContactList extends ActionBarActivity implements AdapterView.OnItemClickListener,
AdapterView.OnItemLongClickListener{
	/**
	 * Rows shown by the list: entries with num 0 are letter headers, and entries with num 1 are
	 * contacts carrying a name, a JSON string and a selected flag. The whole list is replaced on
	 * each load or search.
	 */
	ArrayList<GettersAndSetters> details;
	ListView list;
	Typeface avBlack,avMedium,avLight;
	EditText etSearch;
	ProgressBar pbBar;
	ProgressDialog pDialog;
	/**
	 * Number of rows currently selected in selection mode; when it drops to zero through
	 * deselecting, the action mode ends.
	 */
	int numClicks=0;
	boolean hasLongClicked;
	/**
	 * Set by the long click that starts selection, so the click delivered right after it on the
	 * same row does not immediately deselect that row.
	 */
	boolean firstLongClick=false;
	private ActionMode mActionMode;
	int position=0;
	@SuppressWarnings("static-access")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.contact_list);
		// Replaces the action bar title with a custom view whose title shows the DEVICENAME extra
		// and whose back area closes the activity.
		ActionBar action=this.getSupportActionBar();
		action.setCustomView(R.layout.actionbar_title);
		action.setDisplayOptions(action.DISPLAY_SHOW_CUSTOM);
		pbBar=(ProgressBar)findViewById(R.id.pbBar);
		action.setDisplayHomeAsUpEnabled(false);
		pDialog=new ProgressDialog(ContactList.this);
		TextView title=(TextView)action.getCustomView().
				findViewById(R.id.tvActiobarTitle);
		title.setText(getIntent().getStringExtra("DEVICENAME"));
		RelativeLayout rlActionBack=(RelativeLayout)action.getCustomView().findViewById(R.id.rlActionBack);
		action.setDisplayUseLogoEnabled(false);
		rlActionBack.setOnClickListener(new View.OnClickListener(){

			public void onClick(View v) {
				finish();
			}
			
		});
		// Keeps the soft keyboard hidden on entry even though the search field is on screen.
		getWindow().setSoftInputMode(WindowManager.LayoutParams
			      .SOFT_INPUT_STATE_HIDDEN);
		avBlack=Typeface.createFromAsset(getAssets(),"Avenir LT 95 Black.ttf");
		avMedium=Typeface.createFromAsset(getAssets(),"Avenir LT 65 Medium.ttf");
		avLight=Typeface.createFromAsset(getAssets(),"Avenir LT 35 Light.ttf");
		list=(ListView)findViewById(R.id.lvList);
		etSearch=(EditText)findViewById(R.id.etSearch);
		etSearch.setTypeface(avLight);
		etSearch.addTextChangedListener(new TextWatcher() {

			public void onTextChanged(CharSequence s, int start, int before, int count) {
				
			}
			
			public void beforeTextChanged(CharSequence s, int start,
					int count, int after) {
				
			}
			
			// Each edit requeries the database with the whole current text, rebuilds details with
			// headers and swaps in a new adapter, all on the UI thread. Any failure is printed and
			// the list keeps its previous contents.
			public void afterTextChanged(Editable s) {
				try{
					
					Database db=new Database(ContactList.this);
					db.open();
					Cursor c=db.getAllDeviceContactShare(getIntent().
							getStringExtra("DEVICEID"),getIntent().getStringExtra("from"),s.toString());
					bindData(c);
					c.close();
					db.close();
					list.setAdapter(new CustomAdaptor(details,ContactList.this));
				}catch(Exception e){
					e.printStackTrace();
				}
				
			}
		});
		// The initial unfiltered load runs in the background; the progress bar stays visible until
		// its onPostExecute sets the adapter.
		new loadContacts().execute();
		
		list.setOnItemClickListener(this);
		list.setOnItemLongClickListener(this);
	}
	private void bindData(String jsonString) {
		try{
		JSONObject json=new JSONObject(jsonString);
		    Iterator<String> iter = json.keys();
		    details=new ArrayList<GettersAndSetters>();
		    while(iter.hasNext()){
		        String key = iter.next();
		        GettersAndSetters Details=new GettersAndSetters();
		        
		        String contactString=json.getString(key);
		        JSONObject newContact=new JSONObject(contactString);
		        Details.setName(newContact.getString("DISPLAYNAME"));
		        Details.setContactString(newContact.toString());
		        System.out.println(newContact.toString());
		        details.add(Details);
		    }
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		
		getMenuInflater().inflate(R.menu.cotact_list_share, menu);
		return super.onCreateOptionsMenu(menu);
	}
	/**
	 * Turns the cursor's name and json columns into list rows, inserting a header row before the
	 * first name of each new initial letter, compared case-insensitively. Example: names 1abc,
	 * Amy, anna, Bob give #, 1abc, A, Amy, anna, B, Bob. A # header is added only when a
	 * non-letter name is the first row, because charat is empty only then. Names starting with
	 * whitespace get no header. Names are not sorted here, so grouping follows the cursor order.
	 * The cursor is closed here.
	 */
	private void bindData(Cursor c){
		// built aside and swapped in whole: the initial load and a search may both be running
		ArrayList<GettersAndSetters> details=new ArrayList<GettersAndSetters>();
		c.moveToFirst();
		String charat="";
		while(!c.isAfterLast()){
			String name=c.getString(c.getColumnIndex("name"));
			// add a section header row whenever the first letter changes
			if(!String.valueOf(name.charAt(0)).trim().contentEquals("")){
				if(Character.isLetter(name.charAt(0))==false){
					if(charat.contentEquals("")){
						GettersAndSetters Details=new GettersAndSetters();
						Details.setNum(0);
						Details.setName("#");
						details.add(Details);
					}
				}else{
					if(!charat.toLowerCase().contentEquals(String.valueOf(name.charAt(0)).toLowerCase())){
						GettersAndSetters Details=new GettersAndSetters();
						Details.setNum(0);
						Details.setName(String.valueOf(name.charAt(0)).toUpperCase());
						details.add(Details);
					}
				}
			}
			
			// Stored in lower case so the next row's letter comparison ignores case.
			charat=String.valueOf(name.charAt(0)).toLowerCase();
			GettersAndSetters Details=new GettersAndSetters();
			Details.setNum(1);
			Details.setName(name);
			// The JSON column is kept as-is and later passed to ContactDetails or sent in save
			// broadcasts.
			Details.setContactString(c.getString(c.getColumnIndex("json")));
			Details.setSelected(false);
			details.add(Details);
			c.moveToNext();
		}
		c.close();
		this.details=details;
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item){
		switch(item.getItemId()){
		// The Yes button starts saveAllContact; Cancel only closes the dialog.
		case R.id.action_add_to_contact:
			AlertDialog dd = new AlertDialog.Builder(
				ContactList.this).create();
			dd.setMessage("Are you sure you want to save all contact to this device");
			dd.setButton(DialogInterface.BUTTON_NEGATIVE, "Yes",
				new DialogInterface.OnClickListener() {
					
					public void onClick(DialogInterface dialog, int which) {
						
						new saveAllContact().execute();
					}
				});
			dd.setButton(DialogInterface.BUTTON_POSITIVE, "Cancel",
				new DialogInterface.OnClickListener() {
					
					public void onClick(DialogInterface dialog, int which) {
						
					}
				});
				dd.show();
			break;
		case R.id.action_select:
			// Enters selection mode with nothing selected yet, so numClicks stays 0 and taps go
			// through the plain hasLongClicked branch of onItemClick.
			hasLongClicked=true;
			mActionMode=startSupportActionMode(new ActionModeCallback());
			break;
		case android.R.id.home:
			finish();
			break;
		}
		return super.onOptionsItemSelected(item);
	}
	/**
	 * Drives the contextual bar shown while selecting: its add action saves the selected rows, and
	 * closing it clears every selection.
	 */
	private class ActionModeCallback implements ActionMode.Callback{

		
		public boolean onCreateActionMode(ActionMode mode, Menu menu) {
			mode.getMenuInflater().inflate(R.menu.contact_list_context, menu);
			return true;
		}

		
		public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
			// Returning false tells the framework the menu was not changed.
			return false;
		}

		
		@TargetApi(Build.VERSION_CODES.HONEYCOMB)
		@SuppressWarnings("deprecation")
		public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
			switch(item.getItemId()){
			case R.id.action_add_to_contact:
				new saveNumberContact().execute();
				return true;
			}
			return false;
		}

		
		public void onDestroyActionMode(ActionMode mode) {
			// Runs only while selection mode is still flagged. If the last row was deselected by
			// hand, hasLongClicked was already cleared and no row remains selected. Rebuilding the
			// adapter redraws every row so no cover stays visible.
			if(hasLongClicked){
				for(int i=0;i<details.size();i++){
					if(details.get(i).isSelected()){
						details.get(i).selected=false;
					}
				}
				hasLongClicked=false;
				numClicks=0;
				list.setAdapter(new CustomAdaptor(details,ContactList.this));
			}
			mActionMode=null;
		}
		
	}
	
	/**
	 * Header rows ignore taps. In selection mode a tap toggles the row's selected flag and its
	 * cover view and adjusts numClicks, ending the action mode when the count reaches 0. Outside
	 * selection mode it opens ContactDetails with the row's JSON and name. The first branch covers
	 * selection begun by a long click; the second covers selection begun from the select menu item
	 * with numClicks still 0.
	 */
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		if(details.get(position).num!=0){
			if(hasLongClicked&&numClicks!=0){
				if(details.get(position).isSelected()){
					
					// After the starting long click, the next tap on that already selected row
					// only clears firstLongClick instead of deselecting the row.
					if(firstLongClick==false){
						view.findViewById(R.id.ivLysricCustomcover).
						setVisibility(View.GONE);
						numClicks--;
						details.get(position).selected=false;
						
						if(numClicks==0){
							hasLongClicked=false;
							mActionMode.finish();
						}
					}else{
			
						firstLongClick=false;
					}
				}else{
					view.findViewById(R.id.ivLysricCustomcover).
					setVisibility(View.VISIBLE);
					details.get(position).selected=true;
					numClicks++;
				}
			}else if(hasLongClicked){
				if(details.get(position).isSelected()){
					
					if(firstLongClick==false){
						view.findViewById(R.id.ivLysricCustomcover).
						setVisibility(View.GONE);
						numClicks--;
						details.get(position).selected=false;
						
						if(numClicks==0){
							hasLongClicked=false;
							mActionMode.finish();
						}
					}else{
			
						firstLongClick=false;
					}
				}else{
					view.findViewById(R.id.ivLysricCustomcover).
					setVisibility(View.VISIBLE);
					details.get(position).selected=true;
					numClicks++;
				}
			}else{
				Intent it=new Intent(ContactList.this,ContactDetails.class);
				it.putExtra("json", details.get(position).contactString);
				it.putExtra("DISPLAYNAME", details.get(position).name);
				startActivity(it);
			}
		}
	}
	/**
	 * Loads every contact for the device and source given in the intent. It builds details in
	 * doInBackground and attaches the adapter in onPostExecute on the UI thread.
	 */
	class loadContacts extends AsyncTask<String, String, String>{
		@Override
		protected void onPreExecute() {
 			super.onPreExecute();
		}
		@Override
		protected String doInBackground(String... args) {
			try{
				Database db=new Database(ContactList.this);
				db.open();
				Cursor c=db.getAllDeviceContact(getIntent().
						getStringExtra("DEVICEID"),getIntent().getStringExtra("from"));
				System.out.println("total contact: "+c.getCount());
				bindData(c);
				db.close();
				
			}catch(Exception e){
				e.printStackTrace();
			}
			return null;
		}
		protected void onPostExecute(String result) {
			pbBar.setVisibility(View.GONE);
			list.setAdapter(new CustomAdaptor(details,ContactList.this));
			
		}
		
	}
	
	/**
	 * Renders two row kinds with separate layouts. Because getViewTypeCount is 2, a recycled view
	 * always comes from a row of the same type, so the holder fields that type needs are present.
	 */
	private class CustomAdaptor extends BaseAdapter {
		Context _c;
		private ArrayList<GettersAndSetters> _data; 

		private static final int LIST_ITEM_TYPE_COUNT = 2; 

		

		 public CustomAdaptor(ArrayList<GettersAndSetters> data,Context c){
			 _data = data ;
			 this._c=c;

		 }

		  @SuppressLint("NewApi")
		@Override
		  public int getItemViewType(int position) {

		          // num 0 maps to the header layout and num 1 to the contact layout; any other
		          // value falls back to type 0.
		          int type = 0 ;

		          GettersAndSetters data = _data.get(position);

		          if(data.num==0){

		        	  type = 0;

		          }else if(data.num==1){

		        	  type = 1;

		          }
		          return type ;

		 }

		 public void addItem(GettersAndSetters item) {

		  _data.add(item);
		  this.notifyDataSetChanged();

		 }

		  @Override

		 public int getViewTypeCount() {

		  return LIST_ITEM_TYPE_COUNT ;

		 }
		  
		

		  public int getCount() {

		  return _data.size();

		 }

		  public Object getItem(int position) {

		  // Returns the position itself rather than the row; the click handlers index details
		  // directly instead.
		  return position;

		 }

		  public long getItemId(int position) {

		  return position;

		 }

		  
		  

		  public View getView(int position, View convertView, ViewGroup parent) {

			  GettersAndSetters gt= _data.get(position);
			  ViewHolder holder;
		          // A new view is inflated only when none is recycled. The holder caches the name
		          // view and, for contact rows only, the selection cover.
		          if (convertView == null) {
		        	  LayoutInflater vi = (LayoutInflater) _c.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			       	  holder = new ViewHolder();

				      int type = getItemViewType(position);

				         

				      switch(type){

				       case 0:
				    	   convertView = vi.inflate(R.layout.actions, null);

				    	   holder.name=(TextView)convertView.findViewById(R.id.tvActionTitle);
				    	   convertView.setTag(holder);
				    	   break;
				       case 1:
				    	   convertView = vi.inflate(R.layout.contact_row, null);
				    	   holder.name=(TextView)convertView.findViewById(R.id.tvContactRowName);
				    	   holder.cover=(LinearLayout)convertView.findViewById(R.id.ivLysricCustomcover);
				    	   convertView.setTag(holder);
				    	   break;
				      }
		          } else {
		        	  holder = (ViewHolder) convertView.getTag();
		          }
		          holder.name.setText(gt.name);
		          holder.name.setTypeface(avMedium);
		          
		          // The cover is set on every bind, not only on inflation, so a recycled contact
		          // row never keeps the highlight of the row it showed before.
		          int type = getItemViewType(position);

			         

			      switch(type){

			       case 0:

			    		   
			    	   break;
			    	   
			       case 1:
			    	   
			    	   // Selection is read from details, which is the same list this adapter was
			    	   // built on by every setAdapter call in the activity.
			    	   if(details.get(position).isSelected()){
			    		   holder.cover.setVisibility(View.VISIBLE);
			    	   }else{
			    		   holder.cover.setVisibility(View.GONE);
			    	   }
			    	   break;
			      }
		        return convertView;

		  }
		  
		  class ViewHolder {
              TextView name;
              LinearLayout cover;
              
          }
	}
	
	
	
	/**
	 * On a contact row, the first long click starts selection mode with that row selected, sets
	 * numClicks to 1 and opens the action mode. A later long click on a selected row deselects it
	 * and decrements numClicks, ending the action mode at 0. The first long click is left
	 * unconsumed, so the list also delivers a click, which firstLongClick absorbs; later ones are
	 * consumed, so no click undoes them.
	 */
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position,
			long id) {
		if(details.get(position).num!=0){
			this.position=position;
			if(hasLongClicked==false){
				hasLongClicked=true;
				firstLongClick=true;
				view.findViewById(R.id.ivLysricCustomcover).
				setVisibility(View.VISIBLE);
				details.get(position).selected=true;
				mActionMode=startSupportActionMode(new ActionModeCallback());
				numClicks=1;
			}else if(hasLongClicked&&numClicks!=0){
				if(details.get(position).isSelected()){
					
					firstLongClick=false;
					view.findViewById(R.id.ivLysricCustomcover).
					setVisibility(View.GONE);
					numClicks--;
					details.get(position).selected=false;
					
					
					if(numClicks==0){
						hasLongClicked=false;
						mActionMode.finish();
					}
				}else{
					view.findViewById(R.id.ivLysricCustomcover).
					setVisibility(View.VISIBLE);
					details.get(position).selected=true;
					numClicks++;
				}
			}else{
				if(details.get(position).isSelected()){
					
					firstLongClick=false;
					view.findViewById(R.id.ivLysricCustomcover).
					setVisibility(View.GONE);
					numClicks--;
					details.get(position).selected=false;
					
					
					if(numClicks==0){
						hasLongClicked=false;
						mActionMode.finish();
					}
				}else{
					view.findViewById(R.id.ivLysricCustomcover).
					setVisibility(View.VISIBLE);
					details.get(position).selected=true;
					numClicks++;
				}
			}
		}
		return !firstLongClick;
	}
	/**
	 * Shows a non-cancelable progress dialog and sends one broadcast per entry in details,
	 * carrying its JSON under type add_contact. It then dismisses the dialog and shows a toast.
	 */
	class saveAllContact extends AsyncTask<String, String, String>{
		
		
		@Override
		protected void onPreExecute() {
			pDialog.setMessage("Adding contact...");
			pDialog.setIndeterminate(false);
			pDialog.setCancelable(false);
			pDialog.show();
 			super.onPreExecute();
		}
		@Override
		protected String doInBackground(String... args) {
			
			for(int i=0;i<details.size();i++){
				if(details.get(i).num==0) continue; // a letter header, not a contact
				Intent it=new Intent("com.privaria.privaria.broadcast");
				// setPackage limits delivery to receivers inside this app.
				it.setPackage(getPackageName());
				it.putExtra("type", "add_contact");
				it.putExtra("json", details.get(i).contactString);
				sendBroadcast(it);
				
			}
			return null;
			
		}
		protected void onPostExecute(String result) {
			pDialog.dismiss();
			Toast.makeText(ContactList.this, "Contacts saved", Toast.LENGTH_LONG).show();
		}
		
	}
	/**
	 * Same flow as saveAllContact, but only for rows whose selected flag is set.
	 */
	class saveNumberContact extends AsyncTask<String, String, String>{
		
		
		@Override
		protected void onPreExecute() {
			pDialog.setMessage("Adding contact...");
			pDialog.setIndeterminate(false);
			pDialog.setCancelable(false);
			pDialog.show();
 			super.onPreExecute();
		}
		@Override
		protected String doInBackground(String... args) {
			
			for(int i=0;i<details.size();i++){
				if(details.get(i).isSelected()){
					Intent it=new Intent("com.privaria.privaria.broadcast");
					it.setPackage(getPackageName());
					it.putExtra("type", "add_contact");
					it.putExtra("json", details.get(i).contactString);
					sendBroadcast(it);
				}
			}
			return null;
			
		}
		protected void onPostExecute(String result) {
			// Finishing the action mode runs onDestroyActionMode, which clears the selections
			// after the save.
			mActionMode.finish();
			pDialog.dismiss();
			Toast.makeText(ContactList.this, "Contacts saved", Toast.LENGTH_LONG).show();
		}
		
	}
}
