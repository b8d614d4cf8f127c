/*
 * Runs an asynchronous Bluetooth discovery and collects the devices it reports. discover registers
 * a receiver for device-found and discovery-finished broadcasts, then starts the default adapter's
 * discovery. The receiver adds each new device to an address-ordered set and passes it to the
 * listener; when discovery finishes it unregisters itself and calls onFinish. cancel removes the
 * registration and stops discovery early. mReceiver and mOnDiscoverListener are shared by
 * discover, cancel and the receiver.
 */
package jp.co.telrinia.android.printer;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import java.util.Comparator;
import java.util.Set;
import java.util.TreeSet;

/**
 * Bluetooth製品を検索するクラス。
 */
public class BluetoothFinder {
	private Context mContext;
	/**
	 * Non-null only while registered with mContext; cleared by cancel, by the finish broadcast, or
	 * when startDiscovery fails.
	 */
	private BroadcastReceiver mReceiver;
	/**
	 * Ordered and de-duplicated by address through the comparator built in the constructor;
	 * cleared at the start of each discover.
	 */
	private TreeSet<BluetoothDevice> mFoundDevices;
	private OnDiscoverListener mOnDiscoverListener;

	/**
	 * コンストラクタ。
	 * 
	 * @param context
	 *            {@link Context}
	 */
	public BluetoothFinder(Context context) {
		mContext = context;	
		// Compares address strings, so two BluetoothDevice objects with the same address count as
		// one element of the set.
		Comparator<BluetoothDevice> bluetoothDeviceComparator = new Comparator<BluetoothDevice>() {
			@Override
			public int compare(BluetoothDevice a, BluetoothDevice b) {
				String aAddress = a.getAddress();
				String bAddress = b.getAddress();

				int result = aAddress.compareTo(bAddress);

				return result;
			}
		};
		mFoundDevices = new TreeSet<BluetoothDevice>(bluetoothDeviceComparator);
		mOnDiscoverListener = null;
	}

	/**
	 * 検索プロセスを開始する。なお、検索プロセスは非同期で実行される。
	 * 
	 * @param listener
	 *            {@link OnDiscoverListener}
	 * @return 検索プロセスを開始できた場合は {@code true} 、できなかった場合は
	 *         {@code false}。
	 */
	public synchronized boolean discover(OnDiscoverListener listener) {
		boolean result;
		
		// Without a context no receiver can be registered, so the search is refused.
		if (mContext == null) {
			result = false;
		} else {
			BluetoothAdapter bluetoothAdapter = BluetoothAdapter
					.getDefaultAdapter();

			boolean isDiscovering;

			if (bluetoothAdapter == null) {
				isDiscovering = false;
			} else {
				isDiscovering = bluetoothAdapter.isDiscovering();
			}

			// A discovery already running, whoever started it, makes this call return false
			// without touching the set or the listener.
			if (isDiscovering) {
				result = false;
			} else {
				mFoundDevices.clear();
				
				BroadcastReceiver receiver = getReceiver();

				IntentFilter intentFilter = new IntentFilter();
				intentFilter.addAction(BluetoothDevice.ACTION_FOUND);
				intentFilter
						.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);

				// The receiver is registered before startDiscovery so that no found or finished
				// broadcast is missed.
				mContext.registerReceiver(receiver, intentFilter);

				mOnDiscoverListener = listener;

				// With no adapter the receiver has still been registered; the failure branch below
				// takes it down again.
				if (bluetoothAdapter == null) {
					result = false;
				} else {
					result = bluetoothAdapter.startDiscovery();
				}

				// On failure the registration and listener are undone, so a later discover starts
				// from the same state as a fresh finder.
				if (result == false) {
					mOnDiscoverListener = null;
					
					mContext.unregisterReceiver(receiver);
					mReceiver = null;
				}
			}
		}

		return result;
	}

	/**
	 * 検索されたBluetooth製品のリストを返す。
	 * 
	 * @return 検索されたBluetooth製品のリスト。
	 */
	public synchronized Set<BluetoothDevice> getDiscoveredDevices() {
		// Returns the live set, not a copy; later broadcasts keep adding to it until the next
		// discover clears it.
		return mFoundDevices;
	}

	/**
	 * 検索プロセスをキャンセルする。
	 */
	public synchronized void cancel() {
		// With no receiver registered the adapter is left alone, but the listener is still cleared
		// below.
		if (mReceiver != null) {
			mContext.unregisterReceiver(mReceiver);
			mReceiver = null;

			BluetoothAdapter bluetoothAdapter = BluetoothAdapter
					.getDefaultAdapter();

			if (bluetoothAdapter != null && bluetoothAdapter.isDiscovering()) {
				bluetoothAdapter.cancelDiscovery();

				// onCancel fires only if the adapter was still discovering; if discovery had
				// already stopped, the listener is dropped without a callback.
				if (mOnDiscoverListener != null) {
					mOnDiscoverListener.onCancel();
				}
			}
		}

		mOnDiscoverListener = null;
	}

	/**
	 * 検索プロセスの実行中であるかの判定を行う。
	 * 
	 * @return 検索プロセスの実行中は {@code true} 、それ以外の場合は{@code false}。
	 */
	public boolean isDiscovering() {
		BluetoothAdapter bluetoothAdapter = BluetoothAdapter
				.getDefaultAdapter();

		boolean isDiscovering;

		if (bluetoothAdapter == null) {
			isDiscovering = false;
		} else {
			isDiscovering = bluetoothAdapter.isDiscovering();
		}

		return isDiscovering;
	}

	/**
	 * ペアリング済みのBluetooth製品のリストを返す。
	 * 
	 * @return ペアリング済みのBluetooth製品のリスト。
	 */
	public static Set<BluetoothDevice> getBondedDevices() {
		BluetoothAdapter bluetoothAdapter = BluetoothAdapter
				.getDefaultAdapter();

		Set<BluetoothDevice> bondedDevices;

		// With no adapter an empty set is returned instead of null.
		if (bluetoothAdapter == null) {
			bondedDevices = new TreeSet<BluetoothDevice>();
		} else {
			bondedDevices = bluetoothAdapter.getBondedDevices();
		}

		return bondedDevices;
	}
	
	/*
	 * Bluetooth製品の発見を通知するためのBroadcastReceiverを返す。
	 * なお、BroadcastReceiverは保持されていない場合にだけ生成される。
	 */
	private BroadcastReceiver getReceiver() {
		// Reuses a held receiver, so discover never creates a second one while one exists.
		if (mReceiver == null) {
			mReceiver = new BroadcastReceiver() {

				@Override
				public void onReceive(Context context, Intent intent) {
					String action = intent.getAction();

					if (BluetoothDevice.ACTION_FOUND.equals(action)) {
						BluetoothDevice device = intent.getParcelableExtra(
								BluetoothDevice.EXTRA_DEVICE);

						String deviceAddress = device.getAddress();
						
						boolean isSameDevice = false;
						
						// Linear scan by address; a device already seen is neither added nor
						// reported again.
						for (BluetoothDevice foundDevice : mFoundDevices) {
							if (deviceAddress.equals(foundDevice.getAddress())) {
								isSameDevice = true;
								break;
							}
						}
						
						if (isSameDevice != true) {
							mFoundDevices.add(device);
							
							if (mOnDiscoverListener != null) {
								mOnDiscoverListener.onDiscover(device);
							}
						}
					} else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED
							.equals(action)) {
						// The receiver removes itself and clears mReceiver, so a later cancel
						// finds nothing to unregister and does not call onCancel.
						mContext.unregisterReceiver(this);
						mReceiver = null;

						if (mOnDiscoverListener != null) {
							mOnDiscoverListener.onFinish();
						}

						mOnDiscoverListener = null;
					}
				}
			};
		}

		return mReceiver;
	}
}
