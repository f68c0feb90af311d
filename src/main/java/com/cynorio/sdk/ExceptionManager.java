/*
 * Saves uncaught throwables as rows in a local SQLite table, but only when the throwable's stack
 * trace, or its direct cause's trace, has a frame whose class name starts with the com.cynorio.sdk
 * prefix. installHandler wraps a thread's current handler, so each crash first goes through report
 * and then reaches the earlier handler. report turns the throwable into a CrashReport and writes
 * it through CrashLog. CrashLog opens and closes the database around each insert, read or delete,
 * and getCrashLog gives callers access to read stored reports back and clear them.
 */
package com.cynorio.sdk;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.Thread.UncaughtExceptionHandler;
import java.util.ArrayList;
import java.util.List;

class ExceptionManager {

  // Callback chaining.
  // Our handler records the crash, then delegates to the handler that was installed
  // before it, so the existing exception processing still runs.
  //
  public void installHandler(Thread onThread) {
    // The previous handler is read before it is replaced; reading it afterwards would return the
    // wrapper itself, and delegating to that would recurse.
    final UncaughtExceptionHandler nextHandler = onThread.getUncaughtExceptionHandler();
    onThread.setUncaughtExceptionHandler(new UncaughtExceptionHandler() {
      public void uncaughtException(Thread t, Throwable e) {
        handleUncaughtException(t, e, nextHandler);
      }
    });
  }

  /**
   * Exceptions thrown by report are caught and printed, so the previous handler below still runs.
   */
  private void handleUncaughtException(Thread t, Throwable e,
                                       UncaughtExceptionHandler nextHandler) {
    try {
      report(e);
    } catch (Exception logException) {
      logException.printStackTrace();
    }
    // nextHandler is null only if getUncaughtExceptionHandler returned null at installation; in
    // that case nothing is delegated.
    if (nextHandler != null) {
      nextHandler.uncaughtException(t, e);
    }
  }

  /**
   * One row of crash_logs; timestamp is in seconds since the epoch, and both cause fields are
   * empty strings when the throwable had no cause.
   */
  public class CrashReport {
    public long timestamp;
    public String message;
    public String trace;
    public String causeMessage;
    public String causeTrace;

    public CrashReport(long timestamp,
                       String message,
                       String trace,
                       String causeMessage,
                       String causeTrace) {
      this.timestamp = timestamp;
      this.message = message;
      this.trace = trace;
      this.causeMessage = causeMessage;
      this.causeTrace = causeTrace;
    }

    /**
     * The keys equal the column names in CRASH_LOG_TABLE_CREATE, so the map can go straight into
     * SQLiteDatabase.insert.
     */
    public ContentValues asContentValues() {
      ContentValues values = new ContentValues();
      values.put(CrashLog.KEY_TIMESTAMP, timestamp);
      values.put(CrashLog.KEY_MESSAGE, message);
      values.put(CrashLog.KEY_TRACE, trace);
      values.put(CrashLog.KEY_CAUSE_MESSAGE, causeMessage);
      values.put(CrashLog.KEY_CAUSE_TRACE, causeTrace);
      return values;
    }
  }

  class CrashLog extends SQLiteOpenHelper {
    private static final String CRASH_LOG_TABLE_NAME = "crash_logs";
    private static final String KEY_TIMESTAMP = "timestamp";
    private static final String KEY_MESSAGE = "message";
    private static final String KEY_TRACE = "trace";
    private static final String KEY_CAUSE_MESSAGE = "cause_message";
    private static final String KEY_CAUSE_TRACE = "cause_trace";
    private static final int DATABASE_VERSION = 1;
    private static final String CRASH_LOG_TABLE_CREATE =
        "CREATE TABLE " + CRASH_LOG_TABLE_NAME + " ("
            + KEY_TIMESTAMP + " INTEGER, "
            + KEY_MESSAGE + " TEXT, "
            + KEY_TRACE + " TEXT, "
            + KEY_CAUSE_MESSAGE + " TEXT, "
            + KEY_CAUSE_TRACE + " TEXT);";

    CrashLog(Context context) {
      super(context, "cynorio_sdk", null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase database) {
      database.execSQL(CRASH_LOG_TABLE_CREATE);
    }

    @Override
    public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
      // After a DATABASE_VERSION increase, opening an existing database reaches this method and
      // throws.
      throw new RuntimeException("schema upgrade not implemented");
    }

    /**
     * If insert throws, the transaction ends without being marked successful and is rolled back;
     * the finally block closes the database either way.
     */
    public void insert(CrashReport report) {
      SQLiteDatabase database = getWritableDatabase();
      database.beginTransaction();
      try {
        database.insert(CRASH_LOG_TABLE_NAME, null, report.asContentValues());
        database.setTransactionSuccessful();
      } finally {
        database.endTransaction();
        database.close();
      }
    }

    /**
     * query with null columns returns every column in CREATE order, which is why indexes 0 to 4
     * line up with the constructor arguments; no filter or ordering is applied.
     */
    public List<CrashReport> getAllReports() {
      SQLiteDatabase database = getReadableDatabase();
      Cursor cursor = database.query(CRASH_LOG_TABLE_NAME,
                                     null,
                                     null,
                                     null,
                                     null,
                                     null,
                                     null);
      List<CrashReport> reports = new ArrayList<>();
      // On an empty table, moveToFirst fails and isAfterLast is true, so the loop never runs and
      // an empty list is returned.
      for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
        reports.add(new CrashReport(cursor.getInt(0),
                                    cursor.getString(1),
                                    cursor.getString(2),
                                    cursor.getString(3),
                                    cursor.getString(4)));
      }
      cursor.close();
      database.close();
      return reports;
    }

    /**
     * The null where clause removes every row; the table itself stays.
     */
    public void deleteAllReports() {
      SQLiteDatabase database = getWritableDatabase();
      database.beginTransaction();
      try {
        database.delete(CRASH_LOG_TABLE_NAME, null, null);
        database.setTransactionSuccessful();
      } finally {
        database.endTransaction();
        database.close();
      }
    }

  }
  private CrashLog crashLog;

  public CrashLog getCrashLog() { return crashLog; }
  public ExceptionManager(Context context) { crashLog = new CrashLog(context); }

  /**
   * A null throwable is ignored; otherwise nothing is written unless the package check below
   * matches.
   */
  void report(Throwable throwable) {
    if (throwable == null) {
      return;
    }

    // Only report throwables whose trace (or whose cause's trace) touches this SDK's package.
    boolean seemsCynorioRelated = false;
    for (StackTraceElement e : throwable.getStackTrace()) {
      if (e.getClassName().startsWith("com.cynorio.sdk")) {
        seemsCynorioRelated = true;
        break;
      }
    }
    // Only the immediate cause is checked, so a matching frame found only in a deeper cause does
    // not lead to a report.
    Throwable cause = throwable.getCause();
    if (!seemsCynorioRelated && cause != null) {
      for (StackTraceElement e : cause.getStackTrace()) {
        if (e.getClassName().startsWith("com.cynorio.sdk")) {
          seemsCynorioRelated = true;
          break;
        }
      }
    }

    if (seemsCynorioRelated) {
      StringWriter trace = new StringWriter();
      // printStackTrace writes the whole trace text, including any "Caused by" sections, into the
      // StringWriter.
      throwable.printStackTrace(new PrintWriter(trace));

      String causeTrace = "";
      String causeMessage = "";
      if (cause != null) {
        StringWriter causeTraceSW = new StringWriter();
        cause.printStackTrace(new PrintWriter(causeTraceSW));
        causeTrace = causeTraceSW.toString();
        // causeMessage can be null when the cause has no message, although it defaults to an empty
        // string.
        causeMessage = cause.getMessage();
      }

      // Milliseconds become whole seconds, for example 1500000000123 / 1000 = 1500000000.
      CrashReport report = new CrashReport(
          System.currentTimeMillis() / 1000,
          throwable.getMessage(),
          trace.toString(),
          causeMessage,
          causeTrace);

      crashLog.insert(report);
    }
  }
}
