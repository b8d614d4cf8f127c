/*
 * Parses one Definition subtree of the preset table into a user definition: name, length, input
 * character check, input length check and grant attribute. Depth counts from Definition itself, so
 * its fields are at depth 2. startElement begins text capture for a known field, and endElement
 * converts the captured text and stores it. PresetFileData creates one instance for each
 * Definition and adds it to its list when the element closes.
 */
package jp.co.telrinia.smapri;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * SmaPriT16 Plus SMP00 プリセット設定ファイルのユーザ定義情報を読み取る時に使用するクラスです。
 */
final class PresetUserDifferenceData extends XMLFormatFileData {

	private static final long serialVersionUID = -7083251089538325718L;

	/**
	 * Each field keeps its initial value when its element is absent.
	 */
	private String mUserDifferenceName = "";						// ユーザ定義名称
	private int mUserDifferenceLength = 0;							// 長さ
	private String mUserDifferenceInputCharCheck = "";				// 入力文字チェック
	private String mUserDifferenceInputLengthCheck = "";			// 入力桁チェック
	/**
	 * Starts as NONE and is replaced only when a GrantAttribute element is read.
	 */
	private PresetDefinitionGrantAttributeType mUserDifferenceGrantAttribute = PresetDefinitionGrantAttributeType.NONE;	// 属性

	/**
	 * 定義タグ
	 */
	public static final String ELEMENT_USER_DEFINITION_ROOT = "Definition";

	private static final String ELEMENT_USER_DEFINITION_NAME = "Name";
	private static final String ELEMENT_USER_DEFINITION_LENGTH = "Length";
	private static final String ELEMENT_USER_DEFINITION_INPUT_CHAR_CHECK = "InputCharCheck";
	private static final String ELEMENT_USER_DEFINITION_INPUT_LENGTH_CHECK = "InputLengthCheck";
	private static final String ELEMENT_USER_DEFINITION_GRANT_ATTRIBUTE = "GrantAttribute";

	public PresetUserDifferenceData() {
		super();
	}

	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
		super.startElement(uri, localName, qName, attributes);

		int nested_element_count = getNestedElementCount();
		String parentElementName;

		// Depth 1 is the Definition element itself, because this object's nesting starts at its
		// own root.
		if (nested_element_count == 1) {
			if (localName.equals(ELEMENT_USER_DEFINITION_ROOT)) {
				loadRootAttributes(attributes);
				startElementValue();
			}
		} else if (nested_element_count == 2) {
			parentElementName = getElementLocalName(0);
			if (parentElementName.equals(ELEMENT_USER_DEFINITION_ROOT)) {
				if (localName.equals(ELEMENT_USER_DEFINITION_NAME)) {
					startElementValue();

				} else if (localName.equals(ELEMENT_USER_DEFINITION_LENGTH)) {
					startElementValue();

				} else if (localName.equals(ELEMENT_USER_DEFINITION_INPUT_CHAR_CHECK)) {
					startElementValue();

				} else if (localName.equals(ELEMENT_USER_DEFINITION_INPUT_LENGTH_CHECK)) {
					startElementValue();

				} else if (localName.equals(ELEMENT_USER_DEFINITION_GRANT_ATTRIBUTE)) {
					startElementValue();
				}
			}
		}
	}

	@Override
	public void endElement(String uri, String localName, String qName) throws SAXException {
		int nested_element_count;
		String parentElementName;

		// Read before super.endElement, so the closing field element still counts as depth 2,
		// matching startElement.
		nested_element_count = getNestedElementCount();
		if (nested_element_count == 2) {
			parentElementName = getElementLocalName(0);
			if (parentElementName.equals(ELEMENT_USER_DEFINITION_ROOT)) {
				if (localName.equals(ELEMENT_USER_DEFINITION_NAME)) {
					mUserDifferenceName = endElementValue();

				} else if (localName.equals(ELEMENT_USER_DEFINITION_LENGTH)) {
					String value = endElementValue();
					try {
						// Example: text 20 gives 20, while empty or non-numeric text throws and
						// the previous length stays, which is 0 if it was never set.
						mUserDifferenceLength = Integer.parseInt(value);
					} catch (NumberFormatException e) {
						// 数値でない場合は現在の値を保持する
					}
				} else if (localName.equals(ELEMENT_USER_DEFINITION_INPUT_CHAR_CHECK)) {
					mUserDifferenceInputCharCheck = endElementValue();

				} else if (localName.equals(ELEMENT_USER_DEFINITION_INPUT_LENGTH_CHECK)) {
					mUserDifferenceInputLengthCheck = endElementValue();

				} else if (localName.equals(ELEMENT_USER_DEFINITION_GRANT_ATTRIBUTE)) {
					// PresetDefinitionGrantAttributeType.valueOfFileData converts the captured
					// text and decides how unknown text maps.
					mUserDifferenceGrantAttribute = PresetDefinitionGrantAttributeType.valueOfFileData(endElementValue());
				}
			}
		}
		super.endElement(uri, localName, qName);
	}

	public String getUserDifferenceName() {
		return mUserDifferenceName;
	}

	public int getUserDifferenceLength() {
		return mUserDifferenceLength;
	}

	public String getUserDifferenceInputCharCheck() {
		return mUserDifferenceInputCharCheck;
	}

	public String getUserDifferenceInputLengthCheck() {
		return mUserDifferenceInputLengthCheck;
	}

	public PresetDefinitionGrantAttributeType getPresetDefinitionGrantAttributeType() {
		return mUserDifferenceGrantAttribute;
	}
}
