/*
 * Parses a binaryData element from SAX events, keeping its type attribute and converting its text,
 * read as hexadecimal, into a byte array. Only the root element at depth 1 is handled. Text
 * capture starts when the root opens and ends when it closes.
 */
package jp.co.telrinia.smapri;

import java.io.Serializable;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * 形式ファイルのバイナリデータを表すクラスです。
 */
final class FormatBinaryDataFileData extends FormatPrintItemFileData implements Serializable {
	
	private static final long serialVersionUID = -1267548668414549836L;
	
	/** ルート要素名 */
	public static final String ELEMENT_NAME_ROOT = "binaryData";
	
	// 属性情報
	private static final String ATTRIBUTE_NAME_TYPE = "type";
	
	// ルート要素の属性情報
	private String mType;
	
	// バイナリーデータ
	private byte[] mBinaryData;
		
	/**
	 * コンストラクタ
	 */
	public FormatBinaryDataFileData() {
		super();	
		mType = "";
		// Starts empty, so getBinaryData returns a zero-length array rather than null when the
		// text is missing or fails to convert.
		mBinaryData = new byte[0];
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
				startElementValue();
			}
		}
	}

	// 親クラスの DefaultHandler.endElement()をオーバーライド
	@Override	
	public void endElement(String uri, String localName, String name) throws SAXException {
		int nestedCount = getNestedElementCount();
		// Checked before super.endElement, so the closing root still counts as depth 1.
		if (nestedCount == 1) {
			// ルート要素
			if (localName.equals(ELEMENT_NAME_ROOT)) {
				String value = endElementValue();
				try {
					// A NumberFormatException from the conversion is swallowed, so malformed text
					// leaves the earlier array, which is empty after construction.
					mBinaryData = toByteArrayFromHexString(value);
				} catch (NumberFormatException e) {
					// 変換に失敗した場合
				}
			}
		}
		
		super.endElement(uri, localName, name);
	}

	/**
	 * binaryData の type 属性値を取得します。
	 * @return binaryData の type 属性の値。
	 */
	public String getType() {
		return mType;
	}
	
	/**
	 * バイナリデータを取得します。
	 * @return binaryData の値を変換したバイト配列。
	 *
	 */
	public byte[] getBinaryData() {
		// Returns the stored array itself, so writing to it changes this object.
		return mBinaryData;
	}
	
	/**
	 * ルートのタグの属性をロードします。
	 * @param attributes ルートタグの属性オブジェクト
	 */	
	@Override
	protected void loadRootAttributes(Attributes attributes) {
		super.loadRootAttributes(attributes);
		
		// 属性値の取り出し
		int attributeLength = attributes.getLength();
		for (int n=0; n<attributeLength; n++) {
			String name = attributes.getLocalName(n);
			String value = attributes.getValue(n);
			
			if (name.equals(ATTRIBUTE_NAME_TYPE)) {
				mType = value;
			} 
		}
	}
	
}
