/*
 * Checks that KeyValueStore writes persist in its file, and that the string-set codec decodes
 * strings that each carry a length prefix.
 */
package engine.check;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import org.junit.Test;

import java.util.Arrays;
import java.util.Set;

import engine.config.SdkConfig;
import engine.core.SdkCore;
import testsupport.SdkTestBase;

public class KeyValueStoreTest extends SdkTestBase {

    @Test
    public void valuesSurviveANewStoreOverTheSameFile() {
        startSdk(new SdkConfig());
        KeyValueManager.getInstance().putString("page", "home");
        KeyValueManager.getInstance().putLong("started", 42L);
        KeyValueManager.getInstance().remove("page");
        // A second store built with the same storage key and file name reads what the manager
        // wrote, removal included.
        KeyValueStore reopened = new KeyValueStore.Builder(SdkCore.getInstance().getStorageKey(), "se_fk_sp").build();
        assertEquals(42L, reopened.getLong("started", 0));
        assertEquals("none", reopened.getString("page", "none"));
    }

    @Test
    public void stringSetCodecReadsVarintLengthsAndRejectsABadOne() {
        byte[] data = {9, 2, 'a', 'b', 1, 'c', 2, 'a', 'b'};
        // Starting at offset 1 and reading 8 bytes gives length 2 "ab", length 1 "c" and length 2
        // "ab" again; the duplicate collapses and the first-seen order remains.
        Set<String> set = StringSetCodec.INSTANCE.decode(data, 1, 8);
        assertEquals(Arrays.asList("ab", "c"), Arrays.asList(set.toArray()));
        // A length of 5 with only one byte left is rejected, and so is a length of 2 when the
        // range ends after one byte.
        assertThrows(IllegalArgumentException.class, () -> StringSetCodec.INSTANCE.decode(new byte[]{5, 'a'}, 0, 2));
        assertThrows(IllegalArgumentException.class, () -> StringSetCodec.INSTANCE.decode(data, 1, 2));
    }
}
