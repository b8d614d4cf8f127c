package jp.co.telrinia.smapri;

/**
 * ラベルサイズ単位タイプを表す列挙型です。
 *
 */
public enum SheetSizeUnitType {
    /** ドット */
    DOT,
    /** ミリ */
    MM,
    ;
    
    static SheetSizeUnitType valueOfFileData(String data) {
        SheetSizeUnitType value = DOT;
        if (data.equalsIgnoreCase("dot") || data.equalsIgnoreCase("0")) {
            value = DOT;
        } else if (data.equalsIgnoreCase("mm") || data.equalsIgnoreCase("1")) {
            value = MM;
        }
        return value;
    }
};
