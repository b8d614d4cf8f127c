/*
 * Answers an HTTP action with the printer in use and the paired Bluetooth devices a client may
 * choose from. The connected printer is preferred over the configured default. The stored
 * Bluetooth address is read only when Bluetooth printing is enabled, and bonded devices are
 * narrowed by BluetoothDeviceFilter. Everything is then handed to Response.output with result OK,
 * and output failures other than IOException and HttpResponseException are logged and wrapped.
 */
package jp.co.telrinia.android.smapri.driver.handler;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;

import jp.co.telrinia.android.printer.Printer;
import jp.co.telrinia.android.smapri.driver.AppLog;
import jp.co.telrinia.android.smapri.driver.BluetoothDeviceFilter;
import jp.co.telrinia.android.smapri.driver.UserDefaults;
import jp.co.telrinia.android.smapri.driver.printer.PrinterConnection;
import jp.co.telrinia.android.smapri.driver.utils.HttpResponse;
import jp.co.telrinia.android.smapri.driver.utils.HttpResponseException;
import jp.co.telrinia.android.smapri.driver.utils.HttpServer;

/**
 * プリンタのポートのステータス、指定可能なプリンタの一覧を返すHttpServer処理インターフェイス実装
 */
public class PrinterPortHandler implements HttpServer.ActionHandler {

	/**
	 * コンストラクタ
	 * @param context
	 * @param printerConnection
	 */
    public PrinterPortHandler(Context context, PrinterConnection printerConnection) {
		mContext = context;
		mPrinterConnection = printerConnection;
	}

	/**
	 * 現在のプリンタと指定可能なBluetoothデバイスの一覧を返す
	 */
	@Override
	public void handleAction(String protocol, Map<String, String> parameters, Map<String, File> files,
			HttpResponse response) throws IOException, HttpResponseException {
		String message = null;

		// Printer object.
		Printer printer = mPrinterConnection.getConnectedPrinter();
		if (printer == null) {
			printer = mPrinterConnection.getDefaultPrinter();
		}
		// With neither a connected nor a default printer the message becomes NO PORT SET, yet the
		// result stays OK and the device list is still built.
		if (printer == null) {
			message = "NO PORT SET";
		} else {
			message = "SUCCESSFUL";
		}

		// Bluetooth device address.
		UserDefaults defaults = UserDefaults.getStandardUserDefaults(mContext);
		boolean isBluetoothPrinter = defaults.isBluetoothPrinterEnabled();
		String bluetoothDeviceAddress = null;
		if (isBluetoothPrinter) {
			bluetoothDeviceAddress = defaults.getBluetoothDeviceAddress();
		}
		// An empty string keeps the address comparison below from meeting null and matches no
		// device, so no current device is picked when Bluetooth printing is off or no address is
		// stored.
		if (bluetoothDeviceAddress == null) {
			bluetoothDeviceAddress = "";
		}

		// Bluetooth devices.
		BluetoothAdapter multiPrinterBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		Set<BluetoothDevice> bondedBluetoothDevices = null;
		// getDefaultAdapter returns null when the device has no Bluetooth adapter; the list then
		// stays empty.
		if (multiPrinterBluetoothAdapter != null) {
			bondedBluetoothDevices = multiPrinterBluetoothAdapter.getBondedDevices();
		}

		// Target Bluetooth devices.
		ArrayList<BluetoothDevice> filteredBondedBluetoothDevices = new ArrayList<BluetoothDevice>();
		if (bondedBluetoothDevices != null) {
			BluetoothDevice currentDevice = null;
			BluetoothDeviceFilter filter = new BluetoothDeviceFilter(mContext);
			for (BluetoothDevice device : bondedBluetoothDevices) {

				// Current device.
				if (currentDevice == null) {
					if (device.getAddress().equals(bluetoothDeviceAddress)) {
						currentDevice = device;
					}
				}

				// Is target device.
				if (filter.isDisplayedDevice(device)) {
					filteredBondedBluetoothDevices.add(device);
				}
			}
			// The selected device is appended even when the filter hides it, so the client always
			// sees it; the contains check stops it appearing twice.
			if (currentDevice != null && filteredBondedBluetoothDevices.contains(currentDevice) == false) {
				filteredBondedBluetoothDevices.add(currentDevice);
			}
		}

		BluetoothDevice[] devices = filteredBondedBluetoothDevices.toArray(new BluetoothDevice[0]);

		try {
			Response httpResponse = new Response(mContext, parameters, response);
			httpResponse.output(Response.ResultTypes.OK, protocol, message, printer, devices);
		} catch (IOException e) {
			throw e;
		} catch (HttpResponseException e) {
			throw e;
		} catch (Throwable t) {
			String className = getClass().getSimpleName();
			String exceptionMessage = "Failed to output http response. ("
					+ className + ")";
			AppLog.e(exceptionMessage, t);
			throw new HttpResponseException(exceptionMessage, t);
		}
	}

	/** コンテキスト */
    private Context mContext;

	/** プリンタコネクション */
    private PrinterConnection mPrinterConnection;
}
