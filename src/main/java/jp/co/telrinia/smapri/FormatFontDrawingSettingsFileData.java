/*
 * Reads default font drawing settings from the attributes of a fontDrawingSettings element as SAX
 * events arrive through the FileData base class, and exposes them through read-only getters.
 * startElement accepts only that element at depth one and hands its attribute list to
 * loadRootAttributes. loadRootAttributes matches each attribute by local name and writes one field
 * per match. A numeric attribute that fails to parse leaves its field at the prior value. An
 * object that never sees a matching root element keeps its initial values: zero, false, empty
 * string, and NaN for the width scale factor.
 */
package jp.co.telrinia.smapri;

import java.io.Serializable;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * 書式の描画設定(フォント)のサブ項目を表わすデータクラスです。
 */
final class FormatFontDrawingSettingsFileData extends FileData implements Serializable {

	private static final long serialVersionUID = -88550087853352655L;

	/**
	 * ルート項目のXML要素名
	 */
	public static final String ELEMENT_NAME_ROOT = "fontDrawingSettings";

	/**
	 * 数値で表現されたフォントIDの既定値を表す属性名
	 */
	private static final String ATTRIBUTE_NAME_FONT_ID_NUMBER = "fontIdNumber";
	/**
	 * フィールドの高さの既定値を表す属性名
	 */
	private static final String ATTRIBUTE_NAME_FIELD_HEIGHT = "fieldHeight";
	/**
	 * フィールドの幅の既定値を表す属性名
	 */
	private static final String ATTRIBUTE_NAME_FIELD_WIDTH = "fieldWidth";
	/**
	 * フォントの高さの既定値を表す属性名
	 */
	private static final String ATTRIBUTE_NAME_FONT_HEIGHT = "fontHeight";
	/**
	 * フォントの幅の拡大率の既定値を表す属性名
	 */
	private static final String ATTRIBUTE_NAME_FONT_WIDTH_SCALE_FACTOR = "fontWidthScaleFactor";
	/**
	 * 「アンダーライン」が設定されているかを表す属性名
	 */
	private static final String ATTRIBUTE_NAME_UNDERLINE = "underline";
	/**
	 * 「打消し線」が設定されているかを表す属性名
	 */
	private static final String ATTRIBUTE_NAME_STRIKETHROUGH = "strikethrough";
	/**
	 * 文字間の既定値を表す属性名
	 */
	private static final String ATTRIBUTE_NAME_CHARACTER_PITCH = "characterPitch";
	/**
	 * 改行間隔の既定値を表す属性名
	 */
	private static final String ATTRIBUTE_NAME_LINE_FEED_PITCH = "lineFeedPitch";
	/**
	 * 「文字折り返し」が設定されているかを表す属性名
	 */
	private static final String ATTRIBUTE_NAME_CHARACTER_WRAP = "characterWrap";
	/**
	 * 1行あたりの最大バイト数の既定値を表す属性名
	 */
	private static final String ATTRIBUTE_NAME_MAX_BYTE_COUNT_PER_LINE = "maxByteCountPerLine";
	/**
	 * 改行に使用する文字列の既定値を表す属性名
	 */
	private static final String ATTRIBUTE_NAME_LINE_FEED_STRING = "lineFeedString";
	/**
	 * 改行とみなして処理する文字の既定値を表す属性名
	 */
	private static final String ATTRIBUTE_NAME_LINE_FEEDABLE_CHARACTERS = "lineFeedableCharacters";
	/**
	 * 水平配置の既定値を表す属性名
	 */
	private static final String ATTRIBUTE_NAME_HORIZONTAL_ALIGNMENT = "horizontalAlignment";
	/**
	 * 垂直配置の既定値を表す属性名
	 */
	private static final String ATTRIBUTE_NAME_VERTICAL_ALIGNMENT = "verticalAlignment";

	/**
	 * 数値で表現されたフォントIDの既定値を表します。
	 */
	private int mFontIdNumber = 0;

	/**
	 * フィールドの高さの既定値を表します。
	 */
	private int mFieldHeight = 0;

	/**
	 * フィールドの幅の既定値を表します。
	 */
	private int mFieldWidth = 0;

	/**
	 * フォントの高さの既定値を表します。
	 */
	private int mFontHeight = 0;

	/**
	 * フォントの幅の拡大率の既定値を表します。
	 */
	private float mFontWidthScaleFactor = Float.NaN;

	/**
	 * 「アンダーライン」が設定されているかを表します。
	 */
	private boolean mUnderline = false;

	/**
	 * 「打消し線」が設定されているかを表します。
	 */
	private boolean mStrikethrough = false;

	/**
	 * 文字間の既定値を表します。
	 */
	private int mCharacterPitch = 0;

	/**
	 * 改行間隔の既定値を表します。
	 */
	private int mLineFeedPitch = 0;

	/**
	 * 「文字折り返し」が設定されているかを表します。
	 */
	private boolean mCharacterWrap = false;

	/**
	 * 1行あたりの最大バイト数の既定値を表します。
	 */
	private int mMaxByteCountPerLine = 0;

	/**
	 * 改行に使用する文字列の既定値を表します。
	 */
	private String mLineFeedString = "";

	/**
	 * 改行とみなして処理する文字の既定値を表します。
	 */
	private String mLineFeedableCharacters = "";

	/**
	 * 水平配置の既定値を表します。
	 */
	private String mHorizontalAlignment = "";

	/**
	 * 垂直配置の既定値を表します。
	 */
	private String mVerticalAlignment = "";

	/**
	 * <code>FormatFontDrawingSettingsFileData</code>クラスの新しいインスタンスを初期化します。
	 */
	public FormatFontDrawingSettingsFileData() {
	}

	/*
	 * (非 Javadoc)
	 * @see org.xml.sax.helpers.DefaultHandler#startElement(java.lang.String,
	 * java.lang.String, java.lang.String, org.xml.sax.Attributes)
	 */
	@Override
	public void startElement(final String uri, final String localName,
			final String qName, final Attributes attributes)
					throws SAXException {
		// The base class processes the element first, and the depth test below reads the nested
		// element count after that call.
		super.startElement(uri, localName, qName, attributes);

		if (getNestedElementCount() == 1) {
			// Attributes are read only when the root itself is fontDrawingSettings; an element of
			// that name at any deeper level is ignored. Matching uses the SAX local name, which the
			// namespace-aware parser of XMLFormatFile.load fills in.
			if (localName.equals(ELEMENT_NAME_ROOT)) {
				// Each attribute that matches overwrites its field, so a second matching element
				// at depth one in the same parse would replace values set by the first.
				loadRootAttributes(attributes);
			}
		}
	}

	/**
	 * 数値で表現されたフォントIDの既定値を返します。
	 * @return 数値で表現されたフォントIDの既定値
	 */
	public int getFontIdNumber() {
		// Stays 0 when fontIdNumber is absent or is not a plain decimal int.
		return mFontIdNumber;
	}

	/**
	 * フィールドの高さの既定値を返します。
	 * @return フィールドの高さの既定値
	 */
	public int getFieldHeight() {
		return mFieldHeight;
	}

	/**
	 * フィールドの幅の既定値を返します。
	 * @return フィールドの幅の既定値
	 */
	public int getFieldWidth() {
		return mFieldWidth;
	}

	/**
	 * フォントの高さの既定値を返します。
	 * @return フォントの高さの既定値
	 */
	public int getFontHeight() {
		// Stays 0 unless fontHeight parsed as an int; no range is checked when it is stored.
		return mFontHeight;
	}

	/**
	 * フォントの幅の拡大率の既定値を返します。
	 * @return フォントの幅の拡大率の既定値
	 */
	public float getFontWidthScaleFactor() {
		// NaN when the attribute was absent or unparseable; test it with Float.isNaN, because NaN
		// never compares equal to itself.
		return mFontWidthScaleFactor;
	}

	/**
	 * 「アンダーライン」が設定されているかを返します。
	 * @return 「アンダーライン」が設定されているか
	 */
	public boolean getUnderline() {
		// Whether text such as "1" or "yes" counts as true is decided by the base class toBoolean,
		// not here.
		return mUnderline;
	}

	/**
	 * 「打消し線」が設定されているかを返します。
	 * @return 「打消し線」が設定されているか
	 */
	public boolean getStrikethrough() {
		return mStrikethrough;
	}

	/**
	 * 文字間の既定値を返します。
	 * @return 文字間の既定値
	 */
	public int getCharacterPitch() {
		return mCharacterPitch;
	}

	/**
	 * 改行間隔の既定値を返します。
	 * @return 改行間隔の既定値
	 */
	public int getLineFeedPitch() {
		return mLineFeedPitch;
	}

	/**
	 * 「文字折り返し」が設定されているかを返します。
	 * @return 「文字折り返し」が設定されているか
	 */
	public boolean getCharacterWrap() {
		return mCharacterWrap;
	}

	/**
	 * 1行あたりの最大バイト数の既定値を返します。
	 * @return 1行あたりの最大バイト数の既定値
	 */
	public int getMaxByteCountPerLine() {
		// A negative or zero value is returned as read, since no bound is applied during loading.
		return mMaxByteCountPerLine;
	}

	/**
	 * 改行に使用する文字列の既定値を返します。
	 * @return 改行に使用する文字列の既定値
	 */
	public String getLineFeedString() {
		// Returned exactly as the attribute text, with no escape handling or line-feed conversion
		// applied in this class.
		return mLineFeedString;
	}

	/**
	 * 改行とみなして処理する文字の既定値を返します。
	 * @return 改行とみなして処理する文字の既定値
	 */
	public String getLineFeedableCharacters() {
		return mLineFeedableCharacters;
	}

	/**
	 * 水平配置の既定値を返します。
	 * @return 水平配置の既定値
	 */
	public String getHorizontalAlignment() {
		// Raw attribute text, not checked against any set of allowed alignment values.
		return mHorizontalAlignment;
	}

	/**
	 * 垂直配置の既定値を返します。
	 * @return 垂直配置の既定値
	 */
	public String getVerticalAlignment() {
		return mVerticalAlignment;
	}

	/**
	 * 指定した属性リストからルート項目の属性を読み込みます。
	 * @param attributes
	 *        XML要素の属性リスト
	 */
	@Override
	protected void loadRootAttributes(final Attributes attributes) {
		// The base class reads its own root attributes first; the loop below then fills only this
		// class's fields.
		super.loadRootAttributes(attributes);

		// Attributes are visited in list order and compared by local name; names not tested below
		// are skipped without error.
		final int attributeLength = attributes.getLength();
		for (int n = 0; n < attributeLength; n++) {
			final String attributeLocalName = attributes.getLocalName(n);
			final String attributeValue = attributes.getValue(n);

			// Integer.parseInt accepts an optional sign and decimal digits only, so "12" gives 12
			// while " 12" or "12.0" throws, and the previous value, initially 0, is kept.
			if (attributeLocalName.equals(ATTRIBUTE_NAME_FONT_ID_NUMBER)) {
				try {
					mFontIdNumber = Integer.parseInt(attributeValue);
				} catch (final NumberFormatException e) {
				}

			} else if (attributeLocalName.equals(ATTRIBUTE_NAME_FIELD_HEIGHT)) {
				try {
					mFieldHeight = Integer.parseInt(attributeValue);
				} catch (final NumberFormatException e) {
				}

			} else if (attributeLocalName.equals(ATTRIBUTE_NAME_FIELD_WIDTH)) {
				try {
					mFieldWidth = Integer.parseInt(attributeValue);
				} catch (final NumberFormatException e) {
				}

			} else if (attributeLocalName.equals(ATTRIBUTE_NAME_FONT_HEIGHT)) {
				try {
					mFontHeight = Integer.parseInt(attributeValue);
				} catch (final NumberFormatException e) {
				}

			} else if (attributeLocalName
					.equals(ATTRIBUTE_NAME_FONT_WIDTH_SCALE_FACTOR)) {
				try {
					// Float.parseFloat trims surrounding whitespace and accepts forms such as
					// "1.5", "2" or "1e0"; on a NumberFormatException the field keeps its earlier
					// value, NaN unless already set.
					mFontWidthScaleFactor = Float.parseFloat(attributeValue);
				} catch (final NumberFormatException e) {
				}

			} else if (attributeLocalName.equals(ATTRIBUTE_NAME_UNDERLINE)) {
				// The three flag attributes all go through toBoolean, so they follow one shared
				// rule for what text means true.
				mUnderline = toBoolean(attributeValue);

			} else if (attributeLocalName.equals(ATTRIBUTE_NAME_STRIKETHROUGH)) {
				mStrikethrough = toBoolean(attributeValue);

			} else if (attributeLocalName
					.equals(ATTRIBUTE_NAME_CHARACTER_PITCH)) {
				try {
					mCharacterPitch = Integer.parseInt(attributeValue);
				} catch (final NumberFormatException e) {
				}

			} else if (attributeLocalName
					.equals(ATTRIBUTE_NAME_LINE_FEED_PITCH)) {
				try {
					mLineFeedPitch = Integer.parseInt(attributeValue);
				} catch (final NumberFormatException e) {
				}

			} else if (attributeLocalName
					.equals(ATTRIBUTE_NAME_CHARACTER_WRAP)) {
				mCharacterWrap = toBoolean(attributeValue);

			} else if (attributeLocalName
					.equals(ATTRIBUTE_NAME_MAX_BYTE_COUNT_PER_LINE)) {
				try {
					// A value such as "-1" parses and is stored as is, because no range check
					// follows.
					mMaxByteCountPerLine = Integer.parseInt(attributeValue);
				} catch (final NumberFormatException e) {
				}

			} else if (attributeLocalName
					.equals(ATTRIBUTE_NAME_LINE_FEED_STRING)) {
				// Stored verbatim without parsing, so any attribute text, including characters
				// written as XML character references, passes through unchanged.
				mLineFeedString = attributeValue;

			} else if (attributeLocalName
					.equals(ATTRIBUTE_NAME_LINE_FEEDABLE_CHARACTERS)) {
				// Also kept as raw text; nothing here splits it into separate characters or
				// removes duplicates.
				mLineFeedableCharacters = attributeValue;

			} else if (attributeLocalName
					.equals(ATTRIBUTE_NAME_HORIZONTAL_ALIGNMENT)) {
				mHorizontalAlignment = attributeValue;

			} else if (attributeLocalName
					.equals(ATTRIBUTE_NAME_VERTICAL_ALIGNMENT)) {
				mVerticalAlignment = attributeValue;

			}
		}
	}
}
