/*
 * Opens the shared PrinterConnection on request, either to its default printer or to the Bluetooth
 * address given in __target_address. With __conn_result_wait=wait the connect runs on the request
 * thread, and its failure message becomes an NG reply. Otherwise a new thread connects in the
 * background, and the handler answers OK at once with CONNECTION_RESULT_NOWAIT. The reply is then
 * chosen as a redirect, HTML page or XML, in the same order as the other handlers.
 */
package jp.co.telrinia.android.smapri.driver.handler;

import java.io.File;
import java.io.IOException;
import java.util.Map;

import jp.co.telrinia.android.printer.BluetoothPrinter;
import jp.co.telrinia.android.printer.PrinterProtocolType;
import jp.co.telrinia.android.smapri.driver.printer.PrinterConnection;
import jp.co.telrinia.android.smapri.driver.printer.PrinterConnectionException;
import jp.co.telrinia.android.smapri.driver.utils.HttpResponse;
import jp.co.telrinia.android.smapri.driver.utils.HttpResponseException;
import jp.co.telrinia.android.smapri.driver.utils.HttpServer;

/**
 *  接続要求のURLを処理するアクションハンドラを定義します
 */
public class ConnectHandler implements HttpServer.ActionHandler {
	private PrinterConnection mPrinterConnection = null;

	public ConnectHandler(PrinterConnection printerConnection) {
		super();
		mPrinterConnection = printerConnection;
	}

	/* (非 Javadoc)
	 * @see jp.co.telrinia.android.smapri.driver.utils.HttpServer.ActionHandler#handleAction(java.lang.String, java.util.Map, java.util.Map, jp.co.telrinia.android.smapri.driver.utils.HttpResponse)
	 */
	@Override
	public void handleAction(String uri,
			Map<String, String> parameters,
			Map<String, File> attachedFiles,
			HttpResponse httpResponse) throws HttpResponseException, IOException {

		String result = "NG";
		String message = "";

		try {
			String targetAddress = parameters.get("__target_address");
			BluetoothPrinter printer = null;
			// A printer descriptor is built only for an explicit address; without one the
			// connection's no-argument connect is used.
			if (targetAddress != null) {
				// 接続先アドレスが指定された場合
				printer = new BluetoothPrinter(
						targetAddress,
						PrinterProtocolType.STATUS_3_LAPIN,
						false,
						20000);
			}

			String wait = parameters.get("__conn_result_wait");
			if ((wait != null) && (wait.equalsIgnoreCase("wait")==true)) {
				// 接続完了待ち指定
				if (mPrinterConnection.getState() != PrinterConnection.CONNECTION_STATE_ENUM.STATE_CONNECTED) {
					if(printer == null) {
						mPrinterConnection.connect();
					} else {
						mPrinterConnection.connect(printer);
					}
				}

				result = "OK";
				message = "SUCCESSFUL";

			} else {
				final BluetoothPrinter tPrinter = printer;
				// Connect errors on this thread are dropped, so the client gets OK whatever the
				// outcome; it must check the state by other means.
				new Thread() {
					@Override
					public void run() {
						try {
							if (mPrinterConnection.getState() != PrinterConnection.CONNECTION_STATE_ENUM.STATE_CONNECTED) {
								if(tPrinter == null) {
									mPrinterConnection.connect();
								} else {
									mPrinterConnection.connect(tPrinter);
								}
							}
						} catch (PrinterConnectionException e) {
						}
					}
				}.start();
				result = "OK";
				message = "CONNECTION_RESULT_NOWAIT";
			}
		} catch (PrinterConnectionException e) {
			message = e.getMessage();
		}

		String success_redirect_url = parameters.get("__success_redirect_url");
		String success_html = parameters.get("__success_html");
		String failed_redirect_url = parameters.get("__failed_redirect_url");
		String failed_html = parameters.get("__failed_html");

		if (
				(result.equalsIgnoreCase("OK") == true)
				&& (success_redirect_url != null)
				&& (0 < success_redirect_url.length())) {
			ActionHandlerUtils.redirectResponse(
					result, "CONNECT", 0, message,
					success_redirect_url, httpResponse);
		} else if (
				(result.equalsIgnoreCase("OK") == true)
				&& (success_html != null )
				&& (0 < success_html.length())) {
			ActionHandlerUtils.replaceHtmlResponse(
					result, "CONNECT", 0, message,
					success_html, httpResponse);
		} else if (
				(result.equalsIgnoreCase("OK") == false)
				&& (failed_redirect_url != null)
				&& (0 < failed_redirect_url.length())) {
			ActionHandlerUtils.redirectResponse(
					result, "CONNECT", 0, message,
					failed_redirect_url, httpResponse);
		} else if (
				(result.equalsIgnoreCase("OK") == false)
				&& (failed_html != null)
				&& (0 < failed_html.length())) {
			ActionHandlerUtils.replaceHtmlResponse(
					result, "CONNECT", 0, message,
					failed_html, httpResponse);
		} else {
			// 処理結果で応答を生成
			ActionHandlerUtils.xmlResponse(
					result, "CONNECT", 0, message,
					httpResponse);
		}
	}
}
