/*
 * Connects the printer through the print service when run, then dismisses the given dialog. A
 * PrinterConnectionException is swallowed, so the dialog closes whether or not the connection
 * succeeded; a null dialog is skipped.
 */
package jp.co.telrinia.android.smapri.driver;

import android.app.Dialog;

import jp.co.telrinia.android.smapri.driver.printer.PrinterConnectionException;

/**
 * プリンター接続 スレッド クラスです。
 */
public class RunnableConnect implements Runnable {

	/** 印刷サービス */
	private PrintService mPrintService;

	/** 破棄するダイアログ */
	private Dialog mDismissDialog;

	/**
	 * インスタンスを初期化します。
	 *
	 * @param printService
	 *            印刷サービス。
	 * @param dismissDialog
	 *            破棄するダイアログ。
	 */
	public RunnableConnect(PrintService printService, Dialog dismissDialog) {
		mPrintService = printService;
		mDismissDialog = dismissDialog;
	}

	/**
	 * プリンター接続 スレッドを開始します。
	 */
	@Override
	public void run() {
		try {
			mPrintService.connectPrinter();
		} catch (PrinterConnectionException e) {
			// プリンター接続が失敗した場合、無視する。
		}

		if (mDismissDialog != null) {
			mDismissDialog.dismiss();
		}
	}
}
