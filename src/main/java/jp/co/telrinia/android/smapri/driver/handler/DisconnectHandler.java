/*
 * Closes the shared PrinterConnection and replies with a fixed OK result and SUCCESSFUL message.
 * The reply goes through ActionHandlerUtils as a redirect, an HTML page or XML, tagged DISCONNECT.
 */
package jp.co.telrinia.android.smapri.driver.handler;

import java.io.File;
import java.io.IOException;
import java.util.Map;

import jp.co.telrinia.android.smapri.driver.printer.PrinterConnection;
import jp.co.telrinia.android.smapri.driver.utils.HttpResponse;
import jp.co.telrinia.android.smapri.driver.utils.HttpResponseException;
import jp.co.telrinia.android.smapri.driver.utils.HttpServer;

/**
 *  切断要求のURLを処理するアクションハンドラを定義します
 */
public class DisconnectHandler implements HttpServer.ActionHandler {
	private PrinterConnection mPrinterConnection = null;

	public DisconnectHandler(PrinterConnection printerConnection) {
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

		// Close runs before any parameter is read, so the connection is closed whichever reply
		// form the client asks for.
		mPrinterConnection.close();

		// The result is fixed at OK, so only the success redirect, success HTML or the XML
		// fallback can be produced.
		String result = "OK";
		String message = "SUCCESSFUL";

		// The same four parameter names are used by the other handlers. An empty value counts as
		// absent, and a redirect takes precedence over HTML.
		String success_redirect_url = parameters.get("__success_redirect_url");
		String success_html = parameters.get("__success_html");
		String failed_redirect_url = parameters.get("__failed_redirect_url");
		String failed_html = parameters.get("__failed_html");

		if (
				(result.equalsIgnoreCase("OK") == true)
				&& (success_redirect_url != null)
				&& (0 < success_redirect_url.length())) {
			ActionHandlerUtils.redirectResponse(
					result, "DISCONNECT", 0, message,
					success_redirect_url, httpResponse);
		} else if (
				(result.equalsIgnoreCase("OK") == true)
				&& (success_html != null )
				&& (0 < success_html.length())) {
			ActionHandlerUtils.replaceHtmlResponse(
					result, "DISCONNECT", 0, message,
					success_html, httpResponse);
		} else if (
				(result.equalsIgnoreCase("OK") == false)
				&& (failed_redirect_url != null)
				&& (0 < failed_redirect_url.length())) {
			ActionHandlerUtils.redirectResponse(
					result, "DISCONNECT", 0, message,
					failed_redirect_url, httpResponse);
		} else if (
				(result.equalsIgnoreCase("OK") == false)
				&& (failed_html != null)
				&& (0 < failed_html.length())) {
			ActionHandlerUtils.replaceHtmlResponse(
					result, "DISCONNECT", 0, message,
					failed_html, httpResponse);
		} else {
			// 処理結果で応答を生成
			ActionHandlerUtils.xmlResponse(
					result, "DISCONNECT", 0, message,
					httpResponse);
		}
	}
}
