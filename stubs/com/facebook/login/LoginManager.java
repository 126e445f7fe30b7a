package com.facebook.login;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;

import java.util.Collection;
import java.util.UUID;

/**
 * Stand-in for the Facebook SDK's LoginManager: Facebook login is a sign-in service that can't be
 * had here. A login succeeds at once with a new access token, delivered on the main thread to the
 * callback registered last; logOut forgets the token.
 */
public class LoginManager {

    private static final LoginManager INSTANCE = new LoginManager();

    private FacebookCallback<LoginResult> callback;
    private AccessToken accessToken;

    public static LoginManager getInstance() {
        return INSTANCE;
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        this.callback = callback;
    }

    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        final FacebookCallback<LoginResult> target = callback;
        accessToken = new AccessToken("facebook-" + UUID.randomUUID());
        final LoginResult result = new LoginResult(accessToken);
        new Handler(Looper.getMainLooper()).post(() -> {
            if (target != null) {
                target.onSuccess(result);
            }
        });
    }

    public void logOut() {
        accessToken = null;
    }
}
