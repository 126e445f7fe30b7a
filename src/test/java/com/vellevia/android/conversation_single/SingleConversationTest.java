/*
 * Exercises the single conversation screen against the test server, signed in as the seeded user
 * whose home lists two conversations. Most tests open a conversation by tapping a home row and
 * wait for the list adapter to reach the expected count. They then check the rows the adapter
 * builds, the comment box, the stickers panel, links, broadcasts and the empty state. Position 0
 * of the adapter is a header, so the seeded thread gives nine positions. The paging tests call the
 * fragment's onScroll directly to report reaching the top. One of them pauses the AsyncTask
 * executor so that a newer-rows fetch overlaps a request for the older page.
 */
package com.vellevia.android.conversation_single;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.vellevia.android.MainActivity;
import com.vellevia.android.R;
import com.vellevia.android.ServerTestBase;
import com.vellevia.android.base.BroadcastMessageHelper;
import com.vellevia.android.base.tools.DataHandler;
import com.vellevia.android.base.tools.VelleviaSharedPreferences;
import com.vellevia.android.fbmvideo.VelleviaForMessengerActivity;
import com.vellevia.android.my_account.MyAccountActivity;
import com.vellevia.android.stickers.StickersManager;
import com.vellevia.android.utils.RowFactory;
import com.vellevia.server.VelleviaServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SingleConversationTest extends ServerTestBase {

    /** Signed in as Alice, home lists her conversations; tapping one opens it. */
    private SingleConversationActivityCursor openFromHome(int position) throws Exception {
        // Signing in first makes home list the user's conversations instead of forwarding to the
        // welcome screen.
        signIn("alice@example.com", "alice123");
        MainActivity home = open(MainActivity.class, null);
        ListView list = home.findViewById(R.id.conversations);
        // Home fills its list in the background and is expected to show two conversations.
        waitUntil(() -> list.getAdapter().getCount() == 2);
        list.performItemClick(null, position, position);
        Intent open = shadowOf(home).getNextStartedActivity();
        // Opening through open() lets the base class pause, stop and destroy the screen after the
        // test.
        return open(SingleConversationActivityCursor.class, open);
    }

    private static ListView list(SingleConversationActivityCursor activity) {
        return activity.findViewById(android.R.id.list);
    }

    /** The text of the conversation row at position (0 is the header row). */
    private static String rowText(SingleConversationActivityCursor activity, int position) {
        ListAdapter adapter = list(activity).getAdapter();
        // getView with no view to reuse inflates a fresh row for the position.
        View row = adapter.getView(position, null, list(activity));
        return ((TextView) row.findViewById(R.id.text)).getText().toString();
    }

    @Test
    public void rowsFromTheServerShowAndASentCommentAppears() throws Exception {
        SingleConversationActivityCursor activity = openFromHome(0);
        // The header plus the eight rows of the seeded thread.
        waitUntil(() -> list(activity).getAdapter() != null && list(activity).getAdapter().getCount() == 9);
        assertEquals("Hi Alice! Did you see the new stickers?", rowText(activity, 1));
        View incoming = list(activity).getAdapter().getView(1, null, list(activity));
        // An incoming row shows the sender image and a date. An outgoing row keeps the image slot
        // invisible, not gone, and shows its delivery status.
        assertEquals(View.VISIBLE, incoming.findViewById(R.id.sender_image).getVisibility());
        assertNotNull(((ImageView) incoming.findViewById(R.id.sender_image)).getDrawable());
        assertFalse(((TextView) incoming.findViewById(R.id.date_incoming)).getText().toString().isEmpty());
        View outgoing = list(activity).getAdapter().getView(2, null, list(activity));
        assertEquals(View.INVISIBLE, outgoing.findViewById(R.id.sender_image).getVisibility());
        assertEquals("Delivered", ((TextView) outgoing.findViewById(R.id.status_outgoing)).getText().toString());
        // Scrolled back, the outgoing row's view serves an incoming row: no "Delivered" under it.
        View reused = list(activity).getAdapter().getView(1, outgoing, list(activity));
        assertEquals(View.GONE, reused.findViewById(R.id.status_outgoing).getVisibility());
        // The hidden row shows nothing; the row pending payment says so.
        assertEquals(RowFactory.RowModelIf.EMPTY, list(activity).getAdapter().getItem(7));
        assertEquals(activity.getString(R.string.v4_18_single_conversation_pending_payment), ((TextView) list(activity)
                .getAdapter().getView(8, null, list(activity)).findViewById(R.id.status_outgoing)).getText().toString());

        ((EditText) activity.findViewById(R.id.editComment)).setText("See you tonight");
        // Sending adds one row at position 9, whose status reads Sent rather than Delivered.
        activity.findViewById(R.id.sendComment).performClick();
        waitUntil(() -> list(activity).getAdapter().getCount() == 10);
        assertEquals("See you tonight", rowText(activity, 9));
        assertEquals("Sent", ((TextView) list(activity).getAdapter().getView(9, null, list(activity))
                .findViewById(R.id.status_outgoing)).getText().toString());
    }

    @Test
    public void afterALogoutTheNextUserSeesTheConversationFromHerSide() throws Exception {
        signIn("bob@example.com", "bob123");
        // The thread id is passed in directly, so this user reaches the conversation without going
        // through home.
        SingleConversationActivityCursor bob = open(SingleConversationActivityCursor.class, new Intent().putExtra("threadId", "t-alice-bob"));
        waitUntil(() -> list(bob).getAdapter() != null && list(bob).getAdapter().getCount() == 9);
        MyAccountActivity account = open(MyAccountActivity.class, null);
        // Logging out asks for confirmation and then starts another screen. Waiting for that start
        // ensures the logout has finished before the next sign-in.
        account.findViewById(R.id.btn_logout).performClick();
        waitForDialog(null).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitForStarted(account);

        // The same thread is now drawn from the other side: the second user's own rows are
        // outgoing, with an arrow and a status, and the rows of the user who left are incoming.
        SingleConversationActivityCursor alice = openFromHome(0);
        waitUntil(() -> list(alice).getAdapter() != null && list(alice).getAdapter().getCount() == 9);
        View own = list(alice).getAdapter().getView(2, null, list(alice));
        assertEquals(View.VISIBLE, own.findViewById(R.id.arrow_outgoing).getVisibility());
        assertEquals("Delivered", ((TextView) own.findViewById(R.id.status_outgoing)).getText().toString());
        assertEquals(View.VISIBLE, list(alice).getAdapter().getView(1, null, list(alice)).findViewById(R.id.arrow_incoming).getVisibility());
    }

    @Test
    public void stickerButtonOpensTheFamiliesPanelAndSendVelleviaOpensTheStore() throws Exception {
        SingleConversationActivityCursor activity = openFromHome(0);
        waitUntil(() -> list(activity).getAdapter() != null && list(activity).getAdapter().getCount() == 9);
        // Once the stickers have loaded, a panel may already show; the button opens and closes it.
        View stickers = activity.findViewById(R.id.stickersButton);
        ViewPager panel = activity.findViewById(R.id.vpPager);
        // Waits until at least one sticker family is known.
        waitUntil(() -> StickersManager.getNumberOfFamilies(activity, StickersManager.STICKERS_TYPE.ALL) > 0);
        int[] polls = {0};
        // Runs the looper for about ten more rounds so that any panel opened on load has settled.
        // After that, the button's selected state tells whether the panel is open.
        waitUntil(() -> ++polls[0] > 10);
        if (!stickers.isSelected()) {
            stickers.performClick();
        }
        assertEquals(View.VISIBLE, panel.getVisibility());
        assertEquals("Smiley Faces", panel.getAdapter().getPageTitle(0).toString());
        // A second click on the button hides the panel entirely.
        stickers.performClick();
        assertEquals(View.GONE, panel.getVisibility());

        // Home comes back on this conversation, and the store opens on top of it.
        activity.findViewById(R.id.sendVelleviaButton).performClick();
        // The store is started first, then home with the conversation tab.
        assertEquals(VelleviaForMessengerActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        Intent home = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.TAB_CONVERSATION, home.getStringExtra(MainActivity.EXTRA_TAB));
        MainActivity main = open(MainActivity.class, home);
        // Home opened with that Intent reopens the same thread.
        assertEquals("t-alice-bob", shadowOf(main).getNextStartedActivity().getStringExtra("threadId"));
    }

    @Test
    public void aLinkInARowOpensTheBrowser() throws Exception {
        SingleConversationActivityCursor activity = openFromHome(0);
        waitUntil(() -> list(activity).getAdapter() != null && list(activity).getAdapter().getCount() == 9);
        // Row 3 holds a link. Its ClickableSpan starts a VIEW Intent for the URL, which is
        // recorded on the application.
        TextView text = list(activity).getAdapter().getView(3, null, list(activity)).findViewById(R.id.text);
        Spanned spanned = (Spanned) text.getText();
        spanned.getSpans(0, spanned.length(), ClickableSpan.class)[0].onClick(text);
        Intent browser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://example.com/stickers", browser.getDataString());
    }

    @Test
    public void anEmptyCommentShowsAToast() throws Exception {
        SingleConversationActivityCursor activity = openFromHome(0);
        // Send with an empty comment only shows a toast.
        activity.findViewById(R.id.sendComment).performClick();
        assertEquals(activity.getString(R.string.v4_8_0_text_comment_enter_at_least_one_character), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aNewMessageBroadcastBringsTheNewRow() throws Exception {
        SingleConversationActivityCursor activity = openFromHome(0);
        waitUntil(() -> list(activity).getAdapter() != null && list(activity).getAdapter().getCount() == 9);
        // The server gets the new message, but the screen fetches it only after the NEW_MESSAGE
        // broadcast for this thread.
        server.sendAs("bob@example.com", "t-alice-bob", "Are you there?");
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(BroadcastMessageHelper.NEW_MESSAGE).putExtra("threadId", "t-alice-bob"));
        waitUntil(() -> list(activity).getAdapter().getCount() == 10);
        assertEquals("Are you there?", rowText(activity, 9));
    }

    @Test
    public void olderRowsAreLoadedAtTheTop() throws Exception {
        for (int i = 0; i < 20; i++) {
            // Twenty extra messages raise the thread to 28 rows, more than the first page of 20.
            server.sendAs("bob@example.com", "t-alice-bob", "Message " + i);
        }
        SingleConversationActivityCursor activity = openFromHome(0);
        SingleConversationFragment fragment = (SingleConversationFragment) activity.getFragmentManager()
                .findFragmentById(R.id.single_conversation_fragment);
        // The first page holds the newest 20 of 28 rows; the user scrolls to the top for the older ones.
        waitUntil(() -> {
            int count = list(activity).getAdapter() == null ? 0 : list(activity).getAdapter().getCount();
            if (count > 0) {
                // A first visible item of 0 reports the top and asks for the older page. The call
                // is repeated on every poll in case a page is still loading when the top is first
                // reported.
                fragment.onScroll(list(activity), 0, 5, count);
            }
            // 28 rows plus the header makes 29.
            return count == 29;
        });
        // The oldest seeded message is back at position 1 only once every page has loaded.
        assertEquals("Hi Alice! Did you see the new stickers?", rowText(activity, 1));
    }

    @Test
    public void aFailedOlderPageIsAskedForAgainOnALaterScroll() throws Exception {
        for (int i = 0; i < 20; i++) {
            server.sendAs("bob@example.com", "t-alice-bob", "Message " + i);
        }
        signIn("alice@example.com", "alice123");
        // The newest page was kept on an earlier visit; the server is down as the conversation opens.
        DataHandler.saveNewerSingleConversationRowsFromServerToDatabase("u-alice",
                VelleviaSharedPreferences.getAccessToken(RuntimeEnvironment.getApplication()), "t-alice-bob");
        // Keeps the port so the server can return on the same base URL the app was given.
        int port = Uri.parse(server.baseUrl()).getPort();
        server.stop();
        SingleConversationActivityCursor activity = open(SingleConversationActivityCursor.class,
                new Intent().putExtra("threadId", "t-alice-bob"));
        SingleConversationFragment fragment = (SingleConversationFragment) activity.getFragmentManager()
                .findFragmentById(R.id.single_conversation_fragment);
        ListView list = list(activity);
        // Reaching the top with 21 items asks for the older page. With the server stopped, the
        // request fails and an error dialog shows.
        fragment.onScroll(list, 0, 5, 21);
        waitForDialog(null);
        server = VelleviaServer.start(port);

        // Reaching the top while newer rows are fetched loads the older ones on a later scroll.
        PausedExecutorService fetching = new PausedExecutorService();
        // From here on, AsyncTasks queue on a paused executor, so the newer-rows fetch started by
        // the broadcast stays pending while the top is reached.
        ShadowPausedAsyncTask.overrideExecutor(fetching);
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(BroadcastMessageHelper.NEW_MESSAGE).putExtra("threadId", "t-alice-bob"));
        shadowOf(Looper.getMainLooper()).idle();
        fragment.onScroll(list, 0, 5, 21);
        // Restores the default executor for later tasks, then runAll completes the queued fetch.
        ShadowPausedAsyncTask.overrideExecutor(null);
        fetching.runAll();
        waitUntil(() -> {
            // Each poll reports the top again with the current count, so the older page is
            // requested once more and the list reaches 29.
            fragment.onScroll(list, 0, 5, list.getAdapter().getCount());
            return list.getAdapter().getCount() == 29;
        });
    }

    @Test
    public void offlineTheEmptyStateSaysSo() throws Exception {
        signIn("alice@example.com", "alice123");
        // Clearing the active network and broadcasting the connectivity change makes the app see
        // itself offline before the screen opens.
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        SingleConversationActivityCursor activity = open(SingleConversationActivityCursor.class,
                new Intent().putExtra("threadId", "t-alice-bob"));
        shadowOf(Looper.getMainLooper()).idle();
        // With no network, the empty state shows the no-internet title.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.empty_state).getVisibility());
        assertEquals(activity.getString(R.string.v4_12_empty_state_no_internet_title),
                ((TextView) activity.findViewById(R.id.empty_state_title)).getText().toString());
    }

    @Test
    public void anExternalAppContactGetsTheSendOnlyKeyboard() throws Exception {
        // Home's second conversation is with a contact from an external app.
        SingleConversationActivityCursor activity = openFromHome(1);
        // For that contact, the comment box and the stickers button are hidden, and a send-via
        // control is shown instead. The title starts with the contact's name.
        waitUntil(() -> activity.findViewById(R.id.layoutComment).getVisibility() == View.GONE);
        assertEquals(View.GONE, activity.findViewById(R.id.stickersButton).getVisibility());
        assertEquals("SEND VIA MESSAGE+", ((TextView) activity.findViewById(R.id.sendVellevia)).getText().toString());
        assertTrue(activity.getTitle().toString().startsWith("Carl"));
    }
}
