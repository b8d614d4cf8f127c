/*
 * Lists the kinds of print item a format can hold and maps their spellings in file data to these
 * constants. valueOfFileData accepts either the item name or its digit code, ignoring case, and
 * falls back to UNKNOWN for anything it does not recognise.
 */
package jp.co.telrinia.smapri;

/**
 * 印字項目タイプを表す列挙型です。
 *
 */
public enum PrintItemType {
    /** 不明 */
    UNKNOWN,
    /** 文字列 */
    TEXT,
    /** バーコード */
    BARCODE,
    /** 価格 */
    PRICE,
    /** 日時 */
    DATE_TIME,
    /** 連番 */
    SEQUENCE,
    /** 画像 */
    GRAPHIC,
    /** 横線 */
    LINE,
    /** 枠線 */
    FRAME,
    /** ドローテーブル */
    TABLE,
    /** コマンド */
    COMMAND
    ;
    
    /**
     * Each constant except UNKNOWN matches one name or one digit from "0" to "9" through
     * equalsIgnoreCase. For example, "TEXT", "text" and "0" all give TEXT, while "10" or "" give
     * UNKNOWN. A null argument throws NullPointerException at the first comparison.
     */
    static PrintItemType valueOfFileData(String data) {
        PrintItemType value = UNKNOWN;
        if (data.equalsIgnoreCase("text") || data.equalsIgnoreCase("0")) {
            value = TEXT;
        } else if (data.equalsIgnoreCase("barcode") || data.equalsIgnoreCase("1")) {
            value = BARCODE;
        } else if (data.equalsIgnoreCase("price") || data.equalsIgnoreCase("2")) {
            value = PRICE;
        } else if (data.equalsIgnoreCase("dateTime") || data.equalsIgnoreCase("3")) {
            value = DATE_TIME;
        } else if (data.equalsIgnoreCase("sequence") || data.equalsIgnoreCase("4")) {
            value = SEQUENCE;
        } else if (data.equalsIgnoreCase("graphic") || data.equalsIgnoreCase("5")) {
            value = GRAPHIC;
        } else if (data.equalsIgnoreCase("line") || data.equalsIgnoreCase("6")) {
            value = LINE;
        } else if (data.equalsIgnoreCase("frame") || data.equalsIgnoreCase("7")) {
            value = FRAME;
        } else if (data.equalsIgnoreCase("table") || data.equalsIgnoreCase("8")) {
            value = TABLE;
        } else if (data.equalsIgnoreCase("command") || data.equalsIgnoreCase("9")) {
            value = COMMAND;
        }
        return value;
    }
};
