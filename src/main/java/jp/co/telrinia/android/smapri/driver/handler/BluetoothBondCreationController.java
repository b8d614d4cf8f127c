/*
 * Pairs this device with a remote Bluetooth device by address and reports whether it ended up
 * bonded. createBond starts a worker thread with its own Looper, registers a receiver for pairing
 * requests on that Looper, and posts a first step. That step either starts bonding or, for a
 * device already bonding or bonded, opens and closes an RFCOMM connection to check the bond. The
 * loop ends when that step finishes, when the receiver has answered a pairing request with a
 * confirmation or the PIN, when a one-second poll sees the device bonded, or after a 12-second
 * timeout. The calling thread blocks in join and then reads mResult, the field all these paths
 * write.
 */
package jp.co.telrinia.android.smapri.driver.handler;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

import jp.co.telrinia.android.smapri.driver.AppLog;

public class BluetoothBondCreationController {
	/**
	 * Service UUID used for the RFCOMM socket that checks an existing bond.
	 */
	private static final UUID BLUETOOTH_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
	/**
	 * Period in milliseconds of the bond-state poll.
	 */
	private static final int LOOPER_MONITOR_INTERVAL = 1000;
	/**
	 * Milliseconds after which the worker's Looper is quit whatever the outcome; the receiver also
	 * waits up to this minus one second for bonding to finish.
	 */
	private static final int LOOPER_TIMEOUT = 12000;
	private Context mContext;
	/**
	 * Handler on the worker thread's Looper; set when that thread starts and set back to null
	 * after its loop ends.
	 */
	private Handler mHandler;
	private BluetoothDevice mDevice;
	private String mPin;
	/**
	 * Outcome returned by createBond after the worker thread ends; written by the posted steps and
	 * by the receiver.
	 */
	private boolean mResult;
	private BroadcastReceiver mBluetoothPairingRequestReceiver;
	/** Pairing request文取得時にLooperを抜けるか否か */
	private boolean mQuitLooperOnPairingRequest;

	/**
	 * オブジェクトを構築します。
	 * @param context アプリケーションコンテキスト
	 * @param pin PIN
	 */
	public BluetoothBondCreationController(Context context, String pin) {
		mContext = context;
		mHandler = null;
		mDevice = null;
		mPin = pin;
		mResult = false;
		mBluetoothPairingRequestReceiver = null;
		mQuitLooperOnPairingRequest = false;
	}

	/** Bluetoothのペアリング処理を実行します。 */
	@TargetApi(19)
	public boolean createBond(String address) {
		// Reset so a reused controller does not report an earlier result.
		mResult = false;
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		// getRemoteDevice throws IllegalArgumentException for a malformed address, so the caller
		// is expected to have checked it.
		mDevice = adapter.getRemoteDevice(address);
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				// The worker needs its own Looper so the handler, the receiver callbacks and the
				// posted steps all run on it, one at a time.
				Looper.prepare();
				mHandler = new Handler();
				// Registered after mHandler is set, because registration passes that handler so
				// onReceive runs on this Looper thread.
				registerBluetoothPairingRequestReceiver();
				// ペアリング状態を確認するタイマーを開始
				Timer monitor = new Timer();
				// The Timer thread only posts; the bond-state check and the Looper quit happen on
				// the Looper thread.
				monitor.schedule(new TimerTask() {
					@Override
					public void run() {
						// 状態チェックは、Looperのスレッドで実行
						mHandler.post(new Runnable() {
							@Override
							public void run() {
								if (mDevice.getBondState() == BluetoothDevice.BOND_BONDED) {
									mResult = true;
									unregisterBluetoothPairingRequestReceiver();
									Looper looper = mHandler.getLooper();
									if (looper != null) {
										looper.quit();
									}
								}
							}
						});
					}
				}, LOOPER_MONITOR_INTERVAL, LOOPER_MONITOR_INTERVAL);
				// 指定時間が経過したら、Looperを終了するタイマーを開始
				Timer finisher = new Timer();
				// This task runs on the Timer thread itself and calls unregister from there,
				// alongside the Looper thread's calls.
				finisher.schedule(new TimerTask() {
					@Override
					public void run() {
						unregisterBluetoothPairingRequestReceiver();
						Looper looper = mHandler.getLooper();
						if (looper != null) {
							looper.quit();
						}
					}
				}, LOOPER_TIMEOUT);
				// Queued before Looper.loop, so it is the first message the loop runs.
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						// Only a device with no bond starts a new pairing; every other state goes
						// to the connection check below.
						if (mDevice.getBondState() == BluetoothDevice.BOND_NONE) {
							/*
							 * 新しいペアリングの場合は、Pairing request文受信
							 * レシーバーからのループ終了を待つ
							 */
							try {
								// On API 19 and later createBond is called directly; older
								// versions reach the same method by reflection.
								if (Build.VERSION.SDK_INT >= 19) {
									mDevice.createBond();
								} else {
									Method m = BluetoothDevice.class.getMethod("createBond");
									// New device pairing
									{
										m.invoke(mDevice);
									}
								}
								int state = mDevice.getBondState();
								// state will be PAIRED, NONE, or PAIRING
								mResult = (state == BluetoothDevice.BOND_BONDED);
								// If bonding has not finished yet, the Looper keeps running so the
								// pairing-request receiver, the poll or the timeout can end it. A
								// bond that is already complete quits at once.
								mQuitLooperOnPairingRequest = (mResult == false);
							} catch (NoSuchMethodException e) {
								mResult = false;
								mQuitLooperOnPairingRequest = false;
								AppLog.e("The device could not be bonded.", e);
							} catch (InvocationTargetException e) {
								mResult = false;
								mQuitLooperOnPairingRequest = false;
								AppLog.e("The device could not be bonded.", e);
							} catch (IllegalAccessException e) {
								mResult = false;
								mQuitLooperOnPairingRequest = false;
								AppLog.e("The device could not be bonded.", e);
							}
						} else {
							/*
							 * 既にペアリング済デバイスの場合は、Bluetoothクライアントとして接続
							 * してみて、PAIRED状態であることを確認
							 */
							BluetoothSocket socket = null;
							try {
								String address = mDevice.getAddress();
								socket = mDevice.createRfcommSocketToServiceRecord(BLUETOOTH_UUID);
								String infoMsg1 = String.format("Connecting to the Bluetooth device... (%s)", address);
								AppLog.i(infoMsg1);
								// connect blocks until the connection succeeds or fails; an
								// IOException sets the result to false.
								socket.connect();
								String infoMsg2 = String.format("Connected to the Bluetooth device... (%s)", address);
								AppLog.i(infoMsg2);
								socket.close();
								String infoMsg3 = String.format("Connection to the Bluetooth device was closed. (%s)", address);
								AppLog.i(infoMsg3);
								int state = mDevice.getBondState();
								mResult = (state == BluetoothDevice.BOND_BONDED);
							} catch (IOException e) {
								mResult = false;
								AppLog.e("The device could not be connected.", e);
								// Closes the socket when connect or close failed, ignoring a
								// second failure.
								if (socket != null) {
									try {
										socket.close();
									} catch (IOException e2) { }
								}
							}
							mQuitLooperOnPairingRequest = false;
						}
						// Quits through Looper.myLooper, the current thread's Looper, which here
						// is the worker's.
						if (mQuitLooperOnPairingRequest == false) {
							unregisterBluetoothPairingRequestReceiver();
							Looper looper = Looper.myLooper();
							if (looper != null) {
								looper.quit();
							}
						}
					}
				});
				// Blocks until one of the quit paths runs.
				Looper.loop();
				// The timers are cancelled once the loop has ended, and mHandler is cleared so the
				// receiver's quit code skips it.
				monitor.cancel();
				finisher.cancel();
				mHandler = null;
			}
		});
		thread.start();
		try {
			// If this wait is interrupted, the method returns whatever mResult holds at that
			// moment.
			thread.join();
		} catch (InterruptedException e) { }
		return mResult;
	}

	/**
	 * Bluetoothのペアリング情報自動化を行うレシーバを追加します。
	 */
	public void registerBluetoothPairingRequestReceiver() {
		// The receiver is created once and reused; registration happens on every call.
		if (mBluetoothPairingRequestReceiver == null) {
			mBluetoothPairingRequestReceiver = new BroadcastReceiver() {
				@TargetApi(19)
				@Override
				public void onReceive(Context context, Intent intent) {
					try {
						String EXTRA_DEVICE = "android.bluetooth.device.extra.DEVICE";
						String EXTRA_PAIRING_VARIANT = "android.bluetooth.device.extra.PAIRING_VARIANT";

						BluetoothDevice device = intent.getParcelableExtra(EXTRA_DEVICE);
						// A request for another device is left alone. Without a device to bond (the
						// receiver registered on its own for a connect), every request is answered.
						if ((mDevice != null) && !mDevice.equals(device)) {
							return;
						}
						// A missing variant gives BluetoothDevice.ERROR, which falls to the PIN
						// branch.
						int type = intent.getIntExtra(EXTRA_PAIRING_VARIANT, BluetoothDevice.ERROR);
						switch (type) {
							// Confirmation variants are accepted by calling
							// setPairingConfirmation(true), with no PIN.
							case BluetoothDevice.PAIRING_VARIANT_PASSKEY_CONFIRMATION:
							case 3: // 同意のみのペアリング
								if (Build.VERSION.SDK_INT >= 19) {
									device.setPairingConfirmation(true);
								} else {
									Method m = device.getClass().getMethod("setPairingConfirmation", boolean.class);
									m.invoke(device, true);
								}
								break;
							default:
								// Setting PIN
								{
									// A null PIN, or one outside 1 to 16 bytes, becomes an empty
									// array rather than null.
									byte[] pin = convertPinToBytes(mPin);
									if (pin == null) {
										pin = new byte[0];
									}
									if (Build.VERSION.SDK_INT >= 19) {
										device.setPin(pin);
									} else {
										Method m = device.getClass().getMethod("setPin", byte[].class);
										m.invoke(device, pin);
									}
								}
								break;
						}
						// Bluetoothペアリング処理の結果を確認
						{
							// 状態がPAIRINGの間、状態が変わるのを待つ
							int state = device.getBondState();
							long startTime = System.nanoTime();
							// Waits at most 12000 - 1000 = 11000 ms, one second less than
							// LOOPER_TIMEOUT.
							long timeout = Math.max(0, LOOPER_TIMEOUT - 1000);
							boolean isTimeout = false;
							while ((state == BluetoothDevice.BOND_BONDING) && (isTimeout == false)) {
								// パスキー入力・不一致の場合はレスポンスを待つ
								Thread.sleep(100);
								state = device.getBondState();
								// スリープ中に時間切れになっていないか調べる
								long nowTime = System.nanoTime();
								// Elapsed time in milliseconds; a negative value is also treated
								// as a timeout.
								long processTime = (nowTime - startTime) / (1000 * 1000);
								if ((processTime < 0) || (timeout < processTime)) {
									isTimeout = true;
								}
							}
							// PAIRED状態ならばペアリング完了
							if (state == BluetoothDevice.BOND_BONDED) {
								mResult = true;
								AppLog.i("Automatic bonding process of bluetooth device was successful.");
							} else {
								mResult = false;
								AppLog.e("Automatic bonding process of bluetooth device was failed.");
							}
						}
					} catch (NoSuchMethodException e) {
						mResult = false;
						AppLog.e("Automatic bonding process of bluetooth device was failed.", e);
					} catch (InvocationTargetException e) {
						mResult = false;
						AppLog.e("Automatic bonding process of bluetooth device was failed.", e);
					} catch (IllegalAccessException e) {
						mResult = false;
						AppLog.e("Automatic bonding process of bluetooth device was failed.", e);
					} catch (InterruptedException e) {
						mResult = false;
						AppLog.e("Automatic bonding process of bluetooth device was failed.", e);
					}
					// Each pairing request handled ends the attempt: the receiver is removed and
					// the worker's Looper is quit if it is still there.
					unregisterBluetoothPairingRequestReceiver();
					// Looperを止める
					if (mHandler != null) {
						Looper looper = mHandler.getLooper();
						if (looper != null) {
							looper.quit();
						}
					}
				}
			};
		}
		IntentFilter filter = new IntentFilter();
		filter.addAction("android.bluetooth.device.action.PAIRING_REQUEST");
		// Passing mHandler as the scheduler delivers onReceive on the worker thread; with a null
		// handler Android would use the main thread.
		mContext.registerReceiver(mBluetoothPairingRequestReceiver, filter, null, mHandler);
	}

	/**
	 * Bluetoothのペアリング情報自動化を行うレシーバを削除します。
	 */
	public synchronized void unregisterBluetoothPairingRequestReceiver() {
		// A second call does nothing, since the field is cleared after the first; the method is
		// synchronized because both the Timer thread and the Looper thread call it.
		if (mBluetoothPairingRequestReceiver != null) {
			mContext.unregisterReceiver(mBluetoothPairingRequestReceiver);
			mBluetoothPairingRequestReceiver = null;
		}
	}

	/**
	 * 文字列表現のPINを、byte配列に変換します。
	 * @param pin 文字列表現のPIN
	 * @return byte配列
	 */
	private static byte[] convertPinToBytes(String pin) {
		byte[] pinBytes = null;
		if (pin == null) {
			pinBytes = null;
		} else {
			try {
				pinBytes = pin.getBytes("UTF-8");
			} catch (UnsupportedEncodingException e) {
				AppLog.e("UTF-8 not supported.", e);
				return null;
			}
			// Example: "1234" gives 4 bytes; an empty string or one over 16 bytes gives null.
			if ((pinBytes.length <= 0 || pinBytes.length > 16)) {
				pinBytes = null;
			}
		}
		return pinBytes;
	}
}
