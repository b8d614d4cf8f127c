package jp.co.telrinia.android.smapri.driver;

import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;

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
        String reply = whileLooping(() -> fetchOverTls(service, "https://localhost:8080/Spooler/Status"));
        assertTrue(reply, reply.contains("<result>OK</result>"));
    }
}
