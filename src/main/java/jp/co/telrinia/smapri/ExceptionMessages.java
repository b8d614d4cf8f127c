/*
 * Supplies the package's localized exception message texts. Each static getter loads the bundle
 * named jp.co.telrinia.smapri.ExceptionMessages through getResourceBundle and returns the entry
 * for one fixed key. No fields are held, so the getters can be called in any order. The bundle is
 * looked up again on every call, relying on ResourceBundle.getBundle's own caching and the default
 * locale. Some entries are format patterns that callers fill with String.format, such as the
 * length-check texts FieldEntry fills with the field length.
 */
package jp.co.telrinia.smapri;

import java.util.ResourceBundle;

/**
 * Exception message
 *
 */
class ExceptionMessages {

	/**
	 * Resolves the bundle by its fully qualified base name for the default locale.
	 * ResourceBundle.getBundle throws MissingResourceException when no matching properties file or
	 * class is found, and every getter below passes that failure straight to its caller.
	 */
	static ResourceBundle getResourceBundle() {
		return ResourceBundle.getBundle("jp.co.telrinia.smapri.ExceptionMessages");
	}
	
	/**
	 * From here on, each getter calls getResourceBundle anew and then getString with its own key.
	 * A key absent from the bundle throws MissingResourceException rather than returning null or
	 * an empty string, so a renamed key fails at run time, not at compile time.
	 */
	static String getArgumentIsNullString() {
		return getResourceBundle().getString("ArgumentIsNull");
	}
	
	static String getArchiveFilePathNotSpecifiedString() {
		return getResourceBundle().getString("ArchiveFilePathNotSpecified");
	}
	
	static String getStoredDirectoryOfArchiveFileNotSpecifiedString() {
		return getResourceBundle().getString("StoredDirectoryOfArchiveFileNotSpecified");
	}
	
	static String getFileNotFoundString() {
		return getResourceBundle().getString("FileNotFound");
	}
	
	static String getDirectoryNotCreatedString() {
		return getResourceBundle().getString("DirectoryNotCreated");
	}
	
	static String getFileNotCreatedString() {
		return getResourceBundle().getString("FileNotCreated");
	}
	
	static String getIncorrectlyEncodedUTF8FileNameString() {
		return getResourceBundle().getString("IncorrectlyEncodedUTF8FileName");
	}
	
	
	/**
	 * This name has no String suffix, unlike its neighbours, but it works the same way: one lookup
	 * of the FilePathNotSpecified key.
	 */
	static String getFilePathNotSpecified() {
		return getResourceBundle().getString("FilePathNotSpecified");
	}

	
	static String getXmlFileNotReadString() {
		return getResourceBundle().getString("XmlFileNotRead");
	}

	
	static String getInvalidXmlFileFormatString() {
		return getResourceBundle().getString("InvalidXmlFileFormat");
	}

	
	static String getFormatFileNotSpecifiedString() {
		return getResourceBundle().getString("FormatFileNotSpecified");
	}

	
	static String getTableFileNotSpecifiedString() {
		return getResourceBundle().getString("TableFileNotSpecified");
	}

	
	static String getFontFileNotSpecifiedString() {
		return getResourceBundle().getString("FontFileNotSpecified");
	}

	
	static String getDuplicateFormatNumberString() {
		return getResourceBundle().getString("DuplicateFormatNumber");
	}

	
	static String getDuplicateSearchBarcodeString() {
		return getResourceBundle().getString("DuplicateSearchBarcode");
	}

	
	static String getDuplicateTableNumberString() {
		return getResourceBundle().getString("DuplicateTableNumber");
	}

	
	static String getDuplicateFontNumberString() {
		return getResourceBundle().getString("DuplicateFontNumber");
	}

	
	static String getFormatNotLoadedString() {
		return getResourceBundle().getString("FormatNotLoaded");
	}

	
	static String getInputValueTooMuchString() {
		return getResourceBundle().getString("InputValueTooMuch");
	}

	
	static String getNoInputEntryString() {
		return getResourceBundle().getString("NoInputEntry");
	}

	
	static String getInputErrorAt1stItemString() {
		return getResourceBundle().getString("InputErrorAt1stItem");
	}

	
	static String getInputErrorAt2ndItemString() {
		return getResourceBundle().getString("InputErrorAt2ndItem");
	}

	
	static String getInputErrorAt3rdItemString() {
		return getResourceBundle().getString("InputErrorAt3rdItem");
	}

	
	static String getInputErrorAtNthItemString() {
		return getResourceBundle().getString("InputErrorAtNthItem");
	}

	
	static String getInputErrorAtNamedItemString() {
		return getResourceBundle().getString("InputErrorAtNamedItem");
	}

	
	/**
	 * Read by FieldEntry.checkCharacter when any char of the input is not one of the ten digits in
	 * its NUMERIC set. The text goes unformatted into a CharacterCheckException, and the first
	 * failing char stops the check.
	 */
	static String getCharacterCheckNumericString() {
		return getResourceBundle().getString("CharacterCheckNumeric");
	}

	
	static String getCharacterCheckAlphaSymbolicString() {
		return getResourceBundle().getString("CharacterCheckAlphaSymbolic");
	}

	
	/**
	 * Thrown for the KANA check type when a char is not in the fixed kana list held in
	 * FieldEntry.checkCharacter. The test runs char by char, after any yen sign has possibly been
	 * replaced by a backslash for the format's charset.
	 */
	static String getCharacterCheckKanaString() {
		return getResourceBundle().getString("CharacterCheckKana");
	}

	
	static String getCharacterCheckAlphaNumericSymbolicString() {
		return getResourceBundle().getString("CharacterCheckAlphaNumericSymbolic");
	}

	
	static String getCharacterCheckKanaNumericString() {
		return getResourceBundle().getString("CharacterCheckKanaNumeric");
	}

	
	static String getCharacterCheckKanaAlphaSymbolicString() {
		return getResourceBundle().getString("CharacterCheckKanaAlphaSymbolic");
	}

	
	/**
	 * FieldEntry.checkLength uses this as a String.format pattern with the field length as its
	 * only argument, once the encoded byte count exceeds the field length. For example, a field
	 * length of 4 and a 5-byte input give this text with 4 filled in.
	 */
	static String getLengthCheckOverflowString() {
		return getResourceBundle().getString("LengthCheckOverflow");
	}

	
	/**
	 * Also formatted with the field length, for COMPLETION fields whose byte count differs from it
	 * in either direction. A 3-byte input to a 5-byte field fails here, and so does a 6-byte one,
	 * before the later overflow test is reached.
	 */
	static String getLengthCheckCompletionString() {
		return getResourceBundle().getString("LengthCheckCompletion");
	}

	
	/**
	 * Returned unformatted for INPUT_REQUIRED fields when the input string has zero chars; this
	 * test counts chars, not encoded bytes.
	 */
	static String getLengthCheckInputRequiredString() {
		return getResourceBundle().getString("LengthCheckInputRequired");
	}

	
	/**
	 * FieldEntry.checkLength uses this single text for both NO_ZERO_INPUT failures: an empty
	 * input, and an input made only of '0' chars such as "000". An input like "010" passes this
	 * check.
	 */
	static String getLengthCheckNoZeroInputString() {
		return getResourceBundle().getString("LengthCheckNoZeroInput");
	}

	
	static String getInputCheckSpeedInvalidValueString() {
		return getResourceBundle().getString("InputCheckSpeedInvalidValue");
	}

	
	static String getInputCheckDepthInvalidValueString() {
		return getResourceBundle().getString("InputCheckDepthInvalidValue");
	}

	
	static String getInputCheckHorizontalPositionCorrectionInvalidValueString() {
		return getResourceBundle().getString("InputCheckHorizontalPositionCorrectionInvalidValue");
	}

	
	static String getInputCheckVerticalPositionCorrectionInvalidValueString() {
		return getResourceBundle().getString("InputCheckVerticalPositionCorrectionInvalidValue");
	}

	
	static String getInputCheckSheetCutInvalidValueString() {
		return getResourceBundle().getString("InputCheckSheetCutInvalidValue");
	}

	
	/**
	 * These three texts are fetched without any value. If a bundle entry holds a placeholder,
	 * filling it in is the caller's task, since these getters take no arguments.
	 */
	static String getNotNumericalValueString() {
		return getResourceBundle().getString("NotNumericalValue");
	}

	
	static String getLessThanMinimumValueString() {
		return getResourceBundle().getString("LessThanMinimumValue");
	}

	
	static String getGreaterThanMaximumValueString() {
		return getResourceBundle().getString("GreaterThanMaximumValue");
	}

	
	/**
	 * The key BarcodeInvaludCheckDigit is looked up as an exact string, so the bundle entry must
	 * carry this same spelling.
	 */
	static String getBarcodeInvaludCheckDigitString() {
		return getResourceBundle().getString("BarcodeInvaludCheckDigit");
	}

	
	static String getPriceDecimalPlaceString() {
		return getResourceBundle().getString("PriceDecimalPlace");
	}

	
	static String getFieldValueEncodingNotSupportedString() {
		return getResourceBundle().getString("FieldValueEncodingNotSupported");
	}

	
	static String getFieldValueInvalidCharacterString() {
		return getResourceBundle().getString("FieldValueInvalidCharacter");
	}

	
	static String getFieldValueUnknownFieldTypeString() {
		return getResourceBundle().getString("FieldValueUnknownFieldType");
	}

	
	static String getFieldValueNoFieldEntryString() {
		return getResourceBundle().getString("FieldValueNoFieldEntry");
	}

	
	static String getFieldValueCircularReferenceString() {
		return getResourceBundle().getString("FieldValueCircularReference");
	}

	
	static String getFieldValueCopyFieldInvalidSourceStartPositionString() {
		return getResourceBundle().getString("FieldValueCopyFieldInvalidSourceStartPosition");
	}

	
	static String getFieldValueCopyFieldInvalidDestinationStartPositionString() {
		return getResourceBundle().getString("FieldValueCopyFieldInvalidDestinationStartPosition");
	}

	
	static String getFieldValueTextInvalidEntryTypeString() {
		return getResourceBundle().getString("FieldValueTextInvalidEntryType");
	}

	
	static String getFieldValueBarcodeInvalidEntryTypeString() {
		return getResourceBundle().getString("FieldValueBarcodeInvalidEntryType");
	}

	
	static String getFieldValueBarcodeInvalidInputStartPositionString() {
		return getResourceBundle().getString("FieldValueBarcodeInvalidInputStartPosition");
	}

	
	static String getFieldValueBarcodeCheckDigitCalculationErrorString() {
		return getResourceBundle().getString("FieldValueBarcodeCheckDigitCalculationError");
	}

	
	static String getFieldValueBarcodeNoDataString() {
		return getResourceBundle().getString("FieldValueBarcodeNoData");
	}

	
	static String getFieldValuePriceInvalidEntryTypeString() {
		return getResourceBundle().getString("FieldValuePriceInvalidEntryType");
	}

	
	static String getFieldValuePriceTaxDiscountRateNotSetString() {
		return getResourceBundle().getString("FieldValuePriceTaxDiscountRateNotSet");
	}

	
	static String getFieldValuePriceUnknownCalculationTypeString() {
		return getResourceBundle().getString("FieldValuePriceUnknownCalculationType");
	}

	
	static String getFieldValueDateTimeInvalidAdditionalValueUnitString() {
		return getResourceBundle().getString("FieldValueDateTimeInvalidAdditionalValueUnit");
	}

	
	static String getFieldValueDateTimeAdditionalValueNotNumberString() {
		return getResourceBundle().getString("FieldValueDateTimeAdditionalValueNotNumber");
	}

	
	static String getFieldValueSequenceInvalidEntryTypeString() {
		return getResourceBundle().getString("FieldValueSequenceInvalidEntryType");
	}

	
	static String getFieldValueTableInvalidEntryTypeString() {
		return getResourceBundle().getString("FieldValueTableInvalidEntryType");
	}

	
	static String getFieldValueTableRegistrationNumberStartsWithZeroString() {
		return getResourceBundle().getString("FieldValueTableRegistrationNumberStartsWithZero");
	}

	
	static String getFieldValueTableNoDataString() {
		return getResourceBundle().getString("FieldValueTableNoData");
	}

	
	static String getFieldValueBinaryInvalidEntryTypeString() {
		return getResourceBundle().getString("FieldValueBinaryInvalidEntryType");
	}

	
	static String getFieldValueQuantityInvalidEntryTypeString() {
		return getResourceBundle().getString("FieldValueQuantityInvalidEntryType");
	}

	
	static String getFieldValueQuantityNotSetString() {
		return getResourceBundle().getString("FieldValueQuantityNotSet");
	}

	
	static String getFieldValueNotSetString() {
		return getResourceBundle().getString("FieldValueNotSet");
	}

	
	static String getFieldValueSequenceFieldNotFoundString() {
		return getResourceBundle().getString("FieldValueSequenceFieldNotFound");
	}

	
	static String getFieldValueSequenceInvalidNumberOfCopiesString() {
		return getResourceBundle().getString("FieldValueSequenceInvalidNumberOfCopies");
	}

	
	static String getFieldValueSequenceInvalidMinimumMaximumValueString() {
		return getResourceBundle().getString("FieldValueSequenceInvalidMinimumMaximumValue");
	}

	
	static String getFieldValueSequenceInvalidStartPositionString() {
		return getResourceBundle().getString("FieldValueSequenceInvalidStartPosition");
	}

	
	static String getFieldValueSequenceInvalidLengthString() {
		return getResourceBundle().getString("FieldValueSequenceInvalidLength");
	}

	static String getFieldValueGraphicFileNotReadString() {
		return getResourceBundle().getString("FieldValueGraphicFileNotRead");
	}

	static String getFieldValueGraphicFileNotFoundString() {
		return getResourceBundle().getString("FieldValueGraphicFileNotFound");
	}

	static String getFieldValueGraphicInvalidBitmapDataString() {
		return getResourceBundle().getString("FieldValueGraphicInvalidBitmapData");
	}

	static String getFieldValueGraphicInvalidBitmapFileString() {
		return getResourceBundle().getString("FieldValueGraphicInvalidBitmapFile");
	}
	
	static String getFieldValueGraphicSizeTooLargeString() {
		return getResourceBundle().getString("FieldValueGraphicSizeTooLarge");
	}
	
	static String getFieldValueGraphicFailedToSaveBitmapDataString() {
		return getResourceBundle().getString("FieldValueGraphicFailedToSaveBitmapData");
	}
	
	static String getFieldValueGraphicFailedToSaveCommandDataString() {
		return getResourceBundle().getString("FieldValueGraphicFailedToSaveCommandData");
	}
	
	static String getFieldValueFontNotFoundString() {
		return getResourceBundle().getString("FieldValueFontNotFound");
	}
	
	/**
	 * Like every getter here, this returns the raw bundle text. Substituting a font name, if the
	 * entry expects one, is left to the caller, because this method takes no arguments.
	 */
	static String getFieldValueFontNotFoundWithNameString() {
		return getResourceBundle().getString("FieldValueFontNotFoundWithName");
	}

}
