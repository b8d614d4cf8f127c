/*
 * Parses a whole format document through SAX callbacks. The attributes of the format root become
 * typed settings, and each recognised element directly under that root is handed to a dedicated
 * child parser whose finished object is appended to one shared item list. startElement picks the
 * child class by element name and passes a new instance to startChildElement; endElement retrieves
 * the result through endChildElement and stores it before delegating upward, so the order of items
 * follows the document. startDocument empties the list at the start of each parse, while the
 * scalar settings are overwritten only by attributes that are present.
 */
package jp.co.telrinia.smapri;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

//フォーマット
final class FormatFileData extends XMLFormatFileData {

	private static final long serialVersionUID = 990776985839583906L;

	/**
	 * This name is private here, unlike the child classes' public ELEMENT_NAME_ROOT; nested
	 * ejectionCutSettings elements are matched through that class's constant.
	 */
	private static final String ELEMENT_NAME_ROOT = "format";

	//属性名
	private static final String ATTRIBUTE_NAME_ID_NUMBER = "idNumber";
	private static final String ATTRIBUTE_NAME_ENCODING = "encoding";
	private static final String ATTRIBUTE_NAME_TAX_DISCOUNT_PERCENT = "taxDiscountPercent";
	private static final String ATTRIBUTE_NAME_ZERO_PRICE_PRINTING = "zeroPricePrinting";
	private static final String ATTRIBUTE_NAME_VARIABLE_SIZE = "variableSize";
	private static final String ATTRIBUTE_NAME_HEIGHT = "height";
	private static final String ATTRIBUTE_NAME_WIDTH = "width";
	private static final String ATTRIBUTE_NAME_NAME = "name";

	//フォーマットID番号
	private int _idNumber = 0;

	//文字エンコード
	private String _encoding = "";

	//税・割引の割合(%)
	private BigDecimal _taxDiscountPercent = null;

	//0円の印字
	//false:印字しない、true:印字する
	private boolean _zeroPricePrinting = false;

	//可変長印字
	private boolean _variableSize = false;

	//印字の高さ
	private int _height = 0;

	//印字の幅
	private int _width = 0;

	//名称
	private String _name = "";

	//アイテム
	private ArrayList<FileData> _items = new ArrayList<FileData>();

	/**
	 * Fields start at their defaults: the id, height and width are 0, the strings are empty, the
	 * booleans are false, the tax percent is null and the item list is empty.
	 */
	public FormatFileData() {
	}

    //XMLストリームの始まりを受け取ります。
    public void startDocument() throws SAXException {
		// Clearing _items here means a second document parsed by the same object drops the items
		// of the first; the other fields keep their earlier values unless the new root carries the
		// matching attribute.
		super.startDocument();

		//アイテムリストをクリア
		_items.clear();
    }

	//要素の開始が発見されたときに呼び出されます。
	public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
		super.startElement(uri, localName, qName, attributes);

		int elementsNestedCount = getNestedElementCount();
		// Depth 1 is the format root; depth 2 is a direct child whose outermost element, at index
		// 0, must be format. Deeper elements get no handling in this method, and an unknown name
		// at depth 2 gets no parser.
		if (elementsNestedCount == 1) {
			if (localName.equals(ELEMENT_NAME_ROOT)) {
				loadRootAttributes(attributes);
			}
		} else if (elementsNestedCount == 2) {
			if (getElementLocalName(0).equals(ELEMENT_NAME_ROOT)) {
				// Each branch creates a fresh parser for one element type. This list of names must
				// match the one in endElement, because a name handled only here is parsed but
				// never reaches _items.
				if (localName.equals("command")) {
					FormatCommandFileData fileData = new FormatCommandFileData();
					startChildElement(uri, localName, qName, attributes, fileData);
				} else if (localName.equals("variableSizeCommand")) {
					FormatVariableSizeCommandFileData fileData = new FormatVariableSizeCommandFileData();
					startChildElement(uri, localName, qName, attributes, fileData);
				} else if (localName.equals("textData")) {
					FormatTextDataFileData fileData = new FormatTextDataFileData();
					startChildElement(uri, localName, qName, attributes, fileData);
				} else if (localName.equals("binaryData")) {
					FormatBinaryDataFileData fileData = new FormatBinaryDataFileData();
					startChildElement(uri, localName, qName, attributes, fileData);
				} else if (localName.equals("speedSettings")) {
					FormatSpeedSettingsFileData fileData = new FormatSpeedSettingsFileData();
					startChildElement(uri, localName, qName, attributes, fileData);
				} else if (localName.equals("depthSettings")) {
					FormatDepthSettingsFileData fileData = new FormatDepthSettingsFileData();
					startChildElement(uri, localName, qName, attributes, fileData);
				} else if (localName.equals("positionCorrectionSettings")) {
					FormatPositionCorrectionSettingsFileData fileData = new FormatPositionCorrectionSettingsFileData();
					startChildElement(uri, localName, qName, attributes, fileData);
				} else if (localName.equals("sheetCutSettings")) {
					FormatSheetCutSettingsFileData fileData = new FormatSheetCutSettingsFileData();
					startChildElement(uri, localName, qName, attributes, fileData);
				} else if (localName.equals(FormatEjectionCutSettingsFileData.ELEMENT_NAME_ROOT)) {
					FormatEjectionCutSettingsFileData fileData = new FormatEjectionCutSettingsFileData();
					startChildElement(uri, localName, qName, attributes, fileData);
				} else if (localName.equals("textFieldEntry")) {
					FormatTextFieldEntryFileData fileData = new FormatTextFieldEntryFileData();
					startChildElement(uri, localName, qName, attributes, fileData);
				} else if (localName.equals("barcodeFieldEntry")) {
					FormatBarcodeFieldEntryFileData fileData = new FormatBarcodeFieldEntryFileData();
					startChildElement(uri, localName, qName, attributes, fileData);
				} else if (localName.equals("priceFieldEntry")) {
					FormatPriceFieldEntryFileData fileData = new FormatPriceFieldEntryFileData();
					startChildElement(uri, localName, qName, attributes, fileData);
				} else if (localName.equals("dateTimeFieldEntry")) {
					FormatDateTimeFieldEntryFileData fileData = new FormatDateTimeFieldEntryFileData();
					startChildElement(uri, localName, qName, attributes, fileData);
				} else if (localName.equals("sequenceFieldEntry")) {
					FormatSequenceFieldEntryFileData fileData = new FormatSequenceFieldEntryFileData();
					startChildElement(uri, localName, qName, attributes, fileData);
				} else if (localName.equals("tableFieldEntry")) {
					FormatTableFieldEntryFileData fileData = new FormatTableFieldEntryFileData();
					startChildElement(uri, localName, qName, attributes, fileData);
				} else if (localName.equals("graphicFieldEntry")) {
					FormatGraphicFieldEntryFileData fileData = new FormatGraphicFieldEntryFileData();
					startChildElement(uri, localName, qName, attributes, fileData);
				} else if (localName.equals("binaryFieldEntry")) {
					FormatBinaryFieldEntryFileData fileData = new FormatBinaryFieldEntryFileData();
					startChildElement(uri, localName, qName, attributes, fileData);
				} else if (localName.equals("quantityFieldEntry")) {
					FormatQuantityFieldEntryFileData fileData = new FormatQuantityFieldEntryFileData();
					startChildElement(uri, localName, qName, attributes, fileData);
				} else if (localName.equals("display")) {
					FormatDisplayFileData fileData = new FormatDisplayFileData();
					startChildElement(uri, localName, qName, attributes, fileData);
				} else if (localName.equals("textFieldValue")) {
					FormatTextFieldValueFileData fileData = new FormatTextFieldValueFileData();
					startChildElement(uri, localName, qName, attributes, fileData);
				} else if (localName.equals("graphicFieldValue")) {
					FormatGraphicFieldValueFileData fileData = new FormatGraphicFieldValueFileData();
					startChildElement(uri, localName, qName, attributes, fileData);
				} else if (localName.equals("binaryFieldValue")) {
					FormatBinaryFieldValueFileData fileData = new FormatBinaryFieldValueFileData();
					startChildElement(uri, localName, qName, attributes, fileData);
				} else if (localName.equals("fieldLength")) {
					FormatFieldLengthFileData fileData = new FormatFieldLengthFileData();
					startChildElement(uri, localName, qName, attributes, fileData);
				}
			}
		}
	}

	//要素の終了が発見されたときに呼び出されます。
	public void endElement(String uri, String localName, String qName) throws SAXException {
		// The depth and root are tested before super.endElement, mirroring startElement, where
		// they are tested after super.startElement.
		int elementsNestedCount = getNestedElementCount();
		if (elementsNestedCount == 2) {
			if (getElementLocalName(0).equals(ELEMENT_NAME_ROOT)) {
				if (localName.equals("command")) {
					// Every branch does the same thing: it takes the finished child from
					// endChildElement and appends it. _items therefore holds mixed FileData
					// subtypes in document order; for example, a command followed by a
					// textFieldEntry gives a two-element list in that order.
					FileData fileData = (FileData)endChildElement(uri, localName, qName);
					_items.add(fileData);
				} else if (localName.equals("variableSizeCommand")) {
					FileData fileData = (FileData)endChildElement(uri, localName, qName);
					_items.add(fileData);
				} else if (localName.equals("textData")) {
					FileData fileData = (FileData)endChildElement(uri, localName, qName);
					_items.add(fileData);
				} else if (localName.equals("binaryData")) {
					FileData fileData = (FileData)endChildElement(uri, localName, qName);
					_items.add(fileData);
				} else if (localName.equals("speedSettings")) {
					FileData fileData = (FileData)endChildElement(uri, localName, qName);
					_items.add(fileData);
				} else if (localName.equals("depthSettings")) {
					FileData fileData = (FileData)endChildElement(uri, localName, qName);
					_items.add(fileData);
				} else if (localName.equals("positionCorrectionSettings")) {
					FileData fileData = (FileData)endChildElement(uri, localName, qName);
					_items.add(fileData);
				} else if (localName.equals("sheetCutSettings")) {
					FileData fileData = (FileData)endChildElement(uri, localName, qName);
					_items.add(fileData);
				} else if (localName.equals(FormatEjectionCutSettingsFileData.ELEMENT_NAME_ROOT)) {
					FileData fileData = (FileData)endChildElement(uri, localName, qName);
					_items.add(fileData);
				} else if (localName.equals("textFieldEntry")) {
					FileData fileData = (FileData)endChildElement(uri, localName, qName);
					_items.add(fileData);
				} else if (localName.equals("barcodeFieldEntry")) {
					FileData fileData = (FileData)endChildElement(uri, localName, qName);
					_items.add(fileData);
				} else if (localName.equals("priceFieldEntry")) {
					FileData fileData = (FileData)endChildElement(uri, localName, qName);
					_items.add(fileData);
				} else if (localName.equals("dateTimeFieldEntry")) {
					FileData fileData = (FileData)endChildElement(uri, localName, qName);
					_items.add(fileData);
				} else if (localName.equals("sequenceFieldEntry")) {
					FileData fileData = (FileData)endChildElement(uri, localName, qName);
					_items.add(fileData);
				} else if (localName.equals("tableFieldEntry")) {
					FileData fileData = (FileData)endChildElement(uri, localName, qName);
					_items.add(fileData);
				} else if (localName.equals("graphicFieldEntry")) {
					FileData fileData = (FileData)endChildElement(uri, localName, qName);
					_items.add(fileData);
				} else if (localName.equals("binaryFieldEntry")) {
					FileData fileData = (FileData)endChildElement(uri, localName, qName);
					_items.add(fileData);
				} else if (localName.equals("quantityFieldEntry")) {
					FileData fileData = (FileData)endChildElement(uri, localName, qName);
					_items.add(fileData);
				} else if (localName.equals("display")) {
					FileData fileData = (FileData)endChildElement(uri, localName, qName);
					_items.add(fileData);
				} else if (localName.equals("textFieldValue")) {
					FileData fileData = (FileData)endChildElement(uri, localName, qName);
					_items.add(fileData);
				} else if (localName.equals("graphicFieldValue")) {
					FileData fileData = (FileData)endChildElement(uri, localName, qName);
					_items.add(fileData);
				} else if (localName.equals("binaryFieldValue")) {
					FileData fileData = (FileData)endChildElement(uri, localName, qName);
					_items.add(fileData);
				} else if (localName.equals("fieldLength")) {
					FileData fileData = (FileData)endChildElement(uri, localName, qName);
					_items.add(fileData);
				}
			}
		}
		super.endElement(uri, localName, qName);
	}

	//フォーマットID番号を取得します。
	public int getIdNumber() {
		return _idNumber;
	}

	//文字エンコードを取得します。
	public String getEncoding() {
		return _encoding;
	}

	//税・割引の割合(%)を取得します。
	public BigDecimal getTaxDiscountPercent() {
		// Null when the taxDiscountPercent attribute was missing or was not a valid decimal.
		return _taxDiscountPercent;
	}

	//0円を印字する場合はtrueを取得します。
	public boolean isZeroPricePrinting() {
		return _zeroPricePrinting;
	}

	//可変長印字の場合はtrueを取得します。
	public boolean isVariableSize() {
		return _variableSize;
	}

	//印字の高さを取得します。
	public int getHeight() {
		return _height;
	}

	//印字の幅を取得します。
	public int getWidth() {
		return _width;
	}

	//名称を取得します。
	public String getName() {
		return _name;
	}

	//アイテムリストを取得します。
	public List<FileData> getItems() {
		// Returns the live list, not a copy; the next startDocument empties it in place, and
		// callers still holding it will see that.
		return _items;
	}

	//ルート要素に関連付けられた属性をロードします。(派生先)
	protected void loadRootAttributes(Attributes attributes) {
		// The base attributes are read first, then each attribute is matched by local name only.
		// Unknown names are ignored.
		super.loadRootAttributes(attributes);

		int attributesLength = attributes.getLength();
		for (int i = 0; i < attributesLength; i++) {
			String attributeLocalName = attributes.getLocalName(i);
			String attributeValue = attributes.getValue(i);

			if (attributeLocalName.equals(ATTRIBUTE_NAME_ID_NUMBER)) {
				try {
					// Integer attributes that fail to parse are skipped and keep their current
					// value, which is 0 on a fresh object; for example, idNumber="12" gives 12 and
					// idNumber="12a" leaves 0.
					_idNumber = Integer.parseInt(attributeValue);
				} catch (NumberFormatException e) {
				}
			} else if (attributeLocalName.equals(ATTRIBUTE_NAME_ENCODING)) {
				// Stored as given; nothing here checks that it names a supported charset.
				_encoding = attributeValue;
			} else if (attributeLocalName.equals(ATTRIBUTE_NAME_TAX_DISCOUNT_PERCENT)) {
				try {
					// Unlike the integer attributes, a bad decimal resets the value to null
					// instead of keeping the old one: "8" gives 8 and "8.5" gives 8.5, while "8%"
					// gives null.
					_taxDiscountPercent = new BigDecimal(attributeValue);
				} catch (NumberFormatException e) {
					_taxDiscountPercent = null;
				}
			} else if (attributeLocalName.equals(ATTRIBUTE_NAME_ZERO_PRICE_PRINTING)) {
				// Both boolean settings go through the shared toBoolean helper and stay false when
				// their attribute is absent.
				_zeroPricePrinting = FileData.toBoolean(attributeValue);
			} else if (attributeLocalName.equals(ATTRIBUTE_NAME_VARIABLE_SIZE)) {
				_variableSize = FileData.toBoolean(attributeValue);
			} else if (attributeLocalName.equals(ATTRIBUTE_NAME_HEIGHT)) {
				try {
					// Height and width are stored as parsed with no range check, so zero or
					// negative values pass through.
					_height = Integer.parseInt(attributeValue);
				} catch (NumberFormatException e) {
				}
			} else if (attributeLocalName.equals(ATTRIBUTE_NAME_WIDTH)) {
				try {
					_width = Integer.parseInt(attributeValue);
				} catch (NumberFormatException e) {
				}
			} else if (attributeLocalName.equals(ATTRIBUTE_NAME_NAME)) {
				// The name is kept verbatim.
				_name = attributeValue;
			}
		}
	}

}
