/*
 * Parse sign-up callback that holds one sign-up's account and ParseUser and hands them, with the
 * exception passed to done, to RegisterFragment.onSignUpDone.
 */
package com.ixnovik.app.accounts.visual;

import com.ixnovik.app.accounts.UserAccount;
import com.parse.ParseException;
import com.parse.ParseUser;
import com.parse.SignUpCallback;

/**
 * Forwards the sign-up result to the register form.
 */
public final class SignUpDoneCallback implements SignUpCallback {
    public final RegisterFragment handler;
    public final UserAccount account;
    public final ParseUser parseUser;

    public SignUpDoneCallback(RegisterFragment handler, UserAccount account, ParseUser parseUser) {
        this.handler = handler;
        this.account = account;
        this.parseUser = parseUser;
    }

    @Override
    public final void done(ParseException e) {
        // Parse passes a null exception on success, so the handler tells success from failure by e
        // alone.
        handler.onSignUpDone(account, parseUser, e);
    }
}
