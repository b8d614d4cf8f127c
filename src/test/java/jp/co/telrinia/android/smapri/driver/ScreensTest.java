/*
 * Drives the app's screens under Robolectric and checks what each shows or returns: the version
 * and licence text, the dialog shown without NFC, a Bluetooth device picked from discovery,
 * settings imported through a service-start link, and the log list with its copy and save menu
 * items. Tests that need PrintService create a ServiceRunner, whose turn calls carry out the start
 * requests the screens send and idle the main looper. The runner is kept in a field so that the
 * After method destroys the service, whichever test created it. dialogMessage reads the latest
 * dialog, so it only works after a screen has shown one.
 */
package jp.co.telrinia.android.smapri.driver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import stubs.PrinterStandIn;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
    /**
     * Gives each test fresh files, which are deleted after the test.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Stays null in tests that never create a runner, and stopService then does nothing.
     */
    private ServiceRunner runner;

    @After
    public void stopService() {
        if (runner != null) {
            runner.stop();
        }
    }

    /**
     * Fails the test when no dialog has been shown; the cast expects the latest dialog to be an
     * AlertDialog.
     */
    private static String dialogMessage() {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        return shadowOf(dialog).getMessage().toString();
    }

    @Test
    public void versionInformationShowsTheInstalledVersion() {
        VersionInformationActivity activity = Robolectric.setupActivity(VersionInformationActivity.class);
        TextView version = activity.findViewById(R.id.textViewVersion);
        assertEquals("Version 1.0.0", version.getText().toString());
    }

    @Test
    public void openSourceLicensesShowsTheLicencesFile() {
        OpenSourceLicensesActivity activity = Robolectric.setupActivity(OpenSourceLicensesActivity.class);
        TextView text = activity.findViewById(R.id.textView);
        assertTrue(text.getText().toString().contains("Apache Commons Net"));
    }

    @Test
    public void nfcHandoverWithoutNfcSaysSo() {
        // The runner is created before the screen so that the bind target for PrintService is
        // registered when the activity starts.
        runner = new ServiceRunner();
        Robolectric.setupActivity(NfcHandoverActivity.class);
        assertEquals(context.getString(R.string.message_nfc_nosupport), dialogMessage());
    }

    @Test
    public void discoveryScreenReturnsThePickedDevice() {
        // The device comes from Robolectric's adapter, and its name is set on the device's shadow.
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:66");
        shadowOf(device).setName("LX printer");
        BluetoothDeviceDiscoveryActivity activity = Robolectric.setupActivity(BluetoothDeviceDiscoveryActivity.class);
        // The screen lists devices from ACTION_FOUND broadcasts; idling the looper delivers the
        // broadcast, so the list holds exactly one row.
        activity.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
        shadowOf(Looper.getMainLooper()).idle();
        ListView list = activity.findViewById(R.id.listView);
        assertEquals(1, list.getAdapter().getCount());
        // Clicking row 0 should finish the screen with RESULT_OK and put the device's address in
        // the extra named by the string resource.
        shadowOf(list).performItemClick(0);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals("00:11:22:33:44:66", shadowOf(activity).getResultIntent()
            .getStringExtra(context.getString(R.string.intent_data_name_bluetooth_device_address)));
    }

    @Test
    public void serviceStartImportsTheSettingsFileWithANotice() throws Exception {
        // Port 0 lets the system choose a free port, which getPort then reads back for the
        // settings file.
        PrinterStandIn printer = new PrinterStandIn(0, "status3");
        File ini = folder.newFile("driver.ini");
        // Each setting is written as key=value on its own CRLF-terminated line.
        Files.writeString(ini.toPath(), "printer_interface_type=lan\r\nlan_printer_ip_address=127.0.0.1\r\n"
            + "lan_printer_tcp_port=" + printer.getPort() + "\r\nprinter_type=status3\r\n");
        runner = new ServiceRunner();
        // The settings file path is URL-encoded into the import_settings_file_location query
        // parameter of a smapri link.
        Robolectric.buildActivity(ServiceStartActivity.class, new Intent(Intent.ACTION_VIEW,
            Uri.parse("smapri:///Service/Start?import_settings_file_location=" + Uri.encode(ini.getPath())))).setup();
        // Creates the service, delivers the start intent and idles the looper so that the import
        // can finish before the settings are read.
        runner.turn();
        assertTrue(runner.isRunning());
        UserDefaults settings = UserDefaults.getStandardUserDefaults(context);
        assertEquals("127.0.0.1", settings.getLanPrinterIpAddress());
        assertEquals(printer.getPort(), settings.getLanPrinterTcpPort());

        NotificationManager notices = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notice = shadowOf(notices).getNotification(PrintService.NOTIFICATION_ID_IMPORTING_SETTINGS);
        String text = shadowOf(notice).getContentText().toString();
        assertEquals(context.getString(R.string.settings_imported), text);

        // The notice's content intent is replayed by hand to open the detail screen, whose message
        // must match the notice text.
        Intent detail = shadowOf(notice.contentIntent).getSavedIntent();
        NotificationDetailActivity activity = Robolectric.buildActivity(NotificationDetailActivity.class, detail).setup().get();
        assertEquals(text, ((TextView) activity.findViewById(R.id.textViewMessage)).getText().toString());
        printer.close();
    }

    @Test
    public void serviceStartWithoutALinkStartsTheService() {
        runner = new ServiceRunner();
        // An intent with no data URI, so there is no import link to follow.
        Robolectric.buildActivity(ServiceStartActivity.class, new Intent()).setup();
        runner.turn();
        assertTrue(runner.isRunning());
    }

    @Test
    public void logScreenShowsCopiesAndSavesTheLog() throws Exception {
        RunningDriver.streamLogToLogcatStandIn();
        runner = new ServiceRunner();
        ControlPanelActivity panel = Robolectric.setupActivity(ControlPanelActivity.class);
        // Turns for at least 300 ms, carrying out any start requests the panel has sent before
        // anything is logged.
        runner.turnFor(300);
        AppLog.w("log screen marker");
        File logFile = PrintService.getLogFile(context);
        // Polls for up to 20 seconds until the log file exists and holds the marker; a read error
        // counts as not yet.
        runner.turnUntil(() -> {
            try {
                return logFile.isFile() && Files.readString(logFile.toPath()).contains("log screen marker");
            } catch (java.io.IOException e) {
                return false;
            }
        });

        shadowOf(panel).clickMenuItem(R.id.itemShowLog);
        // Robolectric records the started intent but does not launch it, so the log screen is
        // built from that intent here.
        Intent showLog = shadowOf(panel).getNextStartedActivity();
        LogListActivity log = Robolectric.buildActivity(LogListActivity.class, showLog).setup().get();
        ListView list = log.findViewById(R.id.listViewLog);
        boolean shown = false;
        // Passes if any row of the list contains the marker.
        for (int n = 0; n < list.getAdapter().getCount(); n++) {
            shown |= list.getAdapter().getItem(n).toString().contains("log screen marker");
        }
        assertTrue(shown);

        shadowOf(log).clickMenuItem(R.id.itemCopy);
        android.content.ClipboardManager clipboard = (android.content.ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        assertTrue(clipboard.getPrimaryClip().getItemAt(0).getText().toString().contains("log screen marker"));

        shadowOf(log).clickMenuItem(R.id.itemSave);
        // Chooses the "other" option, types the full path and presses the positive button; idling
        // runs the work the click posted before the file is read.
        AlertDialog save = (AlertDialog) ShadowDialog.getLatestDialog();
        ((android.widget.RadioButton) save.findViewById(R.id.radioButtonOther)).setChecked(true);
        File saved = new File(folder.getRoot(), "saved.log");
        ((android.widget.EditText) save.findViewById(R.id.editTextFileName)).setText(saved.getPath());
        save.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(Files.readString(saved.toPath()).contains("log screen marker"));
    }
}
