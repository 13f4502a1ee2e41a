package com.ixnovik.app.accounts;

import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.annotations.SerializedName;

public class Credentials {

    @SerializedName("username")
    public final String username;
    @SerializedName("email")
    public final String email;
    @SerializedName("password")
    public final String password;

    @Nullable
    public String extra;

    public Credentials(String username, String email, String password) {
        this.username = username;
        this.email = email;
        this.password = password;
    }

    /**
     * A loose check: needs "@" and "." anywhere, and no spaces. For example, "a@b" fails for
     * lacking a dot.
     */
    public static boolean isMalformedEmail(@NonNull String email) {
        return !email.contains("@") || !email.contains(".") || email.contains(" ");
    }

    @NonNull
    public Credentials normalized() {
        //a malformed email without a username is used as the username
        if (TextUtils.isEmpty(username) && email != null)
            if (isMalformedEmail(email))
                return new Credentials(email, null, password);

        return this;
    }

    /**
     * Checks credential errors in the username, email and password
     *
     * @return bitfield of errors, any non-zero value means an error
     */
    public int validate() {
        // All weak-password reasons share bit 32, so the result can't tell them apart. A missing
        // username plus a short password gives 4|32 = 36.
        int errors = 0;
        if (TextUtils.isEmpty(username))
            errors = errors | 4;//username missing
        //email checks:
        if (!TextUtils.isEmpty(email)) {
            if (isMalformedEmail(email))
                errors = errors | 2;//malformed email
        } else
            errors = errors | 8;//email missing
        //password quality checks:
        if (!TextUtils.isEmpty(password)) {
            if (password.equals(email))
                errors = errors | 32;//equals email
            if (password.length() < 8)
                errors = errors | 32;//too short
            boolean isNumeric = true;
            // A password like "12345678" counts as numeric. An empty password never reaches this
            // loop.
            for (int i = 0; i < password.length(); i++)
                isNumeric = isNumeric & Character.isDigit(password.charAt(i));
            if (isNumeric)
                errors = errors | 32;//fully numeric
        } else
            errors = errors | 16;//password is empty
        return errors;
    }

}
