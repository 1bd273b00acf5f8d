package net.caldator.phonesender.service;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * The MMS connection settings (MMSC, proxy, port) that ApnUtils stores in the default
 * preferences; read once and kept until a reload is asked for.
 */
public class Settings {

    private static Settings settings;

    private String mmsc;
    private String mmsProxy;
    private String mmsPort;

    public static Settings get(Context context) {
        return get(context, false);
    }

    public static synchronized Settings get(Context context, boolean reload) {
        if (settings == null || reload) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            Settings s = new Settings();
            s.mmsc = prefs.getString("mmsc_url", "");
            s.mmsProxy = prefs.getString("mms_proxy", "");
            s.mmsPort = prefs.getString("mms_port", "");
            settings = s;
        }
        return settings;
    }

    public String getMmsc() {
        return mmsc;
    }

    public String getMmsProxy() {
        return mmsProxy;
    }

    public String getMmsPort() {
        return mmsPort;
    }
}
