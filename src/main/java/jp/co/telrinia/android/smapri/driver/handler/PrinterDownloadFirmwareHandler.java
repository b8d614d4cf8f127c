/*
 * Handles an HTTP action that sends firmware to the printer on a background thread. It refuses
 * while a format print thread, a download thread or unpaused spooler jobs are active. It then
 * stages the firmware as a fixed file in the app's files directory, either by copying an
 * attachment or by downloading a URL, and validates the reboot mode and download protocol.
 * RunnableFirmwareDownload.prepare runs on the request thread, and only if it succeeds is the
 * runnable started on a new thread stored in a lock-guarded static field. The connect and
 * disconnect handlers read that field to refuse work during a download. The response carries the
 * protocol type and last printer status code.
 */
package jp.co.telrinia.android.smapri.driver.handler;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Map;

import jp.co.telrinia.android.printer.Printer;
import jp.co.telrinia.android.printer.PrinterErrorException;
import jp.co.telrinia.android.printer.PrinterProtocolType;
import jp.co.telrinia.android.printer.PrinterStatus;
import jp.co.telrinia.android.smapri.driver.AppLog;
import jp.co.telrinia.android.smapri.driver.PrinterFactory;
import jp.co.telrinia.android.smapri.driver.R;
import jp.co.telrinia.android.smapri.driver.printer.PrinterConnection;
import jp.co.telrinia.android.smapri.driver.printer.PrinterConnectionException;
import jp.co.telrinia.android.smapri.driver.printer.PrinterStatusException;
import jp.co.telrinia.android.smapri.driver.printer.RunnableFirmwareDownload;
import jp.co.telrinia.android.smapri.driver.spooler.Spooler;
import jp.co.telrinia.android.smapri.driver.utils.FileUtility;
import jp.co.telrinia.android.smapri.driver.utils.HttpResponse;
import jp.co.telrinia.android.smapri.driver.utils.HttpResponseException;
import jp.co.telrinia.android.smapri.driver.utils.HttpServer;
import jp.co.telrinia.android.smapri.driver.utils.UrlDownloader;

/**
 * Handler that downloads firmware to the printer.
 */
public class PrinterDownloadFirmwareHandler implements HttpServer.ActionHandler {

    /**
     * The attachment key is looked up in the attached files map; the other keys come from the
     * request parameters.
     */
    private static final String PARAMETER_NAME_FIRMWARE_ATTACH = "__firmware_attach";
    private static final String PARAMETER_NAME_FIRMWARE_URL = "__firmware_url";
    private static final String PARAMETER_NAME_REBOOT_MODE = "__reboot_mode";
    private static final String PARAMETER_NAME_DOWNLOAD_PROTOCOL = "__download_protocol";

    /**
     * "0" makes the runnable reconnect immediately after reboot, while "1" does not; an absent or
     * empty value means "0".
     */
    private static final String REBOOT_MODE_REBOOT_ONLY = "0";
    private static final String REBOOT_MODE_INITIALIZATION = "1";
    private static final String REBOOT_MODE_DEFAULT = REBOOT_MODE_REBOOT_ONLY;

    /**
     * Only "0" is accepted; any other value is rejected in handleAction.
     */
    private static final String DOWNLOAD_PROTOCOL_0 = "0";
    private static final String DOWNLOAD_PROTOCOL_DEFAULT = DOWNLOAD_PROTOCOL_0;

    /**
     * One fixed name, so each request deletes and rewrites the same staged file.
     */
    private static final String FIRMWARE_FILE_NAME = "firmware.dat";

    /**
     * Shared by all handler instances; it holds the last started thread and is never cleared, so
     * readers must check isAlive.
     */
    private static Thread mDownloadingThread = null;
    /**
     * Lock shared by the getter and setter so request threads see the latest thread reference.
     */
    private static Object mDownloadingThreadSyncObject = new Object();

    private Context mContext;
    private PrinterConnection mPrinterConnection;
    private Spooler mSpooler;

    /**
     * Constructor
     *
     * @param context Android context
     * @param printerConnection printer connection object instance
     * @param spooler spooler instance
     */
    public PrinterDownloadFirmwareHandler(Context context,
            PrinterConnection printerConnection, Spooler spooler) {
        super();
        mContext = context;
        mPrinterConnection = printerConnection;
        mSpooler = spooler;
    }

    /**
     * Static method to get downloading worker thread instance.
     *
     * @return last started worker thread instance (return null if none
     *         has been started)
     */
    public static Thread getDownloadingThread() {
        synchronized (mDownloadingThreadSyncObject) {
            return mDownloadingThread;
        }
    }

    private static void setDownloadingThread(Thread thread) {
        synchronized (mDownloadingThreadSyncObject) {
            mDownloadingThread = thread;
        }
    }

    @Override
    public void handleAction(String path, Map<String, String> parameters,
            Map<String, File> attachedFiles, HttpResponse httpResponse)
            throws IOException, HttpResponseException {

        Response.ResultTypes result = Response.ResultTypes.NG;
        String detail = "";
        Printer printer = null;
        // Sent as 0 when the runnable has no last status, including when validation failed before
        // it was created.
        int printerStatusCode = 0;

        try {
            boolean alive;
            // An alive print thread, an alive download thread, or a running spooler with queued
            // jobs each cause an NG "IN PROGRESS" result.
            Thread thread = FormatPrintHandler.getPrintingThread();
            if ((thread != null) && (thread.isAlive())) {
                throw new FormatPrintInProgressException();
            }

            thread = getDownloadingThread();
            if ((thread != null) && (thread.isAlive())) {
                throw new FirmwareDownloadInProgressException();
            }

            alive = mSpooler.isAlive();
            int count = mSpooler.getPrintJobCount();
            boolean paused = mSpooler.isPaused();
            // A paused spooler or an empty queue lets the download proceed even while the spooler
            // is alive.
            if (alive && (count > 0) && !paused) {
                throw new FormatPrintInProgressException();
            }

            // Runs before the reboot mode and protocol checks, so an invalid value there still
            // replaces the staged file; an IOException while staging is not caught and leaves
            // handleAction before any response is written.
            File firmware = getFirmware(mContext, parameters, attachedFiles);
            String rebootMode = getRebootMode(mContext, parameters);
            boolean connectImmediately = false;
            if (rebootMode
                    .equalsIgnoreCase(REBOOT_MODE_REBOOT_ONLY)) {
                connectImmediately = true;
            } else if (rebootMode
                    .equalsIgnoreCase(REBOOT_MODE_INITIALIZATION)) {
                connectImmediately = false;
            } else {
                String format = mContext.getString(R.string.invalid_enum_parameter_2);
                String message = String.format(format,
                        REBOOT_MODE_REBOOT_ONLY, REBOOT_MODE_INITIALIZATION);
                throw new ParameterException(PARAMETER_NAME_REBOOT_MODE, message);
            }
            String downloadProtocol = getDownloadProtocol(mContext, parameters);
            // Rejects any value other than "0", for example "1", using the exception's default
            // message.
            if (false == downloadProtocol
                    .equalsIgnoreCase(DOWNLOAD_PROTOCOL_0)) {
                throw new ParameterException(PARAMETER_NAME_DOWNLOAD_PROTOCOL);
            }

            RunnableFirmwareDownload runnable = new RunnableFirmwareDownload(
                    mContext, firmware, mPrinterConnection, rebootMode,
                    connectImmediately, mSpooler);
            try {
                // prepare runs synchronously; if it throws, no thread is started and the static
                // field keeps its previous thread.
                runnable.prepare();

                thread = new Thread(runnable);
                // Stored before start so later requests find this thread through
                // getDownloadingThread.
                setDownloadingThread(thread);
                thread.start();

                result = Response.ResultTypes.OK;
                // OK means only that the download thread started; its result is not reported here.
                detail = "IN PROGRESS";

            } catch (PrinterConnectionException e) {
                result = Response.ResultTypes.NG;
                detail = e.getMessage();
            } catch (PrinterStatusException e) {
                result = Response.ResultTypes.NG;
                PrinterStatus status = e.getPrinterStatus();
                // A status failure is described by the status message shared with
                // PrinterStatusHandler.
                detail = PrinterStatusHandler.getStatusMessage(mContext, status);
            } catch (PrinterErrorException e) {
                result = Response.ResultTypes.NG;
                detail = e.getMessage();
            }

            // Read even after prepare failed, so the response can carry the printer and status
            // reached during the attempt.
            printer = runnable.getConnectedPrinter();
            PrinterStatus status = runnable.getLastPrinterStatus();
            if (status == null) {
                printerStatusCode = 0;
            } else {
                printerStatusCode = status.getStatusCode();
            }

        } catch (ParameterException e) {
            result = Response.ResultTypes.NG;
            detail = Response.getExceptionMessage(mContext, e);

        } catch (FormatPrintInProgressException | FirmwareDownloadInProgressException e) {
            result = Response.ResultTypes.NG;
            detail = "IN PROGRESS";
        }

        // The protocol source falls back in order: runnable printer, then the connection's current
        // printer, then the configuration.
        if (printer == null) {
            printer = mPrinterConnection.getConnectedPrinter();
        }

        PrinterProtocolType protocolType;
        if (printer == null) {
            // Take protocol type from configuration file.
            PrinterFactory factory = new PrinterFactory(mContext);
            protocolType = factory.getProtocol();
        } else {
            protocolType = printer.getProtocol();
        }

        try {
            Response response = new Response(mContext, parameters, httpResponse);
            // Unlike the connect handler, this response also includes the protocol type and status
            // code.
            response.output(result, path, detail, protocolType, printerStatusCode);

        } catch (IOException e) {
            throw e;
        } catch (HttpResponseException e) {
            throw e;
        } catch (Throwable e) {
            String name = this.getClass().getSimpleName();
            String message = "Failed to output http response. ("
                    + name + ")";
            AppLog.e(message, e);
            throw new HttpResponseException(message, e);
        }
    }

    /**
     * Gets firmware file (copies attached file or downloads it).
     *
     * @param context Android context
     * @param parameters method call parameters to be received
     * @param attachedFiles attached files to be received
     * @return local firmware file instance
     * @throws ParameterException if both or neither of attached file and
     *             file url are specified, or the url can not be downloaded.
     * @throws IOException Failed to write local firmware file.
     */
    private File getFirmware(Context context, Map<String, String> parameters,
            Map<String, File> attachedFiles) throws ParameterException, IOException {

        // Attached file
        File srcFirmwareFile = attachedFiles.get(PARAMETER_NAME_FIRMWARE_ATTACH);
        // A zero-length attachment is treated as absent, so it counts neither for the exclusivity
        // check nor as a source.
        if ((srcFirmwareFile != null) && (srcFirmwareFile.length() <= 0)) {
            srcFirmwareFile = null;
        }
        String url = parameters.get(PARAMETER_NAME_FIRMWARE_URL);
        if (url == null) {
            url = "";
        }
        // Giving both sources is rejected here; giving neither is rejected at the end of the
        // method.
        if ((srcFirmwareFile != null) && (url.length() > 0)) {
            throw new ParameterExclusiveException(
                    PARAMETER_NAME_FIRMWARE_ATTACH,
                    PARAMETER_NAME_FIRMWARE_URL);
        }

        File firmwareFile = getFirmwareFile();
        // The previous staged file is removed before a copy or download writes a fresh one.
        if (firmwareFile.isFile()) {
            firmwareFile.delete();
        }

        if (srcFirmwareFile != null) {
            FileUtility.copyFile(srcFirmwareFile, firmwareFile);

        } else if (url.length() > 0) {
            // The stream is opened before the URL is parsed, so even a malformed URL leaves an
            // empty staged file; finally closes it on every path.
            FileOutputStream output = new FileOutputStream(firmwareFile);
            try {
                URL targetUrl = new URL(url);
                UrlDownloader.downloadFile(targetUrl, output, context);

            } catch (MalformedURLException e) {
                // Both failures are reported against the URL key with a localized message, and the
                // download failure message also includes the URL.
                AppLog.e("Firmware data specified url can not be downloaded. ("
                        + url + ")", e);
                String message = context.getString(R.string.malformed_url);
                throw new ParameterException(PARAMETER_NAME_FIRMWARE_URL, message, e);

            } catch (IOException e) {
                AppLog.e("Firmware data specified url can not be downloaded. ("
                        + url + ")", e);
                String format = context.getString(R.string.failed_to_download);
                String message = String.format(format, url);
                throw new ParameterException(PARAMETER_NAME_FIRMWARE_URL, message, e);

            } finally {
                output.close();
            }
        } else {
            throw new ParameterNotSpecifiedOrException(
                    PARAMETER_NAME_FIRMWARE_ATTACH, PARAMETER_NAME_FIRMWARE_URL);
        }
        return firmwareFile;
    }

    private static String getDownloadProtocol(Context context,
            Map<String, String> parameters) {
        // Download protocol
        String downloadProtocol = parameters.get(PARAMETER_NAME_DOWNLOAD_PROTOCOL);
        // A null or empty value falls back to the default "0".
        if (downloadProtocol == null) {
            downloadProtocol = DOWNLOAD_PROTOCOL_DEFAULT;
        } else if (downloadProtocol.length() <= 0) {
            downloadProtocol = DOWNLOAD_PROTOCOL_DEFAULT;
        }
        return downloadProtocol;
    }

    private static String getRebootMode(Context context,
            Map<String, String> parameters) {
        // Reboot mode
        String rebootMode = parameters.get(PARAMETER_NAME_REBOOT_MODE);
        // A missing value is treated as empty, and empty becomes the default reboot mode "0".
        if (rebootMode == null) {
            rebootMode = "";
        }
        if (rebootMode.length() <= 0) {
            rebootMode = REBOOT_MODE_DEFAULT;
        }
        return rebootMode;
    }

    private File getFirmwareFile() {
        // The staged file lives in the app's internal files directory under the fixed name.
        File dirFiles = mContext.getFilesDir();
        File file = new File(dirFiles.getPath(), FIRMWARE_FILE_NAME);
        return file;
    }
}
