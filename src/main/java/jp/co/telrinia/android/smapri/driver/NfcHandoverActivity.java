/*
 * Connects the app's print service to a Bluetooth printer whose address is read from an NFC tag,
 * then finishes with RESULT_OK once the printer is connected. When the NFC handover setting is on
 * and the adapter is enabled, onResume turns on foreground dispatch, so tags reach onNewIntent.
 * That method parses the tag's NDEF records into mBtAddr and mPrinterPowerOff, and NfcPairing
 * checks the service state. A worker thread then bonds, saves the address, connects and polls, and
 * it posts UI changes back through a Handler. Errors become dialogs whose IDs are derived from an
 * index into mErrorDialogMessages.
 */
package jp.co.telrinia.android.smapri.driver;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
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
import android.nfc.FormatException;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.Ndef;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;

import jp.co.telrinia.android.printer.Printer;
import jp.co.telrinia.android.printer.PrinterInterfaceType;
import jp.co.telrinia.android.smapri.driver.printer.PrinterConnection;
import jp.co.telrinia.android.smapri.driver.printer.PrinterConnectionException;

/**
 * プリンタ接続処理をするアクティビティクラスです。<br>
 */
public class NfcHandoverActivity extends Activity {

    /** ドライバーサービスのバインダー */
    private PrintService mPrintService = null;
    /** NFCハンドオーバー設定有無 */
    private boolean mNfcHandoverSetting = false;
    /** NFCアダプタクラス */
    private NfcAdapter mNfcAdapter = null;
    /** NFCアダプタが有効であるか否か */
    private boolean mIsNfcHandover = false;

    /**
     * Bluetooth address taken from the tag as uppercase hex pairs joined by colons. It is reset to
     * empty before each tag is parsed, and empty after parsing means no Bluetooth OOB record was
     * found.
     */
    private String mBtAddr = "";
    /**
     * Set when the tag holds a text record. onNewIntent treats that the same as the printer being
     * powered off.
     */
    private boolean mPrinterPowerOff = false;
    /**
     * Worker thread of the latest pairing attempt. While it is alive, onNewIntent drops new tags,
     * so only one attempt runs at a time.
     */
    private Thread mLastRunningThread = null;

    /**
     * Distinct error texts in first-shown order. The text at position i belongs to dialog ID
     * DIALOG_ID_ERROR_START + i. The list only grows, so an ID keeps its text for the life of the
     * activity.
     */
    private ArrayList<String> mErrorDialogMessages;
    /**
     * Non-null exactly while the receiver is registered. It is registered in onResume and cleared
     * in onPause.
     */
    private HomeButtonReceive mHomeButtonReceiver = null;

    /*
     * ダイアログ「NFC無効ダイアログ」のダイアログID
     */
    private static final int DIALOG_ID_NFC_DISABLE = 1;
    /*
     * ダイアログ「NFC未対応ダイアログ」のダイアログID
     */
    private static final int DIALOG_ID_NFC_NOSUPPORT = 2;
    /*
     * ダイアログ「エラーダイアログ」のダイアログIDの開始値
     */
    private static final int DIALOG_ID_ERROR_START = 3;

    /**
     * アクティビティ作成時の処理です。<br>
     * 
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.nfc_handover);

        // メッセージの表示をOFFに
        ((TextView) findViewById(R.id.textViewMessage)).setVisibility(View.INVISIBLE);

        // プログレスバーの表示をOFFに
        ((ProgressBar) findViewById(R.id.progressBarNfc)).setVisibility(View.INVISIBLE);

        // A null adapter here means the device has no NFC hardware. onCreate then shows the
        // no-support dialog, and the later null checks skip all NFC work.
        mNfcAdapter = NfcAdapter.getDefaultAdapter(this);

        // If the user setting is off, mIsNfcHandover stays false. Foreground dispatch is then
        // never enabled, and onNewIntent ignores every intent.
        mNfcHandoverSetting = UserDefaults.getStandardUserDefaults(this).isNfcHandoverEnabled();
        if (mNfcHandoverSetting) {
            // NFCアダプタ有効チェック
            if (null != mNfcAdapter) {
                // NFCアダプタが無効の場合
                if (!mNfcAdapter.isEnabled()) {
                    // NFC無効ダイアログ表示
                    showDialog(DIALOG_ID_NFC_DISABLE);
                } else {
                    // Only this path, or a later onResume, arms handover. The disabled-NFC path
                    // leaves it false until the user turns NFC on and comes back.
                    mIsNfcHandover = true;
                }
            } else {
                // NFC機能未対応ダイアログ表示
                mIsNfcHandover = false;
                // The OK button of this dialog finishes the activity, because nothing here can
                // work without NFC.
                showDialog(DIALOG_ID_NFC_NOSUPPORT);
            }
        }
    }

    /**
     * アクティビティ開始時処理です。<br>
     * 
     */
    @Override
    protected void onStart() {
        super.onStart();
        // Flag 0 means the bind does not start the service. mPrintService stays null until a
        // running service connects, and NfcPairing reports "server not started" in that case.
        bindService(new Intent(this, PrintService.class), printService_ServiceConnection, 0);
    }

    /**
     * アクティビティ停止時処理です。<br>
     * 
     */
    @Override
    protected void onStop() {
        // mPrintService is cleared after unbinding so later code sees the service as absent. A
        // pairing thread that is still running keeps its own reference to the service.
        unbindService(printService_ServiceConnection);
        mPrintService = null;
        super.onStop();
    }

    /**
     * アクティビティ再開時の処理です。<br>
     * 
     */
    @Override
    protected void onResume() {
        super.onResume();
        // home-button receiver setting
        if (null == mHomeButtonReceiver) {
            // Finishes the activity when ACTION_CLOSE_SYSTEM_DIALOGS arrives, which the system
            // sends when the Home button is pressed.
            mHomeButtonReceiver = new HomeButtonReceive();
            IntentFilter filter = new IntentFilter();
            filter.addAction(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
            registerReceiver(mHomeButtonReceiver, filter);
        }

        // The adapter state is checked again on every resume. Returning from the NFC settings
        // screen opened by the disabled-NFC dialog is how the flag becomes true after onCreate
        // left it false.
        if (null != mNfcAdapter && mNfcHandoverSetting) {
            // NFCアダプタ有効チェック
            if (mNfcAdapter.isEnabled()) {
                mIsNfcHandover = true;
            } else {
                mIsNfcHandover = false;
            }
        }

        if (mIsNfcHandover) {
            // アクティビティの生成、またはNFCで新たにベアリングされたNFCイベントを受け取るためのIntentを設定
            Intent intent = new Intent(this, this.getClass());
            // SINGLE_TOP sends the tag intent to this running instance through onNewIntent,
            // instead of creating a new activity.
            intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            // The PendingIntent must be mutable so the system can add the tag extras. With null
            // filters and tech lists, every tag is dispatched here while the activity is in the
            // foreground.
            PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent,
                    PendingIntent.FLAG_MUTABLE);

            // Foreground Dispatch有効化
            mNfcAdapter.enableForegroundDispatch(this, pendingIntent, null, null);
        }
    }

    /**
     * アクティビティ停止時の処理です。<br>
     * 
     */
    @Override
    protected void onPause() {
        super.onPause();
        if (null != mHomeButtonReceiver) {
            unregisterReceiver(mHomeButtonReceiver);
            mHomeButtonReceiver = null;
        }
        // Dispatch is disabled under the same flag that enabled it in onResume, so enable and
        // disable calls stay paired.
        if (mIsNfcHandover) {
            // Foreground Dispatch無効化
            mNfcAdapter.disableForegroundDispatch(this);
        }
    }

    /**
     * ダイアログ作成処理です。<br>
     * 
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        // Only fixed IDs 1 and 2 are built by the switch. Any other ID falls through to the
        // error-message lookup below.
        Dialog dialog = null;
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        switch (id) {
        case DIALOG_ID_NFC_DISABLE:
            // NFC無効ダイアログ表示
            builder.setTitle(getTitle());
            builder.setMessage(R.string.message_nfc_disable);
            builder.setPositiveButton(R.string.ok, dialogNfc_Disable_PositiveButton_Click);
            dialog = builder.create();
            break;
        case DIALOG_ID_NFC_NOSUPPORT:
            // NFC未対応ダイアログ表示
            builder.setTitle(getTitle());
            builder.setMessage(R.string.message_nfc_nosupport);
            builder.setPositiveButton(R.string.ok, dialogNfc_Nosupport_PositiveButton_Click);
            dialog = builder.create();
            break;
        }

        // Example: ID 4 gives index 1 and uses the second stored message. An ID outside the list
        // returns null.
        if (dialog == null && mErrorDialogMessages != null) {
            int index = id - DIALOG_ID_ERROR_START;
            if (index >= 0 && index < mErrorDialogMessages.size()) {
                // The error title is the error_title format string filled in with the activity
                // title.
                builder.setTitle(String.format(getString(R.string.error_title), getTitle()));
                builder.setMessage(mErrorDialogMessages.get(index));
                builder.setPositiveButton(R.string.ok, null);
                dialog = builder.create();
            }
        }

        return dialog;
    }

    /**
     * 新規のIntentを取得します。<br>
     * 
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        // A tag read while a pairing thread is still alive is ignored without any message.
        if (null != mLastRunningThread && mLastRunningThread.isAlive()) {
            return;
        }

        if (!mIsNfcHandover) {
            return;
        }

        // プリンタ電源ONか否かのチェック
        String action = intent.getAction();
        // Any action other than NDEF_DISCOVERED, including a null action, is reported with the
        // printer-power-off message.
        if (action == null || !action.equals(NfcAdapter.ACTION_NDEF_DISCOVERED)) {
            // プリンタ電源がOFFのケースとして扱う
            String msg = getString(R.string.nfc_error_because_printer_power_off);
            showErrorDialog(msg);
            return;
        }

        // Both results are reset first so values from an earlier tag cannot leak into this one.
        // Parsing errors leave them in this reset state.
        mBtAddr = "";
        mPrinterPowerOff = false;
        // NdefMessageの取得
        getNDEFInfo(intent);
        // プリンタ電源ONか否かのチェック
        if (mPrinterPowerOff || mBtAddr.equals("")) {
            // The error is shown if the tag had a text record, or if no Bluetooth address could be
            // read from it.
            String msg = getString(R.string.nfc_error_because_printer_power_off);
            showErrorDialog(msg);
            return;
        }
        // Parsing succeeded and there is a non-empty address, so the pairing checks and the worker
        // thread take over.
        NfcPairing();
    }

    /**
     * Runs on the UI thread from onNewIntent. It refuses to continue if the service is not bound,
     * if the printer is connected over TCP/IP, or if the printer is connected to a Bluetooth
     * address other than the saved one. It then forces the Bluetooth printer preference on and
     * starts the worker thread.
     */
    private void NfcPairing() {
        if (null != mPrintService) {
            // すでにプリンタ接続されている場合のチェック
            if (mPrintService.isPrinterConnected()) {
                Printer printer = mPrintService.getConnectedPrinter();
                // A LAN connection blocks handover completely. The user gets the already-connected
                // error.
                if (null != printer && printer.getPrinterInterface() == PrinterInterfaceType.TCP_IP) {
                    // LANでプリンタと接続されている
                    String msg = getString(R.string.nfc_error_because_of_printer_connected);
                    showErrorDialog(msg);
                    return;
                }
                String devAddress = UserDefaults.getStandardUserDefaults(this)
                        .getBluetoothDeviceAddress();
                if (null == devAddress) {
                    devAddress = "";
                }
                // If the printer is already connected to this same address, control continues, and
                // the worker thread finds it connected and finishes with RESULT_OK.
                if (!devAddress.equals(mBtAddr)) {
                    String msg = getString(R.string.nfc_error_because_of_printer_connected);
                    showErrorDialog(msg);
                    return;
                }
            }
        } else {
            // No bound service means nothing can connect, so the method stops before any
            // preference change.
            String msg = getString(R.string.nfc_error_because_of_server_not_started);
            showErrorDialog(msg);
            return;
        }

        // Check Bluetooth setting
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
        {
            String key = getString(R.string.preference_bluetooth_printer_enabled);
            // The preferences change only when Bluetooth printing was off. In that case Bluetooth
            // is turned on and the LAN preference is turned off. A missing LAN key counts as true,
            // so it is also written as false.
            boolean bluetoothEnabled = pref.getBoolean(key, false);
            if (!bluetoothEnabled) {
                SharedPreferences.Editor editor = pref.edit();
                editor.putBoolean(key, true);
                editor.commit();
                key = getString(R.string.preference_lan_printer_enabled);
                boolean lanEnabled = pref.getBoolean(key, true);
                if (lanEnabled) {
                    editor = pref.edit();
                    editor.putBoolean(key, false);
                    editor.commit();
                }
            }
        }

        Runnable thread_runnable = new Runnable() {
            // The Handler is created while the Runnable is built on the UI thread, so everything
            // the worker posts through it runs on the UI thread.
            private Handler handler = new Handler();
            // Kept here so the worker still reaches the service after onStop clears the field.
            private PrintService printService = mPrintService;

            public void run() {

                // 接続が確立していないか確認
                boolean isConnected = printService.isPrinterConnected();
                // If a connection already exists, the activity finishes with RESULT_OK at once and
                // skips bonding and connecting.
                if (!isConnected) {

                    String str = "NFC Connection Handover (Address: " + mBtAddr + ")";
                    AppLog.i(str);

                    BluetoothDevice device;
                    // getRemoteDevice takes the colon-separated uppercase form produced by
                    // byte2hex.
                    device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mBtAddr);

                    int bondState = device.getBondState();
                    UserDefaults userDefaults = UserDefaults
                            .getStandardUserDefaults(NfcHandoverActivity.this);
                    boolean bluetoothAutoBondingEnabled = userDefaults
                            .isBluetoothAutoBondingEnabled();
                    boolean bluetoothInsecureConnection = userDefaults
                            .isBluetoothInsecureConnection();
                    // Bonding is done here only if the device is unbonded and neither auto bonding
                    // nor an insecure connection is configured. Otherwise the connection step
                    // below deals with it.
                    if (bondState == BluetoothDevice.BOND_NONE && !bluetoothAutoBondingEnabled
                            && !bluetoothInsecureConnection) {
                        Runnable r = new Runnable() {
                            public void run() {
                                String message = getString(R.string.nfc_handover_pairing);
                                TextView tv = (TextView) findViewById(R.id.textViewMessage);
                                tv.setText(message);
                                tv.setVisibility(View.VISIBLE);

                                ProgressBar progress = (ProgressBar) findViewById(R.id.progressBarNfc);
                                progress.setVisibility(View.VISIBLE);
                            }
                        };
                        // The pairing message and progress bar are posted to the UI thread,
                        // because views cannot be touched from this worker.
                        this.handler.post(r);
                        try {
                            str = "Bonding to the Bluetooth device. (Address: " + mBtAddr + ")";
                            AppLog.i(str);

                            // createBond is public from KitKat on. Earlier versions reach the same
                            // method through reflection, and its failures are only logged here.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                                device.createBond();
                            } else {
                                // KitKat未満ではリフレクションで呼び出す
                                Method method = BluetoothDevice.class.getMethod("createBond");
                                method.invoke(device);
                            }
                        } catch (NoSuchMethodException e) {
                            // A failed createBond call is only logged. The polling loop below
                            // still runs and will end in the bond-failure path.
                            str = "The device could not be bonded.";
                            AppLog.e(str, e);
                        } catch (java.lang.reflect.InvocationTargetException e) {
                            str = "The device could not be bonded.";
                            AppLog.e(str, e);
                        } catch (IllegalAccessException e) {
                            str = "The device could not be bonded.";
                            AppLog.e(str, e);
                        }
                        // The loop polls every 100 ms until the device is bonded or 10 s have
                        // passed. While the state is BONDING it keeps waiting even after the
                        // timeout, so a slow pairing dialog is not cut off.
                        bondState = device.getBondState();
                        long startTime = System.nanoTime();
                        boolean isTimeout = false;
                        // ボンディング完了またはタイムアウトまで待つ(ボンディング中は待ち続ける)
                        while ((bondState != BluetoothDevice.BOND_BONDED && !isTimeout)
                                || bondState == BluetoothDevice.BOND_BONDING) {
                            try {
                                Thread.sleep(100);
                            } catch (InterruptedException e) {
                                // Ignore
                            }
                            bondState = device.getBondState();
                            // タイムアウト判定
                            long elapsedTime = (System.nanoTime() - startTime) / 1000000;
                            // The elapsed time is in milliseconds from nanoTime. Example: at
                            // 10,100 ms isTimeout becomes true and the loop exits unless the state
                            // is still BONDING. A negative value also counts as a timeout.
                            if (0 <= elapsedTime && elapsedTime <= 10000) {
                                isTimeout = false;
                            } else {
                                isTimeout = true;
                            }
                        }
                        r = new Runnable() {
                            public void run() {
                                TextView tv = (TextView) findViewById(R.id.textViewMessage);
                                tv.setVisibility(View.INVISIBLE);

                                ProgressBar progress = (ProgressBar) findViewById(R.id.progressBarNfc);
                                progress.setVisibility(View.INVISIBLE);
                            }
                        };
                        this.handler.post(r);
                        // Only BOND_BONDED counts as success. The other states are logged by name,
                        // and a bond error dialog is posted.
                        if (bondState == BluetoothDevice.BOND_BONDED) {
                            str = "Bonded to the Bluetooth device. (Address: " + mBtAddr + ")";
                            AppLog.i(str);
                        } else {
                            if (bondState == BluetoothDevice.BOND_NONE) {
                                str = "Failed to bond to the Bluetooth device. (Address: "
                                        + mBtAddr + " BondState: BOND_NONE)";
                            } else if (bondState == BluetoothDevice.BOND_BONDING) {
                                str = "Failed to bond to the Bluetooth device. (Address: "
                                        + mBtAddr + " BondState: BOND_BONDING)";
                            } else {
                                str = "Failed to bond to the Bluetooth device. (Address: "
                                        + mBtAddr + " BondState: Error)";
                            }
                            AppLog.e(str);
                            r = new Runnable() {
                                public void run() {
                                    String msg = getString(R.string.bluetooth_device_bond_error);
                                    showErrorDialog(msg);
                                }
                            };
                            this.handler.post(r);
                        }
                    }
                    // The state is read again. If bonding failed and neither auto bonding nor
                    // insecure connection is on, nothing more happens, and the activity stays open
                    // showing the error dialog.
                    bondState = device.getBondState();
                    if (bondState == BluetoothDevice.BOND_BONDED || bluetoothAutoBondingEnabled
                            || bluetoothInsecureConnection) {
                        // On connecting
                        Runnable r = new Runnable() {
                            public void run() {
                                String message = getString(R.string.nfc_handover_connecting);
                                TextView tv = (TextView) findViewById(R.id.textViewMessage);
                                tv.setText(message);
                                tv.setVisibility(View.VISIBLE);

                                ProgressBar progress = (ProgressBar) findViewById(R.id.progressBarNfc);
                                progress.setVisibility(View.VISIBLE);
                            }
                        };
                        this.handler.post(r);

                        // 保存済みのアドレスと異なる場合は更新する
                        String deviceAddress = userDefaults.getBluetoothDeviceAddress();
                        if (null == deviceAddress) {
                            deviceAddress = "";
                        }
                        if (!deviceAddress.equals(mBtAddr)) {
                            setBluetoothDeviceAddress(mBtAddr);
                        }

                        try {
                            // A connection exception is ignored on purpose. Success or failure is
                            // decided only by the isPrinterConnected polling that follows.
                            printService.connectPrinter();
                        } catch (PrinterConnectionException e) {
                            // EMPTY
                        }

                        // The connection is polled every 100 ms for up to 10 s, with the same
                        // millisecond timeout rule as the bonding loop.
                        long startTime = System.nanoTime();
                        boolean isConnected2 = printService.isPrinterConnected();
                        boolean isTimeout = false;
                        while (!isConnected2 && !isTimeout) {
                            try {
                                Thread.sleep(100);
                            } catch (InterruptedException e) {
                                // Ignore
                            }

                            isConnected2 = printService.isPrinterConnected();
                            long elapsedTime = (System.nanoTime() - startTime) / 1000000;
                            if (0 <= elapsedTime && elapsedTime <= 10000) {
                                isTimeout = false;
                            } else {
                                isTimeout = true;
                            }
                        }
                        r = new Runnable() {
                            public void run() {
                                TextView tv = (TextView) findViewById(R.id.textViewMessage);
                                tv.setVisibility(View.INVISIBLE);

                                ProgressBar progress = (ProgressBar) findViewById(R.id.progressBarNfc);
                                progress.setVisibility(View.INVISIBLE);
                            }
                        };
                        this.handler.post(r);

                        // プリンタと接続できたか
                        if (printService.isPrinterConnected()) {
                            // With an insecure connection, the code waits up to 200 ms for bonding
                            // to finish, or longer while the state is still BONDING, before the
                            // activity returns.
                            if (bluetoothInsecureConnection) {
                                // 安全でない接続の場合、ボンディングの完了を短時間待つ
                                long startTime2 = System.nanoTime();
                                boolean isTimeout2 = false;
                                while ((bondState != BluetoothDevice.BOND_BONDED && !isTimeout2)
                                        || bondState == BluetoothDevice.BOND_BONDING) {
                                    try {
                                        Thread.sleep(100);
                                    } catch (InterruptedException e) {
                                        // Ignore
                                    }
                                    bondState = device.getBondState();
                                    long elapsedTime = (System.nanoTime() - startTime2) / 1000000;
                                    if (0 <= elapsedTime && elapsedTime <= 200) {
                                        isTimeout2 = false;
                                    } else {
                                        isTimeout2 = true;
                                    }
                                }
                            }
                            Intent intent = new Intent();
                            NfcHandoverActivity.this.setResult(Activity.RESULT_OK, intent);
                            // Setting RESULT_OK and then finishing is the success exit of the
                            // whole handover flow.
                            NfcHandoverActivity.this.finish();
                        } else {
                            // On failure the saved address is cleared, so the next attempt does
                            // not reuse the address that failed.
                            setBluetoothDeviceAddress("");

                            Runnable r3 = new Runnable() {
                                public void run() {
                                    String msg = getString(R.string.failed_to_connect_to_discovered_bluetooth_device);

                                    // ダイアログ表示
                                    showErrorDialog(msg);
                                }
                            };
                            this.handler.post(r3);
                        }
                    }
                } else {
                    // The printer was already connected by the time the thread ran, which is
                    // treated as success.
                    Intent intent = new Intent();
                    NfcHandoverActivity.this.setResult(Activity.RESULT_OK, intent);
                    NfcHandoverActivity.this.finish();
                }
            }
        };

        mLastRunningThread = new Thread(thread_runnable);
        mLastRunningThread.start();
    }

    /**
     * Gives each distinct message one dialog ID. Example: the first new text gets ID 3 and the
     * next new text gets ID 4. Repeating the first text reuses ID 3, which matches the dialog that
     * showDialog keeps cached for that ID.
     */
    private void showErrorDialog(String message) {
        if (null == mErrorDialogMessages) {
            mErrorDialogMessages = new ArrayList<String>();
        }
        // A null message is stored as an empty string so the equals comparison below always has a
        // non-null receiver.
        if (null == message) {
            message = "";
        }
        String msg;
        int index = -1;
        int count = mErrorDialogMessages.size();
        for (int i = 0; i < count; ++i) {
            msg = mErrorDialogMessages.get(i);
            if (message.equals(msg)) {
                index = i;
                break;
            }
        }
        if (index >= 0) {
            showDialog(DIALOG_ID_ERROR_START + index);
        } else {
            // The new message's index is its position before it is added, so the ID and the list
            // entry stay aligned.
            index = mErrorDialogMessages.size();
            mErrorDialogMessages.add(message);
            showDialog(DIALOG_ID_ERROR_START + (index));
        }
    }

    /**
     * Saves the address to the default preferences when it changed, then reapplies every
     * connection setting with isAlwaysApplyToBluetooth set to true. Passing an empty string clears
     * the saved address.
     */
    private void setBluetoothDeviceAddress(String address) {

        UserDefaults userDefaults = UserDefaults.getStandardUserDefaults(NfcHandoverActivity.this);

        PrinterConnection printerConnection;
        // サービス接続されていなかったらnullを代入する
        if (null == mPrintService) {
            printerConnection = null;
        } else {
            printerConnection = mPrintService.getPrinterConnection();
        }

        // When there is no service connection, a standalone PrinterConnection is built from the
        // same user settings and passed to reflectPrinterConnectionParameters. The PIN code is
        // included only when auto bonding is on.
        if (null == printerConnection) {
            Printer printer = new PrinterFactory(this).create();
            boolean autoEnableDevice = userDefaults.isAutomaticEnableDevice();
            boolean wifiAutomaticEnabling = userDefaults.isWifiAutomaticEnabling();
            int automaticDisableDeviceWaitTime = userDefaults.getAutomaticDisableDeviceWaitTime();
            int connectionTimeout = userDefaults.getConnectionTimeout();
            boolean isMultiItemSending = userDefaults.isMultiItemSending();
            String BluetoothPinCode = null;
            boolean isBluetoothAutoBondingEnabled = userDefaults.isBluetoothAutoBondingEnabled();
            if (isBluetoothAutoBondingEnabled) {
                BluetoothPinCode = userDefaults.getBluetoothAutoBondingPinCode();
            }
            printerConnection = new PrinterConnection(this, printer, autoEnableDevice,
                    wifiAutomaticEnabling, automaticDisableDeviceWaitTime, connectionTimeout,
                    isMultiItemSending, BluetoothPinCode, null);
        }

        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
        String key = getString(R.string.preference_bluetooth_device_address);
        // A missing stored address is compared as empty. So saving an empty address when none is
        // stored writes nothing.
        String bluetoothDeviceAddress = pref.getString(key, null);
        if (null == bluetoothDeviceAddress) {
            bluetoothDeviceAddress = "";
        }

        // 保存済みのアドレスと異なる場合のみ保存する
        if (!address.equals(bluetoothDeviceAddress)) {
            SharedPreferences.Editor editor = pref.edit();
            editor.putString(key, address);
            editor.commit();
        }
        // The settings are reapplied even when the address did not change.
        reflectPrinterConnectionParameters(printerConnection, true);
    }

    /**
     * Does nothing for a null connection. Otherwise it rebuilds the printer from PrinterFactory
     * and passes the current user settings. The auto-bonding PIN is passed only when auto bonding
     * is enabled, and null otherwise.
     */
    private void reflectPrinterConnectionParameters(PrinterConnection printerConnection,
            boolean isAlwaysApplyToBluetooth) {
        if (null == printerConnection) {
            return;
        }
        UserDefaults userDefaults = UserDefaults.getStandardUserDefaults(this);
        printerConnection.changeParameters(
                new PrinterFactory(this).create(),
                userDefaults.isAutomaticEnableDevice(),
                userDefaults.isWifiAutomaticEnabling(),
                userDefaults.getAutomaticDisableDeviceWaitTime(),
                userDefaults.getConnectionTimeout(),
                userDefaults.isMultiItemSending(),
                (userDefaults.isBluetoothAutoBondingEnabled() ? userDefaults
                        .getBluetoothAutoBondingPinCode() : null),
                isAlwaysApplyToBluetooth);
    }

    /**
     * Formats each byte as two uppercase hex digits followed by a colon. Example: {0x00, 0x1A,
     * 0xFF} becomes "00:1A:FF".
     */
    private String byte2hex(byte[] value) {
        StringBuilder sb = new StringBuilder();

        for (byte b : value) {
            sb.append(String.format("%02X:", b));
        }

        // Removing the last character drops the colon after the final byte.
        sb.setLength(sb.length() - 1); // 終端の「:」を取り除く
        return sb.toString();
    }

    /**
     * Reads the tag's cached NDEF message and scans every record. A Bluetooth OOB record sets
     * mBtAddr, and a text record sets mPrinterPowerOff. Tags without NDEF support leave both
     * fields unchanged.
     */
    private void NDEF_read(Tag tagFromIntent) throws IOException, FormatException {
        Ndef ndef = Ndef.get(tagFromIntent);
        if (null != ndef) {
            // The connection is closed right after the message is read. The records are then
            // processed from the in-memory copy.
            ndef.connect();

            NdefMessage msg;
            try {
                msg = ndef.getNdefMessage();
            } finally {
                ndef.close();
            }
            if (null != msg) {
                NdefRecord[] records = msg.getRecords();
                for (int i = 0; i < records.length; i++) {
                    // Records are matched by their exact type bytes. Other record types are
                    // skipped.
                    if (Arrays.equals(records[i].getType(), "application/vnd.bluetooth.ep.oob".getBytes())) {
                        // Bytes at offsets 2 through 7 of the OOB payload hold the 6-byte device
                        // address. The two bytes before them are skipped.
                        byte[] payloadAddrByte = Arrays.copyOfRange(records[i].getPayload(), 2, 8);
                        // ペイロード内のアドレスはバイト順が逆のため反転する
                        byte[] btAddrByte = new byte[6];
                        for (int k = 0; k < 6; k++) {
                            // The address is stored least significant byte first, so it is
                            // reversed. Example: payload bytes 01 02 03 04 05 06 give
                            // "06:05:04:03:02:01".
                            btAddrByte[k] = payloadAddrByte[5 - k];
                        }
                        // If several OOB records are present, the last one wins.
                        this.mBtAddr = byte2hex(btAddrByte);
                    } else if (Arrays.equals(records[i].getType(), NdefRecord.RTD_TEXT)) {
                        // A text record anywhere in the message marks power-off, even when an
                        // address was also found.
                        this.mPrinterPowerOff = true;
                    }

                }
            }
        }
    }

    private void getNDEFInfo(Intent intent) {
        // The tag comes from the extra that the system adds to dispatched NFC intents.
        Tag tagFromIntent = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
        try {
            NDEF_read(tagFromIntent);
        } catch (IOException ioe) {
            String str = "NDEF read error.";
            AppLog.e(str, ioe);
        } catch (FormatException fe) {
            String str = "NDEF read error.";
            AppLog.e(str, fe);
        } catch (Exception e) {
            String str = "NDEF read error.";
            AppLog.e(str, e);
        }
    }

    /**
     * ドライバーサービスに接続した際の処理です。<br>
     */
    private ServiceConnection printService_ServiceConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder is cast to the service's own binder type to get the PrintService instance
            // that the pairing code calls.
            mPrintService = ((PrintService.HttpPrintBinder) service).getService();
        }

        public void onServiceDisconnected(ComponentName name) {
            mPrintService = null;
            // The activity rebinds after a service disconnect unless it is finishing, so a
            // restarted service is picked up again.
            if (isFinishing() == false) {
                Intent intent = new Intent(NfcHandoverActivity.this, PrintService.class);
                bindService(intent, printService_ServiceConnection, 0);
            }
        }
    };

    /**
     * 「NFC無効ダイアログ」のOKボタン処理です。<br>
     * 
     */
    private DialogInterface.OnClickListener dialogNfc_Disable_PositiveButton_Click = new DialogInterface.OnClickListener() {

        @Override
        public void onClick(DialogInterface dialog, int which) {
            // Opens the system NFC settings. onResume re-checks the adapter when the user returns.
            startActivity(new Intent(Settings.ACTION_NFC_SETTINGS));
        }
    };

    /**
     * 「「NFC未対応ダイアログ」のOKボタン」処理です。<br>
     * 
     */
    private DialogInterface.OnClickListener dialogNfc_Nosupport_PositiveButton_Click = new DialogInterface.OnClickListener() {

        @Override
        public void onClick(DialogInterface dialog, int which) {
            // アクティビティ終了
            finish();
        }
    };

    /**
     * Finishes the activity on any broadcast it receives. onResume registers it only for
     * ACTION_CLOSE_SYSTEM_DIALOGS.
     */
    private class HomeButtonReceive extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            finish();
        }
    }
}
