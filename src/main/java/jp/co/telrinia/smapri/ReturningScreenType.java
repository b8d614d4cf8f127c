/*
 * Names the screen to return to after input, and converts the file's name or digit spelling into
 * one of these constants.
 */
package jp.co.telrinia.smapri;

/**
 * 戻り画面タイプを表す列挙型です。
 *
 */
public enum ReturningScreenType {
    /** 書式選択画面 */
    FORMAT_SELECTION_SCREEN,
    /** 1フィールド目の入力画面 */
    FIRST_FIELD_ENTRY_SCREEN,
    /** 指定なし */
    NOT_SPECIFIED
    ;
    
    /**
     * Names and the digits "0" to "2" match ignoring case. Anything unrecognised, such as "3",
     * gives NOT_SPECIFIED, the same as "2". Null input throws NullPointerException.
     */
    static ReturningScreenType valueOfFileData(String data) {
        ReturningScreenType value = NOT_SPECIFIED;
        if (data.equalsIgnoreCase("formatSelectionScreen") || data.equalsIgnoreCase("0")) {
            value = FORMAT_SELECTION_SCREEN;
        } else if (data.equalsIgnoreCase("firstFieldEntryScreen") || data.equalsIgnoreCase("1")) {
            value = FIRST_FIELD_ENTRY_SCREEN;
        } else if (data.equalsIgnoreCase("notSpecified") || data.equalsIgnoreCase("2")) {
            value = NOT_SPECIFIED;
        }
        return value;
    }
};
