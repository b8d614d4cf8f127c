/*
 * Handles an HTTP request that sends caller-supplied raw bytes to the printer and returns whatever
 * the printer answers. handleAction first refuses to run while the firmware download thread is
 * alive. It then decodes the send data and receive termination data using the shared encoding
 * parameter (base64 by default, or hex), parses the optional receive byte count, connects and
 * writes. The reply bytes are re-encoded with that same encoding for the response. Parameter,
 * connection and firmware-busy failures become an NG response, while failures in writing the
 * response are rethrown or wrapped for the server.
 */
package jp.co.telrinia.android.smapri.driver.handler;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.Map;

import jp.co.telrinia.android.smapri.driver.AppLog;
import jp.co.telrinia.android.smapri.driver.R;
import jp.co.telrinia.android.smapri.driver.printer.PrinterConnection;
import jp.co.telrinia.android.smapri.driver.printer.PrinterConnectionException;
import jp.co.telrinia.android.smapri.driver.utils.HttpResponse;
import jp.co.telrinia.android.smapri.driver.utils.HttpResponseException;
import jp.co.telrinia.android.smapri.driver.utils.HttpServer;

import org.apache.commons.net.util.Base64;

/**
 * Printer send_raw_data action
 */
public class PrinterSendRawDataHandler implements HttpServer.ActionHandler {
    /**
     * Request parameter names, each read from the param map passed to handleAction.
     */
    private static final String PARAMETER_NAME_SEND_DATA = "__send_data";
    private static final String PARAMETER_NAME_RECEIVE_BYTE_COUNT = "__receive_byte_count";
    private static final String PARAMETER_NAME_RECEIVE_TERMINATION_DATA = "__receive_termination_data";
    private static final String PARAMETER_NAME_ENCODING = "__encoding";

    /**
     * Accepted values of the encoding parameter, compared case-insensitively. getEncoding supplies
     * base64 when the parameter is absent or empty.
     */
    private static final String ENCODING_TYPE_BASE64 = "base64";
    private static final String ENCODING_TYPE_HEX = "hex";

    private Context mContext;
    private PrinterConnection mPrinterConnection;
    public PrinterSendRawDataHandler(Context context, PrinterConnection printerConnection) {
        mContext = context;
        mPrinterConnection = printerConnection;
    }

    public void handleAction(String path, Map<String, String> param,
            Map<String, File> attached, HttpResponse httpResponse)
                    throws HttpResponseException, IOException {
        // Starts as NG, so catch branches that do not set it, such as the connection and
        // firmware-busy cases, report failure.
        Response.ResultTypes result = Response.ResultTypes.NG;
        String message = null;
        String data = null;
        String encoding = null;

        try {
            // A live firmware download thread blocks raw sends. The check runs before any
            // parameter is parsed or the connection is touched.
            Thread thread = PrinterDownloadFirmwareHandler.getDownloadingThread();
            if (thread != null && thread.isAlive()) {
                throw new FirmwareDownloadInProgressException();
            }

            // All three parameters are decoded before connecting. A malformed value or an unknown
            // encoding is therefore reported as a parameter error without opening the printer
            // connection.
            byte[] sendData = getSendData(mContext, param);
            int recieveByteCount = getReceiveByteCount(mContext, param);
            byte[] recieveTerminationData = getReceiveTerminationData(mContext, param);
            mPrinterConnection.connect();
            // The byte count and termination data come straight from the request. When absent,
            // they arrive here as -1 and as a zero-length array respectively.
            byte[] recieveData = mPrinterConnection.writeData(sendData, recieveByteCount,
                                                                    recieveTerminationData, -1);
            // With no reply, both data and encoding stay null in the response.
            if (recieveData == null) {
                data = null;
            } else {
                // The reply uses the same encoding as the request. For example, a hex request
                // answered by the single byte 0x06 returns the data "06".
                encoding = getEncoding(param);
                if (encoding.equalsIgnoreCase(ENCODING_TYPE_BASE64)) {
                    data = toBase64StringFromByteArray(recieveData);
    
                } else if (encoding.equalsIgnoreCase(ENCODING_TYPE_HEX)) {
                    data = toHexStringFromByteArray(recieveData);
    
                } else {
                    message = mContext.getString(R.string.invalid_enum_parameter_2);
                    message = String.format(message,
                            PrinterSendRawDataHandler.ENCODING_TYPE_BASE64,
                            PrinterSendRawDataHandler.ENCODING_TYPE_HEX);
                    throw new ParameterException(PARAMETER_NAME_ENCODING, message);
                }
            }

            result = Response.ResultTypes.OK;
            message = "SUCCESSFUL";

        } catch (PrinterConnectionException e) {
            message = e.getMessage();
            // Clearing encoding and data ensures the NG response carries no payload. result is
            // still NG from its initial value.
            encoding = null;
            data = null;

        } catch (ParameterException e) {
            message = Response.getExceptionMessage(mContext, e);
            result = Response.ResultTypes.NG;
            encoding = null;
            data = null;

        } catch (FirmwareDownloadInProgressException e) {
            // The firmware-busy response keeps the NG initial result and null encoding and data.
            message = "IN PROGRESS";

        }
        // IOException and HttpResponseException pass through unchanged. Any other failure while
        // building or writing the response is logged and wrapped in an HttpResponseException whose
        // message names this handler's class.
        try {
            Response response = new Response(mContext, param, httpResponse);
            response.output(result, path, message, encoding, data);
        } catch(IOException e) {
            throw e;
        } catch(HttpResponseException e) {
            throw e;
        } catch (Throwable e) {
            String caller = this.getClass().getSimpleName();
            message = "Failed to output http response. (" + caller + ")";
            AppLog.e(message, e);
            throw new HttpResponseException(message, e);
        }
    }

    /**
     * Reads and decodes the required send data. A missing or empty value throws
     * ParameterNotSpecifiedException. Decoder failures are logged and turned into a
     * ParameterException with a localized message, and an encoding other than base64 or hex is
     * reported against the encoding parameter.
     */
    public static byte[] getSendData(Context context, Map<String, String> param)
                                                                    throws ParameterException {
        String value = param.get(PARAMETER_NAME_SEND_DATA);
        if (value == null) {
            value = "";
        }

        // The value is necessary
        if (value.length() <= 0) {
            throw new ParameterNotSpecifiedException(PARAMETER_NAME_SEND_DATA);
        }

        // Encoding
        String encoding = getEncoding(param);
        if (encoding.equalsIgnoreCase(ENCODING_TYPE_BASE64)) {
            try {
                return toByteArrayFromBase64String(value);

            } catch (IllegalArgumentException e) {
                String message = "Send data can not be decoded with base64.";
                AppLog.e(message, e);
                message = context.getString(R.string.invalid_base64_parameter);
                throw new ParameterException(PARAMETER_NAME_SEND_DATA, message, e);
            }

        } else if (encoding.equalsIgnoreCase(ENCODING_TYPE_HEX)) {
            try {
                return toByteArrayFromHexString(value);

            } catch (NumberFormatException e) {
                String message = "Send data can not be decoded with hex.";
                AppLog.e(message, e);
                message = context.getString(R.string.invalid_hexadecimal_parameter);
                throw new ParameterException(PARAMETER_NAME_SEND_DATA, message, e);
            }

        } else {
            String message = context.getString(R.string.invalid_enum_parameter_2);
            message = String.format(message,
                    PrinterSendRawDataHandler.ENCODING_TYPE_BASE64,
                    PrinterSendRawDataHandler.ENCODING_TYPE_HEX);
            throw new ParameterException(PARAMETER_NAME_ENCODING, message);
        }
    }

    /**
     * Parses the optional receive byte count as a decimal int and returns -1 when it is absent.
     * Text such as "12a" raises a ParameterException, and any parsed value, including a negative
     * one, is returned as is.
     */
    public static int getReceiveByteCount(Context context, Map<String, String> param)
                                                                    throws ParameterException {
        int count = -1;
        String value = param.get(PARAMETER_NAME_RECEIVE_BYTE_COUNT);
        if (value != null) {
            try {
                count = Integer.parseInt(value);
            } catch (NumberFormatException e) {
                value = context.getString(R.string.invalid_number_parameter);
                throw new ParameterException(PARAMETER_NAME_RECEIVE_BYTE_COUNT, value, e);
            }
        }
        return count;
    }
    /**
     * Unlike the send data, the termination data is optional. A missing value becomes an empty
     * string, which both decoders turn into a zero-length array rather than null.
     */
    public static byte[] getReceiveTerminationData(Context context, Map<String, String> param)
                                                                    throws ParameterException {
        byte[] data;
        String value = param.get(PARAMETER_NAME_RECEIVE_TERMINATION_DATA);
        if (value == null) {
            value = "";
        }

        // Encoding
        String encoding = getEncoding(param);
        if (encoding.equalsIgnoreCase(ENCODING_TYPE_BASE64)) {
            try {
                data = toByteArrayFromBase64String(value);

            } catch (IllegalArgumentException e) {
                String message = "Receive termination data can not be decoded with base64.";
                AppLog.e(message, e);
                message = context.getString(R.string.invalid_base64_parameter);
                throw new ParameterException(PARAMETER_NAME_RECEIVE_TERMINATION_DATA, message, e);
            }

        } else if (encoding.equalsIgnoreCase(ENCODING_TYPE_HEX)) {
            try {
                data = toByteArrayFromHexString(value);

            } catch (NumberFormatException e) {
                String message = "Receive termination data can not be decoded with hex.";
                AppLog.e(message, e);
                message = context.getString(R.string.invalid_hexadecimal_parameter);
                throw new ParameterException(PARAMETER_NAME_RECEIVE_TERMINATION_DATA, message, e);
            }

        } else {
            String message = context.getString(R.string.invalid_enum_parameter_2);
            message = String.format(message,
                    PrinterSendRawDataHandler.ENCODING_TYPE_BASE64,
                    PrinterSendRawDataHandler.ENCODING_TYPE_HEX);
            throw new ParameterException(PARAMETER_NAME_ENCODING, message);
        }


        return data;
    }
    /**
     * Returns the encoding parameter as given, or base64 when it is null or empty. The value is
     * not validated here, so callers compare it case-insensitively and reject anything else.
     */
    public static String getEncoding(Map<String, String> param) throws ParameterException {
        String encoding = param.get(PARAMETER_NAME_ENCODING);
        if (encoding == null) {
            encoding = "";
        }
        if (encoding.length() <= 0) {
            encoding = ENCODING_TYPE_BASE64;
        }
        return encoding;
    }

    /**
     * Decodes a Base64 string and verifies that it re-encodes to the same text,
     * ignoring line breaks and trailing padding characters.
     */
    public static byte[] toByteArrayFromBase64String(String s) throws IllegalArgumentException {
        // null
        if (s == null) {
            return null;
        }

        // Empty
        if (s.length() <= 0) {
            // The absent termination data relies on empty input mapping to a zero-length array
            // here.
            return new byte[0];
        }

        // Decode
        byte[] bytes = Base64.decodeBase64(s);

        // Verification
        String bytesToStr = Base64.encodeBase64String(bytes).replaceAll("\r\n", "").replaceAll("=+\\z", "");
        String bytesToStrUrl = Base64.encodeBase64URLSafeString(bytes);
        // The input is stripped the same way as the standard re-encoding: CRLF pairs and any
        // trailing run of '='. The URL-safe encoding is compared as produced.
        s = s.replaceAll("\r\n", "");
        s = s.replaceAll("=+\\z", "");
        // Any input character that did not contribute to the decoded bytes makes the re-encoded
        // text differ, so such input is rejected. For example, "QQ==" decodes to the single byte
        // 0x41 and re-encodes to "QQ==". Both sides become "QQ" after stripping, so it passes.
        if (!s.equals(bytesToStr) && !s.equals(bytesToStrUrl)) {
            throw new IllegalArgumentException();
        }

        return bytes;
    }
    public static String toBase64StringFromByteArray(byte[] bytes) {
        if (bytes == null) {
            return null;
        }
        // Any CRLF line breaks from the encoder are removed, so the response carries a single-line
        // string.
        return Base64.encodeBase64String(bytes).replaceAll("\r\n", "");
    }
    public static byte[] toByteArrayFromHexString(String s) throws NumberFormatException {
        // null
        if (s == null) {
            return null;
        }

        // Empty
        if (s.length() <= 0) {
            return new byte[0];
        }

        // Decode
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            // Consumes two characters per byte, with hex digits of either case. For "1A2", the
            // first step writes 0x1A and the second calls substring(2, 4) past the end of the
            // string.
            for (int i = 0, endIndex = s.length(); i < endIndex; i += 2) {
                int c = Integer.parseInt(s.substring(i, i + 2), 16);
                out.write(c);
            }
        } catch (IndexOutOfBoundsException e) {
            // Odd-length input surfaces as a NumberFormatException, the same type as a non-hex
            // pair, so callers catch a single exception type.
            throw new NumberFormatException();
        }
        return out.toByteArray();
    }
    public static String toHexStringFromByteArray(byte[] bytes) {
        if (bytes == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            // Formatting a byte with %02X prints it as unsigned, two uppercase digits. For
            // example, {0x0A, (byte) 0xFF} becomes "0AFF".
            String s = String.format("%02X", b);
            sb.append(s);
        }
        return sb.toString();
    }
}
