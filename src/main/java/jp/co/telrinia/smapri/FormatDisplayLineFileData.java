/*
 * Reads one displayLine element from a SAX stream into a flat record: the line number from the
 * root's attributes, the text of its fixedText child, and the id, position, length and filling
 * attributes of its displayLineField child. startElement and endElement first route events by
 * nesting depth, treating depth 1 as the root and depth 2 as a direct child whose outermost
 * element, at index 0, must be displayLine. The fixedText content is gathered between
 * startElementValue and endElementValue, so those two calls pair on the same element. Values that
 * fail to parse are dropped silently and the defaults stay.
 */
package jp.co.telrinia.smapri;

import java.io.Serializable;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

//表示行
final class FormatDisplayLineFileData extends FileData implements Serializable {

	private static final long serialVersionUID = 2367335251935870548L;
	
	public static final String ELEMENT_NAME_ROOT = "displayLine";

	//属性名
	private static final String ATTRIBUTE_NAME_LINE_NUMBER = "lineNumber";
	private static final String ATTRIBUTE_NAME_FIELD_ID_NUMBER = "fieldIdNumber";
	private static final String ATTRIBUTE_NAME_FIELD_POSITION = "position";
	private static final String ATTRIBUTE_NAME_FIELD_LENGTH = "length";
	private static final String ATTRIBUTE_NAME_FIELD_FILLING = "filling";

	//要素名
	private static final String ELEMENT_NAME_FIXED_TEXT = "fixedText";
	private static final String ELEMENT_NAME_DISPLAY_LINE_FIELD = "displayLineField";

	//行番号
	private int _lineNumber = 0;

	//固定テキスト
	private String _fixedText = "";

	//フィールドのID番号
	private int _fieldIdNumber = 0;

	//フィールドの位置
	private int _fieldPosition = 0;

	//フィールドの長さ
	private int _fieldLength = 0;

	//フィールドの詰め物
	private String _fieldFilling = "";

	//コンストラクタ
	public FormatDisplayLineFileData() {
	}

	//要素の開始が発見された場合
	public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
		super.startElement(uri, localName, qName, attributes);

		int elementsNestedCount = getNestedElementCount();
		// Elements at depth 3 or deeper, and depth-2 elements under any root other than
		// displayLine, match neither branch and are ignored here.
		if (elementsNestedCount == 1) {
			if (localName.equals(ELEMENT_NAME_ROOT)) {
				loadRootAttributes(attributes);
			}
		} else if (elementsNestedCount == 2) {
			if (getElementLocalName(0).equals(ELEMENT_NAME_ROOT)) {
				if (localName.equals(ELEMENT_NAME_FIXED_TEXT)) {
					startElementValue();
				} else if (localName.equals(ELEMENT_NAME_DISPLAY_LINE_FIELD)) {
					// If displayLineField appears more than once, each later one overwrites the
					// values read before it, so only the last one survives for each attribute.
					loadDisplayLineFieldAttributes(attributes);
				}
			}
		}
	}

	//要素の終了が発見された場合
	public void endElement(String uri, String localName, String qName) throws SAXException {
		// The depth and root checks run before super.endElement, which mirrors startElement, where
		// they run after super.startElement.
		int elementsNestedCount = getNestedElementCount();
		if (elementsNestedCount == 2) {
			if (getElementLocalName(0).equals(ELEMENT_NAME_ROOT)) {
				if (localName.equals(ELEMENT_NAME_FIXED_TEXT)) {
					// A second fixedText replaces the first; with none, the text keeps its initial
					// value.
					_fixedText = endElementValue();
				}
			}
		}
		super.endElement(uri, localName, qName);
	}

	//行番号を取得します。
	public int getLineNumber() {
		return _lineNumber;
	}

	//固定テキストを取得します。
	public String getFixedText() {
		return _fixedText;
	}

	//フィールドのID番号を取得します。
	public int getFieldIdNumber() {
		return _fieldIdNumber;
	}

	//フィールドの開始位置を取得します。
	public int getFieldPosition() {
		return _fieldPosition;
	}

	//フィールドの長さを取得します。
	public int getFieldLength() {
		return _fieldLength;
	}

	//フィールドの詰め物を取得します。
	public String getFieldFilling() {
		return _fieldFilling;
	}

	//ルート要素に関連付けられた属性をロードします。(派生先)
	protected void loadRootAttributes(Attributes attributes) {
		super.loadRootAttributes(attributes);

		int attributesLength = attributes.getLength();
		for (int i = 0; i < attributesLength; i++) {
			String attributeLocalName = attributes.getLocalName(i);
			String attributeValue = attributes.getValue(i);

			if (attributeLocalName.equals(ATTRIBUTE_NAME_LINE_NUMBER)) {
				try {
					// A value that Integer.parseInt rejects, such as "1.5" or "abc", is dropped
					// and the line number keeps its previous value, 0 unless set earlier; "3"
					// yields 3.
					_lineNumber = Integer.parseInt(attributeValue);
				} catch (NumberFormatException e) {
				}
			}
		}
	}

	//displayLineField要素に関連付けられた属性をロードします。
	private void loadDisplayLineFieldAttributes(Attributes attributes) {
		int attributesLength = attributes.getLength();
		for (int i = 0; i < attributesLength; i++) {
			String attributeLocalName = attributes.getLocalName(i);
			String attributeValue = attributes.getValue(i);

			if (attributeLocalName.equals(ATTRIBUTE_NAME_FIELD_ID_NUMBER)) {
				try {
					_fieldIdNumber = Integer.parseInt(attributeValue);
				} catch (NumberFormatException e) {
				}
			} else if (attributeLocalName.equals(ATTRIBUTE_NAME_FIELD_POSITION)) {
				try {
					_fieldPosition = Integer.parseInt(attributeValue);
				} catch (NumberFormatException e) {
				}
			} else if (attributeLocalName.equals(ATTRIBUTE_NAME_FIELD_LENGTH)) {
				try {
					_fieldLength = Integer.parseInt(attributeValue);
				} catch (NumberFormatException e) {
				}
			} else if (attributeLocalName.equals(ATTRIBUTE_NAME_FIELD_FILLING)) {
				// The filling is stored verbatim, with no trimming or length check.
				_fieldFilling = attributeValue;
			}
		}
	}
	
}
