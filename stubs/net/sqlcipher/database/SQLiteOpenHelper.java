/*
 * Stand-in for SQLCipher for Android (stubs/, see README): net.sqlcipher over android.database.sqlite,
 * only the members the app calls; keys are ignored and the files are plain SQLite.
 */
package net.sqlcipher.database;

import android.content.Context;

import net.sqlcipher.DatabaseErrorHandler;

/**
 * Opens the file named by its path (or by its name in the app's databases folder) through the
 * platform helper, with the same version and corruption handling. The password is ignored.
 */
public abstract class SQLiteOpenHelper {

    private final android.database.sqlite.SQLiteOpenHelper helper;
    private android.database.sqlite.SQLiteDatabase openDb;
    private SQLiteDatabase wrapper;

    public SQLiteOpenHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version,
                            SQLiteDatabaseHook hook, final DatabaseErrorHandler errorHandler) {
        helper = new android.database.sqlite.SQLiteOpenHelper(context, name, null, version,
                errorHandler == null ? null : new android.database.DatabaseErrorHandler() {
                    @Override
                    public void onCorruption(android.database.sqlite.SQLiteDatabase db) {
                        errorHandler.onCorruption(new SQLiteDatabase(db));
                    }
                }) {
            @Override
            public void onCreate(android.database.sqlite.SQLiteDatabase db) {
                SQLiteOpenHelper.this.onCreate(wrap(db));
            }

            @Override
            public void onUpgrade(android.database.sqlite.SQLiteDatabase db, int oldVersion, int newVersion) {
                SQLiteOpenHelper.this.onUpgrade(wrap(db), oldVersion, newVersion);
            }
        };
        // Rollback journal, as SQLCipher keeps it: no write-ahead log beside the file.
        helper.setWriteAheadLoggingEnabled(false);
    }

    public abstract void onCreate(SQLiteDatabase db);

    public abstract void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion);

    public synchronized SQLiteDatabase getWritableDatabase(String password) {
        return wrap(helper.getWritableDatabase());
    }

    public synchronized SQLiteDatabase getReadableDatabase(String password) {
        return wrap(helper.getReadableDatabase());
    }

    public synchronized void close() {
        helper.close();
        openDb = null;
        wrapper = null;
    }

    /** One wrapper per platform handle, so repeated calls hand out the same object. */
    private synchronized SQLiteDatabase wrap(android.database.sqlite.SQLiteDatabase db) {
        if (db != openDb) {
            openDb = db;
            wrapper = new SQLiteDatabase(db);
        }
        return wrapper;
    }
}
