/*
 * Keeps the logged-in user's session in one private SharedPreferences file. Each setter writes
 * synchronously with commit, and each getter reads back with a default. setAddUser stores the
 * member number, id, name and service status together, while setServiceStatus and setUpdateStatus
 * later overwrite single keys. logOut wipes every key at once, so afterwards isLoggedIn returns
 * false and every getter falls back to its default.
 */
package net.caldator.phonesender.helper;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.HashMap;

public class SessionManager {
	// LogCat tag
	private static String TAG = SessionManager.class.getSimpleName();
	
	// Shared Preferences
	SharedPreferences pref;
	
	/**
	 * Replaced by a fresh editor at the start of every setter, so pending edits from one call
	 * never ride along with another.
	 */
	SharedPreferences.Editor editor;
	Context _context;
	
	// Shared pref mode
	int PRIVATE_MODE = Context.MODE_PRIVATE;
	
	// Shared preferences file name
	private static final String PREF_NAME = "AndroidHiveLogin";
	
	/**
	 * setAddUser writes its id argument under this key, and both getUID and the "uid" entry of
	 * getUserDetails read it back.
	 */
	private static final String KEY_IS_MB_NO = "mb_no";
	private static final String KEY_IS_MB_ID = "mb_id";
	private static final String KEY_IS_MB_NAME = "mb_name";
	
	/**
	 * Stored key text as written; renaming any of these keys leaves values already saved on a
	 * device unreachable.
	 */
	private static final String KEY_IS_SERVICE_STATUS = "servie_status";
	private static final String KEY_IS_UPDATE_APP = "update_application";
	
	private static final String KEY_IS_LOGGED_IN = "isLoggedIn";
	
	public SessionManager(Context context) {
		this._context = context;
		pref = _context.getSharedPreferences(PREF_NAME, PRIVATE_MODE);
		editor = pref.edit();
	}
	
	public void setLogin(boolean isLoggedIn) {
		editor = pref.edit();
		editor.putBoolean(KEY_IS_LOGGED_IN, isLoggedIn);
		// commit blocks until the value is written, so an isLoggedIn call right after sees the new
		// state.
		editor.commit();
		
		Log.d(TAG, "User login session modified!");
	}
	
	public boolean isLoggedIn(){
		return pref.getBoolean(KEY_IS_LOGGED_IN, false);
	}
	
	public String getUID() {
		return pref.getString(KEY_IS_MB_NO, "");
	}

	public void setAddUser(String id, String uid, String name, String service_status) {
		editor = pref.edit();
		editor.putString(KEY_IS_MB_NO, id);
		editor.putString(KEY_IS_MB_ID, uid);
		editor.putString(KEY_IS_MB_NAME, name);
		editor.putString(KEY_IS_SERVICE_STATUS, service_status);
		editor.commit();
	}

	public void setServiceStatus(String service_status) {
		editor = pref.edit();
		editor.putString(KEY_IS_SERVICE_STATUS, service_status);
		editor.commit();
	}
	
	/**
	 * Builds a new map on every call; keys never stored, or removed by logOut, come back as "".
	 */
	public HashMap<String, String> getUserDetails(){
		HashMap<String, String> user = new HashMap<String, String>();
		user.put("uid", pref.getString(KEY_IS_MB_NO, ""));
		user.put("id", pref.getString(KEY_IS_MB_ID, ""));
		user.put("name", pref.getString(KEY_IS_MB_NAME, ""));
		user.put("service_status", pref.getString(KEY_IS_SERVICE_STATUS, ""));
		return user;
	}

	public String getUserName(){
		return pref.getString(KEY_IS_MB_NAME, "");
	}

	public void setUpdateStatus(String status){
		editor = pref.edit();
		editor.putString(KEY_IS_UPDATE_APP, status);
		editor.commit();
	}

	public String getUpdateStatus(){
		// Returns "N" until setUpdateStatus has stored a value, and again after logOut.
		return pref.getString(KEY_IS_UPDATE_APP, "N");
	}

	public void logOut(){
		editor = pref.edit();
		// Removes every key in the file, including the login flag and update status, not only the
		// user fields.
		editor.clear();
		editor.commit();
	}
}
