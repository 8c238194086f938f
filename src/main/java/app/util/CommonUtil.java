/*
 * Static helpers used while building and reporting events. They build blank JSON templates, check
 * permissions, find a readable title for an Activity, and join or split comma-style lists. They
 * also assemble the ad-impression summary that sendAppImpCreate records. Granted permissions are
 * remembered in a static set, so a repeat check skips the platform call. getPageTitle relies on
 * getActivityTitle, which uses getAppCompatClass to decide whether the support action bar can be
 * queried by reflection.
 */
package app.util;

import android.annotation.TargetApi;
import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageItemInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.text.TextUtils;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import engine.check.EventJsonBuilder;
import engine.core.SdkCore;
import engine.event.TrackEvent;

import java.lang.reflect.Method;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CommonUtil {
    /**
     * Permissions that isPermissionGranted has seen as granted. Entries are only ever added.
     * Denied permissions are not stored, so a denial is checked again on the next call.
     */
    public static final Set<String> grantedPermissions = new HashSet<>();

    /**
     * Returns an object that maps every non-empty key to an empty string, e.g. ("a", "", "b")
     * gives {"a":"","b":""}. A null varargs array gives null, and a JSONException also gives null
     * rather than a partial object.
     */
    public static JSONObject buildEmptyJson(String... keys) {
        if (EventJsonBuilder.isNull(keys)) {
            return null;
        }
        JSONObject result = new JSONObject();
        try {
            for (String key : keys) {
                if (EventJsonBuilder.isNotEmpty(key)) {
                    result.put(key, "");
                }
            }
        } catch (JSONException e) {
            return null;
        }

        return result;
    }

    public static boolean isPermissionGranted(Context context, String permission) {
        try {
            // A cached grant returns before any reflection is attempted.
            if (grantedPermissions.contains(permission)) {
                return true;
            }

            // Probe for ContextCompat before calling it reflectively.
            Class<?> cls = null;
            try {
                // Loading the class fails when it is absent, which leaves cls null.
                cls = ContextCompat.class;
            } catch (Exception ignored) {
            }

            if (EventJsonBuilder.isNull(cls)) {
                try {
                    cls = ContextCompat.class;
                } catch (Exception ignored) {
                }
            }

            // When no class was found, the permission is treated as granted and cached, so the
            // caller proceeds as if it were allowed.
            if (EventJsonBuilder.isNull(cls)) {
                grantedPermissions.add(permission);
                return true;
            }

            // checkSelfPermission is static, hence the null receiver. Its int result is compared
            // with PERMISSION_GRANTED below.
            int permissionResult = (int) cls.getMethod("checkSelfPermission", Context.class, String.class).invoke(null, context, permission);

            // A denial logs a warning that names the manifest line to add, and returns false
            // without caching.
            if (permissionResult != PackageManager.PERMISSION_GRANTED) {
                SdkCore.getInstance().getLogger().logWarning("SolarEngineSDK.Util", "You can fix this by adding the following to your AndroidManifest.xml file:\n"
                        + "<uses-permission android:name=\"" + permission + "\" />");
                return false;
            }

            grantedPermissions.add(permission);
            return true;
        } catch (Exception e) {
            // Any exception, including a failed reflective call, is logged and the method still
            // reports true.
            SdkCore.getInstance().getLogger().logException(e);
        }
        return true;
    }

    public static boolean hasInternetPermission(Context context) {
        if (EventJsonBuilder.isNull(context)) {
            return false;
        }

        // Checks INTERNET against this process's own pid and uid. A null context gives false.
        int result = context.checkPermission("android.permission.INTERNET", android.os.Process.myPid(), android.os.Process.myUid());

        return result == PackageManager.PERMISSION_GRANTED;
    }

    public static boolean hasPermission(Context context, String permission) {
        if (EventJsonBuilder.isNull(context)) {
            return false;
        }

        // Unlike hasInternetPermission, this grants if either the calling process of an IPC or
        // this process holds the permission. A null context gives false.
        int result = context.checkCallingOrSelfPermission(permission);

        return result == PackageManager.PERMISSION_GRANTED;
    }


    /**
     * Returns the AppCompatActivity class, or null when it cannot be loaded.
     */
    public static Class<?> getAppCompatClass() {
        Class<?> appCompatClass = null;

        try {
            appCompatClass = AppCompatActivity.class;
        } catch (Exception ignored) {
        }

        if (EventJsonBuilder.isNull(appCompatClass)) {
            try {
                appCompatClass = AppCompatActivity.class;
            } catch (Exception ignored) {
            }
        }

        return appCompatClass;
    }

    /**
     * The window title comes first. A non-empty action bar title from getActivityTitle replaces
     * it. The activity's manifest label is used when both are empty. For example, an activity
     * titled "Home" whose action bar shows "Cart" yields "Cart".
     */
    public static String getPageTitle(Activity activity) {
        try {
            if (EventJsonBuilder.isNull(activity)) {
                return null;
            }
            String title = null;
            if (!TextUtils.isEmpty(activity.getTitle())) {
                title = activity.getTitle().toString();
            }

            String activityTitle = getActivityTitle(activity);
            if (EventJsonBuilder.isNotEmpty(activityTitle)) {
                title = activityTitle;
            }
            if (EventJsonBuilder.isEmpty(title)) {
                PackageManager packageManager = activity.getPackageManager();
                if (EventJsonBuilder.isNotNull(packageManager)) {
                    // getActivityInfo throws for an unknown component. The outer catch turns that,
                    // like any other exception, into null.
                    PackageItemInfo activityInfo = packageManager.getActivityInfo(activity.getComponentName(), 0);
                    if (EventJsonBuilder.isNotNull(activityInfo)) {
                        if (EventJsonBuilder.isNotEmpty(activityInfo.loadLabel(packageManager).toString())) {
                            title = activityInfo.loadLabel(packageManager).toString();
                        }
                    }
                }
            }
            return title;
        } catch (Exception e) {
            return null;
        }
    }

    public static JSONObject buildAppImpInfo(TrackEvent trackEvent) {
        if (EventJsonBuilder.isNotNull(trackEvent)) {
            JSONObject object = new JSONObject();
            try {
                JSONObject eventInfo = trackEvent.getEventInfo();

                // With no event info, the id and currency stay null, and org.json's put stores
                // nothing for a null value, so only "_ad_ecpm" with 0 is written.
                double adEcpm = 0;
                String eventId = null;
                String currencyType = null;
                if (EventJsonBuilder.isNotNull(eventInfo)) {
                    eventId = eventInfo.optString("_event_id");
                    currencyType = eventInfo.optString("_currency_type");
                    // optString gives "" for a missing id or currency. optDouble gives NaN for a
                    // missing or non-numeric ecpm, and org.json rejects NaN in put, so such an
                    // event ends in the catch and yields null.
                    adEcpm = eventInfo.optDouble("_ad_ecpm");
                }
                object.put("_event_id", eventId);
                object.put("_currency_type", currencyType);
                object.put("_ad_ecpm", adEcpm);
                return object;
            } catch (Exception e) {
                return null;
            }
        }
        return null;
    }


    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public static String getActivityTitle(Activity activity) {
        try {
            // The one activity class matched here by canonical name is answered from its window
            // title alone, skipping both kinds of action bar.
            if ("com.tencent.connect.common.AssistActivity".equals(activity.getClass().getCanonicalName())) {
                String title = null;
                if (!TextUtils.isEmpty(activity.getTitle())) {
                    title = activity.getTitle().toString();
                }
                return title;
            }

            // A framework action bar wins whenever it exists. If its title is empty, null is
            // returned and the support bar is not tried.
            ActionBar actionBar = activity.getActionBar();
            if (EventJsonBuilder.isNotNull(actionBar)) {
                String title = null;
                if (!TextUtils.isEmpty(actionBar.getTitle())) {
                    title = actionBar.getTitle().toString();
                }
                return title;

            }
        } catch (Exception e) {
            SdkCore.getInstance().getLogger().logException(e);
            return null;
        }
        // Reached only without a framework action bar. getMethod finds the public
        // getSupportActionBar that AppCompatActivity subclasses inherit. Any reflection failure
        // yields null without logging.
        try {
            Class<?> appCompatClass = getAppCompatClass();
            if (EventJsonBuilder.isNotNull(appCompatClass) && appCompatClass.isInstance(activity)) {
                Method getSupportActionBarMethod = activity.getClass().getMethod("getSupportActionBar");
                Object supportActionBarObject = getSupportActionBarMethod.invoke(activity);
                if (EventJsonBuilder.isNotNull(supportActionBarObject)) {
                    Method getTitleMethod = supportActionBarObject.getClass().getMethod("getTitle");
                    CharSequence title = (CharSequence) getTitleMethod.invoke(supportActionBarObject);
                    if (EventJsonBuilder.isNotNull(title)) {
                        return title.toString();
                    }
                }
            }
        } catch (Exception e) {
            return null;
        }
        return null;
    }

    /**
     * Joins the strings with separator between them, for example ["a","b"] and ',' gives "a,b".
     * Returns null for a null or empty list.
     */
    public static String joinList(List<String> strings, char separator) {
        if (EventJsonBuilder.isNull(strings)) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        for (String s : strings) {
            sb.append(s);
            sb.append(separator);
        }

        String result = null;
        if (sb.length() > 0) {
            // Each element is followed by the separator, so the last character is cut. A list
            // holding one empty string builds "," and returns "" rather than null, and a null
            // element contributes the text "null".
            result = sb.substring(0, sb.toString().length() - 1);
        }
        return result;
    }

    /**
     * Records the impression summary under the fixed code 20024, and only when buildAppImpInfo
     * produced an object. A null result is dropped silently.
     */
    public static void sendAppImpCreate(TrackEvent trackEvent) {
        if (EventJsonBuilder.isNotNull(trackEvent)) {
            JSONObject object = buildAppImpInfo(trackEvent);
            if (EventJsonBuilder.isNotNull(object)) {
                RecordLogHelper.recordEvent(20024,
                        object.toString(), null, "SolarEngineSDK.Util", "sendAppImpCreate()", 0);
            }
        }
    }

    /**
     * Splits on commas and keeps each piece as a string. String.split drops trailing empty pieces,
     * so "a,,b" gives ["a","","b"] while "a,b," gives ["a","b"]. Empty input gives null.
     */
    public static JSONArray splitToJsonArray(String input) {
        if (EventJsonBuilder.isEmpty(input)) {
            return null;
        }
        try {
            JSONArray array = new JSONArray();
            String[] result = input.split(",");
            if (result.length > 0) {
                for (int i = 0; i < result.length; i++) {
                    array.put(result[i]);
                }
            }
            return array;
        } catch (Exception e) {
            SdkCore.getInstance().getLogger().logException(e);
            return null;

        }
    }

}
