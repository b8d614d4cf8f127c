/*
 * Cancels the print on whatever thread runs this and reports the outcome through a Handler. The
 * listener callback therefore runs on the thread whose Looper was current when the object was
 * built.
 */
package jp.co.telrinia.android.printer;

import android.os.Handler;

class RunnableCancelPrint implements Runnable {

	private Printer mPrinter;
	private OnCancelPrintListener mOnCancelPrintListener;

	private Handler mHandler;
	private Exception mException;

	public RunnableCancelPrint(
			Printer printer, OnCancelPrintListener onCancelPrintListener) {

		mPrinter = printer;
		mOnCancelPrintListener = onCancelPrintListener;

		// The no-argument Handler binds to the constructing thread's Looper, so construction needs
		// a thread that has one.
		mHandler = new Handler();

		mException = null;
	}

	@Override
	public void run() {

		mException = null;

		try {
			mPrinter.cancelPrint();
		} catch (Exception e) {
			e.printStackTrace();
			// The exception is kept in a field so the posted callback can read it later on the
			// Handler's thread.
			mException = e;
		}

		if (mException == null) {
			onCancelPrint();
		} else {
			onException();
		}
	}

	private void onCancelPrint() {

		if (mOnCancelPrintListener != null) {

			Runnable runnableOnCancelPrint = new Runnable() {
				@Override
				public void run() {
					mOnCancelPrintListener.onCancelPrint();
				}
			};
			mHandler.post(runnableOnCancelPrint);
		}
	}

	private void onException() {

		if (mOnCancelPrintListener != null) {

			Runnable runnableOnException = new Runnable() {
				@Override
				public void run() {
					mOnCancelPrintListener.onException(mException);
				}
			};
			mHandler.post(runnableOnException);
		}
	}
}
