/*
 * Connects the printer on a worker thread that is given its own Looper for the call. It then posts
 * onConnect or onException to the constructor's Handler, which belongs to the constructing thread.
 */
package jp.co.telrinia.android.printer;

import android.os.Handler;
import android.os.Looper;

class RunnableConnect implements Runnable {

	private Printer mPrinter;
	private OnConnectListener mOnConnectListener;

	private Handler mHandler;
	private Exception mException;

	public RunnableConnect(
			Printer printer, OnConnectListener onConnectListener) {

		mPrinter = printer;
		mOnConnectListener = onConnectListener;

		mHandler = new Handler();
		mException = null;
	}

	@Override
	public void run() {

		Runnable runnableConnect = new Runnable() {
			@Override
			public void run() {

				mException = null;

				try {
					mPrinter.connect();
				} catch (Exception e) {
					e.printStackTrace();
					mException = e;
				}

				if (mException == null) {
					onConnect();
				} else {
					onException();
				}

				Looper myLooper = Looper.myLooper();
				// Quitting ends the Looper.loop call below, so run returns once the result has
				// been posted.
				myLooper.quit();
			}
		};

		// Run the connection on a looper prepared for this worker thread
		Looper.prepare();
		// Looper.prepare fails on a thread that already has a Looper, so run needs a thread
		// without one. This Handler binds to the newly prepared Looper.
		Handler handler = new Handler();
		handler.post(runnableConnect);
		Looper.loop();
	}

	private void onConnect() {

		if (mOnConnectListener != null) {

			Runnable runnableOnConnect = new Runnable() {
				@Override
				public void run() {
					mOnConnectListener.onConnect();
				}
			};
			mHandler.post(runnableOnConnect);
		}
	}

	private void onException() {

		if (mOnConnectListener != null) {

			Runnable runnableOnException = new Runnable() {
				@Override
				public void run() {
					mOnConnectListener.onException(mException);
				}
			};
			mHandler.post(runnableOnException);
		}
	}
}
