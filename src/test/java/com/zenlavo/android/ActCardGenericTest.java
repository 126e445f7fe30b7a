/*
 * Robolectric tests for the card screen opened from a conversation, run against the test server.
 * tapRow signs in as Alice, opens her thread with Bob, waits for its nine rows, taps one, checks
 * that the conversation started the card for result with REQUEST_CARD, and then opens the card
 * with that intent. The tests check the card's content, sending a comment, the question dialogs,
 * the guest and no-row cases, the back key, and how the conversation handles the result codes the
 * card returns. lastRow reads the newest local row of the thread and looks up the server's copy of
 * it.
 */
package com.zenlavo.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.vellevia.android.R;
import com.vellevia.android.ServerTestBase;
import com.vellevia.android.conversation_single.SingleConversationActivityCursor;
import com.vellevia.android.fbmvideo.VelleviaForMessengerActivity;
import com.vellevia.android.playback.PlayerSession;
import com.vellevia.android.sdk_mplus.GuestManager;
import com.vellevia.android.sqlite.DatabaseHandler;
import com.vellevia.models.ConversationRow;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class ActCardGenericTest extends ServerTestBase {

    /**
     * The conversation and the card intent are kept so tests can feed results back to the
     * conversation and open the card again.
     */
    private SingleConversationActivityCursor conversation;
    private Intent cardIntent;

    /** Signed in as Alice, in her conversation with Bob, she taps the row at position. */
    private ActCardGeneric tapRow(int position) throws Exception {
        signIn("alice@example.com", "alice123");
        conversation = open(SingleConversationActivityCursor.class, new Intent().putExtra("threadId", "t-alice-bob"));
        ListView list = conversation.findViewById(android.R.id.list);
        // The thread's rows load asynchronously; the test waits until the adapter exists and holds
        // all nine rows.
        waitUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() == 9);
        // Builds the row's view through the adapter and clicks it, which runs the row's own click
        // handling.
        list.getAdapter().getView(position, null, list).performClick();
        ShadowActivity.IntentForResult started = shadowOf(conversation).getNextStartedActivityForResult();
        assertEquals(SingleConversationActivityCursor.REQUEST_CARD, started.requestCode);
        cardIntent = started.intent;
        return open(ActCardGeneric.class, cardIntent);
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void cardShowsSenderAndTextAndACommentReachesTheServerThenCloses() throws Exception {
        ActCardGeneric card = tapRow(4);
        assertEquals("Bob Stone:", text(card, R.id.sender_name));
        assertEquals("Happy birthday, Alice!", text(card, R.id.card));

        ((EditText) card.findViewById(R.id.editComment)).setText("Thanks Bob!");
        card.findViewById(R.id.sendComment).performClick();
        // The comment is sent asynchronously, so the test polls until the newest row on the server
        // has the typed text.
        waitUntil(() -> "Thanks Bob!".equals(lastRow().optString("text")));
        // The reply is linked to message m4, the message of the row that was tapped.
        assertEquals("m4", lastRow().optString("replyTo"));
        assertFalse(card.isFinishing());
        // The card stays open after sending and is finishing once the main looper's clock has
        // moved ahead by one second.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(card.isFinishing());
    }

    /** The server's record of the newest row kept for the conversation. */
    private JSONObject lastRow() {
        try {
            // Parses the row at index count minus one, the last row; the count is cast from long
            // to int for the index.
            ConversationRow row = ConversationRow.parseRow(null, DatabaseHandler.getSingleConversation("t-alice-bob").cursor,
                    (int) DatabaseHandler.getNumberOfRowsForThread("t-alice-bob") - 1, false, null);
            return server.message(row.getMessageId());
        } catch (org.json.JSONException e) {
            // The checked JSONException becomes an AssertionError, so lastRow can be called inside
            // waitUntil lambdas.
            throw new AssertionError(e);
        }
    }

    @Test
    public void theQuestionIsAnsweredOnceAndTheServerRecordsIt() throws Exception {
        tapRow(4);
        // Row 4 asks its question as soon as the card opens.
        AlertDialog question = waitForDialog(null);
        assertEquals("Tell Bob whether you liked this card.", messageOf(question));
        question.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        waitUntil(() -> "no".equals(server.message("m4").optString("dialogAnswer")));

        // Answering "no" leads to a second dialog with the no-answer message.
        AlertDialog thanks = waitForDialog(question);
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.v2_3_5_question_connect_network_no_message), messageOf(thanks));
        // Opening the card again with the same intent shows no new dialog; the latest is still the
        // thanks dialog, so the question is asked only once.
        open(ActCardGeneric.class, cardIntent);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ShadowAlertDialog.getLatestAlertDialog() == thanks);
    }

    @Test
    public void yesToTheConnectFacebookQuestionConnectsFacebook() throws Exception {
        // Row 6 asks whether to connect Facebook; yes links a Facebook token to Alice on the
        // server.
        tapRow(6);
        AlertDialog question = waitForDialog(null);
        question.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitUntil(() -> server.userByEmail("alice@example.com").has("facebookToken"));
    }

    @Test
    public void aGuestGetsNoSendButtons() throws Exception {
        // The guest session is set before tapRow signs in, and with it the card hides both the
        // comment field and the send button.
        GuestManager.setGuestSession(RuntimeEnvironment.getApplication(), new JSONObject().put("uid", "g").put("accessToken", "t"));
        ActCardGeneric card = tapRow(4);
        assertEquals(View.GONE, card.findViewById(R.id.layoutComment).getVisibility());
        assertEquals(View.GONE, card.findViewById(R.id.sendVelleviaButton).getVisibility());
    }

    @Test
    public void aCardWithNoConversationRowGetsNoSendButtons() throws Exception {
        signIn("alice@example.com", "alice123");
        // With no current transaction and an empty intent, the card has no conversation row, and
        // it hides the send button.
        PlayerSession.setCurrentTransaction(null);
        ActCardGeneric card = open(ActCardGeneric.class, new Intent());
        assertEquals(View.GONE, card.findViewById(R.id.sendVelleviaButton).getVisibility());
    }

    @Test
    public void anExternalAppContactGetsTheSendOnlyKeyboard() throws Exception {
        signIn("alice@example.com", "alice123");
        SingleConversationActivityCursor carl = open(SingleConversationActivityCursor.class, new Intent().putExtra("threadId", "t-alice-carl"));
        waitUntil(() -> DatabaseHandler.getNumberOfRowsForThread("t-alice-carl") == 1);
        // Carl's thread has one row; it becomes the current transaction, and the card then shows
        // only the send label for the external app.
        PlayerSession.setCurrentTransaction(ConversationRow.parseRow(carl, DatabaseHandler.getSingleConversation("t-alice-carl").cursor, 0, false, null));
        ActCardGeneric card = open(ActCardGeneric.class, new Intent());
        assertEquals(View.GONE, card.findViewById(R.id.layoutComment).getVisibility());
        assertEquals("SEND VIA MESSAGE+", text(card, R.id.sendVellevia));
    }

    @Test
    public void backClosesTheStickerPanelFirstThenGoesToTheConversation() throws Exception {
        ActCardGeneric card = tapRow(4);
        card.findViewById(R.id.stickersButton).performClick();
        waitUntil(() -> card.findViewById(R.id.vpPager).getVisibility() == View.VISIBLE);
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        // The first back key closes the sticker pager and keeps the card open.
        card.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        assertEquals(View.GONE, card.findViewById(R.id.vpPager).getVisibility());
        assertFalse(card.isFinishing());

        // The second back key finishes the card with RESULT_CANCELED and starts the conversation
        // for thread t-alice-bob.
        card.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        assertTrue(card.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(card).getResultCode());
        assertEquals("t-alice-bob", shadowOf(card).getNextStartedActivity().getStringExtra("threadId"));
    }

    @Test
    public void theConversationActsOnTheCardsAnswer() throws Exception {
        tapRow(4);
        // Result code 3 makes the conversation start the card again for result, with a new intent
        // instead of the first one.
        shadowOf(conversation).receiveResult(cardIntent, 3, null);
        Intent replay = shadowOf(conversation).getNextStartedActivityForResult().intent;
        assertEquals(ActCardGeneric.class.getName(), replay.getComponent().getClassName());
        assertNotSame(cardIntent, replay);

        // Result code 1 makes the conversation open the messenger sticker store.
        shadowOf(conversation).receiveResult(replay, 1, null);
        assertEquals(VelleviaForMessengerActivity.class.getName(),
                shadowOf(conversation).getNextStartedActivity().getComponent().getClassName());
    }
}
