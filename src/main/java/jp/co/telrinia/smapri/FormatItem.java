/*
 * Holds one item of a format together with its file data and two finder objects, and converts
 * field text to and from bytes in the charset that the format finder reports. getBytes passes text
 * through toPrintString and encodes it. When asked, it also decodes the bytes back to find the
 * first character the charset could not hold. getString decodes bytes and applies toDisplayString,
 * and substringBytes uses both to cut encoded bytes by position and decode the slice. copyBytes
 * and the two string converters are static helpers that place or pad byte runs and map the yen
 * sign and line breaks according to what the charset can represent.
 */
package jp.co.telrinia.smapri;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.nio.charset.IllegalCharsetNameException;
import java.nio.charset.UnsupportedCharsetException;

/**
 * 書式に含まれる項目を表します。
 */
public class FormatItem implements Serializable, Cloneable {

	/**
	 * <code>FormatItem</code>クラスの新しいインスタンスを初期化します。
	 * @param fileData
	 *        <code>FormatItem</code>クラスの新しいインスタンスによって表されるファイルの内容
	 * @param formatFinder
	 *        このインスタンスを所有する書式項目を探すオブジェクト
	 * @param projectFinder
	 *        このインスタンスが属する書式項目のプロジェクトを探すオブジェクト
	 */
	FormatItem(final FileData fileData, final FormatItemFinder formatFinder,
			final ProjectItemFinder projectFinder) {
		super();

		// The references are stored as given; either finder may be null here and is created on
		// first use by its getter.
		mFileData = fileData;
		mFormatFinder = formatFinder;
		mProjectFinder = projectFinder;
	}

	/*
	 * (非 Javadoc)
	 * @see java.lang.Object#clone()
	 */
	@Override
	public Object clone() throws CloneNotSupportedException {
		// Object.clone copies field by field, so the copy shares the same file data and finder
		// objects as this item.
		final Object cloneObject = super.clone();

		//mProjectFinderとmFormatFinderはcloneしない

		return cloneObject;
	}

	private static final long serialVersionUID = 1630675913956449617L;

	/**
	 * このインスタンスによって表されるファイルの内容を表します。
	 */
	private FileData mFileData;

	/**
	 * このインスタンスを所有する書式項目を探すオブジェクトを表します。
	 */
	private FormatItemFinder mFormatFinder;

	/**
	 * このインスタンスが属する書式項目のプロジェクトを探すオブジェクトを表します。
	 */
	private ProjectItemFinder mProjectFinder;

	/**
	 * このインスタンスによって表されるファイルの内容を取得します。
	 * @return このインスタンスによって表されるファイルの内容
	 */
	protected FileData getFileData() {
		return mFileData;
	}

	/**
	 * このインスタンスを所有する書式項目を探すオブジェクトを取得します。
	 * @return このインスタンスを所有する書式項目を探すオブジェクト
	 */
	protected FormatItemFinder getFormatFinder() {
		// A missing finder is replaced once by one built from null and kept, so the conversion
		// methods below always have a non-null finder to ask for the charset.
		if (mFormatFinder == null) {
			mFormatFinder = new FormatItemFinder(null);
		}

		return mFormatFinder;
	}

	/**
	 * このインスタンスを所有する書式項目を探すオブジェクトを設定します。
	 * @param value
	 *        このインスタンスを所有する書式項目を探すオブジェクト
	 */
	void setFormatFinder(final FormatItemFinder value) {
		mFormatFinder = value;
	}

	/**
	 * このインスタンスが属する書式項目のプロジェクトを探すオブジェクトを取得します。
	 * @return このインスタンスが属する書式項目のプロジェクトを探すオブジェクト
	 */
	protected ProjectItemFinder getProjectFinder() {
		// Same on-demand creation as getFormatFinder; later calls return the finder created here.
		if (mProjectFinder == null) {
			mProjectFinder = new ProjectItemFinder(null);
		}

		return mProjectFinder;
	}

	/**
	 * 文字列をエンコードしたバイト列のうち、指定バイト位置から最後までの部分を文字列に変換して返します。
	 * @param string
	 *        文字列
	 * @param beginIndex
	 *        開始位置（バイト）
	 * @return 抽出した文字列
	 * @throws UnsupportedEncodingException
	 *         サポートされていないエンコーディングの場合
	 */
	String substringBytes(final String string, final int beginIndex)
			throws UnsupportedEncodingException, FieldValueException {
		// Encodes with the invalid-character check on only to learn the byte length, which becomes
		// the end position; the three-argument overload encodes the string again.
		final byte[] sourceBytes = getBytes(string, true);

		// For a string that encodes to 6 bytes and beginIndex 2, this asks for bytes 2 to 5, a
		// 4-byte slice; a beginIndex at or past the end gives an empty slice.
		return substringBytes(string, beginIndex, sourceBytes.length);
	}

	/**
	 * 文字列をエンコードしたバイト列のうち、開始位置から終了位置までの部分を文字列に変換して返します。範囲外のバイトは0で埋められます。
	 * @param string
	 *        文字列
	 * @param beginIndex
	 *        開始位置（バイト）
	 * @param endIndex
	 *        終了位置（バイト）
	 * @return 抽出した文字列
	 * @throws UnsupportedEncodingException
	 *         サポートされていないエンコーディングの場合
	 */
	String substringBytes(final String string, final int beginIndex,
			final int endIndex) throws UnsupportedEncodingException,
			FieldValueException {

		// When endIndex is below beginIndex, the length is 0 rather than a negative array size.
		final int length = Math.max(0, endIndex - beginIndex);

		final byte[] resultBytes = new byte[length];

		final byte[] sourceBytes = getBytes(string, true);
		// Example: a 5-byte source with beginIndex 3 and endIndex 7 gives bytes 3 and 4 followed
		// by two 0 bytes, and those 4 bytes are then decoded.
		for (int n = 0; n < length; n++) {
			final int sourceIndex = beginIndex + n;

			if (sourceIndex < sourceBytes.length) {
				resultBytes[n] = sourceBytes[sourceIndex];
			} else {
				resultBytes[n] = 0;
			}
		}

		// Decoding uses the format's charset followed by toDisplayString, so the result is in
		// internal form.
		return getString(resultBytes);
	}

	/**
	 * 文字列データを文字データにエンコードします。
	 * @return 文字データにエンコードされた文字列データ
	 * @throws UnsupportedEncodingException
	 *         エンコード形式をサポートしていない場合
	 */
	byte[] getBytes(final String string)
			throws UnsupportedEncodingException {
		byte[] value;
		try {
			// With the check off, the round-trip comparison is skipped, and any
			// FieldValueException that still arrives becomes an empty array.
			value = getBytes(string, false);
		} catch (final FieldValueException e) {
			value = new byte[0];
		}

		return value;
	}

	/**
	 * 文字列データを文字データにエンコードします。
	 * @return 文字データにエンコードされた文字列データ
	 * @throws UnsupportedEncodingException
	 *         エンコード形式をサポートしていない場合
	 */
	byte[] getBytes(final String string, final boolean encodingErrorCheck)
			throws UnsupportedEncodingException, FieldValueException {

		// The charset lookup sits inside the try so that an illegal or unsupported charset name is
		// turned into UnsupportedEncodingException below.
		final FormatItemFinder formatFinder = getFormatFinder();
		try {
			final Charset charset = formatFinder.getCharset();

			// Line breaks are left as they are here; only the no-break space and yen sign mappings
			// apply.
			final String convertedString =
					toPrintString(string, charset, false);

			final Encoding encoding = new Encoding(charset);
			final byte[] value = encoding.encode(convertedString);

			// Decoding the encoded bytes reveals any characters the charset replaced; if the round
			// trip returns the same text, every character was representable.
			final String encodedStringValue = encoding.decode(value);
			if (encodingErrorCheck
					&& !encodedStringValue.equals(convertedString)) {
				//プリントフィールドの文字列に無効な文字が含まれていた場合

				final char[] encodedChars =
						encodedStringValue.toCharArray();
				final char[] chars = convertedString.toCharArray();

				//エンコード後の文字列と実際に使用した文字列が互換でなくなる最初の文字を取得する。
				int invalidCharacterIndex = -1;
				// Compares char by char up to the shorter length; if "AxB" comes back with a
				// different char at index 1, the loop stops there and x is reported.
				for (int n = 0; n < encodedChars.length
						&& n < chars.length; n++) {
					if (encodedChars[n] != chars[n]) {
						invalidCharacterIndex = n;
						break;
					}
				}

				//サロゲートペア判定
				final boolean surrogatePair;
				// A high surrogate followed by a low surrogate form one code point, so both chars
				// are cut out to report the whole character rather than half of it.
				if (invalidCharacterIndex >= 0
						&& invalidCharacterIndex + 1 < chars.length) {
					surrogatePair = Character.isSurrogatePair(
							chars[invalidCharacterIndex],
							chars[invalidCharacterIndex + 1]);
				} else {
					surrogatePair = false;
				}

				//無効な文字
				final int characterLength;
				if (surrogatePair) {
					characterLength = 2;
				} else {
					characterLength = 1;
				}
				final String invalidCharacter =
						convertedString.substring(
								invalidCharacterIndex,
								invalidCharacterIndex + characterLength);

				final String messageFormat =
						ExceptionMessages
								.getFieldValueInvalidCharacterString();
				// The offending character is passed as the argument of the localized message
				// format.
				final String message =
						String.format(messageFormat, invalidCharacter);

				throw new FieldValueException(message);
			}

			// When the check is off, or the round trip matched, the encoded bytes are returned
			// unchanged.
			return value;

		} catch (final IllegalCharsetNameException e) {
			final String messageFormat =
					ExceptionMessages
							.getFieldValueEncodingNotSupportedString();
			// The finder's encoding name is reported, because no charset object could be built for
			// it.
			final String encodingName = formatFinder.getEncodingName();
			final String message =
					String.format(messageFormat, encodingName);
			throw new UnsupportedEncodingException(message);

		} catch (final UnsupportedCharsetException e) {
			final String messageFormat =
					ExceptionMessages
							.getFieldValueEncodingNotSupportedString();
			final String encodingName = formatFinder.getEncodingName();
			final String message =
					String.format(messageFormat, encodingName);
			throw new UnsupportedEncodingException(message);
		}
	}

	/**
	 * 指定された文字セットに基づいて新しい文字列を構築します。
	 * @param bytes
	 *        デコードするバイト
	 * @return 指定された配列のバイトから構築された新しい文字列
	 * @throws UnsupportedEncodingException
	 *         サポートされていない文字セット
	 */
	String getString(final byte[] bytes) throws UnsupportedEncodingException {
		final FormatItemFinder formatFinder = getFormatFinder();
		try {
			final Charset charset = formatFinder.getCharset();

			// The same Encoding wrapper that encodes in getBytes decodes here, so both directions
			// use one charset.
			final Encoding encoding = new Encoding(charset);
			final String value = encoding.decode(bytes);

			// Backslashes may become yen signs at this step; see toDisplayString.
			return toDisplayString(value, charset);

		} catch (final IllegalCharsetNameException e) {
			final String messageFormat =
					ExceptionMessages
							.getFieldValueEncodingNotSupportedString();
			final String encodingName = formatFinder.getEncodingName();
			final String message =
					String.format(messageFormat, encodingName);
			throw new UnsupportedEncodingException(message);

		} catch (final UnsupportedCharsetException e) {
			final String messageFormat =
					ExceptionMessages
							.getFieldValueEncodingNotSupportedString();
			final String encodingName = formatFinder.getEncodingName();
			final String message =
					String.format(messageFormat, encodingName);
			throw new UnsupportedEncodingException(message);
		}
	}

	/**
	 * ソース配列の一部を指定された詰め方式で配置先配列の指定位置にコピーした新しい配列を返します。
	 * @param sourceValue
	 *        ソース配列
	 * @param sourceStartIndex
	 *        ソース配列のコピー開始位置
	 * @param destinationValue
	 *        配置先配列
	 * @param destinationStartIndex
	 *        配置先配列のコピー開始位置
	 * @param length
	 *        書き込み範囲の長さ
	 * @param filling
	 *        域内書き込み時の詰め方式を示す値
	 * @return sourceValue配列の指定範囲をdestinationValue配列にコピーした新しい配列
	 * @throws ArrayIndexOutOfBoundsException
	 *         sourceStartIndexまたはdestinationStartIndexが負の数の場合、またはlengthが0以下の場合にスローされます。
	 */
	static byte[] copyBytes(final byte[] sourceValue,
			final int sourceStartIndex,
			final byte[] destinationValue, final int destinationStartIndex,
			final int length, final FillingType filling) {
		// These checks run before any array access: a negative start position or a non-positive
		// length throws ArrayIndexOutOfBoundsException at once.
		if (sourceStartIndex < 0) {
			throw new ArrayIndexOutOfBoundsException();
		}
		if (destinationStartIndex < 0) {
			throw new ArrayIndexOutOfBoundsException();
		}
		if (length <= 0) {
			throw new ArrayIndexOutOfBoundsException();
		}

		// Null arrays are treated as empty, so a null destination yields an array built only from
		// the copied run.
		final byte[] source =
				(sourceValue == null) ? new byte[0] : sourceValue;
		final byte[] destination =
				(destinationValue == null) ? new byte[0] : destinationValue;

		final int sourceCopyLength;
		final byte fillingData;

		// The padding modes produce a run of exactly length bytes, filled with space or '0'; any
		// other FillingType copies only as many source bytes as exist, up to length.
		switch (filling) {
		case ALIGN_LEFT_WITH_SPACE:
		case ALIGN_RIGHT_WITH_SPACE:
			//空白詰め
			sourceCopyLength = length;
			fillingData = (byte) ' ';
			break;

		case ALIGN_RIGHT_WITH_ZERO:
			//0詰め
			sourceCopyLength = length;
			fillingData = (byte) '0';
			break;

		// Example: a 2-byte source from index 0 with length 5 gives a run of 2; a sourceStartIndex
		// past the source end makes this negative, and it is clamped to 0 below.
		default:
			//無詰め
			sourceCopyLength =
					Math.min(source.length - sourceStartIndex, length);
			fillingData = 0;
			break;
		}

		//詰め文字で埋めたコピー用の配列を作成
		final byte[] sourceCopyValue =
				new byte[Math.max(0, sourceCopyLength)];
		// Prefilled so that positions not covered by source bytes hold the padding byte.
		for (int n = 0; n < sourceCopyValue.length; n++) {
			sourceCopyValue[n] = fillingData;
		}

		//ソース側のコピー長を調整
		final int sourceCopyValueLength =
				Math.min(source.length - sourceStartIndex,
						sourceCopyValue.length);

		// Nothing is copied when sourceStartIndex is at or past the source end, which leaves a run
		// of pure padding.
		if (sourceCopyValueLength > 0) {
			final int sourceCopyValueStartIndex;
			switch (filling) {
			// Example: source "AB" with length 5 and ALIGN_RIGHT_WITH_ZERO starts the copy at
			// index 3, giving "000AB"; ALIGN_LEFT_WITH_SPACE gives "AB" followed by three spaces.
			case ALIGN_RIGHT_WITH_SPACE:
			case ALIGN_RIGHT_WITH_ZERO:
				//右寄せの場合はコピー用の配列の末尾に合わせて配置する。
				sourceCopyValueStartIndex =
						sourceCopyValue.length - sourceCopyValueLength;
				break;

			default:
				sourceCopyValueStartIndex = 0;
				break;
			}

			System.arraycopy(source, sourceStartIndex, sourceCopyValue,
					sourceCopyValueStartIndex, sourceCopyValueLength);
		}

		//配置先のコピー開始位置を調整
		final int correctedDestinationStartIndex =
				Math.min(destinationStartIndex, destination.length);

		//配置先の新しい配列を作成
		final int valueLength =
				Math.max(destination.length,
						correctedDestinationStartIndex
								+ sourceCopyValue.length);
		// A start past the destination end is first clamped to its length, so the run is appended
		// without a gap. The result length is the larger of the destination length and start plus
		// run length. Example: a 4-byte destination, start 1 and run "000AB" give 6 bytes, byte 0
		// from the destination and bytes 1 to 5 from the run.
		final byte[] value = new byte[valueLength];

		//destinationをvalueにコピー
		System.arraycopy(destination, 0, value, 0, destination.length);

		//sourceCopyValueを配置先のコピー開始位置を調整した位置にコピー
		System.arraycopy(sourceCopyValue, 0, value,
				correctedDestinationStartIndex, sourceCopyValue.length);

		// A new array is returned; the source and destination arrays passed in are not written to.
		return value;
	}

	/**
	 * 指定した印刷用文字列をシステム内部で使用する文字列に変換します。
	 * @param printData
	 *        印刷用文字列
	 * @param charset
	 *        文字セット
	 * @return システム内部で使用される文字列
	 */
	static String toDisplayString(final String printData,
			final Charset charset) {
		String value;

		// A null input is returned as null.
		if (printData == null) {
			value = null;

		} else {
			value = printData;

			// Each carriage return becomes a line feed, including the one in a CRLF pair, so
			// "A\r\nB" turns into "A\n\nB".
			value = value.replace('\r', '\n');

			//円記号(\)の判定
			final String yenMark = "\u00A5";

			// The charset round-trip probe runs only when there is a backslash that might need
			// converting.
			if (value.contains("\\")) {
				// The casts to Buffer call the base-class position method, which keeps the call
				// valid on runtimes whose ByteBuffer and CharBuffer lack the covariant position
				// override.
				ByteBuffer byteBuffer;
				//'\u00A5'を一度バイト列に変換し、文字列に戻す。
				byteBuffer = charset.encode(yenMark);
				((Buffer) byteBuffer).position(0);
				CharBuffer charBuffer;
				charBuffer = charset.decode(byteBuffer);
				((Buffer) charBuffer).position(0);
				String encodedYenMark;
				encodedYenMark = charBuffer.toString();

				// If encoding and decoding U+00A5 does not return it, the charset cannot hold the
				// yen sign, and each backslash is shown as U+00A5 instead; toPrintString reverses
				// this.
				if (!yenMark.equals(encodedYenMark)) {
					//文字セットが'\u00A5'を保持できない場合のみ、円記号(\)を'\u00A5'に変換する。
					value = value.replace('\\', '\u00A5');
				}
			}
		}

		return value;
	}

	/**
	 * 指定したシステム内部で使用する文字列を印刷用文字列に変換します。
	 * @param displayString
	 *        システム内部で使用される文字列
	 * @param charset
	 *        文字セット
	 * @param lineFeedCodeConversion
	 *        改行コードの変換フラグ
	 * @return 印刷用文字列
	 */
	static String toPrintString(final String displayString,
			final Charset charset,
			final boolean lineFeedCodeConversion) {
		String value;

		if (displayString == null) {
			value = null;

		} else {
			value = displayString;

			// No-break spaces become ordinary spaces before encoding.
			value = value.replace('\u00A0', ' ');

			// Example with conversion on: "A\r\nB\nC" becomes "A\rB\rC"; CRLF is collapsed first
			// so it does not turn into two carriage returns.
			if (lineFeedCodeConversion) {
				value = value.replace("\r\n", "\r");
				value = value.replace('\n', '\r');
			}

			// A null charset skips the yen mapping, leaving only the space and line-break steps.
			if (charset != null) {
				//円記号(\\)の判定
				final String yenMark = "\u00A5";

				if (value.contains(yenMark)) {
					ByteBuffer byteBuffer;
					//'\u00A5'を一度バイト列に変換し、文字列に戻す。
					byteBuffer = charset.encode(yenMark);
					((Buffer) byteBuffer).position(0);
					CharBuffer charBuffer;
					charBuffer = charset.decode(byteBuffer);
					((Buffer) charBuffer).position(0);
					String encodedYenMark;
					encodedYenMark = charBuffer.toString();

					// Mirror of toDisplayString: for a charset that cannot round-trip U+00A5, yen
					// signs go back to backslashes before encoding.
					if (!yenMark.equals(encodedYenMark)) {
						//文字セットが'\u00A5'を保持できない場合のみ、'\u00A5'を円記号(\)に変換する。
						value = value.replace('\u00A5', '\\');
					}
				}
			}
		}

		return value;
	}
}
