/*
 * Shows BluetoothDevice items as rows inflated from a layout resource id, each filled with the
 * device name and address.
 */
package jp.co.telrinia.android.smapri.driver;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

public class BluetoothDeviceArrayAdapter extends ArrayAdapter<BluetoothDevice> {
	private int mViewResourceId;
	private LayoutInflater layoutInflater = null;

	public BluetoothDeviceArrayAdapter(Context context, int viewResourceId) {
		// Passes 0 as the resource because getView inflates mViewResourceId itself.
		super(context, 0);
		this.mViewResourceId = viewResourceId;
        this.layoutInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Recycled rows are reused and only new ones inflated; the layout must contain views with
		// ids textViewName and textViewAddress.
		if (convertView == null)
			convertView = layoutInflater.inflate(this.mViewResourceId, null);

		BluetoothDevice bluetoothDevice = this.getItem(position);

		TextView textViewName = (TextView)convertView.findViewById(R.id.textViewName);
		textViewName.setText(bluetoothDevice.getName());

		TextView textViewAddress = (TextView)convertView.findViewById(R.id.textViewAddress);
		textViewAddress.setText(bluetoothDevice.getAddress());

		return convertView;
	}

}
