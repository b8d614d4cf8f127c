/*
 * Parses one preset record from XML through SAX callbacks, and can also be filled directly through
 * its setters. Matching is by nesting depth: the root must be a Record element, and only its
 * direct children are read. startElement begins collecting text for each known child, and
 * endElement takes that text back with endElementValue and stores it in a field. The fields start
 * as 0, empty string, false or empty list, so a missing or non-numeric element leaves its default.
 * Getters return the live lists rather than copies.
 */
package jp.co.telrinia.smapri;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * プリセットを1つ読み込みデータを格納します。
 *
 */
public class PresetData extends FileData implements Serializable {

	private static final long serialVersionUID = -7172421004666836557L;

	// XML_プリセット本体_テーブル名
	public static final String ELEMENT_PRESET_TABLE_NAME_ROOT = "Record";

	// XML_プリセット表示名称
	private static final String ELEMENT_PRESET_NAME = "PresetName";

	// XML_検索名称
	private static final String ELEMENT_PRESET_SEARCH_NAME = "SearchName";

	// XML_カテゴリ(大)名称
	private static final String ELEMENT_PRESET_CATEGORY_LARGE_NAME = "CategoryLargeName";

	// XML_カテゴリ(中)名称
	private static final String ELEMENT_PRESET_CATEGORY_MIDDLE_NAME = "CategoryMiddleName";

	// XML_カテゴリ(小)名称
	private static final String ELEMENT_PRESET_CATEGORY_SMALL_NAME = "CategorySmallName";

	// XML_デフォルトのレイアウト番号
	private static final String ELEMENT_PRESET_DEFAULT_LAYOUT_NUMBER = "DefaultLayoutNo";

	// XML_マルチレイアウトの有無
	private static final String ELEMENT_PRESET_IS_MULTIPLE_LAYOUT = "isMultipleLayout";

	// XML_すべてのマルチレイアウトを選択している場合は有効
	private static final String ELEMENT_PRESET_MULTI_LAYOUT_ALL_NUMBER = "AllSelectMultipleLayout";

	// XML_プリセット番号
	private static final String ELEMENT_PRESET_NUMBER_NAME = "PresetNo";

	// XML_レイアウト番号
	private static final String ELEMENT_PRESET_LAYOUT_NUMBER = "LayoutNo";

	// XML_ユーザ差込定義値
	private static final String ELEMENT_PRESET_USER_DIFFERENCE_NAME = "Data";

	/**
	 * Keeps its earlier value when PresetNo or setPresetNumber gets text that Integer.parseInt
	 * rejects, for example "A1".
	 */
	private int mPresetNo = 0;

	private String mPresetName = "";

	private String mSearchPresetName = "";

	private String mCategoryLargeName = "";

	private String mCategoryMiddleName = "";

	private String mCategorySmallName = "";

	private int mDefaultLayoutNumber = 0;

	private boolean mIsMultiLayout = false;

	private boolean mIsMultiLayoutAllSelect = false;

	/**
	 * Declared as List so that setPresetMultiLayoutNumber can swap in a whole new list, while the
	 * LayoutNo elements and plain numbers are appended one at a time.
	 */
	private List<Integer> mLayoutNumber = new ArrayList<Integer>();

	/**
	 * Values are kept in the order of the Data elements, and that order is the key: PresetFile
	 * reads entry i here as the value for entry i of the file's user-difference definitions.
	 */
	private ArrayList<String> mUserDifference = new ArrayList<String>();

	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
		// The superclass is called first so that getNestedElementCount already counts this
		// element; the Record root then shows up as depth 1 and its children as depth 2.
		super.startElement(uri, localName, qName, attributes);

		int depth = getNestedElementCount();

		if (depth == 1) {
			// Only a root named Record is read; any other root is ignored, and so are all of its
			// children, because of the check in the depth 2 branch.
			if (localName.equals(ELEMENT_PRESET_TABLE_NAME_ROOT)) {
				loadRootAttributes(attributes);
				startElementValue();
			}
		} else if (depth == 2) {
			// Children are only read when the depth-0 element is Record, and elements nested
			// deeper than depth 2 are never collected.
			if (getElementLocalName(0).equals(ELEMENT_PRESET_TABLE_NAME_ROOT)) {
				if (localName.equals(ELEMENT_PRESET_NUMBER_NAME)) {
					startElementValue();
				} else if (localName.equals(ELEMENT_PRESET_NAME)) {
					startElementValue();
				} else if (localName.equals(ELEMENT_PRESET_SEARCH_NAME)) {
					startElementValue();
				} else if (localName.equals(ELEMENT_PRESET_CATEGORY_LARGE_NAME)) {
					startElementValue();
				} else if (localName.equals(ELEMENT_PRESET_CATEGORY_MIDDLE_NAME)) {
					startElementValue();
				} else if (localName.equals(ELEMENT_PRESET_CATEGORY_SMALL_NAME)) {
					startElementValue();
				} else if (localName.equals(ELEMENT_PRESET_DEFAULT_LAYOUT_NUMBER)) {
					startElementValue();
				} else if (localName.equals(ELEMENT_PRESET_IS_MULTIPLE_LAYOUT)) {
					startElementValue();
				} else if (localName.equals(ELEMENT_PRESET_MULTI_LAYOUT_ALL_NUMBER)) {
					startElementValue();
				} else if (localName.equals(ELEMENT_PRESET_LAYOUT_NUMBER)) {
					startElementValue();
				} else if (localName.equals(ELEMENT_PRESET_USER_DIFFERENCE_NAME)) {
					startElementValue();
				}
			}
		}
	}

	@Override
	public void endElement(String uri, String localName, String qName) throws SAXException {
		// The depth is read before super.endElement runs, so it still counts the closing element
		// and matches the depth seen in startElement for the same tag.
		int depth = getNestedElementCount();

		if (depth == 2) {
			if (getElementLocalName(0).equals(ELEMENT_PRESET_TABLE_NAME_ROOT)) {
				if (localName.equals(ELEMENT_PRESET_NUMBER_NAME)) {
					// If the text is not an integer, the exception is swallowed and mPresetNo
					// keeps its previous value (0 on a fresh object).
					try {
						String text = endElementValue();
						mPresetNo = Integer.parseInt(text);
					} catch (NumberFormatException e) {
					}
				} else if (localName.equals(ELEMENT_PRESET_NAME)) {
					mPresetName = endElementValue();
				} else if (localName.equals(ELEMENT_PRESET_SEARCH_NAME)) {
					mSearchPresetName = endElementValue();
				} else if (localName.equals(ELEMENT_PRESET_CATEGORY_LARGE_NAME)) {
					mCategoryLargeName = endElementValue();
				} else if (localName.equals(ELEMENT_PRESET_CATEGORY_MIDDLE_NAME)) {
					mCategoryMiddleName = endElementValue();
				} else if (localName.equals(ELEMENT_PRESET_CATEGORY_SMALL_NAME)) {
					mCategorySmallName = endElementValue();
				} else if (localName.equals(ELEMENT_PRESET_DEFAULT_LAYOUT_NUMBER)) {
					try {
						String stDefaultLayoutNumber = endElementValue();
						mDefaultLayoutNumber = Integer.parseInt(stDefaultLayoutNumber);
					} catch (NumberFormatException e) {
					}
				} else if (localName.equals(ELEMENT_PRESET_IS_MULTIPLE_LAYOUT)) {
					String stIsMultiLayout = endElementValue();
					mIsMultiLayout = toBoolean(stIsMultiLayout);
				} else if (localName.equals(ELEMENT_PRESET_MULTI_LAYOUT_ALL_NUMBER)) {
					String stIsMultiAllNumber = endElementValue();
					mIsMultiLayoutAllSelect = toBoolean(stIsMultiAllNumber);
				} else if (localName.equals(ELEMENT_PRESET_LAYOUT_NUMBER)) {
					try {
						String stLayoutNo = endElementValue();
						// LayoutNo may repeat, and each valid one is appended. For example,
						// LayoutNo 1 and then LayoutNo 3 give [1, 3], while an element with
						// non-numeric text adds nothing.
						mLayoutNumber.add(Integer.parseInt(stLayoutNo));
					} catch (NumberFormatException e) {
					}
				} else if (localName.equals(ELEMENT_PRESET_USER_DIFFERENCE_NAME)) {
					// Every Data element is appended, including one with empty text, so that the
					// positions stay lined up with the file's definition list.
					mUserDifference.add(endElementValue());
				}
			}
		}

		// The superclass is called last, after this level's text has been taken, so the nesting
		// count drops only once that work is done.
		super.endElement(uri, localName, qName);
	}

	/**
	 * プリセット番号を返します。
	 * @return プリセット番号
	 */
	public int getPresetNumber() {
		return mPresetNo;
	}

	/**
	 * プリセット表示名を返します。
	 *
	 * @return プリセット表示名．
	 */
	public String getPresetName() {
		return mPresetName;
	}

	/**
	 * プリセット検索名を返します。
	 * @return プリセット検索名
	 */
	public String getSearchPresetName() {
		return mSearchPresetName;
	}

	/**
	 * カテゴリ(大)名称を返します。
	 * @return　カテゴリ(大)名称
	 */
	public String getPresetCategoryLargeName() {
		return mCategoryLargeName;
	}

	/**
	 * カテゴリ(中)名称を返します。
	 * @return　カテゴリ(中)名称
	 */
	public String getPresetCategoryMiddleName() {
		return mCategoryMiddleName;
	}

	/**
	 * カテゴリ(小)名称を返します。
	 * @return カテゴリ(小)名称
	 */
	public String getPresetCategorySmallName() {
		return mCategorySmallName;
	}

	/**
	 * デフォルトのレイアウト番号を返します。
	 * @return デフォルトのレイアウト番号
	 */
	public int getPresetDefaultLayoutNumber() {
		return mDefaultLayoutNumber;
	}

	/**
	 * マルチレイアウトの有無を返します。
	 * @return マルチレイアウトの有無
	 */
	public boolean getPresetIsMultiLayout() {
		return mIsMultiLayout;
	}

	/**
	 * 全マルチレイアウトが選択されているかどうかを返します。
	 * trueの場合、マルチレイアウトが全選択されているため
	 * レイアウトメニューにて全表示します。
	 *
	 * @return　全マルチレイアウトが選択されているかどうか
	 */
	public boolean getPresetIsMultiLayoutAllSelect() {
		return mIsMultiLayoutAllSelect;
	}

	/**
	 * レイアウト番号を返します。
	 * @return レイアウト番号
	 */
	public List<Integer> getPresetLayoutNumber() {
		// This returns the live list, so any change a caller makes to it changes this preset.
		return mLayoutNumber;
	}

	/**
	 * カテゴリメニューに表示するかを判断するBooleanを返します。
	 * カテゴリメニューに表示するかは全カテゴリ名が設定されているかで判断します。
	 * @param level カテゴリのレベル
	 * @return カテゴリを設定しているかどうか
	 */
	public Boolean isCategorySetting(int level) {
		Boolean isCategory = true;

		// The cases fall through on purpose, so each level also checks every level above it. Level
		// 2 needs the small, middle and large names all non-empty, level 1 needs middle and large,
		// and level 0 needs only large. For example, large "A", middle "", small "C" gives false
		// at levels 1 and 2 but true at level 0.
		switch (level) {
		case 2:
			isCategory = (getPresetCategorySmallName() != null && !getPresetCategorySmallName().isEmpty())
						&& isCategory;
		case 1:
			isCategory = (getPresetCategoryMiddleName() != null && !getPresetCategoryMiddleName().isEmpty())
				&& isCategory;
		case 0://注意：ここをbreakしてはいけない（全てのレベルをAND判定のため）！
			isCategory = (getPresetCategoryLargeName() != null && !getPresetCategoryLargeName().isEmpty())
				&& isCategory;
			break;
		// Any other level, such as 3 or -1, checks nothing and returns true.
		default:
			break;
		}

		return isCategory;
	}
	/**
	 * プリセット定義値のユーザ差込定義値のリンク先の値をすべて返します。
	 * ユーザ差込定義値を変換するには
	 * プリセット定義情報のユーザ差込定義値のリンクと要素を基に連携します。
	 * @return ユーザ差込定義値のリスト
	 */
	public ArrayList<String> getPresetUserDifferenceDatas() {
		// This returns the live list that setPresetUserDifferenceDatas clears and refills.
		return mUserDifference;
	}

	/**
	 * プリセット番号を設定します。
	 * @param presetNumber プリセット番号
	 */
	public void setPresetNumber(String presetNumber) {
		// The number arrives as text here. Text that cannot be parsed, including null, leaves the
		// current number unchanged.
		try {
			mPresetNo = Integer.parseInt(presetNumber);
		} catch (NumberFormatException e) {
		}
	}

	/**
	 * プリセット表示名を設定します。
	 * @param presetName プリセット表示名称
	 */
	public void setPresetName(String presetName) {
		mPresetName = presetName;
	}

	/**
	 * プリセット検索名を設定します。
	 * @param searchPresetName　プリセット検索名称
	 */
	public void setSearchPresetName(String searchPresetName) {
		mSearchPresetName = searchPresetName;
	}

	/**
	 * カテゴリ(大)名称を設定します。
	 * @param categoryLargeName カテゴリ(大)名称
	 */
	public void setPresetCategoryLargeName(String categoryLargeName) {
		mCategoryLargeName = categoryLargeName;
	}

	/**
	 * カテゴリ(中)名称を設定します。
	 * @param categoryMiddleName カテゴリ(中)名称
	 */
	public void setPresetCategoryMiddleName(String categoryMiddleName) {
		mCategoryMiddleName = categoryMiddleName;
	}

	/**
	 * カテゴリ(小)名称を設定します。
	 * @param categorySmallName カテゴリ(小)名称
	 */
	public void setPresetCategorySmallName(String categorySmallName) {
		mCategorySmallName = categorySmallName;
	}

	/**
	 * レイアウト番号を設定します。
	 * @param layoutNumbers レイアウト番号
	 */
	public void setPresetLayoutNumber(String layoutNumbers) {
		// A plain integer such as "4" is appended to the layout list. Anything else is treated as
		// the multi-layout form "default|list".
		if (isIntParse(layoutNumbers)) {
			mLayoutNumber.add(Integer.parseInt(layoutNumbers));
		} else {
			setPresetMultiLayoutNumber(layoutNumbers);
		}
	}

	/**
	 * マルチレイアウトのレイアウト番号を設定します。
	 * 形式は「デフォルト番号|番号,番号,...」または「デフォルト番号|*」です。
	 * @param layoutNumbers レイアウト番号
	 */
	private void setPresetMultiLayoutNumber(String layoutNumbers) {
		// With limit 0, split drops trailing empty strings. So "5|" gives one part and is ignored,
		// while "|*" gives ["", "*"].
		String[] splitDatas = layoutNumbers.split("\\|", 0);

		// Only text with exactly one '|' separating two non-empty parts changes anything; any
		// other shape leaves every field as it was.
		if (splitDatas.length == 2) {
			// デフォルトの値を設定
			if (isIntParse(splitDatas[0])) {
				// For example, "3|1,2" sets the default to 3, and a default part that is not an
				// integer, such as "x|1", sets it to 0.
				mDefaultLayoutNumber = Integer.parseInt(splitDatas[0]);
			} else {
				mDefaultLayoutNumber = 0;
			}

			if (splitDatas[1] != null) {

				// "*" marks that all layouts are selected; in that case the existing layout list
				// is left untouched.
				mIsMultiLayoutAllSelect = splitDatas[1].equals("*");

				if (!mIsMultiLayoutAllSelect) {

					// Each comma-separated item that is not an integer is dropped. For example,
					// "2|1,x,4" gives [1, 4] with default 2, and "2|1, 4" keeps only 1, because
					// parseInt rejects " 4".
					String[] layoutSplitDatas = splitDatas[1].split(",", 0);

					List<Integer> layoutNumbersList = new ArrayList<Integer>();

					for (String layoutNumber : layoutSplitDatas) {
						if (isIntParse(layoutNumber)) {
							layoutNumbersList.add(Integer.parseInt(layoutNumber));
						}
					}

					// This replaces the whole list, so any numbers appended earlier are discarded.
					// This path never sets mIsMultiLayout.
					mLayoutNumber = layoutNumbersList;
				}

			}
		}
	}

	/**
	 * 引数の文字列が数値型に変換できるかどうかを判断します。
	 * @param layoutNumbers　変換したい文字列
	 * @return 変換できる場合true
	 */
	private boolean isIntParse(String layoutNumbers) {
		// Integer.parseInt also accepts a leading sign, so "-1" and "+2" count as integers, while
		// "", "1.0" and values beyond the int range do not.
		try {
			Integer.parseInt(layoutNumbers);
		} catch (NumberFormatException e) {
			return false;
		}

		return true;
	}

	/**
	 * プリセット定義値のユーザ差込定義値のリンク先の値を設定します。
	 *  XML上では、複数個ユーザ差込定義値が存在するため
	 *  プリセット定義情報のユーザ差込定義値のリンク先すべての値を設定します。
	 * @param presetUserDifferenceDatas ユーザ差込定義値のリスト
	 */
	public void setPresetUserDifferenceDatas(List<String> presetUserDifferenceDatas) {
		// The existing list is cleared rather than appended to, so calling this twice leaves only
		// the second set of values.
		if (mUserDifference != null) {
			mUserDifference.clear();
		} else {
			mUserDifference = new ArrayList<String>();
		}

		// The values are copied into this object's own list, so later changes to the caller's list
		// do not affect this preset.
		mUserDifference.addAll(presetUserDifferenceDatas);
	}
}
