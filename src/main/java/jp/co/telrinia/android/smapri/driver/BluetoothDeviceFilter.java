package jp.co.telrinia.android.smapri.driver;

import android.bluetooth.BluetoothDevice;
import android.content.Context;

/**
 * Decides which Bluetooth devices the printer lists show. With the filter on, only devices whose
 * name contains the filter string are shown; with it off, every device is.
 */
public class BluetoothDeviceFilter {
	private boolean mEnabled;
	private String mFilterString;

	/**
	 * Takes the filter from the user settings.
	 */
	public BluetoothDeviceFilter(Context context) {
		UserDefaults userDefaults = UserDefaults.getStandardUserDefaults(context);
		mEnabled = userDefaults.isBluetoothDeviceFilterEnabled();
		mFilterString = userDefaults.getBluetoothDeviceFilterString();
	}

	public BluetoothDeviceFilter(boolean enabled, String filterString) {
		mEnabled = enabled;
		mFilterString = (filterString == null) ? "" : filterString;
	}

	public boolean isDisplayedDevice(BluetoothDevice device) {
		if (!mEnabled) {
			return true;
		}
		String name = device.getName();
		return (name != null) && name.contains(mFilterString);
	}
}
