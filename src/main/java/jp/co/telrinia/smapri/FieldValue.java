package jp.co.telrinia.smapri;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

class FieldValue extends PrintItem
{
    // Serial version ID.
    private static final long serialVersionUID = 185894886436457989L;

    private ArrayList<FieldValue> mParents;

    /**
     * Constructor
     *
     * @param fileData Field value data.
     * @param formatFinder Current format finder.
     * @param projectFinder Current project finder.
     */
    FieldValue(FormatFieldValueFileData fileData,
               FormatItemFinder formatFinder,
               ProjectItemFinder projectFinder)
    {
        super(fileData, formatFinder, projectFinder);

        // A value built from file data starts a new reference chain.
        mParents = new ArrayList<FieldValue>();

        return;
    }

    /**
     * Constructor
     *
     * @param fieldIdNumber Field ID number.
     * @param formatFinder Current format finder.
     * @param projectFinder Current project finder.
     * @param parents Parent field values.
     */
    FieldValue(int fieldIdNumber,
               FormatItemFinder formatFinder,
               ProjectItemFinder projectFinder,
               List<FieldValue> parents)
    {
        super(new FormatFieldValueFileData(fieldIdNumber),
                formatFinder, projectFinder);

        if (parents == null) {
            mParents = new ArrayList<FieldValue>();
        } else {
            // The list is copied, so later changes to the caller's list do not affect this value.
            mParents =  new ArrayList<FieldValue>(parents);
        }

        return;
    }

    /**
     * Clone method
     */
    public Object clone() throws CloneNotSupportedException
    {
        // Duplicate object.
        FieldValue cloneObject = (FieldValue)super.clone();

        // Copy parents.
        if (mParents == null) {
            cloneObject.mParents =  null;
        } else {
            // The clone gets its own list holding the same parent objects.
            cloneObject.mParents = new ArrayList<FieldValue>(mParents);
        }

        return cloneObject;
    }

    /**
     * Get field ID number.
     *
     * @return Field ID number.
     */
    public int getFieldIdNumber()
    {
        // Field value data.
        FormatFieldValueFileData fileData =
            (FormatFieldValueFileData)getFileData();

        // Set field ID number.
        int value = fileData.getIdNumber();

        return value;
    }

    /**
     * Get field value string.
     *
     * @return Field value string.
     * @exception FieldValueException Failed to get field value string.
     */
    public String getFieldValueString() throws FieldValueException
    {
        String value = getFieldValueString(false, false, null);

        return value;
    }

    /**
     * Get field value bytes.
     *
     * @return Field value bytes.
     * @exception FieldValueException Failed to get field value bytes.
     */
    public byte[] getFieldValueBytes() throws FieldValueException
    {
        byte[] value = getFieldValueBytes(false, false, null);

        return value;
    }

    /**
     * Get print value string.
     *
     * @return Print value string.
     * @exception FieldValueException Failed to get print value string.
     */
    public String getPrintValueString() throws FieldValueException
    {
        // Same scan as the field value, but returns each entry's print form, and an empty barcode
        // is an error.
        String value = getFieldValueString(true, false, null);

        return value;
    }

    /**
     * Get print value bytes.
     *
     * @return Print value bytes.
     * @exception FieldValueException Failed to get print value bytes.
     */
    public byte[] getPrintValueBytes() throws FieldValueException
    {
        byte[] value = getFieldValueBytes(true, false, null);

        return value;
    }

    /**
     * Get print command.
     *
     * For format field only.
     *
     * @param page Number of page.
     * @return Null
     * @exception FieldValueException Failed to get print command.
     */
    public byte[] getPrintCommand(int page) throws FieldValueException
    {
        return null;
    }

    /**
     * Get previous field value string.
     *
     * @param currentFieldEntry Current field entry.
     * @return Field value string.
     * @exception FieldValueException Failed to get field value string.
     */
    String getPreviousFieldValueString(FieldEntry currentFieldEntry)
        throws FieldValueException
    {
        // Stops before currentFieldEntry, so an entry can read the value this field had before it.
        String value = getFieldValueString(false, false, currentFieldEntry);

        return value;
    }

    /**
     * Get previous field value bytes.
     *
     * @param currentFieldEntry Current field entry.
     * @return Field value bytes.
     * @exception FieldValueException Failed to get field value bytes.
     */
    byte[] getPreviousFieldValueBytes(FieldEntry currentFieldEntry)
        throws FieldValueException
    {
        byte[] value = getFieldValueBytes(false, false, currentFieldEntry);

        return value;
    }

    /**
     * Get field value string.
     *
     * @param print Print flag.
     * @param graphic Graphic value flag.
     * @param currentFieldEntry Current field entry.
     * @return Field value string.
     * @exception FieldValueException Failed to get field value string.
     */
    protected String getFieldValueString(boolean print,
                                         boolean graphic,
                                         FieldEntry currentFieldEntry)
        throws FieldValueException
    {
        String fieldValue = null;
        String printValue = null;
        boolean	isField = false;

        try {
            FormatItemFinder formatFinder = getFormatFinder();

            // Entries are visited in format order, and each one producing a value for this field
            // overwrites the previous, so the last matching entry wins. A barcode entry gets the
            // value built so far as its base, so an earlier entry can supply the bytes the barcode
            // writes into.
            for (FieldEntry fieldEntry : formatFinder.getFieldEntries()) {
                // For a previous value the scan stops at currentFieldEntry, giving what the
                // entries before it produced. With none before it the result is empty rather than
                // an error.
                if ((currentFieldEntry != null)
                        && (fieldEntry == currentFieldEntry)) {
                    isField = true;
                    if (fieldValue == null) {
                        fieldValue = "";
                    }
                    if (printValue == null) {
                        printValue = "";
                    }
                    break;
                }
                if (fieldEntry instanceof TextFieldEntry) {
                    TextFieldEntry text =  (TextFieldEntry)fieldEntry;

                    String textFieldValue = getFieldValueString(text);
                    if (textFieldValue == null) {
                        continue;
                    }

                    isField = true;
                    fieldValue = textFieldValue;

                    printValue = getPrintValueString(text, textFieldValue);
                } else if (fieldEntry instanceof BarcodeFieldEntry) {
                    BarcodeFieldEntry barcode =
                        (BarcodeFieldEntry)fieldEntry;

                    byte[] barcodeFieldValue = getFieldValue(barcode, fieldValue);
                    if (barcodeFieldValue == null) {
                        continue;
                    }

                    isField = true;
                    fieldValue = getString(barcodeFieldValue);

                    byte[] printValueBytes
                        = getPrintValue(barcode, barcodeFieldValue);
                    printValue = getString(printValueBytes);

                    // When printing, an empty barcode is an error rather than blank output.
                    if (print) {
                        if (printValue == null) {
                            String message =
                                ExceptionMessages.getFieldValueBarcodeNoDataString();
                            throw new FieldValueException(message);
                        } else if (printValue.length() <= 0) {
                            String message =
                                ExceptionMessages.getFieldValueBarcodeNoDataString();
                            throw new FieldValueException(message);
                        }
                    }
                } else if (fieldEntry instanceof PriceFieldEntry) {
                    PriceFieldEntry price = (PriceFieldEntry)fieldEntry;

                    String priceFieldValue = getFieldValue(price);
                    if (priceFieldValue == null) {
                        continue;
                    }

                    isField = true;
                    fieldValue = priceFieldValue;

                    printValue = getPrintValue(price, priceFieldValue);
                } else if (fieldEntry instanceof DateTimeFieldEntry) {
                    DateTimeFieldEntry dateTime =
                        (DateTimeFieldEntry)fieldEntry;

                    String dateTimeFieldValue = getFieldValue(dateTime);
                    if (dateTimeFieldValue == null) {
                        continue;
                    }

                    isField = true;
                    fieldValue = dateTimeFieldValue;

                    printValue = getPrintValue(dateTime, dateTimeFieldValue);
                } else if (fieldEntry instanceof SequenceFieldEntry) {
                    SequenceFieldEntry sequence =
                        (SequenceFieldEntry)fieldEntry;

                    String sequenceFieldValue = getFieldValue(sequence);
                    if (sequenceFieldValue == null) {
                        continue;
                    }

                    isField = true;
                    fieldValue = sequenceFieldValue;

                    printValue = getPrintValue(sequence, sequenceFieldValue);
                } else if (fieldEntry instanceof TableFieldEntry) {
                    TableFieldEntry table = (TableFieldEntry)fieldEntry;

                    String tableFieldValue = getFieldValue(table, graphic);
                    if (tableFieldValue == null) {
                        continue;
                    }

                    isField = true;
                    fieldValue = tableFieldValue;

                    printValue = getPrintValue(table, tableFieldValue);
                } else if (fieldEntry instanceof GraphicFieldEntry) {
                    GraphicFieldEntry graphicFieldEntry = (GraphicFieldEntry)fieldEntry;

                    String graphicFieldValue = getFieldValue(graphicFieldEntry);
                    if (graphicFieldValue == null) {
                        continue;
                    }

                    isField = true;
                    fieldValue = graphicFieldValue;

                    printValue = getPrintValue(graphicFieldEntry, graphicFieldValue);
                } else if (fieldEntry instanceof BinaryFieldEntry) {
                    BinaryFieldEntry binaryFieldEntry =
                        (BinaryFieldEntry)fieldEntry;

                    byte[] binaryFieldValue = getFieldValue(binaryFieldEntry);
                    if (binaryFieldValue == null) {
                        continue;
                    }

                    isField = true;
                    fieldValue = getString(binaryFieldValue);

                    byte[] printValueBytes
                        = getPrintValue(binaryFieldEntry, binaryFieldValue);
                    printValue = getString(printValueBytes);
                } else if (fieldEntry instanceof QuantityFieldEntry) {
                    QuantityFieldEntry quantity =
                        (QuantityFieldEntry)fieldEntry;

                    String quantityFieldValue = getFieldValue(quantity);
                    if (quantityFieldValue == null) {
                        continue;
                    }

                    isField = true;
                    fieldValue = quantityFieldValue;

                    printValue = getPrintValue(quantity, quantityFieldValue);
                } else {
                    String message =
                        ExceptionMessages.getFieldValueUnknownFieldTypeString();
                    throw new FieldValueException(message);
                }
            }

            // No entry produced a value for this field ID.
            if (!isField) {
                String message
                    = ExceptionMessages.getFieldValueNoFieldEntryString();
                throw new FieldValueException(message);
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            throw new FieldValueException(e.getMessage(), e);
        }

        String value = null;

        // Check print flag.
        if (print) {
            // Set print value.
            value = printValue;
        } else {
            // Set field value.
            value = fieldValue;
        }

        return value;
    }

    /**
     * Get field value bytes.
     *
     * @param print Print flag.
     * @param graphic Graphic value flag.
     * @param currentFieldEntry Current field entry.
     * @return Field value bytes.
     * @exception FieldValueException Failed to get field value bytes.
     */
    protected byte[] getFieldValueBytes(boolean print,
                                        boolean graphic,
                                        FieldEntry currentFieldEntry)
        throws FieldValueException
    {
        byte[] fieldValue = null;
        byte[] printValue = null;
        boolean	isField = false;

        try {
            FormatItemFinder formatFinder = getFormatFinder();

            // Same scan as the string variant. Text, barcode and binary values stay bytes, and the
            // other kinds are converted with getBytes.
            for (FieldEntry fieldEntry : formatFinder.getFieldEntries()) {
                if ((currentFieldEntry != null)
                        && (fieldEntry == currentFieldEntry)) {
                    isField = true;
                    if (fieldValue == null) {
                        fieldValue = new byte[0];
                    }
                    if (printValue == null) {
                        printValue = new byte[0];
                    }
                    break;
                }
                if (fieldEntry instanceof TextFieldEntry) {
                    TextFieldEntry text =  (TextFieldEntry)fieldEntry;

                    byte[] textFieldValue = getFieldValueBytes(text);
                    if (textFieldValue == null) {
                        continue;
                    }

                    isField = true;
                    fieldValue = textFieldValue;

                    printValue = getPrintValueBytes(text, textFieldValue);
                } else if (fieldEntry instanceof BarcodeFieldEntry) {
                    BarcodeFieldEntry barcode = (BarcodeFieldEntry)fieldEntry;

                    byte[] barcodeFieldValue = getFieldValue(barcode, fieldValue);
                    if (barcodeFieldValue == null) {
                        continue;
                    }

                    isField = true;
                    fieldValue = barcodeFieldValue;

                    printValue = getPrintValue(barcode, barcodeFieldValue);

                    if (print) {
                        if (printValue == null) {
                            String message
                                = ExceptionMessages.getFieldValueBarcodeNoDataString();
                            throw new FieldValueException(message);
                        } else if (printValue.length <= 0) {
                            String message
                                = ExceptionMessages.getFieldValueBarcodeNoDataString();
                            throw new FieldValueException(message);
                        }
                    }
                } else if (fieldEntry instanceof PriceFieldEntry) {
                    PriceFieldEntry price = (PriceFieldEntry)fieldEntry;

                    String priceFieldValue = getFieldValue(price);
                    if (priceFieldValue == null) {
                        continue;
                    }

                    isField = true;
                    fieldValue = getBytes(priceFieldValue, true);

                    String printValueString =
                        getPrintValue(price, priceFieldValue);
                    printValue = getBytes(printValueString, print);
                } else if (fieldEntry instanceof DateTimeFieldEntry) {
                    DateTimeFieldEntry dateTime =
                        (DateTimeFieldEntry)fieldEntry;

                    String dateTimeFieldValue = getFieldValue(dateTime);
                    if (dateTimeFieldValue == null) {
                        continue;
                    }

                    isField = true;
                    fieldValue = getBytes(dateTimeFieldValue, true);

                    String printValueString =
                        getPrintValue(dateTime, dateTimeFieldValue);
                    printValue = getBytes(printValueString, print);
                } else if (fieldEntry instanceof SequenceFieldEntry) {
                    SequenceFieldEntry sequence =
                        (SequenceFieldEntry)fieldEntry;

                    String sequenceFieldValue = getFieldValue(sequence);
                    if (sequenceFieldValue == null) {
                        continue;
                    }

                    isField = true;
                    fieldValue = getBytes(sequenceFieldValue, true);

                    String printValueString =
                        getPrintValue(sequence, sequenceFieldValue);
                    printValue = getBytes(printValueString, print);
                } else if (fieldEntry instanceof TableFieldEntry) {
                    TableFieldEntry table = (TableFieldEntry)fieldEntry;

                    String tableFieldValue = getFieldValue(table, graphic);
                    if (tableFieldValue == null) {
                        continue;
                    }

                    isField = true;
                    fieldValue = getBytes(tableFieldValue, true);

                    String printValueString =
                        getPrintValue(table, tableFieldValue);
                    printValue = getBytes(printValueString, print);
                } else if (fieldEntry instanceof GraphicFieldEntry) {
                    GraphicFieldEntry graphicFieldEntry = (GraphicFieldEntry)fieldEntry;

                    String graphicFieldValue = getFieldValue(graphicFieldEntry);
                    if (graphicFieldValue == null) {
                        continue;
                    }

                    isField = true;
                    fieldValue = getBytes(graphicFieldValue, true);

                    String printValueString =
                        getPrintValue(graphicFieldEntry, graphicFieldValue);
                    printValue = getBytes(printValueString, print);
                } else if (fieldEntry instanceof BinaryFieldEntry) {
                    BinaryFieldEntry binaryFieldEntry =
                        (BinaryFieldEntry)fieldEntry;

                    byte[] binaryFieldValue = getFieldValue(binaryFieldEntry);
                    if (binaryFieldValue == null) {
                        continue;
                    }

                    isField = true;
                    fieldValue = binaryFieldValue;

                    printValue = getPrintValue(binaryFieldEntry, binaryFieldValue);
                } else if (fieldEntry instanceof QuantityFieldEntry) {
                    QuantityFieldEntry quantity =
                        (QuantityFieldEntry)fieldEntry;

                    String quantityFieldValue = getFieldValue(quantity);
                    if (quantityFieldValue == null) {
                        continue;
                    }

                    isField = true;
                    fieldValue = getBytes(quantityFieldValue, true);

                    String printValueString =
                        getPrintValue(quantity, quantityFieldValue);
                    printValue = getBytes(printValueString, print);
                } else {
                    String message =
                        ExceptionMessages.getFieldValueUnknownFieldTypeString();
                    throw new FieldValueException(message);
                }
            }

            if (!isField) {
                String message
                    = ExceptionMessages.getFieldValueNoFieldEntryString();
                throw new FieldValueException(message);
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            throw new FieldValueException(e.getMessage(), e);
        }

        byte[] value = null;

        // Check print flag.
        if (print) {
            // Set print value.
            value = printValue;
        } else {
            // Set field value.
            value = fieldValue;
        }

        return value;
    }

    /**
     * Get field value string from text field entry.
     *
     * @param text Text field entry.
     * @return Field value.
     * @exception FieldValueException Failed to get field value.
     * @exception UnsupportedEncodingException Unsupported text string encoding.
     */
    protected String getFieldValueString(TextFieldEntry text)
        throws FieldValueException, UnsupportedEncodingException
    {
        int fieldIdNumber = getFieldIdNumber();
        int entryFieldIdNumber = text.getFieldIdNumber();

        String value = null;

        if (fieldIdNumber == entryFieldIdNumber) {
            value = getTextFieldEntryValueString(text);
        }

        return value;
    }

    /**
     * Get field value bytes from text field entry.
     *
     * @param text Text field entry.
     * @return Field value.
     * @exception FieldValueException Failed to get field value.
     * @exception UnsupportedEncodingException Unsupported text string encoding.
     */
    protected byte[] getFieldValueBytes(TextFieldEntry text)
        throws FieldValueException, UnsupportedEncodingException
    {
        int fieldIdNumber = getFieldIdNumber();
        int entryFieldIdNumber = text.getFieldIdNumber();

        byte[] value = null;

        if (fieldIdNumber == entryFieldIdNumber) {
            value = getTextFieldEntryValueBytes(text);
        }

        return value;
    }

    /**
     * Get print value string from text field entry.
     *
     * @param text Text field entry.
     * @param fieldValue Field value.
     * @return Print value.
     */
    protected String getPrintValueString(TextFieldEntry text,
                                         String fieldValue)
    {
        return fieldValue;
    }

    /**
     * Get print value bytes from text field entry.
     *
     * @param text Text field entry.
     * @param fieldValue Field value.
     * @return Print value.
     */
    protected byte[] getPrintValueBytes(TextFieldEntry text,
                                        byte[] fieldValue)
    {
        return fieldValue;
    }

    /**
     * Get field value bytes from barcode field entry.
     *
     * @param barcode Barcode field entry.
     * @param currentValue Current value.
     * @return Field value bytes.
     * @exception FieldValueException Failed to get field value bytes.
     * @exception UnsupportedEncodingException Unsupported text string encoding.
     */
    protected byte[] getFieldValue(BarcodeFieldEntry barcode,
                                   byte[] currentValue)
        throws FieldValueException, UnsupportedEncodingException
    {
        int fieldIdNumber = getFieldIdNumber();
        int entryFieldIdNumber = barcode.getFieldIdNumber();

        byte[] value = null;

        if (fieldIdNumber == entryFieldIdNumber) {
            value = getBarcodeFieldEntryValue(barcode, currentValue);
        }

        return value;
    }

    /**
     * Get field value bytes from barcode field entry.
     *
     * @param barcode Barcode field entry.
     * @param currentValue Current value.
     * @return Field value bytes.
     * @exception FieldValueException Failed to get field value bytes.
     * @exception UnsupportedEncodingException Unsupported text string encoding.
     */
    protected byte[] getFieldValue(BarcodeFieldEntry barcode,
                                   String currentValue)
        throws FieldValueException, UnsupportedEncodingException
    {
        int fieldIdNumber = getFieldIdNumber();
        int entryFieldIdNumber = barcode.getFieldIdNumber();

        byte[] value = null;

        if (fieldIdNumber == entryFieldIdNumber) {
            byte[] currentValueBytes = null;
            // A null base stays null. The barcode input and fixed paths then start from an empty
            // array, where every start position fails.
            if (currentValue == null) {
                currentValueBytes = null;
            } else {
                currentValueBytes = getBytes(currentValue, true);
            }
            value = getBarcodeFieldEntryValue(barcode, currentValueBytes);
        }

        return value;
    }

    /**
     * Get print value bytes from barcode field entry.
     *
     * @param barcode Barcode field entry.
     * @param fieldValue Field value.
     * @return Print value.
     */
    protected byte[] getPrintValue(BarcodeFieldEntry barcode,
                                   byte[] fieldValue)
    {
        return fieldValue;
    }

    /**
     * Get field value from price field entry.
     *
     * @param price Price field entry.
     * @return Field value.
     * @exception FieldValueException Failed to get field value.
     */
    protected String getFieldValue(PriceFieldEntry price)
        throws FieldValueException
    {
        FormatPriceFieldEntryFileData fileData =
            (FormatPriceFieldEntryFileData)price.getFileData();

        // Set field ID numbers.
        int fieldIdNumber = getFieldIdNumber();
        int entryFieldIdNumber = price.getFieldIdNumber();

        String value = null;

        // The entry's own field gets the formatted price. A field named as calculation result 1
        // gets the adjusted price, and result 2 gets the tax or discount alone. Result IDs of 0 or
        // less are unused, and with NO_CALCULATION other fields get nothing.
        if (fieldIdNumber == entryFieldIdNumber) {
            value = getPriceFieldEntryValue(price);
        } else {
            // Set calculation type.
            PriceCalculationType calculationType =
                PriceCalculationType.valueOfFileData(fileData.getCalculation());

            if (calculationType == PriceCalculationType.NO_CALCULATION) {
                return null;
            }

            int resultField1IdNumber =
                fileData.getCalculationResultField1IdNumber();
            int resultField2IdNumber =
                fileData.getCalculationResultField2IdNumber();

            if ((resultField1IdNumber > 0)
                    && (fieldIdNumber == resultField1IdNumber)) {
                value = getPriceCalculationResult(price, false);
            } else if ((resultField2IdNumber > 0)
                    && (fieldIdNumber == resultField2IdNumber)) {
                value = getPriceCalculationResult(price, true);
            }
        }

        return value;
    }

    /**
     * Get print value string from price field entry.
     *
     * @param price Price field entry.
     * @param fieldValue Field value.
     * @return Print value.
     */
    protected String getPrintValue(PriceFieldEntry price, String fieldValue)
    {
        FormatItemFinder formatFinder = getFormatFinder();

        boolean zeroPricePrinting = formatFinder.isZeroPricePrinting();
        boolean zeroInput = false;

        try {
            String input = getPriceFieldEntryValue(price);
            if (input == null) {
                input = "";
            }

            input = input.replace(",", ".");
            // zeroInput is set before parsing, so an input BigDecimal cannot parse counts as zero
            // and prints blank unless zero price printing is on. An exception while reading the
            // entry value counts as non-zero.
            zeroInput = true;

            BigDecimal price1 = null;
            try {
                price1 = new BigDecimal(input);
                BigDecimal compare = new BigDecimal("0");
                if (price1.compareTo(compare) == 0) {
                    zeroInput = true;
                } else {
                    zeroInput = false;
                }
            } catch (NumberFormatException e) {
            }
        } catch (Exception e) {
            zeroInput = false;
        }

        String value = null;

        // The zero test looks at the entry's own price, not at fieldValue. A calculation result
        // field is therefore also blank when the input price is zero.
        if (!zeroPricePrinting && zeroInput) {
            value = "";
        } else {
            // Separate integer and decimal places.
            int decimalSeparatorIndex = fieldValue.lastIndexOf('.');
            if (decimalSeparatorIndex < 0) {
                decimalSeparatorIndex = fieldValue.lastIndexOf((char)0x2C);
            }

            String defaultDecimalSeparator;
            String integerString;
            String decimalString;
            if (decimalSeparatorIndex < 0) {
                defaultDecimalSeparator = ",";
                integerString = fieldValue;
                decimalString = "";
            } else {
                defaultDecimalSeparator = fieldValue.substring(decimalSeparatorIndex,
                                                        decimalSeparatorIndex + 1);
                integerString = fieldValue.substring(0, decimalSeparatorIndex);
                decimalString =
                    fieldValue.substring(decimalSeparatorIndex + 1,
                                        fieldValue.length());
            }

            FormatPriceFieldEntryFileData fileData =
                (FormatPriceFieldEntryFileData)price.getFileData();

            // Format integer.
            boolean digitGroupingSeparatorAddition =
                fileData.getDigitGroupingSeparatorAddition();
            String groupSeparator = fileData.getGroupSeparator();
            // Grouping uses a US number format, whose ',' is then swapped for the configured
            // separator. E.g. "1234567" with "." gives "1,234,567" and then "1.234.567". The
            // integer part must parse as a long.
            if (digitGroupingSeparatorAddition && (integerString.length() > 0)
                    && (groupSeparator != null)) {
                NumberFormat numberFormat =
                    NumberFormat.getNumberInstance(Locale.US);
                // Enabled grouping output.
                numberFormat.setGroupingUsed(true);

                long integerValue = Long.parseLong(integerString);
                String commaGroupingValue = numberFormat.format(integerValue);
                value = commaGroupingValue.replace(",", groupSeparator);
            } else {
                // No group separator is added.
                value = integerString;
            }

            // A configured decimal separator replaces the one found in the value, and an empty or
            // null setting keeps the found one. E.g. "1234.50" with group "." and decimal ","
            // becomes "1.234,50" before the currency symbol.
            if (decimalSeparatorIndex >= 0) {
                String decimalSeparator = fileData.getDecimalSeparator();
                if (decimalSeparator == null) {
                    decimalSeparator = "";
                }
                if (decimalSeparator.length() <= 0) {
                    value += defaultDecimalSeparator;
                } else {
                    value += decimalSeparator;
                }
            }

            value += decimalString;

            // Add currency symbol.
            String currencySymbol = fileData.getCurrencySymbol();
            CurrencySymbolPositionType currencySymbolPosition =
                CurrencySymbolPositionType.valueOfFileData(fileData.getCurrencySymbolPosition());
            // Only PREFIX and SUFFIX add the symbol; any other position leaves the value without
            // it.
            switch (currencySymbolPosition) {
            case PREFIX:
                // Leading position.
                value = currencySymbol + value;
                break;
            case SUFFIX:
                // Trailing position.
                value += currencySymbol;
                break;
            default:
                // No action.
                break;
            }
        }

        return value;
    }

    /**
     * Get field value from date time field entry.
     *
     * @param dateTime Date time field entry.
     * @return Field value.
     * @exception FieldValueException Failed to get field value.
     * @exception UnsupportedEncodingException Unsupported text string encoding.
     */
    protected String getFieldValue(DateTimeFieldEntry dateTime)
        throws FieldValueException, UnsupportedEncodingException
    {
        // Set field ID numbers.
        int fieldIdNumber = getFieldIdNumber();
        int entryFieldIdNumber = dateTime.getFieldIdNumber();

        String value = null;

        if (fieldIdNumber == entryFieldIdNumber) {
            value = getDateTimeFieldEntryValue(dateTime, false);
        } else {
            FormatDateTimeFieldEntryFileData fileData =
                (FormatDateTimeFieldEntryFileData)dateTime.getFileData();
            DateTimeAdditionalValueUnitType fixedAdditionalValueUnit =
                DateTimeAdditionalValueUnitType.valueOfFileData(fileData.getFixedAdditionalValueUnit());
            DateTimeAdditionalValueUnitType copyAdditionalValueUnit =
                DateTimeAdditionalValueUnitType.valueOfFileData(fileData.getCopyAdditionalValueUnit());
            int fixedAdditionalValueIdNumber =
                fileData.getFixedAdditionalValueIdNumber();
            int copyAdditionalValueIdNumber =
                fileData.getCopyAdditionalValueIdNumber();
            int anotherFieldIdNumber = fileData.getAnotherFieldIdNumber();

            // Besides its own field, a date time entry feeds three others. The fields holding the
            // fixed or copied additional value receive that number as text. The other field
            // receives the date in its own format and fillings. IDs of 0 or less are unused.
            if ((fixedAdditionalValueUnit != DateTimeAdditionalValueUnitType.NO_ADDITION)
                    && (fixedAdditionalValueIdNumber > 0)
                    && (fieldIdNumber == fixedAdditionalValueIdNumber)) {
                value = getDateTimeAdditionalValue(dateTime);
            } else if ((copyAdditionalValueUnit != DateTimeAdditionalValueUnitType.NO_ADDITION)
                    && (copyAdditionalValueIdNumber > 0)
                    && (fieldIdNumber == copyAdditionalValueIdNumber)) {
                value = getDateTimeAdditionalValue(dateTime);
            } else if ((anotherFieldIdNumber > 0)
                    && (fieldIdNumber == anotherFieldIdNumber)) {
                value = getDateTimeFieldEntryValue(dateTime, true);
            }
        }

        return value;
    }

    /**
     * Get print value string from date time field entry.
     *
     * @param dateTime Date time field entry.
     * @param fieldValue Field value.
     * @return Print value.
     */
    protected String getPrintValue(DateTimeFieldEntry dateTime,
                                   String fieldValue)
    {
        String value;
        if (dateTime.getAlternativeTextPrinting()) {
            value = dateTime.getAlternativeText();
        } else {
            value = fieldValue;
        }
        return value;
    }

    /**
     * Get field value string from sequence field entry.
     *
     * @param sequence Sequence field entry.
     * @return Field value.
     * @exception FieldValueException Failed to get field value.
     * @exception UnsupportedEncodingException Unsupported text string encoding.
     */
    protected String getFieldValue(SequenceFieldEntry sequence)
        throws FieldValueException, UnsupportedEncodingException
    {
        // Set field ID numbers.
        int fieldIdNumber = getFieldIdNumber();
        int entryFieldIdNumber = sequence.getFieldIdNumber();

        String value = null;

        if (fieldIdNumber == entryFieldIdNumber) {
            value = getSequenceFieldEntryValue(sequence);
        }

        return value;
    }

    /**
     * Get print value string from sequence field entry.
     *
     * @param sequence Sequence field entry.
     * @param fieldValue Field value.
     * @return Print value.
     */
    protected String getPrintValue(SequenceFieldEntry sequence,
                                   String fieldValue)
    {
        return fieldValue;
    }

    /**
     * Get field value string from table field entry.
     *
     * @param table Table field entry.
     * @param graphic Graphic value flag.
     * @return Field value.
     * @exception FieldValueException Failed to get field value.
     * @exception UnsupportedEncodingException Unsupported text string encoding.
     */
    protected String getFieldValue(TableFieldEntry table, boolean graphic)
        throws FieldValueException, UnsupportedEncodingException
    {
        // Set field ID numbers.
        int fieldIdNumber = getFieldIdNumber();
        int entryFieldIdNumber = table.getFieldIdNumber();

        String value = null;

        if (fieldIdNumber == entryFieldIdNumber) {
            value = getTableFieldEntryValue(table, graphic);
        } else {
            FormatTableFieldEntryFileData fileData =
                (FormatTableFieldEntryFileData)table.getFileData();
            int inputIdNumber = fileData.getInputIdNumber();

            // The field named by the input ID receives the raw registration number, not the
            // looked-up text.
            if ((inputIdNumber > 0)
                    && (fieldIdNumber == inputIdNumber)) {
                value = getTableInputValue(table);
            }
        }

        return value;
    }

    /**
     * Get print value string from table field entry.
     *
     * @param table Table field entry.
     * @param fieldValue Field value.
     * @return Print value.
     */
    protected String getPrintValue(TableFieldEntry table, String fieldValue)
    {
        return fieldValue;
    }

    /**
     * Get field value bitmap from table field entry.
     *
     * @param table Table field entry.
     * @return Field value.
     * @exception FieldValueException Failed to get field value.
     * @exception UnsupportedEncodingException Unsupported text string encoding.
     */
    protected Bitmap getFieldBitmap(TableFieldEntry table)
        throws FieldValueException, UnsupportedEncodingException
    {
        // Set field ID numbers.
        int fieldIdNumber = getFieldIdNumber();
        int entryFieldIdNumber = table.getFieldIdNumber();

        String fileName = null;

        if (fieldIdNumber == entryFieldIdNumber) {
            fileName = getTableFieldEntryValue(table, true);
        }

        Bitmap value = null;

        // Null means this field takes nothing from the entry; an empty name gives an empty bitmap.
        if (fileName == null) {
            value = null;
        } else if (fileName.length() <= 0) {
            value = new Bitmap();
        } else {
            try {
                value = Bitmap.load(fileName);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                String messageFormat = ExceptionMessages.getFileNotFoundString();
                String message = String.format(messageFormat, fileName);
                throw new FieldValueException(message);
            } catch (IOException e) {
                e.printStackTrace();
                String messageFormat = ExceptionMessages.getFieldValueGraphicFileNotReadString();
                String message = String.format(messageFormat, fileName);
                throw new FieldValueException(message);
            }
        }

        return value;
    }

    /**
     * Get print bitmap from table field entry.
     *
     * @param table Table field entry.
     * @param fieldBitmap Field value.
     * @return Print value.
     */
    protected Bitmap getPrintBitmap(TableFieldEntry table, Bitmap fieldBitmap)
    {
        return fieldBitmap;
    }

    /**
     * Get field value string from graphic field entry.
     *
     * @param graphic Graphic field entry.
     * @return Field value.
     * @exception FieldValueException Failed to get field value.
     */
    protected String getFieldValue(GraphicFieldEntry graphic)
        throws FieldValueException
    {
        // Set field ID numbers.
        int fieldIdNumber = getFieldIdNumber();
        int entryFieldIdNumber = graphic.getFieldIdNumber();

        String value = null;

        if (fieldIdNumber == entryFieldIdNumber) {
            value = getGraphicFieldEntryValue(graphic);
        }

        return value;
    }

    /**
     * Get print value string from graphic field entry.
     *
     * @param graphic Graphic field entry.
     * @param fieldValue Field value.
     * @return Print value.
     */
    protected String getPrintValue(GraphicFieldEntry graphic,
                                   String fieldValue)
    {
        return fieldValue;
    }

    /**
     * Get field value bitmap from graphic field entry.
     *
     * @param graphic Graphic field entry.
     * @return Field value.
     * @exception FieldValueException Failed to get field value.
     */
    protected Bitmap getFieldBitmap(GraphicFieldEntry graphic)
        throws FieldValueException
    {
        // Set field ID numbers.
        int fieldIdNumber = getFieldIdNumber();
        int entryFieldIdNumber = graphic.getFieldIdNumber();

        Bitmap value = null;

        if (fieldIdNumber == entryFieldIdNumber) {
            value = getGraphicFieldEntryBitmap(graphic);
        }

        return value;
    }

    /**
     * Get print bitmap from graphic field entry.
     *
     * @param graphic Graphic field entry.
     * @param fieldBitmap Field value.
     * @return Print value.
     */
    protected Bitmap getPrintBitmap(GraphicFieldEntry graphic,
                                    Bitmap fieldBitmap)
    {
        // Data for format.
        FormatGraphicFieldEntryFileData fileData =
            (FormatGraphicFieldEntryFileData)graphic.getFileData();

        // Set horizontal scale factor.
        float horizontalScaleFactorPercent =  fileData.getHorizontalScaleFactor();

        // Set vertical scale factor.
        float verticalScaleFactorPercent = fileData.getVerticalScaleFactor();

        int bitmapWidth = fieldBitmap.getWidth();
        int bitmapHeight = fieldBitmap.getHeight();

        int width;
        int height;
        float horizontalScaleFactor;
        float verticalScaleFactor;

        // With both percentages NaN the image is fitted to the box from the format. E.g. a 200x100
        // bitmap in a 100x100 box gives factors 0.5 and 1.0. With the aspect ratio locked both
        // become 0.5 so the image fits, and the output keeps the box size.
        if (Float.isNaN(horizontalScaleFactorPercent)
                && Float.isNaN(verticalScaleFactorPercent)) {
            // Calculate the scale of width and height.
            width =  fileData.getWidth();
            height = fileData.getHeight();

            // Calculate the magnification of width/height.
            horizontalScaleFactor = (float) width / (float) bitmapWidth;
            verticalScaleFactor = (float) height / (float) bitmapHeight;

            // Set a aspect ratio-preserving flag.
            boolean lockAspectRatio = fileData.getLockAspectRatio();
            if (lockAspectRatio) {
                // Lock aspect ratio.
                float scaleFactor =
                    Math.min(horizontalScaleFactor, verticalScaleFactor);

                horizontalScaleFactor = scaleFactor;
                verticalScaleFactor = scaleFactor;
            }
        } else {
            // Store the image size before conversion.
            int width0 = fieldBitmap.getWidth();
            int height0 = fieldBitmap.getHeight();

            // Convert from magnification to image size of desired.
            if (Float.isNaN(horizontalScaleFactorPercent)) {
                // A NaN percentage keeps that side at its size. Otherwise the size is scaled and
                // truncated; e.g. 150 percent of 201 pixels gives 301.
                horizontalScaleFactor = 1.0f;
                width = bitmapWidth;
            } else {
                horizontalScaleFactor = (float)horizontalScaleFactorPercent * 0.01f;
                width = (int)(bitmapWidth * horizontalScaleFactor);
            }
            if (Float.isNaN(verticalScaleFactorPercent)) {
                verticalScaleFactor = 1.0f;
                height = bitmapHeight;
            } else {
                verticalScaleFactor = (float)verticalScaleFactorPercent * 0.01f;
                height = (int)(bitmapHeight * verticalScaleFactor);
            }
        }
        // Set binarization method.
        BinarizationMethodType binarizationMethod =
            BinarizationMethodType.valueOfFileData(fileData.getBinarizationMethod());

        // Set horizontal alignment.
        HorizontalAlignmentType horizontalAlignment =
            HorizontalAlignmentType.valueOfFileData(fileData.getHorizontalAlignment());

        // Set vertical alignment.
        VerticalAlignmentType verticalAlignment =
            VerticalAlignmentType.valueOfFileData(fileData.getVerticalAlignment());

        // Bitmap conversion, convert to monochrome.
        Bitmap value = fieldBitmap.convertToMonochrome(width,
                                           height,
                                           horizontalScaleFactor,
                                           verticalScaleFactor,
                                           horizontalAlignment,
                                           verticalAlignment,
                                           binarizationMethod);

        return value;
    }

    /**
     * Get field value bytes from binary field entry.
     *
     * @param binary Binary field entry.
     * @return Field value.
     * @exception FieldValueException Failed to get field value.
     * @exception UnsupportedEncodingException Unsupported text string encoding.
     */
    protected byte[] getFieldValue(BinaryFieldEntry binary)
        throws FieldValueException, UnsupportedEncodingException
    {
        // Set field ID numbers.
        int fieldIdNumber = getFieldIdNumber();
        int entryFieldIdNumber = binary.getFieldIdNumber();

        byte[] value = null;

        if (fieldIdNumber == entryFieldIdNumber) {
            value = getBinaryFieldEntryValue(binary);
        }

        return value;
    }

    /**
     * Get print value bytes from binary field entry.
     *
     * @param binary Binary field entry.
     * @param fieldValue Field value.
     * @return Print value.
     */
    protected byte[] getPrintValue(BinaryFieldEntry binary,
                                   byte[] fieldValue)
    {
        return fieldValue;
    }

    /**
     * Get field value string from quantity field entry.
     *
     * @param quantity Quantity field entry.
     * @return Field value.
     * @exception FieldValueException Failed to get field value.
     */
    protected String getFieldValue(QuantityFieldEntry quantity)
        throws FieldValueException
    {
        // Set field ID numbers.
        int fieldIdNumber = getFieldIdNumber();
        int entryFieldIdNumber = quantity.getFieldIdNumber();

        String value = null;

        if (fieldIdNumber == entryFieldIdNumber) {
            value = getQuantityFieldEntryValue(quantity);
        }

        return value;
    }

    /**
     * Get print value string from quantity field entry.
     *
     * @param quantity Quantity field entry.
     * @param fieldValue Field value.
     * @return Print value.
     */
    protected String getPrintValue(QuantityFieldEntry quantity,
                                   String fieldValue)
    {
        return fieldValue;
    }

    /**
     * Get reference field value bytes.
     *
     * @param idNumber Reference field ID number.
     * @return Field value bytes.
     * @exception FieldValueException Failed to get field value bytes.
     */
    protected byte[] getReferenceFieldValue(int idNumber)
        throws FieldValueException
    {
        // The chain of fields being resolved, plus this one. A reference back into it, e.g. A
        // copies B and B copies A, would recurse without end, so it is rejected.
        ArrayList<FieldValue> parents = new ArrayList<FieldValue>(mParents);
        parents.add(this);

        // Check for circular reference.
        for (FieldValue parent : parents) {
            int parentFieldIdNumber = parent.getFieldIdNumber();
            if (parentFieldIdNumber == idNumber) {
                String message =
                    ExceptionMessages.getFieldValueCircularReferenceString();
                throw new FieldValueException(message);
            }
        }

        // Set format finder.
        FormatItemFinder formatFinder = getFormatFinder();

        // Set project finder.
        ProjectItemFinder projectFinder = getProjectFinder();

        // The new value carries the chain, so deeper references are checked against it as well.
        FieldValue fieldValue = new FieldValue(idNumber,
                formatFinder, projectFinder, parents);
        byte[] value = fieldValue.getFieldValueBytes();

        return value;
    }

    /**
     * Process barcode check digit.
     *
     * @param data Input data.
     * @param barcodeType Barcode type.
     * @param behavior Check digit behavior.
     * @return Barcode check digit.
     * @exception FieldValueException Failed to get field value bytes.
     * @exception InputCheckException Invalid barcode check digit.
     */
    protected static byte[] processCheckDigit(byte[] data,
                                              BarcodeType barcodeType,
                                              CheckDigitBehaviorType behavior)
        throws FieldValueException, InputCheckException
    {
        // Check check digit behavior.
        if (behavior != CheckDigitBehaviorType.NO_ACTION) {
            // Check input data.
            if (data == null) {
                throw new BarcodeCheckDigitException();
            } else if (data.length <= 0) {
                throw new BarcodeCheckDigitException();
            }

            // With NO_ACTION the data is returned as given, even when null or empty. Every other
            // behaviour treats the last byte of the checked part as the check digit slot.
            // GENERATION overwrites it and CHECK_INPUT compares against it, so the input must
            // already carry that byte.
            byte[] targetWithCheckDigit; // Include check digit.

            // Remove guards.
            switch (barcodeType) {
            case NW_7:
            case CODE39:
                // NW_7 and CODE39 data carries a start and a stop character, and only the bytes
                // between them are checked. With the check further down, these types need at least
                // 4 bytes: start, one data byte, check slot, stop.
                if ((data.length - 2) <= 0) {
                    // Insufficient input data.
                    throw new BarcodeCheckDigitException();
                }
                targetWithCheckDigit =
                    new byte[data.length - 2];
                System.arraycopy(data, 1, // Remove start guard.
                                 targetWithCheckDigit, 0,
                                 targetWithCheckDigit.length);
                break;
            default:
                // Other barcode type.
                targetWithCheckDigit = new byte[data.length];
                // Other types are copied whole, so GENERATION never writes into the caller's
                // array. Types whose check digit type is NONE must still pass the 2-byte minimum
                // below before they come back unchanged.
                System.arraycopy(data, 0,
                                 targetWithCheckDigit, 0,
                                 targetWithCheckDigit.length);
                break;
            }

            byte[] target; // Exclude check digit.
            if ((targetWithCheckDigit.length - 1) <= 0) {
                // Insufficient input data.
                throw new BarcodeCheckDigitException();
            }

            // target holds everything except the check slot. A 13-byte EAN13 input gives 12 data
            // bytes, and the 13th byte is the slot.
            target = new byte[targetWithCheckDigit.length - 1];
            System.arraycopy(targetWithCheckDigit, 0,
                             target, 0, target.length);

            CheckDigitType checkDigitType =
                    CheckDigitType.valueFromBarcodeType(barcodeType);
            byte[] priceCheckDigit;
            // For EAN13_PRICE with at least 12 data bytes, bytes 8 to 11 (zero origin) are the
            // price digits and byte 7 gets their price check digit. It goes into target before the
            // main check digit is computed, so the main digit covers the generated price digit,
            // not the one that was input.
            if ((checkDigitType == CheckDigitType.MODULUS10_3_WITH_PRICE)
                    && (target.length >= 12)) {
                byte[] priceCheckDigitTarget = new byte[4];
                System.arraycopy(target, 8,
                                 priceCheckDigitTarget, 0, 4);
                priceCheckDigit = getPriceCheckDigit(priceCheckDigitTarget);
                target[7] = priceCheckDigit[0];
            } else {
                priceCheckDigit = new byte[0];
            }

            // Compute check digit.
            byte[] checkDigit;
            switch (checkDigitType) {
            case MODULUS10_3:
            case MODULUS10_3_WITH_PRICE:
                checkDigit = getModulus10Weight3CheckDigit(target);
                break;
            case MODULUS10_UPCE:
                checkDigit = getModulus10UPCECheckDigit(target);
                break;
            case MODULUS43:
                checkDigit = getModulus43CheckDigit(target);
                break;
            case CHECK7_DR:
                checkDigit = getCheck7DRCheckDigit(target);
                break;
            case NONE:
                checkDigit = null;
                break;
            default:
                throw new BarcodeCheckDigitException();
            }

            // checkDigit is null only for NONE, and then the original array is returned with
            // nothing checked or generated.
            if (checkDigit == null) {
                return data;
            } else if (checkDigit.length != 1) {
                throw new BarcodeCheckDigitException();
            }

            byte[] result;

            // Check behavior.
            switch (behavior) {
            case GENERATION: // Generate check digit.
                // target is a separate copy, so the price check digit written there must also be
                // put into targetWithCheckDigit to appear in the output.
                if ((priceCheckDigit.length > 0)
                        && (targetWithCheckDigit.length > 7)) {
                    targetWithCheckDigit[7] = priceCheckDigit[0];
                }
                // Append check digit.
                targetWithCheckDigit[targetWithCheckDigit.length - 1] = checkDigit[0];

                // Append guards.
                switch (barcodeType) {
                case NW_7:
                case CODE39:
                    // Guarded types keep their original start and stop bytes. data is copied whole
                    // and the checked middle is laid over it from offset 1, so the result has the
                    // input's length.
                    result = new byte[data.length];
                    System.arraycopy(data, 0,
                                     result, 0, result.length);
                    System.arraycopy(targetWithCheckDigit, 0,
                                     result, 1,
                                     targetWithCheckDigit.length);
                    break;
                default:
                    result = targetWithCheckDigit;
                    break;
                }

                break;
            case CHECK_INPUT: // Check input data.
                // Check input data.
                if ((priceCheckDigit.length > 0)
                        && (targetWithCheckDigit.length > 7)) {
                    if (targetWithCheckDigit[7] != priceCheckDigit[0]) {
                        String message =
                            ExceptionMessages.getBarcodeInvaludCheckDigitString();
                        throw new InputCheckException(message);
                    }
                }
                if (targetWithCheckDigit[targetWithCheckDigit.length - 1] != checkDigit[0]) {
                    String message =
                        ExceptionMessages.getBarcodeInvaludCheckDigitString();
                    throw new InputCheckException(message);
                }

                // Copy input data.
                result = data;
                break;
            default:
                // Copy input data.
                result = data;
                break;
            }

            data = result;
        }

        return data;
    }

    /**
     * Process sequence value for a page.
     *
     * @param currentValue Current value.
     * @param sequenceValueFileData Sequence field value data.
     * @param page Number of page.
     * @return Value with sequence applied, or null if no sequence value.
     * @exception FieldValueException Failed to process sequence.
     */
    protected byte[] processSequence(byte[] currentValue,
                                     FormatSequenceFieldValueFileData sequenceValueFileData,
                                     int page)
        throws FieldValueException
    {
        // Set format finder.
        FormatItemFinder formatFinder = getFormatFinder();
        // Set project finder.
        ProjectItemFinder projectFinder = getProjectFinder();

        // Lays the page's sequence number over currentValue and, when the field feeds a barcode,
        // processes that barcode's check digit again. Returns null when the sequence field has no
        // value.
        int sequenceFieldIdNumber = sequenceValueFileData.getIdNumber();
        List<FieldEntry> referenceFieldEntries =
            formatFinder.findFieldEntries(sequenceFieldIdNumber);

        SequenceFieldEntry sequence = null;
        // There is no break, so when several sequence entries share the ID the last one in the
        // list is used.
        for (FieldEntry fieldEntry : referenceFieldEntries) {
            if (fieldEntry instanceof SequenceFieldEntry) {
                sequence = (SequenceFieldEntry)fieldEntry;
            }
        }
        if (sequence == null) {
            String message =
                ExceptionMessages.getFieldValueSequenceFieldNotFoundString();
            throw new FieldValueException(message);
        }

        FieldValue sequenceFieldValue
            = new FieldValue(sequenceFieldIdNumber,
                             formatFinder, projectFinder, null);
        String sequenceFieldValueString = sequenceFieldValue.getFieldValueString();

        if (sequenceFieldValueString != null) {
            long sequenceDefaultValue = 0;
            try {
                // The sequence field value must be a plain integer.
                sequenceDefaultValue = Long.parseLong(sequenceFieldValueString);
            } catch (NumberFormatException e) {
                throw new FieldValueException(e);
            }

            FormatSequenceFieldEntryFileData sequenceEntryFileData =
                (FormatSequenceFieldEntryFileData)sequence.getFileData();

            int additionalValue = sequenceEntryFileData.getAdditionalValue();
            SequenceDirectionType direction =
                SequenceDirectionType.valueOfFileData(sequenceEntryFileData.getDirection());
            switch (direction) {
            case SUBTRACTION:
                additionalValue = -additionalValue;
                break;
            default:
                // No process.
                break;
            }

            int numberOfCopies = sequenceEntryFileData.getNumberOfCopies();
            if (numberOfCopies <= 0) {
                String message =
                    ExceptionMessages.getFieldValueSequenceInvalidNumberOfCopiesString();
                throw new FieldValueException(message);
            }

            // page counts from 1, and each number repeats for numberOfCopies pages. E.g. start
            // 100, step 3, copies 2: pages 1 and 2 print 100, pages 3 and 4 print 103, page 5
            // prints 106.
            long stepCount = (page - 1) / numberOfCopies;
            long sequenceValue =
                sequenceDefaultValue + (additionalValue * stepCount);

            long minValue = sequenceEntryFileData.getMinValue();
            long maxValue = sequenceEntryFileData.getMaxValue();

            // The minimum must not be negative, so the final value has no minus sign in the
            // fixed-width output.
            if ((minValue < 0) || (maxValue < minValue)) {
                String message =
                    ExceptionMessages.getFieldValueSequenceInvalidMinimumMaximumValueString();
                throw new FieldValueException(message);
            }

            if (minValue != maxValue) {
                // Wrap around into the range.
                while ((sequenceValue < minValue)
                        || (maxValue < sequenceValue)) {
                    if (sequenceValue < minValue) {
                        sequenceValue = maxValue - (minValue - sequenceValue) + 1;
                    }
                    if (maxValue < sequenceValue) {
                        sequenceValue = sequenceValue - maxValue + minValue - 1;
                    }
                }
            } else {
                // Equal limits pin every page to that value.
                sequenceValue = minValue;
            }

            String sequenceValueString = Long.toString(sequenceValue);
            int sequenceValueStringLength = sequenceValueString.length();
            int destinationLength =
                sequenceValueFileData.getLength();

            // The number is fitted to the destination length. Shorter numbers are zero padded on
            // the left, and longer ones keep only their rightmost digits. E.g. 7 at length 3 gives
            // "007", and 12345 at length 3 gives "345".
            if (sequenceValueStringLength < destinationLength) {
                // Increase digits.
                String sequenceValueFormat = "%0"
                        + Integer.toString(destinationLength) + "d";
                sequenceValueString =
                    String.format(sequenceValueFormat, sequenceValue);
            } else if (sequenceValueStringLength > destinationLength) {
                // Decrease digits.
                sequenceValueString = sequenceValueString.substring(
                    (sequenceValueStringLength - destinationLength));
            }

            byte[] sequenceData;
            try {
                sequenceData = getBytes(sequenceValueString, true);
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
                throw new FieldValueException(e.getMessage(), e);
            }

            // The start position is 1-based; a value below 1 fails the start position check below.
            int destinationIndex =
                sequenceValueFileData.getStartPosition() - 1; // ZERO origin.

            List<FieldEntry> fieldEntries =
                formatFinder.findFieldEntries(((FormatFieldValueFileData)getFileData()).getIdNumber());

            BarcodeFieldEntry barcode = null;

            int barcodeStartIndex = 0;
            int barcodeCopyLength = 0;

            // Get the barcode entry copied from the text entry.
            for (FieldEntry fieldEntry : fieldEntries) {
                // The barcode is either an entry with this field's own ID or one fed by a text
                // entry of this field through a copy from source position 1. Only the second way
                // records where the barcode's bytes sit in the value. The first one found wins.
                if (fieldEntry instanceof BarcodeFieldEntry) {
                    barcode =  (BarcodeFieldEntry)fieldEntry;
                } else if (fieldEntry instanceof TextFieldEntry) {
                    for (FormatCopyFieldFileData copyField :
                         ((FormatTextFieldEntryFileData)((TextFieldEntry)fieldEntry).getFileData()).getCopyFields()) {
                        for (FieldEntry copyFieldEntry :
                             formatFinder.findFieldEntries(copyField.getCopyFieldIdNumber())) {
                            int sourceStartPosition = copyField.getSourceStartPosition();
                            if ((sourceStartPosition == 1)
                                    && (copyFieldEntry instanceof BarcodeFieldEntry)) {
                                barcode =  (BarcodeFieldEntry)copyFieldEntry;
                                barcodeStartIndex =
                                    copyField.getDestinationStartPosition() - 1; // ZERO origin.
                                barcodeCopyLength = copyField.getLength();
                                break;
                            }
                        }
                        if (barcode != null) {
                            break;
                        }
                    }
                }

                if (barcode != null) {
                    break;
                }
            }

            // Validate barcode length.
            if ((barcode != null) && (barcodeCopyLength > 0)) {
                // The text link is kept only if its copy length equals the longest fixed value
                // among text entries with the barcode's ID. Otherwise the sequence is placed with
                // no barcode step.
                int barcodeLength = 0;

                for (FieldEntry barcodeEntry :
                     formatFinder.findFieldEntries(barcode.getFieldIdNumber())) {
                    if (barcodeEntry instanceof TextFieldEntry) {
                        String fixedValue = (((FormatTextFieldEntryFileData)barcodeEntry.getFileData()).getFixedValue());
                        if (fixedValue != null) {
                            barcodeLength = Math.max(barcodeLength,
                                                    fixedValue.length());
                        }
                    }
                }
                if (barcodeCopyLength != barcodeLength) {
                    barcode = null;
                }
            }

            if (barcode != null) {
                FormatBarcodeFieldEntryFileData barcodeFileData =
                    (FormatBarcodeFieldEntryFileData)barcode.getFileData();

                int inputLength = barcodeFileData.getInputLength();
                int fixedLength = barcodeFileData.getFixedLength();
                List<FormatCopyFieldFileData> copyFields = barcodeFileData.getCopyFields();

                // The destination also moves by the barcode's own start position, so the sequence
                // start counts inside the barcode data. The input start is used first, then the
                // fixed start, then the smallest copy destination start.
                if (inputLength > 0) {
                    destinationIndex +=
                            (barcodeFileData.getInputStartPosition() - 1);
                } else if (fixedLength > 0) {
                    destinationIndex +=
                            (barcodeFileData.getFixedStartPosition() - 1);
                } else if (copyFields.size() > 0) {
                    int startPosition = Integer.MAX_VALUE;
                    for (FormatCopyFieldFileData data : copyFields) {
                        startPosition =
                            Math.min(startPosition,
                                    data.getDestinationStartPosition());
                    }
                    destinationIndex += (startPosition - 1);
                }
            }

            // Validate parameters.
            if ((destinationIndex < 0)
                    || (currentValue.length <= destinationIndex)) {
                String message =
                    ExceptionMessages.getFieldValueSequenceInvalidStartPositionString();
                throw new FieldValueException(message);
            }
            // The whole sequence must fit; e.g. a 10-byte value with start index 8 cannot take 3
            // digits.
            if (currentValue.length < (sequenceData.length + destinationIndex)) {
                String message =
                    ExceptionMessages.getFieldValueSequenceInvalidLengthString();
                throw new FieldValueException(message);
            }

            // Copy sequence value.
            byte[] value =
                FormatItem.copyBytes(sequenceData, 0,
                                        currentValue, destinationIndex,
                                        sequenceData.length, FillingType.NOT_FILL);

            // Validate barcode check digit.
            if (barcode != null) {
                FormatBarcodeFieldEntryFileData barcodeFileData =
                    (FormatBarcodeFieldEntryFileData)barcode.getFileData();

                // Set check digit behavior.
                CheckDigitBehaviorType checkDigitBehavior =
                        CheckDigitBehaviorType.valueOfFileData(barcodeFileData.getCheckDigitBehavior());
                // Set barcode type.
                BarcodeType barcodeType =
                        BarcodeType.valueOfFileData(barcodeFileData.getBarcodeType());

                try {
                    // If the recorded window lies inside the value, only that window is checked
                    // and written back in place, since processCheckDigit returns an array of the
                    // same length. Otherwise the whole value is treated as barcode data.
                    if ((barcodeStartIndex < 0)
                            || (barcodeCopyLength <= 0)
                            || ((barcodeStartIndex + barcodeCopyLength)
                                    > value.length)) {
                        value = processCheckDigit(value,
                                                  barcodeType,
                                                  checkDigitBehavior);
                    } else {
                        byte[] barcodeValue = new byte[barcodeCopyLength];
                        System.arraycopy(value, barcodeStartIndex,
                                         barcodeValue, 0, barcodeCopyLength);
                        barcodeValue = processCheckDigit(barcodeValue,
                                                         barcodeType,
                                                         checkDigitBehavior);

                        System.arraycopy(barcodeValue, 0,
                                         value, barcodeStartIndex,
                                         barcodeCopyLength);
                    }
                } catch (InputCheckException e) {
                    e.printStackTrace();
                    throw new FieldValueException(e.getMessage(), e);
                }
            }

            return value;
        }

        return null;
    }

    /**
     * Get value string from text field entry.
     *
     * @param text Text field entry.
     * @return Value string.
     * @exception FieldValueException Failed to get value string.
     * @exception UnsupportedEncodingException Unsupported text encoding.
     */
    private String getTextFieldEntryValueString(TextFieldEntry text)
        throws FieldValueException, UnsupportedEncodingException
    {
        FormatTextFieldEntryFileData fileData =
            (FormatTextFieldEntryFileData)text.getFileData();

        // Set input flag.
        int inputLength = fileData.getInputLength();

        // Get fixed value.
        String fixedValue = fileData.getFixedValue();

        // Get copy field.
        List<FormatCopyFieldFileData> copyFields = fileData.getCopyFields();

        // Set field value.
        String value;
        // Input takes precedence over a fixed value, then copy fields. Only the default value used
        // when nothing was entered goes through checkValue here.
        if (inputLength > 0) {
            // Get text field value.
            value = text.getValue();

            if (value == null) {
                value = text.getDefaultValue();
                try {
                    text.checkValue(value);
                } catch (InputCheckException e) {
                    e.printStackTrace();
                    throw new FieldValueException(e.getMessage(), e);
                }
            }
        } else if (fixedValue.length() > 0) {
            value = fixedValue;
        } else if (copyFields.size() > 0) {
            byte[] copyFieldValue =
                getCopyFieldValue(copyFields, null);
            value = getString(copyFieldValue);
        } else {
            String message =
                ExceptionMessages.getFieldValueTextInvalidEntryTypeString();
            throw new FieldValueException(message);
        }

        return value;
    }

    /**
     * Get value bytes from text field entry.
     *
     * @param text Text field entry.
     * @return Value bytes.
     * @exception FieldValueException Failed to get value bytes.
     * @exception UnsupportedEncodingException Unsupported text encoding.
     */
    private byte[] getTextFieldEntryValueBytes(TextFieldEntry text)
        throws FieldValueException, UnsupportedEncodingException
    {
        FormatTextFieldEntryFileData fileData =
            (FormatTextFieldEntryFileData)text.getFileData();

        // Set input flag.
        int inputLength = fileData.getInputLength();

        // Get fixed value.
        String fixedValue = fileData.getFixedValue();

        // Get copy field.
        List<FormatCopyFieldFileData> copyFields = fileData.getCopyFields();

        // Set field value.
        byte[] value;
        if (inputLength > 0) {
            // Get text field value.
            String inputValue;

            inputValue = text.getValue();

            if (inputValue == null) {
                inputValue = text.getDefaultValue();
                try {
                    text.checkValue(inputValue);
                } catch (InputCheckException e) {
                    e.printStackTrace();
                    throw new FieldValueException(e.getMessage(), e);
                }
            }

            value = getBytes(inputValue, true);
        } else if (fixedValue.length() > 0) {
            value = getBytes(fixedValue, true);
        } else if (copyFields.size() > 0) {
            value = getCopyFieldValue(copyFields, null);
        } else {
            String message =
                ExceptionMessages.getFieldValueTextInvalidEntryTypeString();
            throw new FieldValueException(message);
        }

        return value;
    }

    /**
     * Get value bytes from barcode field entry.
     *
     * @param barcode barcode field entry.
     * @param currentValue Current value.
     * @return Value bytes.
     * @exception FieldValueException Failed to get value bytes.
     * @exception UnsupportedEncodingException Unsupported text encoding.
     */
    private byte[] getBarcodeFieldEntryValue(BarcodeFieldEntry barcode,
                                             byte[] currentValue)
        throws FieldValueException, UnsupportedEncodingException
    {
        FormatBarcodeFieldEntryFileData fileData =
            (FormatBarcodeFieldEntryFileData)barcode.getFileData();

        // Set input flag.
        int inputLength = fileData.getInputLength();

        // Get fixed value.
        int fixedLength = fileData.getFixedLength();

        // Get copy field.
        List<FormatCopyFieldFileData> copyFields = fileData.getCopyFields();

        // Set field value.
        byte[] value;
        // Input takes precedence over a fixed value, and both over copy fields. Input and fixed
        // values are written into currentValue at their 1-based start position, which must lie
        // inside currentValue.
        if (inputLength > 0) {
            // Get text field value.
            String inputValue;

            inputValue = barcode.getValue();

            if (inputValue == null) {
                inputValue = barcode.getDefaultValue();
                try {
                    barcode.checkValue(inputValue);
                } catch (InputCheckException e) {
                    e.printStackTrace();
                    throw new FieldValueException(e.getMessage(), e);
                }
            }

            byte[] byteInputValue = getBytes(inputValue, true);

            int inputStartIndex = fileData.getInputStartPosition() - 1; // Origin 0.

            if (currentValue == null) {
                currentValue = new byte[0];
            }
            // An empty or missing base always fails here, so an earlier entry of the same field
            // must provide it.
            if ((inputStartIndex < 0)
                    || (currentValue.length <= inputStartIndex)) {
                String message =
                    ExceptionMessages.getFieldValueBarcodeInvalidInputStartPositionString();
                throw new FieldValueException(message);
            }

            // Set input filling.
            FillingType inputFilling =
                FillingType.valueOfFileData(fileData.getInputFilling());

            // Copy bytes.
            value = FormatItem.copyBytes(byteInputValue, 0,
                            currentValue, inputStartIndex,
                            inputLength, inputFilling);
        } else if (fixedLength > 0) {
            // Fixed value.
            String fixedValue = fileData.getFixedValue();

            byte[] byteFixedValue = getBytes(fixedValue, true);

            int fixedStartIndex = fileData.getFixedStartPosition() - 1; // Origin 0.

            if (currentValue == null) {
                currentValue = new byte[0];
            }
            if ((fixedStartIndex < 0)
                    || (currentValue.length <= fixedStartIndex)) {
                String message =
                    ExceptionMessages.getFieldValueBarcodeInvalidInputStartPositionString();
                throw new FieldValueException(message);
            }

            // Set fixed filling.
            FillingType fixedFilling =
                FillingType.valueOfFileData(fileData.getFixedFilling());

            // Copy bytes.
            value = copyBytes(byteFixedValue, 0,
                            currentValue, fixedStartIndex,
                            fixedLength, fixedFilling);
        } else if (copyFields.size() > 0) {
            // Get target value for processing.
            int prefixLength = 0;
            int suffixLength = 0;
            // For copy fields, the bytes before the first space are kept as a prefix and those
            // after the last space as a suffix. The copies are laid over the prefix and the suffix
            // is appended. E.g. "AB  CD" keeps "AB" and "CD"; with no space, nothing of the base
            // is kept.
            if (currentValue != null) {
                // Find prefix length.
                int n;
                for (n = 0;
                     n < currentValue.length;
                     ++n) {
                    if ((currentValue[n] & 0xFF) == 0x20) { // Space.
                        prefixLength = n;
                        break;
                    }
                }

                // Find suffix length.
                for (n = currentValue.length - 1;
                     n >= 0;
                     --n) {
                    if ((currentValue[n] & 0xFF) == 0x20) { // Space.
                        suffixLength = currentValue.length - 1 - n;
                        break;
                    }
                }
            }

            // Copy prefix.
            byte[] prefix = new byte[prefixLength];
            if (prefixLength > 0) {
                System.arraycopy(currentValue, 0, prefix, 0, prefixLength);
            }

            // Copy suffix.
            byte[] suffix = new byte[suffixLength];
            if (suffixLength > 0) {
                System.arraycopy(currentValue, currentValue.length - suffixLength,
                                 suffix, 0, suffixLength);
            }

            // Get new value by copy field.
            value = getCopyFieldValue(copyFields, prefix);

            // Set suffix.
            if (suffixLength > 0) {
                // Copy value.
                byte[] copyValue = value;

                // Create new value.
                value = new byte[copyValue.length + suffixLength];
                System.arraycopy(copyValue, 0, value, 0, copyValue.length);
                System.arraycopy(suffix, 0, value, copyValue.length, suffixLength);
            }
        } else {
            String message =
                ExceptionMessages.getFieldValueBarcodeInvalidEntryTypeString();
            throw new FieldValueException(message);
        }

        // Check digits are processed after the value is fully assembled, so they cover input,
        // fixed and copied parts alike.
        if (value != null) {
            // Set check digit behavior.
            CheckDigitBehaviorType checkDigitBehavior =
                    CheckDigitBehaviorType.valueOfFileData(fileData.getCheckDigitBehavior());
            // Set barcode type.
            BarcodeType barcodeType =
                    BarcodeType.valueOfFileData(fileData.getBarcodeType());

            try {
                value = processCheckDigit(value,
                                          barcodeType,
                                          checkDigitBehavior);
            } catch (InputCheckException e) {
                e.printStackTrace();
                throw new FieldValueException(e.getMessage(), e);
            }
        }

        return value;
    }

    /**
     * Get price string from price field entry.
     *
     * @param price Price field entry.
     * @return Price string.
     * @exception FieldValueException Failed to get price string.
     */
    private String getPriceFieldEntryValue(PriceFieldEntry price)
        throws FieldValueException
    {
        FormatPriceFieldEntryFileData fileData =
            (FormatPriceFieldEntryFileData)price.getFileData();

        // Set input flag.
        int inputLength = fileData.getInputLength();

        // Get fixed value.
        String fixedValue = fileData.getFixedValue();

        String fieldInputValue;

        // Input takes precedence over a fixed value, and having neither is an error. Only the
        // default value used when nothing was entered goes through checkValue here.
        if (inputLength > 0) {
            fieldInputValue = price.getValue();

            if (fieldInputValue == null) {
                fieldInputValue = price.getDefaultValue();
                try {
                    price.checkValue(fieldInputValue);
                } catch (InputCheckException e) {
                    e.printStackTrace();
                    throw new FieldValueException(e.getMessage(), e);
                }
            }
        } else if (fixedValue.length() > 0) {
            fieldInputValue = fixedValue;
        } else {
            String message =
                ExceptionMessages.getFieldValuePriceInvalidEntryTypeString();
            throw new FieldValueException(message);
        }

        // Set integer separator.
        String integerDecimalSeparator = "";

        // Separate integer and decimal.
        int decimalSeparatorIndex = fieldInputValue.lastIndexOf('.');
        // The last '.' is the separator. The last ',' counts only when there is no '.'.
        if (decimalSeparatorIndex < 0) {
            decimalSeparatorIndex = fieldInputValue.lastIndexOf((char)0x2C);
        }

        String integerString;
        String decimalString;
        if (decimalSeparatorIndex < 0) {
            integerString = fieldInputValue;
            decimalString = "";
        } else {
            integerDecimalSeparator =
                fieldInputValue.substring(decimalSeparatorIndex,
                                        decimalSeparatorIndex + 1);
            integerString = fieldInputValue.substring(0, decimalSeparatorIndex);
            decimalString =
                    fieldInputValue.substring(decimalSeparatorIndex + 1,
                                          fieldInputValue.length());
        }

        // Set zero if empty to include string of integer value.
        if (integerString.length() <= 0) {
            // An input such as ".5" has an empty integer part. It becomes "0" so parsing succeeds
            // and the output starts with 0.
            integerString = "0";
        }

        // Remove leading zeroes.
        long integerValue = Long.parseLong(integerString);

        // Convert integer value to string.
        String value = Long.toString(integerValue);

        // Set the number of decimal places.
        int decimalPlaces = fileData.getDecimalPlaces();
        // With zero decimal places the decimal part is dropped without rounding, so "12.5" becomes
        // "12". Otherwise shorter decimals are padded with zeros and longer ones kept whole.
        // "0012,5" with 2 places gives "12,50", and "1.234" with 2 places gives "1.234".
        if (decimalPlaces > 0) {
            // Add decimal point.
            if (integerDecimalSeparator.length() <= 0) {
                // With no separator in the input, '.' is used if the default locale formats 1.1
                // with a '.', else ','. E.g. "7" with 2 places gives "7.00" under a US default
                // locale.
                Locale locale = Locale.getDefault();
                NumberFormat numberFormat =
                    NumberFormat.getNumberInstance(locale);
                String formattedNumber = numberFormat.format(1.1);
                if (formattedNumber.contains(".")) {
                    integerDecimalSeparator = ".";
                } else {
                    integerDecimalSeparator = ",";
                }
            }
            value += integerDecimalSeparator;

            // Add decimal.
            value += decimalString;

            int zeroFillingCount =
                    decimalPlaces - decimalString.length();
            // Filling zero.
            for (int n = 0; n < zeroFillingCount; n++) {
                value += "0";
            }
        }

        return value;
    }

    /**
     * Get price string from price field entry.
     *
     * @param price Price field entry.
     * @param anotherResult Return another result flag.
     * @return Calculation result price string.
     * @exception FieldValueException Failed to get price string.
     */
    private String getPriceCalculationResult(PriceFieldEntry price,
                                             boolean anotherResult)
        throws FieldValueException
    {
        String priceString = getPriceFieldEntryValue(price);

        if (priceString == null) {
            return null;
        }

        // The input's own separator is kept for the output. With none, the default locale decides
        // by how it formats 1.1.
        int decimalSeparatorIndex = priceString.lastIndexOf('.');
        if (decimalSeparatorIndex < 0) {
            decimalSeparatorIndex = priceString.lastIndexOf((char)0x2C);
        }

        String decimalSeparator;
        if (decimalSeparatorIndex < 0) {
            Locale locale = Locale.getDefault();
            NumberFormat numberFormat =
                NumberFormat.getNumberInstance(locale);
            String formattedNumber = numberFormat.format(1.1);
            if (formattedNumber.contains(".")) {
                decimalSeparator = ".";
            } else {
                decimalSeparator = ",";
            }
        } else {
            decimalSeparator =
                priceString.substring(decimalSeparatorIndex,
                                    decimalSeparatorIndex + 1);
        }

        // BigDecimal accepts only '.', so a comma separator is converted here and restored at the
        // end.
        priceString = priceString.replace(",", ".");

        BigDecimal priceValue = new BigDecimal(priceString);

        FormatPriceFieldEntryFileData fileData =
            (FormatPriceFieldEntryFileData)price.getFileData();

        // Set calculation type.
        PriceCalculationType calculationType =
            PriceCalculationType.valueOfFileData(fileData.getCalculation());

        // Set rounding type.
        RoundingPlaceType roundingPlace =
            RoundingPlaceType.valueOfFileData(fileData.getRoundingPlace());

        // Set rounding method.
        RoundingMethodType roundingMethod =
            RoundingMethodType.valueOfFileData(fileData.getRoundingMethod());

        // A missing rate is an error rather than being taken as zero.
        BigDecimal taxDiscountPercent = getFormatFinder().getTaxDiscountPercent();
        if (taxDiscountPercent == null) {
            String message =
                ExceptionMessages.getFieldValuePriceTaxDiscountRateNotSetString();
            throw new FieldValueException(message);
        }
        // The stored value is a percentage; e.g. 8 becomes a rate of 0.08.
        BigDecimal rate = taxDiscountPercent;
        rate = rate.multiply(new BigDecimal("0.01"));

        BigDecimal calculationResult;

        // With anotherResult false the field gets the adjusted price, with true the tax or
        // discount amount alone. With price 1000, 8 percent and whole-number rounding,
        // TAX_INCLUDED gives 1080 or 80, and DISCOUNT_PERCENT gives 920 or 80.
        switch (calculationType) {
        case TAX_INCLUDED:
            BigDecimal tax1 = priceValue.multiply(rate);
            tax1 = round(tax1, roundingPlace, roundingMethod);

            if (!anotherResult) {
                calculationResult = priceValue.add(tax1);
            } else {
                calculationResult = tax1;
            }
            break;
        case TAX_EXCLUDED:
            // Here the price already contains the tax, so the tax part is price * rate / (1 +
            // rate), kept to 6 places before the configured rounding. E.g. 1080 at 8 percent: 86.4
            // / 1.08 = 80, so the results are 1000 or 80.
            BigDecimal tax2 = priceValue.multiply(rate);
                    tax2 = tax2.divide(rate.add(BigDecimal.ONE),
                    6, RoundingMode.HALF_EVEN);
            tax2 = round(tax2, roundingPlace, roundingMethod);

            if (!anotherResult) {
                calculationResult = priceValue.subtract(tax2);
            } else {
                calculationResult = tax2;
            }
            break;
        case DISCOUNT_PERCENT:
            BigDecimal discount = priceValue.multiply(rate);
            discount = round(discount, roundingPlace, roundingMethod);

            if (!anotherResult) {
                calculationResult = priceValue.subtract(discount);
            } else {
                calculationResult = discount;
            }
            break;
        default:
            String message =
                ExceptionMessages.getFieldValuePriceUnknownCalculationTypeString();
            throw new FieldValueException(message);
        }

        // Set value.
        String value = calculationResult.toPlainString();
        // Replace decimal point.
        if (!decimalSeparator.equals(".")) {
            value = value.replace(".", decimalSeparator);
        }

        return value;
    }

    /**
     * Get date-time string from date time field entry.
     *
     * @param dateTime Date time field entry.
     * @param anotherField Another field flag.
     * @return Date-time string.
     * @exception FieldValueException Failed to get date-time string.
     * @exception UnsupportedEncodingException Unsupported text encoding.
     */
    private String getDateTimeFieldEntryValue(DateTimeFieldEntry dateTime,
                                              boolean anotherField)
        throws FieldValueException, UnsupportedEncodingException
    {
        FormatDateTimeFieldEntryFileData fileData =
            (FormatDateTimeFieldEntryFileData)dateTime.getFileData();

        DateTimeAdditionalValueUnitType fixedAdditionalValueUnit =
            DateTimeAdditionalValueUnitType.valueOfFileData(fileData.getFixedAdditionalValueUnit());
        DateTimeAdditionalValueUnitType copyAdditionalValueUnit =
            DateTimeAdditionalValueUnitType.valueOfFileData(fileData.getCopyAdditionalValueUnit());
        DateTimeAdditionalValueUnitType additionalValueUnit;
        String additionalValueString;

        // A fixed additional value takes precedence over a copied one.
        if (fixedAdditionalValueUnit != DateTimeAdditionalValueUnitType.NO_ADDITION) {
            // Set fixed additional unit.
            additionalValueUnit = fixedAdditionalValueUnit;
            additionalValueString = getDateTimeAdditionalValue(dateTime);
        } else if (copyAdditionalValueUnit != DateTimeAdditionalValueUnitType.NO_ADDITION) {
            // Set copy additional unit.
            additionalValueUnit = copyAdditionalValueUnit;
            additionalValueString = getDateTimeAdditionalValue(dateTime);
        } else {
            // No additional value.
            additionalValueUnit = DateTimeAdditionalValueUnitType.NO_ADDITION;
            additionalValueString = "0";
        }

        String value;

        // A null additional value makes the whole date null, which the field scan treats as no
        // value from this entry.
        if (additionalValueString == null) {
            value = null;
        } else {
            // Calendar field for the additional value unit.
            int calendarField;
            switch (additionalValueUnit) {
            case NO_ADDITION:
                // NO_ADDITION always comes with the value "0", so this calendar field is never
                // added to.
                calendarField = Calendar.MILLISECOND;
                break;
            case YEAR:
                calendarField = Calendar.YEAR;
                break;
            case MONTH:
                calendarField = Calendar.MONTH;
                break;
            case DAY:
                calendarField = Calendar.DATE;
                break;
            case HOUR:
                calendarField = Calendar.HOUR_OF_DAY;
                break;
            case DAY_MINUS_1:
                calendarField = Calendar.DATE;
                break;
            default:
                String message =
                    ExceptionMessages.getFieldValueDateTimeInvalidAdditionalValueUnitString();
                throw new FieldValueException(message);
            }

            // Convert from String to integer.
            int additionalValue;
            try {
                additionalValue = Integer.parseInt(additionalValueString);
            } catch (NumberFormatException e) {
                e.printStackTrace();
                String message =
                    ExceptionMessages.getFieldValueDateTimeAdditionalValueNotNumberString();
                throw new FieldValueException(message);
            }

            // Get the current date and time.
            Calendar addedDateTime = getFormatFinder().getCurrentDateTime();

            // Add additional-year/month/day.
            if (additionalValue != 0) {

                // DAY_MINUS_1 adds one day less than the value, so 30 adds 29 days. A value of 0
                // skips the addition, so it does not move the date back a day.
                if (additionalValueUnit == DateTimeAdditionalValueUnitType.DAY_MINUS_1) {
                    addedDateTime.add(calendarField, additionalValue - 1);
                } else {
                    addedDateTime.add(calendarField, additionalValue);
                }
            }
            String format;
            FillingType filling;
            FillingType hourFilling;
            FillingType minuteFilling;
            if (anotherField) {
                format = fileData.getAnotherFieldFormat();
                filling =
                    FillingType.valueOfFileData(fileData.getAnotherFieldFilling());
                hourFilling =
                    FillingType.valueOfFileData(fileData.getAnotherFieldHourFilling());
                minuteFilling =
                    FillingType.valueOfFileData(fileData.getAnotherFieldMinuteFilling());
            } else {
                format = fileData.getFormat();
                filling =
                    FillingType.valueOfFileData(fileData.getFilling());
                hourFilling =
                    FillingType.valueOfFileData(fileData.getHourFilling());
                minuteFilling =
                    FillingType.valueOfFileData(fileData.getMinuteFilling());
            }

            int eraAdditionalValue = fileData.getEraAdditionalValue();
            value = formatDateTime(format, addedDateTime, eraAdditionalValue,
                                   filling, hourFilling, minuteFilling);
        }

        return value;
    }

    /**
     * Get date time additional value from date time field entry.
     *
     * @param dateTime Date time field entry.
     * @return Additional value.
     * @exception FieldValueException Failed to get additional value.
     * @exception UnsupportedEncodingException Unsupported text encoding.
     */
    private String getDateTimeAdditionalValue(DateTimeFieldEntry dateTime)
        throws FieldValueException, UnsupportedEncodingException
    {
        FormatDateTimeFieldEntryFileData fileData =
            (FormatDateTimeFieldEntryFileData)dateTime.getFileData();

        DateTimeAdditionalValueUnitType fixedAdditionalValueUnit =
            DateTimeAdditionalValueUnitType.valueOfFileData(fileData.getFixedAdditionalValueUnit());
        DateTimeAdditionalValueUnitType copyAdditionalValueUnit =
            DateTimeAdditionalValueUnitType.valueOfFileData(fileData.getCopyAdditionalValueUnit());

        String additionalValueString = null;

        if (fixedAdditionalValueUnit != DateTimeAdditionalValueUnitType.NO_ADDITION) {
            // With input enabled a typed value is used as is. Without one, the fixed value from
            // the format is taken and checked.
            if (fileData.getFixedAdditionalValueInput()) {
                // Get value from dateTime field entry.
                additionalValueString = dateTime.getValue();

                if (additionalValueString == null) {
                    additionalValueString =
                        fileData.getFixedAdditionalValue();
                    try {
                        dateTime.checkValue(additionalValueString);
                    } catch (InputCheckException e) {
                        e.printStackTrace();
                        throw new FieldValueException(e.getMessage(), e);
                    }
                }
            } else {
                // Get value from format file.
                additionalValueString =
                    fileData.getFixedAdditionalValue();
            }
        } else if (copyAdditionalValueUnit != DateTimeAdditionalValueUnitType.NO_ADDITION) {
            // For a copied value with input enabled, a typed value wins. Otherwise the referenced
            // field's value is used and checked. The reference goes through
            // getReferenceFieldValue, so cycles are rejected.
            if (fileData.getCopyAdditionalValueInput()) {
                // Get value from dateTime field entry.
                additionalValueString = dateTime.getValue();

                if (additionalValueString == null) {
                    int referenceIdNumber =
                        fileData.getCopyAdditionalValueCopyFieldIdNumber();

                    byte[] referenceFieldValue =
                        getReferenceFieldValue(referenceIdNumber);

                    additionalValueString = getString(referenceFieldValue);

                    try {
                        dateTime.checkValue(additionalValueString);
                    } catch (InputCheckException e) {
                        e.printStackTrace();
                        throw new FieldValueException(e.getMessage(), e);
                    }
                }
            } else {
                // Get value from other format field.
                int referenceIdNumber =
                    fileData.getCopyAdditionalValueCopyFieldIdNumber();

                byte[] referenceFieldValue =
                    getReferenceFieldValue(referenceIdNumber);

                additionalValueString = getString(referenceFieldValue);
            }
        }

        String value;
        if (additionalValueString == null) {
            value = null;
        } else {
            // Convert from String to integer.
            int additionalValue;
            try {
                additionalValue = Integer.parseInt(additionalValueString);
                // Parsing and printing again normalises the text, e.g. "007" becomes "7".
                // Non-digits or a value outside the int range is an error.
                value = Integer.toString(additionalValue);
            } catch (NumberFormatException e) {
                e.printStackTrace();
                String message =
                    ExceptionMessages.getFieldValueDateTimeAdditionalValueNotNumberString();
                throw new FieldValueException(message, e);
            }
        }

        return value;
    }

    /**
     * Get sequence field value from sequence field entry.
     *
     * @param sequence Sequence field entry.
     * @return Sequence value.
     * @exception FieldValueException Failed to get sequence value.
     * @exception UnsupportedEncodingException Unsupported text encoding.
     */
    private String getSequenceFieldEntryValue(SequenceFieldEntry sequence)
        throws FieldValueException, UnsupportedEncodingException
    {
        FormatSequenceFieldEntryFileData fileData =
            (FormatSequenceFieldEntryFileData)sequence.getFileData();

        // Set input flag.
        int inputLength = fileData.getInputLength();

        // Get fixed value.
        String fixedValue = fileData.getFixedValue();

        // Get copy field.
        List<FormatCopyFieldFileData> copyFields = fileData.getCopyFields();

        // Set field value.
        String value;
        if (inputLength > 0) {
            value = sequence.getValue();

            if (value == null) {
                value = sequence.getDefaultValue();
                try {
                    sequence.checkValue(value);
                } catch (InputCheckException e) {
                    e.printStackTrace();
                    throw new FieldValueException(e.getMessage(), e);
                }
            }
        } else if (fixedValue.length() > 0) {
            value = fixedValue;
        } else if (copyFields.size() > 0) {
            byte[] copyFieldValue =
                getCopyFieldValue(copyFields, null);
            value = getString(copyFieldValue);
        } else {
            String message =
                ExceptionMessages.getFieldValueSequenceInvalidEntryTypeString();
            throw new FieldValueException(message);
        }

        // Characters are checked for every source, including fixed and copied values.
        if (value != null) {
            // Check characters.
            try {
                sequence.checkCharacter(value);
            } catch (CharacterCheckException e) {
                e.printStackTrace();
                throw new FieldValueException(e.getMessage(), e);
            }
        }

        return value;
    }

    /**
     * Get table field value from table field entry.
     *
     * @param table Table field entry.
     * @param graphic Graphic value flag.
     * @return Table field value.
     * @exception FieldValueException Failed to get table field value.
     * @exception UnsupportedEncodingException Unsupported text encoding.
     */
    private String getTableFieldEntryValue(TableFieldEntry table,
                                           boolean graphic)
        throws FieldValueException, UnsupportedEncodingException
    {
        FormatTableFieldEntryFileData fileData =
            (FormatTableFieldEntryFileData)table.getFileData();

        // Get input name.
        String inputName = fileData.getInputName();
        if (inputName == null) {
            inputName = "";
        }

        // Get input ID number.
        int inputIdNumber = fileData.getInputIdNumber();

        // Get reference field ID number.
        int referenceFieldIdNumber = fileData.getReferenceFieldIdNumber();

        // Set field value.
        String tableRegistrationNumberString;

        // The registration number comes from the table's own input when an input name or ID is
        // set, otherwise from a referenced field.
        if ((inputName.length() > 0) || (inputIdNumber > 0)) {
            // Get registration number from table field entry.
            tableRegistrationNumberString = getTableInputValue(table);
        } else if (referenceFieldIdNumber > 0) {
            // Get registration number from other format field.
            byte[] referenceFieldValue =
                getReferenceFieldValue(referenceFieldIdNumber);

            tableRegistrationNumberString = getString(referenceFieldValue);
        } else {
            String message =
                ExceptionMessages.getFieldValueTableInvalidEntryTypeString();
            throw new FieldValueException(message);
        }

        String value;

        // An empty registration number means no selection and gives an empty value without a
        // lookup. A number with no table data is an error.
        if (tableRegistrationNumberString == null) {
            value = null;
        } else if (tableRegistrationNumberString.length() <= 0) {
            // No input value.
            value = "";
        } else {
            // Input value exist.
            try {
                if (graphic) {
                    // Get file name from table file.
                    value = table.getTableGraphicFileName(tableRegistrationNumberString);
                } else {
                    // Get text from table file.
                    value = table.getTableTextValue(tableRegistrationNumberString);
                }

                if (value == null) {
                    String message
                        = ExceptionMessages.getFieldValueTableNoDataString();
                    throw new FieldValueException(message);
                }
            } catch (IOException e) {
                e.printStackTrace();
                throw new FieldValueException(e.getMessage(), e);
            } catch (InvalidXMLDocumentException e) {
                e.printStackTrace();
                throw new FieldValueException(e.getMessage(), e);
            }
        }

        return value;
    }

    /**
     * Get value from table field entry.
     *
     * @param table Table field entry.
     * @return Value.
     * @exception FieldValueException Failed to get value.
     */
    private String getTableInputValue(TableFieldEntry table)
        throws FieldValueException
    {
        FormatTableFieldEntryFileData fileData =
            (FormatTableFieldEntryFileData)table.getFileData();

        // Get input name.
        String inputName = fileData.getInputName();
        if (inputName == null) {
            inputName = "";
        }

        // Get input ID number.
        int inputIdNumber = fileData.getInputIdNumber();

        // Set field value.
        String value;

        if ((inputName.length() > 0) || (inputIdNumber > 0)) {
            value = table.getValue();

            if (value == null) {
                value = table.getDefaultValue();
                try {
                    table.checkValue(value);
                } catch (InputCheckException e) {
                    e.printStackTrace();
                    throw new FieldValueException(e.getMessage(), e);
                }
            }
        } else {
            value = null;
        }

        return value;
    }

    /**
     * Get value from graphic field entry.
     *
     * @param graphic Graphic field entry.
     * @return Value.
     * @exception FieldValueException Failed to get value.
     */
    private String getGraphicFieldEntryValue(GraphicFieldEntry graphic)
        throws FieldValueException 
    {
        // The value is the file name, or empty when none is set. The bitmap is loaded only so that
        // load and size errors are raised here.
        String value = graphic.getValue();
        if (value == null) {
            value = "";
        }

        // Validate the bitmap.
        getGraphicFieldEntryBitmap(graphic);

        return value;
    }

    /**
     * Get bitmap from graphic field entry.
     *
     * @param graphic Graphic field entry.
     * @return Bitmap.
     * @exception FieldValueException Failed to get bitmap.
     */
    private Bitmap getGraphicFieldEntryBitmap(GraphicFieldEntry graphic)
        throws FieldValueException 
    {
        String fileName = graphic.getValue();

        Bitmap value;

        // A null file name selects the embedded graphic data, then the default graphic, and
        // missing or empty data gives an empty bitmap. An empty file name also gives an empty
        // bitmap.
        if (fileName == null) {
            // Data for format.
            byte[] bitmapData = graphic.getGraphic();
            if (bitmapData == null) {
                bitmapData = graphic.getDefaultGraphic();
            }

            if (bitmapData == null) {
                value = new Bitmap();
            } else if (bitmapData.length <= 0) {
                value = new Bitmap();
            } else {
                try {
                    value = Bitmap.load(bitmapData);
                } catch (IOException e) {
                    e.printStackTrace();
                    String message =
                        ExceptionMessages.getFieldValueGraphicInvalidBitmapDataString();
                    throw new FieldValueException(message);
                }
            }
        } else if (fileName.length() <= 0) {
            value = new Bitmap();
        } else {
            try {
                value = Bitmap.load(fileName);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                String messageFormat =
                    ExceptionMessages.getFieldValueGraphicFileNotFoundString();
                String message = String.format(messageFormat, fileName);
                throw new FieldValueException(message);
            } catch (IOException e) {
                e.printStackTrace();
                String messageFormat =
                    ExceptionMessages.getFieldValueGraphicInvalidBitmapFileString();
                String message = String.format(messageFormat, fileName);
                throw new FieldValueException(message);
            }
        }

        if (value != null) {
            // Get maximum width.
            int maxWidth = graphic.getMaxWidth();
            // Get maximum height.
            int maxHeight = graphic.getMaxHeight();

            // Get bitmap size.
            int width = value.getWidth();
            int height = value.getHeight();

            // A maximum of 0 or less means no limit on that side.
            if (((maxWidth > 0) && (maxWidth < width))
                    || ((maxHeight > 0) && (maxHeight < height))) {
                String messageFormat
                    = ExceptionMessages.getFieldValueGraphicSizeTooLargeString();
                String message = String.format(messageFormat, maxWidth, maxHeight);
                throw new FieldValueException(message);
            }
        }

        return value;
    }

    /**
     * Get field value bytes from binary field entry.
     *
     * @param binary Binary field entry.
     * @return Field value.
     * @exception FieldValueException Failed to get field value.
     * @exception UnsupportedEncodingException Unsupported text string encoding.
     */
    private byte[] getBinaryFieldEntryValue(BinaryFieldEntry binary)
        throws FieldValueException, UnsupportedEncodingException
    {
        FormatBinaryFieldEntryFileData fileData =
            (FormatBinaryFieldEntryFileData)binary.getFileData();

        // Get fixed value.
        byte[] fixedValue = fileData.getFixedValue();

        // Get copy field.
        List<FormatCopyFieldFileData> copyFields = fileData.getCopyFields();

        byte[] value;
        // A fixed value takes precedence over copy fields.
        if (fixedValue.length > 0) {
            value = fixedValue;
        } else if (copyFields.size() > 0) {
            value = getCopyFieldValue(copyFields, null);
        } else {
            String message =
                ExceptionMessages.getFieldValueBinaryInvalidEntryTypeString();
            throw new FieldValueException(message);
        }

        return value;
    }

    /**
     * Get quantity value string from quantity field entry.
     *
     * @param quantity Quantity field entry.
     * @return Quantity value.
     * @exception FieldValueException Failed to get quantity value.
     */
    private String getQuantityFieldEntryValue(QuantityFieldEntry quantity)
        throws FieldValueException
    {
        FormatQuantityFieldEntryFileData fileData =
            (FormatQuantityFieldEntryFileData)quantity.getFileData();

        // Set input flag.
        int inputLength = fileData.getInputLength();

        // Get fixed value.
        int fixedValue = fileData.getFixedValue();

        // Set field value.
        String value;
        if (inputLength > 0) {
            value = quantity.getValue();

            if (value == null) {
                value = quantity.getDefaultValue();
                try {
                    quantity.checkValue(value);
                } catch (InputCheckException e) {
                    e.printStackTrace();
                    throw new FieldValueException(e.getMessage(), e);
                }
            }
        } else if (fixedValue > 0) {
            // A fixed quantity of 0 or less counts as not configured and leads to the error below.
            value = Integer.toString(fixedValue);
        } else {
            String message =
                ExceptionMessages.getFieldValueQuantityInvalidEntryTypeString();
            throw new FieldValueException(message);
        }

        return value;
    }

    /**
     * Get value from copy field data.
     *
     * @param copyFields Copy fields.
     * @param targetValue Target value.
     * @return Copy field value.
     * @exception FieldValueException Failed to get copy field value.
     * @exception UnsupportedEncodingException Unsupported text encoding.
     */
    private byte[] getCopyFieldValue(List<FormatCopyFieldFileData> copyFields,
                                     byte[] targetValue)
        throws FieldValueException, UnsupportedEncodingException
    {
        ArrayList<FieldValue> parents = new ArrayList<FieldValue>(mParents);
        parents.add(this);

        byte[] value;
        if (targetValue == null) {
            value = new byte[0];
        } else {
            value = targetValue;
        }

        // Copy fields are applied in list order, each on top of the value built so far. Positions
        // are 1-based, and 0 or less is rejected.
        for (FormatCopyFieldFileData copyField : copyFields) {
            // Get field ID number.
            int copyFieldIdNumber = copyField.getCopyFieldIdNumber();

            // Get copy field value.
            byte[] copyBytes =
                getReferenceFieldValue(copyFieldIdNumber);

            // Get source start index.
            int sourceStartIndex = copyField.getSourceStartPosition() - 1; // ZERO origin.
            if (sourceStartIndex < 0){
                String message =
                    ExceptionMessages.getFieldValueCopyFieldInvalidSourceStartPositionString();
                throw new FieldValueException(message);
            }

            // Get destination start index.
            int destinationStartIndex = copyField.getDestinationStartPosition() - 1; // ZERO origin.
            if (destinationStartIndex < 0){
                String message =
                    ExceptionMessages.getFieldValueCopyFieldInvalidDestinationStartPositionString();
                throw new FieldValueException(message);
            }

            // Get length.
            int length = copyField.getLength();

            // Get filling.
            FillingType filling =
                FillingType.valueOfFileData(copyField.getFilling());

            // Copy bytes.
            value = FormatItem.copyBytes(copyBytes, sourceStartIndex, value,
                    destinationStartIndex, length, filling);
        }

        return value;
    }

    /**
     * Get price check digit.
     *
     * @param data Four ascii digits of price.
     * @return Price check digit.
     * @exception BarcodeCheckDigitException Failed to calculate check digit.
     */
    private static byte[] getPriceCheckDigit(byte[] data)
        throws BarcodeCheckDigitException
    {
        try {
            String dataString;
            // Convert to ascii string.
            dataString = new String(data, "US-ASCII");

            char[] arrayChar = dataString.toCharArray();
            // Exactly four price digits are required; each must be a decimal digit.
            if (arrayChar.length != 4) {
                throw new BarcodeCheckDigitException();
            }
            int checkDigit = 0;
            for (int n = 0; n < arrayChar.length ;n++) {
                // Convert 1 character to integer.
                int number;
                try {
                    String charString = Character.toString(arrayChar[n]);
                    number = Integer.parseInt(charString);
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                    throw new BarcodeCheckDigitException(e);
                }

                // The weights by position are 2, 2, 3 and 5.
                int weight;
                switch (n) {
                case 0:
                case 1:
                    weight = 2;
                    break;
                case 2:
                    weight = 3;
                    break;
                case 3:
                    weight = 5;
                    break;
                default:
                    throw new BarcodeCheckDigitException();
                }
                number *= weight;

                switch (n) {
                case 0:
                case 1:
                case 3:
                    // For positions 0, 1 and 3 the product loses its tens digit once, so 14
                    // becomes 13 and 45 becomes 41. Position 2 keeps its product.
                    number = number - (number / 10);
                    break;
                default:
                    // No operation.
                    break;
                }
                checkDigit += number;
            }

            // E.g. "1234": 2 + 4 + 9 + (20 - 2) = 33, and 33 * 3 = 99 gives the digit 9.
            byte[] value = Integer.toString((checkDigit * 3) % 10).getBytes("US-ASCII");

            return value;
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            throw new BarcodeCheckDigitException(e);
        }
    }

    /**
     * Get modulus 10 weight 3 check digit.
     *
     * @param data Input data of ascii character.
     * @return Modulus 10 weight 3 check digit.
     * @exception BarcodeCheckDigitException Failed to calculate check digit.
     */
    private static byte[] getModulus10Weight3CheckDigit(byte[] data)
        throws BarcodeCheckDigitException
    {
        try {
            String dataString;
            // Convert to ascii string.
            dataString = new String(data, "US-ASCII");

            char[] arrayChar = dataString.toCharArray();
            int checkDigit = 0;
            for (int n = 0; n < arrayChar.length ;n++) {
                // Convert 1 character to integer.
                int number;
                try {
                    String charString = Character.toString(arrayChar[n]);
                    // Every character must be a decimal digit; anything else ends in
                    // BarcodeCheckDigitException.
                    number = Integer.parseInt(charString);
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                    throw new BarcodeCheckDigitException(e);
                }

                // Weights count from the right, so the result does not depend on the total length.
                // The rightmost digit gets 3, the next 1, and so on. E.g. "12345": 5*3 + 4 + 3*3 +
                // 2 + 1*3 = 33, and 33 % 10 = 3 gives the check digit 10 - 3 = 7.
                if (((arrayChar.length - n) % 2) == 0) {
                    checkDigit += number;
                } else {
                    checkDigit += (number * 3);
                }
            }
            checkDigit %= 10;
            // A sum that is already a multiple of 10 gives 0, not 10.
            if (checkDigit != 0) {
                checkDigit = 10 - checkDigit;
            }

            byte[] value = Integer.toString(checkDigit).getBytes("US-ASCII");

            return value;
        } catch (UnsupportedEncodingException e) {
            // never occurs exception.
            e.printStackTrace();
            throw new BarcodeCheckDigitException(e);
        }
    }

    /**
     * Get Modulus 10 UPC-E check digit.
     *
     * @param data Input data of ascii character.
     * @return Modulus 10 UPC-E check digit.
     * @exception BarcodeCheckDigitException Failed to calculate check digit.
     */
    public static byte[] getModulus10UPCECheckDigit(byte[] data)
        throws BarcodeCheckDigitException
    {
        try {
            String upceData = new String(data, "US-ASCII");

            // The six digits exclude the check digit. A UPC_E value passed through
            // processCheckDigit must therefore be exactly 7 bytes, or this throws.
            if (upceData.length() != 6) {
                // Invalid data.
                throw new BarcodeCheckDigitException(); // invalid value.
            }

            String upcaData;
            // The last digit selects how the six digits expand into a 10-digit string for the
            // weight-3 sum. E.g. "123456" ends in 6 and becomes "12345" + "0000" + "6" =
            // "1234500006". "120453" ends in 3 and becomes "120" + "00000" + "45".
            String lastChar = upceData.substring(5, 6);
            if (lastChar.equals("4")) {
                upcaData = upceData.substring(0, 4);
                upcaData += "00000";
                upcaData += upceData.substring(4, 5);
            } else if (lastChar.equals("3")) {
                upcaData = upceData.substring(0, 3);
                upcaData += "00000";
                upcaData += upceData.substring(3, 5);
            } else if (lastChar.equals("0")
                    || lastChar.equals("1")
                    || lastChar.equals("2")) {
                upcaData = upceData.substring(0, 2);
                upcaData += lastChar;
                upcaData += "0000";
                upcaData += upceData.substring(2, 5);
            } else {
                upcaData = upceData.substring(0, 5);
                upcaData += "0000";
                upcaData += lastChar;
            }

            // The string has no leading number-system digit. A leading zero would add 0 to the
            // sum, because weights count from the right, so the check digit equals that of the
            // zero-prefixed form.
            byte[] upcaBytes = upcaData.getBytes("US-ASCII");
            byte[] value =
                    getModulus10Weight3CheckDigit(upcaBytes);

            return value;
        } catch (UnsupportedEncodingException e) {
            // never occurs exception.
            e.printStackTrace();
            throw new BarcodeCheckDigitException(e);
        }
    }

    /**
     * Get Modulus 43 check digit.
     *
     * @param data Input data of ascii character.
     * @return Modulus 43 check digit.
     * @exception BarcodeCheckDigitException Failed to calculate check digit.
     */
    public static byte[] getModulus43CheckDigit(byte[] data)
        throws BarcodeCheckDigitException
    {
        try {
            String dataString;
            // Convert to ascii string.
            dataString = new String(data, "US-ASCII");

            char[] arrayChar = dataString.toCharArray();
            if (arrayChar.length < 1) {
                throw new BarcodeCheckDigitException(); // Invalid input data.
            }

            int checkDigit = 0;

            // The check value is the sum of the table numbers of all characters, modulo 43. E.g.
            // "AB" gives 10 + 11 = 21, which maps back to 'L'. A character missing from the table
            // ends in BarcodeCheckDigitException.
            for (char c : arrayChar) {
                Integer number =
                    Modulus43CheckDigitCharacter.getNumber(c);
                if (number == null) {
                    // Character not found.
                    throw new BarcodeCheckDigitException(); // invalid value.
                }
                checkDigit += number.intValue();
            }

            Character resultChar =
                Modulus43CheckDigitCharacter.getCharacter(checkDigit % 43);
            if (resultChar == null) {
                // Character not found.
                throw new BarcodeCheckDigitException(); // invalid value.
            }

            byte[] value = resultChar.toString().getBytes("US-ASCII");

            return value;
        } catch (UnsupportedEncodingException e) {
            // never occurs exception.
            e.printStackTrace();
            throw new BarcodeCheckDigitException(e);
        }
    }

    /**
     * Get Check 7-DR digit.
     *
     * @param data Input data of ascii character.
     * @return Check 7-DR check digit.
     * @exception BarcodeCheckDigitException Failed to calculate check digit.
     */
    private static byte[] getCheck7DRCheckDigit(byte[] data)
        throws BarcodeCheckDigitException
    {
        try {
            String dataString;
            // Convert to ascii string.
            dataString = new String(data, "US-ASCII");

            char[] arrayChar = dataString.toCharArray();
            if (arrayChar.length < 1) {
                throw new BarcodeCheckDigitException(); // Invalid input data.
            }

            int checkDigit = 0;

            for (int n = 0; n < arrayChar.length ;n++) {
                // Convert 1 character to integer.
                int number;
                try {
                    String charString = Character.toString(arrayChar[n]);
                    number = Integer.parseInt(charString);
                } catch (NumberFormatException e) {
                    // Character not found.
                    throw new BarcodeCheckDigitException(e); // invalid value.
                }
                // This keeps the running remainder of the decimal number modulo 7, so long inputs
                // do not overflow. E.g. "1234": 1, then 12 % 7 = 5, 53 % 7 = 4, 44 % 7 = 2,
                // matching 1234 = 7 * 176 + 2. The check digit is this remainder, 0 to 6.
                checkDigit = (checkDigit * 10 + number) % 7;
            }

            byte[] value = Integer.toString(checkDigit).getBytes("US-ASCII");

            return value;
        } catch (UnsupportedEncodingException e) {
            // never occurs exception.
            e.printStackTrace();
            throw new BarcodeCheckDigitException(e);
        }
    }

    /**
     * Round a value at the given place.
     *
     * @param value Value.
     * @param place Rounding place.
     * @param method Rounding method.
     * @return Rounded value.
     */
    private static BigDecimal round(BigDecimal value,
                                    RoundingPlaceType place,
                                    RoundingMethodType method)
    {
        BigDecimal decimalEffect;

        // The place names the digit that is rounded away. The value is divided by decimalEffect,
        // rounded to a whole number and multiplied back. ONES_PLACE with HALF_UP: 84 gives 8.4, 8,
        // 80, and 85 gives 8.5, 9, 90. TWO_PLACES_OF_DECIMALS: 1.26 gives 12.6, 13, 1.3. Any other
        // place rounds to a whole number.
        switch (place) {
        case ONES_PLACE:
            decimalEffect = new BigDecimal("10"); // 10^1
            break;
        case TENS_PLACE:
            decimalEffect = new BigDecimal("100"); // 10^2
            break;
        case TWO_PLACES_OF_DECIMALS:
            decimalEffect = new BigDecimal("0.1"); // 10^-1
            break;
        case THREE_PLACES_OF_DECIMALS:
            decimalEffect = new BigDecimal("0.01"); // 10^-2
            break;
        default:
            decimalEffect = new BigDecimal("1");
            break;
        }

        // Set rounding mode.
        RoundingMode roundingMode;
        // DOWN cuts toward zero and UP moves away from zero, also for negative values. Every other
        // method rounds halves away from zero.
        switch (method) {
        case ROUND_DOWN:
            roundingMode = RoundingMode.DOWN;
            break;
        case ROUND_UP:
            roundingMode = RoundingMode.UP;
            break;
        default:
            roundingMode = RoundingMode.HALF_UP;
            break;
        }

        // Set value.
        return value.divide(decimalEffect, 0, roundingMode)
                .multiply(decimalEffect);
    }

    /**
     * Format date and time.
     *
     * @param format Date time format string.
     * @param calendar Date time.
     * @param eraAdditionalValue Additional value of era.
     * @param filling Date time filling.
     * @param hourFilling Hour filling.
     * @param minuteFilling Minute filling.
     * @return Date-time string.
     */
    private static String formatDateTime(String format, Calendar calendar,
                                 int eraAdditionalValue,
                                 FillingType filling,
                                 FillingType hourFilling,
                                 FillingType minuteFilling)
    {
        // Tokens are replaced across the whole string in this order, and text inserted by one step
        // is seen by the later ones. Longer tokens therefore go before their shorter forms: YYYY
        // before YY, MMM before MM, TTTT before TT.
        String value = format;

        // Day of the week (1 byte)
        String dayOfWeekFormat = "a";
        // Calendar.SUNDAY Value : 1 to Calendar.SATURDAY Value : 7
        int weekOfDayNumber = calendar.get(Calendar.DAY_OF_WEEK);
        // convert to 0 to 6
        String weekOfDayString = Integer.toString(weekOfDayNumber - 1);
        // 'a' is replaced first because the "am" inserted at the end contains it. Every literal
        // 'a' becomes the weekday, from 0 for Sunday to 6 for Saturday.
        value = value.replace(dayOfWeekFormat, weekOfDayString);

        // Year (4 bytes)
        String year4Format = "YYYY";
        int year4 = calendar.get(Calendar.YEAR);
        // The four-digit year is padded with spaces, not zeros.
        String year4NumberFormat = getNumberFillingFormat(FillingType.ALIGN_RIGHT_WITH_SPACE, year4Format.length());
        String year4String = String.format(year4NumberFormat, year4);
        value = value.replace(year4Format, year4String);

        // Year (2 bytes)
        String year2Format = "YY";
        // YY is the year modulo 100, zero padded, so 2005 gives "05".
        int year2 = calendar.get(Calendar.YEAR) % 100;
        String year2NumberFormat = getNumberFillingFormat(FillingType.ALIGN_RIGHT_WITH_ZERO, year2Format.length());
        String year2String = String.format(year2NumberFormat, year2);
        value = value.replace(year2Format, year2String);

        // Year - era (2 bytes)
        String yearEraFormat = "WW";
        // The era year adds eraAdditionalValue to the year and keeps the last two digits, space
        // padded. E.g. 2024 with 5 gives "29".
        int yearEra = (calendar.get(Calendar.YEAR) + eraAdditionalValue) % 100;
        String yearEraNumberFormat = getNumberFillingFormat(FillingType.ALIGN_RIGHT_WITH_SPACE, yearEraFormat.length());
        String yearEraString = String.format(yearEraNumberFormat, yearEra);
        value = value.replace(yearEraFormat, yearEraString);

        // Month (1 or 2 bytes)
        int month = calendar.get(Calendar.MONTH) + 1; // convert to 1 to 12
        // ENG
        String monthEnglishFormat = "MMM";
        String monthEnglishString;
        switch (month) {
        case 1:
            monthEnglishString = "JAN";
            break;
        case 2:
            monthEnglishString = "FEB";
            break;
        case 3:
            monthEnglishString = "MAR";
            break;
        case 4:
            monthEnglishString = "APR";
            break;
        case 5:
            monthEnglishString = "MAY";
            break;
        case 6:
            monthEnglishString = "JUN";
            break;
        case 7:
            monthEnglishString = "JUL";
            break;
        case 8:
            monthEnglishString = "AUG";
            break;
        case 9:
            monthEnglishString = "SEP";
            break;
        case 10:
            monthEnglishString = "OCT";
            break;
        case 11:
            monthEnglishString = "NOV";
            break;
        case 12:
            monthEnglishString = "DEC";
            break;
        default:
            monthEnglishString = "   ";
            break;
        }
        value = value.replace(monthEnglishFormat, monthEnglishString);
        // Number
        String monthFormat = "MM";
        // Month and day share the main filling. A filling outside the three aligned kinds gives no
        // fixed width, e.g. "5" rather than "05".
        String monthNumberFormat = getNumberFillingFormat(filling, monthFormat.length());
        String monthString = String.format(monthNumberFormat, month);
        value = value.replace(monthFormat, monthString);

        // Day (1 or 2 bytes)
        String dayFormat = "DD";
        int day = calendar.get(Calendar.DATE);
        String dayNumberFormat = getNumberFillingFormat(filling, dayFormat.length());
        String dayString = String.format(dayNumberFormat, day);
        value = value.replace(dayFormat, dayString);

        // 24-hour (2 bytes)
        String hour24Format = "hh";
        int hour24 = calendar.get(Calendar.HOUR_OF_DAY);
        String hour24NumberFormat = getNumberFillingFormat(hourFilling, hour24Format.length());
        String hour24String = String.format(hour24NumberFormat, hour24);
        value = value.replace(hour24Format, hour24String);
        // 12-hour (2 bytes)
        String hour12Format = "HH";
        // HH uses Calendar.HOUR, 0 to 11, so noon and midnight print as 0.
        int hour12 = calendar.get(Calendar.HOUR);
        String hour12NumberFormat = getNumberFillingFormat(hourFilling, hour12Format.length());
        String hour12String = String.format(hour12NumberFormat, hour12);
        value = value.replace(hour12Format, hour12String);

        // Minute (2 bytes)
        String minuteFormat = "mm";
        int minute = calendar.get(Calendar.MINUTE);
        String minuteNumberFormat = getNumberFillingFormat(minuteFilling, minuteFormat.length());
        String minuteString = String.format(minuteNumberFormat, minute);
        value = value.replace(minuteFormat, minuteString);

        // Time (2 bytes)
        int ampm = calendar.get(Calendar.AM_PM);
        // Japan.
        String amPmJapaneseFormat = "TTTT";
        String ampmJapaneseString;
        if (ampm == Calendar.AM) {  // AM=0 PM=1
            ampmJapaneseString = "午前";
        } else {
            ampmJapaneseString = "午後";
        }
        value = value.replace(amPmJapaneseFormat, ampmJapaneseString);
        // English (upper case)
        String amPmUpperCaseFormat = "TT";
        String ampmUpperString;
        if (ampm == Calendar.AM) {  // AM=0 PM=1
            ampmUpperString = "AM";
        } else {
            ampmUpperString = "PM";
        }
        value = value.replace(amPmUpperCaseFormat, ampmUpperString);
        // English (lower case)
        String amPmLowerCaseFormat = "tt";
        String ampmLowerString;
        if (ampm == Calendar.AM) {  // AM=0 PM=1
            ampmLowerString = "am";
        } else {
            ampmLowerString = "pm";
        }
        value = value.replace(amPmLowerCaseFormat, ampmLowerString);

        return value;
    }

    /**
     * Get number filling format.
     *
     * @param filling Filling.
     * @param length Total length.
     * @return Filling format string.
     */
    private static String getNumberFillingFormat(FillingType filling,
                                         int length)
    {
        String lengthString = Integer.toString(length);
        String value;

        // E.g. 5 at length 2 gives "5 " for left with space, " 5" for right with space, "05" for
        // right with zero, and "5" otherwise. Longer numbers are not cut.
        switch (filling) {
        case ALIGN_LEFT_WITH_SPACE:
            value = "%-" + lengthString + "d";
            break;
        case ALIGN_RIGHT_WITH_SPACE:
            value = "%" + lengthString + "d";
            break;
        case ALIGN_RIGHT_WITH_ZERO:
            value = "%0" + lengthString + "d";
            break;
        default:
            value = "%d";
            break;
        }

        return value;
    }

    /**
     * Conversion class between Modulus number-43 check digit character.
     */
    private static class Modulus43CheckDigitCharacter
    {
        /**
         * The character conversion table for Modulus 43.
         */
        private static TreeMap<Integer, Character> mMap = null;

        /**
         * Get the number from a character.
         *
         * @param c Character of Modulus 43 check digit table.
         * @return Number of Modulus 43 check digit table.
         */
        public static Integer getNumber(Character c)
        {
            // The table is built on first use by either lookup.
            if (mMap == null) {
                constractMap();
            }

            Integer number = null;

            // Iterate through all the elements.
            Iterator<Map.Entry<Integer, Character>> it
                = mMap.entrySet().iterator();

            // The reverse lookup scans the entries in key order and stops at the first character
            // equal to c; each character appears once.
            while (it.hasNext()) {
                // Element from a table.
                Map.Entry<Integer, Character> entry
                    = (Map.Entry<Integer, Character>)it.next();
                // Get a character.
                Character character = entry.getValue();
                if (character.equals(c)) {
                    // Get a number.
                    number = entry.getKey();
                    break;
                }
            }

            return number;
        }

        /**
         * Get the character from a number.
         *
         * @param n Number of Modulus 43 check digit table.
         * @return Character of Modulus 43 check digit table.
         */
        public static Character getCharacter(int n)
        {
            if (mMap == null) {
                constractMap();
            }

            Character value = mMap.get(n);

            return value;
        }

        private static void constractMap()
        {
            mMap = new TreeMap<Integer, Character>();

            mMap.put(0, '0');
            mMap.put(1, '1');
            mMap.put(2, '2');
            mMap.put(3, '3');
            mMap.put(4, '4');
            mMap.put(5, '5');
            mMap.put(6, '6');
            mMap.put(7, '7');
            mMap.put(8, '8');
            mMap.put(9, '9');
            mMap.put(10, 'A');
            mMap.put(11, 'B');
            mMap.put(12, 'C');
            mMap.put(13, 'D');
            mMap.put(14, 'E');
            mMap.put(15, 'F');
            mMap.put(16, 'G');
            mMap.put(17, 'H');
            mMap.put(18, 'I');
            mMap.put(19, 'J');
            mMap.put(20, 'K');
            mMap.put(21, 'L');
            mMap.put(22, 'M');
            mMap.put(23, 'N');
            mMap.put(24, 'O');
            mMap.put(25, 'P');
            mMap.put(26, 'Q');
            mMap.put(27, 'R');
            mMap.put(28, 'S');
            mMap.put(29, 'T');
            mMap.put(30, 'U');
            mMap.put(31, 'V');
            mMap.put(32, 'W');
            mMap.put(33, 'X');
            mMap.put(34, 'Y');
            mMap.put(35, 'Z');
            mMap.put(36, '-');
            mMap.put(37, '.');
            mMap.put(38, ' '); // Space.
            mMap.put(39, '$');
            mMap.put(40, '/');
            mMap.put(41, '+');
            mMap.put(42, '%');
            // A NUL character maps to 43, which adds nothing modulo 43. The lookup for the result
            // uses the sum modulo 43, so key 43 is not asked for there.
            mMap.put(43, (char)0); // Null character.
        }
    }

    private enum CheckDigitType
    {
        NONE,
        MODULUS10_3,		// MOD10(Weight x3)
        MODULUS10_UPCE,		// MOD10(UPC-E)
        MODULUS43,		// CODE39
        CHECK7_DR,		// NW-7
        MODULUS10_3_WITH_PRICE; // Price: MOD10(Weight x3)

        public static CheckDigitType valueFromBarcodeType(BarcodeType barcodeType)
        {
            CheckDigitType value;

            // Types mapped to NONE still pass through the length checks in processCheckDigit but
            // come back unchanged.
            switch (barcodeType) {
            case NW_7:
                value = CheckDigitType.CHECK7_DR;
                break;
            case CODE39:
                value = CheckDigitType.MODULUS43;
                break;

            case ITF:
            case EAN13:
            case EAN8:
            case UPC_A:
            case GS1_DATA_BAR:
                value = CheckDigitType.MODULUS10_3;
                break;
            case EAN13_PRICE:
                value = CheckDigitType.MODULUS10_3_WITH_PRICE;
                break;
            case UPC_E:
                value = CheckDigitType.MODULUS10_UPCE;
                break;

            default:	// Other barcode types.
                value = CheckDigitType.NONE;
                break;
            }

            return value;
        }
    }
}
