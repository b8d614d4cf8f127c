/*
 * Reads a quantityFieldEntry element into the settings of a quantity field: the root's
 * returningScreen attribute, an integer fixed value from fixedQuantity text, and the length, name
 * and default-value text of inputQuantity. Text capture starts in startElement and ends in
 * endElement for the same level-2 element, where integer text is parsed, and invalid numbers leave
 * the earlier value. The input name starts as Strings.getQuantityNameString and the default
 * quantity as 1.
 */
package jp.co.telrinia.smapri;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * 数量フィールドについてのフォーマットファイル情報を読み込むためのクラスです。
 */
final class FormatQuantityFieldEntryFileData extends FormatFieldEntryFileData {
	/**
	 * シリアルバージョンUID
	 */
	private static final long serialVersionUID = 820197621524389566L;
	
	/**
	 * ルートエレメントの要素名
	 */
	public static final String ELEMENT_NAME_ROOT = "quantityFieldEntry"; //$NON-NLS-1$
	private static final String ELEMENT_NAME_FIXED_QUANTITY = "fixedQuantity"; //$NON-NLS-1$
	private static final String ELEMENT_NAME_INPUT_QUANTITY = "inputQuantity"; //$NON-NLS-1$
	
	private static final String ATTRIBUTE_NAME_RETURNING_SCREEN = "returningScreen"; //$NON-NLS-1$
	private static final String ATTRIBUTE_NAME_INPUT_LENGTH = "length"; //$NON-NLS-1$
	private static final String ATTRIBUTE_NAME_INPUT_NAME = "name"; //$NON-NLS-1$
	private String mReturningScreen;
	/**
	 * Parsed from fixedQuantity text; stays 0 when the element is absent or its text is not an
	 * integer.
	 */
	private int mFixedValue;
	private int mInputLength;
	private String mInputName;
	/**
	 * Stored as an int: inputQuantity text "12" gives 12, while "1.5" fails parsing and leaves the
	 * default of 1.
	 */
	private int mInputDefaultValue;

	/**
	 * 数量フィールドについてのフォーマットファイル情報を生成します。
	 */
	public FormatQuantityFieldEntryFileData() {
		super();
		mReturningScreen = ""; //$NON-NLS-1$
		mFixedValue = 0;
		mInputLength = 0;
		mInputName = Strings.getQuantityNameString();
		mInputDefaultValue = 1;
	}

	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes)
			throws SAXException {
		super.startElement(uri, localName, qName, attributes);
		int elementCount = this.getNestedElementCount();
        if (elementCount == 1) {
        	if (localName.equals(ELEMENT_NAME_ROOT)) {
				this.loadRootAttributes(attributes);
        	}
        }
        else if (elementCount == 2){
        	// Only children directly under the expected root are handled; other level-2 elements
        	// get only the base-class handling.
        	if (this.getElementLocalName(0).equals(ELEMENT_NAME_ROOT)) {
        		if (localName.equals(ELEMENT_NAME_FIXED_QUANTITY)) {
					this.startElementValue();	        			
        		}
        		else if (localName.equals(ELEMENT_NAME_INPUT_QUANTITY)) {
        			// Attributes are read before text capture starts, and the captured text is
        			// parsed when the element closes in endElement.
        			this.loadInputQuantityAttributes(attributes);
        			this.startElementValue();
        		}
        	}
        }
	}
	
	@Override
	public void endElement(String uri, String localName, String qName)
			throws SAXException {
        // Checked before super.endElement, matching the check startElement makes after
        // super.startElement, so endElementValue closes the capture begun for this element.
        if ((this.getNestedElementCount() == 2) && (this.getElementLocalName(0).equals(ELEMENT_NAME_ROOT))) {
        	if (localName.equals(ELEMENT_NAME_FIXED_QUANTITY)) {
        		try {
	        		String fixedQuantity = this.endElementValue();
	        		// A null result leaves the field unchanged instead of reaching
	        		// Integer.parseInt, which throws NumberFormatException on null.
	        		if (fixedQuantity != null) {
	        			mFixedValue = Integer.parseInt(fixedQuantity);
	        		}
        		} catch (NumberFormatException nfe) {
        		}
			}
        	else if (localName.equals(ELEMENT_NAME_INPUT_QUANTITY)) {
        		try {
	        		String inputDefaultQuantity = this.endElementValue();
	        		if (inputDefaultQuantity != null) {
	        			mInputDefaultValue = Integer.parseInt(inputDefaultQuantity);
	        		}
        		} catch (NumberFormatException nfe) {
        		}
			}
        }
		super.endElement(uri, localName, qName);
	}

	/**
	 * ReturningScreenを返します。
	 * @return ReturningScreen
	 */
	public String getReturningScreen() {
		return mReturningScreen;
	}
	
	/**
	 * FixedValueを返します。
	 * @return FixedValue
	 */
	public int getFixedValue() {
		return mFixedValue;
	}

	/**
	 * InputLengthを返します。
	 * @return InputLength
	 */
	public int getInputLength() {
		return mInputLength;
	}

	/**
	 * InputNameを返します。
	 * @return InputName
	 */
	public String getInputName() {
		return mInputName;
	}
	
	/**
	 * InputDefaultValueを返します。
	 * @return InputDefaultValue
	 */
	public int getInputDefaultValue() {
		return mInputDefaultValue;
	}
	
	/**
	 * 属性を読み込みます。
	 * @param attributes 属性群
	 */
	protected void loadRootAttributes(Attributes attributes) {
		super.loadRootAttributes(attributes);
	    // The constructor's quantity name and default of 1 stay until an inputQuantity element
	    // gives its own.
	    String attLname, attValue;
	    int attLength = attributes.getLength();
	    for (int i = 0; i < attLength; i++) {
	    	attLname = attributes.getLocalName(i);
	        attValue = attributes.getValue(i);
	        // Only returningScreen is read from the root; length and name come from inputQuantity
	        // instead.
	        if (attLname.equals(ATTRIBUTE_NAME_RETURNING_SCREEN)) {
	            mReturningScreen = attValue;
	        }
	    }
	}
	
	private void loadInputQuantityAttributes(Attributes attributes) {
	    String attLname, attValue;
	    int attLength = attributes.getLength();
	    for (int i = 0; i < attLength; i++) {
	    	attLname = attributes.getLocalName(i);
	    	attValue = attributes.getValue(i);
			if (attLname.equals(ATTRIBUTE_NAME_INPUT_LENGTH)) {
				try {
					// Text that is not an integer keeps 0 or the value already set; a name is
					// taken as given, even when it is empty.
					mInputLength = Integer.parseInt(attValue);
				} catch (NumberFormatException e) {
				}
			}
			else if (attLname.equals(ATTRIBUTE_NAME_INPUT_NAME)) {
				mInputName = attValue;
			}
		}
	}
}
