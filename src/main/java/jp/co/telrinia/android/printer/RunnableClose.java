/*
 * Closes the printer on the running thread, then posts onClose to the Handler created in the
 * constructor.
 */
package jp.co.telrinia.android.printer;

import android.os.Handler;

class RunnableClose implements Runnable {

	private Printer mPrinter;
	private OnCloseListener mOnCloseListener;

	private Handler mHandler;

	public RunnableClose(
			Printer printer, OnCloseListener onCloseListener) {

		mPrinter = printer;
		mOnCloseListener = onCloseListener;

		mHandler = new Handler();
	}

	@Override
	public void run() {

		try {
			mPrinter.close();
		} catch (Exception e) {
			// Failures are only printed; the listener gets onClose in every case, and there is no
			// error callback.
			e.printStackTrace();
		}

		onClose();
	}

	private void onClose() {

		if (mOnCloseListener != null) {

			Runnable runnableOnClose = new Runnable() {
				@Override
				public void run() {
					mOnCloseListener.onClose();
				}
			};
			mHandler.post(runnableOnClose);
		}
	}
}
