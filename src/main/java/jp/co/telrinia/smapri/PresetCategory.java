/*
 * Holds a preset's number, name, layout numbers and three category names, taken from PresetData at
 * construction, with matchers for filtering presets by category path. Each matcher checks its own
 * level and then calls the matcher for the coarser levels, so isSmallCategoryMatch tests all
 * three. A null query argument matches any value at that level, while a null stored name fails any
 * non-null query at its level.
 */
package jp.co.telrinia.smapri;

import java.util.List;

/**
 * プリセット設定とカテゴリー情報の関連付けデータ
 */
public class PresetCategory {

    private int mPresetNumber;

    private String mPresetName;

    private List<Integer> mPresetLayoutNumber;

    private String mCategoryLargeName;

    private String mCategoryMiddleName;

    private String mCategorySmallName;

    PresetCategory(PresetData presetData) {
        mPresetNumber = presetData.getPresetNumber();
        mPresetName = presetData.getPresetName();
        mPresetLayoutNumber = presetData.getPresetLayoutNumber();
        mCategoryLargeName = presetData.getPresetCategoryLargeName();
        mCategoryMiddleName = presetData.getPresetCategoryMiddleName();
        mCategorySmallName = presetData.getPresetCategorySmallName();
    }

    /**
     * 文字列がラージカテゴリーと一致するか、一致したときにtrueを返す（nullだった場合は無視し、常にtrueを返す）
     * @param largeName ラージカテゴリー
     */
    public boolean isLargeCategoryMatch(String largeName) {
        // Example: a null query is true even when no large name is stored; query "A" against a
        // null stored name is false.
        if (largeName == null) return true;
        if (mCategoryLargeName != null) return mCategoryLargeName.equals(largeName);
        return false;
    }

    /**
     * 文字列がミドルカテゴリーと一致するか、一致したときにtrueを返す（nullだった場合は無視し、常にtrueを返す）
     * @param largeName ラージカテゴリー
     * @param middleName ミドルカテゴリー
     */
    public boolean isMiddleCategoryMatch(String largeName, String middleName) {
        boolean isMatch = true;
        if (middleName != null) {
            if (mCategoryMiddleName != null) {
                isMatch = mCategoryMiddleName.equals(middleName);
            }
            else
                isMatch = false;
        }
        // Example: query (null, "M") against stored middle "M" and large "X" is true, because the
        // null large query matches anything.
        return isMatch && this.isLargeCategoryMatch(largeName);
    }

    /**
     * 文字列がスモールカテゴリーと一致するか、一致したときにtrueを返す（nullだった場合は無視し、常にtrueを返す）
     * @param largeName ラージカテゴリー
     * @param middleName ミドルカテゴリー
     * @param smallName スモールカテゴリー
     */
    public boolean isSmallCategoryMatch(String largeName, String middleName, String smallName) {
        boolean isMatch = true;
        if (smallName != null) {
            if (mCategorySmallName != null) {
                isMatch = mCategorySmallName.equals(smallName);
            }
            else
                isMatch = false;
        }
        // Example: ("L", null, "S") needs stored small "S" and large "L"; the middle level is not
        // checked because the middle query is null.
        return isMatch && this.isMiddleCategoryMatch(largeName, middleName);
    }

    /**
     * プリセット設定番号を返す。
     * @return プリセット設定番号
     */
    public int getPresetNumber() {
        return mPresetNumber;
    }

    /**
     * プリセット設定の名前を返す。
     * @return プリセット設定の名前
     */
    public String getPresetName() {
        return mPresetName;
    }

    /**
     * このプリセット設定で使用されるすべてのFormatのIDのリストを返す。
     * @return プリセット設定で使用されるすべてのFormatのIDのリスト
     */
    public List<Integer> getPresetLayoutNumber() {
        // Returns the list held in the field itself, not a copy, so changes made by a caller are
        // seen here.
        return mPresetLayoutNumber;
    }

    /**
     * ラージカテゴリーの名前を返す。
     * @return ラージカテゴリーの名前
     */
    public String getCategoryLargeName() {
        return mCategoryLargeName;
    }

    /**
     * ミドルカテゴリーの名前を返す。
     * @return ミドルカテゴリーの名前
     */
    public String getCategoryMiddleName() {
        return mCategoryMiddleName;
    }

    /**
     * スモールカテゴリーの名前を返す。
     * @return スモールカテゴリーの名前
     */
    public String getCategorySmallName() {
        return mCategorySmallName;
    }
}
