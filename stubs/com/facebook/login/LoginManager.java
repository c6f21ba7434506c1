// Stand-in for the Facebook SDK's LoginManager (a sign-in service): a login starts a request for
// result with the Login request code, and signs nobody in; logOut clears the current token.
package com.facebook.login;

import android.app.Activity;
import android.content.Intent;

import com.facebook.AccessToken;
import com.facebook.internal.CallbackManagerImpl;

import java.util.ArrayList;
import java.util.Collection;

public class LoginManager {

    public static final String ACTION_LOGIN = "com.facebook.login.ACTION_LOGIN";
    public static final String EXTRA_PERMISSIONS = "com.facebook.login.EXTRA_PERMISSIONS";

    private static final LoginManager INSTANCE = new LoginManager();

    public static LoginManager getInstance() {
        return INSTANCE;
    }

    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        // An implicit intent with this action instead of the SDK's own login screen, and no
        // sign-in follows from its result.
        Intent intent = new Intent(ACTION_LOGIN);
        intent.putStringArrayListExtra(EXTRA_PERMISSIONS, new ArrayList<>(permissions));
        activity.startActivityForResult(intent, CallbackManagerImpl.RequestCodeOffset.Login.toRequestCode());
    }

    public void logOut() {
        AccessToken.setCurrentAccessToken(null);
    }
}
