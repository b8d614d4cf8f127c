/*
 * Preference screen that guards a restriction switch with a password. Turning the switch on is
 * refused at first and opens a set-password dialog, then a re-enter dialog; only when both entries
 * match is the password saved and the box checked. Turning it off is accepted at once. When
 * restriction is already on and a password is stored, the launch intent must carry that password,
 * otherwise an error appears and closing it ends the screen. The dialog handlers share the first
 * entry and a flag telling onPrepareDialog whether to clear or select the input.
 */
package jp.co.telrinia.android.smapri.driver;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;

/**
 * 制限パスワード設定 画面 アクティビティ クラスです。
 */
public class RestrictionSettingsActivity extends PreferenceActivity {

	/**
	 * IDs for the managed dialogs. Each is built once in onCreateDialog and prepared again in
	 * onPrepareDialog on every showDialog.
	 */
	private static final int DIALOG_ID_RESTRICTION_PASSWORD_ENTER_ERROR = 1;
	private static final int DIALOG_ID_RESTRICTION_PASSWORD_SETTING = 2;
	private static final int DIALOG_ID_RESTRICTION_PASSWORD_REENTER = 3;
	private static final int DIALOG_ID_RESTRICTION_PASSWORD_REENTER_ERROR = 4;

	/** 管理者用 マスター パスワード */
	public static final String MASTER_PASSWORD = "<MASTER_PASSWORD>";

	/** 制限設定 有効又は無効 チェックボックス */
	private CheckBoxPreference mCheckBoxPreferenceRestrictionEnabled;

	/** パスワード */
	private String mSetRestrictionPassword;

	/** パスワード クリア フラグ */
	private boolean mIsClearPassword;

	/**
	 * チェックボックスの選択状態を変更しているイベント ハンドラー メソッドです。
	 */
	private Preference.OnPreferenceChangeListener checkBoxPreferenceRestrictionEnabled_PreferenceChange = new Preference.OnPreferenceChangeListener() {
		// Returning false rejects the change, so checking the box does nothing by itself. It
		// becomes checked only through setChecked after the password is confirmed.
		public boolean onPreferenceChange(Preference preference, Object newValue) {
			boolean canChangeCheckBoxPreference = false;

			// A value of any other type is rejected.
			if (newValue instanceof Boolean) {
				Boolean newBoolValue = (Boolean) newValue;
				if (newBoolValue.equals(true)) {
					// パスワードの新規設定 ダイアログを表示する
					mIsClearPassword = true;
					showDialog(DIALOG_ID_RESTRICTION_PASSWORD_SETTING);
				} else {
					canChangeCheckBoxPreference = true;
				}
			}

			return canChangeCheckBoxPreference;
		}
	};

	/**
	 * パスワード入力エラー ダイアログ の破棄イベント ハンドラー メソッドです。
	 */
	private DialogInterface.OnDismissListener dialogRestrictionPasswordEnterError_Dismiss = new DialogInterface.OnDismissListener() {
		// Closing this dialog by any means, OK or back, ends the activity, so a wrong or missing
		// password gives no access to the settings.
		public void onDismiss(DialogInterface dialog) {
			finish();
		}
	};

	/**
	 * パスワード設定 ダイアログ （はい） ボタン クリック イベント ハンドラー メソッドです。
	 */
	private DialogInterface.OnClickListener dialogRestrictionPasswordSetting_PositiveButton_Click = new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int which) {
			EditText editText = null;

			// The text field lives in the inflated password_input view; if it is not found,
			// nothing is kept and the re-enter dialog does not open.
			if (dialog instanceof Dialog) {
				Dialog alertDialog = (Dialog) dialog;
				editText = (EditText) alertDialog.findViewById(R.id.editTextPassword);
			}

			if (editText != null) {
				Editable editable = editText.getText();
				// The first entry is kept until the re-enter dialog compares against it; an empty
				// entry is accepted.
				mSetRestrictionPassword = editable.toString();

				// 再度パスワードの入力 ダイアログを表示する
				mIsClearPassword = true;
				showDialog(DIALOG_ID_RESTRICTION_PASSWORD_REENTER);
			}
		}
	};

	/**
	 * パスワード再入力 ダイアログ （はい） ボタン クリック イベント ハンドラー メソッドです。
	 */
	private DialogInterface.OnClickListener dialogRestrictionPasswordReenter_PositiveButton_Click = new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int which) {
			EditText editText = null;

			if (dialog instanceof Dialog) {
				Dialog alertDialog = (Dialog) dialog;
				editText = (EditText) alertDialog.findViewById(R.id.editTextPassword);
			}

			if (editText != null) {
				Editable editablePassword = editText.getText();
				String reenteredRestrictionPassword = editablePassword.toString();

				// Nothing happens when no first entry was kept.
				if (mSetRestrictionPassword != null) {
					// A mismatch opens the re-enter error dialog. Its OK returns to the re-enter
					// step with the wrong text selected, while the first entry stays as set.
					if (reenteredRestrictionPassword != null) {
						// パスワードが一致した場合
						if (mSetRestrictionPassword.equals(reenteredRestrictionPassword)) {
							SharedPreferences sharedPreferences = PreferenceManager
									.getDefaultSharedPreferences(RestrictionSettingsActivity.this);

							String key = getString(R.string.preference_restriction_password);

							SharedPreferences.Editor sharedPreferenceEditor = sharedPreferences.edit();

							sharedPreferenceEditor.putString(key, reenteredRestrictionPassword);

							// Committed before the box is checked. setChecked does not go through
							// the change listener, so it does not reopen the setting dialog.
							sharedPreferenceEditor.commit();

							// チェックボックス 選択状態にする
							mCheckBoxPreferenceRestrictionEnabled.setChecked(true);
						} else {
							// パスワード再入力エラー ダイアログを表示する。
							// この後、パスワードの再入力のやり直しが行われる。
							showDialog(DIALOG_ID_RESTRICTION_PASSWORD_REENTER_ERROR);
						}
					}
				}
			}
		}
	};

	/**
	 * パスワード再入力エラー ダイアログ （はい） ボタン クリック イベント ハンドラー メソッドです。
	 */
	private DialogInterface.OnClickListener dialogRestrictionPasswordReenterError_PositiveButton_Click = new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int which) {
			// false keeps the previous wrong entry and selects all of it, so typing replaces it.
			mIsClearPassword = false;
			showDialog(DIALOG_ID_RESTRICTION_PASSWORD_REENTER);
		}
	};

	/**
	 * 初期化します。
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The check box under the restriction key must be a CheckBoxPreference in this resource
		// for the cast and listener setup below.
		addPreferencesFromResource(R.xml.restriction_settings);

		String restrictionEnabled = getString(R.string.preference_restriction_enabled);

		mCheckBoxPreferenceRestrictionEnabled = (CheckBoxPreference) findPreference(restrictionEnabled);

		mCheckBoxPreferenceRestrictionEnabled
				.setOnPreferenceChangeListener(checkBoxPreferenceRestrictionEnabled_PreferenceChange);

		// No first entry yet, and the first input dialog starts cleared.
		mSetRestrictionPassword = null;
		mIsClearPassword = true;

		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);

		// 制限有効又は無効を取得する
		boolean isEnabled = sharedPreferences.getBoolean(restrictionEnabled, false);

		// 制限パスワードを取得する
		UserDefaults userDefaults = UserDefaults.getStandardUserDefaults(this);
		String restrictionPassword = userDefaults.getRestrictionPassword();

		// The check applies only when restriction is on and a password is stored; otherwise the
		// screen opens freely.
		if (isEnabled && (restrictionPassword != null)) {
			// 制限 解除のパスワード チェックを行う

			Intent intent = getIntent();

			String intentDataNameRestrictionPassword = getString(R.string.intent_data_name_restriction_password);
			// The launcher must pass the password as a string extra under this name. A missing
			// extra is null, which never equals the stored password.
			String inputPassword = intent.getStringExtra(intentDataNameRestrictionPassword);

			if (!restrictionPassword.equals(inputPassword)) {
				showDialog(DIALOG_ID_RESTRICTION_PASSWORD_ENTER_ERROR);
				return;
			}
		}
	}

	/**
	 * ダイアログを生成します。
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;

		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);

		switch (id) {
		case DIALOG_ID_RESTRICTION_PASSWORD_ENTER_ERROR:
			// パスワードの入力エラー

			String titleFormat = getString(R.string.error_title);
			// The error title resource is a format string filled with this activity's title.
			String title = String.format(titleFormat, getTitle());
			alertDialogBuilder.setTitle(title);

			alertDialogBuilder.setMessage(R.string.invalid_restriction_password);

			// はい ボタンを表示する
			alertDialogBuilder.setPositiveButton(R.string.ok, null);

			dialog = alertDialogBuilder.create();

			// OK has no click handler, but this dismiss listener still runs when the dialog closes
			// and finishes the activity.
			dialog.setOnDismissListener(dialogRestrictionPasswordEnterError_Dismiss);
			break;
		case DIALOG_ID_RESTRICTION_PASSWORD_SETTING:
			// パスワードの新規設定

			alertDialogBuilder.setTitle(R.string.restriction_password_setting_title);
			alertDialogBuilder.setMessage(R.string.restriction_password_setting_message);

			// パスワード入力Viewを設定する
			LayoutInflater layoutInflater1 = getLayoutInflater();
			View passwordInputView1 = layoutInflater1.inflate(R.layout.password_input, null);
			// Each input dialog inflates its own password_input view, so both find a field with
			// the same ID.
			alertDialogBuilder.setView(passwordInputView1);

			// はい ボタンを表示する
			alertDialogBuilder.setPositiveButton(R.string.ok, dialogRestrictionPasswordSetting_PositiveButton_Click);

			// いいえ ボタンを表示する
			alertDialogBuilder.setNegativeButton(R.string.cancel, null);

			// Cancel only closes the dialog; the box stays unchecked and nothing is stored.
			dialog = alertDialogBuilder.create();
			break;
		case DIALOG_ID_RESTRICTION_PASSWORD_REENTER:
			// パスワードの再入力

			alertDialogBuilder.setTitle(R.string.restriction_password_reenter_title);
			alertDialogBuilder.setMessage(R.string.restriction_password_reenter_message);

			// パスワード入力Viewを設定する
			LayoutInflater layoutInflater3 = getLayoutInflater();
			View passwordInputView3 = layoutInflater3.inflate(R.layout.password_input, null);
			alertDialogBuilder.setView(passwordInputView3);

			// はい ボタンを表示する
			alertDialogBuilder.setPositiveButton(R.string.ok, dialogRestrictionPasswordReenter_PositiveButton_Click);

			// いいえ ボタンを表示する
			alertDialogBuilder.setNegativeButton(R.string.cancel, null);

			dialog = alertDialogBuilder.create();
			break;
		case DIALOG_ID_RESTRICTION_PASSWORD_REENTER_ERROR:
			// パスワードの再入力エラー

			alertDialogBuilder.setTitle(R.string.restriction_password_reenter_title);

			alertDialogBuilder.setMessage(R.string.invalid_restriction_password);

			// はい ボタンを表示する
			alertDialogBuilder.setPositiveButton(R.string.ok, dialogRestrictionPasswordReenterError_PositiveButton_Click);

			// This dialog has no cancel button; its OK leads back to the re-enter dialog.
			dialog = alertDialogBuilder.create();
			break;
		}
		return dialog;
	}

	/**
	 * ダイアログを準備します。
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		switch (id) {
		case DIALOG_ID_RESTRICTION_PASSWORD_SETTING:
		case DIALOG_ID_RESTRICTION_PASSWORD_REENTER:
			// Runs on every showing of a reused dialog, so text left from an earlier showing is
			// cleared or selected here.
			EditText editText = (EditText) dialog.findViewById(R.id.editTextPassword);

			if (editText != null) {
				if (mIsClearPassword) {
					// パスワード テキストをクリアする
					editText.setText("");
				} else {
					// パスワード テキストを全選択する
					editText.selectAll();
				}
			}

			// ダイアログが開かれた時に、ソフトウェア キーボードを表示する。
			Window window = dialog.getWindow();
			if (window != null) {
				// Requests the soft keyboard as the dialog appears, so the password can be typed
				// at once.
				window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
			}
			break;
		}
	}
}
