/*
 * Holds a speed setting and turns it into print commands. It keeps a user-set string value, falls
 * back to the file default, and keeps the list of allowed Speed options, built lazily from the
 * file data. getCommands substitutes the chosen string into one Command per command entry in the
 * file data. setValue accepts only an empty string, the default, or the setting value of one of
 * the speeds. The Speed list is cached in mSpeeds on the first getSpeeds call, and clone copies it
 * item by item.
 */
package jp.co.telrinia.smapri;

import java.util.ArrayList;
import java.util.List;

/**
 * 速度設定項目データを表すクラスです。
 *
 */
public class SpeedSettings extends FormatSettings {
    // バージョン。
    private static final long serialVersionUID = 6443877216206029118L;

    // 速度項目一覧。
    private ArrayList<Speed> mSpeeds = null;
    // 設定値。
    private String mValue = null;

    SpeedSettings(FormatSpeedSettingsFileData fileData, FormatItemFinder formatFinder, ProjectItemFinder projectFinder) {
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
        SpeedSettings value = (SpeedSettings)super.clone();
        if (mSpeeds == null) {
            value.mSpeeds = null;
        }
        else {
            // Each Speed is cloned so the copy's list holds its own items. A list that was never
            // built stays null, so the copy builds its own on demand.
            value.mSpeeds = new ArrayList<Speed>();
            for (Speed item : mSpeeds) {
                Speed newItem = (Speed)item.clone();
                value.mSpeeds.add(newItem);
            }
        }
        return value;
    }
    

    // 印字コマンドを取得します。
    @Override
    public Command[] getCommands(int page, int pageCount) {
        Command[] value;
        
        String settingValue = getValue();
        settingValue = (settingValue == null ? getDefaultValue() : settingValue);
        // The value is chosen in order: the user value, else the default, else an empty string. An
        // empty result yields no commands; with no user value and default "3", the text "3" is
        // substituted.
        settingValue = (settingValue == null ? "" : settingValue);
        if (settingValue.length() <= 0) {
            value = new Command[0];
        } else {
            FormatSpeedSettingsFileData fileData = (FormatSpeedSettingsFileData)getFileData();
            FormatItemFinder formatFinder = getFormatFinder();
            ProjectItemFinder projectFinder = getProjectFinder();
            String substitutionString = fileData.getSubstitutionString();
            List<FormatCommandFileData> fileDatas = fileData.getCommands();
            value = new Command[fileDatas.size()];
            for (int n = 0; n < value.length; n++) {
                FormatCommandFileData tempFileData = fileDatas.get(n);
                value[n] = new Command(tempFileData, formatFinder, projectFinder);
                // Every command receives the same substitution pair, taken from the chosen setting
                // string.
                value[n].putSubstitution(substitutionString, settingValue);
            }
        }
        return value;
    }
    
    // 設定項目の速度一覧を取得します。
    public List<Speed> getSpeeds() {
        // The list is built once from the file data, and later calls reuse the cached Speed items.
        if (mSpeeds == null) {
            mSpeeds = new ArrayList<Speed>();
            FormatItemFinder formatFinder = getFormatFinder();
            ProjectItemFinder projectFinder = getProjectFinder();
            FormatSpeedSettingsFileData fileData = (FormatSpeedSettingsFileData)getFileData();
            List<FormatSpeedFileData> fileDatas = fileData.getSpeeds();
            for (FormatSpeedFileData tempFileData : fileDatas) {
                Speed item = new Speed(tempFileData, formatFinder, projectFinder);
                mSpeeds.add(item);
            }
        }
        // Returns a new list, so changes a caller makes to it do not alter the cache. The Speed
        // objects inside are shared, not copied.
        ArrayList<Speed> value = new ArrayList<Speed>(mSpeeds);
        return value;
    }
    
    // 設定項目のデフォルト値を取得します。
    public String getDefaultValue() {
        FormatSpeedSettingsFileData fileData = (FormatSpeedSettingsFileData) getFileData();
        String value = fileData.getDefaultValue();
        return value;
    }
    
    // 設定値を取得します。
    public String getValue() {
        return mValue;
    }

    // 設定値を設定します。
    public void setValue(String value) throws InputCheckException {
        // A null value skips validation and clears the setting, so getCommands falls back to the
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
    protected void checkValue(String value) throws InputCheckException {
        // Tests the value in order and stops at the first match: the empty string, then the
        // default, then each speed's setting value, all using exact, case-sensitive equals. With
        // speeds "2" and "4" and default "3", the value "4" passes and "5" throws the
        // invalid-speed message. The value must be non-null, which setValue guarantees.
        boolean checkResult = false;
        if (! checkResult) {
            if (value.equals("")) {
                checkResult = true;
            }
        }
        if (! checkResult) {
            // If the default is null, equals returns false, and the check moves on to the speed
            // list.
            String defaultValue = getDefaultValue();
            if (value.equals(defaultValue)) {
                checkResult = true;
            }
        }
        if (! checkResult) {
            List<Speed> speeds = getSpeeds();
            for (Speed speed : speeds) {
                String speedValue = speed.getSettingValue();
                if (value.equals(speedValue)) {
                    checkResult = true;
                    break;
                }
            }
        }
        if (! checkResult) {
            String message = ExceptionMessages.getInputCheckSpeedInvalidValueString();
            throw new InputCheckException(message);
        }
    }
}
