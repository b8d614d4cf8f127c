/*
 * Exposes a quantity input field of a format by reading its settings from the
 * FormatQuantityFieldEntryFileData given at construction. Every getter casts getFileData() back to
 * that type, so the entry relies on being built with that file data. The field is always numeric
 * and required. getValue chooses between the value held by FieldEntry and a fixed value from the
 * file data. checkValue runs the parent's checks and then adds its own integer range check.
 */
package jp.co.telrinia.smapri;

/**
 * 数量欄入力項目を表すクラスです。
 *
 */
public class QuantityFieldEntry extends FieldEntry {
    // バージョン。
    private static final long serialVersionUID = 3219658633806316127L;
    
    QuantityFieldEntry(FormatQuantityFieldEntryFileData fileData, FormatItemFinder formatFinder, ProjectItemFinder projectFinder) {
        super(fileData, formatFinder, projectFinder);
    }
    
    /**
     * このインスタンスの複製を作成します。<br> 参照型のフィールドは、基本的に新規インスタンスで置き換えられます。
     * ただし、新しい値を割り当てることが出来ないフィールドに関しては、古い参照が設定されることがあります。
     * 
     * @return このインスタンスの複製。
     * @exception CloneNotSupportedException <code>Cloneable</code>
     * インターフェイスを実装していない場合に発生します。
     * @see java.lang.Object#clone()
     */
    @Override
    public Object clone() throws CloneNotSupportedException {
        Object value = super.clone();
        return value;
    }
    
    
    // 項目名を取得します。
    public String getFieldName() {
        FormatQuantityFieldEntryFileData fileData = (FormatQuantityFieldEntryFileData)getFileData();
        String value = fileData.getInputName();
        return value;
    }
    
    // 最大入力文字数を取得します。
    public int getLength() {
        FormatQuantityFieldEntryFileData fileData = (FormatQuantityFieldEntryFileData)getFileData();
        int value = fileData.getInputLength();
        return value;
    }
    
    // 文字チェックタイプを取得します。
    public CharacterCheckType getCharacterCheckType() {
        // Fixed by this class regardless of file data, so a quantity is always checked as numeric.
        CharacterCheckType value = CharacterCheckType.NUMERIC;
        return value;
    }
    
    // 最小桁数チェックタイプを取得します。
    public LengthCheckType getLengthCheckType() {
        // Also fixed, so a quantity can never be left empty.
        LengthCheckType value = LengthCheckType.INPUT_REQUIRED;
        return value;
    }

    // デフォルト値を取得します。
    public String getDefaultValue() {
        FormatQuantityFieldEntryFileData fileData = (FormatQuantityFieldEntryFileData)getFileData();
        // The file stores the default as an int, so it is converted to decimal text; a default of
        // 1 gives "1".
        String value = Integer.toString(fileData.getInputDefaultValue());
        return value;
    }
    
    // 値を取得します。
    public String getValue() {
        String value = null;
        FormatQuantityFieldEntryFileData fileData = (FormatQuantityFieldEntryFileData)getFileData();
        int inputLength = fileData.getInputLength();
        int fixedValue = fileData.getFixedValue();
        // A positive input length means the user types the value, so the value held by FieldEntry
        // is returned. Otherwise a positive fixed value is returned as text, and a fixed value of
        // 0 or less gives null. For example, length 0 with fixed value 3 gives "3".
        if (inputLength > 0) {
            value = super.getValue();
        } else if (fixedValue > 0) {
            value = Integer.toString(fixedValue);
        }
        return value;
    }
    
    // 入力後戻り画面を取得します。
    public ReturningScreenType getReturningScreen() {
        FormatQuantityFieldEntryFileData fileData = (FormatQuantityFieldEntryFileData)getFileData();
        ReturningScreenType value = ReturningScreenType.valueOfFileData(fileData.getReturningScreen());
        return value;
    }
    
    // 入力項目かどうかを取得します。
    boolean isInputItem() {
        FormatQuantityFieldEntryFileData fileData = (FormatQuantityFieldEntryFileData)getFileData();
        // Uses the same test as the first branch of getValue, so the two always agree on whether
        // the user supplies the value.
        boolean value = (fileData.getInputLength() > 0);
        return value;
    }
    
    // 入力値のエラーチェックを行います。
    @Override
    protected void checkValue(String value) throws InputCheckException {
        // The parent's checks run first, so anything they reject never reaches the numeric parsing
        // below.
        super.checkValue(value);
        
        int intValue;
        try {
            // Text that is not a decimal int is reported with the numeric-character message after
            // its stack trace is printed. This includes values beyond int range, such as
            // "9999999999".
            intValue = Integer.parseInt(value);
        } catch (NumberFormatException e) {
            e.printStackTrace();
            String message = ExceptionMessages.getCharacterCheckNumericString();
            throw new InputCheckException(message);
        }
        // With these bounds, the only rejection possible is a value below 1. For example, "0" or
        // "-5" gets the less-than-minimum message with "1" filled in.
        int minimum = 1, maximum = Integer.MAX_VALUE;
        if (minimum <= maximum) {
            if (intValue > maximum) {
                String format = ExceptionMessages.getGreaterThanMaximumValueString();
                String message = String.format(format, Integer.toString(maximum));
                throw new InputCheckException(message);
            }
            if (intValue < minimum) {
                String format = ExceptionMessages.getLessThanMinimumValueString();
                String message = String.format(format, Integer.toString(minimum));
                throw new InputCheckException(message);
            }
        }
    }
}
