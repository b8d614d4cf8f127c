package jp.co.telrinia.smapri;

/**
 * 桁埋めの種類を表す列挙型です。
 */
enum FillingType {
    /** 桁埋めしない */
    NOT_FILL,
    /** 左詰めで空白埋め */
    ALIGN_LEFT_WITH_SPACE,
    /** 右詰めで空白埋め */
    ALIGN_RIGHT_WITH_SPACE,
    /** 右詰めでゼロ埋め */
    ALIGN_RIGHT_WITH_ZERO
    ;

    /**
     * Accepts the name or its digit "0" to "3", ignoring case. Anything unrecognised, an empty or
     * absent value included, counts as NOT_FILL.
     */
    static FillingType valueOfFileData(String data) {
        FillingType value = NOT_FILL;
        if (data == null) {
            value = NOT_FILL;
        } else if (data.equalsIgnoreCase("alignLeftWithSpace") || data.equalsIgnoreCase("1")) {
            value = ALIGN_LEFT_WITH_SPACE;
        } else if (data.equalsIgnoreCase("alignRightWithSpace") || data.equalsIgnoreCase("2")) {
            value = ALIGN_RIGHT_WITH_SPACE;
        } else if (data.equalsIgnoreCase("alignRightWithZero") || data.equalsIgnoreCase("3")) {
            value = ALIGN_RIGHT_WITH_ZERO;
        }
        return value;
    }
};
