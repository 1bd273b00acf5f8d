package net.caldator.phonesender.helper;

import android.content.Context;

/** Remembers the app version whose download the user has opened. */
public final class AppUpdateNotifier {

    private static final String PREF = "ps";
    private static final String KEY_FETCHED = "update_fetched";

    private AppUpdateNotifier() {}

    public static boolean alreadyFetched(Context context, String version) {
        return version != null && !version.isEmpty() && version.equals(
                context.getSharedPreferences(PREF, Context.MODE_PRIVATE).getString(KEY_FETCHED, ""));
    }

    public static void markFetched(Context context, String version) {
        context.getSharedPreferences(PREF, Context.MODE_PRIVATE).edit().putString(KEY_FETCHED, version).apply();
    }
}
