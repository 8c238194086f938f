// Stand-in for the device's advertising-id service client, which the SDK reaches by class name
// through reflection (MethodInvoker, AdIdManager); used because the real client library and the
// device service behind it can't be had here.
package com.google.android.gms.ads.identifier;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

/**
 * Gives each device one random advertising id, kept in the app's SharedPreferences so it stays the
 * same across starts. The user never limits ad tracking here.
 */
public final class AdvertisingIdClient {

    private static final String PREFS = "stub_advertising_id";
    private static final String KEY_ID = "id";

    private AdvertisingIdClient() {
    }

    /** Returns the device's id and limit flag; the id is created and stored on first use. */
    public static Info getAdvertisingIdInfo(Context context) {
        if (context == null) {
            throw new IllegalArgumentException("context is null");
        }
        Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        String id;
        synchronized (AdvertisingIdClient.class) {
            SharedPreferences prefs = app.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
            id = prefs.getString(KEY_ID, null);
            if (id == null || id.isEmpty()) {
                id = UUID.randomUUID().toString();
                prefs.edit().putString(KEY_ID, id).commit();
            }
        }
        return new Info(id, false);
    }

    /** The advertising id and whether the user limited ad tracking. */
    public static final class Info {
        private final String id;
        private final boolean limitAdTrackingEnabled;

        public Info(String id, boolean limitAdTrackingEnabled) {
            this.id = id;
            this.limitAdTrackingEnabled = limitAdTrackingEnabled;
        }

        public String getId() {
            return id;
        }

        public boolean isLimitAdTrackingEnabled() {
            return limitAdTrackingEnabled;
        }
    }
}
