package com.ixnovik.app.database;

import com.ixnovik.app.comments.CommentDao;
import com.ixnovik.app.comments.RoomCommentDao;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

public final class UserCommentsDB_Impl extends UserCommentsDB {
    private volatile CommentDao daoInstance;

    @Override
    protected g.p.a.c g(androidx.room.a configuration) {
        // The hash given after this callback must equal the identity hash written into
        // room_master_table below.
        androidx.room.l_2 openCallback = new androidx.room.l_2(configuration, new androidx.room.l_2.a(7) {
            @Override
            public void f(g.p.a.b db) {
                androidx.room.s.c.a(db);
            }

            @Override
            public void d(g.p.a.b db) {
                UserCommentsDB_Impl.this.a_4 = db;
                UserCommentsDB_Impl.this.n(db);
                if (UserCommentsDB_Impl.this.g_3 != null) {
                    int size = UserCommentsDB_Impl.this.g_3.size();

                    for(int i = 0; i < size; ++i) {
                        UserCommentsDB_Impl.this.g_3.get(i).c(db);
                    }
                }

            }

            @Override
            public void e(g.p.a.b db) {
            }

            @Override
            protected void c(g.p.a.b db) {
                if (UserCommentsDB_Impl.this.g_3 != null) {
                    int size = UserCommentsDB_Impl.this.g_3.size();

                    for(int i = 0; i < size; ++i) {
                        UserCommentsDB_Impl.this.g_3.get(i).a(db);
                    }
                }

            }

            @Override
            public void a(g.p.a.b db) {
                // The NOT NULL and primary key flags here must match the expected column map
                // below, or validation reports a mismatch.
                db.j("CREATE TABLE IF NOT EXISTS `Comment` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `thread_id` TEXT, `restaurant_id` INTEGER NOT NULL, `restaurantName` TEXT, `sent` INTEGER NOT NULL, `user` TEXT, `content` TEXT, `rating_id` INTEGER NOT NULL, `created` TEXT, `food` INTEGER, `service` INTEGER, `atmosphere` INTEGER)");
                db.j("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
                db.j("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '0b819a3ed3c8290b8785c906e46754c4')");
            }

            @Override
            public void b(g.p.a.b db) {
                // Drops the Comment table, so every stored comment is lost.
                db.j("DROP TABLE IF EXISTS `Comment`");
                if (UserCommentsDB_Impl.this.g_3 != null) {
                    int size = UserCommentsDB_Impl.this.g_3.size();

                    for(int i = 0; i < size; ++i) {
                        UserCommentsDB_Impl.this.g_3.get(i).b(db);
                    }
                }

            }

            @Override
            protected androidx.room.l_2.b g(g.p.a.b db) {
                // Twelve entries, one per column of the Comment table; only id has a primary key
                // position of 1.
                HashMap<String, androidx.room.s.e.a> _columnsComment = new HashMap<>(12);
                _columnsComment.put("id", new androidx.room.s.e.a("id", "INTEGER", true, 1, null, 1));
                _columnsComment.put("thread_id", new androidx.room.s.e.a("thread_id", "TEXT", false, 0, null, 1));
                _columnsComment.put("restaurant_id", new androidx.room.s.e.a("restaurant_id", "INTEGER", true, 0, null, 1));
                _columnsComment.put("restaurantName", new androidx.room.s.e.a("restaurantName", "TEXT", false, 0, null, 1));
                _columnsComment.put("sent", new androidx.room.s.e.a("sent", "INTEGER", true, 0, null, 1));
                _columnsComment.put("user", new androidx.room.s.e.a("user", "TEXT", false, 0, null, 1));
                _columnsComment.put("content", new androidx.room.s.e.a("content", "TEXT", false, 0, null, 1));
                _columnsComment.put("rating_id", new androidx.room.s.e.a("rating_id", "INTEGER", true, 0, null, 1));
                _columnsComment.put("created", new androidx.room.s.e.a("created", "TEXT", false, 0, null, 1));
                _columnsComment.put("food", new androidx.room.s.e.a("food", "INTEGER", false, 0, null, 1));
                _columnsComment.put("service", new androidx.room.s.e.a("service", "INTEGER", false, 0, null, 1));
                _columnsComment.put("atmosphere", new androidx.room.s.e.a("atmosphere", "INTEGER", false, 0, null, 1));
                HashSet<androidx.room.s.e.b> _foreignKeysComment = new HashSet<>(0);
                HashSet<androidx.room.s.e.d> _indicesComment = new HashSet<>(0);
                androidx.room.s.e _infoComment = new androidx.room.s.e("Comment", _columnsComment, _foreignKeysComment, _indicesComment);
                androidx.room.s.e _existingComment = androidx.room.s.e.a(db, "Comment");
                // Compares the declared schema with the table read from the database; a mismatch
                // returns false with both descriptions in the message.
                if (!_infoComment.equals(_existingComment)) {
                    return new androidx.room.l_2.b(false, "Comment(com.ixnovik.app.comments.Comment).\n Expected:\n" + _infoComment + "\n Found:\n" + _existingComment);
                } else {
                    return new androidx.room.l_2.b(true, null);
                }
            }
        }, "0b819a3ed3c8290b8785c906e46754c4", "3ebe5f696a114244d6b57ea9fb536259");
        g.p.a.c.b.a sqliteConfig = g.p.a.c.b.a(configuration.b);
        sqliteConfig.c(configuration.c);
        sqliteConfig.b(openCallback);
        return configuration.a.a(sqliteConfig.a());
    }

    @Override
    protected androidx.room.g_2 f() {
        // No views and no shadow tables; only the Comment table is tracked.
        return new androidx.room.g_2(this, new HashMap<String, String>(0), new HashMap<String, Set<String>>(0), "Comment");
    }

    @Override
    public CommentDao commentDao() {
        // The volatile field lets this unlocked read see a fully built dao; the lock makes sure
        // only one is ever created.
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
