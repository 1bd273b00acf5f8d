/*
 * Keeps one pairing with a Core server in a private SharedPreferences file, one string key per
 * value, so it survives restarts and is shared by every instance of this class. savePairing writes
 * the pairing and isPaired judges it by the secret alone. Getters return "" for a missing key,
 * except the base URL, which falls back to AppConfig.CORE_BASE_URL. Writes use apply, so readers
 * in the same process see them at once while the disk write is queued.
 */
package net.caldator.phonesender.helper;

import android.content.Context;
import android.content.SharedPreferences;

import net.caldator.phonesender.app.AppConfig;

/**
 * Device pairing session.
 * Stores the sender ID, sender secret, phone number, account name,
 * the Core base URL and the last dispatch ID.
 */
public class CoreSession {
    private static final String PREF = "phonesender_core";
    private static final String K_SENDER_ID = "sender_id";
    private static final String K_SECRET = "sender_secret";
    private static final String K_PHONE = "sender_phone";
    private static final String K_ACCOUNT_NAME = "account_name";
    private static final String K_BASE_URL = "core_base_url";
    private static final String K_LAST_DISPATCH = "last_dispatch_id";

    private final SharedPreferences prefs;

    public CoreSession(Context context) {
        this.prefs = context.getSharedPreferences(PREF, Context.MODE_PRIVATE);
    }

    public void savePairing(String senderId, String senderSecret, String phoneNumber) {
        prefs.edit()
                .putString(K_SENDER_ID, senderId)
                .putString(K_SECRET, senderSecret)
                .putString(K_PHONE, phoneNumber)
                .remove(K_ACCOUNT_NAME)
                .apply();
    }

    public void clear() {
        // Also wipes the base URL and last dispatch ID, so getBaseUrl returns the AppConfig
        // default again.
        prefs.edit().clear().apply();
    }

    public boolean isPaired() {
        // getString cannot return null here because of the "" default, so pairing rests on the
        // secret being non-empty.
        return getSenderSecret() != null && !getSenderSecret().isEmpty();
    }

    public String getSenderSecret() {
        return prefs.getString(K_SECRET, "");
    }

    public String getSenderId() {
        return prefs.getString(K_SENDER_ID, "");
    }

    public String getPhone() {
        return prefs.getString(K_PHONE, "");
    }

    public String getAccountName() {
        return prefs.getString(K_ACCOUNT_NAME, "");
    }

    public void setAccountName(String accountName) {
        if (accountName == null || accountName.isEmpty()) {
            prefs.edit().remove(K_ACCOUNT_NAME).apply();
            return;
        }
        prefs.edit().putString(K_ACCOUNT_NAME, accountName).apply();
    }

    public String getBaseUrl() {
        return prefs.getString(K_BASE_URL, AppConfig.CORE_BASE_URL);
    }

    public void setBaseUrl(String baseUrl) {
        prefs.edit().putString(K_BASE_URL, baseUrl).apply();
    }

    public String getLastDispatchId() {
        return prefs.getString(K_LAST_DISPATCH, "");
    }

    public void setLastDispatchId(String dispatchId) {
        prefs.edit().putString(K_LAST_DISPATCH, dispatchId).apply();
    }
}
