package jp.co.telrinia.android.printer;

import android.bluetooth.BluetoothDevice;

/**
 * 検索処理のイベントに対するコールバックを受信するリスナー。
 */
public interface OnDiscoverListener {
	/**
	 * 検索処理により見つかったBluetooth製品を渡す。
	 * 
	 * @param bluetoothDevice 見つかったBluetooth製品。
	 */
	public void onDiscover(BluetoothDevice bluetoothDevice);
	
	/**
	 * 検索処理を終了する時に呼び出される。
	 */
	public void onFinish();
	
	/**
	 * 検索処理をキャンセルした場合に呼び出される。
	 */
	public void onCancel();
}
