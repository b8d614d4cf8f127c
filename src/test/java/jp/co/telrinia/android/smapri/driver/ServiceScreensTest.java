/*
 * Drives the app's screens under Robolectric against a PrintService run by ServiceRunner and a
 * PrinterStandIn on a local TCP port, checking both what the screens show and what reaches the
 * printer. Before each test, start builds a fresh printer thread and runner, and after it stop
 * tears both down. Blocking work, such as HTTP requests and waiting for printed text, goes through
 * runner.whileTurning, which keeps the main looper turning while another thread waits. Screen
 * actions that only post work are followed by turn, turnFor or turnUntil. The helpers change,
 * enterPassword and enterText imitate a user tapping preferences and confirming dialogs.
 */
package jp.co.telrinia.android.smapri.driver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.app.Activity;
import android.net.Uri;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.widget.EditText;
import android.preference.PreferenceManager;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.AndroidKeyStoreStandIn;
import stubs.PrinterStandIn;

/** The screens that work through the running PrintService and the printer stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ServiceScreensTest {
    /**
     * The application context, used to start the service, read strings and reach the default
     * shared preferences.
     */
    private final Context context = RuntimeEnvironment.getApplication();
    private ServiceRunner runner;
    /**
     * Everywhere the service or the HTTP requests need the printer's port, it is read back with
     * getPort.
     */
    private PrinterStandIn printer;

    @Before
    public void start() throws Exception {
        // Logging and the key store provider are set up before the runner, because the runner's
        // constructor already builds the PrintService object.
        RunningDriver.streamLogToLogcatStandIn();
        AndroidKeyStoreStandIn.register();
        printer = new PrinterStandIn(0, "status3");
        // The printer runs on its own thread so it can accept the service's connection while the
        // test thread turns the looper.
        new Thread(printer).start();
        runner = new ServiceRunner();
    }

    @After
    public void stop() throws Exception {
        // runner.stop destroys the service only if it was created, so tests that never start it
        // tear down without error.
        runner.stop();
        printer.close();
    }

    /**
     * startService only queues the intent. turn then delivers it, creating the service and running
     * its start command, before the SetPort request points the service at the printer's port with
     * the status3 protocol.
     */
    private void startService() throws Exception {
        context.startService(new Intent(context, PrintService.class));
        runner.turn();
        runner.get("/Printer/SetPort?__device_type=tcpip&__address=127.0.0.1:" + printer.getPort() + "&__protocol=status3");
    }

    /**
     * Waits on a worker thread for the printer to receive data containing the text while the
     * looper turns. After 60 seconds whileTurning stops turning, and the one-second future.get
     * then throws if the data never came.
     */
    private String awaitPrinted(String text) throws Exception {
        return runner.whileTurning(() -> printer.awaitReceived(text));
    }

    @Test
    public void spoolerScreenPausesResumesAndDeletesJobs() throws Exception {
        // Pausing first keeps the two jobs sent next in the spooler, so the list can be counted
        // and edited before anything prints.
        startService();
        SpoolerActivity activity = Robolectric.buildActivity(SpoolerActivity.class).setup().get();
        runner.turn();
        shadowOf(activity).clickMenuItem(R.id.itemPause);
        assertTrue(runner.service().getSpooler().isPaused());

        assertTrue(runner.get("/Printer/SendCommand?__command=%5EA%5EH0100FIRST%5EQ1%5EZ").contains("<result>OK</result>"));
        assertTrue(runner.get("/Printer/SendCommand?__command=%5EA%5EH0100SECOND%5EQ1%5EZ").contains("<result>OK</result>"));
        ListView jobs = activity.findViewById(R.id.listViewPrintJobs);
        // The list only refreshes as the looper runs, so the count is polled with turnUntil rather
        // than read at once.
        runner.turnUntil(() -> jobs.getAdapter().getCount() == 2);
        assertEquals(2, jobs.getAdapter().getCount());

        // A long click on position 0 and a confirm delete the first job, FIRST, which leaves one
        // job.
        jobs.getOnItemLongClickListener().onItemLongClick(jobs, null, 0, 0);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        runner.turnUntil(() -> jobs.getAdapter().getCount() == 1);
        assertEquals(1, jobs.getAdapter().getCount());

        // Resuming prints the job that remains. The check that no received data mentions FIRST
        // shows that the deleted job never went out.
        shadowOf(activity).clickMenuItem(R.id.itemResume);
        awaitPrinted("SECOND");
        assertTrue(printer.getReceived().stream().noneMatch(received -> received.contains("FIRST")));

        // The spooler is paused again so THIRD stays queued until Delete All removes it.
        shadowOf(activity).clickMenuItem(R.id.itemPause);
        runner.get("/Printer/SendCommand?__command=%5EA%5EH0100THIRD%5EQ1%5EZ");
        shadowOf(activity).clickMenuItem(R.id.itemDeleteAll);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        runner.turnUntil(() -> jobs.getAdapter().getCount() == 0);
        assertEquals(0, jobs.getAdapter().getCount());
    }

    @Test
    public void controlPanelRunsTheServiceConnectsAndTestPrints() throws Exception {
        // Setting up the panel makes it ask for the service, and turnFor delivers that request, so
        // the service is running when the labels are read.
        ControlPanelActivity panel = Robolectric.setupActivity(ControlPanelActivity.class);
        runner.turnFor(200);
        assertTrue(runner.isRunning());
        assertEquals("Version 1.0.0", ((TextView) panel.findViewById(R.id.textViewVersion)).getText().toString());
        assertEquals("http://localhost:8080/", ((TextView) panel.findViewById(R.id.textViewServerPort)).getText().toString());
        assertTrue(((ToggleButton) panel.findViewById(R.id.toggleButtonServerStatus)).isChecked());
        runner.get("/Printer/SetPort?__device_type=tcpip&__address=127.0.0.1:" + printer.getPort() + "&__protocol=status3");

        panel.findViewById(R.id.toggleButtonPrinterConnectionStatus).performClick();
        // Connecting happens in the background, so isPrinterConnected is polled on a worker
        // thread. The assertion right after the second click expects the disconnect to take effect
        // without turning the looper.
        runner.whileTurning(() -> { while (!runner.service().isPrinterConnected()) Thread.sleep(20); return null; });
        panel.findViewById(R.id.toggleButtonPrinterConnectionStatus).performClick();
        assertTrue(!runner.service().isPrinterConnected());

        panel.findViewById(R.id.buttonTestPrint).performClick();
        // The printer reports the escape byte as "<ESC>", so this checks that a real command
        // stream arrived.
        assertTrue(awaitPrinted("SMAPRI TESTPRINT").contains("<ESC>A"));
        // The completion toast appears only after the looper runs the service's callback, so it is
        // polled while turning.
        runner.whileTurning(() -> {
            while (!context.getString(R.string.message_test_print_completed).equals(ShadowToast.getTextOfLatestToast())) Thread.sleep(20);
            return null;
        });

        shadowOf(panel).clickMenuItem(R.id.itemShowSpooler);
        assertEquals(SpoolerActivity.class.getName(), shadowOf(panel).getNextStartedActivity().getComponent().getClassName());
        shadowOf(panel).clickMenuItem(R.id.itemVersionInformation);
        assertEquals(VersionInformationActivity.class.getName(), shadowOf(panel).getNextStartedActivity().getComponent().getClassName());

        // The server toggle does not stop the service itself. It starts an activity whose data is
        // the stop URI, and building ServiceStopActivity from that intent sends the stop request
        // that turnUntil delivers.
        panel.findViewById(R.id.toggleButtonServerStatus).performClick();
        Intent stop = shadowOf(panel).getNextStartedActivity();
        assertEquals(Uri.parse("smapri:///Service/Stop"), stop.getData());
        Robolectric.buildActivity(ServiceStopActivity.class, stop).setup();
        runner.turnUntil(() -> !runner.isRunning());
        assertTrue(!runner.isRunning());
    }

    @Test
    public void testPrintOverHttpsReachesThePrinter() throws Exception {
        // These preferences are written before the panel exists, so the service starts with HTTPS
        // and the LAN printer already chosen, and Wi-Fi is not switched on automatically.
        PreferenceManager.getDefaultSharedPreferences(context).edit()
            .putString("server_protocol", "https").putBoolean("lan_printer_enabled", true)
            .putString("ip_address", "127.0.0.1").putString("tcp_port", Integer.toString(printer.getPort()))
            .putString("printer_type", "status3").putBoolean("wifi_automatic_enabling", false).commit();
        ControlPanelActivity panel = Robolectric.setupActivity(ControlPanelActivity.class);
        runner.turnFor(200);
        assertEquals("https://localhost:8080/", ((TextView) panel.findViewById(R.id.textViewServerPort)).getText().toString());
        panel.findViewById(R.id.buttonTestPrint).performClick();
        assertTrue(awaitPrinted("SMAPRI TESTPRINT").contains("<ESC>A"));
    }

    /**
     * The confirm may post work such as the next dialog, so the main looper is idled afterwards;
     * the next getLatestDialog then sees it.
     */
    private static void enterPassword(String password) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.editTextPassword)).setText(password);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void restrictedServerSettingsAskForThePasswordSetOnTheRestrictionScreen() throws Exception {
        RestrictionSettingsActivity restriction = Robolectric.setupActivity(RestrictionSettingsActivity.class);
        CheckBoxPreference enabled = (CheckBoxPreference) restriction.findPreference("restriction_enabled");
        enabled.getOnPreferenceChangeListener().onPreferenceChange(enabled, true);
        // Enabling the restriction shows two password dialogs in turn, and the checkbox is checked
        // only after both are confirmed.
        enterPassword("1234");
        enterPassword("1234");
        assertTrue(enabled.isChecked());

        ControlPanelActivity panel = Robolectric.setupActivity(ControlPanelActivity.class);
        runner.turnFor(100);
        shadowOf(panel).clickMenuItem(R.id.itemServerSettings);
        // A wrong password starts no activity; the right one opens ServerSettingsActivity.
        enterPassword("9999");
        assertEquals(null, shadowOf(panel).getNextStartedActivity());
        shadowOf(panel).clickMenuItem(R.id.itemServerSettings);
        enterPassword("1234");
        assertEquals(ServerSettingsActivity.class.getName(), shadowOf(panel).getNextStartedActivity().getComponent().getClassName());

        ((CheckBoxPreference) restriction.findPreference("restriction_server_settings_enabled")).setChecked(false);
        // The restriction item in server settings also asks for the password, then opens the
        // restriction screen with the password passed in an extra.
        ServerSettingsActivity server = Robolectric.setupActivity(ServerSettingsActivity.class);
        android.preference.Preference restrictionItem = server.findPreference("restriction");
        restrictionItem.getOnPreferenceClickListener().onPreferenceClick(restrictionItem);
        enterPassword("1234");
        Intent openRestriction = shadowOf(server).getNextStartedActivity();
        assertEquals("1234", openRestriction.getStringExtra(context.getString(R.string.intent_data_name_restriction_password)));
    }

    @Test
    public void importedKeyStoreIsSavedWithItsPasswordsAndServesHttps() throws Exception {
        // The key store is copied next to the default import settings file. Files.copy throws if
        // server.keystore is already there.
        File directory = new File(UserDefaults.getDefaultImportSettingsFileLocation()).getParentFile();
        directory.mkdirs();
        File keyStore = new File(directory, "server.keystore");
        try (java.io.InputStream input = context.getResources().openRawResource(R.raw.localhost)) {
            java.nio.file.Files.copy(input, keyStore.toPath());
        }
        ServerSettingsActivity settings = Robolectric.setupActivity(ServerSettingsActivity.class);
        ListPreference type = (ListPreference) settings.findPreference("server_certificate_type");
        // Choosing "import" makes the settings screen start the certificate screen for a result.
        // That intent is used both to build the screen and to hand the result back.
        type.getOnPreferenceChangeListener().onPreferenceChange(type, "import");
        Intent importKeyStore = shadowOf(settings).getNextStartedActivityForResult().intent;

        ServerCertificateActivity certificate = Robolectric.buildActivity(ServerCertificateActivity.class, importKeyStore).setup().get();
        // Picking the first listed key store brings up two password dialogs, and both must be
        // confirmed before the screen sets RESULT_OK.
        shadowOf((ListView) certificate.findViewById(R.id.listViewKeyStore)).performItemClick(0);
        enterPassword("SmaPri_Driver");
        enterPassword("SmaPri_Driver");
        assertEquals(Activity.RESULT_OK, shadowOf(certificate).getResultCode());

        // Delivering the result makes the settings screen save the certificate type and password.
        // The raw preference must not hold the password in plain form, though the getter returns
        // it.
        shadowOf(settings).receiveResult(importKeyStore, Activity.RESULT_OK, shadowOf(certificate).getResultIntent());
        UserDefaults defaults = UserDefaults.getStandardUserDefaults(context);
        assertEquals(ServerCertificateType.CUSTOM, defaults.getServerCertificateType());
        assertEquals("SmaPri_Driver", defaults.getCustomKeyStorePassword());
        String stored = PreferenceManager.getDefaultSharedPreferences(context).getString("custom_key_store_password", "");
        assertTrue(!stored.contains("SmaPri_Driver"));

        // HTTPS is selected before the start request, so the service created by turn uses the
        // imported key store and the TLS request gets an OK reply.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("server_protocol", "https").commit();
        context.startService(new Intent(context, PrintService.class));
        runner.turn();
        assertTrue(runner.service().isTlsEnabled());
        String reply = runner.whileTurning(() -> RunningDriver.fetchOverTls(context, "https://localhost:8080/Spooler/Status"));
        assertTrue(reply, reply.contains("<result>OK</result>"));
    }

    /** Changes a preference as a tap would: the listener first, the value only if it agrees. */
    private static void change(android.preference.Preference preference, Object value) {
        // With no listener the value is set directly, and a listener that returns false leaves the
        // preference unchanged. The value must be a Boolean for a checkbox and a String for list
        // and text preferences; a preference of any other kind is left as it is.
        android.preference.Preference.OnPreferenceChangeListener listener = preference.getOnPreferenceChangeListener();
        if (listener == null || listener.onPreferenceChange(preference, value)) {
            if (preference instanceof CheckBoxPreference) ((CheckBoxPreference) preference).setChecked((Boolean) value);
            if (preference instanceof ListPreference) ((ListPreference) preference).setValue((String) value);
            if (preference instanceof android.preference.EditTextPreference) ((android.preference.EditTextPreference) preference).setText((String) value);
        }
    }

    /**
     * Works like enterPassword for any field id in the latest dialog.
     */
    private static void enterText(int id, String text) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(id)).setText(text);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void printerSettingsChooseTheLanPrinterAndTheBluetoothOptions() throws Exception {
        PrinterSettingsActivity settings = Robolectric.setupActivity(PrinterSettingsActivity.class);
        runner.turn();
        // These four changes select the LAN printer. The type's summary shows the label for
        // "status3", not the raw value.
        change(settings.findPreference("lan_printer_enabled"), true);
        change(settings.findPreference("ip_address"), "127.0.0.1");
        change(settings.findPreference("tcp_port"), Integer.toString(printer.getPort()));
        change(settings.findPreference("printer_type"), "status3");
        assertEquals("Status 3 printer", settings.findPreference("printer_type").getSummary().toString());
        UserDefaults defaults = UserDefaults.getStandardUserDefaults(context);
        assertTrue(defaults.isLanPrinterEnabled());
        assertEquals(printer.getPort(), defaults.getLanPrinterTcpPort());

        // Enabling the filter opens a dialog for the filter string, which enterText fills and
        // confirms before the saved values are checked.
        change(settings.findPreference("bluetooth_device_filter_enabled"), true);
        enterText(R.id.editTextFilterString, "LX");
        assertTrue(defaults.isBluetoothDeviceFilterEnabled());
        assertEquals("LX", defaults.getBluetoothDeviceFilterString());

        change(settings.findPreference("bluetooth_auto_bonding_enabled"), true);
        enterText(R.id.editTextPinCode, "1234");
        assertTrue(defaults.isBluetoothAutoBondingEnabled());
        assertEquals("1234", defaults.getBluetoothAutoBondingPinCode());

        // Choosing this entry opens device discovery for a result. The address returned in that
        // result becomes the preference's value, as the last assertion checks.
        change(settings.findPreference("bluetooth_device_address"), "--:--:--:--:--:--");
        Intent discovery = shadowOf(settings).getNextStartedActivityForResult().intent;
        assertEquals(BluetoothDeviceDiscoveryActivity.class.getName(), discovery.getComponent().getClassName());
        shadowOf(settings).receiveResult(discovery, Activity.RESULT_OK, new Intent()
            .putExtra(context.getString(R.string.intent_data_name_bluetooth_device_address), "00:11:22:33:44:77"));
        assertEquals("00:11:22:33:44:77", ((ListPreference) settings.findPreference("bluetooth_device_address")).getValue());
    }
}
