/*
 * Shows the bundled open source license text. onCreate reads an asset file line by line into the
 * screen's text view, then reads the NFC handover setting the same way the app's other screens do.
 * onResume re-checks the adapter and enables foreground dispatch to this activity, and onPause
 * disables it again. mIsNfcHandover keeps those two calls paired.
 */
package jp.co.telrinia.android.smapri.driver;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentFilter;
import android.nfc.NfcAdapter;
import android.os.Bundle;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * オープンソースライセンスのアクティビティ
 */
public class OpenSourceLicensesActivity extends Activity
{
	private boolean mNfcHandoverSetting = false;
	private NfcAdapter mNfcAdapter = null;
	/**
	 * Set only when the setting is on, an adapter exists and the adapter is enabled. onPause reads
	 * it to match the enable done in onResume.
	 */
	private boolean mIsNfcHandover = false;

	/**
	 * @param savedInstanceState 保存されたインスタンス
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.open_source_licenses);

		// Stays null if the asset cannot be opened, and then the text view keeps its layout text.
		StringBuilder licenses = null;
		InputStream inputStream = null;
		BufferedReader reader = null;

		try
		{
			inputStream = this.getAssets().open("open_source_licenses.txt");
			// With no charset given, InputStreamReader uses the platform default, which is UTF-8
			// on Android.
			reader = new BufferedReader(new InputStreamReader(inputStream));

			licenses = new StringBuilder();

			String line;
			// readLine strips line endings, so a newline is added after every line, including the
			// last.
			while((line = reader.readLine()) != null)
			{
				licenses.append(line);
				licenses.append('\n');
			}
		}
		catch(Exception e)
		{
		}
		finally
		{
			try
			{
				if(inputStream != null) inputStream.close();
				if(reader != null) reader.close();
			}
			catch (Exception e)
			{
			}
		}

		// If reading fails after the builder exists, the lines read before the failure are still
		// shown.
		if(licenses != null)
		{
			TextView usetermsTextView = (TextView)findViewById(R.id.textView);
			usetermsTextView.setText(licenses.toString());
		}

		// Nfcハンドオーバーの設定を取得する
		this.mNfcAdapter = NfcAdapter.getDefaultAdapter(this);
		UserDefaults userDefaults = UserDefaults.getStandardUserDefaults(this);
		this.mNfcHandoverSetting = userDefaults.isNfcHandoverEnabled();

		// The flag keeps its false default when the setting is off or the device has no NFC
		// adapter.
		if(this.mNfcHandoverSetting && this.mNfcAdapter != null)
		{
            // Nfcハンドオーバーが利用できるかを確認する
            if(this.mNfcAdapter.isEnabled())
            {
            	this.mIsNfcHandover = true;
            }
            else
            {
            	this.mIsNfcHandover = false;
            }
		}
	}

	@SuppressLint("NewApi")
	@Override
    protected void onResume()
    {
        super.onResume();

		// Checked again on each resume because NFC may be switched on or off while the screen is
		// hidden.
		if(this.mNfcHandoverSetting && this.mNfcAdapter != null)
		{
            // Nfcハンドオーバーが利用できるかを確認する
            if(this.mNfcAdapter.isEnabled())
            {
            	this.mIsNfcHandover = true;
            }
            else
            {
            	this.mIsNfcHandover = false;
            }
		}

    	// Nfcハンドオーバーを有効にする
        if(this.mIsNfcHandover)
        {
  	      // Nfcが使用できる場合
  	      Intent intent = new Intent(this, this.getClass());
  	      // SINGLE_TOP sends tag intents to onNewIntent of this instance instead of creating a new
  	      // one.
  	      intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
  	      PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_MUTABLE);
  	      IntentFilter[] filters = null;
  	      String[][] techLists = null;
  	      // Null filters and tech lists send every discovered tag to this activity while it is in
  	      // the foreground.
  	      this.mNfcAdapter.enableForegroundDispatch(this, pendingIntent, filters, techLists);
        }
    }

    @SuppressLint("NewApi")
	@Override
    protected void onPause()
    {
      super.onPause();

      // Nfcハンドオーバーを無効にする
      if(this.mIsNfcHandover)
      {
        // Disables the dispatch that onResume enabled, under the same flag value.
        this.mNfcAdapter.disableForegroundDispatch(this);
      }
    }

    @Override
    protected void onNewIntent(Intent intent)
    {
      super.onNewIntent(intent);
    }

}
