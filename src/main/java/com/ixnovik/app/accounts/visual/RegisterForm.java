/*
 * Adds username, phone, terms and submit views for sign-up to BaseAuthForm, which gets the email,
 * password, Google and Facebook views. Submit calls RegisterFragment.startRegister, which reads
 * the input back through collectCredentials. That method clears old errors, builds credentials
 * with the phone in extra, and maps each bit of the validation result to an error message on a
 * field.
 */
package com.ixnovik.app.accounts.visual;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;

import com.ixnovik.app.R;
import com.ixnovik.app.accounts.Credentials;
import com.ixnovik.app.accounts.UserAccount;

class RegisterForm extends BaseAuthForm {

	private final RegisterFragment fragment;

	private final EditText usernameField;
	private final EditText phoneField;
	private final View termsView;
	private final View submitView;

	RegisterForm(AuthenticatorActivity activity, RegisterFragment registerFragment, View parentView) {
		super(parentView.findViewById(R.id.auth_email),
		      parentView.findViewById(R.id.auth_password),
		      parentView.findViewById(R.id.auth_google_btn),
		      parentView.findViewById(R.id.auth_facebook_btn), activity);
		this.usernameField = parentView.findViewById(R.id.auth_username_signUp);
		this.phoneField = parentView.findViewById(R.id.auth_phone_signup);
		this.termsView = parentView.findViewById(R.id.auth_terms);
		this.submitView = parentView.findViewById(R.id.auth_submit);
		this.fragment = registerFragment;
		// Called only after the four extra views are assigned, because the override sets listeners
		// on submitView and termsView.
		bindClicks();
	}

	@Override
	protected void bindClicks() {
		super.bindClicks();
		// Submit starts registration and the terms view opens the terms page.
		submitView.setOnClickListener(this::onSubmitClicked);
		termsView.setOnClickListener(this::onTermsClicked);
	}

	private void onSubmitClicked(View view) {
		//register and create the user
		this.fragment.startRegister();
	}

	private void onTermsClicked(View view) {
		//open the terms page in the browser
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setData(Uri.parse("https://" + activity.getString(R.string.alamesa_terms)));
		activity.startActivity(intent);
	}

	@Override
	public void fillAccount(UserAccount user) {
	}

	@Override
	protected void clearErrors() {
		super.clearErrors();
		usernameField.setError(null);
	}

	/**
	 * Clears old errors first. Returns null when any check fails, with the messages set on the
	 * fields. The username comes from usernameField and the phone goes into extra.
	 */
	protected Credentials collectCredentials() {
		clearErrors();

		final Credentials c = new Credentials(usernameField.getText().toString(),
		                                      emailField.getText().toString(),
		                                      passwordField.getText().toString());
		c.extra = phoneField.getText().toString();

		boolean cancel = false;

		// Check for a valid password, if the user entered one.
		final int validationErrors = c.validate();
		if ((validationErrors & 0x10) != 0) {
			passwordField.setError(activity.getString(R.string.auth_error_field_required));
			cancel = true;
		}
		if ((validationErrors & 0x20) != 0) {
			passwordField.setError(activity.getString(R.string.auth_error_invalid_password));
			cancel = true;
		}
		if ((validationErrors & 8) != 0) {
			emailField.setError(activity.getString(R.string.auth_error_field_required));
			cancel = true;
		}
		if ((validationErrors & 4) != 0) {
			usernameField.setError(activity.getString(R.string.auth_error_field_required));
			cancel = true;
		}
		if ((validationErrors & 2) != 0) {
			emailField.setError(activity.getString(R.string.auth_error_invalid_email));
			cancel = true;
		}
		return cancel ? null : c;
	}

	@Override
	public void setFormEnabled(boolean enabled) {
		super.setFormEnabled(enabled);
		// Phone and username are toggled along with the fields the base class handles.
		phoneField.setEnabled(enabled);
		usernameField.setEnabled(enabled);
	}
}
