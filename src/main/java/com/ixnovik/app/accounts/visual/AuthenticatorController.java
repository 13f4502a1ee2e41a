/*
 * Drives the authentication screen's shared views: the tab strip, the pager, the close and back
 * buttons, and the progress overlay. It sends each event to every form registered in
 * formListeners, a three-slot array whose null slots are skipped. The constructor wires the pager
 * to an AuthPagerAdapter and binds listeners. Background sign-in code reports back through
 * postErrorCode and postMessage, which hop to the UI thread. Slot 0 of formListeners must hold an
 * EmailAuthForm, because onAccountReady casts it.
 */
package com.ixnovik.app.accounts.visual;

import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Toast;

import androidx.viewpager.widget.ViewPager;

import com.ixnovik.app.R;
import com.ixnovik.app.accounts.UserAccount;
import com.ixnovik.app.util.AppUtils;
import com.google.android.material.tabs.TabLayout;

import background.BackgroundTasks;

class AuthenticatorController
{
    private final AuthenticatorActivity activity;

    /** View references. */

    // Modal animation.
    private final View loginProgress;
    // Darkens the background.
    private final View progressShadow;
    // Top close button.
    private final View closeButton;
    // Tab pager.
    final TabLayout tabLayout;
    // Login or register view.
    final ViewPager viewPager;
    // ViewPager contents.
    AuthPagerAdapter pagerAdapter;

    // Used to propagate events throughout the form hierarchy.
    AuthForm[] formListeners = new AuthForm[3];

    //region View Controller.

    private void bindListeners()
    {
        // Allows switching between different views.
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener()
        {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
            {
            }

            // Leaves recover mode when returning to the login page.
            @Override
            public void onPageSelected(int position)
            {
                // Returning to page 0 always restores register mode and shows the close button,
                // whether the user swiped back or used back navigation.
                if (position == 0)
                {
                    activity.authFlow.pagerAdapter.setRecoverMode(false);
                    activity.authFlow.setHeaderVisible(false);
                }
            }

            @Override
            public void onPageScrollStateChanged(int state)
            {
            }
        });

        // Blocks touches while authenticating.
        progressShadow.setOnTouchListener((view, motionEvent) -> true);

        // Closes with login failure.
        closeButton.setOnClickListener(view -> onCloseClicked(view));

        // Go back to login from register or forgotten password pages.
        activity.toolbar.backNavIcon.setOnClickListener(view -> onBackClicked(view));
    }

    //endregion

    private void onCloseClicked(View view)
    {
        // Finishing here leaves resultBundle unset unless a login succeeded, so the account
        // manager gets a cancel.
        activity.finish();
    }

    private void onBackClicked(View view)
    {
        goBackOrFinish();
    }

    private void onModalResult(boolean resumeLogin, EmailAuthForm emailForm, UserAccount account)
    {
        if (resumeLogin)
        {
            // With the user's confirmation, the login resumes through the login fragment using the
            // ready account.
            emailForm.callbacks.performLogin(account);
        }
        else
        {
            // If the user declines, the mail app is opened, and the form is still locked below.
            AppUtils.openEmailApp(activity);
        }
        setProgressVisible(false, true);
        // The form is locked to this account, and its submit button now links it rather than
        // starting a new login.
        emailForm.fillReadOnly(account);
    }

    private Object promptModalAndContinue(EmailAuthForm emailForm, UserAccount account)
    {
        // The answer comes back as the return value, so this method is run in the background from
        // onAccountReady; the dialog itself is shown through runOnUiThread.
        boolean confirmed = AppUtils.showOkCancelDialog(activity,
                R.string.auth_modal_title,
                R.string.auth_modal_question,
                activity::runOnUiThread);

        // Work on views after the answer is posted back to the UI thread.
        activity.runOnUiThread(() -> onModalResult(confirmed, emailForm, account));
        return null;
    }

    private void showErrorCode(int errorCode, boolean enableForms)
    {
        showErrorToast(errorCode, enableForms);
    }

    //region Private Methods

    private int codeToResourceId(int errorCode)
    {
        int errorResource;

        // Only the listed server codes have their own strings. Anything else, including 0 and the
        // offset Google codes, falls back to parse_0.
        switch (errorCode)
        {
            case 100:
                errorResource = R.string.parse_100;
                break;
            case 101:
                errorResource = R.string.parse_101;
                break;
            case 202:
                errorResource = R.string.parse_202;
                break;
            case 203:
                errorResource = R.string.parse_203;
                break;
            case 205:
                errorResource = R.string.parse_205;
                break;
            case 208:
                errorResource = R.string.parse_208;
                break;
            default:
                // Default error string.
                errorResource = R.string.parse_0;
        }
        return errorResource;
    }

    private void showErrorToast(int errorCode, boolean enableForms)
    {
        Toast.makeText(activity, codeToResourceId(errorCode), Toast.LENGTH_LONG).show();
        // The overlay is always hidden; enableForms decides whether the forms are unlocked again.
        setProgressVisible(false, enableForms);
    }

    private void showMessageAndFinish(int messageId, boolean openMail)
    {
        Toast.makeText(activity, messageId, Toast.LENGTH_LONG).show();
        // With openMail the screen stays open after the mail app is launched; otherwise the
        // activity finishes and delivers its result.
        if (openMail)
            AppUtils.openEmailApp(activity);
        else
            activity.finish();
        setProgressVisible(false, true);
    }

    //endregion

    AuthenticatorController(AuthenticatorActivity activity)
    {
        this.activity = activity;

        // Extract view references.
        closeButton = activity.findViewById(R.id.auth_close_button);
        tabLayout = activity.findViewById(R.id.auth_tab);
        loginProgress = activity.findViewById(R.id.auth_login_progress);
        progressShadow = activity.findViewById(R.id.auth_progress_shadow);

        // ViewPager contents.
        viewPager = activity.findViewById(R.id.auth_view_pager);
        // The adapter is kept in pagerAdapter so that the recover toggle and onAccountReady can
        // change it later.
        viewPager.setAdapter(pagerAdapter =
                new AuthPagerAdapter(activity.getSupportFragmentManager(), activity));
        // Tab titles come from the adapter's getPageTitle.
        tabLayout.setupWithViewPager(viewPager);
        // The screen starts showing the close button, with the back arrow hidden.
        setHeaderVisible(false);

        bindListeners();
        // At this point activity.authFlow is still unassigned, which is why
        // ensureContactsPermission checks it for null.
        activity.loadEmailSuggestions();
    }

    void goBackOrFinish()
    {
        // Go back from register view.
        if (viewPager.getCurrentItem() == 0)
        {
            activity.finish();
        }
        else
        {
            // Selecting page 0 triggers onPageSelected, which also leaves recover mode.
            viewPager.setCurrentItem(0);
        }
    }

    void showPermissionRationale()
    {
        for (AuthForm formListener : formListeners)
        {
            if (formListener != null)
            {
                // Only the first registered form shows the snackbar, so the rationale appears at
                // most once.
                formListener.showRationale();
                break;
            }
        }
    }

    void onAccountReady(UserAccount account)
    {
        // Dropping to one page hides register and recover. Setting the same adapter again makes
        // the pager read the new count.
        pagerAdapter.pageCount = 1;
        viewPager.setAdapter(activity.authFlow.pagerAdapter);
        viewPager.setCurrentItem(0);
        fillAccountForms(account);

        // Without a registered email form there is nothing to confirm, so the forms are only
        // filled.
        if (formListeners[0] == null)
            return;

        EmailAuthForm emailForm = (EmailAuthForm) formListeners[0];
        // Ask the user on a background thread.
        BackgroundTasks.runInBackground(() -> promptModalAndContinue(emailForm, account));
    }

    void fillAccountForms(UserAccount account)
    {
        for (AuthForm form : formListeners)
        {
            if (form != null)
                form.fillAccount(account);
        }
    }

    void setEmailAdapter(ArrayAdapter<String> emailAdapter)
    {
        for (AuthForm f : formListeners)
        {
            if (f != null)
                f.setEmailAdapter(emailAdapter);
        }
    }

    /**
     * INVISIBLE keeps each button's layout space while the other one is shown.
     */
    void setHeaderVisible(boolean visible)
    {
        // Displays the close or back view.
        closeButton.setVisibility(visible ? View.INVISIBLE : View.VISIBLE);
        activity.toolbar.backNavIcon.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
    }

    void setProgressVisible(boolean visible, boolean enable)
    {
        progressShadow.setVisibility(visible ? View.VISIBLE : View.GONE);
        loginProgress.setVisibility(visible ? View.VISIBLE : View.GONE);

        // With enable false, the overlay changes but the forms keep their current enabled state.
        if (!enable)
            return;

        for (AuthForm form : formListeners)
        {
            if (form != null)
                form.setFormEnabled(!visible);
        }
    }

    void postErrorCode(int errorCode, boolean enableForms)
    {
        // These can be called from any thread; the UI work is posted to the UI thread.
        activity.runOnUiThread(() -> showErrorCode(errorCode, enableForms));
    }

    void postMessage(int messageId, boolean openMail)
    {
        // openMail selects between opening the mail app and finishing the activity, after the
        // toast.
        activity.runOnUiThread(() -> showMessageAndFinish(messageId, openMail));
    }
}
