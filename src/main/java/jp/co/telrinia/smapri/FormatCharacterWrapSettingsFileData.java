/*
 * Holds character-wrap layout settings read from an XML document through SAX callbacks. When the
 * parser reports the outermost element and it is named characterWrapSettings, its attributes are
 * scanned once and each recognized one is stored in a field. The getters then expose those values.
 * A missing attribute, or an integer that fails to parse, leaves that field at its default of 0,
 * false or the empty string.
 */
package jp.co.telrinia.smapri;

import java.io.Serializable;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

final class FormatCharacterWrapSettingsFileData extends FileData implements
	Serializable {

    private static final long serialVersionUID = 4095072914467925666L;

    /**
     * This is the only element whose attributes are loaded. It is compared with the SAX local
     * name, so a namespace prefix on the element does not affect the match.
     */
    public static final String ELEMENT_NAME_ROOT = "characterWrapSettings";

    private static final String ATTRIBUTE_NAME_FIELD_HEIGHT = "fieldHeight";

    private static final String ATTRIBUTE_NAME_FIELD_WIDTH = "fieldWidth";

    private static final String ATTRIBUTE_NAME_CHARACTER_HEIGHT = "characterHeight";

    private static final String ATTRIBUTE_NAME_CHARACTER_WIDTH = "characterWidth";

    private static final String ATTRIBUTE_NAME_HORIZONTAL_DISPLACEMENT = "horizontalDisplacement";

    private static final String ATTRIBUTE_NAME_VERTICAL_DISPLACEMENT = "verticalDisplacement";

    private static final String ATTRIBUTE_NAME_VERTICAL = "vertical";

    private static final String ATTRIBUTE_NAME_CHARACTER_PITCH = "characterPitch";

    private static final String ATTRIBUTE_NAME_LINE_FEED_PITCH = "lineFeedPitch";

    private static final String ATTRIBUTE_NAME_LINE_FEED_STRING = "lineFeedString";

    /**
     * Each numeric field stays 0 unless its attribute is present and parses as an int.
     */
    private int mFieldHeight = 0;

    private int mFieldWidth = 0;

    private int mCharacterHeight = 0;

    private int mCharacterWidth = 0;

    private int mHorizontalDisplacement = 0;

    private int mVerticalDisplacement = 0;

    private boolean mVertical = false;

    private int mCharacterPitch = 0;

    private int mLineFeedPitch = 0;

    /**
     * Starts as the empty string rather than null.
     */
    private String mLineFeedString = "";

    public FormatCharacterWrapSettingsFileData() {
    }

    @Override
    public void startElement(String uri, String localName, String qName,
	    Attributes attributes) throws SAXException {
	super.startElement(uri, localName, qName, attributes);
	// A depth of 1 means the document element, so a characterWrapSettings element nested deeper is
	// ignored.
	if (getNestedElementCount() == 1) {
	    // With a parser that is not namespace-aware, localName can be empty, and then the root
	    // would not match.
	    if (localName.equals(ELEMENT_NAME_ROOT)) {
		loadRootAttributes(attributes);
	    }
	}
    }

    public int getFieldHeight() {
	return mFieldHeight;
    }

    public int getFieldWidth() {
	return mFieldWidth;
    }

    public int getCharacterHeight() {
	return mCharacterHeight;
    }

    public int getCharacterWidth() {
	return mCharacterWidth;
    }

    public int getHorizontalDisplacement() {
	return mHorizontalDisplacement;
    }

    public int getVerticalDisplacement() {
	return mVerticalDisplacement;
    }

    public boolean getVertical() {
	return mVertical;
    }

    public int getCharacterPitch() {
	return mCharacterPitch;
    }

    public int getLineFeedPitch() {
	return mLineFeedPitch;
    }

    public String getLineFeedString() {
	return mLineFeedString;
    }

    @Override
    protected void loadRootAttributes(Attributes attributes) {
	super.loadRootAttributes(attributes);
	// Attribute names that are not recognized fall through every branch and are skipped.
	int length = attributes.getLength();
	for (int i = 0; i < length; i++) {
	    String elementName = attributes.getLocalName(i);
	    String attValue = attributes.getValue(i);
	    if (elementName.equals(ATTRIBUTE_NAME_FIELD_HEIGHT)) {
		// A bad value is silently ignored. For example, fieldHeight="12px" or "3000000000" (beyond
		// the int range) throws, and the field keeps its prior value; "-5" and "+5" parse
		// normally.
		try {
		    mFieldHeight = Integer.parseInt(attValue);
		} catch (NumberFormatException e) {
		}
	    } else if (elementName.equals(ATTRIBUTE_NAME_FIELD_WIDTH)) {
		try {
		    mFieldWidth = Integer.parseInt(attValue);
		} catch (NumberFormatException e) {
		}
	    } else if (elementName.equals(ATTRIBUTE_NAME_CHARACTER_HEIGHT)) {
		try {
		    mCharacterHeight = Integer.parseInt(attValue);
		} catch (NumberFormatException e) {
		}
	    } else if (elementName.equals(ATTRIBUTE_NAME_CHARACTER_WIDTH)) {
		try {
		    mCharacterWidth = Integer.parseInt(attValue);
		} catch (NumberFormatException e) {
		}
	    } else if (elementName
		    .equals(ATTRIBUTE_NAME_HORIZONTAL_DISPLACEMENT)) {
		try {
		    mHorizontalDisplacement = Integer.parseInt(attValue);
		} catch (NumberFormatException e) {
		}
	    } else if (elementName.equals(ATTRIBUTE_NAME_VERTICAL_DISPLACEMENT)) {
		try {
		    mVerticalDisplacement = Integer.parseInt(attValue);
		} catch (NumberFormatException e) {
		}
	    } else if (elementName.equals(ATTRIBUTE_NAME_VERTICAL)) {
		// Conversion is delegated to the inherited toBoolean.
		mVertical = toBoolean(attValue);
	    } else if (elementName.equals(ATTRIBUTE_NAME_CHARACTER_PITCH)) {
		try {
		    mCharacterPitch = Integer.parseInt(attValue);
		} catch (NumberFormatException e) {
		}
	    } else if (elementName.equals(ATTRIBUTE_NAME_LINE_FEED_PITCH)) {
		try {
		    mLineFeedPitch = Integer.parseInt(attValue);
		} catch (NumberFormatException e) {
		}
	    } else if (elementName.equals(ATTRIBUTE_NAME_LINE_FEED_STRING)) {
		// Stored verbatim with no trimming or parsing; an empty attribute value yields an empty
		// string.
		mLineFeedString = attValue;
	    }
	}
    }
}
