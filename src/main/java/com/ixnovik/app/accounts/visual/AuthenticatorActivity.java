/*
 * Login screen for the system account manager. It signs users in through Google or Facebook, sends
 * the resulting credentials to a Parse REST server, and stores the account locally. Facebook goes
 * onCreate callback, requestFacebookProfile, onFacebookGraphResult. Google goes startGoogleSignIn,
 * onActivityResult with request 1, handleGoogleSignIn. Both then run sendAccountToServer on a
 * background thread, which ends in finishAccountLogin or finishWithError. UI updates go through
 * AuthenticatorController, which posts them to the UI thread. The authenticator response read in
 * onCreate gets the result bundle, or a cancel error, when finish runs. Separately, a loader reads
 * the owner's profile e-mails to offer as suggestions in the forms.
 */
package com.ixnovik.app.accounts.visual;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.app.LoaderManager;
import android.content.Context;
import android.content.CursorLoader;
import android.content.Intent;
import android.content.Loader;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.util.Pair;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.ixnovik.app.R;
import com.ixnovik.app.accounts.AccountLoginHelper;
import com.ixnovik.app.accounts.AccountLookup;
import com.ixnovik.app.accounts.UserAccount;
import com.ixnovik.app.activities.abstracts.AlamesaActivity;
import com.ixnovik.app.database.AppPreferences;
import com.ixnovik.app.gson.exclusion.GsonFactory;
import com.ixnovik.app.util.AppUtils;
import com.ixnovik.app.util.ContextLocalizer;
import com.ixnovik.app.util.NetworkUtils;
import com.ixnovik.app.util.Result;
import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.HttpMethod;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.tasks.Task;
import com.google.gson.Gson;
import com.google.gson.JsonObject;

import background.BackgroundTasks;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import java.util.ArrayList;
import java.util.List;

public class AuthenticatorActivity extends AlamesaActivity implements LoaderManager.LoaderCallbacks<Cursor>
{
    /**
     * Column order matters: onLoadFinished reads the address from column 0.
     */
    private interface EmailProjection {
        String[] projection = {
                ContactsContract.CommonDataKinds.Email.ADDRESS,
                ContactsContract.CommonDataKinds.Email.IS_PRIMARY,
        };
    }

    /**
     * Package-visible so the controller and the forms can reach one another through the activity.
     */
    AuthenticatorController authFlow;
    CallbackManager callbackManager;

    /**
     * Non-null only when the account manager started this activity; it is cleared after one reply
     * in finish.
     */
    private AccountAuthenticatorResponse accountAuthenticatorResponse = null;
    /**
     * Set by finishAccountLogin; finish sends it to the response, or a cancel error if it is still
     * null.
     */
    private Bundle resultBundle = null;
    // The last e-mail suggestions, for forms that register after they loaded.
    private ArrayAdapter<String> emailSuggestions = null;

    //region View Controller

    private void showEmailSuggestions(List<String> emailAddressCollection)
    {
        // Collect suggestions.
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_dropdown_item_1line, emailAddressCollection);
        // Kept so that forms whose views are created later still receive the suggestions through
        // the lifecycle callback in onCreate.
        emailSuggestions = adapter;
        authFlow.setEmailAdapter(adapter);
    }

    /**
     * Runs on a background thread started from onFacebookGraphResult, because sendAccountToServer
     * makes blocking network calls.
     */
    private Void submitFacebookAccount(UserAccount user, JsonObject authData)
    {
        // Send facebook credentials to the parse server.
        return sendAccountToServer(user, authData);
    }

    private void onFacebookGraphResult(AccessToken token, GraphResponse response)
    {
        // Graph request failed.
        if (response.getError() != null)
        {
            // Code 0 maps to the default error string, and true re-enables the forms.
            authFlow.postErrorCode(0, true);
            return;
        }

        // Parse account from the graph response.
        UserAccount user = UserAccount.fromServerResponse(response);

        // Compose facebook auth data.
        JsonObject authData = new JsonObject();
        // The resulting body is {"facebook": {"id": ..., "access_token": ...}} and is sent as
        // authData.
        JsonObject fbData = new JsonObject();
        authData.add("facebook", fbData);

        // id and access_token required.
        fbData.addProperty("id", token.getUserId());
        fbData.addProperty("access_token", token.getToken());
        // The graph callback is not on a worker thread here, so the blocking server calls are
        // moved to one.
        BackgroundTasks.runInBackground(() -> submitFacebookAccount(user, authData));
    }

    private Void submitGoogleAccount(UserAccount user, JsonObject authData)
    {
        // Send google credentials to the parse server.
        return sendAccountToServer(user, authData);
    }

    /**
     * Called through runOnUiThread from the background lookup in loginExistingParseUser, because
     * Toast needs the UI thread.
     */
    private void showNoAccountToLink()
    {
        Toast.makeText(this,
                R.string.auth_login_no_account_to_link,
                Toast.LENGTH_LONG).show();
    }

    private void forwardActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Lets the Facebook LoginManager callback registered in onCreate receive its login result.
        callbackManager.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Links social authData to a Parse user that was already saved on this device under the same
     * e-mail. It runs on the sign-in background thread because blockingGetAuthToken blocks. It
     * returns null on any failure; sendAccountToServer then reports error 0.
     */
    private UserAccount loginExistingParseUser(UserAccount user, JsonObject authData)
    {
        // Find the local account registered with this email.
        Result<Pair<Account, String>, Integer> accountExists =
                AccountLookup.findAccountByEmail(this, user.email);

        // With no local account for this e-mail there is no session to update, so the user is told
        // instead.
        if (accountExists.isError())
        {
            // Report error to user.
            runOnUiThread(this::showNoAccountToLink);
            return null;
        }

        Pair<Account, String> accountPair = accountExists.getBody();
        AccountManager accountManager = AccountManager.get(this);

        // Retrieve current session to validate credentials.
        String authToken;
        try
        {
            // notifyAuthFailure is false, so a missing token yields an empty result or an
            // exception here rather than a prompt.
            authToken = accountManager.blockingGetAuthToken(
                    accountPair.first,
                    "Full access",
                    false);
        }
        catch (Exception e)
        {
            return null;
        }

        // Read before the token check because its objectId is needed to build the user URL.
        UserAccount account =
                UserAccount.fromAccountManager(accountManager, accountPair.first);

        if (TextUtils.isEmpty(authToken))
        {
            return null;
        }

        // Request body.
        Gson gson = GsonFactory.create();
        JsonObject body = new JsonObject();
        body.add("authData", authData);

        // Updates the existing user at /users/{objectId}, authorised by the stored session token,
        // with the new authData.
        Result<String, Integer> saveResponse = NetworkUtils.sendRequest(
                null,
                parseRestServer() + "/users/" + account.objectId,
                gson.toJson(body),
                true,
                "X-Parse-Application-Id", "my_app_id",
                "X-Parse-REST-API-Key", "my_rest_key",
                "X-Parse-Revocable-Session", "1",
                "X-Parse-Session-Token", authToken
        );
        if (saveResponse.isError())
        {
            return null;
        }

        // Re-read after the update. The stored password and current token are then attached, so
        // that finishAccountLogin can save them again.
        UserAccount savedAccount =
                UserAccount.fromAccountManager(accountManager, accountPair.first);
        savedAccount.password = accountManager.getPassword(accountPair.first);
        savedAccount.authToken = authToken;

        return savedAccount;
    }

    /**
     * Returns true only when contacts can be read now. On false, loading resumes later from
     * onRequestPermissionsResult, or after the rationale's OK button requests the permission.
     */
    private boolean ensureContactsPermission()
    {
        // Before Android M, permissions are granted at install time.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
            return true;

        if (checkSelfPermission(Manifest.permission.READ_CONTACTS)
                == PackageManager.PERMISSION_GRANTED)
        {
            return true;
        }

        if (shouldShowRequestPermissionRationale(Manifest.permission.READ_CONTACTS))
        {
            // While the controller's constructor is running, authFlow is still null, so no
            // rationale can be shown yet.
            if (authFlow != null)
            {
                authFlow.showPermissionRationale();
            }
        }
        else
        {
            // Request code 0 is what onRequestPermissionsResult accepts.
            requestPermissions(new String[]{Manifest.permission.READ_CONTACTS}, 0);
        }
        return false;
    }

    //endregion

    private void readAuthenticatorResponse()
    {
        // Present only when the account manager launched the activity to add or re-authenticate an
        // account.
        accountAuthenticatorResponse =
                getIntent().getParcelableExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE);

        if (accountAuthenticatorResponse != null)
        {
            // Tells the account manager that this activity has taken over the request.
            accountAuthenticatorResponse.onRequestContinued();
        }
    }

    /**
     * Fetches the profile of the just-logged-in Facebook user; the access token is passed on so
     * the graph result can be paired with it.
     */
    void requestFacebookProfile(AccessToken token)
    {
        Bundle parameters = new Bundle();
        // UserAccount.fromServerResponse builds the user from these fields.
        parameters.putString("fields", "email,name,picture,first_name,last_name");
        GraphRequest request = new GraphRequest(token, "/me", parameters, HttpMethod.GET,
                response -> onFacebookGraphResult(token, response));
        request.executeAsync();
    }

    /**
     * Called from onActivityResult with the sign-in intent result; it turns the Google account
     * into authData for sendAccountToServer.
     */
    void handleGoogleSignIn(Task<GoogleSignInAccount> task)
    {
        // A null result is handled separately from an error result; both end as toasts.
        Result<UserAccount, Integer> userResult = AccountLoginHelper.signInWithGoogle(task);
        if (userResult == null)
        {
            authFlow.postErrorCode(0, true);
        }
        else if (userResult.isError())
        {
            // Helper codes are offset by 1000. For example, code 2 becomes 1002, which matches no
            // case in codeToResourceId and so shows the default message.
            authFlow.postErrorCode(userResult.getCode() + 1000, true);
        }
        else
        {
            UserAccount user = userResult.getBody();

            // The resulting body is {"google": {"id": ..., "id_token": ...}}, where the helper's
            // authToken serves as the id token.
            JsonObject authData = new JsonObject();
            JsonObject googleData = new JsonObject();
            authData.add("google", googleData);

            googleData.addProperty("id", user.googleId);
            googleData.addProperty("id_token", user.authToken);

            // Network work is moved off the UI thread, as on the Facebook path.
            BackgroundTasks.runInBackground(() -> submitGoogleAccount(user, authData));
        }
    }

    /**
     * Saves the signed-in user in the account manager and sets the activity result. An existing
     * local account with the same username is updated instead of being added again.
     */
    void finishAccountLogin(UserAccount user)
    {
        AccountManager accountManager = AccountManager.get(this);

        // Reuse a local account with the same name.
        Result<Pair<Account, String>, Integer> accountExists = AccountLookup.findAccountByName(this, user.username);
        // noduplicate is true when a new account entry must be added.
        Account account;
        boolean noduplicate;

        // A lookup error is taken to mean no account with this name exists yet.
        if (!accountExists.isError())
        {
            // Account already exists, don't duplicate.
            account = accountExists.getBody().first;
            noduplicate = false;
        }
        else
        {
            // Create account entry.
            account = new Account(user.username, "com.ixnovik.criterion");
            noduplicate = true;
        }

        // Add or update normalized account.
        if (noduplicate)
        {
            // addAccountExplicitly also stores the user's bundle as the account's user data; an
            // existing account only gets its password and token refreshed.
            accountManager.addAccountExplicitly(account, user.password, user.toBundle());
            accountManager.setAuthToken(account, "Full access", user.authToken);
        }
        else
        {
            accountManager.setPassword(account, user.password);
            accountManager.setAuthToken(account, "Full access", user.authToken);
        }

        // New account via intent.
        Bundle result = user.toAuthBundle();
        // The auth bundle is returned twice: through the intent for a normal activity result, and
        // through resultBundle for the account manager response in finish.
        final Intent intent = new Intent();
        intent.putExtras(user.toAuthBundle());
        this.setResultBundle(result);
        this.setResult(RESULT_OK, intent);
        // false means the message toast is followed by activity.finish(), which delivers
        // resultBundle.
        authFlow.postMessage(R.string.auth_login_success, false);
    }

    /**
     * Turns the profile e-mail rows into the autocomplete list. An empty cursor gives an empty
     * list, because moveToFirst fails and isAfterLast is already true.
     */
    @Override
    public void onLoadFinished(Loader<Cursor> cursorLoader, Cursor cursor)
    {
        List<String> emailAddresses = new ArrayList<>();

        cursor.moveToFirst();
        while (!cursor.isAfterLast())
        {
            // Column 0 is the address, as set by EmailProjection.
            String address = cursor.getString(0);
            emailAddresses.add(address);

            cursor.moveToNext();
        }

        showEmailSuggestions(emailAddresses);
    }

    /**
     * Registers or logs in a social user against the server. It runs in the background and returns
     * null in every case, so it can be used directly as a background task. The body is the
     * serialised UserAccount plus the authData object, posted to /users.
     */
    Void sendAccountToServer(UserAccount user, JsonObject authData)
    {
        // Send the social login credentials to the parse server.
        Gson gson = GsonFactory.create();
        JsonObject body = (JsonObject) gson.toJsonTree(user, UserAccount.class);
        body.add("authData", authData);
        Result<String, Integer> response = NetworkUtils.sendRequest(
                null,
                parseRestServer() + "/users",
                gson.toJson(body),
                false,
                "X-Parse-Application-Id", "my_app_id",
                "X-Parse-REST-API-Key", "my_rest_key",
                "X-Parse-Revocable-Session", "1"
        );
        // When the server returns code 203, the code falls back to linking the existing local
        // account. If that link also fails, it ends with error 0.
        if (response.isError())
        {
            // Error processing credentials.
            if (response.getCode() == 203)
            {
                // Email is already registered, log in using it.
                user = loginExistingParseUser(user, authData);
                if (user != null)
                {
                    finishAccountLogin(user);
                    return null;
                }
            }
            return finishWithError(0);
        }

        // Parse success response.
        String data = response.getBody();
        // A body that Gson parses to null (for example an empty string) makes has() throw, which
        // is caught below as error 0.
        JsonObject responseData;
        try
        {
            responseData = gson.fromJson(data, JsonObject.class);
            // Success needs both fields; the session token then authorises the /users/me call.
            if (responseData.has("objectId") && responseData.has("sessionToken"))
            {
                // These are set on user before the profile fetch, so that finishAccountLogin later
                // stores the new session token.
                user.authToken = responseData.get("sessionToken").getAsString();
                user.objectId = responseData.get("objectId").getAsString();

                // Fetch the account details with the new session.
                Result<String, Integer> accountResponse = NetworkUtils.sendRequest(
                        null,
                        parseRestServer() + "/users/me",
                        null,
                        false,
                        "X-Parse-Application-Id", "my_app_id",
                        "X-Parse-REST-API-Key", "my_rest_key",
                        "X-Parse-Session-Token", user.authToken,
                        "X-Parse-Revocable-Session", "1"
                );

                if (accountResponse.isError())
                {
                    // Error receiving account info.
                    return finishWithError(accountResponse.getCode());
                }

                String serverResponse = accountResponse.getBody();
                // Only the profile fields below are copied; the credentials stay those of the
                // local user object.
                UserAccount serverAccount = gson.fromJson(serverResponse, UserAccount.class);

                // Success, account found/created.
                // we can copy extra information like
                // avatar, names and phone.
                user.username = serverAccount.username;
                user.email = serverAccount.email;
                user.avatar = serverAccount.avatar;
                user.lastName = serverAccount.lastName;
                user.firstName = serverAccount.firstName;
                user.phone = serverAccount.phone;

                finishAccountLogin(user);
                return null;
            }

            // Rare case fail response.
            if (responseData.has("code"))
            {
                // The server's own code is shown, mapped by codeToResourceId.
                int responseCode = responseData.get("code").getAsInt();
                return finishWithError(responseCode);
            }
            // Unknown error.
            return finishWithError(0);
        }
        catch (Exception e)
        {
            // Any parse or field-access failure above ends in the generic error.
            return finishWithError(0);
        }
    }

    /**
     * Called from the controller's constructor and again after the contacts permission is granted.
     * initLoader with id 0 reuses the loader if it already exists.
     */
    void loadEmailSuggestions()
    {
        if (!ensureContactsPermission())
            return;

        getLoaderManager().initLoader(0, null, this);
    }

    /**
     * Whatever is set last is what finish sends to the account manager response.
     */
    @SuppressWarnings("WeakerAccess")
    public final void setResultBundle(Bundle bundle)
    {
        resultBundle = bundle;
    }

    //region Private Methods

    private String parseRestServer()
    {
        // Setting parse_rest_server, defaulting to the Parse REST base.
        return AppPreferences.getServerSetting(this, "parse_rest_server", "https://parse.backend.example/parse");
    }

    /**
     * Returns a null Void so background methods can end with return finishWithError(...). The
     * forms are re-enabled.
     */
    Void finishWithError(int errorCode)
    {
        authFlow.postErrorCode(errorCode, true);
        return null;
    }

    //endregion

    //region Listener Bindings

    void startGoogleSignIn()
    {
        // Shows the overlay and disables the forms until the result comes back through
        // onActivityResult.
        authFlow.setProgressVisible(true, true);
        GoogleSignInClient client = AccountLoginHelper.getGoogleSignInClient(this);
        // Request code 1 is the one onActivityResult sends to handleGoogleSignIn.
        startActivityForResult(client.getSignInIntent(), 1);
    }

    //endregion

    //region Overrides

    @Override
    protected void attachBaseContext(Context newBase)
    {
        // The context is localized first so that ViewPump wraps the localized context.
        newBase = ContextLocalizer.localize(newBase);
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }

    @Override
    public void finish()
    {
        // The response expects a single reply, so it is cleared after use; a second finish call
        // then skips this block.
        if (accountAuthenticatorResponse != null)
        {
            // send the result bundle back if set, otherwise send an error.
            if (resultBundle != null)
            {
                accountAuthenticatorResponse.onResult(resultBundle);
            }
            else
            {
                accountAuthenticatorResponse.onError(AccountManager.ERROR_CODE_CANCELED, "canceled");
            }
            accountAuthenticatorResponse = null;
        }
        super.finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Every result is first offered to the Facebook callback manager, behind
        // AppUtils.runIfSdkAbove.
        AppUtils.runIfSdkAbove(Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1,
                () -> forwardActivityResult(requestCode, resultCode, data));

        super.onActivityResult(requestCode, resultCode, data);
        // Request code 1 is the Google sign-in started by startGoogleSignIn.
        if (requestCode == 1)
        {
            Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
            handleGoogleSignIn(task);
        }
    }

    @Override
    public void onBackPressed()
    {
        // On page 0 the activity closes; on any other page it returns to page 0.
        authFlow.goBackOrFinish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // The response must be read before anything can call finish, so that a cancel can still be
        // reported.
        readAuthenticatorResponse();

        // NetworkUtils installs the security provider before any server request is made.
        NetworkUtils.installSecurityProvider(this);
        callbackManager = CallbackManager.Factory.create();
        // The layout must be inflated before the controller is built, because its constructor
        // looks up these views.
        setupLayout(false, false, R.layout.activity_authenticator, -1);

        // Display the back arrow instead of the close button.
        toolbar.hideAllButtons();
        toolbar.showView(toolbar.backNavIcon);
        toolbar.setBackListener();
        toolbar.title.setText(R.string.settings_account);
        toolbar.showView(toolbar.title);

        // Controller extracts dynamic view references.
        authFlow = new AuthenticatorController(this);

        // When the flag is absent the screen treats this as a new account. Otherwise the stored
        // account named by the intent pre-fills the forms.
        final UserAccount account = getIntent().getBooleanExtra("new_account", true) ? null
                : UserAccount.fromAccountManager(AccountManager.get(this),
                        new Account(getIntent().getStringExtra(AccountManager.KEY_ACCOUNT_NAME),
                                getIntent().getStringExtra(AccountManager.KEY_ACCOUNT_TYPE)));
        // Each form registers when its page's view is created, which may come after the e-mail
        // suggestions have loaded: the new form gets them, and the account to pre-fill.
        getSupportFragmentManager().registerFragmentLifecycleCallbacks(
                new FragmentManager.FragmentLifecycleCallbacks()
                {
                    @Override
                    public void onFragmentViewCreated(FragmentManager fm, Fragment f, View v, Bundle savedInstanceState)
                    {
                        // Both checks run for every fragment view created, so each new form gets
                        // the latest suggestions and the account to pre-fill.
                        if (emailSuggestions != null)
                            authFlow.setEmailAdapter(emailSuggestions);
                        if (account != null)
                            authFlow.fillAccountForms(account);
                    }
                }, false);

        // Facebook login state merges with common authentication flow.
        LoginManager.getInstance().registerCallback(callbackManager, new FacebookCallback<LoginResult>(){

            @Override
            public void onError(FacebookException error)
            {
                // A Facebook error shows the generic message and re-enables the forms.
                finishWithError(0);
            }

            @Override
            public void onCancel()
            {
                // A cancelled Facebook login is reported like an error, with code 0.
                finishWithError(0);
            }

            @Override
            public void onSuccess(LoginResult result)
            {
                AccessToken accessToken = result.getAccessToken();
                // The profile request continues the flow; the overlay stays until the server
                // result comes back.
                requestFacebookProfile(accessToken);
            }
        });
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args)
    {
        // The query targets the device owner's profile data rows, not every contact.
        return new CursorLoader(this,
                // Retrieve main email before others.
                Uri.withAppendedPath(ContactsContract.Profile.CONTENT_URI,
                        ContactsContract.Contacts.Data.CONTENT_DIRECTORY),
                EmailProjection.projection,

                // Only emails.
                ContactsContract.Contacts.Data.MIMETYPE + " = ?",
                new String[]{ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE},

                // Show primary email first.
                ContactsContract.Contacts.Data.IS_PRIMARY + " DESC");
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults)
    {
        // Only request code 0 (the contacts request) is handled.
        if (requestCode != 0)
            return;

        // That request asks for a single permission, so exactly one result is expected.
        if (grantResults.length != 1)
            return;

        // If the permission is denied, nothing happens and no suggestions are shown.
        if (grantResults[0] == PackageManager.PERMISSION_GRANTED)
        {
            loadEmailSuggestions();
        }
    }

    /**
     * The adapter keeps its own list copy, built from the cursor in onLoadFinished, so nothing
     * needs releasing here.
     */
    @Override
    public void onLoaderReset(Loader<Cursor> loader)
    {
        // Nothing.
    }

    //endregion
}
