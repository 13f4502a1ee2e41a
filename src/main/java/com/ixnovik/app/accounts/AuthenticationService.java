/*
 * Exposes the account authenticator to the system. Each bind builds a new CriterionAuthenticator
 * and hands back its binder.
 */
package com.ixnovik.app.accounts;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class AuthenticationService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        CriterionAuthenticator authenticator = new CriterionAuthenticator(this);
        return authenticator.getIBinder();
    }
}
