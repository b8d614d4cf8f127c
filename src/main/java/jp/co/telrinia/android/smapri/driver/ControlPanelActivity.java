/*
 * Runs the printer driver's control panel screen. It binds to PrintService while the activity is
 * started and mirrors the service's state in two toggles and several buttons. From it the user can
 * start or stop the service, connect or disconnect the printer, pick a bonded Bluetooth printer,
 * run a test print and open the settings, spooler, log and version screens. mPrintService is null
 * whenever the activity is unbound, so every use checks for null. mLastRunningThread makes the
 * click listeners ignore input while a background connect or test print runs. updateServiceStatus
 * and updatePrinterSettings rebuild the UI from the service and UserDefaults, and a broadcast
 * receiver, registered in onStart and removed in onStop, applies the state changes the service
 * announces.
 */
package jp.co.telrinia.android.smapri.driver;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import java.io.File;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Set;

import jp.co.telrinia.android.printer.Printer;
import jp.co.telrinia.android.smapri.driver.handler.PrinterDownloadFirmwareHandler;
import jp.co.telrinia.android.smapri.driver.printer.PrinterConnection;
import jp.co.telrinia.android.smapri.driver.spooler.Spooler;

/**
 * コントロールパネルアクティビティクラス．
 *
 */
public class ControlPanelActivity extends Activity {

	/**
	 * Request code used when opening server settings; onActivityResult only handles the discovery
	 * code, so any result for this code is ignored.
	 */
	private static final int REQUEST_CODE_SERVER_SETTINGS = 1;
	/**
	 * Request code for the Bluetooth discovery screen, whose OK result carries the chosen device
	 * address as an extra.
	 */
	private static final int REQUEST_CODE_BLUETOOTH_DEVICE_DISCOVERY = 2;
	
	/**
	 * These view references are set in onCreate, and every other method assumes onCreate has
	 * already run.
	 */
	private Button mButtonTestPrint;
	private Button mButtonPrinterSettings;
	private Button mButtonSelectedPrinter;
	private TextView mTextViewSelectedPrinter;
	private TextView mTextViewServerPort;
	private ToggleButton mToggleButtonPrinterConnectionStatus;
	private ToggleButton mToggleButtonServerStatus;
	
	/**
	 * Bound service instance. It is null before onServiceConnected, after onServiceDisconnected
	 * and after onStop.
	 */
	private PrintService mPrintService = null;

	/**
	 * Set when discovery returns a new address, so that the next onServiceConnected pushes fresh
	 * settings to the service's connection. It is cleared there and in onStop.
	 */
	private boolean mIsNeedToUpdatePrinterConnection = false;
    /** サービスの状態遷移ブロードキャストを受け取るBroadcastReceiver */
    private BroadcastReceiver mReceiver = null;
	
    /** 最後に動作したスレッド */
	private Thread mLastRunningThread = null;
	
	/**
	 * Fixed managed-dialog IDs. They must stay below DIALOG_ID_ERROR_START, because onCreateDialog
	 * reads every ID from that value upward as an index into the error message list.
	 */
	private static final int DIALOG_ID_FIRMWARE_DOWNLOADING_AT_PRINTER_SETTINGS = 1;
	private static final int DIALOG_ID_SPOOLER_RUNNING_AT_PRINTER_SETTINGS = 2;
	private static final int DIALOG_ID_PRINTER_DISCONNECT_AT_BLUETOOTH_DEVICE_CHANGING = 3;
	private static final int DIALOG_ID_RESTRICTION_PASSWORD_ENTER = 4;
	
	/**
	 * An error dialog's ID is this base plus the message's index in mErrorDialogMessages; for
	 * example, the second distinct message (index 1) gets ID 6.
	 */
	private static final int DIALOG_ID_ERROR_START = 5;
	/**
	 * Distinct error messages, created lazily and only ever appended to. Managed dialogs are built
	 * once per ID and then reused, so an index must keep meaning the same message.
	 */
	private ArrayList<String> mErrorDialogMessages;
	
	/** サービスに接続 */
	private ServiceConnection printService_ServiceConnection = new ServiceConnection() {
		
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			
			// Gets the service object through the binder returned by PrintService.
			mPrintService = ((PrintService.HttpPrintBinder) service).getService();
			// Applies a pending address change from discovery once the service is available,
			// without logging, and applies it only once.
			if (mPrintService != null && mIsNeedToUpdatePrinterConnection == true) {
				
				final PrinterConnection connection = mPrintService.getPrinterConnection();
				reflectPrinterConnectionParameters(connection, false);
    			mIsNeedToUpdatePrinterConnection = false;
			}

			// Refreshes the UI whether or not a pending update was applied.
			updateServiceStatus();
		}
		
		@Override
		public void onServiceDisconnected(ComponentName className) {

			// Clearing the reference makes the UI show the service as stopped.
			mPrintService = null;

			updateServiceStatus();
			
			// 終了中でなければサービスに再接続する
			if (! isFinishing()) {
				// Rebinds with flags 0, so the service is not created by this call; the connection
				// only comes back once the service is running again.
				Intent intent = new Intent(ControlPanelActivity.this, PrintService.class);
				bindService(intent, printService_ServiceConnection, 0);
			}
		}		
	};
	
	/** サービス起動状態チェックボタン押下時の動作を定義するリスナー */
	private View.OnClickListener toggleButtonServerStatus_Click = new View.OnClickListener() {
		// Same gate as in the other listeners: clicks are ignored while the last connect or
		// test-print thread is still alive.
		public void onClick(View v) {
			if (mLastRunningThread != null) {
				if (mLastRunningThread.isAlive() == true) {
					return;
				}
			}
			
			// Locks the controls until a state broadcast or a service connection sets them again.
			mToggleButtonServerStatus.setEnabled(false);
    		mToggleButtonPrinterConnectionStatus.setEnabled(false);
			mButtonTestPrint.setEnabled(false);
			// The toggle has already flipped when onClick runs, so checked means the user asked to
			// start the service.
			if (mToggleButtonServerStatus.isChecked()) {
    			Intent intent = new Intent(ControlPanelActivity.this, PrintService.class);
    			startService(intent);
			} else {
    			// Stopping is requested through an ACTION_VIEW intent for this URI, handled by
    			// whatever activity resolves it, not by calling stopService here.
    			String uriString = "smapri:///Service/Stop";
    			Uri uri = Uri.parse(uriString);
	        	Intent intent = new Intent(Intent.ACTION_VIEW, uri);
	        	intent.addCategory(Intent.CATEGORY_DEFAULT);
	        	startActivity(intent);
			}
		}
	};
	
	/** 「プリンタ接続状態チェックボタン」押下時の動作を定義するリスナー */
	private View.OnClickListener toggleButtonPrinterConnectionStatus_Click = new View.OnClickListener() {
		public void onClick(View v) {
			if (mLastRunningThread != null) {
				if (mLastRunningThread.isAlive() == true) {
					// スレッドが動作中の場合，ボタンの状態が自動的に変更されてしまうので，元に戻しておく
					mToggleButtonPrinterConnectionStatus.setChecked(! mToggleButtonPrinterConnectionStatus.isChecked());
					return;
				}
			}
			
			// Without a bound service nothing can connect, so the toggle is reset to unchecked.
			if (mPrintService == null) {
				mToggleButtonPrinterConnectionStatus.setChecked(false);
			} else {
				// Checked after the click means connect. The connect runs on a worker thread
				// behind a non-cancelable spinner, and the dialog is passed to the runnable
				// together with the service.
				if (mToggleButtonPrinterConnectionStatus.isChecked()) {
					ProgressDialog progressDialog = new ProgressDialog(ControlPanelActivity.this);
					progressDialog.setTitle(getTitle());
					String message = getString(R.string.message_connecting);
					progressDialog.setMessage(message);
					progressDialog.setCancelable(false);
					progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
					progressDialog.show();
					
					RunnableConnect runnable = new RunnableConnect(mPrintService, progressDialog);
					// Kept so that every listener's gate rejects clicks until this thread ends.
					mLastRunningThread = new Thread(runnable);
					mLastRunningThread.start();
				} else {
					// Unchecked means disconnect, which is done directly on the UI thread.
					mPrintService.disconnectPrinter();
				}
			}
		}		
	};
	
	/** 「選択したプリンタ」ボタン押下時の動作を定義するリスナー */
	private View.OnClickListener buttonSelectedPrinter_Click = new View.OnClickListener() {
		public void onClick(View v) {
			if (mLastRunningThread != null) {
				if (mLastRunningThread.isAlive() == true) {
					return;
				}
			}
			
			// A live firmware-download thread blocks printer switching.
			Thread thread = PrinterDownloadFirmwareHandler.getDownloadingThread();
			boolean threadExists = false;
			if (thread == null) {
				threadExists = false;
			} else {
				threadExists = thread.isAlive();
			}
			
			// With no service, the printer counts as not connected and there is no spooler to
			// check.
			boolean isPrinterConnected = (mPrintService == null) ? false : mPrintService.isPrinterConnected();
			Spooler spooler = (mPrintService == null) ? null : mPrintService.getSpooler();
			boolean isJobExists = false;
			if (spooler == null) {
				isJobExists = false;
			} else {
				final int cnt = spooler.getPrintJobCount();
				final boolean isAlive = spooler.isAlive();
				final boolean isPauseState = spooler.isPaused();
				// Jobs count as running only if the spooler is alive, holds at least one job and
				// is not paused; for example, 3 jobs in a paused spooler give false.
				isJobExists = (isAlive && cnt > 0 && ! isPauseState);
			}

			// Checks run in order of priority: firmware download first, then running jobs, then a
			// confirmation when a printer is connected, and only then the device list.
			if (threadExists == true) {
				// ダイアログの表示のみ
				showDialog(DIALOG_ID_FIRMWARE_DOWNLOADING_AT_PRINTER_SETTINGS);
			} else if (isJobExists == true) {
				// ダイアログの表示のみ
				showDialog(DIALOG_ID_SPOOLER_RUNNING_AT_PRINTER_SETTINGS);
			} else {
				if (isPrinterConnected == true) {
					// ダイアログの表示または次のダイアログの表示
					showDialog(DIALOG_ID_PRINTER_DISCONNECT_AT_BLUETOOTH_DEVICE_CHANGING);
				} else {
					// 次のダイアログの表示
					showBluetoothDeviceSelectionDialog();
				}
			}
		}		
	};

	/** プリンタ選択のダイアログを出す際に，プリンタが接続中だった場合に表示するダイアログの「OK」ボタン押下時の動作 */
	private DialogInterface.OnClickListener dialogDisconnectAtBluetoothDeviceChanging_PositiveButton_Click = new DialogInterface.OnClickListener() {
		
		@Override
		public void onClick(DialogInterface dialog, int which) {
			
			// Disconnects only when a service is bound; the device list is shown either way.
			if (mPrintService != null) {
				mPrintService.disconnectPrinter();
			}

			showBluetoothDeviceSelectionDialog();
		}
	};

	/**
	 * Handles a tap in the device list. Its entries are the "name\naddress" strings that
	 * updatePrinterSettings stores in the button's tag.
	 */
	private DialogInterface.OnClickListener bluetoothDevice_Click = new DialogInterface.OnClickListener() {
		
		@Override
		public void onClick(DialogInterface dialog, int which) {
			
			final Object tag = mButtonSelectedPrinter.getTag();
			final ListAdapter adapter = (tag instanceof ListAdapter) ? (ListAdapter) tag : null;
			// An index at or past the adapter's count gives null, which leads to an empty address.
			final Object obj = (adapter == null) ? null : (which < adapter.getCount()) ? adapter.getItem(which) : null;
			final String str = (obj instanceof String) ? (String) obj : "";
			// The address is the text after the first newline; for example, "Label\nAA:BB" gives
			// "AA:BB". An entry without a second line gives an empty address and opens discovery
			// instead.
			final String[] split = str.split("\n");
			final String address = (split.length >= 2) ? split[1] : "";
			if (address.length() > 0) {
				setBluetoothDeviceAddress(address);
				updateServiceStatus();
				updatePrinterSettings();
			} else {
				showBluetoothDeviceDiscovery();
			}
			
			// The list dialog is dismissed on both paths.
			dialog.dismiss();
		}
	};
	
	/** プリンタ設定ボタン押下時の動作を定義するリスナー */
	private View.OnClickListener buttonPrinterSettings_Click = new View.OnClickListener() {
		public void onClick(View v) {
			if (mLastRunningThread != null) {
				if (mLastRunningThread.isAlive() == true) {
					return;
				}
			}

			showPrinterSettings();
		}		
	};

	/** サーバ設定のダイアログを出す際に表示するダイアログの「OK」ボタン押下時の動作 */
	private DialogInterface.OnClickListener dialogRestrictionPasswordEnter_PositiveButton_Click = new DialogInterface.OnClickListener() {
		
		@Override
		public void onClick(DialogInterface dialog, int which) {

			// Checks the entered password against the stored restriction password before opening
			// server settings.
			final UserDefaults defaults = UserDefaults.getStandardUserDefaults(ControlPanelActivity.this);
			final String realPassword = defaults.getRestrictionPassword();
			boolean matched = false;
			// A null stored password lets any input pass.
			if (realPassword == null) {
				matched = true;
			} else {
				EditText editTextPassword = null;
				if (dialog instanceof Dialog) {
					editTextPassword = (EditText) ((Dialog) dialog).findViewById(R.id.editTextPassword);
				}
				// If the password field can't be found in the dialog, the check fails.
				if (editTextPassword == null) {
					matched = false;
				} else {
					final Editable text = editTextPassword.getText();
					final String inputPassword = text.toString();
					// マスター・パスワードとも比較する
					final int masterPassword = "<MASTER_PASSWORD>".compareToIgnoreCase(inputPassword);
					if (realPassword.equals(inputPassword) || (masterPassword == 0)) {
						matched = true;
					}
				}
			}
			
			if (matched) {
				showServerSettings();
			} else {
				// A failed check goes through showErrorDialog, so the same message reuses one
				// dialog ID.
				String message = getString(R.string.invalid_restriction_password);
				showErrorDialog(message);
			}
		}
	};
	
	/** テストプリントボタン押下時の動作を定義するリスナー */
	private View.OnClickListener buttonTestPrint_Click = new View.OnClickListener() {
		public void onClick(View v) {
			if (mLastRunningThread != null) {
				if (mLastRunningThread.isAlive() == true) {
					return;
				}
			}
			
			Printer targetPrinter;
			boolean tlsEnabled;
			int listeningPort;
			// With no service, TLS and the port come from the saved defaults, where a protocol of
			// "HTTPS" in any case means TLS; otherwise the running service's live values are used.
			if (mPrintService == null) {
				targetPrinter = null;
				UserDefaults defaults = UserDefaults.getStandardUserDefaults(ControlPanelActivity.this);
				tlsEnabled = defaults.getServerProtocol().equalsIgnoreCase("HTTPS");
				listeningPort = defaults.getServerPort();
			} else {
				targetPrinter = mPrintService.getConnectedPrinter();
				tlsEnabled = mPrintService.isTlsEnabled();
				listeningPort = mPrintService.getListeningPort();
			}

			// Falls back to the printer built from the saved settings. If none is configured
			// either, nothing happens and no message is shown.
			if (targetPrinter == null) {
				PrinterFactory factory = new PrinterFactory(ControlPanelActivity.this);
				targetPrinter = factory.create();
			}
			
			if (targetPrinter != null) {
				ProgressDialog progressDialog = new ProgressDialog(ControlPanelActivity.this);
				progressDialog.setTitle(getTitle());
				String message = getString(R.string.test_printing);
				progressDialog.setMessage(message);
				progressDialog.setCancelable(false);
				progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				progressDialog.show();
				
				// targetPrinter itself is not passed on; it only decides whether the test print
				// starts.
				RunnableTestPrint runnable = new RunnableTestPrint(ControlPanelActivity.this, progressDialog, tlsEnabled, listeningPort);
				mLastRunningThread = new Thread(runnable);
				mLastRunningThread.start();
			}
		}		
	};
	
	/* (非 Javadoc)
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		
		final UserDefaults defaults = UserDefaults.getStandardUserDefaults(this);
		
		// 必要なら，前バージョンの設定データをコピーする
		defaults.upgradePreferences();
		
		// The language update runs before setContentView, so the layout is inflated after it.
		final Context context = getBaseContext();
		PrintService.updateApplicationLanguage(context);
		
		setContentView(R.layout.control_panel);
    	
		{
			// Applies the saved log level before the rest of the screen is set up.
			final int level = defaults.getLogLevel();
			AppLog.setLogLevel(level);
		}
    	
    	final String versionName = VersionInformationActivity.getVersionName(this);
    	final TextView textViewVersion = (TextView) findViewById(R.id.textViewVersion);
    	// The layout's text acts as a format string whose single placeholder takes the version
    	// name, or an empty string when it is null.
    	final String formatString = textViewVersion.getText().toString();
    	final String text = String.format(formatString, (versionName == null) ? "" : versionName);
    	textViewVersion.setText(text);
    	
    	// Binds the view fields and attaches the listeners declared above.
    	mToggleButtonServerStatus = (ToggleButton) findViewById(R.id.toggleButtonServerStatus);
    	mToggleButtonServerStatus.setOnClickListener(toggleButtonServerStatus_Click);
    	mTextViewServerPort = (TextView) findViewById(R.id.textViewServerPort);
    	mToggleButtonPrinterConnectionStatus = (ToggleButton) findViewById(R.id.toggleButtonPrinterConnectionStatus);
    	mToggleButtonPrinterConnectionStatus.setOnClickListener(toggleButtonPrinterConnectionStatus_Click);
    	mTextViewSelectedPrinter = (TextView) findViewById(R.id.textViewSelectedPrinter);
    	mButtonSelectedPrinter = (Button) findViewById(R.id.buttonSelectedPrinter);
    	mButtonSelectedPrinter.setOnClickListener(buttonSelectedPrinter_Click);
    	mButtonPrinterSettings = (Button) findViewById(R.id.buttonPrinterSettings);
    	mButtonPrinterSettings.setOnClickListener(buttonPrinterSettings_Click);
    	mButtonTestPrint = (Button) findViewById(R.id.buttonTestPrint);
    	mButtonTestPrint.setOnClickListener(buttonTestPrint_Click);
    }
	
	/* (非 Javadoc)
	 * @see android.app.Activity#onStart()
	 */
	@Override
	protected void onStart() {
		
		super.onStart();
		
		Intent intent = new Intent(this, PrintService.class);
		// Flags 0 bind without creating the service, so onServiceConnected fires only while the
		// service is running.
		bindService(intent, printService_ServiceConnection, 0);
		
        // Registers the state receiver; the method returns early if one is already registered.
        setHttpPrintServiceReceiver();

		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
		String key = getString(R.string.preference_launched);
		// Until the launched preference is true, the service is started here with the same intent,
		// and the pending bind then connects.
		boolean launched = sp.getBoolean(key, false);
		if (launched == false) {
			startService(intent);
		}
	}
	
    /* (非 Javadoc)
     * @see android.app.Activity#onStop()
     */
    @Override
    protected void onStop() {
    	
    	// Unbinds and drops the service reference and any pending update, then unregisters the
    	// receiver so no broadcasts touch the UI while stopped; onStart sets both up again.
    	unbindService(printService_ServiceConnection);
		mPrintService = null;
		mIsNeedToUpdatePrinterConnection = false;
    	
    	if (mReceiver != null) {
    		unregisterReceiver(mReceiver);
    		mReceiver = null;
    	}
        
        super.onStop();
    }
    
    /* (非 Javadoc)
     * @see android.app.Activity#onResume()
     */
    @Override
    protected void onResume() {
    	
    	super.onResume();
    	
		// Rebuilds the whole screen each time the activity comes to the front, for example after
		// returning from a settings screen.
		updateServiceStatus();
		updateServerPort();
    	updatePrinterSettings();
    }

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.control_panel_options, menu);
		
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		
    	final Spooler spooler = (mPrintService == null) ? null : mPrintService.getSpooler();
    	// The spooler item is visible only while a bound service has a live spooler.
    	final boolean enabled = ((spooler == null) ? false : spooler.isAlive()) ? true : false;
    	final MenuItem itemShowSpooler = menu.findItem(R.id.itemShowSpooler);
    	itemShowSpooler.setVisible(enabled);

		return true;
	}
    
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		boolean ret = false;
		
		switch (item.getItemId()) {
			case R.id.itemServerSettings:
				{
					UserDefaults defaults = UserDefaults.getStandardUserDefaults(this);
					final boolean restrictionEnabled = defaults.isRestrictionEnabled();
					final boolean restrictionServerSettings = defaults.isRestrictionServerSettingsEnabled();
					// A password is asked for only when restrictions are on and server settings
					// are restricted; otherwise the settings open directly.
					if (restrictionEnabled && restrictionServerSettings) {
			    		showDialog(DIALOG_ID_RESTRICTION_PASSWORD_ENTER);
					} else {
						showServerSettings();
					}
					ret = true;
				}
				break;
			case R.id.itemShowSpooler:
				showSpooler();
				ret = true;
				break;
			case R.id.itemShowLog:
				showLog();
				ret = true;
				break;
			case R.id.itemVersionInformation:
				showVersionInformation();
				ret = true;
				break;
			default:
				ret = super.onOptionsItemSelected(item);
		}
		
		return ret;
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		
		// Only discovery results are handled; any other request code is ignored.
		switch (requestCode) {
			case REQUEST_CODE_BLUETOOTH_DEVICE_DISCOVERY:
				if (resultCode == Activity.RESULT_OK) {
					String key = getString(R.string.intent_data_name_bluetooth_device_address);
					// On RESULT_OK the data intent is expected to be non-null; a missing extra is
					// treated as an empty address.
					String address = data.getStringExtra(key);
					address = (address == null) ? "" : address;
					// A non-empty address is saved and marks a pending update for the next service
					// connection; the UI is refreshed in either case.
					if (address.length() > 0) {
						setBluetoothDeviceAddress(address);
						mIsNeedToUpdatePrinterConnection = true;
					}
					updateServiceStatus();
					updatePrinterSettings();
				}
				break;
		}
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		
		Dialog dialog = null;
		
		// A builder is made for every ID, but it is only used when the ID matches a known dialog
		// or an error message.
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		
		switch (id) {
		case DIALOG_ID_FIRMWARE_DOWNLOADING_AT_PRINTER_SETTINGS:
			builder.setTitle(getTitle());
			builder.setMessage(R.string.firmware_downloading_at_printer_settings_dialog_message);
			// The information dialogs only have a negative OK button, which just closes them.
			builder.setNegativeButton(R.string.ok, null);
			dialog = builder.create();
			break;
		case DIALOG_ID_SPOOLER_RUNNING_AT_PRINTER_SETTINGS:
			builder.setTitle(getTitle());
			builder.setMessage(R.string.spooler_running_at_printer_settings_dialog_message);
			builder.setNegativeButton(R.string.ok, null);
			dialog = builder.create();
			break;
		case DIALOG_ID_PRINTER_DISCONNECT_AT_BLUETOOTH_DEVICE_CHANGING:
			builder.setTitle(getTitle());
			builder.setMessage(R.string.printer_disconnect_at_printer_settings_dialog_message);
			builder.setPositiveButton(R.string.ok, dialogDisconnectAtBluetoothDeviceChanging_PositiveButton_Click);
			builder.setNegativeButton(R.string.cancel, null);
			dialog = builder.create();
			break;
		case DIALOG_ID_RESTRICTION_PASSWORD_ENTER:
    		builder.setTitle(R.string.restriction_password_enter_title);
    		builder.setMessage(R.string.restriction_password_enter_message);
    		LayoutInflater inflater = getLayoutInflater();
    		// The inflated password_input view holds editTextPassword, which the OK listener later
    		// finds through the dialog.
    		View view = inflater.inflate(R.layout.password_input, null);
    		builder.setView(view);
    		builder.setPositiveButton(R.string.ok, dialogRestrictionPasswordEnter_PositiveButton_Click);
    		builder.setNegativeButton(R.string.cancel, null);
    		dialog = builder.create();
			break;
		}
		
		// IDs with no fixed case are looked up as error messages; an ID outside the list's range
		// returns null.
		if (dialog == null && mErrorDialogMessages != null) {
			final int errorMessageIndex = id - DIALOG_ID_ERROR_START;
			if (errorMessageIndex >= 0 && errorMessageIndex < mErrorDialogMessages.size()) {
				final String format = getString(R.string.error_title);
				// The title is the error_title format filled in with the activity title.
				final String title = String.format(format, getTitle());
				builder.setTitle(title);
				final String message = mErrorDialogMessages.get(errorMessageIndex);
				builder.setMessage(message);
				builder.setPositiveButton(R.string.ok, null);
				dialog = builder.create();
			}
		}
		
		return dialog;
	}
	
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		
		switch (id) {
		// Runs on each showing of the cached password dialog: it clears earlier input and asks for
		// the soft keyboard to be shown.
		case DIALOG_ID_RESTRICTION_PASSWORD_ENTER:
    		EditText editText = (EditText) dialog.findViewById(R.id.editTextPassword);
    		if (editText != null) {
    			editText.setText("");
    		}
    		Window window = dialog.getWindow();
    		if (window != null) {
    			window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
    		}
			break;
		}
	}

	/**
	 * Saves the chosen Bluetooth address and pushes the current settings to a connection. Without
	 * a service connection, a local PrinterConnection built from the defaults receives them
	 * instead and is not kept.
	 */
	private void setBluetoothDeviceAddress(String address) {

		final UserDefaults defaults = UserDefaults.getStandardUserDefaults(this);

		PrinterConnection connection = (mPrintService == null) ? null : mPrintService.getPrinterConnection();
    	if (connection == null) {
    		
    		PrinterFactory factory = new PrinterFactory(this);
    		Printer printer = factory.create();
            boolean automaticEnableDevice = defaults.isAutomaticEnableDevice();
            boolean wifiAutomaticEnabling = defaults.isWifiAutomaticEnabling();
            int automaticDisableDeviceWaitTime = defaults.getAutomaticDisableDeviceWaitTime();
            int connectionTimeout = defaults.getConnectionTimeout();
            boolean multiItemSending = defaults.isMultiItemSending();
            boolean bluetoothAutoBonding = defaults.isBluetoothAutoBondingEnabled();
            // A PIN is passed only when auto bonding is enabled; otherwise it is null.
            String bluetoothPinCode = (bluetoothAutoBonding) ? defaults.getBluetoothAutoBondingPinCode() : null;
            
            connection = new PrinterConnection(this, printer,
            		automaticEnableDevice,
            		wifiAutomaticEnabling,
            		automaticDisableDeviceWaitTime,
            		connectionTimeout,
            		multiItemSending,
            		bluetoothPinCode,
            		null);
    	}
		
        final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
        final String key = getString(R.string.preference_bluetooth_device_address);
        // A null stored address counts as "", and the value is written and committed only when it
        // differs from the new address.
        final String currentAddress = sp.getString(key, null);
        if ((currentAddress == null ? "" : currentAddress).equals(address) == false) {
            final SharedPreferences.Editor editor = sp.edit();
            editor.putString(key, address);
            editor.commit();
        }
		
		// Runs after the address is written, with logging turned on.
		reflectPrinterConnectionParameters(connection, true);
	}
	
	/**
	 * Re-reads the printer and every connection option from the defaults and passes them to
	 * changeParameters; a null connection is a no-op. onServiceConnected calls it without logging,
	 * setBluetoothDeviceAddress with logging.
	 */
	private void reflectPrinterConnectionParameters(PrinterConnection connection, boolean outputLog) {
		
		if (connection != null) {
			final UserDefaults defaults = UserDefaults.getStandardUserDefaults(this);
			PrinterFactory factory = new PrinterFactory(this);
			Printer printer = factory.create();
			boolean automaticEnableDevice = defaults.isAutomaticEnableDevice();
			boolean wifiAutomaticEnabling = defaults.isWifiAutomaticEnabling();
			int automaticDisableDeviceWaitTime = defaults.getAutomaticDisableDeviceWaitTime();
			int connectionTimeout = defaults.getConnectionTimeout();
			boolean multiItemSending = defaults.isMultiItemSending();
			boolean bluetoothAutoBonding = defaults.isBluetoothAutoBondingEnabled();
			String bluetoothPinCode = (bluetoothAutoBonding) ? defaults.getBluetoothAutoBondingPinCode() : null;
            connection.changeParameters(printer,
            		automaticEnableDevice,
            		wifiAutomaticEnabling,
            		automaticDisableDeviceWaitTime,
            		connectionTimeout,
            		multiItemSending,
            		bluetoothPinCode,
            		outputLog);
		}
	}
	
	/**
	 * Derives all control states from the service. With no service, only the server toggle is
	 * usable, and it shows stopped.
	 */
	private void updateServiceStatus() {
		
		if (mPrintService == null) {
			mToggleButtonServerStatus.setEnabled(true);
			mToggleButtonServerStatus.setChecked(false);
    		mToggleButtonPrinterConnectionStatus.setEnabled(false);
        	mToggleButtonPrinterConnectionStatus.setChecked(false);
			mButtonTestPrint.setEnabled(false);
		} else {
			final UserDefaults defaults = UserDefaults.getStandardUserDefaults(this);
			final boolean isReady = mPrintService.isReady();
			final boolean serverStopCheck = defaults.isRestrictionEnabled() && defaults.isRestrictionServerStopEnabled();

			// The server toggle is disabled only when the service is ready and stopping it is
			// restricted, so a stopped service can still be started.
			mToggleButtonServerStatus.setEnabled(isReady && serverStopCheck ? false : true);
			mToggleButtonServerStatus.setChecked(isReady);
			
			Thread thread = PrinterDownloadFirmwareHandler.getDownloadingThread();
			final boolean isDownloading = (thread == null) ? false : thread.isAlive();
			
			PrinterFactory factory = new PrinterFactory(this);
			Printer printer = factory.create();
			final boolean isPrinterSet = (printer != null);
			final boolean isPrinterConnected = mPrintService.isPrinterConnected();
    		// Connecting and test printing need a ready service, a configured printer and no
    		// firmware download in progress.
    		mToggleButtonPrinterConnectionStatus.setEnabled(isReady && isPrinterSet && ! isDownloading);
    		mToggleButtonPrinterConnectionStatus.setChecked(isPrinterConnected);
			mButtonTestPrint.setEnabled(isReady && isPrinterSet && ! isDownloading);
			
			// The printer area is refreshed only when the service reports ready.
			if (isReady) {
				updatePrinterSettings();
			}
		}

		updateServerPort();
	}
	
	/**
	 * Shows the server URL, using live values when the service is ready and the saved defaults
	 * otherwise.
	 */
	private void updateServerPort() {
		
		String protocol = null;
		int port = 0;
		if (mPrintService != null && mPrintService.isReady()) {
			boolean tlsEnabled = mPrintService.isTlsEnabled();
			protocol = (tlsEnabled) ? "https" : "http";
			port = mPrintService.getListeningPort();
		}
		
		if (protocol == null && port == 0) {
			UserDefaults defaults = UserDefaults.getStandardUserDefaults(this);
			protocol = defaults.getServerProtocol();
			port = defaults.getServerPort();
		}
		
		// Locale.US keeps the lowercasing and the digits independent of the device locale. The
		// protocol must be non-null at this point.
		String portString = String.format(Locale.US, "%1$s://localhost:%2$d/", protocol.toLowerCase(Locale.US), port); 
		mTextViewServerPort.setText(portString);
	}
	
	/**
	 * Builds the printer area in one of two modes: a read-only label, or a button backed by a list
	 * of bonded devices. It also sets whether printer settings may be opened.
	 */
	private void updatePrinterSettings() {
		
        UserDefaults defaults = UserDefaults.getStandardUserDefaults(this);
		final boolean restrictionEnabled = defaults.isRestrictionEnabled();
		final boolean restrictionBluetoothPrinterSwitching = defaults.isRestrictionBluetoothPrinterSwitchingEnabled();
		
        boolean bluetoothPrinterEnabled = defaults.isBluetoothPrinterEnabled();
        // The read-only label is used when Bluetooth printing is off, or when restrictions are on
        // and printer switching is restricted.
        if (bluetoothPrinterEnabled == false || (restrictionEnabled == true && restrictionBluetoothPrinterSwitching == true)) {

			mButtonSelectedPrinter.setVisibility(View.GONE);
        
			PrinterFactory factory = new PrinterFactory(this);
			String name = factory.getDeviceName();
			String displayAddress = factory.getDisplayAddress();
			
			String text = "";
			// Joins name and display address with a newline; if both are empty, the label shows
			// the not-selected text.
			if (name.length() > 0) {
				text += name;
			}
			if (displayAddress.length() > 0) {
				if (text.length() > 0) {
					text += "\n";
				}
				text += displayAddress;
			}
			if (text.length() <= 0) {
				text = getString(R.string.printer_not_selected);
			}
			
			mTextViewSelectedPrinter.setText(text);
	    	mTextViewSelectedPrinter.setVisibility(View.VISIBLE);
        } else {
			mTextViewSelectedPrinter.setVisibility(View.GONE);
			
			ArrayList<String> items = new ArrayList<String>();
			String selectedValue = null;
			
			String address = defaults.getBluetoothDeviceAddress();
	    	address = (address == null) ? "" : address;
			String currentName = null;
			// With no Bluetooth adapter the device set is null, so no bonded entries are added.
			BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
			Set<BluetoothDevice> devices = (adapter == null) ? null : adapter.getBondedDevices();
			
			BluetoothDeviceFilter filter = new BluetoothDeviceFilter(this);
	    	if (devices != null) {
	    		for (BluetoothDevice device : devices) {
	    			String deviceAddress = device.getAddress();
	        		String deviceName = device.getName();
	        		deviceName = (deviceName == null) ? "" : deviceName;
	        		// The saved device's name is taken from the first bonded match, even if the
	        		// filter hides that device from the list.
	        		if (currentName == null && deviceAddress.equals(address)) {
	        			currentName = deviceName;
	        		}
	        		
	        		// Only devices the filter accepts become "name\naddress" entries, and the
	        		// first one matching the saved address becomes the selection.
	        		if (filter.isDisplayedDevice(device)) {
		    			String value = deviceName + "\n" + deviceAddress;
	    				items.add(value);
	        			if (selectedValue == null && deviceAddress.equals(address)) {
	        				selectedValue = value;
	        			}
	        		}
	    		}
	    	}
	    	
	    	// If the saved address has no listed entry, one is added using the bonded name or the
	    	// unbonded label. With no saved address, the button shows the not-selected text and no
	    	// entry is added.
	    	if (selectedValue == null) {
	    		String addressString = address;
	    		if (addressString.length() > 0) {
	    			String value = "\n" + addressString;
	    			if (currentName == null) {
	    				String name = getString(R.string.unbonded_device_name);
	    				value = name + value;
	    			} else {
	    				value = currentName + value;
	    			}
		    		items.add(value);
	    			selectedValue = value;
	    		} else {
	    			selectedValue = getString(R.string.printer_not_selected);
	    		}
	    	}
	    	
	    	// The scan entry always goes last; bluetoothDevice_Click treats any entry without an
	    	// address line as a request to scan.
	    	items.add(getString(R.string.bluetooth_device_name_for_scan));
	    	
	    	ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(this, android.R.layout.select_dialog_singlechoice, items);
			// The adapter in the tag is read by the selection dialog and its click listener, and
			// the button text must equal an entry for that entry to be preselected.
			mButtonSelectedPrinter.setTag(arrayAdapter);
			mButtonSelectedPrinter.setText(selectedValue);
			mButtonSelectedPrinter.setVisibility(View.VISIBLE);
        }
    
		final boolean printerSettingsEnabled = defaults.isRestrictionPrinterSettingsEnabled();
		// Printer settings are disabled only when restrictions are on and printer settings are
		// restricted.
		mButtonPrinterSettings.setEnabled(restrictionEnabled == false || printerSettingsEnabled == false);
	}
	
	/**
	 * PrintService からの状態遷移通知ブロードキャストを受け取った際に実行されるBroadcastReceiverを生成する．
	 */
	private synchronized void setHttpPrintServiceReceiver() {

		if (mReceiver != null) {
			return;
		}
		
		mReceiver = new BroadcastReceiver() {
	        @Override
	        public void onReceive(Context context, Intent intent) {
	        	
	        	final String action = intent.getAction();
	        	// A missing state extra gives -1, which matches no case and is ignored.
	        	final int state = intent.getIntExtra("jp.co.telrinia.android.smapri.driver.action.EXTRA_STATE", -1);
	        	final String cause = intent.getStringExtra("jp.co.telrinia.android.smapri.driver.action.EXTRA_CAUSE");
	    		// The printer check runs on every broadcast, although only state 11 uses it.
	    		PrinterFactory factory = new PrinterFactory(ControlPanelActivity.this);
	    		Printer printer = factory.create();
	    		final boolean isPrinterSet = (printer != null);
	        	if ("jp.co.telrinia.android.smapri.driver.action.STATE_CHANGED_SERVICE".equals(action) == true) {
	        		// state はサービスから通知される状態番号
        			switch (state) {
        			// State 11 shows the server toggle checked and enables the printer controls
        			// only if a printer is configured.
        			case 11:
		        		mToggleButtonServerStatus.setChecked(true);
		        		mToggleButtonServerStatus.setEnabled(true);
		        		mToggleButtonPrinterConnectionStatus.setEnabled(isPrinterSet);
		        		mButtonTestPrint.setEnabled(isPrinterSet);
        				Toast.makeText(getApplicationContext(), R.string.message_service_started, Toast.LENGTH_SHORT).show();
        				break;
        			// States 14 and 13 show the server as off and disable the printer controls. 14
        			// shows the cause text in a long toast, 13 the stopped message.
        			case 14:
		        		mToggleButtonServerStatus.setChecked(false);
		        		mToggleButtonServerStatus.setEnabled(true);
		        		mToggleButtonPrinterConnectionStatus.setEnabled(false);
		        		mButtonTestPrint.setEnabled(false);
        				Toast.makeText(getApplicationContext(), cause, Toast.LENGTH_LONG).show();
        				break;
        			case 13:
		        		mToggleButtonServerStatus.setChecked(false);
		        		mToggleButtonServerStatus.setEnabled(true);
		        		mToggleButtonPrinterConnectionStatus.setEnabled(false);
		        		mButtonTestPrint.setEnabled(false);
        				Toast.makeText(getApplicationContext(), R.string.message_service_stopped, Toast.LENGTH_SHORT).show();
        				break;
        			// States 15 and 16 fully recompute the UI through updateServiceStatus.
        			case 15:
		        		updateServiceStatus();
        				break;
        			case 16:
		        		updateServiceStatus();
        				break;
        			// State 30, like 20 and 21 below, locks the connection toggle in the checked
        			// state while the operation is pending.
        			case 30:
		        		mToggleButtonPrinterConnectionStatus.setEnabled(false);
		        		mToggleButtonPrinterConnectionStatus.setChecked(true);
        				Toast.makeText(getApplicationContext(), R.string.message_connecting, Toast.LENGTH_SHORT).show();
        				break;
        			case 31:
		        		updateServiceStatus();
        				Toast.makeText(getApplicationContext(), R.string.message_connected, Toast.LENGTH_SHORT).show();
        				break;
        			// State 34 recomputes the UI and shows the cause, or the disconnected text
        			// when the cause is null or empty.
        			case 34:
        				{
			        		updateServiceStatus();
			        		String message = cause;
			        		message = (message == null) ? "" : message;
			        		if (message.length() <= 0) {
			        			message = getString(R.string.message_disconnected);
			        		}
	        				Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();
        				}
        				break;
        			case 20:
		        		mToggleButtonPrinterConnectionStatus.setEnabled(false);
		        		mToggleButtonPrinterConnectionStatus.setChecked(true);
        				Toast.makeText(getApplicationContext(), R.string.message_enabling_bluetooth, Toast.LENGTH_SHORT).show();
        				break;
        			case 21:
		        		mToggleButtonPrinterConnectionStatus.setEnabled(false);
		        		mToggleButtonPrinterConnectionStatus.setChecked(true);
        				Toast.makeText(getApplicationContext(), R.string.message_enabling_wifi, Toast.LENGTH_SHORT).show();
        				break;
        			// States 22 to 27 only show a toast, and leave the controls unchanged.
        			case 22:
        				Toast.makeText(getApplicationContext(), R.string.message_enabled_bluetooth, Toast.LENGTH_SHORT).show();
        				break;
        			case 23:
        				Toast.makeText(getApplicationContext(), R.string.message_enabled_wifi, Toast.LENGTH_SHORT).show();
        				break;
        			case 24:
        				Toast.makeText(getApplicationContext(), R.string.message_disabling_bluetooth, Toast.LENGTH_SHORT).show();
        				break;
        			case 25:
        				Toast.makeText(getApplicationContext(), R.string.message_disabling_wifi, Toast.LENGTH_SHORT).show();
        				break;
        			case 26:
        				Toast.makeText(getApplicationContext(), R.string.message_disabled_bluetooth, Toast.LENGTH_SHORT).show();
        				break;
        			case 27:
        				Toast.makeText(getApplicationContext(), R.string.message_disabled_wifi, Toast.LENGTH_SHORT).show();
        				break;
        			}
	        	}
	        }
		};

		// The receiver listens for this one action only.
		IntentFilter intent = new IntentFilter();
		intent.addAction("jp.co.telrinia.android.smapri.driver.action.STATE_CHANGED_SERVICE");
		registerReceiver(mReceiver, intent);
	}
	
	/**
	 * Opens the device list with the entry matching the button text preselected, or none (-1).
	 * Nothing is shown when the tag holds no adapter, as in read-only mode.
	 */
	private void showBluetoothDeviceSelectionDialog() {
		
		final Object tag = mButtonSelectedPrinter.getTag();
		final ListAdapter adapter = (tag instanceof ListAdapter) ? (ListAdapter) tag : null;
		if (adapter != null) {
			int selectedItem = -1;
			final CharSequence selectedItemText = mButtonSelectedPrinter.getText();
			if (selectedItemText != null) {
				final int cnt = adapter.getCount();
				for (int i = 0; i < cnt; ++i) {
					Object obj = adapter.getItem(i);
					final CharSequence objText = (obj instanceof CharSequence) ? (CharSequence) obj : null;
					if (selectedItemText.equals(objText)) {
						selectedItem = i;
						break;
					}
				}
			}
			AlertDialog.Builder builder = new AlertDialog.Builder(ControlPanelActivity.this);
		    builder.setTitle(getString(R.string.bluetooth_device_address_title));
		    builder.setSingleChoiceItems(adapter, selectedItem, bluetoothDevice_Click);
		    builder.setNegativeButton(R.string.cancel, null);
		    builder.show();
		}
	}
	
	private void showPrinterSettings() {
		
    	final Intent intent = new Intent(this, PrinterSettingsActivity.class);
    	startActivity(intent);
	}
	
	private void showBluetoothDeviceDiscovery() {
		
        // The chosen address comes back through onActivityResult.
        final Intent intent = new Intent(this, BluetoothDeviceDiscoveryActivity.class);
        startActivityForResult(intent, REQUEST_CODE_BLUETOOTH_DEVICE_DISCOVERY);
	}
	
	private void showServerSettings() {
		
    	final Intent intent = new Intent(this, ServerSettingsActivity.class);
    	// Started for a result, but onActivityResult ignores this request code.
    	startActivityForResult(intent, REQUEST_CODE_SERVER_SETTINGS);
	}
	
	private void showSpooler() {
		
        final Intent intent = new Intent(this, SpoolerActivity.class);
        startActivity(intent);
	}

    private void showLog() {
    	
    	final Intent intent = new Intent(this, LogListActivity.class);
    	// The log file path is passed to the log screen only when it is non-empty.
    	File logFile = PrintService.getLogFile(this);
    	String logFileName = logFile.getPath();
    	logFileName = (logFileName == null) ? "" : logFileName;
    	if (logFileName.length() > 0) {
        	String key = getString(R.string.intent_data_name_log_file_name);
	        intent.putExtra(key, logFileName);
    	}
		startActivity(intent);
    }
    
	private void showVersionInformation() {
		
    	final Intent intent = new Intent(this, VersionInformationActivity.class);
		startActivity(intent);
	}
	
	/**
	 * Shows one message per error dialog ID. A null message becomes "", a new message is appended,
	 * and a repeated one reuses its ID; for example, the first message gets ID 5, a different one
	 * ID 6, and the first again ID 5.
	 */
	private void showErrorDialog(String message) {

		if (mErrorDialogMessages == null) {
			mErrorDialogMessages = new ArrayList<String>();
		}
		
		message = (message == null) ? "" : message;
		int dupIndex = -1;
		int cnt = mErrorDialogMessages.size();
		for (int i = 0; i < cnt; ++i) {
			final String current = mErrorDialogMessages.get(i);
			if (message.equals(current)) {
				dupIndex = i;
				break;
			}
		}

		if (dupIndex >= 0) {
			showDialog(DIALOG_ID_ERROR_START + dupIndex);
		} else {
			mErrorDialogMessages.add(message);
			showDialog(DIALOG_ID_ERROR_START + mErrorDialogMessages.size() - 1);
		}
	}
}
