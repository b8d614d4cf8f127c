/*
 * Gives query and edit access to an XML preset file whose parsed content is the PresetFileData
 * made by createFileData. Each lookup casts getFileData, returns null, 0, false or an empty list
 * when there is no data, and otherwise scans every PresetData record for a matching preset number.
 * The scan does not stop at the first match, so a second record with the same number raises
 * InvalidXMLDocumentException. User-difference values are positional: index i in a record's value
 * list pairs with entry i in the file-level definition list, which holds the name and grant
 * attribute. setPresetFileDataClear and setPresetData rebuild the record list in memory.
 */
package jp.co.telrinia.smapri;

import android.util.SparseArray;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * プリセットのXMLファイルを管理するもので、実体はXMLファイルです。
 *
 */
public class PresetFile extends XMLFormatFile {

	/**
	 * serialVersionUID
	 */
	private static final long serialVersionUID = 4920926068443589734L;

	/**
	 * プリセットデータ
	 */
	private PresetFileData mPresets = null;

	/**
	 * プリセットに割り当てしているカテゴリー
	 */
	private ArrayList<PresetCategory> mPresetCategories = null;

	/**
	 * カテゴリーリストを作成したレベル
	 */
	private int mPresetCategoriesLevel = 0;

	/**
	 * コンストラクタ
	 * @param pathname
	 */
	public PresetFile(String pathname) {
		super(pathname);
	}

	/**
	 * コンストラクタ
	 * @param file
	 */
	public PresetFile(File file) {
		super(file);
	}

	@Override
	public Object clone() throws CloneNotSupportedException {
		PresetFile newE = (PresetFile) super.clone();

		if (mPresets == null) {
			newE.mPresets = null;
		} else {
			newE.mPresets = new PresetFileData();
		}

		return newE;
	}

	@Override
	public void load() throws IOException, InvalidXMLDocumentException {
		// mPresets and the cached category list are cleared before the base class reads the file
		// again.
		mPresets = null;
		mPresetCategories = null;
		super.load();
	}

	/**
	 * プリセットファイルのすべてのプリセットを返します。<br>
	 *
	 * @return プリセットのリスト。ファイルデータがない場合はnullを返します。
	 */
	public ArrayList<Preset> getPresets() {
		// Each parsed record is wrapped in a new Preset, in file order.
		PresetFileData presetData = (PresetFileData) getFileData();
		if (presetData == null) {
			return null;
		}
		ArrayList<Preset> presets = new ArrayList<Preset>();
		for (PresetData pData : presetData.getPresetData()) {
			presets.add(new Preset(pData));
		}
		return presets;
	}

	/**
	 * プリセットファイルのすべてのプリセットの<br>
	 * プリセット番号を昇順で返します。<br>
	 * ※プリセットファイルに存在するデータ分返す：基本1つでは無い！
	 *
	 * @return プリセット番号のリスト。<br>
	 * ファイルデータがない場合はnullを返します。
	 */
	public ArrayList<Integer> getPresetNumbers() {
		PresetFileData presetData = (PresetFileData) getFileData();
		if (presetData == null) {
			return null;
		}
		ArrayList<Integer> numbers = new ArrayList<Integer>();
		for (PresetData pData : presetData.getPresetData()) {
			numbers.add(pData.getPresetNumber());
		}
		// The numbers are sorted ascending, and duplicate numbers are kept. For example, records
		// 7, 2 and 7 give [2, 7, 7].
		Collections.sort(numbers);
		return numbers;
	}

	/**
	 * プリセットファイル指定ID番号のプリセットの<br>
	 * プリセット表示名称を返します。
	 *
	 * @param idNumber
	 *            ＩＤ番号。
	 * @return プリセットファイル指定ID番号のプリセットのプリセット表示名称。<br>
	 * 存在しない場合はnullを返します。
	 * @throws InvalidXMLDocumentException
	 *             プリセット番号が重複している場合。
	 * @throws IOException
	 *             各種ＩＯエラー。
	 */
	public String getPresetNameByIdNumberForPreset(int idNumber)
			throws IOException, InvalidXMLDocumentException {
		PresetFileData presetData = (PresetFileData) getFileData();
		if (presetData == null) {
			return null;
		}

		String result = null;

		// The loop goes through every record even after a match, so that a second record with the
		// same number reaches the duplicate check and throws.
		for (PresetData pData : presetData.getPresetData()) {
			if (pData.getPresetNumber() == idNumber) {
				if (result != null) {
					// ID番号が重複している。
					String message = ExceptionMessages.getDuplicateSearchBarcodeString();

					throw new InvalidXMLDocumentException(message);
				}
				result = pData.getPresetName();
			}
		}

		return result;
	}

	/**
	 * プリセットファイル指定ID番号のプリセットの<br>
	 * プリセット検索名を返します。
	 *
	 * @param idNumber
	 *            ＩＤ番号。
	 * @return プリセットファイル指定ID番号のプリセットのプリセット検索名。<br>
	 * 存在しない場合はnullを返します。
	 * @throws InvalidXMLDocumentException
	 *             プリセット番号が重複している場合。
	 * @throws IOException
	 *             各種ＩＯエラー。
	 */
	public String getSearchNameByIdNumberForPreset(int idNumber)
			throws IOException, InvalidXMLDocumentException {
		PresetFileData presetData = (PresetFileData) getFileData();
		if (presetData == null) {
			return null;
		}

		String result = null;

		for (PresetData pData : presetData.getPresetData()) {
			if (pData.getPresetNumber() == idNumber) {
				if (result != null) {
					// ID番号が重複している。
					String message = ExceptionMessages.getDuplicateSearchBarcodeString();

					throw new InvalidXMLDocumentException(message);
				}
				result = pData.getSearchPresetName();
			}
		}

		return result;
	}

	/**
	 * プリセットファイル指定ID番号のプリセットのレイアウト番号を返します。
	 *
	 * @param idNumber
	 *            ＩＤ番号。
	 * @return レイアウト番号のリスト。存在しない場合はnullを返します。
	 * @throws IOException
	 *             各種ＩＯエラー。
	 * @throws InvalidXMLDocumentException
	 *             プリセット番号が重複している場合。
	 */
	public List<Integer> getLayoutByIdNumberForPreset(int idNumber)
			throws IOException, InvalidXMLDocumentException {
		PresetFileData presetData = (PresetFileData) getFileData();
		if (presetData == null) {
			return null;
		}

		List<Integer> result = null;

		for (PresetData pData : presetData.getPresetData()) {
			if (pData.getPresetNumber() == idNumber) {
				if (result != null) {
					// ID番号が重複している。
					String message = ExceptionMessages.getDuplicateSearchBarcodeString();
					throw new InvalidXMLDocumentException(message);
				}
				// This returns the record's live layout list, not a copy.
				result = pData.getPresetLayoutNumber();
			}
		}

		return result;
	}

	/**
	 * プリセットID番号のデフォルトのレイアウト番号を返します。<br>
	 * 
	 * @return プリセットIDに対してデフォルトのレイアウト番号<br>
	 * デフォルトのレイアウト番号が存在しない場合は0を返します。
	 * @throws InvalidXMLDocumentException
	 *             プリセット番号が重複している場合。
	 * @throws IOException
	 *             各種ＩＯエラー。
	 */
	public int getDefaultLayoutNumber(int idNumber)
			throws IOException, InvalidXMLDocumentException {
		PresetFileData presetData = (PresetFileData) getFileData();
		if (presetData == null) {
			return 0;
		}

		// 0 serves both as the starting value and as the answer when no record matches.
		int result = 0;

		for (PresetData pData : presetData.getPresetData()) {
			if (pData.getPresetNumber() == idNumber) {
				if (result != 0) {
					// ID番号が重複している。
					String message = ExceptionMessages.getDuplicateSearchBarcodeString();

					throw new InvalidXMLDocumentException(message);
				}
				result = pData.getPresetDefaultLayoutNumber();
			}
		}

		return result;
	}

	/**
	 * 全マルチレイアウトが選択されているかどうかを返します。<br>
	 * trueの場合、マルチレイアウトが全選択されているため
	 * レイアウトメニューにて全表示します。
	 *
	 * @param idNumber
	 *
	 * @return 全マルチレイアウトが選択されているかどうか<br>
	 * 全選択されていない場合は、falseを返します。
	 * @throws InvalidXMLDocumentException
	 *             プリセット番号が重複している場合。
	 */
	public boolean getIsAllSelectLayouts(int idNumber)
			throws InvalidXMLDocumentException {
		PresetFileData presetData = (PresetFileData) getFileData();
		if (presetData == null) {
			return false;
		}

		// false serves both as the starting value and as the answer when no record matches.
		boolean result = false;
		boolean found = false;

		for (PresetData pData : presetData.getPresetData()) {
			if (pData.getPresetNumber() == idNumber) {
				if (found) {
					// ID番号が重複している。
					String message = ExceptionMessages.getDuplicateSearchBarcodeString();

					throw new InvalidXMLDocumentException(message);
				}
				result = pData.getPresetIsMultiLayoutAllSelect();
				found = true;
			}
		}

		return result;
	}

	/**
	 * 指定プリセットのユーザ差込定義名に該当するユーザ差込定義値を取得する。ユーザ差込定義情報がない場合はnullを返す
	 * @param pData 対象プリセット
	 * @param userDefineName 対象ユーザ差込定義値のユーザ差込定義名
	 *
	 * @return 指定プリセットのユーザ差込定義値。
	 *         見つからない場合はnullを返す
	 * @throws IOException
	 *             各種ＩＯエラー。
	 * @throws InvalidXMLDocumentException
	 *             ユーザーの要素名が重複している場合<br>
	 */
	private String getDefinitionValueByIdNumberAndUserDefinitionNameForPreset(PresetData pData, String userDefineName) throws IOException,
			InvalidXMLDocumentException {

		PresetFileData presetFileData = (PresetFileData)getFileData();
		if (presetFileData == null) {
			return null;
		}

		// ユーザ差込定義値番号の検索
		int defineNumber = -1;
		// This finds the position of the definition whose name equals userDefineName. A null or
		// unknown name matches nothing and leads to null; a name that appears twice throws.
		for (int i = 0; i < presetFileData.getPresetUserDifferenceData().size(); i++) {
			if (presetFileData.getPresetUserDifferenceData().get(i).getUserDifferenceName().equals(userDefineName)) {
				if (defineNumber != -1) {
					String message = ExceptionMessages.getDuplicateSearchBarcodeString();
					throw new InvalidXMLDocumentException(message);
				} else{
					defineNumber = i;
				}
			}
		}

		// The position found in the file-level definition list is used as the index into this
		// record's own value list.
		if (defineNumber == -1) {
			return null;
		}

		// 設定値取得
		return pData.getPresetUserDifferenceDatas().get(defineNumber);

	}

	/**
	 * 指定プリセットに対して設定値の検索キー属性のものの設定値を取得する
	 * @param presetData 対象
	 *
	 * @return 指定プリセットの検索キー属性のユーザ差込定義値。
	 *         見つからない場合はnullを返す
	 * @throws InvalidXMLDocumentException
	 *             検索キー属性のユーザ差込定義が複数存在する場合<br>
	 */
	private String getDefinitionBarcodeValueBySettingGrantAttributeForPreset(PresetData presetData) throws InvalidXMLDocumentException {

		PresetFileData presetFileData = (PresetFileData)getFileData();
		if (presetFileData == null) {
			return null;
		}

		// 設定値の付与属性「検索キー」の設定値を取得 プリセット
		// 一つ以上の見つかるものが存在する場合、不正ＸＭＬとして処理
		int defineNumber = -1;
		// Exactly one definition may carry the BARCODESEARCHKEY attribute; a second one throws,
		// and none at all leads to null.
		for (int i = 0; i < presetFileData.getPresetUserDifferenceData().size(); i++) {
			if (presetFileData.getPresetUserDifferenceData().get(i).getPresetDefinitionGrantAttributeType() == PresetDefinitionGrantAttributeType.BARCODESEARCHKEY) {
				if (defineNumber != -1) {
					String message = ExceptionMessages.getDuplicateSearchBarcodeString();
					throw new InvalidXMLDocumentException(message);
				} else {
					defineNumber = i;
				}
			}
		}

		if (defineNumber == -1) {
			return null;
		}
		// ユーザ差込定義値を取得 プリセット
		return presetData.getPresetUserDifferenceDatas().get(defineNumber);
	}

	/**
	 * プリセットファイル指定ＩＤ番号の指定ユーザ定義番号のユーザ定義値の<br>
	 * 「設定値（表示名称）」を取得する。
	 *
	 * @param idNumber
	 *            ＩＤ番号。
	 * @param userDefineNumber
	 *            指定ユーザ定義番号。０以下、もしくは、
	 *            ユーザ定義値数より大きい場合は対象外とします。
	 * @return
	 *         指定ユーザ定義番号のユーザ定義値の「設定値（表示名称）」。<br>
	 *         存在しない場合はnullを返します。
	 * @throws IOException
	 *             各種ＩＯエラー。
	 * @throws InvalidXMLDocumentException
	 *             該当するプリセットが複数件存在する場合。
	 */
	public String getDefinitionValueByIdNumberAndUserDefinitionNumberForPreset(int idNumber,
			int userDefineNumber) throws IOException, InvalidXMLDocumentException {

		PresetFileData presetFileData = (PresetFileData)getFileData();
		if (presetFileData == null) {
			return null;
		}

		String result = null;
		for (PresetData pData : presetFileData.getPresetData()) {
			if (pData.getPresetNumber() == idNumber) {
				// userDefineNumber counts from 1. With 3 values, 1 reads index 0 and 3 reads index
				// 2, while 0 and 4 are skipped. A duplicate preset number throws only when both
				// records have the number in range.
				if((userDefineNumber > 0) && (userDefineNumber <= pData.getPresetUserDifferenceDatas().size())) {
					if(result != null) {
						String message = ExceptionMessages.getDuplicateSearchBarcodeString();
						throw new InvalidXMLDocumentException(message);
					}
					result = pData.getPresetUserDifferenceDatas().get(userDefineNumber - 1);
				}
			}
		}

		return result;
	}

	/**
	 * プリセットファイル指定ユーザー定義名の<br>
	 * ユーザ定義値の「設定値（表示名称）」が<br>
	 * 検索条件で始まるプリセットID番号の集合を返す。
	 *
	 * @param searchValue
	 *            設定値を照合する為の検索条件。<br>
	 *            nullを指定した場合は空文字として照合する。
	 * @param userDefineNames
	 *            プリセット番号ごとのユーザ定義名
	 * @return 指定ユーザー定義名のユーザ定義値の「設定値（表示名称）」が<br>
	 *         検索条件で始まるプリセットID番号の集合。<br>
	 *         一致するものがない場合、空のコレクション。
	 * @throws IOException
	 *             各種ＩＯエラー。
	 * @throws InvalidXMLDocumentException
	 *             ユーザーの要素名が重複している場合。
	 */
	public ArrayList<Integer> findPresetNumberBySearchBarcodeStartsWithForPreset(
			String searchValue, SparseArray<String> userDefineNames)
			throws IOException, InvalidXMLDocumentException {

		ArrayList<Integer> result = new ArrayList<Integer>();

		// nullの場合空文字に変換して照合する
		if (searchValue == null) {
			// Since every string starts with "", a null or empty search matches every preset that
			// has a non-empty value.
			searchValue = "";
		}

		PresetFileData presetData = (PresetFileData)getFileData();
		// With no name map or no file data, the empty list is returned; null is never returned.
		if (userDefineNames == null || presetData == null) {
			return result;
		}

		// 全件繰り返し比較を行う
		for (PresetData pData : presetData.getPresetData()) {

			// プリセット番号に対応するユーザー定義名を指定して設定値の取得
			String userDefineName = userDefineNames.get(pData.getPresetNumber());
			// SparseArray.get returns null for a preset number that has no entry, and a null name
			// finds no definition, so that preset's value ends up empty and is skipped.
			String userDefineValue = this
					.getDefinitionValueByIdNumberAndUserDefinitionNameForPreset(pData, userDefineName);
			if (userDefineValue == null) {
				userDefineValue = "";
			}

			// 空の設定値は対象外
			if(userDefineValue.length() > 0 && userDefineValue.startsWith(searchValue)) {
				// Matches are added in file order and are not sorted.
				result.add(pData.getPresetNumber());
			}

		}

		return result;
	}

	/**
	 * 検索キー属性のユーザ差込定義値が検索条件で始まる
	 * プリセットID番号の集合を返す。
	 *
	 * @param searchValue
	 *            検索条件。nullを指定した場合は空文字として照合する。
	 * @return 該当するプリセットID番号の集合。一致するものがない場合、空のコレクション。
	 * @throws IOException
	 *             各種ＩＯエラー。
	 * @throws InvalidXMLDocumentException
	 *             検索キー属性のユーザ差込定義が複数存在する場合。
	 */
	public ArrayList<Integer> findPresetNumberBySearchBarcodeStartsWithForPresetAttribute(String searchValue)
			throws IOException, InvalidXMLDocumentException {

		ArrayList<Integer> result = new ArrayList<Integer>();

		if (searchValue == null) {
			searchValue = "";
		}

		PresetFileData presetData = (PresetFileData)getFileData();
		if (presetData == null) {
			return result;
		}

		for (PresetData pData : presetData.getPresetData()) {
			String barcodeValue = getDefinitionBarcodeValueBySettingGrantAttributeForPreset(pData);
			if (barcodeValue == null) {
				barcodeValue = "";
			}

			// An empty value never matches, even when the search text is empty.
			if (barcodeValue.length() > 0 && barcodeValue.startsWith(searchValue)) {
				result.add(pData.getPresetNumber());
			}
		}

		return result;
	}

	/**
	 * 全てのカテゴリリストを取得します。<br>
	 *
	 * @return カテゴリを割り当てしているプリセットのリスト。
	 */
	public ArrayList<PresetCategory> getAllPresetCategoryList(int level) {
		// The list is built on the first call and rebuilt whenever a later call passes a different
		// level. With no file data, an empty list is cached.
		if (mPresetCategories == null || mPresetCategoriesLevel != level) {
			mPresetCategoriesLevel = level;
			this.mPresetCategories = new ArrayList<PresetCategory>();
			PresetFileData presetData = (PresetFileData)getFileData();
			if (presetData == null) {
				return mPresetCategories;
			}
			for (PresetData pData : presetData.getPresetData()) {
				if (pData.isCategorySetting(level)) {
					mPresetCategories.add(new PresetCategory(pData));
				}
			}
		}

		return this.mPresetCategories;
	}

	/**
	 * 指定されたカテゴリに割り当てしているプリセットのリストを取得します。<br>
	 *
	 * @param allCategories
	 *            対象のカテゴリリスト。
	 * @param categories
	 *            カテゴリ大、中、小名。
	 * @return カテゴリを割り当てしているプリセットのリスト。
	 */
	public ArrayList<PresetCategory> getPresetCategoryList(
			ArrayList<PresetCategory> allCategories, String[] categories) {
		ArrayList<PresetCategory> presetCategories = new ArrayList<PresetCategory>();

		// The number of names chooses the depth: 1 matches large, 2 matches large and middle, 3
		// matches all three. Any other length, including 0, returns an empty list.
		switch (categories.length) {
		case 1:
			for (PresetCategory pCategory : allCategories) {
				if (pCategory.isLargeCategoryMatch(categories[0])) {
					presetCategories.add(pCategory);
				}
			}
			break;
		case 2:
			for (PresetCategory pCategory : allCategories) {
				if (pCategory.isMiddleCategoryMatch(categories[0],
						categories[1])) {
					presetCategories.add(pCategory);
				}
			}
			break;
		case 3:
			for (PresetCategory pCategory : allCategories) {
				if (pCategory.isSmallCategoryMatch(categories[0], categories[1],
						categories[2])) {
					presetCategories.add(pCategory);
				}
			}
			break;
		default:
			break;
		}

		return presetCategories;
	}

	/**
	 * プリセットに指定されたユーザー定義が含まれているかチェックする<br>
	 *
	 * @param layoutNumberCount
	 *            レイアウト番号数
	 * @param userDefinition
	 *            ユーザー定義
	 * @return true:含まれている false:含まれていない
	 */
	public boolean isMutchPresetDefinitions(int layoutNumberCount, List<String> userDefinition) {

		PresetFileData presetData = (PresetFileData) getFileData();
		List<PresetUserDifferenceData> pUserDifference = presetData
				.getPresetUserDifferenceData();

		// presetData is used before this check, so file data must already exist when this method
		// is called.
		if (userDefinition == null || pUserDifference == null) {
			return false;
		}

		// プリセットのユーザー定義設定数 + レイアウト番号数 + 4 がカラム数と一致しない場合
		if (userDefinition.size() != (pUserDifference.size()
										+ layoutNumberCount + 4)) {
			// For example, with 2 definitions and 3 layout numbers the column list must hold
			// exactly 2 + 3 + 4 = 9 names; any other size ends here.
			return false;
		}
		// カラム数に差異がない場合、そもそもユーザー定義がない ⇒問題ない。
		if (pUserDifference.size() == 0) {
			return true;
		}

		// カラム数に差異がない場合、ユーザー定義の件数から合致しているかチェックする。
		// 検索対象カラム名の位置特定(無いものは無い。)
		int count = 0;
		// count ends at the first column equal to the first definition's name. If there is no such
		// column it equals the list size, and the next loop returns false at once.
		for (String columnName : userDefinition) {
			if (columnName.equals(pUserDifference.get(0).getUserDifferenceName())) {
				break;
			}
			count++;
		}

		// ユーザー定義設定件数分、検索対象カラム名に存在するかどうかをチェックする。
		for (PresetUserDifferenceData userDifferenceData1 : pUserDifference) {

			// The definition names must follow one another in the same order. For example, columns
			// [.., "A", "B", ..] match definitions A, B, but [.., "A", "X", "B"] do not.
			if (count >= userDefinition.size()
					|| !userDefinition.get(count).equals(userDifferenceData1.getUserDifferenceName()))
				return false;

			count++;
		}

		return true;
	}

	/**
	 * プリセットファイルのプリセットデータをクリアする
	 */
	public void setPresetFileDataClear() {
		PresetFileData fileData = (PresetFileData)getFileData();

		// Only the record list is emptied; the file-level user-difference definitions stay as they
		// are.
		fileData.getPresetData().clear();
	}

	public void setPresetData(String presetNumber, String presetName,
			String searchName, String categoryLargeName, String categoryMiddleName,
			String categorySmallName, String layoutNumbers, List<String> userDefinitionDatas) {


		PresetFileData fileData = (PresetFileData)getFileData();

		// The record is built through its setters. layoutNumbers may be a single integer or the
		// "default|list" form, and the user values must follow the order of the file's
		// definitions.
		PresetData presetData = new PresetData();

		// プリセット番号をセット
		presetData.setPresetNumber(presetNumber);

		// プリセット名
		presetData.setPresetName(presetName);

		// 検索名
		presetData.setSearchPresetName(searchName);

		// カテゴリ(大)名称
		presetData.setPresetCategoryLargeName(categoryLargeName);

		// カテゴリ(中)名称
		presetData.setPresetCategoryMiddleName(categoryMiddleName);

		// カテゴリ(小)名称
		presetData.setPresetCategorySmallName(categorySmallName);

		// マルチレイアウト対応
		presetData.setPresetLayoutNumber(layoutNumbers);

		// ユーザー定義セット
		presetData.setPresetUserDifferenceDatas(userDefinitionDatas);

		// The record is appended without checking for a repeated preset number; the lookup methods
		// report such duplicates later.
		fileData.getPresetData().add(presetData);
	}

	@Override
	protected XMLFormatFileData createFileData() {
		// Every getFileData call in this class casts to PresetFileData, so this method must return
		// that type or those casts fail.
		XMLFormatFileData createFileData = new PresetFileData();
		return createFileData;
	}

}
