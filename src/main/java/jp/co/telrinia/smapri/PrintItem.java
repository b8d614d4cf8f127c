package jp.co.telrinia.smapri;

/**
 * 印字項目
 */
public class PrintItem extends FormatItem {

	/**
	 * Serializable
	 */
	private static final long serialVersionUID = -1672412191209601236L;

	/**
	 * 印刷するかどうかのフラグ
	 */
	private boolean mIsPrintable;

	/**
	 * コンストラクタ
	 * @param fileData 対象となるファイルデータ
	 * @param formatFinder コマンド書式検索
	 * @param projectFinder 書式完成品検索
	 */
	PrintItem(FormatPrintItemFileData fileData, FormatItemFinder formatFinder, ProjectItemFinder projectFinder) {
		super(fileData, formatFinder, projectFinder);

		// New items are printable by default. The flag is held on this object, not read from the
		// file data.
		mIsPrintable = true;
	}

	/**
	 * 印字項目名称を返す
	 * @return   印字項目名称
	 */
	public String getPrintItemName() {
		String value;

		FormatPrintItemFileData fileData = (FormatPrintItemFileData)getFileData();
		value = fileData.getPrintItemName();

		return value;
	}

	/**
	 * 印字項目種別を返す
	 * @return   印字項目種別
	 */
	public PrintItemType getPrintItemType() {
		PrintItemType value;

		FormatPrintItemFileData fileData = (FormatPrintItemFileData)getFileData();
		// The type string from the file data is parsed again on every call.
		value = PrintItemType.valueOfFileData(fileData.getPrintItemType());

		return value;
	}

	/**
	 * 印刷可フラグを返す
	 * @return 印刷可フラグ
	 */
	public boolean isPrintable() {
		return mIsPrintable;
	}

	/**
	 * 印刷可フラグを設定する
	 * @param value 印刷可フラグ
	 */
	public void setPrintable(boolean value) {
		mIsPrintable = value;
	}

}
