/*
 * Stand-in for SQLCipher for Android (stubs/, see README): net.sqlcipher over android.database.sqlite,
 * only the members the app calls; keys are ignored and the files are plain SQLite.
 */
package net.sqlcipher;

/** An in-memory cursor with the given columns; rows are added with addRow. */
public class MatrixCursor extends android.database.MatrixCursor implements Cursor {

    public MatrixCursor(String[] columnNames) {
        super(columnNames);
    }
}
