/*
 * Holds one row of the search barcode file: preset number, layout number, barcode definition name
 * and barcode value, each read from a child element of row. Depth counts from the row element
 * itself, so row is depth 1 and its fields are depth 2. startElement starts text capture for a
 * known field and endElement stores the text. A numeric field whose text fails to parse keeps its
 * earlier value.
 */
package jp.co.telrinia.smapri;

import java.io.Serializable;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * SmaPriT16 Plus SMP00 プリセット検索バーコードの行情報を読み込み、保持するクラスです。
 */
final class PresetSupportSearchBarcodeRowData extends FileData implements Serializable {

	private static final long serialVersionUID = 2197450175479505477L;

	/**
	 * PresetSupportSearchBarcodeFileData also uses this name to recognise where a row begins and
	 * ends.
	 */
	public static final String ATTRIBUTE_NAME_SEARCH_BARCODE_ROW = "row";

	private static final String ELEMENT_PRESET_NUMBER = "presetNumber";
	private static final String ELEMENT_PRESET_LAYOUT_NUMBER = "layout";
	private static final String ELEMENT_PRESET_SEARCH_BARCODE_FIELD_NAME = "barcodeField";
	private static final String ELEMENT_PRESET_SEARCH_BARCODE_VALUE = "barcodeValue";

	/**
	 * Stays 0 if presetNumber is absent or not an integer, so such a row matches a lookup for
	 * preset 0.
	 */
	private int mPresetNumber = 0;						// プリセット番号
	private int mLayoutNumber = 0;						// レイアウト番号(smp)
	private String mBarcodeField = "";					// 検索バーコード定義名称(smp)
	/**
	 * Stays empty unless barcodeValue is present; PresetSupportSearchBarcode skips rows whose
	 * value is empty.
	 */
	private String mBarcodeValue = "";					// 検索バーコード値(smp)

	public PresetSupportSearchBarcodeRowData() {
		super();
	}

	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
		super.startElement(uri, localName, qName, attributes);
		int nested_element_count;

		nested_element_count = getNestedElementCount();

		if (nested_element_count == 1) {
			if (localName.equals(ATTRIBUTE_NAME_SEARCH_BARCODE_ROW)) {
				loadRootAttributes(attributes);
			}

		} else if (nested_element_count == 2) {
			String parentElementName = getElementLocalName(0);
			if (parentElementName.equals(ATTRIBUTE_NAME_SEARCH_BARCODE_ROW)) {
				if (localName.equals(ELEMENT_PRESET_NUMBER)) {
					startElementValue();

				} else if (localName.equals(ELEMENT_PRESET_LAYOUT_NUMBER)) {
					startElementValue();

				} else if (localName.equals(ELEMENT_PRESET_SEARCH_BARCODE_FIELD_NAME)) {
					startElementValue();

				} else if (localName.equals(ELEMENT_PRESET_SEARCH_BARCODE_VALUE)) {
					startElementValue();
				}
			}
		}
	}

	@Override
	public void endElement(String uri, String localName, String qName) throws SAXException {
		int nested_element_count;
		nested_element_count = getNestedElementCount();
		// Only depth-2 children of row are stored; deeper elements pass to the base class
		// unchanged.
		if (nested_element_count == 2) {
			String parentElementName = getElementLocalName(0);
			if (parentElementName.equals(ATTRIBUTE_NAME_SEARCH_BARCODE_ROW)) {
				if (localName.equals(ELEMENT_PRESET_NUMBER)) {
					String value = endElementValue();
					try {
						// Example: text 12 stores 12, while text 1a throws and mPresetNumber keeps
						// its previous value.
						mPresetNumber = Integer.parseInt(value);
					} catch (NumberFormatException e) {
						// 数値でない場合は現在の値を保持する
					}

				} else if (localName.equals(ELEMENT_PRESET_LAYOUT_NUMBER)) {
					String value = endElementValue();
					try {
						mLayoutNumber = Integer.parseInt(value);
					} catch (NumberFormatException e) {
						// 数値でない場合は現在の値を保持する
					}

				} else if (localName.equals(ELEMENT_PRESET_SEARCH_BARCODE_FIELD_NAME)) {
					mBarcodeField = endElementValue();

				} else if (localName.equals(ELEMENT_PRESET_SEARCH_BARCODE_VALUE)) {
					mBarcodeValue = endElementValue();
				}
			}
		}
		super.endElement(uri, localName, qName);
	}

	public int getPresetNumber() {
		return mPresetNumber;
	}

	public int getLayoutNumber() {
		return mLayoutNumber;
	}

	public String getBarcodeField() {
		return mBarcodeField;
	}

	public String getBarcodeValue(){
		return mBarcodeValue;
	}
}
