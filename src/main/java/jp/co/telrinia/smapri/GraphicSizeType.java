package jp.co.telrinia.smapri;

/**
 * ビットマップフィールドのサイズ方法を表す列挙型です。
 * @see GraphicFieldEntry#getSizeType()
 */
public enum GraphicSizeType {
    /**
     * 固定サイズ
     */
    FIXED,

    /**
     * 可変サイズ
     */
    VARIABLE,
}
