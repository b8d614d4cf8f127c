/*
 * Exposes a sequence-number input field by reading its settings from the
 * FormatSequenceFieldEntryFileData given at construction; every getter casts getFileData() back to
 * that type. The field is always numeric and required. Unlike the quantity entry, its default and
 * fixed values are strings, and its range comes from the file data as longs. checkValue runs the
 * parent's checks, parses the text as a long and applies the range only when at least one bound is
 * non-zero.
 */
package jp.co.telrinia.smapri;

/**
 * 連番入力項目を表すクラスです。
 *
 */
public class SequenceFieldEntry extends FieldEntry {
    // バージョン。
    private static final long serialVersionUID = 497293176926471479L;
    
    SequenceFieldEntry(FormatSequenceFieldEntryFileData fileData, FormatItemFinder formatFinder, ProjectItemFinder projectFinder) {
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
        FormatSequenceFieldEntryFileData fileData = (FormatSequenceFieldEntryFileData)getFileData();
        String value = fileData.getInputName();
        return value;
    }
    
    // 最大入力文字数を取得します。
    public int getLength() {
        FormatSequenceFieldEntryFileData fileData = (FormatSequenceFieldEntryFileData)getFileData();
        int value = fileData.getInputLength();
        return value;
    }
    
    // 文字チェックタイプを取得します。
    public CharacterCheckType getCharacterCheckType() {
        CharacterCheckType value = CharacterCheckType.NUMERIC;
        return value;
    }
    
    // 最小桁数チェックタイプを取得します。
    public LengthCheckType getLengthCheckType() {
        LengthCheckType value = LengthCheckType.INPUT_REQUIRED;
        return value;
    }

    // デフォルト値を取得します。
    public String getDefaultValue() {
        FormatSequenceFieldEntryFileData fileData = (FormatSequenceFieldEntryFileData)getFileData();
        String value = fileData.getInputDefaultValue();
        // A null default becomes an empty string, so callers never receive null from this getter.
        value = (value == null ? "" : value);
        return value;
    }
    
    // 値を取得します。
    public String getValue() {
        String value = null;
        FormatSequenceFieldEntryFileData fileData = (FormatSequenceFieldEntryFileData)getFileData();
        int inputLength = fileData.getInputLength();
        String fixedValue = fileData.getFixedValue();
        // A positive input length returns the value the user entered. Otherwise a non-empty fixed
        // string is returned, and an empty one gives null. The fixed value must be non-null on
        // that path, because length() is called on it.
        if (inputLength > 0) {
            value = super.getValue();
        } else if (fixedValue.length() > 0) {
            value = fileData.getFixedValue();
        }
        return value;
    }
    
    // 予約保護を取得します。
    public boolean isProtection() {
        boolean value = false;
        FormatSequenceFieldEntryFileData fileData = (FormatSequenceFieldEntryFileData)getFileData();
        // Taken directly from the file data, with no default applied here.
        value = fileData.getProtection();
        return value;
    }
    
    // 入力項目かどうかを取得します。
    boolean isInputItem() {
        FormatSequenceFieldEntryFileData fileData = (FormatSequenceFieldEntryFileData)getFileData();
        boolean value = (fileData.getInputLength() > 0);
        return value;
    }
    
    // 入力値のエラーチェックを行います。
    @Override
    protected void checkValue(String value) throws InputCheckException {
        // The parent's checks run first, so text they reject is never parsed below.
        super.checkValue(value);

        long longValue;
        try {
            // Parsing as a long accepts digits beyond int range, such as "12345678901".
            // Non-numeric text gets the numeric-character message.
            longValue = Long.parseLong(value);
        } catch (NumberFormatException e) {
            e.printStackTrace();
            String message = ExceptionMessages.getCharacterCheckNumericString();
            throw new InputCheckException(message);
        }
        FormatSequenceFieldEntryFileData fileData = (FormatSequenceFieldEntryFileData)getFileData();
        long maximum = fileData.getMaxValue();
        long minimum = fileData.getMinValue();
        // When both bounds are 0, there is no range limit. Otherwise both bounds apply: with
        // minimum 1 and maximum 9999, "0" fails the minimum check and "10000" fails the maximum
        // check, each with the bound filled into the message.
        if (maximum != 0 || minimum != 0) {
            if (longValue > maximum) {
                String format = ExceptionMessages.getGreaterThanMaximumValueString();
                String message = String.format(format, Long.toString(maximum));
                throw new InputCheckException(message);
            }
            if (longValue < minimum) {
                String format = ExceptionMessages.getLessThanMinimumValueString();
                String message = String.format(format, Long.toString(minimum));
                throw new InputCheckException(message);
            }
        }
    }
}
