package jp.co.telrinia.android.smapri.driver;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.res.Resources;
import android.os.Build;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import jp.co.telrinia.android.smapri.driver.utils.Encryption;
import jp.co.telrinia.android.smapri.driver.utils.IniFileParser;

/**
 * User Defaults Class<br>
 * User defaults of application is maintained by this class.
 *
 */
public class UserDefaults {

	public static final boolean	  DEFAULT_SERVER_AUTOMATIC_START			= true;		/**< Default server automatic start */
	public static final boolean	  DEFAULT_SPOOLER_ENABLED					= true;		/**< Defualt spooler usage */

	public static final int		  DEFAULT_SERVER_PORT						= 8080;		/**< Default server port */

	public static final int		  DEFAULT_LOG_LEVEL							= 5;		/**< Default log level */

	public static final boolean	  DEFAULT_BLUETOOTH_PRINTER_ENABLED			= false;	/**< Default Bluetooth printer enabled */
	public static final boolean	  DEFAULT_LAN_PRINTER_ENABLED				= false;	/**< Default LAN printer enabled */
	public static final int		  DEFAULT_LAN_PRINTER_TCP_PORT				= 1024;		/**< Default LAN port number */

	public static final String	  DEFAULT_IMPORT_SETTINGS_FILE_LOCATION		= "SATO/SmaPri.ini";	/**< Default import settings file location */

	public static final boolean	  DEFAULT_RESTRICTION_ENABLED				= false;	/**< Default settings restriction */
	public static final boolean	  DEFAULT_RESTRICTION_SERVER_SETTINGS_ENABLED			= true;	/**< Default settings restriction of server settings */
	public static final boolean	  DEFAULT_RESTRICTION_PRINTER_SETTINGS_ENABLED			= true;	/**< Default settings restriction of printer settings */
	public static final boolean	  DEFAULT_RESTRICTION_SERVER_STOP_ENABLED			= true;	/**< Default settings restriction of server stop */
	public static final boolean	  DEFAULT_RESTRICTION_BLUETOOTH_PRINTER_SWITCHING_ENABLED= true;	/**< Default settings restriction of Bluetooth printer switching */

	public static final boolean	  DEFAULT_BLUETOOTH_DEVICE_FILTER_ENABLED	= false;	/**< Default Bluetooth device address filter enabled */
	public static final String	  DEFAULT_BLUETOOTH_DEVICE_FILTER_STRING	= "SATO";	/**< Default Bluetooth device address filter setting string */
	public static final boolean	  DEFAULT_BLUETOOTH_AUTO_BONDING_ENABLED	= false;	/**< Default Bluetooth auto bonding enabled */
	public static final boolean	  DEFAULT_BLUETOOTH_INSECURE_CONNECTION		= false;	/**< Default Bluetooth insecure connection */

	public static final boolean	  DEFAULT_WIFI_AUTOMATIC_ENABLING			= true;		/**< Default wifi automatic enabling */

	public static final int		  DEFAULT_CONNECTION_TIMEOUT				= 300;		/**< Default connection timeout */

	public static final boolean	  DEFAULT_AUTOMATIC_ENABLE_DEVICE			= true;	/**< Default automatic enable device */
	public static final int		  DEFAULT_AUTOMATIC_DISABLE_DEVICE_WAIT_TIME= -1;		/**< Default automatic disable device wait time */

	public static final boolean	  DEFAULT_MULTI_ITEM_SENDING				= false;	/**< Default multi item sending */

	public static final boolean	  DEFAULT_TC_CHARACTER_ENABLED				= true;		/**< Default TC character sending */

	public static final boolean	  DEFAULT_CRC_ENABLED						= false;	/**< Default CRC */
	public static final boolean	  DEFAULT_NFC_HANDOVER_ENABLED				= true;		/**< Default NFC handover */

	public static final int		  DEFAULT_RECEIVE_TIMEOUT					= 20000;	/**< Default receive timeout of TCP/IP connection */


	/**
	 * Printer type (value) constant (VP208)<br>
	 * Legacy value, converted to {@link #PRINTER_TYPE_MOBILE}
	 */
	public static final String	DUPLICATED_PRINTER_TYPE_VP208 		= "VP208";

	/**
	 * Printer type (value) constant (Standard)<br>
	 * Legacy value, converted to {@link #PRINTER_TYPE_STATUS3}
	 */
	public static final String	DUPLICATED_PRINTER_TYPE_STANDARD	= "standard";

	/**
	 * Printer type (value) constant (International)<br>
	 * Legacy value, converted to {@link #PRINTER_TYPE_STATUS4_1PORT}
	 */
	public static final String	DUPLICATED_PRINTER_TYPE_INTERNATIONAL = "international";


	/** Printer type (value) constant (Mobile) */
	public static final String	PRINTER_TYPE_MOBILE		= "mobile";

	/** Printer type (value) constant (Status3) */
	public static final String	PRINTER_TYPE_STATUS3		= "status3";

	/** Printer type (value) constant (Status4 1 port) */
	public static final String	PRINTER_TYPE_STATUS4_1PORT	= "status4_1port";


	private static final String  EXTERNAL_NAME_SERVER_AUTOMATIC_START			= "server_automatic_start";					/**< Server automatic start (external name) */
	private static final String  EXTERNAL_NAME_SERVER_PROTOCOL					= "server_protocol";						/**< Server protocol (external name) */
	private static final String  EXTERNAL_NAME_SERVER_CERTIFICATE_TYPE			= "server_certificate_type";				/**< Server certificate type (external name) */
	private static final String  EXTERNAL_NAME_CUSTOM_KEY_STORE_PASSWORD		= "custom_key_store_password";				/**< Custom key store password (external name) */
	private static final String  EXTERNAL_NAME_CUSTOM_PRIVATE_KEY_PASSWORD		= "custom_private_key_password";			/**< Custom private key password(external name) */
	private static final String  EXTERNAL_NAME_SERVER_PORT						= "server_port";							/**< Server port (external name) */
	private static final String  EXTERNAL_NAME_LOG_LEVEL						= "log_level";								/**< Log level (external name) */
	public static final String  EXTERNAL_NAME_LOG_FILE_PATH						= "log_file_path";							/**< Log file path (external name) */
	private static final String  EXTERNAL_NAME_SPOOLER_ENABLED					= "spooler_enabled";						/**< Spooler enabled (external name) */
	private static final String  EXTERNAL_NAME_RESTRICTION_ENABLED				= "restriction_enabled";					/**< Restriction enabled (external name) */
	private static final String  EXTERNAL_NAME_RESTRICTION_PASSWORD				= "restriction_password";					/**< Restriction password (external name) */
	private static final String  EXTERNAL_NAME_RESTRICTION_SERVER_SETTINGS_ENABLED			= "restriction_server_settings_enabled";	/**< Restriction enabled of server settings (external name) */
	private static final String  EXTERNAL_NAME_RESTRICTION_PRINTER_SETTINGS_ENABLED			= "restriction_printer_settings_enabled";	/**< Restriction enabled of printer settings (external name) */
	private static final String  EXTERNAL_NAME_RESTRICTION_SERVER_STOP_ENABLED			= "restriction_server_stop_enabled";	/**< Restriction enabled of server stop (external name) */
	private static final String  EXTERNAL_NAME_RESTRICTION_BLUETOOTH_PRINTER_SWITCHING_ENABLED	= "restriction_bluetooth_printer_switching_enabled";	/**< Restriction enabled of Bluetooth printer switching (external name) */

	public static final String  EXTERNAL_NAME_IMPORT_SETTINGS_FILE_LOCATION	= "import_settings_file_location";	/**< Import settings file location (external name) */
	private static final String  EXTERNAL_NAME_PRINTER_TYPE						= "printer_type";							/**< Printer type (external name) */
	private static final String  EXTERNAL_NAME_PRINTER_INTERFACE_TYPE			= "printer_interface_type";					/**< Printer interface type (external name) */
	private static final String  EXTERNAL_NAME_BLUETOOTH_DEVICE_ADDRESS			= "bluetooth_device_address";				/**< Bluetooth device address (external name) */
	private static final String  EXTERNAL_NAME_BLUETOOTH_DEVICE_FILTER_ENABLED	= "bluetooth_device_filter_enabled";		/**< Bluetooth device address filter enabled (external name) */
	private static final String  EXTERNAL_NAME_BLUETOOTH_DEVICE_FILTER_STRING	= "bluetooth_device_filter_string";			/**< Bluetooth device address filter setting string (external name) */
	private static final String  EXTERNAL_NAME_BLUETOOTH_AUTO_BONDING_ENABLED	= "bluetooth_auto_bonding_enabled";			/**< Bluetooth auto bonding enabled (external name) */
	private static final String  EXTERNAL_NAME_BLUETOOTH_AUTO_BONDING_PIN_CODE	= "bluetooth_auto_bonding_pin_code";			/**< Bluetooth auto bonding PIN code (external name) */
	private static final String  EXTERNAL_NAME_BLUETOOTH_INSECURE_CONNECTION	= "bluetooth_insecure_connection";			/**< Bluetooth insecure connection (external name) */
	private static final String  EXTERNAL_NAME_LAN_PRINTER_IP_ADDRESS			= "lan_printer_ip_address";					/**< Lan printer IP address (external name) */
	private static final String  EXTERNAL_NAME_LAN_PRINTER_TCP_PORT				= "lan_printer_tcp_port";					/**< Lan printer TCP port (external name) */
	private static final String  EXTERNAL_NAME_WIFI_AUTOMATIC_ENABLING			= "lan_printer_wifi_auto_enabling";			/**< Wifi automatic enabling (external name) */

	private static final String  EXTERNAL_NAME_CONNECTION_TIMEOUT				= "connection_timeout";						/**< Connection timeout (external name) */

	private static final String  EXTERNAL_NAME_AUTOMATIC_DISABLE_DEVICE_WAIT_TIME= "automatic_disable_device_wait_time";	/**< Automatic disable device wait time (external name) */

	private static final String  EXTERNAL_NAME_MULTI_ITEM_SENDING				= "multi_item_sending";						/**< Multi item sending (external name) */

	private static final String  EXTERNAL_NAME_TC_CHARACTER_ENABLED				= "tc_character_enabled";					/**< TC character sending (external name) */

	private static final String  EXTERNAL_NAME_CRC_ENABLED						= "crc_enabled";							/**< CRC (external name) */

	private static final String  EXTERNAL_NAME_RECEIVE_TIMEOUT					= "receive_timeout";						/**< Receive timeout (external name) */

	private static final String  EXTERNAL_NAME_INTERNATIONAL_PRINTER_ENABLED	= "international_printer_enabled";			/**< International printer enabled (external name) */
	private static final String  EXTERNAL_NAME_DELETE_ME						= "delete_me";								/**< Delete me (external name) */
	private static final String  EXTERNAL_NAME_IMPORT_NOTIFICATION 				= "import_notification";					/**< Import notification (external name) */


	private static final String FX3_DEFAULT_PRINTER_TYPE		= "status4_1port";
	private static final boolean FX3_DEFAULT_BLUETOOTH_PRINTER_ENABLED	= false;
	private static final boolean FX3_DEFAULT_LAN_PRINTER_ENABLED		= true;
	private static final String FX3_DEFAULT_IP_ADDRESS					= "127.0.0.1";
	private static final String FX3_DEFAULT_TCP_PORT					= "9100";
	private static final boolean FX3_DEFAULT_WIFI_AUTO_ENABLING  		= false;

	private static final String FX3_MANUFACTURER				= "SATO";
	private static final String FX3_MODEL						= "FX3-MX6DL";


	private Context				mContext;
	private SharedPreferences	mDefaultSharedPreferences;



	/**
	 * Constructor (non-public)
	 */
	protected UserDefaults(Context context) {
		mContext = context;
		mDefaultSharedPreferences = null;
	}

	/**
	 * Get standard user defaults
	 * @param context Application context
	 * @return Standard user defaults
	 */
	public static UserDefaults getStandardUserDefaults(Context context) {
		UserDefaults userDefaults = new UserDefaults(context);
		return userDefaults;
	}


	/**
	 * Get default shared preferences
	 * @return Default shared preferences
	 */
	protected SharedPreferences getDefaultSharedPreferences() {
		if (mDefaultSharedPreferences == null) {
			mDefaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(mContext);
		}
		return mDefaultSharedPreferences;
	}

	/**
	 * Check server automatic start
	 * @return Server automatic start
	 */
	public boolean isServerAutomaticStart() {
		SharedPreferences preferences = this.getDefaultSharedPreferences();
		String preferenceKey = mContext.getString(R.string.preference_server_automatic_start);
		boolean value = preferences.getBoolean(preferenceKey, DEFAULT_SERVER_AUTOMATIC_START);
		return value;
	}

	/**
	 * Set server automatic start
	 * @param editor Shared preferences editor
	 * @param value Value (Boolean string)
	 * @throws IllegalArgumentException Invalid parameter
	 */
	private void setServerAutomaticStart(SharedPreferences.Editor editor, String value) throws IllegalArgumentException {
		boolean parameterValue = parseBoolean(value);
		boolean originalValue = this.isServerAutomaticStart();
		if (parameterValue != originalValue) {
			String preferenceKey = mContext.getString(R.string.preference_server_automatic_start);
			editor.putBoolean(preferenceKey, parameterValue);

			String originalValueString = Boolean.toString(originalValue);
			String parameterValueString = Boolean.toString(parameterValue);
			String message = String.format(Locale.US,
										   "'%s' was changed. [%s] -> [%s]",
										   UserDefaults.EXTERNAL_NAME_SERVER_AUTOMATIC_START,
										   originalValueString,
										   parameterValueString);
			AppLog.i(message, true);
		}
	}

	/**
	 * Get server protocol
	 * @return Server protocol
	 */
	public String getServerProtocol() {
		SharedPreferences preferences = this.getDefaultSharedPreferences();
		String preferenceKey = mContext.getString(R.string.preference_server_protocol);
		String value = preferences.getString(preferenceKey, "");
		if (value == null) {
			value = "";
		}

		if (value.length() <= 0) {
			String[] values = mContext.getResources().getStringArray(R.array.server_protocol_entry_values);
			if (values.length > 0) {
				value = values[0];
			}
		}

		return value;
	}

	/**
	 * Set server protocol
	 * @param editor Shared preferences editor
	 * @param value Value
	 * @throws IllegalArgumentException Invalid parameter
	 */
	private void setServerProtocol(SharedPreferences.Editor editor, String value) throws IllegalArgumentException {
		String[] values = mContext.getResources().getStringArray(R.array.server_protocol_entry_values);
		if (value == null) {
			value = "";
		}

		String parameterValue = null;
		for (int i = 0; i < values.length; i++) {
			String string = values[i];
			if (value.equalsIgnoreCase(string)) {
				parameterValue = string;
				break;
			}
		}

		if (parameterValue == null) {
			String errorValue = "";
			for (int i = 0; i < values.length; i++) {
				if (errorValue.length() > 0) {
					if (i == values.length - 1) {
						errorValue += " or ";
					}
					else {
						errorValue += ", ";
					}
				}
				errorValue += "'" + values[i] + "'";
			}
			String errorMessage = String.format(Locale.US,
												"The parameter value must be %s.",
												errorValue);
			throw new IllegalArgumentException(errorMessage);
		}

		String originalValue = this.getServerProtocol();
		if (originalValue == null) {
			originalValue = "";
		}

		if (originalValue.equalsIgnoreCase(parameterValue) == false) {
			String preferenceKey = mContext.getString(R.string.preference_server_protocol);
			editor.putString(preferenceKey, parameterValue);
			String message = String.format(Locale.US,
										   "'%s' was changed. [%s] -> [%s]",
										   UserDefaults.EXTERNAL_NAME_SERVER_PROTOCOL,
										   originalValue,
										   parameterValue);
			AppLog.i(message, true);
		}
	}

	/**
	 * Get server certificate type
	 * @return Server certificate type
	 */
	public ServerCertificateType getServerCertificateType() {
		SharedPreferences preferences = this.getDefaultSharedPreferences();
		String preferenceKey = mContext.getString(R.string.preference_server_certificate_type);
		String value = preferences.getString(preferenceKey, null);
		if (value == null) {
			value = "";
		}

		Resources resources = mContext.getResources();
		String[] values = resources.getStringArray(R.array.server_certificate_type_entry_values);
		String[] entries = resources.getStringArray(R.array.server_certificate_types);

		String entryValue = null;
		for (int i = 0; (i < values.length) && (entryValue == null); i++) {
			if (value.equals(values[i])) {
				if (i < entries.length) {
					entryValue = entries[i];
				}
			}
		}

		if (entryValue == null) {
			entryValue = entries[0];
		}

		ServerCertificateType result = null;
		try {
			result = ServerCertificateType.valueOf(entryValue);
		}
		catch (IllegalArgumentException e) {
			result = ServerCertificateType.DEFAULT;
		}

		return result;
	}
	/**
	 * Get server certificate type (entry value string)
	 * @return Server certificate type (entry value string)
	 */
	private String getServerCertificateTypeString() {
		SharedPreferences preferences = this.getDefaultSharedPreferences();
		String preferenceKey = mContext.getString(R.string.preference_server_certificate_type);
		String value = preferences.getString(preferenceKey, null);
		if (value == null) {
			value = "";
		}

		String[] values = mContext.getResources().getStringArray(R.array.server_certificate_type_entry_values);

		String parameterValue = null;
		for (int i = 0; i < values.length; i++) {
			if (value.equals(values[i])) {
				parameterValue = value;
				break;
			}
		}

		if (parameterValue == null) {
			parameterValue = values[0];
		}

		return parameterValue;

	}

	/**
	 * Set server certificate type
	 * @param editor Shared preferences editor
	 * @param value Value
	 * @throws IllegalArgumentException Invalid parameter
	 */
	private void setServerCertificateType(SharedPreferences.Editor editor, String value) throws IllegalArgumentException {
		String[] values = mContext.getResources().getStringArray(R.array.server_certificate_type_entry_values);

		String parameterValue = null;
		for (int i = 0; i < values.length; i++) {
			String string = values[i];
			if (value.equalsIgnoreCase(string)) {
				parameterValue = string;
				break;
			}
		}

		if (parameterValue == null) {
			String errorValue = "";
			for (int i = 0; i < values.length; i++) {
				if (errorValue.length() > 0) {
					if (i == values.length - 1) {
						errorValue += " or ";
					}
					else {
						errorValue += ", ";
					}
				}
				errorValue += "'" + values[i] + "'";
			}
			String errorMessage = String.format(Locale.US,
												"The parameter value must be %s.",
												errorValue);
			throw new IllegalArgumentException(errorMessage);
		}

		String originalValue = this.getServerCertificateTypeString();
		if (parameterValue.equals(originalValue) == false) {
			String preferenceKey = mContext.getString(R.string.preference_server_certificate_type);
			editor.putString(preferenceKey, parameterValue);
			String message = String.format(Locale.US,
										   "'%s' was changed. [%s] -> [%s]",
										   UserDefaults.EXTERNAL_NAME_SERVER_CERTIFICATE_TYPE,
										   originalValue,
										   parameterValue);
			AppLog.i(message, true);
		}
	}

	/**
	 * Get custom key store password
	 * @return Custom key store password
	 */
	public String getCustomKeyStorePassword() {
		SharedPreferences preferences = this.getDefaultSharedPreferences();
		String preferenceKey = mContext.getString(R.string.preference_custom_key_store_password);
		String encryptedValue = preferences.getString(preferenceKey, null);
		String value;
		if (encryptedValue == null) {
			value = null;
		}
		else {
			value = Encryption.decrypt(encryptedValue, mContext);

		}
		return value;
	}

	/**
	 * Set custom key store password
	 * @param editor Shared preferences editor
	 * @param value Value
	 * @throws IllegalArgumentException Invalid parameter
	 */
	public void setCustomKeyStorePassword(SharedPreferences.Editor editor, String value) throws IllegalArgumentException {
		boolean sameValue = false;
		String originalValue = this.getCustomKeyStorePassword();
		if ((value != null) && (originalValue != null)) {
			sameValue = value.equals(originalValue);
		}
		else if ((value == null) && (originalValue == null)) {
			sameValue = true;
		}

		if (sameValue == false) {
			String encryptedValue;
			if (value == null) {
				encryptedValue = null;
			}
			else {
				encryptedValue = Encryption.encrypt(value, mContext);
			}
			String preferenceKey = mContext.getString(R.string.preference_custom_key_store_password);
			editor.putString(preferenceKey, encryptedValue);

			String message = String.format(Locale.US,
										   "'%s' was changed.",
										   UserDefaults.EXTERNAL_NAME_CUSTOM_KEY_STORE_PASSWORD);
			AppLog.i(message, true);
		}
	}

	/**
	 * Get custom private key password
	 * @return Custom private key password
	 */
	public String getCustomPrivateKeyPassword() {
		SharedPreferences preferences = this.getDefaultSharedPreferences();
		String preferenceKey = mContext.getString(R.string.preference_custom_private_key_password);
		String encryptedValue = preferences.getString(preferenceKey, null);
		String value;
		if (encryptedValue == null) {
			value = null;
		}
		else {
			value = Encryption.decrypt(encryptedValue, mContext);

		}
		return value;
	}

	/**
	 * Set custom private key password
	 * @param editor Shared preferences editor
	 * @param value Value
	 * @throws IllegalArgumentException Invalid parameter
	 */
	public void setCustomPrivateKeyPassword(SharedPreferences.Editor editor, String value) throws IllegalArgumentException {
		boolean sameValue = false;
		String originalValue = this.getCustomPrivateKeyPassword();
		if ((value != null) && (originalValue != null)) {
			sameValue = value.equals(originalValue);
		}
		else if ((value == null) && (originalValue == null)) {
			sameValue = true;
		}

		if (sameValue == false) {
			String encryptedValue;
			if (value == null) {
				encryptedValue = null;
			}
			else {
				encryptedValue = Encryption.encrypt(value, mContext);
			}
			String preferenceKey = mContext.getString(R.string.preference_custom_private_key_password);
			editor.putString(preferenceKey, encryptedValue);

			String message = String.format(Locale.US,
										   "'%s' was changed.",
										   UserDefaults.EXTERNAL_NAME_CUSTOM_PRIVATE_KEY_PASSWORD);
			AppLog.i(message, true);
		}
	}

	/**
	 * Get server port
	 * @return Server port
	 */
	public int getServerPort() {
		SharedPreferences preferences = this.getDefaultSharedPreferences();
		String preferenceKey = mContext.getString(R.string.preference_server_port);
		String valueString = Integer.toString(DEFAULT_SERVER_PORT);	// Default String
		valueString = preferences.getString(preferenceKey, valueString);
		int value = DEFAULT_SERVER_PORT;	// Default int
		try {
			value = Integer.parseInt(valueString);
		}
		catch (NumberFormatException e) {
			;
		}
		return value;
	}

	/**
	 * Set server port
	 * @param editor Shared preferences editor
	 * @param value Value
	 * @throws IllegalArgumentException Invalid value
	 */
	private void setServerPort(SharedPreferences.Editor editor, String value) throws IllegalArgumentException {
		final int minPort = 1;
		final int maxPort = 65535;

		int parameterValue = 0;
		try {
			parameterValue = Integer.parseInt(value);
			if ((parameterValue < minPort) || (maxPort < parameterValue)) {
				throw new IllegalArgumentException();
			}
		}
		catch (Exception e) {
			String errorMessage = String.format(Locale.US, "The parameter value must be between %d and %d.", minPort, maxPort);
			throw new IllegalArgumentException(errorMessage, e);
		}

		int originalValue = this.getServerPort();
		if (parameterValue != originalValue) {
			String preferenceKey = mContext.getString(R.string.preference_server_port);
			String parameterString = Integer.toString(parameterValue);
			editor.putString(preferenceKey, parameterString);

			String originalValueString = Integer.toString(originalValue);
			String parameterValueString = parameterString;
			String message = String.format(Locale.US,
										   "'%s' was changed. [%s] -> [%s]",
										   UserDefaults.EXTERNAL_NAME_SERVER_PORT,
										   originalValueString,
										   parameterValueString);
			AppLog.i(message, true);
		}
	}

	/**
	 * Get log level
	 * <dl>
	 * <dt>Android.util.Log.ASSERT (7)</dt><dd>(Not used)</dd>
	 * <dt>Android.util.Log.ERROR (6)</dt><dd>Error</dd>
	 * <dt>Android.util.Log.WARN (5)</dt><dd>Warning</dd>
	 * <dt>Android.util.Log.INFO (4)</dt><dd>Information</dd>
	 * <dt>Android.util.Log.DEBUG (3)</dt><dd>(Not used)</dd>
	 * <dt>Android.util.Log.VERBOSE (2)</dt><dd>(Not used)</dd>
	 * </dl>
	 * @see android.util.Log#ASSERT
	 * @see android.util.Log#ERROR
	 * @see android.util.Log#INFO
	 * @see android.util.Log#DEBUG
	 * @see android.util.Log#WARN
	 * @see android.util.Log#VERBOSE
	 * @return Log level
	 */
	public int getLogLevel() {
		SharedPreferences preferences = this.getDefaultSharedPreferences();
		String preferenceKey = mContext.getString(R.string.preference_log_level);
		String valueString = Integer.toString(DEFAULT_LOG_LEVEL);	// Default String
		valueString = preferences.getString(preferenceKey, valueString);
		int value = DEFAULT_LOG_LEVEL;	// Default int
		try {
			value = Integer.parseInt(valueString);
		}
		catch (NumberFormatException e) {
			;
		}
		return value;
	}

	/**
	 * Set log level
	 * @param editor Shared preferences editor
	 * @param value Value
	 * @throws IllegalArgumentException Invalid parameter
	 */
	private void setLogLevel(SharedPreferences.Editor editor, String value) throws IllegalArgumentException {
		final String EXTERNAL_LOG_LEVEL_ERROR		= "error";
		final String EXTERNAL_LOG_LEVEL_WARNING		= "warning";
		final String EXTERNAL_LOG_LEVEL_INFORMATION	= "information";
		final String EXTERNAL_LOG_LEVEL_OFF			= "off";

		int parameterValue = 0;
		if (value.equalsIgnoreCase(EXTERNAL_LOG_LEVEL_ERROR)) {
			parameterValue = Log.ERROR;
		}
		else if (value.equalsIgnoreCase(EXTERNAL_LOG_LEVEL_WARNING)) {
			parameterValue = Log.WARN;
		}
		else if (value.equalsIgnoreCase(EXTERNAL_LOG_LEVEL_INFORMATION)) {
			parameterValue = Log.INFO;
		}
		else if (value.equalsIgnoreCase(EXTERNAL_LOG_LEVEL_OFF)) {
			parameterValue = 0;
		}
		else {
			String errorMessage = String.format(Locale.US, "The parameter value must be '%s', '%s', '%s' or '%s'.", 
												EXTERNAL_LOG_LEVEL_ERROR, EXTERNAL_LOG_LEVEL_WARNING, EXTERNAL_LOG_LEVEL_INFORMATION, EXTERNAL_LOG_LEVEL_OFF);
			throw new IllegalArgumentException(errorMessage);
		}

		int originalValue = this.getLogLevel();
		if (parameterValue != originalValue) {
			String preferenceKey = mContext.getString(R.string.preference_log_level);
			String parameterString = Integer.toString(parameterValue);
			editor.putString(preferenceKey, parameterString);

			String originalValueString = Integer.toString(originalValue);
			String parameterValueString = parameterString;
			String message = String.format(Locale.US,
										   "'%s' was changed. [%s] -> [%s]",
										   UserDefaults.EXTERNAL_NAME_LOG_LEVEL,
										   originalValueString,
										   parameterValueString);
			AppLog.i(message, true);
		}
	}

	/**
	 * Get log file path
	 * @return Log file path
	 */
	public String getLogFilePath() {
		SharedPreferences preferences = this.getDefaultSharedPreferences();
		String preferenceKey = mContext.getString(R.string.preference_log_file_path);
		String value = preferences.getString(preferenceKey, null);
		if (value == null) {
			value = "";
		}
		return value;
	}

	/**
	 * Set log file path
	 * @param editor Shared preferences editor
	 * @param value Value
	 * @throws IllegalArgumentException Invalid value
	 */
	private void setLogFilePath(SharedPreferences.Editor editor, String value) throws IllegalArgumentException {
		String parameterValue = value;
		if (parameterValue == null) {
			parameterValue = "";
		}

		String originalValue = this.getLogFilePath();
		if (parameterValue.equals(originalValue) == false) {
			String preferenceKey = mContext.getString(R.string.preference_log_file_path);
			editor.putString(preferenceKey, parameterValue);

			String message = String.format(Locale.US,
										   "'%s' was changed. [%s] -> [%s]",
										   UserDefaults.EXTERNAL_NAME_LOG_FILE_PATH,
										   originalValue,
										   parameterValue);
			AppLog.i(message, true);
		}
	}


	/**
	 * Check spooler enabled
	 * @return Use spooler
	 */
	public boolean isSpoolerEnabled() {
		SharedPreferences preferences = this.getDefaultSharedPreferences();
		String preferenceKey = mContext.getString(R.string.preference_spooler_enabled);
		boolean value = preferences.getBoolean(preferenceKey, DEFAULT_SPOOLER_ENABLED);
		return value;
	}

	/**
	 * Set spooler enabled
	 * @param editor Shared preferences editor
	 * @param value Value (Boolean string)
	 * @throws IllegalArgumentException Invalid parameter
	 */
	private void setSpoolerEnabled(SharedPreferences.Editor editor, String value) throws IllegalArgumentException {
		boolean parameterValue = parseBoolean(value);
		boolean originalValue = this.isSpoolerEnabled();
		if (parameterValue != originalValue) {
			String preferenceKey = mContext.getString(R.string.preference_spooler_enabled);
			editor.putBoolean(preferenceKey, parameterValue);

			String originalValueString = Boolean.toString(originalValue);
			String parameterValueString = Boolean.toString(parameterValue);
			String message = String.format(Locale.US,
										   "'%s' was changed. [%s] -> [%s]",
										   UserDefaults.EXTERNAL_NAME_SPOOLER_ENABLED,
										   originalValueString,
										   parameterValueString);
			AppLog.i(message, true);
		}
	}


	/**
	 * Check restriction enabled
	 * @return Restriction enabled
	 */
	public boolean isRestrictionEnabled() {
		SharedPreferences preferences = this.getDefaultSharedPreferences();
		String preferenceKey = mContext.getString(R.string.preference_restriction_enabled);
		boolean value = preferences.getBoolean(preferenceKey, DEFAULT_RESTRICTION_ENABLED);
		return value;
	}

	/**
	 * Set restriction enabled
	 * @param editor Shared preferences editor
	 * @param value Value (Boolean string)
	 * @throws IllegalArgumentException Invalid parameter
	 */
	private void setRestrictionEnabled(SharedPreferences.Editor editor, String value) throws IllegalArgumentException {
		boolean parameterValue = parseBoolean(value);
		boolean originalValue = this.isRestrictionEnabled();
		if (parameterValue != originalValue) {
			String preferenceKey = mContext.getString(R.string.preference_restriction_enabled);
			editor.putBoolean(preferenceKey, parameterValue);

			String originalValueString = Boolean.toString(originalValue);
			String parameterValueString = Boolean.toString(parameterValue);
			String message = String.format(Locale.US,
										   "'%s' was changed. [%s] -> [%s]",
										   UserDefaults.EXTERNAL_NAME_RESTRICTION_ENABLED,
										   originalValueString,
										   parameterValueString);
			AppLog.i(message, true);
		}
	}


	/**
	 * Get restriction password
	 * @return Restriction password
	 */
	public String getRestrictionPassword() {
		SharedPreferences preferences = this.getDefaultSharedPreferences();
		String preferenceKey = mContext.getString(R.string.preference_restriction_password);
		String value = preferences.getString(preferenceKey, null);
		return value;
	}

	/**
	 * Set restriction password
	 * @param editor Shared preferences editor
	 * @param value Value
	 * @throws IllegalArgumentException Invalid value
	 */
	private void setRestrictionPassword(SharedPreferences.Editor editor, String value) throws IllegalArgumentException {
		boolean sameValue = false;
		String originalValue = this.getRestrictionPassword();
		if ((value != null) && (originalValue != null)) {
			sameValue = value.equals(originalValue);
		}
		else if ((value == null) && (originalValue == null)) {
			sameValue = true;
		}
		if (sameValue == false) {
			String preferenceKey = mContext.getString(R.string.preference_restriction_password);
			editor.putString(preferenceKey, value);

			String message = String.format(Locale.US,
										   "'%s' was changed.",
										   UserDefaults.EXTERNAL_NAME_RESTRICTION_PASSWORD);
			AppLog.i(message, true);
		}
	}


	/**
	 * Check restriction enabled of server settings
	 * @return Restriction enabled of server settings
	 */
	public boolean isRestrictionServerSettingsEnabled() {
		SharedPreferences preferences = this.getDefaultSharedPreferences();
		String preferenceKey = mContext.getString(R.string.preference_restriction_server_settings_enabled);
		boolean value = preferences.getBoolean(preferenceKey, DEFAULT_RESTRICTION_SERVER_SETTINGS_ENABLED);
		return value;
	}

	/**
	 * Set restriction enabled of server settings
	 * @param editor Shared preferences editor
	 * @param value Value (Boolean string)
	 * @throws IllegalArgumentException Invalid parameter
	 */
	private void setRestrictionServerSettingsEnabled(SharedPreferences.Editor editor, String value) throws IllegalArgumentException {
		boolean parameterValue = parseBoolean(value);
		boolean originalValue = this.isRestrictionServerSettingsEnabled();
		if (parameterValue != originalValue) {
			String preferenceKey = mContext.getString(R.string.preference_restriction_server_settings_enabled);
			editor.putBoolean(preferenceKey, parameterValue);

			String originalValueString = Boolean.toString(originalValue);
			String parameterValueString = Boolean.toString(parameterValue);
			String message = String.format(Locale.US,
										   "'%s' was changed. [%s] -> [%s]",
										   UserDefaults.EXTERNAL_NAME_RESTRICTION_SERVER_SETTINGS_ENABLED,
										   originalValueString,
										   parameterValueString);
			AppLog.i(message, true);
		}
	}


	/**
	 * Check restriction enabled of printer settings
	 * @return Restriction enabled of printer settings
	 */
	public boolean isRestrictionPrinterSettingsEnabled() {
		SharedPreferences preferences = this.getDefaultSharedPreferences();
		String preferenceKey = mContext.getString(R.string.preference_restriction_printer_settings_enabled);
		boolean value = preferences.getBoolean(preferenceKey, DEFAULT_RESTRICTION_PRINTER_SETTINGS_ENABLED);
		return value;
	}

	/**
	 * Set restriction enabled of printer settings
	 * @param editor Shared preferences editor
	 * @param value Value (Boolean string)
	 * @throws IllegalArgumentException Invalid parameter
	 */
	private void setRestrictionPrinterSettingsEnabled(SharedPreferences.Editor editor, String value) throws IllegalArgumentException {
		boolean parameterValue = parseBoolean(value);
		boolean originalValue = this.isRestrictionPrinterSettingsEnabled();
		if (parameterValue != originalValue) {
			String preferenceKey = mContext.getString(R.string.preference_restriction_printer_settings_enabled);
			editor.putBoolean(preferenceKey, parameterValue);

			String originalValueString = Boolean.toString(originalValue);
			String parameterValueString = Boolean.toString(parameterValue);
			String message = String.format(Locale.US,
										   "'%s' was changed. [%s] -> [%s]",
										   UserDefaults.EXTERNAL_NAME_RESTRICTION_PRINTER_SETTINGS_ENABLED,
										   originalValueString,
										   parameterValueString);
			AppLog.i(message, true);
		}
	}


	/**
	 * Check restriction enabled of server stop
	 * @return Restriction enabled of server stop
	 */
	public boolean isRestrictionServerStopEnabled() {
		SharedPreferences preferences = this.getDefaultSharedPreferences();
		String preferenceKey = mContext.getString(R.string.preference_restriction_server_stop_enabled);
		boolean value = preferences.getBoolean(preferenceKey, DEFAULT_RESTRICTION_SERVER_STOP_ENABLED);
		return value;
	}

	/**
	 * Set restriction enabled of server stop
	 * @param editor Shared preferences editor
	 * @param value Value (Boolean string)
	 * @throws IllegalArgumentException Invalid parameter
	 */
	private void setRestrictionServerStopEnabled(SharedPreferences.Editor editor, String value) throws IllegalArgumentException {
		boolean parameterValue = parseBoolean(value);
		boolean originalValue = this.isRestrictionServerStopEnabled();
		if (parameterValue != originalValue) {
			String preferenceKey = mContext.getString(R.string.preference_restriction_server_stop_enabled);
			editor.putBoolean(preferenceKey, parameterValue);

			String originalValueString = Boolean.toString(originalValue);
			String parameterValueString = Boolean.toString(parameterValue);
			String message = String.format(Locale.US,
										   "'%s' was changed. [%s] -> [%s]",
										   UserDefaults.EXTERNAL_NAME_RESTRICTION_SERVER_STOP_ENABLED,
										   originalValueString,
										   parameterValueString);
			AppLog.i(message, true);
		}
	}


	/**
	 * Check restriction enabled of Bluetooth printer switching
	 * @return Restriction enabled of Bluetooth printer switching
	 */
	public boolean isRestrictionBluetoothPrinterSwitchingEnabled() {
		SharedPreferences preferences = this.getDefaultSharedPreferences();
		String preferenceKey = mContext.getString(R.string.preference_restriction_bluetooth_printer_switching_enabled);
		boolean value = preferences.getBoolean(preferenceKey, DEFAULT_RESTRICTION_BLUETOOTH_PRINTER_SWITCHING_ENABLED);
		return value;
	}

	/**
	 * Set restriction enabled of Bluetooth printer switching
	 * @param editor Shared preferences editor
	 * @param value Value (Boolean string)
	 * @throws IllegalArgumentException Invalid parameter
	 */
	private void setRestrictionBluetoothPrinterSwitchingEnabled(SharedPreferences.Editor editor, String value) throws IllegalArgumentException {
		boolean parameterValue = parseBoolean(value);
		boolean originalValue = this.isRestrictionBluetoothPrinterSwitchingEnabled();
		if (parameterValue != originalValue) {
			String preferenceKey = mContext.getString(R.string.preference_restriction_bluetooth_printer_switching_enabled);
			editor.putBoolean(preferenceKey, parameterValue);

			String originalValueString = Boolean.toString(originalValue);
			String parameterValueString = Boolean.toString(parameterValue);
			String message = String.format(Locale.US,
										   "'%s' was changed. [%s] -> [%s]",
										   UserDefaults.EXTERNAL_NAME_RESTRICTION_BLUETOOTH_PRINTER_SWITCHING_ENABLED,
										   originalValueString,
										   parameterValueString);
			AppLog.i(message, true);
		}
	}


	/**
	 * Get default import settings file location
	 * @return Default import settings file location (e.g. "/mnt/sdcard/SATO/SmaPri.ini")
	 */
	public static String getDefaultImportSettingsFileLocation() {
		File directory = Environment.getExternalStorageDirectory();
		File file = new File(directory, DEFAULT_IMPORT_SETTINGS_FILE_LOCATION);
		String value = file.getPath();
		return value;
	}

	/**
	 * Get import settings file location
	 * @return Import settings file location
	 */
	public String getImportSettingsFileLocation() {
		SharedPreferences preferences = this.getDefaultSharedPreferences();
		String preferenceKey = mContext.getString(R.string.preference_import_settings_file_location);
		String value = preferences.getString(preferenceKey, null);
		if (value == null) {
			value = "";
		}

		if (value.length() <= 0) {
			value = UserDefaults.getDefaultImportSettingsFileLocation();
		}

		return value;
	}

	/**
	 * Set import settings file location
	 * @param editor Shared preferences editor
	 * @param value Value (e.g. "/mnt/sdcard/SATO/SmaPri.ini")
	 * @throws IllegalArgumentException  Invalid value
	 */
	private void setImportSettingsFileLocation(SharedPreferences.Editor editor, String value) throws IllegalArgumentException {
		String parameterValue = null;

		parameterValue = value;
		if (parameterValue == null) {
			parameterValue = "";
		}

		String compareValue = parameterValue;
		if (compareValue.length() <= 0) {
			compareValue = UserDefaults.getDefaultImportSettingsFileLocation();
		}

		String originalValue = this.getImportSettingsFileLocation();

		if (compareValue.equals(originalValue) == false) {
			String preferenceKey = mContext.getString(R.string.preference_import_settings_file_location);
			editor.putString(preferenceKey, parameterValue);

			String message = String.format(Locale.US,
										   "'%s' was changed. [%s] -> [%s]",
										   UserDefaults.EXTERNAL_NAME_IMPORT_SETTINGS_FILE_LOCATION,
										   originalValue,
										   parameterValue);
			AppLog.i(message, true);
		}
	}


	/**
	 * Get printer type
	 * @return Printer type
	 */
	public String getPrinterType() {
		SharedPreferences preferences = this.getDefaultSharedPreferences();
		String preferenceKey = mContext.getString(R.string.preference_printer_type);

		String value = preferences.getString(preferenceKey, null);

		if (value == null) {
			value = "";
		}

		String[] values = mContext.getResources().getStringArray(R.array.printer_type_entry_values);

		String parameterValue = null;
		for (int i = 0; i < values.length; i++) {
			if (value.equals(values[i])) {
				parameterValue = value;
				break;
			}
		}

		if (parameterValue == null) {
			parameterValue = values[0];
		}

		return parameterValue;
	}

	/**
	 * Set printer type
	 * @param editor Shared preferences editor
	 * @param value Value
	 * @throws IllegalArgumentException Invalid parameter
	 */
	private void setPrinterType(SharedPreferences.Editor editor, String value) throws IllegalArgumentException {
		String valueString = value;

		// Legacy values for backward compatibility
		if (valueString != null) {
			if (valueString.equalsIgnoreCase(UserDefaults.DUPLICATED_PRINTER_TYPE_VP208)) {
				valueString = UserDefaults.PRINTER_TYPE_MOBILE;
			}
			else if (valueString.equalsIgnoreCase(UserDefaults.DUPLICATED_PRINTER_TYPE_STANDARD)) {
				valueString = UserDefaults.PRINTER_TYPE_STATUS3;
			}
			else if (valueString.equalsIgnoreCase(UserDefaults.DUPLICATED_PRINTER_TYPE_INTERNATIONAL)) {
				valueString = UserDefaults.PRINTER_TYPE_STATUS4_1PORT;
			}
		}


		String[] values = mContext.getResources().getStringArray(R.array.printer_type_entry_values);

		String parameterValue = null;
		for (int i = 0; i < values.length; i++) {
			String string = values[i];
			if (valueString.equalsIgnoreCase(string)) {
				parameterValue = string;
				break;
			}
		}

		if (parameterValue == null) {
			String errorValue = "";
			for (int i = 0; i < values.length; i++) {
				if (errorValue.length() > 0) {
					if (i == values.length - 1) {
						errorValue += " or ";
					}
					else {
						errorValue += ", ";
					}
				}
				errorValue += "'" + values[i] + "'";
			}
			String errorMessage = String.format(Locale.US,
												"The parameter value must be %s.",
												errorValue);
			throw new IllegalArgumentException(errorMessage);
		}

		String originalValue = this.getPrinterType();
		if (parameterValue.equals(originalValue) == false) {
			String preferenceKey = mContext.getString(R.string.preference_printer_type);
			editor.putString(preferenceKey, parameterValue);
			String message = String.format(Locale.US,
										   "'%s' was changed. [%s] -> [%s]",
										   UserDefaults.EXTERNAL_NAME_PRINTER_TYPE,
										   originalValue,
										   parameterValue);
			AppLog.i(message, true);
		}
	}


	/**
	 * Check Bluetooth printer enabled
	 * @return Bluetooth printer enabled
	 */
	public boolean isBluetoothPrinterEnabled() {
		SharedPreferences preferences = this.getDefaultSharedPreferences();
		String preferenceKey = mContext.getString(R.string.preference_bluetooth_printer_enabled);
		boolean value = preferences.getBoolean(preferenceKey, DEFAULT_BLUETOOTH_PRINTER_ENABLED);
		return value;
	}

	/**
	 * Check LAN printer enabled
	 * @return LAN printer enabled
	 */
	public boolean isLanPrinterEnabled() {
		SharedPreferences preferences = this.getDefaultSharedPreferences();
		String preferenceKey = mContext.getString(R.string.preference_lan_printer_enabled);
		boolean value = preferences.getBoolean(preferenceKey, DEFAULT_LAN_PRINTER_ENABLED);
		return value;
	}

	/**
	 * Set printer interface type (both Bluetooth printer and LAN printer state settings)
	 * @param editor Shared preferences editor
	 * @param value Value
	 * @throws IllegalArgumentException Invalid parameter
	 */
	private void setPrinterInterfaceType(SharedPreferences.Editor editor, String value) throws IllegalArgumentException {
		final String EXTERNAL_PRINTER_INTERFACE_BLUETOOTH	= "bluetooth";
		final String EXTERNAL_PRINTER_INTERFACE_LAN			= "lan";

		boolean parameterBluetoothPrinterEnabled;
		boolean parameterLanPrinterEnabled;
		if (value.equalsIgnoreCase(EXTERNAL_PRINTER_INTERFACE_BLUETOOTH)) {
			parameterBluetoothPrinterEnabled = true;
			parameterLanPrinterEnabled = false;
		}
		else if (value.equalsIgnoreCase(EXTERNAL_PRINTER_INTERFACE_LAN)) {
			parameterBluetoothPrinterEnabled = false;
			parameterLanPrinterEnabled = true;
		}
		else {
			String errorMessage = String.format(Locale.US, "The parameter value must be '%s' or '%s'.", EXTERNAL_PRINTER_INTERFACE_BLUETOOTH, EXTERNAL_PRINTER_INTERFACE_LAN);
			throw new IllegalArgumentException(errorMessage);
		}

		boolean originalBluetoothPrinterEnabled = this.isBluetoothPrinterEnabled();
		boolean originalLanPrinterEnabled = this.isLanPrinterEnabled();
		if ((parameterBluetoothPrinterEnabled != originalBluetoothPrinterEnabled) ||
			(parameterLanPrinterEnabled != originalLanPrinterEnabled)) {

			if (parameterBluetoothPrinterEnabled != originalBluetoothPrinterEnabled) {
				String preferenceKey = mContext.getString(R.string.preference_bluetooth_printer_enabled);
				editor.putBoolean(preferenceKey, parameterBluetoothPrinterEnabled);
			}

			if (parameterLanPrinterEnabled != originalLanPrinterEnabled) {
				String preferenceKey = mContext.getString(R.string.preference_lan_printer_enabled);
				editor.putBoolean(preferenceKey, parameterLanPrinterEnabled);
			}

			String originalValueString;
			if (originalBluetoothPrinterEnabled && !originalLanPrinterEnabled) {
				originalValueString = EXTERNAL_PRINTER_INTERFACE_BLUETOOTH;
			}
			else if (!originalBluetoothPrinterEnabled && originalLanPrinterEnabled) {
				originalValueString = EXTERNAL_PRINTER_INTERFACE_LAN;
			}
			else {
				originalValueString = "";
			}
			String parameterValueString;
			if (parameterBluetoothPrinterEnabled && !parameterLanPrinterEnabled) {
				parameterValueString = EXTERNAL_PRINTER_INTERFACE_BLUETOOTH;
			}
			else if (!parameterBluetoothPrinterEnabled && parameterLanPrinterEnabled) {
				parameterValueString = EXTERNAL_PRINTER_INTERFACE_LAN;
			}
			else {
				parameterValueString = "";
			}

			String message;
			if (originalValueString.length() <= 0) {
				message = String.format(Locale.US,
										"'%s' was set to [%s].",
										UserDefaults.EXTERNAL_NAME_PRINTER_INTERFACE_TYPE,
										parameterValueString);
			}
			else {
				message = String.format(Locale.US,
										"'%s' was changed. [%s] -> [%s]",
										UserDefaults.EXTERNAL_NAME_PRINTER_INTERFACE_TYPE,
										originalValueString,
										parameterValueString);
			}
			AppLog.i(message, true);
		}
	}


	/**
	 * Get Bluetooth device address
	 * @return Bluetooth device address
	 */
	public String getBluetoothDeviceAddress() {
		SharedPreferences preferences = this.getDefaultSharedPreferences();
		String preferenceKey = mContext.getString(R.string.preference_bluetooth_device_address);
		String value = preferences.getString(preferenceKey, null);
		if (value == null) {
			value = "";
		}
		return value;
	}

	/**
	 * Set Bluetooth device address
	 * @param editor Shared preferences editor
	 * @param value Value
	 * @throws IllegalArgumentException Invalid parameter
	 */
	private void setBluetoothDeviceAddress(SharedPreferences.Editor editor, String value) throws IllegalArgumentException {
		String parameterValue = value;
		if (parameterValue == null) {
			parameterValue = "";
		}

		if (parameterValue.length() > 0) {
			boolean result = false;
			result = BluetoothAdapter.checkBluetoothAddress(parameterValue);
			if (result == false) {
				String errorMessage = "Bluetooth device address is invalid.";
				throw new IllegalArgumentException(errorMessage);
			}
		}

		String originalValue = this.getBluetoothDeviceAddress();

		if (parameterValue.equals(originalValue) == false) {
			String preferenceKey = mContext.getString(R.string.preference_bluetooth_device_address);
			editor.putString(preferenceKey, parameterValue);

			String message;
			if (originalValue.length() <= 0) {
				message = String.format(Locale.US,
										"'%s' was set to [%s].",
										UserDefaults.EXTERNAL_NAME_BLUETOOTH_DEVICE_ADDRESS,
										parameterValue);
			}
			else {
				message = String.format(Locale.US,
										"'%s' was changed. [%s] -> [%s]",
										UserDefaults.EXTERNAL_NAME_BLUETOOTH_DEVICE_ADDRESS,
										originalValue,
										parameterValue);
			}
			AppLog.i(message, true);
		}
	}


	/**
	 * Check NFC handover enabled
	 * @return NFC handover enabled
	 */
	public boolean isNfcHandoverEnabled() {
		SharedPreferences preferences = this.getDefaultSharedPreferences();
		String preferenceKey = mContext.getString(R.string.preference_nfc_handover_enabled);
		boolean value = preferences.getBoolean(preferenceKey, DEFAULT_NFC_HANDOVER_ENABLED);
		return value;
	}

	/**
	 * Check Bluetooth device address filter enabled
	 * @return Bluetooth device address filter enabled
	 */
	public boolean isBluetoothDeviceFilterEnabled() {
		SharedPreferences preferences = this.getDefaultSharedPreferences();
		String preferenceKey = mContext.getString(R.string.preference_bluetooth_device_filter_enabled);
		boolean value = preferences.getBoolean(preferenceKey, DEFAULT_BLUETOOTH_DEVICE_FILTER_ENABLED);
		return value;
	}

	/**
	 * Set Bluetooth device address filter enabled
	 * @param editor Shared preferences editor
	 * @param value Value (Boolean string)
	 * @throws IllegalArgumentException Invalid parameter
	 */
	private void setBluetoothDeviceFilterEnabled(SharedPreferences.Editor editor, String value) throws IllegalArgumentException {
		boolean parameterValue = parseBoolean(value);
		boolean originalValue = this.isBluetoothDeviceFilterEnabled();
		if (parameterValue != originalValue) {
			String preferenceKey = mContext.getString(R.string.preference_bluetooth_device_filter_enabled);
			editor.putBoolean(preferenceKey, parameterValue);

			String originalValueString = Boolean.toString(originalValue);
			String parameterValueString = Boolean.toString(parameterValue);
			String message = String.format(Locale.US,
										   "'%s' was changed. [%s] -> [%s]",
										   UserDefaults.EXTERNAL_NAME_BLUETOOTH_DEVICE_FILTER_ENABLED,
										   originalValueString,
										   parameterValueString);
			AppLog.i(message, true);
		}
	}

	/**
	 * Check Bluetooth device address filter setting string
	 * @return Bluetooth device address filter setting string
	 */
	public String getBluetoothDeviceFilterString() {
		SharedPreferences preferences = this.getDefaultSharedPreferences();
		String preferenceKey = mContext.getString(R.string.preference_bluetooth_device_filter_string);
		String value = preferences.getString(preferenceKey, null);
		if (value == null) {
			value = DEFAULT_BLUETOOTH_DEVICE_FILTER_STRING;
		}
		else if (value.length() <= 0) {
			value = DEFAULT_BLUETOOTH_DEVICE_FILTER_STRING;
		}
		return value;
	}

	/**
	 * Set Bluetooth device address filter setting string
	 * @param editor Shared preferences editor
	 * @param value Value
	 * @throws IllegalArgumentException Invalid parameter
	 */
	private void setBluetoothDeviceFilterString(SharedPreferences.Editor editor, String value) throws IllegalArgumentException {
		String parameterValue;
		parameterValue = value;
		if (parameterValue == null) {
			parameterValue = "";
		}

		String compareValue = parameterValue;
		if (compareValue.length() <= 0) {
			compareValue = DEFAULT_BLUETOOTH_DEVICE_FILTER_STRING;
		}
		String originalValue = this.getBluetoothDeviceFilterString();

		if (compareValue.equals(originalValue) == false) {
			String preferenceKey = mContext.getString(R.string.preference_bluetooth_device_filter_string);
			editor.putString(preferenceKey, parameterValue);

			String message = String.format(Locale.US,
										   "'%s' was changed. [%s] -> [%s]",
										   UserDefaults.EXTERNAL_NAME_BLUETOOTH_DEVICE_FILTER_STRING,
										   originalValue,
										   parameterValue);
			AppLog.i(message, true);
		}
	}


	/**
	 * Check Bluetooth auto bonding enabled
	 * @return Bluetooth auto bonding enabled
	 */
	public boolean isBluetoothAutoBondingEnabled() {
		SharedPreferences preferences = this.getDefaultSharedPreferences();
		String preferenceKey = mContext.getString(R.string.preference_bluetooth_auto_bonding_enabled);
		boolean value = preferences.getBoolean(preferenceKey, DEFAULT_BLUETOOTH_AUTO_BONDING_ENABLED);
		return value;
	}

	/**
	 * Set Bluetooth auto bonding enabled
	 * @param editor Shared preferences editor
	 * @param value Value (Boolean string)
	 * @throws IllegalArgumentException Invalid parameter
	 */
	private void setBluetoothAutoBondingEnabled(SharedPreferences.Editor editor, String value) throws IllegalArgumentException {
		boolean parameterValue = parseBoolean(value);
		boolean originalValue = this.isBluetoothAutoBondingEnabled();
		if (parameterValue != originalValue) {
			String preferenceKey = mContext.getString(R.string.preference_bluetooth_auto_bonding_enabled);
			editor.putBoolean(preferenceKey, parameterValue);

			String originalValueString = Boolean.toString(originalValue);
			String parameterValueString = Boolean.toString(parameterValue);
			String message = String.format(Locale.US,
										   "'%s' was changed. [%s] -> [%s]",
										   UserDefaults.EXTERNAL_NAME_BLUETOOTH_AUTO_BONDING_ENABLED,
										   originalValueString,
										   parameterValueString);
			AppLog.i(message, true);
		}
	}

	/**
	 * Check Bluetooth auto bonding PIN code
	 * @return Bluetooth auto bonding PIN code
	 */
	public String getBluetoothAutoBondingPinCode() {
		SharedPreferences preferences = this.getDefaultSharedPreferences();
		String preferenceKey = mContext.getString(R.string.preference_bluetooth_auto_bonding_pin_code);
		String value = preferences.getString(preferenceKey, null);
		if (value == null) {
			value = "";
		}
		return value;
	}

	/**
	 * Set Bluetooth auto bonding PIN code
	 * @param editor Shared preferences editor
	 * @param value Value
	 * @throws IllegalArgumentException Invalid parameter
	 */
	private void setBluetoothAutoBondingPinCode(SharedPreferences.Editor editor, String value) throws IllegalArgumentException {
		final int minLength = 1;
		final int maxLength = 16;

		String parameterValue = value;
		if (parameterValue == null) {
			parameterValue = "";
		}

		byte[] buffer = null;
		try {
			buffer = parameterValue.getBytes("UTF-8");
			if (buffer == null) {
				buffer = new byte[0];
			}
		}
		catch (UnsupportedEncodingException e) {
			throw new IllegalArgumentException("UTF-8 not supported.");
		}

		if (parameterValue.length() != buffer.length) {
			throw new IllegalArgumentException("The parameter value must be ASCII character.");
		}

		if ((buffer.length < minLength) || (maxLength < buffer.length)) {
			String errorMessage = String.format(Locale.US, "The length of parameter value must be between %d and %d.", minLength, maxLength);
			throw new IllegalArgumentException(errorMessage);
		}

		String originalValue = this.getBluetoothAutoBondingPinCode();

		if (parameterValue.equals(originalValue) == false) {
			String preferenceKey = mContext.getString(R.string.preference_bluetooth_auto_bonding_pin_code);
			editor.putString(preferenceKey, parameterValue);

			String message = String.format(Locale.US,
										   "'%s' was changed.",
										   UserDefaults.EXTERNAL_NAME_BLUETOOTH_AUTO_BONDING_PIN_CODE);
			AppLog.i(message, true);
		}
	}


	/**
	 * Check Bluetooth insecure connection enabled
	 * @return Bluetooth insecure connection enabled
	 */
	public boolean isBluetoothInsecureConnection() {
		SharedPreferences preferences = this.getDefaultSharedPreferences();
		String preferenceKey = mContext.getString(R.string.preference_bluetooth_insecure_connection);
		boolean value = preferences.getBoolean(preferenceKey, DEFAULT_BLUETOOTH_INSECURE_CONNECTION);
		return value;
	}

	/**
	 * Set Bluetooth insecure connection enabled
	 * @param editor Shared preferences editor
	 * @param value Value (Boolean string)
	 * @throws IllegalArgumentException Invalid parameter
	 */
	private void setBluetoothInsecureConnection(SharedPreferences.Editor editor, String value) throws IllegalArgumentException {
		boolean parameterValue = parseBoolean(value);
		boolean originalValue = this.isBluetoothInsecureConnection();
		if (parameterValue != originalValue) {
			String preferenceKey = mContext.getString(R.string.preference_bluetooth_insecure_connection);
			editor.putBoolean(preferenceKey, parameterValue);

			String originalValueString = Boolean.toString(originalValue);
			String parameterValueString = Boolean.toString(parameterValue);
			String message = String.format(Locale.US,
										   "'%s' was changed. [%s] -> [%s]",
										   UserDefaults.EXTERNAL_NAME_BLUETOOTH_INSECURE_CONNECTION,
										   originalValueString,
										   parameterValueString);
			AppLog.i(message, true);
		}
	}


	/**
	 * Get LAN printer IP address
	 * @return LAN printer IP address
	 */
	public String getLanPrinterIpAddress() {
		SharedPreferences preferences = this.getDefaultSharedPreferences();
		String preferenceKey = mContext.getString(R.string.preference_ip_address);
		String value = preferences.getString(preferenceKey, null);
		if (value == null) {
			value = "";
		}
		return value;
	}

	/**
	 * Set LAN printer IP address
	 * @param editor Shared preferences editor
	 * @param value Value
	 * @throws IllegalArgumentException Invalid parameter
	 */
	private void setLanPrinterIpAddress(SharedPreferences.Editor editor, String value) throws IllegalArgumentException {
		String parameterValue = value;
		if (parameterValue == null) {
			parameterValue = "";
		}

		String originalValue = this.getLanPrinterIpAddress();

		if (parameterValue.equals(originalValue) == false) {
			String preferenceKey = mContext.getString(R.string.preference_ip_address);
			editor.putString(preferenceKey, parameterValue);

			String message;
			if (originalValue.length() <= 0) {
				message = String.format(Locale.US,
										"'%s' was set to [%s].",
										UserDefaults.EXTERNAL_NAME_LAN_PRINTER_IP_ADDRESS,
										parameterValue);
			}
			else {
				message = String.format(Locale.US,
										"'%s' was changed. [%s] -> [%s]",
										UserDefaults.EXTERNAL_NAME_LAN_PRINTER_IP_ADDRESS,
										originalValue,
										parameterValue);
			}
			AppLog.i(message, true);
		}
	}


	/**
	 * Get LAN printer TCP port
	 * @return LAN printer TCP port
	 */
	public int getLanPrinterTcpPort() {
		SharedPreferences preferences = this.getDefaultSharedPreferences();
		String preferenceKey = mContext.getString(R.string.preference_tcp_port);
		String valueString = Integer.toString(DEFAULT_LAN_PRINTER_TCP_PORT);	// Default String
		valueString = preferences.getString(preferenceKey, valueString);
		int value = DEFAULT_LAN_PRINTER_TCP_PORT;	// Default int
		try {
			value = Integer.parseInt(valueString);
		}
		catch (NumberFormatException e) {
			;
		}
		return value;
	}

	/**
	 * Set LAN printer TCP port
	 * @param editor Shared preferences editor
	 * @param value Value
	 * @throws IllegalArgumentException Invalid value
	 */
	private void setLanPrinterTcpPort(SharedPreferences.Editor editor, String value) throws IllegalArgumentException {
		final int minPort = 1;
		final int maxPort = 65535;

		int parameterValue = 0;
		try {
			parameterValue = Integer.parseInt(value);
			if ((parameterValue < minPort) || (maxPort < parameterValue)) {
				throw new IllegalArgumentException();
			}
		}
		catch (Exception e) {
			String errorMessage = String.format(Locale.US, "The parameter value must be between %d and %d.", minPort, maxPort);
			throw new IllegalArgumentException(errorMessage, e);
		}

		int originalValue = this.getLanPrinterTcpPort();
		if (parameterValue != originalValue) {
			String preferenceKey = mContext.getString(R.string.preference_tcp_port);
			String parameterString = Integer.toString(parameterValue);
			editor.putString(preferenceKey, parameterString);

			String originalValueString = Integer.toString(originalValue);
			String parameterValueString = parameterString;
			String message = String.format(Locale.US,
										   "'%s' was changed. [%s] -> [%s]",
										   UserDefaults.EXTERNAL_NAME_LAN_PRINTER_TCP_PORT,
										   originalValueString,
										   parameterValueString);
			AppLog.i(message, true);
		}
	}


	/**
	 * Check Wi-Fi automatic enabling
	 * @return Wi-Fi automatic enabling
	 */
	public boolean isWifiAutomaticEnabling() {
		SharedPreferences preferences = this.getDefaultSharedPreferences();
		String preferenceKey = mContext.getString(R.string.preference_wifi_automatic_enabling);
		boolean value = preferences.getBoolean(preferenceKey, DEFAULT_WIFI_AUTOMATIC_ENABLING);
		return value;
	}

	/**
	 * Set Wi-Fi automatic enabling
	 * @param editor Shared preferences editor
	 * @param value Value (Boolean string)
	 * @throws IllegalArgumentException Invalid parameter
	 */
	private void setWifiAutomaticEnabling(SharedPreferences.Editor editor, String value) throws IllegalArgumentException {
		boolean parameterValue = parseBoolean(value);
		boolean originalValue = this.isWifiAutomaticEnabling();
		if (parameterValue != originalValue) {
			String preferenceKey = mContext.getString(R.string.preference_wifi_automatic_enabling);
			editor.putBoolean(preferenceKey, parameterValue);

			String originalValueString = Boolean.toString(originalValue);
			String parameterValueString = Boolean.toString(parameterValue);
			String message = String.format(Locale.US,
										   "'%s' was changed. [%s] -> [%s]",
										   UserDefaults.EXTERNAL_NAME_WIFI_AUTOMATIC_ENABLING,
										   originalValueString,
										   parameterValueString);
			AppLog.i(message, true);
		}
	}


	/**
	 * Get connection timeout
	 * @return Connection timeout
	 */
	public int getConnectionTimeout() {
		SharedPreferences preferences = this.getDefaultSharedPreferences();
		String preferenceKey = mContext.getString(R.string.preference_connection_timeout);
		String valueString = Integer.toString(DEFAULT_CONNECTION_TIMEOUT);	// Default String
		valueString = preferences.getString(preferenceKey, valueString);
		int value = DEFAULT_CONNECTION_TIMEOUT;	// Default int
		try {
			value = Integer.parseInt(valueString);
		}
		catch (NumberFormatException e) {
			;
		}
		return value;
	}

	/**
	 * Set connection timeout
	 * @param editor Shared preferences editor
	 * @param value Value
	 * @throws IllegalArgumentException Invalid value
	 */
	private void setConnectionTimeout(SharedPreferences.Editor editor, String value) throws IllegalArgumentException {
		final int minValue = -1;
		final int maxValue = Integer.MAX_VALUE;

		int parameterValue = 0;
		try {
			parameterValue = Integer.parseInt(value);
			if ((parameterValue < minValue) || (maxValue < parameterValue)) {
				throw new IllegalArgumentException();
			}
		}
		catch (Exception e) {
			String errorMessage = String.format(Locale.US, "The parameter value must be between %d and %d.", minValue, maxValue);
			throw new IllegalArgumentException(errorMessage, e);
		}

		int originalValue = this.getConnectionTimeout();

		if (parameterValue != originalValue) {
			String preferenceKey = mContext.getString(R.string.preference_connection_timeout);
			String parameterString = Integer.toString(parameterValue);
			editor.putString(preferenceKey, parameterString);

			String originalValueString = Integer.toString(originalValue);
			String parameterValueString = parameterString;
			String message = String.format(Locale.US,
										   "'%s' was changed. [%s] -> [%s]",
										   UserDefaults.EXTERNAL_NAME_CONNECTION_TIMEOUT,
										   originalValueString,
										   parameterValueString);
			AppLog.i(message, true);
		}
	}


	/**
	 * Check automatic enable device
	 * @return Automatic enable device
	 */
	public boolean isAutomaticEnableDevice() {

		// NOTE:
		// Always true on Android.

		boolean value = DEFAULT_AUTOMATIC_ENABLE_DEVICE;	// Default boolean
		return value;
	}


	/**
	 * Get automatic disable device wait time
	 * @return Automatic disable device wait time
	 */
	public int getAutomaticDisableDeviceWaitTime() {
		SharedPreferences preferences = this.getDefaultSharedPreferences();
		String preferenceKey = mContext.getString(R.string.preference_automatic_disable_device_wait_time);
		String valueString = Integer.toString(DEFAULT_AUTOMATIC_DISABLE_DEVICE_WAIT_TIME);		// Default String
		valueString = preferences.getString(preferenceKey, valueString);
		int value = DEFAULT_AUTOMATIC_DISABLE_DEVICE_WAIT_TIME;	// Default int
		try {
			value = Integer.parseInt(valueString);
		}
		catch (NumberFormatException e) {
			;
		}
		return value;
	}

	/**
	 * Set automatic disable device wait time
	 * @param editor Shared preferences editor
	 * @param value Value
	 * @throws IllegalArgumentException Invalid value
	 */
	private void setAutomaticDisableDeviceWaitTime(SharedPreferences.Editor editor, String value) throws IllegalArgumentException {
		final int minValue = -1;
		final int maxValue = Integer.MAX_VALUE;

		int parameterValue = 0;
		try {
			parameterValue = Integer.parseInt(value);
			if ((parameterValue < minValue) || (maxValue < parameterValue)) {
				throw new IllegalArgumentException();
			}
		}
		catch (Exception e) {
			String errorMessage = String.format(Locale.US, "The parameter value must be between %d and %d.", minValue, maxValue);
			throw new IllegalArgumentException(errorMessage, e);
		}

		int originalValue = this.getAutomaticDisableDeviceWaitTime();
		if (parameterValue != originalValue) {
			String preferenceKey = mContext.getString(R.string.preference_automatic_disable_device_wait_time);
			String parameterString = Integer.toString(parameterValue);
			editor.putString(preferenceKey, parameterString);

			String originalValueString = Integer.toString(originalValue);
			String parameterValueString = parameterString;
			String message = String.format(Locale.US,
										   "'%s' was changed. [%s] -> [%s]",
										   UserDefaults.EXTERNAL_NAME_AUTOMATIC_DISABLE_DEVICE_WAIT_TIME,
										   originalValueString,
										   parameterValueString);
			AppLog.i(message, true);
		}
	}


	/**
	 * Check multi item sending
	 * @return Multi item sending
	 */
	public boolean isMultiItemSending() {
		SharedPreferences preferences = this.getDefaultSharedPreferences();
		String preferenceKey = mContext.getString(R.string.preference_multi_item_sending);
		boolean value = preferences.getBoolean(preferenceKey, DEFAULT_MULTI_ITEM_SENDING);
		return value;
	}

	/**
	 * Set multi item sending
	 * @param editor Shared preferences editor
	 * @param value Value (Boolean string)
	 * @throws IllegalArgumentException Invalid parameter
	 */
	private void setMultiItemSending(SharedPreferences.Editor editor, String value) throws IllegalArgumentException {
		boolean parameterValue = parseBoolean(value);
		boolean originalValue = this.isMultiItemSending();
		if (parameterValue != originalValue) {
			String preferenceKey = mContext.getString(R.string.preference_multi_item_sending);
			editor.putBoolean(preferenceKey, parameterValue);

			String originalValueString = Boolean.toString(originalValue);
			String parameterValueString = Boolean.toString(parameterValue);
			String message = String.format(Locale.US,
										   "'%s' was changed. [%s] -> [%s]",
										   UserDefaults.EXTERNAL_NAME_MULTI_ITEM_SENDING,
										   originalValueString,
										   parameterValueString);
			AppLog.i(message, true);
		}
	}


	/**
	 * Check TC character enabled
	 * @return TC character enabled
	 */
	public boolean isTcCharacterEnabled() {

		boolean value;
		boolean crcEnabled = this.isCrcEnabled();
		if (crcEnabled == true) {
			// TC character sending must be true when CRC enabled.

			value = true;
		}
		else {
			value = this.isTcCharacterEnabledRawValue();
		}
		return value;
	}

	/**
	 * Check TC character enabled (raw value)<br>
	 * (Without TC character forced sending when CRC is on)
	 * @return TC character enabled (raw value)
	 */
	private boolean isTcCharacterEnabledRawValue() {
		SharedPreferences preferences = this.getDefaultSharedPreferences();
		String preferenceKey = mContext.getString(R.string.preference_tc_character_enabled);
		boolean value = preferences.getBoolean(preferenceKey, DEFAULT_TC_CHARACTER_ENABLED);
		return value;
	}

	/**
	 * Set TC character enabled
	 * @param editor Shared preferences editor
	 * @param value Value (Boolean string)
	 * @throws IllegalArgumentException Invalid parameter
	 */
	private void setTcCharacterEnabled(SharedPreferences.Editor editor, String value) throws IllegalArgumentException {
		boolean parameterValue = parseBoolean(value);

		boolean originalValue = this.isTcCharacterEnabledRawValue();

		if (parameterValue != originalValue) {
			String preferenceKey = mContext.getString(R.string.preference_tc_character_enabled);
			editor.putBoolean(preferenceKey, parameterValue);

			String originalValueString = Boolean.toString(originalValue);
			String parameterValueString = Boolean.toString(parameterValue);
			String message = String.format(Locale.US,
										   "'%s' was changed. [%s] -> [%s]",
										   UserDefaults.EXTERNAL_NAME_TC_CHARACTER_ENABLED,
										   originalValueString,
										   parameterValueString);
			AppLog.i(message, true);
		}
	}


	/**
	 * Check CRC enabled
	 * @return CRC enabled
	 */
	public boolean isCrcEnabled() {
		SharedPreferences preferences = this.getDefaultSharedPreferences();
		String preferenceKey = mContext.getString(R.string.preference_crc_enabled);
		boolean value = preferences.getBoolean(preferenceKey, DEFAULT_CRC_ENABLED);
		return value;
	}

	/**
	 * Set CRC enabled
	 * @param editor Shared preferences editor
	 * @param value Value (Boolean string)
	 * @throws IllegalArgumentException Invalid parameter
	 */
	private void setCrcEnabled(SharedPreferences.Editor editor, String value) throws IllegalArgumentException {
		boolean parameterValue = parseBoolean(value);
		boolean originalValue = this.isCrcEnabled();
		if (parameterValue != originalValue) {
			String preferenceKey = mContext.getString(R.string.preference_crc_enabled);
			editor.putBoolean(preferenceKey, parameterValue);

			String originalValueString = Boolean.toString(originalValue);
			String parameterValueString = Boolean.toString(parameterValue);
			String message = String.format(Locale.US,
										   "'%s' was changed. [%s] -> [%s]",
										   UserDefaults.EXTERNAL_NAME_CRC_ENABLED,
										   originalValueString,
										   parameterValueString);
			AppLog.i(message, true);
		}
	}


	/**
	 * Get receive timeout of TCP/IP connection
	 * @return Receive timeout of TCP/IP connection
	 */
	public int getReceiveTimeout() {
		SharedPreferences preferences = this.getDefaultSharedPreferences();
		String preferenceKey = mContext.getString(R.string.preference_receive_timeout);
		String valueString = Integer.toString(DEFAULT_RECEIVE_TIMEOUT);	// Default String
		valueString = preferences.getString(preferenceKey, valueString);
		int value = DEFAULT_RECEIVE_TIMEOUT;	// Default int
		try {
			value = Integer.parseInt(valueString);
		}
		catch (NumberFormatException e) {
			;
		}
		return value;
	}

	/**
	 * Set receive timeout of TCP/IP connection
	 * @param editor Shared preferences editor
	 * @param value Value
	 * @throws IllegalArgumentException Invalid value
	 */
	private void setReceiveTimeout(SharedPreferences.Editor editor, String value) throws IllegalArgumentException {
		final int minValue = 1;
		final int maxValue = Integer.MAX_VALUE;

		int parameterValue = 0;
		try {
			parameterValue = Integer.parseInt(value);
			if ((parameterValue < minValue) || (maxValue < parameterValue)) {
				throw new IllegalArgumentException();
			}
		}
		catch (Exception e) {
			String errorMessage = String.format(Locale.US, "The parameter value must be between %d and %d.", minValue, maxValue);
			throw new IllegalArgumentException(errorMessage, e);
		}

		int originalValue = this.getReceiveTimeout();

		if (parameterValue != originalValue) {
			String preferenceKey = mContext.getString(R.string.preference_receive_timeout);
			String parameterString = Integer.toString(parameterValue);
			editor.putString(preferenceKey, parameterString);

			String originalValueString = Integer.toString(originalValue);
			String parameterValueString = parameterString;
			String message = String.format(Locale.US,
										   "'%s' was changed. [%s] -> [%s]",
										   UserDefaults.EXTERNAL_NAME_RECEIVE_TIMEOUT,
										   originalValueString,
										   parameterValueString);
			AppLog.i(message, true);
		}
	}


	/**
	 * Upgrade preferences<br>
	 * (Converts integer values stored by older versions to strings and fills in missing defaults)
	 */
	public void upgradePreferences() {

		SharedPreferences preferences = this.getDefaultSharedPreferences();
		Editor editor = preferences.edit();

		try {
			// FX3 device check
			boolean isFX3 = FX3_MANUFACTURER.equals(Build.MANUFACTURER) && FX3_MODEL.equals(Build.MODEL);


			
			// ----------------- General -----------------------

			// Non-upgrade parameter
			// - log_file_path

			
			String preferenceKey;

			// Server automatic start
			preferenceKey = mContext.getString(R.string.preference_server_automatic_start);
			if (preferences.contains(preferenceKey) == false) {
				editor.putBoolean(preferenceKey, DEFAULT_SERVER_AUTOMATIC_START);
			}

			// Server port
			preferenceKey = mContext.getString(R.string.preference_server_port);
			if (preferences.contains(preferenceKey) == true) {
				try {
					int value = DEFAULT_SERVER_PORT;
					value = preferences.getInt(preferenceKey, value);
					String parameterValue = Integer.toString(value);
					editor.putString(preferenceKey, parameterValue);
				}
				catch (Exception e) {
					;
				}
			}
			else {
				// No upgrade necessary
				;
			}

			// Log level
			preferenceKey = mContext.getString(R.string.preference_log_level);
			if (preferences.contains(preferenceKey) == true) {
				try {
					int value = DEFAULT_LOG_LEVEL;
					value = preferences.getInt(preferenceKey, value);
					String parameterValue = Integer.toString(value);
					editor.putString(preferenceKey, parameterValue);
				}
				catch (Exception e) {
					;
				}
			}
			else {
				// No upgrade necessary
				;
			}

			// Spooler enabled
			preferenceKey = mContext.getString(R.string.preference_spooler_enabled);
			if (preferences.contains(preferenceKey) == false) {
				editor.putBoolean(preferenceKey, DEFAULT_SPOOLER_ENABLED);
			}

			// Printer type
			preferenceKey = mContext.getString(R.string.preference_printer_type);
			String newPrinterType = null;
			if (preferences.contains(preferenceKey) == true) {
				String value = "";
				value = preferences.getString(preferenceKey, value);

				// Legacy values for backward compatibility
				if (value.equals(UserDefaults.DUPLICATED_PRINTER_TYPE_VP208)) {
					newPrinterType = UserDefaults.PRINTER_TYPE_MOBILE;
				}
				else if (value.equals(UserDefaults.DUPLICATED_PRINTER_TYPE_STANDARD)) {
					newPrinterType = UserDefaults.PRINTER_TYPE_STATUS3;
				}
				else if (value.equals(UserDefaults.DUPLICATED_PRINTER_TYPE_INTERNATIONAL)) {
					newPrinterType = UserDefaults.PRINTER_TYPE_STATUS4_1PORT;
				}
			}
			else {
				// FX3 default
				if (isFX3) {
					newPrinterType = UserDefaults.FX3_DEFAULT_PRINTER_TYPE;
				}
				else {
					// No upgrade necessary
					newPrinterType = null;
				}
			}
			if (newPrinterType != null) {
				editor.putString(preferenceKey, newPrinterType);
			}

			
			// ----------------- Printer -----------------------

			// Printer interface state
			String bluetoothPrinterEnabledPreferenceKey = mContext.getString(R.string.preference_bluetooth_printer_enabled);
			String lanPrinterEnabledPreferenceKey = mContext.getString(R.string.preference_lan_printer_enabled);
			if ((preferences.contains(bluetoothPrinterEnabledPreferenceKey) == false) &&
				(preferences.contains(lanPrinterEnabledPreferenceKey) == false)) {

				// FX3 default
				if (isFX3) {
					boolean bluetoothPrinterEnabled = UserDefaults.FX3_DEFAULT_BLUETOOTH_PRINTER_ENABLED;
					editor.putBoolean(bluetoothPrinterEnabledPreferenceKey, bluetoothPrinterEnabled);

					boolean lanPrinterEnabled = UserDefaults.FX3_DEFAULT_LAN_PRINTER_ENABLED;
					editor.putBoolean(lanPrinterEnabledPreferenceKey, lanPrinterEnabled);
				}
				else {
					// No upgrade necessary
					;
				}
			}

			// LAN printer IP address
			preferenceKey = mContext.getString(R.string.preference_ip_address);
			if (preferences.contains(preferenceKey) == false) {
				// FX3 default
				if (isFX3) {
					String valueString = UserDefaults.FX3_DEFAULT_IP_ADDRESS;
					editor.putString(preferenceKey, valueString);
				}
				else {
					// No upgrade necessary
					;
				}
			}

			// LAN printer TCP port
			preferenceKey = mContext.getString(R.string.preference_tcp_port);
			if (preferences.contains(preferenceKey) == true) {
				try {
					int value = DEFAULT_LAN_PRINTER_TCP_PORT;
					value = preferences.getInt(preferenceKey, value);
					String parameterValue = Integer.toString(value);
					editor.putString(preferenceKey, parameterValue);
				}
				catch (Exception e) {
					;
				}
			}
			else {
				// FX3 default
				if (isFX3) {
					String valueString = UserDefaults.FX3_DEFAULT_TCP_PORT;
					editor.putString(preferenceKey, valueString);
				}
				else {
					// No upgrade necessary
					;
				}
			}

			// LAN printer Wi-Fi automatic enabling
			preferenceKey = mContext.getString(R.string.preference_wifi_automatic_enabling);
			if (preferences.contains(preferenceKey) == false) {
				if (isFX3) {
					boolean valueBoolean = UserDefaults.FX3_DEFAULT_WIFI_AUTO_ENABLING;
					editor.putBoolean(preferenceKey, valueBoolean);
				}
				else {
					boolean value = DEFAULT_WIFI_AUTOMATIC_ENABLING;
					editor.putBoolean(preferenceKey, value);
				}
			}


			// ----------------- Detail -----------------------

			// Connection timeout
			preferenceKey = mContext.getString(R.string.preference_connection_timeout);
			if (preferences.contains(preferenceKey) == true) {
				try {
					int value = DEFAULT_CONNECTION_TIMEOUT;
					value = preferences.getInt(preferenceKey, value);
					String parameterValue = Integer.toString(value);
					editor.putString(preferenceKey, parameterValue);
				}
				catch (Exception e) {
					;
				}
			}
			else {
				// No upgrade necessary
				;
			}

			// Automatic disable device wait time
			preferenceKey = mContext.getString(R.string.preference_automatic_disable_device_wait_time);
			if (preferences.contains(preferenceKey) == true) {
				try {
					int value = DEFAULT_AUTOMATIC_DISABLE_DEVICE_WAIT_TIME;
					value = preferences.getInt(preferenceKey, value);
					String parameterValue = Integer.toString(value);
					editor.putString(preferenceKey, parameterValue);
				}
				catch (Exception e) {
					;
				}
			}
			else {
				// No upgrade necessary
				;
			}

			// Multi item sending
			preferenceKey = mContext.getString(R.string.preference_multi_item_sending);
			if (preferences.contains(preferenceKey) == false) {
				editor.putBoolean(preferenceKey, DEFAULT_MULTI_ITEM_SENDING);
			}

			// TC character enabled
			preferenceKey = mContext.getString(R.string.preference_tc_character_enabled);
			if (preferences.contains(preferenceKey) == false) {
				editor.putBoolean(preferenceKey, DEFAULT_TC_CHARACTER_ENABLED);
			}

			// CRC enabled
			preferenceKey = mContext.getString(R.string.preference_crc_enabled);
			if (preferences.contains(preferenceKey) == false) {
				editor.putBoolean(preferenceKey, DEFAULT_CRC_ENABLED);
			}

			// Receive timeout of TCP/IP connection
			preferenceKey = mContext.getString(R.string.preference_receive_timeout);
			if (preferences.contains(preferenceKey) == true) {
				try {
					int value = DEFAULT_RECEIVE_TIMEOUT;
					value = preferences.getInt(preferenceKey, value);
					String parameterValue = Integer.toString(value);
					editor.putString(preferenceKey, parameterValue);
				}
				catch (Exception e) {
					;
				}
			}

		}
		finally {
			editor.commit();
		}

	}


	/**
	 * Get import setting parameter
	 * @param path File path
	 * @param parameterName Parameter name
	 * @return Import setting parameter (null = does not exist)
	 * @see UserDefaults.ImportResult#getImportedParameters()
	 */
	public String getImportSettingParameter(String path, String parameterName) {
		File file = new File(path);
		String parameterValue = getImportSettingParameter(file, parameterName);
		return parameterValue;
	}

	/**
	 * Get import setting parameter
	 * @param file File
	 * @param parameterName Parameter name
	 * @return Import setting parameter (null = does not exist)
	 * @see UserDefaults.ImportResult#getImportedParameters()
	 */
	public String getImportSettingParameter(File file, String parameterName) {
		String parameterValue = null;
		try {
			List<Map<String, String>> parameters = IniFileParser.parse(file, mContext);
			for (Map<String, String> section : parameters) {
				for (String key : section.keySet()) {
					if (key.equalsIgnoreCase(parameterName) == true) {
						parameterValue = section.get(key);
						break;
					}
				}
			}
		}
		catch (IOException e) {
			;
		}
		return parameterValue;
	}

	/**
	 * Import settings
	 * @param path File path
	 * @throws IOException IO error
	 * @see #importSettings(File)
	 */
	public void importSettings(String path) throws IOException {
		File file = new File(path);
		importSettings(file);
	}

	/**
	 * Import settings
	 * @param file File
	 * @return Import result
	 * @throws IOException IO error
	 * @see #importSettings(List, boolean, boolean)
	 */
	public UserDefaults.ImportResult importSettings(File file) throws IOException {
		List<Map<String, String>> parameters = IniFileParser.parse(file, mContext);

		UserDefaults.ImportResult result = this.importSettings(parameters, true, true);

		// Get notify, delete me
		boolean getNotify = true;
		boolean getDeleteMe = false;
		for (Map<String, String> section : parameters) {
			for (String key : section.keySet()) {
				String value = section.get(key);

				try {
					if (key.equalsIgnoreCase(UserDefaults.EXTERNAL_NAME_IMPORT_NOTIFICATION) == true) {
						getNotify = parseBoolean(value);
					}
					else if (key.equalsIgnoreCase(UserDefaults.EXTERNAL_NAME_DELETE_ME) == true) {
						getDeleteMe = parseBoolean(value);
					}
				}
				catch (Exception e) {
					;
				}

			}
		}
		result.setNotification(getNotify);


		// Delete me
		if (getDeleteMe == true) {
			// File deleting
			boolean deleted = file.delete();
			String settingsFilePath = file.getPath();
			if (deleted) {
				String message = String.format(Locale.US,
											   "'%s' was deleted.",
											   settingsFilePath);
				AppLog.i(message, true);
			}
			else {
				// Move delete_me from imported parameters to error parameters
				Map<String, String> importedParameters = result.getImportedParameters();
				importedParameters = new HashMap<String,String>(importedParameters);

				List<Map<String, String>> errorParameters = result.getErrorParameters();
				errorParameters = new ArrayList<Map<String, String>>(errorParameters);

				String errorParameterName = null;
				for (String key : importedParameters.keySet()) {
					if (key.equalsIgnoreCase(UserDefaults.EXTERNAL_NAME_DELETE_ME)) {
						errorParameterName = key;
						break;
					}
				}

				if (errorParameterName != null) {
					String errorParameterValue = importedParameters.get(errorParameterName);
					Map<String, String> addedParameter = new HashMap<String,String>();
					addedParameter.put(errorParameterName, errorParameterValue);
					errorParameters.add(addedParameter);
					importedParameters.remove(errorParameterName);
				}

				result = this.new ImportResult(importedParameters, errorParameters);
				result.setNotification(getNotify);

				String logMessage = String.format(Locale.US,
												  "'%s' could not be deleted.",
												  settingsFilePath);
				AppLog.e(logMessage);
			}
		}

		return result;
	}

	/**
	 * Import settings
	 * <p>
	 * Exceptions are not thrown; each parameter that fails is added to the error parameters.
	 * </p>
	 * @param parameters Import setting list
	 * @param isAvailableImportNotification Accept the import notification parameter (only validated here)
	 * @param isAvailableDeleteMe Accept the delete me parameter (only validated here)
	 * @return Import result
	 */
	public UserDefaults.ImportResult importSettings(List<Map<String, String>> parameters, boolean isAvailableImportNotification, boolean isAvailableDeleteMe) {

		Map<String, String> importedParameters = new HashMap<String, String>();
		List<Map<String, String>> errorParameters = new ArrayList<Map<String, String>>();
		SharedPreferences preferences = this.getDefaultSharedPreferences();
		Editor editor = preferences.edit();

		for (Map<String, String> section : parameters) {
			for (String parameterName : section.keySet()) {
				String parameterValue = section.get(parameterName);

				try {
					// Parameter name duplication check
					if (importedParameters.containsKey(parameterName) == true) {
						String errorMessage = "Parameter name is duplicated.";
						throw new InvalidParameterException(errorMessage);
					}

					if (isAvailableImportNotification && parameterName.equalsIgnoreCase(UserDefaults.EXTERNAL_NAME_IMPORT_NOTIFICATION) == true) {
						// Value check only
						parseBoolean(parameterValue);
					}
					else if (isAvailableDeleteMe && parameterName.equalsIgnoreCase(UserDefaults.EXTERNAL_NAME_DELETE_ME) == true) {
						// Value check only
						parseBoolean(parameterValue);
					}
					else {
						// Set parameter
						this.setParameter(editor, parameterName, parameterValue);
					}

					importedParameters.put(parameterName, parameterValue);
				}
				catch (Exception e) {
					String error = e.getMessage();
					if (error == null) {
						error = "";
					}
					String errorMessage;
					if (error.length() <= 0) {
						errorMessage = String.format(Locale.US,
													 "Failed to set imported parameter '%s'.",
													 parameterName);
					}
					else {
						errorMessage = String.format(Locale.US,
													 "Failed to set imported parameter '%s'. (%s)",
													 parameterName, error);
					}
					AppLog.e(errorMessage, e);

					Map<String, String> errorParameter = new HashMap<String, String>();
					errorParameter.put(parameterName, parameterValue);
					errorParameters.add(errorParameter);
				}

			}
		}

		editor.commit();	// Done import

		UserDefaults.ImportResult result = this.new ImportResult(importedParameters, errorParameters);
		return result;
	}

	/**
	 * Set parameter
	 * @param editor Shared preferences editor
	 * @param name Parameter name (case insensitive)
	 * @param value Parameter value
	 * @throws InvalidParameterException Invalid parameter name
	 * @throws IllegalArgumentException Invalid parameter value
	 */
	private void setParameter(Editor editor, String name, String value) throws InvalidParameterException {

		if (name.equalsIgnoreCase(UserDefaults.EXTERNAL_NAME_SERVER_AUTOMATIC_START)) {
			this.setServerAutomaticStart(editor, value);
		}

		else if (name.equalsIgnoreCase(UserDefaults.EXTERNAL_NAME_SERVER_PROTOCOL)) {
			this.setServerProtocol(editor, value);
		}

		else if (name.equalsIgnoreCase(UserDefaults.EXTERNAL_NAME_SERVER_CERTIFICATE_TYPE)) {
			this.setServerCertificateType(editor, value);
		}

		else if (name.equalsIgnoreCase(UserDefaults.EXTERNAL_NAME_CUSTOM_KEY_STORE_PASSWORD)) {
			this.setCustomKeyStorePassword(editor, value);
		}

		else if (name.equalsIgnoreCase(UserDefaults.EXTERNAL_NAME_CUSTOM_PRIVATE_KEY_PASSWORD)) {
			this.setCustomPrivateKeyPassword(editor, value);
		}

		else if (name.equalsIgnoreCase(UserDefaults.EXTERNAL_NAME_SERVER_PORT)) {
			this.setServerPort(editor, value);
		}

		else if (name.equalsIgnoreCase(UserDefaults.EXTERNAL_NAME_LOG_LEVEL)) {
			this.setLogLevel(editor, value);
		}
		else if (name.equalsIgnoreCase(UserDefaults.EXTERNAL_NAME_LOG_FILE_PATH)) {
			this.setLogFilePath(editor, value);
		}
		else if (name.equalsIgnoreCase(UserDefaults.EXTERNAL_NAME_SPOOLER_ENABLED)) {
			this.setSpoolerEnabled(editor, value);
		}

		else if (name.equalsIgnoreCase(UserDefaults.EXTERNAL_NAME_INTERNATIONAL_PRINTER_ENABLED)) {
			// Removed setting (accepted and ignored)
		}

		else if (name.equalsIgnoreCase(UserDefaults.EXTERNAL_NAME_RESTRICTION_ENABLED)) {
			this.setRestrictionEnabled(editor, value);
		}
		else if (name.equalsIgnoreCase(UserDefaults.EXTERNAL_NAME_RESTRICTION_PASSWORD)) {
			this.setRestrictionPassword(editor, value);
		}

		else if (name.equalsIgnoreCase(UserDefaults.EXTERNAL_NAME_RESTRICTION_SERVER_SETTINGS_ENABLED)) {
			this.setRestrictionServerSettingsEnabled(editor, value);
		}

		else if (name.equalsIgnoreCase(UserDefaults.EXTERNAL_NAME_RESTRICTION_PRINTER_SETTINGS_ENABLED)) {
			this.setRestrictionPrinterSettingsEnabled(editor, value);
		}

		else if (name.equalsIgnoreCase(UserDefaults.EXTERNAL_NAME_RESTRICTION_SERVER_STOP_ENABLED)) {
			this.setRestrictionServerStopEnabled(editor, value);
		}

		else if (name.equalsIgnoreCase(UserDefaults.EXTERNAL_NAME_RESTRICTION_BLUETOOTH_PRINTER_SWITCHING_ENABLED)) {
			this.setRestrictionBluetoothPrinterSwitchingEnabled(editor, value);
		}
		else if (name.equalsIgnoreCase(UserDefaults.EXTERNAL_NAME_IMPORT_SETTINGS_FILE_LOCATION)) {
			this.setImportSettingsFileLocation(editor, value);
		}

		else if (name.equalsIgnoreCase(UserDefaults.EXTERNAL_NAME_PRINTER_TYPE)) {
			this.setPrinterType(editor, value);
		}
		else if (name.equalsIgnoreCase(EXTERNAL_NAME_PRINTER_INTERFACE_TYPE)) {
			this.setPrinterInterfaceType(editor, value);
		}
		else if (name.equalsIgnoreCase(UserDefaults.EXTERNAL_NAME_BLUETOOTH_DEVICE_ADDRESS)) {
			this.setBluetoothDeviceAddress(editor, value);
		}

		else if (name.equalsIgnoreCase(UserDefaults.EXTERNAL_NAME_BLUETOOTH_DEVICE_FILTER_ENABLED)) {
			this.setBluetoothDeviceFilterEnabled(editor, value);
		}
		else if (name.equalsIgnoreCase(UserDefaults.EXTERNAL_NAME_BLUETOOTH_DEVICE_FILTER_STRING)) {
			this.setBluetoothDeviceFilterString(editor, value);
		}
		else if (name.equalsIgnoreCase(UserDefaults.EXTERNAL_NAME_BLUETOOTH_AUTO_BONDING_ENABLED)) {
			this.setBluetoothAutoBondingEnabled(editor, value);
		}
		else if (name.equalsIgnoreCase(UserDefaults.EXTERNAL_NAME_BLUETOOTH_AUTO_BONDING_PIN_CODE)) {
			this.setBluetoothAutoBondingPinCode(editor, value);
		}
		else if (name.equalsIgnoreCase(UserDefaults.EXTERNAL_NAME_BLUETOOTH_INSECURE_CONNECTION)) {
			this.setBluetoothInsecureConnection(editor, value);
		}

		else if (name.equalsIgnoreCase(UserDefaults.EXTERNAL_NAME_LAN_PRINTER_IP_ADDRESS)) {
			this.setLanPrinterIpAddress(editor, value);
		}
		else if (name.equalsIgnoreCase(UserDefaults.EXTERNAL_NAME_LAN_PRINTER_TCP_PORT)) {
			this.setLanPrinterTcpPort(editor, value);
		}
		else if (name.equalsIgnoreCase(UserDefaults.EXTERNAL_NAME_WIFI_AUTOMATIC_ENABLING)) {
			this.setWifiAutomaticEnabling(editor, value);
		}

		else if (name.equalsIgnoreCase(UserDefaults.EXTERNAL_NAME_CONNECTION_TIMEOUT)) {
			this.setConnectionTimeout(editor, value);
		}

		else if (name.equalsIgnoreCase(UserDefaults.EXTERNAL_NAME_AUTOMATIC_DISABLE_DEVICE_WAIT_TIME)) {
			this.setAutomaticDisableDeviceWaitTime(editor, value);
		}

		else if (name.equalsIgnoreCase(UserDefaults.EXTERNAL_NAME_MULTI_ITEM_SENDING)) {
			this.setMultiItemSending(editor, value);
		}

		else if (name.equalsIgnoreCase(UserDefaults.EXTERNAL_NAME_TC_CHARACTER_ENABLED)) {
			this.setTcCharacterEnabled(editor, value);
		}

		else if (name.equalsIgnoreCase(UserDefaults.EXTERNAL_NAME_CRC_ENABLED)) {
			this.setCrcEnabled(editor, value);
		}

		else if (name.equalsIgnoreCase(EXTERNAL_NAME_RECEIVE_TIMEOUT)) {
			this.setReceiveTimeout(editor, value);
		}

		else {
			String errorMessage = "Unknown parameter.";
			throw new InvalidParameterException(errorMessage);
		}

	}

	/**
	 * Parse boolean string
	 * @param value Boolean string ('true' or 'false')
	 * @return Boolean
	 * @throws IllegalArgumentException Invalid boolean string
	 */
	private static boolean parseBoolean(String value) throws IllegalArgumentException {
		String valueTrue = Boolean.toString(true);
		String valueFalse = Boolean.toString(false);
		boolean parameterValue;

		if (value.equalsIgnoreCase(valueTrue)) {
			parameterValue = true;
		}
		else if (value.equalsIgnoreCase(valueFalse)) {
			parameterValue = false;
		}
		else {
			String errorMessage = String.format(Locale.US, "The parameter value must be '%s' or '%s'", valueTrue, valueFalse);
			throw new IllegalArgumentException(errorMessage);
		}

		return parameterValue;
	}


	/**
	 * Import result
	 */
	public class ImportResult {

		private Map<String, String>				mImportedParameters;
		private List<Map<String, String>>		mErrorParameters;
		private boolean							mNotification;

		/**
		 * Constructor
		 * @param importedParameters Imported parameters
		 * @param errorParameters Error parameters
		 */
		public ImportResult(Map<String, String> importedParameters, List<Map<String, String>> errorParameters) {
			mImportedParameters = importedParameters;
			mErrorParameters = errorParameters;
			mNotification = true;
		}

		/**
		 * Get imported parameters count
		 * @return Imported parameters count
		 * @see #getImportedParameters()
		 */
		public int getImportedParameterCount() {
			int count = mImportedParameters.size();
			return count;
		}

		/**
		 * Get imported parameters
		 * @return Imported parameters
		 */
		public Map<String, String> getImportedParameters() {
			return mImportedParameters;
		}

		/**
		 * Get count of error parameters
		 * @return Count of error parameters
		 * @see #getErrorParameters()
		 */
		public int getErrorParameterCount() {
			int count = 0;
			for (Map<String, String> section : mErrorParameters) {
				count += section.size();
			}
			return count;
		}

		/**
		 * Get error parameters
		 * @return Error parameters
		 */
		public List<Map<String, String>> getErrorParameters() {
			return mErrorParameters;
		}

		/**
		 * Check notification
		 * @return Notification
		 */
		public boolean isNotification() {
			return mNotification;
		}

		/**
		 * Set notification
		 * @param notification Notification
		 */
		public void setNotification(boolean notification) {
			mNotification = notification;
		}
	}


}
