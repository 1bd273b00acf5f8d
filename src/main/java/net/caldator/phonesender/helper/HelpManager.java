/*
 * Stores one boolean flag per name in a private preferences file; isShownHelp reads false for any
 * name never set through setHelp.
 */
package net.caldator.phonesender.helper;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

public class HelpManager {

    // Context
    Context _context;

    // Shared pref mode
    int PRIVATE_MODE = Context.MODE_PRIVATE;

    // Sharedpref file name
    private static final String PREF_NAME = "AndroidMeariHelp";

    // Shared Preferences
    SharedPreferences pref;
    SharedPreferences.Editor editor;

    // Tag
    private static String TAG = HelpManager.class.getSimpleName();

    // Constructor
    public HelpManager(Context context){
        this._context = context;
        pref = _context.getSharedPreferences(PREF_NAME, PRIVATE_MODE);
        editor = pref.edit();
    }

    public void setHelp(String helpName, boolean status)
    {
        // The editor is created once in the constructor and reused for every call; commit writes
        // synchronously on the calling thread.
        editor.putBoolean(helpName, status);
        // Storing status in pref
        editor.commit();
        Log.d(TAG, "User Help modified!");
    }

    public Boolean isShownHelp(String helpName){
        return pref.getBoolean(helpName, false);
    }
}
