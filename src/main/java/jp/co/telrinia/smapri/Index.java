/*
 * Gives access to an index file and to the format, table and font files it lists, resolving each
 * listed path against the index file's own directory. Every query starts from getFileData, cast to
 * the IndexFileData type that createFileData creates, and falls back to null, false, true or 0
 * when that data is absent. Format and table lookups go through getFormat and getTable, which
 * build the objects and cache them in maps keyed by resolved path, while fonts are wrapped once
 * into a cached list. load and clone both drop all three caches, so after a reload every list and
 * object is rebuilt from the new data.
 */
package jp.co.telrinia.smapri;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.SortedSet;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * インデックスファイルを操作可能にするクラスです。
 *
 */
public class Index extends XMLFormatFile {
	static final String FILE_NAME = "INDEX.XML";

	/**
	 * シリアルバージョンです。
	 */
	private static final long serialVersionUID = 2663440086188088049L;

	/**
	 * 初期化されていない代入される変数です。
	 */
	private transient TreeMap<String, Format> mFormats = null;

	/**
	 * 初期化されていない代入される変数です。
	 */
	private transient TreeMap<String, Table> mTables = null;

	/**
	 * 初期化されていない代入される変数です。
	 */
	private ArrayList<EmbeddedFontInfo> mFonts = null;

	/**
	 * 引数で渡された名前を持つ空のインデックスファイルを生成します。
	 *
	 * @param pathName ファイルの名前
	 */
	public Index(String pathName) {
		super(pathName);
	}

	/**
	 * 引数で渡されたものと同じ名前を持つ空のインデックスファイルを生成します。
	 *
	 * @param file ファイルの名前が記されている File クラスオブジェクト
	 */
	public Index(File file) {
		super(file);
	}

	//@override Object
	public Object clone() throws CloneNotSupportedException {
		Index cloneObject = (Index)super.clone();

		// The caches are reset after the superclass copy so the clone builds its own maps and font
		// list on first use instead of working with this object's.
		cloneObject.mFormats = null;
		cloneObject.mTables = null;
		cloneObject.mFonts = null;

		return cloneObject;
	}

	//@override
	public void load() throws IOException, InvalidXMLDocumentException {
		// The caches are cleared before reading so that formats, tables and fonts built from
		// earlier contents are not returned after a reload; they are cleared even when super.load
		// then throws.
		mFormats = null;
		mTables = null;
		mFonts = null;

		super.load();
	}

	/**
	 * プロジェクト名を取得します。
	 *
	 *  @return プロジェクト名
	 */
	public String getProjectName() {
		String value;

		// getFileData can return null, and each accessor below then returns a fixed default
		// instead of failing.
		IndexFileData fileData = (IndexFileData)getFileData();
		if(fileData == null) {
			value = null;
		}
		else {
			value = fileData.getProjectName();
		}

		return value;
	}

	/**
	 * 商用利用しているかどうかを取得します。
	 *
	 * @return 商用利用しているなら <code>true</code> いないなら <code>false</code>
	 */
	public boolean isCommercialUse() {
		boolean value;

		IndexFileData fileData = (IndexFileData)getFileData();
		if(fileData == null) {
			value = false;
		}
		else {
			value = fileData.isCommercialUse();
		}

		return value;
	}

	/**
	 * プリンタ種別を取得します。
	 *
	 * @return プリンタ種別 - セットされていないときは <code>null</code>
	 */
	public String getPrinterType() {
		String value;

		IndexFileData fileData = (IndexFileData)getFileData();
		if(fileData == null) {
			value = null;
		}
		else {
			// IndexFileData starts the printer at an empty string, so this returns null only when
			// there is no data at all and an empty string when the file has no printer text.
			value = fileData.getPrinter();
		}

		return value;
	}

	/**
	 * 解像度を取得します。
	 *
	 * @return 解像度 - セットされていないときは 0
	 */
	public int getResolution() {
		int value;

		IndexFileData fileData = (IndexFileData)getFileData();
		if(fileData == null) {
			value = 0;
		}
		else {
			// Negative values are clamped, so a resolution attribute of -300 gives 0 here, the
			// same as an unset value.
			value = Math.max(0, fileData.getResolution());
		}

		return value;
	}

	/**
	 * 印刷終了時に自動でカットするかどうかを取得します。
	 *
	 * @return 自動でカットするなら <code>true</code>。 指定されていないなら true
	 */
	public boolean isAutoEjectionCut() {
		boolean value;

		IndexFileData fileData = (IndexFileData)getFileData();
		if(fileData == null) {
			// With no data the default is true, the same as the initial value of the flag in
			// IndexFileData.
			value = true;
		}
		else {
			value = fileData.isAutoEjectionCut();
		}

		return value;
	}

	/**
	 * 最大ラベル高を取得します。
	 *
	 * @return 最大ラベル高 - セットされていないときは 0
	 */
	public int getMaxHeight() {
		int value;

		IndexFileData fileData = (IndexFileData)getFileData();
		if(fileData == null) {
			value = 0;
		}
		else {
			// Same clamping as the resolution: a maxHeight of -10 is reported as 0.
			value = Math.max(0, fileData.getMaxHeight());
		}

		return value;
	}

	/**
	 * フォーマットの最低限のバージョンを取得します。
	 *
	 * @return SBPL バージョン - セットされていないときは <code>null</code>
	 */
	public String getSBPLVersion() {
		String value;

		IndexFileData fileData = (IndexFileData)getFileData();
		if(fileData == null) {
			value = null;
		}
		else {
			// As with the printer type, the data holds an empty string when no SBPLVersion element
			// was read, and null means there is no data.
			value = fileData.getSBPLVersion();
		}

		return value;
	}

	/**
	 * 埋め込むフォントの情報のリストを取得します。
	 *
	 * @return フォントの情報
	 */
	public List<EmbeddedFontInfo> getFonts() {
		// The list is built once and kept in mFonts until load or clone resets it; each entry
		// receives the index file's parent directory as its root path. When there is no data an
		// empty list is cached and returned on later calls until the reset. The cached list itself
		// is returned, so changes a caller makes to it are seen by getFontFileByIdNumber.
		if(mFonts == null) {
			mFonts = new ArrayList<EmbeddedFontInfo>();

            IndexFileData fileData = (IndexFileData)getFileData();
            if(fileData != null) {
                File indexFile = new File(getPathName());
                // getParent gives null when the index path has no directory part.
                String rootPath = indexFile.getParent();

                for(IndexFontFileData fontFileData : fileData.getFonts()) {
                    EmbeddedFontInfo font = new EmbeddedFontInfo(fontFileData, rootPath);
                    mFonts.add(font);
                }
            }
		}

		return mFonts;
	}

	/**
	 * ID 番号でソートされたフォーマットのセットを取得します。（フォーマットファイルをすべて読み込みます）
	 *
	 * @return フォーマットのセット
	 * @throws IOException
	 * @throws InvalidXMLDocumentException
	 */
	public SortedSet<Format> getFormats() throws IOException, InvalidXMLDocumentException {
		SortedSet<Format> formats = getFormats(true);

		return formats;
	}

	/**
	 * ID 番号でソートされたフォーマットのセットを取得します。
	 *
	 * @param fullLoaded フォーマットをすべて読み込むなら <code>true</code> そうでないなら <code>false</code>
	 * @return フォーマットのセット
	 * @throws IOException
	 * @throws InvalidXMLDocumentException
	 */
	public SortedSet<Format> getFormats(boolean fullLoaded) throws IOException, InvalidXMLDocumentException {
		TreeSet<Format> formats;

		IndexFileData fileData = (IndexFileData)getFileData();
		if(fileData == null) {
			// With no data this returns null, not an empty set, so callers must check before
			// iterating.
			formats = null;
		}
		else {
			// TreeSet.add ignores an element that the comparator ranks equal to one already
			// present, so formats it ranks equal appear only once, the first one added.
			Comparator<Format> comparator = Format.getIdNumberComparator();
			formats = new TreeSet<Format>(comparator);

			for(IndexFormatFileData formatFileData : fileData.getFormats()) {
				// getFormat throws for an entry without a file path, so a single bad entry makes
				// the whole listing fail.
				Format format = getFormat(formatFileData, fullLoaded);

				formats.add(format);
			}
		}

		return formats;
	}

	/**
	 * ID 番号からフォーマットを取得します。（フォーマットファイルをすべて読み込みます）
	 *
	 * @param idNumber ID 番号
	 * @return 見つからなかった場合 <code>null</code>
	 * @throws IOException
	 * @throws InvalidXMLDocumentException
	 */
	public Format getFormatByIdNumber(int idNumber) throws IOException, InvalidXMLDocumentException {
		Format format = getFormatByIdNumber(idNumber, true);

		return format;
	}

	/**
	 * ID 番号からフォーマットを取得します。
	 *
	 * @param idNumber ID 番号
	 * @param fullLoaded フォーマットをすべて読み込むなら <code>true</code> そうでないなら <code>false</code>
	 * @return 見つからなかった場合 <code>null</code>
	 * @throws IOException
	 * @throws InvalidXMLDocumentException
	 */
	public Format getFormatByIdNumber(int idNumber, boolean fullLoaded) throws IOException, InvalidXMLDocumentException {
		Format format;

		IndexFileData fileData = (IndexFileData)getFileData();
		if(fileData == null) {
			format = null;
		}
		else {
			IndexFormatFileData formatFileData = null;
			// The whole list is scanned instead of stopping at the first match, so a second entry
			// with the same ID is still found and raises InvalidXMLDocumentException.
			for(IndexFormatFileData tmpFormatFileData : fileData.getFormats()) {
				int formatIdNumber = tmpFormatFileData.getIdNumber();
				if(formatIdNumber == idNumber) {
					// アイテム間（フォーマット間）で番号が重複しないようにチェック
					if(formatFileData != null) {
						String messageFormat = ExceptionMessages.getDuplicateFormatNumberString();
						throw new InvalidXMLDocumentException(messageFormat);
					}

					formatFileData = tmpFormatFileData;
				}
			}

			if(formatFileData == null) {
				format = null;
			}
			else {
				format = getFormat(formatFileData, fullLoaded);
			}
		}

		return format;
	}

	/**
	 * 検索名からフォーマットを取得します。（フォーマットファイルをすべて読み込みます）
	 *
	 * @param searchName フォーマット中に定義されている検索名
	 * @return 見つからなかった場合は空の <code>SortedSet</code>
	 * @throws IOException
	 * @throws InvalidXMLDocumentException
	 */
	public SortedSet<Format> findFormatBySearchName(String searchName) throws IOException, InvalidXMLDocumentException {
		SortedSet<Format> formats = findFormatBySearchName(searchName, true);

		return formats;
	}

	/**
	 * 検索名からフォーマットを取得します。
	 *
	 * @param searchName フォーマット中に定義されている検索名
	 * @param fullLoaded フォーマットをすべて読み込むなら <code>true</code> そうでないなら <code>false</code>
	 * @return 見つからなかった場合は空の <code>SortedSet</code>
	 * @throws IOException
	 * @throws InvalidXMLDocumentException
	 */
	public SortedSet<Format> findFormatBySearchName(String searchName, boolean fullLoaded) throws IOException, InvalidXMLDocumentException {
		// A null name is treated as empty, and because entries with an empty search name are
		// skipped below, a null or empty query matches nothing and returns an empty set.
		if(searchName == null) {
			searchName = "";
		}

		TreeSet<Format> formats;

		IndexFileData fileData = (IndexFileData)getFileData();
		if(fileData == null) {
			formats = null;
		}
		else {
			Comparator<Format> comparator = Format.getIdNumberComparator();
			formats = new TreeSet<Format>(comparator);

			for(IndexFormatFileData formatFileData : fileData.getFormats()) {
				String formatSearchName = formatFileData.getSearchName();
				if(formatSearchName == null) {
					formatSearchName = "";
				}

				if(formatSearchName.length() > 0 && formatSearchName.equals(searchName)) {
					Format format = getFormat(formatFileData, fullLoaded);

					formats.add(format);
				}
			}
		}

		return formats;
	}

	/**
	 * バーコードからフォーマットを取得します。（フォーマットファイルをすべて読み込みます）
	 *
	 * @param searchBarcode フォーマット中にに定義されているバーコード
	 * @return 見つからなかった場合は <code>null</code>
	 * @throws IOException
	 * @throws InvalidXMLDocumentException
	 */
	public Format getFormatBySearchBarcode(String searchBarcode) throws IOException, InvalidXMLDocumentException {
		Format format = getFormatBySearchBarcode(searchBarcode, true);

		return format;
	}

	/**
	 * バーコードからフォーマットを取得します。
	 *
	 * @param searchBarcode フォーマット中にに定義されているバーコード
	 * @param fullLoaded フォーマットをすべて読み込むなら <code>true</code> そうでないなら <code>false</code>
	 * @return 見つからなかった場合は <code>null</code>
	 * @throws IOException
	 * @throws InvalidXMLDocumentException
	 */
	public Format getFormatBySearchBarcode(String searchBarcode, boolean fullLoaded) throws IOException, InvalidXMLDocumentException {
		// A null barcode becomes empty, and empty barcodes never match, so such a query returns
		// null.
		if(searchBarcode == null) {
			searchBarcode = "";
		}

		Format format;

		IndexFileData fileData = (IndexFileData)getFileData();
		if(fileData == null) {
			format = null;
		}
		else {
			IndexFormatFileData formatFileData = null;
			for(IndexFormatFileData tmpFormatFileData : fileData.getFormats()) {
				String formatSearchBarcode = tmpFormatFileData.getSearchBarcode();
				if(formatSearchBarcode == null) {
					formatSearchBarcode = "";
				}

				if(formatSearchBarcode.length() > 0 && formatSearchBarcode.equals(searchBarcode)) {
					// フォーマット間でバーコードが重複しないようにチェック
					if(formatFileData != null) {
						String messageFormat = ExceptionMessages.getDuplicateSearchBarcodeString();
						throw new InvalidXMLDocumentException(messageFormat);
					}

					formatFileData = tmpFormatFileData;
				}
			}

			if(formatFileData == null) {
				format = null;
			}
			else {
				format = getFormat(formatFileData, fullLoaded);
			}
		}

		return format;
	}

	/**
	 * グループからフォーマットを取得します。（フォーマットファイルをすべて読み込みます）
	 *
	 * @param group フォーマット中に定義されているグループ
	 * @return 見つからなかった場合は空の <code>SortedSet</code>
	 * @throws IOException
	 * @throws InvalidXMLDocumentException
	 */
	public SortedSet<Format> findFormatByGroup(String group) throws IOException, InvalidXMLDocumentException {
		SortedSet<Format> formats = findFormatByGroup(group, true);

		return formats;
	}

	/**
	 * グループからフォーマットを取得します。
	 *
	 * @param group フォーマット中に定義されているグループ
	 * @param fullLoaded フォーマットをすべて読み込むなら <code>true</code> そうでないなら <code>false</code>
	 * @return 見つからなかった場合は空の <code>SortedSet</code>
	 * @throws IOException
	 * @throws InvalidXMLDocumentException
	 */
	public SortedSet<Format> findFormatByGroup(String group, boolean fullLoaded) throws IOException, InvalidXMLDocumentException {
		// As with search names, a null or empty group matches no entry, because entries with an
		// empty group are skipped.
		if(group == null) {
			group = "";
		}

		TreeSet<Format> formats;

		IndexFileData fileData = (IndexFileData)getFileData();
		if(fileData == null) {
			formats = null;
		}
		else {
			Comparator<Format> comparator = Format.getIdNumberComparator();
			formats = new TreeSet<Format>(comparator);

			for(IndexFormatFileData formatFileData : fileData.getFormats()) {
				String formatGroup = formatFileData.getGroup();
				if(formatGroup == null) {
					formatGroup = "";
				}

				if(formatGroup.length() > 0 && formatGroup.equals(group)) {
					Format format = getFormat(formatFileData, fullLoaded);

					formats.add(format);
				}
			}
		}

		return formats;
	}

	/**
	 * 検索名の頭文字一致からフォーマットを取得します。（フォーマットファイルをすべて読み込みます）
	 *
	 * @param searchName フォーマット中に定義されている検索名
	 * @return 見つからなかった場合は空の <code>SortedSet</code>
	 * @throws IOException
	 * @throws InvalidXMLDocumentException
	 */
	public SortedSet<Format> findFormatBySearchNameStartsWith(String searchName) throws IOException, InvalidXMLDocumentException {
		SortedSet<Format> formats = findFormatBySearchNameStartsWith(searchName, true);

		return formats;
	}

	/**
	 * 検索名の頭文字一致からフォーマットを取得します。
	 *
	 * @param searchName フォーマット中に定義されている検索名
	 * @param fullLoaded フォーマットをすべて読み込むなら <code>true</code> そうでないなら <code>false</code>
	 * @return 見つからなかった場合は空の <code>SortedSet</code>
	 * @throws IOException
	 * @throws InvalidXMLDocumentException
	 */
	public SortedSet<Format> findFormatBySearchNameStartsWith(String searchName, boolean fullLoaded) throws IOException, InvalidXMLDocumentException {
		// An empty or null prefix matches every entry whose search name is non-empty, since any
		// string starts with the empty string; the prefix "AB" matches "ABC" and "AB" but not
		// "XAB".
		if(searchName == null) {
			searchName = "";
		}

		TreeSet<Format> formats;

		IndexFileData fileData = (IndexFileData)getFileData();
		if(fileData == null) {
			formats = null;
		}
		else {
			// Unlike the exact-match searches, this set is ordered by the search-name comparator
			// instead of by ID, and only one of any formats that comparator ranks equal is kept.
			Comparator<Format> comparator = Format.getSearchNameComparator();
			formats = new TreeSet<Format>(comparator);

			for(IndexFormatFileData formatFileData : fileData.getFormats()) {
				String formatSearchName = formatFileData.getSearchName();
				if(formatSearchName == null) {
					formatSearchName = "";
				}

				if(formatSearchName.length() > 0 && formatSearchName.startsWith(searchName)) {
					Format format = getFormat(formatFileData, fullLoaded);

					formats.add(format);
				}
			}
		}

		return formats;
	}

	/**
	 * バーコードの頭文字一致からフォーマットを取得します。（フォーマットファイルをすべて読み込みます）
	 *
	 * @param searchBarcode フォーマット中にに定義されているバーコード
	 * @return 見つからなかった場合は空の <code>SortedSet</code>
	 * @throws IOException
	 * @throws InvalidXMLDocumentException
	 */
	public SortedSet<Format> findFormatBySearchBarcodeStartsWith(String searchBarcode) throws IOException, InvalidXMLDocumentException {
		SortedSet<Format> formats = findFormatBySearchBarcodeStartsWith(searchBarcode, true);

		return formats;
	}

	/**
	 * バーコードの頭文字一致からフォーマットを取得します。
	 *
	 * @param searchBarcode フォーマット中にに定義されているバーコード
	 * @param fullLoaded フォーマットをすべて読み込むなら <code>true</code> そうでないなら <code>false</code>
	 * @return 見つからなかった場合は空の <code>SortedSet</code>
	 * @throws IOException
	 * @throws InvalidXMLDocumentException
	 */
	public SortedSet<Format> findFormatBySearchBarcodeStartsWith(String searchBarcode, boolean fullLoaded) throws IOException, InvalidXMLDocumentException {
		if(searchBarcode == null) {
			searchBarcode = "";
		}

		TreeSet<Format> formats;

		IndexFileData fileData = (IndexFileData)getFileData();
		if(fileData == null) {
			formats = null;
		}
		else {
			// Ordered by the barcode comparator; as above, an empty or null prefix selects every
			// entry that has a non-empty barcode.
			Comparator<Format> comparator = Format.getSearchBarcodeComparator();
			formats = new TreeSet<Format>(comparator);

			for(IndexFormatFileData formatFileData : fileData.getFormats()) {
				String formatSearchBarcode = formatFileData.getSearchBarcode();
				if(formatSearchBarcode == null) {
					formatSearchBarcode = "";
				}

				if(formatSearchBarcode.length() > 0 && formatSearchBarcode.startsWith(searchBarcode)) {
					Format format = getFormat(formatFileData, fullLoaded);

					formats.add(format);
				}
			}
		}

		return formats;
	}

	/**
	 * ファイル中のテーブル番号でソートされたテーブルのセットを取得します。（テーブルファイルをすべて読み込みます）
	 *
	 * @return テーブルのセット
	 * @throws IOException
	 * @throws InvalidXMLDocumentException
	 */
	public SortedSet<Table> getTables() throws IOException, InvalidXMLDocumentException {
		TreeSet<Table> tables;

		IndexFileData fileData = (IndexFileData)getFileData();
		if(fileData == null) {
			tables = null;
		}
		else {
			// Tables have no partial mode: each one comes from getTable, which always loads the
			// table file.
			Comparator<Table> comparator = Table.getIdNumberComparator();
			tables = new TreeSet<Table>(comparator);

			for(IndexTableFileData tableFileData : fileData.getTables()) {
				Table table = getTable(tableFileData);

				tables.add(table);
			}
		}

		return tables;
	}

	/**
	 * テーブル番号からテーブルを取得します。（テーブルファイルをすべて読み込みます）
	 *
	 * @param idNumber ID 番号
	 * @return 見つからなかった場合は <code>null</code>
	 * @throws IOException
	 * @throws InvalidXMLDocumentException
	 */
	public Table getTableByIdNumber(int idNumber) throws IOException, InvalidXMLDocumentException {
		Table table;

		IndexFileData fileData = (IndexFileData)getFileData();
		if(fileData == null) {
			table = null;
		}
		else {
			IndexTableFileData tableFileData = null;
			for(IndexTableFileData tmpTableFileData : fileData.getTables()) {
				int tableIdNumber = tmpTableFileData.getIdNumber();
				if(tableIdNumber == idNumber) {
					// アイテム間（テーブル間）で重複しないようにチェック
					if(tableFileData != null) {
						String messageFormat = ExceptionMessages.getDuplicateTableNumberString();
						throw new InvalidXMLDocumentException(messageFormat);
					}

					tableFileData = tmpTableFileData;
				}
			}

			if(tableFileData == null) {
				table = null;
			}
			else {
				table = getTable(tableFileData);
			}
		}

		return table;
	}

	/**
	 * フォント番号からフォントファイルを取得します。
	 *
	 * @param idNumber ID 番号
	 * @return 見つからなかった場合は <code>null</code>
	 * @throws IOException
	 * @throws InvalidXMLDocumentException
	 */
	public File getFontFileByIdNumber(int idNumber) throws IOException, InvalidXMLDocumentException {
		File fontFile;

		// The loop walks the cached list from getFonts to its end, so a duplicate ID still throws
		// after a match has been found.
		EmbeddedFontInfo foundFontInfo = null;
		for(EmbeddedFontInfo font : getFonts()) {
			int fontIdNumber = font.getIdNumber();

			if(fontIdNumber == idNumber) {
				// フォント間で重複しないようにチェック
				if(foundFontInfo != null) {
					String messageFormat = ExceptionMessages.getDuplicateFontNumberString();
					throw new InvalidXMLDocumentException(messageFormat);
				}

				foundFontInfo = font;
			}
		}

		// An ID that is not listed gives null without consulting the stored fonts.
		if(foundFontInfo == null) {
			fontFile = null;
		}
		else {
			// The file named in the index is used only if it exists as a regular file; a missing
			// file or a directory falls through to the stored-font lookup.
			File embeddedFontFile = foundFontInfo.getFile();

			if(embeddedFontFile == null) {
				fontFile = null;
			}
			else if(embeddedFontFile.isFile()) {
				fontFile = embeddedFontFile;
			}
			else {
				fontFile = null;
			}

			// ファイルが無い場合はあらかじめ格納されているフォントを参照
			if(fontFile == null) {
				StoredFontIndex fonts = StoredFontIndex.getDefault();

				String fontFamily = foundFontInfo.getFamily();
				String fontSubFamily = foundFontInfo.getSubFamily();

				// Stored fonts are matched by the family and subfamily recorded in the index
				// entry, not by ID or file name.
				StoredFontInfo storedFont = fonts.getFontInfo(fontFamily, fontSubFamily);

				if(storedFont != null) {
					fontFile = storedFont.getFile();
				}
			}

			// If no file was resolved and the index names none, InvalidXMLDocumentException is
			// thrown with the font's name. If a file was named but is missing and no stored font
			// matches, null is returned. If the resolved file is not a regular file,
			// FileNotFoundException is thrown; since the embedded file was already checked, this
			// is in practice the stored font's file.
			if(fontFile == null) {
				if(foundFontInfo != null && embeddedFontFile == null) {
					String fontName = foundFontInfo.getName();

					String messageFormat = ExceptionMessages.getFontFileNotSpecifiedString();
					String message = String.format(messageFormat, fontName);

					throw new InvalidXMLDocumentException(message);
				}
			}
			else if(! fontFile.isFile()) {
				String messageFormat = ExceptionMessages.getFileNotFoundString();
				String message = String.format(messageFormat, fontFile.getPath());

				throw new FileNotFoundException(message);
			}
		}

		return fontFile;
	}

	//@override XMLFormatFile
	protected XMLFormatFileData createFileData() {
		// Supplies the handler type that every cast of getFileData in this class relies on.
		return new IndexFileData();
	}

	/**
	 * フォーマットファイルデータからフォーマットを作成して返します。
	 *
	 * @param formatFileData
	 * @param fullLoaded フォーマットをすべて読み込むなら <code>true</code> そうでないなら <code>false</code>
	 * @return 条件に適したフォーマット
	 * @throws IOException 入出力関連でエラーが起こった場合
	 * @throws InvalidXMLDocumentException 理想のインデックスファイルでない場合
	 */
	private Format getFormat(IndexFormatFileData formatFileData, boolean fullLoaded) throws IOException, InvalidXMLDocumentException {
		Format format;

		// A missing or empty file path is treated as an invalid document, not as a lookup miss,
		// and the message uses the text Format.toString builds from the entry's ID and name.
		String relativePath = formatFileData.getFilePathName();
		if(relativePath == null) {
			relativePath = "";
		}
		if(relativePath.length() <= 0) {
			int idNumber = formatFileData.getIdNumber();
			String name = formatFileData.getName();

			String formatString = Format.toString(idNumber, name);

			String messageFormat = ExceptionMessages.getFormatFileNotSpecifiedString();
			String message = String.format(messageFormat, formatString);

			throw new InvalidXMLDocumentException(message);
		}

		// The path is resolved against the index file's directory: with the index at
		// /data/p/INDEX.XML and the path fmt/a.xml, the format file is /data/p/fmt/a.xml. When
		// getParent is null, File with a null parent uses the relative path alone.
		File indexFile = new File(getPathName());
		String indexDirectory = indexFile.getParent();
		File formatFile = new File(indexDirectory, relativePath);

		// The map is created lazily, on the first format request after construction, load or
		// clone.
		if(mFormats == null) {
			mFormats = new TreeMap<String, Format>();
		}

		String filePathName = formatFile.getPath();
		// The cache is keyed by path and holds only fully loaded formats. A format built with
		// fullLoaded false is not cached, so a later call with fullLoaded true builds and loads it.
		format = mFormats.get(filePathName);
		// A cached format is fully loaded and is returned even when fullLoaded is false.
		if(format == null) {
			String searchName = formatFileData.getSearchName();
			String searchBarcode = formatFileData.getSearchBarcode();
			String group = formatFileData.getGroup();

			// The search name, barcode and group come from the index entry, not from the format
			// file, and this Index is passed along with them.
			format = new Format(formatFile, searchName, searchBarcode, group, this);
			if(fullLoaded) {
				format.load();
			}
			else {
				int idNumber = formatFileData.getIdNumber();
				String name = formatFileData.getName();

				// Without loading, only the ID and name taken from the index entry are set on the
				// new Format.
				format.setIdNumber(idNumber);
				format.setName(name);
			}

			// The format is cached only when fully loaded, after load returns. A load that throws
			// leaves nothing cached, so the next call tries again.
			if(fullLoaded) {
				mFormats.put(filePathName, format);
			}
		}

		return format;
	}

	/**
	 * テーブルファイルデータからテーブルを作成して返します。
	 *
	 * @param tableFileData
	 * @return 条件に適したテーブル
	 * @throws IOException 入出力関連でエラーが起こった場合
	 * @throws InvalidXMLDocumentException 理想のインデックスファイルでない場合
	 */
	private Table getTable(IndexTableFileData tableFileData) throws IOException, InvalidXMLDocumentException {
		Table table;

		// Same path rules and error reporting as getFormat, using Table.toString for the message.
		String relativePath = tableFileData.getFilePathName();
		if(relativePath == null) {
			relativePath = "";
		}
		if(relativePath.length() <= 0) {
			int idNumber = tableFileData.getIdNumber();
			String name = tableFileData.getName();

			String tableString = Table.toString(idNumber, name);

			String messageFormat = ExceptionMessages.getTableFileNotSpecifiedString();
			String message = String.format(messageFormat, tableString);

			throw new InvalidXMLDocumentException(message);
		}

		File indexFile = new File(getPathName());
		String indexDirectory = indexFile.getParent();
		File tableFile = new File(indexDirectory, relativePath);

		if(mTables == null) {
			mTables = new TreeMap<String, Table>();
		}

		String filePathName = tableFile.getPath();
		// Every table is loaded before it is cached, so a table that loaded successfully is read
		// once and then reused until load or clone clears mTables; a load that throws caches
		// nothing.
		table = mTables.get(filePathName);
		if(table == null) {
			table = new Table(tableFile);
			table.load();

			mTables.put(filePathName, table);
		}

		return table;
	}
}
