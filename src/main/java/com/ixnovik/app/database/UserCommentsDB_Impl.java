/*
 * Provides the concrete Room database behind UserCommentsDB. It supplies an open helper that
 * creates, validates and drops the single Comment table at schema version 7, an invalidation
 * tracker for that table, a bulk delete, and a lazily created comment DAO. Room calls
 * createOpenHelper and createInvalidationTracker when the database is built. The delegate
 * callbacks run as the file is opened, created or migrated.
 */
package com.ixnovik.app.database;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenHelper;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import com.ixnovik.app.comments.CommentDao;
import com.ixnovik.app.comments.RoomCommentDao;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

public final class UserCommentsDB_Impl extends UserCommentsDB {
    /**
     * volatile lets commentDao read the field outside the lock and still see a fully built DAO.
     */
    private volatile CommentDao daoInstance;

    @Override
    protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
        // Schema version 7 is compared with the file's stored version. A mismatch with no
        // migration leads, under the builder's destructive fallback, to dropAllTables and then
        // createAllTables.
        RoomOpenHelper openCallback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(7) {
            @Override
            public void onPreMigrate(SupportSQLiteDatabase db) {
                // Room's full-text sync triggers are dropped before any migration step runs.
                DBUtil.dropFtsSyncTriggers(db);
            }

            @Override
            public void onOpen(SupportSQLiteDatabase db) {
                // The open database and its invalidation tracker are set before the registered
                // callbacks run, so the callbacks can already query and observe it.
                UserCommentsDB_Impl.this.mDatabase = db;
                UserCommentsDB_Impl.this.internalInitInvalidationTracker(db);
                if (UserCommentsDB_Impl.this.mCallbacks != null) {
                    int size = UserCommentsDB_Impl.this.mCallbacks.size();

                    for(int i = 0; i < size; ++i) {
                        UserCommentsDB_Impl.this.mCallbacks.get(i).onOpen(db);
                    }
                }

            }

            @Override
            public void onPostMigrate(SupportSQLiteDatabase db) {
            }

            @Override
            public void onCreate(SupportSQLiteDatabase db) {
                if (UserCommentsDB_Impl.this.mCallbacks != null) {
                    int size = UserCommentsDB_Impl.this.mCallbacks.size();

                    for(int i = 0; i < size; ++i) {
                        UserCommentsDB_Impl.this.mCallbacks.get(i).onCreate(db);
                    }
                }

            }

            @Override
            public void createAllTables(SupportSQLiteDatabase db) {
                // Column names, types and NOT NULL flags here must match the TableInfo built in
                // onValidateSchema, or opening fails validation.
                db.execSQL("CREATE TABLE IF NOT EXISTS `Comment` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `thread_id` TEXT, `restaurant_id` INTEGER NOT NULL, `restaurantName` TEXT, `sent` INTEGER NOT NULL, `user` TEXT, `content` TEXT, `rating_id` INTEGER NOT NULL, `created` TEXT, `food` INTEGER, `service` INTEGER, `atmosphere` INTEGER)");
                db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
                // The identity string stored in row 42 must equal the first string passed to
                // RoomOpenHelper with this delegate; it is checked when an existing file is
                // opened.
                db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '0b819a3ed3c8290b8785c906e46754c4')");
            }

            @Override
            public void dropAllTables(SupportSQLiteDatabase db) {
                db.execSQL("DROP TABLE IF EXISTS `Comment`");
                if (UserCommentsDB_Impl.this.mCallbacks != null) {
                    int size = UserCommentsDB_Impl.this.mCallbacks.size();

                    for(int i = 0; i < size; ++i) {
                        UserCommentsDB_Impl.this.mCallbacks.get(i).onDestructiveMigration(db);
                    }
                }

            }

            @Override
            public RoomOpenHelper.ValidationResult onValidateSchema(SupportSQLiteDatabase db) {
                // Each Column takes a name, type, not-null flag, primary key position, default and
                // origin; only id has position 1, and restaurant_id is not null but position 0,
                // matching INTEGER NOT NULL.
                HashMap<String, TableInfo.Column> _columnsComment = new HashMap<>(12);
                _columnsComment.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, 1));
                _columnsComment.put("thread_id", new TableInfo.Column("thread_id", "TEXT", false, 0, null, 1));
                _columnsComment.put("restaurant_id", new TableInfo.Column("restaurant_id", "INTEGER", true, 0, null, 1));
                _columnsComment.put("restaurantName", new TableInfo.Column("restaurantName", "TEXT", false, 0, null, 1));
                _columnsComment.put("sent", new TableInfo.Column("sent", "INTEGER", true, 0, null, 1));
                _columnsComment.put("user", new TableInfo.Column("user", "TEXT", false, 0, null, 1));
                _columnsComment.put("content", new TableInfo.Column("content", "TEXT", false, 0, null, 1));
                _columnsComment.put("rating_id", new TableInfo.Column("rating_id", "INTEGER", true, 0, null, 1));
                _columnsComment.put("created", new TableInfo.Column("created", "TEXT", false, 0, null, 1));
                _columnsComment.put("food", new TableInfo.Column("food", "INTEGER", false, 0, null, 1));
                _columnsComment.put("service", new TableInfo.Column("service", "INTEGER", false, 0, null, 1));
                _columnsComment.put("atmosphere", new TableInfo.Column("atmosphere", "INTEGER", false, 0, null, 1));
                HashSet<TableInfo.ForeignKey> _foreignKeysComment = new HashSet<>(0);
                HashSet<TableInfo.Index> _indicesComment = new HashSet<>(0);
                TableInfo _infoComment = new TableInfo("Comment", _columnsComment, _foreignKeysComment, _indicesComment);
                TableInfo _existingComment = TableInfo.read(db, "Comment");
                if (!_infoComment.equals(_existingComment)) {
                    // A mismatch reports both table descriptions, so the failure message shows
                    // which columns differ.
                    return new RoomOpenHelper.ValidationResult(false, "Comment(com.ixnovik.app.comments.Comment).\n Expected:\n" + _infoComment + "\n Found:\n" + _existingComment);
                } else {
                    return new RoomOpenHelper.ValidationResult(true, null);
                }
            }
        }, "0b819a3ed3c8290b8785c906e46754c4", "3ebe5f696a114244d6b57ea9fb536259");
        // The helper gets the configured file name and the callback above, and is built by the
        // factory the configuration carries.
        SupportSQLiteOpenHelper.Configuration.Builder sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(configuration.context);
        sqliteConfig.name(configuration.name);
        sqliteConfig.callback(openCallback);
        return configuration.sqliteOpenHelperFactory.create(sqliteConfig.build());
    }

    @Override
    protected InvalidationTracker createInvalidationTracker() {
        // Only the Comment table is tracked, with no shadow tables or views.
        return new InvalidationTracker(this, new HashMap<String, String>(0), new HashMap<String, Set<String>>(0), "Comment");
    }

    @Override
    public void clearAllTables() {
        // Deleting rows is blocking database work, so calling this on the main thread throws.
        super.assertNotMainThread();
        final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
        try {
            super.beginTransaction();
            _db.execSQL("DELETE FROM `Comment`");
            super.setTransactionSuccessful();
        } finally {
            super.endTransaction();
            // Cleanup runs in finally, after the transaction ends. The checkpoint writes the log
            // back into the main file, and VACUUM runs only when no outer transaction is open,
            // since SQLite refuses VACUUM inside one.
            _db.query("PRAGMA wal_checkpoint(FULL)").close();
            if (!_db.inTransaction()) {
                _db.execSQL("VACUUM");
            }
        }
    }

    @Override
    public CommentDao commentDao() {
        // The first read skips the lock, and the second read under the lock stops two threads from
        // building two DAOs.
        if (this.daoInstance != null) {
            return this.daoInstance;
        } else {
            synchronized(this) {
                if (this.daoInstance == null) {
                    this.daoInstance = new RoomCommentDao(this);
                }

                return this.daoInstance;
            }
        }
    }
}
