/*
 * Sends a byte block to a Printer on the current thread and hands the reply to a listener. run()
 * passes the data, the expected reply length and the termination bytes to writeData(), keeps the
 * reply or the caught exception, then posts one callback to the Handler bound in the constructor.
 * A null listener means nothing is posted.
 */
package jp.co.telrinia.android.printer;

import android.os.Handler;

/**
 * 印刷コマンド以外を送信するためのRunnableオブジェクトを実現します。
 * <br>
 * データを送信して応答を受信し、その結果を通知します。
 * <br>
 * uiスレッドで通知が行われます。
 */
class RunnableWriteData implements Runnable {
	/** プリンタ情報へのオブジェクト */
	private Printer mPrinter;
	/** 送信データ */
	private byte[] mSendData;
	/** 受信データ長 */
	private int mReceiveLength;
	/** 受信データ終端文字列 */
	private byte[] mReceiveTerminationData;
	/** 結果通知リスナ */
	private OnWriteDataListener mOnWriteDataListener;
	/** Handler */
	private Handler mHandler;
	
	/** 受信データ */
	private byte[] mReceivedData;
	/** 例外オブジェクト */
	private Exception mException;
	
	/**
	 * 本クラスのオブジェクトを取得します。
	 * @param printer プリンタ
	 * @param sendData 送信データ
	 * @param receiveLength 受信データ長
	 * @param receiveTerminationData 受信データ終端文字列
	 * @param listener 結果通知リスナ
	 */
	public RunnableWriteData(Printer printer, byte[] sendData, int receiveLength,
			byte[] receiveTerminationData,
			OnWriteDataListener listener) {
		mPrinter = printer;
		mSendData = sendData;
		mReceiveLength = receiveLength;
		mReceiveTerminationData = receiveTerminationData;
		mOnWriteDataListener = listener;
		// Bound to the constructing thread's Looper, so build this object on the thread that
		// should receive the callbacks.
		mHandler = new Handler();
		
		mReceivedData = null;
		mException = null;
	}
	
	@Override
	public void run() {
		// Reset on every run so the branch below reflects only this call.
		mReceivedData = null;
		mException = null;
		// データを送信し、応答を受信します。
		try {
			// The receive length and termination bytes are passed through unchanged, so how they
			// bound the reply is decided by writeData().
			mReceivedData = mPrinter.writeData(mSendData, mReceiveLength, mReceiveTerminationData);
		} catch (Exception e) {
			e.printStackTrace();
			mException = e;
		}
		// 結果取得のコールバック処理を行います。
		if (mException == null) onWriteData();
		else onException();
	}

	/**
	 * データ送信終了時に呼び出されます。
	 */
	private void onWriteData() {
		// 結果をコールバックで通知します。
		if (mOnWriteDataListener != null) {
			// uiスレッドで実行します。
			Runnable runnableOnWriteData = new Runnable() {
				@Override
				public void run() {
					// mReceivedData is read when this callback executes on the Handler's thread,
					// not when it is posted.
					mOnWriteDataListener.onWriteData(mReceivedData);
				} };
			mHandler.post(runnableOnWriteData);
		}
	}
	
	/**
	 * 例外が発生した時に呼び出されます。
	 */
	private void onException() {
		// 例外をコールバックで通知します。
		if (mOnWriteDataListener != null) {
			// uiスレッドで実行します。
			Runnable runnableOnException = new Runnable() {
				@Override
				public void run() {
					mOnWriteDataListener.onException(mException);
				} };
			mHandler.post(runnableOnException);
		}
	}
}
