/*
 * Decodes a byte range into an ordered set of strings for use as a KeyValueStore value codec. The
 * range is a series of length-prefixed entries, each a varint length followed by the string's
 * data.
 */
package engine.check;

import java.util.LinkedHashSet;
import java.util.Set;

public class StringSetCodec implements KeyValueStore.ValueCodec<Set<String>> {

    public static final StringSetCodec INSTANCE = new StringSetCodec();

    @Override
    public Set<String> decode(byte[] data, int offset, int length) {
        // LinkedHashSet keeps first-seen order and drops duplicates; a length of 0 returns this
        // empty set without reading anything.
        Set<String> resultSet = new LinkedHashSet<>();
        if (length > 0) {
            ByteReader byteReader = new ByteReader(data, offset);
            int endPos = offset + length;
            //读到结束位置为止
            while (byteReader.position < endPos) {
                //获取保存数据的大小，int
                int strLength = byteReader.readVarint();
                //读取数据，返回的是String型
                String currentStr = byteReader.readString(strLength);
                //插入结果集
                resultSet.add(currentStr);
            }
            //读取结束的位置必须正好是结束位置，否则抛出异常
            if (byteReader.position != endPos) {
                throw new IllegalArgumentException("Invalid String set");
            }
        }
        return resultSet;
    }

    @Override
    public String tag() {
        return "StringSet";
    }

}
