/*
 * Represents one label format file and exposes its settings and fields for setting up a print.
 * Before loading, the ID and name come from values set by setIdNumber and setName; after loading,
 * they and the other header values come from the loaded FormatFileData. On first use after a load,
 * getItems turns the file data's items into FormatItem objects and caches them until the next
 * load(). The typed lookups, the input-value setters and the print-item list all read that cached
 * list. The charset and an optional fixed current date-time are kept alongside it, and static
 * comparators sort lists of formats by ID, search name or search barcode.
 */
package jp.co.telrinia.smapri;

import java.io.File;
import java.io.IOException;
import java.math.BigDecimal;
import java.nio.charset.Charset;
import java.nio.charset.IllegalCharsetNameException;
import java.nio.charset.UnsupportedCharsetException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import jp.co.telrinia.charset.IBM00858Charset;

/**
 * ラベルフォーマットです。
 * フォーマット内の各コマンドや入力フィールドを扱い、
 * ラベル印刷のセットアップができるようにします。
 */
public class Format extends XMLFormatFile {
	/** serialVersionUID */
	private static final long serialVersionUID = 1515167121435122089L;

	/** ファイルが未ロードの場合に返すIDコード */
	private int mIdNumber;

	/** ファイルが未ロードの場合に返すフォーマット名 */
	private String mName;

	/** 一覧検索用の名前 */
	private String mSearchName;

	/** 一覧検索用の識別子文字列 */
	private String mSearchBarcode;

	/** フォーマットの分類に利用するグループ */
	private String mGroup;

	/** プロジェクト内の項目を探すオブジェクト */
	private ProjectItemFinder mProjectFinder;

	/** ロードした、フォーマット内のコマンドなどを扱うオブジェクト一覧 */
	private ArrayList<FormatItem> mItems;

	/** ロードした、フォーマットファイルで使用される文字コードセット */
	private Charset mCharset;

	/** SMAPRI変数の現在日時として使用する日時 */
	private Calendar mCurrentDateTime;

	/**
	 * ファイル名と一覧検索の情報からFormatオブジェクトを生成します。
	 * グループはnullになります。
	 * @param pathName フォーマットファイル名
	 * @param searchName 一覧検索用の名前
	 * @param searchBarcode 一覧検索用識別子文字列
	 * @param index プロジェクト項目の検索に使用するインデックス
	 */
	public Format(String pathName, String searchName, String searchBarcode, Index index) {
		// Items, charset and date-time start as null; getItems and getCharset fill the first two
		// lazily once file data exists, and a null date-time means the live clock is used.
		super(pathName);
		mSearchName = searchName;
		mSearchBarcode = searchBarcode;
		mGroup = null;
		mProjectFinder = new ProjectItemFinder(index);
		mItems = null;
		mCurrentDateTime = null;
		mCharset = null;
	}

	/**
	 * ファイル名と一覧検索の情報、グループからFormatオブジェクトを生成します。
	 * @param pathName フォーマットファイル名
	 * @param searchName 一覧検索用の名前
	 * @param searchBarcode 一覧検索用識別子文字列
	 * @param group フォーマットの分類に利用するグループ
	 * @param index プロジェクト項目の検索に使用するインデックス
	 */
	public Format(String pathName, String searchName, String searchBarcode,
			String group, Index index) {
		// Same as the three-argument path constructor, except that the group is stored instead of
		// null.
		super(pathName);
		mSearchName = searchName;
		mSearchBarcode = searchBarcode;
		mGroup = group;
		mProjectFinder = new ProjectItemFinder(index);
		mItems = null;
		mCurrentDateTime = null;
		mCharset = null;
	}

	/**
	 * ファイルと一覧検索の情報からFormatオブジェクトを生成します。
	 * グループはnullになります。
	 * @param file フォーマットファイル
	 * @param searchName 一覧検索用の名前
	 * @param searchBarcode 一覧検索用識別子文字列
	 * @param index プロジェクト項目の検索に使用するインデックス
	 */
	public Format(File file, String searchName, String searchBarcode, Index index) {
		// mCurrentDateTime is not assigned here, so it keeps the field default of null, which
		// getCurrentDateTime treats as "use the live clock".
		super(file);
		mSearchName = searchName;
		mSearchBarcode = searchBarcode;
		mGroup = null;
		mProjectFinder = new ProjectItemFinder(index);
		mItems = null;
		mCharset = null;
	}

	/**
	 * ファイルと一覧検索の情報、グループからFormatオブジェクトを生成します。
	 * @param file フォーマットファイル
	 * @param searchName 一覧検索用の名前
	 * @param searchBarcode 一覧検索用識別子文字列
	 * @param group フォーマットの分類に利用するグループ
	 * @param index プロジェクト項目の検索に使用するインデックス
	 */
	public Format(File file, String searchName, String searchBarcode, String group,
			Index index) {
		super(file);
		mSearchName = searchName;
		mSearchBarcode = searchBarcode;
		mGroup = group;
		mProjectFinder = new ProjectItemFinder(index);
		mItems = null;
		mCharset = null;
	}

	/**
	 * Formatオブジェクトのクローンを生成します。
	 * 項目一覧と現在日時は複製し、複製した各項目には複製先を参照するFormatItemFinderを設定します。
	 * @return 新規のFormatオブジェクト
	 * @throws CloneNotSupportedException
	 */
	@Override
	public Object clone() throws CloneNotSupportedException {
		// The search fields, group and project finder are not reassigned here, so they are
		// whatever super.clone() produced; only the item list and the date-time are rebuilt below.
		Format cloneObject = (Format)super.clone();
		if (mItems == null) {
			cloneObject.mItems = null;
		} else {
			// Each cloned item is rebound to a finder built on the clone, so lookups made from a
			// cloned item search the clone's item list rather than this object's.
			FormatItemFinder cloneFormatFinder = new FormatItemFinder(cloneObject);
			cloneObject.mItems = new ArrayList<FormatItem>();
			for (FormatItem item : mItems) {
				FormatItem cloneItem = (FormatItem)item.clone();
				cloneItem.setFormatFinder(cloneFormatFinder);
				cloneObject.mItems.add(cloneItem);
			}
		}
		if (mCurrentDateTime == null) {
			cloneObject.mCurrentDateTime = null;
		} else {
			// Calendar is mutable, so the clone gets its own copy; changing one object's stored
			// date-time later does not affect the other.
			cloneObject.mCurrentDateTime = (Calendar)mCurrentDateTime.clone();
		}
		return cloneObject;
	}

	/**
	 * Format項目の対外的な文字列を返します。
	 * IDコードが0でフォーマット名がnullの場合は、スーパークラスの文字列を返します。
	 * @return IDコードとフォーマット名で表すラベルの名前
	 */
	@Override
	public String toString() {
		int idNumber;
		String name;
		String value;

		idNumber = getIdNumber();
		name = getName();
		// Only the pair "ID 0 and no name" falls back, so ID 0 with name "A" still gives "[0] A",
		// and ID 5 with no name gives "[5]".
		if (idNumber == 0 && name == null) {
			// IDとフォーマット名が不明なので
			// 代わりにスーパークラスの文字列を返す
			value = super.toString();
		} else {
			value = toString(idNumber, name);
		}
		return value;
	}

	/**
	 * フォーマットファイルを読み込みます。
	 * 読み込み前に、保持している項目一覧、文字コードセット、現在日時を破棄します。
	 */
	@Override
	public void load() throws IOException, InvalidXMLDocumentException {

		// 前回ロードしたフォーマットの内容を破棄する
		mItems = null;
		// Clearing the caches first makes getItems rebuild its list and getCharset re-read the
		// encoding from the newly loaded data; if super.load() throws, they stay cleared.
		mCharset = null;
		mCurrentDateTime = null;

		super.load();
	}

	/**
	 * ラベルフォーマットのIDコード数値を返します。
	 * @return IDコードの番号、ファイルが未ロード状態だとsetIdNumberで設定された値
	 */
	public int getIdNumber() {
		FormatFileData fileData;
		int value;

		// A value set by setIdNumber is ignored once file data exists; if it was never set, the
		// fallback is the int default 0.
		fileData = (FormatFileData)getFileData();
		if (fileData == null) {
			// ファイルがまだロードされていない場合は
			// setIdNumberで設定された値を返す
			value = mIdNumber;
		} else {
			value = fileData.getIdNumber();
		}
		return value;
	}

	/**
	 * ファイルが未ロードの場合に返すIDコード番号を設定します。
	 * @param idNumber IDコード
	 */
	void setIdNumber(int idNumber) {
		mIdNumber = idNumber;
	}

	/**
	 * ラベルフォーマット名を返します。
	 * @return フォーマット名、ファイルが未ロード状態だとsetNameで設定された値
	 */
	public String getName() {
		FormatFileData fileData;
		String value;

		// As with the ID, mName is only a fallback before loading and is null if setName was never
		// called.
		fileData = (FormatFileData)getFileData();
		if (fileData == null) {
			// ファイルがまだロードされていない場合は
			// setNameで設定された値を返す
			value = mName;
		} else {
			value = fileData.getName();
		}
		return value;
	}

	/**
	 * ファイルが未ロードの場合に返すフォーマット名を設定します。
	 * @param name フォーマット名
	 */
	void setName(String name) {
		mName = name;
	}

	/**
	 * 消費税割引率を返します。
	 * @return 割引率、ファイルが未ロード状態だとnull
	 */
	public BigDecimal getTaxDiscountPercent() {
		FormatFileData fileData;
		BigDecimal value;

		// Null means "not loaded" here, so callers cannot tell it apart from file data that itself
		// returns null.
		fileData = (FormatFileData)getFileData();
		if (fileData == null) {
			value = null;
		} else {
			value = fileData.getTaxDiscountPercent();
		}
		return value;
	}

	/**
	 * 金額が0の場合も印刷するかを返します。
	 * @return 有効=true, 無効=false, 未ロード=false
	 */
	public boolean isZeroPricePrinting() {
		FormatFileData fileData;
		boolean value;

		fileData = (FormatFileData)getFileData();
		if (fileData == null) {
			value = false;
		} else {
			value = fileData.isZeroPricePrinting();
		}
		return value;
	}

	/**
	 * 可変サイズのラベルかを返します。
	 * @return 有効=true, 無効=false, 未ロード=false
	 */
	public boolean isVariableSize() {
		FormatFileData fileData;
		boolean value;

		fileData = (FormatFileData)getFileData();
		if (fileData == null) {
			value = false;
		} else {
			value = fileData.isVariableSize();
		}
		return value;
	}

	/**
	 * ラベルフォーマットの高さを返します。
	 * @return ラベルフォーマットの高さ(0以上)、ファイルが未ロードだと0
	 */
	public int getHeight() {
		FormatFileData fileData;
		int value;

		fileData = (FormatFileData)getFileData();
		if (fileData == null) {
			value = 0;
		} else {
			// Negative values from the file data are clamped, so a stored height of -5 is reported
			// as 0; getWidth below does the same.
			value = Math.max(0, fileData.getHeight());
		}
		return value;
	}

	/**
	 * ラベルフォーマットの幅を返します。
	 * @return ラベルフォーマットの幅(0以上)、ファイルが未ロードだと0
	 */
	public int getWidth() {
		FormatFileData fileData;
		int value;

		fileData = (FormatFileData)getFileData();
		if (fileData == null) {
			value = 0;
		} else {
			value = Math.max(0, fileData.getWidth());
		}
		return value;
	}

	/**
	 * 一覧検索用の名前を返します。
	 * @return 一覧検索用の名前
	 */
	public String getSearchName() {
		return mSearchName;
	}

	/**
	 * 一覧検索用の識別子文字列を返します。
	 * @return 識別子文字列
	 */
	public String getSearchBarcode() {
		return mSearchBarcode;
	}

	/**
	 * ラベルフォーマットの分類に利用するグループ名を返します。
	 * @return グループ名、未設定の場合はnull
	 */
	public String getGroup() {
		return mGroup;
	}

	/**
	 * フォーマット内の最初の速度設定を返します。
	 * @return 速度設定オブジェクト、無い場合やファイルが未ロードの場合はnull
	 */
	public SpeedSettings getSpeedSettings() {
		SpeedSettings value;
		List<FormatItem> items;

		value = null;
		// The list keeps the file's order, so when several speed settings exist the earliest one
		// wins and later ones are never returned; the four lookups below follow the same rule.
		items = getItems();
		if (items != null) {
			for (FormatItem item : items) {
				if (item instanceof SpeedSettings) {
					value = (SpeedSettings)item;
					break;
				}
			}
		}
		return value;
	}

	/**
	 * フォーマット内の最初の印字濃度設定を返します。
	 * @return 印字濃度設定オブジェクト、無い場合やファイルが未ロードの場合はnull
	 */
	public DepthSettings getDepthSettings() {
		DepthSettings value;
		List<FormatItem> items;

		value = null;
		items = getItems();
		if (items != null) {
			for (FormatItem item : items) {
				if (item instanceof DepthSettings) {
					value = (DepthSettings)item;
					break;
				}
			}
		}
		return value;
	}

	/**
	 * フォーマット内の最初の位置補正設定を返します。
	 * @return 位置補正設定オブジェクト、無い場合やファイルが未ロードの場合はnull
	 */
	public PositionCorrectionSettings getPositionCorrectionSettings() {
		PositionCorrectionSettings value;
		List<FormatItem> items;

		value = null;
		items = getItems();
		if (items != null) {
			for (FormatItem item : items) {
				if (item instanceof PositionCorrectionSettings) {
					value = (PositionCorrectionSettings)item;
					break;
				}
			}
		}
		return value;
	}

	/**
	 * フォーマット内の最初のシートカット設定を返します。
	 * @return シートカット設定オブジェクト、無い場合やファイルが未ロードの場合はnull
	 */
	public SheetCutSettings getSheetCutSettings() {
		SheetCutSettings value;
		List<FormatItem> items;

		value = null;
		items = getItems();
		if (items != null) {
			for (FormatItem item : items) {
				if (item instanceof SheetCutSettings) {
					value = (SheetCutSettings)item;
					break;
				}
			}
		}
		return value;
	}

	/**
	 * フォーマット内の最初の排出カット設定を返します。
	 * @return 排出カット設定オブジェクト、無い場合やファイルが未ロードの場合はnull
	 */
	public EjectionCutSettings getEjectionCutSettings() {
		EjectionCutSettings value;
		List<FormatItem> items;

		value = null;
		items = getItems();
		if (items != null) {
			for (FormatItem item : items) {
				if (item instanceof EjectionCutSettings) {
					value = (EjectionCutSettings)item;
					break;
				}
			}
		}
		return value;
	}

	/**
	 * フォーマット内の入力項目であるフィールドエントリの一覧を返します。
	 * @return 入力フィールドエントリ一覧、ファイルが未ロードならnull
	 */
	public List<FieldEntry> getInputFieldEntries() {
		List<FormatItem> items;
		ArrayList<FieldEntry> value;

		items = getItems();
		if (items == null) {
			value = null;
		} else {
			value = new ArrayList<FieldEntry>();
			for (FormatItem item : items) {
				if (item instanceof FieldEntry) {
					FieldEntry fieldEntry = (FieldEntry)item;
					// Only entries that report isInputItem() are kept, in file order; the
					// positional setter below relies on this order to match values to entries.
					if (fieldEntry.isInputItem()) {
						value.add(fieldEntry);
					}
				}
			}
		}
		return value;
	}

	/**
	 * フォーマット内の入力表示項目であるフィールドエントリと、表示項目の一覧を返します。
	 * @return 項目一覧、ファイルが未ロードならnull
	 */
	public List<FormatItem> getInputFieldEntriesAndDisplays() {
		List<FormatItem> items;
		ArrayList<FormatItem> value;

		items = getItems();
		if (items == null) {
			value = null;
		} else {
			value = new ArrayList<FormatItem>();
			// Field entries pass only when isInputDisplayItem() is true, while every Display is
			// included unconditionally; both keep their relative file order. The second getItems()
			// call returns the same cached list.
			for (FormatItem item : getItems()) {
				if (item instanceof FieldEntry) {
					FieldEntry fieldEntry = (FieldEntry)item;
					if (fieldEntry.isInputDisplayItem()) {
						value.add(item);
					}
				} else if (item instanceof Display) {
					value.add(item);
				}
			}
		}
		return value;
	}

	/**
	 * フォーマット内に日時フィールドエントリが存在するかを返します。
	 * @return 存在する場合true、存在しないかファイルが未ロードの場合false
	 */
	public boolean isDateTimeField() {
		List<FormatItem> items;

		items = getItems();
		if (items != null) {
			for (FormatItem item : items) {
				// Any DateTimeFieldEntry counts, whether or not it is an input item.
				if (item instanceof DateTimeFieldEntry) {
					return true;
				}
			}
		}
		return false;
	}
	/**
	 * フォーマット内の印刷アイテム一覧を返します。
	 * @return 印刷アイテム項目一覧、ファイルが未ロードならnull
	 */
	public List<PrintItem> getPrintItems() {
		List<FormatItem> items;
		ArrayList<PrintItem> value;

		items = getItems();
		if (items == null) {
			value = null;
		} else {
			value = new ArrayList<PrintItem>();
			for (FormatItem item : items) {
				// Only items that are PrintItem instances are copied, keeping their file order;
				// the returned list is new, but its elements are the cached items themselves.
				if (item instanceof PrintItem) {
					value.add((PrintItem)item);
				}
			}
		}
		return value;
	}

	/**
	 * フォーマット内の入力フィールドエントリに、先頭から順に値を設定します。
	 * @param inputValues フォーマット内で定義された入力欄数以下のデータ文字列一覧
	 * @throws InputCheckException 値の設定に失敗した場合
	 * @throws FieldValueException ファイルが未ロードの場合、または値の数が入力欄の数を超える場合
	 */
	public void setInputFieldEntryValues(List<String> inputValues) throws InputCheckException, FieldValueException {
		List<FieldEntry> inputEntries;
		int inputEntriesSize;
		int inputValuesSize;
		String inputValue;
		FieldEntry inputEntry;
		int n;
		String message;
		String messageFormat;

		// A null list is a caller error and raises an unchecked IllegalArgumentException, not one
		// of the declared checked exceptions.
		if (inputValues == null) {
			messageFormat = ExceptionMessages.getArgumentIsNullString();
			message = String.format(messageFormat, "inputValues");
			throw new IllegalArgumentException(message);
		}
		inputEntries = getInputFieldEntries();
		if (inputEntries == null) {
			message = ExceptionMessages.getFormatNotLoadedString();
			throw new FieldValueException(message);
		}
		inputEntriesSize = inputEntries.size();
		inputValuesSize = inputValues.size();
		// Fewer values than entries is allowed: with 3 input entries and 2 values, the first two
		// entries are set and the third is left as it was. With 4 values, the exception is thrown
		// before any entry is changed.
		if (inputEntriesSize < inputValuesSize) {
			messageFormat = ExceptionMessages.getInputValueTooMuchString();
			message = String.format(messageFormat, inputEntriesSize);
			throw new FieldValueException(message);
		}
		// Values are applied one by one with no rollback, so when value n fails, entries 0 to n-1
		// keep their new values.
		for (n=0; n<inputValuesSize; n++) {
			inputValue = inputValues.get(n);
			inputEntry = inputEntries.get(n);
			try {
				inputEntry.setValue(inputValue);
			} catch (InputCheckException e) {
				e.printStackTrace();
				// The message uses the 1-based position: a failure at n=0 picks the first-item
				// text with 1, while n=4 uses the generic text with 5, followed by the field name
				// and the cause's message.
				switch (n) {
				case 0:
					messageFormat = ExceptionMessages.getInputErrorAt1stItemString();
					break;
				case 1:
					messageFormat = ExceptionMessages.getInputErrorAt2ndItemString();
					break;
				case 2:
					messageFormat = ExceptionMessages.getInputErrorAt3rdItemString();
					break;
				default:
					messageFormat = ExceptionMessages.getInputErrorAtNthItemString();
					break;
				}
				message = String.format(messageFormat, n+1, inputEntry.getFieldName(), e.getMessage());
				throw new InputCheckException(message, e);
			} catch (FieldValueException e) {
				e.printStackTrace();
				switch (n) {
				case 0:
					messageFormat = ExceptionMessages.getInputErrorAt1stItemString();
					break;
				case 1:
					messageFormat = ExceptionMessages.getInputErrorAt2ndItemString();
					break;
				case 2:
					messageFormat = ExceptionMessages.getInputErrorAt3rdItemString();
					break;
				default:
					messageFormat = ExceptionMessages.getInputErrorAtNthItemString();
					break;
				}
				message = String.format(messageFormat, n+1, inputEntry.getFieldName(), e.getMessage());
				throw new InputCheckException(message, e);
			}
		}
	}

	/**
	 * フォーマット内の入力フィールドエントリに、フィールド名を指定して値を設定します。
	 * キーにはフィールド名を、値にはフィールドデータを収納してください。
	 * @param inputValues フィールド名と設定するデータ文字列
	 * @throws InputCheckException 値の設定に失敗した場合
	 * @throws FieldValueException ファイルが未ロードの場合、または指定した名前のフィールドが無い場合
	 */
	public void setInputFieldEntryValues(Map<String, String> inputValues) throws InputCheckException, FieldValueException {
		List<FieldEntry> inputEntries;
		Set<String> names;
		String key;
		String inputValue;
		boolean isValueSet;
		String message;
		String messageFormat;
	
		if (inputValues == null) {
			messageFormat = ExceptionMessages.getArgumentIsNullString();
			message = String.format(messageFormat, "inputValues");
			throw new IllegalArgumentException(message);
		}
		inputEntries = getInputFieldEntries();
		if (inputEntries == null) {
			message = ExceptionMessages.getFormatNotLoadedString();
			throw new FieldValueException(message);
		}

		names = inputValues.keySet();
		// Keys are handled in the map's iteration order without rollback, so an unknown or failing
		// key can leave values from earlier keys already set.
		for (String name : names) {
			key = name;
			// A null key is matched as the empty string, so it only finds an entry whose field
			// name equals "".
			if (key == null) {
				key = "";
			}
			isValueSet = false;
			for (FieldEntry inputEntry : inputEntries) {
				String fieldName = inputEntry.getFieldName();
				// A null field name never matches, and the break means that when two entries share
				// a name, only the first in file order receives the value.
				if (key.equals(fieldName)) {
					// The lookup uses the original key, so a null key still retrieves the value
					// stored under null.
					inputValue = inputValues.get(name);
					try {
						inputEntry.setValue(inputValue);
						isValueSet = true;
					} catch (InputCheckException e) {
						e.printStackTrace();
						messageFormat = ExceptionMessages.getInputErrorAtNamedItemString();
						message = String.format(messageFormat, inputEntry.getFieldName(), e.getMessage());
						throw new InputCheckException(message, e);
					} catch (FieldValueException e) {
						// As in the list version, a FieldValueException from setValue is rewrapped
						// as InputCheckException; this branch does not print the stack trace.
						messageFormat = ExceptionMessages.getInputErrorAtNamedItemString();
						message = String.format(messageFormat, inputEntry.getFieldName(), e.getMessage());
						throw new InputCheckException(message, e);
					}
					break;
				}
			}
			// Reached when no entry has a matching name; the message shows the key as matched, so
			// a null key is reported as "".
			if (!isValueSet) {
				messageFormat = ExceptionMessages.getNoInputEntryString();
				message = String.format(messageFormat, key);
				throw new FieldValueException(message);
			}
		}
	}

	/**
	 * Format項目の対外的な文字列を連結して返します。
	 * @param idNumber FormatオブジェクトのIDコード数値
	 * @param name Formatオブジェクトのフォーマット名
	 * @return IDコードとフォーマット名で表すラベルの名前
	 */
	static String toString(int idNumber, String name) {
		String idNumberString;
		String value;

		// For example, ID 12 with name "Price" gives "[12] Price"; a null name gives just "[12]".
		idNumberString = Integer.toString(idNumber);
		value = "[" + idNumberString + "]";
		if (name != null) {
			value += " " + name;
		}
		return value;
	}

	/**
	 * プロジェクト内の項目を探すオブジェクトを返します。
	 * @return ProjectItemFinderオブジェクト
	 */
	ProjectItemFinder getProjectFinder() {
		return mProjectFinder;
	}

	/**
	 * フォーマットファイル上のencoding属性値を返します。
	 * @return 文字コード名、フォーマットが未ロードの場合はnull
	 */
	String getEncodingName() {
		FormatFileData fileData;
		String value;

		fileData = (FormatFileData)getFileData();
		if (fileData == null) {
			value = null;
		} else {
			value = fileData.getEncoding();
		}
		return value;
	}

	/**
	 * フォーマットファイル上のencoding属性で指定されたCharsetを返します。
	 * JVMが対応していない文字コードセットでも、IBM00858の名前または別名であれば
	 * IBM00858Charsetを返します。
	 * @return encodingで指定のCharsetオブジェクト
	 * @throws IllegalCharsetNameException encodingが正しい文字コードセット名書式ではない時
	 * @throws UnsupportedCharsetException IBM00858ではなく、JVM上にもCharsetが存在しない時
	 */
	public Charset getCharset() throws IllegalCharsetNameException, UnsupportedCharsetException {
		String encodingName;

		// The result is cached until the next load(), so the encoding name is resolved at most
		// once per load.
		if (mCharset == null) {
			encodingName = getEncodingName();
			try {
				// Before loading, the encoding name is null, and Charset.forName then throws
				// IllegalArgumentException, which this catch does not handle.
				mCharset = Charset.forName(encodingName);
			} catch (UnsupportedCharsetException e) {
				if (mCharset == null) {
					// JVMが対応していないため、IBM00858の名前・別名と比較する
					IBM00858Charset ibm00858 = new IBM00858Charset();
					String ibm00858Name = ibm00858.name();
					Set<String> aliases = ibm00858.aliases();

					// The fallback accepts the exact name or one of the aliases; String.equals and
					// Set.contains are case-sensitive, so a name that differs only in case is not
					// matched here.
					if (ibm00858Name.equals(encodingName)) {
						mCharset = ibm00858;
					} else if (aliases != null && aliases.contains(encodingName)) {
						mCharset = ibm00858;
					}
				}
				// When neither the name nor an alias matches, the original
				// UnsupportedCharsetException is rethrown unchanged.
				if (mCharset == null) {
					throw e;
				}
			}
		}
		return mCharset;
	}

	/**
	 * フォーマット内の各項目オブジェクトを格納した一覧を返します。
	 * 一覧はファイルデータから生成され、次にロードされるまで保持されます。
	 * @return 各コマンドに対応したオブジェクトの一覧、ファイルが未ロードならnull
	 */
	ArrayList<FormatItem> getItems() {
		ArrayList<FormatItem> items;
		FormatFileData fileData;

		fileData = (FormatFileData)getFileData();
		// The list is built only when it is absent and file data exists; before loading, this
		// returns null, and after load() clears mItems, the next call rebuilds from the new data.
		if (mItems == null && fileData != null) {
			mItems = new ArrayList<FormatItem>();
			// One finder, bound to this object, is shared by every item built in this pass;
			// clone() replaces it with one bound to the clone.
			FormatItemFinder formatFinder = new FormatItemFinder(this);
			// The instanceof chain is tested top to bottom, so if one file data class extends
			// another listed earlier, the earlier branch claims it. File data matching no branch
			// produces no item and is silently left out.
			for (FileData item : fileData.getItems()) {
				if (item instanceof FormatCommandFileData) {
					Command command = new Command((FormatCommandFileData)item, formatFinder, mProjectFinder);
					mItems.add(command);
				} else if (item instanceof FormatVariableSizeCommandFileData) {
					VariableSizeCommand variableSizeCommand = new VariableSizeCommand((FormatVariableSizeCommandFileData)item, formatFinder, mProjectFinder);
					mItems.add(variableSizeCommand);
				} else if (item instanceof FormatTextDataFileData) {
					TextData textData = new TextData((FormatTextDataFileData)item, formatFinder, mProjectFinder);
					mItems.add(textData);
				} else if (item instanceof FormatBinaryDataFileData) {
					BinaryData binaryData = new BinaryData((FormatBinaryDataFileData)item, formatFinder, mProjectFinder);
					mItems.add(binaryData);
				} else if (item instanceof FormatSpeedSettingsFileData) {
					SpeedSettings speedSettings = new SpeedSettings((FormatSpeedSettingsFileData)item, formatFinder, mProjectFinder);
					mItems.add(speedSettings);
				} else if (item instanceof FormatDepthSettingsFileData) {
					DepthSettings depthSettings = new DepthSettings((FormatDepthSettingsFileData)item, formatFinder, mProjectFinder);
					mItems.add(depthSettings);
				} else if (item instanceof FormatPositionCorrectionSettingsFileData) {
					PositionCorrectionSettings positionCorrectionSettings = new PositionCorrectionSettings((FormatPositionCorrectionSettingsFileData)item, formatFinder, mProjectFinder);
					mItems.add(positionCorrectionSettings);
				} else if (item instanceof FormatSheetCutSettingsFileData) {
					SheetCutSettings sheetCutSettings = new SheetCutSettings((FormatSheetCutSettingsFileData)item, formatFinder, mProjectFinder);
					mItems.add(sheetCutSettings);
				} else if (item instanceof FormatEjectionCutSettingsFileData) {
					EjectionCutSettings ejectionCutSettings = new EjectionCutSettings((FormatEjectionCutSettingsFileData)item, formatFinder, mProjectFinder);
					mItems.add(ejectionCutSettings);
				} else if (item instanceof FormatTextFieldEntryFileData) {
					TextFieldEntry textEntry = new TextFieldEntry((FormatTextFieldEntryFileData)item, formatFinder, mProjectFinder);
					mItems.add(textEntry);
				} else if (item instanceof FormatBarcodeFieldEntryFileData) {
					BarcodeFieldEntry barcodeEntry = new BarcodeFieldEntry((FormatBarcodeFieldEntryFileData)item, formatFinder, mProjectFinder);
					mItems.add(barcodeEntry);
				} else if (item instanceof FormatPriceFieldEntryFileData) {
					PriceFieldEntry priceEntry = new PriceFieldEntry((FormatPriceFieldEntryFileData)item, formatFinder, mProjectFinder);
					mItems.add(priceEntry);
				} else if (item instanceof FormatDateTimeFieldEntryFileData) {
					DateTimeFieldEntry dateTimeEntry = new DateTimeFieldEntry((FormatDateTimeFieldEntryFileData)item, formatFinder, mProjectFinder);
					mItems.add(dateTimeEntry);
				} else if (item instanceof FormatSequenceFieldEntryFileData) {
					SequenceFieldEntry sequenceEntry = new SequenceFieldEntry((FormatSequenceFieldEntryFileData)item, formatFinder, mProjectFinder);
					mItems.add(sequenceEntry);
				} else if (item instanceof FormatTableFieldEntryFileData) {
					TableFieldEntry tableEntry = new TableFieldEntry((FormatTableFieldEntryFileData)item, formatFinder, mProjectFinder);
					mItems.add(tableEntry);
				} else if (item instanceof FormatGraphicFieldEntryFileData) {
					GraphicFieldEntry graphicEntry = new GraphicFieldEntry((FormatGraphicFieldEntryFileData)item, formatFinder, mProjectFinder);
					mItems.add(graphicEntry);
				} else if (item instanceof FormatBinaryFieldEntryFileData) {
					BinaryFieldEntry binaryEntry = new BinaryFieldEntry((FormatBinaryFieldEntryFileData)item, formatFinder, mProjectFinder);
					mItems.add(binaryEntry);
				} else if (item instanceof FormatQuantityFieldEntryFileData) {
					QuantityFieldEntry quantityEntry = new QuantityFieldEntry((FormatQuantityFieldEntryFileData)item, formatFinder, mProjectFinder);
					mItems.add(quantityEntry);
				} else if (item instanceof FormatDisplayFileData) {
					Display display = new Display((FormatDisplayFileData)item, formatFinder, mProjectFinder);
					mItems.add(display);
				} else if (item instanceof FormatTextFieldValueFileData) {
					TextFieldValue textValue = new TextFieldValue((FormatTextFieldValueFileData)item, formatFinder, mProjectFinder);
					mItems.add(textValue);
				} else if (item instanceof FormatGraphicFieldValueFileData) {
					GraphicFieldValue graphicValue = new GraphicFieldValue((FormatGraphicFieldValueFileData)item, formatFinder, mProjectFinder);
					mItems.add(graphicValue);
				} else if (item instanceof FormatBinaryFieldValueFileData) {
					BinaryFieldValue binaryValue = new BinaryFieldValue((FormatBinaryFieldValueFileData) item, formatFinder, mProjectFinder);
					mItems.add(binaryValue);
				} else if (item instanceof FormatFieldLengthFileData) {
					FieldLength fieldLength = new FieldLength((FormatFieldLengthFileData)item, formatFinder, mProjectFinder);
					mItems.add(fieldLength);
				}
			}
		}

		// The cached list itself is returned, not a copy, so callers in the package that modify it
		// change what every later lookup sees.
		items = mItems;
		return items;
	}

	/**
	 * SMAPRI変数の現在日時から得られる要素に反映する値を返す
	 * @return 設定された日時の複製、未設定の場合は現在日時
	 */
	public Calendar getCurrentDateTime() {
		Calendar value;

		// With no fixed value, each call reads the clock anew, so two calls can return different
		// times.
		if (mCurrentDateTime == null) {
			value = Calendar.getInstance();
		} else {
			// 呼び元が値を変更せず受け取るとは限らないので
			// クローンを取得
			value = (Calendar)mCurrentDateTime.clone();
		}

		return value;
	}

	/**
	 * SMAPRI変数の現在日時から得られる要素に反映する値を設定する
	 * @param value 日時、nullの場合は現在日時を使用する
	 */
	public void setCurrentDateTime(Calendar value) {
		// The given Calendar is stored as is, without a copy, so changes the caller makes to it
		// afterwards are seen by later getCurrentDateTime calls.
		mCurrentDateTime = value;
	}

	/**
	 * 番号の若いフォーマットを一覧の前方に優先して並べる、Formatオブジェクト比較用オブジェクトを返します。
	 * @return IDコード昇順用Comparatorオブジェクト
	 */
	static Comparator<Format> getIdNumberComparator() {
		Comparator<Format> value = new Comparator<Format>() {
			public int compare(Format a, Format b) {
				int aIdNumber;
				int bIdNumber;
				int result;

				aIdNumber = a.getIdNumber();
				bIdNumber = b.getIdNumber();
				// For example, IDs 3 and 7 give -4, so the format with ID 3 sorts first; the
				// result's sign is what orders the list.
				result = aIdNumber - bIdNumber;
				return result;
			}
		};
		return value;
	}

	/**
	 * 一覧検索用の名前の昇順、同じ場合はIDコードの昇順に並べる、Formatオブジェクト比較用オブジェクトを返します。
	 * @return 検索一覧用テキスト昇順用Comparatorオブジェクト
	 */
	static Comparator<Format> getSearchNameComparator() {
		Comparator<Format> value = new Comparator<Format>() {
			public int compare(Format a, Format b) {
				String aSearchName;
				String bSearchName;
				int aIdNumber;
				int bIdNumber;
				int result;

				aSearchName = a.getSearchName();
				// A missing search name is compared as "", so it sorts before any non-empty name.
				if (aSearchName == null) {
					aSearchName = "";
				}
				bSearchName = b.getSearchName();
				if (bSearchName == null) {
					bSearchName = "";
				}
				// Names are compared by String.compareTo, which is case-sensitive (for example "B"
				// sorts before "a"). Equal names such as "Milk" and "Milk" fall back to ID order,
				// so IDs 9 and 2 put ID 2 first.
				result = aSearchName.compareTo(bSearchName);
				if (result == 0) {
					aIdNumber = a.getIdNumber();
					bIdNumber = b.getIdNumber();
					result = aIdNumber - bIdNumber;
				}
				return result;
			}
		};
		return value;
	}

	/**
	 * 一覧検索用識別子の昇順、同じ場合はIDコードの昇順に並べる、Formatオブジェクト比較用オブジェクトを返します。
	 * @return 識別子文字列昇順用Comparatorオブジェクト
	 */
	static Comparator<Format> getSearchBarcodeComparator() {
		Comparator<Format> value = new Comparator<Format>() {
			public int compare(Format a, Format b) {
				String aSearchBarcode;
				String bSearchBarcode;
				int aIdNumber;
				int bIdNumber;
				int result;
	
				// As with search names, a null barcode is treated as "", and ties fall back to
				// ascending ID.
				aSearchBarcode = a.getSearchBarcode();
				if (aSearchBarcode == null) {
					aSearchBarcode = "";
				}
				bSearchBarcode = b.getSearchBarcode();
				if (bSearchBarcode == null) {
					bSearchBarcode = "";
				}
				result = aSearchBarcode.compareTo(bSearchBarcode);
				if (result == 0) {
					aIdNumber = a.getIdNumber();
					bIdNumber = b.getIdNumber();
					result = aIdNumber - bIdNumber;
				}
				return result;
			}
		};
		return value;
	}

	/**
	 * このフォーマットのファイルデータオブジェクトを生成します。
	 * @return FormatFileDataオブジェクト
	 */
	@Override
	protected XMLFormatFileData createFileData() {
		// The getters in this class cast the file data to FormatFileData, matching the type
		// created here.
		return new FormatFileData();
	}
}
