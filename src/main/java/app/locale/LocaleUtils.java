/*
 * Switches the app's resource locale and stores the chosen locale in PrefsStore. setAppLocale
 * picks a locale by index: the app index first, then the system index, and otherwise it resets the
 * configuration to the JVM default locale. A chosen locale is saved as its language and country
 * joined by "$" and then applied. The configuration is pushed to the resources only when its
 * current language or country differs from the target.
 */
package app.locale;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.util.DisplayMetrics;

import androidx.annotation.NonNull;

import java.util.Locale;

import prefs.PrefsStore;

public class LocaleUtils {

    private static void applyLocale(@NonNull Context context, @NonNull Locale target) {
        saveLocale(context, target, false);
    }

    /**
     * applyLocale always passes false, so Locale("en","US") is stored as "en$US". Even when
     * followSystem is true, the target locale is still applied below.
     */
    private static void saveLocale(@NonNull Context context, @NonNull Locale target, boolean followSystem) {
        if (followSystem) {
            PrefsStore.putString(context, "KEY_LOCALE", "VALUE_FOLLOW_SYSTEM");
        } else {
            PrefsStore.putString(context, "KEY_LOCALE", target.getLanguage() + "$" + target.getCountry());
        }
        updateLocaleIfChanged(context, target);
    }

    /**
     * Identical references, including two nulls, count as equal, and a single null does not.
     * Non-String sequences are compared char by char after an equal-length check.
     */
    private static boolean equalsText(CharSequence cs1, CharSequence cs2) {
        if (cs1 == cs2) {
            return true;
        }
        if (cs1 == null || cs2 == null) {
            return false;
        }
        int len1 = cs1.length();
        int len2 = cs2.length();
        if (len1 != len2) {
            return false;
        }
        if (cs1 instanceof String && cs2 instanceof String) {
            return cs1.equals(cs2);
        } else {
            for (int i = 0; i < len1; i++) {
                if (cs1.charAt(i) != cs2.charAt(i)) {
                    return false;
                }
            }
            return true;
        }
    }

    /**
     * A negative index means unset. With appLocale -1 and systemLocale 3, the locale at index 3 is
     * applied. With both negative, the default locale is applied and nothing is written to
     * PrefsStore.
     */
    public static void setAppLocale(Context context, int appLocale, int systemLocale) {
        if (appLocale >= 0) {
            applyLocale(context, LocaleCodes.fromIndex(appLocale));
        } else if (systemLocale >= 0) {
            applyLocale(context, LocaleCodes.fromIndex(systemLocale));
        } else {
            resetToSystemLocale(context);
        }
    }

    private static void resetToSystemLocale(Context context) {
        Resources resources = context.getResources();
        Configuration configuration = resources.getConfiguration();
        DisplayMetrics displayMetrics = resources.getDisplayMetrics();
        configuration.setLocale(Locale.getDefault());
        context.createConfigurationContext(configuration);
        resources.updateConfiguration(configuration, displayMetrics);
    }

    private static void updateLocaleIfChanged(@NonNull Context context, Locale target) {
        Resources resources = context.getResources();
        Configuration configuration = resources.getConfiguration();
        Locale currentLocale = configuration.locale;

        // Only language and country are compared, so locales that differ only in variant or script
        // leave the configuration unchanged.
        if (equalsText(currentLocale.getLanguage(), target.getLanguage()) && equalsText(currentLocale.getCountry(), target.getCountry())) {
            return;
        }

        DisplayMetrics displayMetrics = resources.getDisplayMetrics();
        configuration.setLocale(target);
        context.createConfigurationContext(configuration);
        resources.updateConfiguration(configuration, displayMetrics);
    }
}
