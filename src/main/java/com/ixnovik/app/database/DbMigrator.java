/*
 * Brings the encrypted restaurant database up to date: applyUpdates replays SQL patches read page
 * by page from a separate plain SQLite database, and migrate builds a ratings summary table when
 * it is missing. Each runs its statements in one transaction on the encrypted database, so an
 * exception that reaches that transaction rolls it back. batchSize is static, and every
 * applyUpdates call resets it to 100 at its start.
 */
package com.ixnovik.app.database;

import android.database.Cursor;

import com.ixnovik.app.util.ProgressListener;

import net.sqlcipher.database.SQLiteDatabase;

public class DbMigrator {

    /**
     * Rows read per page; lowered by 10 after each failed read.
     */
    static int batchSize = 100;

    static void createRatingsTable(SQLiteDatabase database) {
        database.execSQL(
                "CREATE TABLE `" + "restaurants_ratings" + "` ( "
                        + "`id` INTEGER NOT NULL UNIQUE, " +
                        " `ratings_count` NUMERIC NOT NULL DEFAULT 0, " +
                        " `ratings_comment_count` NUMERIC NOT NULL DEFAULT 0, " +
                        " `ratings_food` NUMERIC NOT NULL DEFAULT 0, " +
                        " `ratings_service` NUMERIC NOT NULL DEFAULT 0, " +
                        " `ratings_atmosphere` NUMERIC NOT NULL DEFAULT 0" +
                        " )");
    }

    /**
     * Applies every patch from localDb's updates table, ordered by number, to database in a single
     * transaction. Returns true only when all updateCount patches ran and were committed.
     */
    static boolean applyUpdates(SQLiteDatabase database, android.database.sqlite.SQLiteDatabase localDb, int updateCount, ProgressListener listener) {
        batchSize = 100;
        database.beginTransaction();
        boolean allHaveProcessed = false;
        try {
            int start = 0;

            int appliedCount = 0;
            // listener.isFinished is checked only between pages, so cancelling stops after the
            // current page.
            while (start < updateCount && !listener.isFinished()) {
                boolean batchRead = false;
                while (!batchRead) {
                    String query = "SELECT updates.patch"
                            + " FROM updates"
                            + " ORDER BY updates.number ASC"
                            + " LIMIT " + Integer.toString(start) + ", " + Integer.toString(batchSize);

                    Cursor c = null;
                    boolean readFailed = false;
                    try {
                        c = localDb.rawQuery(query, null);
                        while (true) {
                            String patch;
                            try {
                                if (!c.moveToNext())
                                    break;
                                patch = new String(c.getBlob(0));
                            } catch (Exception e) {
                                e.printStackTrace();
                                // From 100 the retries use 90, 80 and so on down to 10; a tenth
                                // failure drops it to 0, which rethrows and ends the run with a
                                // rollback.
                                batchSize -= 10;
                                c.close();
                                if (batchSize < 10) {
                                    throw e;
                                }
                                readFailed = true;
                                break;
                            }
                            // Only reading is retried; a failing patch ends the whole run with a
                            // rollback.
                            database.execSQL(patch);
                            appliedCount++;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        throw e;
                    } finally {
                        if (c != null) {
                            c.close();
                        }
                    }

                    if (readFailed) {
                        // Retry from the first patch not yet applied, with the smaller batch
                        start = appliedCount;
                    } else {
                        batchRead = true;
                    }
                }

                start += batchSize;
                // Reports a percentage. For example, 250 updates give 40 after the first batch, 80
                // after the second and 100 after the last.
                listener.onProgress(((float) (Math.min(start, updateCount) * 100)) / updateCount);
            }

            // With updateCount 0 the loop never runs, so an empty transaction commits and true is
            // returned; a table with more rows than updateCount gives false, since the last page
            // also applies the extra rows.
            allHaveProcessed = appliedCount == updateCount && !listener.isFinished();

            // A cancelled run or a missing patch skips the commit, so endTransaction rolls back
            // every patch applied here, and false is returned.
            if (allHaveProcessed)
                database.setTransactionSuccessful();

        } catch (Exception e) {
            e.printStackTrace();
        }

        database.endTransaction();
        return allHaveProcessed;
    }

    /**
     * Returns at once when restaurants_ratings exists, so the table is built only once per
     * database.
     */
    static void migrate(SQLiteDatabase database) {
        if (!SchemaQueries.needsRatingsTable(database))
            return;
        database.beginTransaction();
        try {
            createRatingsTable(database);
            // populateRatings prints and swallows its own failures, so a failed insert still
            // commits the new table, empty.
            populateRatings(database);
            database.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
            // The rethrow reaches the caller after finally has rolled back the table creation.
            throw e;
        } finally {
            database.endTransaction();
        }
    }

    static void populateRatings(SQLiteDatabase database) {
        try {
            // Groups comments by thread: ratings_count counts comments with a rating row,
            // ratings_comment_count those with a thread row, and each average falls back to 0. For
            // example, three comments in one thread, two rated food 4 and 2, give counts 2 and 3
            // and ratings_food 3.
            database.execSQL(
                    " INSERT INTO restaurants_ratings" +
                            " SELECT name as id, count(rating.id) as ratings_count, count(thread.id) as ratings_comment_count, " +
                            " COALESCE(avg(rating.food), 0) as ratings_food, COALESCE(avg(rating.service), 0) as ratings_service, " +
                            " COALESCE(avg(rating.environment), 0) as ratings_atmosphere" +
                            " FROM comment LEFT JOIN thread ON comment.thread_id = thread.id" +
                            " LEFT JOIN rating ON comment.rating_id = rating.id GROUP BY comment.thread_id"
            );
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
