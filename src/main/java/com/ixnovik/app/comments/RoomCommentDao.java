/*
 * Implements CommentDao with Room over the Comment table, mapping fields to columns by hand.
 * Inserts and updates go through Room entity adapters, and the two bulk updates go through shared
 * prepared statements. Reads use pooled RoomSQLiteQuery objects, and readComment turns their rows
 * into Comment objects. Every write runs in its own transaction, and every query closes its cursor
 * and releases its statement in a finally block. The owner field is stored in the user column, and
 * the environment score is stored in the atmosphere column.
 */
package com.ixnovik.app.comments;

import android.content.Context;
import android.database.Cursor;

import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings({"unchecked", "deprecation"})
public final class RoomCommentDao implements CommentDao {
    // The database that every adapter, statement and query below is bound to.
    private final RoomDatabase __db;

    // Builds and binds the INSERT for each Comment passed to insertAll.
    private final EntityInsertionAdapter<Comment> __insertionAdapterOfComment;

    // Builds and binds the UPDATE used by update, matching rows by id.
    private final EntityDeletionOrUpdateAdapter<Comment> __updateAdapterOfComment;

    // Compiled once and reused; acquire and release bracket each use, as with the statement below.
    private final SharedSQLiteStatement __preparedStmtMarkSent;

    private final SharedSQLiteStatement __preparedStmtAssignUser;

    public RoomCommentDao(final RoomDatabase __db) {
        this.__db = __db;
        this.__insertionAdapterOfComment = new EntityInsertionAdapter<Comment>(__db) {
            @Override
            public String createQuery() {
                // nullif(?, 0) stores NULL instead of 0 in the id, so a Comment whose commentId is
                // still 0 never writes a literal 0. OR ABORT makes a constraint violation throw,
                // which skips setTransactionSuccessful in insertAll and so rolls the batch back.
                return "INSERT OR ABORT INTO `Comment` (`id`,`thread_id`,`restaurant_id`,`restaurantName`,`sent`,`user`,`content`,`rating_id`,`created`,`food`,`service`,`atmosphere`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?,?)";
            }

            @Override
            public void bind(SupportSQLiteStatement statement, Comment value) {
                statement.bindLong(1, value.commentId);
                if (value.threadId == null) {
                    statement.bindNull(2);
                } else {
                    statement.bindString(2, value.threadId);
                }
                statement.bindLong(3, value.restaurantId);
                if (value.restaurantName == null) {
                    statement.bindNull(4);
                } else {
                    statement.bindString(4, value.restaurantName);
                }
                statement.bindLong(5, value.sent);
                if (value.owner == null) {
                    statement.bindNull(6);
                } else {
                    statement.bindString(6, value.owner);
                }
                if (value.content == null) {
                    statement.bindNull(7);
                } else {
                    statement.bindString(7, value.content);
                }
                statement.bindLong(8, value.ratingId);
                if (value.createdAt == null) {
                    statement.bindNull(9);
                } else {
                    statement.bindString(9, value.createdAt);
                }
                // The three score columns are written together; a null rating nulls all three.
                if (value.rating != null) {
                    statement.bindLong(10, value.rating.food);
                    statement.bindLong(11, value.rating.service);
                    statement.bindLong(12, value.rating.environment);
                } else {
                    statement.bindNull(10);
                    statement.bindNull(11);
                    statement.bindNull(12);
                }
            }
        };
        this.__updateAdapterOfComment = new EntityDeletionOrUpdateAdapter<Comment>(__db) {
            @Override
            public String createQuery() {
                // Every column is rewritten, id included, and the id in the WHERE clause is bound
                // separately as parameter 13.
                return "UPDATE OR ABORT `Comment` SET `id` = ?,`thread_id` = ?,`restaurant_id` = ?,`restaurantName` = ?,`sent` = ?,`user` = ?,`content` = ?,`rating_id` = ?,`created` = ?,`food` = ?,`service` = ?,`atmosphere` = ? WHERE `id` = ?";
            }

            @Override
            public void bind(SupportSQLiteStatement statement, Comment value) {
                statement.bindLong(1, value.commentId);
                if (value.threadId == null) {
                    statement.bindNull(2);
                } else {
                    statement.bindString(2, value.threadId);
                }
                statement.bindLong(3, value.restaurantId);
                if (value.restaurantName == null) {
                    statement.bindNull(4);
                } else {
                    statement.bindString(4, value.restaurantName);
                }
                statement.bindLong(5, value.sent);
                if (value.owner == null) {
                    statement.bindNull(6);
                } else {
                    statement.bindString(6, value.owner);
                }
                if (value.content == null) {
                    statement.bindNull(7);
                } else {
                    statement.bindString(7, value.content);
                }
                statement.bindLong(8, value.ratingId);
                if (value.createdAt == null) {
                    statement.bindNull(9);
                } else {
                    statement.bindString(9, value.createdAt);
                }
                if (value.rating != null) {
                    statement.bindLong(10, value.rating.food);
                    statement.bindLong(11, value.rating.service);
                    statement.bindLong(12, value.rating.environment);
                } else {
                    statement.bindNull(10);
                    statement.bindNull(11);
                    statement.bindNull(12);
                }
                // The row is found by the comment's current id, so a commentId that matches no row
                // updates nothing and update returns 0.
                statement.bindLong(13, value.commentId);
            }
        };
        this.__preparedStmtMarkSent = new SharedSQLiteStatement(__db) {
            @Override
            public String createQuery() {
                // Marks every comment for the restaurant as sent, whatever its user.
                final String _query = "update comment set sent = 1  where restaurant_id = ?";
                return _query;
            }
        };
        this.__preparedStmtAssignUser = new SharedSQLiteStatement(__db) {
            @Override
            public String createQuery() {
                // Gives every row without a user to the bound name; rows that already have an
                // owner are untouched.
                final String _query = "update comment set user = ? where user is null";
                return _query;
            }
        };
    }

    // Maps the cursor's current row to a Comment by column name, so it works for any select that
    // returns only some of the table's columns. A missing column (index -1) leaves its field at
    // the Java default.
    private Comment readComment(Cursor cursor) {
        final int _cursorIndexOfCommentId = cursor.getColumnIndex("id");
        final int _cursorIndexOfThreadId = cursor.getColumnIndex("thread_id");
        final int _cursorIndexOfRestaurantId = cursor.getColumnIndex("restaurant_id");
        final int _cursorIndexOfRestaurantName = cursor.getColumnIndex("restaurantName");
        final int _cursorIndexOfSent = cursor.getColumnIndex("sent");
        final int _cursorIndexOfOwner = cursor.getColumnIndex("user");
        final int _cursorIndexOfContent = cursor.getColumnIndex("content");
        final int _cursorIndexOfRatingId = cursor.getColumnIndex("rating_id");
        final int _cursorIndexOfCreatedAt = cursor.getColumnIndex("created");
        final int _cursorIndexOfFood = cursor.getColumnIndex("food");
        final int _cursorIndexOfService = cursor.getColumnIndex("service");
        final int _cursorIndexOfEnvironment = cursor.getColumnIndex("atmosphere");
        final CommentRatings _tmpRating;
        // A rating object is built unless all three score columns are missing or null, so one
        // stored score is enough. A missing column among them keeps CommentRatings' default value.
        if (!((_cursorIndexOfFood == -1 || cursor.isNull(_cursorIndexOfFood))
                && (_cursorIndexOfService == -1 || cursor.isNull(_cursorIndexOfService))
                && (_cursorIndexOfEnvironment == -1 || cursor.isNull(_cursorIndexOfEnvironment)))) {
            _tmpRating = new CommentRatings();
            if (_cursorIndexOfFood != -1) {
                _tmpRating.food = cursor.getInt(_cursorIndexOfFood);
            }
            if (_cursorIndexOfService != -1) {
                _tmpRating.service = cursor.getInt(_cursorIndexOfService);
            }
            if (_cursorIndexOfEnvironment != -1) {
                _tmpRating.environment = cursor.getInt(_cursorIndexOfEnvironment);
            }
        } else {
            _tmpRating = null;
        }
        final Comment _item;
        _item = new Comment();
        if (_cursorIndexOfCommentId != -1) {
            _item.commentId = cursor.getLong(_cursorIndexOfCommentId);
        }
        if (_cursorIndexOfThreadId != -1) {
            _item.threadId = cursor.getString(_cursorIndexOfThreadId);
        }
        if (_cursorIndexOfRestaurantId != -1) {
            _item.restaurantId = cursor.getLong(_cursorIndexOfRestaurantId);
        }
        if (_cursorIndexOfRestaurantName != -1) {
            _item.restaurantName = cursor.getString(_cursorIndexOfRestaurantName);
        }
        if (_cursorIndexOfSent != -1) {
            _item.sent = cursor.getInt(_cursorIndexOfSent);
        }
        if (_cursorIndexOfOwner != -1) {
            _item.owner = cursor.getString(_cursorIndexOfOwner);
        }
        if (_cursorIndexOfContent != -1) {
            _item.content = cursor.getString(_cursorIndexOfContent);
        }
        if (_cursorIndexOfRatingId != -1) {
            _item.ratingId = cursor.getLong(_cursorIndexOfRatingId);
        }
        if (_cursorIndexOfCreatedAt != -1) {
            _item.createdAt = cursor.getString(_cursorIndexOfCreatedAt);
        }
        _item.rating = _tmpRating;
        return _item;
    }

    @Override
    public int countUnsentByUser(String currentUserName) {
        // 'user == ?' with a bound NULL is never true in SQL, so a null name counts 0 rather than
        // the anonymous rows, which countWithoutUser covers. COUNT(user) counts only non-null
        // users, which is every row this filter matches.
        final String _sql = "select COUNT(user) from comment where user == ? and sent = 0";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
        int _argIndex = 1;
        if (currentUserName == null) {
            _statement.bindNull(_argIndex);
        } else {
            _statement.bindString(_argIndex, currentUserName);
        }
        // Room's check that this blocking call is not made inside a suspending transaction; the
        // same check precedes every database call in this class.
        __db.assertNotSuspendingTransaction();
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
            final int _result;
            // An aggregate query returns one row, so the 0 fallback only guards against an empty
            // cursor.
            if (_cursor.moveToFirst()) {
                _result = _cursor.getInt(0);
            } else {
                _result = 0;
            }
            return _result;
        } finally {
            // The cursor is closed and the pooled query released even if reading throws; the other
            // queries follow the same pattern.
            _cursor.close();
            _statement.release();
        }
    }

    @Override
    public int countWithoutUser() {
        // Counts the rows still waiting for assignUser to give them an owner.
        final String _sql = "select COUNT() from comment where user is null";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
        __db.assertNotSuspendingTransaction();
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
            final int _result;
            if (_cursor.moveToFirst()) {
                _result = _cursor.getInt(0);
            } else {
                _result = 0;
            }
            return _result;
        } finally {
            _cursor.close();
            _statement.release();
        }
    }

    @Override
    public int countComments() {
        final String _sql = "select COUNT() from comment";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
        __db.assertNotSuspendingTransaction();
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
            final int _result;
            if (_cursor.moveToFirst()) {
                _result = _cursor.getInt(0);
            } else {
                _result = 0;
            }
            return _result;
        } finally {
            _cursor.close();
            _statement.release();
        }
    }

    @Override
    public int update(Comment comment) {
        __db.assertNotSuspendingTransaction();
        __db.beginTransaction();
        try {
            int _total =0;
            // handle returns the number of rows changed, so 0 means no row had this id.
            _total +=__updateAdapterOfComment.handle(comment);
            __db.setTransactionSuccessful();
            return _total;
        } finally {
            __db.endTransaction();
        }
    }

    @Override
    public void insertAll(Comment... comments) {
        __db.assertNotSuspendingTransaction();
        __db.beginTransaction();
        try {
            // All comments go in one transaction. If any insert throws, setTransactionSuccessful
            // is skipped and endTransaction rolls back the whole batch.
            __insertionAdapterOfComment.insert(comments);
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
        }
    }

    @Override
    public List<Comment> getUnsentByUser(String currentUserName) {
        // As in countUnsentByUser, a null name matches no rows and gives an empty list.
        final String _sql = "select * from comment where user == ? and sent = 0";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
        int _argIndex = 1;
        if (currentUserName == null) {
            _statement.bindNull(_argIndex);
        } else {
            _statement.bindString(_argIndex, currentUserName);
        }
        __db.assertNotSuspendingTransaction();
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
            // Sized from the cursor's row count so the list does not need to grow.
            final List<Comment> _result = new ArrayList<Comment>(_cursor.getCount());
            while(_cursor.moveToNext()) {
                _result.add(readComment(_cursor));
            }
            return _result;
        } finally {
            _cursor.close();
            _statement.release();
        }
    }

    @Override
    public int assignUser(String currentUserName) {
        __db.assertNotSuspendingTransaction();
        // The name is bound before the transaction begins. The statement goes back to the shared
        // pool in finally even if the update throws.
        final SupportSQLiteStatement _stmt = __preparedStmtAssignUser.acquire();
        int _argIndex = 1;
        if (currentUserName == null) {
            _stmt.bindNull(_argIndex);
        } else {
            _stmt.bindString(_argIndex, currentUserName);
        }
        __db.beginTransaction();
        try {
            // Returns how many anonymous rows were claimed; for example, three comments written
            // without an account give 3.
            final int _result = _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
            return _result;
        } finally {
            __db.endTransaction();
            __preparedStmtAssignUser.release(_stmt);
        }
    }

    @Override
    public void markSent(long restaurantId) {
        __db.assertNotSuspendingTransaction();
        final SupportSQLiteStatement _stmt = __preparedStmtMarkSent.acquire();
        int _argIndex = 1;
        _stmt.bindLong(_argIndex, restaurantId);
        __db.beginTransaction();
        try {
            // The affected-row count is discarded, so callers cannot tell whether any row matched
            // the restaurant.
            _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
            __preparedStmtMarkSent.release(_stmt);
        }
    }

    @Override
    public Comment findByUserAndRestaurant(String user, long restaurantId) {
        final String _sql = "select * from comment where user == ? and restaurant_id = ?";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
        int _argIndex = 1;
        if (user == null) {
            _statement.bindNull(_argIndex);
        } else {
            _statement.bindString(_argIndex, user);
        }
        _argIndex = 2;
        _statement.bindLong(_argIndex, restaurantId);
        __db.assertNotSuspendingTransaction();
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
            final Comment _result;
            // If several comments match the user and restaurant, only the first row is read.
            if(_cursor.moveToFirst()) {
                _result =readComment(_cursor);
            } else {
                _result = null;
            }
            return _result;
        } finally {
            _cursor.close();
            _statement.release();
        }
    }

    @Override
    public Comment findAnonymousByRestaurant(long restaurantId) {
        // Uses 'is null' rather than a bound parameter because equality never matches NULL.
        final String _sql = "select * from comment where user is null and restaurant_id = ?";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
        int _argIndex = 1;
        _statement.bindLong(_argIndex, restaurantId);
        __db.assertNotSuspendingTransaction();
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
            final Comment _result;
            if(_cursor.moveToFirst()) {
                _result =readComment(_cursor);
            } else {
                _result = null;
            }
            return _result;
        } finally {
            _cursor.close();
            _statement.release();
        }
    }

    @Override
    public Comment findForRestaurant(long restaurantId, Context context) {
        // Delegates to CommentLookup, which chooses between the user-owned and the anonymous
        // lookup based on the current account.
        return CommentLookup.findComment(this, restaurantId, context);
    }
}
