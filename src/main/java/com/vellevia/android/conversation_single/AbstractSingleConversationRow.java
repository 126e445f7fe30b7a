package com.vellevia.android.conversation_single;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.text.format.DateUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.vellevia.android.R;
import com.vellevia.android.custom_views.ProfileLazyLoadingCircularImageView;
import com.vellevia.android.utils.RowFactory;
import com.vellevia.models.ConversationRow;

/**
 * A row of a conversation. Subclasses build their views in init() and bind a model in _setModel.
 * A long press copies the row's text.
 */
public abstract class AbstractSingleConversationRow extends RelativeLayout implements View.OnClickListener, View.OnLongClickListener {

    /** The model of a conversation row: a stored ConversationRow. */
    public static class Model implements RowFactory.RowModelIf {

        private final ConversationRow row;

        public Model(ConversationRow row) {
            this.row = row;
        }

        @Override
        public RowFactory.RowModelIf.Type getType() {
            return row.getType();
        }

        @Override
        public int getId() {
            return row.getMessageId().hashCode();
        }

        public String getText() {
            return row.getText();
        }

        public boolean isIncoming() {
            return row.isIncoming();
        }

        public ConversationRow getConversationRow() {
            return row;
        }
    }

    protected View wrapper;
    protected View arrow_incoming;
    protected View arrow_outgoing;
    protected TextView outgoing_date;
    protected TextView incoming_date;
    protected TextView outgoingStatus;
    protected TextView incomingStatus;
    protected ImageView imageIndicator;
    protected View senderImage;
    private Model model;

    public AbstractSingleConversationRow(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    public AbstractSingleConversationRow(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public AbstractSingleConversationRow(Context context) {
        super(context);
        init();
    }

    /** Builds the row's views. */
    protected abstract void init();

    public abstract void _setModel(Model model);

    /**
     * Binds what the base owns, then the subclass: on an incoming row the sender's initials and
     * photo, the sent time in the date view of the row's side, the other side's date and status
     * hidden.
     */
    public void setModel(Model model) {
        this.model = model;
        ConversationRow row = model.getConversationRow();
        boolean incoming = row.isIncoming();
        if (incoming && row.getOtherUser() != null && senderImage instanceof ProfileLazyLoadingCircularImageView) {
            ProfileLazyLoadingCircularImageView photo = (ProfileLazyLoadingCircularImageView) senderImage;
            photo.setFriendInitials(row.getOtherUser().getBackgroundColor(), row.getOtherUser().getInitials());
            photo.load(row.getOtherUser().getProfileImageUrlSmall(), null, null);
        }
        TextView date = incoming ? incoming_date : outgoing_date;
        date.setText(row.getSentOn() == 0 ? "" : DateUtils.formatDateTime(getContext(), row.getSentOn(),
                DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_ABBREV_MONTH));
        date.setVisibility(VISIBLE);
        (incoming ? outgoing_date : incoming_date).setVisibility(GONE);
        outgoingStatus.setVisibility(incoming ? GONE : VISIBLE);
        // _setModel shows or hides the status of an incoming row.
        incomingStatus.setVisibility(GONE);
        _setModel(model);
    }

    /** A click on the row, after the base has handled it. */
    public void _onClick(View v) {
    }

    /** A row that carries a vellevia opens its card. */
    @Override
    public void onClick(View v) {
        if (model != null && model.getConversationRow().getVelleviaDesignId() != -1
                && getContext() instanceof SingleConversationActivityCursor) {
            ((SingleConversationActivityCursor) getContext()).openCard(model.getConversationRow());
        }
        _onClick(v);
    }

    @Override
    public boolean onLongClick(View v) {
        if (model == null || model.getText() == null) {
            return false;
        }
        ClipboardManager clipboard = (ClipboardManager) getContext().getSystemService(Context.CLIPBOARD_SERVICE);
        clipboard.setPrimaryClip(ClipData.newPlainText(null, model.getText()));
        Toast.makeText(getContext(), R.string.single_conversation_copied, Toast.LENGTH_SHORT).show();
        return true;
    }
}
