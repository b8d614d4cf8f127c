/*
 * Wraps the SQLite database that holds the log rows: one table whose schema is created by
 * DatabaseHelper on first open. Callers must call open() before any query or insert, because every
 * operation uses the mLogsHistoryDb it sets, and close() afterwards. Rows are read back as
 * LogsHistoryModel objects, newest-N by offset. Old rows are removed either by an age cutoff or,
 * when the file grows too large, by shortening that cutoff step by step.
 */
package jp.co.telrinia.android.smapri.data.db.adapters;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import jp.co.telrinia.android.smapri.data.db.models.LogsHistoryModel;

/**
 * History data of getting data of SQLite.
 */
public class LogsHistoryAdapter {
    /**
     * Changing the version makes SQLiteOpenHelper call onUpgrade, which drops and recreates the
     * table, so all stored logs are lost.
     */
    private static final String DATABASE_NAME = "LogsHistory.db"; // データベース名
    private static final int DATABASE_VERSION = 1; // データベースバージョン

    /**
     * Table name.
     */
    private static final String TABLE_NAME = "logs_history";

    private static final String ID = "id"; //Record ID.
    private static final String TAG = "tag"; //Tag.
    private static final String LOG_LEVEL = "logLevel"; //Log Level.
    private static final String TIME = "time"; //Write time.
    private static final String PROCESS_ID = "processId"; //PROCESS ID.
    private static final String THREAD_ID = "threadId"; //THREAD ID.
    private static final String MESSAGE = "message"; //Writing message.
    private static final String LIST_LIMIT = "20";

    /**
     * Database helper class for SQLite.
     */
    private DatabaseHelper dbHelper;

    /**
     * SQLite for log histories.
     */
    private SQLiteDatabase mLogsHistoryDb;

    private final Context mContext;

    /**
     * Constructor of this class.
     *
     * @param context Application context.
     */
    public LogsHistoryAdapter(Context context) {
        this.mContext = context;
        dbHelper = new DatabaseHelper(mContext);
    }

    /**
     * Database connection open.
     */
    public LogsHistoryAdapter open() {
        // On first use this creates the database file and runs DatabaseHelper.onCreate. The
        // returned handle is kept for every later query until the next open().
        mLogsHistoryDb = dbHelper.getWritableDatabase();
        return this;
    }

    /**
     * Database connection close.
     */
    public void close() {
        // Closing the helper closes the database it opened. mLogsHistoryDb still refers to that
        // closed handle until open() runs again.
        dbHelper.close();
    }


    /**
     * Deleting unnecessary records after the set date.
     * @param logMaxDay Number of storage days set by the user.
     * @return Returns false if no records were deleted.
     */
    public boolean deleteHistoryRecodeAddingForAfterDays(int logMaxDay) {

        Date date = new Date(System.currentTimeMillis()); // 現在日時
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        // The cutoff is local midnight (logMaxDay - 1) days back. With logMaxDay 7 at 15:30 on day
        // 10, it is 00:00 on day 4, so today and the six days before it are kept. A logMaxDay of 1
        // keeps only today.
        calendar.add(Calendar.DATE, -(logMaxDay - 1));
        calendar.clear(Calendar.MINUTE);
        calendar.clear(Calendar.SECOND);
        calendar.clear(Calendar.MILLISECOND);
        calendar.set(Calendar.HOUR_OF_DAY, 0);

        // The cutoff is compared in epoch milliseconds, the same unit setLog stores in the time
        // column.
        String strDeleteTarget = TIME + " < " + Long.toString(calendar.getTime().getTime());

        // delete() returns the number of rows removed; a result of 0 means nothing was older than
        // the cutoff.
        int targetCount = mLogsHistoryDb.delete(TABLE_NAME, strDeleteTarget, null);
        return (targetCount > 0);
    }

    /**
     * Getting records from the SQLite.
     * (If not specified data limits, get all records)
     * @param limitCount Limit of getting records.
     * @return Record data.
     */
    public List<LogsHistoryModel> getLogsHistoryRecord(int limitCount) {
        List<LogsHistoryModel> logsList = new ArrayList<LogsHistoryModel>();
        String selectQuery;
        // A limit of 0 means no LIMIT clause, so every row is returned.
        if(limitCount == 0){
            selectQuery = "select * from " + TABLE_NAME;
        }
        else{
            long lRowCount = DatabaseUtils.queryNumEntries(mLogsHistoryDb, TABLE_NAME);
            long lLimitCount = limitCount;
            long lLimitCheck = 0;
            // The offset skips all but the last limitCount rows. With 50 rows and a limit of 20,
            // the offset is 30 and "LIMIT 30,20" returns rows 31 to 50. With 20 or fewer rows the
            // offset is 0.
            if (lRowCount <= lLimitCount){
                lLimitCheck = 0;
            }
            else{
                lLimitCheck = lRowCount - lLimitCount;
            }
            selectQuery = "select * from " + TABLE_NAME + " LIMIT " + Long.toString(lLimitCheck) + "," + Long.toString(lLimitCount);
        }

        Cursor cursor = mLogsHistoryDb.rawQuery(selectQuery, null);
        try {
            if (cursor.moveToFirst()) {
                do {
                    // getColumnIndexOrThrow throws IllegalArgumentException if a column is
                    // missing, so a schema mismatch fails loudly here.
                    LogsHistoryModel model = new LogsHistoryModel(
                            cursor.getString(cursor.getColumnIndexOrThrow(TAG)),
                            cursor.getString(cursor.getColumnIndexOrThrow(LOG_LEVEL)),
                            cursor.getLong(cursor.getColumnIndexOrThrow(TIME)),
                            cursor.getString(cursor.getColumnIndexOrThrow(PROCESS_ID)),
                            cursor.getString(cursor.getColumnIndexOrThrow(THREAD_ID)),
                            cursor.getString(cursor.getColumnIndexOrThrow(MESSAGE)));

                    logsList.add(model);
                } while (cursor.moveToNext());
            }
        } finally {
            // Runs in finally so the cursor is released even if building a model throws partway
            // through.
            if (!cursor.isClosed()) {
                cursor.close();
            }
        }
        return logsList;
    }


    /**
     * Insert record.
     * @param logs Data of print history.
     */
    public void insertOneDownloadHistoryRecord(LogsHistoryModel logs) {
        ContentValues contentValues = new ContentValues();
        contentValues.put(TAG, logs.getTag());
        contentValues.put(LOG_LEVEL,logs.getLogLevel());
        contentValues.put(TIME, logs.getTime());
        contentValues.put(PROCESS_ID, logs.getProcessId());
        contentValues.put(THREAD_ID, logs.getThreadId());
        contentValues.put(MESSAGE, logs.getMessage());

        // insertOrThrow throws SQLException on failure, for example when a null field breaks a NOT
        // NULL column; SQLiteLog.setLog catches it.
        mLogsHistoryDb.insertOrThrow(TABLE_NAME, null, contentValues);
    }

    public boolean deleteHistoryRecodeBySize(int logMaxDay, int logSizeLimitMB){
        // Converts MB to bytes: a limit of 5 gives 5 * 1024 * 1024 = 5,242,880 bytes, compared
        // against the main database file's length.
        long lSizeLimit = logSizeLimitMB * 1024 * 1024;
        String strPath = mLogsHistoryDb.getPath();
        File logFile = new File(strPath);
        long lCurrentSize = logFile.length();
        if (lCurrentSize <= lSizeLimit){
            return false;
        }

        boolean isDeleted = false;

        // Shorten the retention period one day at a time, down to 7 days, until the file fits
        for (int i = logMaxDay - 1; i >= 7; i--){
            boolean currentDeleted = deleteHistoryRecodeAddingForAfterDays(i);
            if (currentDeleted){
                isDeleted = true;
                // The size is checked again only after a pass that deleted rows. The loop stops
                // once the file is at or under the limit; otherwise it keeps going down to the
                // 7-day floor.
                lCurrentSize = logFile.length();
                if (lCurrentSize <= lSizeLimit){
                    break;
                }
            }
        }
        return isDeleted;
    }

    /**
     * Database helper for SQLite.
     */
    private static class DatabaseHelper extends SQLiteOpenHelper {

        private Context mContext;
        
        /**
         * Constructor of this class.
         * @param context Application context.
         */
        DatabaseHelper(Context context) {
            // Passes the fixed name and version; SQLiteOpenHelper uses them to decide whether to
            // call onCreate or onUpgrade when the database is first opened.
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
            mContext = context;
        }

        /**
         * Database creation.
         * @param db Class for operation database.
         */
        @Override
        public void onCreate(SQLiteDatabase db) {

            StringBuilder strQuery = new StringBuilder();
            strQuery.append("CREATE TABLE ").append(TABLE_NAME).append(" (");
            // AUTOINCREMENT row IDs are never reused, so the default row order follows insertion
            // order, which the offset query in getLogsHistoryRecord depends on.
            strQuery.append(ID).append(" INTEGER PRIMARY KEY AUTOINCREMENT,");
            strQuery.append(TAG).append(" TEXT NOT NULL,");
            strQuery.append(LOG_LEVEL).append(" TEXT NOT NULL,");
            // Holds epoch milliseconds; the age purge compares this column numerically.
            strQuery.append(TIME).append(" INTEGER  NOT NULL,");
            strQuery.append(PROCESS_ID).append(" TEXT NOT NULL,");
            strQuery.append(THREAD_ID).append(" TEXT NOT NULL,");
            strQuery.append(MESSAGE).append(" TEXT NOT NULL");
            strQuery.append(");");

            String sql = strQuery.toString();
            db.execSQL(sql);
        }

        /**
         * Database update.
         * @param db Class for operation database.
         * @param oldVersion old version.
         * @param newVersion new version.
         */
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            StringBuilder strQuery = new StringBuilder();
            // An upgrade keeps no data: the table is dropped and then rebuilt empty by onCreate.
            strQuery.append("DROP TABLE IF EXISTS ").append(TABLE_NAME);

            String sql = strQuery.toString();
            db.execSQL(sql);

            onCreate(db);
        }
    }
}
