package engine.check;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONException;
import org.json.JSONObject;

import engine.core.SdkCore;

/**
 * A small key-value store kept as one JSON file in the app's files folder, so its values survive
 * a restart of the process.
 */
public class KeyValueStore {

    private final File file;
    private final JSONObject values;

    private KeyValueStore(File file) {
        this.file = file;
        // Read once; a missing, unreadable or invalid file gives an empty store, which the next
        // put then writes over.
        this.values = load(file);
    }

    private static JSONObject load(File file) {
        try {
            if (file.exists()) {
                return new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
            }
        } catch (IOException | JSONException e) {
            SdkCore.getInstance().getLogger().logException(e);
        }
        return new JSONObject();
    }

    /**
     * The opt getters answer defValue for a missing key or for a value they cannot convert.
     */
    public synchronized Boolean getBoolean(String key, boolean defValue) {
        return values.optBoolean(key, defValue);
    }

    public synchronized long getLong(String key, long defValue) {
        return values.optLong(key, defValue);
    }

    public synchronized String getString(String key, String defValue) {
        return values.optString(key, defValue);
    }

    public synchronized void putBoolean(String key, boolean value) throws IOException, JSONException {
        // The value changes in memory before save, so a failed save leaves memory ahead of the
        // file.
        values.put(key, value);
        save();
    }

    public synchronized void putLong(String key, long value) throws IOException, JSONException {
        values.put(key, value);
        save();
    }

    public synchronized void putString(String key, String value) throws IOException, JSONException {
        // A null value removes the key.
        values.put(key, value);
        save();
    }

    public synchronized void remove(String key) throws IOException {
        values.remove(key);
        save();
    }

    /**
     * Writes the whole map each time; every caller already holds this store's lock.
     */
    private void save() throws IOException {
        File parent = file.getParentFile();
        if (parent != null && !parent.exists() && !parent.mkdirs()) {
            throw new IOException("cannot create " + parent);
        }
        // Written beside the file first and then renamed over it, so a half-written file never
        // replaces the old one.
        File tmp = new File(file.getPath() + ".tmp");
        try (FileOutputStream out = new FileOutputStream(tmp)) {
            out.write(values.toString().getBytes(StandardCharsets.UTF_8));
        }
        // A failed rename leaves the .tmp file behind.
        if (!tmp.renameTo(file)) {
            throw new IOException("cannot write " + file);
        }
    }

    /**
     * Opens the store "fileName" of the product "name" under the SDK context's files folder.
     */
    public static final class Builder {
        private final String name;
        private final String fileName;

        public Builder(String name, String fileName) {
            this.name = name;
            this.fileName = fileName;
        }

        public KeyValueStore build() {
            // SdkCore must already hold a context, or build fails.
            Context context = SdkCore.getInstance().getContext();
            // E.g. name "a" and fileName "b" give filesDir/a/b.json.
            return new KeyValueStore(new File(new File(context.getFilesDir(), name), fileName + ".json"));
        }
    }

    /**
     * Decodes one stored value kind from bytes.
     */
    public interface ValueCodec<T> {
        T decode(byte[] data, int offset, int length);

        String tag();

        /**
         * Reads varints and UTF-8 strings from a byte array, advancing position.
         */
        final class ByteReader {
            private final byte[] data;
            /**
             * Public so callers can see where reading stopped.
             */
            public int position;

            public ByteReader(byte[] data, int offset) {
                this.data = data;
                this.position = offset;
            }

            /**
             * An unsigned LEB128 varint: seven bits a byte, low bits first.
             */
            public int readVarint() {
                int result = 0;
                // At most five bytes; e.g. 0xAC 0x02 gives 44 + 2 × 128 = 300.
                for (int shift = 0; shift < 32; shift += 7) {
                    // Running off the end throws ArrayIndexOutOfBoundsException, not
                    // IllegalArgumentException.
                    byte b = data[position++];
                    result |= (b & 0x7f) << shift;
                    if ((b & 0x80) == 0) {
                        return result;
                    }
                }
                throw new IllegalArgumentException("Invalid varint");
            }

            public String readString(int length) {
                // Checked before reading, so a bad length leaves position unchanged.
                if (length < 0 || position + length > data.length) {
                    throw new IllegalArgumentException("Invalid string length");
                }
                String value = new String(data, position, length, StandardCharsets.UTF_8);
                // Advances by bytes, not by characters.
                position += length;
                return value;
            }
        }
    }
}
