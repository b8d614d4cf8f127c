/*
 * Reads one format index entry from XML through SAX callbacks. When the format element is met at a
 * nesting count of 1, its attributes set the id number, name, search name, search barcode and
 * group, and the text gathered up to the closing tag becomes the file path name. Other elements go
 * only to FileData, whose counter and text capture these overrides depend on.
 */
package jp.co.telrinia.smapri;

import java.io.Serializable;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

final class IndexFormatFileData extends FileData implements Serializable {

	private static final long serialVersionUID = -4908687031079313792L;

	public static final String ELEMENT_NAME_ROOT = "format";

	private static final String ATTRIBUTE_NAME_ID_NUMBER = "idNumber";
	private static final String ATTRIBUTE_NAME_NAME = "name";
	private static final String ATTRIBUTE_NAME_SEARCH_NAME = "searchName";
	private static final String ATTRIBUTE_NAME_SEARCH_BARCODE = "searchBarcode";
	private static final String ATTRIBUTE_NAME_GROUP = "group";

	private int mIdNumber = 0;
	/**
	 * Every string field starts as "", so a missing attribute reads back as an empty string rather
	 * than null.
	 */
	private String mName = "";
	private String mSearchName = "";
	private String mSearchBarcode = "";
	private String mGroup = "";
	private String mFilePathName = "";

	public IndexFormatFileData() {
	}

	@Override
	public void startElement(String uri, String localName, String qName,
			Attributes attributes) throws SAXException {
		super.startElement(uri, localName, qName, attributes);

		// Checked after the base call, while endElement checks before its base call; this pairing
		// lets both tests match the same count of 1.
		if ((getNestedElementCount() == 1) && (localName.equals(ELEMENT_NAME_ROOT))) {
			loadRootAttributes(attributes);

			startElementValue();
		}

	}

	@Override
	public void endElement(String uri, String localName, String qName)
			throws SAXException {
		if ((getNestedElementCount() == 1) && (localName.equals(ELEMENT_NAME_ROOT))) {
			// Text gathered since startElementValue becomes the path.
			mFilePathName = endElementValue();
		}

		super.endElement(uri, localName, qName);
	}

	public int getIdNumber() {
		return mIdNumber;
	}

	public String getName() {
		return mName;
	}

	public String getSearchName() {
		return mSearchName;
	}

	public String getSearchBarcode() {
		return mSearchBarcode;
	}

	public String getGroup() {
		return mGroup;
	}

	public String getFilePathName() {
		return mFilePathName;
	}

	@Override
	protected void loadRootAttributes(Attributes attributes) {
		super.loadRootAttributes(attributes);

		final int attributeLength = attributes.getLength();
		for (int n = 0; n < attributeLength; n++) {
			String attributeLocalName = attributes.getLocalName(n);
			String attributeValue = attributes.getValue(n);

			if (attributeLocalName.equals(ATTRIBUTE_NAME_ID_NUMBER)) {
				try {
					// An invalid number such as "12a" is ignored and mIdNumber keeps 0 or its
					// earlier value; attributes with other names are skipped.
					mIdNumber = Integer.parseInt(attributeValue);
				} catch (NumberFormatException e) {
					//とりあえずは何もしない
				}
			} else if (attributeLocalName.equals(ATTRIBUTE_NAME_NAME)) {
				mName = attributeValue;
			} else if (attributeLocalName.equals(ATTRIBUTE_NAME_SEARCH_NAME)) {
				mSearchName = attributeValue;
			} else if (attributeLocalName.equals(ATTRIBUTE_NAME_SEARCH_BARCODE)) {
				mSearchBarcode = attributeValue;
			} else if (attributeLocalName.equals(ATTRIBUTE_NAME_GROUP)) {
				mGroup = attributeValue;
			}
		}
	}

}
