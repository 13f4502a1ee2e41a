/*
 * Wraps Parse user calls and the Google sign-in result into numeric error codes and Result values
 * for the account flows. Password login and reset call Parse directly and turn a ParseException
 * into its code. Google sign-in unwraps a finished Task into a UserAccount. fetchSessionToken is
 * package-private and is what the authenticator uses to turn a stored token into a Parse session
 * token.
 */
package com.ixnovik.app.accounts;

import android.app.Activity;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.ixnovik.app.util.Result;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;
import com.parse.ParseException;
import com.parse.ParseUser;

public class AccountLoginHelper {

    @NonNull
    public static GoogleSignInClient getGoogleSignInClient(Activity activity) {
        // Asks Google for an ID token and the email. signInWithGoogle later treats an account with
        // no ID token as no result.
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestIdToken("YOUR_GOOGLE_OAUTH_CLIENT_ID.apps.googleusercontent.com")
                .requestEmail()
                .build();

        return GoogleSignIn.getClient(activity, gso);
    }

    @Nullable
    public static Integer resetPassword(String email) {
        try {
            // Null means the reset request went through; otherwise the Parse error code comes
            // back, so callers test for null rather than a success flag.
            ParseUser.requestPasswordReset(email);
            return null;
        } catch (ParseException e) {
            e.printStackTrace();
            return e.getCode();
        }
    }

    @NonNull
    public static Result<UserAccount, Integer> logIn(@NonNull Credentials credentials) {
        try {
            // A non-empty username wins, and the email is used as the login name only when the
            // username is null or empty. For example, username "" with an email set logs in by
            // email.
            ParseUser user = ParseUser.logIn(
                    TextUtils.isEmpty(credentials.username) ? credentials.email : credentials.username,
                    credentials.password);

            return new Result.SuccessResult<>(UserAccount.fromParseUser(user));
        } catch (ParseException e) {
            e.printStackTrace();
            return new Result.ErrorResult<>(e.getCode());
        }
    }

    @Nullable
    public static Result<UserAccount, Integer> signInWithGoogle(
            Task<GoogleSignInAccount> accountTask) {

        try {
            // getResult rethrows a sign-in failure as ApiException, whose status code becomes the
            // error body. A missing account or an empty ID token yields null instead.
            GoogleSignInAccount googleAccount = accountTask.getResult(ApiException.class);
            if (googleAccount == null)
                return null;
            if (TextUtils.isEmpty(googleAccount.getIdToken()))
                return null;
            return new Result.SuccessResult<>(UserAccount.fromGoogleAccount(googleAccount));
        } catch (ApiException e) {
            e.printStackTrace();
            return new Result.ErrorResult<>(e.getStatusCode());
        }
    }


    static String fetchSessionToken(@Nullable String objectId, @Nullable String optionalAuthToken) {
        // Parse is asked only when a token is given and no objectId is. Every other input, and any
        // Parse failure, returns null.
        if (!TextUtils.isEmpty(optionalAuthToken) && TextUtils.isEmpty(objectId)) {
            try {
                return ParseUser.become(optionalAuthToken).getSessionToken();//we need a session token
            } catch (ParseException e) {
                e.printStackTrace();
                Log.e("TOKEN", "PARSE ERROR");
                return null;
            }
        } else {
            Log.e("TOKEN", "NULL");
            return null;
        }
    }

}
