/*
 * Checks that LocaleUtils.setAppLocale stores the chosen locale in the default shared preferences
 * and applies it to the context's resource configuration, and that negative arguments undo it.
 * Robolectric supplies the application context, and the warning suppression covers reading the
 * deprecated Configuration.locale field. The reset test first sets Japanese, so the reset has a
 * non-default locale to undo.
 */
package app.locale;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.preference.PreferenceManager;

import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
@SuppressWarnings("deprecation")
public class LocaleUtilsTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void appIndexWinsAndIsSavedAndApplied() {
        LocaleUtils.setAppLocale(context, 3, 1);
        assertEquals("ja$JP", PreferenceManager.getDefaultSharedPreferences(context).getString("KEY_LOCALE", null));
        assertEquals(Locale.JAPAN, context.getResources().getConfiguration().locale);
    }

    @Test
    public void bothNegativeResetsToDefault() {
        LocaleUtils.setAppLocale(context, 3, -1);
        LocaleUtils.setAppLocale(context, -1, -1);
        assertEquals(Locale.getDefault(), context.getResources().getConfiguration().locale);
    }
}
