package com.vellevia.android.base;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.vellevia.android.R;
import com.vellevia.android.base.routing.ActivitiesRouter;
import com.vellevia.android.base.tools.BusinessException;
import com.vellevia.android.base.tools.DataHandler;
import com.vellevia.android.base.tools.VelleviaSharedPreferences;
import com.vellevia.android.fonts.TypeFaces;
import com.vellevia.android.tasks.AsyncWaitingNetworkTask;
import com.vellevia.models.UpdateProfile;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Base activity of the app: typed view lookups, the launching extras, and the underscore hooks
 * (_onKeyDown, _onActivityResult, _onDestroy) that subclasses override instead of the callbacks.
 */
public class BetterActivity extends Activity {

    /** A key handler, such as a fragment of this activity, asked before the activity itself. */
    public interface OnKeyDownHandler {
        boolean onKeyDown(int keyCode, KeyEvent event);
    }

    /** Marks the activities that a guest user may open. */
    public interface SupportsGuestUser {
    }

    private final List<OnKeyDownHandler> onKeyDownHandlers = new ArrayList<>();
    private final CallbackManager callbackManager = CallbackManager.Factory.create();

    /** True for screens that style their own fonts; the others get the app's font throughout. */
    protected boolean skipOverridingFonts() {
        return false;
    }

    @Override
    public void onContentChanged() {
        super.onContentChanged();
        if (!skipOverridingFonts()) {
            overrideFonts(getContainerView(), TypeFaces.createDefaultLight(this));
        }
    }

    private static void overrideFonts(View view, Typeface typeface) {
        if (view instanceof TextView) {
            ((TextView) view).setTypeface(typeface);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                overrideFonts(((ViewGroup) view).getChildAt(i), typeface);
            }
        }
    }

    public BetterActivity getActivity() {
        return this;
    }

    /** The launching Intent's extras, never null. */
    public Bundle extras() {
        Bundle extras = getIntent().getExtras();
        return extras != null ? extras : new Bundle();
    }

    public View getContainerView() {
        return ((ViewGroup) findViewById(android.R.id.content)).getChildAt(0);
    }

    public TextView findTextViewById(int id) {
        return (TextView) findViewById(id);
    }

    public EditText findEditTextById(int id) {
        return (EditText) findViewById(id);
    }

    public RadioButton findRadioButtonById(int id) {
        return (RadioButton) findViewById(id);
    }

    public ImageView findImageViewById(int id) {
        return (ImageView) findViewById(id);
    }

    public void showInfo(String title, String message) {
        new AlertDialog.Builder(this).setTitle(title).setMessage(message)
                .setPositiveButton(android.R.string.ok, null).show();
    }

    /** Ends a successful sign-up or log-in: stores the session and profile, then goes home. */
    public void onPostConnect(UpdateProfile profile) {
        VelleviaSharedPreferences.setUserProfile(this, profile);
        ActivitiesRouter.gotoHome(this);
    }

    /** Connects the account to the Facebook login that just completed, on the server. */
    private final FacebookCallback<LoginResult> facebookLogin = new FacebookCallback<LoginResult>() {
        @Override
        public void onSuccess(final LoginResult result) {
            new AsyncWaitingNetworkTask<Void, Void, UpdateProfile, BetterActivity>() {
                @Override
                protected BetterActivity getActivity() {
                    return BetterActivity.this;
                }

                @Override
                protected UpdateProfile _doInBackground(Void... params) throws IOException, BusinessException {
                    return DataHandler.facebookConnect(getUid(), getAccessToken(), result.getAccessToken().getToken());
                }

                @Override
                protected void _onPostExecute(UpdateProfile profile) {
                    super._onPostExecute(profile);
                    if (!hasError()) {
                        onFacebookLoginSuccess(profile);
                    }
                }
            }.executeIt();
        }

        @Override
        public void onCancel() {
        }

        @Override
        public void onError(FacebookException error) {
            showInfo(getString(R.string.server_error_title), error.getMessage());
        }
    };

    /** Called once a Facebook login has completed and the server has connected it. */
    protected void onFacebookLoginSuccess(UpdateProfile profile) {
    }

    @Override
    protected void onResume() {
        super.onResume();
        LoginManager.getInstance().registerCallback(callbackManager, facebookLogin);
    }

    /** onClick handler of a layout's back control. */
    public void goBack(View v) {
        finish();
    }

    public void addOnKeyDownHandler(OnKeyDownHandler handler) {
        onKeyDownHandlers.add(handler);
    }

    public void removeOnKeyDownHandler(OnKeyDownHandler handler) {
        onKeyDownHandlers.remove(handler);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        for (OnKeyDownHandler handler : new ArrayList<>(onKeyDownHandlers)) {
            if (handler.onKeyDown(keyCode, event)) {
                return true;
            }
        }
        return _onKeyDown(keyCode, event) || super.onKeyDown(keyCode, event);
    }

    /** True when the key was consumed. */
    protected boolean _onKeyDown(int keyCode, KeyEvent event) {
        return false;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        callbackManager.onActivityResult(requestCode, resultCode, data);
        _onActivityResult(requestCode, resultCode, data);
    }

    protected void _onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    @Override
    protected void onDestroy() {
        _onDestroy();
        super.onDestroy();
    }

    protected void _onDestroy() {
    }
}
