/*
 * Holds one user's profile and converts it between the forms the app meets: Gson-parsed server
 * JSON, a Google sign-in account, a ParseUser, AccountManager user data and Bundles. Gson ignores
 * the transient fields, so they are filled only by the converters that know them, such as the
 * session token from Parse. fromAccountManager, fromBundle and toBundle use the same
 * underscore-wrapped keys.
 */
package com.ixnovik.app.accounts;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.ixnovik.app.gson.exclusion.GsonFactory;
import com.ixnovik.app.gson.exclusion.SerializeSkip;
import com.ixnovik.app.gson.exclusion.SkipGsonField;
import com.facebook.GraphResponse;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.gson.JsonObject;
import com.google.gson.annotations.SerializedName;
import com.parse.ParseObject;
import com.parse.ParseUser;

import java.net.URI;

public class UserAccount {

    //serialized by gson
    @SerializedName("email")
    public String email = null;
    @SerializedName("username")
    public String username = null;
    /**
     * Any of "name", "short_name" or "link" in the JSON fills this field. It stays empty when none
     * of them is present.
     */
    @SerializedName(value = "name", alternate = {"short_name", "link"})
    public String name = "";
    @SerializedName("first_name")
    public String firstName = null;
    @SerializedName("last_name")
    public String lastName = null;
    @SerializedName("avatar")
    public URI avatar = null;
    /**
     * Read from either "pk" or "id". generateUsername appends it to the name.
     */
    @SerializedName(value = "pk", alternate = "id")
    @SerializeSkip
    public String primaryKey = "";
    @SerializedName("phone")
    public String phone = null;

    @SerializedName("picture")
    @SerializeSkip
    public JsonObject picture;


    //not serialized
    public transient String authToken;
    /**
     * The Parse object id, filled from Parse or from the "_id_" user data. AccountLookup and the
     * authenticator match on it.
     */
    public transient String objectId;
    @SkipGsonField
    public String version = "criterion";
    public transient String password;
    public transient String googleId;

    private void generateUsername() {
        // Spaces are removed, not replaced, and the key is appended. For example, name "Big Cat"
        // with key "42" gives "BigCat42".
        username = name.replace(" ", "").concat(primaryKey);
    }

    public static UserAccount fromServerResponse(GraphResponse response) {

        // The raw Graph response body is parsed with the app's Gson setup. A "picture" object must
        // carry data.url, which becomes the avatar.
        UserAccount account = GsonFactory.create().fromJson(response.getRawResponse(), UserAccount.class);
        if (account.picture != null)
            account.avatar = URI.create(account.picture.getAsJsonObject("data").get("url").getAsString());

        account.generateUsername();
        return account;
    }

    public static UserAccount fromGoogleAccount(GoogleSignInAccount googleAccount) {
        UserAccount account = new UserAccount();
        // The ID token is kept as authToken; when called from signInWithGoogle it has already been
        // checked to be non-empty.
        account.authToken = googleAccount.getIdToken();
        account.googleId = googleAccount.getId();

        String email = googleAccount.getEmail();
        account.email = email;
        // Without an email there is no username to derive, so null is returned.
        if (email == null)
            return null;
        // Everything from the first "@" on is removed, leaving the local part of the address as
        // the username.
        account.username = email.replaceAll("@.*", "");

        Uri picture = googleAccount.getPhotoUrl();
        if (picture != null)
            account.avatar = URI.create(picture.toString());

        account.firstName = googleAccount.getGivenName();
        account.lastName = googleAccount.getFamilyName();
        return account;
    }

    public static UserAccount fromParseUser(@NonNull ParseUser user) {
        UserAccount account = new UserAccount();
        account.username = user.getUsername();
        account.email = user.getEmail();
        account.firstName = user.getString("first_name");
        account.lastName = user.getString("last_name");
        String avatar = user.getString("avatar");
        if (!TextUtils.isEmpty(avatar))
            account.avatar = URI.create(avatar);
        account.phone = user.getString("phone");
        // The Parse session token becomes authToken, which the authenticator stores as the
        // account's token.
        account.authToken = user.getSessionToken();
        account.objectId = user.getObjectId();

        return account;
    }

    private static void putIfNotNull(ParseObject object, String key, Object value) {
        if (value != null)
            object.put(key, value);
    }


    public static UserAccount fromAccountManager(@NonNull AccountManager accountManager, @NonNull Account account) {

        UserAccount user = new UserAccount();
        // Reads the keys that toBundle writes. A key that was never stored comes back null.
        user.objectId = accountManager.getUserData(account, "_id_");
        user.username = accountManager.getUserData(account, "_username_");
        user.firstName = accountManager.getUserData(account, "_first_name_");
        user.lastName = accountManager.getUserData(account, "_last_name_");
        String avatar = accountManager.getUserData(account, "_avatar_");
        // An account saved without an avatar has none stored, and avatar stays null.
        if (!TextUtils.isEmpty(avatar))
            user.avatar = URI.create(avatar);
        user.email = accountManager.getUserData(account, "_email_");

        return user;
    }

    public static UserAccount fromBundle(Bundle userData) {
        UserAccount userAccount = new UserAccount();
        userAccount.objectId = userData.getString("_id_");
        userAccount.username = userData.getString("_username_");
        userAccount.firstName = userData.getString("_first_name_");
        userAccount.lastName = userData.getString("_last_name_");
        String avatar = userData.getString("_avatar_");
        if (!TextUtils.isEmpty(avatar))
            userAccount.avatar = URI.create(avatar);
        userAccount.email = userData.getString("_email_");
        return userAccount;
    }

    public Bundle toBundle() {
        Bundle result = new Bundle();
        result.putString("_id_", objectId);
        result.putString("_username_", username);
        result.putString("_email_", email);
        result.putString("_first_name_", firstName);
        result.putString("_last_name_", lastName);
        // A null avatar is stored as null, which the readers take as no avatar.
        result.putString("_avatar_", avatar == null ? null : avatar.toString());
        // "_version_" is written, but neither fromBundle nor fromAccountManager reads it back.
        result.putString("_version_", version);
        return result;
    }

    public ParseUser toParseUser() {
        ParseUser user = new ParseUser();
        // Builds an unsaved ParseUser. Optional profile fields are set only when present, so
        // absent values are not stored as nulls.
        user.setPassword(password);
        user.setUsername(username);
        user.setEmail(email);
        putIfNotNull(user, "first_name", firstName);
        putIfNotNull(user, "last_name", lastName);
        putIfNotNull(user, "phone", phone);
        if (avatar != null)
            user.put("avatar", avatar.toString());
        return user;
    }

    public Bundle toAuthBundle() {
        Bundle result = new Bundle();
        // The username doubles as the AccountManager account name.
        result.putString(AccountManager.KEY_ACCOUNT_NAME, username);
        result.putString(AccountManager.KEY_ACCOUNT_TYPE, "com.ixnovik.criterion");
        result.putString(AccountManager.KEY_AUTHTOKEN, authToken);
        return result;
    }

    public String getDisplayName() {
        // With no first name the username is shown; otherwise first and last names are joined. For
        // example, first name "Big" with no last name gives "Big " with a trailing space.
        if (TextUtils.isEmpty(firstName))
            return username;
        else
            return firstName + " " + (lastName == null ? "" : lastName);
    }
}
