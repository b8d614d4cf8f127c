/*
 * Renders a preview image of a label format by running the format's print command through the
 * printer in a preview mode and returning the image in the HTTP response. handleAction validates
 * the request, clones the requested formats from the index, applies field values and print
 * settings, and builds the commands. It then sends the preview start command and the first page's
 * command, and polls the printer's response buffer until the image arrives. The image is framed by
 * drawPaperAndMount, PNG-encoded and Base64-encoded, and a finally block sends the cancel command.
 * mBitmap and mFormat carry state from handleAction into drawPaperAndMount; buildPreviewCommand
 * must run before either preview command is sent.
 */
package jp.co.telrinia.android.smapri.driver.handler;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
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
import jp.co.telrinia.android.smapri.driver.UserDefaults;
import jp.co.telrinia.android.smapri.driver.printer.CommandWriter;
import jp.co.telrinia.android.smapri.driver.printer.PrinterConnection;
import jp.co.telrinia.android.smapri.driver.printer.PrinterConnectionException;
import jp.co.telrinia.android.smapri.driver.printer.PrinterStatusException;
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
import jp.co.telrinia.smapri.PrintDirectionType;
import jp.co.telrinia.smapri.PrintItem;
import jp.co.telrinia.smapri.QuantityFieldEntry;
import jp.co.telrinia.smapri.SheetCutSettings;
import jp.co.telrinia.smapri.SpeedSettings;

import org.apache.commons.net.util.Base64;

/**
 * One instance serves requests against a single RegisteredFormat and PrinterConnection; mBitmap,
 * mFormat and the two preview commands are instance fields rewritten on every request, so
 * concurrent calls on one instance would overwrite each other's state.
 */
public class FormatPreviewHandler implements HttpServer.ActionHandler {

    /**
     * Accepts "waiting" or "none" (case-insensitive); read only by getCheckStatusBeforePrint,
     * where it interacts with PARAMETER_NAME_STATUS_CHECK_TIMING.
     */
    public static final String PARAMETER_NAME_CHECK_READY_STATUS = "__check_ready_status";

    /**
     * Accepts "both", "before", "after" or "none" (case-insensitive); both status-check resolvers
     * read it, one for the check before sending and one for the check after.
     */
    public static final String PARAMETER_NAME_STATUS_CHECK_TIMING = "__status_check_timing";

    /**
     * Formatted with Locale.US and the zero-based format position, e.g. 1 gives "__format[1].", so
     * "__format[1].price" feeds field "price" of the second format; "__format[1]." is not a prefix
     * of "__format[10].", so indices never capture each other's keys.
     */
    private static final String PARAMETER_NAME_FORMAT_MULTIPLE_FORMAT_PREFIX = "__format[%d].";

    /**
     * Formatted with a print item name, e.g. item "logo" gives the parameter "logo.visible".
     */
    private static final String PARAMETER_NAME_ITEM_PRINTABLE = "%1$s.visible";

    /** 項目の印字可否指定のパラメータ値："false" */
    private static final String ITEM_PRINTABLE_FALSE = "false";

    /**
     * Value is a comma list "cut,depth,speed"; parsed by setSettingsParameters(Format, ...).
     */
    private static final String PARAMETER_NAME_SETTING_PRINT_OPERATION = "__setting_print_operation";

    /**
     * Value is "vertical,horizontal" integer offsets; parsed at the end of
     * setSettingsParameters(Format, ...).
     */
    private static final String PARAMETER_NAME_SETTING_PRINT_OFFSET = "__setting_print_offset";

    /**
     * Read with Boolean.parseBoolean, so only "true" in any case keeps the frame; any other
     * non-empty value turns it off, while an absent or empty value leaves framing on.
     */
    private static final String PARAMETER_NAME_MOUNT = "__mount";

    /**
     * Rotation of the returned preview in degrees, validated by getRotate.
     */
    private static final String PARAMETER_NAME_ROTATE = "__rotate";

    private static final String CHECK_READY_STATUS_WAITING = "waiting";

    private static final String CHECK_READY_STATUS_NONE = "none";

    /**
     * Applied only when neither status-check parameter is present; if just the timing parameter is
     * given, "none" is used instead.
     */
    private static final String DEFAULT_VALUE_CHECK_READY_STATUS = "waiting";

    /**
     * ASCII DC2 control byte, placed in front of each preview command by buildPreviewCommand.
     */
    private static final byte DC2 = 0x12;

    /**
     * getRotate accepts only these four exact strings, so "090" or " 90" is rejected.
     */
    private static final String ROTATE_0 = "0";

    private static final String ROTATE_90 = "90";

    private static final String ROTATE_180 = "180";

    private static final String ROTATE_270 = "270";

    private static final String STATUS_CHECK_TIMING_BOTH = "both";

    private static final String STATUS_CHECK_TIMING_BEFORE = "before";

    private static final String STATUS_CHECK_TIMING_AFTER = "after";

    private static final String STATUS_CHECK_TIMING_NONE = "none";

    /**
     * Default timing when the parameter is absent or empty; with "before", the check runs before
     * sending and is skipped afterwards.
     */
    private static final String DEFAULT_VALUE_STATUS_CHECK_TIMING = "before";

    /** 印字動作指定 : カットをフォーマットの設定に従う */
    private static final String SETTING_PRINT_OPERATION_CUT_FOLLOW_FORMAT = "S";

    /** 印字動作指定 : エジェクションカットを実施する */
    private static final String SETTING_PRINT_OPERATION_CUT_EJECTION_CUT = "E";

    /** 印字動作指定 : 濃度をフォーマットの設定に従う */
    private static final String SETTING_PRINT_OPERATION_DEPTH_FOLLOW_FORMAT = "S";

    /** 印字動作指定 : 印字速度をフォーマットの設定に従う */
    private static final String SETTING_PRINT_OPERATION_SPEED_FOLLOW_FORMAT = "S";

    // フォーマットプレビューの応答を待つタイムアウト時間 ms
    public static final int RESPONSE_TIMEOUT = 20000;

    private static final int START_REQUEST_DELAY = 1000;


    /**
     * Prefix for the temporary files that hold an incoming graphic and its converted form; both
     * are deleted before the call that created them returns.
     */
    private static final String BITMAP_TEMPORARY_FILE_PREFIX = "Bitmap_";

    /** プリンタのレスポンス確認時間間隔：200ミリ秒固定 */
    private static final int PRINTER_RESPONSE_ACQUISITION_INTERVAL = 200;




    /**
     * Passed to FormatHandler.getIndex to resolve the index when the request names no archive of
     * its own.
     */
    private RegisteredFormat mRegisteredFormat;

    private Context mContext;

    /**
     * Shared connection; its format-preview flag is switched on for the duration of a preview and
     * switched off in the finally block.
     */
    private PrinterConnection mPrinterConnection;

    /**
     * Holds the decoded preview between decoding and encoding; drawPaperAndMount replaces it with
     * the framed image, and handleAction recycles and clears it after encoding.
     */
    private Bitmap mBitmap = null;

    /**
     * Set to the first requested format just before framing; only its size, label gaps, corner
     * flag and print direction shape the frame.
     */
    private Format mFormat;

    /** プレビュー開始コマンド */
    private byte[] mPreviewStartCommand;

    /** プレビューキャンセルコマンド */
    private byte[] mPreviewCancelCommand;

    /**
     * Stores the collaborators only; no printer traffic happens until handleAction runs.
     */
    public FormatPreviewHandler(Context context, RegisteredFormat registeredFormat, PrinterConnection printerConnection) {
        mContext = context;
        mRegisteredFormat = registeredFormat;

        mPrinterConnection = printerConnection;
    }



    /**
     * Every outcome ends in a single Response.output call: failures set resultType to NG and a
     * message, and they leave imageData null and width, height and errorCode at 0 unless a preview
     * was produced. Parameter checks all run before any bytes reach the printer.
     */
    @Override
    public void handleAction(String commandPathInfo, Map<String, String> parameters, Map<String, File> attachments, HttpResponse httpResponse) throws HttpResponseException, IOException {

        // Each branch below assigns resultType and message before the response is written, which
        // the compiler requires because both are read after the try.
        Response.ResultTypes resultType;
        String message;
        Index index=null;
        Printer printer = null;
        String imageData = null;    // プレビュー時の画像データ（エンコード済み）
        int width = 0;
        int height = 0;
        int errorCode = 0;

        try {
            // ファームウェアダウンロード中かどうかのチェック
            Thread downloadingThread = PrinterDownloadFirmwareHandler.getDownloadingThread();
            // A live firmware download thread makes the request fail at once with the message "IN
            // PROGRESS", without touching the index or the printer.
            if (downloadingThread != null && downloadingThread.isAlive()) {
                throw new FirmwareDownloadInProgressException();
            }

            int[] formatIds = FormatInputItemHandler.getFormatIdNumbers(mContext, parameters);
            // Without "__format_id_number", field values are expected with "__format[i]."
            // prefixes, one group per requested format.
            boolean multiFormatMode = !parameters.containsKey("__format_id_number");

            // Both status-check parameters are resolved here, before the index is loaded, so an
            // invalid or conflicting value throws ParameterException before any printer traffic.
            CommandWriter.StatusCheckType statusCheckBefore = getCheckStatusBeforePrint(mContext, parameters, mPrinterConnection);
            CommandWriter.StatusCheckType statusCheckAfter = getCheckStatusAfterPrint(mContext, parameters, mPrinterConnection);

            int rotate = getRotate(mContext, parameters);

            // 索引を取得
            index = FormatHandler.getIndex(mContext, parameters, attachments, mRegisteredFormat, false);

            // A null index means no format archive is available, which is reported as NG without
            // any attempt to print.
            if (index == null) {
                resultType = Response.ResultTypes.NG;
                message = mContext.getString(R.string.no_format_archive_registered);
            } else {
                try {
                    resultType = Response.ResultTypes.OK;
                    // Slots stay null for IDs after the first missing one, because the lookup loop
                    // stops doing work once resultType becomes NG.
                    Format[] formats = new Format[formatIds.length];
                    UserDefaults userDefaults = UserDefaults.getStandardUserDefaults(mContext);
                    boolean gcEnabled = userDefaults.isGcEnabled();
                    boolean typefaceCashEnabled = userDefaults.isTypefaceCashEnabled();
                    boolean memoryMonitorDebugLog = userDefaults.isMemoryMonitorDebugLog();
                    int logLevel = userDefaults.getLogLevel();
                    message = "SUCCESSFUL";
                    Format format;
                    {
                        // Stops at the first unknown ID; the message names that ID, e.g. IDs {3,
                        // 9} with 9 missing report 9.
                        for (int i=0; i<formatIds.length; i++) {
                            if (resultType == Response.ResultTypes.OK) {
                                format = index.getFormatByIdNumber(formatIds[i]);
                                if (format == null) {
                                    resultType = Response.ResultTypes.NG;
                                    message = String.format(mContext.getString(R.string.no_format), formatIds[i]);
                                } else {
                                    try {
                                        // Works on a clone so the values and settings applied
                                        // below land on a copy rather than on the object the index
                                        // returned; if cloning throws, the uncloned object is used
                                        // and modified in place.
                                        format = (Format) format.clone();
                                    } catch (CloneNotSupportedException e) {
                                    }
                                    formats[i] = format;
                                }
                            }
                        }
                    }
                    if (resultType == Response.ResultTypes.OK) {
                        // All formats must agree on isVariableSize with the first one; e.g.
                        // {fixed, variable} fails with the mixed-type message.
                        boolean firstFormatIsVariableSize = false;
                        for (int i=0; i<formats.length; i++) {
                            if (resultType == Response.ResultTypes.OK) {
                                if (i == 0) {
                                    firstFormatIsVariableSize = formats[i].isVariableSize();
                                } else {
                                    if (formats[i].isVariableSize() != firstFormatIsVariableSize) {
                                        resultType = Response.ResultTypes.NG;
                                        message = mContext.getString(R.string.mixed_format_variable_type);
                                    }
                                }
                            }
                        }
                    }

                    // Clearing formats ensures no later step can use a partially filled array.
                    if (resultType == Response.ResultTypes.NG) {
                        formats = null;
                    }

                    // 印刷情報の生成、送信
                    List<byte[]> printCommands = null;
                    if (resultType == Response.ResultTypes.OK) {
                        // Order matters here: field values go in first, then cut, depth, speed and
                        // offset settings, and only then is the command builder created from the
                        // prepared formats.
                        Map<String, String> inputParams = getInputParameters(parameters);
                        setInputParameters(formats, multiFormatMode, inputParams);
                        setSettingsParameters(formats, mContext, parameters);
                        // The page count computed by this builder sizes the CommandWriter, while
                        // the builder's commands are generated with a copy count of 1.
                        FormatCommandBuilder formatCommandBuilder = new FormatCommandBuilder(formats);

                        // 総ページ数を算出する
                        int printPageCount = formatCommandBuilder.getPrintCommandPageCount();

                        // 指定単位がTCに設定されているかを確認
                        Boolean isTcCharacter = PrinterSendCommandHandler.isTcCharacter(mContext, parameters, mPrinterConnection);

                        CommandWriter commandWriter = new CommandWriter(mPrinterConnection, null, printPageCount, mContext);

                        printCommands = formatCommandBuilder.getPrintCommand(1, Calendar.getInstance(), gcEnabled, typefaceCashEnabled, memoryMonitorDebugLog, logLevel, mContext);

                        // Once this try is entered, the finally block below always tries to leave
                        // preview mode, whether the preview succeeded, failed or timed out.
                        try {
                            // フォーマットプレビュー開始コマンド
                            mPrinterConnection.setFormatPreview(true);
                            // Must run before the start command is queued, because both preview
                            // commands are built into instance fields here.
                            buildPreviewCommand();

                            commandWriter.setStatusFormatPreview(CommandWriter.StatusFormatPreview.START_COMMAND_SENDING);

                            // フォーマットプレビュー開始コマンド送信
                            List<byte[]> startCommand = new ArrayList<byte[]>();
                            // The start command carries the before-print status check; a false
                            // return from the writer becomes an IOException without a message, so
                            // the response message ends up null.
                            startCommand.add(mPreviewStartCommand);
                            if (!commandWriter.writePrintCommandToPrinter(startCommand, isTcCharacter, statusCheckBefore, false, statusCheckAfter, null)) {
                                throw new IOException();
                            }

                            commandWriter.setStatusFormatPreview(CommandWriter.StatusFormatPreview.PRINT_COMMAND_SENDING);

                            List<byte[]> printCommandTmp = new ArrayList<byte[]>();
                            // Only the first generated command is sent, so the preview shows just
                            // the first page; the status check before sending is NONE because it
                            // already ran with the start command.
                            printCommandTmp.add(printCommands.get(0));

                            if (!commandWriter.writePrintCommandToPrinter(printCommandTmp, isTcCharacter, CommandWriter.StatusCheckType.NONE, false, statusCheckAfter, null)){
                                throw new IOException();
                            }

                            // レスポンス待ち開始時刻
                            long currentTime = System.currentTimeMillis();
                            // Zero means nothing has been recorded yet; completion needs two
                            // consecutive reads of the same size after a change.
                            int receptionDataSize = 0;

                            while (true) {
                                // レスポンスバッファの内容を取得する。
                                // 前回確認時と大きさが変わらなくなった時点で、レスポンスデータを処理する
                                byte[] response = mPrinterConnection.getConnectedPrinter().getResponseAtByte();
                                // Example with reads every 200 ms returning lengths 0, 4096, 8192,
                                // 8192: the size moves 0, 4096, 8192, and the fourth read matches,
                                // so the buffer is treated as complete; a buffer that stays empty
                                // never completes and runs into the timeout.
                                if (0 == receptionDataSize){
                                    // 受信前は受信状態に遷移
                                    receptionDataSize = response.length;
                                } else if (receptionDataSize != response.length) {
                                    // 受信中のため、受信サイズを更新して待機を続ける
                                    receptionDataSize = response.length;
                                } else {
                                    // 受信バッファの大きさが変わらなくなったため、受信完了とみなす

                                    // バイナリデータ取得
                                    final byte[] bitmapData = getBitmapData(response);

                                    // BitmapFactory returns null for bytes it cannot decode, which
                                    // is turned into an IOException and reported as NG.
                                    mBitmap = BitmapFactory.decodeByteArray(bitmapData, 0, bitmapData.length);

                                    if (null == mBitmap) {
                                        //プレビュー画像がnull
                                        throw new IOException();
                                    }

                                    // プレビュー画像作成、送信
                                    boolean framePrinting = true;
                                    // An empty value is ignored so framing stays on; only a
                                    // non-empty value is passed to parseBoolean.
                                    String mountParameter = parameters.get(PARAMETER_NAME_MOUNT);
                                    if (mountParameter != null) {
                                        if (mountParameter.length() > 0) {
                                            framePrinting = Boolean.parseBoolean(mountParameter);
                                        }
                                    }
                                    // With several formats, the frame is sized from the first one
                                    // alone.
                                    mFormat = formats[0];
                                    drawPaperAndMount(framePrinting, rotate);

                                    // Width and height are taken after framing and rotation, so
                                    // for 90 or 270 degrees they are the swapped frame dimensions.
                                    width = mBitmap.getWidth();
                                    height = mBitmap.getHeight();
                                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                                    // PNG is lossless, so the quality argument has no effect on
                                    // the output.
                                    mBitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
                                    imageData = Base64.encodeBase64String(baos.toByteArray());
                                    // Removes any CRLF line breaks the encoder inserts, so the
                                    // image travels as one unbroken Base64 string.
                                    imageData = imageData.replaceAll("\r\n", "");

                                    if (mBitmap != null) {
                                        mBitmap.recycle();
                                        mBitmap = null;
                                    }

                                    break;
                                }

                                // 応答待ち時間を超えているため、タイムアウト
                                if (RESPONSE_TIMEOUT <= System.currentTimeMillis() - currentTime){
                                    // The 20000 ms limit is measured from the first read and
                                    // checked only after a read that did not complete, so roughly
                                    // one hundred polls happen at the 200 ms interval.
                                    throw new IOException();
                                }

                                // 指定されたミリ秒だけ待機する。
                                Thread.sleep(PRINTER_RESPONSE_ACQUISITION_INTERVAL);
                            }
                        } catch (PrinterConnectionException e) {
                            // Errors while sending or polling are reported here, but a failure in
                            // the finally block below replaces this message.
                            resultType = Response.ResultTypes.NG;
                            message = e.getMessage();
                        } catch (PrinterStatusException e) {
                            resultType = Response.ResultTypes.NG;
                            message = PrinterStatusHandler.getStatusMessage(mContext, e.getPrinterStatus());
                        } catch (InterruptedException e) {
                            resultType = Response.ResultTypes.NG;
                            message = e.getMessage();
                        } finally {
                            try {
                                // フォーマットプレビューキャンセルコマンド
                                mPrinterConnection.setFormatPreview(false);
                                // The connection's preview flag is cleared before the cancel
                                // command is sent, and the writer's state is returned to
                                // NO_PREVIEW after it, whatever happened earlier.
                                commandWriter.setStatusFormatPreview(CommandWriter.StatusFormatPreview.END_COMMAND_SENDING);

                                List<byte[]> endCommand = new ArrayList<byte[]>();
                                endCommand.add(mPreviewCancelCommand);
                                // The writer's boolean result is ignored, so a cancel that the
                                // writer reports as failed does not change the outcome.
                                commandWriter.writePrintCommandToPrinter(endCommand, isTcCharacter, CommandWriter.StatusCheckType.NONE, false, statusCheckAfter, null);

                                // 状態を初期状態に戻す
                                commandWriter.setStatusFormatPreview(CommandWriter.StatusFormatPreview.NO_PREVIEW);
                            } catch (PrinterConnectionException e) {
                                resultType = Response.ResultTypes.NG;
                                message = e.getMessage();
                            } catch (PrinterStatusException e) {
                                resultType = Response.ResultTypes.NG;
                                message = PrinterStatusHandler.getStatusMessage(mContext, e.getPrinterStatus());
                            }
                        }

                        // Printer and last status come from this writer; errorCode stays 0 when no
                        // status was received.
                        printer = commandWriter.getConnectedPrinter();
                        PrinterStatus lastReceivedStatus = commandWriter.getLastPrinterStatus();
                        if (lastReceivedStatus != null) {
                            errorCode = lastReceivedStatus.getStatusCode();
                        }
                    }
                } catch (InvalidXMLDocumentException e) {
                    // Format XML errors get the localized load-failure caption, with the exception
                    // text appended in parentheses only when it is non-empty.
                    resultType = Response.ResultTypes.NG;
                    String caption = mContext.getString(R.string.failed_to_load_format);
                    String detail = e.getMessage();
                    if (detail == null) {
                        detail = "";
                    }
                    if (detail.length() > 0) {
                        message = caption + " (" + detail + ")";
                    } else {
                        message = caption;
                    }
                } catch (InputCheckException e) {
                    resultType = Response.ResultTypes.NG;
                    message = e.getMessage();
                } catch (FieldValueException e) {
                    resultType = Response.ResultTypes.NG;
                    message = e.getMessage();
                } catch (IOException e) {
                    resultType = Response.ResultTypes.NG;
                    message = e.getMessage();
                }
            }
        } catch (ParameterException e) {
            // Index is cleared so the response for these early failures is built without index
            // data.
            index = null;
            resultType = Response.ResultTypes.NG;
            message = Response.getExceptionMessage(mContext, e);
        } catch (FileVersionException e) {
            index = null;
            resultType = Response.ResultTypes.NG;
            message = Response.getExceptionMessage(mContext, e);
        } catch (FirmwareDownloadInProgressException e) {
            index = null;
            resultType = Response.ResultTypes.NG;
            message = "IN PROGRESS";
        } catch (IOException e) {
            index = null;
            resultType = Response.ResultTypes.NG;
            message = e.getMessage();
        }

        // プリンタ情報が取得できていない場合は、接続中のプリンタを使用する
        if (printer == null) {
            // Used when no CommandWriter was created, e.g. on a parameter error, so the response
            // can still report a protocol.
            printer = mPrinterConnection.getConnectedPrinter();
        }

        PrinterProtocolType protocol;
        if (printer == null) {
            // With no connected printer at all, the protocol comes from PrinterFactory for the
            // context.
            protocol = new PrinterFactory(mContext).getProtocol();
        } else {
            protocol = printer.getProtocol();
        }

        // IOException and HttpResponseException pass through unchanged; any other throwable from
        // output is logged and wrapped in an HttpResponseException.
        try {
            Response response = new Response(mContext, parameters, httpResponse);
            response.output(resultType, commandPathInfo, message, index, protocol, errorCode, imageData, width, height);
        } catch (IOException e) {
            throw e;
        } catch (HttpResponseException e) {
            throw e;
        } catch (Throwable e) {
            String logMessage = "Failed to output http response. (" + getClass().getSimpleName() + ")";
            AppLog.e(logMessage, e, mContext);
            throw new HttpResponseException(logMessage, e);
        }

    }

    /**
     * Resolves the status check before sending from two overlapping parameters. When one is given
     * alone, the other defaults to "none"; when neither is given, "waiting" and "before" apply.
     * Examples: only timing "after" yields NONE; only ready "waiting" yields SINGLE_ITEM_SENDING;
     * ready "waiting" with timing "after" throws ParameterExclusiveException; neither parameter
     * yields MULTI or SINGLE depending on the connection.
     */
    public static CommandWriter.StatusCheckType getCheckStatusBeforePrint(Context context, Map<String, String> parameters, PrinterConnection printerConnection) throws ParameterException {
        String parameterName;
        String[] allowedValues;
        String parameterValue;

        parameterName = PARAMETER_NAME_CHECK_READY_STATUS;
        parameterValue = parameters.get(parameterName);
        if (parameterValue == null) {
            parameterValue = "";
        }
        // Presence flags for both parameters are computed before either value is defaulted,
        // because each default depends on whether the other parameter was given.
        boolean checkReadyStatusSpecified = (parameterValue.length() > 0);

        parameterName = PARAMETER_NAME_STATUS_CHECK_TIMING;
        parameterValue = parameters.get(parameterName);
        if (parameterValue == null) {
            parameterValue = "";
        }
        boolean statusCheckTimingSpecified = (parameterValue.length() > 0);

        // Reread so the default logic below starts from the raw value, independent of the timing
        // value just examined.
        parameterName = PARAMETER_NAME_CHECK_READY_STATUS;
        parameterValue = parameters.get(parameterName);
        if (parameterValue == null) {
            parameterValue = "";
        }
        if (parameterValue.length() <= 0) {
            if (statusCheckTimingSpecified) {
                parameterValue = CHECK_READY_STATUS_NONE;
            } else {
                parameterValue = DEFAULT_VALUE_CHECK_READY_STATUS;
            }
        }
        boolean checkReadyStatus;
        if (parameterValue.equalsIgnoreCase(CHECK_READY_STATUS_WAITING)) {
            checkReadyStatus = true;    // ready状態になるのまで待つ
        } else if (parameterValue.equalsIgnoreCase(CHECK_READY_STATUS_NONE)) {
            checkReadyStatus = false;   // なにもしない
        } else {
            allowedValues = new String[] {CHECK_READY_STATUS_WAITING, CHECK_READY_STATUS_NONE};
            // The message lists the two accepted values and is raised under the parameter name
            // being checked.
            throw new ParameterException(parameterName, String.format(context.getString(R.string.invalid_enum_parameter_2), (Object[])allowedValues));
        }

        parameterName = PARAMETER_NAME_STATUS_CHECK_TIMING;
        parameterValue = parameters.get(parameterName);
        if (parameterValue == null) {
            parameterValue = "";
        }
        if (parameterValue.length() <= 0) {
            if (checkReadyStatusSpecified) {
                parameterValue = STATUS_CHECK_TIMING_NONE;
            } else {
                parameterValue = DEFAULT_VALUE_STATUS_CHECK_TIMING;
            }
        }
        boolean statusCheckBefore;      // 印字前に状態を確認する
        if (parameterValue.equalsIgnoreCase(STATUS_CHECK_TIMING_BOTH) || parameterValue.equalsIgnoreCase(STATUS_CHECK_TIMING_BEFORE)) {
            statusCheckBefore = true;   // 印字前に状態を確認する
        } else if (parameterValue.equalsIgnoreCase(STATUS_CHECK_TIMING_AFTER) || parameterValue.equalsIgnoreCase(STATUS_CHECK_TIMING_NONE)) {
            statusCheckBefore = false;  // 印字前に状態を確認しない
        } else {
            allowedValues = new String[] {STATUS_CHECK_TIMING_BOTH, STATUS_CHECK_TIMING_BEFORE, STATUS_CHECK_TIMING_AFTER, STATUS_CHECK_TIMING_NONE};
            throw new ParameterException(parameterName, String.format(context.getString(R.string.invalid_enum_parameter_4), (Object[])allowedValues));
        }

        // The exclusivity check applies only when both parameters are explicitly present;
        // defaulted values cannot conflict.
        if (statusCheckTimingSpecified && checkReadyStatusSpecified) {
            if (statusCheckBefore != checkReadyStatus) {
                throw new ParameterExclusiveException(PARAMETER_NAME_CHECK_READY_STATUS, PARAMETER_NAME_STATUS_CHECK_TIMING);
            }
        }

        CommandWriter.StatusCheckType returnValue;
        // A check is required if either parameter asks for it.
        if (!(statusCheckBefore || checkReadyStatus)) {
            returnValue = CommandWriter.StatusCheckType.NONE;
        } else {
            // An explicit ready-status request always uses single-item sending, without regard to
            // the connection's mode.
            if (checkReadyStatusSpecified) {
                returnValue = CommandWriter.StatusCheckType.SINGLE_ITEM_SENDING;
            } else {
                if (printerConnection.isMultiItemSending()) {
                    returnValue = CommandWriter.StatusCheckType.MULTI_ITEM_SENDING;
                } else {
                    returnValue = CommandWriter.StatusCheckType.SINGLE_ITEM_SENDING;
                }
            }
        }

        return returnValue;
    }

    /**
     * Reads only the timing parameter; absent or empty means "before", which yields NONE. A
     * request that sets only the ready-status parameter therefore gets no check after sending.
     * Values "both" and "after" yield MULTI_ITEM_SENDING or SINGLE_ITEM_SENDING depending on the
     * connection; anything else throws ParameterException.
     */
    public static CommandWriter.StatusCheckType getCheckStatusAfterPrint(Context context, Map<String, String> parameters, PrinterConnection printerConnection) throws ParameterException {
        String parameterName;
        String[] allowedValues;
        String parameterValue;

        parameterName = PARAMETER_NAME_STATUS_CHECK_TIMING;
        parameterValue = parameters.get(parameterName);
        if (parameterValue == null || parameterValue.length() <= 0) {
            parameterValue = DEFAULT_VALUE_STATUS_CHECK_TIMING;
        }
        boolean statusCheckAfter;       // 印字後に状態を確認する
        if (parameterValue.equalsIgnoreCase(STATUS_CHECK_TIMING_BOTH) || parameterValue.equalsIgnoreCase(STATUS_CHECK_TIMING_AFTER)) {
            statusCheckAfter = true;    // 印字後に状態を確認する
        } else if (parameterValue.equalsIgnoreCase(STATUS_CHECK_TIMING_BEFORE) || parameterValue.equalsIgnoreCase(STATUS_CHECK_TIMING_NONE)) {
            statusCheckAfter = false;   // 印字後に状態を確認しない
        } else {
            allowedValues = new String[] {STATUS_CHECK_TIMING_BOTH, STATUS_CHECK_TIMING_BEFORE, STATUS_CHECK_TIMING_AFTER, STATUS_CHECK_TIMING_NONE};
            throw new ParameterException(parameterName, String.format(context.getString(R.string.invalid_enum_parameter_4), (Object[])allowedValues));
        }

        CommandWriter.StatusCheckType returnValue;
        if (!statusCheckAfter) {
            returnValue = CommandWriter.StatusCheckType.NONE;
        } else {
            if (printerConnection.isMultiItemSending()) {
                returnValue = CommandWriter.StatusCheckType.MULTI_ITEM_SENDING;
            } else {
                returnValue = CommandWriter.StatusCheckType.SINGLE_ITEM_SENDING;
            }
        }

        return returnValue;
    }

    /**
     * An absent parameter means 0 degrees, but a present empty string is not one of the four
     * accepted values and throws ParameterException. Comparison is exact, so validated values
     * parse safely, e.g. "180" returns 180.
     */
    public static int getRotate(Context context, Map<String, String> parameters) throws ParameterException {
        String parameterName;
        String parameterValue;
        int returnValue;

        parameterName = PARAMETER_NAME_ROTATE;
        parameterValue = parameters.get(parameterName);
        if (parameterValue == null) {
            returnValue = Integer.parseInt(ROTATE_0);
        } else {
            if (parameterValue.equals(ROTATE_0) || parameterValue.equals(ROTATE_90) || parameterValue.equals(ROTATE_180) || parameterValue.equals(ROTATE_270)) {
                returnValue = Integer.parseInt(parameterValue);
            } else {
                String[] allowedValues = new String[] {ROTATE_0, ROTATE_90, ROTATE_180, ROTATE_270};
                throw new ParameterException(parameterName, String.format(context.getString(R.string.invalid_enum_parameter_4), (Object[])allowedValues));
            }
        }

        return returnValue;
    }

    public static Map<String, String> getInputParameters(Map<String, String> parameters) {
        // A TreeMap holds the remaining parameters sorted by name, so the field-assignment loops
        // later see them in a fixed order.
        Map<String, String> returnValue = new TreeMap<String, String>();

        // Names consumed elsewhere in the request handling; these are dropped so they are not
        // mistaken for field values.
        Collection<String> trimNames = new ArrayList<String>();

        // フォーマットの指定
        trimNames.add("__format_archive_attach");
        trimNames.add("__format_archive_url");
        trimNames.add("__format_archive_update");
        trimNames.add("__format_id_number");

        trimNames.add(PARAMETER_NAME_CHECK_READY_STATUS);
        trimNames.add(PARAMETER_NAME_STATUS_CHECK_TIMING);

        // 位置合わせのパラメータ
        trimNames.add(PARAMETER_NAME_SETTING_PRINT_OPERATION);
        trimNames.add(PARAMETER_NAME_SETTING_PRINT_OFFSET);

        // フレームの描画
        trimNames.add(PARAMETER_NAME_MOUNT);
        // プレビュー画像の回転
        trimNames.add(PARAMETER_NAME_ROTATE);

        trimNames.add("__success_redirect_url");
        trimNames.add("__success_html_text");
        trimNames.add("__success_xsl_text");

        trimNames.add("__failure_redirect_url");
        trimNames.add("__failure_html_text");
        trimNames.add("__failure_xsl_text");

        // Every key that is not listed and not an indexed "__format_id_number[n]" passes through,
        // including other double-underscore names, and must later match a field or a visibility
        // parameter or the request is rejected.
        for (Map.Entry<String, String> entry : parameters.entrySet()) {
            String parameterName = entry.getKey();
            boolean trim = false;
            if (trimNames.contains(parameterName)) {
                trim = true;
            } else {
                // Matches indexed ID keys such as "__format_id_number[2]"; the \Q...\E quoting
                // treats the name literally.
                if (parameterName.matches("\\Q__format_id_number\\E\\[(\\d+)\\]")) {
                    trim = true;
                }
            }
            if (!trim) {
                returnValue.put(parameterName, entry.getValue());
            }
        }

        return returnValue;
    }

    /**
     * In single-format mode, each format receives the whole map, so every key must be consumed by
     * each format in turn. In multi-format mode, keys are split by their "__format[i]." prefix,
     * prefix-less keys are rejected, and the quantity of the last format is copied into the other
     * variable-size formats.
     */
    public void setInputParameters(Format[] formats, boolean multiFormatMode, Map<String, String> parameters) throws FieldValueException, InputCheckException, ParameterException {

        if (multiFormatMode) {

            Map<String, String> usedParameters = new HashMap<String, String>();

            // 複数フォーマットの項目設定値を処理する。
            for (int i=0; i<formats.length; i++) {

                // For example, i = 0 selects keys such as "__format[0].name" and passes them on as
                // "name".
                String prefix = String.format(Locale.US, PARAMETER_NAME_FORMAT_MULTIPLE_FORMAT_PREFIX, i);
                HashMap<String, String> formatParameters = new HashMap<>();
                for (String parameterName : parameters.keySet()) {
                    if (parameterName.startsWith(prefix)) {
                        String fieldName = parameterName.substring(prefix.length());
                        String value = parameters.get(parameterName);
                        formatParameters.put(fieldName, value);
                        usedParameters.put(parameterName, value);
                    }
                }

                // The prefix is passed only so that error messages name the full request key.
                setInputParameters(formats[i], formatParameters, prefix);
            }

            // 不正なパラメータがないかチェックするため、処理済みのパラメータ以外のパラメータが存在しないかチェックする。
            for (String parameterName : parameters.keySet()) {
                // Any key that matched no format prefix is reported as having no input entry.
                if (!usedParameters.containsKey(parameterName)) {
                    throw new FieldValueException(String.format(mContext.getString(R.string.no_input_entry), parameterName));
                }
            }

            // 可変長フォーマットに対する印刷数の設定を行う。
            FieldEntry quantityFieldEntry = null;
            // 複数の可変長に対して、同じ設定値を設定する。その値となる変数を宣言する。
            String variableSizeFormatQuantity = null;
            // The quantity comes from the last format: its entered value, or its default when none
            // was entered.
            Collection<FieldEntry> inputFieldEntries = formats[formats.length - 1].getInputFieldEntries();
            for (FieldEntry inputFieldEntry : inputFieldEntries) {
                if (inputFieldEntry instanceof QuantityFieldEntry) {
                    quantityFieldEntry = inputFieldEntry;
                    break;
                }
            }
            if (quantityFieldEntry != null) {
                variableSizeFormatQuantity = ((QuantityFieldEntry)quantityFieldEntry).getValue();
                if (variableSizeFormatQuantity == null) {
                    variableSizeFormatQuantity = ((QuantityFieldEntry)quantityFieldEntry).getDefaultValue();
                }
            }
            // Each earlier variable-size format takes that quantity; e.g. three variable-size
            // formats with "__format[2].qty=5" give formats 0 and 1 the value "5", while setting
            // "__format[0].qty" directly throws.
            for (int i=0; i<formats.length-1; i++) {
                if (!formats[i].isVariableSize()) {
                    continue;
                }

                inputFieldEntries = formats[i].getInputFieldEntries();
                for (FieldEntry inputFieldEntry : inputFieldEntries) {
                    if (inputFieldEntry instanceof QuantityFieldEntry) {
                        quantityFieldEntry = inputFieldEntry;
                        // A value that is already present can only have come from the request,
                        // which is not allowed for a format that is not last.
                        if (quantityFieldEntry.getValue() == null) {
                            quantityFieldEntry.setValue(variableSizeFormatQuantity);
                        } else {
                            throw new FieldValueException(String.format(mContext.getString(R.string.invalid_input_value), String.format(Locale.US, "__format[%d].", i) + quantityFieldEntry.getFieldName(), mContext.getString(R.string.invalid_print_quantity_for_variable_size_format)));
                        }
                        break;
                    }
                }
            }

        } else {

            // Note that the same parameter map goes to every format here, without prefixes.
            for (Format format : formats) {

                setInputParameters(format, parameters, null);
            }
        }
    }

    /**
     * Assigns values to fields whose names match keys exactly, a null field name being treated as
     * "". A key "<item>.visible" hides that print item only when its value is "false" in any case,
     * and any other value throws. Finally, every key must have been used as a field value or as a
     * visibility flag, otherwise FieldValueException names prefix plus key.
     */
    public void setInputParameters(Format format, Map<String, String> parameters, String prefix) throws FieldValueException, InputCheckException, ParameterException {

        if (prefix == null) {
            prefix = "";
        }

        Map<String, String> usedParameters = new HashMap<String, String>();
        String parameterName;
        String parameterValue;

        Collection<FieldEntry> inputFieldEntries = format.getInputFieldEntries();
        for (FieldEntry inputFieldEntry : inputFieldEntries) {
            parameterName = inputFieldEntry.getFieldName();
            if (parameterName == null) {
                parameterName = "";
            }

            // Containment rather than a null check, so a key mapped to null is still treated as
            // given.
            if (parameters.containsKey(parameterName)) {
                parameterValue = parameters.get(parameterName);
                usedParameters.put(parameterName, parameterValue);
                setInputParameter(inputFieldEntry, parameterValue, prefix);
            }
        }

        Collection<PrintItem> printItems = format.getPrintItems();
        parameterName = null;
        String printItemName;
        Map<String, String> usedPrintItemParameters = new HashMap<String, String>();
        for (PrintItem printItem : printItems) {
            printItemName = printItem.getPrintItemName();
            if (printItemName == null) {
                printItemName = "";
            }

            if (printItemName.length() > 0) {
                parameterName = String.format(PARAMETER_NAME_ITEM_PRINTABLE, printItemName);
                if (parameters.containsKey(parameterName)) {
                    // A key already consumed as a field name is not also read as a visibility
                    // flag.
                    if (!usedParameters.containsKey(parameterName)) {
                        parameterValue = parameters.get(parameterName);
                        if (parameterValue == null) {
                            parameterValue = "";
                        }
                        if (parameterValue.equalsIgnoreCase(ITEM_PRINTABLE_FALSE)) {
                            usedPrintItemParameters.put(parameterName, parameterValue);
                            printItem.setPrintable(false);  // 印字可否設定には、"FALSE"しか有効な値が存在しない
                        } else {
                            throw new ParameterException(parameterName, String.format(mContext.getString(R.string.invalid_enum_parameter_1), ITEM_PRINTABLE_FALSE));
                        }
                    }
                }
            }
        }

        for (String key : parameters.keySet()) {
            if (!(usedParameters.containsKey(key) || usedPrintItemParameters.containsKey(key))) {
                throw new FieldValueException(String.format(mContext.getString(R.string.no_input_entry), prefix + key));
            }
        }
    }

    /**
     * A graphic field accepts a URL to download, a PNG or JPEG data URI, or raw Base64 text, and
     * its content is converted before it is stored. Other fields get the text through setValue.
     * Every error is rethrown with the same exception type, carrying prefix plus field name in its
     * message.
     */
    private void setInputParameter(FieldEntry fieldEntry, String value, String prefix) throws FieldValueException, InputCheckException {

        if (fieldEntry instanceof GraphicFieldEntry) {
            GraphicFieldEntry graphicFieldEntry = (GraphicFieldEntry) fieldEntry;
            // The graphic is cleared first, so a failure below leaves the field empty rather than
            // holding the previous image.
            graphicFieldEntry.setGraphic((byte[]) null);

            URL downloadUrl = null;
            try {
                // A value that does not parse as a URL leaves downloadUrl null, which selects the
                // Base64 path below.
                downloadUrl = new URL(value);
            } catch (MalformedURLException e) {
            }

            File tmpFile = null;
            try {
                tmpFile = TemporaryFile.create(mContext, BITMAP_TEMPORARY_FILE_PREFIX, null);

                // For a data URI, only the text after the first comma is decoded, e.g.
                // "data:image/png;base64,iVBO..." decodes "iVBO...".
                boolean isDataUri = value.startsWith("data:image/png;base64,") || value.startsWith("data:image/jpeg;base64,");

                if (downloadUrl == null || isDataUri) {
                    try {
                        byte[] bitmapData = Base64.decodeBase64(isDataUri ? value.substring(value.indexOf(',') + 1) : value);
                        FileOutputStream out = new FileOutputStream(tmpFile);
                        try {
                            out.write(bitmapData);
                        } finally {
                            out.close();
                        }
                    } catch (IOException | IllegalArgumentException e) {
                        String fieldName = fieldEntry.getFieldName();
                        if (fieldName == null) {
                            fieldName = "";
                        }
                        String caption = mContext.getString(R.string.invalid_base64_parameter);
                        String message = String.format(mContext.getString(R.string.invalid_input_value), prefix + fieldName, caption);
                        throw new FieldValueException(message, e);
                    }
                } else {
                    try {
                        FileOutputStream out = new FileOutputStream(tmpFile);
                        try {
                            // The download streams into the temporary file; any IOException
                            // becomes a download-failure message that quotes the value.
                            UrlDownloader.downloadFile(downloadUrl, out, mContext);
                        } finally {
                            out.close();
                        }
                    } catch (IOException e) {
                        String fieldName = fieldEntry.getFieldName();
                        if (fieldName == null) {
                            fieldName = "";
                        }
                        String caption = String.format(mContext.getString(R.string.failed_to_download), value);
                        String message = String.format(mContext.getString(R.string.invalid_input_value), prefix + fieldName, caption);
                        throw new FieldValueException(message, e);
                    }
                }

                byte[] bitmapData2BeSet = null;
                // An empty download or decode stores a zero-length graphic without attempting
                // conversion.
                if (tmpFile.length() <= 0) {
                    bitmapData2BeSet = new byte[0];
                } else {
                    FileInputStream in = new FileInputStream(tmpFile);
                    try {
                        bitmapData2BeSet = convertToWindowsBitmap(mContext, in);
                    } finally {
                        try {
                            in.close();
                        } catch (IOException e) {
                        }
                    }
                }
                // A null result means the data could not be decoded as an image or could not be
                // converted.
                if (bitmapData2BeSet == null) {
                    String fieldName = fieldEntry.getFieldName();
                    if (fieldName == null) {
                        fieldName = "";
                    }
                    String caption = String.format(mContext.getString(R.string.invalid_bitmap_data), value);
                    String message = String.format(mContext.getString(R.string.invalid_input_value), prefix + fieldName, caption);
                    throw new FieldValueException(message);
                }
                // The temporary file is deleted and the variable cleared before setGraphic, so the
                // finally block does not delete it a second time.
                tmpFile.delete();
                tmpFile = null;
                try {
                    graphicFieldEntry.setGraphic(bitmapData2BeSet);
                } catch (FieldValueException e) {
                    String fieldName = fieldEntry.getFieldName();
                    if (fieldName == null) {
                        fieldName = "";
                    }
                    String message = String.format(mContext.getString(R.string.invalid_input_value), prefix + fieldName, e.getMessage());
                    throw new FieldValueException(message, e);
                }
            } catch (IOException e) {
                String fieldName = fieldEntry.getFieldName();
                if (fieldName == null) {
                    fieldName = "";
                }
                String caption = String.format(mContext.getString(R.string.invalid_bitmap_data), value);
                String message = String.format(mContext.getString(R.string.invalid_input_value), prefix + fieldName, caption);
                throw new FieldValueException(message);
            } finally {
                // The temporary file is removed on every failure path that leaves it in place.
                if (tmpFile != null) {
                    tmpFile.delete();
                }
            }

        } else {

            try {
                // Non-graphic fields validate their own text; both failure types are rewrapped
                // with the prefixed field name.
                fieldEntry.setValue(value);
            } catch (InputCheckException e) {
                String fieldName = fieldEntry.getFieldName();
                if (fieldName == null) {
                    fieldName = "";
                }
                String message = String.format(mContext.getString(R.string.invalid_input_value), prefix + fieldName, e.getMessage());
                throw new InputCheckException(message, e);
            } catch (FieldValueException e) {
                String fieldName = fieldEntry.getFieldName();
                if (fieldName == null) {
                    fieldName = "";
                }
                String message = String.format(mContext.getString(R.string.invalid_input_value), prefix + fieldName, e.getMessage());
                throw new FieldValueException(message, e);
            }
        }
    }

    /**
     * Applies the same cut, depth, speed and offset settings to each format, then switches off
     * ejection cut on every format except the last, so only the end of a multi-format run can
     * eject. Example: three formats with cut "E" keep ejection true only on the third.
     */
    public void setSettingsParameters(Format[] formats, Context context, Map<String, String> parameters) throws ParameterException, InputCheckException {
        for (int i=0; i<formats.length; i++) {
            Format format = formats[i];
            setSettingsParameters(format, context, parameters);

            if (i < formats.length - 1) {
                EjectionCutSettings ejectionCutSettings = format.getEjectionCutSettings();
                if (ejectionCutSettings != null) {
                    Boolean value = ejectionCutSettings.getValue();
                    if (value != null) {
                        if (value) {
                            ejectionCutSettings.setValue(false);
                        }
                    }
                }
            }
        }
    }

    /**
     * Parses "cut,depth,speed" and "vertical,horizontal". An absent operation parameter means
     * "S,S,S", and "S" clears a setting so the format's own value applies. An explicit value that
     * the format has no setting for throws ParameterException. Example: "3E,S,2" enables ejection
     * cut, sets sheet cut 3, follows the format's depth and sets speed "2".
     */
    public void setSettingsParameters(Format format, Context context, Map<String, String> parameters) throws ParameterException, InputCheckException {

        String parameterName;
        String parameterValue;


        String[] parameterValues = null;
        int parameterValuesLength;

        SheetCutSettings sheetCutSettings;
        EjectionCutSettings ejectionCutSettings;
        DepthSettings depthSettings;
        SpeedSettings speedSettings;

        String cut = null;
        String depth = null;
        String speed = null;

        parameterName = PARAMETER_NAME_SETTING_PRINT_OPERATION;
        parameterValue = parameters.get(parameterName);
        if (parameterValue == null) {
            parameterValue = SETTING_PRINT_OPERATION_CUT_FOLLOW_FORMAT;
            parameterValue += ",";
            parameterValue += SETTING_PRINT_OPERATION_DEPTH_FOLLOW_FORMAT;
            parameterValue += ",";
            parameterValue += SETTING_PRINT_OPERATION_SPEED_FOLLOW_FORMAT;
        }
        // String.split drops trailing empty parts, so "3" or "3,," yields one part and leaves
        // depth and speed as "", which stores "" rather than following the format.
        parameterValues = parameterValue.split(",");
        parameterValuesLength = parameterValues.length;
        cut = (parameterValuesLength > 0) ? parameterValues[0] : null;
        cut = (cut != null) ? cut : "";
        depth = (parameterValuesLength > 1) ? parameterValues[1] : null;
        depth = (depth != null) ? depth : "";
        speed = (parameterValuesLength > 2) ? parameterValues[2] : null;
        speed = (speed != null) ? speed : "";

        sheetCutSettings = format.getSheetCutSettings();
        ejectionCutSettings = format.getEjectionCutSettings();
        // "S" is matched case-insensitively, so "s" also clears both cut settings.
        if (cut.equalsIgnoreCase(SETTING_PRINT_OPERATION_CUT_FOLLOW_FORMAT)) {
            if (sheetCutSettings != null) {
                sheetCutSettings.setValue(null);
            }
            if (ejectionCutSettings != null) {
                ejectionCutSettings.setValue(null);
            }
        } else {
            int cutLastPosition = cut.length() - 1;
            // Only the last character is examined, e.g. "12E" enables ejection cut and leaves "12"
            // for the sheet-cut count.
            String lastAlphabet = cutLastPosition >= 0 ? cut.substring(cutLastPosition, cutLastPosition+1) : "";
            if (lastAlphabet.equalsIgnoreCase(SETTING_PRINT_OPERATION_CUT_EJECTION_CUT)) {
                if (ejectionCutSettings != null) {
                    ejectionCutSettings.setValue(true);
                } else {
                    throw new ParameterException(parameterName, context.getString(R.string.ejection_cut_can_not_specified));
                }
                cut = cut.substring(0, cutLastPosition);
            } else {
                if (ejectionCutSettings != null) {
                    ejectionCutSettings.setValue(false);
                }
            }

            // The digits left after removing a trailing E set the sheet-cut count; e.g. a bare "E"
            // leaves "" and the count becomes -1.
            if (cut.length() > 0) {
                if (sheetCutSettings != null) {

                    try {
                        // A non-numeric remainder, e.g. "xE" leaving "x", is reported as an
                        // invalid number.
                        sheetCutSettings.setValue(Integer.parseInt(cut));
                    } catch (NumberFormatException e) {
                        throw new ParameterException(parameterName, context.getString(R.string.invalid_number_parameter), e);
                    }
                } else {
                    throw new ParameterException(parameterName, context.getString(R.string.number_of_sheets_cut_can_not_specified));
                }
            } else {
                if (sheetCutSettings != null) {
                    // An empty cut part clears the sheet-cut count to -1 and, from the branch
                    // above, sets ejection false.
                    sheetCutSettings.setValue(-1);
                }
            }
        }

        depthSettings = format.getDepthSettings();
        // Depth follows the same pattern as cut: "S" means null, a non-empty value is stored as
        // text, and an empty part stores "".
        if (depth.equalsIgnoreCase(SETTING_PRINT_OPERATION_DEPTH_FOLLOW_FORMAT)) {
            if (depthSettings != null) {
                depthSettings.setValue(null);
            }
        } else {
            if (depth.length() > 0) {
                if (depthSettings != null){
                    depthSettings.setValue(depth);
                } else {
                    throw new ParameterException(parameterName, context.getString(R.string.depth_can_not_specified));
                }
            } else {
                if (depthSettings != null) {
                    depthSettings.setValue("");
                }
            }
        }

        speedSettings = format.getSpeedSettings();
        // Speed is handled exactly like depth.
        if (speed.equalsIgnoreCase(SETTING_PRINT_OPERATION_SPEED_FOLLOW_FORMAT)) {
            if (speedSettings != null) {
                speedSettings.setValue(null);
            }
        } else {
            if (speed.length() > 0) {
                if (speedSettings != null) {
                    speedSettings.setValue(speed);
                } else {
                    throw new ParameterException(parameterName, context.getString(R.string.speed_can_not_specified));
                }
            } else {
                if (speedSettings != null) {
                    speedSettings.setValue("");
                }
            }
        }


        String positionCorrection[] = null;
        String positionCorrectionVertical;
        String positionCorrectionHorizontal;
        int positionCorrectionLength = 0;

        parameterName = PARAMETER_NAME_SETTING_PRINT_OFFSET;
        parameterValue = parameters.get(parameterName);
        // An absent offset parameter behaves like an empty one and clears both offsets to null.
        parameterValue = (parameterValue != null) ? parameterValue : "";
        positionCorrection = parameterValue.split(",");

        positionCorrectionLength = positionCorrection.length;
        positionCorrectionVertical = (positionCorrectionLength > 0) ? positionCorrection[0] : null;
        positionCorrectionVertical = (positionCorrectionVertical != null) ? positionCorrectionVertical : "";
        positionCorrectionHorizontal = (positionCorrectionLength > 1) ? positionCorrection[1] : null;
        positionCorrectionHorizontal = (positionCorrectionHorizontal != null) ? positionCorrectionHorizontal : "";
        PositionCorrectionSettings positionCorrectionSettings = format.getPositionCorrectionSettings();

        // A non-empty part must parse as an integer, negatives included, e.g. "-5,10" gives
        // vertical -5 and horizontal 10; a format without position settings rejects any non-empty
        // part.
        if (positionCorrectionVertical.length() > 0) {
            if (positionCorrectionSettings != null) {
                try {
                    positionCorrectionSettings.setVerticalValue(Integer.parseInt(positionCorrectionVertical));
                } catch (NumberFormatException e) {
                    throw new ParameterException(parameterName, context.getString(R.string.invalid_number_parameter), e);
                }
            } else{
                throw new ParameterException(parameterName, context.getString(R.string.position_correction_can_not_specified));
            }
        } else {
            if (positionCorrectionSettings != null) {
                positionCorrectionSettings.setVerticalValue(null);
            }
        }
        if (positionCorrectionHorizontal.length() > 0) {
            if (positionCorrectionSettings != null) {
                try {
                    positionCorrectionSettings.setHorizontalValue(Integer.parseInt(positionCorrectionHorizontal));
                } catch (NumberFormatException e) {
                    throw new ParameterException(parameterName, context.getString(R.string.invalid_number_parameter), e);
                }
            } else {
                throw new ParameterException(parameterName, context.getString(R.string.position_correction_can_not_specified));
            }
        } else {
            if (positionCorrectionSettings != null) {
                positionCorrectionSettings.setHorizontalValue(null);
            }
        }
    }

    /**
     * Decodes the stream with BitmapFactory, so any format it supports is accepted. The pixels are
     * copied row by row into a smapri Bitmap of the same size, which is saved to a temporary file
     * and read back as bytes. Returns null when decoding fails or when writing or reading the file
     * throws IOException; the temporary file is deleted in every case.
     */
    private static byte[] convertToWindowsBitmap(Context context, InputStream in) {
        byte[] returnValue = null;

        Bitmap bitmap = BitmapFactory.decodeStream(in);
        if (bitmap != null) {

            final int width = bitmap.getWidth();
            final int height = bitmap.getHeight();

            jp.co.telrinia.smapri.Bitmap smapriBitmap = new jp.co.telrinia.smapri.Bitmap(width, height, 24, 0);
            // A single row buffer is reused for each of the height rows, which keeps memory to one
            // row of pixels instead of the whole image.
            int[] pixels = new int[width];
            for (int y=0; y<height; y++) {
                bitmap.getPixels(pixels, 0, width, 0, y, width, 1);
                for (int x=0; x<width; x++) {
                    smapriBitmap.setPixel(x, y, pixels[x]);
                }
            }

            // The Android bitmap is recycled as soon as its pixels are copied, releasing its
            // memory before the file work.
            bitmap.recycle();

            File outputFile = null;
            try {
                outputFile = TemporaryFile.create(context, BITMAP_TEMPORARY_FILE_PREFIX, null);
                FileOutputStream out = new FileOutputStream(outputFile);
                try {
                    smapriBitmap.save(out);
                } finally {
                    out.close();
                }

                // The array is sized from the saved file's length, so the returned bytes match the
                // file written by save.
                byte[] data = new byte[(int)outputFile.length()];
                FileInputStream fis = new FileInputStream(outputFile);
                try {
                    fis.read(data);
                } finally {
                    fis.close();
                }
                returnValue = data;
            } catch (IOException e) {
            } finally {
                if (outputFile != null) {
                    outputFile.delete();
                }
            }
        }
        return returnValue;
    }


    /**
     * フォーマットプレビュー用コマンド作成
     */
    private void buildPreviewCommand() throws IOException {

        // Both commands are laid out as DC2 followed by the Shift-JIS bytes of the text, so "PO,0"
        // and "PO,2" each produce 5 bytes, with DC2 at index 0.
        byte[] tmp = "PO,0".getBytes("Shift-JIS");
        int dlSize = 1 + tmp.length;


        // データ開始
        mPreviewStartCommand = new byte[dlSize];
        System.arraycopy(tmp, 0, mPreviewStartCommand, 1, tmp.length);
        mPreviewStartCommand[0] = DC2;

        tmp = "PO,2".getBytes("Shift-JIS");
        dlSize = 1 + tmp.length;

        mPreviewCancelCommand = new byte[dlSize];
        System.arraycopy(tmp, 0, mPreviewCancelCommand, 1, tmp.length);
        mPreviewCancelCommand[0] = DC2;
    }
    /**
     * イメージデータのみ取得
     * @param response 　イメージコマンド
     */
    private byte[] getBitmapData(byte[] response) {

        // The image starts after the second comma of the response; e.g. "AB,12,<image>" gives
        // index 6. A response with fewer than two commas leaves index at 0 and returns the whole
        // buffer. Commas that appear after the second one are left in the image data.
        int index = 0;

        int count = 0;
        for (int i = 0; response.length > i; i++){

            if (response[i] == ','){
                count++;
            }

            // 条件を満たしているため、イメージ開始位置　次の文字
            if (count == 2) {
                index = i+1;
                break;
            }
        }

        // Copies everything from index to the end, so the result length is response.length minus
        // index.
        byte[] bitmapData = new byte[response.length-index];
        System.arraycopy(response, index, bitmapData, 0, response.length-index);

        return bitmapData;
    }

    private void drawPaperAndMount(boolean framePrinting, int rotate) {

        // Corner radius in pixels, applied to both axes of the rounded label rectangle.
        final int DRAW_CORNER_RADIUS = 30;

        // 背景透過にするため
        final int[] tbMapData = new int[mBitmap.getWidth()*mBitmap.getHeight()];
        // Copying into a new ARGB_8888 bitmap lets pure white pixels become transparent, so the
        // paper and the frame drawn underneath show through; only exact Color.WHITE is replaced,
        // and near-white pixels stay opaque.
        Bitmap newbmp = Bitmap.createBitmap( mBitmap.getWidth(), mBitmap.getHeight(), Bitmap.Config.ARGB_8888);
        mBitmap.getPixels(tbMapData, 0, mBitmap.getWidth(), 0, 0, mBitmap.getWidth(), mBitmap.getHeight());

        for (int i = 0; i < (mBitmap.getHeight()); i++) {
            for (int n = 0; n < mBitmap.getWidth(); n++) {
                int position = n + (i * mBitmap.getWidth());
                // Only an opaque 0xFFFFFFFF pixel matches Color.WHITE, so a pixel that is already
                // partly transparent is left as it is.
                if (tbMapData[position] == Color.WHITE) {
                    tbMapData[position] = Color.TRANSPARENT;
                }
            }
        }

        newbmp.eraseColor(Color.argb(0, 0, 0, 0));
        newbmp.setPixels(tbMapData, 0, mBitmap.getWidth(), 0, 0, mBitmap.getWidth(), mBitmap.getHeight());
        mBitmap = newbmp;

        int labelGapV = 0;
        int labelGapR = 0;
        int labelGapL = 0;
        boolean cornerRadious = false;
        // The gaps are used only when framing; otherwise they stay 0 and the canvas has exactly
        // the format's size.
        if (framePrinting) {
            labelGapV = (int) mFormat.getLabelGapV();
            // Left and right gaps are swapped unless the direction is BACKWARD, which pairs with
            // the 180-degree turn applied to BACKWARD formats at the end.
            if (mFormat.getPrintDirection() == PrintDirectionType.BACKWARD) {
                labelGapR = (int) mFormat.getLabelGapR();
                labelGapL = (int) mFormat.getLabelGapL();
            } else {
                labelGapR = (int) mFormat.getLabelGapL();
                labelGapL = (int) mFormat.getLabelGapR();
            }
            cornerRadious = mFormat.isCornerRadious();
        }

        // The canvas is the label plus its gaps; e.g. width 400, gapR 10, gapL 20 gives a width of
        // 430, and height 300 with gapV 16 gives 316, with 8 pixels above and below.
        int height = (int)mFormat.getHeight()+labelGapV;
        int width = (int)mFormat.getWidth()+labelGapR+labelGapL;
        Bitmap frameBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas cvs = new Canvas(frameBitmap);

        cvs.drawBitmap(frameBitmap, 0, 0, null);

        Paint paint=new Paint();

        // The vertical gap is split evenly, so an odd gap loses one pixel to integer division.
        int marginTop = labelGapV/2;
        int marginBottom = labelGapV/2;
        int marginLeft = labelGapR;
        int marginRight = labelGapL;

        // The label area inside the gaps, used for the rounded fill and the rounded outline.
        RectF frameRoundRect = new RectF((float)marginLeft, (float)marginTop, (float)(width-marginRight), (float)(height-marginBottom));

        if (framePrinting) {
            
            // 外枠
            paint.setColor(0xffe0ffff);
            // The whole canvas is first filled with the gap color, then the label area is painted
            // white over it.
            cvs.drawRect(0, 0, width, height, paint);    // ここは角が丸まるということはない

            // 白い矩形を塗る
            paint.setColor(Color.WHITE);
            // The corner flag from the format picks a rounded or a square label area.
            if (cornerRadious) {
                cvs.drawRoundRect(frameRoundRect, DRAW_CORNER_RADIUS, DRAW_CORNER_RADIUS, paint);
            } else {
                cvs.drawRect(marginLeft, marginTop, width-marginRight, height-marginBottom, paint);
            }

            // 枠線を描画
            paint.setStyle(Paint.Style.STROKE);
            // The outer border and the label outline are both drawn as 1-pixel black strokes; the
            // square versions stop one pixel short so they stay on the canvas.
            paint.setStrokeWidth(1);
            paint.setColor(Color.BLACK);
            cvs.drawRect(0, 0, width-1, height-1, paint);
            if(cornerRadious){
                cvs.drawRoundRect(frameRoundRect, DRAW_CORNER_RADIUS, DRAW_CORNER_RADIUS, paint);
            } else {
                cvs.drawRect(marginLeft, marginTop, width - marginRight-1, height - marginBottom-1, paint);
            }
        } else{
            
            // ラベルを表示しないので、背景を白に塗る
            paint.setColor(Color.WHITE);
            // Without framing, the canvas already equals the format size, so this fills the whole
            // area white.
            cvs.drawRect(0, 0, mFormat.getWidth(), mFormat.getHeight(), paint);
        }

        // Shifts the preview horizontally by -(960 - width) / 2, e.g. width 800 gives x = -80, so
        // preview columns 80 to 879 fall on the canvas; marginTop aligns its top with the label.
        cvs.drawBitmap(mBitmap, -(960 - width)/2, marginTop, null);

        // 枠線に対する回転
        if (rotate != 0) {
            // The rotation is applied to the composed frame, so the gaps and outline turn together
            // with the preview content.
            Bitmap rotBitmap = frameBitmap;

            Matrix matrix = new Matrix();
            // Rotates by 360 - rotate degrees about the center, e.g. 90 requested applies 270;
            // Bitmap.createBitmap sizes the result to the rotated bounds, so 90 and 270 swap width
            // and height.
            matrix.setRotate(360 - rotate, rotBitmap.getWidth() / 2, rotBitmap.getHeight() / 2);
            frameBitmap = Bitmap.createBitmap(rotBitmap, 0, 0, rotBitmap.getWidth(),
                    rotBitmap.getHeight(), matrix, true);
        }

        // 逆方向の場合
        if (mFormat.getPrintDirection() == PrintDirectionType.BACKWARD) {

            // 逆方向の場合、180度回転させて位置補正
            Matrix matrix = new Matrix();
            // Scaling by -1 on both axes is a 180-degree turn, applied after any requested
            // rotation.
            matrix.preScale(-1,-1);

            // 回転済みのframeBitmapに対して、さらに回転をかけるため、frameBitmapを元画像として指定させる
            frameBitmap = Bitmap.createBitmap(frameBitmap, 0, 0, frameBitmap.getWidth(),frameBitmap.getHeight(), matrix, true);
        }

        // The framed, rotated image replaces mBitmap for encoding in handleAction.
        mBitmap = frameBitmap;
    }


}
