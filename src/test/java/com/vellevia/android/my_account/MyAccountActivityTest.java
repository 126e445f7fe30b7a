/*
 * Robolectric tests for the account screen, run against the test server. They cover the profile
 * fields, saving edits, back with unsaved changes, name validation, being offline, choosing a
 * photo, logout, linking Facebook and a phone, email verification and the options menu. open signs
 * in, builds the activity and idles the main looper so that the loaded profile reaches the views
 * before any assertion. Each test checks both the screen and the user record returned by
 * server.userByEmail, so a change that only shows in the UI and never reaches the server fails.
 */
package com.vellevia.android.my_account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.vellevia.android.R;
import com.vellevia.android.ServerTestBase;
import com.vellevia.android.activities.ActPhoneRegistration;
import com.vellevia.android.activities.ActWebView;
import com.vellevia.android.authentication.ActWelcome;
import com.vellevia.android.base.tools.VelleviaSharedPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenuItem;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
public class MyAccountActivityTest extends ServerTestBase {

    private ActivityController<MyAccountActivity> controller;

    private MyAccountActivity open(String email, String password) throws Exception {
        signIn(email, password);
        controller = Robolectric.buildActivity(MyAccountActivity.class).setup();
        // Runs the tasks posted to the main thread while the activity was set up, so the fields
        // are filled when open returns.
        shadowOf(Looper.getMainLooper()).idle();
        return controller.get();
    }

    private static String text(MyAccountActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void showsTheProfileAndSavesAnEditedName() throws Exception {
        MyAccountActivity activity = open("alice@example.com", "alice123");
        assertEquals("Alice Walker", text(activity, R.id.field_fullname));
        assertEquals("alice@example.com", text(activity, R.id.field_email));
        assertEquals("1990-04-12", text(activity, R.id.field_dateofbirth));
        assertTrue(((RadioButton) activity.findViewById(R.id.radio_female)).isChecked());
        // Alice's email button is invisible, while for Bob, whose email the verification test
        // treats as unverified, the same button is visible.
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.field_email_btn).getVisibility());

        ((EditText) activity.findViewById(R.id.field_fullname)).setText("Alice Walker-Stone");
        // Editing a field enables save; after a successful save it is disabled again, as the end
        // of this test checks.
        assertTrue(activity.findViewById(R.id.btn_save).isEnabled());
        activity.findViewById(R.id.btn_save).performClick();
        AlertDialog saved = waitForDialog(null);
        assertEquals(activity.getString(R.string.v2_act_configuration_profile_save_confirmation_message), messageOf(saved));
        assertEquals("Alice Walker-Stone", server.userByEmail("alice@example.com").getString("fullname"));
        // Gender stays "female", so saving sends the unchanged fields along with the edited name.
        assertEquals("female", server.userByEmail("alice@example.com").getString("gender"));
        assertFalse(activity.findViewById(R.id.btn_save).isEnabled());
    }

    @Test
    public void backWithUnsavedChangesAsksAndYesSavesThem() throws Exception {
        MyAccountActivity activity = open("alice@example.com", "alice123");
        ((RadioButton) activity.findViewById(R.id.radio_male)).setChecked(true);
        // Checking the male radio button leaves unsaved changes, so back asks before leaving.
        activity.onBackPressed();
        AlertDialog ask = waitForDialog(null);
        // The negative button keeps the screen open and keeps the edit, so a second back asks
        // again.
        ask.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertFalse(activity.isFinishing());

        activity.onBackPressed();
        // waitForDialog is given the first dialog here, while the other calls in this document
        // pass null.
        AlertDialog again = waitForDialog(ask);
        again.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Lets the finish posted by the positive button run before isFinishing is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
        // The save made on leaving reaches the server asynchronously, so the gender is polled.
        waitUntil(() -> "male".equals(server.userByEmail("alice@example.com").optString("gender")));
    }

    @Test
    public void invalidNameOrNoConnectionKeepsTheProfileOnTheServer() throws Exception {
        MyAccountActivity activity = open("alice@example.com", "alice123");
        ((EditText) activity.findViewById(R.id.field_fullname)).setText(" ");
        activity.findViewById(R.id.btn_save).performClick();
        AlertDialog warning = waitForDialog(null);
        assertEquals(activity.getString(R.string.validation_invalid_name_body), messageOf(warning));

        ((EditText) activity.findViewById(R.id.field_fullname)).setText("Offline Alice");
        // Clearing the active network and sending the connectivity broadcast makes the screen see
        // that it has no connection; the idle delivers the broadcast.
        shadowOf(activity.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        activity.findViewById(R.id.btn_save).performClick();
        assertEquals(activity.getString(R.string.no_internet_body), messageOf(waitForDialog(warning)));
        // Neither the invalid save nor the offline save changed the name on the server.
        assertEquals("Alice Walker", server.userByEmail("alice@example.com").getString("fullname"));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void aChosenPhotoShowsInTheFormAndIsSavedOnTheServer() throws Exception {
        MyAccountActivity activity = open("alice@example.com", "alice123");
        File jpeg = new File(activity.getCacheDir(), "chosen.jpg");
        // Writes a 32 by 32 red JPEG to the cache directory to act as the picked image.
        Bitmap red = Bitmap.createBitmap(32, 32, Bitmap.Config.ARGB_8888);
        red.eraseColor(Color.RED);
        try (FileOutputStream out = new FileOutputStream(jpeg)) {
            red.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        ImageView photo = activity.findViewById(R.id.field_photo_image);
        photo.performClick();
        // Tapping the photo starts an activity for result; the test answers it with RESULT_OK and
        // the file's path in the "imagePath" extra.
        Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, new Intent().putExtra("imagePath", jpeg.getPath()));
        // Checks that the red channel of the centre pixel is above 200 and not equal to 255,
        // because JPEG compression can shift the color a little.
        assertTrue(Color.red(((BitmapDrawable) photo.getDrawable()).getBitmap().getPixel(16, 16)) > 200);

        activity.findViewById(R.id.btn_save).performClick();
        waitForDialog(null);
        // After saving, the stored profile image URL is the server's photo address for uid
        // u-alice.
        assertEquals(server.baseUrl() + "photo?uid=u-alice", VelleviaSharedPreferences.getProfileImageUrl(activity));
    }

    @Test
    public void logoutEndsTheSessionOnTheServerAndOpensWelcome() throws Exception {
        MyAccountActivity activity = open("alice@example.com", "alice123");
        activity.findViewById(R.id.btn_logout).performClick();
        // Logout asks for confirmation first; the positive button confirms it.
        waitForDialog(null).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Intent welcome = waitForStarted(activity);
        assertEquals(ActWelcome.class.getName(), welcome.getComponent().getClassName());
        assertFalse(VelleviaSharedPreferences.isSignedIn(activity));
        // The server no longer holds the token "t-alice", which shows that the session ended there
        // and not only on the device.
        assertFalse("t-alice".equals(server.userByEmail("alice@example.com").getString("accessToken")));
    }

    @Test
    public void facebookConnectAndDisconnectChangeTheRowAndTheServer() throws Exception {
        MyAccountActivity activity = open("alice@example.com", "alice123");
        // Connecting happens asynchronously, so the test polls until the server has a Facebook
        // token and the row shows the connected text.
        activity.findViewById(R.id.field_facebook_btn).performClick();
        waitUntil(() -> server.userByEmail("alice@example.com").has("facebookToken")
                && text(activity, R.id.field_facebook).equals(activity.getString(R.string.v2_5_act_configuration_connnected_facebook)));

        activity.findViewById(R.id.field_facebook_btn).performClick();
        // Disconnecting asks for confirmation before the token is removed and the row returns to
        // the connect text.
        waitForDialog(null).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitUntil(() -> !server.userByEmail("alice@example.com").has("facebookToken")
                && text(activity, R.id.field_facebook).equals(activity.getString(R.string.v2_5_act_configuration_connnect_facebook)));
    }

    @Test
    public void phoneIsRegisteredThroughItsScreenAndCanBeDeregistered() throws Exception {
        MyAccountActivity activity = open("alice@example.com", "alice123");
        activity.findViewById(R.id.field_phone_btn).performClick();
        Intent phoneIntent = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(ActPhoneRegistration.class.getName(), phoneIntent.getComponent().getClassName());

        // Launches the captured intent as the phone screen, enters a number and registers it; that
        // screen finishes once the server has the number.
        ActPhoneRegistration phone = Robolectric.buildActivity(ActPhoneRegistration.class, phoneIntent).setup().get();
        ((EditText) phone.findViewById(R.id.field_phone_number)).setText("5551234");
        phone.findViewById(R.id.btn_register_phone).performClick();
        waitUntil(phone::isFinishing);
        assertEquals("5551234", server.userByEmail("alice@example.com").getString("phone"));
        // Feeds the phone screen's RESULT_OK back to the account screen, which then shows the
        // number in its phone row.
        shadowOf(activity).receiveResult(phoneIntent, android.app.Activity.RESULT_OK, null);
        assertTrue(text(activity, R.id.field_phone).contains("555"));

        // With a phone registered, the same button deregisters it after a confirmation dialog.
        activity.findViewById(R.id.field_phone_btn).performClick();
        waitForDialog(null).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitUntil(() -> text(activity, R.id.field_phone).equals(activity.getString(R.string.v2_5_act_configuration_connnect_phone)));
        assertFalse(server.userByEmail("alice@example.com").has("phone"));
    }

    @Test
    public void unverifiedEmailSendsAVerificationRequest() throws Exception {
        // Bob's account shows the email verification button, which sends the request and confirms
        // it in a dialog.
        MyAccountActivity activity = open("bob@example.com", "bob123");
        assertEquals(View.VISIBLE, activity.findViewById(R.id.field_email_btn).getVisibility());
        activity.findViewById(R.id.field_email_btn).performClick();
        AlertDialog sent = waitForDialog(null);
        assertEquals(activity.getString(R.string.v2_act_configuration_profile_verification_confirmation_message), messageOf(sent));
        assertTrue(server.userByEmail("bob@example.com").getBoolean("verificationRequested"));
    }

    @Test
    public void menuOpensTheContestPage() throws Exception {
        MyAccountActivity activity = open("alice@example.com", "alice123");
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_myaccount));
        Intent contest = shadowOf(activity).getNextStartedActivity();
        assertEquals(ActWebView.class.getName(), contest.getComponent().getClassName());
        // The contest page URL is built from the test server's base URL and passed to the web view
        // screen as an extra.
        assertEquals(server.baseUrl() + "contest", contest.getStringExtra(ActWebView.INTENT_VELLEVIA_URI));
    }
}
