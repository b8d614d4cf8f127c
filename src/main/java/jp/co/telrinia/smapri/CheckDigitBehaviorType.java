/*
 * Enumerates three check-digit settings and parses them from file text.
 */
package jp.co.telrinia.smapri;

/**
 * チェックデジット処理設定
 */
public enum CheckDigitBehaviorType {
    /**
     * 対象外
     */
    NO_ACTION,
    /**
     * 生成
     */
    GENERATION,
    /**
     * チェック
     */
    CHECK_INPUT,
    ;
    /**
     * Accepts "noAction", "generation" or "checkInput" in any case, or the digits 0 to 2 in
     * declaration order; anything else yields NO_ACTION.
     */
    static CheckDigitBehaviorType valueOfFileData(String value) {
        final CheckDigitBehaviorType type;
        if (value.equalsIgnoreCase("noAction") || value.equalsIgnoreCase("0")) {
            type = NO_ACTION;
        }
        else if (value.equalsIgnoreCase("generation") || value.equalsIgnoreCase("1")) {
            type = GENERATION;
        }
        else if (value.equalsIgnoreCase("checkInput") || value.equalsIgnoreCase("2")) {
            type = CHECK_INPUT;
        }
        else {
            type = NO_ACTION;
        }
        
        return type;
    }
}
