/*
 * Binds the authentication service the way the account system does: it grants ACCOUNT_MANAGER and
 * wraps the service's binder as an IAccountAuthenticator. The tests then call addAccount and
 * getAuthToken directly and read the Bundle that the shared Caller records. Users and accounts
 * come from the AccountsFixture rule, which runs before bind(), so the app exists by then. Tokens
 * are checked against the server's live sessions, so a pass means the authenticator really logged
 * in and did not just hand back a cached value.
 */
package com.ixnovik.app.accounts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.IAccountAuthenticator;
import android.content.Intent;
import android.os.Bundle;
import android.widget.EditText;

import com.ixnovik.app.R;
import com.ixnovik.app.accounts.visual.AuthenticatorActivity;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** J25: the account type's authenticator, as the account system binds and calls it. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AccountManagerShadow.class)
public class CriterionAuthenticatorTest {
    @Rule
    public final AccountsFixture fixture = new AccountsFixture();

    /**
     * Proxy over the service's binder. JUnit builds a new test instance per test, so bind()
     * creates it again each time.
     */
    private IAccountAuthenticator authenticator;

    @Before
    public void bind() {
        // The account system holds this permission when it calls an authenticator.
        shadowOf(fixture.app).grantPermissions(Manifest.permission.ACCOUNT_MANAGER);
        // One intent is used for both building the service and calling onBind, just as the account
        // system passes its bind intent.
        Intent intent = new Intent("android.accounts.AccountAuthenticator");
        authenticator = IAccountAuthenticator.Stub.asInterface(
                Robolectric.buildService(AuthenticationService.class, intent).create().get().onBind(intent));
    }

    /**
     * Collects whatever the authenticator answers, through onResult or onError. There is a fresh
     * one per test, so no answer carries over between tests.
     */
    private final AccountsFixture.Caller response = new AccountsFixture.Caller();

    @Test
    public void addAccountOpensTheSignInScreen() throws Exception {
        // With no account yet, the answer carries no token, only an intent that opens the sign-in
        // screen.
        authenticator.addAccount(response, "com.ixnovik.criterion", "Full access", null, new Bundle());

        Intent signIn = response.answer.getParcelable(AccountManager.KEY_INTENT);
        assertEquals(AuthenticatorActivity.class.getName(), signIn.getComponent().getClassName());
        // Launching the returned intent shows it can be started. For a new account the email field
        // starts empty.
        AuthenticatorActivity activity = Robolectric.buildActivity(AuthenticatorActivity.class, signIn).setup().get();
        EditText email = activity.findViewById(R.id.auth_email);
        assertNotNull(email);
        assertEquals("", email.getText().toString());
    }

    @Test
    public void getAuthTokenLogsInAgainWithTheStoredPassword() throws Exception {
        String objectId = fixture.signUp("ana", "ana@mail.example", "secreto123");
        Account account = fixture.storeAccount("ana", "secreto123");
        // Invalidating the cached token makes getAuthToken log in again instead of returning the
        // one just peeked.
        AccountManager.get(fixture.app).invalidateAuthToken("com.ixnovik.criterion",
                AccountManager.get(fixture.app).peekAuthToken(account, "Full access"));

        authenticator.getAuthToken(response, account, "Full access", new Bundle());

        String token = response.answer.getString(AccountManager.KEY_AUTHTOKEN);
        // The token must be a live server session for the signed-up user, and it must also be
        // stored back as the account's token.
        assertEquals(objectId, fixture.parse.userForSession(token));
        assertEquals(token, AccountManager.get(fixture.app).peekAuthToken(account, "Full access"));
    }

    @Test
    public void getAuthTokenWithoutPasswordAsksTheUserWithTheFormsFilledIn() throws Exception {
        fixture.signUp("ana", "ana@mail.example", "secreto123");
        Account account = fixture.storeAccount("ana", "secreto123");
        // With the password cleared the authenticator can't log in on its own, so it has to answer
        // with an intent instead of a token.
        AccountManager.get(fixture.app).clearPassword(account);

        authenticator.getAuthToken(response, account, "Full access", new Bundle());

        assertNull(response.answer.getString(AccountManager.KEY_AUTHTOKEN));
        Intent signIn = response.answer.getParcelable(AccountManager.KEY_INTENT);
        // The default passed here is true, so the check only passes if the intent explicitly says
        // this is an existing account.
        assertFalse(signIn.getBooleanExtra("new_account", true));
        AuthenticatorActivity activity = Robolectric.buildActivity(AuthenticatorActivity.class, signIn).setup().get();
        EditText email = activity.findViewById(R.id.auth_email);
        // The form is filled from the stored user data, and the email is locked so the user can
        // only re-enter the password.
        assertEquals("ana@mail.example", email.getText().toString());
        assertFalse(email.isEnabled());

        // Only the "Full access" token type is accepted. Any other type comes back through
        // onError, which Caller stores as an error code and message.
        authenticator.getAuthToken(response, account, "Read only", new Bundle());
        assertEquals("invalid authTokenType", response.answer.getString(AccountManager.KEY_ERROR_MESSAGE));
    }
}
