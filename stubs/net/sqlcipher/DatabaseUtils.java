/*
 * Stand-in for SQLCipher for Android (stubs/, see README): net.sqlcipher over android.database.sqlite,
 * only the members the app calls; keys are ignored and the files are plain SQLite.
 */
package net.sqlcipher;

public class DatabaseUtils {

    /** Quotes a string as an SQL literal, doubling the quotes inside it. */
    public static String sqlEscapeString(String value) {
        return android.database.DatabaseUtils.sqlEscapeString(value);
    }
}
