/*
 * Parses a binaryFieldValue element from SAX events. It reads the length and filling attributes
 * and hands an optional sequenceFieldValue child to a FormatSequenceFieldValueFileData. The child
 * is recognised only as a direct child of the root, at depth 2. Its parsed object is stored when
 * its end tag arrives.
 */
package jp.co.telrinia.smapri;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * 形式ファイルのバイナリフィールドの値を表すクラスです。
 */
public class FormatBinaryFieldValueFileData extends FormatFieldValueFileData {
	
	private static final long serialVersionUID = 7962341950269916283L;
	
	/** ルート要素名 */
	public static final String ELEMENT_NAME_ROOT = "binaryFieldValue";
	
	// 属性情報
	private static final String ATTRIBUTE_NAME_LENGTH = "length";
	private static final String ATTRIBUTE_NAME_FILLING = "filling";
	
	// ルート要素の属性情報
	private int mLength;
	private String mFilling;
	
	// 要素情報
	private FormatSequenceFieldValueFileData mSequenceFieldValue;
	
	/**
	 * コンストラクタ
	 */
	public FormatBinaryFieldValueFileData() {
		super();
		
		mLength = 0;
		mFilling = "";
		// Stays null when the document has no sequenceFieldValue child, so callers of
		// getSequenceFieldValue must allow for null.
		mSequenceFieldValue = null;
	}
	
	// 親クラスの DefaultHandler.startElement()をオーバーライド
	@Override
	public void startElement(String uri, String localName, String name,	Attributes attributes) throws SAXException {
		super.startElement(uri, localName, name, attributes);
		
		int nestedCount = getNestedElementCount();
		if (nestedCount == 1) {
			// ルート要素
			if (localName.equals(ELEMENT_NAME_ROOT)) {
				loadRootAttributes(attributes);	
			}
			
		} else if (nestedCount == 2) {
			// ルートの下位の要素群
			if (getElementLocalName(0).equals(ELEMENT_NAME_ROOT)) {
				if (localName.equals("sequenceFieldValue")) {
					FormatSequenceFieldValueFileData childElementValue = new FormatSequenceFieldValueFileData();
					// A new object is created for each sequenceFieldValue start tag; endElement
					// casts what endChildElement returns back to this type.
					startChildElement(uri, localName, name, attributes, childElementValue);
				}
			}
		}
	}

	// 親クラスの DefaultHandler.endElement()をオーバーライド
	@Override	
	public void endElement(String uri, String localName, String name) throws SAXException {
		// Read before super.endElement, while the closing child still counts as depth 2.
		if (getNestedElementCount() == 2) {
			if (getElementLocalName(0).equals(ELEMENT_NAME_ROOT)) {
				if (localName.equals("sequenceFieldValue")) {
					FormatSequenceFieldValueFileData childElementValue = (FormatSequenceFieldValueFileData) endChildElement(uri, localName, name);
					// If several sequenceFieldValue children appear, each replaces the one before,
					// so the last one is kept.
					mSequenceFieldValue = childElementValue;
				}
			}
		}
		
		super.endElement(uri, localName, name);
	}
	
	/**
	 * binaryFieldValue の length属性値を取得します。
	 * @return binaryFieldValue の length 属性の値。
	 */
	public int getLength() {
		return mLength;
	}
	
	/**
	 * binaryFieldValue の filling属性値を取得します。
	 * @return binaryFieldValue の filling 属性の値。
	 */
	public String getFilling() {
		return mFilling;
	}
	
	/**
	 * sequenceFieldValueタグ配下を表す連番フィールド値ファイルデータを取得します。
	 * 
	 * @return sequenceFieldValueタグ配下を表す連番フィールド値ファイルデータオブジェクト。
	 */
	public FormatSequenceFieldValueFileData getSequenceFieldValue() {
		return mSequenceFieldValue;
	}
	
	/**
	 * ルートのタグの属性をロードします。
	 * @param attributes ルートタグの属性オブジェクト
	 */	
	@Override
	protected void loadRootAttributes(Attributes attributes) {
		// After the superclass runs, only length and filling are picked out. A length such as
		// "abc" fails to parse and keeps 0, or a value set earlier.
		super.loadRootAttributes(attributes);
		
		// 属性値の取り出し
		int attributeLength = attributes.getLength();
		for (int n=0; n<attributeLength; n++) {
			String name = attributes.getLocalName(n);
			String value = attributes.getValue(n);
			
			if (name.equals(ATTRIBUTE_NAME_LENGTH)) {
				try
				{
					mLength = Integer.parseInt(value);
				} catch (NumberFormatException e) {
					// 変換に失敗した場合
				}
			} else if (name.equals(ATTRIBUTE_NAME_FILLING)) {
				mFilling = value;
			}
		}
	}
	
}
