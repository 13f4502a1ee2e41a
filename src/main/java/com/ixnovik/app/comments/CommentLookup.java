/*
 * Resolves the stored comment for a restaurant according to which account is signed in.
 */
package com.ixnovik.app.comments;

import android.accounts.Account;
import android.content.Context;
import android.util.Pair;

import com.ixnovik.app.accounts.AccountLookup;
import com.ixnovik.app.database.UserCommentsDB;
import com.ixnovik.app.util.Result;

public final class CommentLookup {
    public static Comment findComment(CommentDao dao, long restaurant, Context context) {
        Result<Pair<Account, String>, Integer> accountResult = AccountLookup.findCurrentAccount(context);
        CommentDao db = UserCommentsDB.getInstance(context).commentDao();
        // If the account lookup reports an error, this returns the restaurant's comment that has
        // no user. Otherwise it returns the one owned by the account name, which is the pair's
        // second element. Either query yields null when nothing matches.
        return accountResult.isError() ?
                db.findAnonymousByRestaurant(restaurant) :
                db.findByUserAndRestaurant(accountResult.getBody().second, restaurant);
    }
}
