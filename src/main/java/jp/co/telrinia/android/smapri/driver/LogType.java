package jp.co.telrinia.android.smapri.driver;

/**
 * ログ種別です。
 */
public enum LogType {
    /** LogCat */
    LOGCAT,

    /** SQLite */
    SQLITE
}
