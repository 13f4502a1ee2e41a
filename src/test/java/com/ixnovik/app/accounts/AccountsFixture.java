package com.ixnovik.app.accounts;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.IAccountAuthenticatorResponse;
import android.app.Application;
import android.os.Bundle;

import com.ixnovik.app.AppStart;
import com.ixnovik.app.ViewsTestSupport;
import com.ixnovik.app.database.UserCommentsDB;
import com.parse.ParseReset;
import com.parse.ParseUser;

import org.junit.rules.ExternalResource;

import standin.CommentsApi;
import standin.ParseApi;
import standin.StandInServer;

/**
 * Test rule: the stand-in server with the Parse and comments parts, the app's settings pointed at
 * it, Parse re-initialized through the app's own init, and the sample restaurant database active.
 */
public final class AccountsFixture extends ExternalResource {
    public Application app;
    public StandInServer server;
    public ParseApi parse;
    public CommentsApi comments;

    @Override
    protected void before() throws Exception {
        AppStart host = new AppStart();
        host.serve();
        app = host.app;
        server = host.server;
        parse = host.parse;
        comments = host.comments;
        ViewsTestSupport.openSampleDatabase();
    }

    @Override
    protected void after() {
        UserCommentsDB.getInstance(app).close();
        ParseReset.destroy();
        server.stop();
    }

    /** The caller of the account system: keeps its last answer, an error as its code and message. */
    public static final class Caller extends IAccountAuthenticatorResponse.Stub {
        public Bundle answer;

        @Override
        public void onResult(Bundle value) {
            answer = value;
        }

        @Override
        public void onRequestContinued() {
        }

        @Override
        public void onError(int errorCode, String errorMessage) {
            answer = new Bundle();
            answer.putInt(AccountManager.KEY_ERROR_CODE, errorCode);
            answer.putString(AccountManager.KEY_ERROR_MESSAGE, errorMessage);
        }
    }

    /** A user registered on the server through the Parse SDK; returns its objectId. */
    public String signUp(String username, String email, String password) throws Exception {
        ParseUser user = new ParseUser();
        user.setUsername(username);
        user.setEmail(email);
        user.setPassword(password);
        user.signUp();
        return user.getObjectId();
    }

    /** Stores the server user as this app's account, as a finished sign-in does. */
    public Account storeAccount(String username, String password) {
        UserAccount user = UserAccount.fromParseUser(logIn(username, password));
        Account account = new Account(user.username, "com.ixnovik.criterion");
        AccountManager accountManager = AccountManager.get(app);
        accountManager.addAccountExplicitly(account, password, user.toBundle());
        accountManager.setAuthToken(account, "Full access", user.authToken);
        return account;
    }

    private static ParseUser logIn(String username, String password) {
        try {
            return ParseUser.logIn(username, password);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}
