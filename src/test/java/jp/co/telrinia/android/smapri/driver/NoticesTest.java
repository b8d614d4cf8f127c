package jp.co.telrinia.android.smapri.driver;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;

import jp.co.telrinia.smapri.LayoutArchives;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NoticesTest extends RunningDriver {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Override
    protected void beforeStart(SharedPreferences.Editor settings) {
        try {
            File ini = folder.newFile("driver.ini");
            Files.writeString(ini.toPath(), "spooler_enabled=true\r\n");
            settings.putString("import_settings_file_location", ini.getPath());
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    @Test
    public void layoutNoticesLeaveTheImportNoticeShown() throws Exception {
        NotificationManager notices = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
        assertNotNull(shadowOf(notices).getNotification(PrintService.NOTIFICATION_ID_IMPORTING_SETTINGS));

        String trial = LayoutArchives.INDEX.replace("<commercialUse>true", "<commercialUse>false");
        File archive = LayoutArchives.write(folder.newFolder(), Map.of("INDEX.XML", trial,
            "FORMAT1.XML", LayoutArchives.FORMAT, "TABLE1.XML", LayoutArchives.TABLE));
        assertTrue(postMultipart("/Format", Map.of("__format_archive_attach", archive)).contains("<result>OK</result>"));
        assertNotNull(shadowOf(notices).getNotification(PrintService.NOTIFICATION_ID_NO_COMMERCIAL_USE_LAYOUT));

        File commercial = LayoutArchives.write(folder.newFolder(), LayoutArchives.FORMAT);
        assertTrue(postMultipart("/Format", Map.of("__format_archive_attach", commercial)).contains("<result>OK</result>"));
        assertNotNull(shadowOf(notices).getNotification(PrintService.NOTIFICATION_ID_IMPORTING_SETTINGS));
    }
}
