/*
 * Lets the user pick an app account and shows it, with a comment count, in a UserView.
 * setupAccountView shows the current account or an anonymous placeholder and makes the view launch
 * the system account chooser. The activity must pass its onActivityResult arguments to
 * onAccountChooserResult, which loads the chosen account, stores its id and avatar in
 * AppPreferences and refreshes the view. Comments are counted and reassigned on a background
 * thread, and the view, button state and callback are updated back on the UI thread.
 */
package com.ixnovik.app.util;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.Pair;

import com.ixnovik.app.R;
import com.ixnovik.app.accounts.AccountLookup;
import com.ixnovik.app.accounts.UserAccount;
import com.ixnovik.app.comments.CommentDao;
import com.ixnovik.app.custom.UserView;
import com.ixnovik.app.database.AppPreferences;
import com.ixnovik.app.database.UserCommentsDB;

import background.BackgroundTasks;

public class UserAccountPicker {

    // Request code 124 marks that earlier anonymous comments get assigned to the chosen account.
    public static void launchAccountChooser(Activity activity,
                                            boolean justLookFirst) {
        int requestCode;
        // From API 23 the overload without the alwaysPromptForAccount flag is used; the older
        // overload passes true so the chooser is always shown. Both restrict the list to the
        // "com.ixnovik.criterion" account type.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            requestCode = justLookFirst ? 124 : 123;
            activity.startActivityForResult(AccountManager.newChooseAccountIntent(null, null, new String[]{"com.ixnovik.criterion"}, null, "Full access", null, null), requestCode);
        } else {
            requestCode = justLookFirst ? 124 : 123;
            activity.startActivityForResult(AccountManager.newChooseAccountIntent(null, null, new String[]{"com.ixnovik.criterion"}, true, null, "Full access", null, null), requestCode);
        }
    }

    /**
     * With no current account, the view starts anonymous and a tap opens the chooser with code
     * 124, so existing anonymous comments move to the account picked. With a current account, a
     * tap uses code 123 and leaves comments as they are.
     */
    public static void setupAccountView(Activity activity, UserView view,
                                        AppUtils.Consumer<Pair<UserAccount, Account>> callback,
                                        AppUtils.Consumer<Boolean> enableButton) {
        Result<Pair<android.accounts.Account, String>, Integer> res = AccountLookup
                .findCurrentAccount(activity);
        boolean accountFound = true;
        if (res.isError()) {
            accountFound = false;
            loadCommentsAndShow(view, activity, null, false, null, callback,
                    enableButton);
        } else {
            Account acc = res.getBody().first;

            UserAccount userAccount = UserAccount
                    .fromAccountManager(AccountManager.get(activity), acc);
            loadCommentsAndShow(view, activity, userAccount, false, acc,
                    callback, enableButton);
        }
        // Copied into an effectively final local so the click lambda can capture it.
        boolean finalAccountFound = accountFound;
        view.setOnClickListener((ignored) -> {
            launchAccountChooser(activity, !finalAccountFound);
        });
    }

    public static void onAccountChooserResult(final Activity activity,
                                              final UserView userView, int requestCode, int resultCode,
                                              Intent data,
                                              final AppUtils.Consumer<Pair<UserAccount, Account>> callback) {
        // Results with other request codes are ignored, so this can be called from every
        // onActivityResult. Missing data, extras or account name end it without any change.
        if (requestCode == 123 || requestCode == 124) {
            if (data == null)
                return;
            Bundle b = data.getExtras();
            if (b == null)
                return;
            String acc = b.getString(AccountManager.KEY_ACCOUNT_NAME, null);
            if (acc != null) {
                loadAccount(activity, userView, acc, requestCode == 124,
                        callback);
            }
        }
    }

    private static void loadAccount(final Activity activity,
                                    final UserView userView, String name, boolean assignOldComments,
                                    final AppUtils.Consumer<Pair<UserAccount, Account>> callback) {
        // If AccountLookup can't resolve the name, the method stops here and the preferences and
        // view stay untouched.
        final Result<Pair<Account, String>, Integer> ret = AccountLookup
                .findAccountByName(activity, name);
        if (ret.isError())
            return;
        Account acc = ret.getBody().first;
        UserAccount fromAcc = UserAccount
                .fromAccountManager(AccountManager.get(activity), acc);
        AppPreferences.setAccountName(fromAcc.objectId);
        // A missing avatar is stored as an empty string.
        if (fromAcc.avatar == null)
            AppPreferences
                    .setAccountAvatar("");
        else
            AppPreferences
                    .setAccountAvatar(fromAcc.avatar.toString());
        // enableButton is null here, so after a chooser result only the view and the callback are
        // refreshed.
        loadCommentsAndShow(userView, activity, fromAcc, assignOldComments, acc, callback, null);
    }

    private static void loadCommentsAndShow(final UserView userView,
                                            final Activity activity, final UserAccount fromAcc,
                                            final boolean assignOldComments, final Account acc,
                                            final AppUtils.Consumer<Pair<UserAccount, Account>> callback,
                                            final AppUtils.Consumer<Boolean> enableButton) {
        // A Holder lets the background lambda put in the anonymous placeholder while fromAcc stays
        // final.
        final AppUtils.Holder<UserAccount> displayFromAcc = new AppUtils.Holder<>();
        displayFromAcc.value = fromAcc;
        BackgroundTasks.runInBackground(() -> {
            CommentDao dao = UserCommentsDB.getInstance(activity).commentDao();
            // Comments are reassigned before counting, so the count below already sees the
            // comments just moved.
            if (assignOldComments && fromAcc != null) {
                dao.assignUser(fromAcc.objectId);
            }
            // With an account, only that user's unsent comments are counted. In anonymous mode,
            // every stored comment is counted.
            int commentCount =
                    fromAcc != null ? dao.countUnsentByUser(fromAcc.objectId)
                            : dao.countComments();
            if (fromAcc == null) {
                displayFromAcc.value = new UserAccount();
                displayFromAcc
                        .value.username = activity.getString(R.string.settings_anonymous_user);
            }
            activity.runOnUiThread(() -> {
                if (enableButton != null) {
                    // The button is enabled when there is an account or at least one comment.
                    enableButton
                            .accept(fromAcc != null || commentCount > 0);
                }
                userView.bindUser(displayFromAcc.value,
                        fromAcc == null ? activity.getString(R.string.settings_user_send)
                                :
                                fromAcc.email, commentCount);
                if (fromAcc == null) {
                    userView.showPlaceholder();
                }
                if (callback != null) {
                    // The callback receives the displayed account, which is the placeholder when
                    // anonymous, paired with the system Account, which is null in that case.
                    callback.accept(new Pair<UserAccount, Account>(
                            displayFromAcc.value, acc));
                }
            });
            return null;
        });
    }

}
