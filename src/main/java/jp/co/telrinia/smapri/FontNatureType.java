package jp.co.telrinia.smapri;

import java.util.EnumSet;

/**
 * フォントの特性（フォントファイルのselection）を表す列挙型です。
 */
public enum FontNatureType {
    /** 標準 */
    REGULAR("regular"),
    /** 太字 */
    BOLD("bold"),
    /** 斜体 */
    ITALIC("italic"),
    /** 下線 */
    UNDERSCORE("underscore"),
    /** 反転 */
    NEGATIVE("negative"),
    /** 中抜き */
    OUTLINED("outlined"),
    /** 取り消し線 */
    STRIKEOUT("strikeout")
    ;

    private final String mFileData;

    private FontNatureType(String fileData) {
        mFileData = fileData;
    }

    /**
     * Reads names separated by spaces or commas, ignoring case. Unknown names are skipped; a null
     * or empty value gives an empty set. The set returned may be changed by the caller.
     */
    public static EnumSet<FontNatureType> valueOfFileData(String data) {
        EnumSet<FontNatureType> value = EnumSet.noneOf(FontNatureType.class);
        if (data != null) {
            for (String token : data.split("[\\s,]+")) {
                for (FontNatureType type : values()) {
                    if (type.mFileData.equalsIgnoreCase(token)) {
                        value.add(type);
                    }
                }
            }
        }
        return value;
    }

    /**
     * Writes the names of the set separated by a space, in declaration order.
     */
    public static String toFileData(EnumSet<FontNatureType> natures) {
        StringBuilder value = new StringBuilder();
        if (natures != null) {
            for (FontNatureType type : natures) {
                if (value.length() > 0) {
                    value.append(' ');
                }
                value.append(type.mFileData);
            }
        }
        return value.toString();
    }
}
