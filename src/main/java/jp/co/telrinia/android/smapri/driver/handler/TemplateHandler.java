/*
 * Prints a label from an ITF template, taken either from a URL download or from an uploaded file,
 * and reports the outcome over HTTP. The template bytes are parsed together with the request
 * parameters into one print command, which a CommandWriter sends through the printer connection
 * and spooler, optionally checking printer status before and after sending. Each failure along the
 * way becomes a message while status stays NG. The final block then chooses redirect, HTML or XML
 * output the same way StatusHandler does.
 */
package jp.co.telrinia.android.smapri.driver.handler;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Map;

import jp.co.telrinia.android.printer.PrinterStatus;
import jp.co.telrinia.android.smapri.driver.AppLog;
import jp.co.telrinia.android.smapri.driver.R;
import jp.co.telrinia.android.smapri.driver.printer.CommandWriter;
import jp.co.telrinia.android.smapri.driver.printer.PrinterConnection;
import jp.co.telrinia.android.smapri.driver.printer.PrinterConnectionException;
import jp.co.telrinia.android.smapri.driver.printer.PrinterStatusException;
import jp.co.telrinia.android.smapri.driver.spooler.PrintJobAlreadyDeletedException;
import jp.co.telrinia.android.smapri.driver.spooler.Spooler;
import jp.co.telrinia.android.smapri.driver.utils.HttpResponse;
import jp.co.telrinia.android.smapri.driver.utils.HttpResponseException;
import jp.co.telrinia.android.smapri.driver.utils.HttpServer;
import jp.co.telrinia.android.smapri.driver.utils.UrlDownloader;

public class TemplateHandler implements HttpServer.ActionHandler
{
	private PrinterConnection	mPrinterConnection	= null;
	private Spooler				mSpooler			= null;
	private Context				mContext;

	/**
	 * コンストラクタ
	 *
	 * @param inPrinterConnection
	 */
	public TemplateHandler(Context inContext, PrinterConnection inPrinterConnection, Spooler inSpooler)
	{
		mContext = inContext;
		mPrinterConnection = inPrinterConnection;
		mSpooler = inSpooler;
	}

	/**
	 * httpコマンド単位の処理
	 */
	@Override
	public void handleAction(String inPrinterName, Map<String, String> inParamMap, Map<String, File> inAttachedMap, HttpResponse inHttpResponse) throws HttpResponseException,
			IOException
	{
		// status leaves NG only when writePrintCommand returns true; errorCode is set only from a
		// PrinterStatusException.
		String status = "NG";
		String info = "TEMPLATEPRINT";
		int errorCode = 0;
		String message = "";

		byte[] attachedTemplate = null;

		String template_url = inParamMap.get("__template_url");
		// A non-empty __template_url takes precedence: any __template_attach upload is then
		// ignored, even when the download fails.
		if (template_url != null && template_url.length() > 0)
		{
			// ダウンロードしてテンプレートを取得する
			URL url;
			try
			{
				url = new URL(template_url);
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				try
				{
					// The whole template is buffered in memory before parsing.
					UrlDownloader.downloadFile(url, out, mContext);
					attachedTemplate = out.toByteArray();
				} finally
				{
					out.close();
				}
			} catch (Exception e)
			{
				if (template_url.startsWith("file://"))
				{
					String localPath = template_url.substring("file://".length());
					message = "URLで指定されたローカルのITFファイル(" + localPath + ")が読み込めませんでした。";
				} else
				{
					message = "URLで指定されたITFファイル(" + template_url + ")のダウンロードに失敗しました。";
				}
			}
		} else
		{
			File attachedItfFile = null;
			if (inAttachedMap != null && inAttachedMap.containsKey("__template_attach"))
			{
				attachedItfFile = inAttachedMap.get("__template_attach");
				// A zero-length upload is handled the same as no upload.
				if (attachedItfFile != null && attachedItfFile.length() <= 0)
				{
					// ファイルサイズ0の場合はアップロードされていないものとみなす
					attachedItfFile = null;
				}
			}
			if (attachedItfFile == null)
			{
				attachedTemplate = null;
			} else
			{
				// The buffer is sized from the file length. If reading fails, the error is logged
				// and the template dropped, so the client gets the not-specified message.
				attachedTemplate = new byte[(int) attachedItfFile.length()];
				try
				{
					FileInputStream in = new FileInputStream(attachedItfFile);
					try
					{
						in.read(attachedTemplate);
					} finally
					{
						in.close();
					}
				} catch (IOException e)
				{
					AppLog.e("Attached ITF data can not be read from the temporary file. (" + attachedItfFile.getPath() + ")", e);
					attachedTemplate = null;
				}
			}
			// This message is only set on the attachment path; a failed URL download keeps its own
			// message.
			if (attachedTemplate == null)
			{
				message = "ITFファイルが指定されていません。";
			}
		}

		// ITFファイルの取得ができた場合だけ、ラベル印刷を実行する
		if (attachedTemplate != null)
		{
			// ラベル印刷処理実行
			try
			{
				// 状態チェックを行うか否か(none=チェックしない,before=印刷コマンド送信前に行う,after=印刷コマンド送信後に行う,both=印刷コマンド送信前後に行う)
				// (パラメータの大文字と小文字を区別せずに比較する)
				String state__check = inParamMap.get("__state_check");
				// A missing __state_check means no checks; any value other than both, before or
				// after also leaves both check types at NONE.
				if (state__check == null)
				{
					// 状態チェックを行うか否か(none=チェックしない,before=印刷コマンド送信前に行う,after=印刷コマンド送信後に行う,both=印刷コマンド送信前後に行う)
					state__check = "none";
				}

				CommandWriter.StatusCheckType state__check_before_print = CommandWriter.StatusCheckType.NONE;
				CommandWriter.StatusCheckType state__check_after_print = CommandWriter.StatusCheckType.NONE;
				// The check type follows the connection: MULTI_ITEM_SENDING when it reports
				// multi-item sending, otherwise SINGLE_ITEM_SENDING. Only "both" enables the
				// checks on both sides.
				if (state__check.equalsIgnoreCase("both") || state__check.equalsIgnoreCase("before"))
				{
					// 印刷コマンド送信前にステータスチェックが必要
					if (mPrinterConnection.isMultiItemSending())
					{
						state__check_before_print = CommandWriter.StatusCheckType.MULTI_ITEM_SENDING;
					} else
					{
						state__check_before_print = CommandWriter.StatusCheckType.SINGLE_ITEM_SENDING;
					}
				}
				if (state__check.equalsIgnoreCase("both") || state__check.equalsIgnoreCase("after"))
				{
					// 印刷コマンド送信後にステータスチェックが必要
					if (mPrinterConnection.isMultiItemSending())
					{
						state__check_after_print = CommandWriter.StatusCheckType.MULTI_ITEM_SENDING;
					} else
					{
						state__check_after_print = CommandWriter.StatusCheckType.SINGLE_ITEM_SENDING;
					}
				}

				// 印刷用のコマンド群を送信
				Charset encoding = Charset.forName("MS932");
				// Template bytes are decoded as MS932 and merged with the request parameters; an
				// IOException or ParameterException raised here lands in the outer catches.
				byte[] printCommand = ItfPrintHandler.parseItf(attachedTemplate, encoding, mContext, inParamMap);
				
				// The writer takes a list of items; this handler always sends exactly one, the
				// whole parsed command.
				ArrayList<byte[]> itemData = new ArrayList<byte[]>();
				itemData.add(printCommand);

				CommandWriter writer = new CommandWriter(mPrinterConnection, mSpooler, 1);
				try
				{ // スプーラースレッド→PrintJobAlreadyDeletedException
					// A false return leaves status NG and takes the message from the writer's last
					// printer status while errorCode stays 0. The PrinterStatusException path also
					// records the status code.
					if (writer.writePrintCommand("", itemData, null, state__check_before_print, false, state__check_after_print))
					{
						status = "OK";
						message = "SUCCESSFUL";
					} else
					{
						PrinterStatus errorStatus = writer.getLastPrinterStatus();
						message = PrinterStatusHandler.getStatusMessage(mContext, errorStatus);
					}
				} catch (PrinterConnectionException e)
				{
					// 通信中の問題が発生
					message = e.getMessage();
				} catch (PrinterStatusException e)
				{
					// 通信は問題はないが、印刷できないステータスが発生した場合
					PrinterStatus printerStatus = e.getPrinterStatus();
					errorCode = printerStatus.getStatusCode();
					message = PrinterStatusHandler.getStatusMessage(mContext, printerStatus);
				} catch (PrintJobAlreadyDeletedException e)
				{
					// スプーラースレッド
					message = mContext.getString(R.string.print_job_is_deleted);
				}

			} catch (IOException e)
			{
				// Both outer catches reset errorCode to 0; a parse IOException gets a fixed
				// prefix, while a ParameterException message is built through Response.
				errorCode = 0;
				message = "FAILED " + "ITF-File Persing." + e.getMessage();
			} catch (ParameterException e)
			{
				errorCode = 0;
				message = Response.getExceptionMessage(mContext, e);
			}
		}

		// The output is chosen as in StatusHandler: the first matching branch wins, empty strings
		// count as absent, and XML is the fallback.
		String success_redirect_url = inParamMap.get("__success_redirect_url");
		String success_html = inParamMap.get("__success_html");
		String failed_redirect_url = inParamMap.get("__failed_redirect_url");
		String failed_html = inParamMap.get("__failed_html");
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

}
