/*
 * Holds one log history row as plain fields and formats its timestamp for display; the constructor
 * with arguments fills a row read from the table, while the empty one leaves every field null
 * until the setters run.
 */
package jp.co.telrinia.android.smapri.data.db.models;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * One row of the log history table.
 */
public class LogsHistoryModel {
    private String tag;
    private String logLevel;
    /**
     * Boxed so that a row built with the empty constructor can have no time yet; the constructor
     * with arguments autoboxes its primitive long.
     */
    private Long time;
    private String processId;
    private String threadId;
    private String message;

    /**
     * Constructor of an empty row, filled by the setters.
     */
    public LogsHistoryModel() {
    }

    /**
     * Constructor of a row read from the table.
     */
    public LogsHistoryModel(String tag, String logLevel, long time, String processId, String threadId, String message) {
        this.tag = tag;
        this.logLevel = logLevel;
        this.time = time;
        this.processId = processId;
        this.threadId = threadId;
        this.message = message;
    }

    public String getTag() {
        return tag;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public String getLogLevel() {
        return logLevel;
    }

    public void setLogLevel(String logLevel) {
        this.logLevel = logLevel;
    }

    public Long getTime() {
        return time;
    }

    public void setTime(Long time) {
        this.time = time;
    }

    public String getProcessId() {
        return processId;
    }

    public void setProcessId(String processId) {
        this.processId = processId;
    }

    public String getThreadId() {
        return threadId;
    }

    public void setThreadId(String threadId) {
        this.threadId = threadId;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    /**
     * The write time as logcat's long format shows it, e.g. "04-01 12:34:56.789".
     */
    public String getTimeCastOfSimpleDateFormat() {
        // A new formatter is made on each call, since SimpleDateFormat instances are not
        // thread-safe; Locale.US keeps the digits ASCII whatever the device locale is.
        SimpleDateFormat format = new SimpleDateFormat("MM-dd HH:mm:ss.SSS", Locale.US);
        // Formats in the default time zone; a null time falls back to the epoch instant, which in
        // UTC reads "01-01 00:00:00.000".
        return format.format(new Date(time == null ? 0L : time));
    }
}
