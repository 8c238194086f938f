package app.util;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * MD5 hashing for the distinct id.
 */
public final class Md5Helper {

    private Md5Helper() {
    }

    /**
     * The lower-case hex MD5 of the UTF-8 text; empty when MD5 is unavailable.
     */
    public static String md5(String text) {
        try {
            // A null text throws NullPointerException, which is not caught here.
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder(digest.length * 2);
            for (byte b : digest) {
                // Masking gives 0 to 255, so each byte becomes exactly two digits, e.g. -1 gives
                // "ff" and 10 gives "0a".
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            return "";
        }
    }

    /**
     * Lays a 32-digit hex hash out in the 8-4-4-4-12 form of a UUID.
     */
    public static String encode(String hash) {
        // Any other length, including the empty result of md5, comes back unchanged.
        if (hash == null || hash.length() != 32) {
            return hash;
        }
        // 32 digits become 36 characters: groups of 8, 4, 4, 4 and 12 digits joined by four
        // dashes.
        return hash.substring(0, 8) + "-" + hash.substring(8, 12) + "-" + hash.substring(12, 16) + "-"
                + hash.substring(16, 20) + "-" + hash.substring(20);
    }
}
