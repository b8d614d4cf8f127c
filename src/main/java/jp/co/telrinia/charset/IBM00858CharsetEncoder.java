/*
 * Encodes characters to single bytes for the IBM00858 charset, mirroring the decoder. Chars 0–127
 * become the same byte value, and any other char is looked up in a reverse table built from the
 * decoder's map. A char absent from that table stops the loop and is handled as unmappable.
 */
package jp.co.telrinia.charset;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.nio.charset.CharsetEncoder;
import java.nio.charset.CoderResult;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class IBM00858CharsetEncoder extends CharsetEncoder {

    private static volatile Map<Character, Byte> mEncodeMap = null;

    public IBM00858CharsetEncoder(Charset cs) {
        super(cs, 1.0f, 1.0f);
    }

    @Override
    protected CoderResult encodeLoop(CharBuffer in, ByteBuffer out) {

        boolean hasError = false;
        Map<Character, Byte> encodeMap = null;

        while (!hasError && in.hasRemaining() && out.hasRemaining()) {

            Character buffer = in.get();

            Byte chunk;
            // The mask 0xFF80 leaves zero only for chars 0–127, which are cast straight to a byte.
            if ((buffer & 0xFF80) == 0) {
                chunk = (byte)((char)buffer);
            }
            else {

                if (encodeMap == null)
                    encodeMap = getEncodeMap();

                chunk = encodeMap.get(buffer);
            }

            if (chunk == null) {
                hasError = true;
                continue;
            }

            out.put(chunk);
        }

        // The failing char is left unconsumed, and unmappable is reported at its position, also
        // after chars that were encoded in this call.
        if (hasError) {
            ((Buffer) in).position(in.position() - 1);
        }

        CoderResult result = null;
        if (hasError) {
            result = CoderResult.unmappableForLength(1);
        }
        else if (in.hasRemaining() && !out.hasRemaining()) {
            result =  CoderResult.OVERFLOW;
        }
        else {
            result = CoderResult.UNDERFLOW;
        }

        return result;
    }

    /**
     * Built once, by swapping the keys and values of the decoder table, so each table char encodes
     * back to the byte that decodes to it.
     */
    static Map<Character, Byte> getEncodeMap() {

        if (mEncodeMap == null) {

            Map<Character, Byte> encodeMap = new HashMap<Character, Byte>();

            Map<Byte, Character> decodeMap = IBM00858CharsetDecoder.getDecodeMap();
            Set<Byte> keys = decodeMap.keySet();
            for (Byte b : keys) {

                Character character = decodeMap.get(b);
                encodeMap.put(character, b);
            }
            mEncodeMap = encodeMap;
        }

        return mEncodeMap;
    }

}
