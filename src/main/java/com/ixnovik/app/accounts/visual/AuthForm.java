/*
 * Contract for each auth page's form, so the controller can broadcast enablement, e-mail
 * suggestions, the permission rationale and account pre-fill to every registered form.
 */
package com.ixnovik.app.accounts.visual;

import android.widget.ArrayAdapter;

import com.ixnovik.app.accounts.UserAccount;

interface AuthForm
{
    // Setters.
    void showRationale();
    void setFormEnabled(boolean enable);
    void setEmailAdapter(ArrayAdapter<String> emailAdapter);

    // Fillers.
    void fillAccount(UserAccount account);
}
