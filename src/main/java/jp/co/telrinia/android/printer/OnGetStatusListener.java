package jp.co.telrinia.android.printer;

/**
 * ステータス取得後に呼び出されるリスナ。
 */
public interface OnGetStatusListener {
	/**
	 * ステータス取得後に呼び出される。
	 * 
	 * @param status ステータスの取得結果 {@link PrinterStatus}
	 */
    public void onGetStatus(PrinterStatus status);

	/**
	 * 例外発生時に呼び出される。
	 * 
	 * @param exception 発生した例外。
	 */
    public void onException(Exception exception);
}
