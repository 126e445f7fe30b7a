package com.vellevia.android.conversation_single;

import android.os.Bundle;

import com.vellevia.android.R;
import com.vellevia.android.base.BetterActivity;
import com.vellevia.android.base.routing.ActivitiesRouter;
import com.vellevia.android.sqlite.DatabaseHandler;
import com.vellevia.models.Conversation;
import com.vellevia.models.LightContact;

/**
 * Hosts the conversation of the thread in the extra "threadId" (and, optionally, the extra
 * "keyboard_type").
 */
public class SingleConversationActivityCursor extends BetterActivity {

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
}
