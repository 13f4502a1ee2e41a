/*
 * Runs the password recovery screen: it registers its RecoverForm as slot 2 of the auth flow's
 * form listeners. On submit it sends a reset request for the entered email from a Bolts background
 * thread and then posts either a sent message or the error code.
 */
package com.ixnovik.app.accounts.visual;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.ixnovik.app.R;
import com.ixnovik.app.accounts.AccountLoginHelper;
import com.ixnovik.app.accounts.Credentials;

import bolts.Task;

import java.util.concurrent.atomic.AtomicBoolean;

public class RecoverFragment extends Fragment {

	private AuthenticatorActivity activity;
	private RecoverForm recoverForm;
	/**
	 * Held true from the start of a request until its background task ends, so repeated taps send
	 * only one reset at a time.
	 */
	private final AtomicBoolean inProgress = new AtomicBoolean(false);

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		activity = (AuthenticatorActivity)this.getActivity();
		final View view = inflater.inflate(R.layout.recover_fragment_layout, container, false);
		recoverForm = new RecoverForm(activity, this, view);
		activity.authFlow.formListeners[2] = recoverForm;
		return view;
	}

	void startRecover() {
		if (!inProgress.compareAndSet(false, true))
			return;

		final Credentials c = recoverForm.readEmail();
		if (c == null) {
			inProgress.set(false);
			return;
		}
		recoverForm.activity.authFlow.setProgressVisible(true, true);
		Task.callInBackground(() -> {
			// A null result means the reset was requested; any other value is an error code that
			// goes to postErrorCode.
			Integer error = AccountLoginHelper.resetPassword(c.email);
			if (error == null) {
				recoverForm.activity.authFlow.postMessage(R.string.auth_recover_email_sent, true);
			} else {
				recoverForm.activity.authFlow.postErrorCode(error, true);
			}
			inProgress.set(false);
			return null;
		});
	}

}
