/*
 * Shows one notification. onCreate puts an icon resource id and a message from the launching
 * intent into the layout. It then registers a receiver that closes the activity when the device
 * locale changes. It also reads the NFC handover setting and the adapter once. onResume re-checks
 * whether the adapter is enabled before it turns on foreground dispatch, and onPause turns
 * dispatch off again. mIsNfcHandover is the shared flag that keeps the enable and disable calls
 * paired.
 */
package jp.co.telrinia.android.smapri.driver;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.nfc.NfcAdapter;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * 端末情報の詳細画面(Activity)
 */
public class NotificationDetailActivity extends Activity
{
    /** 言語切替え検知用Receiver */
    private BroadcastReceiver mReceiver = null;

    /**
     * User preference for NFC handover. It is read only in onCreate, so a change made elsewhere
     * applies only to a new instance of this screen.
     */
    private boolean mNfcHandoverSetting = false;
    private NfcAdapter mNfcAdapter = null;
    /**
     * True only while the setting is on, an adapter exists and the adapter was enabled at the last
     * check. onPause relies on it to decide whether dispatch must be disabled.
     */
    private boolean mIsNfcHandover = false;

    /**
     * onCreate
     */
    @SuppressLint("NewApi")
	@Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // super
        super.onCreate(savedInstanceState);

        // set contentview
        this.setContentView(R.layout.notification_detail);

        // set parameter
        Intent intent = this.getIntent();

        // アイコンを設定する
        int iconId = intent.getIntExtra(this.getString(R.string.intent_data_name_icon), 0);

        // An extra of 0 means no icon was passed, so the image the layout already sets is kept.
        if(iconId != 0)
        {
        	ImageView imageView = (ImageView)this.findViewById(R.id.imageViewIcon);
        	imageView.setImageResource(iconId);
        }

        // set message
        String message =
          intent.getStringExtra(this.getString(R.string.intent_data_name_notification_message));

        // A missing message extra gives null, which the TextView shows as empty text.
        TextView messageView = (TextView)this.findViewById(R.id.textViewMessage);
        messageView.setText(message);

        // 言語の変更を検知する
        this.setLocaleChangedReceiver();

		// Nfcハンドオーバーの設定を取得する
		this.mNfcAdapter = NfcAdapter.getDefaultAdapter(this);
		UserDefaults userDefaults = UserDefaults.getStandardUserDefaults(this);
		this.mNfcHandoverSetting = userDefaults.isNfcHandoverEnabled();

		// With the setting off or no NFC hardware, the flag keeps its false default.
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

    @Override
    protected void onDestroy()
    {
    	// 言語切替え検知解除
    	if(this.mReceiver != null)
    	{
      	  // Clearing the field after unregistering lets setLocaleChangedReceiver register a
      	  // receiver again.
      	  this.unregisterReceiver(this.mReceiver);
      	  this.mReceiver = null;
    	}

      super.onDestroy();
    }

	@SuppressLint("NewApi")
	@Override
    protected void onResume()
    {
        super.onResume();

		// The adapter state is read again on every resume because the user can switch NFC on or
		// off while this screen is in the background.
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
  	      // SINGLE_TOP sends a tag scan to onNewIntent of this running instance instead of
  	      // starting a new one.
  	      intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
  	      PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_MUTABLE);
  	      IntentFilter[] filters = null;
  	      String[][] techLists = null;
  	      // Null filters and tech lists make this activity receive every tag found while it is in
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
        // Dispatch is released before the activity leaves the foreground. The flag still holds the
        // value that was used when onResume enabled it.
        this.mNfcAdapter.disableForegroundDispatch(this);
      }
    }

    @Override
    protected void onNewIntent(Intent intent)
    {
      // Tag intents from foreground dispatch arrive here and are passed only to the base class.
      super.onNewIntent(intent);
    }

    /**
     * 言語の切替えを検知する
     */
    private void
    setLocaleChangedReceiver()
    {
    	// The null check keeps the receiver from being registered twice. onDestroy unregisters it
    	// and clears the field.
    	if(this.mReceiver == null)
    	{
            this.mReceiver =
              new BroadcastReceiver(){
                  @Override
                  public void onReceive(Context context, Intent intent)
                  {
                    // 言語切替えが発生した時点で、Activityを閉じる
                    NotificationDetailActivity.this.finish();
                  }
                };

            // IntentFilterを作成する
            IntentFilter filter = new IntentFilter();

            // 言語切替え
            filter.addAction(Intent.ACTION_LOCALE_CHANGED);

            // receiverを登録する
            NotificationDetailActivity.this.registerReceiver(
              NotificationDetailActivity.this.mReceiver, filter);
    	}
    }

}
