/*
 * Parses a presetBarcode XML document. Each row element directly under the root goes to a new
 * PresetSupportSearchBarcodeRowData, and the finished rows are collected in document order. Depth
 * 1 is the root and depth 2 its children; all other elements are ignored here.
 */
package jp.co.telrinia.smapri;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * SmaPriT16 Plus SMP00 プリセット検索バーコード情報を読み込む時に使用するクラスです。
 */
final class PresetSupportSearchBarcodeFileData extends XMLFormatFileData {

	private static final long serialVersionUID = -4435652275096470569L;

	private ArrayList<PresetSupportSearchBarcodeRowData> mPresetSupportSearchBarcodeRowDatas = new ArrayList<PresetSupportSearchBarcodeRowData>();

	private static final String ELEMENT_NAME_ROOT = "presetBarcode";

	public PresetSupportSearchBarcodeFileData() {
		super();
	}

	@Override
	public void startDocument() throws SAXException {
		super.startDocument();
		// Emptied at the start of each document so that a second parse does not append to the rows
		// from the first.
		mPresetSupportSearchBarcodeRowDatas.clear();
	}

	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
		super.startElement(uri, localName, qName, attributes);

		int nested_element_count = getNestedElementCount();

		if (nested_element_count == 1) {
			if (localName.equals(ELEMENT_NAME_ROOT)) {
				loadRootAttributes(attributes);
			}

		} else if (nested_element_count == 2) {
			String parentElementName = getElementLocalName(0);
			if (parentElementName.equals(ELEMENT_NAME_ROOT)) {
				if (localName.equals(PresetSupportSearchBarcodeRowData.ATTRIBUTE_NAME_SEARCH_BARCODE_ROW)) {
					PresetSupportSearchBarcodeRowData presetSupportTargetsData = new PresetSupportSearchBarcodeRowData();
					// The row object is paired with this element and comes back through
					// endChildElement when the same row closes at depth 2.
					startChildElement(uri, localName, qName, attributes, presetSupportTargetsData);
				}
			}
		}
	}

	@Override
	public void endElement(String uri, String localName, String qName) throws SAXException {
		int nested_element_count;
		String parentElementName;

		// Read before super.endElement, so the closing row still counts as depth 2.
		nested_element_count = getNestedElementCount();
		if (nested_element_count == 2) {
			parentElementName = getElementLocalName(0);
			if (parentElementName.equals(ELEMENT_NAME_ROOT)) {
				if (localName.equals(PresetSupportSearchBarcodeRowData.ATTRIBUTE_NAME_SEARCH_BARCODE_ROW)) {
					PresetSupportSearchBarcodeRowData supportTargetsData = (PresetSupportSearchBarcodeRowData)endChildElement(uri, localName, qName);
					mPresetSupportSearchBarcodeRowDatas.add(supportTargetsData);
				}
			}
		}

		super.endElement(uri, localName, qName);
	}

	/**
	 * Returns the field's own list, which the lookups in PresetSupportSearchBarcode iterate.
	 */
	public List<PresetSupportSearchBarcodeRowData> gePresetSupportSearchBarcodeRowData() {
		return mPresetSupportSearchBarcodeRowDatas;
	}
}
