/*
 * Gives a barcode field entry its name, length, check types, default value and fixed parts, all
 * read from the FormatBarcodeFieldEntryFileData held by FieldEntry. A positive input length makes
 * the barcode an input item. The string from getPreviousFieldValueString, fetched through a
 * FieldValue built from the field id and the two finders, is then split into three parts: a prefix
 * before the input start position, the input part used as the default, and a suffix after it. With
 * no input length, a positive fixed length makes getValue return the stored fixed value. In that
 * case the prefix, suffix and default are empty. Character checks on EAN13 Price barcodes skip the
 * check digit position.
 */
package jp.co.telrinia.smapri;

import java.io.UnsupportedEncodingException;

/**
 * このクラスはユーザーがデータを入力するバーコード領域の入力エントリーを表します。
 */
public class BarcodeFieldEntry extends FieldEntry {

    private static final long serialVersionUID = 4080394343635472079L;

    /**
     * 指定したパラメーターを使用してこのクラスの新しいインスタンスを生成します。
     * 
     * @param fileData ファイルデータ
     * @param formatFinder ファーマットアイテムファインダ
     * @param projectFinder プロジェクトアイテムファインダ
     */
    BarcodeFieldEntry(FormatBarcodeFieldEntryFileData fileData, FormatItemFinder formatFinder,
            ProjectItemFinder projectFinder) {
        super(fileData, formatFinder, projectFinder);
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        Object cloneObject = super.clone();
        return cloneObject;
    }

    @Override
    public String getFieldName() {
        // The constructor only takes FormatBarcodeFieldEntryFileData, which is the type every
        // getter here casts to.
        FormatBarcodeFieldEntryFileData fileData = (FormatBarcodeFieldEntryFileData) getFileData();
        String value = fileData.getInputName();
        return value;
    }

    @Override
    public int getLength() {
        FormatBarcodeFieldEntryFileData fileData = (FormatBarcodeFieldEntryFileData) getFileData();
        int value = fileData.getInputLength();
        return value;
    }

    @Override
    public CharacterCheckType getCharacterCheckType() {
        FormatBarcodeFieldEntryFileData fileData = (FormatBarcodeFieldEntryFileData) getFileData();
        CharacterCheckType value;
        // A zero or negative input length means the barcode has no user-entered part, so no
        // character check applies.
        if (fileData.getInputLength() > 0) {
            value = CharacterCheckType.valueOfFileData(fileData.getInputCharacterCheck());
        } else {
            value = CharacterCheckType.DONT_CARE;
        }
        return value;
    }

    @Override
    public LengthCheckType getLengthCheckType() {
        FormatBarcodeFieldEntryFileData fileData = (FormatBarcodeFieldEntryFileData) getFileData();
        LengthCheckType value;
        // Same rule as the character check: length checking applies only when there is an input
        // part.
        if (fileData.getInputLength() > 0) {
            value = LengthCheckType.valueOfFileData(fileData.getInputLengthCheck());
        } else {
            value = LengthCheckType.DONT_CARE;
        }
        return value;
    }

    @Override
    public String getDefaultValue() throws FieldValueException {

        String value;

        FormatBarcodeFieldEntryFileData fileData = (FormatBarcodeFieldEntryFileData) getFileData();
        int inputLength = fileData.getInputLength();

        if (inputLength > 0) {

            // 直前の値を取得します。
            int fieldIdNumber = getFieldIdNumber();
            FormatItemFinder formatFinder = getFormatFinder();
            ProjectItemFinder projectFinder = getProjectFinder();
            FieldValue fieldValue = new FieldValue(fieldIdNumber, formatFinder, projectFinder, null);
            // The default is cut from whatever string getPreviousFieldValueString returns for this
            // entry.
            String previousFieldValue = fieldValue.getPreviousFieldValueString(this);

            // 入力部分の開始位置を求めます。
            int inputStartIndex = fileData.getInputStartPosition() - 1;
            // A start position of 0 or less has no valid index and is reported as an error rather
            // than clamped.
            if (inputStartIndex < 0) {

                // 入力開始位置が不正です。
                String message = ExceptionMessages.getFieldValueBarcodeInvalidInputStartPositionString();
                throw new FieldValueException(message);

            }

            int i = inputStartIndex + inputLength;

            try {
                value = substringBytes(previousFieldValue, inputStartIndex, i);
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
                // The encoding failure is wrapped so that callers only ever handle
                // FieldValueException.
                throw new FieldValueException(e.getMessage(), e);
            }
            // A null result from substringBytes is returned as an empty string rather than null.
            if (value == null) {
                value = "";
            }

        }
        else {
            value = "";
        }

        return value;
    }

    /**
     * 値の前部固定部を取得します。
     * 
     * @return 値の前部固定部。
     * @throws FieldValueException 文字列の一部を取得する際に問題が発生した。
     */
    @Override
    public String getPrefix() throws FieldValueException {

        String value;

        FormatBarcodeFieldEntryFileData fileData = (FormatBarcodeFieldEntryFileData) getFileData();
        if (fileData.getInputLength() > 0) {

            // 直前の値を取得します。
            int fieldIdNumber = getFieldIdNumber();
            FormatItemFinder formatFinder = getFormatFinder();
            ProjectItemFinder projectFinder = getProjectFinder();
            FieldValue fieldValue = new FieldValue(fieldIdNumber, formatFinder, projectFinder, null);
            String previousFieldValue = fieldValue.getPreviousFieldValueString(this);

            // 入力開始位置より前が前部固定部
            int prefixLength = fileData.getInputStartPosition() - 1;
            if (prefixLength < 0) {

                // 入力開始位置が不正です。
                String message = ExceptionMessages.getFieldValueBarcodeInvalidInputStartPositionString();
                throw new FieldValueException(message);

            }
            try {
                if (prefixLength <= 0) {
                    value = "";
                }
                else {
                    value = substringBytes(previousFieldValue, 0, prefixLength);
                }
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
                throw new FieldValueException(e.getMessage(), e);
            }

        }
        else {
            value = "";
        }

        return value;

    }

    /**
     * 値の後部固定部を取得します。
     * 
     * @return 値の後部固定部。
     * @throws FieldValueException 文字列の一部を取得する際に問題が発生した。
     */
    @Override
    public String getSuffix() throws FieldValueException {

        String value;

        FormatBarcodeFieldEntryFileData fileData = (FormatBarcodeFieldEntryFileData) getFileData();
        if (fileData.getInputLength() > 0) {

            // 直前の値を取得します。
            int fieldIdNumber = getFieldIdNumber();
            FormatItemFinder formatFinder = getFormatFinder();
            ProjectItemFinder projectFinder = getProjectFinder();
            FieldValue fieldValue = new FieldValue(fieldIdNumber, formatFinder, projectFinder, null);
            String previousFieldValue = fieldValue.getPreviousFieldValueString(this);

            // 入力部分より後ろが後部固定部
            int startIndex = fileData.getInputStartPosition() - 1;
            if (startIndex < 0) {

                // 入力開始位置が不正です。
                String message = ExceptionMessages.getFieldValueBarcodeInvalidInputStartPositionString();
                throw new FieldValueException(message);

            }
            int inputLength = fileData.getInputLength();
            // The suffix starts right after the input part. Start position 3 and input length 4
            // give index 6, and the rest is taken with the one-argument substringBytes.
            int suffixStartIndex = startIndex + inputLength;
            try {
                value = substringBytes(previousFieldValue, suffixStartIndex);
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
                throw new FieldValueException(e.getMessage(), e);
            }

        }
        else {
            value = "";
        }

        return value;
    }

    @Override
    public String getValue() {

        String value;

        FormatBarcodeFieldEntryFileData fileData = (FormatBarcodeFieldEntryFileData) getFileData();
        int inputLength = fileData.getInputLength();
        int fixedLength = fileData.getFixedLength();

        // Input items defer to FieldEntry's own value. Only when there is no input part does a
        // positive fixed length select the stored fixed value; with neither, the value is null.
        if (inputLength > 0) {

            // 入力項目の場合
            value = super.getValue();

        }
        else if (fixedLength > 0) {
            // 固定項目の場合
            value = fileData.getFixedValue();
        }
        else {
            value = null;
        }

        return value;

    }

    @Override
    protected void checkCharacter(String value) throws CharacterCheckException {

        // A null value is not checked at all, so it never raises CharacterCheckException here.
        if (value != null) {

            String checkValue = value;
            BarcodeType barcodeType = getBarcodeType();
            if (barcodeType == BarcodeType.EAN13_PRICE) {
                try {
                    String prefix = getPrefix();
                    if (prefix == null) {
                        prefix = "";
                    }

                    // String.getBytes replaces characters that US-ASCII cannot map, so a round
                    // trip changes any non-ASCII text. The equality test below then fails, and the
                    // whole value is checked.
                    byte[] prefixBytes = prefix.getBytes("US-ASCII");
                    String encodedPrefix = new String(prefixBytes, "US-ASCII");
                    byte[] valueBytes = value.getBytes("US-ASCII");
                    String encodedValue = new String(valueBytes, "US-ASCII");
                    // US-ASCIIとして扱える場合のみチェックデジット部分を除外して検査します
                    if (encodedPrefix.equals(prefix) && encodedValue.equals(value)) {

                        int prefixLength = prefix.length();
                        int valueLength = value.length();
                        // Positions are counted over prefix plus value, and the character at
                        // overall index 7 is dropped. For example, prefix "12" and value
                        // "3456789012" give "34567" (length min(10, 5)) plus "9012" (from index
                        // 6), leaving out the '8'.
                        int lengthBeforeCheckDigit = Math.min(valueLength, 7 - prefixLength);
                        if (lengthBeforeCheckDigit > 0) {
                            checkValue = value.substring(0, lengthBeforeCheckDigit);
                        }
                        else {
                            // A prefix of 7 or more characters leaves nothing before the check
                            // digit.
                            checkValue = "";
                        }
                        // With a prefix of 8 or more characters this index is 0, so the whole
                        // value is appended and nothing is excluded.
                        int indexAfterCheckDigit = Math.max(0, 8 - prefixLength);
                        if (indexAfterCheckDigit < valueLength) {
                            checkValue += value.substring(indexAfterCheckDigit);
                        }
                    }

                } catch (FieldValueException e) {
                    // 何もしない
                } catch (UnsupportedEncodingException e) {
                    // 何もしない
                }
            }
            super.checkCharacter(checkValue);
        }
    }

    /**
     * このバーコードのバーコードタイプを取得します。
     * 
     * @return バーコードのバーコードタイプ。
     */
    public BarcodeType getBarcodeType() {
        FormatBarcodeFieldEntryFileData fileData = (FormatBarcodeFieldEntryFileData) getFileData();
        // Unrecognized barcode type strings map to EAN13 through BarcodeType.valueOfFileData.
        BarcodeType value = BarcodeType.valueOfFileData(fileData.getBarcodeType());
        return value;
    }

    /**
     * このバーコードのチェックデジット動作タイプを取得します。
     * 
     * @return バーコードのチェックデジット動作タイプ。
     */
    public CheckDigitBehaviorType getCheckDigitBehavior() {
        FormatBarcodeFieldEntryFileData fileData = (FormatBarcodeFieldEntryFileData) getFileData();
        CheckDigitBehaviorType value = CheckDigitBehaviorType.valueOfFileData(fileData.getCheckDigitBehavior());
        return value;
    }

    @Override
    boolean isInputItem() {
        FormatBarcodeFieldEntryFileData fileData = (FormatBarcodeFieldEntryFileData) getFileData();
        // Uses the same input-length test as the check-type getters above, so input-item status
        // and active checks agree.
        return fileData.getInputLength() > 0;
    }

}
