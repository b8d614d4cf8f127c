/*
 * Rounding methods for numeric values, decoded from file data by name or digit code.
 */
package jp.co.telrinia.smapri;

/**
 * 丸め方法タイプを表す列挙型です。
 *
 */
enum RoundingMethodType {
    /** 切り捨て */
    ROUND_DOWN,
    /** 切り上げ */
    ROUND_UP,
    /** 四捨五入 */
    ROUNDED_NEAREST
    ;
    
    /**
     * Matches names or "0" to "2", ignoring case. Unmatched text falls back to ROUNDED_NEAREST, so
     * "roundedNearest", "2" and "x" all give the same constant.
     */
    static RoundingMethodType valueOfFileData(String data) {
        RoundingMethodType value = ROUNDED_NEAREST;
        if (data.equalsIgnoreCase("roundDown") || data.equalsIgnoreCase("0")) {
            value = ROUND_DOWN;
        } else if (data.equalsIgnoreCase("roundUp") || data.equalsIgnoreCase("1")) {
            value = ROUND_UP;
        } else if (data.equalsIgnoreCase("roundedNearest") || data.equalsIgnoreCase("2")) {
            value = ROUNDED_NEAREST;
        }
        return value;
    }
};
