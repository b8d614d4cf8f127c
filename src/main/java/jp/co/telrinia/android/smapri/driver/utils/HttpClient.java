/*
 * Builds a GET URL from a parameter map, opens the connection with fixed timeouts, and parses the
 * XML reply into a flat map of leaf element names to their text. For https URLs, trustLocalServer
 * installs a per-connection socket factory and hostname check before anything is sent. Parser
 * failures are turned into IOException, so callers catch one type.
 */
package jp.co.telrinia.android.smapri.driver.utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.GeneralSecurityException;
import java.security.cert.X509Certificate;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Sends a GET request to this application's own HTTP server and reads the XML reply.
 */
public class HttpClient
{
    /**
     * In milliseconds: 100 * 1000 = 100000, so connecting and reading may each wait up to 100
     * seconds.
     */
    private static final int TIMEOUT = 100 * 1000;

    /**
     * Requests the URL with the query as URL-encoded parameters.
     *
     * @return the text of each element of the reply that holds no other element, by its name
     */
    public static Map<String, String> get(String url, Map<String, String> query) throws IOException
    {
        StringBuilder queryString = new StringBuilder();
        for (Map.Entry<String, String> entry : query.entrySet()) {
            // The first pair gets '?' and the rest get '&', so url must hold no query of its own;
            // an empty map adds nothing. Pair order follows the map's iteration order.
            queryString.append(queryString.length() == 0 ? '?' : '&');
            // URLEncoder turns spaces into '+', so {"name": "a b"} becomes "?name=a+b".
            queryString.append(encode(entry.getKey())).append('=').append(encode(entry.getValue()));
        }

        HttpURLConnection connection = (HttpURLConnection)new URL(url + queryString).openConnection();
        if (connection instanceof HttpsURLConnection) {
            trustLocalServer((HttpsURLConnection)connection);
        }
        connection.setConnectTimeout(TIMEOUT);
        connection.setReadTimeout(TIMEOUT);
        try {
            InputStream inputStream = connection.getInputStream();
            try {
                Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(inputStream).getDocumentElement();
                Map<String, String> result = new HashMap<String, String>();
                putElements(root, result);
                return result;
            } finally {
                // Closes the reply stream before the finally below disconnects.
                inputStream.close();
            }
        } catch (IOException e) {
            // I/O failures pass through unchanged; the parser's configuration and SAX errors are
            // wrapped below.
            throw e;
        } catch (Exception e) {
            throw new IOException(e.getMessage(), e);
        } finally {
            connection.disconnect();
        }
    }

    private static String encode(String value) throws UnsupportedEncodingException
    {
        // A null key or value is sent as empty, giving for example "key=".
        return URLEncoder.encode(value == null ? "" : value, "UTF-8");
    }

    /**
     * Walks the tree depth first and stores only elements with no child element, so text beside
     * child elements is dropped. When a name is seen twice, the last one is kept:
     * <r><a>1</a><b><a>2</a></b></r> gives {a=2}. A root with no child elements is stored itself.
     */
    private static void putElements(Element element, Map<String, String> result)
    {
        boolean hasChildElement = false;
        NodeList children = element.getChildNodes();
        for (int n = 0; n < children.getLength(); n++) {
            Node child = children.item(n);
            if (child.getNodeType() == Node.ELEMENT_NODE) {
                hasChildElement = true;
                putElements((Element)child, result);
            }
        }
        if (!hasChildElement) {
            result.put(element.getTagName(), element.getTextContent());
        }
    }

    /**
     * The server presents the certificate of its own key store, built in or imported, which no
     * public authority signs. The request goes to this device only, so that certificate is
     * accepted for localhost.
     */
    private static void trustLocalServer(HttpsURLConnection connection) throws IOException
    {
        TrustManager trustManager = new X509TrustManager() {
            public void checkClientTrusted(X509Certificate[] chain, String authType) {}
            public void checkServerTrusted(X509Certificate[] chain, String authType) {}
            public X509Certificate[] getAcceptedIssuers() { return new X509Certificate[0]; }
        };
        try {
            SSLContext sslContext = SSLContext.getInstance("TLS");
            // Applies only to this connection's socket factory; the process-wide default is left
            // as it is.
            sslContext.init(null, new TrustManager[] { trustManager }, null);
            connection.setSSLSocketFactory(sslContext.getSocketFactory());
        } catch (GeneralSecurityException e) {
            // Wrapped so that get reports every failure as IOException.
            throw new IOException(e.getMessage(), e);
        }
        connection.setHostnameVerifier(new HostnameVerifier() {
            public boolean verify(String hostname, SSLSession session) {
                // Only the host name exactly "localhost" passes; for any other name, reading the
                // reply throws an IOException.
                return "localhost".equals(hostname);
            }
        });
    }
}
