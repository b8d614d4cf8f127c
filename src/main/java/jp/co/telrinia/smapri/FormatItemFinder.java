/*
 * Answers queries about one Format by passing each setting through from it, and returns a fixed
 * fallback when the format is null: null for version, charset and tax percent, an empty encoding
 * name, false for zero-price printing, empty lists for field searches, and the system clock for
 * the current date-time. The two list methods walk the format's items in order and keep only those
 * that are FieldEntry instances.
 */
package jp.co.telrinia.smapri;

import java.io.Serializable;
import java.math.BigDecimal;
import java.nio.charset.Charset;
import java.nio.charset.IllegalCharsetNameException;
import java.nio.charset.UnsupportedCharsetException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * フォーマットからフォーマットアイテムを取得するクラスです。
 */
class FormatItemFinder implements Serializable {
	/**
	 * シリアルバージョンUID
	 */
	private static final long serialVersionUID = -8731132654934334232L;

	/**
	 * 調べる対象のフォーマットです。
	 */
	private Format mFormat;

	/**
	 * 調べる対象のフォーマットを指定してフォーマットアイテムファインダを生成します。
	 * @param format 調べる対象のフォーマット
	 */
	public FormatItemFinder(Format format) {
		// A null format is accepted here; each accessor checks for null itself instead of this
		// constructor rejecting it.
		mFormat = format;
	}

	/**
	 * フォーマットのバージョンを返します。
	 * @return フォーマットのバージョン
	 */
	public BigDecimal getVersion() {
		return (mFormat==null) ? null: mFormat.getVersion();
	}

	/**
	 * フォーマットのエンコーディング名を返します。
	 * @return フォーマットのエンコーディング名
	 */
	public String getEncodingName() {
		return (mFormat==null) ? "" : mFormat.getEncodingName(); //$NON-NLS-1$
	}

	/**
	 * エンコーディング名からキャラセットを返します。
	 * @return エンコーディング名からキャラセットを返します。
	 * @throws IllegalCharsetNameException 文字セットの判別できないエンコーディング名と見なされた場合
	 * @throws UnsupportedCharsetException 文字セットはエンコーディング名では適切であると見なされたが、この文字集合はこのインスタンスではサポートされていない場合
	 */
	public Charset getCharset() throws IllegalCharsetNameException, UnsupportedCharsetException {
		return (mFormat==null) ? null : mFormat.getCharset();
	}

	/**
	 * フォーマットに設定された「消費税算出指定用のパーセント」のパーセンテージを返します。
	 * @return 消費税算出指定用のパーセント
	 */
	public BigDecimal getTaxDiscountPercent() {
		return (mFormat==null) ? null : mFormat.getTaxDiscountPercent();
	}

	/**
	 * フォーマットに、ゼロの価格をも印字する指定がされていればtrueを返します。
	 * @return フォーマットにゼロの価格をも印字する指定がされているかどうか
	 */
	public boolean isZeroPricePrinting() {
		return (mFormat==null) ? false : mFormat.isZeroPricePrinting();
	}

	/**
	 * フォーマットに指定された印字フィールドのうちフィールド ID 番号が idNumberと一致するもの。一致するものが一つもなければ空のリストを返します。
	 * @param idNumber フィールドのID番号
	 * @return 印字フィールドのうちフィールド ID 番号が idNumberと一致するもの
	 */
	public List<FieldEntry> findFieldEntries(int idNumber) {
		// A new list is built on each call, so callers may change it without touching the format's
		// own item list; it stays empty when nothing matches.
		List<FieldEntry> value = new ArrayList<FieldEntry>();
		if (mFormat != null) {
			for (FormatItem Item : mFormat.getItems()) {
				// Items of other FormatItem kinds become null and are skipped; matches keep the
				// order of getItems, so if two entries carry id 5, both are returned with the
				// first one first.
				FieldEntry fieldEntry = (Item instanceof FieldEntry) ? (FieldEntry)Item : null;
				if (fieldEntry != null) {
					if (fieldEntry.getFieldIdNumber() == idNumber) {
						value.add(fieldEntry);
					}
				}
			}
		}
		return value;
	}

	/**
	 * フォーマットに指定された印字フィールドを返します。
	 * @return フォーマットに指定された印字フィールド
	 */
	public List<FieldEntry> getFieldEntries() {
		List<FieldEntry> value = new ArrayList<FieldEntry>();
		if (mFormat != null) {
			for (FormatItem item : mFormat.getItems()) {
				if (item instanceof FieldEntry) {
					value.add((FieldEntry)item);
				}
			}
		}
		return value;
	}

	/**
	 * フォーマットがあればその現在日付・時刻を返します。なければ、現在のシステム日付・時刻を返します。
	 * @return 現在日付・時刻
	 */
	public Calendar getCurrentDateTime() {
		// With no format, the time comes from a default Calendar taken at the moment of the call.
		return (mFormat==null) ? Calendar.getInstance() : mFormat.getCurrentDateTime();
	}

}
