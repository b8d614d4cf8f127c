package jp.co.telrinia.android.printer;

/**
 * 接続したことを通知するリスナ。
 */
public interface OnConnectListener {
	/**
	 * 接続時に呼ばれる。
	 */
    public void onConnect();

	/**
	 * 例外発生時に呼び出される。
	 * 
	 * @param exception 発生した例外。
	 */
    public void onException(Exception exception);
}
