/*
 * Decodes bytes to characters one byte at a time for the IBM00858 charset. Bytes 0x00–0x7F become
 * the character with the same value, and bytes 0x80–0xFF are looked up in a static table that
 * getDecodeMap builds once, on first use. IBM00858CharsetEncoder builds its reverse table from
 * this same map, so changing an entry here changes both directions.
 */
package jp.co.telrinia.charset;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CoderResult;
import java.util.HashMap;
import java.util.Map;

public class IBM00858CharsetDecoder extends CharsetDecoder {

    /**
     * Built lazily by the first call to getDecodeMap and then shared by all decoder and encoder
     * instances.
     */
    private static Map<Byte, Character> mDecodeMap = null;

    public IBM00858CharsetDecoder(Charset cs) {
        // Both the average and the maximum are 1.0 because each byte always yields exactly one
        // char.
        super(cs, 1.0f, 1.0f);
    }

    @Override
    protected CoderResult decodeLoop(ByteBuffer in, CharBuffer out) {

        int start = in.position();

        boolean hasError = false;
        Map<Byte, Character> decodeMap = null;

        // Stops at the first byte with no table entry, or as soon as either buffer runs out.
        while (!hasError && in.hasRemaining() && out.hasRemaining()) {

            Byte buffer = in.get();

            Character chunk;
            // Java bytes are signed, so the high-bit test picks 0x80–0xFF, which hold negative
            // values here. Bytes below 0x80 are widened straight to chars 0–127.
            if ((buffer & 0x80) == 0) {
                chunk = (char)((int)buffer);
            }
            else {

                if (decodeMap == null)
                    decodeMap = getDecodeMap();

                chunk = decodeMap.get(buffer);
            }

            if (chunk == null) {

                hasError = true;
            }
            else {

                out.put(chunk);
            }
        }

        // Steps back over the byte that failed so that it stays unconsumed in the input.
        if (hasError)
            ((Buffer) in).position(in.position() - 1);

        CoderResult result = null;
        // Unmappable is reported only when the failing byte is the first byte of this call.
        // Otherwise the characters decoded before it are kept, that byte is left in the input, and
        // the checks below pick the result: OVERFLOW when output is full while input remains,
        // UNDERFLOW in every other case.
        if (hasError && in.position() <= start) {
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
     * Package-private so that the encoder can invert it; it holds one entry for each byte from
     * 0x80 to 0xFF.
     */
    static synchronized Map<Byte, Character> getDecodeMap() {

        if (mDecodeMap == null) {

            mDecodeMap = new HashMap<Byte, Character>();
            // Keys are cast to byte, so 0x80 is stored as -128 and so on up to 0xFF as -1,
            // matching the boxed values that in.get() yields in decodeLoop.
            mDecodeMap.put((byte) 0x80, '\u00c7');  // Ç
            mDecodeMap.put((byte) 0x81, '\u00fc');  // ü
            mDecodeMap.put((byte) 0x82, '\u00e9');  // é
            mDecodeMap.put((byte) 0x83, '\u00e2');  // â
            mDecodeMap.put((byte) 0x84, '\u00e4');  // ä
            mDecodeMap.put((byte) 0x85, '\u00e0');  // à
            mDecodeMap.put((byte) 0x86, '\u00e5');  // å
            mDecodeMap.put((byte) 0x87, '\u00e7');  // ç
            mDecodeMap.put((byte) 0x88, '\u00ea');  // ê
            mDecodeMap.put((byte) 0x89, '\u00eb');  // ë
            mDecodeMap.put((byte) 0x8A, '\u00e8');  // è
            mDecodeMap.put((byte) 0x8B, '\u00ef');  // ï
            mDecodeMap.put((byte) 0x8C, '\u00ee');  // î
            mDecodeMap.put((byte) 0x8D, '\u00ec');  // ì
            mDecodeMap.put((byte) 0x8E, '\u00c4');  // Ä
            mDecodeMap.put((byte) 0x8F, '\u00c5');  // Å
            mDecodeMap.put((byte) 0x90, '\u00c9');  // É
            mDecodeMap.put((byte) 0x91, '\u00e6');  // æ
            mDecodeMap.put((byte) 0x92, '\u00c6');  // Æ
            mDecodeMap.put((byte) 0x93, '\u00f4');  // ô
            mDecodeMap.put((byte) 0x94, '\u00f6');  // ö
            mDecodeMap.put((byte) 0x95, '\u00f2');  // ò
            mDecodeMap.put((byte) 0x96, '\u00fb');  // û
            mDecodeMap.put((byte) 0x97, '\u00f9');  // ù
            mDecodeMap.put((byte) 0x98, '\u00ff');  // ÿ
            mDecodeMap.put((byte) 0x99, '\u00d6');  // Ö
            mDecodeMap.put((byte) 0x9A, '\u00dc');  // Ü
            mDecodeMap.put((byte) 0x9B, '\u00f8');  // ø
            mDecodeMap.put((byte) 0x9C, '\u00a3');  // £
            mDecodeMap.put((byte) 0x9D, '\u00d8');  // Ø
            mDecodeMap.put((byte) 0x9E, '\u00d7');  // ×
            mDecodeMap.put((byte) 0x9F, '\u0192');  // ƒ
            mDecodeMap.put((byte) 0xA0, '\u00e1');  // á
            mDecodeMap.put((byte) 0xA1, '\u00ed');  // í
            mDecodeMap.put((byte) 0xA2, '\u00f3');  // ó
            mDecodeMap.put((byte) 0xA3, '\u00fa');  // ú
            mDecodeMap.put((byte) 0xA4, '\u00f1');  // ñ
            mDecodeMap.put((byte) 0xA5, '\u00d1');  // Ñ
            mDecodeMap.put((byte) 0xA6, '\u00aa');  // ª
            mDecodeMap.put((byte) 0xA7, '\u00ba');  // º
            mDecodeMap.put((byte) 0xA8, '\u00bf');  // ¿
            mDecodeMap.put((byte) 0xA9, '\u00ae');  // ®
            mDecodeMap.put((byte) 0xAA, '\u00ac');  // ¬
            mDecodeMap.put((byte) 0xAB, '\u00bd');  // ½
            mDecodeMap.put((byte) 0xAC, '\u00bc');  // ¼
            mDecodeMap.put((byte) 0xAD, '\u00a1');  // ¡
            mDecodeMap.put((byte) 0xAE, '\u00ab');  // «
            mDecodeMap.put((byte) 0xAF, '\u00bb');  // »
            mDecodeMap.put((byte) 0xB0, '\u2591');  // ░
            mDecodeMap.put((byte) 0xB1, '\u2592');  // ▒
            mDecodeMap.put((byte) 0xB2, '\u2593');  // ▓
            mDecodeMap.put((byte) 0xB3, '\u2502');  // │
            mDecodeMap.put((byte) 0xB4, '\u2524');  // ┤
            mDecodeMap.put((byte) 0xB5, '\u00c1');  // Á
            mDecodeMap.put((byte) 0xB6, '\u00c2');  // Â
            mDecodeMap.put((byte) 0xB7, '\u00c0');  // À
            mDecodeMap.put((byte) 0xB8, '\u00a9');  // ©
            mDecodeMap.put((byte) 0xB9, '\u2563');  // ╣
            mDecodeMap.put((byte) 0xBA, '\u2551');  // ║
            mDecodeMap.put((byte) 0xBB, '\u2557');  // ╗
            mDecodeMap.put((byte) 0xBC, '\u255d');  // ╝
            mDecodeMap.put((byte) 0xBD, '\u00a2');  // ¢
            mDecodeMap.put((byte) 0xBE, '\u00a5');  // ¥
            mDecodeMap.put((byte) 0xBF, '\u2510');  // ┐
            mDecodeMap.put((byte) 0xC0, '\u2514');  // └
            mDecodeMap.put((byte) 0xC1, '\u2534');  // ┴
            mDecodeMap.put((byte) 0xC2, '\u252c');  // ┬
            mDecodeMap.put((byte) 0xC3, '\u251c');  // ├
            mDecodeMap.put((byte) 0xC4, '\u2500');  // ─
            mDecodeMap.put((byte) 0xC5, '\u253c');  // ┼
            mDecodeMap.put((byte) 0xC6, '\u00e3');  // ã
            mDecodeMap.put((byte) 0xC7, '\u00c3');  // Ã
            mDecodeMap.put((byte) 0xC8, '\u255a');  // ╚
            mDecodeMap.put((byte) 0xC9, '\u2554');  // ╔
            mDecodeMap.put((byte) 0xCA, '\u2569');  // ╩
            mDecodeMap.put((byte) 0xCB, '\u2566');  // ╦
            mDecodeMap.put((byte) 0xCC, '\u2560');  // ╠
            mDecodeMap.put((byte) 0xCD, '\u2550');  // ═
            mDecodeMap.put((byte) 0xCE, '\u256c');  // ╬
            mDecodeMap.put((byte) 0xCF, '\u00a4');  // ¤
            mDecodeMap.put((byte) 0xD0, '\u00f0');  // ð
            mDecodeMap.put((byte) 0xD1, '\u00d0');  // Ð
            mDecodeMap.put((byte) 0xD2, '\u00ca');  // Ê
            mDecodeMap.put((byte) 0xD3, '\u00cb');  // Ë
            mDecodeMap.put((byte) 0xD4, '\u00c8');  // È
            mDecodeMap.put((byte) 0xD5, '\u20ac');  // €
            mDecodeMap.put((byte) 0xD6, '\u00cd');  // Í
            mDecodeMap.put((byte) 0xD7, '\u00ce');  // Î
            mDecodeMap.put((byte) 0xD8, '\u00cf');  // Ï
            mDecodeMap.put((byte) 0xD9, '\u2518');  // ┘
            mDecodeMap.put((byte) 0xDA, '\u250c');  // ┌
            mDecodeMap.put((byte) 0xDB, '\u2588');  // █
            mDecodeMap.put((byte) 0xDC, '\u2584');  // ▄
            mDecodeMap.put((byte) 0xDD, '\u00a6');  // ¦
            mDecodeMap.put((byte) 0xDE, '\u00cc');  // Ì
            mDecodeMap.put((byte) 0xDF, '\u2580');  // ▀
            mDecodeMap.put((byte) 0xE0, '\u00d3');  // Ó
            mDecodeMap.put((byte) 0xE1, '\u00df');  // ß
            mDecodeMap.put((byte) 0xE2, '\u00d4');  // Ô
            mDecodeMap.put((byte) 0xE3, '\u00d2');  // Ò
            mDecodeMap.put((byte) 0xE4, '\u00f5');  // õ
            mDecodeMap.put((byte) 0xE5, '\u00d5');  // Õ
            mDecodeMap.put((byte) 0xE6, '\u00b5');  // µ
            mDecodeMap.put((byte) 0xE7, '\u00fe');  // þ
            mDecodeMap.put((byte) 0xE8, '\u00de');  // Þ
            mDecodeMap.put((byte) 0xE9, '\u00da');  // Ú
            mDecodeMap.put((byte) 0xEA, '\u00db');  // Û
            mDecodeMap.put((byte) 0xEB, '\u00d9');  // Ù
            mDecodeMap.put((byte) 0xEC, '\u00fd');  // ý
            mDecodeMap.put((byte) 0xED, '\u00dd');  // Ý
            mDecodeMap.put((byte) 0xEE, '\u00af');  // ¯
            mDecodeMap.put((byte) 0xEF, '\u00b4');  // ´
            mDecodeMap.put((byte) 0xF0, '\u00ad');  // soft hyphen
            mDecodeMap.put((byte) 0xF1, '\u00b1');  // ±
            mDecodeMap.put((byte) 0xF2, '\u2017');  // ‗
            mDecodeMap.put((byte) 0xF3, '\u00be');  // ¾
            mDecodeMap.put((byte) 0xF4, '\u00b6');  // ¶
            mDecodeMap.put((byte) 0xF5, '\u00a7');  // §
            mDecodeMap.put((byte) 0xF6, '\u00f7');  // ÷
            mDecodeMap.put((byte) 0xF7, '\u00b8');  // ¸
            mDecodeMap.put((byte) 0xF8, '\u00b0');  // °
            mDecodeMap.put((byte) 0xF9, '\u00a8');  // ¨
            mDecodeMap.put((byte) 0xFA, '\u00b7');  // ·
            mDecodeMap.put((byte) 0xFB, '\u00b9');  // ¹
            mDecodeMap.put((byte) 0xFC, '\u00b3');  // ³
            mDecodeMap.put((byte) 0xFD, '\u00b2');  // ²
            mDecodeMap.put((byte) 0xFE, '\u25a0');  // ■
            mDecodeMap.put((byte) 0xFF, '\u00a0');  // nbsp
        }

        return mDecodeMap;
    }
}
