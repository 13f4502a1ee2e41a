/*
 * Runs the sign-up screen: it registers its RegisterForm as slot 1 of the auth flow's form
 * listeners. It copies validated credentials into a UserAccount, converts that to a ParseUser and
 * starts a Parse sign-up. On success the Parse object id is stored on the account, and the account
 * is passed to the auth flow on the UI thread. On failure the activity finishes with the Parse
 * error code.
 */
package com.ixnovik.app.accounts.visual;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.ixnovik.app.R;
import com.ixnovik.app.accounts.Credentials;
import com.ixnovik.app.accounts.UserAccount;
import com.parse.ParseException;
import com.parse.ParseUser;

import java.util.concurrent.atomic.AtomicBoolean;

public class RegisterFragment extends Fragment {

	private RegisterForm registerForm;
	/**
	 * Set by compareAndSet when an attempt starts and cleared on validation failure or when the
	 * sign-up result arrives, so only one sign-up runs at a time.
	 */
	private final AtomicBoolean inProgress = new AtomicBoolean(false);

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		final AuthenticatorActivity activity = (AuthenticatorActivity)this.getActivity();
		final View view = inflater.inflate(R.layout.register_fragment_layout, container, false);
		registerForm = new RegisterForm(activity, this, view);
		if (activity != null)
			activity.authFlow.formListeners[1] = registerForm;
		return view;
	}

	void startRegister() {
		if (!inProgress.compareAndSet(false, true))
			return;
		final UserAccount loginUser = new UserAccount();
		final Credentials c = registerForm.collectCredentials();
		if (c == null) {
			inProgress.set(false);
			return;
		}
		loginUser.username = c.username;
		loginUser.password = c.password;
		loginUser.email = c.email;
		// The phone reaches here through the credentials' extra field, which RegisterForm fills.
		loginUser.phone = c.extra;

		final ParseUser user = loginUser.toParseUser();
		registerForm.activity.authFlow.setProgressVisible(true, true);
		user.signUpInBackground(new SignUpDoneCallback(this, loginUser, user));
	}

	public void onSignUpDone(final UserAccount loginUser, final ParseUser parseUser, ParseException parseException) {
		if (parseException != null) {
			registerForm.activity.finishWithError(parseException.getCode());
			inProgress.set(false);
			return;
		}
		loginUser.objectId = parseUser.getObjectId();
		registerForm.activity.runOnUiThread(() -> onSignedUp(loginUser));
		// Cleared right after posting, so a new attempt may start before onSignedUp has run.
		inProgress.set(false);
	}

	private void onSignedUp(final UserAccount loginUser) {
		registerForm.activity.authFlow.onAccountReady(loginUser);
	}

}
