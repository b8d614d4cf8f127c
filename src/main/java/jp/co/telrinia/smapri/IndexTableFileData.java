/*
 * Reads one table index entry through SAX callbacks: at a nesting count of 1 the table element's
 * idNumber and name attributes are loaded, and its text, collected up to the closing tag, is kept
 * as the file path name. FileData handles everything else, including the counter these checks
 * read.
 */
package jp.co.telrinia.smapri;

import java.io.Serializable;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

final class IndexTableFileData extends FileData implements Serializable {

	private static final long serialVersionUID = -6850097727675205104L;

	public static final String ELEMENT_NAME_ROOT = "table";

	private static final String ATTRIBUTE_NAME_ID_NUMBER = "idNumber";
	private static final String ATTRIBUTE_NAME_NAME = "name";

	private int mIdNumber = 0;
	private String mName = "";
	private String mFilePathName = "";

	public IndexTableFileData() {
	}

	@Override
	public void startElement(String uri, String localName, String qName,
			Attributes attributes) throws SAXException {
		super.startElement(uri, localName, qName, attributes);

		// Runs after the base call, whereas endElement checks before calling its base, so the
		// opening and closing tests see the same count of 1.
		if ((getNestedElementCount() == 1) && (localName.equals(ELEMENT_NAME_ROOT))) {
			loadRootAttributes(attributes);

			startElementValue();
		}

	}

	@Override
	public void endElement(String uri, String localName, String qName)
			throws SAXException {
		if ((getNestedElementCount() == 1) && (localName.equals(ELEMENT_NAME_ROOT))) {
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
					// Non-numeric text such as "x" is ignored, leaving mIdNumber at 0 or its
					// earlier value.
					mIdNumber = Integer.parseInt(attributeValue);
				} catch (NumberFormatException e) {
					//とりあえずは何もしない
				}
			} else if (attributeLocalName.equals(ATTRIBUTE_NAME_NAME)) {
				mName = attributeValue;
			}
		}
	}

}
