/*
 * Reads one font index entry from XML through SAX callbacks. When the font element is seen at a
 * nesting count of 1, its attributes set the id number, name, family, sub-family and selection,
 * and the text collected up to its closing tag becomes the file path name. Everything else goes to
 * FileData, whose element counter and text capture these overrides rely on.
 */
package jp.co.telrinia.smapri;

import java.io.Serializable;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class IndexFontFileData extends FileData implements Serializable {

	private static final long serialVersionUID = 5501135962390562739L;

	public static final String ELEMENT_NAME_ROOT = "font";

	private static final String ATTRIBUTE_NAME_ID_NUMBER = "idNumber";
	private static final String ATTRIBUTE_NAME_NAME = "name";
	private static final String ATTRIBUTE_NAME_FAMILY = "family";
	private static final String ATTRIBUTE_NAME_SUB_FAMILY = "subFamily";
	private static final String ATTRIBUTE_NAME_SELECTION = "selection";

	private int mIdNumber = 0;
	private String mName = "";
	/**
	 * Unlike name, these three stay null when their attribute is absent, so callers of their
	 * getters must handle null.
	 */
	private String mFamily = null;
	private String mSubFamily = null;
	private String mSelection = null;
	private String mFilePathName = "";

	@Override
	public void startElement(String uri, String localName, String qName,
			Attributes attributes) throws SAXException {
		super.startElement(uri, localName, qName, attributes);

		// The check runs after the base call here but before it in endElement, so the opening and
		// closing font tags are both tested against the same count of 1.
		if ((getNestedElementCount() == 1) && (localName.equals(ELEMENT_NAME_ROOT))) {
			loadRootAttributes(attributes);

			startElementValue();
		}

	}

	@Override
	public void endElement(String uri, String localName, String qName)
			throws SAXException {
		if ((getNestedElementCount() == 1) && (localName.equals(ELEMENT_NAME_ROOT))) {
			// The text gathered since startElementValue is kept as the path.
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

	public String getFamily() {
		return mFamily;
	}

	public String getSubFamily() {
		return mSubFamily;
	}

	public String getSelection() {
		return mSelection;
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
					// An unparsable value such as "abc" leaves mIdNumber at 0 or its earlier
					// value, and attributes with any other name fall through and are ignored.
					mIdNumber = Integer.parseInt(attributeValue);
				} catch (NumberFormatException e) {
					//とりあえずは何もしない
				}
			} else if (attributeLocalName.equals(ATTRIBUTE_NAME_NAME)) {
				mName = attributeValue;
			} else if (attributeLocalName.equals(ATTRIBUTE_NAME_FAMILY)) {
				mFamily = attributeValue;
			} else if (attributeLocalName.equals(ATTRIBUTE_NAME_SUB_FAMILY)) {
				mSubFamily = attributeValue;
			} else if (attributeLocalName.equals(ATTRIBUTE_NAME_SELECTION)) {
				mSelection = attributeValue;
			}
		}
	}

}
