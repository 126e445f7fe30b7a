package com.vellevia.android.conversation_single;

import android.content.Intent;
import android.os.Bundle;

import com.vellevia.android.R;
import com.vellevia.android.base.BetterActivity;
import com.vellevia.android.base.routing.ActivitiesRouter;
import com.vellevia.android.playback.PlayerSession;
import com.vellevia.android.sqlite.DatabaseHandler;
import com.vellevia.models.ConversationRow;
import com.zenlavo.android.ActCardGeneric;
import com.vellevia.models.Conversation;
import com.vellevia.models.LightContact;

/**
 * Hosts the conversation of the thread in the extra "threadId" (and, optionally, the extra
 * "keyboard_type").
 */
public class SingleConversationActivityCursor extends BetterActivity {

    public static final int REQUEST_CARD = 9999;
    public static final int RESULT_REPLY = 1;
    public static final int RESULT_REPLAY = 3;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.single_conversation_activity);
    }

    private String getThreadId() {
        return extras().getString("threadId");
    }

    /** The other party as kept on the device, or null. */
    public LightContact getOtherUser() {
        return DatabaseHandler.getThreadContact(getThreadId());
    }

    /** The conversation opened from home, when it is this one. */
    public Conversation getConversation() {
        Conversation current = ActivitiesRouter.currentConversation;
        return current != null && current.getId().equals(getThreadId()) ? current : null;
    }

    public void backButtonPress() {
        finish();
    }

    /** Shows the card of the row's vellevia; its result comes back with REQUEST_CARD. */
    public void openCard(ConversationRow row) {
        PlayerSession.setCurrentTransaction(row);
        startActivityForResult(new Intent(this, ActCardGeneric.class), REQUEST_CARD);
    }

    /** The card's answer: reply (1) opens the store, replay (3) shows the card again; the fragment hears the rest. */
    @Override
    protected void _onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_CARD) {
            getFragmentManager().findFragmentById(R.id.single_conversation_fragment).onActivityResult(requestCode, resultCode, data);
            if (resultCode == RESULT_REPLY) {
                ActivitiesRouter.gotoStore(this);
            } else if (resultCode == RESULT_REPLAY) {
                openCard(PlayerSession.getCurrentTransaction());
            }
        }
    }
}
