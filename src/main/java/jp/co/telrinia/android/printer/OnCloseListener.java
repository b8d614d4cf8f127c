package jp.co.telrinia.android.printer;

/**
 * 通信を終了したことを通知するリスナ。
 */
public interface OnCloseListener {
	/**
	 * 終了時に呼ばれる。
	 */
    public void onClose();
}
