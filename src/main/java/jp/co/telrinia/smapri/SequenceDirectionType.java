/*
 * Whether a sequence number counts up or down, decoded from file data.
 */
package jp.co.telrinia.smapri;

/**
 * 連番演算方向タイプを表す列挙型です。
 *
 */
enum SequenceDirectionType {
    /** 加算 */
    ADDITION,
    /** 減算 */
    SUBTRACTION
    ;

    /**
     * Only "subtraction" or "1", ignoring case, selects SUBTRACTION; every other string gives
     * ADDITION.
     */
    static SequenceDirectionType valueOfFileData(String data) {
        SequenceDirectionType value = ADDITION;
        if (data.equalsIgnoreCase("addition") || data.equalsIgnoreCase("0")) {
            value = ADDITION;
        } else if (data.equalsIgnoreCase("subtraction") || data.equalsIgnoreCase("1")) {
            value = SUBTRACTION;
        }
        return value;
    }
};
