/*
 * Downloads the content of a URL into a byte array or a caller's stream, choosing the connection
 * class by protocol. File URLs go to FileURLConnection or ContentURLConnection, ftp URLs to
 * FtpURLConnection, and anything else to URL.openConnection, with Basic authorization added for
 * HTTP. downloadFile(URL, ...) falls back through retries on FileNotFoundException,
 * innerDownloadFile retries once on SocketException and always disconnects, and
 * downloadFile(URLConnection, ...) performs the copy itself.
 */
package jp.co.telrinia.android.smapri.driver.utils;

import android.content.Context;
import android.os.Build;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.SocketException;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLConnection;

import org.apache.commons.net.util.Base64;

public final class UrlDownloader {

    public static byte[] downloadFile(URL url, Context context) throws IOException {

        ByteArrayOutputStream os = new ByteArrayOutputStream();
        try {

            downloadFile(url, os, context);
        } finally {

            os.close();
        }

        return os.toByteArray();
    }

    /**
     * Each attempt runs only if the previous one threw FileNotFoundException: the URL as given,
     * then the URL re-encoded through toURI, then, on API 30 or later, the original URL through
     * the content-resolver path if ContentURLConnection.getFile finds it. When the URL cannot
     * become a URI the first exception is rethrown; otherwise the second one is.
     */
    public static void downloadFile(URL url, OutputStream os, Context context) throws IOException {

        try {

            innerDownloadFile(url, os, false, context);
        } catch (FileNotFoundException e) {

            try {

                // 非 ASCII 文字をエンコードした URL で再試行する

                String url2Str = url.toURI().toASCIIString();
                URL url2 = new URL(url2Str);
                innerDownloadFile(url2, os, false, context);
            } catch (URISyntaxException ex) {

                // URI に変換できない URL の場合は最初の例外を投げる
                throw e;
            } catch (FileNotFoundException ex) {

                // まだダメな場合は、API 30 以降で ContentResolver で再試行する

                if (Build.VERSION.SDK_INT < 30) {
                    throw ex;
                }

                if (ContentURLConnection.getFile(url, context) == null) {
                    throw ex;
                }

                innerDownloadFile(url, os, true, context);
            }
        }

    }

    /**
     * A SocketException on the first attempt disconnects that connection and retries once on a
     * fresh one, and a second failure propagates. The finally block disconnects whichever
     * connection is current at that point.
     */
    private static void innerDownloadFile(URL url, OutputStream os, boolean isContentResolver, Context context) throws IOException {
        URLConnection connection = createURLConnection(url, isContentResolver, context);

        try {

            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            try {

                downloadFile(connection, buffer);
            }
            catch (SocketException e) {

                // 1度だけリトライを行う

                if (connection instanceof HttpURLConnection) {
                    ((HttpURLConnection)connection).disconnect();
                }
                else if (connection instanceof FtpURLConnection) {
                    ((FtpURLConnection)connection).disconnect();
                }

                // リトライ
                buffer.reset();
                connection = createURLConnection(url, isContentResolver, context);
                downloadFile(connection, buffer);
            }
            buffer.writeTo(os);
            os.flush();
        }
        finally {

            // 接続を切断する
            if (connection instanceof HttpURLConnection) {
                ((HttpURLConnection)connection).disconnect();
            }
            else if (connection instanceof FtpURLConnection) {
                ((FtpURLConnection)connection).disconnect();
            }
        }
    }

    /**
     * Copies the whole body to os in 1 KB chunks until end of stream, then flushes os. It closes
     * the input stream but leaves os open for the caller.
     */
    public static void downloadFile(URLConnection connection, OutputStream os) throws IOException {

        InputStream is = connection.getInputStream();
        BufferedInputStream bis = new BufferedInputStream(is);

        try {

            byte[] buffer = new byte[1024];
            int bytesRead = bis.read(buffer);
            while (bytesRead >= 0) {

                if (bytesRead > 0) {
                    os.write(buffer, 0, bytesRead);
                }

                bytesRead = bis.read(buffer);
            }

            os.flush();
        } finally {

            bis.close();
        }
    }

    public static URLConnection createURLConnection(URL url, boolean isContentResolver, Context context) throws IOException {
        String protocol = url.getProtocol();

        URLConnection connection;
        if (protocol.equalsIgnoreCase("file")) {

            if (!isContentResolver) {
                connection = new FileURLConnection(url);
            } else {
                connection = new ContentURLConnection(url, context);
            }
        }
        else if (protocol.equalsIgnoreCase("ftp")) {
            connection = new FtpURLConnection(url);
        } else {

            // その他のプロトコルは URL から接続を取得し、HTTP の場合は認証情報を設定する
            connection = url.openConnection();

            if (connection instanceof HttpURLConnection) {
                setBasicAuthenticationRequestProperty(connection);
            }
        }

        // Connect and read timeouts are both 10 seconds, whatever the protocol.
        connection.setConnectTimeout(10000);
        connection.setReadTimeout(10000);

        return connection;
    }

    /**
     * Sends the URL's user-info part, such as "user:pass", UTF-8 encoded and Base64 encoded, as an
     * "Authorization: Basic" header; nothing is sent when the URL has no user info.
     */
    private static void setBasicAuthenticationRequestProperty(URLConnection connection) {

        String userInfo = connection.getURL().getUserInfo();
        if (userInfo == null)
            userInfo = "";

        if (userInfo.length() > 0) {

            byte[] userinfoBytes = null;
            try {
                userinfoBytes = userInfo.getBytes("UTF-8");
            } catch (UnsupportedEncodingException e) {
                userinfoBytes = new byte[0];
            }

            String basicAuth = Base64.encodeBase64String(userinfoBytes);
            // CRLF sequences are removed so the header value stays on a single line.
            basicAuth = basicAuth.replaceAll("\r\n", "");

            connection.setRequestProperty("Authorization", "Basic " + basicAuth);
        }
    }

}
