/*
 * Parses a preset table XML document into a file version, a printer number, an input device type
 * and two lists: user definitions from Definition entries and preset records from Record entries.
 * The base class tracks element nesting. startElement and endElement use that depth and the outer
 * element names to decide which text to capture and which subtree to hand to a new child object.
 * Each child is added to its list when its element closes. startDocument empties the lists before
 * each parse.
 */
package jp.co.telrinia.smapri;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * SmaPriT16 Plus SMP00 プリセット情報を読み取る時に使用するクラスです。
 */
final class PresetFileData extends XMLFormatFileData {

	private static final long serialVersionUID = -2371273831478600905L;

	/**
	 * Holds the value from an earlier parse, or 0, when the FileVersion text is not an integer,
	 * because startDocument resets only the two lists.
	 */
	private int mFileVersion = 0;
	private int mPrinterNo = 0;
	private String mInputDeviceType = "";
	private ArrayList<PresetUserDifferenceData> mPresetUserDifferenceDatas = new ArrayList<PresetUserDifferenceData>();
	private ArrayList<PresetData> mPresetDatas = new ArrayList<PresetData>();

	private static final String ELEMENT_NAME_ROOT = "PresetTable";
	private static final String ELEMENT_NAME_FILE_VERSION = "FileVersion";
	private static final String ELEMENT_NAME_PRINTER_NUMBER = "PrinterNo";
	private static final String ELEMENT_NAME_INPUT_DEVICE_TYPE = "InputDeviceType";
	private static final String ATTRIBUTE_NAME_USER_DIFFERENCE = "Definitions";
	private static final String ATTRIBUTE_NAME_PRESET_DATA = "Records";

	public PresetFileData() {
		super();
	}

	@Override
	public void startDocument() throws SAXException {
		super.startDocument();

		// Clearing here lets the same object be parsed again without keeping the previous
		// document's entries; the scalar fields are not reset.
		mPresetUserDifferenceDatas.clear();
		mPresetDatas.clear();
	}

	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
		// The base call runs first, so the depth read below already counts this element: the root
		// gives 1 and its direct children give 2.
		super.startElement(uri, localName, qName, attributes);

		int nested_element_count = getNestedElementCount();
		String parentElementName;

		if (nested_element_count == 1) {
			if (localName.equals(ELEMENT_NAME_ROOT)) {
				loadRootAttributes(attributes);
			}

		} else if (nested_element_count == 2) {
			parentElementName = getElementLocalName(0);
			if (parentElementName.equals(ELEMENT_NAME_ROOT)) {
				if (localName.equals(ELEMENT_NAME_FILE_VERSION)) {
					startElementValue();

				} else if (localName.equals(ELEMENT_NAME_PRINTER_NUMBER)) {
					startElementValue();

				} else if (localName.equals(ELEMENT_NAME_INPUT_DEVICE_TYPE)) {
					startElementValue();
				}
			}

		} else if (nested_element_count == 3) {
			// Depth 3 means root, then a list element such as Definitions or Records, then one
			// entry; index 1 holds the name of that list element.
			parentElementName = getElementLocalName(0);
			String attributeName = getElementLocalName(1);
			if (parentElementName.equals(ELEMENT_NAME_ROOT)) {
				if (attributeName.equals(ATTRIBUTE_NAME_USER_DIFFERENCE)) {
					if (localName.equals(PresetUserDifferenceData.ELEMENT_USER_DEFINITION_ROOT)) {
						PresetUserDifferenceData presetUserDifferenceData = new PresetUserDifferenceData();
						// The new child object is paired with this element, and endElement at the
						// same depth gets it back through endChildElement and stores it.
						startChildElement(uri, localName, qName, attributes, presetUserDifferenceData);
					}

				} else if (attributeName.equals(ATTRIBUTE_NAME_PRESET_DATA)) {
					if (localName.equals("Record")) {
						PresetData presetData = new PresetData();
						startChildElement(uri, localName, qName, attributes, presetData);
					}
				}
			}
		}
	}

	@Override
	public void endElement(String uri, String localName, String qName) throws SAXException {
		int nested_element_count;
		String parentElementName;

		// Read before super.endElement, so the closing element is still counted and the depths
		// match those used in startElement.
		nested_element_count = getNestedElementCount();

		if (nested_element_count == 2) {
			parentElementName = getElementLocalName(0);
			if (parentElementName.equals(ELEMENT_NAME_ROOT)) {
				if (localName.equals(ELEMENT_NAME_FILE_VERSION)) {
					String value = endElementValue();
					try {
						// For example, text 3 gives 3, while text abc throws and leaves
						// mFileVersion unchanged.
						mFileVersion = Integer.parseInt(value);
					} catch (NumberFormatException e) {
						// 数値でない場合は現在の値を保持する
					}

				} else if (localName.equals(ELEMENT_NAME_PRINTER_NUMBER)) {
					String value = endElementValue();
					try {
						mPrinterNo = Integer.parseInt(value);
					} catch (NumberFormatException e) {
						// 数値でない場合は現在の値を保持する
					}

				} else if (localName.equals(ELEMENT_NAME_INPUT_DEVICE_TYPE)) {
					mInputDeviceType = endElementValue();
				}
			}

		} else if (nested_element_count == 3) {
			parentElementName = getElementLocalName(0);
			String attributeName = getElementLocalName(1);

			if (parentElementName.equals(ELEMENT_NAME_ROOT)) {
				if (attributeName.equals(ATTRIBUTE_NAME_USER_DIFFERENCE)) {
					if (localName.equals(PresetUserDifferenceData.ELEMENT_USER_DEFINITION_ROOT)) {
						PresetUserDifferenceData presetUserDifferenceData = (PresetUserDifferenceData)endChildElement(uri, localName, qName);
						mPresetUserDifferenceDatas.add(presetUserDifferenceData);
					}

				} else if (attributeName.equals(ATTRIBUTE_NAME_PRESET_DATA)) {
					if (localName.equals("Record")) {
						PresetData presetData = (PresetData)endChildElement(uri, localName, qName);
						mPresetDatas.add(presetData);
					}
				}
			}
		}

		super.endElement(uri, localName, qName);
	}

	/**
	 * Returns the field's own list rather than a copy, so changes made by the caller alter this
	 * object's contents.
	 */
	public List<PresetData> getPresetData() {
		return mPresetDatas;
	}

	/**
	 * Appends to the list rather than replacing it.
	 */
	public void setPresetData(PresetData presetData) {
		mPresetDatas.add(presetData);
	}

	public List<PresetUserDifferenceData> getPresetUserDifferenceData() {
		return mPresetUserDifferenceDatas;
	}
}
