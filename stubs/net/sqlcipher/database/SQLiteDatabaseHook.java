/*
 * Stand-in for SQLCipher for Android (stubs/, see README): net.sqlcipher over android.database.sqlite,
 * only the members the app calls; keys are ignored and the files are plain SQLite.
 */
package net.sqlcipher.database;

/** Hook type of the helper's constructor; the app passes null and no key is applied here. */
public interface SQLiteDatabaseHook {
}
