/*
 * Deletes print jobs from a spooler when run, then dismisses the given dialog. A null spooler
 * skips deletion, and a non-null dialog is dismissed either way.
 */
package jp.co.telrinia.android.smapri.driver;

import android.app.Dialog;

import jp.co.telrinia.android.smapri.driver.spooler.PrintJob;
import jp.co.telrinia.android.smapri.driver.spooler.Spooler;

/**
 * 印刷ジョブ削除 スレッド クラスです。
 */
public class RunnableDeletePrintJob implements Runnable {
	/** スプーラー */
	private Spooler mSpooler;

	/** 削除する印刷ジョブ */
	private PrintJob[] mDeletingPrintJobs;

	/** 破棄するダイアログ */
	private Dialog mDismissDialog;

	/**
	 * インスタンスを初期化します。
	 *
	 * @param spooler
	 *            スプーラー。
	 * @param deletingPrintJobs
	 *            削除する印刷ジョブ。
	 * @param dismissDialog
	 *            破棄するダイアログ。
	 */
	public RunnableDeletePrintJob(Spooler spooler, PrintJob[] deletingPrintJobs, Dialog dismissDialog) {
		mSpooler = spooler;
		mDeletingPrintJobs = deletingPrintJobs;
		mDismissDialog = dismissDialog;
	}

	/**
	 * 印刷ジョブ削除 スレッドを開始します。
	 */
	@Override
	public void run() {
		if (mSpooler != null) {
			// A null array means every job is removed, while an empty array deletes nothing;
			// listed jobs are deleted one by one in array order.
			if (mDeletingPrintJobs == null) {
				mSpooler.deleteAllPrintJobs();
			} else {
				for (PrintJob deletingPrintJob : mDeletingPrintJobs) {
					mSpooler.deletePrintJob(deletingPrintJob);
				}
			}
		}

		if (mDismissDialog != null) {
			mDismissDialog.dismiss();
		}
	}
}
