/*
 * Handles an HTTP action that connects the shared PrinterConnection to a printer and always
 * answers with an OK or NG result through Response. handleAction refuses to run while the firmware
 * download thread is alive. Otherwise it asks createPrinter to turn the request parameters into a
 * BluetoothPrinter or TcpPrinter. When createPrinter returns null, the connection is opened with
 * its current configuration instead. createPrinter merges each request parameter with the
 * PrinterFactory configuration and validates device type, address, port, bonding and protocol.
 * Connection and parameter failures become the detail text of an NG response rather than escaping
 * the method.
 */
package jp.co.telrinia.android.smapri.driver.handler;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.util.Iterator;
import java.util.Map;

import jp.co.telrinia.android.printer.BluetoothPrinter;
import jp.co.telrinia.android.printer.Printer;
import jp.co.telrinia.android.printer.PrinterProtocolType;
import jp.co.telrinia.android.printer.TcpPrinter;
import jp.co.telrinia.android.smapri.driver.AppLog;
import jp.co.telrinia.android.smapri.driver.PrinterFactory;
import jp.co.telrinia.android.smapri.driver.R;
import jp.co.telrinia.android.smapri.driver.UserDefaults;
import jp.co.telrinia.android.smapri.driver.printer.PrinterConnection;
import jp.co.telrinia.android.smapri.driver.printer.PrinterConnectionException;
import jp.co.telrinia.android.smapri.driver.utils.HttpResponse;
import jp.co.telrinia.android.smapri.driver.utils.HttpResponseException;
import jp.co.telrinia.android.smapri.driver.utils.HttpServer;

/**
 * Handler that connects to a printer.
 */
public class PrinterConnectHandler implements HttpServer.ActionHandler {

    /**
     * Request keys read by createPrinter; when present and non-empty, each overrides the matching
     * PrinterFactory setting and marks the request as modified.
     */
    public static final String PARAMETER_NAME_DEVICE_TYPE = "__device_type";
    public static final String PARAMETER_NAME_ADDRESS = "__address";
    public static final String PARAMETER_NAME_PROTOCOL = "__protocol";
    public static final String PARAMETER_NAME_CRC = "__crc";

    /**
     * Accepted device type values, compared ignoring case, so "Bluetooth" and "TCPIP" also match.
     */
    public static final String DEVICE_TYPE_BLUETOOTH = "bluetooth";
    public static final String DEVICE_TYPE_TCPIP = "tcpip";

    /**
     * Accepted protocol values, compared ignoring case and mapped to the PrinterProtocolType
     * constants in createPrinter.
     */
    public static final String PROTOCOL_TYPE_STATUS3 = "status3";
    public static final String PROTOCOL_TYPE_STATUS3_LAPIN = "status3_lapin";
    public static final String PROTOCOL_TYPE_STATUS4 = "status4";

    private Context mContext;
    private PrinterConnection mPrinterConnection;

    /**
     * Constructor
     *
     * @param context Android context
     * @param printerConnection printer connection object instance
     */
    public PrinterConnectHandler(Context context,
            PrinterConnection printerConnection) {
        super();
        mContext = context;
        mPrinterConnection = printerConnection;
    }

    @Override
    public void handleAction(String path, Map<String, String> parameters,
            Map<String, File> attachedFiles, HttpResponse httpResponse)
            throws HttpResponseException, IOException {

        // Starts as NG so every path that misses the success assignment reports failure.
        Response.ResultTypes result = Response.ResultTypes.NG;
        String detail = "";
        try {
            // Only a thread that is still alive blocks the connect; a finished download thread
            // left in the static field does not.
            Thread thread = PrinterDownloadFirmwareHandler.getDownloadingThread();
            if ((thread != null) && (thread.isAlive())) {
                throw new FirmwareDownloadInProgressException();
            }

            Printer printer = createPrinter(mContext, parameters);
            // Null means createPrinter found no parameter override or no usable address, so the
            // previous configuration is reused.
            if (printer == null) {
                // Try to connect with current configuration
                mPrinterConnection.connect();
            } else {
                // Try to connect with specified settings
                mPrinterConnection.connect(printer);
            }

            // Reached only when connect returned without throwing.
            result = Response.ResultTypes.OK;
            detail = "SUCCESSFUL";

        } catch (PrinterConnectionException e) {
            result = Response.ResultTypes.NG;
            detail = e.getMessage();
        } catch (ParameterException e) {
            result = Response.ResultTypes.NG;
            // ParameterException is turned into a localized text by Response rather than using its
            // raw message.
            detail = Response.getExceptionMessage(mContext, e);
        } catch (FirmwareDownloadInProgressException e) {
            result = Response.ResultTypes.NG;
            detail = "IN PROGRESS";
        }

        // The response is written in a separate try so that every outcome above still gets a
        // response; IOException and HttpResponseException pass through unchanged, anything else is
        // logged and wrapped in HttpResponseException.
        try {
            Response response = new Response(mContext, parameters, httpResponse);
            response.output(result, path, detail);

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
     * Static method to create printer instance (with taking setting file).
     *
     * @param context Android context
     * @param parameters method call parameters to be received
     * @return printer instance (return NULL if no parameter is specified)
     * @throws ParameterException if specified parameter invalid
     */
    public static Printer createPrinter(Context context,
            Map<String, String> parameters) throws ParameterException {

        // Stays null unless some parameter set modify and the chosen transport has a non-empty
        // address.
        Printer printer = null;
        // Set by any non-empty device type, address, protocol or CRC parameter.
        boolean modify = false;
        PrinterFactory factory = new PrinterFactory(context);

        // Current device type
        String currentName = parameters.get(PARAMETER_NAME_DEVICE_TYPE);
        if (currentName == null) {
            currentName = "";
        }

        // BluetoothPrinter
        boolean bluetoothEnabled = false;
        // TcpPrinter
        boolean lanEnabled = false;

        // With no device type, both flags come from the configuration and may both be true; both
        // address blocks then run, and the Bluetooth printer is preferred when both are built
        // below.
        if (currentName.length() <= 0) {
            // Take setting of configuration file
            bluetoothEnabled = factory.isBluetoothPrinterEnabled(false);
            lanEnabled = factory.isLanPrinterEnabled(false);
        } else if (currentName.equalsIgnoreCase(DEVICE_TYPE_BLUETOOTH)) {
            modify = true;
            bluetoothEnabled = true;
            lanEnabled = false;
        } else if (currentName.equalsIgnoreCase(DEVICE_TYPE_TCPIP)) {
            modify = true;
            bluetoothEnabled = false;
            lanEnabled = true;
        } else {
            // Any other value, for example "usb", fails with a message listing the two accepted
            // values.
            String format = context.getString(
                    R.string.invalid_enum_parameter_2);
            String message = String.format(format,
                    DEVICE_TYPE_BLUETOOTH, DEVICE_TYPE_TCPIP);
            throw new ParameterException(PARAMETER_NAME_DEVICE_TYPE,
                    message);
        }

        // Current Address of printer
        String currentAddress = parameters.get(PARAMETER_NAME_ADDRESS);
        if (currentAddress == null) {
            currentAddress = "";
        }

        // Bluetooth printer properties
        String bluetoothAddress = "";
        boolean bluetoothInsecure = false;

        // TCP/IP printer properties
        String lanAddress = "";
        int lanTcpPort = 0;

        // for bluetooth security
        UserDefaults userDefaults = UserDefaults.getStandardUserDefaults(context);
        // These two user settings decide whether the bonding check below runs; the insecure flag
        // is also passed to BluetoothPrinter.
        boolean autoBondingEnabled = userDefaults.isBluetoothAutoBondingEnabled();
        bluetoothInsecure = userDefaults.isBluetoothInsecureConnection();

        if (bluetoothEnabled) {
            // An empty address falls back to the configured one only when no device type was
            // given; an explicit device type without an address is rejected.
            if (currentAddress.length() <= 0) {
                // Take setting of configuration file
                if (currentName.length() > 0) {
                    throw new ParameterNotSpecifiedException(
                            PARAMETER_NAME_ADDRESS);
                }
                bluetoothAddress = factory.getBluetoothAddress();
            } else {
                modify = true;
                bluetoothAddress = currentAddress;

                // Address validation
                if (!BluetoothAdapter.checkBluetoothAddress(bluetoothAddress)) {
                    String message = context.getString(
                            R.string.invalid_bluetooth_address);
                    throw new ParameterException(PARAMETER_NAME_ADDRESS,
                            message);
                }

                // bonding validation
                if (!autoBondingEnabled && !bluetoothInsecure) {
                    boolean correctToFind = false;
                    BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
                    if (null != bluetoothAdapter) {
                        Iterator<BluetoothDevice> iterator = bluetoothAdapter.getBondedDevices().iterator();
                        while (iterator.hasNext()) {
                            BluetoothDevice device = (BluetoothDevice) iterator.next();
                            String deviceAddress = device.getAddress();
                            if (bluetoothAddress.equals(deviceAddress)) {
                                correctToFind = true;
                                break;
                            }
                        }
                    }

                    if (!correctToFind) {
                        String message = context.getString(R.string.not_bonded_bluetooth_device);
                        throw new ParameterException(PARAMETER_NAME_ADDRESS, message);
                    }
                }
            }
        }

        if (lanEnabled) {
            // The same fallback rule as for Bluetooth: a configured IP address and port are used
            // only when no device type was given.
            if (currentAddress.length() <= 0) {
                // Take setting of configuration file
                if (currentName.length() > 0) {
                    throw new ParameterNotSpecifiedException(
                            PARAMETER_NAME_ADDRESS);
                }
                lanAddress = factory.getIpAddress();
                lanTcpPort = factory.getTcpPort();

            } else {
                modify = true;
                String[] tokens = currentAddress.split(":");
                if ((tokens.length <= 0) || (tokens.length > 2)) {
                    String message = context.getString(
                            R.string.invalid_ip_address);
                    throw new ParameterException(PARAMETER_NAME_ADDRESS,
                            message);
                }
                lanAddress = tokens[0];
                // An address such as ":9100" splits into an empty host and is rejected.
                if (lanAddress.length() <= 0) {
                    String message = context.getString(
                            R.string.invalid_ip_address);
                    throw new ParameterException(PARAMETER_NAME_ADDRESS,
                            message);
                }
                if (tokens.length > 1) {
                    try {
                        lanTcpPort = Integer.parseInt(tokens[1]);

                        // Only ports 1 to 65535 pass, so "0" or "70000" is rejected with the same
                        // message as a non-numeric port.
                        if ((lanTcpPort <= 0) || (lanTcpPort > 0xffff)) {
                            String message = context.getString(
                                    R.string.invalid_tcp_port);
                            throw new ParameterException(
                                    PARAMETER_NAME_ADDRESS, message);
                        }

                    } catch (NumberFormatException e) {
                        String message = context.getString(
                                R.string.invalid_tcp_port);
                        throw new ParameterException(PARAMETER_NAME_ADDRESS,
                                message, e);
                    }
                } else {
                    lanTcpPort = factory.getTcpPort();
                }
            }
        }

        // Current protocol
        String currentProtocol = parameters.get(PARAMETER_NAME_PROTOCOL);
        if (currentProtocol == null) {
            currentProtocol = "";
        }

        // Protocol type
        PrinterProtocolType protocolType;
        // An empty protocol uses the configured one without setting modify.
        if (currentProtocol.length() <= 0) {
            protocolType = factory.getProtocol();
        } else {
            modify = true;
            if (currentProtocol.equalsIgnoreCase(PROTOCOL_TYPE_STATUS3)) {
                protocolType = PrinterProtocolType.STATUS_3;
            } else if (currentProtocol.equalsIgnoreCase(PROTOCOL_TYPE_STATUS3_LAPIN)) {
                protocolType = PrinterProtocolType.STATUS_3_LAPIN;
            } else if (currentProtocol.equalsIgnoreCase(PROTOCOL_TYPE_STATUS4)) {
                protocolType = PrinterProtocolType.STATUS_4;
            } else {
                String format = context.getString(
                        R.string.invalid_enum_parameter_3);
                String message = String.format(format,
                        PROTOCOL_TYPE_STATUS3,
                        PROTOCOL_TYPE_STATUS3_LAPIN,
                        PROTOCOL_TYPE_STATUS4);
                throw new ParameterException(PARAMETER_NAME_PROTOCOL,
                        message);
            }
        }

        // Current CRC
        String currentCrc = parameters.get(PARAMETER_NAME_CRC);
        if (currentCrc == null) {
            currentCrc = "";
        }

        boolean crcEnabled = false;
        if (currentCrc.length() <= 0) {
            crcEnabled = factory.isCrcEnabled();
        } else {
            modify = true;
            // parseBoolean is true only for "true" in any case, so "1" or "yes" disables CRC while
            // still marking the request as modified.
            crcEnabled = Boolean.parseBoolean(currentCrc);
        }

        // When only protocol or CRC was given and the configured address is empty, no printer is
        // built and the caller falls back to connect().
        if (modify) {
            if (bluetoothEnabled && (bluetoothAddress.length() > 0)) {
                // Both printer types are built with this same fixed timeout value.
                int timeout = 20000;
                printer = new BluetoothPrinter(bluetoothAddress,
                        protocolType, crcEnabled, timeout,
                        bluetoothInsecure);

            } else if (lanEnabled && (lanAddress.length() > 0)) {
                int timeout = 20000;
                printer = new TcpPrinter(lanAddress, lanTcpPort,
                        protocolType, crcEnabled, timeout);
            }
        }

        // Null tells handleAction to connect with the current configuration.
        return printer;
    }
}
