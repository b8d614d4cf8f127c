/*
 * Builds one HTTP response in memory and sends it to a caller-supplied output stream. The
 * constructor sets defaults and decides keep-alive from the request's version and Connection
 * header. Callers then adjust the status, headers and body through the setters and addContents,
 * and finally call write. write composes the status line and headers, sends them, then sends the
 * buffered body. The body must be complete before write, because Content-Length is taken from the
 * buffer's size at that moment.
 */
package jp.co.telrinia.android.smapri.driver.utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.math.BigDecimal;
import java.util.Map;

import jp.co.telrinia.android.smapri.driver.AppLog;

public class HttpResponse {

    /**
     * Destination for the response bytes; write flushes it but never closes it, so the caller
     * keeps ownership.
     */
    private OutputStream mOutputStream;
    private String mRequestHttpVersion;
    private int mStatusCode;
    private String mLocation;
    private String mContentType;
    private boolean mCacheable;
    /**
     * Decides whether write sends "Connection: Keep-Alive" or "Connection: close"; the constructor
     * sets it and isKeepAlive(boolean) can override it.
     */
    private boolean mIsKeepAlive;
    private String mAccessControlAllowOrigin;
    /**
     * Accumulates the body; its size becomes Content-Length.
     */
    private ByteArrayOutputStream mContents;
    private final String HEADER_FIELD_NAME_CONNECTION = "Connection";
    private final String HEADER_FIELD_VALUE_KEEP_ALIVE = "Keep-Alive";
    private final String HEADER_FIELD_VALUE_CLOSE = "close";

    /**
     * Looks up the Connection header under the upper-cased key "CONNECTION", so
     * requestHeaderFields must use upper-cased names to be found.
     */
    public HttpResponse(OutputStream outputStream, String requestHttpVersion, Map<String,String> requestHeaderFields) {
        mOutputStream = outputStream;
        mRequestHttpVersion = requestHttpVersion;
        mStatusCode = 200;
        mLocation = null;
        mContentType = null;
        mCacheable = false;
        mAccessControlAllowOrigin = null;
        mContents = new ByteArrayOutputStream();

        BigDecimal requestVersionDecimal = null;
        BigDecimal httpVer1_1Decimal = new BigDecimal("1.1");
        try {
            // Expects only the numeric part of the version; a value such as "HTTP/1.1" or null
            // fails to parse, leaves requestVersionDecimal null and falls to the close branch.
            requestVersionDecimal = new BigDecimal(requestHttpVersion);
        } catch(NumberFormatException e) {
        } catch(NullPointerException e) {}
        // compareTo ignores scale, so "1.10" counts as 1.1, and "2.0" also takes this branch; only
        // here is requestHeaderFields read, so it may be null for older versions.
        if(requestVersionDecimal != null && requestVersionDecimal.compareTo(httpVer1_1Decimal) >= 0) {
            String name = HEADER_FIELD_NAME_CONNECTION.toUpperCase();
            String value = requestHeaderFields.get(name);
            if(value == null) {
                value = new String("");
            }
            // For 1.1 and later, anything but "close" (case-insensitive) keeps the connection
            // alive, including a missing header: absent gives "" and true, while "Close" gives
            // false.
            mIsKeepAlive = value.equalsIgnoreCase(HEADER_FIELD_VALUE_CLOSE) ? false : true;
        } else {
            // HTTP/1.0 will be keep-alive only when "Connection: Keep-Alive" in the request.
            // Current implements only support default close session.
            mIsKeepAlive = false;
        }
    }
    
    public String getRequestHttpVersion() {
        return mRequestHttpVersion;
    }

    public int getStatusCode() {
        return mStatusCode;
    }

    public void setStatusCode(int statusCode) {
        mStatusCode = statusCode;
    }

    public String getLocation() {
        return mLocation;
    }

    public void setLocation(String location) {
        mLocation = location;
    }

    public String getContentType() {
        return mContentType;
    }

    public void setContentType(String contentType) {
        mContentType = contentType;
    }

    public boolean getCacheable() {
        return mCacheable;
    }

    public void setCacheable(boolean cacheable) {
        mCacheable = cacheable;
    }

    public boolean isKeepAlive() {
        return mIsKeepAlive;
    }

    /**
     * Setter despite its getter-style name; overrides the value the constructor computed.
     */
    public void isKeepAlive(boolean keepAlive) {
        mIsKeepAlive = keepAlive;
    }

    public String getAccessControlAllowOrigin() {
        return mAccessControlAllowOrigin;
    }

    public void setAccessControlAllowOrigin(String origin) {
        mAccessControlAllowOrigin = origin;
    }

    public void addContents(byte[] contents) throws IOException {
        mContents.write(contents);
    }

    /**
     * Declares no IOException because ByteArrayOutputStream's ranged write does not throw it.
     */
    public void addContents(byte[] contents, int offset, int length) {
        mContents.write(contents, offset, length);
    }

    /**
     * An unknown encoding name throws UnsupportedEncodingException, which is an IOException,
     * before anything is appended.
     */
    public void addContents(String contents, String encoding) throws IOException {
        byte[] data = contents.getBytes(encoding);
        mContents.write(data);
    }

    /**
     * Empties the body so a later write reports Content-Length of the new contents only.
     */
    public void clearContents() {
        mContents.reset();
    }

    /**
     * Sends the status line and headers first, then the body, and flushes; calling it again sends
     * the whole response again.
     */
    public void write() throws IOException {
        // Used for any code not listed below, so 418 gives "HTTP/1.1 418 Unknown status".
        String statusString = "Unknown status";
        switch(mStatusCode) {
        case 100:
            statusString = "Continue";
            break;
        case 101:
            statusString = "Switching Protocols";
            break;
        case 200:
            statusString = "OK";
            break;
        case 201:
            statusString = "Created";
            break;
        case 202:
            statusString = "Accepted";
            break;
        case 203:
            statusString = "Non-Authoritative Information";
            break;
        case 204:
            statusString = "No Content";
            break;
        case 205:
            statusString = "Reset Content";
            break;
        case 206:
            statusString = "Partial Content";
            break;
        case 300:
            statusString = "Multiple Choices";
            break;
        case 301:
            statusString = "Moved Permanently";
            break;
        case 302:
            statusString = "Found";
            break;
        case 303:
            statusString = "See Other";
            break;
        case 304:
            statusString = "Not Modified";
            break;
        case 305:
            statusString = "Use Proxy";
            break;
        case 307:
            statusString = "Temporary Redirect";
            break;
        case 400:
            statusString = "Bad Request";
            break;
        case 401:
            statusString = "Unauthorized";
            break;
        case 402:
            statusString = "Payment Required";
            break;
        case 403:
            statusString = "Forbidden";
            break;
        case 404:
            statusString = "Not Found";
            break;
        case 405:
            statusString = "Method Not Allowed";
            break;
        case 406:
            statusString = "Not Acceptable";
            break;
        case 407:
            statusString = "Proxy Authentication Required";
            break;
        case 408:
            statusString = "Request Timeout";
            break;
        case 409:
            statusString = "Conflict";
            break;
        case 410:
            statusString = "Gone";
            break;
        case 411:
            statusString = "Length Required";
            break;
        case 412:
            statusString = "Precondition Failed";
            break;
        case 413:
            statusString = "Request Entity Too Large";
            break;
        case 414:
            statusString = "Request-URI Too Long";
            break;
        case 415:
            statusString = "Unsupported Media Type";
            break;
        case 416:
            statusString = "Requested Range Not Satisfiable";
            break;
        case 417:
            statusString = "Expectation Failed";
            break;
        case 500:
            statusString = "Internal Server Error";
            break;
        case 501:
            statusString = "Not Implemented";
            break;
        case 502:
            statusString = "Bad Gateway";
            break;
        case 503:
            statusString = "Service Unavailable";
            break;
        case 504:
            statusString = "Gateway Timeout";
            break;
        case 505:
            statusString = "HTTP Version Not Supported";
            break;
        }

        ByteArrayOutputStream header = new ByteArrayOutputStream();
        // Encodes header text with the platform default charset into the in-memory buffer.
        OutputStreamWriter headerWriter = new OutputStreamWriter(header);
        try {
            // Always announces HTTP/1.1, whatever version the request used.
            String statusLine = "HTTP/1.1 " + Integer.toString(mStatusCode) + " " + statusString;
            // Codes below 400 are logged as info, and 4xx or 5xx as warnings.
            if(mStatusCode < 400) {
                AppLog.i("HTTP response: " + statusLine);
            } else {
                AppLog.w("HTTP response: " + statusLine);
            }
            headerWriter.write(statusLine + "\r\n");

            if(!mCacheable) {
                headerWriter.write("Cache-Control: no-cache\r\n");
                headerWriter.write("Pragma: no-cache\r\n");
            }
            if(mLocation != null) {
                headerWriter.write("Location: " + mLocation + "\r\n");
            }
            if(mContentType != null) {
                headerWriter.write("Content-Type: " + mContentType + "\r\n");
            }
            // Always sent, even as 0 for an empty body, so the client can find the end of the
            // response on a kept-alive connection.
            int contentLength = mContents.size();
            headerWriter.write("Content-Length: " + Integer.toString(contentLength) + "\r\n");
            if(mIsKeepAlive) {
                headerWriter.write(HEADER_FIELD_NAME_CONNECTION + ": " + HEADER_FIELD_VALUE_KEEP_ALIVE + "\r\n");
            } else {
                headerWriter.write(HEADER_FIELD_NAME_CONNECTION + ": close\r\n");
            }
            if(mAccessControlAllowOrigin != null) {
                headerWriter.write("Access-Control-Allow-Origin: " + mAccessControlAllowOrigin + "\r\n");
            }

            // The empty line ends the header block; the body starts right after it.
            headerWriter.write("\r\n");
            // Without this flush, encoded characters could stay inside the writer and be missing
            // from toByteArray.
            headerWriter.flush();
            
            byte[] headerBytes = header.toByteArray();
            mOutputStream.write(headerBytes);
        } finally {
            // Closes only the writer and its in-memory buffer, not mOutputStream.
            headerWriter.close();
        }

        // The body goes out after the header, and the final flush pushes both. The stream stays
        // open so a keep-alive connection can be reused.
        byte[] contents = mContents.toByteArray();
        mOutputStream.write(contents);
        mOutputStream.flush();
    }

}
