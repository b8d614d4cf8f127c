/*
 * Parses a binaryFieldEntry element from SAX events. The text of fixedBinary, read as hexadecimal,
 * becomes a byte array, and each copyField under copyBinary is parsed by its own
 * FormatCopyFieldFileData and appended in document order. Elements are recognised by nesting depth
 * and ancestor names. So fixedBinary counts only as a direct child of the root, and copyField only
 * at depth 3 under copyBinary.
 */
package jp.co.telrinia.smapri;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * 形式ファイルのバイナリフィールドを表すクラスです。
 */
final class FormatBinaryFieldEntryFileData extends FormatFieldEntryFileData {
	
	private static final long serialVersionUID = 8353517073158988618L;
	
	/** ルート要素名 */
	public static final String ELEMENT_NAME_ROOT = "binaryFieldEntry";
	
	// 要素情報
	private static final String ELEMENT_NAME_FIXED_BINARY = "fixedBinary";
	private static final String ELEMENT_NAME_COPY_BINARY = "copyBinary";
	
	// 固定バイナリデータ
	private byte[] mFixedValue;
	
	// copyBinary 基点のコピーフィールド構成データ
	private ArrayList<FormatCopyFieldFileData> mCopyFields;
	
	/**
	 * コンストラクタ
	 */
	public FormatBinaryFieldEntryFileData() {
		super();
		mFixedValue = new byte[0];
		mCopyFields = new ArrayList<FormatCopyFieldFileData>();
	}
	
	// 親クラスの DefaultHandler.startDocument()をオーバーライド
	@Override
	public void startDocument() throws SAXException{
		super.startDocument();
		// Clears the copy-field list so a reused handler does not carry over entries from an
		// earlier document.
		mCopyFields.clear();
	}	
	
	// 親クラスの DefaultHandler.startElement()をオーバーライド
	@Override
	public void startElement(String uri, String localName, String name,	Attributes attributes) throws SAXException {
		super.startElement(uri, localName, name, attributes);
	
		int nestedCount = getNestedElementCount();
		if (nestedCount == 1) {
			// ルート要素
			if (localName.equals(ELEMENT_NAME_ROOT)) {
				// This class does not override loadRootAttributes, so only the superclass's root
				// handling applies.
				loadRootAttributes(attributes);	
			}
			
		} else if (nestedCount == 2) {
			// ルートの下位の要素群
			if (getElementLocalName(0).equals(ELEMENT_NAME_ROOT)) {
				if (localName.equals(ELEMENT_NAME_FIXED_BINARY)) {
					// fixedBinary has no attributes to load; only its text is captured, up to the
					// matching endElementValue.
					startElementValue();
				}
			}
			
		} else if (nestedCount == 3) {
			// ルートの下位の下位の要素群
			String element0 = getElementLocalName(0);
			String element1 = getElementLocalName(1);
			if (element0.equals(ELEMENT_NAME_ROOT) && element1.equals(ELEMENT_NAME_COPY_BINARY)) {
				if (localName.equals("copyField")) {
					FormatCopyFieldFileData childElementValue = new FormatCopyFieldFileData();
					startChildElement(uri, localName, name, attributes, childElementValue);
				}
			}
			
		} 
	}
	
	// 親クラスの DefaultHandler.endElement()をオーバーライド
	@Override	
	public void endElement(String uri, String localName, String name) throws SAXException {
		int nestedCount = getNestedElementCount();
		if (nestedCount == 2) {
			if (getElementLocalName(0).equals(ELEMENT_NAME_ROOT) && localName.equals(ELEMENT_NAME_FIXED_BINARY)) {
				final String value = endElementValue();
				try {
					// A conversion failure is swallowed, leaving mFixedValue as it was, an empty
					// array after construction.
					mFixedValue = toByteArrayFromHexString(value);
				} catch (NumberFormatException e) {
					// 変換に失敗した場合
				}
			}
			
		} else if (nestedCount == 3) {
			String element0 = getElementLocalName(0);
			String element1 = getElementLocalName(1);
			if (element0.equals(ELEMENT_NAME_ROOT) && element1.equals(ELEMENT_NAME_COPY_BINARY)) {
				if (localName.equals("copyField")) {
					// The cast holds because FormatCopyFieldFileData is the only child type this
					// class starts.
					FormatCopyFieldFileData childElementValue = (FormatCopyFieldFileData) endChildElement(uri, localName, name);
					mCopyFields.add(childElementValue);
				}
			}
			
		}
		
		super.endElement(uri, localName, name);
	}
	
	/**
	 * fixedBinaryの値を取得します。
	 * 
	 * @return fixedBinaryの値。
	 */
	public byte[] getFixedValue() {
		return mFixedValue;
	}
	
	/**
	 * copyBinaryタグ配下のcopyFieldタグ群を表すコピーフィールドファイルデータのリストを取得します。
	 * 
	 * @return copyBinaryタグ配下のcopyFieldタグ群を表すコピーフィールドファイルデータのリスト。
	 * @see FormatCopyFieldFileData
	 */
	public List<FormatCopyFieldFileData> getCopyFields() {
		// Returns the list itself, not a copy, so a later parse clears what callers hold.
		return mCopyFields;
	}
		
}
