// Stand-in for the SMS/MMS library fork (com.klinker.android.send_message): only the members this
// app calls. It reads the MMS APN of the SIM's operator from the system's carrier table.
package com.klinker.android.send_message;

import android.content.Context;
import android.database.Cursor;
import android.preference.PreferenceManager;
import android.provider.Telephony;
import android.telephony.TelephonyManager;

public class ApnUtils {

    public interface OnApnFinishedListener {
        void onFinished();
    }

    /**
     * Stores the MMSC, proxy and port of the operator's MMS APN under "mmsc_url", "mms_proxy" and
     * "mms_port" in the default preferences, then calls the listener. Where the carrier table
     * can't be read, nothing is stored.
     */
    public static void initDefaultApns(Context context, OnApnFinishedListener listener) {
        try {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            String operator = tm == null ? "" : tm.getSimOperator();
            try (Cursor c = context.getContentResolver().query(Telephony.Carriers.CONTENT_URI,
                    new String[]{Telephony.Carriers.MMSC, Telephony.Carriers.MMSPROXY, Telephony.Carriers.MMSPORT},
                    Telephony.Carriers.NUMERIC + " = ? AND " + Telephony.Carriers.TYPE + " LIKE ?",
                    new String[]{operator, "%mms%"}, null)) {
                if (c != null && c.moveToFirst()) {
                    PreferenceManager.getDefaultSharedPreferences(context).edit()
                            .putString("mmsc_url", c.getString(0))
                            .putString("mms_proxy", c.getString(1))
                            .putString("mms_port", c.getString(2))
                            .apply();
                }
            }
        } catch (Exception ignored) {
            // No access to the carrier table: the settings stay as they were.
        }
        if (listener != null) listener.onFinished();
    }
}
