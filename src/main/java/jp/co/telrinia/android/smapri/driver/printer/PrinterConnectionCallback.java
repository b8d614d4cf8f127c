/*
 * Receives Bluetooth connection state changes with a cause and an address; BluetoothEnabler always
 * passes a null address.
 */
package jp.co.telrinia.android.smapri.driver.printer;

// 状態が遷移するタイミングで通知を受け取るCallbackインタフェース
public interface PrinterConnectionCallback {
	void notifyBtStatus(
			PrinterConnection.CONNECTION_STATE_ENUM state,
			PrinterConnection.CONNECTION_CAUSE_ENUM cause,
			String address);
}
