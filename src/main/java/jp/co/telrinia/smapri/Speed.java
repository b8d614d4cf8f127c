/*
 * One selectable speed option of a speed setting, exposed as a read-only view over the
 * FormatSpeedFileData given at construction. getSettingValue returns the string that SpeedSettings
 * compares against a user's value. getValue returns the speed itself as a BigDecimal from the same
 * file data.
 */
package jp.co.telrinia.smapri;

import java.math.BigDecimal;

/**
 * 速度項目データを表すクラスです。
 *
 */
public class Speed extends FormatItem {
    // バージョン。
    private static final long serialVersionUID = 430568278642926097L;

    Speed(FormatSpeedFileData fileData, FormatItemFinder formatFinder, ProjectItemFinder projectFinder) {
        super(fileData, formatFinder, projectFinder);
    }
    
    /**
     * このインスタンスの複製を作成します。<br> 参照型のフィールドは、基本的に新規インスタンスで置き換えられます。
     * ただし、新しい値を割り当てることが出来ないフィールドに関しては、古い参照が設定されることがあります。
     * 
     * @return このインスタンスの複製。
     * @exception CloneNotSupportedException <code>Cloneable</code>
     * インターフェイスを実装していない場合に発生します。
     * @see java.lang.Object#clone()
     */
    @Override
    public Object clone() throws CloneNotSupportedException {
        Object value = super.clone();
        return value;
    }
    
    
    // 設定値を取得します。
    public String getSettingValue() {
        FormatSpeedFileData fileData = (FormatSpeedFileData)getFileData();
        String value = fileData.getSettingValue();
        return value;
    }
    
    // 速度値を取得します。
    public BigDecimal getValue() {
        FormatSpeedFileData fileData = (FormatSpeedFileData)getFileData();
        BigDecimal value = fileData.getValue();
        return value;
    }
}
