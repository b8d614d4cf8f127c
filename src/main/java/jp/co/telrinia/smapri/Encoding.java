package jp.co.telrinia.smapri;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.nio.charset.CharsetEncoder;

/**
 * <p>Performs character code conversion between Java and encodings such as UTF-8.
 * <p>Java performs a substitution when the string versus character code cannot be converted completely.
 * This framework implements this as well.
 * <p>For details, refer to the CharsetEncoder class documentation.
 */
class Encoding {
	/** Class representing the character code */
	private Charset mCharset;	
	/** Characters to be replaced during conversion */
	private String mEncoderReplacement;

	/**
	 * Constructor.
	 * @param charset Class representing the character code
	 */	
	public Encoding(Charset charset) {
		mCharset = charset;
		// The default replacement is "?"; the setter can change it, and the new value is used from
		// the next encode() call onward.
		mEncoderReplacement = "?";
	}

	/**
	 * Obtains characters to be replaced during conversion.
	 * @return Characters to be replaced during conversion
	 */	
	public String getEncoderReplacement() {
		return mEncoderReplacement;
	}

	/**
	 * Sets characters to be replaced during conversion.
	 * @param encoderReplacement Characters to be replaced during conversion
	 */	
	public void setEncoderReplacement(String encoderReplacement) {
		mEncoderReplacement = encoderReplacement;
	}

	/**
	 * Converts the string to a different character code byte stream.
	 * @param string String
	 * @return Different character code byte stream
	 */	
	public byte[] encode(String string) {
		// Gets a character array for string.
		char[] chars = string.toCharArray();

		// Obtains the class implementing encoding.
		CharsetEncoder encoder = mCharset.newEncoder();
		
		// Converts the characters that cannot be encoded into replacement characters.
		StringBuffer stringBuffer = new StringBuffer(chars.length);
		// Each code point is tested on its own, so only the characters the charset cannot map are
		// replaced, not the whole string.
		for (int i = 0; i < chars.length; i++) {
			
			// If a character of two char length such as surrogate pair
			boolean isTwoByteLength = (i + 1 < chars.length && Character.isSurrogatePair(chars[i], chars[i + 1]));
			String testString;
			if (isTwoByteLength)
				// One character when it is two char length
				testString = new String(chars, i, 2);
			else
				// Partial string of one char
				testString = new String(chars, i, 1);
			
			if (encoder.canEncode(testString)) {
				stringBuffer.append(testString);
			} else {
				// Replace if not converted
				stringBuffer.append(mEncoderReplacement);
				// An unmappable surrogate pair becomes two replacement strings, one per char, so
				// one such character becomes "??" with the default replacement.
				if (isTwoByteLength)
					stringBuffer.append(mEncoderReplacement);
			}
			// Skips the low surrogate that was already tested together with its high surrogate.
			if (isTwoByteLength)
				i++;
		}
		
		// Converts as a string consisting of replaced replacement characters.
		String encodeString = stringBuffer.toString();
		
		// Charset.encode substitutes its own default bytes for anything still unmappable,
		// including a replacement string the charset cannot represent.
		ByteBuffer byteBuffer = mCharset.encode(encodeString);
		((Buffer) byteBuffer).position(0);
		// Only the bytes up to the limit are copied, because the backing array of the encoded
		// buffer can be longer than the encoded data.
		int byteLen = byteBuffer.limit();

		byte[] bytes = new byte[byteLen];
		byteBuffer.get(bytes);
		
		return bytes;
	}

	/**
	 * Converts the various character encoding byte streams to a string.
	 * @param bytes Various character code byte streams
	 * @return Converted string
	 */	
	public String decode(byte[] bytes) {
		// Charset.decode replaces malformed byte sequences with the charset's default replacement
		// string instead of throwing.
		ByteBuffer byteValueBuffer = ByteBuffer.wrap(bytes);
		
		// Converts character code.
		CharBuffer charBuffer = mCharset.decode(byteValueBuffer);
		((Buffer) charBuffer).position(0);
		
		// Gets a converted string.
		String value = charBuffer.toString();
		
		return value;	
	}
}
