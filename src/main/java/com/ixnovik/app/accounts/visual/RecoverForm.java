/*
 * Binds the password recovery layout. A click on the submit view calls
 * RecoverFragment.startRecover, which reads the address back through readEmail. The form also
 * fills and locks the email from a known account, takes contact suggestions through an adapter,
 * and shows a snackbar that asks for the contacts permission.
 */
package com.ixnovik.app.accounts.visual;

import android.Manifest;
import android.text.TextUtils;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;

import com.ixnovik.app.R;
import com.ixnovik.app.accounts.Credentials;
import com.ixnovik.app.accounts.UserAccount;
import com.google.android.material.snackbar.Snackbar;

class RecoverForm implements AuthForm {

	private final AutoCompleteTextView emailField;
	private final View submitView;
	final AuthenticatorActivity activity;
	private final RecoverFragment recoverFragment;

	RecoverForm(AuthenticatorActivity activity, RecoverFragment recoverFragment, View parentView) {
		emailField = parentView.findViewById(R.id.auth_email);
		submitView = parentView.findViewById(R.id.auth_submit);
		this.activity = activity;
		this.recoverFragment = recoverFragment;
		setupListeners();
	}

	private void setupListeners() {
		submitView.setOnClickListener(this::onSubmitClick);
	}
	private void onSubmitClick(View view) {
		recoverFragment.startRecover();
	}

	@Override
	public void fillAccount(UserAccount user) {
		// TextUtils.isEmpty is true for both null and "", so the field stays editable when the
		// account has no email; otherwise it is locked to that address.
		if (!TextUtils.isEmpty(user.email)) {
			emailField.setText(user.email);
			emailField.setEnabled(false);
		}
	}

	@Override
	public void setEmailAdapter(ArrayAdapter<String> adapter) {
		emailField.setAdapter(adapter);
	}

	@Override
	public final void showRationale() {
		// LENGTH_INDEFINITE keeps the snackbar up until OK is tapped, and that tap requests
		// READ_CONTACTS with request code 0.
		Snackbar.make(emailField, R.string.auth_permission_rationale, Snackbar.LENGTH_INDEFINITE)
				.setAction(android.R.string.ok, this::onContactsPermissionClick)
				.show();
	}

	private void onContactsPermissionClick(View view) {
		activity.requestPermissions(new String[]{Manifest.permission.READ_CONTACTS}, 0);
	}

	@Override
	public void setFormEnabled(boolean enabled) {
		// Only the email field is toggled; the submit view keeps its state.
		emailField.setEnabled(enabled);
	}

	/**
	 * Returns null after setting an error on the field when the text is empty or malformed;
	 * otherwise it returns credentials that carry only the email, with username and password null.
	 */
	Credentials readEmail() {
		final String email = emailField.getText().toString();
		if (TextUtils.isEmpty(email)) {
			emailField.setError(activity.getString(R.string.auth_error_field_required));
			return null;
		}
		if (Credentials.isMalformedEmail(email)) {
			emailField.setError(activity.getString(R.string.auth_error_invalid_email));
			return null;
		}
		return new Credentials(null, email, null);
	}
}
