package app.locale;

import java.util.Locale;

/**
 * An index is a position in LOCALES, so new locales belong at the end; reordering changes which
 * locale an existing index picks.
 */
public class LocaleCodes {

    /**
     * Indexed by the app and system locale indexes passed to LocaleUtils.setAppLocale.
     */
    private static final Locale[] LOCALES = {
            Locale.US,                  // 0 en$US
            Locale.SIMPLIFIED_CHINESE,  // 1 zh$CN
            Locale.TRADITIONAL_CHINESE, // 2 zh$TW
            Locale.JAPAN,               // 3 ja$JP
            Locale.KOREA,               // 4 ko$KR
            Locale.GERMANY,             // 5 de$DE
            Locale.FRANCE,              // 6 fr$FR
            new Locale("es", "ES"),     // 7 es$ES
            new Locale("pt", "BR"),     // 8 pt$BR
            new Locale("ru", "RU"),     // 9 ru$RU
    };

    /**
     * An index outside the table gives the JVM default locale.
     */
    public static Locale fromIndex(int index) {
        // E.g. -1 or 10 gives the default locale, read at each call.
        if (index < 0 || index >= LOCALES.length) {
            return Locale.getDefault();
        }
        return LOCALES[index];
    }
}
