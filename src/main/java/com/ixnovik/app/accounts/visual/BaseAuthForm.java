/*
 * Common base for the auth forms. It holds the e-mail autocomplete field, the password field and
 * the two social login buttons, and implements the AuthForm setters that act on them. Subclasses
 * must call bindClicks so the Google and Facebook buttons start the activity's sign-in flows;
 * EmailAuthForm does so in its constructor.
 */
package com.ixnovik.app.accounts.visual;

import android.Manifest;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;

import com.ixnovik.app.R;
import com.facebook.login.LoginManager;
import com.google.android.material.snackbar.Snackbar;

import java.util.Arrays;

abstract class BaseAuthForm implements AuthForm
{
    //region Field Declarations

    // Input EditText(s).
    protected final AutoCompleteTextView emailField;
    protected final EditText passwordField;

    // Social login buttons.
    protected final View googleButton;
    protected final View facebookButton;

    // State.
    protected final AuthenticatorActivity activity;

    //endregion

    BaseAuthForm(AutoCompleteTextView emailField,
                 EditText passwordField,
                 View googleButton,
                 View facebookButton,
                 AuthenticatorActivity activity)
    {
        super();

        this.emailField = emailField;
        this.passwordField = passwordField;
        this.googleButton = googleButton;
        this.facebookButton = facebookButton;
        this.activity = activity;
    }

    //region Private Form Methods

    private void onGoogleClicked(View view)
    {
        activity.startGoogleSignIn();
    }

    private void onFacebookClicked(View view)
    {
        // Shows the overlay and disables the forms. The Facebook result returns through
        // onActivityResult to the callback registered in onCreate.
        activity.authFlow.setProgressVisible(true, true);
        LoginManager.getInstance()
                .logInWithReadPermissions(activity, Arrays.asList("public_profile", "email"));
    }

    //endregion

    //region Listener Handlers

    private void onContactsPermissionClicked(View v)
    {
        // Uses request code 0, which the activity's onRequestPermissionsResult handles by
        // reloading the suggestions.
        activity.requestPermissions(new String[]{Manifest.permission.READ_CONTACTS}, 0);
    }

    //endregion

    //region AuthForm Implementation

    //region Setters

    @Override
    public final void setEmailAdapter(ArrayAdapter<String> emailAdapter)
    {
        emailField.setAdapter(emailAdapter);
    }

    @Override
    public final void showRationale()
    {
        // The snackbar stays until its OK action, which requests the permission directly.
        Snackbar.make(emailField, R.string.auth_permission_rationale, Snackbar.LENGTH_INDEFINITE)
                .setAction(android.R.string.ok, this::onContactsPermissionClicked)
                .show();
    }

    @Override
    public void setFormEnabled(boolean enabled)
    {
        // The controller calls this with the inverse of the overlay's visibility, locking input
        // while authentication runs.
        googleButton.setEnabled(enabled);
        facebookButton.setEnabled(enabled);
        emailField.setEnabled(enabled);
        passwordField.setEnabled(enabled);
    }

    //endregion

    //endregion

    //region Form Initialization

    protected void bindClicks()
    {
        // Social login buttons available on all forms.
        googleButton.setOnClickListener(view -> onGoogleClicked(view));
        facebookButton.setOnClickListener(view -> onFacebookClicked(view));
    }

    protected void clearErrors()
    {
        // Reset errors.
        emailField.setError(null);
        // Passing null removes the error indicator from each field.
        passwordField.setError(null);
    }

    //endregion
}
