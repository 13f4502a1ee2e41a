/*
 * Tests, under Robolectric with AccountManagerShadow, the account card on the settings screen and
 * the account chooser it opens. Each test signs a user up through the fixture, stores that user as
 * a device account and saves comments through CommentsSyncAdapter. It then builds SettingsActivity
 * and polls with waitFor until the card's text matches, rather than reading the card once.
 * Choosing an account is simulated by feeding the chooser's result back with receiveResult, after
 * which the tests check the card and AppPreferences.
 */
package com.ixnovik.app.util;

import static com.ixnovik.app.ViewsTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.TextView;

import com.ixnovik.app.R;
import com.ixnovik.app.accounts.AccountManagerShadow;
import com.ixnovik.app.accounts.AccountsFixture;
import com.ixnovik.app.activities.SettingsActivity;
import com.ixnovik.app.comments.Comment;
import com.ixnovik.app.comments.CommentsSyncAdapter;
import com.ixnovik.app.custom.UserView;
import com.ixnovik.app.database.AppPreferences;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

import standin.SampleDatabase;

/** J27: the account card of the settings screen and the account chooser behind it. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AccountManagerShadow.class)
public class UserAccountPickerTest {
    @Rule
    public final AccountsFixture fixture = new AccountsFixture();

    /**
     * Saves one comment for the given restaurant id. In these tests each call adds one to the
     * unsent count the card shows.
     */
    private static void saveComment(android.content.Context context, int restaurant) {
        Comment comment = new Comment();
        comment.restaurantId = restaurant;
        comment.content = "Bien.";
        CommentsSyncAdapter.sendComment(context, comment, true);
    }

    /**
     * The name line holds the whole formatted unsent-comments string, not only the user name, so
     * the tests compare it with a String.format result.
     */
    private static String cardName(SettingsActivity activity) {
        UserView card = activity.findViewById(R.id.settings_user);
        return ((TextView) card.findViewById(R.id.comments_user_name)).getText().toString();
    }

    @Test
    public void cardShowsTheCurrentUserAndTheCountOfTheirUnsentComments() throws Exception {
        String objectId = fixture.signUp("ana", "ana@mail.example", "secreto123");
        fixture.storeAccount("ana", "secreto123");
        // AppPreferences stores the object id returned by signUp as the account name, so this
        // makes ana current before the screen is built.
        AppPreferences.setAccountName(objectId);
        saveComment(fixture.app, SampleDatabase.ESQUINA);
        saveComment(fixture.app, SampleDatabase.ROMA);

        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // Two saved comments give a count of 2 and the plural suffix "s"; the resource takes name,
        // count and suffix in that order.
        String expected = String.format(activity.getString(R.string.settings_user_comments_unsent), "ana", 2, "s");
        waitFor(() -> expected.equals(cardName(activity)));
        UserView card = activity.findViewById(R.id.settings_user);
        // The card's comments_date view shows the account's email here.
        assertEquals("ana@mail.example", ((TextView) card.findViewById(R.id.comments_date)).getText().toString());
    }

    @Test
    public void choosingAnAccountGivesItTheAnonymousCommentsAndMakesItCurrent() throws Exception {
        String objectId = fixture.signUp("ana", "ana@mail.example", "secreto123");
        fixture.storeAccount("ana", "secreto123");
        // No account is current yet, so this comment is saved while the user is anonymous; the
        // card shows 1 after ana is chosen, which means the comment went to her.
        saveComment(fixture.app, SampleDatabase.ROMA);
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        String anonymous = String.format(activity.getString(R.string.settings_user_comments_unsent),
                activity.getString(R.string.settings_anonymous_user), 1, "");
        waitFor(() -> anonymous.equals(cardName(activity)));

        activity.findViewById(R.id.settings_user).performClick();
        // The click starts the chooser for a result with request code 124; the test answers it as
        // a chooser would, with KEY_ACCOUNT_NAME set.
        ShadowActivity.IntentForResult chooser = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(124, chooser.requestCode);
        shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_OK,
                new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, "ana"));

        String expected = String.format(activity.getString(R.string.settings_user_comments_unsent), "ana", 1, "");
        waitFor(() -> expected.equals(cardName(activity)));
        // The stored value is ana's object id from signUp, not the name "ana" sent in the result.
        assertEquals(objectId, AppPreferences.getAccountName());
    }

    @Test
    public void choosingAnAccountStoresItsAvatarOrNoneWhenItHasNone() throws Exception {
        fixture.signUp("ana", "ana@mail.example", "secreto123");
        Account ana = fixture.storeAccount("ana", "secreto123");
        // Only ana gets an avatar under the "_avatar_" user-data key; luis has none.
        AccountManager.get(fixture.app).setUserData(ana, "_avatar_", "https://img.example/ana.png");
        fixture.signUp("luis", "luis@mail.example", "clave-segura");
        fixture.storeAccount("luis", "clave-segura");
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        SharedPreferences settings = activity.getSharedPreferences(activity.getString(R.string.alamesa_preferences), 0);
        String avatarKey = activity.getString(R.string.alamesa_preferences_account_avatar);

        // Each pair is the account to choose and the avatar expected afterwards. Choosing luis
        // after ana must overwrite ana's avatar with "" rather than keep it; a removed key would
        // read as null.
        for (String[] chosen : new String[][]{{"ana", "https://img.example/ana.png"}, {"luis", ""}}) {
            activity.findViewById(R.id.settings_user).performClick();
            shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent,
                    Activity.RESULT_OK, new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, chosen[0]));
            assertEquals(chosen[1], settings.getString(avatarKey, null));
        }
    }
}
