/*
 * Drives the sign-in screen the way the account system opens it, with an
 * AccountAuthenticatorResponse wrapping a Caller. It types into the login, registration and
 * recovery pages and clicks their buttons. Each flow is checked in three places: the accounts in
 * AccountManager, the caller's answer and activity result, and the server's users and sessions.
 * Asynchronous work is awaited with waitFor on a condition, such as the activity finishing or a
 * toast or dialog showing. Google and Facebook sign-in receive hand-built results, and Facebook's
 * Graph calls are answered by a swapped executor.
 */
package com.ixnovik.app.accounts.visual;

import static com.ixnovik.app.ViewsTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.facebook.AccessToken;
import com.facebook.AccessTokenSource;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphRequestAsyncTask;
import com.facebook.GraphResponse;
import com.facebook.login.LoginClient;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.api.Status;
import com.google.gson.JsonObject;
import com.ixnovik.app.R;
import com.ixnovik.app.accounts.AccountManagerShadow;
import com.ixnovik.app.accounts.AccountsFixture;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import org.json.JSONException;
import org.json.JSONObject;

import java.lang.reflect.Field;
import java.util.concurrent.Executor;

/** J26: the sign-in screen, opened for the account system, against the stand-in Parse server. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AccountManagerShadow.class)
public class AuthenticatorActivityTest {
    @Rule
    public final AccountsFixture fixture = new AccountsFixture();

    /**
     * launch() hands this caller to the activity, so the final answer lands in caller.answer.
     */
    private final AccountsFixture.Caller caller = new AccountsFixture.Caller();
    private AuthenticatorActivity activity;

    /**
     * Besides returning the activity, this sets the field, because page(), storedAccount() callers
     * and the tests read it afterwards.
     */
    private AuthenticatorActivity launch() {
        Intent intent = new Intent(fixture.app, AuthenticatorActivity.class)
                .putExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE, new AccountAuthenticatorResponse(caller))
                .putExtra("new_account", true);
        return activity = Robolectric.buildActivity(AuthenticatorActivity.class, intent).setup().get();
    }

    private View page(Class<? extends Fragment> type) {
        // A fragment in the pager can exist before its view does, so this waits until one of the
        // requested type has a view.
        waitFor(() -> activity.getSupportFragmentManager().getFragments().stream()
                .anyMatch(f -> type.isInstance(f) && f.getView() != null));
        // The first fragment of that type, in fragment-manager order, is the one returned.
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(fragment)) return fragment.getView();
        }
        // Reached only if no fragment of the type is left after the wait succeeded.
        throw new AssertionError(type);
    }

    /**
     * Also fills AutoCompleteTextView email fields, since they are EditTexts.
     */
    private static void type(View page, int id, String text) {
        ((EditText) page.findViewById(id)).setText(text);
    }

    /** Signs luis up on the registration page and waits for the question about the mail. */
    private void registerLuis() {
        launch();
        // Pager index 1 is expected to hold RegisterFragment, which page() then waits for.
        activity.authFlow.viewPager.setCurrentItem(1);
        View register = page(RegisterFragment.class);
        type(register, R.id.auth_username_signUp, "luis");
        type(register, R.id.auth_email, "luis@mail.example");
        type(register, R.id.auth_password, "clave-segura");
        type(register, R.id.auth_phone_signup, "555 1234");
        register.findViewById(R.id.auth_submit).performClick();
        // A successful registration ends in a question dialog, not in finishing. Callers then
        // answer or dismiss it.
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
    }

    private Account storedAccount() {
        // Exactly one account of the app's type is expected, so a second stored copy would fail
        // here as well as a missing one.
        Account[] accounts = AccountManager.get(fixture.app).getAccountsByType("com.ixnovik.criterion");
        assertEquals(1, accounts.length);
        return accounts[0];
    }

    /**
     * Reads one key of the single account's user data. AccountManager returns null for a key that
     * was never stored.
     */
    private String userData(String key) {
        return AccountManager.get(fixture.app).getUserData(storedAccount(), key);
    }

    @Test
    public void logInByEmailStoresTheAccountAndAnswersWithItsToken() throws Exception {
        // The user exists only on the server. Nothing is stored on the device until the form
        // succeeds.
        String objectId = fixture.signUp("ana", "ana@mail.example", "secreto123");
        launch();
        View login = page(LoginFragment.class);
        type(login, R.id.auth_email, "ana@mail.example");
        type(login, R.id.auth_password, "secreto123");
        login.findViewById(R.id.auth_submit).performClick();
        // Finishing marks the end of the flow. The checks below read what the flow left behind.
        waitFor(activity::isFinishing);

        assertEquals("ana", storedAccount().name);
        // The objectId saved under this key ties the local account to the server user.
        assertEquals(objectId, userData("_id_"));
        // The password is kept so that getAuthToken can later log in again without asking the
        // user.
        assertEquals("secreto123", AccountManager.get(fixture.app).getPassword(storedAccount()));
        String token = caller.answer.getString(AccountManager.KEY_AUTHTOKEN);
        assertEquals(objectId, fixture.parse.userForSession(token));
        // The same token reaches the account system through the caller and the activity's own
        // result intent.
        assertEquals(token, shadowOf(activity).getResultIntent().getStringExtra(AccountManager.KEY_AUTHTOKEN));
        assertEquals(activity.getString(R.string.auth_login_success), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void logInByUsernameKeepsTheUsersEmail() throws Exception {
        fixture.signUp("ana", "ana@mail.example", "secreto123");
        launch();
        View login = page(LoginFragment.class);
        // The email field also accepts a username. The stored email then comes from the server
        // user, not from the typed text.
        type(login, R.id.auth_email, "ana");
        type(login, R.id.auth_password, "secreto123");
        login.findViewById(R.id.auth_submit).performClick();
        waitFor(activity::isFinishing);

        assertEquals("ana@mail.example", userData("_email_"));
    }

    @Test
    public void wrongPasswordAndEmptyFieldShowTheirMessages() throws Exception {
        fixture.signUp("ana", "ana@mail.example", "secreto123");
        launch();
        View login = page(LoginFragment.class);
        type(login, R.id.auth_email, "ana@mail.example");
        login.findViewById(R.id.auth_submit).performClick();
        // With the password empty, the field error is already set right after the click, and no
        // toast is shown.
        assertEquals(activity.getString(R.string.auth_error_field_required),
                ((EditText) login.findViewById(R.id.auth_password)).getError().toString());
        assertNull(ShadowToast.getLatestToast());

        type(login, R.id.auth_password, "equivocada1");
        login.findViewById(R.id.auth_submit).performClick();
        // A wrong password is rejected by the server. The toast shows the app's text for Parse
        // error 101, the code Parse uses for invalid login credentials.
        waitFor(() -> ShadowToast.getLatestToast() != null);
        assertEquals(activity.getString(R.string.parse_101), ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        // A failed login leaves the screen open and stores no account.
        assertEquals(0, AccountManager.get(fixture.app).getAccountsByType("com.ixnovik.criterion").length);
    }

    @Test
    public void registrationAsksToConfirmTheMailThenLogsInOnceVerified() throws Exception {
        registerLuis();
        // The latest dialog is the mail question, and its positive button accepts it.
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> ShadowToast.getLatestToast() != null);
        // Registering only asks the user to check their mail. No account is stored while the
        // address is unverified.
        assertEquals(activity.getString(R.string.auth_register_check_mail), ShadowToast.getTextOfLatestToast());
        // The phone number typed on the form is saved as the server user's phone field.
        assertEquals("555 1234", fixture.parse.findUser("luis").get("phone").getAsString());
        assertEquals(0, AccountManager.get(fixture.app).getAccountsByType("com.ixnovik.criterion").length);

        // Once the server marks the address verified, submitting the login page without typing
        // anything succeeds. So registration must have left the form filled in.
        fixture.parse.setEmailVerified("luis@mail.example", true);
        page(LoginFragment.class).findViewById(R.id.auth_submit).performClick();
        waitFor(activity::isFinishing);
        assertEquals("luis", storedAccount().name);
        // The answered token must be a session of the newly registered user.
        assertEquals(fixture.parse.findUser("luis").get("objectId").getAsString(),
                fixture.parse.userForSession(caller.answer.getString(AccountManager.KEY_AUTHTOKEN)));
    }

    @Test
    public void dismissingTheMailQuestionWithBackOpensTheMailApp() throws Exception {
        registerLuis();

        // Empties the started-activity queue, so the next entry is the one caused by dismissing
        // the dialog.
        shadowOf(activity).clearNextStartedActivities(); // the contacts permission request
        ShadowDialog.getLatestDialog().onBackPressed();
        // The question answers as a cancel: the mail app opens and the login form shows the account.
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        // The mail app is started through a selector intent in the email app category.
        assertTrue(shadowOf(activity).getNextStartedActivity().getSelector().hasCategory(Intent.CATEGORY_APP_EMAIL));
        EditText email = page(LoginFragment.class).findViewById(R.id.auth_email);
        // The login form shows the registered address and locks the field, leaving only the
        // password to type.
        assertEquals("luis@mail.example", email.getText().toString());
        assertFalse(email.isEnabled());
    }

    @Test
    public void passwordRecoverySendsTheMailOnlyForAKnownEmail() throws Exception {
        fixture.signUp("ana", "ana@mail.example", "secreto123");
        launch();
        // The recover button switches the screen to the password recovery page.
        page(LoginFragment.class).findViewById(R.id.auth_recover_button).performClick();
        View recover = page(RecoverFragment.class);

        type(recover, R.id.auth_email, "nadie@mail.example");
        recover.findViewById(R.id.auth_submit).performClick();
        waitFor(() -> ShadowToast.getLatestToast() != null);
        // For an unknown address, the toast shows the app's text for Parse error 205, the code
        // Parse uses when no user has that email.
        assertEquals(activity.getString(R.string.parse_205), ShadowToast.getTextOfLatestToast());

        // Cleared so that the wait below sees the new toast, not the previous one.
        ShadowToast.reset();
        type(recover, R.id.auth_email, "ana@mail.example");
        recover.findViewById(R.id.auth_submit).performClick();
        waitFor(() -> ShadowToast.getLatestToast() != null);
        assertEquals(activity.getString(R.string.auth_recover_email_sent), ShadowToast.getTextOfLatestToast());
        // The server records the reset request for the known address, and the screen stays open
        // afterwards.
        assertTrue(fixture.parse.passwordResets().contains("ana@mail.example"));
        assertFalse(activity.isFinishing());
    }

    /** The device owner's profile in the contacts provider: two e-mail data rows, primary first. */
    public static final class OwnerProfile extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            // Every query gets the same two rows, whatever the URI or selection.
            // MatrixCursor.addRow throws unless the projection has exactly two columns, read as
            // the address and the primary flag.
            MatrixCursor rows = new MatrixCursor(projection);
            rows.addRow(new Object[]{"ana@mail.example", 1});
            rows.addRow(new Object[]{"ana.diaz@work.example", 0});
            return rows;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }
    }

    @Test
    public void emailFieldsSuggestTheOwnersAddresses() throws Exception {
        // Granted before launch, so the contacts query can run while the screen is being set up.
        shadowOf(fixture.app).grantPermissions(Manifest.permission.READ_CONTACTS);
        // Registers OwnerProfile under the contacts authority, so the screen's contact queries
        // reach it.
        Robolectric.setupContentProvider(OwnerProfile.class, ContactsContract.AUTHORITY);
        launch();
        AutoCompleteTextView email = page(LoginFragment.class).findViewById(R.id.auth_email);
        // Suggestions load asynchronously. Both rows must reach the adapter, with the primary
        // address first.
        waitFor(() -> email.getAdapter() != null && email.getAdapter().getCount() == 2);
        assertEquals("ana@mail.example", email.getAdapter().getItem(0));
    }

    /** What Google's sign-in activity hands back for this account. */
    private void googleSignInReturns(String email) throws Exception {
        // The Google button starts a sign-in activity for result with request code 1, and the test
        // plays the part of that activity.
        page(LoginFragment.class).findViewById(R.id.auth_google_btn).performClick();
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(1, started.requestCode);
        // A JSON form of a signed-in Google account. Its id is expected to end up as the server
        // user's Google auth id.
        JsonObject account = new JsonObject();
        account.addProperty("id", "109876543210");
        account.addProperty("tokenId", "google-id-token");
        account.addProperty("email", email);
        account.addProperty("givenName", "Ana");
        account.addProperty("familyName", "Díaz");
        // Long.MAX_VALUE / 1000 puts the expiry as far ahead as possible while the value,
        // multiplied by 1000, still fits in a long.
        account.addProperty("expirationTime", Long.MAX_VALUE / 1000);
        account.addProperty("obfuscatedIdentifier", "0");
        account.add("grantedScopes", new com.google.gson.JsonArray());
        // The status and the account go under the extras that the Google result is read from.
        Intent result = new Intent()
                .putExtra("googleSignInStatus", Status.RESULT_SUCCESS)
                .putExtra("googleSignInAccount", GoogleSignInAccount.zab(account.toString()));
        // Delivers the result to the activity as if the started activity had returned OK.
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, result);
    }

    @Test
    public void googleResultCreatesTheServerUserAndStoresTheAccount() throws Exception {
        launch();
        googleSignInReturns("ana@mail.example");
        waitFor(activity::isFinishing);

        JsonObject user = fixture.parse.findUser("ana@mail.example");
        // With no server user for this address yet, a new one is created that holds the Google id
        // under authData.google.
        assertEquals("109876543210", user.getAsJsonObject("authData").getAsJsonObject("google").get("id").getAsString());
        assertEquals("ana", storedAccount().name);
        // The first name from the Google account is stored in the account's user data.
        assertEquals("Ana", userData("_first_name_"));
        assertEquals(user.get("objectId").getAsString(),
                fixture.parse.userForSession(caller.answer.getString(AccountManager.KEY_AUTHTOKEN)));
    }

    @Test
    public void googleResultForAKnownEmailLinksTheStoredAccountAndKeepsItsCredentials() throws Exception {
        // A server user and a stored account already exist for this address, under a username that
        // differs from the address.
        String objectId = fixture.signUp("anadiaz", "ana@mail.example", "secreto123");
        Account account = fixture.storeAccount("anadiaz", "secreto123");
        String token = AccountManager.get(fixture.app).peekAuthToken(account, "Full access");
        launch();
        googleSignInReturns("ana@mail.example");
        waitFor(activity::isFinishing);

        assertEquals("109876543210", fixture.parse.findUser(objectId).getAsJsonObject("authData")
                .getAsJsonObject("google").get("id").getAsString());
        // Google sign-in links to the existing user instead of creating one. The account keeps its
        // name, password and token, and the caller gets that same token.
        assertEquals("anadiaz", storedAccount().name);
        assertEquals("secreto123", AccountManager.get(fixture.app).getPassword(account));
        assertEquals(token, AccountManager.get(fixture.app).peekAuthToken(account, "Full access"));
        assertEquals(token, caller.answer.getString(AccountManager.KEY_AUTHTOKEN));
    }

    /**
     * Facebook's Graph API. The SDK runs each Graph request as an AsyncTask on its executor (and its
     * HTTP GET can't run on the JVM's URLConnection): this executor answers the profile request
     * (/me) with what Graph returns and drops every other call to Facebook's servers.
     */
    private static final class GraphApi implements Executor {
        @Override
        public void execute(Runnable work) {
            try {
                // The runnable is an inner object whose this$0 field holds its enclosing instance.
                // Only work whose enclosing instance is a GraphRequestAsyncTask gets an answer.
                Field owner = work.getClass().getDeclaredField("this$0");
                owner.setAccessible(true);
                // Any other work handed to the SDK executor is dropped without running.
                if (!(owner.get(work) instanceof GraphRequestAsyncTask)) return;
                for (GraphRequest request : ((GraphRequestAsyncTask) owner.get(work)).getRequests()) {
                    // In each batch, only a /me request with a callback gets a response. The rest
                    // get nothing.
                    if (!"/me".equals(request.getGraphPath()) || request.getCallback() == null) continue;
                    String profile = "{\"id\":\"4242\",\"name\":\"Ana Diaz\",\"first_name\":\"Ana\","
                            + "\"last_name\":\"Diaz\",\"email\":\"ana@mail.example\","
                            + "\"picture\":{\"data\":{\"url\":\"https://img.example/ana.png\"}}}";
                    // The response has no connection behind it and is built from the JSON text and
                    // its parsed object.
                    GraphResponse response = new GraphResponse(request, null, profile, new JSONObject(profile));
                    // Posted to the main looper instead of being called inside execute(), so the
                    // callback runs on the main thread.
                    new Handler(Looper.getMainLooper()).post(() -> request.getCallback().onCompleted(response));
                }
            } catch (ReflectiveOperationException | JSONException e) {
                // A reflection or JSON failure fails the test instead of silently dropping the
                // request.
                throw new AssertionError(e);
            }
        }
    }

    @Test
    public void facebookResultCreatesTheServerUserFromTheGraphProfile() throws Exception {
        launch();
        page(LoginFragment.class).findViewById(R.id.auth_facebook_btn).performClick();
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        // The started intent carries the SDK's login request. Its application id and permissions
        // are copied into the token so that the result matches the request.
        LoginClient.Request request = started.intent.getBundleExtra("com.facebook.LoginFragment:Request")
                .getParcelable("request");
        AccessToken token = new AccessToken("facebook-access-token", request.getApplicationId(), "4242",
                request.getPermissions(), null, null, AccessTokenSource.FACEBOOK_APPLICATION_WEB, null, null, null);
        // A token result, put under the extra that the Facebook login screen reads its result
        // from.
        Intent result = new Intent().putExtra("com.facebook.LoginFragment:Result",
                LoginClient.Result.Companion.createTokenResult(request, token));
        Executor sdkExecutor = FacebookSdk.getExecutor();
        // The executor is swapped only while the result is delivered, and restored in finally so
        // the SDK's own executor is back even if the wait fails.
        FacebookSdk.setExecutor(new GraphApi());
        try {
            shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, result);
            waitFor(activity::isFinishing);
        } finally {
            FacebookSdk.setExecutor(sdkExecutor);
        }

        // The server username is built from the profile's name parts and id: the name with id 4242
        // becomes AnaDiaz4242.
        JsonObject user = fixture.parse.findUser("AnaDiaz4242");
        assertEquals("facebook-access-token", user.getAsJsonObject("authData").getAsJsonObject("facebook")
                .get("access_token").getAsString());
        assertEquals("AnaDiaz4242", storedAccount().name);
        // The picture URL from the Graph profile is stored as the avatar user data.
        assertEquals("https://img.example/ana.png", userData("_avatar_"));
        assertEquals(user.get("objectId").getAsString(),
                fixture.parse.userForSession(caller.answer.getString(AccountManager.KEY_AUTHTOKEN)));
    }
}
