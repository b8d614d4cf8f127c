/*
 * Names the two binarization methods. It maps file data strings onto them, taking either a
 * case-insensitive name or the codes "0" and "1".
 */
package jp.co.telrinia.smapri;

/**
 * このクラスは二値化処理の二値化処理手法を定義します。
 */
public enum BinarizationMethodType {
    
    /**
     * スレショルドを表します。
     */
    THRESHOLD,

    /**
     * エラー拡散法を表します。
     */
    ERROR_DIFFUSION;

    /**
     * ファイルデータ文字列を二値化処理手法タイプに展開します。
     * 
     * @param s ファイルデータ文字列。
     * @return 展開された二値化処理手法タイプ。
     */
    static BinarizationMethodType valueOfFileData(String s) {

        BinarizationMethodType value;

        // s must not be null, because equalsIgnoreCase is called on it.
        if (s.equalsIgnoreCase("threshold") || s.equalsIgnoreCase("0")) {
            value = THRESHOLD;
        } else if (s.equalsIgnoreCase("errorDiffusion") || s.equalsIgnoreCase("1")) {
            value = ERROR_DIFFUSION;
        } else {
            // Any unrecognized string falls back to THRESHOLD instead of failing.
            value = THRESHOLD;
        }

        return value;

    }
}
