package prefs;

import android.content.Context;
import android.preference.PreferenceManager;

public class PrefsStore {

    /**
     * Writes into the app's default SharedPreferences; apply() stores the value in memory at once
     * and writes it to disk in the background.
     */
    @SuppressWarnings("deprecation")
    public static void putString(Context context, String key, String value) {
        // apply() reports no disk-write failure to the caller, but a read right after already sees
        // the new value.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString(key, value).apply();
    }
}
