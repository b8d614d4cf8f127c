package jp.co.telrinia.android.smapri.driver;

import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HttpsServerTest extends RunningDriver {

    @Override
    protected void beforeStart(SharedPreferences.Editor settings) {
        settings.putString("server_protocol", "https");
    }

    @Test
    public void serverAnswersOverTlsWithItsBuiltInKeyStore() throws Exception {
        KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
        try (InputStream input = service.getResources().openRawResource(R.raw.localhost)) {
            keyStore.load(input, "SmaPri_Driver".toCharArray());
        }
        TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trust.init(keyStore);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(null, trust.getTrustManagers(), null);

        String reply = whileLooping(() -> {
            HttpsURLConnection connection = (HttpsURLConnection) new URL("https://localhost:8080/Spooler/Status").openConnection();
            connection.setSSLSocketFactory(tls.getSocketFactory());
            try (InputStream input = connection.getInputStream()) {
                return new String(input.readAllBytes(), StandardCharsets.UTF_8);
            }
        });
        assertTrue(reply, reply.contains("<result>OK</result>"));
    }
}
