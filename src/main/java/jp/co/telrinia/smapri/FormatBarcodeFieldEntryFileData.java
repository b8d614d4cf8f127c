/*
 * Collects one barcodeFieldEntry element from SAX events: root attributes, fixedBarcode attributes
 * and text, inputBarcode attributes, and each copyField nested under copyBarcode. Each handler
 * decides what an element means from its depth, through getNestedElementCount, and from its
 * ancestors' names, through getElementLocalName. So an element with a known name in the wrong
 * place is ignored. Each copyField is parsed by its own FormatCopyFieldFileData between
 * startChildElement and endChildElement and appended when it closes. Attributes that are absent or
 * fail to parse keep their defaults of 0 or an empty string.
 */
package jp.co.telrinia.smapri;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * 形式ファイルのバーコードフィールドエントリを表すクラスです。
 */
final class FormatBarcodeFieldEntryFileData extends FormatFieldEntryFileData {
	
	private static final long serialVersionUID = -6601992111224247025L;
	
	/** ルート要素名 */
	public static final String ELEMENT_NAME_ROOT = "barcodeFieldEntry";
	
	// 属性情報
	private static final String ATTRIBUTE_NAME_LENGTH = "length";
	private static final String ATTRIBUTE_NAME_BARCODE_TYPE = "barcodeType";
	private static final String ATTRIBUTE_NAME_CHECK_DIGIT_BEHAVIOR = "checkDigitBehavior";
	private static final String ATTRIBUTE_NAME_FIXED_START_POSITION = "startPosition";
	private static final String ATTRIBUTE_NAME_FIXED_LENGTH = "length";
	private static final String ATTRIBUTE_NAME_FIXED_FILLING = "filling";
	private static final String ATTRIBUTE_NAME_INPUT_START_POSITION = "startPosition";
	private static final String ATTRIBUTE_NAME_INPUT_LENGTH = "length";
	private static final String ATTRIBUTE_NAME_INPUT_CHARACTER_CHECK = "characterCheck";
	private static final String ATTRIBUTE_NAME_INPUT_LENGTH_CHECK = "lengthCheck";
	private static final String ATTRIBUTE_NAME_INPUT_FILLING = "filling";
	private static final String ATTRIBUTE_NAME_INPUT_NAME = "name";
	
	// 要素情報
	private static final String ELEMENT_NAME_FIXED_BARCODE = "fixedBarcode";
	/**
	 * copyBarcode is never loaded itself; it only marks the parent that copyField must sit under
	 * at depth 3.
	 */
	private static final String ELEMENT_NAME_INPUT_BARCODE = "inputBarcode";
	private static final String ELEMENT_NAME_COPY_BARCODE = "copyBarcode";
	
	// ルート要素の属性情報
	private int mLength;	
	private String mBarcodeType;
	private String mCheckDigitBehavior;
	
	// 固定バーコードデータ
	private int mFixedStartPosition;
	private int mFixedLength;
	private String mFixedFilling;
	private String mFixedValue;
	
	// 入力バーコードデータ
	private int mInputStartPosition;
	private int mInputLength;
	private String mInputCharacterCheck;
	private String mInputLengthCheck;
	private String mInputFilling;
	private String mInputName;
	
	// copyBarcode 基点のコピーフィールド構成データ
	private ArrayList<FormatCopyFieldFileData> mCopyFields;
	
	/**
	 * コンストラクタ
	 */
	public FormatBarcodeFieldEntryFileData() {
		// Every field starts at 0, an empty string or an empty list, so a missing element or
		// attribute reads back as that default.
		super();
		mLength = 0;
		mBarcodeType = "";
		mCheckDigitBehavior = "";
		mFixedStartPosition = 0;
		mFixedLength = 0;
		mFixedFilling = "";
		mFixedValue = "";
		mInputStartPosition = 0;
		mInputLength = 0;
		mInputCharacterCheck = "";
		mInputLengthCheck = "";
		mInputFilling = "";
		mInputName = "";
		mCopyFields = new ArrayList<FormatCopyFieldFileData>();
	}
	
	// 親クラスの DefaultHandler.startDocument()をオーバーライド
	@Override
	public void startDocument() throws SAXException{
		super.startDocument();
		// Empties the list so a handler reused for another document starts with no copy fields.
		mCopyFields.clear();
	}
	
	// 親クラスの DefaultHandler.startElement()をオーバーライド
	@Override
	public void startElement(String uri, String localName, String name,	Attributes attributes) throws SAXException {
		// super.startElement runs first, so the count below already includes this element: 1 for
		// the root, 2 for its children, 3 for grandchildren.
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
				if (localName.equals(ELEMENT_NAME_FIXED_BARCODE)) {
					loadFixedBarcodeAttributes(attributes);
					// Starts the text capture that endElementValue returns at the matching end tag
					// as mFixedValue. inputBarcode has only attributes, so no capture starts for
					// it.
					startElementValue();
				} else if (localName.equals(ELEMENT_NAME_INPUT_BARCODE)) {
					loadInputBarcodeAttributes(attributes);
				}
			}
			
		} else if (nestedCount == 3) {
			// ルートの下位の下位の要素群
			String element0 = getElementLocalName(0);
			String element1 = getElementLocalName(1);
			if (element0.equals(ELEMENT_NAME_ROOT) && element1.equals(ELEMENT_NAME_COPY_BARCODE)) {
				// copyField counts only at depth 3 under barcodeFieldEntry and then copyBarcode. A
				// new FormatCopyFieldFileData is created for each one.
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
		// The count is read before super.endElement, so it still includes the closing element and
		// matches the depth the element had in startElement.
		int nestedCount = getNestedElementCount();
		if (nestedCount == 2) {
			if (getElementLocalName(0).equals(ELEMENT_NAME_ROOT) && localName.equals(ELEMENT_NAME_FIXED_BARCODE)) {
				mFixedValue = endElementValue();
			}
			
		} else if (nestedCount == 3) {
			String element0 = getElementLocalName(0);
			String element1 = getElementLocalName(1);
			if (element0.equals(ELEMENT_NAME_ROOT) && element1.equals(ELEMENT_NAME_COPY_BARCODE)) {
				if (localName.equals("copyField")) {
					// The cast holds because FormatCopyFieldFileData is the only child type this
					// class ever starts.
					FormatCopyFieldFileData childElementValue = (FormatCopyFieldFileData) endChildElement(uri, localName, name);
					mCopyFields.add(childElementValue);
				}
			}
			
		}
		
		super.endElement(uri, localName, name);
	}
	
	/**
	 * barcodeFieldEntry の length 属性値を取得します。
	 * @return barcodeFieldEntry の length 属性の値
	 */
	public int getLength() {
		return mLength;
	}
	
	/**
	 * barcodeFieldEntry の barcodeType 属性値を取得します。
	 * @return barcodeFieldEntry の barcodeType 属性の値。
	 */
	public String getBarcodeType() {
		return mBarcodeType;
	}
	
	/**
	 * barcodeFieldEntry の checkDigitBehavior 属性値を取得します。
	 * @return barcodeFieldEntry の checkDigitBehavior 属性の値。
	 */
	public String getCheckDigitBehavior() {
		return mCheckDigitBehavior;
	}
	
	/**
	 * fixedBarcode の startPosition 属性値を取得します。
	 * @return fixedBarcode の startPosition 属性値。
	 */
	public int getFixedStartPosition() {
		return mFixedStartPosition;
	}
	
	/**
	 * fixedBarcode の length 属性値を取得します。
	 * @return fixedBarcode の length 属性値。
	 */
	public int getFixedLength() {
		return mFixedLength;
	}
	
	/**
	 * fixedBarcode の filling 属性値を取得します。
	 * @return fixedBarcode の filling 属性値。
	 */
	public String getFixedFilling() {
		return mFixedFilling;
	}
	
	/**
	 * fixedBarcode の値を取得します。
	 * @return fixedBarcode の値。
	 */
	public String getFixedValue() {
		return mFixedValue;
	}
	
	/**
	 * inputBarcode の startPosition 属性の値を取得します。
	 * @return inputBarcode の startPosition 属性の値。
	 */
	public int getInputStartPosition() {
		return mInputStartPosition;
	}
	
	/**
	 * inputBarcode の length 属性の値を取得します。
	 * @return inputBarcode の length 属性の値。
	 */
	public int getInputLength() {
		return mInputLength;
	}
	
	/**
	 * inputBarcode の characterCheck 属性の値を取得します。
	 * @return inputBarcode の characterCheck 属性の値。
	 */
	public String getInputCharacterCheck() {
		return mInputCharacterCheck;
	}
	
	/**
	 * inputBarcode の lengthCheck 属性の値を取得します。
	 * @return inputBarcode の lengthCheck 属性の値。
	 */
	public String getInputLengthCheck() {
		return mInputLengthCheck;
	}
	
	/**
	 * inputBarcode の filling 属性の値を取得します。
	 * @return inputBarcode の filling 属性の値。
	 */
	public String getInputFilling() {
		return mInputFilling;
	}
	
	/**
	 * inputBarcode の name 属性の値を取得します。
	 * @return inputBarcode の name 属性の値。
	 */
	public String getInputName() {
		return mInputName;
	}
	
	/**
	 * copyBarcodeタグ配下のcopyFieldタグ群を表すコピーフィールドファイルデータのリストを取得します。
	 * 
	 * @return copyBarcodeタグ 配下のcopyFieldタグ群を表すコピーフィールドファイルデータのリスト。
	 * @see FormatCopyFieldFileData
	 */
	public List<FormatCopyFieldFileData> getCopyFields() {
		// Returns the list itself, not a copy, so a caller's changes affect this object and a
		// later parse clears what the caller holds.
		return mCopyFields;
	}
	
	/**
	 * ルートのタグの属性をロードします。
	 * @param attributes ルートタグの属性オブジェクト
	 */	
	@Override
	protected void loadRootAttributes(Attributes attributes) {
		// The superclass handles the root attributes first. This loop then picks out length,
		// barcodeType and checkDigitBehavior by local name and ignores the rest.
		super.loadRootAttributes(attributes);
		
		// 属性値の取り出し
		int attributeLength = attributes.getLength();
		for (int n=0; n<attributeLength; n++) {
			String name = attributes.getLocalName(n);
			String value = attributes.getValue(n);
			
			if (name.equals(ATTRIBUTE_NAME_LENGTH)) {
				try
				{
					// A non-numeric length such as "12a" is dropped silently, leaving mLength at
					// its earlier value, which is 0 after construction.
					mLength = Integer.parseInt(value);
				} catch (NumberFormatException e) {
					// 変換に失敗した場合
				}
			} else if (name.equals(ATTRIBUTE_NAME_BARCODE_TYPE)) {
				mBarcodeType = value;
			} else if (name.equals(ATTRIBUTE_NAME_CHECK_DIGIT_BEHAVIOR)) {
				mCheckDigitBehavior = value;
			}
		}
	}
	
	/**
	 * fixedBarcodeの属性値を取得します。
	 *
	 * @param attributes 属性オブジェクト
	 */	
	private void loadFixedBarcodeAttributes(Attributes attributes) {
		// Reads startPosition, length and filling from fixedBarcode and skips unknown attributes.
		// A bad number keeps the earlier value, so startPosition="x" leaves 0.
		int attributeLength = attributes.getLength();
		for (int n=0; n<attributeLength; n++) {
			String name = attributes.getLocalName(n);
			String value = attributes.getValue(n);
			
			if (name.equals(ATTRIBUTE_NAME_FIXED_START_POSITION)) {
				try
				{
					mFixedStartPosition = Integer.parseInt(value);
				} catch (NumberFormatException e) {
					// 変換に失敗した場合
				}
			} else if (name.equals(ATTRIBUTE_NAME_FIXED_LENGTH)) {
				try
				{
					mFixedLength = Integer.parseInt(value);
				} catch (NumberFormatException e) {
					// 変換に失敗した場合
				}
			} else if (name.equals(ATTRIBUTE_NAME_FIXED_FILLING)) {
				mFixedFilling = value;
			}
		}
	}
	
	/**
	 * inputBarcodeの属性値を取得します。
	 *
	 * @param attributes 属性オブジェクト
	 */	
	private void loadInputBarcodeAttributes(Attributes attributes) {
		// Reads the six known inputBarcode attributes. Only startPosition and length are parsed as
		// integers, and a failed parse keeps the earlier value; the two check settings, filling
		// and name are stored as raw strings.
		int attributeLength = attributes.getLength();
		for (int n=0; n<attributeLength; n++) {
			String name = attributes.getLocalName(n);
			String value = attributes.getValue(n);
			
			if (name.equals(ATTRIBUTE_NAME_INPUT_START_POSITION)) {
				try
				{
					mInputStartPosition = Integer.parseInt(value);
				} catch (NumberFormatException e) {
					// 変換に失敗した場合
				}
			} else if (name.equals(ATTRIBUTE_NAME_INPUT_LENGTH)) {
				try
				{
					mInputLength = Integer.parseInt(value);
				} catch (NumberFormatException e) {
					// 変換に失敗した場合
				}
			} else if (name.equals(ATTRIBUTE_NAME_INPUT_CHARACTER_CHECK)) {
				mInputCharacterCheck = value;
			} else if (name.equals(ATTRIBUTE_NAME_INPUT_LENGTH_CHECK)) {
				mInputLengthCheck = value;
			} else if (name.equals(ATTRIBUTE_NAME_INPUT_FILLING)) {
				mInputFilling = value;
			} else if (name.equals(ATTRIBUTE_NAME_INPUT_NAME)) {
				mInputName = value;
			}
		}
	}
	
}
