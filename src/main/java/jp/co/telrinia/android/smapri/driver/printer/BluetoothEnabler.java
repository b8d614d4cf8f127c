/*
 * Wraps a BluetoothAdapter to switch Bluetooth on or off and block until the adapter reports the
 * new state or a timeout passes, reporting each transition through the optional callback. Every
 * public method is synchronized on the instance, and enable, disable and asyncDisable first cancel
 * any pending delayed disable, so an explicit request replaces a scheduled one. asyncDisable
 * schedules disable on a daemon Timer held in mDisablingTimer, which resetAsyncDiabling
 * reschedules and cancelAsyncDisabling clears.
 */
package jp.co.telrinia.android.smapri.driver.printer;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import jp.co.telrinia.android.smapri.driver.AppLog;

// Bluetoothの有効/無効を切り替えるクラス
public class BluetoothEnabler {
	private BluetoothAdapter mBluetoothAdapter;
	private PrinterConnectionCallback mCallback;
	/**
	 * Non-null only while a delayed disable is scheduled; cleared by cancelAsyncDisabling, which
	 * disable also calls when the task fires.
	 */
	private Timer mDisablingTimer;
	
	// コンストラクタ
	public BluetoothEnabler(BluetoothAdapter btAdapter, PrinterConnectionCallback callback) {
		mBluetoothAdapter = btAdapter;
		mCallback = callback;
		mDisablingTimer = null;
	}
	
	// Returns: Bluetoothが現在有効かを返す
	public synchronized boolean isEnabled() {
		boolean enabled = mBluetoothAdapter.isEnabled();
		return(enabled);
	}
	
	// Returns: ペアリングされたBluetoothデバイス一覧
	public synchronized Set<BluetoothDevice> getBondedDevices() {
		Set<BluetoothDevice> btDevices = mBluetoothAdapter.getBondedDevices();
		return(btDevices);
	}
	
	// Bluetoothを有効にする
	public synchronized boolean enable(int timeout) {
		cancelAsyncDisabling();
		boolean result;
		if (mBluetoothAdapter.isEnabled()) {
			AppLog.i("Bluetooth already enabled.");
			result = true;
		} else {
			AppLog.i("Enabling bluetooth...");
			if (mCallback != null) {
				mCallback.notifyBtStatus(PrinterConnection.CONNECTION_STATE_ENUM.STATE_ENABLING_BLUETOOTH,
						PrinterConnection.CONNECTION_CAUSE_ENUM.CAUSE_NONE, null);
			}
			// A false return means the request was refused at once, so no polling happens and the
			// failure notification below is sent.
			if (!mBluetoothAdapter.enable()) {
				AppLog.e("Failed to enable bluetooth.");
				result = false;
			} else {
				long start = System.nanoTime();
				// The int timeout is widened to long before multiplying, so e.g. 5000 ms becomes
				// 5,000,000,000 ns without overflow. A timeout of zero or less skips the loop,
				// leaving the result of a single isEnabled check.
				long timeout_nsec = timeout * 1000000L;
				long timeout_remained = timeout_nsec;
				result = mBluetoothAdapter.isEnabled();
				while (!result && timeout_remained > 0L) {
					try {
						long current = System.nanoTime();
						timeout_remained = timeout_nsec - (current - start);
						// Sleeps at most 100 ms per round, shorter near the deadline. Example:
						// timeout 250 ms gives sleeps of about 100, 100 and 50 ms, then one last
						// state check. An interruption only cuts a sleep short; polling continues.
						int interval = (int)(Math.min(100000000L, timeout_remained) / 1000000L);	// [msec]
						if (interval > 0) {
							Thread.sleep(interval);
						}
					} catch (java.lang.InterruptedException ex) {
					}
					result = mBluetoothAdapter.isEnabled();
				}
				if (result) {
					AppLog.i("Bluetooth was enabled.");
				} else {
					String msg = String.format("Bluetooth was not enabled in %d[ms].", timeout);
					AppLog.e(msg);
				}
			}
			// Callers see STATE_ENABLED_BLUETOOTH on success and STATE_CLOSED with
			// CAUSE_FAILED_TO_ENABLE_BLUETOOTH on refusal or timeout; nothing is sent when
			// Bluetooth was already on.
			if (result) {
				if (mCallback != null) {
					mCallback.notifyBtStatus(PrinterConnection.CONNECTION_STATE_ENUM.STATE_ENABLED_BLUETOOTH,
							PrinterConnection.CONNECTION_CAUSE_ENUM.CAUSE_NONE, null);
				}
			} else {
				if (mCallback != null) {
					mCallback.notifyBtStatus(PrinterConnection.CONNECTION_STATE_ENUM.STATE_CLOSED,
							PrinterConnection.CONNECTION_CAUSE_ENUM.CAUSE_FAILED_TO_ENABLE_BLUETOOTH, null);
				}
			}
		}
		return(result);
	}
	
	// Bluetoothを無効にする
	public synchronized boolean disable(int timeout) {
		cancelAsyncDisabling();
		boolean result;
		if (!mBluetoothAdapter.isEnabled()) {
			AppLog.i("Bluetooth already disabled.");
			result = true;
		} else {
			AppLog.i("Disabling bluetooth...");
			if (mCallback != null) {
				mCallback.notifyBtStatus(PrinterConnection.CONNECTION_STATE_ENUM.STATE_DISABLING_BLUETOOTH,
						PrinterConnection.CONNECTION_CAUSE_ENUM.CAUSE_NONE, null);
			}
			if (!mBluetoothAdapter.disable()) {
				AppLog.e("Failed to disable bluetooth.");
				result = false;
			} else {
				long start = System.nanoTime();
				long timeout_nsec = timeout * 1000000L;
				long timeout_remained = timeout_nsec;
				result = !mBluetoothAdapter.isEnabled();
				// Mirrors enable's polling, waiting for isEnabled to turn false.
				while (!result && timeout_remained > 0L) {
					try {
						long current = System.nanoTime();
						timeout_remained = timeout_nsec - (current - start);
						int interval = (int)(Math.min(100000000L, timeout_remained) / 1000000L);	// [msec]
						if (interval > 0) {
							Thread.sleep(interval);
						}
					} catch (java.lang.InterruptedException ex) {
					}
					result = !mBluetoothAdapter.isEnabled();
				}
				if (result) {
					AppLog.i("Bluetooth was disabled.");
				} else {
					String msg = String.format("Bluetooth was not disabled in %d[ms].", timeout);
					AppLog.e(msg);
				}
			}
			if (result) {
				if (mCallback != null) {
					mCallback.notifyBtStatus(PrinterConnection.CONNECTION_STATE_ENUM.STATE_DISABLED_BLUETOOTH,
							PrinterConnection.CONNECTION_CAUSE_ENUM.CAUSE_NONE, null);
				}
			} else {
				// Bluetoothを無効にするに失敗した場合、STATE_CLOSEDとCAUSE_FAILED_TO_DISABLE_BLUETOOTHを返す
				if (mCallback != null) {
					mCallback.notifyBtStatus(PrinterConnection.CONNECTION_STATE_ENUM.STATE_CLOSED,
							PrinterConnection.CONNECTION_CAUSE_ENUM.CAUSE_FAILED_TO_DISABLE_BLUETOOTH, null);
				}
			}
		}
		return(result);
	}
	
    // Bluetoothを非同期にdelayで指定した時間後に無効にする
    public synchronized void asyncDisable(int delay) {
    	cancelAsyncDisabling();
        // A negative delay only cancels the pending disable and schedules nothing.
        if (delay >= 0) {
	    	// Daemon timer thread, so a pending disable does not keep the process's JVM from
	    	// exiting.
	    	final Timer timer = new Timer(true);
	    	mDisablingTimer = timer;
            TimerTask timerTask = new TimerTask() {
				@Override
				public void run() {
		        	// The task runs on the timer thread and blocks on this object's lock. It
		        	// disables only while its timer is still the pending one, so an enable or a
		        	// new asyncDisable that ran meanwhile wins.
		        	synchronized (BluetoothEnabler.this) {
		        		if (mDisablingTimer != timer) {
		        			return;
		        		}
		        		// disable first cancels this timer through cancelAsyncDisabling and clears
		        		// mDisablingTimer, so a later resetAsyncDiabling does nothing until
		        		// asyncDisable is called again. It waits up to 10000 ms on the timer
		        		// thread while holding the lock, blocking other calls on this object
		        		// meanwhile.
		        		disable(10000);
		        	}
				}
			};
	    	mDisablingTimer.schedule(timerTask, delay);
        }
    }
    
    // Bluetoothを無効にするまでの時間を更新する（非同期に無効にする動作が予約されていない場合は何もしない）
    public synchronized void resetAsyncDiabling(int delay) {
        // Rescheduling goes through asyncDisable, which cancels the old timer and starts a new
        // delay counted from now.
        if (mDisablingTimer != null) {
        	asyncDisable(delay);
        }
    }
    
    // 非同期にdelayで指定した時間後に無効にする動作をキャンセルする
    public synchronized void cancelAsyncDisabling() {
        if (mDisablingTimer != null) {
        	mDisablingTimer.cancel();
        	mDisablingTimer = null;
        }
    }
}
