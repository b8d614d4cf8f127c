/*
 * Lists the barcode symbologies a format can use and maps file data strings onto them. The
 * constant order does not follow the numeric file codes: CODE128_B, CODE128_C and GS1_DATA_BAR
 * read codes 13, 14 and 15. Ordinals therefore must not be used as codes.
 */
package jp.co.telrinia.smapri;

/**
 * このクラスはバーコードの種類を定義します。
 */
public enum BarcodeType {

    /**
     * NW-7 バーコードを表します。
     */
    NW_7,

    /**
     * CODE39 バーコードを表します。
     */
    CODE39,

    /**
     * ITF バーコードを表します。
     */
    ITF,

    /**
     * EAN13 バーコードを表します。
     */
    EAN13,

    /**
     * EAN13 Price バーコードを表します。
     */
    EAN13_PRICE,

    /**
     * EAN8 バーコードを表します。
     */
    EAN8,

    /**
     * UPC-A バーコードを表します。
     */
    UPC_A,

    /**
     * UPC-E バーコードを表します。
     */
    UPC_E,

    /**
     * CODE128 A バーコードを表します。
     */
    CODE128_A,
    
    /**
     * GS1-128 バーコードを表します。
     */
    GS1_128,
    
    /**
     * QR2 バーコードを表します。
     */
    QR2,

    /**
     * CODE128 B バーコードを表します。
     */
    CODE128_B,
    
    /**
     * CODE128 C バーコードを表します。
     */
    CODE128_C,
    
    /**
     * GS1 DataBar バーコードを表します。
     */
    GS1_DATA_BAR;

    /**
     * ファイルデータ文字列をバーコードタイプに展開します。
     * 
     * @param s ファイルデータ文字列。
     * @return 展開されたバーコードタイプ。
     */
    static BarcodeType valueOfFileData(String s) {

        // Each branch accepts either a name or a numeric code, compared ignoring case. Names are
        // spelled as in the file data, such as "NW-7", "EAN13Price" and "GS1-DataBar", not as the
        // constant names.
        BarcodeType value;

        // s must not be null, because equalsIgnoreCase is called on it.
        if (s.equalsIgnoreCase("NW-7") || s.equalsIgnoreCase("0")) {
            value = NW_7;
        } else if (s.equalsIgnoreCase("CODE39") || s.equalsIgnoreCase("1")) {
            value = CODE39;
        } else if (s.equalsIgnoreCase("ITF") || s.equalsIgnoreCase("2")) {
            value = ITF;
        } else if (s.equalsIgnoreCase("EAN13") || s.equalsIgnoreCase("3")) {
            value = EAN13;
        } else if (s.equalsIgnoreCase("EAN13Price") || s.equalsIgnoreCase("4")) {
            value = EAN13_PRICE;
        } else if (s.equalsIgnoreCase("EAN8") || s.equalsIgnoreCase("5")) {
            value = EAN8;
        } else if (s.equalsIgnoreCase("UPC-A") || s.equalsIgnoreCase("6")) {
            value = UPC_A;
        } else if (s.equalsIgnoreCase("UPC-E") || s.equalsIgnoreCase("7")) {
            value = UPC_E;
        } else if (s.equalsIgnoreCase("CODE128_A") || s.equalsIgnoreCase("8")) {
            value = CODE128_A;
        } else if (s.equalsIgnoreCase("GS1-128") || s.equalsIgnoreCase("9")) {
            value = GS1_128;
        } else if (s.equalsIgnoreCase("QR2") || s.equalsIgnoreCase("10")) {
            value = QR2;
        } else if (s.equalsIgnoreCase("CODE128_B") || s.equalsIgnoreCase("13")) {
            value = CODE128_B;
        } else if (s.equalsIgnoreCase("CODE128_C") || s.equalsIgnoreCase("14")) {
            value = CODE128_C;
        } else if (s.equalsIgnoreCase("GS1-DataBar") || s.equalsIgnoreCase("15")) {
            value = GS1_DATA_BAR;
        } else {
            // Any other string, including the codes 11 and 12, yields EAN13 rather than an error.
            value = EAN13;
        }

        return value;

    }

}
