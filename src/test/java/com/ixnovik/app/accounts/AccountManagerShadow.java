package com.ixnovik.app.accounts;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.os.Bundle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAccountManager;

/**
 * Plays Android's account system where Robolectric differs: one AccountManager for every context
 * (Robolectric keeps one per Context, and the app's screens use localized contexts), and user
 * data that may hold null values (UserAccount.toBundle leaves absent names null; Robolectric
 * throws on them), stored as absent.
 */
@Implements(AccountManager.class)
public class AccountManagerShadow extends ShadowAccountManager {

    @Implementation
    protected static AccountManager get(Context context) {
        return (AccountManager) context.getApplicationContext().getSystemService(Context.ACCOUNT_SERVICE);
    }

    @Implementation
    @Override
    protected boolean addAccountExplicitly(Account account, String password, Bundle userdata) {
        Bundle present = new Bundle();
        if (userdata != null) {
            for (String key : userdata.keySet()) {
                if (userdata.get(key) != null) present.putString(key, String.valueOf(userdata.get(key)));
            }
        }
        return super.addAccountExplicitly(account, password, present);
    }
}
