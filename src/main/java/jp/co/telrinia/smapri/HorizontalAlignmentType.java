/*
 * Lists the horizontal alignment modes and maps the strings stored in file data to them.
 */
package jp.co.telrinia.smapri;

/**
 * 横配置方法を表す列挙型です。
 */
public enum HorizontalAlignmentType {
    /**
     * 左寄せ
     */
    ALIGN_LEFT,

    /**
     * 中央
     */
    ALIGN_CENTER,

    /**
     * 右寄せ
     */
    ALIGN_RIGHT,

    /**
     * 均等割配置
     */
    ALIGN_EVEN;

    /**
     * ファイルデータで記録されている書式でホリゾンタル
     * アライメントを示す値から列挙型の値を取得します。
     * 該当しない値の場合は左寄せを返します。
     * @param value ホリゾンタルアライメントを示す値（チェックは行いません）
     * @return ホリゾンタルアライメントを表す列挙型の値
     */
    static HorizontalAlignmentType valueOfFileData(String value)
    {
        HorizontalAlignmentType retValue;
        // The match is case-insensitive against either the name or the digits 0 to 3. For example,
        // "ALIGNRIGHT" or "2" gives ALIGN_RIGHT, and "4" gives ALIGN_LEFT. The value must not be
        // null, because equalsIgnoreCase is called on it.
        if (value.equalsIgnoreCase("alignLeft") || value.equalsIgnoreCase("0"))
            retValue = ALIGN_LEFT;
        else if (value.equalsIgnoreCase("alignCenter") || value.equalsIgnoreCase("1"))
            retValue = ALIGN_CENTER;
        else if (value.equalsIgnoreCase("alignRight") || value.equalsIgnoreCase("2"))
            retValue = ALIGN_RIGHT;
        else if (value.equalsIgnoreCase("alignEven") || value.equalsIgnoreCase("3"))
            retValue = ALIGN_EVEN;
        else
            retValue = ALIGN_LEFT;

        return retValue;
    }
}
