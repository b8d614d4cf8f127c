/*
 * Read-only view over one PresetData: each getter reads its value straight from that object at the
 * time of the call, and keeps no copy of its own.
 */
package jp.co.telrinia.smapri;

import java.util.List;

/**
 * プリセットファイルの一件のプリセット設定
 */
public class Preset {

    private PresetData mPresetData;

    Preset(PresetData presetData) {
        mPresetData = presetData;
    }

    /**
     * プリセット設定番号を返す。
     * @return プリセット設定番号
     */
    public int getPresetNumber() {
        return mPresetData.getPresetNumber();
    }

    /**
     * プリセット設定の名前を返す。
     * @return プリセット設定の名前
     */
    public String getPresetName() {
        return mPresetData.getPresetName();
    }

    /**
     * 既定のFormatのIDを返す。
     * @return 既定のFormatのID
     */
    public int getPresetDefaultLayoutNumber() {
        return mPresetData.getPresetDefaultLayoutNumber();
    }

    /**
     * このプリセット設定で使用されるすべてのFormatのIDのリストを返す。
     * @return プリセット設定で使用されるすべてのFormatのIDのリスト
     */
    public List<Integer> getPresetLayoutNumber() {
        return mPresetData.getPresetLayoutNumber();
    }

    /**
     * カテゴリー情報を返す。
     * @return カテゴリー情報
     */
    public PresetCategory getCategory() {
        // Builds a new PresetCategory over the same PresetData on every call.
        return new PresetCategory(mPresetData);
    }
}
