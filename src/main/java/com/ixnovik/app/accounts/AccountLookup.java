/*
 * Finds an Android account of this app's type by matching its stored user data against an
 * objectId, an account name or an email. Each public finder fills one criterion and shares
 * findAccount, which returns the account paired with its stored objectId, or an integer error
 * code.
 */
package com.ixnovik.app.accounts;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.text.TextUtils;
import android.util.Pair;

import androidx.annotation.Nullable;

import com.ixnovik.app.database.AppPreferences;
import com.ixnovik.app.util.Result;

public class AccountLookup {

    public static Result<Pair<Account, String>, Integer> findCurrentAccount(Context context) {
        // The stored preference value goes in the objectId slot, so it is compared with each
        // account's "_id_" user data.
        return findAccount(context, AppPreferences.getAccountName(), null, null);
    }

    private static Result<Pair<Account, String>, Integer> findAccount(
            Context context, @Nullable String objectId,
            @Nullable String accountName, @Nullable String email) {
        // Error codes are 0 when no criterion is given, 1 when the device holds no account of this
        // type, and 2 when none matches.
        if (TextUtils.isEmpty(objectId) && TextUtils.isEmpty(accountName) && TextUtils.isEmpty(email))
            return new Result.ErrorResult<>(0);
        AccountManager accountManager = AccountManager.get(context);
        Account[] accounts = accountManager.getAccountsByType("com.ixnovik.criterion");
        if (accounts.length == 0)
            return new Result.ErrorResult<>(1);


        for (Account account : accounts) {
            UserAccount userAccount = UserAccount.fromAccountManager(accountManager, account);

            // Any single criterion is enough, and the first matching account in AccountManager
            // order wins.
            if ((accountName != null && accountName.equals(account.name))
                    || (objectId != null && objectId.equals(userAccount.objectId))
                    || (email != null && email.equals(userAccount.email)))
                return new Result.SuccessResult<>(new Pair<>(account, userAccount.objectId));
        }
        return new Result.ErrorResult<>(2);
    }

    public static Result<Pair<Account, String>, Integer> findAccountByEmail(Context context, String currentUserEmail) {
        return findAccount(context, null, null, currentUserEmail);
    }

    public static Result<Pair<Account, String>, Integer> findAccountByName(Context context, String accountName) {
        return findAccount(context, null, accountName, null);
    }
}
