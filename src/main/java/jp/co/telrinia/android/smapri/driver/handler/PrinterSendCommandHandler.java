/*
 * Handles an HTTP request that sends printer commands, taken from the __command parameter (escaped
 * text or Base64) or downloaded from __command_url, never both. analyzeCommand splits the bytes
 * into one command per record of a Multi LABELIST client file, or one command for any other input,
 * stripping a surrounding STX/ETX pair. CommandWriter then writes them straight to the printer in
 * direct mode or through the spooler otherwise, with before/after status checks chosen by
 * FormatPrintHandler. Send failures, bad parameters and a running firmware download become an NG
 * result with a message, and the response carries the protocol type of the connected or else the
 * configured printer plus the last status code.
 */
package jp.co.telrinia.android.smapri.driver.handler;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import jp.co.telrinia.android.printer.Printer;
import jp.co.telrinia.android.printer.PrinterProtocolType;
import jp.co.telrinia.android.printer.PrinterStatus;
import jp.co.telrinia.android.smapri.driver.AppLog;
import jp.co.telrinia.android.smapri.driver.PrinterFactory;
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

/**
 * プリンターへデータを送信するHttpServer処理インターフェイス実装
 * 使用するパラメータ__command and __command_urlは排他的
 */
public class PrinterSendCommandHandler implements HttpServer.ActionHandler {

	/** ETX */
	protected static final byte ETX = 0x03;

	/** STX */
	protected static final byte STX = 0x02;

	/** Multi LABELIST Clientファイルタイトル */
	private static final String MULTI_LABELIST_WEB_ENGINE_REST_SERVICE_FILE_TITLE = "Multi LABELIST Client Tool File";

	/** デフォルトのエスケープキャラクタ */
	private static final String DEFAULT_ESCAPE_CHARACTER = "^";

	/** バイナリ文字列(テキストを使用) */
	private static final String ENCODING_TYPE_TEXT = "text";

	/** バイナリ文字列(Base64エンコード形式) */
	private static final String ENCODING_TYPE_BASE64 = "base64";

	/** CGIパラメータ：__command */
	private static final String PARAMETER_NAME_COMMAND = "__command";

	/** CGIパラメータ：__command_url */
	private static final String PARAMETER_NAME_COMMAND_URL = "__command_url";

	/** CGIパラメータ：__encoding */
	private static final String PARAMETER_NAME_ENCODING = "__encoding";

	/** CGIパラメータ：__escape_character */
	private static final String PARAMETER_NAME_ESCAPE_CHARACTER = "__escape_character";

	/** CGIパラメータ：__mode */
	private static final String PARAMETER_NAME_MODE = "__mode";

	/** CGIパラメータ：__tc_character */
	private static final String PARAMETER_NAME_TC_CHARACTER = "__tc_character";

	/** プリンタへデータを送信するモード(通常) */
	private static final String MODE_TYPE_NORMAL = "normal";

	/** プリンタへデータを送信するモード(即時) */
	private static final String MODE_TYPE_DIRECT = "direct";

	/**
	 * コンストラクタ
	 * @param context
	 * @param printerConnection
	 * @param spooler
	 */
	public PrinterSendCommandHandler(Context context, PrinterConnection printerConnection, Spooler spooler) {
		mContext = context;
		mPrinterConnection = printerConnection;
		mSpooler = spooler;
	}

	/**
	 * プリンターへデータを送信する
	 */
	@Override
	public void handleAction(String protocol, Map<String, String> parameters,
	        Map<String, File> files, HttpResponse response) throws HttpResponseException,
	        IOException {
		// Defaults used when an exception skips the normal path; statusCode 0 is also what is
		// reported when no printer status was read.
		Response.ResultTypes result = null;
		Printer printer = null;
		String message = null;
		int statusCode = 0;
		try {
			// ファームウェアダウンロード中の場合は例外
			Thread downloadingThread = PrinterDownloadFirmwareHandler.getDownloadingThread();
			// Checked before any parameter parsing, so a live download thread makes the request
			// answer IN PROGRESS without touching the printer or spooler.
			if (downloadingThread != null && downloadingThread.isAlive()) {
				throw new FirmwareDownloadInProgressException();
			}

			// プリンタコマンド取得.
			List<byte[]> printerCommand = getPrinterCommand(mContext, parameters);
			// getPrinterCommand above and isTcCharacter below throw ParameterException, which the
			// outer catch turns into an NG response before any CommandWriter is created.
			CommandWriter.StatusCheckType statusCheckTypeBeforePrinting = FormatPrintHandler.getCheckStatusBeforePrint(mContext,
			        parameters, mPrinterConnection);
			CommandWriter.StatusCheckType statusCheckTypeAfterPrinting = FormatPrintHandler.getCheckStatusAfterPrint(mContext,
			        parameters, mPrinterConnection);
			boolean isDirectMode = isDirectMode(parameters);
			// Null means __tc_character was not given; true or false means it was given and
			// already checked against the printer's CRC setting.
			Boolean tcCharacterFlag = isTcCharacter(mContext, parameters, mPrinterConnection);

			CommandWriter commandWriter = new CommandWriter(mPrinterConnection, mSpooler, 1);

			// 印刷コマンドを設定した印刷ジョブをプリンタへ送信する.
			try {
				boolean sendResult = false;
				// Direct mode writes to the printer immediately; otherwise the commands go through
				// the spooler as a job named by FormatPrintHandler.
				if (isDirectMode) {

					// プリンタに即時印刷する.
					sendResult = commandWriter.writePrintCommandToPrinter(printerCommand, tcCharacterFlag,
					        statusCheckTypeBeforePrinting, false, statusCheckTypeAfterPrinting);

				} else {

					// スプーラ経由で印刷する.
					String spoolingJobName = FormatPrintHandler.getSpoolerJobName(parameters);
					sendResult = commandWriter.writePrintCommand(spoolingJobName, printerCommand, tcCharacterFlag,
					        statusCheckTypeBeforePrinting, false, statusCheckTypeAfterPrinting);
				}
				// A false send result carries no exception, so the message is derived from the
				// last printer status CommandWriter recorded.
				if (sendResult) {
					result = Response.ResultTypes.OK;
					message = "SUCCESSFUL";
				} else {
					result = Response.ResultTypes.NG;
					PrinterStatus lastPrinterStatus = commandWriter.getLastPrinterStatus();
					message = PrinterStatusHandler.getStatusMessage(mContext, lastPrinterStatus);
				}
			} catch (PrinterConnectionException e) {
				result = Response.ResultTypes.NG;
				message = e.getMessage();
			} catch (PrinterStatusException e) {
				result = Response.ResultTypes.NG;
				PrinterStatus printerStatus = e.getPrinterStatus();
				message = PrinterStatusHandler.getStatusMessage(mContext, printerStatus);
			} catch (PrintJobAlreadyDeletedException e) {
				result = Response.ResultTypes.NG;
				message = mContext.getString(R.string.print_job_is_deleted);
			}
			// プリンタ情報.
			printer = commandWriter.getConnectedPrinter();
			PrinterStatus lastPrinterStatus = commandWriter.getLastPrinterStatus();
			if (lastPrinterStatus == null) {
				statusCode = 0;
			} else {
				statusCode = lastPrinterStatus.getStatusCode();
			}
		} catch (ParameterException e) {
			result = Response.ResultTypes.NG;
			message = Response.getExceptionMessage(mContext, e);
			printer = null;
			statusCode = 0;
		} catch (FirmwareDownloadInProgressException e) {
			result = Response.ResultTypes.NG;
			message = "IN PROGRESS";
			printer = null;
			statusCode = 0;
		}

		// Set default printer.
		if (printer == null) {
			printer = mPrinterConnection.getConnectedPrinter();
		}
		PrinterProtocolType type;
		if (printer == null) {
			PrinterFactory printerFactory = new PrinterFactory(mContext);
			type = printerFactory.getProtocol();
		} else {
			type = printer.getProtocol();
		}

		// Same output wrapping as the send path: declared exception types pass through, anything
		// else is logged and wrapped in HttpResponseException.
		try {
			Response httpResponse = new Response(mContext, parameters, response);
			httpResponse.output(result, protocol, message, type, statusCode);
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

	/**
	 * プリンタコマンド取得
	 * @param context
	 * @param parameters
	 * @return プリンタコマンド
	 * @throws ParameterException
	 */
	private static List<byte[]> getPrinterCommand(Context context, Map<String, String> parameters)
	        throws ParameterException {
		// Missing parameters count as empty strings, so an empty __command behaves like an absent
		// one; exactly one of the two must be non-empty.
		List<byte[]> printerCommandList = null;

		// Stored the paramter to the variable.
		String command = parameters.get(PARAMETER_NAME_COMMAND);
		if (command == null) {
			command = "";
		}
		String commandUrl = parameters.get(PARAMETER_NAME_COMMAND_URL);
		if (commandUrl == null) {
			commandUrl = "";
		}

		// __commandもしくは__command_urlをダイレクトに指定されているか判断.

		// 両方指定されている場合.
		if (command.length() > 0 && commandUrl.length() > 0) {
			throw new ParameterExclusiveException(PARAMETER_NAME_COMMAND, PARAMETER_NAME_COMMAND_URL);
		}

		// __commandが指定されている場合.
		if (command.length() > 0) {

			// __encodingを取得.
			String encoding = parameters.get(PARAMETER_NAME_ENCODING);
			// Missing or empty __encoding defaults to text, and the comparison ignores case, so
			// BASE64 and Text are accepted.
			if (encoding == null) {
				encoding = "";
			}
			if (encoding.length() <= 0) {
				encoding = ENCODING_TYPE_TEXT;
			}

			// __commandをバイト列に変換する.
			byte[] printerCommand = null;

			// "text"形式の場合.
			if (encoding.equalsIgnoreCase(ENCODING_TYPE_TEXT)) {
				String escapeCharacter = parameters.get(PARAMETER_NAME_ESCAPE_CHARACTER);
				// The default escape applies only when the parameter is absent; an empty value
				// turns replacement off. With the default, every ^ in ^XA becomes ESC, giving ESC
				// followed by XA.
				if (escapeCharacter == null) {
					escapeCharacter = DEFAULT_ESCAPE_CHARACTER;
				}
				String temp = command;
				if (escapeCharacter.length() > 0) {
					temp = temp.replace(escapeCharacter, "\u001B");
				}
				try {
					// The escaped text is sent as Shift_JIS bytes; a runtime lacking that charset
					// turns into a parameter error on __command.
					printerCommand = temp.getBytes("Shift_JIS");
				} catch (UnsupportedEncodingException e1) {
					throw new ParameterException(PARAMETER_NAME_COMMAND, e1);
				}
				// Base64形式の場合.
			} else if (encoding.equalsIgnoreCase(ENCODING_TYPE_BASE64)) {
				try {
					// An IllegalArgumentException from decoding is reported as an invalid Base64
					// parameter on __command.
					printerCommand = PrinterSendRawDataHandler.toByteArrayFromBase64String(command);
				} catch (IllegalArgumentException e) {
					AppLog.e("Command can not be decoded with base64.", e);
					String exceptionMessage = context.getString(R.string.invalid_base64_parameter);
					throw new ParameterException(PARAMETER_NAME_COMMAND, exceptionMessage, e);
				}
			} else {
				// Any other __encoding value is rejected with a message naming the two allowed
				// values.
				String messageFormat = context.getString(R.string.invalid_enum_parameter_2);
				String exceptionMessage = String.format(messageFormat,
				        ENCODING_TYPE_TEXT, ENCODING_TYPE_BASE64);
				throw new ParameterException(PARAMETER_NAME_ENCODING, exceptionMessage);
			}

			// コマンド文字列をコマンドリストに変更する.
			try {
				// Any Throwable during analysis, such as a non-numeric length field or a length
				// running past the end of the data, becomes a ParameterException on __command.
				printerCommandList = analyzeCommand(printerCommand);
			} catch (Throwable t) {
				AppLog.e("Command analyze error. (" + command + ")", t);
				String exceptionMessage = context.getString(R.string.failed_to_analyze_command);
				throw new ParameterException(PARAMETER_NAME_COMMAND, exceptionMessage, t);
			}

			// __command_urlが指定されている場合.
		} else if (commandUrl.length() > 0) {

			byte[] printerCommand = null;
			try {
				// MalformedURLException is caught before IOException because it is a subclass;
				// swapping the catches would report it as a download failure.
				URL url = new URL(commandUrl);
				printerCommand = UrlDownloader.downloadFile(url, context);
			} catch (MalformedURLException e) {
				AppLog.e("Command specified url can not be downloaded. (" + commandUrl + ")", e);
				String exceptionMessage = context.getString(R.string.malformed_url);
				throw new ParameterException(PARAMETER_NAME_COMMAND_URL, exceptionMessage, e);
			} catch (IOException e) {
				AppLog.e("Command specified url can not be downloaded. (" + commandUrl + ")", e);
				String messageFormat = context.getString(R.string.failed_to_download);
				String exceptionMessage = String.format(messageFormat, commandUrl);
				throw new ParameterException(PARAMETER_NAME_COMMAND_URL, exceptionMessage, e);
			}

			// コマンド文字列をコマンドリストに変更する.
			try {
				// Downloaded bytes go through the same analysis as __command, with errors reported
				// against __command_url and naming the URL.
				printerCommandList = analyzeCommand(printerCommand);
			} catch (Throwable t) {
				AppLog.e("Command analyze error. (" + commandUrl + ")", t);
				String messageFormat = context.getString(R.string.failed_to_analyze_downloaded_command);
				String exceptionMessage = String.format(messageFormat, commandUrl);
				throw new ParameterException(PARAMETER_NAME_COMMAND_URL, exceptionMessage, t);
			}

			// どちらも指定されていない場合.
		} else {

			// どちらも指定されていない場合は例外.
			throw new ParameterNotSpecifiedOrException(PARAMETER_NAME_COMMAND, PARAMETER_NAME_COMMAND_URL);
		}

		return printerCommandList;
	}

	/**
	 * 即時モード判定
	 * @param parameters
	 * @return 即時モードフラグ
	 */
	public static boolean isDirectMode(Map<String, String> parameters) {

		// __modeを取得.
		String mode = parameters.get(PARAMETER_NAME_MODE);
		// A missing or unrecognised __mode means normal (spooled); only direct, in any case,
		// selects direct mode.
		if (mode == null) {
			mode = MODE_TYPE_NORMAL;
		}
		boolean isDirectMode;
		if (mode.equalsIgnoreCase(MODE_TYPE_NORMAL)) {// mode=normal
			isDirectMode = false;
		} else if (mode.equalsIgnoreCase(MODE_TYPE_DIRECT)) {// mode=direct
			isDirectMode = true;
		} else {
			isDirectMode = false;
		}
		return isDirectMode;
	}

	/**
	 * CRC有り設定のプリンタかどうかの判別
	 * @param context
	 * @param parameters
	 * @param printerConnection
	 * @return tc_character指定有り
	 */
	public static Boolean isTcCharacter(Context context, Map<String, String> parameters, PrinterConnection printerConnection)
	        throws ParameterException {

		// __tc_characterを取得.
		Boolean tcCharacter = null;
		// Boolean.parseBoolean does not throw: it yields true only for true ignoring case, so yes
		// or 1 count as false.
		String tcCharacterString = parameters.get(PARAMETER_NAME_TC_CHARACTER);
		if (tcCharacterString != null) {

			// __tc_character=trueとか__tc_character=falseという形式を想定.
			try {
				tcCharacter = Boolean.parseBoolean(tcCharacterString);
			} catch (Exception e) {
				// 解析出来なかった場合は「設定なし」とする.
				tcCharacter = null;
			}
		}

		// __tc_characterが解析出来た場合はプリンターデータを確認。
		if (tcCharacter != null) {

			// CRC有り設定のプリンタかどうかの判別
			// カレントのプリンタを取得する.
			Printer connectedPrinter = printerConnection.getConnectedPrinter();
			boolean isCrcEnabled;

			// With no connected printer the CRC setting is taken from the stored configuration
			// through PrinterFactory.
			if (connectedPrinter == null) {
				// 未接続の場合、設定からCRC有無を取得する.
				PrinterFactory printerFactory = new PrinterFactory(context);
				isCrcEnabled = printerFactory.isCrcEnabled();
			} else {
				isCrcEnabled = connectedPrinter.isCrcEnabled();
			}

			// CRC有りでtc_character指定無しの場合は指定漏れのエラー.
			if (isCrcEnabled && !tcCharacter) {
				// An explicit false on a CRC-enabled printer is an error; an absent parameter
				// skips this check entirely.
				String exceptionMessage = context.getString(R.string.tc_character_must_be_added);
				throw new ParameterException(PARAMETER_NAME_TC_CHARACTER, exceptionMessage);
			}
		}

		// Three outcomes: null when the parameter is absent, true, or false on a printer without
		// CRC.
		return tcCharacter;
	}

	/**
	 * コマンド解析処理
	 * コマンド文字列内に複数コマンドが含まれている場合に、コマンド毎にリストに格納する.
	 * @param printerCommand
	 * @return プリンタコマンド
	 * @throws UnsupportedEncodingException
	 * @throws NumberFormatException
	 */
	public static List<byte[]> analyzeCommand(byte[] printerCommand) throws UnsupportedEncodingException, NumberFormatException {
		// Decodes the first min(length, 31) bytes as Shift-JIS and compares them with the file
		// title; input shorter than the title can never match.
		List<byte[]> secondDimensionList = new ArrayList<byte [ ]>();

		// Determine is the Multi LABELIST file.
		int max = Math.min(printerCommand.length, MULTI_LABELIST_WEB_ENGINE_REST_SERVICE_FILE_TITLE.length());
		String title = new String(printerCommand, 0, max, "Shift-JIS");
		boolean isMultiLabelistClientToolFile = title
		        .equals(MULTI_LABELIST_WEB_ENGINE_REST_SERVICE_FILE_TITLE);

		// Verify multi labelist.
		if (isMultiLabelistClientToolFile) {
			// File layout handled below: a tab-separated header line whose fifth field is a byte
			// count to skip, one line after that block, then records of a header line whose fourth
			// field is the body length, the body bytes, and a line terminator.
			int commandIndex = 0;
			// File header.
			byte[] bytes = getLine(printerCommand, commandIndex, "Shift-JIS");
			commandIndex += bytes.length;
			String line = new String(bytes, "Shift-JIS");
			// Trailing CR and LF are removed repeatedly, so CRLF or several terminators all go
			// before splitting on tabs.
			while (line.endsWith("\r") || line.endsWith("\n")) {
				line = line.substring(0, line.length() - 1);
			}
			String[] arrayValue = line.split("\t");
			// Skip white label command.
			if (4 < arrayValue.length) {
				commandIndex += Integer.parseInt(arrayValue[4]);
			}

			// Return code after white label command.
			bytes = getLine(printerCommand, commandIndex, "Shift-JIS");
			commandIndex += bytes.length;

			// Print command.
			while (commandIndex < printerCommand.length) {
				bytes = getLine(printerCommand, commandIndex, "Shift-JIS");
				commandIndex += bytes.length;
				line = new String(bytes, "Shift-JIS");
				while (line.endsWith("\r") || line.endsWith("\n")) {
					line = line.substring(0, line.length() - 1);
				}
				// Blank lines between records are skipped; getLine always consumes at least one
				// byte here because commandIndex is below the length.
				if (line.length() <= 0) {
					continue;
				}

				// Record header.
				arrayValue = line.split("\t");
				// A header with four or fewer fields yields no command; the loop just moves on to
				// the next line.
				if (3 < arrayValue.length) {
					int length = Integer.parseInt(arrayValue[3]);
					byte[] body = new byte[length];
					// The body is copied by byte count, not by line, so it may contain CR or LF; a
					// count beyond the remaining bytes throws IndexOutOfBoundsException, which
					// callers report as an analysis error.
					System.arraycopy(printerCommand, commandIndex, body, 0, length);
					body = removeStxEtx(body);
					secondDimensionList.add(body);
					commandIndex += length;
				}

				// Return code.
				if (commandIndex < printerCommand.length) {
					bytes = getLine(printerCommand, commandIndex, "Shift-JIS");
					commandIndex += bytes.length;
				}
			}
			// シングルLABELISTコマンドの場合.
		} else {
			// printerCommandはそのまま返す(但しSTX/ETXを削除).
			secondDimensionList.add(removeStxEtx(printerCommand));
		}
		// Holds one entry per record of a Multi LABELIST file, or exactly one entry for any other
		// input.
		return secondDimensionList;
	}

	/**
	 * 一行取得
	 * @param printerCommand
	 * @param start
	 * @param charset
	 * @return 行取得
	 * @throws UnsupportedEncodingException
	 */
	public static byte[] getLine(byte[] printerCommand, int start, String charset)
	        throws UnsupportedEncodingException {
		// Terminators are compared as byte sequences in the given charset; for Shift-JIS each is
		// one byte.
		byte[] cr = "\r".getBytes(charset);
		byte[] lf = "\n".getBytes(charset);
		int crIndex = -1;
		int lfIndex = -1;

		// Search to cr/lf.
		for (int i = start; i < printerCommand.length && crIndex < 0 && lfIndex < 0; i++) {
			boolean isCr = true;
			for (int j = 0; j < cr.length; j++) {
				if (i + j < printerCommand.length) {
					if (cr[j] != printerCommand[i + j]) {
						isCr = false;
						break;
					}
				} else {
					isCr = false;
				}
			}
			if (isCr) {
				crIndex = i;
			}
			boolean isLf = true;
			for (int j = 0; j < lf.length; j++) {
				if (i + j < printerCommand.length) {
					if (lf[j] != printerCommand[i + j]) {
						isLf = false;
						break;
					}
				} else {
					isLf = false;
				}
			}
			if (isLf) {
				lfIndex = i;
			}
		}

		// Detect crlf pattern.
		if (crIndex >= 0 && lfIndex < 0) {
			int index = crIndex + cr.length;
			boolean isLf = true;
			for (int j = 0; j < lf.length; j++) {
				if (index + j < printerCommand.length) {
					if (lf[j] != printerCommand[index + j]) {
						isLf = false;
						break;
					}
				} else {
					isLf = false;
				}
			}
			if (isLf) {
				lfIndex = index;
			}
		}

		// Detect from start to cr(lf).
		int maxLength = 0;
		if (crIndex >= 0) {
			maxLength = Math.max(maxLength, crIndex + cr.length - start);
		}
		if (lfIndex >= 0) {
			maxLength = Math.max(maxLength, lfIndex + lf.length - start);
		}
		// Also reached when start equals the array length, which yields an empty array.
		if (maxLength <= 0) {
			maxLength = printerCommand.length - start;
		}
		byte[] line = new byte[maxLength];
		if (maxLength > 0) {
			System.arraycopy(printerCommand, start, line, 0, maxLength);
		}
		return line;
	}

	/**
	 * byte[]先頭がSTXかつバイト配列の末尾がETXならば、STXとETXを取り除く 但し、２バイト未満の場合はそのまま返す
	 * @param bytes
	 * @return 先頭と末尾を取り除いたbyte列
	 */
	public static byte[] removeStxEtx(byte[] bytes) {
		// Null counts as length 0 and comes back as null; arrays not stripped are returned as the
		// same instance.
		int length = (bytes == null) ? 0 : bytes.length;
		byte[] strippedBytes;

		if (length < 2) {
			// printerCommandが２バイト未満の場合は、そのまま返す.
			strippedBytes = bytes;
		}
		// printerCommandの先頭が0x02(STX)、（途中が何であっても）末尾が0x03(ETX)の場合はSTX/ETXを取り除いて、返す.
		else if ((bytes[0] == STX) && (bytes[length - 1] == ETX))
		{
			// Only one outer pair is removed: 02 41 03 becomes 41, and 02 02 41 03 03 becomes 02
			// 41 03.
			strippedBytes = new byte[length - 2];
			System.arraycopy(bytes, 1, strippedBytes, 0, length - 2);
		}
		// それ以外の場合はそのまま返す.
		else
		{
			strippedBytes = bytes;
		}
		return strippedBytes;
	}

	/** コンテキスト */
	private Context mContext;

	/** プリンタコネクション */
	private PrinterConnection mPrinterConnection;

	/** スプーラ */
	private Spooler mSpooler;
}
