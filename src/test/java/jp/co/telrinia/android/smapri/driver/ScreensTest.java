package jp.co.telrinia.android.smapri.driver;

import static org.junit.Assert.assertEquals;

import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

    @Test
    public void versionInformationShowsTheInstalledVersion() {
        VersionInformationActivity activity = Robolectric.setupActivity(VersionInformationActivity.class);
        TextView version = activity.findViewById(R.id.textViewVersion);
        assertEquals("Version 1.0.0", version.getText().toString());
    }
}
