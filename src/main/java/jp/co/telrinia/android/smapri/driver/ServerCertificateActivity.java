/*
 * Lets the user import a custom key store for the local HTTPS server. The screen lists .keystore
 * files in a search directory, which starts as the parent of the default import-settings location
 * and can be changed through a dialog. Picking a file opens a key store password dialog and then a
 * private key password dialog; the selected file and both passwords are kept in fields between
 * these steps. The last step builds an SSL server socket factory to check the passwords, copies
 * the file to the custom key store location, deletes the source and returns the passwords in the
 * result Intent. Failures are shown as managed error dialogs.
 */
package jp.co.telrinia.android.smapri.driver;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.ServerSocket;
import java.util.ArrayList;

import javax.net.ssl.SSLServerSocketFactory;

import jp.co.telrinia.android.smapri.driver.utils.FileUtility;
import jp.co.telrinia.android.smapri.driver.utils.HttpServer;

public class ServerCertificateActivity
extends Activity
{
	/**
	 * Matched case-insensitively against the end of each file name.
	 */
	private final String KEY_STORE_FILE_EXTENSION = ".keystore";
	/**
	 * Dialog IDs 1 to 3 are fixed; error dialogs use IDs from DIALOG_ID_ERROR_START upward, so the
	 * two ranges never collide.
	 */
	private final int DIALOG_ID_CHANGE_SEARCH_DIRECTORY = 1;
	private final int DIALOG_ID_KEY_STORE_PASSWORD = 2;
	private final int DIALOG_ID_PRIVATE_KEY_PASSWORD = 3;
	private final static int DIALOG_ID_ERROR_START = 4;
	
	private TextView mTextViewSearchDirectory;
	private Button mButtonChangeSearchDirectory;
	private ListView mListViewKeyStore;
	
	/**
	 * Error messages indexed by dialog ID minus DIALOG_ID_ERROR_START; the list is created on the
	 * first error and stays null until then.
	 */
	private ArrayList<String> mErrorDialogMessages;
	
	/**
	 * Set by a list click and read by the private key step, which also reads mKeyStorePassword
	 * stored by the previous dialog.
	 */
	private File mSelectedKeyStoreFile;
	private String mKeyStorePassword;
	private String mPrivateKeyPassword;
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.server_certificate);

		mTextViewSearchDirectory = (TextView)this.findViewById(R.id.textViewSearchDirectory);

		String defaultImportSettingsFileLocation = UserDefaults.getDefaultImportSettingsFileLocation();
		File defaultImportSettingsFile = new File(defaultImportSettingsFileLocation);
		// The search directory starts as the folder that contains the default import-settings
		// file.
		String defaultDirectory = defaultImportSettingsFile.getParent();
		mTextViewSearchDirectory.setText(defaultDirectory);
		
		mButtonChangeSearchDirectory = (Button)this.findViewById(R.id.buttonChangeSearchDirectory);
		mButtonChangeSearchDirectory.setOnClickListener(buttonChangeSearchDirectory_Click);
		
		mListViewKeyStore = (ListView)this.findViewById(R.id.listViewKeyStore);
		mListViewKeyStore.setOnItemClickListener(listViewKeyStore_ItemClick);
		
		// The list must be filled after the text view holds the directory, because
		// updateKeyStoreList reads the directory from there.
		this.updateKeyStoreList();
	}
	
	@Override
	protected Dialog onCreateDialog(int id)
	{
		// Managed dialogs are created once per ID and then reused, so any content that changes
		// between showings is set in onPrepareDialog.
		Dialog dialog = null;
		
		switch (id)
		{
		case DIALOG_ID_CHANGE_SEARCH_DIRECTORY:
		{
			AlertDialog.Builder alertDialogBuilderChangeSearchDirectory = new AlertDialog.Builder(this);
			
			LayoutInflater inflatorChangeSearchDirectory = (LayoutInflater)this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			ViewGroup directoryPathInputRoot = (ViewGroup)this.findViewById(R.id.linearLayoutDirectoryPathInputRoot);
			View changeSearchDirectoryView = inflatorChangeSearchDirectory.inflate(R.layout.directory_path_input, directoryPathInputRoot);
			alertDialogBuilderChangeSearchDirectory.setView(changeSearchDirectoryView);
			
			alertDialogBuilderChangeSearchDirectory.setTitle(R.string.change_key_store_search_directory_title);
			
			alertDialogBuilderChangeSearchDirectory.setPositiveButton(R.string.ok, dialogChangeSearchDirectory_PositiveButton_Click);
			
			alertDialogBuilderChangeSearchDirectory.setNegativeButton(R.string.cancel, null);
			
			dialog = alertDialogBuilderChangeSearchDirectory.create();
			
			break;
		}
		// Both password dialogs share one layout and differ only in title, message and
		// positive-button handler.
		case DIALOG_ID_KEY_STORE_PASSWORD:
		case DIALOG_ID_PRIVATE_KEY_PASSWORD:
		{
			AlertDialog.Builder alertDialogBuilderPassword = new AlertDialog.Builder(this);
			
			LayoutInflater inflatorKeyStorePassword = (LayoutInflater)this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			ViewGroup passwordInputInputRoot = (ViewGroup)this.findViewById(R.id.linearLayoutPasswordInputRoot);
			View view = inflatorKeyStorePassword.inflate(R.layout.password_input, passwordInputInputRoot);
			alertDialogBuilderPassword.setView(view);
			
			if(id == DIALOG_ID_KEY_STORE_PASSWORD)
			{
				alertDialogBuilderPassword.setTitle(R.string.key_store_password_input_title);
				alertDialogBuilderPassword.setMessage(R.string.key_store_password_input_message);
				
				alertDialogBuilderPassword.setPositiveButton(R.string.ok, dialogKeyStorePassword_PositiveButton_Click);
			}
			else if(id == DIALOG_ID_PRIVATE_KEY_PASSWORD)
			{
				alertDialogBuilderPassword.setTitle(R.string.private_key_password_input_title);
				alertDialogBuilderPassword.setMessage(R.string.private_key_password_input_message);
				
				alertDialogBuilderPassword.setPositiveButton(R.string.ok, dialogPrivateKeyPassword_PositiveButton_Click);
			}
			
			alertDialogBuilderPassword.setNegativeButton(R.string.cancel, null);
			
			dialog = alertDialogBuilderPassword.create();
			
			break;
		}
		default:
		{
			break;
		}
		}
		
		// Any ID not matched above is treated as an error dialog; for example, ID 5 gives index 1,
		// which is the second stored message. An ID outside the list returns null.
		if((dialog == null) && (mErrorDialogMessages != null))
		{
			int messageIndex = id - DIALOG_ID_ERROR_START;
			
			if((messageIndex >= 0) && (messageIndex < mErrorDialogMessages.size()))
			{
				AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
				
				String titleFormat = this.getString(R.string.error_title);
				String title = String.format(titleFormat, this.getTitle());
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
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		switch (id)
		{
		case DIALOG_ID_CHANGE_SEARCH_DIRECTORY:
		{
			// Refills the field with the current search directory on every showing, because the
			// dialog instance is reused.
			CharSequence searchDirectoryPath = mTextViewSearchDirectory.getText();
			EditText editTextDirectoryPath = (EditText) dialog.findViewById(R.id.editTextDirectoryPath);
			editTextDirectoryPath.setText(searchDirectoryPath);
			
			Window changeSearchDirectoryWindow = dialog.getWindow();
			if(changeSearchDirectoryWindow != null)
			{
				// Asks for the soft keyboard to be visible as soon as the dialog opens.
				changeSearchDirectoryWindow.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
			}
			
			break;
		}
		case DIALOG_ID_KEY_STORE_PASSWORD:
		case DIALOG_ID_PRIVATE_KEY_PASSWORD:
		{
			// Clears any password left over from a previous showing of the reused dialog.
			EditText editTextPassword = (EditText)dialog.findViewById(R.id.editTextPassword);
			if(editTextPassword != null)
			{
				editTextPassword.setText("");
			}
			
			Window passwordWindow = dialog.getWindow();
			if(passwordWindow != null)
			{
				passwordWindow.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
			}
			
			break;
		}
		default:
		{
			break;
		}
		}
	}
	
	private void updateKeyStoreList()
	{
		CharSequence searchDirectoryCharSequence = mTextViewSearchDirectory.getText();
		String searchDirectoryString = searchDirectoryCharSequence.toString();
		
		final File searchDirectory = new File(searchDirectoryString);
		// Accepts only regular files whose parent path equals the search directory path and whose
		// name ends in .keystore, ignoring case. Any exception, such as a null parent, rejects the
		// file.
		FileFilter filter = new FileFilter()
		{
			@Override
			public boolean accept(File pathname)
			{
				boolean result = false;
				try
				{
					File parent = pathname.getParentFile();
					
					String parentPath = parent.getPath();
					String searchDirectoryPath = searchDirectory.getPath();
					
					if(pathname.isFile() && parentPath.equals(searchDirectoryPath))
					{
						String filename = pathname.getName();
						// This index is negative when the name is shorter than the extension, and
						// the check below skips such names. For example, "server.KEYSTORE" gives
						// 15 - 9 = 6, and substring(6) is ".KEYSTORE", which matches.
						int extensionStartIndex = filename.length() - KEY_STORE_FILE_EXTENSION.length();
						if((extensionStartIndex >= 0) && filename.substring(extensionStartIndex).equalsIgnoreCase(KEY_STORE_FILE_EXTENSION))
						{
							result = true;
						}
					}
				}
				catch(Exception e)
				{
				}
				
				return result;
			}
		};
		
		// listFiles returns null if the directory does not exist or cannot be read, which leaves
		// the list empty.
		File[] files = searchDirectory.listFiles(filter);
		
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1);
		if(files != null)
		{
			for(File file : files)
			{
				String filename = file.getName();
				adapter.add(filename);
			}
		}
		
		// Replaces the adapter, so the list always reflects the latest scan.
		mListViewKeyStore.setAdapter(adapter);
	}
	
	private OnClickListener buttonChangeSearchDirectory_Click = new OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			showDialog(DIALOG_ID_CHANGE_SEARCH_DIRECTORY);
		}
	};
	
	private DialogInterface.OnClickListener dialogChangeSearchDirectory_PositiveButton_Click = new DialogInterface.OnClickListener()
	{
		@Override
		public void onClick(DialogInterface dialog, int which)
		{
			if (dialog instanceof Dialog)
			{
				Dialog dialogChangeSearchDirectory = (Dialog) dialog;

				EditText editTextDirectoryPath = (EditText) dialogChangeSearchDirectory.findViewById(R.id.editTextDirectoryPath);
				if (editTextDirectoryPath != null)
				{
					CharSequence directoryPathCharSequence = editTextDirectoryPath.getText();
					String directoryPath = directoryPathCharSequence.toString();
					// Empty input shows an error and keeps the current directory.
					if(directoryPath.length() <= 0)
					{
						String message = ServerCertificateActivity.this.getString(R.string.directory_path_not_entered);
						showErrorDialog(message);
					}
					else
					{
						File directory = new File(directoryPath);
						if(directory.isDirectory())
						{
							// Stores the path as File normalized it, then rescans.
							directoryPath = directory.getPath();
							mTextViewSearchDirectory.setText(directoryPath);
							updateKeyStoreList();
						}
						else
						{
							String message = ServerCertificateActivity.this.getString(R.string.directory_not_exist);
							showErrorDialog(message);
						}
					}
				}
			}
		}
	};
	
	private OnItemClickListener listViewKeyStore_ItemClick = new OnItemClickListener()
	{
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id)
		{
			// The item's file name is resolved against the directory currently shown, which is the
			// one the list was built from.
			ArrayAdapter<String> adapter = (ArrayAdapter<String>)mListViewKeyStore.getAdapter();
			String fileName = adapter.getItem(position);
			
			CharSequence directoryPathCharSequence = mTextViewSearchDirectory.getText();
			String directoryPath = directoryPathCharSequence.toString();
			
			File directory = new File(directoryPath);
			mSelectedKeyStoreFile = new File(directory, fileName);
			
			showDialog(DIALOG_ID_KEY_STORE_PASSWORD);
		}
	};
	
	private DialogInterface.OnClickListener dialogKeyStorePassword_PositiveButton_Click = new DialogInterface.OnClickListener()
	{
		@Override
		public void onClick(DialogInterface dialog, int which)
		{
			if (dialog instanceof Dialog)
			{
				Dialog dialogKeyStorePassword = (Dialog) dialog;

				EditText editTextPassword = (EditText) dialogKeyStorePassword.findViewById(R.id.editTextPassword);
				if (editTextPassword != null)
				{
					CharSequence keyStorePasswordCharSequence = editTextPassword.getText();
					mKeyStorePassword = keyStorePasswordCharSequence.toString();
					// An empty key store password stops the flow with an error; the private key
					// dialog opens only for a non-empty password.
					if(mKeyStorePassword.length() <= 0)
					{
						String message = ServerCertificateActivity.this.getString(R.string.password_not_entered);
						showErrorDialog(message);
					}
					else
					{
						showDialog(DIALOG_ID_PRIVATE_KEY_PASSWORD);
					}
				}
			}
		}
	};
	
	private DialogInterface.OnClickListener dialogPrivateKeyPassword_PositiveButton_Click = new DialogInterface.OnClickListener()
	{
		@Override
		public void onClick(DialogInterface dialog, int which)
		{
			Dialog dialogPrivateKeyPassword = (Dialog) dialog;

			EditText editTextPassword = (EditText) dialogPrivateKeyPassword.findViewById(R.id.editTextPassword);
			if (editTextPassword != null)
			{
				CharSequence privateKeyPasswordCharSequence = editTextPassword.getText();
				mPrivateKeyPassword = privateKeyPasswordCharSequence.toString();
				// An empty private key password falls back to the key store password.
				if(mPrivateKeyPassword.length() <= 0)
				{
					mPrivateKeyPassword = mKeyStorePassword;
				}
				
				try
				{
					InputStream keyStoreStream = new BufferedInputStream(new FileInputStream(mSelectedKeyStoreFile));
					try
					{
						// Building the factory and a throwaway server socket checks the key store
						// and both passwords before anything is copied; any failure jumps to the
						// catch below.
						SSLServerSocketFactory serverSocketFactory = HttpServer.getSSLSocketServerFactory(keyStoreStream, mKeyStorePassword, mPrivateKeyPassword);
						
						// Confirm that SSL settings have no problem.
						ServerSocket serverSocket = serverSocketFactory.createServerSocket();
						serverSocket.close();
					}
					finally
					{
						try
						{
							// Runs whether validation passed or threw, and a failure to close is
							// ignored so that it never replaces the validation outcome.
							keyStoreStream.close();
						}
						catch(IOException e)
						{
						}
					}

					File customKeyStoreFile = HttpServer.getCustomKeyStoreFile(ServerCertificateActivity.this);
					
					// Any existing custom key store is removed before the copy.
					if(customKeyStoreFile.exists())
					{
						customKeyStoreFile.delete();
					}
					
					FileUtility.prepareDirectory(customKeyStoreFile.getParentFile(), false);
					
					FileUtility.copyFile(mSelectedKeyStoreFile, customKeyStoreFile);
					// The source is deleted after the copy, so the delete is skipped when copyFile
					// throws.
					mSelectedKeyStoreFile.delete();

					Intent data = new Intent();

					// Passwords go back to the caller under keys read from string resources, so
					// the caller must read them with the same resources.
					String customKeyStorePasswordDataName = ServerCertificateActivity.this.getString(R.string.intent_data_name_custom_key_store_password);
					String customPrivateKeyPasswordDataName = ServerCertificateActivity.this.getString(R.string.intent_data_name_custom_private_key_password);
					data.putExtra(customKeyStorePasswordDataName, mKeyStorePassword);
					data.putExtra(customPrivateKeyPasswordDataName, mPrivateKeyPassword);

					ServerCertificateActivity.this.setResult(RESULT_OK, data);
					ServerCertificateActivity.this.finish();
				}
				catch(Exception e)
				{
					// Every failure, from a wrong password to a copy error, shows the same generic
					// message.
					String message = ServerCertificateActivity.this.getString(R.string.key_store_not_imported);
					showErrorDialog(message);
				}
			}
		}
	};
	
	/**
	 * Gives each distinct message its own dialog ID, because a managed dialog keeps the content it
	 * was created with, and a repeated message reuses its ID. For example, the first "A" gets ID
	 * 4, then "B" gets 5, and "A" again shows 4. A null message is stored as the empty string.
	 */
	protected void showErrorDialog(String message)
	{
		if(mErrorDialogMessages == null)
		{
			mErrorDialogMessages = new ArrayList<String>();
		}
		
		if(message == null)
		{
			message = "";
		}
		
		int foundIndex = -1;
		
		int messageCount = mErrorDialogMessages.size();
		for(int n = 0; n < messageCount; n++)
		{
			String currentMessage = mErrorDialogMessages.get(n);
			if(message.equals(currentMessage))
			{
				foundIndex = n;
				break;
			}
		}
		
		if(foundIndex >= 0)
		{
			this.showDialog(DIALOG_ID_ERROR_START + foundIndex);
		}
		else
		{
			mErrorDialogMessages.add(message);
			this.showDialog(DIALOG_ID_ERROR_START + mErrorDialogMessages.size() - 1);
		}
	}
}
