package jp.co.telrinia.smapri;

import java.io.UnsupportedEncodingException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;

/**
 * <p>Data input param element.
 * <p>This is the abstract class inherited using Text and other subclasses.
 */
public abstract class FieldEntry extends FormatItem {
	private static final long serialVersionUID = 3268630506440159511L;

	/**
	 * Data input material value
	 */
	protected String mValue = null;

	FieldEntry(FormatFieldEntryFileData fileData, FormatItemFinder formatFinder, ProjectItemFinder projectFinder) {
		super(fileData, formatFinder, projectFinder);
	}
	
	@Override
	public Object clone() throws CloneNotSupportedException {
		Object object = super.clone();
		
		return object;
	}

	/**
	 * Returns the field ID number.
	 * @return Field ID number
	 */	
	public int getFieldIdNumber() {
		FormatFieldEntryFileData fileData = (FormatFieldEntryFileData)getFileData();
		int value = fileData.getIdNumber();
		return value;
	}

	/**
	 * Returns the field name.
	 * @return Field name
	 */	
	public String getFieldName() {
		// The base class returns an empty string, never null; subclasses that have a name override
		// this.
		String value = "";
		return value;
	}
	
	/**
	 * Obtains the field length.
	 * <br>Overwrite when using this method.
	 * @return Field length
	 */
	public int getLength() {
		// The base length is zero, so without an override checkLength rejects every input that
		// encodes to one or more bytes.
		return 0;
	}
	
	/**
	 * Returns the field character type.
	 * <br>Overwrite when using this method.
	 * @return Field character type
	 */
	public CharacterCheckType getCharacterCheckType() {
		return CharacterCheckType.DONT_CARE;
	}
	
	/**
	 * Returns the length check type.
	 * <br>Overwrite when using this method.
	 * @return Length check type
	 */
	public LengthCheckType getLengthCheckType() {
		return LengthCheckType.DONT_CARE;
	}
	
	/**
	 * Returns the default value.
	 * <br>Overwrite when using this method.
	 * @return Default value
	 */
	public String getDefaultValue() throws FieldValueException {
		return "";
	}

	/**
	 * Returns the prefix.
	 * <br>Overwrite when using this method.
	 * @return Prefix
	 */
	public String getPrefix() throws FieldValueException {
		return "";
	}
	
	/**
	 * Returns the suffix.
	 * <br>Overwrite when using this method.
	 * @return Suffix
	 */
	public String getSuffix() throws FieldValueException {
		return "";
	}
	
	/**
	 * Tests one character.
	 * @param ch Character to be tested
	 * @exception CharacterCheckException Character check error
	 */
	public void testCharacter(char ch) throws CharacterCheckException {
		// Only the character rules apply here; length is not checked for a single character.
		char[] chs = new char[1];
		chs[0] = ch;
		String string = new String(chs);
		checkCharacter(string);
	}

	/**
	 * Returns input data.
	 * @return Input data
	 */	
	public String getValue() {
		return mValue;
	}

	/**
	 * This sets input data.
	 * @param value Input data
	 */	
	public void setValue(String value) throws InputCheckException, FieldValueException {
		// null検証は、Print中(predefined field)では不要
		if (value != null)
			checkValue(value);

		// 入力を検証する前の、値を保持
		String previousValue = mValue;		

		// 入力を検証する前に、値を保持
		mValue = value;		

		// getFieldValueString()の例外の有無から、値の検証をする。
		if (value != null) {
			// The new value is stored before this evaluation so that the FieldValue built from
			// this field's ID sees it; if it throws, the previous value is restored, so a failed
			// set leaves the field unchanged.
			try {
				int fieldIdNumber = getFieldIdNumber();
				FormatItemFinder formatFinder = getFormatFinder();
				ProjectItemFinder projectFinder = getProjectFinder();
				FieldValue fieldValue = new FieldValue(fieldIdNumber, formatFinder, projectFinder, null);
				fieldValue.getFieldValueString();
			}
			catch (FieldValueException ex) {
				ex.printStackTrace();
				// 例外発生の場合は、キーを保持する変数の値を、検証前に保持する値に戻す。
				mValue = previousValue;
				// 上位で FieldValueException 処理するように例外削除しない。
				throw ex;
			}
			catch (Exception ex) {
				ex.printStackTrace();
				// 例外発生の場合は、キーを保持する変数の値を、検証前に保持する値に戻す。
				mValue = previousValue;
				// Other exceptions are wrapped so callers only deal with the declared exception
				// types; checkValue failures are thrown earlier, before mValue is changed.
				throw new FieldValueException(ex.getMessage(), ex);
			}
		}
	}

	/**
	 * Checks if the input string value is set to the field entry.
	 * @return true: Have set<br>false: Have not set
	 */
	public boolean isValueSet() {
		// A value set to an empty string still counts as set; only null means not set.
		return (getValue() != null);
	}

	/**
	 * Returns the print string.
	 * @return Print string
	 */	
	public String getPrintValue() throws FieldValueException {
		// A new FieldValue is built on every call, so the result reflects the current values of
		// all fields.
		int fieldIdNumber = getFieldIdNumber();
		FormatItemFinder formatFinder = getFormatFinder();
		ProjectItemFinder projectFinder = getProjectFinder();
		FieldValue fieldValue = new FieldValue(fieldIdNumber, formatFinder, projectFinder, null);
		String value = fieldValue.getPrintValueString();

		return value;
	}
	
	/**
	 * Checks if this is an input item.
	 * @return true: Input item<br>false: Not an input item
	 */	
	boolean isInputItem() {
		return false;
	}
	
	/**
	 * Checks if this is an input item if the display order is set during the editing include the pre- and post-assigned items.
	 * @return true: Items within the input order<br>false: Not items within the input order
	 */
	boolean isInputDisplayItem() {
		boolean value = isInputItem();
		return value;
	}

	/**
	 * Checks the input data. If erroneous data are input, throws InputCheckException.
	 * @param inputData Input data
	 * @exception InputCheckException Error in the entry data
	 */
	protected void checkValue(String inputData) throws InputCheckException {
		// Length is checked before characters, so input that breaks both rules reports the length
		// error.
		checkLength(inputData);
		checkCharacter(inputData);
	}

	/**
	 * Checks the character type. If erroneous data are input, throws CharacterCheckExcept.
	 * @param inputData Input data
	 * @exception CharacterCheckException Error in the entry data
	 */
	protected void checkCharacter(String inputData) throws CharacterCheckException {
		String number = "1234567890";
		String alphabet = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz";
		String symbol = " !\"#$%&'()*+,-./:;<=>?@[\\]^_`{|}~";
		String kana = "\uff71\uff72\uff73\uff74\uff75\uff67\uff68\uff69\uff6a\uff6b\uff76\uff77\uff78\uff79\uff7a\uff7b\uff7c\uff7d\uff7e\uff7f\uff80\uff81\uff82\uff6f\uff83\uff84\uff85\uff86\uff87\uff88\uff89\uff8a\uff8b\uff8c\uff8d\uff8e\uff8f\uff90\uff91\uff92\uff93\uff94\uff95\uff96\uff6c\uff6d\uff6e\uff97\uff98\uff99\uff9a\uff9b\uff9c\uff66\uff9d\uff9f\uff9e\uff70";
		
        // If the charset cannot represent the yen symbol as itself,
        // the yen symbol is treated as "\" (0x5c) before checking.

		FormatItemFinder formatFinder = getFormatFinder();
		// With no charset the yen sign is checked as it is. Otherwise it is tested as a backslash
		// when the charset does not round-trip it, which lets ALPHA_SYMBOLIC accept it. Only this
		// local copy changes, not the stored value.
		Charset charset = formatFinder.getCharset();
		if (charset != null) {
			String yenMark = "\u00a5";
			// Are you using the yen symbol for the print string?
			if (inputData.contains(yenMark)) {
				// Converts once and replaces with "\" when the conversion result is not the original yen symbol.
				ByteBuffer byteBuffer = charset.encode(yenMark);
				((Buffer) byteBuffer).position(0);
				CharBuffer charBuffer = charset.decode(byteBuffer);
				((Buffer) charBuffer).position(0);
				String encodedYenMark = charBuffer.toString();
				if (!yenMark.equals(encodedYenMark)) {
					inputData = inputData.replace('\u00a5', '\\');
				}
			}
		}

		// Obtains the field character type.
		CharacterCheckType checkType = getCharacterCheckType();

		// Checks the entry data using the character type.
		char[] data = inputData.toCharArray();
		// An empty input passes every character type, and DONT_CARE accepts any character.
		for (char ch : data) {

			switch(checkType) {
			// 数字
			case NUMERIC:
				// Numbers only.
				if (number.indexOf(ch) < 0) {
					String message = ExceptionMessages.getCharacterCheckNumericString();
					throw new CharacterCheckException(message);
				}
				break;

			// アルファベット・記号
			case ALPHA_SYMBOLIC:
				// Alphabets and symbols only.
				if (alphabet.indexOf(ch) < 0 && symbol.indexOf(ch) < 0) {
					String message = ExceptionMessages.getCharacterCheckAlphaSymbolicString();
					throw new CharacterCheckException(message);
				}
				break;

			// カナ
			case KANA:
				// Katakana only.
				if (kana.indexOf(ch) < 0) {
					String message = ExceptionMessages.getCharacterCheckKanaString();
					throw new CharacterCheckException(message);
				}
				break;

			// 英数字・記号
			case ALPHA_NUMERIC_SYMBOLIC:
				// Alphanumeric characters and symbols only.
				if (alphabet.indexOf(ch) < 0 && number.indexOf(ch) < 0 && symbol.indexOf(ch) < 0) {
					String message = ExceptionMessages.getCharacterCheckAlphaNumericSymbolicString();
					throw new CharacterCheckException(message);
				}
				break;

			// カナ・数字
			case KANA_NUMERIC:
				// Half-width katakana and digits only.
				if (number.indexOf(ch) < 0 && kana.indexOf(ch) < 0) {
					String message = ExceptionMessages.getCharacterCheckKanaNumericString();
					throw new CharacterCheckException(message);
				}
				break;

			// カナ・アルファベット・記号
			case KANA_ALPHA_SYMBOLIC:
				// Katakana, alphabets and symbols only.
				if (alphabet.indexOf(ch) < 0 && symbol.indexOf(ch) < 0 && kana.indexOf(ch) < 0) {
					String message = ExceptionMessages.getCharacterCheckKanaAlphaSymbolicString();
					throw new CharacterCheckException(message);
				}
				break;

			default:
				break;
			}
		}
	}

	/**
	 * Checks the data length. If erroneous data are input, throws LengthCheckExcept.
	 * @param inputData Input data
	 * @exception LengthCheckException Error in the entry data
	 */
	protected void checkLength(String inputData) throws LengthCheckException {
		byte[] inputDataBytes;
		try {
			// Lengths are compared in bytes produced by getBytes, not in chars, so multibyte
			// characters use more of the field length.
			inputDataBytes = getBytes(inputData);
		} catch (UnsupportedEncodingException ex) {
			ex.printStackTrace();
			throw new LengthCheckException(ex.getMessage(), ex);
		}
		
		int fieldLength = getLength();
		
		// Obtains the length check type.
		LengthCheckType checkType = getLengthCheckType();
		
		// Checks the entry data using the field length.
		switch(checkType) {
		// 完了
		case COMPLETION:
			// The byte length must match the field length exactly.
			if (fieldLength != inputDataBytes.length) {
				// For example, a field length of 10 with an 8-byte input fails; an empty input
				// fails unless the field length is 0.
				String messageFormat = ExceptionMessages.getLengthCheckCompletionString();
				String message = String.format(messageFormat, fieldLength);
				throw new LengthCheckException(message);
			}
			break;

		// 入力必須
		case INPUT_REQUIRED:
			// Value required
			if (inputData.length() <= 0) {
				// Checks the char count, not the byte count, so any single character satisfies it.
				String message = ExceptionMessages.getLengthCheckInputRequiredString();
				throw new LengthCheckException(message);
			}
			break;

		// ゼロ入力禁止（値入力必須）
		case NO_ZERO_INPUT:
			// Value required
			if (inputData.length() <= 0) {
				String message = ExceptionMessages.getLengthCheckNoZeroInputString();
				throw new LengthCheckException(message);
			}
			// Any char other than '0' counts as non-zero, so "000" is rejected while "010" and " "
			// are accepted.
			boolean chk = false;
			char[] data = inputData.toCharArray();
			for (char ch : data) {
				if (ch != '0') {
					chk = true;
					break;
				}
			}
			if (!chk) {
				String message = ExceptionMessages.getLengthCheckNoZeroInputString();
				throw new LengthCheckException(message);
			}
			break;

		default:
			break;
		}
		
		// The overflow check applies to every check type, including DONT_CARE; with a field length
		// of 5, the 6-byte ASCII input "ABCDEF" fails.
		if (fieldLength < inputDataBytes.length) {
			// ASCII・SJIS（バイト数×文字）の場合
			// UTF-16LE・UTF-16BE（バイト数×2、サロゲート文字は×4）
			String messageFormat = ExceptionMessages.getLengthCheckOverflowString();
			String message = String.format(messageFormat, fieldLength);
			throw new LengthCheckException(message);
		}		
	}

}
