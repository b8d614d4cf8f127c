/*
 * Wraps parsed category file data as a tree of categories. Sub-categories are built on the first
 * request and cached. Formats are resolved by id through the shared project finder. The reference
 * flag lives in the file data, so marking or clearing references here changes the parsed data
 * itself. A child added before the cache exists is picked up from the file data when the cache is
 * first built; a child added after is appended to the cache directly.
 */
package jp.co.telrinia.smapri;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class Category {
    private IndexCategoryFileData mFileData;
    private ArrayList<Category> mSubCategories;
    private ProjectItemFinder mProjectFinder;

    Category(IndexCategoryFileData fileData, ProjectItemFinder projectFinder) {
        mFileData = fileData;
        mSubCategories = null;
        mProjectFinder = projectFinder;
    }

    public String getName() {
        return mFileData.getName();
    }

    /**
     * With refer false the cached list itself is returned and shared with callers; with refer true
     * a new list holds only children whose file data is marked referenced.
     */
    public List<Category> getSubCategories(boolean refer) {
        if (mSubCategories == null) {
            // プロパティ初回参照時にインスタンス化を行う
            mSubCategories = new ArrayList<Category>();
            for (IndexCategoryFileData fileData : mFileData.getSubCategories()) {
                Category category = new Category(fileData, mProjectFinder);
                mSubCategories.add(category);
            }
        }
        if (refer == false)
            return mSubCategories;
        List<Category> list = new ArrayList<Category>();
        for (Category category : mSubCategories) {
            if (category.getRefer())
                list.add(category);
        }
        return list;
    }

    public Category addSubCategories(String categoryName) {
        IndexCategoryFileData fileData = new IndexCategoryFileData();
        fileData.setName(categoryName);
        // The new child is marked referenced, and adding it to the parent's file data also marks
        // the parent referenced.
        fileData.addRefer();
        mFileData.addSubCategories(fileData);
        Category category = new Category(fileData, mProjectFinder);
        // 未生成の場合は初回参照時にファイルデータから生成される
        if (mSubCategories != null)
            mSubCategories.add(category);
        return category;
    }

    public List<Format> getFormats() throws IOException, InvalidXMLDocumentException {
        return getFormats(true);
    }

    public List<Format> getFormats(boolean loadLayout) throws IOException, InvalidXMLDocumentException {
        /*
         * フォーマットデータをもって、Formatインスタンスを生成する。
         */
    	ArrayList<Format> list = new ArrayList<Format>();
        // Formats the finder cannot resolve are skipped, and all are skipped when no finder was
        // given, so the list can be shorter than the file data's format list or empty.
        for (IndexFormatFileData refer : mFileData.getFormats()) {
            int idNumber = refer.getIdNumber();
            Format format = (mProjectFinder==null) ? null
                : mProjectFinder.findFormat(idNumber, loadLayout);
            if (format != null)
                list.add(format);
        }
        return list;
    }

    public List<Integer> getPresetNumbers() {
        return mFileData.getPresetNumbers();
    }

    /**
     * Clears this node's flag, formats and presets, then recurses into every child whether or not
     * it is referenced.
     */
    public void deleteRefer() {
        mFileData.deleteRefer();
        for (Category category : getSubCategories(false)) {
            category.deleteRefer();
        }
    }

    /**
     * Stops at the first referenced child and keeps this node's reference; with no children, or
     * none referenced, the reference, formats and presets are cleared. Children are not cleared.
     */
    public void DeleteForSearchNotRefer() {
        for(Category category : getSubCategories(false)) {
            if (category.getRefer())
                return;
        }
        mFileData.deleteRefer();
    }

    public void addRefer(String presetNumber) {
        mFileData.addRefer(presetNumber);
    }

    public void addRefer() {
        mFileData.addRefer();
    }

    public boolean getRefer() {
        return mFileData.getIsRefer();
    }
}
