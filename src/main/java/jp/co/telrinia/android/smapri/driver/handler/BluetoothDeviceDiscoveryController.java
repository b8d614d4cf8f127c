/*
 * Runs a Bluetooth device search through BluetoothFinder for a given number of seconds, either
 * blocking the caller (discoverSync) or returning at once (discoverAsync). Found devices are
 * ignored. The search ends when the finder reports finish or cancel, or when a daemon timer
 * cancels it after the timeout. Each end path calls stop, which clears the timer and, in blocking
 * mode, posts a quit to the Looper the calling thread is running. A flag stops the finder's
 * onCancel from calling stop while the timer itself is cancelling, since the timer calls stop
 * afterwards.
 */
package jp.co.telrinia.android.smapri.driver.handler;

import android.bluetooth.BluetoothDevice;
import android.os.Handler;
import android.os.Looper;

import java.util.Timer;
import java.util.TimerTask;

import jp.co.telrinia.android.printer.BluetoothFinder;
import jp.co.telrinia.android.printer.OnDiscoverListener;

public class BluetoothDeviceDiscoveryController {
	private BluetoothFinder mBluetoothFinder;
	private Handler mLooperStopHandler;
	/**
	 * タイマーにより Bluetooth検索がキャンセルされようとしているか否か。
	 */
	private boolean mDiscoveryCancellingOnTimer;
	/** 検索停止用タイマー割込 */
	private Timer mDiscoveryCancelTimer;

	/**
	 * オブジェクトを構築します。
	 * @param bluetoothFinder BluetoothFinder
	 */
	public BluetoothDeviceDiscoveryController(BluetoothFinder bluetoothFinder) {
		mBluetoothFinder = bluetoothFinder;
		mLooperStopHandler = null;
		mDiscoveryCancellingOnTimer = false;
	}

	/**
	 * Bluetoothデバイスの存在を確認します。(同期式)
	 * @param timeout 検索時間 (秒単位)
	 * @return 成功した場合は true。そうでない場合は false。
	 */
	public boolean discoverSync(int timeout) {
		// If the finder does not start, neither a Looper nor a timer is set up and false is
		// returned.
		boolean result = mBluetoothFinder.discover(bluetoothFinder_Discover);
		if (result) {
			// 結果通知用にLooper利用
			Looper.prepare();
			mLooperStopHandler = new Handler();
			// タイマー開始
			mDiscoveryCancelTimer = new Timer(true);
			// The timeout is in seconds: 10 becomes a 10000 ms delay.
			mDiscoveryCancelTimer.schedule(discoveryCancelTimer_Timer, timeout * 1000);
			// ループ配置
			Looper.loop();
		}
		return result;
	}

	/**
	 * Bluetoothデバイスの存在を確認します。(非同期式)
	 * @param timeout 検索時間 (秒単位)
	 * @return 成功した場合は true。そうでない場合は false。
	 */
	public boolean discoverAsync(int timeout) {
		boolean result = mBluetoothFinder.discover(bluetoothFinder_Discover);
		if (result) {
			// With no handler, stop only clears the timer, since there is no loop to end.
			mLooperStopHandler = null;
			// タイマー開始
			mDiscoveryCancelTimer = new Timer(true);
			mDiscoveryCancelTimer.schedule(discoveryCancelTimer_Timer, timeout * 1000);
		}
		return result;
	}

	/**
	 * タイマーにより Bluetooth検索がキャンセルされようとしているか否かを取得します。
	 * @return キャンセル中の場合は true、そうでない場合は false
	 */
	private synchronized boolean isDiscoveryCancellingOnTimer() {
		return mDiscoveryCancellingOnTimer;
	}

	/**
	 * タイマーにより Bluetooth検索がキャンセルされようとしているか否かの状態を設定します。
	 * @param value キャンセル中の場合は true、そうでない場合は false
	 */
	private synchronized void setDiscoveryCancellingOnTimer(boolean value) {
		mDiscoveryCancellingOnTimer = value;
	}

	private OnDiscoverListener bluetoothFinder_Discover = new OnDiscoverListener() {
		/* (非 Javadoc)
		 * @see jp.co.telrinia.android.printer.OnDiscoverListener#onDiscover(android.bluetooth.BluetoothDevice)
		 */
		@Override
		public void onDiscover(BluetoothDevice device) {
			// Bluetoothデバイスを見つけた場合、何もしない
		}
		/* (非 Javadoc)
		 * @see jp.co.telrinia.android.printer.OnDiscoverListener#onFinish()
		 */
		@Override
		public void onFinish() {
			// キャンセルによる終了の場合は、onCancel()が呼び出されるため
			stop(true);
		}
		/* (非 Javadoc)
		 * @see jp.co.telrinia.android.printer.OnDiscoverListener#onCancel()
		 */
		@Override
		public void onCancel() {
			if (isDiscoveryCancellingOnTimer() == false) {
				// タイマーによるキャンセルの場合、stop()は別途呼び出される
				stop(true);
			}
		}
	};

	/** 検索キャンセルタイマー */
	private TimerTask discoveryCancelTimer_Timer = new TimerTask() {
		@Override
		public void run() {
			setDiscoveryCancellingOnTimer(true);
			// The flag is set around cancel so that an onCancel delivered during it skips stop;
			// stop is then called once below.
			mBluetoothFinder.cancel();
			setDiscoveryCancellingOnTimer(false);
			stop(true);
		}
	};

	/**
	 * Bluetoothデバイス検索を停止します。
	 * @param cancelTimer 検索キャンセルタイマーもキャンセルするか否か
	 */
	private synchronized void stop(boolean cancelTimer) {
		// 検索時間用のタイマーをキャンセル
		if (mDiscoveryCancelTimer != null) {
			if (cancelTimer) {
				mDiscoveryCancelTimer.cancel();
			}
			// Clearing the field makes a later stop skip the timer step.
			mDiscoveryCancelTimer = null;
		}
		// onFinish通知対策のLooper終了通知
		if (mLooperStopHandler != null) {
			mLooperStopHandler.post(new Runnable() {
				@Override
				public void run() {
					// Runs on the looping thread, so myLooper is the Looper that discoverSync
					// started.
					Looper looper = Looper.myLooper();
					if (looper != null) {
						looper.quit();
					}
				}
			});
		}
	}
}
