/*
 * A small HTTP/1.x server that runs actions registered by request path. A SocketListener thread
 * binds a plain or TLS server socket and accepts connections, optionally refusing peers that are
 * not loopback, and gives each socket its own ConnectionThread. Each ConnectionThread loops over
 * keep-alive requests: it parses the request line, headers, query and, for POST, a form-urlencoded
 * or multipart body into a parameter map and a map of temporary files, then dispatches the path to
 * an ActionHandler and writes the response. All connections of one listener share a one-permit
 * semaphore, so only one action runs at a time and other requests get 503. start must run before
 * any traffic because it sets the fields the listener constructor reads, and stop cancels the
 * listener, which cancels every registered connection thread and closes the server socket.
 */
package jp.co.telrinia.android.smapri.driver.utils;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.net.URLDecoder;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Semaphore;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocketFactory;
import javax.net.ssl.SSLSocket;

import jp.co.telrinia.android.smapri.driver.AppLog;
import jp.co.telrinia.android.smapri.driver.R;

/**
 * HTTPサーバー（簡易版）
 */
public class HttpServer implements HttpConstants
{
    /**
     * HTTPリクエストのアクションを処理するインターフェース
     */
    public static interface ActionHandler
    {
        /**
         * HTTPリクエストのアクションを処理する
         * @param action         アクション名
         * @param parameters     パラメーターのマップ
         * @param attachedFiles  添付されたファイルのマップ
         * @param response       HTTPレスポンス
         * @throws HttpResponseException HTTPレスポンスの送信に失敗した場合
         * @throws IOException 送受信の失敗があった場合
         */
        void handleAction(
                String action,
                Map<String, String> parameters,
                Map<String, File> attachedFiles,
                HttpResponse response)
                throws IOException, HttpResponseException;
    }

    /**
     * スレッドを使用して接続からの受理とレスポンスの送信を行う
     */
    private class ConnectionThread extends Thread
    {
        /** 接続状態: キープアライブ */
        private static final int CONNECTION_STATUS_KEEP_ALIVE = 0;

        /** 接続状態: EOF */
        private static final int CONNECTION_STATUS_EOF = 1;

        /** 接続状態: クローズ */
        private static final int CONNECTION_STATUS_CLOSE = 2;

        /** 接続タイムアウト（ミリ秒） */
        private static final int CONNECT_TIMEOUT = 100 * 1000;

        /** アプリケーションコンテキスト */
        private Context mContext;

        /** ソケット */
        private Socket mSocket;

        /** セマフォ */
        private Semaphore mSemaphore;

        /** 切断タイマー */
        private Timer mDisconnectTimer;

        /**
         * ソケット接続からの受理とレスポンスの送信を行うスレッドを構築する
         * @param context    アプリケーションコンテキスト
         * @param socket     使用するソケット
         * @param semaphore  アクションの同時実行を防ぐセマフォ
         */
        public ConnectionThread(Context context, Socket socket, Semaphore semaphore)
        {
            // No disconnect timer exists until resetDisconnectTimer is first called from
            // acceptHttpRequest; the semaphore is the one instance created by the listener's run
            // and shared by all its connections.
            mContext = context;
            mSocket = socket;
            mSemaphore = semaphore;
            mDisconnectTimer = null;
        }

        /**
         * 切断タイマーをリセットする
         */
        public synchronized void resetDisconnectTimer()
        {
            // The previous timer is cancelled first so at most one timeout is pending; the timeout
            // therefore measures idle time since the last reset, not the age of the connection.
            if (mDisconnectTimer != null)
            {
                mDisconnectTimer.cancel();
                mDisconnectTimer = null;
            }
            // A daemon timer, so a pending timeout never keeps the process alive on its own.
            mDisconnectTimer = new Timer(true);
            TimerTask  task = new TimerTask()
            {
                @Override
                public void run()
                {
                    // タイムアウト後、ソケットをクローズする。
                    ConnectionThread.this.cancel();
                }
            };
            // One-shot task: after CONNECT_TIMEOUT, 100 * 1000 = 100000 ms (100 s), with no
            // further reset, cancel closes the socket, which makes a blocked read in run fail and
            // the thread end.
            mDisconnectTimer.schedule(task, CONNECT_TIMEOUT);
        }

        /**
         * 実行中の受理とレスポンスの送信をキャンセルする
         */
        public synchronized void cancel()
        {
            // Stopping the timer first keeps a pending timeout from calling cancel again; with the
            // timer and socket both null afterwards, repeated calls (from the timer,
            // SocketListener.cancel and run's finally) do nothing.
            if (mDisconnectTimer != null)
            {
                mDisconnectTimer.cancel();
                mDisconnectTimer = null;
            }
            if (mSocket != null)
            {
                try
                {
                    // Half-close is attempted only on plain sockets; SSLSocket implementations
                    // reject shutdownOutput and shutdownInput, so TLS connections go straight to
                    // close.
                    if (!(mSocket instanceof SSLSocket))
                    {
                        if (!mSocket.isOutputShutdown())
                        {
                            mSocket.shutdownOutput();
                        }
                    }
                    if (!(mSocket instanceof SSLSocket))
                    {
                        if (!mSocket.isInputShutdown())
                        {
                            mSocket.shutdownInput();
                        }
                    }
                }
                catch (IOException exception)
                {
                    // 例外が発生しても対処しない。
                }
                // Close runs even if the half-close above threw, so the socket is released either
                // way.
                try
                {
                    mSocket.close();
                    AppLog.i("HTTP server connection closed. (" + mSocket.toString() + ")");
                }
                catch (IOException exception)
                {
                    AppLog.w("HTTP server failed to close connection. (" + mSocket.toString() + ")", exception);
                }
                // Clearing the reference marks the connection as closed so later cancel calls skip
                // this block.
                mSocket = null;
            }
        }

        /**
         * 接続からの受理とレスポンスの送信を行う
         */
        public void run()
        {
            setName("HttpServer-ConnectionThread");
            // KEEP_ALIVE repeats the loop, EOF means the client ended the stream before sending a
            // request line, CLOSE means a request was answered without keep-alive.
            int connectionStatus = CONNECTION_STATUS_KEEP_ALIVE;
            try
            {
                while (connectionStatus == CONNECTION_STATUS_KEEP_ALIVE)
                {
                    connectionStatus = acceptHttpRequest();
                }
                // Waits 100 ms after the last request before the finally block closes the socket.
                Thread.sleep(100);
            }
            catch (Throwable e)
            {
                // connectionStatus keeps the value returned by the last completed call, so an
                // exception from acceptHttpRequest arrives with KEEP_ALIVE and is logged; only an
                // interrupt of the sleep after an EOF stays silent.
                if (connectionStatus != CONNECTION_STATUS_EOF)
                {
                    AppLog.e("HTTP server could not send response.", e);
                }
            }
            finally
            {
                // Runs on every exit path, so the collection only holds threads still serving;
                // removal locks the same set that SocketListener.cancel iterates under lock.
                cancel();
                synchronized (mConnectionThreadCollection)
                {
                    mConnectionThreadCollection.remove(this);
                }
            }
        }

        /**
         * HTTPリクエストの受理を行う
         * @return 接続状態
         * @throws Exception すべての例外
         */
        private int acceptHttpRequest() throws Exception
        {
            // Fresh maps per request keep parameters and files of an earlier keep-alive request
            // from leaking into the next one.
            Map<String, String> requestHeaderFields = new HashMap<String, String>();
            Map<String, String> parameters = new HashMap<String, String>();
            Map<String, File> attachedFiles = new HashMap<String, File>();

            boolean endOfInputStream = false;
            String requestURL = null;
            String httpVersion = null;
            boolean keepAliveRequested = false;

            try
            {
                // 標準入力(HTTPリクエスト)のパース
                try
                {
                    // The disconnect timer is reset before blocking on the request line, so an
                    // idle keep-alive connection is closed after the timeout.
                    HttpInputStreamReader inputReader =
                        new HttpInputStreamReader(mSocket.getInputStream());
                    resetDisconnectTimer();

                    // A null first line means the stream ended, which is reported as EOF and
                    // produces no response.
                    String firstLine = inputReader.readLine("UTF-8");
                    requestHeaderFields.clear();
                    if (firstLine != null)
                    {
                        // Headers are stored with upper-cased names, which is how readContents
                        // looks them up.
                        readHeader(inputReader, requestHeaderFields);
                    }
                    if (firstLine == null)
                    {
                        endOfInputStream = true;
                    }
                    else
                    {
                        AppLog.i("HTTP server received request. (" + firstLine + ")");
                        // Example: "POST /print?copies=2 HTTP/1.1" gives tokens ["POST",
                        // "/print?copies=2", "HTTP/1.1"], components ["/print", "copies=2"],
                        // requestURL "/print", parameter copies=2 and httpVersion "1.1"; a line
                        // with one token throws at tokens[1] and is logged and rethrown below.
                        String[] tokens = firstLine.split(" ");
                        String httpMethod = tokens[0];
                        String[] components = tokens[1].split("\\?"); // 正規表現によるSplitのための特殊処理
                        requestURL = components[0];
                        String query = "";
                        // Only the text between the first and second '?' is used as the query;
                        // anything after a second '?' is ignored.
                        if (components.length > 1)
                        {
                            query = components[1];
                        }
                        if (query.length() > 0)
                        {
                            // Query pairs are decoded as UTF-8; a repeated key keeps its last
                            // value, and body parameters of a POST later overwrite query
                            // parameters of the same name.
                            String[] pairs = query.split("&");
                            for (int i = 0; i < pairs.length; i++)
                            {
                                addParameter(pairs[i], "UTF-8", parameters);
                            }
                        }
                        // The version is checked only after the query is parsed; a missing or
                        // non-"HTTP/" third token fails the request and ends the connection.
                        if (tokens.length <= 2)
                        {
                            throw new IOException("HTTP version is not found.");
                        }
                        String versionToken = tokens[2];
                        String versionPrefix = "HTTP/";
                        if (!versionToken.startsWith(versionPrefix))
                        {
                            throw new IOException("HTTP version is not found.");
                        }
                        // "HTTP/1.1" becomes "1.1", which is compared numerically further down.
                        httpVersion = versionToken.substring(versionPrefix.length());
                        // The method is compared case-insensitively, and only POST has its body
                        // read.
                        if (httpMethod.toUpperCase(Locale.US).equals("POST"))
                        {
                            // Reading the body can take long, so the timeout restarts here.
                            resetDisconnectTimer();
                            readContents(
                                    mContext,
                                    inputReader,
                                    requestHeaderFields,
                                    parameters,
                                    attachedFiles);
                        }
                    }
                }
                catch (SocketException e)
                {
                    // Socket errors, such as a reset peer or a socket closed by cancel, are logged
                    // as warnings and other parse failures as errors; both are rethrown so the
                    // connection ends and run's finally closes it.
                    AppLog.w("HTTP server connection is reset.", e);
                    throw e;
                }
                catch (Exception e)
                {
                    AppLog.e("HTTP server could not analize request.", e);
                    throw e;
                }

                // 標準出力(HTTPレスポンス)の生成・送信
                if (!endOfInputStream)
                {
                    // The response gets the request's version and header map along with the
                    // socket's output stream.
                    HttpResponse response = new HttpResponse(
                            mSocket.getOutputStream(),
                            httpVersion,
                            requestHeaderFields);
                    // tryAcquire does not block: with the single permit held by another
                    // connection's action, this request is answered 503 at once instead of
                    // waiting.
                    boolean isAcquired = mSemaphore.tryAcquire();
                    try
                    {
                        if (!isAcquired)
                        {
                            // 他の処理が進行中の場合
                            response.setStatusCode(HttpURLConnection.HTTP_UNAVAILABLE);
                            response.clearContents();
                        }
                        else if (requestURL == null)
                        {
                            // リクエストURLが無い場合
                            response.setStatusCode(HttpURLConnection.HTTP_INTERNAL_ERROR);
                            response.clearContents();
                        }
                        else
                        {
                            BigDecimal version;
                            try
                            {
                                // Example: "1.0" and "1.1" lie in [1.0, 2.0) and run the action;
                                // "0.9" or "2" give 505; a non-numeric version such as "x" becomes
                                // 0 and also gives 505.
                                version = new BigDecimal(httpVersion);
                            }
                            catch (NumberFormatException nfe)
                            {
                                version = new BigDecimal("0");
                            }
                            if ((version.compareTo(new BigDecimal("1.0")) < 0)
                                    || (version.compareTo(new BigDecimal("2.0")) >= 0))
                            {
                                // サポートしていないHTTPバージョンが指定された場合
                                response.setStatusCode(HttpURLConnection.HTTP_VERSION);
                                response.clearContents();
                            }
                            else
                            {
                                // リクエストURLを処理する。
                                performAction(
                                    requestURL,
                                    parameters,
                                    attachedFiles,
                                    response);
                            }
                        }
                        // Writing happens inside the try, so a non-IO failure while writing the
                        // action's response is still turned into a 500 by the handler below.
                        response.write();
                    }
                    catch (IOException e)
                    {
                        // IO failures skip the error response and propagate, ending the
                        // connection; any other Throwable becomes a 500 with the contents cleared.
                        throw e;
                    }
                    catch (Throwable e)
                    {
                        AppLog.e("HTTP server action error.", e);
                        response.setStatusCode(HttpURLConnection.HTTP_INTERNAL_ERROR);
                        response.clearContents();
                        response.write();
                    }
                    finally
                    {
                        // Release only when a permit was taken, so the 503 path never raises the
                        // permit count above one.
                        if (isAcquired)
                        {
                            mSemaphore.release();
                        }
                    }
                    // Whether the connection stays open is decided by the response object, not by
                    // this method.
                    keepAliveRequested = response.isKeepAlive();
                }
            }
            finally
            {
                // Every temporary file is deleted once the response is written or the request
                // fails, so handlers must finish using attachedFiles before handleAction returns.
                for (File file : attachedFiles.values())
                {
                    file.delete();

                    String path = file.getPath();
                    String message =
                        String.format("Temporary file for attached file is deleted. (File name: %s)", path);
                    AppLog.i(message);
                }
            }
            // Example: an answered request without keep-alive returns CLOSE and ends run's loop;
            // an answered keep-alive request returns KEEP_ALIVE and the loop reads the next
            // request.
            int connectionStatus = CONNECTION_STATUS_CLOSE;
            if (endOfInputStream)
            {
                connectionStatus = CONNECTION_STATUS_EOF;
            }
            else if (keepAliveRequested)
            {
                connectionStatus = CONNECTION_STATUS_KEEP_ALIVE;
            }
            return connectionStatus;
        }
    }

    /**
     * ソケット接続からの受理を行うスレッド
     */
    private class SocketListener extends Thread
    {
        /** アプリケーションコンテキスト */
        private Context mContext;

        /** ローカルアドレスのみ許可するフラグ */
        private boolean mLocalAddressOnly;

        /** サーバーソケット */
        private ServerSocket mServerSocket;

        /** スレッドの受理をキャンセルしたかを示すフラグ */
        private Boolean mCanceled;

        /**
         * ソケット接続からの受理を行うスレッドを構築する
         * @param context  アプリケーションコンテキスト
         * @param localAddressOnly  ローカルアドレスからの接続のみ受け入れるかを表すフラグ
         * @throws IOException 何らかの原因でサーバーソケットの生成に失敗した場合
         * @throws UnrecoverableKeyException
         * @throws KeyStoreException
         * @throws CertificateException
         * @throws NoSuchAlgorithmException
         * @throws KeyManagementException
         */
        public SocketListener(Context context, boolean localAddressOnly)
                throws IOException, NoSuchAlgorithmException, CertificateException, KeyStoreException, UnrecoverableKeyException, KeyManagementException
        {
            // The constructor reads the outer fields mTlsEnabled, mCustomKeyStore, the passwords
            // and mListeningPort, which start assigns before building this object; the socket is
            // bound here, so a bind failure surfaces from start before any thread runs.
            mContext = context;
            mLocalAddressOnly = localAddressOnly;

            if (mTlsEnabled)
            {
                // The custom key store is read from the app's files directory with the
                // caller-supplied passwords; if the file is absent, FileInputStream throws and
                // start fails.
                if (mCustomKeyStore)
                {
                    File file = getCustomKeyStoreFile(context);

                    InputStream inputStream = new FileInputStream(file);
                    try
                    {
                        SSLServerSocketFactory sslSocketFactory =
                                getSSLSocketServerFactory(
                                        inputStream,
                                        mCustomKeyStorePassword,
                                        mCustomPrivateKeyPassword);
                        mServerSocket = sslSocketFactory.createServerSocket(mListeningPort);
                    }
                    finally
                    {
                        inputStream.close();
                    }
                }
                else
                {
                    // Without a custom key store, the bundled raw resource is loaded with the
                    // built-in passwords.
                    InputStream inputStream = context.getResources().openRawResource(R.raw.localhost);
                    try
                    {
                        SSLServerSocketFactory sslSocketFactory =
                                getSSLSocketServerFactory(
                                        inputStream,
                                        DEFAULT_KEY_STORE_PASSWORD,
                                        DEFAULT_PRIVATE_KEY_PASSWORD);
                        mServerSocket = sslSocketFactory.createServerSocket(mListeningPort);
                    }
                    finally
                    {
                        inputStream.close();
                    }
                }
            }
            else
            {
                // Plain sockets bind the port on all interfaces; loopback filtering happens per
                // connection in run.
                mServerSocket = new ServerSocket(mListeningPort);
            }
            mCanceled = false;
            AppLog.i("HTTP server starts to listening to the port " + mListeningPort + ".");
        }

        /**
         * ソケットの受信をキャンセルする
         */
        public synchronized void cancel()
        {
            // The flag is set first so that run, whose accept fails once the server socket closes,
            // does not log that failure as an error.
            try
            {
                synchronized (this)
                {
                    mCanceled = true;
                }
                // Each connection thread is cancelled while the set is locked; their run finally
                // blocks need the same lock to remove themselves, so they wait until this loop is
                // done and the set is never changed mid-iteration.
                synchronized (mConnectionThreadCollection)
                {
                    // ConnectionThreadの処理をキャンセルする。
                    for (ConnectionThread thread : mConnectionThreadCollection)
                    {
                        thread.cancel();
                    }
                    // リストのクリアは処理中のConnectionThreadが終了時に現在のスレッドの登録をはずすだけ。
                }
                if (mServerSocket != null)
                {
                    // Closing the server socket makes the blocked accept in run throw, which ends
                    // the listener.
                    mServerSocket.close();
                }
            }
            catch (IOException e)
            {
                AppLog.e("Failed to cancel socket listener thread.", e);
            }
        }

        /**
         * ソケット接続の受理を行う
         */
        public void run()
        {
            setName("HttpServer-SocketListener");
            // One permit per listener run, shared by all its ConnectionThreads, limits execution
            // to one action at a time.
            Semaphore semaphore = new Semaphore(1);
            try
            {
                while (true)
                {
                    // Blocks until a client connects or the server socket is closed.
                    Socket socket = mServerSocket.accept();

                    InetAddress inetAddress = socket.getInetAddress();
                    String address = inetAddress.getHostAddress();
                    boolean isLocal = false;
                    if (!isLocal && address.equals("127.0.0.1"))
                    {
                        isLocal = true;
                    }
                    if (!isLocal && address.equals("::1"))
                    {
                        isLocal = true;
                    }
                    if (mLocalAddressOnly && !isLocal)
                    {
                        // ローカルアドレス以外からのアクセスは拒否する。
                        socket.close();
                        AppLog.w("HTTP server refused the connection from a client. (" + socket.toString() + ")");
                        continue;
                    }
                    AppLog.i("HTTP server accepted the connection from a client. (" + socket.toString() + ")");
                    // The thread is registered before it starts so cancel can reach it; it removes
                    // itself when its run ends.
                    ConnectionThread thread = new ConnectionThread(mContext, socket, semaphore);
                    synchronized (mConnectionThreadCollection)
                    {
                        mConnectionThreadCollection.add(thread);
                    }
                    thread.start();
                }
            }
            catch (Throwable e)
            {
                // Any Throwable ends the accept loop and the listener; it is logged only when the
                // listener was not cancelled.
                boolean canceled;
                synchronized (this)
                {
                    canceled = mCanceled;
                }
                if (!canceled)
                {
                    AppLog.e("HTTP server socket listener error.", e);
                }
            }
        }
    }

    /** デフォルトキーストアパスワード */
    private static final String DEFAULT_KEY_STORE_PASSWORD = "SmaPri_Driver";

    /** デフォルトプライベートキーパスワード */
    private static final String DEFAULT_PRIVATE_KEY_PASSWORD = "SmaPri_Driver";

    /** 任意キーストアファイル名 */
    private static final String CUSTOM_KEYSTORE_FILENAME = "custom.keystore";

    /** 一時ファイルプレフィックス */
    private static final String ATTACHED_TEMPORARY_FILE_PREFIX = "Attached_";

    /** 接続スレッドのコレクション */
    private Set<ConnectionThread> mConnectionThreadCollection = null;

    /** ソケット接続の受理を行うスレッド */
    private SocketListener mSocketListener = null;

    /** アクションハンドラーのマップ */
    private Map<String, ActionHandler> mHandlerMap = new HashMap<String, ActionHandler>();

    /** TLS使用フラグ */
    private boolean mTlsEnabled = false;

    /** 任意のキーストアを使用するか否かのフラグ */
    private boolean mCustomKeyStore = false;

    /** 任意のキーストアパスワード */
    private String mCustomKeyStorePassword = null;

    /** 任意のプライベートキーパスワード */
    private String mCustomPrivateKeyPassword = null;

    /** 待ち受けポート */
    private int mListeningPort = 80;

    /**
     * HTTPサーバーの動作を開始する
     * @param context アプリケーションコンテキスト
     * @param port HTTPサーバーのポート番号
     * @param tlsEnabled TLS使用フラグ
     * @param customKeyStore 任意のキーストアを使用するか否かのフラグ
     * @param customKeyStorePassword 任意のキーストアのパスワード
     * @param customPrivateKeyPassword 任意のプライベートキーのパスワード
     * @param localAddressOnly ローカルアドレスからのリクエストのみ受け入れるかを表すフラグ
     * @throws UnrecoverableKeyException
     * @throws KeyStoreException
     * @throws KeyManagementException
     * @throws CertificateException
     * @throws NoSuchAlgorithmException
     * @throws IOException
     */
    public synchronized void start(
            Context context,
            int port,
            boolean tlsEnabled,
            boolean customKeyStore,
            String customKeyStorePassword,
            String customPrivateKeyPassword,
            boolean localAddressOnly)
            throws IOException, KeyManagementException, NoSuchAlgorithmException, CertificateException, KeyStoreException, UnrecoverableKeyException
    {
        // A second call while the listener exists is ignored; the fields are assigned before the
        // SocketListener constructor reads them, and the collection is created before the listener
        // thread starts so run never sees it null.
        if (mSocketListener == null)
        {
            mListeningPort = port;
            mTlsEnabled = tlsEnabled;
            mCustomKeyStore = customKeyStore;
            mCustomKeyStorePassword = customKeyStorePassword;
            mCustomPrivateKeyPassword = customPrivateKeyPassword;
            mSocketListener = new SocketListener(context, localAddressOnly);
            mConnectionThreadCollection = new HashSet<ConnectionThread>();
            mSocketListener.start();
        }
    }

    /**
     * HTTPサーバーの動作を停止する
     */
    public synchronized void stop()
    {
        // Cancels the listener and clears the reference so a later start can open a new one; it
        // does not wait for connection threads to finish.
        if (mSocketListener != null)
        {
            mSocketListener.cancel();
            mSocketListener = null;
        }
    }

    /**
     * TLS使用の有無を取得する
     * @return TLS使用の有無(true := 使用する)
     */
    public synchronized boolean isTlsEnabled()
    {
        // Returns the last configured value, which stays set after stop.
        return mTlsEnabled;
    }

    /**
     * 現在リスニングしているポート番号を取得する
     * @return 現在リスニングしているポート番号
     */
    public synchronized int getListeningPort()
    {
        // Returns the last configured port, which stays set after stop.
        return mListeningPort;
    }

    /**
     * HTTPアクションハンドラーを追加する
     * @param action    アクション名
     * @param handler   ハンドラ
     */
    public synchronized void addActionHandler(String action, ActionHandler handler)
    {
        // The key is matched against the request path before any '?', for example "/print"; adding
        // the same action again replaces the earlier handler.
        mHandlerMap.put(action, handler);
    }

    /**
     * 任意のキーストアファイルを取得する。
     * @param context アプリケーションコンテキスト
     * @return 任意のキーストアファイル
     */
    public static File getCustomKeyStoreFile(Context context)
    {
        // Only builds the path of custom.keystore in the app's files directory; the file may not
        // exist.
        File directory = context.getFilesDir();
        File file = new File(directory, CUSTOM_KEYSTORE_FILENAME);
        return file;
    }

    /**
     * SSLサーバーソケットファクトリーのインスタンスを取得する
     * @param inputStream 入力キーストアのストリーム
     * @param keyStorePassword 入力キーストアのパスワード
     * @param privateKeyPassword キー取り出しのためのパスワード
     * @return SSLサーバーソケットファクトリーのインスタンス
     * @throws KeyStoreException
     * @throws UnrecoverableKeyException
     * @throws NoSuchAlgorithmException
     * @throws CertificateException
     * @throws IOException
     * @throws KeyManagementException
     */
    public static SSLServerSocketFactory getSSLSocketServerFactory(
            InputStream inputStream,
            String keyStorePassword,
            String privateKeyPassword)
            throws KeyStoreException, NoSuchAlgorithmException, CertificateException, IOException, UnrecoverableKeyException, KeyManagementException
    {
        // The key store uses the platform's default type and is opened with keyStorePassword; the
        // private key is then unlocked separately with privateKeyPassword.
        String keyStoreType =  KeyStore.getDefaultType();
        KeyStore keyStore = KeyStore.getInstance(keyStoreType);
        char[] keyStorePasswordCharArray = keyStorePassword.toCharArray();
        keyStore.load(inputStream, keyStorePasswordCharArray);

        String keyManagerAlgorithm = KeyManagerFactory.getDefaultAlgorithm();
        KeyManagerFactory keyManagerFactory = KeyManagerFactory.getInstance(keyManagerAlgorithm);
        char[] privateKeyPasswordCharArray = privateKeyPassword.toCharArray();
        keyManagerFactory.init(keyStore, privateKeyPasswordCharArray);
        KeyManager[] keyManagers = keyManagerFactory.getKeyManagers();

        // SSLコンテキストの取得
        SSLContext sslContext = SSLContext.getInstance("TLS");
        // Only key managers are supplied; passing null for trust managers and the random source
        // makes the context use the provider defaults.
        sslContext.init(keyManagers, null, null);

        SSLServerSocketFactory serverSocketFactory = sslContext.getServerSocketFactory();
        return serverSocketFactory;
    }

    /**
     * 標準入力からヘッダーを読み取る
     * @param inputReader 入力リーダー
     * @param headerFields  ヘッダーフィールドのマップ
     * @throws IOException
     */
    private static void readHeader(HttpInputStreamReader inputReader, Map<String, String> headerFields) throws IOException
    {
        // Reads until a blank line or end of stream; the text is split on ':' and rejoined so
        // "Host: localhost:8080" gives key "HOST" and value "localhost:8080". A line without ':'
        // gives a key with an empty value, a line starting with ':' is skipped, and a repeated
        // header keeps its last value.
        String line = inputReader.readLine("UTF-8");
        while ((line != null) && (line.length() > 0))
        {
            String[] items = line.split(":");
            String key = "";
            if (items.length > 0)
            {
                key = items[0];
            }
            String value = "";
            for (int i = 1; i < items.length; i++)
            {
                if (i > 1)
                {
                    value += ":";
                }
                value += items[i];
            }
            value = value.trim();
            if (key.length() > 0)
            {
                headerFields.put(key.toUpperCase(Locale.US), value);
            }
            line = inputReader.readLine("UTF-8");
        }
    }

    /**
     * HTTPリクエストからコンテントを取得する。
     * @param context                    アプリケーションコンテキスト
     * @param inputReader                入力リーダー
     * @param requestHeaderFields        HTTPリクエストのヘッダーフィールドのマップ
     * @param parametersOut              パラメーターのマップ
     * @param attachedOut                添付されたファイルのマップ
     * @throws UnsupportedEncodingException サポートされないエンコードが指定された場合
     * @throws IOException 処理の過程で異常が発生した場合
     */
    private static void readContents(
            Context context,
            HttpInputStreamReader inputReader,
            Map<String, String> requestHeaderFields,
            Map<String, String> parametersOut,
            Map<String, File> attachedOut) throws UnsupportedEncodingException, IOException
    {
        // The lookup uses the upper-cased name because readHeader stores keys that way; any other
        // content type leaves the body unread.
        String contentType = requestHeaderFields.get("Content-Type".toUpperCase(Locale.US));
        String contentTypeUp = (contentType == null) ? "" : contentType.toUpperCase(Locale.US);
        if (contentTypeUp.indexOf("APPLICATION/X-WWW-FORM-URLENCODED") != -1)
        {
            // A missing or non-numeric Content-Length leaves length at 0.
            String lengthString = requestHeaderFields.get("Content-Length".toUpperCase(Locale.US));
            int length = 0;
            if (lengthString != null)
            {
                try
                {
                    length = Integer.parseInt(lengthString);
                }
                catch (NumberFormatException nfe)
                {
                    // 何もしない。
                }
            }
            String pairs = inputReader.read(length, "UTF-8");

            // A null from the reader is treated as an empty body, so no parameters are added.
            if (pairs == null)
            {
                // その場合、空白の文字列を使用
                pairs = "";
            }
            if (pairs.length() > 0)
            {
                // 正しくパースできるようにしておく
                String[] pairList = pairs.split("&");
                for (int i = 0; i < pairList.length; i++)
                {
                    addParameter(pairList[i], "UTF-8", parametersOut);
                }
            }
        }
        else if ((contentTypeUp.indexOf("MULTIPART/FORM-DATA") != -1)
                && (contentType.split("boundary=").length > 1))
        {
            // バインダリを取得
            String boundary = contentType.split("boundary=")[1];

            // バインダリの読み飛ばし
            String line = inputReader.readLine("UTF-8");
            // Preamble lines are skipped until "--XyZ"; then parts are read until
            // readMultipartFormData reports the closing delimiter. A "--XyZ--" line first means no
            // parts, and end of stream ends the loop with none.
            while (line != null)
            {
                if (line.equals("--" + boundary))
                {
                    boolean eof = false;
                    while (!eof)
                    {
                        eof = readMultipartFormData(
                                context,
                                inputReader,
                                boundary,
                                parametersOut,
                                attachedOut);
                    }
                    line = null;
                }
                else if (line.equals("--" + boundary + "--"))
                {
                    // 最終のバインダリは読み飛ばして完了
                    line = null;
                }
                else
                {
                    line = inputReader.readLine("UTF-8");
                }
            }
        }
    }

    /**
     * HTTPリクエストからMultipartFormDataを取得する（一件分）。
     * @param context アプリケーションコンテキスト
     * @param inputReader 入力リーダー
     * @param boundary 現在のバウンダリ文字列
     * @param parametersOut パラメーターのマップの出力先
     * @param attachedOut 添付ファイルのマップの出力先
     * @return 終端のバウンダリに到達したらtrue
     * @throws UnsupportedEncodingException サポートされないエンコーディングが指定された場合
     * @throws IOException 処理の過程でIO異常が発生した場合
     */
    private static boolean readMultipartFormData(
            Context context,
            HttpInputStreamReader inputReader,
            String boundary,
            Map<String, String> parametersOut,
            Map<String, File> attachedOut) throws UnsupportedEncodingException, IOException
    {
        // ヘッダーの読み取り
        HashMap<String, String> headerFields = new HashMap<String, String>();
        // Part headers are stored with upper-cased names, so Content-Disposition is found as
        // "CONTENT-DISPOSITION".
        readHeader(inputReader, headerFields);

        // Example: 'form-data; name="note"' splits into "form-data" (no '=', stored with a null
        // value) and ' name="note"', which becomes NAME=note after trimming and removing the
        // quotes.
        String disposition = headerFields.get("CONTENT-DISPOSITION");
        if (disposition == null)
        {
            disposition = "";
        }
        HashMap<String, String> fieldMap = new HashMap<String, String>();
        String[] fields = disposition.split(";");

        // Content-Dispositionがセミコロンを含んでいる場合があるので適切に処理する
        String overline = null;
        for (String field : fields)
        {
            // A piece whose value was not fully quoted is carried over and prepended to the next
            // piece, then parsed again, so a quoted value that itself contained ';' is rebuilt.
            if (overline != null)
            {
                field = overline + field;
                overline = null;
            }
            String key = null;
            String value = null;
            int eq = field.indexOf("=");
            if (eq < 0)
            {
                key = field;
            }
            else if (eq == 0)
            {
                key = "";
                value = field.substring(eq + 1);
            }
            else
            {
                key = field.substring(0, eq);
                value = field.substring(eq + 1);
            }
            if (key != null)
            {
                key = key.trim();
                if (key.length() <= 0)
                {
                    key = null;
                }
            }
            if (value != null)
            {
                value = value.trim();
                // A value is kept only when, after trimming, it starts and ends with a double
                // quote; otherwise the piece waits for the next one, and one left over at the end
                // is dropped.
                if (value.startsWith("\"") && value.endsWith("\""))
                {
                    value = value.substring(1, value.length() - 1);
                }
                else
                {
                    // ダブルクォーテーションで囲まれてなければ次のフィールドと結合
                    overline = field;
                    key = null;
                    value = null;
                }
            }
            if (key != null)
            {
                fieldMap.put(key.toUpperCase(Locale.US), value);
            }
        }

        // Without a filename the part is a text field held in memory and decoded as UTF-8; with a
        // filename, even an empty one, it is streamed to a temporary file.
        String filename = fieldMap.get("FILENAME");
        String paramName = fieldMap.get("NAME");
        boolean result = false;
        if (filename == null)
        {
            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
            // The content is read even when there is no NAME, so the stream still advances to the
            // next boundary.
            result = inputReader.readMultipartFormDataContent(boundary, outputStream);
            if (paramName != null)
            {
                byte[] contentBytes = outputStream.toByteArray();
                String value = new String(contentBytes, "UTF-8");
                parametersOut.put(paramName, value);
            }
        }
        else
        {
            // The temporary file name starts with ATTACHED_TEMPORARY_FILE_PREFIX.
            File file = TemporaryFile.create(context, ATTACHED_TEMPORARY_FILE_PREFIX, null);
            FileOutputStream outputStream = new FileOutputStream(file);
            // If reading throws, the partial file is deleted; the stream is closed in both cases.
            boolean completed = false;
            try
            {
                result = inputReader.readMultipartFormDataContent(boundary, outputStream);
                completed = true;
            }
            finally
            {
                if (!completed)
                {
                    file.delete();
                }
                outputStream.close();
            }
            // A kept file is deleted later by acceptHttpRequest's finally; a file part without
            // NAME is deleted at once.
            if (paramName != null)
            {
                // ファイルが正常にテンポラリ領域に展開されたので、マップに追加
                String path = file.getPath();
                long fileLength = file.length();
                String format = "Temporary file for attached file is created. (Parameter name: %s, File name: %s, Size: %d[bytes].)";
                String message = String.format(Locale.US, format, paramName, path, fileLength);
                AppLog.i(message);
                attachedOut.put(paramName, file);
            }
            else
            {
                // テンポラリファイルを削除
                file.delete();
            }
        }
        // True once the closing boundary has been reached, which stops readContents's loop.
        return result;
    }

    /** HTTPリクエストURLからパラメーターのを取得する。
     *  @param parameter    リクエストURLの"&"で分割されたパラメーター文字列
     *  @param charset      パラメーターのエンコード文字セット名
     *  @param parametersOut    パラメーターの書き込み先
     *  @throws UnsupportedEncodingException サポートされないエンコードが指定された場合
     */
    public static void addParameter(
            String parameter,
            String charset,
            Map<String, String> parametersOut) throws UnsupportedEncodingException
    {
        // The split is at the first '=' only: "a=b=c" gives key "a" and value "b=c", "flag" gives
        // value "", and "=x" gives an empty key that is skipped. URLDecoder turns '+' into a space
        // and throws IllegalArgumentException on a bad % escape, which fails the request.
        String[] values = parameter.split("=", 2);
        String key = URLDecoder.decode(values[0], charset);
        if (key == null)
        {
            key = "";
        }
        String value = "";
        if (values.length > 1)
        {
            value = URLDecoder.decode(values[1], charset);
        }
        if (key.length() > 0)
        {
            parametersOut.put(key, value);
        }
    }

    /**
     * HTTPアクションを処理する
     * @param action         アクション名
     * @param parameters     パラメーターのマップ
     * @param attachedFiles  添付されたファイルのマップ
     * @param response       HTTPレスポンス
     * @throws HttpResponseException HTTPレスポンスの送信に失敗した場合
     * @throws IOException 送受信の失敗があった場合
     */
    private void performAction(
        String action,
        Map<String, String> parameters,
        Map<String, File> attachedFiles,
        HttpResponse response)
            throws IOException, HttpResponseException
    {
        // The lookup uses the exact request path; an unregistered path gets 404 with cleared
        // contents, otherwise the handler fills the response, which acceptHttpRequest then writes.
        ActionHandler handler = mHandlerMap.get(action);
        if (handler == null)
        {
            response.setStatusCode(HttpURLConnection.HTTP_NOT_FOUND);
            response.clearContents();
        }
        else
        {
            handler.handleAction(action, parameters, attachedFiles, response);
        }
    }
}
