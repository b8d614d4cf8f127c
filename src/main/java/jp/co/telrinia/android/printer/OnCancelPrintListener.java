package jp.co.telrinia.android.printer;

/**
 * 印刷キャンセル終了時に呼ばれるリスナ。
 */
public interface OnCancelPrintListener {
	/**
	 * 印刷キャンセル終了時に呼ばれる。
	 */
    public void onCancelPrint();

	/**
	 * 例外発生時に呼び出される。
	 * 
	 * @param exception 発生した例外。
	 */
    public void onException(Exception exception);
}
