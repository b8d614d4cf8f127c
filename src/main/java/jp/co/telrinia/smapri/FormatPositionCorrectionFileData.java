/*
 * Holds the substitution string and the integer minimum and maximum read from the attributes of
 * one position-correction element, whose tag name is given at construction so the same class
 * serves several element names. Values start as an empty string and zeros, and each one changes
 * only when the root element carries the matching attribute.
 */
package jp.co.telrinia.smapri;

import java.io.Serializable;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * 立ち位置補正についてのフォーマットファイル情報を読み込むためのクラスです。
 */
final class FormatPositionCorrectionFileData extends FileData implements Serializable {
	/**
	 * シリアルバージョンUID
	 */
	private static final long serialVersionUID = 2915598655714079896L;
	
	private static final String ATTRIBUTE_NAME_SUBSTITUTION_STRING = "substitutionString"; //$NON-NLS-1$
	private static final String ATTRIBUTE_NAME_MIN_VALUE = "minValue"; //$NON-NLS-1$
	private static final String ATTRIBUTE_NAME_MAX_VALUE = "maxValue"; //$NON-NLS-1$
	/**
	 * Expected local name of the root; startElement reads attributes only when an element with
	 * this name appears at nesting level 1.
	 */
	private String mRootElementName; // 要素名を外から指定できるようにした
	private String mSubstitutionString;
	private int mMinValue;
	private int mMaxValue;
	
	/**
	 * ElementNameを指定して、FormatPositionCorrectionFileDataオブジェクトを生成します。
	 * @param rootElementName ルート要素名
	 */
	public FormatPositionCorrectionFileData(String rootElementName) {
		mRootElementName = rootElementName;
		mSubstitutionString = ""; //$NON-NLS-1$
		mMinValue = 0;
		mMaxValue = 0;
	}

	/* (非 Javadoc)
	 * @see jp.co.telrinia.smapri.FileData#startElement(java.lang.String, java.lang.String, java.lang.String, org.xml.sax.Attributes)
	 */
	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes)
			throws SAXException {
		super.startElement(uri, localName, qName, attributes);
		// Because of the name check, a level-1 element with any other name leaves every value at
		// its default.
		if ((this.getNestedElementCount() == 1)
				&& (localName.equals(mRootElementName))) {
			this.loadRootAttributes(attributes);
		}		
	}

	/**
	 * SubstitutionStringを返します。
	 * @return SubstitutionString
	 */
	public String getSubstitutionString() {
		return mSubstitutionString;
	}
	
	/**
	 * MinValueを返します。
	 * @return MinValue
	 */
	public int getMinValue() {
		return mMinValue;
	}
	
	/**
	 * MaxValueを返します。
	 * @return MaxValue
	 */
	public int getMaxValue() {
		return mMaxValue;
	}

	/**
	 * 属性を読み込みます
	 * @param attributes 属性群
	 */
	protected void loadRootAttributes(Attributes attributes) {
		super.loadRootAttributes(attributes);
		String attLname, attValue;
		
		int attLength = attributes.getLength();
		for (int i = 0; i < attLength; i++) {
			attLname = attributes.getLocalName(i); 
			attValue = attributes.getValue(i);
			if (attLname.equals(ATTRIBUTE_NAME_SUBSTITUTION_STRING)) {
				mSubstitutionString = attValue;
			}
			else if (attLname.equals(ATTRIBUTE_NAME_MIN_VALUE)) {
				// Text that is not an int, such as "1.5" or "abc", is ignored, and the field keeps
				// its current value, which is 0 by default.
				try {
					mMinValue = Integer.parseInt(attValue);
				} catch (NumberFormatException e) {
				}					
			}
			else if (attLname.equals(ATTRIBUTE_NAME_MAX_VALUE)) {
				try {
					// Same quiet fallback as minValue; the code does not compare the two bounds,
					// so a maxValue below minValue is stored as given.
					mMaxValue = Integer.parseInt(attValue);
				} catch (NumberFormatException e) {
				}					
			}
		}		
	}
}
