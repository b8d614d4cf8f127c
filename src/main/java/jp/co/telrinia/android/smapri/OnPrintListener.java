package jp.co.telrinia.android.smapri;

/**
 * 印刷イベントチェック用のリスナ。
 */
public interface OnPrintListener {
	/**
	 * 印刷終了時に呼び出されます。
	 */
	public void onPrint();
	/**
	 * 例外発生時に呼び出されます。
	 * @param e 発生した例外
	 */
	public void onException(Exception e);
}
