/*
 * Reports the printer's live status over HTTP: it connects, reads a PrinterStatus, turns its code
 * into a Japanese text, and then picks one of five response forms from request parameters. "OK"
 * here means only that the printer answered, not that it is free of errors; a printer reporting
 * paper end (0x63) still yields OK with that code and message. Only a PrinterConnectionException
 * yields NG, with the exception text as message and error code 0.
 */
package jp.co.telrinia.android.smapri.driver.handler;

import java.io.File;
import java.io.IOException;
import java.util.Map;

import jp.co.telrinia.android.printer.PrinterStatus;
import jp.co.telrinia.android.smapri.driver.printer.PrinterConnection;
import jp.co.telrinia.android.smapri.driver.printer.PrinterConnectionException;
import jp.co.telrinia.android.smapri.driver.utils.HttpResponse;
import jp.co.telrinia.android.smapri.driver.utils.HttpResponseException;
import jp.co.telrinia.android.smapri.driver.utils.HttpServer;

/**
 * ステータス情報取得用のActionHandler
 */
public class StatusHandler implements HttpServer.ActionHandler
{
	/**
	 * プリンターへのコネクション
	 */
	private PrinterConnection	mPrinterConnection			= null;

	/**
	 * コンストラクタ
	 *
	 * @param inPrinterConnection
	 */
	public StatusHandler(PrinterConnection inPrinterConnection)
	{
		mPrinterConnection = inPrinterConnection;
	}

	/**
	 * httpコマンド単位の処理
	 */
	@Override
	public void handleAction(String inPrinterName, Map<String, String> inParamMap, Map<String, File> inAttachedMap, HttpResponse inHttpResponse) throws HttpResponseException,
			IOException
	{
		// These defaults describe a failed query and are overwritten only after both connect and
		// getStatus return without throwing.
		String status = "NG";
		String info = "STATUS";
		String message = null;
		int errorCode = 0;
		try
		{
			// Connect runs on every request before the status read; a PrinterConnectionException
			// from either call skips the rest of the block, leaving status NG and errorCode 0.
			mPrinterConnection.connect();
			PrinterStatus printerStatus = mPrinterConnection.getStatus();
			// Status becomes OK as soon as the printer answers, whatever code it returns.
			status = "OK";
			errorCode = printerStatus.getStatusCode();
			message = getStatusMessage(errorCode);
		} catch (PrinterConnectionException e)
		{
			// 通信中に問題が発生
			message = e.getMessage();
		}

		// For all four parameters an empty string counts the same as an absent one.
		String success_redirect_url = inParamMap.get("__success_redirect_url");
		String success_html = inParamMap.get("__success_html");
		String failed_redirect_url = inParamMap.get("__failed_redirect_url");
		String failed_html = inParamMap.get("__failed_html");
		// The first matching branch wins: for OK a redirect URL takes precedence over an HTML
		// template, and the same holds for NG. If nothing is set for the actual outcome, the
		// result goes out as XML; for example, an NG result with only __success_html given still
		// falls through to XML.
		if (status.equalsIgnoreCase("OK") && success_redirect_url != null && success_redirect_url.length() > 0)
		{
			// 正常応答用のHTMLフォーム定義あり
			ActionHandlerUtils.redirectResponse(status, info, errorCode, message, success_redirect_url, inHttpResponse);
		} else if (status.equalsIgnoreCase("OK") && success_html != null && success_html.length() > 0)
		{
			// 正常応答用のHTMLフォーム定義あり
			ActionHandlerUtils.replaceHtmlResponse(status, info, errorCode, message, success_html, inHttpResponse);
		} else if (!status.equalsIgnoreCase("OK") && failed_redirect_url != null && failed_redirect_url.length() > 0)
		{
			// 異常応答用のHTMLフォーム定義あり
			ActionHandlerUtils.redirectResponse(status, info, errorCode, message, failed_redirect_url, inHttpResponse);
		} else if (!status.equalsIgnoreCase("OK") && failed_html != null && failed_html.length() > 0)
		{
			// 異常応答用のHTMLフォーム定義あり
			ActionHandlerUtils.replaceHtmlResponse(status, info, errorCode, message, failed_html, inHttpResponse);
		} else
		{
			// XML形式のレスポンス出力
			ActionHandlerUtils.xmlResponse(status, info, errorCode, message, inHttpResponse);
		}

	}

	/**
	 * プリンタのエラーコードからエラーメッセージを取得する
	 * 
	 * @param errorCode -
	 *            プリンタのエラーコード
	 * @return プリンタのエラーメッセージ
	 */
	private String getStatusMessage(int errorCode)
	{
		// Each listed code maps to a fixed text; any other value, such as 0x40, takes the default
		// undefined-status text, so the empty initial value is never returned.
		String message = "";
		switch (errorCode)
		{
			case 0x30:
				message = "オフライン：エラーなし";
				break;
			case 0x31:
				message = "オフライン：バッテリニアエンド";
				break;
			case 0x32:
				message = "オフライン：バッファニアフル";
				break;
			case 0x33:
				message = "オフライン：バッテリニアエンド＆バッファニアフル";
				break;
			case 0x41:
				message = "受信待ち：エラーなし";
				break;
			case 0x42:
				message = "受信待ち：バッテリニアエンド";
				break;
			case 0x43:
				message = "受信待ち：バッファニアフル";
				break;
			case 0x44:
				message = "受信待ち：バッテリニアエンド＆バッファニアフル";
				break;
			case 0x47:
				message = "印刷中：エラーなし";
				break;
			case 0x48:
				message = "印刷中：バッテリニアエンド";
				break;
			case 0x49:
				message = "印刷中：バッファニアフル";
				break;
			case 0x4A:
				message = "印刷中：バッテリニアエンド＆バッファニアフル";
				break;
			case 0x4D:
				message = "剥離待ち：エラーなし";
				break;
			case 0x4E:
				message = "剥離待ち：バッテリニアエンド";
				break;
			case 0x4F:
				message = "剥離待ち：バッファニアフル";
				break;
			case 0x50:
				message = "剥離待ち：バッテリニアエンド＆バッファニアフル";
				break;
			case 0x53:
				message = "解析・編集中：エラーなし";
				break;
			case 0x54:
				message = "解析・編集中：バッテリニアエンド";
				break;
			case 0x55:
				message = "解析・編集中：バッファニアフル";
				break;
			case 0x56:
				message = "解析・編集中：バッテリニアエンド＆バッファニアフル";
				break;
			// From 0x61 on the texts describe detected errors; several of these codes share the
			// same unused-entry text.
			case 0x61:
				message = "エラー検出：バッファオーバー";
				break;
			case 0x62:
				message = "エラー検出：未使用";
				break;
			case 0x63:
				message = "エラー検出：ペーパーエンド";
				break;
			case 0x64:
				message = "エラー検出：バッテリエラー";
				break;
			case 0x65:
				message = "エラー検出：未使用";
				break;
			case 0x66:
				message = "エラー検出：センサエラー";
				break;
			case 0x67:
				message = "エラー検出：ヘッドエラー";
				break;
			case 0x68:
				message = "エラー検出：カバーオープン";
				break;
			case 0x69:
				message = "エラー検出：未使用";
				break;
			case 0x6A:
				message = "エラー検出：未使用";
				break;
			case 0x6B:
				message = "エラー検出：その他のエラー";
				break;
			default:
				message = "未定義ステータス";
				break;
		}

		return message;
	}
}
