/*
 * Collects one table row from SAX events: a root "row" element whose direct children
 * registrationNumber, value and graphicFileName are captured as text with the base class's
 * startElementValue/endElementValue pair. startElement calls super before testing the depth, and
 * endElement tests the depth before calling super, so both handlers see a depth of 2 while a child
 * element is open. Any child that never appears leaves its field at the default.
 */
package jp.co.telrinia.smapri;

import java.io.Serializable;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/*
 * 動的テーブルの1行
 * 
 * XMLファイル
 */

final class TableRowFileData extends FileData implements Serializable {
	private static final long serialVersionUID = 4177619492460074510L;

	/*
	 * XMLタグ名
	 */
	public static final String ELEMENT_NAME_ROOT = "row";
	private static final String ELEMENT_NAME_REGISTRATION_NUMBER = "registrationNumber";
	private static final String ELEMENT_NAME_VALUE = "value";
	private static final String ELEMENT_NAME_GRAPHIC_FILE_NAME = "graphicFileName";
	
	/**
	 * Stays 0 when the element is missing or its text cannot be parsed as an int.
	 */
	private int mRegistrationNumber = 0;
	private String mValue = "";
	private String mGraphicFileName = "";

	public TableRowFileData() {
	}
	
	@Override
	public void startElement(String uri, String localName, String qname,
			Attributes attributes) throws SAXException {
		super.startElement(uri, localName, qname, attributes);
		int nestedElementCount = getNestedElementCount();
		// Depth 1 is the root element itself; depth 2 is a direct child, handled only when the
		// root is "row".
		if(nestedElementCount == 1) {
			if(localName.equals(ELEMENT_NAME_ROOT)) {
				loadRootAttributes(attributes);
			}
		} else if(nestedElementCount == 2){
			if(getElementLocalName(0).equals(ELEMENT_NAME_ROOT)) {
				if(localName.equals(ELEMENT_NAME_REGISTRATION_NUMBER)) {
					startElementValue();
				} else if(localName.equals(ELEMENT_NAME_VALUE)) {
					startElementValue();
				} else if(localName.equals(ELEMENT_NAME_GRAPHIC_FILE_NAME)) {
					startElementValue();
				}
			}
		}
	}
	
	@Override
	public void endElement(String uri, String localName, String qname)
			 throws SAXException {
		if(getNestedElementCount() == 2) {
			if(getElementLocalName(0).equals(ELEMENT_NAME_ROOT)) {
				if(localName.equals(ELEMENT_NAME_REGISTRATION_NUMBER)) {
					String value = endElementValue();
					try {
						// Text such as "abc" is ignored, leaving whatever number was held before.
						mRegistrationNumber = Integer.parseInt(value);
					} catch(NumberFormatException ignore) {
						;
					}
				} else if(localName.equals(ELEMENT_NAME_VALUE)) {
					mValue = endElementValue();
				} else if(localName.equals(ELEMENT_NAME_GRAPHIC_FILE_NAME)) {
					mGraphicFileName = endElementValue();
				}
			}
		}
		// Called last so that getNestedElementCount still counts this child while it is matched
		// above.
		super.endElement(uri, localName, qname);
	}
	
	public int getRegistrationNumber() {
		return mRegistrationNumber;
	}
	
	public String getValue() {
		return mValue;
	}
	
	public String getGraphicFileName() {
		return mGraphicFileName;
	}
}
