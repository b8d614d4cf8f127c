/*
 * Runs Print.printFormat on a worker thread and delivers the outcome to an OnPrintListener on the
 * thread that built this object. run() gives the worker a Looper, posts the print job to it and
 * starts the loop. The job prints, posts onPrint or onException to the constructor's Handler, then
 * quits the Looper so that run() returns and the thread ends.
 */
package jp.co.telrinia.android.smapri;

import android.os.Handler;
import android.os.Looper;

import jp.co.telrinia.smapri.Format;

/**
 * フォーマット印刷を別スレッドで行うためのRunnableオブジェクトを実現します。
 */
class RunnablePrintFormat implements Runnable {
	/** プリントオブジェクト */
	private Print mPrint;
	/** フォーマットオブジェクト */
	private Format mFormat;
	/** Keep Alive設定 */
	private boolean mKeepAlive;
	/** 結果通知リスナ */
	private OnPrintListener mOnPrintListener;
	/** Handler */
	private Handler mHandler;
	/** 例外オブジェクト */
	private Exception mException;
	
	/**
	 * 本クラスのオブジェクトを取得します。
	 * @param print プリントオブジェクト
	 * @param format フォーマットオブジェクト
	 * @param keepAlive Keep Alive設定
	 * @param listener 結果通知リスナ
	 */
	public RunnablePrintFormat(Print print, Format format, boolean keepAlive, OnPrintListener listener) {
		mPrint = print;
		mFormat = format;
		mKeepAlive = keepAlive;
		mOnPrintListener = listener;
		// Created on the caller's thread, which must have a Looper; results are posted back to
		// that thread.
		mHandler = new Handler();
		
		mException = null;
	}
	
	@Override
	public void run() {
		// 印刷オーダーを作成します。
		Runnable runnableConnect = new Runnable() {
			@Override
			public void run() {
				// 印刷を実行します。
				mException = null;
				// Any exception is caught and reported, including PrintInProgressException from an
				// overlapping print, so the Looper is still quit.
				try {
					mPrint.printFormat(mFormat, mKeepAlive);
				} catch (Exception e) {
					e.printStackTrace();
					mException = e;
				}
				// 結果を通知します。
				if (mException == null) onPrint();
				else onException();
				Looper looper = Looper.myLooper();
				looper.quit();
			} };
		// このスレッドのルーパーを準備し、オーダーを登録します。
		Looper.prepare();
		// Created after Looper.prepare(), so this Handler binds to the worker thread's own Looper.
		Handler handler = new Handler();
		handler.post(runnableConnect);
		// ルーパーによる待受けを開始します。
		Looper.loop();
	}

	/**
	 * 印刷終了時に呼び出されます。
	 */
	private void onPrint() {
		// 結果をコールバックで通知します。
		if (mOnPrintListener != null) {
			// uiスレッドで実行します。
			Runnable runnableOnPrint = new Runnable() {
				@Override
				public void run() {
					mOnPrintListener.onPrint();
				} };
			mHandler.post(runnableOnPrint);
		}
	}
	
	/**
	 * 例外が発生した時に呼び出されます。
	 */
	private void onException() {
		// 例外をコールバックで通知します。
		if (mOnPrintListener != null) {
			// uiスレッドで実行します。
			Runnable runnableOnException = new Runnable() {
				@Override
				public void run() {
					mOnPrintListener.onException(mException);
				} };
			mHandler.post(runnableOnException);
		}
	}

}
