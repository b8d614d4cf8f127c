/*
 * Reports Bluetooth devices found so far, or starts a new discovery run through the shared
 * BluetoothFinder, as an HTTP action. handleAction reads __timeout and __mode and takes one of
 * three paths: a status query, a synchronous discovery or an asynchronous discovery. Each path
 * ends with a result type, a message and a device set. These go through Response.output. A
 * ParameterException is caught and turned into an NG reply with no devices. Output failures
 * surface as IOException or HttpResponseException.
 */
package jp.co.telrinia.android.smapri.driver.handler;

import android.bluetooth.BluetoothDevice;
import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import jp.co.telrinia.android.printer.BluetoothFinder;
import jp.co.telrinia.android.smapri.driver.AppLog;
import jp.co.telrinia.android.smapri.driver.R;
import jp.co.telrinia.android.smapri.driver.utils.HttpResponse;
import jp.co.telrinia.android.smapri.driver.utils.HttpResponseException;
import jp.co.telrinia.android.smapri.driver.utils.HttpServer;

/**
 *  Bluetoothデバイス探索要求のURLを処理するアクションハンドラを定義します
 */
public class BluetoothDiscoverHandler implements HttpServer.ActionHandler {
	private static final String PARAMETER_NAME_TIMEOUT = "__timeout";
	private static final String PARAMETER_NAME_MODE = "__mode";
	private static final String MODE_SYNC = "sync";
	private static final String MODE_ASYNC = "async";
	/**
	 * Accepted __timeout range is inclusive, so 1 and 61 pass while 0 and 62 are rejected with the
	 * invalid_range message.
	 */
	private static final int MIN_TIMEOUT = 1;
	private static final int MAX_TIMEOUT = 61;

	private Context mContext;
	private BluetoothFinder mBluetoothFinder;

	/**
	 * コンストラクタ
	 */
	public BluetoothDiscoverHandler(Context context,
			BluetoothFinder bluetoothFinder) {
		super();
		mContext = context;
		mBluetoothFinder = bluetoothFinder;
	}

	/*
	 * (非 Javadoc)
	 * 
	 * @see
	 * jp.co.telrinia.android.smapri.driver.utils.HttpServer.ActionHandler#handleAction
	 * (java.lang.String, java.util.Map, java.util.Map,
	 * jp.co.telrinia.android.smapri.driver.utils.HttpResponse)
	 */
	@Override
	public void handleAction(String uri,
			Map<String, String> parameters,
			Map<String, File> attachedFiles,
			HttpResponse response) throws IOException, HttpResponseException {
		Set<BluetoothDevice> devices;
		Response.ResultTypes result;
		String message;
		try {
			String param_timeout;
			int timeout;

			// パラメータから情報を取得する
			param_timeout = parameters.get(PARAMETER_NAME_TIMEOUT);
			if (param_timeout == null) {
				// Zero only marks an absent timeout; it never reaches discovery, because a sync or
				// async request without __timeout is rejected further down.
				timeout = 0;
			} else {
				try {
					timeout = Integer.parseInt(param_timeout);
					if (timeout < MIN_TIMEOUT || timeout > MAX_TIMEOUT) {
						// Thrown so the out-of-range case shares the catch below.
						// NumberFormatException is a subclass of IllegalArgumentException, so its
						// catch must come first; both build the same message.
						throw new IllegalArgumentException();
					}
				} catch (NumberFormatException e) {
					String err = String.format(
							mContext.getString(R.string.invalid_range),
							Integer.valueOf(MIN_TIMEOUT),
							Integer.valueOf(MAX_TIMEOUT));
					throw new ParameterException(PARAMETER_NAME_TIMEOUT, err);
				} catch (IllegalArgumentException e) {
					String err = String.format(
							mContext.getString(R.string.invalid_range),
							Integer.valueOf(MIN_TIMEOUT),
							Integer.valueOf(MAX_TIMEOUT));
					throw new ParameterException(PARAMETER_NAME_TIMEOUT, err);
				}
			}
			String param_mode = parameters.get(PARAMETER_NAME_MODE);
			// タイムアウト指定時にモードが未指定または空なら同期モードとする
			if (param_timeout != null) {
				String lowerMode = "";
				if (param_mode != null) {
					lowerMode = param_mode;
				}
				if (lowerMode.length() <= 0) {
					param_mode = MODE_SYNC;
				}
			}
			boolean b_sync = false;
			boolean b_async = false;
			if (param_mode != null) {
				// Matching ignores case, so "SYNC" and "Async" are accepted.
				b_sync = param_mode.equalsIgnoreCase(MODE_SYNC);
				b_async = param_mode.equalsIgnoreCase(MODE_ASYNC);
			}
			// Neither mode matched. A null mode means a status query; any other string, such as
			// "fast", is a parameter error naming both valid modes.
			if ((b_sync == false) && (b_async == false)) {
				if (param_mode == null) {
					// A status query never starts discovery. It returns the devices the finder
					// holds, marked IN PROGRESS while a run is still active.
					if (mBluetoothFinder.isDiscovering()) {
						message = "IN PROGRESS";
					} else {
						message = "SUCCESSFUL";
					}
					devices = mBluetoothFinder.getDiscoveredDevices();
					result = Response.ResultTypes.OK;
				} else {
					String err = String.format(
							mContext.getString(R.string.invalid_enum_parameter_2),
							MODE_SYNC,
							MODE_ASYNC);
					throw new ParameterException(PARAMETER_NAME_MODE, err);
				}
			} else {
				if (param_timeout == null) {
					throw new ParameterNotSpecifiedException(PARAMETER_NAME_TIMEOUT);
				}
				// 探索中はエラー
				if (mBluetoothFinder.isDiscovering()) {
					devices = new HashSet<BluetoothDevice>();
					result = Response.ResultTypes.NG;
					message = mContext
							.getString(R.string.failed_to_start_bluetooth_device_discovery_in_progress);
				} else {
					// A fresh controller wraps the shared finder for this request only.
					BluetoothDeviceDiscoveryController discoveryController = new BluetoothDeviceDiscoveryController(
							mBluetoothFinder);
					if (b_sync) {
						// A true result means the run finished, so the finder's device set is
						// final and is returned.
						if (discoveryController.discoverSync(timeout)) {
							// 結果が確定した
							devices = mBluetoothFinder.getDiscoveredDevices();
							result = Response.ResultTypes.OK;
							message = "SUCCESSFUL";
						} else {
							devices = new HashSet<BluetoothDevice>();
							result = Response.ResultTypes.NG;
							message = mContext.getString(R.string.failed_to_start_bluetooth_device_discovery);
						}
					} else {
						// An async start returns before any devices are known, so the list is
						// empty. A later request with neither parameter reads the results.
						if (discoveryController.discoverAsync(timeout)) {
							// 結果確定前
							devices = new HashSet<BluetoothDevice>();
							result = Response.ResultTypes.OK;
							message = "IN PROGRESS";
						} else {
							devices = new HashSet<BluetoothDevice>();
							result = Response.ResultTypes.NG;
							message = mContext.getString(R.string.failed_to_start_bluetooth_device_discovery);
						}
					}
				}
			}
		} catch (ParameterException e) {
			// 処理に失敗
			devices = new HashSet<BluetoothDevice>();
			result = Response.ResultTypes.NG;
			message = Response.getExceptionMessage(mContext, e);
		}
		try {
			// 処理結果で応答を生成
			Response lib_response = new Response(mContext, parameters, response);
			// The set is converted to an array because output takes devices as an array.
			lib_response.output(result, uri, message, devices.toArray(new BluetoothDevice[0]));
		} catch (IOException e) {
			// IOException and HttpResponseException pass through unchanged. Any other throwable is
			// logged and wrapped in HttpResponseException.
			throw e;
		} catch (HttpResponseException e) {
			throw e;
		} catch (Throwable e) {
			final String msg = "Failed to output http response. (" + getClass().getSimpleName() + ")";
			AppLog.e(msg, e);
			throw new HttpResponseException(msg, e);
		}
	}
}
