/*
 * Holds the string constants the screens share: JSON and database field names, body parameter and
 * header names, preference keys and the backend base URL, plus a few mutable static counters and
 * flags that live as long as the process. An instance wraps a Context and offers two lenient
 * readers that turn a missing or mistyped JSON field into a default instead of an exception.
 */
package com.privaria.privaria;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONObject;

public class StaticVariables {

	private Context mContext ;

	public StaticVariables(Context context){
		mContext = context ;
	}

	/**
	 * Returns "" when the key is absent or getString throws, so callers cannot tell a missing
	 * field from an empty one.
	 */
	public String getJsonValue(String key, JSONObject json){
		String value = "" ;		
		try {
			value = json.getString(key);
		} catch (Exception e) {			
		}
		return value ;
	}

	/**
	 * Returns null, not an empty array, when the key is missing or not an array, so callers must
	 * check for null before iterating.
	 */
	public JSONArray getArray(String key, JSONObject json){
		JSONArray array = null ;		
		try {
			array = json.getJSONArray(key);
		} catch (Exception e) {			
		}
		return array ;
	}
	
	/** Intent used to display a message in the screen. */
	public static final String DISPLAY_MESSAGE_ACTION =
			"com.privaria.privaria.DISPLAY_MESSAGE";
	// Project number from the Google Developers Console
	public static final String SENDER_ID = "YOUR_SENDER_ID";

	//===============================================================DATABASE VARIABLES
		public static final String CONTACTS = "CONTACTS" ;
		/**
		 * Most values equal their names, but SOCIALPROFILE and ADDRESSESLABEL do not, so use the
		 * constants rather than retyping the text; FIRSTNAME, ISPREMIUM, SLOTS, TOKEN and STATUS
		 * are read from the login reply in SignIn.
		 */
		public static final String VERSION = "VERSION" ;
		public static final String CONTACTID = "CONTACTID" ;
		public static final String DEVICES = "DEVICES" ;
		public static final String DEVICELIST = "DEVICELIST" ;
		public static final String DEVICEID = "DEVICEID" ;
		public static final String SHAREDDEVICES = "SHAREDDEVICES" ;
		public static final String PLATFORM = "PLATFORM" ;
		public static final String LASTUPDATED = "LASTUPDATED" ;
		public static final String DEVICEIDS = "DEVICEIDS" ;
		public static final String NAMEPREFIX = "NAMEPREFIX" ;
		public static final String FIRSTNAME = "FIRSTNAME" ;
		public static final String MIDDLENAME = "MIDDLENAME" ;
		public static final String LASTNAME = "LASTNAME" ;
		public static final String NAMESUFFIX = "NAMESUFFIX" ;
		public static final String NICKNAME = "NICKNAME" ;
		public static final String PHONETICNAME = "PHONETICNAME" ;
		public static final String DISPLAYNAME = "DISPLAYNAME" ;
		public static final String COMPANY = "COMPANY" ;
		public static final String DEPARTMENT = "DEPARTMENT" ;
		public static final String JOBTITLE = "JOBTITLE" ;
		public static final String NOTES = "NOTES" ;
		public static final String COUNTRYCODE = "COUNTRYCODE" ;
		public static final String ISPREMIUM = "ISPREMIUM" ;
		public static final String TIMEREQUESTED = "TIMEREQUESTED" ;
		public static final String SPLABEL = "SPLABEL" ;
		public static final String INSTANTMESSAGE = "INSTANTMESSAGE" ;
		public static final String IM = "IM" ;
		public static final String IMLABEL = "IMLABEL" ;
		public static final String URLLABEL = "URLLABEL" ;
		public static final String URL = "URL" ;
		public static final String CONTACTURLS = "CONTACTURLS" ;
		public static final String DATELABEL = "DATELABEL" ;
		public static final String DATE = "DATE" ;
		public static final String DATES = "DATES" ;
		public static final String EMAILLABEL = "EMAILLABEL" ;
		public static final String EMAIL = "EMAIL" ;
		public static final String EMAILADDRESSES = "EMAILADDRESSES" ;
		public static final String PHONELABEL = "PHONELABEL" ;
		public static final String PHONENUMBER = "PHONENUMBER" ;
		public static final String PHONENUMBERS = "PHONENUMBERS" ;
		public static final String SOCIALPROFILE = "SOCIALPROFILES" ;
		public static final String GHOST = "GHOST" ;
		public static final String DEVICE = "DEVICE" ;
		public static final String ISHOST = "ISHOST" ;
		public static final String HOST = "HOST" ;
		public static final String GUEST = "GUEST" ;
		public static final String SHAREDLIST = "SHAREDLIST" ;
		public static final String SHAREDDEVICEID = "SHAREDDEVICEID" ;
		public static final String ADDRESSESLABEL = "ADDRESSLABEL" ;
		public static final String STREET = "STREET" ;
		public static final String CITY = "CITY" ;
		public static final String STATE = "STATE" ;
		public static final String ZIP = "ZIP" ;
		public static final String COUNTRY = "COUNTRY" ;
		public static final String ADDRESSES = "ADDRESSES" ;
		public static final String SOURCE = "SOURCE" ;
		public static final String SLOTS = "SLOTS" ;
		public static final String TOKEN = "TOKEN" ;
		public static final String STATUS = "STATUS" ;
		
	//============================================================URL
	// the backend; the system property points a build or a test at another server
	public static final String url = System.getProperty("backend.url", "https://backend.example/apis/beta/and/");
	public static String jsonSent;
	
	/**
	 * Public, mutable and static: every class in the process reads and changes the same values.
	 */
	public  static int updateValue = 0;
	public  static int updateValueShared = 0;
	/**
	 * Used twice in SignIn: as the preferences key for the Base64 session key and as the body
	 * parameter name it is posted under; GENERATE_IV works the same way for the IV.
	 */
	public static final String GENERATE_KEY="_csrftk";
	public static final String GENERATE_IV="_fbtk";
	public static int totalCount = 0 ;
	
	public  static boolean MAIN_SHOW = false;
	public static boolean syncing = false;
	
	/**
	 * HTTP header names for the login and report requests; USER_AGENT is also the preferences key
	 * the header value is read from.
	 */
	public static final String TIME_ZONE = "time-zone";
	public static final String USER_AGENT = "user-agent";
	public static final String DEVICEIDER = "_deviceid";
	/**
	 * Preferences key for the boolean SignIn sets to true after a successful login and user
	 * insert.
	 */
	public static final String LOGGED_IN = "long";
	
	public static final String RESPONSE = "RESPONSE";
	
	/**
	 * PRIVARIA carries the Base64 ciphertext and LEN the plain JSON length; SOURCER through
	 * DEVICENAME name fields inside that encrypted JSON.
	 */
	public static final String PRIVARIA = "_fb";
	public static final String LEN = "_len";
	public static final String SOURCER = "_src";
	public static final String EMAILER = "_email";
	public static final String DEVICEER = "_dev";
	public static final String PASSWORD = "PASSWORD";	
	public static final String DEVICENAME = "DEVICENAME";
	
	/**
	 * Field names TalkToUs puts in its encrypted report JSON.
	 */
	public static final String MESSAGE = "MESSAGE";
	public static final String SUBJECT = "SUBJECT";
	
	public static final String GCM_SAVED = "GCMSAVED";
	
	public static final String ACTIVE_STATUS = "actiestatus" ;
	
	public static final String PUSHTOKEN = "PUSHTOKEN" ;
	
	public static final String VERSION_NUMBER = "0.9" ;
	
	public static final String PROFILE = "PROFILE" ;
}
