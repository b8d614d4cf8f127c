/*
 * Handles the HTTP action that pairs with a Bluetooth device. It reads the __address and __pin
 * parameters and rejects a missing or malformed address, or a PIN that is not 1 to 16 single-byte
 * characters. It then stops any discovery the shared BluetoothFinder is running and blocks on
 * BluetoothBondCreationController.createBond. The outcome is written through Response, which also
 * receives the original parameters: OK with SUCCESSFUL, or NG with a localized message.
 */
package jp.co.telrinia.android.smapri.driver.handler;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Map;

import jp.co.telrinia.android.printer.BluetoothFinder;
import jp.co.telrinia.android.smapri.driver.AppLog;
import jp.co.telrinia.android.smapri.driver.R;
import jp.co.telrinia.android.smapri.driver.utils.HttpResponse;
import jp.co.telrinia.android.smapri.driver.utils.HttpResponseException;
import jp.co.telrinia.android.smapri.driver.utils.HttpServer;

/** Bluetoothペアリング作成アクションの処理 */
public class BluetoothCreateBondHandler implements HttpServer.ActionHandler {
	/** PINの最小文字数 */
	private static final int MIN_PIN_LENGTH = 1;
	/** PINの最大文字数 */
	private static final int MAX_PIN_LENGTH = 16;
	/** リクエストパラメータ名 (アドレス) */
	public static final String PARAMETER_NAME_ADDRESS = "__address";
	/** リクエストパラメータ名 (PIN) */
	private static final String PARAMETER_NAME_PIN = "__pin";
	private Context mContext;
	private BluetoothFinder mBluetoothFinder;

	/**
	 * オブジェクトを構築します。
	 * @param context アプリケーションコンテキスト
	 * @param bluetoothFinder BluetoothFinder
	 */
	public BluetoothCreateBondHandler(Context context, BluetoothFinder bluetoothFinder) {
		mContext = context;
		mBluetoothFinder = bluetoothFinder;
	}

	/* (非 Javadoc)
	 * @see jp.co.telrinia.android.smapri.driver.utils.HttpServer.ActionHandler#handleAction(java.lang.String, java.util.Map, java.util.Map, jp.co.telrinia.android.smapri.driver.utils.HttpResponse)
	 */
	@Override
	public void handleAction(
		String action,
		Map<String, String> parameters,
		Map<String, File> files,
		HttpResponse response
	) throws IOException, HttpResponseException {
		// Starts as NG, so any path that does not reach a success reports failure.
		Response.ResultTypes resultType = Response.ResultTypes.NG;
		String resultMessage = null;
		try {
			String address = null;
			String pin = null;
			// アドレスチェック
			address = parameters.get(PARAMETER_NAME_ADDRESS);
			if (address == null) {
				throw new ParameterNotSpecifiedException(PARAMETER_NAME_ADDRESS);
			}
			// checkBluetoothAddress accepts only the colon-separated uppercase form, such as
			// 00:11:22:AA:BB:CC.
			if (BluetoothAdapter.checkBluetoothAddress(address) == false) {
				throw new ParameterException(
					PARAMETER_NAME_ADDRESS,
					mContext.getString(R.string.invalid_bluetooth_address)
				);
			}
			// PINチェック
			pin = parameters.get(PARAMETER_NAME_PIN);
			if (pin == null) {
				throw new ParameterNotSpecifiedException(PARAMETER_NAME_PIN);
			}
			{
				byte[] pinBytes = null;
				try {
					pinBytes = pin.getBytes("UTF-8");
				} catch (UnsupportedEncodingException e) {
					pinBytes = null;
				}
				if (pinBytes == null) {
					pinBytes = new byte[0];
				}
				// A character count equal to the UTF-8 byte count means every character takes one
				// byte, so only ASCII passes: "12ab" is 4 chars and 4 bytes, while a full-width
				// digit is one char but three bytes.
				if (pin.length() != pinBytes.length) {
					throw new ParameterException(PARAMETER_NAME_PIN, mContext.getString(R.string.invalid_ascii_parameter));
				}
				int length = pin.length();
				// This check comes after the ASCII check, so chars and bytes agree here and the 1
				// to 16 range matches what the controller accepts.
				if ((length < MIN_PIN_LENGTH) || (length > MAX_PIN_LENGTH)) {
					throw new ParameterException(
						PARAMETER_NAME_PIN,
						String.format(mContext.getString(R.string.invalid_length_range), MIN_PIN_LENGTH, MAX_PIN_LENGTH)
					);
				}
			}
			// BluetoothFinderで検索中の場合は停止させる
			if (mBluetoothFinder.isDiscovering()) {
				mBluetoothFinder.cancel();
			}
			// ペアリング管理コントローラインスタンス化
			BluetoothBondCreationController controller = new BluetoothBondCreationController(mContext, pin);
			// Blocks this request thread until the controller's worker thread finishes.
			boolean result = controller.createBond(address);
			if (result) {
				resultType = Response.ResultTypes.OK;
				resultMessage = "SUCCESSFUL";
			} else {
				resultType = Response.ResultTypes.NG;
				resultMessage = mContext.getString(R.string.bluetooth_device_bond_error);
			}
		} catch (ParameterException e) {
			resultType = Response.ResultTypes.NG;
			// Parameter errors become an NG response instead of propagating.
			resultMessage = Response.getExceptionMessage(mContext, e);
		}
		try {
			Response resp = new Response(mContext, parameters, response);
			resp.output(resultType, action, resultMessage);
		} catch (IOException e) {
			throw e;
		} catch (HttpResponseException e) {
			throw e;
		} catch (Throwable e) {
			String baseMessage = "Failed to output http response. (";
			baseMessage += getClass().getSimpleName();
			baseMessage += ")";
			AppLog.e(baseMessage, e);
			HttpResponseException re = new HttpResponseException(baseMessage, e);
			throw re;
		}
	}
}
