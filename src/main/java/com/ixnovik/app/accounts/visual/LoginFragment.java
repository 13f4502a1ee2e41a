/*
 * Runs the sign-in screen: it inflates the layout, builds an EmailAuthForm and registers it as
 * slot 0 of the auth flow's form listeners. startLogin validates the form, calls
 * AccountLoginHelper.logIn on a Bolts background thread, and then either posts an error code or
 * finishes the account login on the UI thread. performLogin and onLoginDone form a second path
 * through Parse, which also checks email verification.
 */
package com.ixnovik.app.accounts.visual;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.ixnovik.app.R;
import com.ixnovik.app.accounts.AccountLoginHelper;
import com.ixnovik.app.accounts.Credentials;
import com.ixnovik.app.accounts.UserAccount;
import com.ixnovik.app.util.Result;
import com.parse.ParseException;
import com.parse.ParseUser;

import bolts.Task;

import java.util.concurrent.atomic.AtomicBoolean;

public class LoginFragment extends Fragment {

	private EmailAuthForm loginForm;
	/**
	 * True while a login attempt runs, so compareAndSet in startLogin turns extra taps into no-ops
	 * until the flag is cleared.
	 */
	private final AtomicBoolean inProgress = new AtomicBoolean(false);

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		final AuthenticatorActivity activity = (AuthenticatorActivity)this.getActivity();
		final View view = inflater.inflate(R.layout.login_fragment_layout, container, false);
		loginForm = new EmailAuthForm(activity, this, view);
		if (activity != null)
			activity.authFlow.formListeners[0] = loginForm;
		return view;
	}

	void startLogin() {
		if (!inProgress.compareAndSet(false, true))
			return;
		final Credentials c = loginForm.validateForm();
		if (c == null) {
			// Cleared here because no background work starts, so nothing else would reset the
			// flag.
			inProgress.set(false);
			return;
		}
		loginForm.activity.authFlow.setProgressVisible(true, true);
		Task.callInBackground(() -> {
			Result<UserAccount, Integer> login = AccountLoginHelper.logIn(c);
			if (login.isError()) {
				loginForm.activity.authFlow.postErrorCode(login.getCode(), true);
				inProgress.set(false);
			} else {
				final UserAccount user = login.getBody();
				// The email is copied only when the form supplied one, so a null keeps what the
				// helper returned; the password always comes from the form.
				if (c.email != null)
					user.email = c.email;
				user.password = c.password;
				// The flag stays set until completeSignIn clears it on the UI thread, after the
				// account is finished.
				loginForm.activity.runOnUiThread(() -> completeSignIn(user));
			}
			return null;
		});
	}

	void performLogin(final UserAccount loginUser) {
		ParseUser.logInInBackground(loginUser.username, loginUser.password, new LogInCallbackImpl(this, loginUser));
	}

	public void onLoginDone(final UserAccount loginUser, final ParseUser parseUser, final ParseException parseException) {
		// The error code is the Parse exception's code when there is one, and 0 when Parse
		// returned neither a user nor an error; this path leaves inProgress and the progress view
		// untouched.
		if (parseException != null) {
			//show error
			loginForm.activity.authFlow.postErrorCode(parseException.getCode(), false);
		} else if (parseUser == null) {
			//no error, we don't know what happened
			loginForm.activity.authFlow.postErrorCode(0, false);
		} else {
			boolean isVerified = parseUser.getBoolean("emailVerified");
			if (!isVerified) {
				// An unverified email only shows a toast, and the account is not finished.
				loginForm.activity.runOnUiThread(this::showCheckMailToast);
			} else {
				loginUser.authToken = parseUser.getSessionToken();
				loginForm.activity.finishAccountLogin(loginUser);
			}
		}
	}

	private void completeSignIn(final UserAccount user) {
		loginForm.activity.authFlow.setProgressVisible(false, true);
		loginForm.activity.finishAccountLogin(user);
		//allow a new login attempt
		inProgress.set(false);
	}

	private void showCheckMailToast() {
		Toast.makeText(loginForm.activity, R.string.auth_register_check_mail, Toast.LENGTH_LONG).show();
	}

}
