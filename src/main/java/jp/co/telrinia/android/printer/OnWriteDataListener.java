package jp.co.telrinia.android.printer;

/**
 * 任意データの書き込み終了後に呼ばれるリスナ。
 */
public interface OnWriteDataListener {
	/**
	 * データ書き込み終了後に呼ばれる。
	 * 
	 * @param data 出力したデータ。
	 */
    public void onWriteData(byte[] data);

	/**
	 * 例外発生時に呼び出される。
	 * 
	 * @param exception 発生した例外。
	 */
    public void onException(Exception exception);
}
