/*
 * Builds the configured printer object from stored user settings, and writes a given printer's
 * settings back to shared preferences. Each getter asks UserDefaults for the held context. create
 * combines these getters: it picks Bluetooth over LAN when both qualify, and returns null when
 * neither does. getProtocol and the printer-type step of setDefaultPrinter convert between the
 * stored printer type and a PrinterProtocolType through two parallel string-array resources
 * matched by index. setDefaultPrinter stages only values that differ from what is stored, then
 * commits them through one editor.
 */
package jp.co.telrinia.android.smapri.driver;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.preference.PreferenceManager;

import java.util.Set;

import jp.co.telrinia.android.printer.BluetoothPrinter;
import jp.co.telrinia.android.printer.Printer;
import jp.co.telrinia.android.printer.PrinterProtocolType;
import jp.co.telrinia.android.printer.TcpPrinter;

/**
 * プリンター 生成ファクトリー クラスです。
 */
public class PrinterFactory {
	/*
	 * 定数
	 */
	/** デフォルト プリンター コネクション タイムアウト時間 */
	public static final int DEFAULT_CONNECTION_TIMEOUT = 20000;

	/** デフォルト プリンター プロトコル */
	public static final PrinterProtocolType DEFAULT_PRINTER_PROTOCOL = PrinterProtocolType.STATUS_3_LAPIN;

	/*
	 * フィールド
	 */
	/** コンテキスト */
	private Context mContext;

	/*
	 * コンストラクター
	 */
	/**
	 * 初期化します。
	 *
	 * @param context
	 *            コンテキスト
	 */
	public PrinterFactory(Context context) {
		// The context is the factory's only state; every settings read, resource lookup and
		// preference write goes through it.
		mContext = context;
	}

	/*
	 * パブリックメソッド
	 */
	/**
	 * プリンター インスタンスを生成します。
	 *
	 * @return 生成されたプリンター。 生成できなかった場合、null。
	 */
	public Printer create() {
		Printer printer;

		// プリンター プロトコルを決定する
		PrinterProtocolType protocol = getProtocol();

		// Passing true means a printer counts as enabled only when its switch is on and its stored
		// address is non-null and non-empty.
		final boolean IS_CHECK_DEVICE_IDENTIFIER_EXIST = true;

		// Bluetooth is tested first and wins in the branch below, so a device with both printers
		// enabled and both addresses stored gets a BluetoothPrinter.
		boolean isBluetoothPrinterEnabled = isBluetoothPrinterEnabled(IS_CHECK_DEVICE_IDENTIFIER_EXIST);
		boolean isLanPrinterEnabled = isLanPrinterEnabled(IS_CHECK_DEVICE_IDENTIFIER_EXIST);
		// The protocol and the CRC flag are shared settings, passed to whichever printer kind is
		// built.
		boolean isCrcEnabled = isCrcEnabled();

		if (isBluetoothPrinterEnabled) {
			// Bluetooth プリンターのアドレス
			String bluetoothDeviceAddress = getBluetoothAddress();

			// Bluetooth セキュアなソケットを使用しない場合、true を指定する
			boolean insecureConnection = isBluetoothInsecureConnection();

			// Bluetooth プリンターを生成する
			printer = new BluetoothPrinter(bluetoothDeviceAddress, protocol, isCrcEnabled, DEFAULT_CONNECTION_TIMEOUT,
					insecureConnection);
		} else if (isLanPrinterEnabled) {
			// TCP/IP プリンターのホスト名又はIPアドレス
			String ipAddress = getIpAddress();

			// TCP/IP プリンターのポート番号
			int tcpPort = getTcpPort();

			// LAN プリンターを生成する
			printer = new TcpPrinter(ipAddress, tcpPort, protocol, isCrcEnabled, DEFAULT_CONNECTION_TIMEOUT);
		} else {
			// プリンター インスタンスを生成できない場合、null を指定する
			printer = null;
		}

		// The read timeout is applied after construction, and only when a printer was built.
		if (printer != null) {
			// プリンターの受信タイムアウト時間を取得する
			int receiveTimeout = getReceiveTimeout();

			// プリンターの受信タイムアウト時間を設定する
			printer.setReadTimeout(receiveTimeout);
		}

		// Callers must handle null, returned when neither Bluetooth nor LAN is enabled with a
		// usable address.
		return printer;
	}

	/**
	 * Bluetooth プリンターが有効であるかを判断します。
	 *
	 * @param isCheckDeviceIdentifierExist
	 *            識別子 有無のチェックをする場合、true を指定する。
	 * @return 有効な場合、true。 無効な場合、false。
	 */
	public boolean isBluetoothPrinterEnabled(boolean isCheckDeviceIdentifierExist) {
		boolean isEnabled = false;

		UserDefaults userDefaults = UserDefaults.getStandardUserDefaults(mContext);

		// Bluetooth プリンターの有効又は無効を取得する
		boolean isBluetoothPrinterEnabled = userDefaults.isBluetoothPrinterEnabled();

		// With the check requested, the switch alone is not enough: the stored address must also
		// exist and be non-empty. Without the check, the stored switch decides by itself.
		if (isBluetoothPrinterEnabled && isCheckDeviceIdentifierExist) {
			// Bluetooth プリンターのアドレスを取得する
			String bluetoothAddress = getBluetoothAddress();

			if (bluetoothAddress == null) {
				isEnabled = false;
			} else if (bluetoothAddress.length() <= 0) {
				isEnabled = false;
			} else {
				isEnabled = true;
			}
		} else {
			// Reached when the switch is off (result false) or when the caller skipped the address
			// check (result is the switch value).
			isEnabled = isBluetoothPrinterEnabled;
		}

		return isEnabled;
	}

	/**
	 * Bluetooth セキュアなソケットを使用しないかを判断します。
	 *
	 * @return セキュアなソケットを使用しない場合、true。 セキュアなソケットを使用する場合、false。
	 */
	public boolean isBluetoothInsecureConnection() {
		UserDefaults userDefaults = UserDefaults.getStandardUserDefaults(mContext);

		// Bluetooth セキュアなソケットを使用しないかを取得する
		boolean isInsecureConnection = userDefaults.isBluetoothInsecureConnection();

		return isInsecureConnection;
	}

	/**
	 * LAN プリンターが有効であるかを判断します。
	 *
	 * @param isCheckDeviceIdentifierExist
	 *            識別子 有無のチェックをする場合、true を指定する。
	 * @return 有効な場合、true。 無効な場合、false。
	 */
	public boolean isLanPrinterEnabled(boolean isCheckDeviceIdentifierExist) {
		boolean isEnabled = false;

		UserDefaults userDefaults = UserDefaults.getStandardUserDefaults(mContext);

		// LAN プリンター 有効又は無効を取得する
		boolean isLanPrinterEnabled = userDefaults.isLanPrinterEnabled();

		// Same rule as the Bluetooth test, applied to the stored host name or IP address. When
		// checking, an enabled switch with a null or empty address is reported as disabled.
		if (isLanPrinterEnabled && isCheckDeviceIdentifierExist) {
			// LAN プリンターのアドレスを取得する
			String ipAddress = getIpAddress();

			if (ipAddress == null) {
				isEnabled = false;
			} else if (ipAddress.length() <= 0) {
				isEnabled = false;
			} else {
				isEnabled = true;
			}
		} else {
			isEnabled = isLanPrinterEnabled;
		}

		return isEnabled;
	}

	/**
	 * Bluetooth プリンターのアドレスを取得します。
	 *
	 * @return Bluetooth プリンターのアドレス。
	 */
	public String getBluetoothAddress() {
		UserDefaults userDefaults = UserDefaults.getStandardUserDefaults(mContext);

		// Bluetooth プリンターのアドレスを取得する
		String bluetoothAddress = userDefaults.getBluetoothDeviceAddress();

		return bluetoothAddress;
	}

	/**
	 * LAN プリンターのアドレスを取得します。
	 *
	 * @return LAN プリンターのアドレス。
	 */
	public String getIpAddress() {
		UserDefaults userDefaults = UserDefaults.getStandardUserDefaults(mContext);

		// LAN プリンターのアドレスを取得する
		String ipAddress = userDefaults.getLanPrinterIpAddress();

		return ipAddress;
	}

	/**
	 * LAN プリンターのポート番号を取得します。
	 *
	 * @return LAN プリンターのポート番号。
	 */
	public int getTcpPort() {
		UserDefaults userDefaults = UserDefaults.getStandardUserDefaults(mContext);

		// LAN プリンターのポート番号を取得する
		int lanPrinterTcpPort = userDefaults.getLanPrinterTcpPort();

		// Read here as an int, while setDefaultPrinter writes the port preference as a string.
		return lanPrinterTcpPort;
	}

	/**
	 * プロトコルを取得します。
	 *
	 * @return プロトコル。
	 */
	public PrinterProtocolType getProtocol() {
		UserDefaults userDefaults = UserDefaults.getStandardUserDefaults(mContext);

		// プリンタータイプを取得する
		String printerType = userDefaults.getPrinterType();

		// The printer type is stored as an entry value, and its protocol name sits at the same
		// index in a second array, so the two resources must stay aligned.
		Resources resources = mContext.getResources();
		String[] printerTypeEntryValues = resources.getStringArray(R.array.printer_type_entry_values);
		String[] printerProtocolTypes = resources.getStringArray(R.array.printer_protocol_types);

		String printerProtocolType = null;
		// For example, a stored type equal to entry value 2 selects protocol name 2 when the
		// protocol array has at least three entries. If that array is shorter, the name stays null
		// and the loop keeps looking at later entries.
		for (int index = 0; index < printerTypeEntryValues.length; index++) {
			// Stops once a match has produced a name, so a duplicated entry value resolves to its
			// first usable index.
			if (printerProtocolType != null) {
				break;
			}

			if (!printerType.equals(printerTypeEntryValues[index])) {
				continue;
			}

			if (index < printerProtocolTypes.length) {
				printerProtocolType = printerProtocolTypes[index];
			}
		}

		PrinterProtocolType protocol;
		// No matching entry, or a match past the end of the protocol array, falls back to the
		// default protocol.
		if (printerProtocolType == null) {
			// プロトコルを決定できない場合、既定のプロトコルを設定する
			protocol = DEFAULT_PRINTER_PROTOCOL;
		} else {
			try {
				// The resource text must equal an enum constant name exactly; any other text
				// throws IllegalArgumentException and also falls back to the default.
				protocol = Enum.valueOf(PrinterProtocolType.class, printerProtocolType);
			} catch (IllegalArgumentException e) {
				protocol = DEFAULT_PRINTER_PROTOCOL;
			}
		}

		return protocol;
	}

	/**
	 * 巡回冗長検査有無を取得します。
	 *
	 * @return 巡回冗長検査有り又は無し。
	 */
	public boolean isCrcEnabled() {
		UserDefaults userDefaults = UserDefaults.getStandardUserDefaults(mContext);

		// 巡回冗長検査有無を取得する
		boolean isCrcEnabled = userDefaults.isCrcEnabled();

		return isCrcEnabled;
	}

	/**
	 * プリンター 受信タイムアウト 時間を取得します。
	 *
	 * @return タイムアウト 時間
	 */
	public int getReceiveTimeout() {
		UserDefaults userDefaults = UserDefaults.getStandardUserDefaults(mContext);

		// プリンターの受信タイムアウト時間を取得する
		int receiveTimeout = userDefaults.getReceiveTimeout();

		return receiveTimeout;
	}

	/**
	 * デバイス名を取得します。
	 *
	 * @return デバイス名。
	 */
	public String getDeviceName() {
		final boolean IS_CHECK_DEVICE_IDENTIFIER_EXIST = true;

		String deviceName;

		// This requires the switch on and a non-empty stored address, so deviceAddress below is
		// not null when compared.
		if (isBluetoothPrinterEnabled(IS_CHECK_DEVICE_IDENTIFIER_EXIST)) {
			// Bluetooth プリンターのアドレス
			String deviceAddress = getBluetoothAddress();

			// Bluetooth アダプターを取得します。
			BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

			// Starts empty, so the result is "" when there is no adapter or no paired device
			// matches the stored address.
			deviceName = "";
			if (bluetoothAdapter != null) {
				// ペアリング済みデバイスを取得する
				Set<BluetoothDevice> setDevices = bluetoothAdapter.getBondedDevices();

				// Only already paired devices are searched; the first whose address equals the
				// stored one supplies the name.
				for (BluetoothDevice device : setDevices) {
					String address = device.getAddress();

					if (deviceAddress.equals(address)) {
						deviceName = device.getName();
						break;
					}
				}
			}
		} else {
			deviceName = "";
		}

		return deviceName;
	}

	/**
	 * 表示用のプリンターのアドレスを取得します。
	 *
	 * @return 表示用のプリンターのアドレス。
	 */
	public String getDisplayAddress() {
		final boolean IS_CHECK_EXIST_DEVICE_IDENTIFIER = true;

		String displayAddress;

		boolean isBluetoothPrinterEnabled = isBluetoothPrinterEnabled(IS_CHECK_EXIST_DEVICE_IDENTIFIER);
		boolean isLanPrinterEnabled = isLanPrinterEnabled(IS_CHECK_EXIST_DEVICE_IDENTIFIER);

		// Mirrors create: Bluetooth wins over LAN, and the empty string means create would return
		// null.
		if (isBluetoothPrinterEnabled) {
			// Bluetooth
			displayAddress = getBluetoothAddress();
		} else if (isLanPrinterEnabled) {
			// ホスト名
			String hostName = getIpAddress();
			// ポート番号
			int tcpPort = getTcpPort();
			// For example, host H on port 1024 is shown as "H:1024".
			displayAddress = hostName + ":" + Integer.toString(tcpPort);
		} else {
			displayAddress = "";
		}

		return displayAddress;
	}

	/**
	 * 既定のプリンターを設定します。
	 *
	 * @param printer
	 *            プリンター。
	 */
	public void setDefaultPrinter(Printer printer) {
		// All changes go through one editor and are written together by the commit in the finally
		// block.
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(mContext);
		SharedPreferences.Editor sharedPreferenceEditor = sharedPreferences.edit();

		try {
			String bulutoothPrinterEnabledKey;
			boolean bulutoothPrinterEnabledOld;
			boolean bulutoothPrinterEnabledNew;

			/*
			 * Bluetoothプリンター
			 */
			// 有効又は無効
			bulutoothPrinterEnabledKey = mContext.getString(R.string.preference_bluetooth_printer_enabled);
			bulutoothPrinterEnabledOld = sharedPreferences.getBoolean(bulutoothPrinterEnabledKey, false);
			// The enabled flags come from the printer's runtime type. Saving a TcpPrinter turns
			// Bluetooth off and LAN on, so create then rebuilds the same kind; a printer of
			// neither type turns both off.
			bulutoothPrinterEnabledNew = printer instanceof BluetoothPrinter;
			// A value is written only when it differs from what is stored; a missing flag is read
			// as false.
			if (bulutoothPrinterEnabledOld != bulutoothPrinterEnabledNew) {
				sharedPreferenceEditor.putBoolean(bulutoothPrinterEnabledKey, bulutoothPrinterEnabledNew);
			}
			
			String lanPrinterEnabledKey;
			boolean lanPrinterEnabledOld;
			boolean lanPrinterEnabledNew;
			
			/*
			 * LANプリンター
			 */
			// 有効又は無効
			lanPrinterEnabledKey = mContext.getString(R.string.preference_lan_printer_enabled);
			lanPrinterEnabledOld = sharedPreferences.getBoolean(lanPrinterEnabledKey, false);
			lanPrinterEnabledNew = printer instanceof TcpPrinter;
			if (lanPrinterEnabledOld != lanPrinterEnabledNew) {
				sharedPreferenceEditor.putBoolean(lanPrinterEnabledKey, lanPrinterEnabledNew);
			}

			String deviceAddressKey;
			String deviceAddressOld;
			String deviceAddressNew;

			/*
			 * Bluetooth プリンター --- 既定のデバイス
			 */
			if (printer instanceof BluetoothPrinter) {
				// アドレス
				deviceAddressKey = mContext.getString(R.string.preference_bluetooth_device_address);
				// Null from storage and null from the printer are both turned into "" before
				// comparing. That way equals is never called on null, and absent and empty count
				// as the same, so nothing is written between them.
				deviceAddressOld = sharedPreferences.getString(deviceAddressKey, null);
				if (deviceAddressOld == null) {
					deviceAddressOld = "";
				}
				deviceAddressNew = ((BluetoothPrinter) printer).getAddress();
				if (deviceAddressNew == null) {
					deviceAddressNew = "";
				}
				if (!deviceAddressNew.equals(deviceAddressOld)) {
					sharedPreferenceEditor.putString(deviceAddressKey, deviceAddressNew);
				}
			}

			/*
			 * LAN プリンター --- 既定のデバイス
			 */
			if (printer instanceof TcpPrinter) {
				TcpPrinter tcpPrinter = (TcpPrinter) printer;

				String stringOld;
				String stringNew;

				// ホスト名
				deviceAddressKey = mContext.getString(R.string.preference_ip_address);
				deviceAddressOld = sharedPreferences.getString(deviceAddressKey, null);
				if (deviceAddressOld == null) {
					deviceAddressOld = "";
				}
				deviceAddressNew = tcpPrinter.getHostName();
				if (deviceAddressNew == null) {
					deviceAddressNew = "";
				}
				if (!deviceAddressNew.equals(deviceAddressOld)) {
					sharedPreferenceEditor.putString(deviceAddressKey, deviceAddressNew);
				}

				// TCPポート
				String tcpPortKey = mContext.getString(R.string.preference_tcp_port);
				// The port is stored as a string, and a missing key compares as "1024". So a
				// printer on port 1024 writes nothing when no port was saved before.
				String defaultTcpPort = Integer.toString(1024);
				stringOld = sharedPreferences.getString(tcpPortKey, defaultTcpPort);
				int tcpPort = tcpPrinter.getPort();
				stringNew = Integer.toString(tcpPort);
				if (!stringNew.equals(stringOld)) {
					sharedPreferenceEditor.putString(tcpPortKey, stringNew);
				}
			}

			/*
			 * プリンタタイプ
			 */
			PrinterProtocolType protocolOld = getProtocol();
			PrinterProtocolType protocolNew = printer.getProtocol();

			// Because the old value comes through getProtocol, an unreadable stored type counts as
			// the default protocol. Saving a printer that uses the default therefore leaves such a
			// stored type as it is.
			if (protocolOld != protocolNew) {
				Resources resources = mContext.getResources();
				String[] printerTypeEntryValues = resources.getStringArray(R.array.printer_type_entry_values);
				String[] printerProtocolTypes = resources.getStringArray(R.array.printer_protocol_types);

				// Reverse lookup: the enum name is searched in the protocol array, and the entry
				// value at the same index is what gets stored.
				String printerProtocolType = protocolNew.name();

				String protocolType = null;

				for (int index = 0; index < printerProtocolTypes.length; index++) {
					if (protocolType != null) {
						break;
					}

					if (!printerProtocolType.equals(printerProtocolTypes[index])) {
						continue;
					}

					if (index < printerTypeEntryValues.length) {
						protocolType = printerTypeEntryValues[index];
					}
				}

				// If no entry maps to this protocol, the stored printer type is left unchanged.
				if (protocolType != null) {
					String key = mContext.getString(R.string.preference_printer_type);
					sharedPreferenceEditor.putString(key, protocolType);
				}
			}

			/*
			 * 巡回冗長検査有無
			 */
			String key;
			boolean optionOld;
			boolean optionNew;

			key = mContext.getString(R.string.preference_crc_enabled);
			// A missing CRC key is read as false.
			optionOld = sharedPreferences.getBoolean(key, false);
			optionNew = printer.isCrcEnabled();
			if (optionOld != optionNew) {
				sharedPreferenceEditor.putBoolean(key, optionNew);
			}
		} finally {
			// Runs even if a step above throws, so values staged before the failure are still
			// saved; commit writes synchronously.
			sharedPreferenceEditor.commit();
		}
	}
}
