/*
 * Runs the printer settings screen: it loads a preference hierarchy and gives most items a change
 * listener that refreshes summary text, validates input or enforces dependencies between items.
 * While the screen is started, any stored change to a printer-related key is pushed as a full
 * parameter set to a printer connection, taken from the bound print service when it has one.
 * Editing is blocked, with a dialog, while a firmware download runs, the spooler is printing or a
 * printer is connected. Two checkboxes are not set directly by a click. They open an input dialog
 * first and become checked only when its OK button saves the entered value.
 */
package jp.co.telrinia.android.smapri.driver;

import android.app.AlertDialog;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceGroup;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Set;

import jp.co.telrinia.android.printer.Printer;
import jp.co.telrinia.android.smapri.driver.handler.PrinterDownloadFirmwareHandler;
import jp.co.telrinia.android.smapri.driver.printer.PrinterConnection;
import jp.co.telrinia.android.smapri.driver.spooler.Spooler;

/**
 * Activity whose preference items all read and write the default shared preferences. The fields
 * below hold the items found in onCreate, and they must be set before any listener or
 * updateAllEnabled runs.
 */
public class PrinterSettingsActivity extends PreferenceActivity
{
	/**
	 * Request code passed to startActivityForResult in showBluetoothDeviceDiscovery and matched
	 * again in onActivityResult.
	 */
	private static final int REQUEST_CODE_BLUETOOTH_DEVICE_DISCOVERY = 1;	// Bluetooth端末探索画面

	/**
	 * Entry value of the trailing Scan item in the device list. It is not a device address, and
	 * the device address listener intercepts it so that the listener does not store it.
	 */
	private static final String BLUETOOTH_DEVICE_ADDRESS_FOR_SCAN = "--:--:--:--:--:--";

	private static final int DIALOG_ID_BLUETOOTH_DEVICE_FILTER_STRING = 1;	// Bluetooth端末絞込み文字列の入力
	private static final int DIALOG_ID_BLUETOOTH_AUTO_BONDING_PIN_CODE = 2;	// Bluetooth自動Bondingのpinコード入力
	private static final int DIALOG_ID_FIRMWARE_DOWNLOADING = 3;	// ファームダウンロード中ダイアログ
	private static final int DIALOG_ID_SPOOLER_RUNNING = 4;			// スプーラ実行中ダイアログ
	private static final int DIALOG_ID_PRINTER_DISCONNECT = 5;		// プリンタ切断ダイアログ
	/**
	 * Error dialogs take ids from here upward, one per distinct message. The message at index i of
	 * mErrorDialogMessages uses id 6 + i, so this must stay above every other dialog id.
	 */
	private static final int DIALOG_ID_ERROR_START = 6;	// エラー出力ダイアログ(開始番号)

	private ListPreference mListPreferencePrinterType;
	private CheckBoxPreference mCheckBoxPreferenceBluetoothPrinterEnabled;
	private ListPreference mListPreferenceBluetoothDeviceAddress;
	private CheckBoxPreference mCheckBoxPreferenceBluetoothDeviceFilterEnabled;
	private CheckBoxPreference mCheckBoxPreferenceBluetoothAutoBondingEnabled;
	private CheckBoxPreference mCheckBoxPreferenceLanPrinterEnabled;
	private EditTextPreference mEditTextPreferenceIpAddress;
	private EditTextPreference mEditTextPreferenceTcpPort;
	private CheckBoxPreference mCheckBoxPreferenceWifiAutomaticEnabling;
	private ListPreference mListPreferenceConnectionTimeout;
	private ListPreference mListPreferenceAutomaticDisableDeviceWaitTime;
	private CheckBoxPreference mCheckBoxPreferenceMultiItemSending;
	private CheckBoxPreference mCheckBoxPreferenceTcCharacterEnabled;
	private CheckBoxPreference mCheckBoxPreferenceCrcEnabled;
	private EditTextPreference mEditTextPreferenceReceiveTimeout;

	/**
	 * Keys whose changes are forwarded to the printer connection. The list is built on the first
	 * stored change and reused after that.
	 */
	ArrayList<String> mPrinterSettingsKeys = null;
	/**
	 * Service reached through the binding. It is null before onServiceConnected, after
	 * onServiceDisconnected and after onStop.
	 */
	private PrintService mPrintService = null;

	/**
	 * Set when a device is chosen in the discovery screen and consumed by the next
	 * onServiceConnected, which pushes the stored settings to the service's printer connection.
	 * onStop clears it.
	 */
	private boolean mIsNeedToUpdatePrinterConnection = false;	// プリンタ接続更新要求

	/**
	 * Error texts in the order they were first shown. A message's index fixes its dialog id, so
	 * entries are only appended, never removed or reordered.
	 */
	private ArrayList<String> mErrorDialogMessages;	// エラーダイアログのメッセージ一覧

	/**
	 * Watcher currently attached to the PIN field. It is kept so onPrepareDialog can remove it
	 * before attaching a new one, since the cached dialog reuses the same field.
	 */
	private TextWatcher mBluetoothAutoBondingPinCodeTextWatcher = null;	// PINコード入力の監視


    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
    	super.onCreate(savedInstanceState);

        // finds the preferences from XML
        addPreferencesFromResource(R.xml.printer_settings);

        // Stored values are read here only to build the initial summaries; the preference items
        // load their own values from their keys.
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);

        // PrinterTypeの項目設定
        String printerTypeKey = getString(R.string.preference_printer_type);
        mListPreferencePrinterType = (ListPreference)findPreference(printerTypeKey);
        mListPreferencePrinterType.setOnPreferenceChangeListener(listPreferencePrinterType_PreferenceChange);

        // An empty or unknown value makes updatePrinterTypeSummary fall back to the first printer
        // type name.
        String printerTypeString = sharedPreferences.getString(printerTypeKey, "");

		updatePrinterTypeSummary(printerTypeString);

		// Bluetoothプリンタの項目設定
        String bluetoothPrinterEnabledKey = getString(R.string.preference_bluetooth_printer_enabled);
        mCheckBoxPreferenceBluetoothPrinterEnabled = (CheckBoxPreference)findPreference(bluetoothPrinterEnabledKey);

        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // Without an adapter the Bluetooth printer box is disabled and unchecked. updateAllEnabled
        // repeats the adapter check, so enabling the screen never turns this box back on.
        if (bluetoothAdapter == null)
        {
        	// Bluetooth未サポート端末の場合は、Bluetoothプリンタの項目を無効にする
        	mCheckBoxPreferenceBluetoothPrinterEnabled.setEnabled(false);
        	mCheckBoxPreferenceBluetoothPrinterEnabled.setChecked(false);
        }
        mCheckBoxPreferenceBluetoothPrinterEnabled.setOnPreferenceChangeListener(checkBoxPreferenceBluetoothPrinterEnabled_PreferenceChange);

        // Bluetoothデバイスの項目設定
        String bluetoothDeviceAddressKey = getString(R.string.preference_bluetooth_device_address);
        mListPreferenceBluetoothDeviceAddress = (ListPreference)findPreference(bluetoothDeviceAddressKey);
        mListPreferenceBluetoothDeviceAddress.setOnPreferenceChangeListener(listPreferenceBluetoothDeviceAddress_PreferenceChange);

        // Bluetoothデバイスの絞込み設定の項目設定
        String bluetoothDeviceFilterEnabledKey = getString(R.string.preference_bluetooth_device_filter_enabled);
        mCheckBoxPreferenceBluetoothDeviceFilterEnabled = (CheckBoxPreference)findPreference(bluetoothDeviceFilterEnabledKey);
        mCheckBoxPreferenceBluetoothDeviceFilterEnabled.setOnPreferenceChangeListener(checkBoxPreferenceBluetoothDeviceFilterEnabled_PreferenceChange);

        String bluetoothDeviceFilterStringKey = getString(R.string.preference_bluetooth_device_filter_string);
        // Null when no filter string has been saved; the summary then shows a fixed fallback text.
        String bluetoothDeviceFilterString = sharedPreferences.getString(bluetoothDeviceFilterStringKey, null);

		updateBluetoothDeviceFilterEnabledSummary(bluetoothDeviceFilterString);

		// Bluetooth自動Bondingの設定項目
        String bluetoothAutoBondingEnabledKey = getString(R.string.preference_bluetooth_auto_bonding_enabled);
        mCheckBoxPreferenceBluetoothAutoBondingEnabled = (CheckBoxPreference)findPreference(bluetoothAutoBondingEnabledKey);
        mCheckBoxPreferenceBluetoothAutoBondingEnabled.setOnPreferenceChangeListener(checkBoxPreferenceBluetoothAutoBondingEnabled_PreferenceChange);

        // LANプリンタの項目設定
        String lanPrinterEnabledKey = getString(R.string.preference_lan_printer_enabled);
        mCheckBoxPreferenceLanPrinterEnabled = (CheckBoxPreference)findPreference(lanPrinterEnabledKey);
        mCheckBoxPreferenceLanPrinterEnabled.setOnPreferenceChangeListener(checkBoxPreferenceLanPrinterEnabled_PreferenceChange);

        // IPアドレスの項目設定
        String ipAddressKey = getString(R.string.preference_ip_address);
        mEditTextPreferenceIpAddress = (EditTextPreference)findPreference(ipAddressKey);
        mEditTextPreferenceIpAddress.setOnPreferenceChangeListener(editTextPreferenceIpAddress_PreferenceChange);

        String ipAddress = sharedPreferences.getString(ipAddressKey, null);

        updateIpAddressSummary(ipAddress);

        // TCPポートの項目設定
        String tcpPortKey = getString(R.string.preference_tcp_port);
        mEditTextPreferenceTcpPort = (EditTextPreference)findPreference(tcpPortKey);
        mEditTextPreferenceTcpPort.setOnPreferenceChangeListener(editTextPreferenceTcpPort_PreferenceChange);

        String tcpPortString = sharedPreferences.getString(tcpPortKey, "");

        // An empty or non-numeric port gives 0, which updateTcpPortSummary treats as unset,
        // showing the default summary filled with 1024.
        int tcpPort = 0;
        try
        {
        	tcpPort = Integer.parseInt(tcpPortString);
        }
        catch (NumberFormatException ex)
        {
        	tcpPort = 0;
        }

        updateTcpPortSummary(tcpPort);

		// Wi-Fi自動有効化の項目設定
        String wifiAutomaticEnablingKey = getString(R.string.preference_wifi_automatic_enabling);
        mCheckBoxPreferenceWifiAutomaticEnabling = (CheckBoxPreference)findPreference(wifiAutomaticEnablingKey);
        mCheckBoxPreferenceWifiAutomaticEnabling.setOnPreferenceChangeListener(checkBoxPreferenceWifiAutomaticEnabling_PreferenceChange);

        // Connection Timeoutの項目設定
        String connectionTimeoutKey = getString(R.string.preference_connection_timeout);
        mListPreferenceConnectionTimeout = (ListPreference)findPreference(connectionTimeoutKey);
        mListPreferenceConnectionTimeout.setOnPreferenceChangeListener(listPreferenceConnectionTimoeut_PreferenceChanged);

        String connectionTimeoutString = sharedPreferences.getString(connectionTimeoutKey, "");

        // Integer.MIN_VALUE marks an unparsable value. Because it is negative it is never
        // formatted as a time, so the summary falls back to the default text naming 300.
        int connectionTimeout = Integer.MIN_VALUE;
        try
        {
        	connectionTimeout = Integer.parseInt(connectionTimeoutString);
        }
        catch (NumberFormatException ex)
        {
        	connectionTimeout = Integer.MIN_VALUE;
        }

        updateConnectionTimeoutSummary(connectionTimeout);

        // Automaticはsleep処理の待ち時間の項目設定
        String automaticDisableDeviceWaitTimeKey = getString(R.string.preference_automatic_disable_device_wait_time);
        mListPreferenceAutomaticDisableDeviceWaitTime = (ListPreference)findPreference(automaticDisableDeviceWaitTimeKey);
        mListPreferenceAutomaticDisableDeviceWaitTime.setOnPreferenceChangeListener(listPreferenceAutomaticDisableDeviceWaitTime_PreferenceChanged);

        String automaticDisableDeviceWaitTimeString = sharedPreferences.getString(automaticDisableDeviceWaitTimeKey, "");

        // Same sentinel as for the connection timeout. The summary then shows the default text
        // built around -1.
        int automaticDisableDeviceWaitTime = Integer.MIN_VALUE;
        try
        {
        	automaticDisableDeviceWaitTime = Integer.parseInt(automaticDisableDeviceWaitTimeString);
        }
        catch (NumberFormatException ex)
        {
        	automaticDisableDeviceWaitTime = Integer.MIN_VALUE;
        }

        updateAutomaticDisableDeviceWaitTimeSummary(automaticDisableDeviceWaitTime);

        // The enabled state of the wait-time list depends on the LAN and Wi-Fi boxes, so it is set
        // only after both are loaded.
        updateAutomaticDisableDeviceWaitTimeEnabled();

        // 複数商品印刷の項目設定
        String multiItemSendingKey = getString(R.string.preference_multi_item_sending);
        // Looked up only so updateAllEnabled can toggle it; no change listener is attached.
        mCheckBoxPreferenceMultiItemSending = (CheckBoxPreference)findPreference(multiItemSendingKey);

        // TCキャラクタの前提項目設定
        PreferenceScreen preferenceScreen = getPreferenceScreen();

        // Flattened list of every leaf preference in screen order. It is used to find the TC item,
        // which has no key and so cannot be found with findPreference.
        Preference preferences[] = getPreferences(preferenceScreen);

        mCheckBoxPreferenceTcCharacterEnabled = null;
        for (Preference preference : preferences)
        {
        	// キーが無くて、CheckBoxPreferenceのものが対象
        	if ((!preference.hasKey()) && (preference instanceof CheckBoxPreference))
        	{
        		CheckBoxPreference checkBoxPreferenceTcCharacter = (CheckBoxPreference)preference;

        		mCheckBoxPreferenceTcCharacterEnabled = checkBoxPreferenceTcCharacter;
        		break;
        	}
        }
        if (mCheckBoxPreferenceTcCharacterEnabled != null)
        {
        	mCheckBoxPreferenceTcCharacterEnabled.setOnPreferenceChangeListener(checkBoxPreferenceTcCharacterEnabled_PreferenceChange);
        }

        // CRCの項目設定
        String crcEnabledKey = getString(R.string.preference_crc_enabled);
        mCheckBoxPreferenceCrcEnabled = (CheckBoxPreference)findPreference(crcEnabledKey);
        mCheckBoxPreferenceCrcEnabled.setOnPreferenceChangeListener(checkBoxPreferenceCrcEnabled_PreferenceChange);

        // Runs after the CRC box is loaded, because the TC item's enabled and checked state
        // follows the CRC box.
        updateTcCharacterEnabled();

        // レスポンス受信のタイムアウト時間の項目設定
        String receiveTimeoutKey = getString(R.string.preference_receive_timeout);
        mEditTextPreferenceReceiveTimeout = (EditTextPreference)findPreference(receiveTimeoutKey);
        mEditTextPreferenceReceiveTimeout.setOnPreferenceChangeListener(editTextPreferenceReceiveTimeout_PreferenceChange);

        String receiveTimeoutString = sharedPreferences.getString(receiveTimeoutKey, "");

        // Empty or non-numeric input gives 0, which is shown as the default summary filled with
        // 20000.
        int receiveTimeout = 0;
        try
        {
        	receiveTimeout = Integer.parseInt(receiveTimeoutString);
        }
        catch (NumberFormatException ex)
        {
        	receiveTimeout = 0;
        }

        updateReceiveTimeoutSummary(receiveTimeout);


    	// The service is not bound yet at this point, so only the firmware download check can
    	// block editing here. The check runs again once the service connects.
    	checkEditableCondition();
    }

    /**
     * 設定項目を取得
     * @param parent	設定の親グループ
     * @return	設定項目の配列
     */
    private Preference[] getPreferences(PreferenceGroup parent)
    {
        // Depth-first walk in which a group's children are added in place of the group itself, so
        // groups never appear in the result. Example: a screen holding category A with items x and
        // y, then item z, yields [x, y, z].
        ArrayList<Preference> preferences = new ArrayList<Preference>();

        int count = parent.getPreferenceCount();
        for (int n = 0; n < count; n++)
        {
        	Preference preferenceInGroup = parent.getPreference(n);
        	if (preferenceInGroup instanceof PreferenceGroup)
        	{
        		Preference innerPreferences[] = getPreferences((PreferenceGroup)preferenceInGroup);

        		for (Preference innerPreference : innerPreferences)
        		{
        			preferences.add(innerPreference);
        		}
        	}
        	else
        	{
        		preferences.add(preferenceInGroup);
        	}
        }

        Preference preferenceArray[] = preferences.toArray(new Preference[0]);

        return preferenceArray;
    }

    @Override
    protected void onStart()
    {
    	super.onStart();

       	// PrintServiceに接続
   		Intent intent = new Intent(this, PrintService.class);
        // Flags 0 binds without creating the service, so onServiceConnected arrives only if the
        // service is running. The connection callback comes later on the main thread, not inside
        // this call.
        bindService(intent, printService_ServiceConnection, 0);

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);

        // Registered in onStart and removed in onStop, so stored changes are forwarded to the
        // printer connection only while the screen is started.
        sharedPreferences.registerOnSharedPreferenceChangeListener(sharedPreference_Changed);

    }

    @Override
    protected void onResume()
    {
    	super.onResume();

    	// The device list is rebuilt on every resume, so devices bonded or unbonded while the
    	// screen was hidden, for example in the discovery screen, appear.
    	UserDefaults userDefaults = UserDefaults.getStandardUserDefaults(this);

    	boolean bluetoothDeviceFilterEnabled = userDefaults.isBluetoothDeviceFilterEnabled();
    	String bluetoothDeviceFilterString = userDefaults.getBluetoothDeviceFilterString();

    	// Bluetooth端末リストの更新
    	Set<BluetoothDevice> bondedDevices = updateBluetoothDeviceList(bluetoothDeviceFilterEnabled, bluetoothDeviceFilterString);

    	// Bluetooth端末アドレスのサマリー更新
    	String bluetoothDeviceAddress = userDefaults.getBluetoothDeviceAddress();

		// The bonded set returned by the list rebuild is reused, so the summary and the list agree
		// on device names.
		updateBluetoothDeviceAddressSummary(bluetoothDeviceAddress, bondedDevices);
    }

    @Override
    protected void onStop()
    {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);

        // Mirrors onStart: the listener and the binding are both added on every start, so both are
        // released on every stop.
        sharedPreferences.unregisterOnSharedPreferenceChangeListener(sharedPreference_Changed);

        unbindService(printService_ServiceConnection);
        // Cleared so that checkEditableCondition, the dialog handlers and the listeners do not
        // reach the service after unbinding.
        mPrintService = null;

        // A pending update is dropped. The settings are pushed on connect again only if a new
        // device is chosen after the next start.
        mIsNeedToUpdatePrinterConnection = false;

    	super.onStop();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {

    	switch (requestCode)
    	{
    		case REQUEST_CODE_BLUETOOTH_DEVICE_DISCOVERY:
    			if (resultCode == RESULT_OK)
    			{
    				String bluetoothDeviceAddressDataName = getString(R.string.intent_data_name_bluetooth_device_address);

    				// A missing extra is treated like an empty address and ignored, so a result
    				// without an address leaves the stored device unchanged.
    				String bluetoothDeviceAddress = data.getStringExtra(bluetoothDeviceAddressDataName);
    				if (bluetoothDeviceAddress == null)
    				{
    					bluetoothDeviceAddress = "";
    				}

	                if (bluetoothDeviceAddress.length() > 0)
	                {
	                	// setValue stores the address, which fires the shared preference listener,
	                	// but it does not call this list's own change listener. The summary is
	                	// refreshed by onResume, which follows this callback.
	                	mListPreferenceBluetoothDeviceAddress.setValue(bluetoothDeviceAddress);

	                	// プリンタ接続設定の更新
	                	mIsNeedToUpdatePrinterConnection = true;
	               }

    			}
    			break;
    	}
    }


    @Override
    protected Dialog onCreateDialog(int id)
    {
        // Dialogs created here are kept by the activity per id and built only once. Values that
        // change between showings are filled in onPrepareDialog instead.
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(PrinterSettingsActivity.this);

        Dialog dialog = null;

        switch (id)
        {
        	case DIALOG_ID_BLUETOOTH_DEVICE_FILTER_STRING:	// Bluetooth端末絞込み文字列入力

        		alertDialogBuilder.setTitle(getTitle());

        		alertDialogBuilder.setMessage(R.string.bluetooth_device_filter_string_message);

        		LayoutInflater layoutInflaterDeviceFilterString = getLayoutInflater();
        		ViewGroup bluetoothDeviceFilterStringInputRoot = (ViewGroup)findViewById(R.id.bluetooth_device_filter_string_input_root);
        		// The inflated view holds the filter text field. Its content is filled on each
        		// showing in onPrepareDialog and read back by the OK handler.
        		View deviceFilterStringView = layoutInflaterDeviceFilterString.inflate(R.layout.bluetooth_device_filter_string_input, bluetoothDeviceFilterStringInputRoot);

        		alertDialogBuilder.setView(deviceFilterStringView);

        		alertDialogBuilder.setPositiveButton(R.string.ok, dialogBluetoothDeviceFilterString_PositiveButton_Click);
        		// Cancel has no handler, so the filter box stays unchecked, because its own change
        		// listener refused the check before the dialog opened.
        		alertDialogBuilder.setNegativeButton(R.string.cancel, null);

        		dialog = alertDialogBuilder.create();
        		break;

        	case DIALOG_ID_BLUETOOTH_AUTO_BONDING_PIN_CODE:	// Bluetooth自動BondingのPINコード入力
           		alertDialogBuilder.setTitle(getTitle());

        		alertDialogBuilder.setMessage(R.string.bluetooth_auto_bonding_pin_code_message);

        		LayoutInflater layoutInflaterPin = getLayoutInflater();
        		ViewGroup bluetoothPinInputRoot = (ViewGroup)findViewById(R.id.bluetooth_auto_bonding_pin_code_input_root);
        		// Inflates the PIN input field. onPrepareDialog fills it and ties the OK button's
        		// enabled state to its length.
        		View pinView = layoutInflaterPin.inflate(R.layout.bluetooth_auto_bonding_pin_code_input, bluetoothPinInputRoot);

        		alertDialogBuilder.setView(pinView);

        		alertDialogBuilder.setPositiveButton(R.string.ok, dialogBluetoothAutoBondingPinCode_PositiveButton_Click);
        		// Cancel has no handler, so the auto bonding box stays unchecked and no PIN is
        		// stored.
        		alertDialogBuilder.setNegativeButton(R.string.cancel, null);

        		dialog = alertDialogBuilder.create();
        		break;

        	case DIALOG_ID_FIRMWARE_DOWNLOADING:		// ファームダウンロード中
           		alertDialogBuilder.setTitle(getTitle());

           		alertDialogBuilder.setMessage(R.string.firmware_downloading_at_printer_settings_dialog_message);

           		// The firmware, spooler and disconnect dialogs are shown by
           		// checkEditableCondition. Their buttons either close the screen, open the spooler
           		// screen or disconnect the printer.
           		alertDialogBuilder.setPositiveButton(R.string.ok, dialogFirmwareDownloading_PositiveButton_Click);

           		dialog = alertDialogBuilder.create();
        		break;

        	case DIALOG_ID_SPOOLER_RUNNING:		// スプーラ実行中
           		alertDialogBuilder.setTitle(getTitle());

           		alertDialogBuilder.setMessage(R.string.spooler_running_at_printer_settings_dialog_message);

           		alertDialogBuilder.setPositiveButton(R.string.ok, dialogSpoolerRunning_PositiveButton_Click);
           		// The neutral button opens the spooler screen without closing this one.
           		alertDialogBuilder.setNeutralButton(R.string.show_spooler, dialogSpoolerRunning_NeutralButton_Click);

           		dialog = alertDialogBuilder.create();
        		break;

        	case DIALOG_ID_PRINTER_DISCONNECT:		// プリンタ切断
           		alertDialogBuilder.setTitle(getTitle());

           		alertDialogBuilder.setMessage(R.string.printer_disconnect_at_printer_settings_dialog_message);

           		alertDialogBuilder.setPositiveButton(R.string.ok, dialogPrinterDisconnect_PositiveButton_Click);
           		// Cancel closes the screen, since nothing can be edited while the printer stays
           		// connected.
           		alertDialogBuilder.setNegativeButton(R.string.cancel, dialogPrinterDisconnect_NegativeButton_Click);

           		dialog = alertDialogBuilder.create();
        		break;
        }

        // Any id not matched above is treated as an error dialog id. Example: id 7 maps to index
        // 1, the second message shown; an id outside the list returns null.
        if (dialog == null)
        {
        	if (mErrorDialogMessages != null)
        	{
        		int messageIndex = id - DIALOG_ID_ERROR_START;
        		if ((messageIndex >= 0) && (messageIndex < mErrorDialogMessages.size()))
        		{
               		String titleFormat = getString(R.string.error_title);
               		// The title format receives the screen title, so error dialogs are labelled
               		// with this screen's name.
               		String title = String.format(titleFormat, getTitle());

        			alertDialogBuilder.setTitle(title);

               		String message = mErrorDialogMessages.get(messageIndex);
               		alertDialogBuilder.setMessage(message);

               		alertDialogBuilder.setPositiveButton(R.string.ok, null);

               		dialog = alertDialogBuilder.create();
        		}
        	}
        }

        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        switch (id)
        {
        	case DIALOG_ID_BLUETOOTH_DEVICE_FILTER_STRING:	// Bluetooth端末絞込み文字列入力
        	{
           		// 絞込み文字列を入力項目に設定
           		EditText editTextDeviceFilterString = (EditText)dialog.findViewById(R.id.editTextFilterString);
           		// The field is refilled from storage on every showing, so text that was typed and
           		// then cancelled is discarded. selectAll lets the user overwrite the text at once.
           		if (editTextDeviceFilterString != null)
           		{
        	    	UserDefaults userDefaults = UserDefaults.getStandardUserDefaults(this);
        	    	String bluetoothDeviceFilterString = userDefaults.getBluetoothDeviceFilterString();
        	    	if (bluetoothDeviceFilterString == null)
        	    	{
        	    		bluetoothDeviceFilterString = "";
        	    	}

        	    	editTextDeviceFilterString.setText(bluetoothDeviceFilterString);
           			editTextDeviceFilterString.selectAll();
           		}

           		Window window = dialog.getWindow();
           		if (window != null)
           		{
           			// Requests that the soft keyboard be visible when the dialog window appears.
           			window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
           		}
           		break;
        	}

        	case DIALOG_ID_BLUETOOTH_AUTO_BONDING_PIN_CODE:	// Bluetooth自動BondingのPINコード入力
        	{
           		// PINコード設定
           		EditText editTextPinCode = (EditText)dialog.findViewById(R.id.editTextPinCode);
           		if (editTextPinCode != null)
           		{
        	    	UserDefaults userDefaults = UserDefaults.getStandardUserDefaults(this);
        	    	String bluetoothAutoBondingPinCode = userDefaults.getBluetoothAutoBondingPinCode();
        	    	if (bluetoothAutoBondingPinCode == null)
        	    	{
        	    		bluetoothAutoBondingPinCode = "";
        	    	}

        	    	editTextPinCode.setText(bluetoothAutoBondingPinCode);
           			editTextPinCode.selectAll();

           			if (dialog instanceof AlertDialog)
           			{
           				final Button positiveButton = ((AlertDialog)dialog).getButton(DialogInterface.BUTTON_POSITIVE);

           				// 画面の入力文字数でOKボタンの有効無効切換え
           	        	positiveButton.setEnabled(bluetoothAutoBondingPinCode.length() > 0);

           	        	TextWatcher bluetoothAutoBondingPinCode_TextChanged = new TextWatcher()
           	        	{
							@Override
							public void beforeTextChanged(CharSequence s, int start, int count,
									int after)
							{
							}

							@Override
							public void onTextChanged(CharSequence s, int start, int before,
									int count)
							{
							}

							@Override
							public void afterTextChanged(Editable s)
							{
								// Re-evaluated after each edit. Clearing the field disables OK,
								// and typing one character enables it again.
								boolean isEnabled = s.length() > 0 ? true : false;

								positiveButton.setEnabled(isEnabled);
							}
						};

               			// Removing the previous watcher first keeps exactly one watcher on the
               			// reused field. Without this, each showing would add another one.
               			if (mBluetoothAutoBondingPinCodeTextWatcher != null)
               			{
               				editTextPinCode.removeTextChangedListener(mBluetoothAutoBondingPinCodeTextWatcher);
               			}
               			editTextPinCode.addTextChangedListener(bluetoothAutoBondingPinCode_TextChanged);
               			mBluetoothAutoBondingPinCodeTextWatcher = bluetoothAutoBondingPinCode_TextChanged;
           			}
           		}

           		Window window = dialog.getWindow();
           		if (window != null)
           		{
           			window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
           		}
           		break;
        	}
        }
    }

	private void checkEditableCondition()
	 {
		// A download counts as running only while its thread is alive, so a finished thread left
		// in the handler does not block editing.
		Thread firmwareDownloadingThread = PrinterDownloadFirmwareHandler.getDownloadingThread();

		boolean isFirmwareDownloading = false;
		if (firmwareDownloadingThread != null)
		{
			isFirmwareDownloading = firmwareDownloadingThread.isAlive();
		}

		boolean isPrinterConnected = false;	// プリンタ接続中

		Spooler spooler = null;

		if (mPrintService != null)
		{
			isPrinterConnected = mPrintService.isPrinterConnected();

			spooler = mPrintService.getSpooler();
		}

		boolean isSpoolerRunning = false;	// スプーラ実行中

		if (spooler != null)
		{
			int jobCount = spooler.getPrintJobCount();
			boolean isAlive = spooler.isAlive();
			boolean isPaused = spooler.isPaused();

			// The spooler counts as running only when all three conditions hold: its thread is
			// alive, it has at least one job and it is not paused. Example: a paused spooler with
			// 3 jobs does not block editing.
			if ((isAlive) && (jobCount > 0) && (!isPaused))
			{
				isSpoolerRunning = true;
			}
		}

		// Checks run in priority order and only the first matching reason is shown. A connected
		// printer is reported only when no download is active and the spooler is not running.
		if (isFirmwareDownloading)
		{
			// ファームウェアのダウンロード中

			updateAllEnabled(false);

			showDialog(DIALOG_ID_FIRMWARE_DOWNLOADING);
		}
		else if (isSpoolerRunning)
		{
			// スプーラ実行中

			updateAllEnabled(false);

			showDialog(DIALOG_ID_SPOOLER_RUNNING);
		}
		else if (isPrinterConnected)
		{
			// プリンタ接続中

			updateAllEnabled(false);

			// The disconnect dialog's OK disconnects the printer and calls this method again,
			// which then enables editing if nothing else is active.
			showDialog(DIALOG_ID_PRINTER_DISCONNECT);
		}
		else
		{
			// 編集可能状態

			updateAllEnabled(true);
		}
	 }
	/**
	 * プリンタ接続の設定パラメータを反映
	 * @param printerConnection	プリンタ接続
	 * @param outputLog	ログを出力するか
	 */
	private void reflectPrinterConnectionParameters(PrinterConnection printerConnection, boolean outputLog)
	{
		if (printerConnection != null)
		{
	    	// Every value is read fresh from storage, so settings saved before the service
	    	// connected are applied.
	    	UserDefaults userDefaults = UserDefaults.getStandardUserDefaults(this);	// ユーザ設定ファイル
	    	PrinterFactory printerFactory = new PrinterFactory(this);
	    	Printer printer = printerFactory.create();	// プリンタ
	    	boolean automaticEnableDevice = userDefaults.isAutomaticEnableDevice();		// 機器の自動ON/OFF

	    	boolean wifiAutoamticEnabling = userDefaults.isWifiAutomaticEnabling();		// Wi-Fi自動有効化・無効化
	    	int automaticDisableDeviceWaitTime = userDefaults.getAutomaticDisableDeviceWaitTime(); //  Automaticはsleep処理の待ち時間
	    	int connectionTimeout = userDefaults.getConnectionTimeout();				// 接続タイムアウト時間
	    	boolean multiItemSending = userDefaults.isMultiItemSending();				// 複数商品印刷
	    	boolean bluetoothAutoBondingEnabled = userDefaults.isBluetoothAutoBondingEnabled();	// プリンタ自動Bondingの有効性
	    	String bluetoothAutoBondingPinCode;
	    	// The PIN is passed only while auto bonding is enabled. Otherwise null is passed, so a
	    	// stored PIN has no effect when the feature is off.
	    	if (bluetoothAutoBondingEnabled)
	    	{
	    		bluetoothAutoBondingPinCode = userDefaults.getBluetoothAutoBondingPinCode();
	    	}
	    	else
	    	{
	    		bluetoothAutoBondingPinCode = null;
	    	}

	    	// outputLog is false when this is called from onServiceConnected, while the shared
	    	// preference listener passes true for its own pushes.
	    	printerConnection.changeParameters(printer, automaticEnableDevice, wifiAutoamticEnabling, automaticDisableDeviceWaitTime, connectionTimeout, multiItemSending, bluetoothAutoBondingPinCode, outputLog);
		}
	}

	private void updateAllEnabled(boolean isEnabled)
	{
        // PrinterType
		mListPreferencePrinterType.setEnabled(isEnabled);

		// The adapter is looked up again so the Bluetooth box is never enabled on a device without
		// Bluetooth, whatever isEnabled says.
		BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

        // Bluetoothプリンタ
        mCheckBoxPreferenceBluetoothPrinterEnabled.setEnabled((bluetoothAdapter != null) && isEnabled);

        // Bluetoothデバイス
        mListPreferenceBluetoothDeviceAddress.setEnabled(isEnabled);

        // Bluetoothデバイス絞込み
        mCheckBoxPreferenceBluetoothDeviceFilterEnabled.setEnabled(isEnabled);

        // Bluetooth自動Bonding
        mCheckBoxPreferenceBluetoothAutoBondingEnabled.setEnabled(isEnabled);

        // LANプリンタ
        mCheckBoxPreferenceLanPrinterEnabled.setEnabled(isEnabled);

        // IPアドレス
        mEditTextPreferenceIpAddress.setEnabled(isEnabled);

        // TCPポート
        mEditTextPreferenceTcpPort.setEnabled(isEnabled);

        // Wi-Fi自動有効化
		mCheckBoxPreferenceWifiAutomaticEnabling.setEnabled(isEnabled);

        // Connection Timeout
		mListPreferenceConnectionTimeout.setEnabled(isEnabled);

        // Automaticはsleep処理の待ち時間
		// Wi-Fi自動有効化のチェック状態にも影響するので、共通処理にする
        if (isEnabled)
        {
        	// When enabling, the wait-time list follows the LAN and Wi-Fi rule instead of being
        	// set to true. Example: with LAN checked and Wi-Fi automatic enabling off, enabling
        	// the screen still leaves the list disabled.
        	updateAutomaticDisableDeviceWaitTimeEnabled();
        }
        else
        {
            mListPreferenceAutomaticDisableDeviceWaitTime.setEnabled(isEnabled);
        }

        // 複数商品印刷
        mCheckBoxPreferenceMultiItemSending.setEnabled(isEnabled);

        // CRC
        mCheckBoxPreferenceCrcEnabled.setEnabled(isEnabled);

        // TCキャラクタ
        mCheckBoxPreferenceTcCharacterEnabled.setEnabled(isEnabled && !mCheckBoxPreferenceCrcEnabled.isChecked());

        //  レスポンス受信のタイムアウト時間
        mEditTextPreferenceReceiveTimeout.setEnabled(isEnabled);
	}

	/**
	 * Bluetooth端末リストの更新
	 * @param bluetoothDeviceFilterEnabled Bluetooth端末絞込み設定
	 * @param bluetoothDeviceFilterString	Bluetooth端末絞込み文字列
	 * @return Bonding済みのBluetoothデバイスセット
	 */
    private Set<BluetoothDevice> updateBluetoothDeviceList(boolean bluetoothDeviceFilterEnabled, String bluetoothDeviceFilterString)
    {
        // Two parallel lists: entries hold the two-line labels shown, and entryValues the
        // addresses stored. Index i in one must match index i in the other.
        ArrayList<CharSequence> entries = new ArrayList<CharSequence>();
        ArrayList<CharSequence> entryValues = new ArrayList<CharSequence>();

    	UserDefaults userDefaults = UserDefaults.getStandardUserDefaults(this);
    	String currentBluetoothDeviceAddress = userDefaults.getBluetoothDeviceAddress();
    	if (currentBluetoothDeviceAddress == null)
    	{
    		currentBluetoothDeviceAddress = "";
    	}

        // Bluetoothの情報を取得
    	BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

    	// Stays null without an adapter. The loop is then skipped, and only the stored address and
    	// the Scan item are listed.
    	Set<BluetoothDevice> bondedDevices = null;
    	if (bluetoothAdapter != null)
    	{
    		bondedDevices = bluetoothAdapter.getBondedDevices();
    	}

    	// Bluetoothの絞込み処理
    	BluetoothDeviceFilter bluetoothDeviceFilter = new BluetoothDeviceFilter(bluetoothDeviceFilterEnabled, bluetoothDeviceFilterString);

    	boolean currentDeviceExist = false;
    	// Taken from the bonded set even when the filter hides that device, so a bonded current
    	// device hidden by the filter keeps its name.
    	String currentBluetoothDeviceName = null;	// 設定済みデバイス名を使用

		if (bondedDevices != null)
    	{
    		for (BluetoothDevice bluetoothDevice : bondedDevices)
    		{
    			String address = bluetoothDevice.getAddress();
    			String name = bluetoothDevice.getName();

    			if (name == null)
    			{
    				name = "";
    			}

    			// Only the first bonded device whose address equals the stored one supplies the
    			// name.
    			if ((currentBluetoothDeviceName == null) && (address.equals(currentBluetoothDeviceAddress)))
    			{
    				currentBluetoothDeviceName = name;
    			}

    			boolean isDisplayed = bluetoothDeviceFilter.isDisplayedDevice(bluetoothDevice);

    			if (isDisplayed)
    			{
    				String entry = name + "\n" + address;

    				entries.add(entry);
    				entryValues.add(address);

    				if (address.equals(currentBluetoothDeviceAddress))
    				{
    					currentDeviceExist = true;
    				}
    			}
    		}
    	}

		// The stored device is added when the filter hides it or it is no longer bonded, so the
		// list contains any non-empty stored address. Example: bonded A shown, bonded B hidden and
		// stored address B give entries [A, B's name, Scan]. If B were not bonded, the unbonded
		// label would replace its name.
		if ((!currentDeviceExist) && (currentBluetoothDeviceAddress.length() > 0))
		{
			// 設定済みデバイスが見つからないが、設定済みアドレスがある

			String entry = "" + "\n" + currentBluetoothDeviceAddress;
			if (currentBluetoothDeviceName == null)
			{
				String unbondedDeviceName = getString(R.string.unbonded_device_name);
				entry = unbondedDeviceName + entry;
			}
			else
			{
				entry = currentBluetoothDeviceName + entry;
			}

			entries.add(entry);
			entryValues.add(currentBluetoothDeviceAddress);
		}

        // 一覧の最後にScan項目を追加

		String scanDeviceString = getString(R.string.bluetooth_device_name_for_scan);

        // Scan is appended after every device; choosing it is intercepted by the device address
        // listener.
        entries.add(scanDeviceString);
        entryValues.add(BLUETOOTH_DEVICE_ADDRESS_FOR_SCAN);

        CharSequence[] entriesArray = entries.toArray(new CharSequence[0]);
        CharSequence[] entryValuesArray = entryValues.toArray(new CharSequence[0]);

        mListPreferenceBluetoothDeviceAddress.setEntries(entriesArray);
        mListPreferenceBluetoothDeviceAddress.setEntryValues(entryValuesArray);

        // Returned so callers can build the address summary from the same bonded set. It is null
        // when there is no adapter.
        return bondedDevices;
    }

    /**
     * PrinterTypeのサマリ情報設定
     * @param printerTypeString プリンタ種別
     */
    private void updatePrinterTypeSummary(String printerTypeString)
    {
		if (printerTypeString == null)
		{
			printerTypeString = "";
		}

		Resources resources = getResources();

		String [] printerTypeEntries = resources.getStringArray(R.array.printer_type_entries);
		String [] printerTypeEntryValues = resources.getStringArray(R.array.printer_type_entry_values);

		String printerName = null;

		// The loop stops at the first match, because printerName becomes non-null. Entries and
		// values are paired by index.
		for (int n = 0; (n < printerTypeEntries.length) && (printerName == null); n++)
		{
			if (printerTypeString.equals(printerTypeEntryValues[n]))
			{
				if (n < printerTypeEntries.length)
				{
					printerName = printerTypeEntries[n];
				}
			}
		}

		// Unknown or empty values show the first entry's name. Example: when no type has been
		// stored, onCreate passes an empty string, and the summary names entry 0.
		if (printerName == null)
		{
			printerName = printerTypeEntries[0];
		}

		String summaryFormat = getString(R.string.printer_type_summary);
		String summary = String.format(summaryFormat, printerName);

		mListPreferencePrinterType.setSummary(summary);
    }

    /**
     * Bluetooth端末のBluetoothデバイスアドレスのサマリ設定
     * @param bluetoothDeviceAddress Bluetoothデバイスアドレス
     * @param bondedDevices	Bonding済みのBluetoothデバイスセット
     */
    private void updateBluetoothDeviceAddressSummary(String bluetoothDeviceAddress, Set<BluetoothDevice> bondedDevices)
    {
    	if (bluetoothDeviceAddress == null)
    	{
    		bluetoothDeviceAddress = "";
    	}

    	String summary;
    	// With no stored address, the summary only tells whether any bonded device exists. A null
    	// set and an empty set give the same message.
    	if (bluetoothDeviceAddress.length() <= 0)
    	{
    		if (bondedDevices == null)
    		{
    			summary = getString(R.string.bluetooth_device_address_summary_no_bonded_devices);
    		}
    		else if (bondedDevices.size() <= 0)
    		{
    			summary = getString(R.string.bluetooth_device_address_summary_no_bonded_devices);
    		}
    		else
    		{
    			summary = getString(R.string.bluetooth_device_address_summary_default);
    		}

    	}
    	else
    	{
    		String summaryFormat = getString(R.string.bluetooth_device_address_summary);

    		String bluetoothDeviceName = null;

    		if (bondedDevices != null)
    		{
	   			for (BluetoothDevice bluetoothDevice : bondedDevices)
	    		{
	    			if (bluetoothDeviceAddress.equals(bluetoothDevice.getAddress()))
	    			{
	    				bluetoothDeviceName = bluetoothDevice.getName();
	    				if (bluetoothDeviceName == null)
	    				{
	    					bluetoothDeviceName = "";
	    				}
	    			}
	    		}
    		}

    		// No bonded device has this address, for example after it was unbonded elsewhere. The
    		// unbonded label is then shown together with the address.
    		if (bluetoothDeviceName == null)
    		{
       			bluetoothDeviceName = getString(R.string.unbonded_device_name);
    		}

    		String displayValue;
    		// A bonded device that reports no name shows just its address; otherwise the name is
    		// followed by the address in parentheses.
    		if (bluetoothDeviceName.length() <= 0)
    		{
    			displayValue = bluetoothDeviceAddress;
    		}
    		else
    		{
    			displayValue = bluetoothDeviceName + " (" + bluetoothDeviceAddress + ")";
    		}

    		summary = String.format(summaryFormat, displayValue);
    	}

   		mListPreferenceBluetoothDeviceAddress.setSummary(summary);

    }

    /**
     * Bluetooth端末絞込み設定のサマリ設定
     * @param bluetoothDeviceFilterString	Bluetooth端末絞込み文字列
     */
    private void updateBluetoothDeviceFilterEnabledSummary(String bluetoothDeviceFilterString)
    {
    	// Null and empty both show a fixed fallback text in the summary. The stored value itself
    	// is not changed.
    	if (bluetoothDeviceFilterString == null)
    	{
    		bluetoothDeviceFilterString = "ACME";
    	}
    	else if (bluetoothDeviceFilterString.length() <= 0)
    	{
    		bluetoothDeviceFilterString = "ACME";
    	}

    	String summaryFormat = getString(R.string.bluetooth_device_filter_enabled_summary);

    	String summary = String.format(summaryFormat, bluetoothDeviceFilterString);

    	mCheckBoxPreferenceBluetoothDeviceFilterEnabled.setSummary(summary);
    }

    /**
     * EditTextPreferenceのIPアドレス
     * @param ipAddress
     */
    private void updateIpAddressSummary(String ipAddress)
    {
		if (ipAddress == null)
		{
			ipAddress = "";
		}

		String summary;

		// An empty or unset IP address gives the default summary; otherwise the address is
		// formatted into the summary text.
		if (ipAddress.length() <= 0)
		{
			summary = getString(R.string.ip_address_summary_default);
		}
		else
		{
			String summaryFormat = getString(R.string.ip_address_summary);
			summary = String.format(summaryFormat, ipAddress);
		}

		mEditTextPreferenceIpAddress.setSummary(summary);
    }

    /**
     * EditTextPreferenceのTCPポート
     * @param tcpPort
     */
    private void updateTcpPortSummary(int tcpPort)
    {
		String summary;

		// Zero or negative means unset. The number 1024 is filled into both formats. Example: port
		// 5000 formats as 5000 followed by 1024, while port 0 shows only the default text.
		if (tcpPort <= 0)
		{
			String summaryFormat = getString(R.string.tcp_port_summary_default);

			summary = String.format(summaryFormat, 1024);
		}
		else
		{
	   		String summaryFormat = getString(R.string.tcp_port_summary);

			summary = String.format(summaryFormat, tcpPort, 1024);
		}

		mEditTextPreferenceTcpPort.setSummary(summary);
    }

    private void updateConnectionTimeoutSummary(int connectionTimeout)
    {
    	Resources resources = getResources();

		String [] connectionTimeoutEntries = resources.getStringArray(R.array.connection_timeout_entries);
		String [] connectionTimeoutEntryValues = resources.getStringArray(R.array.connection_timeout_entry_values);

		String defaultConnectionTimeoutDisplay = null;
		String connectionTimeoutDisplay = null;

		String defaultConnectionTimeoutString = Integer.toString(300);
		String connectionTimeoutDisplayString = Integer.toString(connectionTimeout);

		// Only pairs present in both arrays are searched, so arrays of unequal length cannot be
		// indexed past either end.
		int count = Math.min(connectionTimeoutEntries.length, connectionTimeoutEntryValues.length);

		// One pass finds the labels for both the default 300 and the current value. A later
		// duplicate value in the arrays overrides an earlier one.
		for (int n = 0; n < count; n++)
		{
			if (defaultConnectionTimeoutString.equals(connectionTimeoutEntryValues[n]))
			{
				defaultConnectionTimeoutDisplay = connectionTimeoutEntries[n];
			}
			if (connectionTimeoutDisplayString.equals(connectionTimeoutEntryValues[n]))
			{
				connectionTimeoutDisplay = connectionTimeoutEntries[n];
			}
		}

		// When 300 is not among the entry values, its label is built from the format string
		// instead.
		if (defaultConnectionTimeoutDisplay == null)
		{
			String connectionTimeoutFormat = getString(R.string.connection_timeout_format);

			defaultConnectionTimeoutDisplay = String.format(connectionTimeoutFormat, 300);
		}

		// A current value missing from the list is still shown if it is non-negative. Negative
		// values, including the Integer.MIN_VALUE parse sentinel, fall through to the default
		// summary. Example: 45 not in the list formats as 45, while -1 gives the default summary.
		if ((connectionTimeoutDisplay == null) && (connectionTimeout >= 0))
		{
			String connectionTimeoutFormat = getString(R.string.connection_timeout_format);

			connectionTimeoutDisplay = String.format(connectionTimeoutFormat, connectionTimeout);
		}

		String summary;
		// The default summary names only the default. The normal summary names the current value
		// and then the default.
		if (connectionTimeoutDisplay == null)
		{
			String summaryFormat = getString(R.string.connection_timeout_summary_default);
			summary = String.format(summaryFormat, defaultConnectionTimeoutDisplay);
		}
		else
		{
			String summaryFormat = getString(R.string.connection_timeout_summary);
			summary = String.format(summaryFormat, connectionTimeoutDisplay, defaultConnectionTimeoutDisplay);
		}

		mListPreferenceConnectionTimeout.setSummary(summary);
    }

    /**
     *  Automaticはsleep処理の待ち時間
     * @param automaticDisableDeviceWaitTime
     */
    private void updateAutomaticDisableDeviceWaitTimeSummary(int automaticDisableDeviceWaitTime)
    {
    	Resources resources = getResources();

		String [] automaticDisableDeviceWaitTimeEntries = resources.getStringArray(R.array.automatic_disable_device_wait_time_entries);
		String [] automaticDisableDeviceWaitTimeEntryValues = resources.getStringArray(R.array.automatic_disable_device_wait_time_entry_values);

		String defaultAutomaticDisableDeviceWaitTimeDisplay = null;
		String automaticDisableDeviceWaitTimeDisplay = null;

		// Same lookup as the connection timeout summary, with -1 as the default value. A current
		// value of -1 is shown as such only if the entry values list it, because the >= 0 check
		// below never formats a negative number.
		String defaultAutomaticDisableDeviceWaitTimeString = Integer.toString(-1);
		String automaticDisableDeviceWaitTimeDisplayString = Integer.toString(automaticDisableDeviceWaitTime);

		int count = Math.min(automaticDisableDeviceWaitTimeEntries.length, automaticDisableDeviceWaitTimeEntryValues.length);

		for (int n = 0; n < count; n++)
		{
			if (defaultAutomaticDisableDeviceWaitTimeString.equals(automaticDisableDeviceWaitTimeEntryValues[n]))
			{
				defaultAutomaticDisableDeviceWaitTimeDisplay = automaticDisableDeviceWaitTimeEntries[n];
			}
			if (automaticDisableDeviceWaitTimeDisplayString.equals(automaticDisableDeviceWaitTimeEntryValues[n]))
			{
				automaticDisableDeviceWaitTimeDisplay = automaticDisableDeviceWaitTimeEntries[n];
			}
		}

		if (defaultAutomaticDisableDeviceWaitTimeDisplay == null)
		{
			String automaticDisableDeviceWaitTimeFormat = getString(R.string.automatic_disable_device_wait_time_format);

			defaultAutomaticDisableDeviceWaitTimeDisplay = String.format(automaticDisableDeviceWaitTimeFormat, -1);
		}

		// Example: a stored 30 that is not in the list formats as 30, while Integer.MIN_VALUE from
		// onCreate gives the default summary.
		if ((automaticDisableDeviceWaitTimeDisplay == null) && (automaticDisableDeviceWaitTime >= 0))
		{
			String automaticDisableDeviceWaitTimeFormat = getString(R.string.automatic_disable_device_wait_time_format);

			automaticDisableDeviceWaitTimeDisplay = String.format(automaticDisableDeviceWaitTimeFormat, automaticDisableDeviceWaitTime);
		}

		String summary;
		if (automaticDisableDeviceWaitTimeDisplay == null)
		{
			String summaryFormat = getString(R.string.automatic_disable_device_wait_time_summary_default);
			summary = String.format(summaryFormat, defaultAutomaticDisableDeviceWaitTimeDisplay);
		}
		else
		{
			String summaryFormat = getString(R.string.automatic_disable_device_wait_time_summary);
			summary = String.format(summaryFormat, automaticDisableDeviceWaitTimeDisplay, defaultAutomaticDisableDeviceWaitTimeDisplay);
		}

		mListPreferenceAutomaticDisableDeviceWaitTime.setSummary(summary);
    }

    private void updateReceiveTimeoutSummary(int receiveTimeout)
    {
		String summary;

		// Zero or negative means unset and shows the default summary. The number 20000 is filled
		// into both formats.
		if (receiveTimeout <= 0)
		{
	   		String summaryFormat = getString(R.string.receive_timeout_summary_default);

	   		summary = String.format(summaryFormat, 20000);
		}
		else
		{
	   		String summaryFormat = getString(R.string.receive_timeout_summary);

	   		summary = String.format(summaryFormat, receiveTimeout, 20000);
		}

		mEditTextPreferenceReceiveTimeout.setSummary(summary);
    }


    /**
     * Bluetooth端末探索画面へ遷移
     */
    private void showBluetoothDeviceDiscovery()
    {
    	Intent intent = new Intent(this, BluetoothDeviceDiscoveryActivity.class);
    	// The chosen address comes back through onActivityResult under this request code.
    	startActivityForResult(intent, REQUEST_CODE_BLUETOOTH_DEVICE_DISCOVERY);
    }

    private void updateAutomaticDisableDeviceWaitTimeEnabled()
    {
    	// Reads the boxes' current checked state. Listeners that run before a box changes call the
    	// two-argument form with the new value instead.
    	boolean isEnable_LanPrinter = mCheckBoxPreferenceLanPrinterEnabled.isChecked();
    	boolean isEnable_WifiAutomaticEnabling = mCheckBoxPreferenceWifiAutomaticEnabling.isChecked();

    	updateAutomaticDisableDeviceWaitTimeEnabled(isEnable_LanPrinter, isEnable_WifiAutomaticEnabling);
    }

    /**
     * Automaticはsleep処理の待ち時間の有効無効更新
     * @param isEnable_LanPrinter	LANプリンタ接続的な場合
     * @param isEnable_WifiAutomaticEnabling wifi接続時に自動有効化・無効化を行うか
     */
    private void updateAutomaticDisableDeviceWaitTimeEnabled(boolean isEnable_LanPrinter, boolean isEnable_WifiAutomaticEnabling)
    {
		// LANプリンタ以外、またはWi-Fi自動有効化の場合に設定可能
    	boolean isEnabled = (!isEnable_LanPrinter) || (isEnable_WifiAutomaticEnabling);

		// Truth table: LAN off gives enabled whatever Wi-Fi is; LAN on with Wi-Fi automatic
		// enabling on gives enabled; LAN on with it off gives disabled.
		mListPreferenceAutomaticDisableDeviceWaitTime.setEnabled(isEnabled);
    }

    /**
     * TCキャラクタの項目有効無効更新
     */
    private void updateTcCharacterEnabled()
    {
    	// Uses the CRC box's current state. The CRC listener instead passes the new value, since
    	// the box's checked state changes only after the listener returns true.
    	boolean isEnable_Crc = mCheckBoxPreferenceCrcEnabled.isChecked();

    	updateTcCharacterEnabled(isEnable_Crc);
    }

    /**
     * TCキャラクタ設定更新
     * @param isEnable_CRC	CRCの指定内容
     */
    private void updateTcCharacterEnabled(boolean isEnable_CRC)
    {
    	// While CRC is on, TC is shown checked and disabled, but the stored TC value is not
    	// rewritten. Turning CRC off restores the user's own stored choice, which defaults to
    	// checked when nothing is stored.
    	mCheckBoxPreferenceTcCharacterEnabled.setEnabled(!isEnable_CRC);
    	if (isEnable_CRC)
    	{
    		// CRCが有効の場合は強制的にTCキャラクタも有効
    		mCheckBoxPreferenceTcCharacterEnabled.setChecked(true);
    	}
    	else
    	{
	        // The TC item has no key, so the framework does not save its state. The TC listener
	        // stores the state under the TC key by hand, and this code reads it back.
	        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);

	        // TCキャラクタ
	        String tcCharacterEnabledKey = getString(R.string.preference_tc_character_enabled);

	        boolean tcCharacterEnabled = sharedPreferences.getBoolean(tcCharacterEnabledKey, true);

	    	mCheckBoxPreferenceTcCharacterEnabled.setChecked(tcCharacterEnabled);
    	}
    }

	/**
	 * エラーダイアログの表示
	 * @param message	表示メッセージ
	 */
	private void showErrorDialog(String message)
	{
		// Created on first use and kept for the activity's life, so the ids assigned to messages
		// stay stable.
		if (mErrorDialogMessages == null)
		{
			mErrorDialogMessages = new ArrayList<String>();
		}

		if (message == null)
		{
			message = "";
		}

		int index = -1;

		int messageCount = mErrorDialogMessages.size();

		// Linear search for an identical message. A repeat reuses its id, so the cached dialog for
		// that text is shown again.
		for (int n = 0; n < messageCount; n++)
		{
			String currentMessage = mErrorDialogMessages.get(n);

			if (message.equals(currentMessage))
			{
				index = n;
				break;
			}
		}

		if (index >= 0)
		{
			// 表示済みのエラーメッセージ
			showDialog(DIALOG_ID_ERROR_START + index);
		}
		else
		{
			// 未表示のエラーメッセージ
			mErrorDialogMessages.add(message);

			// Example: with two messages stored, a new third message gets index 2 and therefore id
			// 8.
			showDialog(DIALOG_ID_ERROR_START + mErrorDialogMessages.size() - 1);
		}
	}


    /**
     * The same instance is used to bind, unbind and rebind, which lets unbindService find the
     * binding made in onStart.
     */
    private ServiceConnection printService_ServiceConnection = new ServiceConnection()
    {

		// サービスに接続された
		@Override
		public void onServiceConnected(ComponentName className, IBinder service)
		{
			// Casts the binder to the service's own binder type; any other binder type would fail
			// here.
			mPrintService = ((PrintService.HttpPrintBinder)service).getService();

			if (mPrintService != null)
			{
				// Applies a device choice made in the discovery screen now that the connection is
				// reachable. Logging is off for this push.
				if (mIsNeedToUpdatePrinterConnection)
				{
					PrinterConnection printerConnection = mPrintService.getPrinterConnection();
					reflectPrinterConnectionParameters(printerConnection, false);

					mIsNeedToUpdatePrinterConnection = false;
				}
			}

	    	// Runs whether or not a service was obtained, so the blocking dialogs reflect the
	    	// service's current spooler and connection state.
	    	checkEditableCondition();
		}

		// サービスから切断された
		@Override
		public void onServiceDisconnected(ComponentName className)
		{
			mPrintService = null;

			// Rebinds while the screen is still in use. With flags 0, the callback arrives only
			// when the service is running again.
			if (!isFinishing())
			{
		       	// PrintServiceに再接続
		   		Intent intent = new Intent(PrinterSettingsActivity.this, PrintService.class);
		        bindService(intent, printService_ServiceConnection, 0);
			}
		}
    };

	private Preference.OnPreferenceChangeListener listPreferencePrinterType_PreferenceChange = new Preference.OnPreferenceChangeListener()
	{
		@Override
		public boolean onPreferenceChange(Preference preference, Object newValue)
		{
			// Non-string values skip the summary update but are still accepted.
			if (newValue instanceof String)
			{
				String newValueString = (String)newValue;

				updatePrinterTypeSummary(newValueString);
			}

			return true;
		}
	};

	private Preference.OnPreferenceChangeListener checkBoxPreferenceBluetoothPrinterEnabled_PreferenceChange = new Preference.OnPreferenceChangeListener()
	{
		@Override
		public boolean onPreferenceChange(Preference preference, Object newValue)
		{
			boolean result = true;

			if (newValue instanceof Boolean)
			{
				boolean newValueBoolean = (Boolean)newValue;

				// チェックを外す変更は受け付けない
				result = newValueBoolean;

				// Checking this box clears the LAN box, so only one printer kind ends up checked.
				// setChecked stores the LAN value but does not run the LAN box's own listener, so
				// the wait-time rule is applied here with LAN taken as off.
				mCheckBoxPreferenceLanPrinterEnabled.setChecked(false);

				boolean isEnable_WifiAutomaticEnabling = mCheckBoxPreferenceWifiAutomaticEnabling.isChecked();

				updateAutomaticDisableDeviceWaitTimeEnabled(false, isEnable_WifiAutomaticEnabling);
			}

			return result;
		}
	};

	private Preference.OnPreferenceChangeListener listPreferenceBluetoothDeviceAddress_PreferenceChange = new Preference.OnPreferenceChangeListener()
	{
		@Override
		public boolean onPreferenceChange(Preference preference, Object newValue)
		{
			boolean result = true;

			if (newValue instanceof String)
			{
				String newValueString = (String)newValue;

				// The Scan item opens discovery and returns false, so this listener keeps the
				// sentinel from being stored. The real address comes back through
				// onActivityResult.
				if (BLUETOOTH_DEVICE_ADDRESS_FOR_SCAN.equals(newValueString))
				{
					showBluetoothDeviceDiscovery();

					result = false;
				}
				else
				{
					BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

					Set<BluetoothDevice> bondedDevices = null;
					if (bluetoothAdapter != null)
					{
						// A fresh bonded set is fetched so the summary names the newly chosen
						// device.
						bondedDevices = bluetoothAdapter.getBondedDevices();
					}

					updateBluetoothDeviceAddressSummary(newValueString, bondedDevices);
				}
			}

			return result;
		}
	};

	private Preference.OnPreferenceChangeListener checkBoxPreferenceBluetoothDeviceFilterEnabled_PreferenceChange = new Preference.OnPreferenceChangeListener()
	{
		@Override
		public boolean onPreferenceChange(Preference preference, Object newValue)
		{
			boolean result = true;

			if (newValue instanceof Boolean)
			{
				boolean isEnabled = (Boolean)newValue;

				// Turning the filter on is refused here and opens the dialog instead. The box is
				// checked only by the dialog's OK handler after it saves the text, so Cancel
				// leaves it off.
				if (isEnabled)
				{
					showDialog(DIALOG_ID_BLUETOOTH_DEVICE_FILTER_STRING);

					result = false;
				}
				else
				{
			    	UserDefaults userDefaults = UserDefaults.getStandardUserDefaults(PrinterSettingsActivity.this);
			    	String bluetoothDeviceFilterString = userDefaults.getBluetoothDeviceFilterString();

	    			// Turning the filter off rebuilds the list unfiltered at once, passing false
	    			// because the stored flag has not changed yet.
	    			updateBluetoothDeviceList(isEnabled, bluetoothDeviceFilterString);
				}
			}

			return result;
		}
	};

	private Preference.OnPreferenceChangeListener checkBoxPreferenceBluetoothAutoBondingEnabled_PreferenceChange = new Preference.OnPreferenceChangeListener()
	{
		@Override
		public boolean onPreferenceChange(Preference preference, Object newValue)
		{
			boolean result = true;

			if (newValue instanceof Boolean)
			{
				boolean isEnabled = (Boolean)newValue;

				// Same pattern as the filter: enabling opens the PIN dialog and refuses the
				// change, while disabling is accepted directly with no dialog.
				if (isEnabled)
				{
					showDialog(DIALOG_ID_BLUETOOTH_AUTO_BONDING_PIN_CODE);

					result = false;
				}
			}

			return result;
		}
	};

	private Preference.OnPreferenceChangeListener checkBoxPreferenceLanPrinterEnabled_PreferenceChange = new Preference.OnPreferenceChangeListener()
	{
		@Override
		public boolean onPreferenceChange(Preference preference, Object newValue)
		{
			boolean result = true;

			if (newValue instanceof Boolean)
			{
				boolean newValueBoolean = (Boolean)newValue;

				// チェックを外す変更は受け付けない
				result = newValueBoolean;

				// Mirror of the Bluetooth box: checking LAN clears the Bluetooth box, and the
				// wait-time rule is applied with LAN on and the current Wi-Fi setting.
				mCheckBoxPreferenceBluetoothPrinterEnabled.setChecked(false);

				boolean isEnable_WifiAutomaticEnabling = mCheckBoxPreferenceWifiAutomaticEnabling.isChecked();

				updateAutomaticDisableDeviceWaitTimeEnabled(true, isEnable_WifiAutomaticEnabling);
			}

			return result;
		}
	};

	private Preference.OnPreferenceChangeListener editTextPreferenceIpAddress_PreferenceChange = new Preference.OnPreferenceChangeListener()
	{
		@Override
		public boolean onPreferenceChange(Preference preference, Object newValue)
		{
			boolean result = true;

			if (newValue instanceof String)
			{
				String newValueString = (String)newValue;

				// The IP text is accepted as typed; only the summary changes.
				updateIpAddressSummary(newValueString);
			}

			return result;
		}
	};

	private Preference.OnPreferenceChangeListener editTextPreferenceTcpPort_PreferenceChange = new Preference.OnPreferenceChangeListener()
	{
		@Override
		public boolean onPreferenceChange(Preference preference, Object newValue)
		{
			boolean result = true;

			if (newValue instanceof String)
			{
				try
				{
					// 空文字か、1～65535の範囲を許可
					String newValueString = (String)newValue;

					int tcpPort = 0;

					// Empty input is accepted, stored, and shown as the default summary.
					if (newValueString.length() <= 0)
					{
						tcpPort = 0;
					}
					else
					{
						tcpPort = Integer.parseInt(newValueString);

						// Out-of-range values reuse the parse-failure path. Example: 0 or 70000
						// raise the exception, return false so nothing is stored, and show the
						// invalid port error; 5000 is accepted.
						if ((tcpPort <= 0) || (tcpPort > 65535))
						{
							throw new NumberFormatException();
						}
					}

					updateTcpPortSummary(tcpPort);
				}
				catch (Exception e)
				{
					// 不正な文字列
 					result = false;

 					String message = getString(R.string.invalid_tcp_port);

 					showErrorDialog(message);
				}
			}

			return result;
		}
	};

	private Preference.OnPreferenceChangeListener checkBoxPreferenceWifiAutomaticEnabling_PreferenceChange = new Preference.OnPreferenceChangeListener()
	{
		@Override
		public boolean onPreferenceChange(Preference preference, Object newValue)
		{
			if (newValue instanceof Boolean)
			{
				boolean isEnable_LanPrinter = mCheckBoxPreferenceLanPrinterEnabled.isChecked();
				// The new value is passed because the box's checked state changes only after this
				// returns true.
				boolean isNewValue_WifiAutomaticEnabling = (Boolean)newValue;

				updateAutomaticDisableDeviceWaitTimeEnabled(isEnable_LanPrinter, isNewValue_WifiAutomaticEnabling);
			}

			return true;
		}
	};

	private Preference.OnPreferenceChangeListener listPreferenceConnectionTimoeut_PreferenceChanged = new Preference.OnPreferenceChangeListener()
	{
		@Override
		public boolean onPreferenceChange(Preference preference, Object newValue)
		{
			boolean result = true;

			if (newValue instanceof String)
			{
				try
				{
					String newValueString = (String)newValue;

					// A value that does not parse is refused and reported. Any value that parses,
					// even a negative one, is accepted.
					int connectionTimeout = Integer.parseInt(newValueString);

					updateConnectionTimeoutSummary(connectionTimeout);
				}
				catch (Exception e)
				{
					// 不正な文字列
 					result = false;

 					String message = getString(R.string.invalid_connection_timeout);

 					showErrorDialog(message);
				}

			}

			return result;
		}
	};

	private Preference.OnPreferenceChangeListener listPreferenceAutomaticDisableDeviceWaitTime_PreferenceChanged = new Preference.OnPreferenceChangeListener()
	{
		@Override
		public boolean onPreferenceChange(Preference preference, Object newValue)
		{
			boolean result = true;

			if (newValue instanceof String)
			{
				try
				{
					String newValueString = (String)newValue;

					// Same rule as the connection timeout: only unparsable text is refused, and
					// any parsed number is stored and summarised.
					int automaticDisableDeviceWaitTime = Integer.parseInt(newValueString);

					updateAutomaticDisableDeviceWaitTimeSummary(automaticDisableDeviceWaitTime);
				}
				catch (Exception e)
				{
					// 不正な文字列
 					result = false;

 					String message = getString(R.string.invalid_automatic_disable_device_wait_time);

 					showErrorDialog(message);
				}

			}

			return result;
		}
	};

	private Preference.OnPreferenceChangeListener checkBoxPreferenceTcCharacterEnabled_PreferenceChange = new Preference.OnPreferenceChangeListener()
	{
		@Override
		public boolean onPreferenceChange(Preference preference, Object newValue)
		{
			if (newValue instanceof Boolean)
			{
		    	// The TC item has no key, so its state is written here by hand under the TC key.
		    	// updateTcCharacterEnabled reads that key back when CRC is turned off.
		    	SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(PrinterSettingsActivity.this);
				SharedPreferences.Editor editor = sharedPreferences.edit();

				try
				{
			        String tcCharacterEnabledKey = getString(R.string.preference_tc_character_enabled);

			    	boolean isTcCharacterEnabled = (Boolean)newValue;

			    	editor.putBoolean(tcCharacterEnabledKey, isTcCharacterEnabled);
				}
		    	finally
		    	{
			    	// commit runs in finally, so the editor is committed even if a step inside
			    	// throws.
			    	editor.commit();
		    	}
			}

			return true;
		}
	};
	private Preference.OnPreferenceChangeListener checkBoxPreferenceCrcEnabled_PreferenceChange = new Preference.OnPreferenceChangeListener()
	{
		@Override
		public boolean onPreferenceChange(Preference preference, Object newValue)
		{
			if (newValue instanceof Boolean)
			{
				// Passes the new value, since the CRC box's state updates only after true is
				// returned.
				updateTcCharacterEnabled( (Boolean)newValue );
			}

			return true;
		}
	};

	private Preference.OnPreferenceChangeListener editTextPreferenceReceiveTimeout_PreferenceChange = new Preference.OnPreferenceChangeListener()
	{
		@Override
		public boolean onPreferenceChange(Preference preference, Object newValue)
		{
			boolean result = true;

			if (newValue instanceof String)
			{
				try
				{
					String newValueString = (String)newValue;

					int receiveTimeout = 0;
					if (newValueString.length() <= 0)
					{
						receiveTimeout = 0;
					}
					else
					{
						receiveTimeout = Integer.parseInt(newValueString);

						// Zero and negative numbers are refused like non-numeric text. Empty input
						// is allowed and means unset.
						if (receiveTimeout <= 0)
						{
							throw new NumberFormatException();
						}
					}

					updateReceiveTimeoutSummary(receiveTimeout);
				}
				catch (NumberFormatException ex)
				{
					// 数字または不正な文字列
 					result = false;

 					String message = getString(R.string.invalid_receive_timeout);

 					showErrorDialog(message);
				}
			}

			return result;
		}
	};

	/**
	 * Fires for any key in the default shared preferences while registered. This includes values
	 * stored by this screen's own setChecked and setValue calls and by its dialog handlers.
	 */
	private SharedPreferences.OnSharedPreferenceChangeListener sharedPreference_Changed = new SharedPreferences.OnSharedPreferenceChangeListener()
	{
		@Override
		public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
				String key)
		{
	    	UserDefaults userDefaults = UserDefaults.getStandardUserDefaults(PrinterSettingsActivity.this);

	    	PrinterConnection printerConnection = null;
			if (mPrintService != null)
			{
				printerConnection = mPrintService.getPrinterConnection();
			}

			// Without a bound service, or a connection from it, a new PrinterConnection is built
			// from the stored settings so the parameter push below still has a target.
			if (printerConnection == null)
			{
				PrinterFactory printerFactory = new PrinterFactory(PrinterSettingsActivity.this);
				Printer printer = printerFactory.create();	// プリンタ
		    	boolean automaticEnableDevice = userDefaults.isAutomaticEnableDevice();		// 機器の自動ON/OFF

		    	boolean wifiAutoamticEnabling = userDefaults.isWifiAutomaticEnabling();		// Wi-Fi自動有効化・無効化

		    	int automaticDisableDeviceWaitTime = userDefaults.getAutomaticDisableDeviceWaitTime(); //  Automaticはsleep処理の待ち時間

		    	int connectionTimeout = userDefaults.getConnectionTimeout();				// 接続タイムアウト時間
		    	boolean multiItemSending = userDefaults.isMultiItemSending();				// 複数商品印刷
		    	boolean bluetoothAutoBondingEnabled = userDefaults.isBluetoothAutoBondingEnabled();	// プリンタ自動Bondingの有効性
		    	String bluetoothAutoBondingPinCode;
		    	if (bluetoothAutoBondingEnabled)
		    	{
		    		bluetoothAutoBondingPinCode = userDefaults.getBluetoothAutoBondingPinCode();
		    	}
		    	else
		    	{
		    		bluetoothAutoBondingPinCode = null;
		    	}

				printerConnection = new PrinterConnection(PrinterSettingsActivity.this, printer, automaticEnableDevice, wifiAutoamticEnabling, automaticDisableDeviceWaitTime, connectionTimeout, multiItemSending, bluetoothAutoBondingPinCode, null);
			}

			if (printerConnection == null)
			{
				return;
			}

			// PrinterSettings画面でプリンタ設定の項目が変更された場合のみ処理
			if (mPrinterSettingsKeys == null)
			{
				// Built once from string resources. Keys outside it, such as the filter string and
				// the TC key, cause no push.
				mPrinterSettingsKeys = new ArrayList<String>();

				// プリンタ種別
				mPrinterSettingsKeys.add(getString(R.string.preference_printer_type));

				// Bluetoothプリンタ
				mPrinterSettingsKeys.add(getString(R.string.preference_bluetooth_printer_enabled));

				// LANプリンタ
				mPrinterSettingsKeys.add(getString(R.string.preference_lan_printer_enabled));

				// Bluetoothデバイス
				mPrinterSettingsKeys.add(getString(R.string.preference_bluetooth_device_address));

				// Bluetooth自動Bonding
				mPrinterSettingsKeys.add(getString(R.string.preference_bluetooth_auto_bonding_enabled));

				// BluetoothBondingのPINコード
				mPrinterSettingsKeys.add(getString(R.string.preference_bluetooth_auto_bonding_pin_code));

				// IPアドレス
				mPrinterSettingsKeys.add(getString(R.string.preference_ip_address));

				// TCPポート
				mPrinterSettingsKeys.add(getString(R.string.preference_tcp_port));

				// Wi-Fi自動有効化
				mPrinterSettingsKeys.add(getString(R.string.preference_wifi_automatic_enabling));

				// CRC
				mPrinterSettingsKeys.add(getString(R.string.preference_crc_enabled));

				// レスポンス受信のタイムアウト時間
				mPrinterSettingsKeys.add(getString(R.string.preference_receive_timeout));

				// 接続タイムアウト時間
				mPrinterSettingsKeys.add(getString(R.string.preference_connection_timeout));

				//  Automaticはsleep処理の待ち時間
				mPrinterSettingsKeys.add(getString(R.string.preference_automatic_disable_device_wait_time));

				// 複数商品印刷
				mPrinterSettingsKeys.add(getString(R.string.preference_multi_item_sending));
			}

			boolean containThis = false;

			for (String settingsKey : mPrinterSettingsKeys)
			{
				if (key.equals(settingsKey))
				{
					containThis = true;
					break;
				}
			}
			// Each matching change reads all settings again and pushes them in one
			// changeParameters call with logging on, not just the changed key.
			if (containThis)
			{
		    	PrinterFactory printerFactory = new PrinterFactory(PrinterSettingsActivity.this);
				Printer printer = printerFactory.create();	// プリンタ
		    	boolean automaticEnableDevice = userDefaults.isAutomaticEnableDevice();		// 機器の自動ON/OFF

		    	boolean wifiAutoamticEnabling = userDefaults.isWifiAutomaticEnabling();		// Wi-Fi自動有効化・無効化

		    	int automaticDisableDeviceWaitTime = userDefaults.getAutomaticDisableDeviceWaitTime(); //  Automaticはsleep処理の待ち時間

		    	int connectionTimeout = userDefaults.getConnectionTimeout();				// 接続タイムアウト時間
		    	boolean multiItemSending = userDefaults.isMultiItemSending();				// 複数商品印刷
		    	boolean bluetoothAutoBondingEnabled = userDefaults.isBluetoothAutoBondingEnabled();	// プリンタ自動Bondingの有効性
		    	String bluetoothAutoBondingPinCode;
		    	if (bluetoothAutoBondingEnabled)
		    	{
		    		bluetoothAutoBondingPinCode = userDefaults.getBluetoothAutoBondingPinCode();
		    	}
		    	else
		    	{
		    		bluetoothAutoBondingPinCode = null;
		    	}

				printerConnection.changeParameters(printer, automaticEnableDevice, wifiAutoamticEnabling, automaticDisableDeviceWaitTime, connectionTimeout, multiItemSending, bluetoothAutoBondingPinCode, true);
			}
		}
	};

	// ダイアログボタンのイベント

	private DialogInterface.OnClickListener dialogFirmwareDownloading_PositiveButton_Click = new DialogInterface.OnClickListener()
	{
		// OK on the firmware download dialog closes the screen, since editing stays blocked while
		// the download runs.
		@Override
		public void onClick(DialogInterface dialog, int which)
		{
			// ファームダウンロード中

			PrinterSettingsActivity.this.finish();
		}
	};

	private DialogInterface.OnClickListener dialogSpoolerRunning_PositiveButton_Click = new DialogInterface.OnClickListener()
	{
		// OK on the spooler dialog also closes the screen.
		@Override
		public void onClick(DialogInterface dialog, int which)
		{
			// スプーラ実行中

			PrinterSettingsActivity.this.finish();
		}
	};

	private DialogInterface.OnClickListener dialogSpoolerRunning_NeutralButton_Click = new DialogInterface.OnClickListener()
	{
		// Opens the spooler screen on top, while this screen stays open behind it with editing
		// still blocked.
		@Override
		public void onClick(DialogInterface dialog, int which)
		{
			// スプーラ実行中

			Intent intent = new Intent(PrinterSettingsActivity.this, SpoolerActivity.class);
			PrinterSettingsActivity.this.startActivity(intent);
		}
	};

	private DialogInterface.OnClickListener dialogPrinterDisconnect_PositiveButton_Click = new DialogInterface.OnClickListener()
	{
		// OK disconnects only the printer through the service and then rechecks, so with nothing
		// else active editing is enabled again. Without a bound service the recheck runs without
		// disconnecting.
		@Override
		public void onClick(DialogInterface dialog, int which)
		{
			// プリンタ切断の確認

			if (mPrintService != null)
			{
				// プリンタだけ切断
				mPrintService.disconnectPrinter();
			}

	    	checkEditableCondition();
		}
	};

	private DialogInterface.OnClickListener dialogPrinterDisconnect_NegativeButton_Click = new DialogInterface.OnClickListener()
	{
		@Override
		public void onClick(DialogInterface dialog, int which)
		{
			// プリンタ切断の確認

			// 設定することないから、閉じて良い
			PrinterSettingsActivity.this.finish();
		}
	};

	private DialogInterface.OnClickListener dialogBluetoothDeviceFilterString_PositiveButton_Click = new DialogInterface.OnClickListener()
	{
		@Override
		public void onClick(DialogInterface dialog, int which)
		{
       		// 入力された絞込み文字列を取得
       		EditText editTextDeviceFilterString;
       		// The field is found through the dialog, which is the cached instance filled by
       		// onPrepareDialog.
       		if (dialog instanceof Dialog)
       		{
       			editTextDeviceFilterString = (EditText)((Dialog)dialog).findViewById(R.id.editTextFilterString);
       		}
       		else
       		{
       			editTextDeviceFilterString = null;
       		}

       		if (editTextDeviceFilterString != null)
       		{
       			Editable  bluetoothDeviceFilterStringEditable = editTextDeviceFilterString.getText();
       			String bluetoothDeviceFilterString = bluetoothDeviceFilterStringEditable.toString();
       			if (bluetoothDeviceFilterString == null)
       			{
       				bluetoothDeviceFilterString = "";
       			}

       			// setChecked does not run the box's change listener, so the dialog does not open
       			// again; the checked state is stored.
       			mCheckBoxPreferenceBluetoothDeviceFilterEnabled.setChecked(true);

    	        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(PrinterSettingsActivity.this);

    	        String bluetoothDeviceFilterStringKey = getString(R.string.preference_bluetooth_device_filter_string);

    	        String currentBluetoothDeviceFilterString = sharedPreferences.getString(bluetoothDeviceFilterStringKey, null);
    	        if (currentBluetoothDeviceFilterString == null)
    	        {
    	        	currentBluetoothDeviceFilterString = "";
    	        }

    	        // Writes only when the text differs from the stored one, so pressing OK with the
    	        // same text causes no write.
    	        if (!bluetoothDeviceFilterString.equals(currentBluetoothDeviceFilterString))
    	        {
	    	    	SharedPreferences.Editor editor = sharedPreferences.edit();

	    	    	editor.putString(bluetoothDeviceFilterStringKey, bluetoothDeviceFilterString);
	    	    	editor.commit();
    	        }

    	        // 端末リストの更新と絞込みサマリ更新
    	    	updateBluetoothDeviceList(true, bluetoothDeviceFilterString);
           		// The entered text is passed directly rather than read back, so the list and
           		// summary use exactly what was typed. An empty text makes the summary show the
           		// fixed fallback.
           		updateBluetoothDeviceFilterEnabledSummary(bluetoothDeviceFilterString);

       		}
		}
	};

	private DialogInterface.OnClickListener dialogBluetoothAutoBondingPinCode_PositiveButton_Click = new DialogInterface.OnClickListener()
	{
		@Override
		public void onClick(DialogInterface dialog, int which)
		{
       		// 入力されたPINコードを取得
       		EditText editTextPinCode;
       		if (dialog instanceof Dialog)
       		{
       			editTextPinCode = (EditText)((Dialog)dialog).findViewById(R.id.editTextPinCode);
       		}
       		else
       		{
       			editTextPinCode = null;
       		}

       		if (editTextPinCode != null)
       		{
       			Editable  bluetoothAutoBondingPinCodeStringEditable = editTextPinCode.getText();
       			String bluetoothAutoBondingPinCodeString = bluetoothAutoBondingPinCodeStringEditable.toString();
       			if (bluetoothAutoBondingPinCodeString == null)
       			{
       				bluetoothAutoBondingPinCodeString = "";
       			}

       			byte bluetoothAutoBondingPinCodeStringBytes[] = null;
       			try
				{
       				// UTF-8 encodes only characters up to U+007F in one byte, so equal character
       				// and byte counts mean every character is ASCII. Example: 1234 gives 4
       				// characters and 4 bytes and is accepted; 12é4 gives 4 characters and 5 bytes
       				// and is rejected.
       				bluetoothAutoBondingPinCodeStringBytes = bluetoothAutoBondingPinCodeString.getBytes("UTF-8");
				}
				catch (UnsupportedEncodingException e)
				{
				}

       			// A failed encoding leaves an empty array, so any non-empty PIN then fails the
       			// length check and is refused.
       			if (bluetoothAutoBondingPinCodeStringBytes == null)
       			{
       				bluetoothAutoBondingPinCodeStringBytes = new byte[0];
       			}

				if (bluetoothAutoBondingPinCodeString.length() != bluetoothAutoBondingPinCodeStringBytes.length)
				{
					// ASCII  以外がある場合

		 			String message = getString(R.string.invalid_bluetooth_auto_bonding_pin_code);

		 			// On rejection the auto bonding box stays unchecked and nothing is stored.
		 			showErrorDialog(message);
				}
				else
				{
					// Checked only after the PIN passes. As with the filter box, setChecked does
					// not reopen the dialog.
					mCheckBoxPreferenceBluetoothAutoBondingEnabled.setChecked(true);

	    	        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(PrinterSettingsActivity.this);

	    	        String bluetoothAutoBondingPinCodeKey = getString(R.string.preference_bluetooth_auto_bonding_pin_code);

	    	        String currentBluetoothAutoBondingPinCodeString = sharedPreferences.getString(bluetoothAutoBondingPinCodeKey, null);
	    	        if (currentBluetoothAutoBondingPinCodeString == null)
	    	        {
	    	        	currentBluetoothAutoBondingPinCodeString = "";
	    	        }

	    	        // The PIN is written only when it changed. Storing it fires the shared
	    	        // preference listener, which pushes all settings to the printer connection.
	    	        if (!bluetoothAutoBondingPinCodeString.equals(currentBluetoothAutoBondingPinCodeString))
	    	        {
		    	    	SharedPreferences.Editor editor = sharedPreferences.edit();

		    	    	editor.putString(bluetoothAutoBondingPinCodeKey, bluetoothAutoBondingPinCodeString);
		    	    	editor.commit();
	    	        }
				}
			}
		}
	};
}
