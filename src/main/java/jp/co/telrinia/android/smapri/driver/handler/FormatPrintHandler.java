/*
 * Handles a format print request from the embedded HTTP server and always answers with one
 * Response, success or failure. It refuses to start while a format print thread or a firmware
 * download thread is alive. Otherwise it loads the requested formats from the format index and
 * works on clones of them. It fills their input fields and print settings from the request
 * parameters and builds printer commands. A one-page job is written synchronously through
 * CommandWriter. A job of several pages is started on a background thread kept in a static field
 * that every instance shares, so later requests see it and are refused while it runs.
 */
package jp.co.telrinia.android.smapri.driver.handler;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import jp.co.telrinia.android.printer.Printer;
import jp.co.telrinia.android.printer.PrinterProtocolType;
import jp.co.telrinia.android.printer.PrinterStatus;
import jp.co.telrinia.android.smapri.driver.AppLog;
import jp.co.telrinia.android.smapri.driver.PrinterFactory;
import jp.co.telrinia.android.smapri.driver.R;
import jp.co.telrinia.android.smapri.driver.handler.Response.ResultTypes;
import jp.co.telrinia.android.smapri.driver.printer.CommandWriter;
import jp.co.telrinia.android.smapri.driver.printer.PrinterConnection;
import jp.co.telrinia.android.smapri.driver.printer.PrinterConnectionException;
import jp.co.telrinia.android.smapri.driver.printer.PrinterStatusException;
import jp.co.telrinia.android.smapri.driver.printer.RunnableFormatPrintForEachPage;
import jp.co.telrinia.android.smapri.driver.spooler.PrintJobAlreadyDeletedException;
import jp.co.telrinia.android.smapri.driver.spooler.Spooler;
import jp.co.telrinia.android.smapri.driver.utils.FileVersionException;
import jp.co.telrinia.android.smapri.driver.utils.HttpResponse;
import jp.co.telrinia.android.smapri.driver.utils.HttpResponseException;
import jp.co.telrinia.android.smapri.driver.utils.HttpServer;
import jp.co.telrinia.android.smapri.driver.utils.RegisteredFormat;
import jp.co.telrinia.android.smapri.driver.utils.TemporaryFile;
import jp.co.telrinia.android.smapri.driver.utils.UrlDownloader;
import jp.co.telrinia.smapri.DepthSettings;
import jp.co.telrinia.smapri.EjectionCutSettings;
import jp.co.telrinia.smapri.FieldEntry;
import jp.co.telrinia.smapri.FieldValueException;
import jp.co.telrinia.smapri.Format;
import jp.co.telrinia.smapri.FormatCommandBuilder;
import jp.co.telrinia.smapri.GraphicFieldEntry;
import jp.co.telrinia.smapri.Index;
import jp.co.telrinia.smapri.InputCheckException;
import jp.co.telrinia.smapri.InvalidXMLDocumentException;
import jp.co.telrinia.smapri.PositionCorrectionSettings;
import jp.co.telrinia.smapri.PrintItem;
import jp.co.telrinia.smapri.QuantityFieldEntry;
import jp.co.telrinia.smapri.SheetCutSettings;
import jp.co.telrinia.smapri.SpeedSettings;

import org.apache.commons.net.util.Base64;

public class FormatPrintHandler implements HttpServer.ActionHandler {

	/**
	 * File name prefix for the temporary files that hold a decoded or downloaded image and the
	 * re-encoded bitmap; every such file is deleted before the method that created it returns.
	 */
	private static final String BITMAP_TEMPORARY_FILE_PREFIX = "Bitmap_";
	/**
	 * Pattern for the parameter that hides a print item: the item name fills %1$s, so an item
	 * "Logo" is controlled by "Logo.visible". The only value accepted is "false".
	 */
	private static final String PARAMETER_NAME_ITEM_PRINTABLE = "%1$s.visible";

	/**
	 * Reserved request parameter names. getInputParameters excludes each of these five, so none of
	 * them can reach a format field.
	 */
	public static final String PARAMETER_NAME_CHECK_READY_STATUS = "__check_ready_status";
	public static final String PARAMETER_NAME_STATUS_CHECK_TIMING = "__status_check_timing";
	private static final String PARAMETER_NAME_SETTING_PRINT_OPERATION = "__setting_print_operation";
	private static final String PARAMETER_NAME_SETTING_PRINT_OFFSET = "__setting_print_offset";
	public static final String PARAMETER_NAME_SETTING_JOB_NAME = "__setting_job_name";

	/**
	 * Prefix placed in front of each field parameter when several formats are printed together; it
	 * is filled with Locale.US, so format 1 becomes "__format[1].".
	 */
	private static final String PARAMETER_NAME_FORMAT_MULTIPLE_FORMAT_PREFIX = "__format[%d].";

	/**
	 * Accepted values of the two status parameters, compared case-insensitively.
	 */
	private static final String CHECK_READY_STATUS_NONE = "none";
	private static final String CHECK_READY_STATUS_WAITING = "waiting";
	private static final String STATUS_CHECK_TIMING_BEFORE = "before";
	private static final String STATUS_CHECK_TIMING_AFTER = "after";
	private static final String STATUS_CHECK_TIMING_NONE = "none";
	private static final String STATUS_CHECK_TIMING_BOTH = "both";

	private static final String ITEM_PRINTABLE_FALSE = "false";

	/**
	 * Each slot of the comma-separated "cut,depth,speed" setting may be "S", which means the
	 * format's own setting is used. A trailing "E" in the cut slot asks for an ejection cut.
	 */
	private static final String SETTING_PRINT_OPERATION_CUT_FOLLOW_FORMAT = "S";
	private static final String SETTING_PRINT_OPERATION_DEPTH_FOLLOW_FORMAT = "S";
	private static final String SETTING_PRINT_OPERATION_SPEED_FOLLOW_FORMAT = "S";
	private static final String SETTING_PRINT_OPERATION_CUT_EJECTION_CUT = "E";

	/**
	 * Defaults are used only when neither status parameter is given; when only one is given, the
	 * other defaults to "none" instead.
	 */
	private static final String DEFAULT_VALUE_CHECK_READY_STATUS = CHECK_READY_STATUS_WAITING;
	private static final String DEFAULT_VALUE_STATUS_CHECK_TIMING = STATUS_CHECK_TIMING_BEFORE;

	/**
	 * Last multi-page print thread, shared by all instances and guarded by
	 * mPrintingThreadSyncObject. Callers test isAlive(), so a finished thread that stays stored no
	 * longer blocks new jobs.
	 */
	private static Thread mPrintingThread = null;
	private static final Object mPrintingThreadSyncObject = new Object();

	private Context mContext;
	private RegisteredFormat mRegisteredFormat;
	private PrinterConnection mPrinterConnection;
	private Spooler mSpooler;

	public FormatPrintHandler(Context context, RegisteredFormat registeredFormat, PrinterConnection printerConnection, Spooler spooler) {
		mContext = context;
		mRegisteredFormat = registeredFormat;
		mPrinterConnection = printerConnection;
		mSpooler = spooler;
	}

	/**
	 * Synchronized read of the shared print thread, so a thread set by another request is seen
	 * here.
	 */
	public static Thread getPrintingThread() {
		synchronized(mPrintingThreadSyncObject) {
			return mPrintingThread;
		}
	}

	private static void setPrintingThread(Thread thread) {
		synchronized(mPrintingThreadSyncObject) {
			mPrintingThread = thread;
		}
	}

	/**
	 * Runs the whole print request inside the labelled block below and leaves it either by break
	 * or by a caught exception. Every exit sets result and message. After the block, the printer
	 * protocol is worked out and the response is written.
	 */
	public void handleAction(String actionName, Map<String, String> paramMap, Map<String, File> attachedMap,
			HttpResponse httpResponse) throws HttpResponseException, IOException {

		// 結果出力のための情報。
		Printer printer = null;
		// Stays 0 unless the synchronous write path records a printer status below.
		int statusCode = 0;
		Index index = null;
		Response.ResultTypes result;
		String message;

		// Labelled block used as a forward jump: each "break loop" skips straight to building the
		// response.
		loop: {
			try {
				// Only one format print may run at a time; a multi-page job still printing on its
				// thread makes this request fail with "IN PROGRESS".
				Thread printingThread = getPrintingThread();
				if (printingThread != null && printingThread.isAlive()) {
					throw new FormatPrintInProgressException();
				}

				Thread firmwareDownloadingThread = PrinterDownloadFirmwareHandler.getDownloadingThread();
				if (firmwareDownloadingThread != null && firmwareDownloadingThread.isAlive()) {
					throw new FirmwareDownloadInProgressException();
				}

				// Without the plain "__format_id_number" key the request is treated as a
				// multi-format print, and field names must then carry the "__format[i]." prefix.
				int[] formatIdNumbers = FormatInputItemHandler.getFormatIdNumbers(mContext, paramMap);
				boolean isMultipleFormat = false;
				if (!paramMap.containsKey("__format_id_number")) {
					isMultipleFormat = true;
				}

				CommandWriter.StatusCheckType checkStatusBeforePrint;
				CommandWriter.StatusCheckType checkStatusAfterPrint;

				// Both status options are parsed before the index is loaded, so an invalid or
				// conflicting status parameter fails early with a ParameterException.
				checkStatusBeforePrint = getCheckStatusBeforePrint(mContext, paramMap, mPrinterConnection);
				checkStatusAfterPrint = getCheckStatusAfterPrint(mContext, paramMap, mPrinterConnection);

				// A null index means no format archive is registered; this is reported as NG
				// without touching the printer.
				index = FormatHandler.getIndex(mContext, paramMap, attachedMap, mRegisteredFormat, false);
				if (index == null) {
					result = ResultTypes.NG;
					message = mContext.getString(R.string.no_format_archive_registered);
					break loop;
				}

				try {
					// 成功ステータスで初期化
					result = ResultTypes.OK;
					message = "SUCCESSFUL";

					// 指定されたフォーマットデータを取得
					Format[] formats = new Format[formatIdNumbers.length];
					// Stops at the first ID with no matching format. The message then names that
					// ID, and the later formats are not looked up.
					for (int i = 0; i < formatIdNumbers.length && result == ResultTypes.OK; i++) {
						Format format = index.getFormatByIdNumber(formatIdNumbers[i]);

						if (format == null) {
							result = ResultTypes.NG;
							message = String.format(mContext.getString(R.string.no_format), formatIdNumbers[i]);
						} else {
							try {
								// Fields and settings are written onto a clone, so this request's
								// values do not land on the Format object held by the index. If
								// cloning is not supported, the instance from the index is used
								// unchanged.
								format = (Format)format.clone();
							}
							catch (CloneNotSupportedException ex) {
							}
							formats[i] = format;
						}
					}

					// 可変サイズと固定サイズの混在チェック
					boolean isVariableSizeFirst = false;
					// Every format must match the variable-size flag of the first one; for example
					// [variable, fixed] gives NG with the mixed-type message.
					for (int i = 0; i < formats.length && result == ResultTypes.OK; i++) {
						if (i == 0) {
							isVariableSizeFirst =
									formats[i].isVariableSize();
						}
						else {
							boolean isVarialbeSize = formats[i].isVariableSize();
							if (isVarialbeSize != isVariableSizeFirst) {
								result = ResultTypes.NG;
								message = mContext.getString(R.string.mixed_format_variable_type);
							}
						}
					}

					if (result == ResultTypes.NG) {
						formats = null;
					}

					// Any lookup or mixing error ends here, before parameters are applied or a
					// command is built.
					if (result != ResultTypes.OK) {
						break loop;
					}

					// Field values are applied before print settings; either step can throw, and
					// the catches below turn that into NG.
					Map<String, String> inputParameters = getInputParameters(paramMap);
					setInputParameters(formats, isMultipleFormat, inputParameters);
					setSettingsParameters(formats, mContext, paramMap);

					final FormatCommandBuilder commandBuilder = new FormatCommandBuilder(formats);
					// The page count decides below whether printing runs synchronously or on a
					// background thread.
					int commandPageCount = commandBuilder.getPrintCommandPageCount();
					final CommandWriter commandWriter = new CommandWriter(mPrinterConnection, mSpooler, commandPageCount);

					String jobName = getSpoolerJobName(paramMap);
					// A missing or empty "__setting_job_name" falls back to the name of the first
					// format.
					if (jobName.length() <= 0) {
						jobName = formats[0].getName();
					}
					// Multi-page path: checkCommand validates the command and prepare registers
					// the job before the thread starts. The response then returns OK with "IN
					// PROGRESS" while pages are still printing, and the status check types
					// computed above are not passed on here.
					if (commandPageCount > 1) {
						try {
							commandBuilder.checkCommand();
							commandWriter.prepare(jobName, null);

							final Calendar calendar = Calendar.getInstance();
							final String printJobName = jobName;
							final Map<String, String> paramMap2 = paramMap;
							Thread thread = new Thread(new RunnableFormatPrintForEachPage(commandBuilder, calendar, mContext, paramMap2, commandWriter, printJobName));
							// The thread is stored before start(), so the next request already
							// sees a live thread once it is running.
							setPrintingThread(thread);
							thread.start();

							message = "IN PROGRESS";
						}
						catch (PrintJobAlreadyDeletedException ex) {
							result = ResultTypes.NG;
							message = mContext.getString(R.string.print_job_is_deleted);
						}
						break loop;
					}

					// Single-page path: the whole command list is written in one call, with the
					// status checks chosen before and after printing.
					List<byte[]> commands = commandBuilder.getPrintCommand();
					try {
						// A false return means the printer status did not allow printing; the last
						// status read is turned into the message.
						if (commandWriter.writePrintCommand(jobName, commands, null, checkStatusBeforePrint, false, checkStatusAfterPrint)) {
							result = ResultTypes.OK;
							message = "SUCCESSFUL";
						}
						else {
							result = ResultTypes.NG;
							PrinterStatus printerStatus = commandWriter.getLastPrinterStatus();
							message = PrinterStatusHandler.getStatusMessage(mContext, printerStatus);
						}
					}
					catch (PrinterStatusException ex) {
						result = ResultTypes.NG;
						PrinterStatus printerStatus = ex.getPrinterStatus();
						message = PrinterStatusHandler.getStatusMessage(mContext, printerStatus);
					}
					catch (PrinterConnectionException ex) {
						result = ResultTypes.NG;
						message = ex.getMessage();
					}
					catch (PrintJobAlreadyDeletedException ex) {
						result = ResultTypes.NG;
						message = mContext.getString(R.string.print_job_is_deleted);
					}

					// Both the connected printer and the last status come from the writer, even
					// after a failed write; a null status leaves statusCode at 0.
					printer = commandWriter.getConnectedPrinter();
					PrinterStatus status = commandWriter.getLastPrinterStatus();
					statusCode = (status == null ? 0 : status.getStatusCode());
				}
				catch (InvalidXMLDocumentException ex) {
					result = ResultTypes.NG;
					message = mContext.getString(R.string.failed_to_load_format);
					String details = ex.getMessage();
					if (details == null) {
						details = "";
					}
					if (details.length() > 0) {
						message += " (" + details + ")";
					}
				}
				catch (InputCheckException ex) {
					result = ResultTypes.NG;
					message = ex.getMessage();
				}
				catch (FieldValueException ex) {
					result = ResultTypes.NG;
					message = ex.getMessage();
				}
			}
			catch (ParameterException ex) {
				index = null;
				result = ResultTypes.NG;
				message = Response.getExceptionMessage(mContext, ex);
			}
			catch (FileVersionException ex) {
				index = null;
				result = ResultTypes.NG;
				message = Response.getExceptionMessage(mContext, ex);
			}
			catch (FormatPrintInProgressException ex) {
				index = null;
				result = ResultTypes.NG;
				message = "IN PROGRESS";
			}
			catch (FirmwareDownloadInProgressException ex) {
				index = null;
				result = ResultTypes.NG;
				message = "IN PROGRESS";
			}
			catch (IOException ex) {
				index = null;
				result = ResultTypes.NG;
				message = ex.getMessage();
			}
		}

		// 結果未設定の場合は直近のプリンタのプロトコルを使用する。
		if (printer == null) {
			printer = mPrinterConnection.getConnectedPrinter();
		}

		PrinterProtocolType protocol = null;
		if (printer == null) {
			PrinterFactory printerFactory = new PrinterFactory(mContext);
			protocol = printerFactory.getProtocol();
		} else {
			protocol = printer.getProtocol();
		}

		// IOException and HttpResponseException pass through unchanged; any other failure while
		// writing the response is logged and wrapped, with this class's simple name in the
		// message.
		try {
			Response response = new Response(mContext, paramMap, httpResponse);
			response.output(result, actionName, message, index, protocol, statusCode);
		}
		catch (IOException ex) {
			throw ex;
		}
		catch (HttpResponseException ex) {
			throw ex;
		}
		catch (Throwable ex) {
			String caption = getClass().getSimpleName();
			message = "Failed to output http response." + " (" + caption + ")";
			AppLog.e(message, ex);
			throw new HttpResponseException(message, ex);
		}
	}

	/**
	 * Merges "__check_ready_status" and "__status_check_timing" into the status check done before
	 * printing. Examples: neither given gives waiting plus before, so the check follows the
	 * connection's multi-item setting. Only ready status "waiting" gives SINGLE_ITEM_SENDING. Only
	 * timing "after" gives NONE. "waiting" together with "after" throws
	 * ParameterExclusiveException.
	 */
	public static CommandWriter.StatusCheckType getCheckStatusBeforePrint(Context context, Map<String, String> paramMap, PrinterConnection printerConnection)
			throws ParameterException {

		CommandWriter.StatusCheckType checkStatusBeforePrint;

		String checkReadyStatusParameter = paramMap.get(PARAMETER_NAME_CHECK_READY_STATUS);
		if (checkReadyStatusParameter == null) {
			checkReadyStatusParameter = "";
		}
		// A present but empty value counts as absent.
		boolean isCheckReadyStatus = (checkReadyStatusParameter.length() > 0 ? true : false);

		String statusCheckTimingParameter = paramMap.get(PARAMETER_NAME_STATUS_CHECK_TIMING);
		if (statusCheckTimingParameter == null) {
			statusCheckTimingParameter = "";
		}
		boolean isStatusCheckTiming = (statusCheckTimingParameter.length() > 0 ? true : false);

		// The default for a missing parameter depends on whether the other one was given: "none"
		// if it was, the class default otherwise.
		String val1 = "";
		if (checkReadyStatusParameter.length() <= 0) {
			if (isStatusCheckTiming) {
				val1 = CHECK_READY_STATUS_NONE;
			} else {
				val1 = DEFAULT_VALUE_CHECK_READY_STATUS;
			}
		} else {
			val1 = checkReadyStatusParameter;
		}
		String val2 = "";
		if (statusCheckTimingParameter.length() <= 0) {
			if (isCheckReadyStatus) {
				val2 = STATUS_CHECK_TIMING_NONE;
			} else {
				val2 = DEFAULT_VALUE_STATUS_CHECK_TIMING;
			}
		} else {
			val2 = statusCheckTimingParameter;
		}

		boolean single = false;
		if (val1.equalsIgnoreCase(CHECK_READY_STATUS_WAITING)) {
			single = true;
		} else if (val1.equalsIgnoreCase(CHECK_READY_STATUS_NONE)) {
			single = false;
		} else {
			String message = context.getString(R.string.invalid_enum_parameter_2);
			message = String.format(message, CHECK_READY_STATUS_WAITING, CHECK_READY_STATUS_NONE);
			throw new ParameterException(PARAMETER_NAME_CHECK_READY_STATUS, message);
		}

		boolean before = false;
		if (val2.equalsIgnoreCase(STATUS_CHECK_TIMING_BOTH)) {
			before = true;
		} else if (val2.equalsIgnoreCase(STATUS_CHECK_TIMING_BEFORE)) {
			before = true;
		} else if (val2.equalsIgnoreCase(STATUS_CHECK_TIMING_AFTER)) {
			before = false;
		} else if (val2.equalsIgnoreCase(STATUS_CHECK_TIMING_NONE)) {
			before = false;
		} else {
			String message = context.getString(R.string.invalid_enum_parameter_4);
			message = String.format(message, STATUS_CHECK_TIMING_BOTH, STATUS_CHECK_TIMING_BEFORE, STATUS_CHECK_TIMING_AFTER, STATUS_CHECK_TIMING_NONE);
			throw new ParameterException(PARAMETER_NAME_STATUS_CHECK_TIMING, message);
		}

		// The two values are compared only when both were given. For example, ready status "none"
		// with timing "before" conflicts (single false, before true) and throws.
		if (isStatusCheckTiming && isCheckReadyStatus) {
			// 両方のパラメータが指定されおり、その値が矛盾していれば例外。

			if (before != single) {
				throw new ParameterExclusiveException(PARAMETER_NAME_CHECK_READY_STATUS, PARAMETER_NAME_STATUS_CHECK_TIMING);
			}
		}

		// An explicit "__check_ready_status" forces a single-item check; otherwise the
		// connection's isMultiItemSending() picks the type.
		if (before || single) {
			if (isCheckReadyStatus) {
				// 明示的に指定された場合はシングルアイテム送信で確認する。
				checkStatusBeforePrint = CommandWriter.StatusCheckType.SINGLE_ITEM_SENDING;
			} else {
				if (printerConnection.isMultiItemSending()) {
					checkStatusBeforePrint = CommandWriter.StatusCheckType.MULTI_ITEM_SENDING;
				} else {
					checkStatusBeforePrint = CommandWriter.StatusCheckType.SINGLE_ITEM_SENDING;
				}
			}
		} else {
			checkStatusBeforePrint = CommandWriter.StatusCheckType.NONE;
		}

		return checkStatusBeforePrint;
	}

	/**
	 * Only "__status_check_timing" affects the check after printing, and "__check_ready_status" is
	 * ignored here. A missing or empty value means "before", which gives NONE. "after" or "both"
	 * select multi-item or single-item according to the connection.
	 */
	public static CommandWriter.StatusCheckType getCheckStatusAfterPrint(Context context, Map<String, String> paramMap, PrinterConnection printerConnection)
			throws ParameterException {

		CommandWriter.StatusCheckType checkStatusAfterPrint;

		String statusCheckTimingParameter = paramMap.get(PARAMETER_NAME_STATUS_CHECK_TIMING);
		if (statusCheckTimingParameter == null || statusCheckTimingParameter.length() <= 0) {
			statusCheckTimingParameter = STATUS_CHECK_TIMING_BEFORE;
		}

		boolean after = false;
		if (statusCheckTimingParameter.equalsIgnoreCase(STATUS_CHECK_TIMING_BOTH)) {
			after = true;
		} else if (statusCheckTimingParameter.equalsIgnoreCase(STATUS_CHECK_TIMING_BEFORE)) {
			after = false;
		} else if (statusCheckTimingParameter.equalsIgnoreCase(STATUS_CHECK_TIMING_AFTER)) {
			after = true;
		} else if (statusCheckTimingParameter.equalsIgnoreCase(STATUS_CHECK_TIMING_NONE)) {
			after = false;
		} else {
			String message = context.getString(R.string.invalid_enum_parameter_4);
			message = String.format(message, STATUS_CHECK_TIMING_BOTH, STATUS_CHECK_TIMING_BEFORE, STATUS_CHECK_TIMING_AFTER, STATUS_CHECK_TIMING_NONE);
			throw new ParameterException(PARAMETER_NAME_STATUS_CHECK_TIMING, message);
		}

		if (after) {
			if (printerConnection.isMultiItemSending()) {
				checkStatusAfterPrint = CommandWriter.StatusCheckType.MULTI_ITEM_SENDING;
			} else {
				checkStatusAfterPrint = CommandWriter.StatusCheckType.SINGLE_ITEM_SENDING;
			}
		} else {
			checkStatusAfterPrint = CommandWriter.StatusCheckType.NONE;
		}

		return checkStatusAfterPrint;
	}

	/**
	 * Returns "" rather than null when the parameter is absent, so callers can test length().
	 */
	public static String getSpoolerJobName(Map<String, String> paramMap) {
		String jobName = paramMap.get(PARAMETER_NAME_SETTING_JOB_NAME);
		if (jobName == null) {
			jobName = "";
		}
		return jobName;
	}

	/**
	 * Copies every request parameter except the reserved control names into a TreeMap, which
	 * yields a name-sorted map. Prefixed names such as "__format[0].Price" are kept for
	 * setInputParameters to split by format.
	 */
	public static Map<String, String> getInputParameters(Map<String, String> paramMap) {
		TreeMap<String, String> inputParamMap = new TreeMap<String, String>();

		List<String> specialParamNames = new ArrayList<String>();
		specialParamNames.add("__format_archive_attach");
		specialParamNames.add("__format_archive_url");
		specialParamNames.add("__format_archive_update");
		specialParamNames.add("__format_id_number");
		specialParamNames.add(FormatPrintHandler.PARAMETER_NAME_CHECK_READY_STATUS);
		specialParamNames.add(FormatPrintHandler.PARAMETER_NAME_STATUS_CHECK_TIMING);
		specialParamNames.add(FormatPrintHandler.PARAMETER_NAME_SETTING_PRINT_OPERATION);
		specialParamNames.add(FormatPrintHandler.PARAMETER_NAME_SETTING_PRINT_OFFSET);
		specialParamNames.add(FormatPrintHandler.PARAMETER_NAME_SETTING_JOB_NAME);
		specialParamNames.add("__success_redirect_url");
		specialParamNames.add("__success_html_text");
		specialParamNames.add("__success_xsl_text");
		specialParamNames.add("__failure_redirect_url");
		specialParamNames.add("__failure_html_text");
		specialParamNames.add("__failure_xsl_text");

		// \Q..\E quotes the name literally. For example, "__format_id_number[2]" is excluded, but
		// "__format_id_number[x]" does not match and stays as an input.
		String formatIdNumbersRegx = "\\Q__format_id_number\\E\\[(\\d+)\\]";

		for (Map.Entry<String,String> entry : paramMap.entrySet()) {
			String name = entry.getKey();

			boolean skip = false;

			if (!skip) {
				skip = specialParamNames.contains(name);
			}

			if (!skip) {
				skip = name.matches(formatIdNumbersRegx);
			}

			if (!skip) {
				String value = entry.getValue();
				inputParamMap.put(name, value);
			}
		}

		return inputParamMap;
	}

	/**
	 * For several formats, each format i gets the keys that start with "__format[i]." with the
	 * prefix removed; for example "__format[1].Price" becomes "Price" for formats[1]. The prefix
	 * includes "].", so "__format[10].X" is not taken by format 1.
	 */
	public void setInputParameters(Format[] formats, boolean isMultipleFormat, Map<String, String> inputParamMap) throws FieldValueException, InputCheckException, ParameterException {

		if (isMultipleFormat) {
			// 複数フォーマットが指定された場合はパラメータ名にプレフィクスが付与されている。

			Map<String, String> usedInputParamMap = new HashMap<String, String>();

			for (int i = 0; i < formats.length; i++) {
				String prefix = String.format(Locale.US, PARAMETER_NAME_FORMAT_MULTIPLE_FORMAT_PREFIX, i);

				Map<String, String> subInputParamMap = new HashMap<String, String>();

				for (String name : inputParamMap.keySet()) {
					if (name.startsWith(prefix)) {
						String subName = name.substring(prefix.length());
						String value = inputParamMap.get(name);
						subInputParamMap.put(subName, value);

						usedInputParamMap.put(name, value);
					}
				}

				// The per-format call rejects any stripped name that matches no field or
				// visibility parameter in that format, and reports it with the prefix.
				setInputParameters(formats[i], subInputParamMap, prefix);
			}

			// A key used by no format, such as one without any "__format[i]." prefix, makes the
			// whole request fail.
			for (String name : inputParamMap.keySet()) {
				if (!usedInputParamMap.containsKey(name)) {
					String message = mContext.getString(R.string.no_input_entry);
					message = String.format(message, name);
					throw new FieldValueException(message);
				}
			}

			// 最終フォーマットの数量項目値を取得（存在しない場合はnull）
			QuantityFieldEntry lastQuantityFieldEntry = null;
			{
				// Only the first quantity entry of the last format is read. Its request value
				// wins; otherwise its default value is used, and null remains possible.
				List<FieldEntry> fieldEntries = formats[formats.length - 1].getInputFieldEntries();
				for (FieldEntry fieldEntry : fieldEntries) {
					if (fieldEntry instanceof QuantityFieldEntry) {
						lastQuantityFieldEntry = (QuantityFieldEntry)fieldEntry;
						break;
					}
				}
			}
			String lastFormatQuantityFieldValue = null;
			if (lastQuantityFieldEntry == null) {
				// 最終フォーマットに数量が存在しない場合はnullのまま
			}
			else {
				// 最終フォーマットの数量項目値を取得（入力エントリ未設定の場合は、デフォルト値）
				lastFormatQuantityFieldValue = lastQuantityFieldEntry.getValue();
				if (lastFormatQuantityFieldValue == null) {
					lastFormatQuantityFieldValue = lastQuantityFieldEntry.getDefaultValue();
				}
			}

			// 最終以外の可変サイズフォーマットは、数量項目の入力値が未設定であることを確認し、
			// 最終フォーマットの数量値をコピーする。
			loop1: for (int i = 0; i < formats.length - 1; i++) {
				Format format = formats[i];
				if (format.isVariableSize()) {
					List<FieldEntry> fieldEntries = format.getInputFieldEntries();
					for (FieldEntry fieldEntry : fieldEntries) {
						if (fieldEntry instanceof QuantityFieldEntry) {
							if (fieldEntry.getValue() != null) {
								String message = mContext.getString(R.string.invalid_input_value);
								// e.g. フィールド名：__format[0].Count
								String paramName = String.format(Locale.US, PARAMETER_NAME_FORMAT_MULTIPLE_FORMAT_PREFIX, i) + fieldEntry.getFieldName();
								String detail = mContext.getString(R.string.invalid_print_quantity_for_variable_size_format);
								message = String.format(message, paramName, detail);
								throw new FieldValueException(message);
							}
							// 最終フォーマットの数量値をコピーする（存在しない場合はnull）。
							fieldEntry.setValue(lastFormatQuantityFieldValue);

							continue loop1;
						}
					}
				}
			}
		}
		else {
			// 単一フォーマット用
			for (Format format : formats) {
				setInputParameters(format, inputParamMap, null);
			}
		}
	}

	/**
	 * Applies one format's inputs. First, fields whose name matches a key (a null name is treated
	 * as "") receive the value. Then "<item>.visible=false" hides print items. Last, any key
	 * consumed by neither step throws FieldValueException naming the prefixed parameter.
	 */
	public void setInputParameters(Format format, Map<String, String> inputParamMap, String paramNamePrefix) throws FieldValueException, InputCheckException, ParameterException {

		if (paramNamePrefix == null) {
			paramNamePrefix = "";
		}

		Map<String, String> usedInputParamMap = new HashMap<String, String>();

		List<FieldEntry> fieldEntries = format.getInputFieldEntries();
		for (FieldEntry fieldEntry : fieldEntries) {
			String fieldName = fieldEntry.getFieldName();
			if (fieldName == null) {
				fieldName = "";
			}
			if (inputParamMap.containsKey(fieldName)) {
				String value = inputParamMap.get(fieldName);
				usedInputParamMap.put(fieldName, value);
				setInputParameter(fieldEntry, value, paramNamePrefix);
			}
		}

		Map<String, String> usedPrintableParamMap = new HashMap<String, String>();

		List<PrintItem> printItems = format.getPrintItems();
		for (PrintItem printItem : printItems) {
			String printItemName = printItem.getPrintItemName();
			if (printItemName == null) {
				printItemName = "";
			}
			// Items without a name cannot be hidden, because no parameter name can be formed for
			// them.
			if (printItemName.length() > 0) {
				String printableParamName = String.format(PARAMETER_NAME_ITEM_PRINTABLE, printItemName);
				if (inputParamMap.containsKey(printableParamName)) {
					// If a field itself is named like "X.visible", the value was already used as
					// field input and is not read as a visibility switch.
					if (!usedInputParamMap.containsKey(printableParamName)) {
						String printableParamValue = inputParamMap.get(printableParamName);
						if (printableParamValue == null) {
							printableParamValue = "";
						}
						// Only "false", in any case, is accepted; "true" or any other value throws
						// ParameterException, so items can be hidden but never forced visible.
						if (printableParamValue.equalsIgnoreCase(ITEM_PRINTABLE_FALSE)) {
							usedPrintableParamMap.put(printableParamName, printableParamValue);
							printItem.setPrintable(false);
						} else {
							String detail = mContext.getString(R.string.invalid_enum_parameter_1);
							detail = String.format(detail, ITEM_PRINTABLE_FALSE);
							throw new ParameterException(printableParamName, detail);
						}
					}
				}
			}
		}

		for (String name : inputParamMap.keySet()) {
			if (!(
					usedInputParamMap.containsKey(name) ||
					usedPrintableParamMap.containsKey(name)
					)) {
				String message = mContext.getString(R.string.no_input_entry);
				// paramNamePrefixは複数フォーマット時のみセットされる。その場合はプレフィクス付きで表示したい。
				message = String.format(message, paramNamePrefix + name);
				throw new FieldValueException(message);
			}
		}
	}

	/**
	 * Sets one field from a request string. Graphic fields take Base64, a PNG or JPEG data URL, or
	 * a URL to download. The bytes are staged in a temporary file, decoded and re-encoded by
	 * convertToWindowsBitmap, then passed to setGraphic. Other fields go to setValue. Errors are
	 * rethrown with the prefixed parameter name in the message.
	 */
	@SuppressWarnings("resource")
	private void setInputParameter(FieldEntry fieldEntry, String value, String paramNamePrefix) throws FieldValueException, InputCheckException {

		if(fieldEntry instanceof GraphicFieldEntry) {
			GraphicFieldEntry graphicFieldEntry = (GraphicFieldEntry)fieldEntry;

			// Clearing first means any failure below leaves the entry with no graphic rather than
			// an earlier one.
			graphicFieldEntry.setGraphic((byte[])null);

			URL url = null;
			try {
				// A value that does not parse as a URL is treated as raw Base64. Data URLs are
				// recognized by their prefix below, whether or not parsing succeeded.
				url = new URL(value);
			}
			catch (MalformedURLException ex) {
				url = null;
			}

			File file = null;
			byte[] data = null;
			try {
				InputStream is = null;
				file = TemporaryFile.create(mContext, BITMAP_TEMPORARY_FILE_PREFIX, null);
				try {
					boolean isDataUrl = false;
					if (!isDataUrl && value.startsWith("data:image/png;base64,")) {
						isDataUrl = true;
					}
					if (!isDataUrl && value.startsWith("data:image/jpeg;base64,")) {
						isDataUrl = true;
					}
					if (url == null || isDataUrl) {
						try {
							String base64 = value;
							if (isDataUrl) {
								// Drops everything up to and including the first comma, so
								// "data:image/png;base64,AAAA" becomes "AAAA".
								base64 = base64.substring(base64.indexOf(',') + 1);
							}
							data = Base64.decodeBase64(base64);
							OutputStream os = null;
							try {
								os = new FileOutputStream(file);
								os.write(data);
							}
							finally {
								if (os != null) {
									os.close();
								}
							}
						}
						catch (IOException ex) {
							String name = fieldEntry.getFieldName();
							if (name == null) {
								name = "";
							}
							String message = mContext.getString(R.string.invalid_base64_parameter);
							String description = mContext.getString(R.string.invalid_input_value);
							message = String.format(description, paramNamePrefix + name, message);
							throw new FieldValueException(message, ex);
						}
						catch (IllegalArgumentException ex) {
							String name = fieldEntry.getFieldName();
							if (name == null) {
								name = "";
							}
							String message = mContext.getString(R.string.invalid_base64_parameter);
							String description = mContext.getString(R.string.invalid_input_value);
							message = String.format(description, paramNamePrefix + name, message);
							throw new FieldValueException(message, ex);
						}
					}
					else {
						// The download is streamed straight into the temporary file, and a failure
						// reports the original value in the message.
						try {
							OutputStream os = null;
							try {
								os = new FileOutputStream(file);
								UrlDownloader.downloadFile(url, os, mContext);
							}
							finally {
								if (os != null) {
									os.close();
								}
							}
						}
						catch (IOException ex) {
							String name = fieldEntry.getFieldName();
							if (name == null) {
								name = "";
							}
							String message = mContext.getString(R.string.failed_to_download);
							message = String.format(message, value);
							String description = mContext.getString(R.string.invalid_input_value);
							message = String.format(description, paramNamePrefix + name, message);
							throw new FieldValueException(message, ex);
						}
					}

					// An empty file, from an empty download or Base64 that decodes to nothing,
					// gives a zero-length array instead of an error.
					if (file.length() > 0) {
						is = new FileInputStream(file);
						try {
							data = convertToWindowsBitmap(mContext, is);
						}
						finally {
							try {
								is.close();
							}
							catch (IOException ex2) {
							}
						}
					}
					else {
						data = new byte[0];
					}
				}
				finally {
					if (is != null) {
						try {
							is.close();
						}
						catch (IOException ex2) {
						}
					}
				}
				// Null means the image could not be decoded or re-encoded by
				// convertToWindowsBitmap.
				if (data == null) {
					String name = fieldEntry.getFieldName();
					if (name == null) {
						name = "";
					}
					String message = mContext.getString(R.string.invalid_bitmap_data);
					message = String.format(message, value);
					String description = mContext.getString(R.string.invalid_input_value);
					message = String.format(description, paramNamePrefix + name, message);
					throw new FieldValueException(message);
				}
			}
			catch (IOException ex) {
				String name = fieldEntry.getFieldName();
				if (name == null) {
					name = "";
				}
				String message = mContext.getString(R.string.invalid_bitmap_data);
				message = String.format(message, value);
				String description = mContext.getString(R.string.invalid_input_value);
				message = String.format(description, paramNamePrefix + name, message);
				throw new FieldValueException(message);
			}
			finally {
				// Runs on every path, so the staged file never outlives this call.
				if (file != null) {
					file.delete();
				}
			}

			// setGraphic may reject the converted data; its message is wrapped with the prefixed
			// field name.
			try {
				graphicFieldEntry.setGraphic(data);
			}
			catch (FieldValueException ex) {
				String name = fieldEntry.getFieldName();
				if (name == null) {
					name = "";
				}
				String description = mContext.getString(R.string.invalid_input_value);
				String message = String.format(description, paramNamePrefix + name, ex.getMessage());
				throw new FieldValueException(message, ex);
			}
		}
		else {
			try {
				fieldEntry.setValue(value);
			}
			catch (FieldValueException ex) {
				String name = fieldEntry.getFieldName();
				if (name == null) {
					name = "";
				}
				String description = mContext.getString(R.string.invalid_input_value);
				String message = String.format(description, paramNamePrefix + name, ex.getMessage());
				throw new FieldValueException(message, ex);
			}
			catch (InputCheckException ex) {
				String name = fieldEntry.getFieldName();
				if (name == null) {
					name = "";
				}
				String description = mContext.getString(R.string.invalid_input_value);
				String message = String.format(description, paramNamePrefix + name, ex.getMessage());
				throw new InputCheckException(message, ex);
			}
		}
	}

	/**
	 * Applies the same request settings to every format. Then any ejection cut explicitly set to
	 * true is switched off on every format except the last. An ejection cut left null, meaning the
	 * format's own setting, is not changed.
	 */
	public void setSettingsParameters(Format[] formats, Context context, Map<String, String> paramMap) throws ParameterException, InputCheckException {

		for (int i = 0; i < formats.length; i++) {
			Format format = formats[i];
			setSettingsParameters(format, context, paramMap);
			if (i < formats.length - 1) {
				EjectionCutSettings ejectionCutSettings = format.getEjectionCutSettings();
				if (ejectionCutSettings != null) {
					Boolean value = ejectionCutSettings.getValue();
					if (value != null && value) {
						ejectionCutSettings.setValue(false);
					}
				}
			}
		}
	}

	/**
	 * Parses "__setting_print_operation" as "cut,depth,speed" (default "S,S,S") and
	 * "__setting_print_offset" as "vertical,horizontal". An absent operation parameter keeps the
	 * format's settings. An empty one turns the ejection cut off, sets the sheet cut to -1, and
	 * sets depth and speed to "".
	 */
	public void setSettingsParameters(Format format, Context context, Map<String, String> paramMap) throws ParameterException, InputCheckException {
		String value = paramMap.get(PARAMETER_NAME_SETTING_PRINT_OPERATION);
		if (value == null) {
			value = SETTING_PRINT_OPERATION_CUT_FOLLOW_FORMAT + "," + SETTING_PRINT_OPERATION_DEPTH_FOLLOW_FORMAT + ","
					+ SETTING_PRINT_OPERATION_SPEED_FOLLOW_FORMAT;
		}
		// split drops trailing empty parts, so "S,," yields only "S" and depth and speed fall back
		// to "" below.
		String[] values = value.split(",");

		String cut = null;
		if (values.length > 0) {
			cut = values[0];
		}
		if (cut == null) {
			cut = "";
		}
		String depth = null;
		if (values.length > 1) {
			depth = values[1];
		}
		if (depth == null) {
			depth = "";
		}
		String speed = null;
		if (values.length > 2) {
			speed = values[2];
		}
		if (speed == null) {
			speed = "";
		}

		SheetCutSettings sheetCutSettings = format.getSheetCutSettings();
		EjectionCutSettings ejectionCutSettings = format.getEjectionCutSettings();
		// For a cut other than "S", a trailing "E" turns the ejection cut on and the rest is the
		// sheet count. For example, "3E" gives ejection true and sheet 3, "E" gives true and -1,
		// "5" gives false and 5, and "" gives false and -1.
		if (cut.equalsIgnoreCase(SETTING_PRINT_OPERATION_CUT_FOLLOW_FORMAT)) {
			if (sheetCutSettings != null) {
				sheetCutSettings.setValue(null);
			}
			if (ejectionCutSettings != null) {
				ejectionCutSettings.setValue(null);
			}
		} else {
			int len = cut.length();
			value = "";
			if (len - 1 < 0) {
				value = "";
			} else {
				value = cut.substring(len - 1, len);
			}
			// Asking for an ejection cut on a format without that setting is a parameter error,
			// not something silently ignored.
			if (value.equalsIgnoreCase(SETTING_PRINT_OPERATION_CUT_EJECTION_CUT)) {
				if (ejectionCutSettings == null) {
					String detail = context.getString(R.string.ejection_cut_can_not_specified);
					throw new ParameterException(PARAMETER_NAME_SETTING_PRINT_OPERATION, detail);
				}
				ejectionCutSettings.setValue(true);
				cut = cut.substring(0, len - 1);
			} else {
				if (ejectionCutSettings != null) {
					ejectionCutSettings.setValue(false);
				}
			}
			if (cut.length() > 0) {
				if (sheetCutSettings == null) {
					String detail = context.getString(R.string.number_of_sheets_cut_can_not_specified);
					throw new ParameterException(PARAMETER_NAME_SETTING_PRINT_OPERATION, detail);
				}
				try {
					// A count such as "x" fails parseInt and is reported against the operation
					// parameter.
					sheetCutSettings.setValue(Integer.parseInt(cut));
				}
				catch (NumberFormatException ex) {
					String message = context.getString(R.string.invalid_number_parameter);
					throw new ParameterException(PARAMETER_NAME_SETTING_PRINT_OPERATION, message, ex);
				}
			} else {
				if (sheetCutSettings != null) {
					sheetCutSettings.setValue(-1);
				}
			}
		}

		DepthSettings depthSettings = format.getDepthSettings();
		// Depth: "S" gives null (use the format's value), an empty slot gives "", and any other
		// text is passed to the setting, which must exist.
		if (depth.equalsIgnoreCase(SETTING_PRINT_OPERATION_DEPTH_FOLLOW_FORMAT)) {
			if (depthSettings != null) {
				depthSettings.setValue(null);
			}
		} else {
			if (depth.length() <= 0) {
				if (depthSettings != null) {
					depthSettings.setValue("");
				}
			} else {
				if (depthSettings == null) {
					String detail = context.getString(R.string.depth_can_not_specified);
					throw new ParameterException(PARAMETER_NAME_SETTING_PRINT_OPERATION, detail);
				}
				depthSettings.setValue(depth);
			}
		}

		SpeedSettings speedSettings = format.getSpeedSettings();
		// Speed follows the same three-way rule as depth.
		if (speed.equalsIgnoreCase(SETTING_PRINT_OPERATION_SPEED_FOLLOW_FORMAT)) {
			if (speedSettings != null) {
				speedSettings.setValue(null);
			}
		} else {
			if (speed.length() <= 0) {
				if (speedSettings != null) {
					speedSettings.setValue("");
				}
			} else {
				if (speedSettings == null) {
					String detail = context.getString(R.string.speed_can_not_specified);
					throw new ParameterException(PARAMETER_NAME_SETTING_PRINT_OPERATION, detail);
				}
				speedSettings.setValue(speed);
			}
		}

		// For example, "10,-5" sets vertical 10 and horizontal -5, and ",3" leaves vertical null
		// and sets horizontal 3. parseInt rejects surrounding spaces such as " 3".
		value = paramMap.get(PARAMETER_NAME_SETTING_PRINT_OFFSET);
		if (value == null) {
			value = "";
		}
		values = value.split(",");

		String vertical = null;
		if (values.length > 0) {
			vertical = values[0];
		}
		if (vertical == null) {
			vertical = "";
		}
		String horizontal = null;
		if (values.length > 1) {
			horizontal = values[1];
		}
		if (horizontal == null) {
			horizontal = "";
		}

		PositionCorrectionSettings positionCorrectionSettings = format.getPositionCorrectionSettings();
		if (vertical.length() <= 0) {
			if (positionCorrectionSettings != null) {
				positionCorrectionSettings.setVerticalValue(null);
			}
		} else {
			if (positionCorrectionSettings == null) {
				String detail = context.getString(R.string.position_correction_can_not_specified);
				throw new ParameterException(PARAMETER_NAME_SETTING_PRINT_OFFSET, detail);
			}
			try {
				positionCorrectionSettings.setVerticalValue(Integer.parseInt(vertical));
			}
			catch (NumberFormatException ex) {
				String message = context.getString(R.string.invalid_number_parameter);
				throw new ParameterException(PARAMETER_NAME_SETTING_PRINT_OFFSET, message, ex);
			}
		}
		if (horizontal.length() <= 0) {
			if (positionCorrectionSettings != null) {
				positionCorrectionSettings.setHorizontalValue(null);
			}
		} else {
			if (positionCorrectionSettings == null) {
				String detail = context.getString(R.string.position_correction_can_not_specified);
				throw new ParameterException(PARAMETER_NAME_SETTING_PRINT_OFFSET, detail);
			}
			try {
				positionCorrectionSettings.setHorizontalValue(Integer.parseInt(horizontal));
			}
			catch (NumberFormatException ex) {
				String message = context.getString(R.string.invalid_number_parameter);
				throw new ParameterException(PARAMETER_NAME_SETTING_PRINT_OFFSET, message, ex);
			}
		}
	}

	/**
	 * Decodes the stream with BitmapFactory and copies it pixel by pixel into the library's 24-bit
	 * Bitmap. It saves that Bitmap to a temporary file and returns the file's bytes. It returns
	 * null when the stream is not a decodable image or the file step fails.
	 */
	private static byte[] convertToWindowsBitmap(Context context, InputStream is) {
		byte[] data = null;
		File file = null;

		Bitmap bitmap = BitmapFactory.decodeStream(is);
		if (bitmap != null) {
			int width = bitmap.getWidth();
			int height = bitmap.getHeight();

			jp.co.telrinia.smapri.Bitmap bmp = new jp.co.telrinia.smapri.Bitmap(width, height, 24, 0);
			// One row buffer is reused for every row; each int is the ARGB colour that getPixels
			// returns.
			int pixels[] = new int[width];
			for (int i = 0; i < height; i++) {
				bitmap.getPixels(pixels, 0, width, 0, i, width, 1);
				for (int j = 0; j < width; j++) {
					bmp.setPixel(j, i, (int) pixels[j]);
				}
			}
			// Releases the decoded image's pixel memory as soon as the copy into the library
			// Bitmap is done.
			bitmap.recycle();

			try {
				file = TemporaryFile.create(context, BITMAP_TEMPORARY_FILE_PREFIX, null);
				OutputStream os = null;
				try {
					os = new FileOutputStream(file);
					bmp.save(os);
				}
				finally {
					if (os != null) {
						os.close();
					}
				}
				// 保存したビットマップファイルを読み込む
				data = new byte[(int)file.length()];
				InputStream fis = new FileInputStream(file);
				try {
					fis.read(data);
				}
				finally {
					fis.close();
				}
			}
			catch (IOException ex) {
				// An I/O failure gives null, which the caller reports as invalid bitmap data.
				data = null;
			}
			finally {
				if (file != null) {
					file.delete();
				}
			}
		}

		return data;
	}
}
