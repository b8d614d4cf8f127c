/*
 * Enumerates seven character-type settings and turns their text form in file data, a name or a
 * digit, into a constant.
 */
package jp.co.telrinia.smapri;

/**
 * 文字の種類チェック
 */
public enum CharacterCheckType {
    /**
     * 問わない
     */
    DONT_CARE,
    /**
     * 半角数字
     */
    NUMERIC,
    /**
     * 英記号
     */
    ALPHA_SYMBOLIC,
    /**
     * カナ
     */
    KANA,
    /**
     * 英数記号
     */
    ALPHA_NUMERIC_SYMBOLIC,
    /**
     * カナ数
     */
    KANA_NUMERIC,
    /**
     * カナ英記号
     */
    KANA_ALPHA_SYMBOLIC,
    ;
    
    /**
     * Compares case-insensitively with a camel-case name or the digit equal to the constant's
     * declaration position, so "KANA" or "3" gives KANA; unrecognized text falls back to
     * DONT_CARE, and null throws NullPointerException because the method is called on the
     * argument.
     */
    static CharacterCheckType valueOfFileData(String strValue) {
        final CharacterCheckType type;
        if (strValue.equalsIgnoreCase("dontCare") || strValue.equalsIgnoreCase("0")) {
            type = DONT_CARE;
        }
        else if (strValue.equalsIgnoreCase("numeric") || strValue.equalsIgnoreCase("1")) {
            type = NUMERIC;
        }
        else if (strValue.equalsIgnoreCase("alphaSymbolic") || strValue.equalsIgnoreCase("2")) {
            type = ALPHA_SYMBOLIC;
        }
        else if (strValue.equalsIgnoreCase("kana") || strValue.equalsIgnoreCase("3")) {
            type = KANA;
        }
        else if (strValue.equalsIgnoreCase("alphaNumericSymbolic") || strValue.equalsIgnoreCase("4")) {
            type = ALPHA_NUMERIC_SYMBOLIC;
        }
        else if (strValue.equalsIgnoreCase("kanaNumeric") || strValue.equalsIgnoreCase("5")) {
            type = KANA_NUMERIC;
        }
        else if (strValue.equalsIgnoreCase("kanaAlphaSymbolic") || strValue.equalsIgnoreCase("6")) {
            type = KANA_ALPHA_SYMBOLIC;
        }
        else {
            type = DONT_CARE;
        }
        
        return type;
    }
}
