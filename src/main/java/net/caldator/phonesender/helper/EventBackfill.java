package net.caldator.phonesender.helper;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.provider.Telephony;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.Locale;

/**
 * Sends the Core the inbox messages that arrived since the last run and contain one of its event
 * keywords.
 */
public final class EventBackfill {

    private static final String KEY_SINCE = "backfill_since";

    private EventBackfill() {}

    public static void run(Context context) {
        final Context app = context.getApplicationContext();
        final CoreSession session = new CoreSession(app);
        if (!session.isPaired() || !PermissionState.granted(app, Manifest.permission.READ_SMS)) return;
        CoreApi.eventKeywords(app, session.getSenderSecret(), (ok, json, errMsg) -> {
            JSONArray keywords = json == null ? null : json.optJSONArray("keywords");
            if (!ok || keywords == null || keywords.length() == 0) return;
            new Thread(() -> backfill(app, session, keywords)).start();
        });
    }

    private static void backfill(Context app, CoreSession session, JSONArray keywords) {
        final SharedPreferences prefs = app.getSharedPreferences("ps", Context.MODE_PRIVATE);
        long since = prefs.getLong(KEY_SINCE, 0);
        long last = since;
        JSONArray found = new JSONArray();
        try (Cursor c = app.getContentResolver().query(Telephony.Sms.Inbox.CONTENT_URI,
                new String[]{Telephony.Sms.ADDRESS, Telephony.Sms.BODY, Telephony.Sms.DATE},
                Telephony.Sms.DATE + " > ?", new String[]{String.valueOf(since)},
                Telephony.Sms.DATE + " ASC")) {
            while (c != null && c.moveToNext()) {
                String body = c.getString(1) == null ? "" : c.getString(1);
                long date = c.getLong(2);
                last = Math.max(last, date);
                String lower = body.toLowerCase(Locale.ROOT);
                for (int i = 0; i < keywords.length(); i++) {
                    String keyword = keywords.optString(i).toLowerCase(Locale.ROOT);
                    if (!keyword.isEmpty() && lower.contains(keyword)) {
                        found.put(new JSONObject().put("from", c.getString(0)).put("body", body).put("date", date));
                        break;
                    }
                }
            }
        } catch (Exception e) {
            return;
        }
        final long upTo = last;
        if (found.length() == 0) {
            prefs.edit().putLong(KEY_SINCE, upTo).apply();
            return;
        }
        CoreApi.backfill(app, session.getSenderSecret(), found, (ok, json, errMsg) -> {
            if (ok) prefs.edit().putLong(KEY_SINCE, upTo).apply();
        });
    }
}
