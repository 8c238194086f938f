/*
 * Computes a keyed HMAC-MD5 digest as lowercase hex, and supplies two fixed seed strings for
 * callers to use. Failures are logged and reported as a null result.
 */
package app.util;

import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import engine.core.SdkCore;

public final class HmacUtils {
    private static final String TAG = "SolarEngineSDK.SeSecurityUtils";

    /**
     * Both seed getters turn a literal into bytes and back with the default charset, returning the
     * same text as the literal.
     */
    public static String getAltSeedString() {
        byte[] strBytes = "ALT_SEED_PLACEHOLDER".getBytes();

        return new String(strBytes);
    }

    public static String getSeedString() {
        byte[] strBytes = "SEED_PLACEHOLDER".getBytes();

        return new String(strBytes);
    }

    /**
     * An HMAC-MD5 digest is 16 bytes, so a successful call returns 32 hex characters. Both the key
     * and the data are encoded as UTF-8.
     */
    public static String hmacMd5Hex(String data, String key) {
        try {
            SecretKeySpec secretKeySpec = new SecretKeySpec(key.getBytes("UTF-8"), "HmacMD5");
            Mac mac = Mac.getInstance("HmacMD5");
            mac.init(secretKeySpec);
            byte[] bytes = mac.doFinal(data.getBytes("UTF-8"));
            StringBuffer stringBuffer = new StringBuffer();
            for (int i = 0; i < bytes.length; i++) {
                // Masking with 255 maps the signed byte to 0 to 255, so byte -1 becomes "ff".
                // Single digits are padded, so byte 10 becomes "0a".
                String hexString = Integer.toHexString(bytes[i] & 255);
                if (hexString.length() == 1) {
                    stringBuffer.append('0');
                }
                stringBuffer.append(hexString);
            }
            return stringBuffer.toString();
        } catch (UnsupportedEncodingException | InvalidKeyException | NoSuchAlgorithmException ignore) {
            SdkCore.getInstance().getLogger().warn(TAG,"get hmac failed");
            return null;
        }
    }
}
