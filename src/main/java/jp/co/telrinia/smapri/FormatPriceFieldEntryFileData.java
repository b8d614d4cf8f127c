/*
 * Reads a priceFieldEntry element into the formatting, input and calculation settings of a price
 * field. Root attributes set the currency symbol, separators and decimal places on top of what the
 * parent class reads; at level 2, fixedPrice text becomes the fixed value, inputPrice gives both
 * attributes and default-value text, and priceCalculation gives only attributes. Text capture is
 * bracketed by startElementValue in startElement and endElementValue in endElement for the same
 * element, and each setting keeps its constructor default when its attribute or element is absent.
 */
package jp.co.telrinia.smapri;

import java.math.BigDecimal;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * 価格フィールドについてのフォーマットファイル情報を読み込むためのクラスです。
 */
final class FormatPriceFieldEntryFileData extends FormatFieldEntryFileData {
	/**
	 * シリアルバージョンUID
	 */
	private static final long serialVersionUID = -8779423787801283342L;

	/**
	 * ルートエレメントの要素名
	 */
	public static final String ELEMENT_NAME_ROOT = "priceFieldEntry"; //$NON-NLS-1$
	private static final String ELEMENT_NAME_FIXED_PRICE = "fixedPrice"; //$NON-NLS-1$
	private static final String ELEMENT_NAME_INPUT_PRICE = "inputPrice"; //$NON-NLS-1$
	private static final String ELEMENT_NAME_PRICE_CALCULATION = "priceCalculation"; //$NON-NLS-1$
	
	private static final String ATTRIBUTE_NAME_CURRENCY_SYMBOL = "currencySymbol";
	private static final String ATTRIBUTE_NAME_CURRENCY_SYMBOL_POSITION = "currencySymbolPosition";
	private static final String ATTRIBUTE_NAME_GROUP_SEPARATOR = "groupSeparator";
	private static final String ATTRIBUTE_NAME_DIGIT_GROUPING_SEPARATOR_ADDITION = "digitGroupingSeparatorAddition";
	private static final String ATTRIBUTE_NAME_DECIMAL_SEPARATOR = "decimalSeparator";
	private static final String ATTRIBUTE_NAME_DECIMAL_PLACES = "decimalPlaces";
	/**
	 * These four names are matched only inside loadInputPriceAttributes, so a minValue on the root
	 * element is not read into mInputMinValue by this class.
	 */
	private static final String ATTRIBUTE_NAME_INPUT_LENGTH = "length";
	private static final String ATTRIBUTE_NAME_INPUT_MIN_VALUE = "minValue";
	private static final String ATTRIBUTE_NAME_INPUT_MAX_VALUE = "maxValue";
	private static final String ATTRIBUTE_NAME_INPUT_NAME = "name";
	private static final String ATTRIBUTE_NAME_CALCULATION = "calculation";
	private static final String ATTRIBUTE_NAME_ROUNDING_METHOD = "roundingMethod";
	private static final String ATTRIBUTE_NAME_ROUNDING_PLACE = "roundingPlace";
	private static final String ATTRIBUTE_NAME_CALCULATION_RESULT_FIELD_1_ID_NUMBER = "calculationResultField1IdNumber";
	private static final String ATTRIBUTE_NAME_CALCULATION_RESULT_FIELD_2_ID_NUMBER = "calculationResultField2IdNumber";
	private String mCurrencySymbol;
	private String mCurrencySymbolPosition;
	private String mGroupSeparator;
	private boolean mDigitGroupingSeparatorAddition;
	private String mDecimalSeparator;
	private int mDecimalPlaces;
	private String mFixedValue;
	private int mInputLength;
	/**
	 * Null when no bound was given or when the given text was not a valid decimal.
	 */
	private BigDecimal mInputMinValue;
	private BigDecimal mInputMaxValue;
	private String mInputName;
	/**
	 * Raw, unparsed text of the inputPrice element.
	 */
	private String mInputDefaultValue;
	private String mCalculation;
	private String mRoundingMethod;
	private String mRoundingPlace;
	/**
	 * Both IDs stay 0 when their attribute is absent or is not an integer.
	 */
	private int mCalculationResultField1IdNumber;
	private int mCalculationResultField2IdNumber;
	
	/**
	 * 価格フィールドについてのフォーマットファイル情報を生成します。
	 */
	public FormatPriceFieldEntryFileData() {
		super();
		// Defaults used when the root omits an attribute: the yen sign, comma grouping, a period
		// as decimal point, zero decimal places and digit grouping addition off.
		mCurrencySymbol = "¥"; //$NON-NLS-1$
		mCurrencySymbolPosition = ""; //$NON-NLS-1$
		mGroupSeparator = ","; //$NON-NLS-1$
		mDigitGroupingSeparatorAddition = false;
		mDecimalSeparator = "."; //$NON-NLS-1$
		mDecimalPlaces = 0;
		mFixedValue = ""; //$NON-NLS-1$
		mInputLength = 0;
		mInputMinValue = null;
		mInputMaxValue = null;
		mInputName = ""; //$NON-NLS-1$
		mInputDefaultValue = ""; //$NON-NLS-1$
		mCalculation = ""; //$NON-NLS-1$
		mRoundingMethod = ""; //$NON-NLS-1$
		mRoundingPlace = ""; //$NON-NLS-1$
		mCalculationResultField1IdNumber = 0;
		mCalculationResultField2IdNumber = 0;
	}

	/* (非 Javadoc)
	 * @see jp.co.telrinia.smapri.FileData#startElement(java.lang.String, java.lang.String, java.lang.String, org.xml.sax.Attributes)
	 */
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
        	// Level-2 children are handled only inside the expected root; anywhere else they are
        	// ignored.
        	if (this.getElementLocalName(0).equals(ELEMENT_NAME_ROOT)) {
        		if (localName.equals(ELEMENT_NAME_FIXED_PRICE)) {
        			this.startElementValue();
        		}
        		else if (localName.equals(ELEMENT_NAME_INPUT_PRICE)) {
        			// Attributes are read before text capture starts; the captured text is taken
        			// in endElement when the same element closes.
        			this.loadInputPriceAttributes(attributes);
        			this.startElementValue();
        		}
        		else if (localName.equals(ELEMENT_NAME_PRICE_CALCULATION)) {
        			// Text capture is not started here, so no text inside priceCalculation is
        			// stored.
        			this.loadPriceCalculationAttributes(attributes);	
        		}
        	}
        }
	}

	/* (非 Javadoc)
	 * @see jp.co.telrinia.smapri.FileData#endElement(java.lang.String, java.lang.String, java.lang.String)
	 */
	@Override
	public void endElement(String uri, String localName, String qName)
			throws SAXException {
		// Tested before super.endElement, with the same level and root check that startElement
		// applies after super.startElement, so each endElementValue pairs with the
		// startElementValue of the same element.
		if ((this.getNestedElementCount() == 2) && (this.getElementLocalName(0).equals(ELEMENT_NAME_ROOT))) {
        	if (localName.equals(ELEMENT_NAME_FIXED_PRICE)) {
	    		mFixedValue = this.endElementValue();
        	}
        	else if (localName.equals(ELEMENT_NAME_INPUT_PRICE)) {
        		mInputDefaultValue = this.endElementValue();
        	}
        }
		super.endElement(uri, localName, qName);
	}

	/**
	 * CurrencySymbolを返します。
	 * @return CurrencySymbol
	 */
	public String getCurrencySymbol() {
		return mCurrencySymbol;
	}
	
	/**
	 * CurrencySymbolPositionを返します。
	 * @return CurrencySymbolPosition
	 */
	public String getCurrencySymbolPosition() {
		return mCurrencySymbolPosition;
	}

	/**
	 * GroupSeparatorを返します。
	 * @return GroupSeparator
	 */
	public String getGroupSeparator() {
		return mGroupSeparator;
	}

	/**
	 * DigitGroupingSeparatorAdditionを返します。
	 * @return DigitGroupingSeparatorAddition
	 */
	public boolean getDigitGroupingSeparatorAddition() {
		return mDigitGroupingSeparatorAddition;
	}
	
	/**
	 * DecimalSeparatorを返します。
	 * @return DecimalSeparator
	 */
	public String getDecimalSeparator() {
		return mDecimalSeparator;
	}

	/**
	 * DecimalPlacesを返します。
	 * @return DecimalPlaces
	 */
	public int getDecimalPlaces() {
		return mDecimalPlaces;
	}

	/**
	 * FixedValueを返します。
	 * @return FixedValue
	 */
	public String getFixedValue() {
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
	 * InputMinValueを返します。
	 * @return InputMinValue
	 */
	public BigDecimal getInputMinValue() {
		return mInputMinValue;
	}
	
	/**
	 * InputMaxValueを返します。
	 * @return InputMaxValue
	 */
	public BigDecimal getInputMaxValue() {
		return mInputMaxValue;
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
	public String getInputDefaultValue() {
		return mInputDefaultValue;
	}
	
	/**
	 * Calculationを返します。
	 * @return Calculation
	 */
	public String getCalculation() {
		return mCalculation;
	}
	
	/**
	 * RoundingMethodを返します。
	 * @return RoundingMethod
	 */
	public String getRoundingMethod() {
		return mRoundingMethod;
	}
	
	/**
	 * RoundingPlaceを返します。
	 * @return RoundingPlace
	 */
	public String getRoundingPlace() {
		return mRoundingPlace;
	}
	
	/**
	 * CalculationResultField1IdNumberを返します。
	 * @return CalculationResultField1IdNumber
	 */
	public int getCalculationResultField1IdNumber() {
		return mCalculationResultField1IdNumber;
	}
	
	/**
	 * CalculationResultField2IdNumberを返します。
	 * @return CalculationResultField2IdNumber
	 */
	public int getCalculationResultField2IdNumber() {
		return mCalculationResultField2IdNumber;
	}
	
	/* (非 Javadoc)
	 * @see jp.co.telrinia.smapri.FormatFieldEntryFileData#loadRootAttributes(org.xml.sax.Attributes)
	 */
	@Override
	protected void loadRootAttributes(Attributes attributes) {
		// Parent attributes are loaded first, then this loop adds the price-specific ones; names
		// it does not recognise fall through every branch untouched.
		super.loadRootAttributes(attributes);
		String attLname, attValue;

		int attLength = attributes.getLength();
		for (int i = 0; i < attLength; i++) {
			attLname = attributes.getLocalName(i); 
			attValue = attributes.getValue(i);
			if (attLname.equals(ATTRIBUTE_NAME_CURRENCY_SYMBOL)) {
				mCurrencySymbol = attValue;
			}
			else if (attLname.equals(ATTRIBUTE_NAME_CURRENCY_SYMBOL_POSITION)) {
				mCurrencySymbolPosition = attValue;
			}
			else if (attLname.equals(ATTRIBUTE_NAME_GROUP_SEPARATOR)) {
				mGroupSeparator = attValue;
			}
			else if (attLname.equals(ATTRIBUTE_NAME_DIGIT_GROUPING_SEPARATOR_ADDITION)) {
				// Turning the attribute text into a boolean is left to FileData.toBoolean.
				mDigitGroupingSeparatorAddition = FileData.toBoolean(attValue);
			}
			else if (attLname.equals(ATTRIBUTE_NAME_DECIMAL_SEPARATOR)) {
				mDecimalSeparator = attValue;
			}
			else if (attLname.equals(ATTRIBUTE_NAME_DECIMAL_PLACES)) {
				// Text that is not an integer, such as "2.0", leaves the previous value, which is
				// 0 by default; a negative value like "-1" parses and is stored as it is.
				try {
					mDecimalPlaces = Integer.parseInt(attValue);
				} catch (NumberFormatException e) {
				}
			}
		}
	}
	
	/**
	 * Reads the attributes of the inputPrice element into the input fields; attributes with other
	 * names are skipped.
	 */
	private void loadInputPriceAttributes(Attributes attributes) {
		String attLname, attValue;
		int attLength = attributes.getLength();
		for (int i = 0; i < attLength; i++) {
			attLname = attributes.getLocalName(i);
			attValue = attributes.getValue(i);
			if (attLname.equals(ATTRIBUTE_NAME_INPUT_LENGTH)) {
				// Same quiet fallback as decimalPlaces: invalid text keeps 0 or the value already
				// set.
				try {
					mInputLength = Integer.parseInt(attValue);
				} catch (NumberFormatException e) {
				}
			}
			else if (attLname.equals(ATTRIBUTE_NAME_INPUT_MIN_VALUE)) {
				try {
					// Parsed exactly, so "99.90" keeps a scale of two; invalid text such as
					// "1,000" sets the bound to null rather than keeping an older value.
					mInputMinValue = new BigDecimal(attValue);
				} catch (NumberFormatException e) {
					mInputMinValue = null;
				}
			}
			else if (attLname.equals(ATTRIBUTE_NAME_INPUT_MAX_VALUE)) {
				try {
					mInputMaxValue = new BigDecimal(attValue);
				} catch (NumberFormatException e) {
					mInputMaxValue = null;
				}
			}
			else if (attLname.equals(ATTRIBUTE_NAME_INPUT_NAME)) {
				mInputName = attValue;
			}
		}
	}
	
	/**
	 * Reads priceCalculation attributes; a second priceCalculation element overwrites only the
	 * attributes it repeats.
	 */
	private void loadPriceCalculationAttributes(Attributes attributes) {
		String attLname, attValue;
		int attLength = attributes.getLength();
		for (int i = 0; i < attLength; i++) {
			attLname = attributes.getLocalName(i);
			attValue = attributes.getValue(i);
			// Calculation, rounding method and rounding place are stored as raw strings, without
			// any check here.
			if (attLname.equals(ATTRIBUTE_NAME_CALCULATION)) {
				mCalculation = attValue;
			}
			else if (attLname.equals(ATTRIBUTE_NAME_ROUNDING_METHOD)) {
				mRoundingMethod = attValue;
			}
			else if (attLname.equals(ATTRIBUTE_NAME_ROUNDING_PLACE)) {
				mRoundingPlace = attValue;
			}
			else if (attLname.equals(ATTRIBUTE_NAME_CALCULATION_RESULT_FIELD_1_ID_NUMBER)) {
				// Text that is not an integer leaves the ID at 0.
				try {
					mCalculationResultField1IdNumber = Integer.parseInt(attValue);
				} catch (NumberFormatException e) {
				}
			}
			else if (attLname.equals(ATTRIBUTE_NAME_CALCULATION_RESULT_FIELD_2_ID_NUMBER)) {
				try {
					mCalculationResultField2IdNumber = Integer.parseInt(attValue);
				} catch (NumberFormatException e) {
				}
			}
		}
	}
}
