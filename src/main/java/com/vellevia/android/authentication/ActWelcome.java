package com.vellevia.android.authentication;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.vellevia.android.R;
import com.vellevia.android.base.BetterActivity;
import com.vellevia.android.tasks.CheckEmailExistanceTask;

import java.util.UUID;

/**
 * The welcome screen of a signed-out user: log in with e-mail and password, sign up, or read the
 * FAQ. The fields start with the e-mail and password that the router passes.
 */
public class ActWelcome extends BetterActivity {

    public static final String EXTRA_EMAIL = "email";
    public static final String EXTRA_PASSWORD = "password";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_welcome);
        findEditTextById(R.id.field_email).setText(extras().getString(EXTRA_EMAIL));
        findEditTextById(R.id.field_password).setText(extras().getString(EXTRA_PASSWORD));
    }

    private String typedPassword() {
        return findEditTextById(R.id.field_password).getText().toString();
    }

    /** Asks the server about the typed e-mail (none typed counts as not registered). */
    private abstract class TypedEmailCheck extends CheckEmailExistanceTask {

        final String email = findEditTextById(R.id.field_email).getText().toString().trim();

        @Override
        protected BetterActivity getActivity() {
            return ActWelcome.this;
        }

        @Override
        protected String getEmail() {
            return email.isEmpty() ? null : email;
        }
    }

    /** Logs in when the e-mail is registered and the password is right. */
    public void login(View v) {
        final String password = typedPassword();
        new TypedEmailCheck() {
            @Override
            protected void onMailNotExist() {
                showInfo(getString(R.string.welcome_login), getString(R.string.welcome_unknown_email));
            }

            @Override
            protected void onMailExistsButNoPasswordSpecified() {
                showInfo(getString(R.string.welcome_login), getString(R.string.welcome_enter_password));
            }

            @Override
            protected String getDefaultPassword() {
                return password.isEmpty() ? null : password;
            }
        }.executeIt();
    }

    /** Opens the sign-up form with the typed e-mail, once the server knows it is not registered. */
    public void signup(View v) {
        final String password = typedPassword();
        new TypedEmailCheck() {
            @Override
            protected void onMailNotExist() {
                startActivity(new Intent(ActWelcome.this, ActSignupCustom.class)
                        .putExtra("email", email)
                        .putExtra("password", password)
                        .putExtra("session_id", UUID.randomUUID().toString()));
            }

            @Override
            protected void onMailExistsButNoPasswordSpecified() {
                showInfo(getString(R.string.welcome_signup), getString(R.string.welcome_email_registered));
            }

            @Override
            protected String getDefaultPassword() {
                return null;
            }
        }.executeIt();
    }

    public void faq(View v) {
        startActivity(new Intent(this, ActWelcomeFaq.class));
    }
}
