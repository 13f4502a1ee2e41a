/*
 * Forwards the result of a Parse login to LoginFragment.onLoginDone, together with the UserAccount
 * captured at construction, so the fragment knows which account the attempt belongs to.
 */
package com.ixnovik.app.accounts.visual;

import com.ixnovik.app.accounts.UserAccount;
import com.parse.LogInCallback;
import com.parse.ParseException;
import com.parse.ParseUser;

public final class LogInCallbackImpl implements LogInCallback {
	public final LoginFragment fragment;
	public final UserAccount accountData;

	public LogInCallbackImpl(final LoginFragment fragment, final UserAccount accountData) {
		this.fragment = fragment;
		this.accountData = accountData;
	}

	@Override
	public final void done(ParseUser parseUser, ParseException parseException) {
		this.fragment.onLoginDone(this.accountData, parseUser, parseException);
	}
}
