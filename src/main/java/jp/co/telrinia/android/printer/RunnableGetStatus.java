/*
 * Runs one status query on a Printer and reports the result to a listener through a Handler. run()
 * stores either the status or the caught exception in fields, then posts one of two callbacks;
 * nothing is posted when the listener is null.
 */
package jp.co.telrinia.android.printer;

import android.os.Handler;

/**
 * プリンタステータスを取得するためのRunnableオブジェクトを実現します。
 * <br>
 * プリンタステータス取得のオーダーを発行し、その結果を通知します。
 * <br>
 * uiスレッドで通知が行われます。
 */
class RunnableGetStatus implements Runnable {
	/** プリンタ情報へのオブジェクト */
	private Printer mPrinter;
	/** 結果通知リスナ */
	private OnGetStatusListener mOnGetStatusListener;
	/** Handler */
	private Handler mHandler;

	/** プリンタステータス */
	private PrinterStatus mPrinterStatus;
	/** 例外オブジェクト */
	private Exception mException;
	
	/**
	 * 本クラスのオブジェクトを取得します。
	 * @param printer プリンタ
	 * @param listener 結果通知リスナ
	 */
	public RunnableGetStatus(Printer printer, OnGetStatusListener listener) {
		mPrinter = printer;
		mOnGetStatusListener = listener;
		// The no-argument Handler binds to the Looper of the thread that builds this object, so
		// callbacks arrive on that thread; it throws if that thread has no Looper.
		mHandler = new Handler();
		
		mPrinterStatus = null;
		mException = null;
	}
	
	@Override
	public void run() {
		// Cleared on each run so a reused instance never reports an earlier run's status or
		// exception.
		mPrinterStatus = null;
		mException = null;
		// ステータスを取得します。
		try {
			mPrinterStatus = mPrinter.getStatus();
		} catch (Exception e) {
			e.printStackTrace();
			mException = e;
		}
		// 結果取得のコールバック処理を行います。
		if (mException == null) onGetStatus();
		else onException();
	}

	/**
	 * プリンタステータス取得終了時に呼び出されます。
	 */
	private void onGetStatus() {
		// 結果をコールバックで通知します。
		if (mOnGetStatusListener != null) {
			// uiスレッドで実行します。
			Runnable runnableOnGetStatus = new Runnable() {
				@Override
				public void run() {
					// mPrinterStatus is read when this callback executes, not when it is posted.
					mOnGetStatusListener.onGetStatus(mPrinterStatus);
				} };
			mHandler.post(runnableOnGetStatus);
		}
	}
	
	/**
	 * 例外が発生した時に呼び出されます。
	 */
	private void onException() {
		// 例外をコールバックで通知します。
		if (mOnGetStatusListener != null) {
			// uiスレッドで実行します。
			Runnable runnableOnException = new Runnable() {
				@Override
				public void run() {
					mOnGetStatusListener.onException(mException);
				} };
			mHandler.post(runnableOnException);
		}
	}
}
