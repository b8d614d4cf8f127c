/*
 * Sends one print command to a Printer and tells a listener whether it went through. run() calls
 * writePrintCommand() with the command and the TC flag and records any exception. It then posts
 * either the no-argument success callback or onException to the Handler created in the
 * constructor. With a null listener nothing is posted.
 */
package jp.co.telrinia.android.printer;

import android.os.Handler;

/**
 * 印刷コマンドを送信するためのRunnableオブジェクトを実現します。
 * <br>
 * 印刷コマンドを送信し、その結果を通知します。
 * <br>
 * uiスレッドで通知が行われます。
 */
class RunnableWritePrintCommand implements Runnable {
	/** プリンタ情報へのオブジェクト */
	private Printer mPrinter;
	/** 送信データ */
	private byte[] mCommand;
	/** TC文字指定 */
	private boolean mTcCharacter;
	/** 結果通知リスナ */
	private OnWritePrintCommandListener mOnWritePrintCommandListener;
	/** Handler */
	private Handler mHandler;
	
	/** 例外オブジェクト */
	private Exception mException;
	
	/**
	 * 本クラスのオブジェクトを取得します。
	 * @param printer プリンタ
	 * @param command 送信データ
	 * @param tcCharacter TC文字指定
	 * @param listener 結果通知リスナ
	 */
	public RunnableWritePrintCommand(Printer printer, byte[] command, boolean tcCharacter, OnWritePrintCommandListener listener) {
		mPrinter = printer;
		mCommand = command;
		mTcCharacter = tcCharacter;
		mOnWritePrintCommandListener = listener;
		// Callbacks go to the Looper of the thread that runs this constructor, and that thread
		// must have one.
		mHandler = new Handler();
		
		mException = null;
	}
	
	@Override
	public void run() {
		// Cleared on each run, because success is judged only by mException staying null; there is
		// no result value to check.
		mException = null;
		// 印刷コマンドを送信します。
		try {
			mPrinter.writePrintCommand(mCommand, mTcCharacter);
		} catch (Exception e) {
			e.printStackTrace();
			mException = e;
		}
		// 結果取得のコールバック処理を行います。
		if (mException == null) onWritePrintCommand();
		else onException();
	}

	/**
	 * 印刷コマンド送信終了時に呼び出されます。
	 */
	private void onWritePrintCommand() {
		// 結果をコールバックで通知します。
		if (mOnWritePrintCommandListener != null) {
			// uiスレッドで実行します。
			Runnable runnableOnWritePrintCommand = new Runnable() {
				@Override
				public void run() {
					mOnWritePrintCommandListener.onWritePrintCommand();
				} };
			mHandler.post(runnableOnWritePrintCommand);
		}
	}
	
	/**
	 * 例外が発生した時に呼び出されます。
	 */
	private void onException() {
		// 例外をコールバックで通知します。
		if (mOnWritePrintCommandListener != null) {
			// uiスレッドで実行します。
			Runnable runnableOnException = new Runnable() {
				@Override
				public void run() {
					mOnWritePrintCommandListener.onException(mException);
				} };
			mHandler.post(runnableOnException);
		}
	}
}
