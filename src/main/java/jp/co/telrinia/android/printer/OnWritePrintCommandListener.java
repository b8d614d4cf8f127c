package jp.co.telrinia.android.printer;

/**
 * 印刷実行終了時に呼ばれるリスナ。
 */
public interface OnWritePrintCommandListener {
	/**
	 * 印刷コマンドの書き込み終了時に呼ばれる。
	 */
    public void onWritePrintCommand();

	/**
	 * 例外発生時に呼び出される。
	 * 
	 * @param exception 発生した例外。
	 */
    public void onException(Exception exception);
}
