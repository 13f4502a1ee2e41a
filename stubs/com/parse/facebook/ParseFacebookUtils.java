/*
 * Plain stand-in (stubs/, see README) for com.parse.facebook.ParseFacebookUtils, which no registry
 * serves under this name: only the member the app calls. initialize starts the served Facebook
 * SDK (app id and client token from the manifest), so that the sign-in screen's LoginManager and
 * CallbackManager work; the app links Facebook users through its own Parse REST calls.
 */
package com.parse.facebook;

import android.content.Context;

import com.facebook.FacebookSdk;

public final class ParseFacebookUtils {

    public static void initialize(Context context) {
        FacebookSdk.sdkInitialize(context);
    }
}
