/*
 * Stand-in for SQLCipher for Android (stubs/, see README): net.sqlcipher over android.database.sqlite,
 * only the members the app calls; keys are ignored and the files are plain SQLite.
 */
package net.sqlcipher;

import net.sqlcipher.database.SQLiteDatabase;

/** Called when the open database is found to be corrupt. */
public interface DatabaseErrorHandler {
    void onCorruption(SQLiteDatabase dbObj);
}
