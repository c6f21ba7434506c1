// Stand-in for the Facebook SDK's LoginButton: signs out when somebody is signed in, else asks
// LoginManager for a login with its read permissions.
package com.facebook.login.widget;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;

import com.facebook.AccessToken;
import com.facebook.AccessTokenTracker;
import com.facebook.login.LoginManager;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class LoginButton extends Button implements View.OnClickListener {

    private List<String> readPermissions = Collections.emptyList();

    public LoginButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnClickListener(this);
        new AccessTokenTracker() {
            @Override
            protected void onCurrentAccessTokenChanged(AccessToken oldAccessToken, AccessToken currentAccessToken) {
                showState();
            }
        };
        showState();
    }

    public void setReadPermissions(String... permissions) {
        readPermissions = Arrays.asList(permissions);
    }

    private void showState() {
        setText(AccessToken.getCurrentAccessToken() != null ? "Log out" : "Log in with Facebook");
    }

    @Override
    public void onClick(View v) {
        if (AccessToken.getCurrentAccessToken() != null) {
            // Logs out at once, while the SDK's button first asks for confirmation in a dialog.
            LoginManager.getInstance().logOut();
        } else {
            Context context = getContext();
            while (!(context instanceof Activity) && context instanceof ContextWrapper) {
                context = ((ContextWrapper) context).getBaseContext();
            }
            LoginManager.getInstance().logInWithReadPermissions((Activity) context, readPermissions);
        }
    }
}
