/*
 * Holds one shared Room database for user comments, stored in a file named "user_comments", and
 * exposes its comment DAO.
 */
package com.ixnovik.app.database;

import android.content.Context;

import androidx.room.Room;
import androidx.room.RoomDatabase;

import com.ixnovik.app.comments.CommentDao;

public abstract class UserCommentsDB extends RoomDatabase {
    private static final Object lock = new Object();
    private static UserCommentsDB instance;

    public static UserCommentsDB getInstance(Context context) {
        // The application context is used so the cached database does not keep an activity alive.
        Context appContext = context.getApplicationContext();
        synchronized (lock) {
            if (instance != null) {
                // The existing instance is reused only while it is open; otherwise it is closed
                // and a fresh one is built.
                if (instance.isOpen())
                    return instance;

                instance.close();
                instance = null;
            }

            RoomDatabase.Builder<UserCommentsDB> builder = Room.databaseBuilder(appContext, UserCommentsDB.class, "user_comments");

            // Without a matching migration, a schema version change drops and recreates the
            // tables, losing stored comments.
            builder.fallbackToDestructiveMigration();

            return instance = builder.build();
        }
    }

    public abstract CommentDao commentDao();
}
