/*
 * Wraps an Index so that format items can ask for project-wide settings and resources by ID number
 * without holding the index themselves. Each getter first checks whether the index is null. If it
 * is, the getter returns a fallback instead of throwing: null for lookups, 0 for numbers and true
 * for the auto-cut flag. Otherwise it forwards the call to the matching Index method. FindFontInfo
 * differs from the rest: it walks the index's embedded font list itself instead of delegating the
 * search.
 */
package jp.co.telrinia.smapri;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.Serializable;
import java.util.Iterator;
import java.util.List;

/**
 * プロジェクト項目を検索するためのクラスです。
 *
 */
class ProjectItemFinder implements Serializable {
    private static final long serialVersionUID = 3799448330311698318L;
    
    // インデックス。
    private Index mIndex = null;
    
    // 検索インスタンスを作成します。
    public ProjectItemFinder(Index index) {
        mIndex = index;
    }
    
    // フォルダのフルパスを取得します。
    public String getDirectoryPath() {
        String indexPathName = (mIndex == null ? null : mIndex.getPathName());
        // The folder is the parent of the index file's path, so "proj/index.xml" yields "proj". A
        // null or empty path name gives null, and so does a bare file name that has no parent
        // part.
        String value = (indexPathName == null || indexPathName.length() <= 0 ? null : new File(indexPathName).getParent());
        return value;
    }
    
    // 解像度を取得します。
    public int getResolution() {
        int value = (mIndex == null ? 0 : mIndex.getResolution());
        return value;
    }
    
    // オートカットフラグを取得します。
    public boolean isAutoEjectionCut() {
        // With no index, the auto-cut flag defaults to true, unlike the numeric getters, which
        // default to 0.
        boolean value = (mIndex == null ? true : mIndex.isAutoEjectionCut());
        return value;
    }
    
    // 最大高さを取得します。
    public int getMaxHeight() {
        int value = (mIndex == null ? 0 : mIndex.getMaxHeight());
        return value;
    }
    
    // 指定されたIDに対応するフォーマットを取得します。
    public Format findFormat(int idNumber, boolean fullLoaded) throws IOException, InvalidXMLDocumentException {
        // fullLoaded is passed to Index unchanged, and a missing index gives null rather than an
        // exception.
        Format value = (mIndex == null ? null : mIndex.getFormatByIdNumber(idNumber, fullLoaded));
        return value;
    }
    
    // 指定されたIDに対応するドローテーブルを取得します。
    public Table findTable(int idNumber) throws FileNotFoundException, IOException, InvalidXMLDocumentException {
        Table value = (mIndex == null ? null : mIndex.getTableByIdNumber(idNumber));
        return value;
    }
    
    // 指定されたIDに対応するフォントを取得します。
    public File findFontFile(int idNumber) throws FileNotFoundException, IOException, InvalidXMLDocumentException {
        File value = (mIndex == null ? null : mIndex.getFontFileByIdNumber(idNumber));
        return value;
    }
    
    // 指定されたIDに対応する書式内蔵フォント情報を取得します。
    public EmbeddedFontInfo FindFontInfo(int idNumber) {
    	// Does a linear scan of the index's font list and returns the first entry whose ID number
    	// equals idNumber. With no match, or with no index, the result is null.
    	EmbeddedFontInfo value = null;
    	if(mIndex != null) {
    		List<EmbeddedFontInfo> fontList = mIndex.getFonts();
    		Iterator<EmbeddedFontInfo> iterator = fontList.iterator();
    		while(iterator.hasNext()) {
    			EmbeddedFontInfo fontInfo = iterator.next();
    			int findId = fontInfo.getIdNumber();
    			if(findId == idNumber) {
    				value = fontInfo;
    				break;
    			}
    		}
    	}
    	return value;
    }
}
