/*
 * Settings screen that shows and edits the server protocol, certificate type, port, log level,
 * restriction access and import settings file location, built from a preference XML resource.
 * onCreate finds each preference by its string-resource key, attaches a change listener and writes
 * an initial summary. Between onStart and onStop the activity binds to PrintService without
 * creating it; while bound, the protocol and port summaries compare the stored setting with what
 * the running server reports and say when a change takes effect only after a restart. Listener
 * failures go through showErrorDialog, which gives each distinct message its own managed dialog
 * id. Choosing the last certificate type entry opens ServerCertificateActivity, whose result
 * selects the custom type and saves its passwords.
 */
package jp.co.telrinia.android.smapri.driver;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.text.Editable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;

import java.io.File;
import java.util.ArrayList;
import java.util.Locale;

import jp.co.telrinia.android.smapri.driver.utils.HttpServer;

public class ServerSettingsActivity extends PreferenceActivity
{
	/**
	 * Passed to startActivityForResult in showServerCertificate and matched again in
	 * onActivityResult to handle the key store import result.
	 */
	private static final int REQUEST_CODE_IMPORT_KEY_STORE				= 1;

	/**
	 * Set in onServiceConnected and cleared in onStop and onServiceDisconnected; while null the
	 * summaries cannot see the running server and show only the stored settings.
	 */
	private PrintService					mPrintService					= null;
	private ListPreference					mListPreferenceServerProtocol	= null;
	private ListPreference					mListPreferenceServerCertificateType	= null;
	private ListPreference					mListPreferenceServerPort		= null;
	private ListPreference					mListPreferenceLogLevel			= null;
	private PreferenceScreen				mPreferenceScreenRestriction	= null;
	private EditTextPreference				mEditTextPreferenceImportSettingsFileLocation	= null;

	private static final int DIALOG_ID_RESTRICTION_PASSWORD_ENTER = 2;
	/**
	 * Error dialogs take ids from this value upward, one per distinct message, so id 3 maps to
	 * mErrorDialogMessages index 0; the base must stay above the password dialog id so the two
	 * never collide.
	 */
	private static final int DIALOG_ID_ERROR_START = 3;
	/**
	 * Created lazily in showErrorDialog and only ever appended to, so a message keeps the same
	 * index, and therefore the same dialog id, for the life of this activity instance.
	 */
	private ArrayList<String> mErrorDialogMessages = null;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Must run before the findPreference calls below; without it they return null and the
		// listener calls throw.
		addPreferencesFromResource(R.xml.server_settings);

		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);

		String serverProtocolKey = getString(R.string.preference_server_protocol);
		mListPreferenceServerProtocol = (ListPreference)findPreference(serverProtocolKey);
		mListPreferenceServerProtocol.setOnPreferenceChangeListener(listPreferenceServerProtocol_PreferenceChange);
		// The service is not bound yet (that happens in onStart), so this summary reflects only
		// the stored value; onServiceConnected recomputes it once the running protocol is known.
		updateServerProtocolSummary();
		// Read with a null default; updateServerCertificateTypeEnabled turns null into the first
		// protocol entry value.
		String serverProtocol = sharedPreferences.getString(serverProtocolKey, null);

		String serverCertificateTypeKey = getString(R.string.preference_server_certificate_type);
		mListPreferenceServerCertificateType = (ListPreference)findPreference(serverCertificateTypeKey);
		mListPreferenceServerCertificateType.setOnPreferenceChangeListener(listPreferenceServerCertificateType_PreferenceChange);
		// Filters the entries before the summary is written, so the custom type is listed only
		// when its key store file exists or it is already the selected value.
		updateServerCertificateTypeEntries();
		String serverCertificateType = sharedPreferences.getString(serverCertificateTypeKey, null);
		updateServerCertificateTypeSummary(serverCertificateType);
		updateServerCertificateTypeEnabled(serverProtocol);

		String serverPortKey = getString(R.string.preference_server_port);
		mListPreferenceServerPort = (ListPreference)findPreference(serverPortKey);
		mListPreferenceServerPort.setOnPreferenceChangeListener(listPreferenceServerPort_PreferenceChange);
		updateServerPortSummary();

		String logLevelKey = getString(R.string.preference_log_level);
		mListPreferenceLogLevel = (ListPreference)findPreference(logLevelKey);
		mListPreferenceLogLevel.setOnPreferenceChangeListener(listPreferenceLogLevel_PreferenceChange);
		String logLevelString = sharedPreferences.getString(logLevelKey, "");
		// -1 marks an unset level: an empty or non-numeric stored string leaves it, and
		// updateLogLevelSummary then shows the default-level summary.
		int logLevel = -1;
		try {
			logLevel = Integer.parseInt(logLevelString);
		} catch(NumberFormatException e) {
		}
		updateLogLevelSummary(logLevel);

		String restrictionKey = getString(R.string.preference_restriction);
		mPreferenceScreenRestriction = (PreferenceScreen)findPreference(restrictionKey);
		mPreferenceScreenRestriction.setOnPreferenceClickListener(preferenceScreenRestriction_PreferenceClick);

		String importSettingsFileLocationKey = getString(R.string.preference_import_settings_file_location);
		mEditTextPreferenceImportSettingsFileLocation = (EditTextPreference)findPreference(importSettingsFileLocationKey);
		mEditTextPreferenceImportSettingsFileLocation.setOnPreferenceChangeListener(editTextPreferenceImportSettingsFileLocation_PreferenceChange);
		String importSettingsFileLocation = sharedPreferences.getString(importSettingsFileLocationKey, null);
		updateImportSettingsFileLocationSummary(importSettingsFileLocation);
	}

	@Override
	protected void onStart()
	{
		super.onStart();

		Intent intent = new Intent(this, PrintService.class);
		// Flags of 0 mean the bind does not create PrintService; onServiceConnected fires only
		// once the service is running.
		bindService(intent, printService_ServiceConnection, 0);
	}

	@Override
	protected void onStop()
	{
		// Pairs with the bind in onStart; the field is cleared here because an explicit unbind
		// does not call onServiceDisconnected.
		unbindService(printService_ServiceConnection);
		mPrintService = null;

		super.onStop();
	}

	@Override
	protected Dialog onCreateDialog(int id)
	{
		// One builder serves both the password dialog and the error dialogs; an id matching
		// neither leaves dialog null.
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(ServerSettingsActivity.this);
		Dialog dialog = null;
		switch(id) {
		case DIALOG_ID_RESTRICTION_PASSWORD_ENTER:
			alertDialogBuilder.setTitle(R.string.restriction_password_enter_title);
			alertDialogBuilder.setMessage(R.string.restriction_password_enter_message);

			LayoutInflater layoutInflater = getLayoutInflater();

			// When the activity has a view with this id, inflate attaches the layout to it and
			// returns that root; when it does not, the root is null and inflate returns the
			// inflated layout itself.
			ViewGroup passwordInputRoot = (ViewGroup)findViewById(R.id.linearLayoutPasswordInputRoot);
			View passwordView = layoutInflater.inflate(R.layout.password_input, passwordInputRoot);
			alertDialogBuilder.setView(passwordView);
			// The password check happens in dialogRestrictionPasswordEnter_PositiveButton_Click;
			// the cancel button only dismisses.
			alertDialogBuilder.setPositiveButton(R.string.ok, dialogRestrictionPasswordEnter_PositiveButton_Click);
			alertDialogBuilder.setNegativeButton(R.string.cancel, null);
			dialog = alertDialogBuilder.create();
			break;
		}
		if (dialog == null && mErrorDialogMessages != null) {
			// Reverses the id scheme of showErrorDialog, e.g. id 4 gives index 1, the second
			// stored message; ids outside the list yield no dialog.
			int messageIndex = (id - DIALOG_ID_ERROR_START);
			if (messageIndex >= 0 && messageIndex < mErrorDialogMessages.size()) {
				String titleFormat = getString(R.string.error_title);
				String title = String.format(titleFormat, getTitle());
				alertDialogBuilder.setTitle(title);
				String message = mErrorDialogMessages.get(messageIndex);
				alertDialogBuilder.setMessage(message);
				alertDialogBuilder.setPositiveButton(R.string.ok, null);
				dialog = alertDialogBuilder.create();
			}
		}
		return dialog;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		switch(requestCode) {
		case REQUEST_CODE_IMPORT_KEY_STORE:
			if (resultCode == RESULT_OK) {
				String customKeyStorePasswordDataName = getString(R.string.intent_data_name_custom_key_store_password);
				String customPrivateKeyPasswordDataName = getString(R.string.intent_data_name_custom_private_key_password);

				// A missing extra or a null value becomes an empty string, so the saved passwords
				// are never null.
				String customKeyStorePassword = (data.hasExtra(customKeyStorePasswordDataName) ? data.getStringExtra(customKeyStorePasswordDataName) : null);
				if (customKeyStorePassword == null) {
					customKeyStorePassword = "";
				}
				String customPrivateKeyPassword = (data.hasExtra(customPrivateKeyPasswordDataName) ? data.getStringExtra(customPrivateKeyPasswordDataName) : null);
				if (customPrivateKeyPassword == null) {
					customPrivateKeyPassword = "";
				}
				Resources resources = getResources();
				String[] serverCertificateTypes = resources.getStringArray(R.array.server_certificate_types);
				String serverCertificateTypeCustomString = ServerCertificateType.CUSTOM.toString();
				int entryIndex = -1;
				// Finds the first position of the CUSTOM type in server_certificate_types and uses
				// the same position in the entry values array, so the two arrays must be kept in
				// matching order.
				for(int n = 0; n < serverCertificateTypes.length && entryIndex < 0; n++) {
					if (serverCertificateTypeCustomString.equals(serverCertificateTypes[n])) {
						entryIndex = n;
					}
				}
				if (entryIndex >= 0) {
					String[] serverCertificateTypeEntryValues = resources.getStringArray(R.array.server_certificate_type_entry_values);
					String settingValue = serverCertificateTypeEntryValues[entryIndex];
					// ListPreference.setValue persists the value without calling the change
					// listener, so selecting the custom type here does not reopen the import
					// screen.
					mListPreferenceServerCertificateType.setValue(settingValue);

					SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
					SharedPreferences.Editor editor = defaultSharedPreferences.edit();
					// Both passwords are put into one editor; the commit in finally runs even if a
					// setter throws, so whatever was put before the failure is still saved.
					try {
						UserDefaults userDefaults = UserDefaults.getStandardUserDefaults(this);
						userDefaults.setCustomKeyStorePassword(editor, customKeyStorePassword);
						userDefaults.setCustomPrivateKeyPassword(editor, customPrivateKeyPassword);
					} catch(Exception e) {
						String exceptionMessage = e.getMessage();
						if (exceptionMessage == null) {
							exceptionMessage = "";
						}
						String message;
						// A null or empty exception message selects the plain message; otherwise
						// the exception text is inserted into the formatted one.
						if (exceptionMessage.length() <= 0) {
							message = getString(R.string.password_not_saved);
						} else {
							String messageFormat = getString(R.string.password_not_saved_with_message);
							message = String.format(Locale.US, messageFormat, exceptionMessage);
						}

						showErrorDialog(message);
					} finally {
						editor.commit();
					}
					updateServerCertificateTypeSummary(settingValue);
				}
				// Rebuilt after the import because the custom key store file may now exist, making
				// the custom entry available.
				updateServerCertificateTypeEntries();
			}
			break;
		}
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		// Runs each time the managed dialog is shown, while onCreateDialog runs only once, so the
		// previous password is cleared here and the soft keyboard is requested to appear.
		switch(id) {
		case DIALOG_ID_RESTRICTION_PASSWORD_ENTER:
			EditText editText = (EditText)dialog.findViewById(R.id.editTextPassword);
			if (editText != null) {
				editText.setText("");
			}
			Window window = dialog.getWindow();
			if (window != null) {
				window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
			}
			break;
		}
	}

	private void updateServerProtocolSummary()
	{
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
		String serverProtocolKey = getString(R.string.preference_server_protocol);
		// An unset protocol is passed as an empty string, which the overload treats as the default
		// entry.
		String serverProtocol = sharedPreferences.getString(serverProtocolKey, "");
		updateServerProtocolSummary(serverProtocol);
	}

	private void updateServerProtocolSummary(String serverProtocol)
	{
		// The running protocol comes from the service's TLS flag; it stays empty when the service
		// is unbound or not ready, which turns off the restart notice below.
		String runningServerProtocol = "";
		if (mPrintService == null) {
			runningServerProtocol = "";
		} else if (!mPrintService.isReady()) {
			runningServerProtocol = "";
		} else {
			boolean isTlsEnabled = mPrintService.isTlsEnabled();
			if (isTlsEnabled) {
				runningServerProtocol = "https";
			} else {
				runningServerProtocol = "http";
			}
		}
		Resources resources = getResources();
		String[] entries = resources.getStringArray(R.array.server_protocol_entries);
		String[] entryValues = resources.getStringArray(R.array.server_protocol_entry_values);

		String defaultValue = null, defaultValueEntry = null;
		String serverProtocolEntry = null;
		// Walks the shorter of the two arrays; the first pair becomes the default, and the setting
		// is matched case-insensitively, a later match replacing an earlier one.
		final int length = Math.min(entries.length, entryValues.length);
		for(int n = 0; n < length; n++) {
			if (defaultValue == null && defaultValueEntry == null) {
				defaultValue = entryValues[n];
				defaultValueEntry = entries[n];
			}
			if (serverProtocol.equalsIgnoreCase(entryValues[n])) {
				serverProtocolEntry = entries[n];
			}
		}
		if (serverProtocol == null) {
			serverProtocol = "";
		}
		if (defaultValue == null) {
			defaultValue = "";
		}
		if (serverProtocolEntry == null) {
			serverProtocolEntry = serverProtocol;
		}
		if (defaultValueEntry == null) {
			defaultValueEntry = defaultValue;
		}
		String serverProtocolSetting, serverProtocolSettingEntry;
		// An empty setting means the default entry is in effect, so the default value and label
		// stand in for it.
		if (serverProtocol.length() <= 0) {
			serverProtocolSetting = defaultValue;
			serverProtocolSettingEntry = defaultValueEntry;
		} else {
			serverProtocolSetting = serverProtocol;
			serverProtocolSettingEntry = serverProtocolEntry;
		}

		String message;
		// Example: the running server uses TLS ("https") while the setting is "http", so the
		// summary says the configured entry applies after a restart; otherwise an empty setting
		// shows the default summary and any other shows both the chosen and default entries.
		if (runningServerProtocol.length() > 0 && !runningServerProtocol.equalsIgnoreCase(serverProtocolSetting)) {
			String summaryFormat = getString(R.string.server_protocol_after_restart_summary);
			message = String.format(summaryFormat, serverProtocolSettingEntry);
		} else if (serverProtocol.length() <= 0) {
			String summaryFormat = getString(R.string.server_protocol_summary_default);
			message = String.format(summaryFormat, defaultValueEntry);
		} else {
			String summaryFormat = getString(R.string.server_protocol_summary);
			message = String.format(summaryFormat, serverProtocolEntry, defaultValueEntry);
		}
		mListPreferenceServerProtocol.setSummary(message);
	}

	/**
	 * Rebuilds the choices shown by the certificate type list from the full resource arrays,
	 * dropping entries that cannot currently be used.
	 */
	private void updateServerCertificateTypeEntries()
	{
		String currentValue = mListPreferenceServerCertificateType.getValue();
		if (currentValue == null) {
			currentValue = "";
		}

		Resources resources = getResources();
		String[] allEntries = resources.getStringArray(R.array.server_certificate_type_entries);
		String[] allEntryValues = resources.getStringArray(R.array.server_certificate_type_entry_values);
		String[] serverCertificateTypes = resources.getStringArray(R.array.server_certificate_types);
		String serverCertificateTypeCustomString = ServerCertificateType.CUSTOM.toString();

		File customKeyStoreFile = HttpServer.getCustomKeyStoreFile(this);
		boolean customKeyStoreFileExists = customKeyStoreFile.isFile();

		ArrayList<String> entryList = new ArrayList<String>();
		ArrayList<String> entryValueList = new ArrayList<String>();

		int count = Math.min(allEntries.length, allEntryValues.length);
		for(int n = 0; n < count; n++) {
			boolean valid = true;
			// An entry is dropped only when it is the CUSTOM type, is not the current value and no
			// regular key store file exists; keeping the current value lets the list still show
			// the selection. Example: current value is another type and no file exists, so the
			// custom entry is left out.
			if (!currentValue.equals(allEntryValues[n]) && n < serverCertificateTypes.length && serverCertificateTypeCustomString.equals(serverCertificateTypes[n])) {
				valid = customKeyStoreFileExists;
			}
			if (valid) {
				entryList.add(allEntries[n]);
				entryValueList.add(allEntryValues[n]);
			}
		}

		// Converting through zero-length arrays yields arrays sized to the kept entries, in their
		// original order.
		CharSequence[] entries = entryList.toArray(new CharSequence[0]);
		CharSequence[] entryValues = entryValueList.toArray(new CharSequence[0]);
		mListPreferenceServerCertificateType.setEntries(entries);
		mListPreferenceServerCertificateType.setEntryValues(entryValues);
	}

	private void updateServerCertificateTypeSummary(String serverCertificateTypeString)
	{
		if (serverCertificateTypeString == null) {
			serverCertificateTypeString = "";
		}
		Resources resources = getResources();
		String[] entries = resources.getStringArray(R.array.server_certificate_type_entries);
		String[] entryValues = resources.getStringArray(R.array.server_certificate_type_entry_values);
		String[] types = resources.getStringArray(R.array.server_certificate_types);

		String selectedEntry = null;
		String selectedType = null;
		// Stops at the first entry value equal to the setting; an unknown or empty setting falls
		// back to the first entry and type.
		for(int n = 0; n < entries.length && selectedEntry == null; n++) {
			if (serverCertificateTypeString.equals(entryValues[n])) {
				if (n < entries.length) {
					selectedEntry = entries[n];
				}
				if (n < types.length) {
					selectedType = types[n];
				}
			}
		}
		if (selectedEntry == null) {
			selectedEntry = entries[0];
			selectedType = types[0];
		}

		// The default-type summary format is used only when the selected type string equals
		// DEFAULT; every other type uses the general format.
		boolean isDefault;
		if (selectedType == null) {
			isDefault = false;
		} else {
			String defaultString = ServerCertificateType.DEFAULT.toString();
			isDefault = defaultString.equals(selectedType);
		}
		String summaryFormat;
		if (isDefault) {
			summaryFormat = getString(R.string.server_certificate_type_summary_default);
		} else {
			summaryFormat = getString(R.string.server_certificate_type_summary);
		}
		String summary = String.format(summaryFormat, selectedEntry);
		mListPreferenceServerCertificateType.setSummary(summary);
	}

	private void updateServerPortSummary()
	{
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);

		String serverPortKey = getString(R.string.preference_server_port);
		String serverPortString = sharedPreferences.getString(serverPortKey, "");
		// 0 marks an unset port: an empty or non-numeric stored string leaves it, and the overload
		// then shows the default-port summary.
		int serverPort = 0;
		try {
			serverPort = Integer.parseInt(serverPortString);
		} catch(NumberFormatException e) {
		}
		updateServerPortSummary(serverPort);
	}

	private void updateServerPortSummary(int serverPort)
	{
		// 0 means the listening port is unknown, either because the service is unbound or not
		// ready, which turns off the restart notice.
		int runningServerPort;
		if (mPrintService == null) {
			runningServerPort = 0;
		} else if (!mPrintService.isReady()) {
			runningServerPort = 0;
		} else {
			runningServerPort = mPrintService.getListeningPort();
		}

		Resources resources = getResources();
		String[] entries = resources.getStringArray(R.array.server_port_entries);
		String[] entryValues = resources.getStringArray(R.array.server_port_entry_values);

		String defaultValueEntry = null;
		String serverPortEntry = null;
		// 8080 is the value treated as the default here; its label comes from the port entries, or
		// is the number itself when no entry value equals it.
		String defaultValueString = Integer.toString(8080);
		String serverPortString = Integer.toString(serverPort);
		final int length = Math.min(entries.length, entryValues.length);
		for(int n = 0; n < length; n++) {
			if (defaultValueString.equals(entryValues[n])) {
				defaultValueEntry = entries[n];
			}
			if (serverPortString.equals(entryValues[n])) {
				serverPortEntry = entries[n];
			}
		}
		if (defaultValueEntry == null) {
			defaultValueEntry = Integer.toString(8080);
		}
		if (serverPortEntry == null) {
			serverPortEntry = Integer.toString(serverPort);
		}

		int serverPortSetting;
		String serverPortSettingEntry;
		// A port of 0 or below is treated as unset, so the default port and its label stand in for
		// the setting.
		if (serverPort <= 0) {
			serverPortSetting = 8080;
			serverPortSettingEntry = defaultValueEntry;
		} else {
			serverPortSetting = serverPort;
			serverPortSettingEntry = serverPortEntry;
		}

		String message;
		// Example: the server listens on 8080 and the setting is 9100, so the summary says the
		// 9100 entry applies after a restart; with the setting unset, 8080 matches and the default
		// summary is shown.
		if (runningServerPort > 0 && runningServerPort != serverPortSetting) {
			String summaryFormat = getString(R.string.server_port_after_restart_summary);
			message = String.format(summaryFormat, serverPortSettingEntry);
		} else if (serverPort <= 0) {
			String summaryFormat = getString(R.string.server_port_summary_default);
			message = String.format(summaryFormat, defaultValueEntry);
		} else {
			String summaryFormat = getString(R.string.server_port_summary);
			message = String.format(summaryFormat, serverPortEntry, defaultValueEntry);
		}
		mListPreferenceServerPort.setSummary(message);
	}

	private void updateLogLevelSummary(int logLevel)
	{
		Resources resources = getResources();
		String[] entries = resources.getStringArray(R.array.log_level_entries);
		String[] entryValues = resources.getStringArray(R.array.log_level_entry_values);

		String defaultValueEntry = null;
		String logLevelEntry = null;
		// 5 is the level treated as the default; its label comes from the log level entries, or is
		// the number itself when none matches.
		String defaultValueString = Integer.toString(5);
		String logLevelString = Integer.toString(logLevel);
		final int length = Math.min(entries.length, entryValues.length);
		for(int n = 0; n < length; n++) {
			if (defaultValueString.equals(entryValues[n])) {
				defaultValueEntry = entries[n];
			}
			if (logLevelString.equals(entryValues[n])) {
				logLevelEntry = entries[n];
			}
		}
		if (defaultValueEntry == null) {
			defaultValueEntry = Integer.toString(5);
		}
		if (logLevelEntry == null) {
			logLevelEntry = Integer.toString(logLevel);
		}

		String message;
		// Unlike the port and protocol summaries, this one never compares with a running value; a
		// negative level always selects the default-level summary.
		if (logLevel < 0) {
			String summaryFormat = getString(R.string.log_level_summary_default);
			message = String.format(summaryFormat, defaultValueEntry);
		} else {
			String summaryFormat = getString(R.string.log_level_summary);
			message = String.format(summaryFormat, logLevelEntry, defaultValueEntry);
		}
		mListPreferenceLogLevel.setSummary(message);
	}

	private void updateImportSettingsFileLocationSummary(String importSettingsFileLocation)
	{
		if (importSettingsFileLocation == null) {
			importSettingsFileLocation = "";
		}
		// An empty or null location shows the default location from UserDefaults instead of a
		// blank summary.
		String s = (importSettingsFileLocation.length() <= 0 ? UserDefaults.getDefaultImportSettingsFileLocation() : importSettingsFileLocation);
		mEditTextPreferenceImportSettingsFileLocation.setSummary(s);
	}

	private void updateServerCertificateTypeEnabled()
	{
		// Uses the value the list holds now, which after a stored change is the new protocol.
		String serverProtocol = mListPreferenceServerProtocol.getValue();
		updateServerCertificateTypeEnabled(serverProtocol);
	}

	private void updateServerCertificateTypeEnabled(String serverProtocol)
	{
		if (serverProtocol == null) {
			serverProtocol = "";
		}
		// An unset protocol falls back to the first protocol entry value; only "https", in any
		// case, enables the certificate type list. Example: null becomes "", then the first entry
		// value.
		if (serverProtocol.length() <= 0) {
			CharSequence[] entryValues = mListPreferenceServerProtocol.getEntryValues();
			if (entryValues.length > 0) {
				serverProtocol = entryValues[0].toString();
			}
		}
		boolean tlsEnabled = serverProtocol.equalsIgnoreCase("https");
		mListPreferenceServerCertificateType.setEnabled(tlsEnabled);
	}

	private void showServerCertificate()
	{
		Intent intent = new Intent(this, ServerCertificateActivity.class);
		// The result comes back to onActivityResult under REQUEST_CODE_IMPORT_KEY_STORE.
		startActivityForResult(intent, REQUEST_CODE_IMPORT_KEY_STORE);
	}

	private void showRestrictionSettings(String password)
	{
		Intent intent = new Intent(this, RestrictionSettingsActivity.class);
		String intentDataNameRestrictionPassword = getString(R.string.intent_data_name_restriction_password);
		// The password is passed to RestrictionSettingsActivity as an intent extra under a name
		// taken from a string resource.
		intent.putExtra(intentDataNameRestrictionPassword, password);
		startActivity(intent);
	}

	private void showErrorDialog(String message)
	{
		if (mErrorDialogMessages == null) {
			mErrorDialogMessages = new ArrayList<String>();
		}
		if (message == null) {
			message = "";
		}
		// Reuses the index of an equal message so the same cached dialog is shown again. Example:
		// the first message is added at index 0 and shown as id 3, a different one becomes index 1
		// and id 4, and repeating the first shows id 3 again.
		int foundIndex = -1;
		int messageCount = mErrorDialogMessages.size();
		for(int n = 0; n < messageCount; n++) {
			String currentMessage = mErrorDialogMessages.get(n);
			if (message.equals(currentMessage)) {
				foundIndex = n;
				break;
			}
		}
		if (foundIndex >= 0) {
			showDialog(foundIndex + DIALOG_ID_ERROR_START);
		} else {
			mErrorDialogMessages.add(message);
			// After the add the new message sits at size minus 1, so its id is that index plus
			// DIALOG_ID_ERROR_START.
			showDialog(mErrorDialogMessages.size() + DIALOG_ID_ERROR_START - 1);
		}
	}

	private ServiceConnection printService_ServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service)
		{
			// Now that the running server can be queried, the protocol and port summaries are
			// recomputed and the certificate type list is re-enabled or disabled.
			mPrintService = ((PrintService.HttpPrintBinder)service).getService();
			updateServerProtocolSummary();
			updateServerPortSummary();
			updateServerCertificateTypeEnabled();
		}

		@Override
		public void onServiceDisconnected(ComponentName className)
		{
			mPrintService = null;
			// After an unexpected disconnect the activity binds again unless it is finishing, so
			// it picks the service up once it is back; the summaries below are recomputed without
			// it, dropping any restart notice.
			if (!isFinishing()) {
				Intent intent = new Intent(ServerSettingsActivity.this, PrintService.class);
				bindService(intent, printService_ServiceConnection, 0);
			}
			updateServerProtocolSummary();
			updateServerPortSummary();
			updateServerCertificateTypeEnabled();
		}
	};

	private Preference.OnPreferenceChangeListener listPreferenceServerProtocol_PreferenceChange = new Preference.OnPreferenceChangeListener() {
		@Override
		public boolean onPreferenceChange(Preference preference, Object newValue)
		{
			// Returning true lets the list store the new value; the summary is built from newValue
			// because the stored preference is not updated until this listener returns.
			boolean result = true;
			if (newValue instanceof String) {
				try {
					String newServerProtocol = (String)newValue;
					updateServerProtocolSummary(newServerProtocol);
					updateServerCertificateTypeEnabled(newServerProtocol);
				} catch(Exception e) {
					// Returning false keeps the old protocol, and the error dialog explains why.
					result = false;

					String message = getString(R.string.invalid_server_protocol);
					showErrorDialog(message);
				}
			}
			return result;
		}
	};

	private Preference.OnPreferenceChangeListener listPreferenceServerCertificateType_PreferenceChange = new Preference.OnPreferenceChangeListener() {
		@Override
		public boolean onPreferenceChange(Preference preference, Object newValue)
		{
			boolean result = true;
			if (newValue instanceof String) {
				try {
					// Looks up the new value among the list's current, possibly filtered, entry
					// values.
					int entryIndex = -1;
					CharSequence[] entryValues = mListPreferenceServerCertificateType.getEntryValues();
					for(int n = 0; n < entryValues.length && entryIndex < 0; n++) {
						CharSequence entryValue = entryValues[n];
						if (entryValue.equals((String)newValue)) {
							entryIndex = n;
						}
					}
					// The last entry opens the certificate import screen instead of being stored
					if (entryIndex == entryValues.length - 1) {
						showServerCertificate();
						// Returning false keeps the old value; if the import succeeds,
						// onActivityResult selects the custom type itself.
						result = false;
					} else {
						updateServerCertificateTypeSummary((String)newValue);
					}
				} catch(Exception e) {
					result = false;

					String message = getString(R.string.invalid_server_certificate_type);
					showErrorDialog(message);
				}
			}
			return result;
		}
	};

	private Preference.OnPreferenceChangeListener listPreferenceServerPort_PreferenceChange = new Preference.OnPreferenceChangeListener() {
		@Override
		public boolean onPreferenceChange(Preference preference, Object newValue)
		{
			boolean result = true;
			if (newValue instanceof String) {
				try {
					// A non-numeric value throws here, so the change is rejected and the invalid
					// port message shown.
					int serverPort = Integer.parseInt((String)newValue);
					updateServerPortSummary(serverPort);
				} catch(Exception e) {
					result = false;

					String message = getString(R.string.invalid_server_port);
					showErrorDialog(message);
				}
			}
			return result;
		}
	};

	private Preference.OnPreferenceChangeListener listPreferenceLogLevel_PreferenceChange = new Preference.OnPreferenceChangeListener() {
		@Override
		public boolean onPreferenceChange(Preference preference, Object newValue)
		{
			boolean result = true;
			if (newValue instanceof String) {
				try {
					// The new level is logged before it is applied and the summary refreshed only
					// when the level actually changes; an equal level is still accepted.
					int oldLogLevel = AppLog.getLogLevel();
					int newLogLevel = Integer.parseInt((String)newValue);
					if (oldLogLevel != newLogLevel) {
						AppLog.i(String.format(Locale.US, "Log level was set to %d.", newLogLevel), true);
						AppLog.setLogLevel(newLogLevel);
						updateLogLevelSummary(newLogLevel);
					}
				} catch(Exception e) {
					result = false;

					String message = getString(R.string.invalid_log_level);
					showErrorDialog(message);
				}
			}
			return result;
		}
	};

	private Preference.OnPreferenceChangeListener editTextPreferenceImportSettingsFileLocation_PreferenceChange = new Preference.OnPreferenceChangeListener() {
		@Override
		public boolean onPreferenceChange(Preference preference, Object newValue)
		{
			// Any new location is accepted; only the summary is updated, and an empty string shows
			// the default location.
			boolean result = true;
			if (newValue instanceof String) {
				String importSettingsFileLocation = (String)newValue;
				updateImportSettingsFileLocationSummary(importSettingsFileLocation);
			}
			return result;
		}
	};

	private Preference.OnPreferenceClickListener preferenceScreenRestriction_PreferenceClick = new Preference.OnPreferenceClickListener() {
		@Override
		public boolean onPreferenceClick(Preference preference)
		{
			UserDefaults userDefaults = UserDefaults.getStandardUserDefaults(ServerSettingsActivity.this);
			boolean restrictionEnabled = userDefaults.isRestrictionEnabled();
			boolean restrictionServerSettingsEnabled = userDefaults.isRestrictionServerSettingsEnabled();
			// Restriction settings open directly when restriction is off or the server-settings
			// flag is set; otherwise the password dialog is shown and checked by the dialog's OK
			// handler.
			if (!restrictionEnabled || restrictionServerSettingsEnabled) {
				String restrictionPassword = userDefaults.getRestrictionPassword();
				showRestrictionSettings(restrictionPassword);
			} else {
				showDialog(DIALOG_ID_RESTRICTION_PASSWORD_ENTER);
			}
			return false;
		}
	};

	private DialogInterface.OnClickListener dialogRestrictionPasswordEnter_PositiveButton_Click = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which)
		{
			boolean isValidPassword = false;
			UserDefaults userDefaults = UserDefaults.getStandardUserDefaults(ServerSettingsActivity.this);
			String restrictionPassword = userDefaults.getRestrictionPassword();
			// No stored password means any input, including an empty one, is accepted.
			if (restrictionPassword == null) {
				isValidPassword = true;
			} else {
				// The password field is looked up in the dialog itself; if it cannot be found, the
				// entry is treated as wrong.
				EditText editTextPassword = (dialog instanceof Dialog ? (EditText)((Dialog)dialog).findViewById(R.id.editTextPassword) : null);
				if (editTextPassword == null) {
					isValidPassword = false;
				} else {
					Editable editableEnteredPassword = editTextPassword.getText();
					String enteredPassword = editableEnteredPassword.toString();
					// The entered text must match the stored password exactly, case included.
					isValidPassword = restrictionPassword.equals(enteredPassword);
				}
			}
			if (isValidPassword) {
				// The stored password, not the typed text, is passed on to the restriction
				// settings screen.
				showRestrictionSettings(restrictionPassword);
			} else {
				String message = getString(R.string.invalid_restriction_password);
				showErrorDialog(message);
			}
		}
	};
}
