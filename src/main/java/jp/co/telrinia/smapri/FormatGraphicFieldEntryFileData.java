/*
 * Reads the defaults of a graphic field from a graphicFieldEntry element: its root attributes,
 * then a fixedSizeGraphic or variableSizeGraphic child. The child's attributes set the size or
 * scale, and its text content is decoded from hex into the default image bytes. startElement
 * dispatches by depth, loading root attributes at depth one and child attributes at depth two, and
 * starts text collection for the child with startElementValue. endElement ends it with
 * endElementValue and converts the collected text. The two child forms write separate size fields
 * but share mName and mDefaultGraphic, so if both appear, the later child's values win for those
 * two.
 */
package jp.co.telrinia.smapri;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * 書式のフィールドのうち既定値を設定するのが先頭数バイトのみである項目(画像)を表わすデータクラスです。
 */
final class FormatGraphicFieldEntryFileData extends FormatFieldEntryFileData {

	private static final long serialVersionUID = -1345580096792241766L;

	/**
	 * ルート項目のXML要素名
	 */
	public static final String ELEMENT_NAME_ROOT = "graphicFieldEntry";

	/**
	 * 固定サイズ画像を表すXML要素名
	 */
	private static final String ELEMENT_NAME_FIXED_SIZE_GRAPHIC =
			"fixedSizeGraphic";
	/**
	 * 可変サイズ画像を表すXML要素名
	 */
	private static final String ELEMENT_NAME_VARIABLE_SIZE_GRAPHIC =
			"variableSizeGraphic";

	/**
	 * 画像の幅の既定値を表す属性名
	 */
	private static final String ATTRIBUTE_NAME_FIXED_SIZE_WIDTH = "width";
	/**
	 * 画像の高さの既定値を表す属性名
	 */
	private static final String ATTRIBUTE_NAME_FIXED_SIZE_HEIGHT = "height";
	/**
	 * アスペクト維持の既定値を表す属性名
	 */
	private static final String ATTRIBUTE_NAME_FIXED_SIZE_LOCK_ASPECT_RATIO =
			"lockAspectRatio";
	/**
	 * 画像の水平配置の既定値を表す属性名
	 */
	private static final String ATTRIBUTE_NAME_FIXED_SIZE_HORIZONTAL_ALIGNMENT =
			"horizontalAlignment";
	/**
	 * 画像の垂直配置の既定値を表す属性名
	 */
	private static final String ATTRIBUTE_NAME_FIXED_SIZE_VERTICAL_ALIGNMENT =
			"verticalAlignment";
	/**
	 * 画像の参照名の既定値を表す属性名
	 */
	private static final String ATTRIBUTE_NAME_FIXED_SIZE_NAME = "name";

	/**
	 * 横方向拡大率の既定値を表す属性名
	 */
	private static final String ATTRIBUTE_NAME_VARIABLE_SIZE_HORIZONTAL_SCALE_FACTOR =
			"horizontalScaleFactor";
	/**
	 * 縦方向拡大率の既定値を表す属性名
	 */
	private static final String ATTRIBUTE_NAME_VARIABLE_SIZE_VERTICAL_SCALE_FACTOR =
			"verticalScaleFactor";
	/**
	 * 最大幅の既定値を表す属性名
	 */
	private static final String ATTRIBUTE_NAME_VARIABLE_SIZE_MAX_WIDTH =
			"maxWidth";
	/**
	 * 最大高の既定値を表す属性名
	 */
	private static final String ATTRIBUTE_NAME_VARIABLE_SIZE_MAX_HEIGHT =
			"maxHeight";
	/**
	 * 画像の参照名の既定値を表す属性名
	 */
	private static final String ATTRIBUTE_NAME_VARIABLE_SIZE_NAME = "name";

	/**
	 * 「二値化方法」の既定値を表す属性名
	 */
	private static final String ATTRIBUTE_NAME_BINARIZATION_METHOD =
			"binarizationMethod";

	/**
	 * 幅の既定値を表します。
	 */
	private int mWidth = 0;

	/**
	 * 高さの既定値を表します。
	 */
	private int mHeight = 0;

	/**
	 * アスペクト維持の既定値を表します。
	 */
	private boolean mLockAspectRatio = false;

	/**
	 * 水平配置の既定値を表します。
	 */
	private String mHorizontalAlignment = "";

	/**
	 * 垂直配置の既定値を表します。
	 */
	private String mVerticalAlignment = "";

	/**
	 * 横方向拡大率の既定値を表します。
	 */
	private float mHorizontalScaleFactor = Float.NaN;

	/**
	 * 縦方向拡大率の既定値を表します。
	 */
	private float mVerticalScaleFactor = Float.NaN;

	/**
	 * 最大幅の既定値を表します。
	 */
	private int mMaxWidth;

	/**
	 * 最大高の既定値を表します。
	 */
	private int mMaxHeight;

	/**
	 * 参照名の既定値を表します。
	 */
	private String mName = "";

	/**
	 * 既定値を表します。
	 */
	private byte[] mDefaultGraphic = new byte[0];

	/**
	 * 「二値化方法」の既定値を表します。
	 */
	private String mBinarizationMethod = "";

	/**
	 * <code>FormatGraphicFieldEntryFileData</code>クラスの新しいインスタンスを初期化します。
	 */
	public FormatGraphicFieldEntryFileData() {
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
		// The base class sees the element first, and the depth below is read after that call.
		super.startElement(uri, localName, qName, attributes);

		final int nestedCount = getNestedElementCount();
		if (nestedCount == 1) {
			// Depth one is the outermost element; its attributes are read only when it is
			// graphicFieldEntry.
			if (localName.equals(ELEMENT_NAME_ROOT)) {
				loadRootAttributes(attributes);
			}

		} else if (nestedCount == 2) {
			// Children are read only when the outermost element is graphicFieldEntry, so elements
			// with the same names under any other root are ignored.
			if (getElementLocalName(0).equals(ELEMENT_NAME_ROOT)) {
				if (localName.equals(ELEMENT_NAME_FIXED_SIZE_GRAPHIC)) {
					loadFixedSizeGraphicAttributes(attributes);
					// Paired with endElementValue in endElement for the same child; the tests
					// there mirror the ones here so each started value has a matching end.
					startElementValue();

				} else if (localName
						.equals(ELEMENT_NAME_VARIABLE_SIZE_GRAPHIC)) {
					loadVariableSizeGraphicAttributes(attributes);
					// Same pairing as the fixed-size branch; only the attribute loader called
					// before it differs.
					startElementValue();

				}
			}
		}
	}

	/*
	 * (非 Javadoc)
	 * @see org.xml.sax.helpers.DefaultHandler#endElement(java.lang.String,
	 * java.lang.String, java.lang.String)
	 */
	@Override
	public void endElement(final String uri, final String localName,
			final String qName) throws SAXException {

		// Keep this test ahead of super.endElement: startElement reads the count after
		// super.startElement, and both tests must see depth two for the same child.
		if (getNestedElementCount() == 2) {
			if (getElementLocalName(0).equals(ELEMENT_NAME_ROOT)) {
				if (localName.equals(ELEMENT_NAME_FIXED_SIZE_GRAPHIC)) {
					final String stringValue = endElementValue();
					try {
						// If the hex conversion throws NumberFormatException, the previous bytes
						// are kept: an empty array unless an earlier child set them.
						mDefaultGraphic = toByteArrayFromHexString(stringValue);
					} catch (final NumberFormatException e) {
					}
				} else if (localName
						.equals(ELEMENT_NAME_VARIABLE_SIZE_GRAPHIC)) {
					final String stringValue = endElementValue();
					try {
						// Handled the same way as the fixed-size case; the decoded bytes replace
						// any set by an earlier child.
						mDefaultGraphic = toByteArrayFromHexString(stringValue);
					} catch (final NumberFormatException e) {
					}
				}
			}
		}

		// Called after the depth test above, as explained there.
		super.endElement(uri, localName, qName);
	}

	/**
	 * 指定した属性リストからルート項目の属性を読み込みます。
	 * @param attributes
	 *        XML要素の属性リスト
	 */
	@Override
	protected void loadRootAttributes(final Attributes attributes) {
		// The parent FormatFieldEntryFileData reads its own root attributes first; this override
		// adds only binarizationMethod.
		super.loadRootAttributes(attributes);

		final int attributeLength = attributes.getLength();
		for (int n = 0; n < attributeLength; n++) {
			final String attributeLocalName = attributes.getLocalName(n);
			final String attributeValue = attributes.getValue(n);

			if (attributeLocalName.equals(ATTRIBUTE_NAME_BINARIZATION_METHOD)) {
				// Kept as raw text; every other root attribute is left to the parent class.
				mBinarizationMethod = attributeValue;
			}
		}
	}

	/**
	 * 「二値化方法」の既定値を返します。
	 * @return 「二値化方法」の既定値
	 */
	public String getBinarizationMethod() {
		return mBinarizationMethod;
	}

	/**
	 * 幅の既定値を返します。
	 * @return 幅の既定値
	 */
	public int getWidth() {
		// Set only from a fixedSizeGraphic child, so it stays 0 for variable-size entries.
		return mWidth;
	}

	/**
	 * 高さの既定値を返します。
	 * @return 高さの既定値
	 */
	public int getHeight() {
		return mHeight;
	}

	/**
	 * アスペクト維持の既定値を返します。
	 * @return アスペクト維持の既定値
	 */
	public boolean getLockAspectRatio() {
		// Whether the text means true is decided by the base class toBoolean when the fixed-size
		// child is read.
		return mLockAspectRatio;
	}

	/**
	 * 水平配置の既定値を返します。
	 * @return 水平配置の既定値
	 */
	public String getHorizontalAlignment() {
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
	 * 横方向拡大率の既定値を返します。
	 * @return 横方向拡大率の既定値
	 */
	public float getHorizontalScaleFactor() {
		// NaN unless a variableSizeGraphic child supplied a horizontalScaleFactor that parses as a
		// float.
		return mHorizontalScaleFactor;
	}

	/**
	 * 縦方向拡大率の既定値を返します。
	 * @return 縦方向拡大率の既定値
	 */
	public float getVerticalScaleFactor() {
		return mVerticalScaleFactor;
	}

	/**
	 * 最大幅の既定値を返します。
	 * @return 最大幅の既定値
	 */
	public int getMaxWidth() {
		// 0 when no variableSizeGraphic child set maxWidth: the field has no initializer, and an
		// int field starts at 0.
		return mMaxWidth;
	}

	/**
	 * 最大高の既定値を返します。
	 * @return 最大高の既定値
	 */
	public int getMaxHeight() {
		return mMaxHeight;
	}

	/**
	 * 参照名の既定値を返します。
	 * @return 参照名の既定値
	 */
	public String getName() {
		// Holds whichever child set name last, because both child forms write this field.
		return mName;
	}

	/**
	 * 既定値を返します。
	 * @return 既定値
	 */
	public byte[] getDefaultGraphic() {
		// Bytes decoded from the child's hex text; an empty array when no child text was
		// converted.
		return mDefaultGraphic;
	}

	/**
	 * 指定した属性リストから固定サイズ画像の属性を読み込みます。
	 * @param attributes
	 *        XML要素の属性リスト
	 */
	protected void loadFixedSizeGraphicAttributes(
			final Attributes attributes) {
		// Each attribute is compared by local name against the fixed-size names; all others are
		// ignored.
		final int attributeLength = attributes.getLength();
		for (int n = 0; n < attributeLength; n++) {
			final String attributeLocalName = attributes.getLocalName(n);
			final String attributeValue = attributes.getValue(n);

			if (attributeLocalName.equals(ATTRIBUTE_NAME_FIXED_SIZE_WIDTH)) {
				try {
					// Text that is not an int, such as "10px", throws and leaves mWidth at its
					// earlier value, 0 at first.
					mWidth = Integer.parseInt(attributeValue);
				} catch (final NumberFormatException e) {
				}

			} else if (attributeLocalName
					.equals(ATTRIBUTE_NAME_FIXED_SIZE_HEIGHT)) {
				try {
					mHeight = Integer.parseInt(attributeValue);
				} catch (final NumberFormatException e) {
				}

			} else if (attributeLocalName
					.equals(ATTRIBUTE_NAME_FIXED_SIZE_LOCK_ASPECT_RATIO)) {
				mLockAspectRatio = toBoolean(attributeValue);

			} else if (attributeLocalName
					.equals(ATTRIBUTE_NAME_FIXED_SIZE_HORIZONTAL_ALIGNMENT)) {
				mHorizontalAlignment = attributeValue;

			} else if (attributeLocalName
					.equals(ATTRIBUTE_NAME_FIXED_SIZE_VERTICAL_ALIGNMENT)) {
				mVerticalAlignment = attributeValue;

			} else if (attributeLocalName.equals(ATTRIBUTE_NAME_FIXED_SIZE_NAME)
					) {
				// The variable-size loader writes the same field, so a later child overrides this
				// value.
				mName = attributeValue;
			}
		}
	}

	/**
	 * 指定した属性リストから可変サイズ画像の属性を読み込みます。
	 * @param attributes
	 *        XML要素の属性リスト
	 */
	protected void loadVariableSizeGraphicAttributes(
			final Attributes attributes) {
		final int attributeLength = attributes.getLength();
		for (int n = 0; n < attributeLength; n++) {
			final String attributeLocalName = attributes.getLocalName(n);
			final String attributeValue = attributes.getValue(n);

			if (attributeLocalName.equals(
					ATTRIBUTE_NAME_VARIABLE_SIZE_HORIZONTAL_SCALE_FACTOR)) {
				try {
					// "1.5" gives 1.5f; unparseable text leaves the factor NaN unless it was set
					// before.
					mHorizontalScaleFactor = Float.parseFloat(attributeValue);
				} catch (final NumberFormatException e) {
				}

			} else if (attributeLocalName.equals(
					ATTRIBUTE_NAME_VARIABLE_SIZE_VERTICAL_SCALE_FACTOR)) {
				try {
					mVerticalScaleFactor = Float.parseFloat(attributeValue);
				} catch (final NumberFormatException e) {
				}

			} else if (attributeLocalName
					.equals(ATTRIBUTE_NAME_VARIABLE_SIZE_MAX_WIDTH)) {
				try {
					// Stored without any check against width or height, even when the value is
					// negative.
					mMaxWidth = Integer.parseInt(attributeValue);
				} catch (final NumberFormatException e) {
				}

			} else if (attributeLocalName
					.equals(ATTRIBUTE_NAME_VARIABLE_SIZE_MAX_HEIGHT)) {
				try {
					mMaxHeight = Integer.parseInt(attributeValue);
				} catch (final NumberFormatException e) {
				}

			} else if (attributeLocalName
					.equals(ATTRIBUTE_NAME_VARIABLE_SIZE_NAME)) {
				mName = attributeValue;
			}
		}
	}
}
