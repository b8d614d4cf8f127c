/*
 * Wraps a preset search barcode XML file and answers lookups over its rows. It can find which
 * barcode definition name a preset number uses, and which preset numbers have a barcode value
 * starting with a given string. Both lookups read the parsed rows through getFileData, cast to the
 * type that createFileData returns.
 */
package jp.co.telrinia.smapri;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * SmaPriT16 Plus SMP00 プリセット検索バーコードへ位置合わせ機能を実現するプリセット情報を取得する時に使用するクラスです。
 */
public class PresetSupportSearchBarcode extends XMLFormatFile {

	private static final long serialVersionUID = -7040331376785152519L;

	private PresetSupportSearchBarcodeFileData mPresetSupportSearchBarcodes;

	/**
	 * パス名からPresetSupportSearchBarcodeオブジェクトを作成します。
	 * @param pathname ファイルパス名
	 */
	public PresetSupportSearchBarcode(String pathname) {
		super(pathname);
		mPresetSupportSearchBarcodes = null;
	}

	/**
	 * パス名からPresetSupportSearchBarcodeオブジェクトを作成します。
	 * @param file ファイルパス名
	 */
	public PresetSupportSearchBarcode(File file) {
		super(file);
		mPresetSupportSearchBarcodes = null;
	}

	@Override
	public Object clone() throws CloneNotSupportedException {
		// When this object has a data object, the clone gets a new, empty one, not one holding
		// these rows.
		PresetSupportSearchBarcode clone = (PresetSupportSearchBarcode)super.clone();

		if (mPresetSupportSearchBarcodes == null) {
			clone.mPresetSupportSearchBarcodes = null;
		} else {
			clone.mPresetSupportSearchBarcodes = new PresetSupportSearchBarcodeFileData();
		}

		return clone;
	}

	/**
	 * ファイルを読み込み解析します。
	 *
	 * @throws IOException 入出力例外
	 * @throws InvalidXMLDocumentException XMLドキュメントが不正な場合
	 */
	@Override
	public void load() throws IOException, InvalidXMLDocumentException {
		mPresetSupportSearchBarcodes = null;
		super.load();
	}

	@Override
	protected XMLFormatFileData createFileData() {
		return new PresetSupportSearchBarcodeFileData();
	}

	/**
	 * プリセット設定ファイルの指定したプリセット番号を含むの検索バーコード定義名称を取得します。
	 * @param preset_number プリセット番号
	 * @return 検索バーコード定義名称を返します
	 * @throws IOException 入出力例外
	 * @throws InvalidXMLDocumentException XMLドキュメントが不正な場合
	 */
	public String getDefinitionSearchBarcodeNameByIdNumberForPreset(int preset_number) throws IOException, InvalidXMLDocumentException {
		PresetSupportSearchBarcodeFileData data;

		data = (PresetSupportSearchBarcodeFileData)getFileData();
		if (data != null) {
			String definition_name = null;

			// Scans every row instead of stopping at the first match, so a second row with the
			// same preset number raises InvalidXMLDocumentException; with no match the result
			// stays null.
			for (PresetSupportSearchBarcodeRowData info : data.gePresetSupportSearchBarcodeRowData()) {
				if (info.getPresetNumber() == preset_number) {
					if (definition_name != null) {
						// 検索バーコードがプリセット毎に複数ある
						String message = ExceptionMessages.getDuplicateSearchBarcodeString();
						throw new InvalidXMLDocumentException(message);
					}
					definition_name = info.getBarcodeField();
				}
			}
			return definition_name;
		}

		// Also returns null when there is no parsed data.
		return null;
	}

	/**
	 * プリセット設定ファイルの指定したバーコード文字列を含むプリセット番号を取得します。
	 * @param barcode_value バーコード文字列(部分文字列)
	 * @return プリセット番号を複数返します
	 */
	public ArrayList<Integer> getSearchBarcodeIdNumberForPreset(String barcode_value) {
		String target_value;

		// A null query becomes empty, and because every string starts with the empty string, it
		// then selects every row whose value is not empty.
		if (barcode_value == null) {
			target_value = "";
		} else {
			target_value = barcode_value;
		}

		ArrayList<Integer> preset_list = new ArrayList<Integer>();

		PresetSupportSearchBarcodeFileData data = (PresetSupportSearchBarcodeFileData)getFileData();
		if (data != null) {
			for (PresetSupportSearchBarcodeRowData info : data.gePresetSupportSearchBarcodeRowData()) {
				String search_value = info.getBarcodeValue();
				if (search_value == null) {
					search_value = "";
				}
				// Rows with a null or empty value never match. Example: rows 4901 (preset 3), 49
				// (preset 7) and empty (preset 5) with query 490 give [3], since 49 does not start
				// with 490.
				if (search_value.length() > 0) {
					if (search_value.startsWith(target_value) == true) {
						Integer preset_number = info.getPresetNumber();
						preset_list.add(preset_number);
					}
				}
			}
		}

		return preset_list;
	}
}
