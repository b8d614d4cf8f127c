/*
 * Holds a spooler state type together with the printer status that came with it, if any, both
 * fixed at construction. The spooler uses these objects to detect changes and passes them to
 * status listeners. Equality compares the state type and the printer status code, with a missing
 * printer status counted as code 0, so two statuses differ when either part differs.
 */
package jp.co.telrinia.android.smapri.driver.spooler;

import jp.co.telrinia.android.printer.PrinterStatus;

/**
 * スプールステータス.
 */
public class SpoolerStatus {
	private StatusType mStatus;
	private PrinterStatus mPrinterStatus;

	/**
	 * ステータス種別を表す列挙型.
	 */
	public static enum StatusType {
		/** スプーラが停止中 */
		STOP,
		/** データ待ち状態 */
		WAITING,
		/** 印字中 */
		PRINTING,
		/** オフライン */
		PRINTER_OFFLINE,
		/** 停止中（オフライン以外） */
		PRINTER_STOP,
		/** 一時停止中 */
		PAUSE,
		/** コネクションエラー */
		CONNECTION_ERROR,
		/** エラー中（オフライン以外） */
		PRINTER_ERROR
	}

	/**
	 * コンストラクタ.
	 * @param	status					ステータス
	 * @param	printerStatus			プリンタステータス
	 */
	public SpoolerStatus(StatusType status, PrinterStatus printerStatus) {
		mStatus = status;
		// printerStatus may be null; getPrinterStatusCode then reports 0.
		mPrinterStatus = printerStatus;
	}

	@Override
	public boolean equals(Object o) {
		boolean result;

		if ( o instanceof SpoolerStatus ) {
			int myCode = getPrinterStatusCode();

			SpoolerStatus another = (SpoolerStatus) o;
			StatusType anotherStatus = another.getStatus();
			int anotherCode = another.getPrinterStatusCode();
			// Only the printer status codes are compared, not the PrinterStatus objects
			// themselves.
			result = ( mStatus == anotherStatus && myCode == anotherCode )? true : false;
		} else {
			result = false;
		}

		return result;
	}

	@Override
	public int hashCode() {
		int ordinal = mStatus.ordinal();
		int code = getPrinterStatusCode();
		// The hash uses only the ordinal and the code, the same inputs equals compares, so equal
		// statuses give equal hashes.
		return (ordinal << 8) & code;
	}

	/**
	 * スプールステータスを取得.
	 * @return	ステータス
	 */
	public StatusType getStatus() {
		return mStatus;
	}

	/**
	 * プリンタステータスを取得.
	 * @return	PrinterStatus
	 */
	public PrinterStatus getPrinterStatus() {
		return mPrinterStatus;
	}

	/**
	 * プリンタステータスのコードを取得.
	 * @return	プリンタステータスのコード
	 */
	public int getPrinterStatusCode() {
		return (mPrinterStatus == null)? 0 : mPrinterStatus.getStatusCode();
	}
}
