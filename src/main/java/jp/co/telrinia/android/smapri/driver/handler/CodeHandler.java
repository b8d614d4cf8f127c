/*
 * Sends raw printer command bytes taken from the __direct_code request parameter to the printer
 * and reports the outcome. The code is Base64-decoded when __direct_type is "base64"; otherwise
 * perseDirectCode turns marker characters into control bytes. An enclosing STX/ETX pair is
 * stripped, and the single byte array goes to a CommandWriter built on the shared
 * PrinterConnection and Spooler. Decode, connection, status and deleted-job failures each become
 * an NG message. The reply is then a redirect, an HTML page or XML, chosen from optional request
 * parameters.
 */
package jp.co.telrinia.android.smapri.driver.handler;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Map;

import jp.co.telrinia.android.printer.PrinterStatus;
import jp.co.telrinia.android.smapri.driver.PrinterException;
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

import org.apache.commons.net.util.Base64;

/**
 *  ダイレクトコード実行要求のURLを処理するアクションハンドラを定義します
 */
public class CodeHandler implements HttpServer.ActionHandler {
	private Context mContext;
	private PrinterConnection mPrinterConnection;
	private Spooler mSpooler;

	/**
	 * コンストラクタ
	 */
	public CodeHandler(Context context, PrinterConnection printerConnection, Spooler spooler) {
		super();
		mContext = context;
		mPrinterConnection = printerConnection;
		mSpooler = spooler;
	}

	/* (非 Javadoc)
	 * @see jp.co.telrinia.android.smapri.driver.utils.HttpServer.ActionHandler#handleAction(java.lang.String, java.util.Map, java.util.Map, jp.co.telrinia.android.smapri.driver.utils.HttpResponse)
	 */
	@Override
	public void handleAction(String uri,
			Map<String, String> parameters,
			Map<String, File> attachedFiles,
			HttpResponse response) throws HttpResponseException, IOException {
		// Starts as NG and becomes OK only when the write succeeds, so every failure path keeps
		// NG.
		String xmlStatus = "NG";
		String xmlMessage;
		try {
			String direct_code = parameters.get("__direct_code");
			String direct_type = parameters.get("__direct_type");
			boolean b_direct_binary = false;
			if (direct_type != null) {
				// The comparison ignores case; any other value, or no __direct_type, selects the
				// text form.
				if (direct_type.equalsIgnoreCase("base64")) {
					b_direct_binary = true;
				}
			}
			// HTTPリクエストパラメータからコマンドバイナリのコードを取得する
			byte[] barray;
			if (b_direct_binary) {

				barray = Base64.decodeBase64(direct_code);

			} else {
				barray = perseDirectCode(direct_code);
			}

			// An empty result is reported by form. Base64 input leads to the binary-restore
			// message and text input to the text-restore message. Example: text mode with no
			// __direct_code gives "" to perseDirectCode, which returns null, so a PrinterException
			// is thrown.
			if ((barray == null) || (barray.length == 0)) {
				if (b_direct_binary) {
					throw new IllegalArgumentException("empty direct-code");
				}
				throw new PrinterException("FAILED direct-code Persing.");
			}

			// 先頭のSTXと末尾のETXを取り除く
			if ((barray[0] == (byte)0x02) && (barray[barray.length-1] == (byte)0x03)) {
				byte[] fittedArray = new byte[barray.length - 2];
				System.arraycopy(barray, 1, fittedArray, 0, fittedArray.length);
				barray = fittedArray;
			}

			// コマンドバイナリリストを生成しコマンドでライターを構成する
			ArrayList<byte[]> code_list = new ArrayList<byte[]>();
			code_list.add(barray);
			CommandWriter writer = new CommandWriter(mPrinterConnection, mSpooler, 1);

			// プリンタ接続->印刷コマンド送信->プリンタ正常終了待機
			try {
				// No status check is done before or after the send. A false return means the
				// printer reported an abnormal status, which is read back for the message.
				if (writer.writePrintCommand(
						"",
						code_list,
						null,
						CommandWriter.StatusCheckType.NONE,
						false,
						CommandWriter.StatusCheckType.NONE) == true) {
					// 正常
					xmlStatus = "OK";
					xmlMessage = "SUCCESSFUL";
				} else {
					// プリンタから異常ステータス
					PrinterStatus status = writer.getLastPrinterStatus();
					xmlMessage = PrinterStatusHandler.getStatusMessage(mContext, status);
				}
			} catch (PrinterConnectionException e) {
				// 接続失敗
				xmlMessage = e.getMessage();
			} catch (PrinterStatusException e) {
				// プリタステータス異常
				PrinterStatus status = e.getPrinterStatus();
				xmlMessage = PrinterStatusHandler.getStatusMessage(mContext, status);
			} catch (PrintJobAlreadyDeletedException e) {
				// ジョブが削除された
				xmlMessage = mContext.getString(R.string.print_job_is_deleted);
			}
		} catch (IOException e) {
			// バイナリ指定データの復元に失敗
			xmlMessage = "バイナリ指定のデータ復元に失敗しました。";
		} catch (IllegalArgumentException e) {
			// バイナリ指定データの復元に失敗
			xmlMessage = "バイナリ指定のデータ復元に失敗しました。";
		} catch (PrinterException e) {
			// テキスト指定データの復元に失敗
			xmlMessage = "テキスト指定のデータ復元に失敗しました。";
		}

		// Reply selection: on OK a success redirect beats success HTML; on NG a failure redirect
		// beats failure HTML. Empty strings count as absent, and otherwise XML is returned. Every
		// reply is tagged CODEPRINT.
		String success_redirect_url = parameters.get("__success_redirect_url");
		String success_html = parameters.get("__success_html");
		String failed_redirect_url = parameters.get("__failed_redirect_url");
		String failed_html = parameters.get("__failed_html");

		if (
				(xmlStatus.equalsIgnoreCase("OK") == true)
				&& (success_redirect_url != null)
				&& (0 < success_redirect_url.length())) {
			ActionHandlerUtils.redirectResponse(
					xmlStatus, "CODEPRINT", 0, xmlMessage,
					success_redirect_url, response);
		} else if (
				(xmlStatus.equalsIgnoreCase("OK") == true)
				&& (success_html != null )
				&& (0 < success_html.length())) {
			ActionHandlerUtils.replaceHtmlResponse(
					xmlStatus, "CODEPRINT", 0, xmlMessage,
					success_html, response);
		} else if (
				(xmlStatus.equalsIgnoreCase("OK") == false)
				&& (failed_redirect_url != null)
				&& (0 < failed_redirect_url.length())) {
			ActionHandlerUtils.redirectResponse(
					xmlStatus, "CODEPRINT", 0, xmlMessage,
					failed_redirect_url, response);
		} else if (
				(xmlStatus.equalsIgnoreCase("OK") == false)
				&& (failed_html != null)
				&& (0 < failed_html.length())) {
			ActionHandlerUtils.replaceHtmlResponse(
					xmlStatus, "CODEPRINT", 0, xmlMessage,
					failed_html, response);
		} else {
			// 処理結果で応答を生成
			ActionHandlerUtils.xmlResponse(
					xmlStatus, "CODEPRINT", 0, xmlMessage,
					response);
		}
	}

	/**
	 * 文字列のダイレクトコード表示をバイナリコードに変換します
	 */
	public static byte[] perseDirectCode(String strData) throws PrinterException {
		byte[] retBytes = null;

		// A null input is treated as empty, so the method returns null rather than throwing for
		// it.
		String lineStr = (strData != null) ? strData : "";
		try {
			ByteArrayOutputStream bout = new ByteArrayOutputStream();

			byte[] bytes = null;
			// Example: "{A}^" becomes bytes 02 41 03 1B. Other characters are encoded in MS932, so
			// one character may become two bytes.
			bytes = lineStr.replace("{", String.valueOf((char) 0x02))
				.replace("}", String.valueOf((char) 0x03))
				.replace("^", String.valueOf((char) 0x1b))
				.getBytes("MS932");

			bout.write(bytes);

			bout.flush();
			bout.close();

			// Empty input yields null rather than an empty array; the caller checks for both.
			if (0<bout.size()) retBytes = bout.toByteArray();

		} catch (UnsupportedEncodingException e) {
			// Encoding and stream failures are both reported as a PrinterException carrying the
			// cause.
			throw new PrinterException("FAILED direct-code Persing.",e);
		} catch (IOException e) {
			throw new PrinterException("FAILED direct-code Persing.",e);
		}

		return retBytes;
	}
}
