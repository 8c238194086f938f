package app.util;

import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.content.Context;
import android.provider.Settings;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import engine.check.EventJsonBuilder;
import engine.core.SdkCore;

/**
 * Reads and caches the Settings.Secure android id, blanking ids that appear in the invalid list.
 */
public class AndroidIdProvider {
    public static final List<String> invalidAndroidIds = new ArrayList<String>() {{
        add("9774d56d682e549c");
        add("0123456789abcdef");
        add("0000000000000000");
    }};
    public static String androidId;

    @SuppressLint({"HardwareIds"})
    public static String getAndroidId(Context context) {
        // Clears the cache too, so no earlier id survives a switch to the GDPR area, COPPA or
        // kids-app mode.
        if (SdkCore.getInstance().getSdkConfig().isGdprArea() || EventJsonBuilder.isNull(context) || SdkCore.getInstance().getSdkConfig().isCoppaEnabled() || SdkCore.getInstance().getSdkConfig().isKidsAppEnabled()) {
            androidId = "";
            return "";
        }
        try {
            // Only an empty cache triggers a lookup; a blanked invalid id is looked up again on
            // the next call.
            if (TextUtils.isEmpty(androidId)) {
                ContentResolver contentResolver = context.getContentResolver();
                androidId = Settings.Secure.getString(contentResolver, "android_id");
                if (EventJsonBuilder.isEmpty(androidId)) {
                    androidId = "";
                }
                // Lowercased before the check, so an uppercase variant of a listed id is also
                // rejected.
                if (invalidAndroidIds.contains(androidId.toLowerCase(Locale.getDefault()))) {
                    androidId = "";
                }
            }
        } catch (Exception e) {
            androidId = "";
        }
        return androidId;
    }
}
