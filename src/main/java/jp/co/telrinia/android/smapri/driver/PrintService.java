/*
 * Runs a long-lived Android service that hosts a local HTTP server and maps each request path to a
 * handler for printing, printer connection, spooler, layout, font or Bluetooth work. All handlers
 * share one printer connection, one spooler, one Bluetooth finder and one registered-format store,
 * which onCreate builds before the server starts. onCreate also sets up logging and settings
 * import. onStartCommand starts the server again if it is gone, and stops the service when it
 * cannot listen. onDestroy shuts these down and waits briefly for the final log line to reach
 * disk. Connection, spooler and layout callbacks become ACTION_STATE_CHANGED_SERVICE broadcasts
 * and notifications, and a non-null mHttpServer is the readiness test used by isReady, the spooler
 * listener and the locale receiver.
 */
package jp.co.telrinia.android.smapri.driver;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.preference.PreferenceManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;

import jp.co.telrinia.android.printer.BluetoothFinder;
import jp.co.telrinia.android.printer.Printer;
import jp.co.telrinia.android.smapri.driver.handler.BluetoothCreateBondHandler;
import jp.co.telrinia.android.smapri.driver.handler.BluetoothDiscoverHandler;
import jp.co.telrinia.android.smapri.driver.handler.CodeHandler;
import jp.co.telrinia.android.smapri.driver.handler.ConnectHandler;
import jp.co.telrinia.android.smapri.driver.handler.DisconnectHandler;
import jp.co.telrinia.android.smapri.driver.handler.FaviconHandler;
import jp.co.telrinia.android.smapri.driver.handler.FontClearHandler;
import jp.co.telrinia.android.smapri.driver.handler.FontHandler;
import jp.co.telrinia.android.smapri.driver.handler.FormatHandler;
import jp.co.telrinia.android.smapri.driver.handler.FormatInputItemHandler;
import jp.co.telrinia.android.smapri.driver.handler.FormatPrintHandler;
import jp.co.telrinia.android.smapri.driver.handler.ItfPrintHandler;
import jp.co.telrinia.android.smapri.driver.handler.PrinterConnectHandler;
import jp.co.telrinia.android.smapri.driver.handler.PrinterDisconnectHandler;
import jp.co.telrinia.android.smapri.driver.handler.PrinterDownloadFirmwareHandler;
import jp.co.telrinia.android.smapri.driver.handler.PrinterPortHandler;
import jp.co.telrinia.android.smapri.driver.handler.PrinterSendCommandHandler;
import jp.co.telrinia.android.smapri.driver.handler.PrinterSendRawDataHandler;
import jp.co.telrinia.android.smapri.driver.handler.PrinterSetPortHandler;
import jp.co.telrinia.android.smapri.driver.handler.PrinterStatusHandler;
import jp.co.telrinia.android.smapri.driver.handler.SpoolerClearHandler;
import jp.co.telrinia.android.smapri.driver.handler.SpoolerStatusHandler;
import jp.co.telrinia.android.smapri.driver.handler.StatusHandler;
import jp.co.telrinia.android.smapri.driver.handler.TemplateHandler;
import jp.co.telrinia.android.smapri.driver.printer.PrinterConnection;
import jp.co.telrinia.android.smapri.driver.printer.PrinterConnectionCallback;
import jp.co.telrinia.android.smapri.driver.printer.PrinterConnectionException;
import jp.co.telrinia.android.smapri.driver.spooler.Spooler;
import jp.co.telrinia.android.smapri.driver.spooler.SpoolerStatus;
import jp.co.telrinia.android.smapri.driver.utils.HttpConstants;
import jp.co.telrinia.android.smapri.driver.utils.HttpServer;
import jp.co.telrinia.android.smapri.driver.utils.RegisteredFormat;
import jp.co.telrinia.android.smapri.driver.utils.TemporaryFile;
import jp.co.telrinia.smapri.StoredFontIndex;

/**
 * アプリケーションに印刷機能としてサービスする{@code Service}クラスです。
 *
 */
public class PrintService extends Service implements HttpConstants, PrinterConnectionCallback {
    /**
     * 印刷サービス内部状態を除く、状態通知
     */
    public static final int STATE_NONE = -1;

    /**
     * 印刷サービス状態
     */
    public static final int STATE_SERVICE_STARTING = 10;
    /**
     * Of the service codes 10 to 16, this class itself broadcasts only three: STARTED once the
     * server is up, FAILED when it cannot start, and STOPPED from onDestroy.
     */
    public static final int STATE_SERVICE_STARTED = 11;
    public static final int STATE_SERVICE_STOPPING = 12;
    public static final int STATE_SERVICE_STOPPED = 13;
    public static final int STATE_SERVICE_FAILED = 14;
    public static final int STATE_SERVICE_DOWNLOADING_FIRMWARE = 15;
    public static final int STATE_SERVICE_DOWNLOADED_FIRMWARE = 16;

    /**
     * OS状態
     */
    public static final int STATE_ENABLING_BLUETOOTH = 20;
    /**
     * These OS-state codes are sent only by notifyBtStatus, and each mirrors the PrinterConnection
     * state of the same name.
     */
    public static final int STATE_ENABLING_WIFI = 21;
    public static final int STATE_ENABLED_BLUETOOTH = 22;
    public static final int STATE_ENABLED_WIFI = 23;
    public static final int STATE_DISABLING_BLUETOOTH = 24;
    public static final int STATE_DISABLING_WIFI = 25;
    public static final int STATE_DISABLED_BLUETOOTH = 26;
    public static final int STATE_DISABLED_WIFI = 27;

    /**
     * ネットワーク接続状態
     */
    public static final int STATE_CONNECTING = 30;
    /**
     * notifyBtStatus sends these codes; DISCONNECTED is the code it sends when the connection
     * reports STATE_CLOSED.
     */
    public static final int STATE_CONNECTED = 31;
    public static final int STATE_DISCONNECTED = 34;

    /**
     * Every broadcast from this class uses this action. Receivers read the int code from
     * EXTRA_STATE and, for FAILED and some DISCONNECTED broadcasts, a localized message from
     * EXTRA_CAUSE.
     */
    public static final String ACTION_STATE_CHANGED_SERVICE = "jp.co.telrinia.android.smapri.driver.action.STATE_CHANGED_SERVICE";
    public static final String EXTRA_STATE = "jp.co.telrinia.android.smapri.driver.action.EXTRA_STATE";
    public static final String EXTRA_CAUSE = "jp.co.telrinia.android.smapri.driver.action.EXTRA_CAUSE";

    /**
     * Id 1 is the notification given to startForeground. The spooler listener and the locale
     * receiver later repost under the same id, which replaces that notification's text and icon in
     * place.
     */
    public static final int NOTIFICATION_ID_SERVICE_RUNNING = 1;
    public static final int NOTIFICATION_ID_IMPORTING_SETTINGS = 2;
    /**
     * Each notice has its own id, so cancelling one leaves the others shown.
     */
    public static final int NOTIFICATION_ID_NO_COMMERCIAL_USE_LAYOUT = 3;
    public static final int NOTIFICATION_ID_FIRMWARE_DOWNLOAD_COMPLETE = 4;

    /**
     * Used to build the startup log line; the shutdown line in onDestroy writes the same name as a
     * literal.
     */
    public static final String SERVICE_HANDLE_NAME = "SATO SmaPri Driver";

    // 本アプリケーションが構築するHTTPサーバの実体
    private static HttpServer mHttpServer;

    // プリンター接続
    private PrinterConnection mPrinterConnection;

    // スプーラー
    private Spooler mSpooler;

    // Bluetooth探索
    private BluetoothFinder mBluetoothFinder;

    // 登録済みレイアウト
    private RegisteredFormat mRegisteredFormat;

    // サービス初回起動かどうか
    private boolean mFirstTimeStarting;

    // 商用利用不可のレイアウトが登録済みかどうか
    private boolean mNoCommercialUseLayoutRegistered;

    // ログキャットプロセス
    private Process mLogProcess;

    // ロケール変更イベントを受け取るレシーバー
    private BroadcastReceiver mReceiver = null;

    /* (非 Javadoc)
     * @see android.app.Service#onBind(android.content.Intent)
     */
    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a new HttpPrintBinder, but every binder hands back this same service
        // instance, so bound clients share its connection, spooler and server.
        return new HttpPrintBinder();
    }

    /* (非 Javadoc)
     * @see android.app.Service#onCreate()
     */
    @Override
    public void onCreate() {
        // upgradePreferences runs before any getter below reads a preference, because the import
        // path, log path, port and device options all come from UserDefaults.
        super.onCreate();
        UserDefaults userDefaults = new UserDefaults(this);

        userDefaults.upgradePreferences();

        // 設定ファイルのインポートを行う場合に
        // ログファイル名の認識が間違わないよう、
        // 設定ファイルインポートより先にログファイルを
        // 初期化しておく。

        String importSettingsFileLocation = userDefaults.getImportSettingsFileLocation();
        File importSettingsFile = new File(importSettingsFileLocation);
        // Stays null unless the import file exists and defines log_file_path. A null then falls
        // back to the saved preference, so an imported log path takes priority over the stored
        // one.
        String logcatFilePath = null;
        if (importSettingsFile.isFile()) {
            logcatFilePath = userDefaults.getImportSettingParameter(
                    importSettingsFile,
                    "log_file_path");
        }

        File logFile = getLogFile(this);

        if (logcatFilePath == null) {
            logcatFilePath = userDefaults.getLogFilePath();
        }

        // Log capture starts before the import so that import messages are recorded. The returned
        // process is kept so onDestroy can read its error stream and end it.
        mLogProcess = AppLog.startToSaveLogs(logFile.getPath(), logcatFilePath);

        // インポート指定があるなら読み込む
        if (importSettingsFile.isFile()) {
            // Level 5 is in force only while importing. A few steps below it is replaced by the
            // configured level, which the import itself may just have changed.
            AppLog.setLogLevel(5);

            String message = String.format(
                    "Settings are importing from '%s'...", importSettingsFileLocation);
            AppLog.i(message, true);
            try {
                // 設定ファイルを読み込む
                UserDefaults.ImportResult result =
                        userDefaults.importSettings(importSettingsFile);
                // The notice is posted only when the import result asks for one. The IOException
                // branch posts its error text under the same id 2 instead.
                if (result.isNotification()) {
                    String statusNotification = getString(R.string.settings_imported);

                    int rejectValueCount = result.getErrorParameterCount();
                    // The rejected count is appended on its own line. For example, 3 rejected
                    // parameters give the imported message, a newline, and then the
                    // invalid-settings format filled with 3.
                    if (rejectValueCount > 0) {
                        String invalidValueNotificationFormat = getString(R.string.invalid_importing_settings);
                        String statusNotificationError = String.format(invalidValueNotificationFormat, rejectValueCount);

                        statusNotification += ("\n" + statusNotificationError);
                    }

                    // 通知センターに説明を表示
                    NotificationManager mgr = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
                    Notification notification = createImportingSettingsNotification(this, statusNotification);
                    mgr.notify(NOTIFICATION_ID_IMPORTING_SETTINGS, notification);
                }
            } catch (IOException e) {
                // A failed read still lets startup continue with whatever settings are already
                // stored; only the notification and the log record the failure.
                AppLog.e("Settings import error.", e);

                String statusNotification = getString(R.string.importing_settings_error);

                // 通知センターに説明を表示
                NotificationManager mgr = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
                Notification notification = createImportingSettingsNotification(this, statusNotification);
                mgr.notify(NOTIFICATION_ID_IMPORTING_SETTINGS, notification);
            }
        }

        updateApplicationLanguage(this.getBaseContext());

        // 一時ファイル作成場所を用意
        TemporaryFile.prepareTemporaryDirectory(this);

        // ログ出力レベル調整
        AppLog.setLogLevel(userDefaults.getLogLevel());

        // 起動ログ出力
        String version = VersionInformationActivity.getVersionName(this);
        // A missing version name becomes an empty string so that String.format still works. The
        // line then ends with "(Ver. )".
        if (version == null) {
            version = "";
        }
        String logMessageFormat = "%s started. (Ver. %s)";
        String message = String.format(logMessageFormat, SERVICE_HANDLE_NAME, version);
        AppLog.i(message, true);

        // プリンター出力を準備
        Printer generatedPrinter = new PrinterFactory(this).create();

        // プリンター接続を生成
        final boolean isAutomaticEnableDevice = userDefaults.isAutomaticEnableDevice();
        // These device options are read once here and handed to the connection constructor;
        // nothing in this class reads them again after creation.
        final boolean isWifiAutomaticEnabling = userDefaults.isWifiAutomaticEnabling();
        final int automaticDisableDeviceWaitTime = userDefaults.getAutomaticDisableDeviceWaitTime();
        final int connectionTimeout = userDefaults.getConnectionTimeout();
        final boolean isMultiItemSending = userDefaults.isMultiItemSending();
        final String pinCode;
        // A pin code is passed only when automatic Bluetooth bonding is enabled; otherwise the
        // connection receives null.
        if (userDefaults.isBluetoothAutoBondingEnabled()) {
            pinCode = userDefaults.getBluetoothAutoBondingPinCode();
        } else {
            pinCode = null;
        }
        // The service passes itself as the last argument, the PrinterConnectionCallback, so
        // connection state changes arrive in notifyBtStatus.
        mPrinterConnection =
                new PrinterConnection(
                        this,
                        generatedPrinter,
                        isAutomaticEnableDevice,
                        isWifiAutomaticEnabling,
                        automaticDisableDeviceWaitTime,
                        connectionTimeout,
                        isMultiItemSending,
                        pinCode,
                        this);

        // Bluetooth探索
        mBluetoothFinder = new BluetoothFinder(this);

        // スプーラー生成
        mSpooler = Spooler.getInstance(this, mPrinterConnection);
        // The listener is attached before the server starts. It still does nothing until
        // mHttpServer is non-null.
        mSpooler.setOnStatusChangeListener(spooler_StatusChange);

        // その他
        mRegisteredFormat = new RegisteredFormat(this);
        // The listener fires on each layout registration and keeps
        // mNoCommercialUseLayoutRegistered and notification 3 in step with the latest layout.
        mRegisteredFormat.setOnRegisterListener(registeredFormat_Register);

        // フォントフォルダ設定

        File filesFolder = getFilesDir();
        // The font directory is <filesDir>/fonts. It is made and set before the server starts,
        // so /Font/Clear finds it before the first font is stored.
        File fontsFolder = new File(filesFolder, "fonts");
        fontsFolder.mkdirs();
        StoredFontIndex.setDefaultStoredDirectory(fontsFolder);

        // 初期化
        mHttpServer = null;
        // Tells the first onStartCommand that onCreate has just started the server, so the server
        // is not built a second time on that call.
        mFirstTimeStarting = true;
        mNoCommercialUseLayoutRegistered = false;

        // 待ち受け開始
        startHttpServer();

        // スプーラー起動
        if (mHttpServer != null && userDefaults.isSpoolerEnabled()) {
            // HTTPサーバー起動に成功しており、スプーラーが起動指定であれば、スプーラー起動
            mSpooler.start();
        }
    }

    /* (非 Javadoc)
     * @see android.app.Service#onStartCommand(android.content.Intent, int, int)
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Both flags are written on every start command. launched is never cleared in this class,
        // while service_running is set back to false at the end of onDestroy.
        super.onStartCommand(intent, flags, startId);

        // サービスが起動しているか否かを管理するプリファレンスに保存
        SharedPreferences preference = PreferenceManager.getDefaultSharedPreferences(this);
        String launchedKey = getString(R.string.preference_launched);
        String serviceRunningKey = getString(R.string.preference_service_running);
        SharedPreferences.Editor editor = preference.edit();
        editor.putBoolean(launchedKey, true);
        editor.putBoolean(serviceRunningKey, true);
        editor.commit();

        if (mFirstTimeStarting) {
            // onCreateで待ち受け開始済みなので、最初だけスキップする
            mFirstTimeStarting = false;
        } else {
            startHttpServer();
        }

        // stopSelf is posted to the handler instead of being called directly. It therefore runs
        // after onStartCommand has returned, once the current message has finished.
        if (mHttpServer == null) {
            // HTTPサーバが立ち上げられなかった

            // イベントキューの末尾でサービスを終了する

            Handler handler = new Handler();
            Runnable runnableStopSelf = new Runnable() {
                @Override
                public void run() {
                    stopSelf();
                }
            };

            handler.post(runnableStopSelf);
        } else {
            // スプーリングは設定に従う
            UserDefaults userDefaults = UserDefaults.getStandardUserDefaults(PrintService.this);
            // The spooler follows the current setting on every start command. On the very first
            // start, onCreate may already have called start as well.
            if (userDefaults.isSpoolerEnabled()) {
                mSpooler.start();
            }
        }

        // START_STICKY asks the system to recreate the service after it is killed. The intent
        // argument is not read here, so a null intent on restart does no harm.
        return Service.START_STICKY;
    }

    /* (非 Javadoc)
     * @see android.app.Service#onDestroy()
     */
    @Override
    public void onDestroy() {
        // mReceiver is set only after the server starts successfully, so it is null and skipped
        // when startup failed.
        if (mReceiver != null) {
            unregisterReceiver(mReceiver);
            mReceiver = null;
        }

        if (mHttpServer != null) {
            // Clearing the static field makes isReady, isTlsEnabled and getListeningPort report a
            // stopped server. It also makes the spooler and locale callbacks skip their work.
            mHttpServer.stop();
            mHttpServer = null;
        }

        // The spooler is force-stopped before the connection it prints through is closed.
        mSpooler.stopForce();

        disconnectPrinter();

        // スーパークラスへ
        super.onDestroy();

        // フォアグラウンドを中止
        stopForeground(true);

        // 通知を削除
        NotificationManager mgr = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
        // cancelAll removes every notification this app has posted, including the import, layout
        // and firmware notices, not only the foreground one.
        mgr.cancelAll();

        // フラグを更新
        Intent intent = new Intent(ACTION_STATE_CHANGED_SERVICE);
        // The broadcast is sent whether or not the server ever started, so listeners always see
        // STOPPED when the service is destroyed.
        intent.putExtra(EXTRA_STATE, STATE_SERVICE_STOPPED);
        sendBroadcast(intent);

        // ログ出力終了
        File logFile = getLogFile(this);

        // ログにインフォメーション出力
        long prevLogFileTimeStamp = logFile.lastModified();
        AppLog.i("SATO SmaPri Driver finished.", true);
        // start is taken after the finish message has been logged. The timestamp read just before
        // that message is the baseline the loop compares against.
        long start = System.nanoTime();

        // 最終出力の書き込み待ち
        long timeout = 1000000000; // 1000ミリ秒はファイル確定を待つ
        long duration = System.nanoTime() - start;
        long curLogFileTimeStamp = logFile.lastModified();
        // Polls every 100 ms until the log file's modification time differs from the baseline or
        // 1,000,000,000 ns (one second) have passed. For example, if the file is written 250 ms
        // later, the loop ends after its third sleep.
        while (prevLogFileTimeStamp == curLogFileTimeStamp && duration < timeout) {
            try {
                // An interrupt only cuts one sleep short; the loop still ends on a timestamp
                // change or the one-second limit.
                Thread.sleep(100);
            } catch (InterruptedException e) {
            }
            duration = System.nanoTime() - start;
            curLogFileTimeStamp = logFile.lastModified();
        }

        // ログ出力プロセスを停止
        if (mLogProcess != null) {
            // At most one line of the capture process's error output is read, and only if ready
            // reports it buffered, so shutdown does not wait for the process to write more.
            InputStream streamError = mLogProcess.getErrorStream();
            InputStreamReader readerError = new InputStreamReader(streamError);
            BufferedReader readerBufferedError = new BufferedReader(readerError);

            try {
                String lineError = null;
                try {
                    if (readerBufferedError.ready() == true) {
                        lineError = readerBufferedError.readLine();
                    }
                } finally {
                    readerBufferedError.close();
                }

                // エラーが発生したことを残しておく
                if (lineError == null) {
                    // A null read becomes an empty string, so only real error text is logged.
                    lineError = "";
                }
                if (lineError.length() > 0) {
                    AppLog.e("Error occured in logcat command. (" + lineError + ")");
                }
            } catch (IOException e) {
                AppLog.e("Failed to retrieve error information from logcat command process.", e);
            }

            // destroy ends the capture process, and the field is cleared so the process is not
            // used again.
            mLogProcess.destroy();
            mLogProcess = null;
        }

        // サービスが終了をプリファレンスに設定
        SharedPreferences preference = PreferenceManager.getDefaultSharedPreferences(this);
        String serviceRunningKey = getString(R.string.preference_service_running);
        SharedPreferences.Editor editor = preference.edit();
        // Marks the service as no longer running; onStartCommand sets this flag back to true.
        editor.putBoolean(serviceRunningKey, false);
        editor.commit();
    }

    /**
     * スプーラー
     */
    public Spooler getSpooler() {
        return mSpooler;
    }

    /**
     * サービスとして準備ができたか否かを返す
     */
    public boolean isReady() {
        // Ready means the HTTP server object exists. That holds only between a successful
        // startHttpServer and onDestroy, because each failure path clears it.
        return (mHttpServer != null);
    }

    /**
     * TLSで動作しているか否かを返す
     */
    public boolean isTlsEnabled() {
        // Reports false while no server exists, even if the saved protocol is https.
        return (mHttpServer == null ? false : mHttpServer.isTlsEnabled());
    }

    /**
     * 待ち受けポートを返す
     */
    public int getListeningPort() {
        // Returns 0 while no server exists, which callers can treat as not listening.
        return (mHttpServer == null ? 0 : mHttpServer.getListeningPort());
    }

    /**
     * プリンター接続
     */
    public PrinterConnection getPrinterConnection() {
        return mPrinterConnection;
    }

    /**
     * 印刷するための接続ができているかを返す。
     * --- この関数を呼び出したとき、内部ではSTOPやデバイスON待ちなど、実際に印刷できる状態ではないこともある。
     */
    public boolean isPrinterConnected() {
        // True only for STATE_CONNECTED; connecting, closed and the device enabling states all
        // give false.
        return (mPrinterConnection == null ? false : mPrinterConnection.getState() == PrinterConnection.CONNECTION_STATE_ENUM.STATE_CONNECTED);
    }

    /**
     * プリンター接続を確立する
     * 例外が発生することがある
     */
    public void connectPrinter() throws PrinterConnectionException {
        // Any failure surfaces as PrinterConnectionException to the caller. The state changes it
        // causes are reported separately through notifyBtStatus.
        mPrinterConnection.connect();
    }

    /** プリンター接続を切断 */
    public void disconnectPrinter() {
        // プリンター接続を停止
        mPrinterConnection.close();
    }

    /** 接続中のプリンターを返す */
    public Printer getConnectedPrinter() {
        // The result comes straight from the connection, so what it returns when nothing is
        // connected is decided there.
        return mPrinterConnection.getConnectedPrinter();
    }


    /**
     * サーバープロセス起動
     */
    private boolean startHttpServer() {
        // Does nothing when a server already exists, so calling it from every onStartCommand keeps
        // the running server and its handlers.
        if(mHttpServer == null) {
            UserDefaults userDefaults = UserDefaults.getStandardUserDefaults(PrintService.this);
            String protocol = userDefaults.getServerProtocol();
            // TLS is on only when the protocol setting is "https" in any letter case; any other
            // value gives plain HTTP.
            boolean isTlsEnabled = protocol.equalsIgnoreCase("https");

            boolean hasCustomKeyStore = false;
            if (isTlsEnabled) {
                ServerCertificateType certificateType = userDefaults.getServerCertificateType();
                // A custom key store applies only with TLS and the CUSTOM certificate type. For
                // example, "HTTPS" with CUSTOM reads both passwords, while "http" with CUSTOM
                // leaves hasCustomKeyStore false and both passwords null.
                if (certificateType == ServerCertificateType.CUSTOM) {
                hasCustomKeyStore = true;
                }
            }

            String keyStorePassword = null;
            String privateKeyPassword = null;
            if (hasCustomKeyStore) {
                keyStorePassword = userDefaults.getCustomKeyStorePassword();
                privateKeyPassword = userDefaults.getCustomPrivateKeyPassword();
            }

            int port = userDefaults.getServerPort();
            try {
                // ハンドラ割り当て
                mHttpServer = new HttpServer();
                // Each path gets its own handler instance. Printing paths share the one connection
                // and spooler, and the format paths share mRegisteredFormat.
                mHttpServer.addActionHandler("/TemplatePrint", new TemplateHandler(this, mPrinterConnection, mSpooler));
                mHttpServer.addActionHandler("/CodePrint", new CodeHandler(this, mPrinterConnection, mSpooler));
                mHttpServer.addActionHandler("/CheckStatus", new StatusHandler(mPrinterConnection));
                mHttpServer.addActionHandler(
                        "/Connect",
                        new ConnectHandler(
                                mPrinterConnection));
                mHttpServer.addActionHandler("/Disconnect", new DisconnectHandler(mPrinterConnection));
                mHttpServer.addActionHandler("/Format", new FormatHandler(this, mRegisteredFormat));
                mHttpServer.addActionHandler("/Format/InputItem", new FormatInputItemHandler(this, mRegisteredFormat));
                mHttpServer.addActionHandler("/Format/Print", new FormatPrintHandler(this, mRegisteredFormat, mPrinterConnection, mSpooler));
                mHttpServer.addActionHandler("/ITF/Print", new ItfPrintHandler(this, mPrinterConnection, mSpooler));
                mHttpServer.addActionHandler("/Printer/SendCommand", new PrinterSendCommandHandler(this, mPrinterConnection, mSpooler));
                mHttpServer.addActionHandler("/Printer/SendRawData", new PrinterSendRawDataHandler(this, mPrinterConnection));
                mHttpServer.addActionHandler("/Printer/Status", new PrinterStatusHandler(this, mPrinterConnection));
                mHttpServer.addActionHandler("/Printer/Connect", new PrinterConnectHandler(this, mPrinterConnection));
                mHttpServer.addActionHandler("/Printer/Disconnect", new PrinterDisconnectHandler(this, mPrinterConnection));
                mHttpServer.addActionHandler("/Spooler/Status", new SpoolerStatusHandler(this, mSpooler));
                mHttpServer.addActionHandler("/Spooler/Clear", new SpoolerClearHandler(this, mSpooler));
                mHttpServer.addActionHandler("/Printer/Port", new PrinterPortHandler(this, mPrinterConnection));
                mHttpServer.addActionHandler("/Printer/SetPort", new PrinterSetPortHandler(this, mPrinterConnection));
                mHttpServer.addActionHandler("/Printer/DownloadFirmware", new PrinterDownloadFirmwareHandler(this, mPrinterConnection, mSpooler));
                mHttpServer.addActionHandler("/Bluetooth/Discover", new BluetoothDiscoverHandler(this, mBluetoothFinder));
                mHttpServer.addActionHandler("/Bluetooth/CreateBond", new BluetoothCreateBondHandler(this, mBluetoothFinder));
                mHttpServer.addActionHandler("/Font", new FontHandler(this));
                mHttpServer.addActionHandler("/Font/Clear", new FontClearHandler(this));
                mHttpServer.addActionHandler("/favicon.ico", new FaviconHandler(this));

                // Defaults to release mode. It becomes false only when this package's
                // ApplicationInfo has FLAG_DEBUGGABLE set; for example, flags containing that bit
                // give (flags & bit) == bit, so the value is false.
                boolean isReleaseMode = true;
                try {
                    // 自身からアプリケーション情報を検索
                    PackageManager pm = getPackageManager();
                    ApplicationInfo applicationInfo = pm.getApplicationInfo(
                            "jp.co.telrinia.android.smapri.driver",
                            0);
                    if (applicationInfo != null) {
                        isReleaseMode = (applicationInfo.flags & ApplicationInfo.FLAG_DEBUGGABLE) != ApplicationInfo.FLAG_DEBUGGABLE;
                    }
                } catch (PackageManager.NameNotFoundException e) {
                }

                // 準備ができたので実際にサーバー起動
                mHttpServer.start(this, port, isTlsEnabled, hasCustomKeyStore, keyStorePassword, privateKeyPassword, isReleaseMode);
            } catch (IOException e) {
                // Each of the six catch blocks does the same steps: it logs with the port number,
                // broadcasts STATE_SERVICE_FAILED with the bad-port message as the cause, then
                // stops and clears the server so the service reads as not ready.
                AppLog.e("Failed to open server port " + Integer.toString(port) + ".", e);

                // 例外を通知
                Intent intent = new Intent(ACTION_STATE_CHANGED_SERVICE);
                intent.putExtra(EXTRA_STATE, STATE_SERVICE_FAILED);
                String cause = getString(R.string.service_failed_bad_port);
                intent.putExtra(EXTRA_CAUSE, cause);
                sendBroadcast(intent);

                // サーバーを片付け
                if (mHttpServer != null) {
                    mHttpServer.stop();
                    mHttpServer = null;
                }
            } catch (KeyManagementException e) {
                AppLog.e("Failed to open server port " + Integer.toString(port) + ".", e);

                // 例外を通知
                Intent intent = new Intent(ACTION_STATE_CHANGED_SERVICE);
                intent.putExtra(EXTRA_STATE, STATE_SERVICE_FAILED);
                String cause = getString(R.string.service_failed_bad_port);
                intent.putExtra(EXTRA_CAUSE, cause);
                sendBroadcast(intent);

                // サーバーを片付け
                if (mHttpServer != null) {
                    mHttpServer.stop();
                    mHttpServer = null;
                }
            } catch (NoSuchAlgorithmException e) {
                AppLog.e("Failed to open server port " + Integer.toString(port) + ".", e);

                // 例外を通知
                Intent intent = new Intent(ACTION_STATE_CHANGED_SERVICE);
                intent.putExtra(EXTRA_STATE, STATE_SERVICE_FAILED);
                String cause = getString(R.string.service_failed_bad_port);
                intent.putExtra(EXTRA_CAUSE, cause);
                sendBroadcast(intent);

                // サーバーを片付け
                if (mHttpServer != null) {
                    mHttpServer.stop();
                    mHttpServer = null;
                }
            } catch (CertificateException e) {
                AppLog.e("Failed to open server port " + Integer.toString(port) + ".", e);

                // 例外を通知
                Intent intent = new Intent(ACTION_STATE_CHANGED_SERVICE);
                intent.putExtra(EXTRA_STATE, STATE_SERVICE_FAILED);
                String cause = getString(R.string.service_failed_bad_port);
                intent.putExtra(EXTRA_CAUSE, cause);
                sendBroadcast(intent);

                // サーバーを片付け
                if (mHttpServer != null) {
                    mHttpServer.stop();
                    mHttpServer = null;
                }
            } catch (KeyStoreException e) {
                AppLog.e("Failed to open server port " + Integer.toString(port) + ".", e);

                // 例外を通知
                Intent intent = new Intent(ACTION_STATE_CHANGED_SERVICE);
                intent.putExtra(EXTRA_STATE, STATE_SERVICE_FAILED);
                String cause = getString(R.string.service_failed_bad_port);
                intent.putExtra(EXTRA_CAUSE, cause);
                sendBroadcast(intent);

                // サーバーを片付け
                if (mHttpServer != null) {
                    mHttpServer.stop();
                    mHttpServer = null;
                }
            } catch (UnrecoverableKeyException e) {
                AppLog.e("Failed to open server port " + Integer.toString(port) + ".", e);

                // 例外を通知
                Intent intent = new Intent(ACTION_STATE_CHANGED_SERVICE);
                intent.putExtra(EXTRA_STATE, STATE_SERVICE_FAILED);
                String cause = getString(R.string.service_failed_bad_port);
                intent.putExtra(EXTRA_CAUSE, cause);
                sendBroadcast(intent);

                // サーバーを片付け
                if (mHttpServer != null) {
                    mHttpServer.stop();
                    mHttpServer = null;
                }
            }

            // Reached with a non-null server only after start returned without throwing; every
            // failure path has already set the field to null.
            if (mHttpServer != null) {
                // サービスをフォアグラウンド状態へ変更
                boolean isFirmwareDownloading = false;
                // The first notification always uses the idle form: no firmware download and a
                // null status, which counts as STOP and shows the service-running text.
                Notification notification = createServiceRunningNotification(this, isFirmwareDownloading, null);
                startForeground(NOTIFICATION_ID_SERVICE_RUNNING, notification);

                // フラグを更新
                Intent intent = new Intent(ACTION_STATE_CHANGED_SERVICE);
                // STARTED is broadcast on each successful start, including a restart from
                // onStartCommand after an earlier failure.
                intent.putExtra(EXTRA_STATE, STATE_SERVICE_STARTED);
                sendBroadcast(intent);

                // ロケール変更イベントに反応、通知に表示するテキストを改めて設定する
                setLocaleChangedReceiver();
            }
        }

        // Both calls in this class read mHttpServer directly afterwards instead of using this
        // return value.
        return(mHttpServer != null);
    }

    /**
     * Registers the locale receiver at most once, guarded by mReceiver, and onDestroy unregisters
     * it.
     */
    private void setLocaleChangedReceiver() {
        // ロケール変更イベントに反応、通知に表示するテキストを改めて設定する
        if (mReceiver == null) {
            mReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // Locale changes that arrive while no server exists are ignored, since there
                    // is no foreground notification to rewrite.
                    if (mHttpServer != null) {
                        // 通知文言を設定しなおす
                        boolean isFirmwareDownloading = false;
                        // A download counts as running only while its thread is alive. A finished
                        // or never-started thread leaves the normal spooler form.
                        Thread firmwareDownloadingThread = PrinterDownloadFirmwareHandler.getDownloadingThread();
                        if (firmwareDownloadingThread != null) {
                            isFirmwareDownloading = firmwareDownloadingThread.isAlive();
                        }
                        Spooler spooler = PrintService.this.getSpooler();
                        SpoolerStatus status = null;
                        if (spooler != null) {
                            status = spooler.getStatus();
                        }

                        NotificationManager mgr = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);

                        // Rebuilding with the same id reloads the strings in the new locale. The
                        // current firmware and spooler state are kept, so the icon and target
                        // screen do not change.
                        Notification serviceRunningNotification = createServiceRunningNotification(PrintService.this, isFirmwareDownloading, status);
                        mgr.notify(NOTIFICATION_ID_SERVICE_RUNNING, serviceRunningNotification);

                        // 既に商用利用不可のレイアウトが登録されていれば、その説明も通知を表示させる
                        if (mNoCommercialUseLayoutRegistered) {
                            // The layout notice is reposted only if the last registered layout was
                            // not for commercial use, so a notice that was cleared stays cleared.
                            Notification noCommercialUseNotification = createNoCommercialUseNotification(PrintService.this);
                            mgr.notify(NOTIFICATION_ID_NO_COMMERCIAL_USE_LAYOUT, noCommercialUseNotification);
                        }
                    }
                }
            };

            IntentFilter queue = new IntentFilter();
            // Only ACTION_LOCALE_CHANGED is matched, so no other system broadcast reaches this
            // receiver.
            queue.addAction(Intent.ACTION_LOCALE_CHANGED);
            registerReceiver(mReceiver, queue);
        }
    }

    /**
     * 通知テキストの生成
     */
    public static Notification createServiceRunningNotification(Context context, boolean isFirmwareDownloading, SpoolerStatus status) {
        // Every branch below overwrites icon, so the initial -1 never reaches the builder.
        int icon = -1;
        Intent onClickIntent;
        String description = null;
        // A running firmware download takes priority over any spooler status. It uses the printing
        // icon and the downloading text, and opens the control panel.
        if (isFirmwareDownloading) {
            icon = R.drawable.icon_printing;
            onClickIntent = new Intent(context, ControlPanelActivity.class);
            description = context.getString(R.string.firmware_downloading);
        } else {
            // A null status is treated as STOP. This also keeps getSpoolerStatusString from being
            // called with null.
            SpoolerStatus.StatusType statusType = SpoolerStatus.StatusType.STOP;
            if (status != null) {
                statusType = status.getStatus();
            }
            // PRINTING opens the control panel. The pause, offline and stop states, and the two
            // error states, open the spooler screen with a back target. STOP and any other type
            // fall to the default plain icon.
            switch(statusType) {
                case PRINTING:
                    icon = R.drawable.icon_printing;
                    onClickIntent = new Intent(context, ControlPanelActivity.class);
                    break;

                case PAUSE:
                case PRINTER_OFFLINE:
                case PRINTER_STOP:
                    icon = R.drawable.icon_pause;
                    onClickIntent = new Intent(context, SpoolerActivity.class);
                    onClickIntent.putExtra("back_destination_activity_class_name", ControlPanelActivity.class.getName());
                    break;

                case PRINTER_ERROR:
                case CONNECTION_ERROR:
                    icon = R.drawable.icon_error;
                    onClickIntent = new Intent(context, SpoolerActivity.class);
                    onClickIntent.putExtra("back_destination_activity_class_name", ControlPanelActivity.class.getName());
                    break;

                default:
                    icon = R.drawable.icon;
                    onClickIntent = new Intent(context, ControlPanelActivity.class);
                    break;
            }

            // Only STOP shows the fixed running text; every other status shows the spooler's own
            // status string.
            if (statusType == SpoolerStatus.StatusType.STOP) {
                description = context.getString(R.string.service_running);
            } else {
                description = SpoolerActivity.getSpoolerStatusString(context, status);
            }
        }

        // Request code 0 with FLAG_UPDATE_CURRENT means a later call with a matching intent
        // updates the existing PendingIntent's extras rather than making a new one.
        PendingIntent onClickPendingIntent = PendingIntent.getActivity(
                context,
                0,
                onClickIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);
        String title = context.getString(R.string.app_name);

        Notification.Builder builderNotification = new Notification.Builder(context);
        builderNotification.setSmallIcon(icon);
        // An empty ticker keeps status changes from flashing scrolling text in the status bar.
        builderNotification.setTicker(""); // トースト通知は不要
        builderNotification.setWhen(System.currentTimeMillis());
        builderNotification.setContentText(description);
        builderNotification.setContentTitle(title);
        builderNotification.setContentIntent(onClickPendingIntent);
        builderNotification.setNumber(0);

        // The ongoing and no-clear flags keep the running notification from being swiped or
        // cleared away, unlike the three detail notices below, which strip these flags.
        Notification notification = builderNotification.getNotification();
        // フラグを変更、フォアグランドを表すノーティフィケーションとしてつねに表示されるようにする
        notification.flags |= (Notification.FLAG_ONGOING_EVENT |
                Notification.FLAG_NO_CLEAR);

        return notification;
    }

    // 設定ファイルのインポート説明文言を設定
    private static Notification createImportingSettingsNotification(Context context, String descriptionMessage) {
        // Activityを開くようにIntentを作成する
        Intent notificationIntent = new Intent(context, NotificationDetailActivity.class);
        // The icon and message go into the intent under keys read from string resources, so the
        // detail screen can show the same text as the notification.
        String iconArgumentName = context.getString(R.string.intent_data_name_icon);
        String messageArgumentName = context.getString(R.string.intent_data_name_notification_message);
        int icon = R.drawable.message;
        notificationIntent.putExtra(iconArgumentName, icon);
        notificationIntent.putExtra(messageArgumentName, descriptionMessage);

        PendingIntent contentIntent = PendingIntent.getActivity(
                context,
                0,
                notificationIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);

        String title = context.getString(R.string.app_name);
        Notification.Builder builderNotification = new Notification.Builder(context);
        builderNotification.setSmallIcon(icon); // ステータスバーアイコン
        builderNotification.setTicker(descriptionMessage); // 通知時にステータスバーに表示される文言
        builderNotification.setWhen(System.currentTimeMillis());
        builderNotification.setContentTitle(title);
        builderNotification.setContentText(descriptionMessage);
        builderNotification.setContentIntent(contentIntent);
        builderNotification.setNumber(0); // 通知数の表示は設定しない

        Notification notification = builderNotification.getNotification();

        // 常時表示のフラグを外し、消去できる通知にする
        notification.flags &= ~(Notification.FLAG_ONGOING_EVENT|Notification.FLAG_NO_CLEAR);
        return notification;
    }

    // 商用目的でのレイアウト利用説明文言を設定
    private static Notification createNoCommercialUseNotification(Context context) {
        // The text comes only from the trial-use resource. Apart from that, the notification is
        // built in the same way as the import notice.
        String descriptionMessage = context.getString(R.string.trial_use_layout);

        // Activityを開くようにIntentを作成する
        Intent notificationIntent = new Intent(context, NotificationDetailActivity.class);
        String iconArgumentName = context.getString(R.string.intent_data_name_icon);
        String messageArgumentName = context.getString(R.string.intent_data_name_notification_message);
        int icon = R.drawable.message;
        notificationIntent.putExtra(iconArgumentName, icon);
        notificationIntent.putExtra(messageArgumentName, descriptionMessage);

        PendingIntent contentIntent = PendingIntent.getActivity(
                context,
                0,
                notificationIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);

        String title = context.getString(R.string.app_name);
        Notification.Builder builderNotification = new Notification.Builder(context);
        builderNotification.setSmallIcon(icon); // ステータスバーアイコン
        builderNotification.setTicker(descriptionMessage); // 通知時にステータスバーに表示される文言
        builderNotification.setWhen(System.currentTimeMillis());
        builderNotification.setContentTitle(title);
        builderNotification.setContentText(descriptionMessage);
        builderNotification.setContentIntent(contentIntent);
        builderNotification.setNumber(0); // 通知数の表示は設定しない

        Notification notification = builderNotification.getNotification();

        // 常時表示のフラグを外し、消去できる通知にする
        notification.flags &= ~(Notification.FLAG_ONGOING_EVENT|Notification.FLAG_NO_CLEAR);
        return notification;
    }

    // ファームウェアのダウンロード完了を通知
    public static Notification createFirmwareDownloadCompleteNotification(
            Context context, String descriptionMessage) {
        // Activityを開くようにIntentを作成する
        Intent notificationIntent = new Intent(context, NotificationDetailActivity.class);
        // The same clearable detail-notice layout as the import notice, but with text supplied by
        // the caller. It is public and static so it can be built without a service instance.
        String iconArgumentName = context.getString(R.string.intent_data_name_icon);
        String messageArgumentName = context.getString(R.string.intent_data_name_notification_message);
        int icon = R.drawable.message;
        notificationIntent.putExtra(iconArgumentName, icon);
        notificationIntent.putExtra(messageArgumentName, descriptionMessage);

        PendingIntent contentIntent = PendingIntent.getActivity(
                context,
                0,
                notificationIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);

        String title = context.getString(R.string.app_name);
        Notification.Builder builderNotification = new Notification.Builder(context);
        builderNotification.setSmallIcon(icon); // ステータスバーアイコン
        builderNotification.setTicker(descriptionMessage); // 通知時にステータスバーに表示される文言
        builderNotification.setWhen(System.currentTimeMillis());
        builderNotification.setContentTitle(title);
        builderNotification.setContentText(descriptionMessage);
        builderNotification.setContentIntent(contentIntent);
        builderNotification.setNumber(0); // 通知数の表示は設定しない

        Notification notification = builderNotification.getNotification();

        // 常時表示のフラグを外し、消去できる通知にする
        notification.flags &= ~(Notification.FLAG_ONGOING_EVENT|Notification.FLAG_NO_CLEAR);
        return notification;
    }

    /**
     * Each spooler status change rebuilds notification 1. Changes are skipped while no server
     * exists, so nothing is reposted after a failed start or after onDestroy.
     */
    private Spooler.OnStatusChangeListener spooler_StatusChange = new Spooler.OnStatusChangeListener() {
        @Override
        public void onStatusChange(SpoolerStatus status) {
            if (mHttpServer != null) {
                boolean isFirmwareDownloading = false;
                // Uses the same liveness test as the locale receiver, so a download in progress
                // keeps priority over the new spooler status.
                Thread firmwareDownloadingThread = PrinterDownloadFirmwareHandler.getDownloadingThread();
                if (firmwareDownloadingThread != null) {
                    isFirmwareDownloading = firmwareDownloadingThread.isAlive();
                }

                // 通知文言を更新
                NotificationManager mgr = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
                Notification notification = createServiceRunningNotification(PrintService.this, isFirmwareDownloading, status);
                mgr.notify(NOTIFICATION_ID_SERVICE_RUNNING, notification);
            }
        }
    };

    // レイアウト登録時に、商用利用不可のレイアウトであれば説明を通知する
    private RegisteredFormat.OnRegisterListener registeredFormat_Register = new RegisteredFormat.OnRegisterListener() {
        @Override
        public void onRegister(boolean isCommercialUse) {
            // The flag reflects only the most recent registration. Registering a commercial layout
            // after a trial one clears both the flag and notification 3.
            mNoCommercialUseLayoutRegistered = !isCommercialUse;

            NotificationManager mgr = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
            // A commercial layout cancels notification 3; a non-commercial one posts or replaces
            // it.
            if (isCommercialUse) {
                mgr.cancel(NOTIFICATION_ID_NO_COMMERCIAL_USE_LAYOUT);
            } else {
                Notification notification = createNoCommercialUseNotification(PrintService.this);
                mgr.notify(NOTIFICATION_ID_NO_COMMERCIAL_USE_LAYOUT, notification);
            }
        }
    };

    /**
     * プリンター接続状態の変化を通知
     */
    @Override
    public void notifyBtStatus(PrinterConnection.CONNECTION_STATE_ENUM state, PrinterConnection.CONNECTION_CAUSE_ENUM cause, String deviceName) {
        // フラグを更新
        Intent intent = new Intent(ACTION_STATE_CHANGED_SERVICE);
        // Maps each PrinterConnection state to the service state code of the same meaning. Some
        // combinations of state and cause send nothing.
        switch (state) {
            case STATE_CLOSED:
                // A closed connection is reported as DISCONNECTED. It carries a localized cause
                // message for every cause except CAUSE_NONE.
                intent.putExtra(EXTRA_STATE, STATE_DISCONNECTED);
                switch (cause) {
                case CAUSE_NONE:
                    break;
                default:
                    // The message is resolved with this service's context, so it uses the current
                    // locale when the broadcast is built.
                    String causeMessage = PrinterConnectionException.getCauseMessage(this, cause);
                    intent.putExtra(EXTRA_CAUSE, causeMessage);
                    break;
            }
                // CAUSE_TARGET_NOT_SETは通知しない。
                // つながる → ネットワーク状態がOFF→失敗
                // といったときに意味のない失敗が通知されるのを無視
                if (cause != PrinterConnection.CONNECTION_CAUSE_ENUM.CAUSE_TARGET_NOT_SET) {
                    sendBroadcast(intent);
                }
                break;

            case STATE_CONNECTING:
                // A connecting state is broadcast only with CAUSE_NONE; with any other cause
                // nothing is sent.
                switch (cause) {
                    case CAUSE_NONE:
                        // フラグを更新
                        intent.putExtra(EXTRA_STATE, STATE_CONNECTING);
                        sendBroadcast(intent);
                        break;

                    default:
                        break;
                }
                break;

            case STATE_CONNECTED:
                // A connected state is likewise broadcast only with CAUSE_NONE; any other cause
                // sends nothing.
                switch (cause) {
                    case CAUSE_NONE:
                        // フラグを更新
                        intent.putExtra(EXTRA_STATE, STATE_CONNECTED);
                        sendBroadcast(intent);
                        break;

                    default:
                        break;
                }
                break;

            // Each of the eight Bluetooth and Wi-Fi cases below forwards the service code of the
            // same name, with no cause extra, whatever cause was passed.
            case STATE_ENABLING_BLUETOOTH:
                // フラグを更新
                intent.putExtra(EXTRA_STATE, STATE_ENABLING_BLUETOOTH);
                sendBroadcast(intent);
                break;

            case STATE_ENABLING_WIFI:
                // フラグを更新
                intent.putExtra(EXTRA_STATE, STATE_ENABLING_WIFI);
                sendBroadcast(intent);
                break;

            case STATE_ENABLED_BLUETOOTH:
                // フラグを更新
                intent.putExtra(EXTRA_STATE, STATE_ENABLED_BLUETOOTH);
                sendBroadcast(intent);
                break;

            case STATE_ENABLED_WIFI:
                // フラグを更新
                intent.putExtra(EXTRA_STATE, STATE_ENABLED_WIFI);
                sendBroadcast(intent);
                break;

            case STATE_DISABLING_BLUETOOTH:
                // フラグを更新
                intent.putExtra(EXTRA_STATE, STATE_DISABLING_BLUETOOTH);
                sendBroadcast(intent);
                break;

            case STATE_DISABLING_WIFI:
                // フラグを更新
                intent.putExtra(EXTRA_STATE, STATE_DISABLING_WIFI);
                sendBroadcast(intent);
                break;

            case STATE_DISABLED_BLUETOOTH:
                // フラグを更新
                intent.putExtra(EXTRA_STATE, STATE_DISABLED_BLUETOOTH);
                sendBroadcast(intent);
                break;

            case STATE_DISABLED_WIFI:
                // フラグを更新
                intent.putExtra(EXTRA_STATE, STATE_DISABLED_WIFI);
                sendBroadcast(intent);
                break;

            // Any state not listed above produces no broadcast.
            default:
                break;
        }
    }


    // The local binder for clients
    class HttpPrintBinder extends Binder {
        // Return this instance of PrintService so clients can call public methods
        PrintService getService() {
            // Returns the outer service, so a bound client in the same package can call its public
            // methods directly.
            return PrintService.this;
        }
    }


    // 言語設定は変更しないので、常にfalseを返す
    public static boolean updateApplicationLanguage(Context context) {
        return false;
    }

    /**
     * Resolves to <filesDir>/log/log. Only the path is built; neither the folder nor the file is
     * created here.
     */
    public static File getLogFile(Context context) {
        // ログファイルの場所を返す
        File filesFolder = context.getFilesDir();
        // データ保存先のlogフォルダ
        File folder = new File(filesFolder.getPath(), "log");
        File logFile = new File(folder.getPath(), "log");

        return logFile;
    }
}
