/*
 * Plugs the app's account type into Android's AccountManager. Adding an account, and any token
 * request that cannot be served silently, both hand the system an Intent for
 * AuthenticatorActivity; its "new_account" extra tells it whether to create an account or
 * re-authenticate one. getAuthToken tries three things in order: converting the cached token
 * through AccountLoginHelper, logging in again with the stored password, and finally the login
 * screen. Each token it obtains is written back with setAuthToken. Only the "Full access" token
 * type is accepted.
 */
package com.ixnovik.app.accounts;

import android.accounts.AbstractAccountAuthenticator;
import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.accounts.NetworkErrorException;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.annotation.Nullable;

import com.ixnovik.app.R;
import com.ixnovik.app.accounts.visual.AuthenticatorActivity;
import com.ixnovik.app.util.Result;

public class CriterionAuthenticator extends AbstractAccountAuthenticator {

    /**
     * This is the only token type getAuthToken serves. getAuthTokenLabel maps it to a localized
     * label and echoes any other type unchanged.
     */
    private static final String TOKEN_TYPE_FULL_ACCESS = "Full access";

    private final Context context;

    public CriterionAuthenticator(Context context) {
        super(context);
        this.context = context;
    }


    @Override
    public Bundle addAccount(AccountAuthenticatorResponse response, String accountType, String authTokenType, String[] requiredFeatures, Bundle options) throws NetworkErrorException {
        // No account is created here. AccountManager starts the returned Intent, and the response
        // extra lets the activity report the outcome back to the caller.
        final Intent intent = new Intent(context, AuthenticatorActivity.class);
        intent.putExtra(AccountManager.KEY_ACCOUNT_TYPE, accountType);
        intent.putExtra("auth_type", authTokenType);
        intent.putExtra("new_account", true);
        intent.putExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE, response);

        final Bundle bundle = new Bundle();
        bundle.putParcelable(AccountManager.KEY_INTENT, intent);

        return bundle;
    }

    @Nullable
    @Override
    public Bundle confirmCredentials(AccountAuthenticatorResponse response, Account account, Bundle options) throws NetworkErrorException {
        return null;
    }

    @Override
    public Bundle getAuthToken(AccountAuthenticatorResponse response, Account account, String authTokenType, Bundle options) throws NetworkErrorException {
        // Any other token type gets a bundle holding only an error message, with no account name
        // or token.
        if (!authTokenType.equals(TOKEN_TYPE_FULL_ACCESS)) {
            Bundle result = new Bundle();
            result.putString(AccountManager.KEY_ERROR_MESSAGE, "invalid authTokenType");
            return result;
        }

        final AccountManager authAccountManager = AccountManager.get(context);
        // peekAuthToken only reads the cached token and contacts no server. It may be null, in
        // which case fetchSessionToken returns null and the password path is tried.
        final String existingApiToken = authAccountManager.peekAuthToken(account, authTokenType);
        UserAccount userAccount = UserAccount.fromAccountManager(authAccountManager, account);

        // Create a bundle and prepare it...
        final Bundle result = new Bundle();
        result.putString(AccountManager.KEY_ACCOUNT_NAME, account.name);
        result.putString(AccountManager.KEY_ACCOUNT_TYPE, account.type);

        //save or update auth token
        String newAuthToken;
        newAuthToken = AccountLoginHelper.fetchSessionToken(userAccount.objectId, existingApiToken);
        //we have a valid token
        if (!TextUtils.isEmpty(newAuthToken)) {
            authAccountManager.setAuthToken(account, authTokenType, newAuthToken);
            result.putString(AccountManager.KEY_AUTHTOKEN, newAuthToken);
            return result;
        }
        //couldn't generate one
        String password = authAccountManager.getPassword(account);
        // The password kept by AccountManager is reused with the stored username and email. logIn
        // prefers the username when it is non-empty.
        if (!TextUtils.isEmpty(password)) {
            //attempt to re-login with a known password
            Result<UserAccount, Integer> loginResult = AccountLoginHelper.logIn(
                    new Credentials(userAccount.username, userAccount.email, password)
            );
            // An error result and a login without a session token are both treated as failure and
            // fall through to the login screen.
            userAccount = !loginResult.isError() ? loginResult.getBody() : null;
            if (userAccount != null && !TextUtils.isEmpty(userAccount.authToken)) {
                //got a new token
                authAccountManager.setAuthToken(account, authTokenType, userAccount.authToken);
                result.putString(AccountManager.KEY_AUTHTOKEN, userAccount.authToken);
                return result;
            }
        }

        //failed to generate new token and previous login credentials are obsolete, login again
        final Intent loginIntent = new Intent(context, AuthenticatorActivity.class);
        loginIntent.putExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE, response);
        loginIntent.putExtra(AccountManager.KEY_ACCOUNT_NAME, account.name);
        loginIntent.putExtra(AccountManager.KEY_ACCOUNT_TYPE, account.type);
        loginIntent.putExtra("auth_type", authTokenType);
        loginIntent.putExtra("new_account", false);

        // Clearing drops the account name and type put in earlier, so the bundle carries only the
        // Intent, which AccountManager treats as a request to show UI.
        result.clear();
        result.putParcelable(AccountManager.KEY_INTENT, loginIntent);

        return result;

    }

    @Override
    public String getAuthTokenLabel(String authTokenType) {
        return authTokenType.equals(TOKEN_TYPE_FULL_ACCESS) ?
                context.getString(R.string.label_full) : authTokenType;
    }

    @Override
    public Bundle editProperties(AccountAuthenticatorResponse response, String accountType) {
        return null;
    }

    @Override
    public Bundle updateCredentials(AccountAuthenticatorResponse response, Account account, String authTokenType, Bundle options) throws NetworkErrorException {
        return null;
    }

    @Override
    public Bundle hasFeatures(AccountAuthenticatorResponse response, Account account, String[] features) throws NetworkErrorException {
        final Bundle result = new Bundle();
        // No features are supported, so every feature query answers false.
        result.putBoolean(AccountManager.KEY_BOOLEAN_RESULT, false);
        return result;
    }
}
