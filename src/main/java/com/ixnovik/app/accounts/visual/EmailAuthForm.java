/*
 * Login-page form. Submitting, or pressing done on the keyboard, starts the login through
 * LoginFragment callbacks. The recover button switches the pager to recovery. validateForm turns
 * the Credentials bitmask into field errors. After onAccountReady, fillReadOnly locks the form so
 * submit links the given account.
 */
package com.ixnovik.app.accounts.visual;

import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import com.ixnovik.app.R;
import com.ixnovik.app.accounts.UserAccount;
import com.ixnovik.app.accounts.Credentials;

class EmailAuthForm extends BaseAuthForm
{
    private final View recoverButton;
    private final View submitButton;

    /**
     * The login fragment; it receives startLogin and performLogin.
     */
    final LoginFragment callbacks;

    //region View Event Handlers

    private boolean onEditorAction(TextView textView, int id, KeyEvent keyEvent)
    {
        // IME_NULL covers the hardware Enter key, so both it and the keyboard's done action submit
        // the form.
        if (id == EditorInfo.IME_ACTION_DONE ||
                id == EditorInfo.IME_NULL)
        {
            callbacks.startLogin();
            return true;
        }
        return false;
    }

    private void onRecoverClicked(View view)
    {
        // Recover mode must be set before changing pages, so that page 1 already holds the recover
        // fragment; the header then shows the back arrow.
        activity.authFlow.pagerAdapter.setRecoverMode(true);
        activity.authFlow.setHeaderVisible(true);
        activity.authFlow.viewPager.setCurrentItem(1);
    }

    private void onSubmitClicked(View view)
    {
        callbacks.startLogin();
    }

    //endregion

    private void onLinkClicked(UserAccount account, View view)
    {
        callbacks.performLogin(account);
    }

    @Override
    public void fillAccount(UserAccount account)
    {
        // The e-mail is preferred, with the username as fallback. If both are empty, the field
        // stays editable.
        if (!TextUtils.isEmpty(account.email))
            emailField.setText(account.email);
        else if (!TextUtils.isEmpty(account.username))
            emailField.setText(account.username);
        else return;

        emailField.setEnabled(false);
    }

    @Override
    protected void bindClicks()
    {
        // The base bindClicks is kept so the social buttons work on this form too.
        super.bindClicks();
        recoverButton.setOnClickListener(view -> onRecoverClicked(view));
        passwordField.setOnEditorActionListener(this::onEditorAction);
        submitButton.setOnClickListener(this::onSubmitClicked);
    }

    protected Credentials validateForm()
    {
        clearErrors();

        // The normalized credentials are both validated and returned.
        Credentials credentials = new Credentials(null,
                emailField.getText().toString(),
                passwordField.getText().toString())
                .normalized();

        int validationFlags = credentials.validate();

        // Every check runs, so several field errors can show at once. If 0x10 and 0x20 are both
        // set, the invalid-password message replaces the required one.
        boolean isValid = true;

        // Empty password.
        if ((validationFlags & 0x10) != 0)
        {
            passwordField.setError(activity.getString(R.string.auth_error_field_required));
            isValid = false;
        }
        // Invalid password.
        if ((validationFlags & 0x20) != 0)
        {
            passwordField.setError(activity.getString(R.string.auth_error_invalid_password));
            isValid = false;
        }
        // Empty login.
        if ((validationFlags & 0xc) == 0xc)
        {
            // Both bits 0x4 and 0x8 must be set. For example, flags 0x14 mark the password as
            // required, but 0x14 & 0xc = 0x4, so no login error is raised.
            String error = activity.getString(R.string.auth_error_field_required);
            emailField.setError(error);
            isValid = false;
        }
        // Invalid email.
        if ((validationFlags & 2) != 0)
        {
            emailField.setError(activity.getString(R.string.auth_error_invalid_email));
            isValid = false;
        }
        if (!isValid)
            return null;

        // Returns null whenever any error was set.
        return credentials;
    }

    void fillReadOnly(UserAccount account)
    {
        recoverButton.setVisibility(View.GONE);
        googleButton.setVisibility(View.GONE);
        facebookButton.setVisibility(View.GONE);
        // The stored password is shown, and the fields are locked so the linked account cannot be
        // edited.
        passwordField.setText(account.password);
        emailField.setEnabled(false);
        passwordField.setEnabled(false);

        // This replaces onSubmitClicked, so submit now links with the given account instead of
        // validating new input.
        submitButton.setOnClickListener((v) -> onLinkClicked(account, v));
    }

    EmailAuthForm(AuthenticatorActivity activity,
                  LoginFragment callbacks,
                  View root)
    {
        super(root.findViewById(R.id.auth_email),
                root.findViewById(R.id.auth_password),
                root.findViewById(R.id.auth_google_btn),
                root.findViewById(R.id.auth_facebook_btn),
                activity);

        recoverButton = root.findViewById(R.id.auth_recover_button);
        submitButton = root.findViewById(R.id.auth_submit);
        this.callbacks = callbacks;
        // Runs after recoverButton and submitButton are assigned, because the override uses them.
        bindClicks();
    }
}
