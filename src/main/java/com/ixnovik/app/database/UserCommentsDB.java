package com.ixnovik.app.database;

import android.content.Context;

import com.ixnovik.app.comments.CommentDao;

/**
 * Process-wide singleton; creation and replacement happen only under lock.
 */
public abstract class UserCommentsDB extends androidx.room.j_2 {
    private static final Object lock = new Object();
    private static UserCommentsDB instance;

    public static UserCommentsDB getInstance(Context context) {
        // Holds the application context so the singleton never keeps an Activity alive.
        Context appContext = context.getApplicationContext();
        synchronized (lock) {
            if (instance != null) {
                // The existing instance is reused only while p() returns true; otherwise d() is
                // called on it and a fresh one is built.
                if (instance.p())
                    return instance;

                instance.d();
                instance = null;
            }

            androidx.room.j_2.a builder = androidx.room.i_2.a(appContext, UserCommentsDB.class, "user_comments");

            builder.c();

            return instance = (UserCommentsDB) builder.b();
        }
    }

    public abstract CommentDao commentDao();
}
