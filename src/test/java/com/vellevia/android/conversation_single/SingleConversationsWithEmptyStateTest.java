/*
 * Robolectric tests for the empty-state conversation screen, run against the test server from
 * ServerTestBase. Each test calls open, which signs in as Alice, loads her conversations and
 * launches the screen with the contact's network id and display name as extras. The tests then use
 * the options menu, the send button and back, and check the intents the screen starts, the dialog
 * it shows and the "SelectedRecipients" preferences.
 */
package com.vellevia.android.conversation_single;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import com.vellevia.android.R;
import com.vellevia.android.ServerTestBase;
import com.vellevia.android.base.tools.DataHandler;
import com.vellevia.android.base.tools.VelleviaSharedPreferences;
import com.vellevia.android.fbmvideo.VelleviaForMessengerActivity;
import com.vellevia.android.friend_profile.FriendProfileActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;

@RunWith(RobolectricTestRunner.class)
public class SingleConversationsWithEmptyStateTest extends ServerTestBase {

    /** Alice's contacts are known from her conversations. */
    private SingleConversationsWithEmptyState open(String networkId, String name) throws Exception {
        signIn("alice@example.com", "alice123");
        Context app = RuntimeEnvironment.getApplication();
        // The conversations are fetched before the activity is built, using the uid and access
        // token read from shared preferences after signing in.
        DataHandler.getConversations(VelleviaSharedPreferences.getUid(app), VelleviaSharedPreferences.getAccessToken(app));
        Intent intent = new Intent(app, SingleConversationsWithEmptyState.class)
                .putExtra("contactInfo", networkId).putExtra("contactInfo_name", name);
        // setup() takes the activity through create, start and resume, so its views can be queried
        // as soon as it is returned.
        return Robolectric.buildActivity(SingleConversationsWithEmptyState.class, intent).setup().get();
    }

    @Test
    public void showsTheContactOpensItsProfileAndSendsAVellevia() throws Exception {
        SingleConversationsWithEmptyState activity = open("bob@example.com", "Bob Stone");
        assertEquals("Bob Stone", activity.getTitle().toString());
        assertEquals("Start a conversation with Bob Stone",
                ((TextView) activity.findViewById(R.id.empty_state_title)).getText().toString());

        // Calls the profile menu item's handler directly with a fake menu item, so no real menu
        // has to be inflated.
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_single_converstion));
        Intent profile = shadowOf(activity).getNextStartedActivity();
        assertEquals(FriendProfileActivity.class.getName(), profile.getComponent().getClassName());
        // Launches the captured intent to check that it carries enough for the profile screen to
        // show Bob's name.
        FriendProfileActivity friend = Robolectric.buildActivity(FriendProfileActivity.class, profile).setup().get();
        assertEquals("Bob Stone", ((TextView) friend.findViewById(R.id.friend_name)).getText().toString());

        activity.findViewById(R.id.sendVelleviaButton).performClick();
        assertEquals(VelleviaForMessengerActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void profileMenuWarnsForAContactNotOnVelleviaAndBackDropsTheRecipient() throws Exception {
        // The network id is a phone number, the contact that per the test name is not on Vellevia,
        // so the profile item warns instead of opening a profile.
        SingleConversationsWithEmptyState activity = open("+15550100", "Carl Mills");
        Context app = RuntimeEnvironment.getApplication();
        // Marks the contact as selected before back is pressed, so the later check shows that back
        // removes the entry.
        app.getSharedPreferences("SelectedRecipients", Context.MODE_PRIVATE).edit().putBoolean("+15550100", true).commit();
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_single_converstion));
        assertEquals(activity.getString(R.string.v4_12_single_conversation_menu_dialog_desc), messageOf(waitForDialog(null)));

        activity.onBackPressed();
        assertFalse(app.getSharedPreferences("SelectedRecipients", Context.MODE_PRIVATE).contains("+15550100"));
    }
}
