/*
 * Storage contract for comments: counts, batch insert, update, per-user lists of unsent rows,
 * handing owner-less rows to a user, marking a restaurant's comments sent, and single-comment
 * lookups by user, anonymously, or for the current account.
 */
package com.ixnovik.app.comments;

import android.content.Context;

import java.util.List;

public interface CommentDao {

    int countUnsentByUser(String user);

    int countWithoutUser();

    int countComments();

    void insertAll(Comment... comments);

    List<Comment> getUnsentByUser(String currentUserName);

    int assignUser(String currentUserName);

    void markSent(long restaurantId);

    int update(Comment comment);

    Comment findByUserAndRestaurant(String user, long restaurantId);

    Comment findAnonymousByRestaurant(long restaurantId);

    Comment findForRestaurant(long restaurantId, Context context);
}
