/*
 * Holds the sheet cut setting of a format and turns it into print commands. The setting is either
 * a value set through setValue or, if none is set, the default from the file data. getCommands
 * decides per page whether to cut. It then builds one Command per command entry in the file data
 * and substitutes the decided number for the substitution string in each. setValue rejects values
 * above the file's maximum, and null clears the value that was set.
 */
package jp.co.telrinia.smapri;

import java.util.List;

/**
 * シートカット設定を表すクラスです。
 *
 */
public class SheetCutSettings extends FormatSettings {
    // バージョン。
    private static final long serialVersionUID = 4476544991891623128L;

    // 設定値。
    private Integer mValue = null;
    
    SheetCutSettings(FormatSheetCutSettingsFileData fileData, FormatItemFinder formatFinder, ProjectItemFinder projectFinder) {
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
    

    // 印字コマンドを取得します。
    @Override
    public Command[] getCommands(int page, int pageCount) {
        Command[] value;
        
        Integer settingValue = getValue();
        // Falls back to the file default when no value has been set. Because the default is an
        // int, the value is non-null from this line on.
        settingValue = (settingValue == null ? getDefaultValue() : settingValue);
        if (settingValue == null) {
            value = new Command[0];
        } else if (settingValue < 0) {
            value = new Command[0];
        } else {
            FormatItemFinder formatFinder = getFormatFinder();
            ProjectItemFinder projectFinder = getProjectFinder();
            // When both the page and the setting are positive, the setting acts as a cut interval
            // and is replaced by 1 (cut) or 0 (no cut). With setting 3 and pageCount 7, pages 3
            // and 6 cut, page 7 cuts only if auto-ejection cut is on, and other pages do not cut.
            // When the page is 0 or less, or the setting is 0, the setting passes through
            // unchanged.
            if (page > 0 && settingValue > 0) {
                // 指定ページ目に応じたカットの有無を決定します。
                if (pageCount <= 0) {
                    // 総ページ数が0の場合、常にカットを行うべきでありません。
                    settingValue = 0;
                } else if (page % settingValue == 0) {
                    // 指定値のページ目毎にカットします。
                    settingValue = 1;
                } else if (page == pageCount && projectFinder.isAutoEjectionCut()) {
                    // 終端でオートカットフラグがオンの場合にカットします。
                    settingValue = 1;
                } else {
                    // 上記以外はカットしません。
                    settingValue = 0;
                }
            }
            FormatSheetCutSettingsFileData fileData = (FormatSheetCutSettingsFileData)getFileData();
            String substitutionString = fileData.getSubstitutionString();
            // The text sent to the printer is either the 0 or 1 decided above or, on the
            // pass-through path, the raw setting.
            String settingValueString = settingValue.toString();
            List<FormatCommandFileData> fileDatas = fileData.getCommands();
            value = new Command[fileDatas.size()];
            for (int n = 0; n < value.length; n++) {
                FormatCommandFileData tempFileData = fileDatas.get(n);
                value[n] = new Command(tempFileData, formatFinder, projectFinder);
                // Every command receives the same substitution pair, so each command template sees
                // the same number.
                value[n].putSubstitution(substitutionString, settingValueString);
            }
        }
        return value;
    }
    
    // 設定項目の設定値の最大値を取得します。
    public int getMaxValue() {
        FormatSheetCutSettingsFileData fileData = (FormatSheetCutSettingsFileData)getFileData();
        int value = fileData.getMaxValue();
        return value;
    }
    
    // 設定項目のデフォルト値を取得します。
    public int getDefaultValue() {
        FormatSheetCutSettingsFileData fileData = (FormatSheetCutSettingsFileData)getFileData();
        int value = fileData.getDefaultValue();
        return value;
    }
    
    // 設定値を取得します。
    public Integer getValue() {
        return mValue;
    }
    
    // 設定値を設定します。
    public void setValue(Integer value) throws InputCheckException {
        // A null value skips validation and clears the setting, so getCommands then uses the file
        // default.
        if (value != null) {
            checkValue(value);
        }
        mValue = value;
    }
    
    // 設定項目に設定値が指定されているかどうかを表す値を取得します。
    public boolean isValueSet() {
        boolean value = (getValue() != null);
        return value;
    }
    
    // 設定値のエラーチェックを行います。
    protected void checkValue(int value) throws InputCheckException {
        int maximum = getMaxValue();
        // Only an upper bound is enforced. With maximum 10, the value 11 is rejected, while 0 or
        // negative values pass; getCommands turns a negative value into no commands.
        if (maximum < value) {
            String format = ExceptionMessages.getInputCheckSheetCutInvalidValueString();
            String message = String.format(format, maximum);
            throw new InputCheckException(message);
        }
    }
}
