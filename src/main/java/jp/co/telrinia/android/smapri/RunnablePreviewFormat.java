/*
 * Runs one format preview on whatever thread calls run() and delivers the result or the exception
 * back to the thread that built this object. The constructor captures a Handler for the
 * constructing thread. run() gives the worker thread its own Looper, queues the preview task on it
 * and blocks in Looper.loop() until that task quits the loop. The task stores its outcome in
 * mPreviewData or mException, which the posted callbacks read later on the constructing thread.
 */
package jp.co.telrinia.android.smapri;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import jp.co.telrinia.smapri.Format;

class RunnablePreviewFormat implements Runnable {
	private Print mPrint = null;
	private Format mFormat = null;
	private boolean mMount = false;
	private int mRotate = 0;
	private boolean mKeepAlive = false;
	private boolean mIsCauseGC = false;
	private boolean mIsCashTypeface = true;
	private boolean mIsMemoryMonitorDebugLog = true;
	private int mLogLevel;
	private Context mContext = null;
	private OnPreviewListener mOnPreviewListener = null;

	private byte[] mPreviewData = null;
	private Exception mException = null;
	private Handler mHandler = null;

	/**
	 * コンストラクタ
	 */
	public RunnablePreviewFormat(Print print, Format format, boolean mount, int rotate,
			boolean keepAlive, boolean isCauseGC, boolean isCashTypeface, boolean isMemoryMonitorDebugLog, int logLevel,
			Context context, OnPreviewListener onPreviewListener) {
		mPrint = print;
		mFormat = format;
		mMount = mount;
		mRotate = rotate;
		mKeepAlive = keepAlive;
		mIsCauseGC = isCauseGC;
		mIsCashTypeface = isCashTypeface;
		mIsMemoryMonitorDebugLog = isMemoryMonitorDebugLog;
		mLogLevel = logLevel;
		mContext = context;
		mOnPreviewListener = onPreviewListener;

		// A no-argument Handler binds to the calling thread's Looper, so this object must be built
		// on a thread that has one, such as the main thread; both listener callbacks run there.
		mHandler = new Handler();
		mPreviewData = null;
		mException = null;
	}

	@Override
	public void run() {
		// フォーマットプレビューの非同期タスクを実行
		Runnable previewTask = new Runnable() {
			@Override
			public void run() {
				// Cleared first so that the branch below reflects only this preview attempt.
				mException = null;
				try {
					mPreviewData = mPrint.previewFormat(mFormat, mMount, mRotate, mKeepAlive, mIsCauseGC, mIsCashTypeface,
							mIsMemoryMonitorDebugLog, mLogLevel, mContext);
				} catch (Exception e) {
					e.printStackTrace();
					mException = e;
				}
				// Exactly one of the two notifications is posted per run, and it is posted before
				// the worker's loop quits.
				if (mException == null) {
					onPreview();
				} else {
					onException();
				}
				// 非同期処理を終了
				Looper.myLooper().quit();
			}
		};

		// Looper.prepare() throws if this thread already has a Looper, so run() must execute on a
		// fresh thread that has no Looper.
		Looper.prepare();
		// 上記の非同期タスクをこのスレッドのLooperで実行
		Handler mainHandler = new Handler();
		// The task is only queued here; it starts once Looper.loop() below begins processing
		// messages.
		mainHandler.post(previewTask);
		// 非同期処理が終わるのを待つ
		Looper.loop();
	}

	/**
	 * プレビュー準備完了通知
	 */
	private void onPreview() {
		if (mOnPreviewListener != null) {
			Runnable previewRunnable = new Runnable() {
				@Override
				public void run() {
					// mPreviewData is read when this callback executes on the handler's thread,
					// not when it was posted.
					mOnPreviewListener.onPreview(mPreviewData);
				};
			};
			mHandler.post(previewRunnable);
		}
	}

	/**
	 * 例外発生通知
	 */
	private void onException() {
		if (mOnPreviewListener != null) {
			Runnable exceptionRunnable = new Runnable() {
				@Override
				public void run() {
					mOnPreviewListener.onException(mException);
				};
			};
			mHandler.post(exceptionRunnable);
		}
	}

}
