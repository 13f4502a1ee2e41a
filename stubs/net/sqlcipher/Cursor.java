/*
 * Stand-in for SQLCipher for Android (stubs/, see README): the served library's native code can't
 * run on the JVM, so net.sqlcipher is rebuilt over android.database.sqlite with only the members
 * the app calls. Keys are ignored and the files are plain SQLite.
 */
package net.sqlcipher;

/** A cursor of the SQLCipher API: the same contract as android.database.Cursor. */
public interface Cursor extends android.database.Cursor {
}
