/*
 * Extracts the value of the "funcName" query parameter from a URL, giving "" when it is missing or
 * the URL cannot be parsed.
 */
package app.util;

import java.net.URI;

import engine.check.EventJsonBuilder;
import engine.core.SdkCore;

public final class UriUtil {
    public static String getFuncName(String url) {
        try {
            URI uri = new URI(url);
            String query = uri.getQuery();
            if (!EventJsonBuilder.isNotNull(query)) {
                return "";
            }
            String[] pairs = query.split("&");
            for (String pair : pairs) {
                // URI.getQuery has already decoded escapes. Pairs without exactly one "=" are
                // skipped, so "funcName=a=b" is ignored.
                String[] parts = pair.split("=");
                if (parts.length == 2) {
                    String key = parts[0];
                    if (key.equals("funcName")) {
                        return parts[1];
                    }
                }
            }
        } catch (Exception e) {
            SdkCore.getInstance().getLogger().logException(e);
        }

        return "";
    }
}
