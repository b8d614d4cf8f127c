/*
 * Handles an HTTP request that reports the printer's current status. handleAction refuses to run
 * during a firmware download; otherwise it connects, reads the status and answers with a text
 * summary, the numeric status code and the printer's protocol. On failure the code is 0 and the
 * protocol is taken from PrinterFactory instead of the live printer. getStatusMessage builds the
 * summary from getDetailStatusMessage, which maps each detail status to a localized string, and
 * from getWarningMessage, which lists near-end and stop conditions.
 */
package jp.co.telrinia.android.smapri.driver.handler;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.util.Map;

import jp.co.telrinia.android.printer.Printer;
import jp.co.telrinia.android.printer.PrinterBatteryStatusType;
import jp.co.telrinia.android.printer.PrinterBufferStatusType;
import jp.co.telrinia.android.printer.PrinterDetailStatusType;
import jp.co.telrinia.android.printer.PrinterOnlineStatusType;
import jp.co.telrinia.android.printer.PrinterProtocolType;
import jp.co.telrinia.android.printer.PrinterRibbonStatusType;
import jp.co.telrinia.android.printer.PrinterStatus;
import jp.co.telrinia.android.smapri.driver.AppLog;
import jp.co.telrinia.android.smapri.driver.PrinterFactory;
import jp.co.telrinia.android.smapri.driver.R;
import jp.co.telrinia.android.smapri.driver.printer.PrinterConnection;
import jp.co.telrinia.android.smapri.driver.printer.PrinterConnectionException;
import jp.co.telrinia.android.smapri.driver.utils.HttpResponse;
import jp.co.telrinia.android.smapri.driver.utils.HttpResponseException;
import jp.co.telrinia.android.smapri.driver.utils.HttpServer;

/**
 * Printer status action
 *
 */
public class PrinterStatusHandler implements HttpServer.ActionHandler {

    private Context mContext;
    private PrinterConnection mPrinterConnection;

    public PrinterStatusHandler(Context context, PrinterConnection printerConnection) {
        mContext = context;
        mPrinterConnection = printerConnection;
    }

    /* (non-Javadoc)
     * @see jp.co.telrinia.android.smapri.driver.utils.HttpServer.ActionHandler#handleAction(java.lang.String, java.util.Map, java.util.Map, jp.co.telrinia.android.smapri.driver.utils.HttpResponse)
     */
    public void handleAction(String path, Map<String, String> param, Map<String, File> attached, HttpResponse httpResponse)
            throws HttpResponseException, IOException {
        // initial value.
        Response.ResultTypes result;
        // Placeholders for the values every response carries. Each path through the try below
        // assigns them.
        int statusCode = 0;
        String status = "";
        PrinterProtocolType protocol = null;

        try {
            Thread thread = PrinterDownloadFirmwareHandler.getDownloadingThread();
            if (thread != null && thread.isAlive()) {
                throw new FirmwareDownloadInProgressException();
            }

            // connect() returns the connected printer, whose protocol is reported on success.
            Printer printer = mPrinterConnection.connect();

            // The status is read on the same connection just opened, so connection failures from
            // either call land in the same catch.
            PrinterStatus printerStatus = mPrinterConnection.getStatus();

            result = Response.ResultTypes.OK;
            status = getStatusMessage(mContext, printerStatus);
            statusCode = printerStatus.getStatusCode();
            protocol = printer.getProtocol();
        } catch (PrinterConnectionException e) {
            result = Response.ResultTypes.NG;
            status = e.getMessage();
            statusCode = 0;
            // With no live printer to ask, the protocol is reported from a PrinterFactory.
            PrinterFactory factory = new PrinterFactory(mContext);
            protocol = factory.getProtocol();
        } catch (FirmwareDownloadInProgressException e) {
            result = Response.ResultTypes.NG;
            status = "IN PROGRESS";
            statusCode = 0;
            // The firmware-busy case reports the same fallback protocol and a zero status code as
            // a connection failure, differing only in its status text.
            PrinterFactory factory = new PrinterFactory(mContext);
            protocol = factory.getProtocol();
        }

        // The status text is reused for the failure message, which is logged and wrapped; I/O and
        // HTTP response exceptions are rethrown unchanged.
        try {
            Response response = new Response(mContext, param, httpResponse);
            response.output(result, path, status, protocol, statusCode);
        } catch(IOException e) {
            throw e;
        } catch(HttpResponseException e) {
            throw e;
        } catch (Throwable e) {
            String caller = this.getClass().getSimpleName();
            status = "Failed to output http response. (" + caller + ")";
            AppLog.e(status, e);
            throw new HttpResponseException(status, e);
        }
    }

    /**
     * Produces "<detail>:<warnings>" for ONLINE and OFFLINE, "<error label>:<detail>" for ERROR,
     * and the unknown text for any other online status. A null status gives its own localized
     * text. For example, ONLINE with ONLINE_IDLE and a near-end battery yields the idle text, a
     * colon, then the battery-near-end text.
     */
    public static String getStatusMessage(Context context, PrinterStatus printerStatus) {
        String result;
        if (printerStatus == null) {
            result = context.getString(R.string.printer_status_null);
        } else {
            PrinterOnlineStatusType onlineStatus = printerStatus.getOnlineStatus();
            PrinterDetailStatusType detailStatus = printerStatus.getDetailStatus();
            switch (onlineStatus) {
            case OFFLINE:
            case ONLINE:
                // normal
                result = getDetailStatusMessage(context, detailStatus);
                // Warnings are appended even when empty, in which case the result ends with a bare
                // ":".
                String warning = getWarningMessage(context, printerStatus);
                result += ":" + warning;
                break;
            case ERROR:
                // error
                result = context.getString(R.string.printer_status_error);
                result += ":" + getDetailStatusMessage(context, detailStatus);
                break;

            default:
                result = context.getString(R.string.printer_status_unknown);
                break;
            }
        }

        return result;
    }
    /**
     * Maps each listed detail status to its own localized string. Any value without a case falls
     * back to the unknown-status text.
     */
    public static String getDetailStatusMessage(Context context, PrinterDetailStatusType detailStatus) {
        String result;
        switch (detailStatus) {
        case OFFLINE:
            result = context.getString(R.string.printer_status_offline);
            break;
        case ONLINE_IDLE:
            result = context.getString(R.string.printer_status_idle);
            break;
        case ONLINE_PRINTING:
            result = context.getString(R.string.printer_status_printing);
            break;
        case ONLINE_WAITING:
            result = context.getString(R.string.printer_status_waiting);
            break;
        case ONLINE_EDITING:
            result = context.getString(R.string.printer_status_editing);
            break;
        case ERROR_BUFFER_FULL:
            result = context.getString(R.string.printer_status_error_buffer_full);
            break;
        case ERROR_HEAD_OPEN:
            result = context.getString(R.string.printer_status_error_head_open);
            break;
        case ERROR_PAPER_END:
            result = context.getString(R.string.printer_status_error_paper_end);
            break;
        case ERROR_RIBBON_END:
            result = context.getString(R.string.printer_status_error_ribbon_end);
            break;
        case ERROR_MEDIA:
            result = context.getString(R.string.printer_status_error_media);
            break;
        case ERROR_SENSOR:
            result = context.getString(R.string.printer_status_error_sensor);
            break;
        case ERROR_HEAD:
            result = context.getString(R.string.printer_status_error_head);
            break;
        case ERROR_COVER_OPEN:
            result = context.getString(R.string.printer_status_error_cover_open);
            break;
        case ERROR_CARD:
            result = context.getString(R.string.printer_status_error_card);
            break;
        case ERROR_MEMORY_FULL:
            result = context.getString(R.string.printer_status_error_memory_full);
            break;
        case ERROR_CUTTER:
            result = context.getString(R.string.printer_status_error_cutter);
            break;
        case ERROR_OTHER:
            result = context.getString(R.string.printer_status_error_other);
            break;

        case ERROR_CUTTER_SENSOR:
            result = context.getString(R.string.printer_status_error_cutter_sensor);
            break;
        case ERROR_STACKER_REFINDER:
            result = context.getString(R.string.printer_status_error_stacker_refinder);
            break;
        case ERROR_IC_TAG:
            result = context.getString(R.string.printer_status_error_ic_tag);
            break;
        case ERROR_RFID_PROTECT:
            result = context.getString(R.string.printer_status_error_rfid_protect);
            break;
        case ERROR_BATTERY:
            result = context.getString(R.string.printer_status_error_battery);
            break;
        case ERROR_HEAD_HEATING_PROTECTION:
            result = context.getString(R.string.printer_status_error_head_heating_protection);
            break;

        default:
            result = context.getString(R.string.printer_status_unknown);
            break;
        }
        return result;
    }
    /**
     * Collects battery near end, ribbon near end, buffer near full and stop, in that order, joined
     * with "&". The no-error text is added when battery, ribbon and buffer are all NORMAL,
     * regardless of the stop flag. A stopped printer with normal supplies therefore yields the
     * stop text, then "&", then the no-error text.
     */
    public static String getWarningMessage(Context context, PrinterStatus printerStatus) {
        String result = "";

        PrinterBatteryStatusType batteryStatus = printerStatus.getBatteryStatus();
        if (batteryStatus == PrinterBatteryStatusType.NEAR_END) {
            if (result.length() > 0) {
                result += "&";
            }
            result += context.getString(R.string.printer_status_battery_near_end);
        }

        PrinterRibbonStatusType ribbonStatus = printerStatus.getRibbonStatus();
        if (ribbonStatus == PrinterRibbonStatusType.NEAR_END) {
            if (result.length() > 0) {
                result += "&";
            }
            result += context.getString(R.string.printer_status_ribbon_near_end);
        }

        PrinterBufferStatusType bufferStatus = printerStatus.getBufferStatus();
        if (bufferStatus == PrinterBufferStatusType.NEAR_FULL) {
            if (result.length() > 0) {
                result += "&";
            }
            result += context.getString(R.string.printer_status_buffer_near_full);
        }

        boolean stopStatus = printerStatus.getStopStatus();
        if (stopStatus) {
            if (result.length() > 0) {
                result += "&";
            }
            result += context.getString(R.string.printer_status_stop);
        }

        // The result stays empty only when no warning above applies and at least one of the three
        // statuses is neither NORMAL nor the value checked above.
        if (batteryStatus == PrinterBatteryStatusType.NORMAL &&
                ribbonStatus == PrinterRibbonStatusType.NORMAL &&
                bufferStatus == PrinterBufferStatusType.NORMAL) {
            if (result.length() > 0) {
                result += "&";
            }
            result += context.getString(R.string.printer_status_no_error);
        }

        return result;
    }
}
