/*
 * Produces a new signed remote-config URL per call from the app key, the current time and a seed
 * from HmacUtils; the same timestamp goes into the signed text and the query.
 */
package remoteconfig;

import app.util.HmacUtils;

import engine.core.SdkCore;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Builds the signed remote-config URL on the configured primary host.
 */
public final class Md5Helper {

    public static final String PATH = "receiver/api/sdk/remoteconfig";

    private Md5Helper() {
    }

    /**
     * host + PATH + "?_appkey=K&_ts=MS&_sign=S", S = MD5 hex of "_appkey=K&_ts=MS" followed by the
     * SDK's signing seed.
     */
    public static String sign() {
        String appKey = SdkCore.getInstance().getAppKey();
        // A missing app key is signed and sent as empty rather than failing.
        if (appKey == null) {
            appKey = "";
        }
        long timestamp = System.currentTimeMillis();
        // Signs the raw app key; only the copy placed in the URL below is URL-encoded.
        String signature = md5Hex("_appkey=" + appKey + "&_ts=" + timestamp + HmacUtils.getSeedString());
        return SdkCore.getInstance().getHosts().getPrimaryHost() + PATH
                + "?_appkey=" + encode(appKey) + "&_ts=" + timestamp + "&_sign=" + signature;
    }

    /** Lower-case hex MD5 of the UTF-8 bytes; "" if MD5 is unavailable. */
    static String md5Hex(String data) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(data.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder(digest.length * 2);
            for (byte b : digest) {
                // Two lower-case hex digits per byte, high nibble first: byte 0xA5 gives 'a' then
                // '5'; the & 0xf mask drops the sign bits Java extends into negative bytes.
                hex.append(Character.forDigit((b >> 4) & 0xf, 16)).append(Character.forDigit(b & 0xf, 16));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            SdkCore.getInstance().getLogger().logException(e);
            // An empty signature still yields a URL rather than an exception.
            return "";
        }
    }

    private static String encode(String value) {
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return value;
        }
    }
}
