/*
 * Drives the sign-up, welcome, log-in and FAQ screens under Robolectric against the local test
 * server provided by ServerTestBase. Each test builds an activity from an Intent, fills its
 * EditText fields and clicks its controls. Server calls answer in the background, so each test
 * then waits on the main looper for the next alert dialog or started activity. Finally it checks
 * which screen comes next and what the server and the stored preferences hold. The sign-up form's
 * extras are email, password and session_id, and session_id reaches the server as the new user's
 * sessionId.
 */
package com.vellevia.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import com.vellevia.android.authentication.ActSignupCustom;
import com.vellevia.android.authentication.ActWelcome;
import com.vellevia.android.authentication.ActWelcomeFaq;
import com.vellevia.android.base.routing.ActivitiesRouter;
import com.vellevia.android.base.tools.VelleviaSharedPreferences;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class AuthenticationTest extends ServerTestBase {

    /** The sign-up form as the welcome screen opens it. */
    private ActSignupCustom openSignup(String email) {
        // The password extra is empty. The session id is what the server later records on the
        // registered user.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ActSignupCustom.class)
                .putExtra("email", email).putExtra("password", "").putExtra("session_id", "session-1");
        return Robolectric.buildActivity(ActSignupCustom.class, intent).setup().get();
    }

    /**
     * Fills only the three text fields. The date of birth and gender are set through dialogs
     * instead.
     */
    private static void fill(ActSignupCustom activity, String name, String email, String password) {
        ((EditText) activity.findViewById(R.id.field_fullname)).setText(name);
        ((EditText) activity.findViewById(R.id.field_email)).setText(email);
        ((EditText) activity.findViewById(R.id.field_password)).setText(password);
    }

    @Test
    public void signupRegistersTheUserAndLandsOnHome() throws Exception {
        ActSignupCustom activity = openSignup("");
        fill(activity, "Carol Reed", "carol@example.com", "secret1");
        // The date field opens a DatePickerDialog. Its month is zero-based, so updateDate(1995, 5,
        // 20) reaches the server as 1995-06-20.
        activity.findViewById(R.id.field_dateofbirth).performClick();
        DatePickerDialog datePicker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        datePicker.updateDate(1995, 5, 20);
        datePicker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Confirming the date opens a choice dialog next, and item 1 is the choice the server
        // records as gender "female".
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);

        activity.findViewById(R.id.button).performClick();
        // The form first asks the user to confirm the e-mail, and only the positive button sends
        // the registration.
        AlertDialog confirmation = waitForDialog(null);
        assertTrue(messageOf(confirmation).contains("carol@example.com"));
        confirmation.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // After a successful registration, home starts and the uid the server assigned is kept in
        // preferences.
        Intent home = waitForStarted(activity);
        assertEquals(MainActivity.class.getName(), home.getComponent().getClassName());
        JSONObject user = server.userByEmail("carol@example.com");
        assertEquals("Carol Reed", user.getString("fullname"));
        assertEquals("1995-06-20", user.getString("birthDate"));
        assertEquals("female", user.getString("gender"));
        assertEquals("session-1", user.getString("sessionId"));
        assertEquals(user.getString("uid"), VelleviaSharedPreferences.getUid(activity));
    }

    @Test
    public void registeredEmailOffersToLogInAndYesReturnsToWelcomeWithIt() {
        ActSignupCustom activity = openSignup("");
        fill(activity, "Alice W", "alice@example.com", "whatever");
        activity.findViewById(R.id.button).performClick();
        // An e-mail the server already knows is caught before any registration, and the dialog
        // offers the log-in route instead.
        AlertDialog exists = waitForDialog(null);
        assertTrue(messageOf(exists).startsWith("alice@example.com already has an account"));
        exists.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Intent welcome = waitForStarted(activity);
        assertEquals(ActWelcome.class.getName(), welcome.getComponent().getClassName());
        // The welcome screen receives the entered e-mail, so the user only has to type the
        // password.
        assertEquals("alice@example.com", welcome.getStringExtra("email"));
    }

    @Test
    public void invalidProfileWarnsAndDeclinedConfirmationRegistersNothing() {
        ActSignupCustom activity = openSignup("");
        // An empty name fails local validation. The warning shows and the button never starts its
        // spinner, so no request goes out.
        fill(activity, "", "dave@example.com", "secret1");
        activity.findViewById(R.id.button).performClick();
        AlertDialog warning = waitForDialog(null);
        assertEquals(activity.getString(R.string.validation_invalid_name_body), messageOf(warning));
        assertFalse(spinning(activity.findViewById(R.id.button)));

        warning.dismiss();
        fill(activity, "Dave Pike", "dave@example.com", "secret1");
        activity.findViewById(R.id.button).performClick();
        // Passing the earlier warning ensures that the returned dialog is the new confirmation,
        // not the warning.
        AlertDialog confirmation = waitForDialog(warning);
        confirmation.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Declining stops the spinner, nothing reaches the server and the form stays open.
        waitUntil(() -> !spinning(activity.findViewById(R.id.button)));
        assertNull(server.userByEmail("dave@example.com"));
        assertFalse(activity.isFinishing());
    }

    @Test
    public void serverErrorIsShownAndTheUserStaysOnTheForm() {
        // The e-mail passed in counts as checked, so only the registration itself finds it taken.
        ActSignupCustom activity = openSignup("bob@example.com");
        fill(activity, "Bob Again", "bob@example.com", "secret1");
        activity.findViewById(R.id.button).performClick();
        // Confirms the registration. The server rejects the taken e-mail, and its message is shown
        // in a new dialog.
        waitForDialog(null).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AlertDialog error = waitForDialog(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals("The e-mail bob@example.com is already registered.", messageOf(error));
        assertFalse(spinning(activity.findViewById(R.id.button)));
        // A failed registration stores no uid.
        assertNull(VelleviaSharedPreferences.getUid(activity));
    }

    @Test
    public void launcherSendsSignedOutUserToWelcomeWhereLogInLandsOnHome() {
        // With no user stored, the launcher forwards to the welcome screen.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Intent welcomeIntent = waitForStarted(main);
        assertEquals(ActWelcome.class.getName(), welcomeIntent.getComponent().getClassName());

        ActWelcome welcome = Robolectric.buildActivity(ActWelcome.class,
                welcomeIntent.putExtra("email", "alice@example.com")).setup().get();
        ((EditText) welcome.findViewById(R.id.field_password)).setText("wrong");
        welcome.findViewById(R.id.btn_login).performClick();
        // A wrong password keeps the user on the welcome screen and shows the server's error in a
        // dialog.
        assertEquals("Wrong e-mail or password.", messageOf(waitForDialog(null)));

        ((EditText) welcome.findViewById(R.id.field_password)).setText("alice123");
        welcome.findViewById(R.id.btn_login).performClick();
        assertEquals(MainActivity.class.getName(), waitForStarted(welcome).getComponent().getClassName());
        assertEquals("u-alice", VelleviaSharedPreferences.getUid(welcome));
        // Once a user is signed in, a new home activity shows the conversation list instead of
        // forwarding.
        assertTrue(Robolectric.buildActivity(MainActivity.class).setup().get().findViewById(R.id.conversations) != null);
    }

    @Test
    public void welcomeSignupOpensTheFormWithTheCheckedEmail() {
        ActWelcome welcome = Robolectric.buildActivity(ActWelcome.class).setup().get();
        ((EditText) welcome.findViewById(R.id.field_email)).setText("erin@example.com");
        welcome.findViewById(R.id.btn_signup).performClick();
        Intent signup = waitForStarted(welcome);
        assertEquals(ActSignupCustom.class.getName(), signup.getComponent().getClassName());
        assertEquals("erin@example.com", signup.getStringExtra("email"));
        // The welcome screen also creates the session id that the form needs.
        assertTrue(signup.hasExtra("session_id"));
    }

    @Test
    public void faqClosesToHomeWhenTheRouterOpenedItElseBack() {
        ActWelcomeFaq fromWelcome = Robolectric.buildActivity(ActWelcomeFaq.class).setup().get();
        fromWelcome.findViewById(R.id.btn_close).performClick();
        // Opened directly, the FAQ's close control only finishes the screen.
        assertTrue(fromWelcome.isFinishing());

        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        ActivitiesRouter.gotoFaq(home);
        Intent routed = shadowOf(home).getNextStartedActivity();
        // The router may start other activities before the FAQ, so the loop skips started Intents
        // until it reaches the FAQ one.
        while (!ActWelcomeFaq.class.getName().equals(routed.getComponent().getClassName())) {
            routed = shadowOf(home).getNextStartedActivity();
        }
        // Built from the router's Intent, the FAQ's close control starts home instead of only
        // going back.
        ActWelcomeFaq fromRouter = Robolectric.buildActivity(ActWelcomeFaq.class, routed).setup().get();
        fromRouter.findViewById(R.id.btn_close).performClick();
        assertEquals(MainActivity.class.getName(),
                shadowOf(fromRouter).getNextStartedActivity().getComponent().getClassName());
    }
}
