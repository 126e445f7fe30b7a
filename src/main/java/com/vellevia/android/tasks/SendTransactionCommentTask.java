package com.vellevia.android.tasks;

import com.vellevia.android.base.BetterActivity;
import com.vellevia.android.base.BroadcastMessageHelper;
import com.vellevia.android.base.tools.BusinessException;
import com.vellevia.android.base.tools.DataHandler;
import com.vellevia.android.stickers.models.Sticker;
import com.vellevia.models.ConversationRow;
import com.vellevia.models.LightContact;

import java.io.IOException;

/**
 * Sends a comment, a text or a sticker, in a thread or in reply to a message. The new row is kept
 * and announced by DataHandler; a sent sticker is announced with STICKER_SEND.
 */
public abstract class SendTransactionCommentTask<A extends BetterActivity> extends AsyncWaitingNetworkTask<Void, Void, ConversationRow, A> {

    private final String threadId;
    private final LightContact otherUser;
    private final Sticker emoticon;
    private final String comment;
    private final String replyToMessageId;
    private final Runnable onSuccess;
    private final Runnable onError;
    /** The row being sent. */
    protected ConversationRow newConversationRow;

    public SendTransactionCommentTask(String threadId, LightContact otherUser, Sticker emoticon, String comment) {
        this(threadId, otherUser, emoticon, comment, null, null, null);
    }

    public SendTransactionCommentTask(ConversationRow replyToTransaction, Sticker emoticon, String comment,
                                      Runnable onSuccess, Runnable onError) {
        this(replyToTransaction.getThreadId(), replyToTransaction.getOtherUser(), emoticon, comment,
                replyToTransaction.getMessageId(), onSuccess, onError);
    }

    private SendTransactionCommentTask(String threadId, LightContact otherUser, Sticker emoticon, String comment,
                                       String replyToMessageId, Runnable onSuccess, Runnable onError) {
        this.threadId = threadId;
        this.otherUser = otherUser;
        this.emoticon = emoticon;
        this.comment = comment;
        this.replyToMessageId = replyToMessageId;
        this.onSuccess = onSuccess;
        this.onError = onError;
    }

    /** Closes the sticker panel of the screen that sends. */
    protected abstract void hideEmoticonKeyboard();

    @Override
    protected void _onPreExecute() {
        newConversationRow = ConversationRow.outgoing(threadId, comment, otherUser);
    }

    @Override
    protected ConversationRow _doInBackground(Void... params) throws IOException, BusinessException {
        DataHandler.sendComment(getUid(), getAccessToken(), threadId, comment, emoticon, replyToMessageId);
        return newConversationRow;
    }

    @Override
    protected void _onPostExecute(ConversationRow result) {
        super._onPostExecute(result);
        Runnable after = hasError() ? onError : onSuccess;
        if (!hasError() && emoticon != null) {
            BroadcastMessageHelper.sendBroadcastMessage(BroadcastMessageHelper.STICKER_SEND);
        }
        if (after != null) {
            after.run();
        }
    }
}
