/*
 * Starts a Bluetooth search as soon as the screen opens and adds each found device that the filter
 * passes to the list; the start button runs the search again once it has ended. setDiscovering
 * keeps the progress bar and the button in step with the search state. A tap on a row stops the
 * search before the chosen device is returned.
 */
package jp.co.telrinia.android.smapri.driver;

import jp.co.telrinia.android.printer.BluetoothFinder;
import jp.co.telrinia.android.printer.OnDiscoverListener;
import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Toast;

/**
 * Searches for Bluetooth devices and returns the address of the one the user picks under
 * intent_data_name_bluetooth_device_address. Devices are listed through the same filter as the
 * bonded devices.
 */
public class BluetoothDeviceDiscoveryActivity extends Activity {
	private BluetoothFinder mFinder;
	private BluetoothDeviceArrayAdapter mAdapter;
	private BluetoothDeviceFilter mFilter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.bluetooth_device_discovery);

		mFinder = new BluetoothFinder(this);
		mFilter = new BluetoothDeviceFilter(this);
		mAdapter = new BluetoothDeviceArrayAdapter(this, R.layout.bluetooth_device_list_row);

		ListView listView = (ListView)findViewById(R.id.listView);
		listView.setAdapter(mAdapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				BluetoothDevice device = mAdapter.getItem(position);
				// Stops the search before finishing, so it does not keep running for a closed
				// screen.
				mFinder.cancel();
				Intent data = new Intent();
				data.putExtra(getString(R.string.intent_data_name_bluetooth_device_address), device.getAddress());
				setResult(RESULT_OK, data);
				finish();
			}
		});

		Button buttonStart = (Button)findViewById(R.id.buttonStart);
		buttonStart.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startDiscovery();
			}
		});

		startDiscovery();
	}

	@Override
	protected void onDestroy() {
		// Covers leaving the screen without picking a device, where the row handler's cancel never
		// ran.
		mFinder.cancel();
		super.onDestroy();
	}

	private void startDiscovery() {
		// Cleared first so that a restarted search does not list the devices from the previous run
		// a second time.
		mAdapter.clear();
		boolean started = mFinder.discover(new OnDiscoverListener() {
			@Override
			public void onDiscover(BluetoothDevice bluetoothDevice) {
				if (mFilter.isDisplayedDevice(bluetoothDevice)) {
					mAdapter.add(bluetoothDevice);
				}
			}

			@Override
			public void onFinish() {
				setDiscovering(false);
			}

			@Override
			public void onCancel() {
				setDiscovering(false);
			}
		});
		// When discover returns false, the progress bar stays hidden and the button stays enabled,
		// so the user can try again after the error toast.
		setDiscovering(started);
		if (!started) {
			Toast.makeText(this, R.string.bluetooth_discover_error, Toast.LENGTH_LONG).show();
		}
	}

	private void setDiscovering(boolean discovering) {
		ProgressBar progressBar = (ProgressBar)findViewById(R.id.progressBarDiscover);
		progressBar.setVisibility(discovering ? View.VISIBLE : View.INVISIBLE);
		findViewById(R.id.buttonStart).setEnabled(!discovering);
	}
}
