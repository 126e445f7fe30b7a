package com.vellevia.android.conversation_single;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.vellevia.android.R;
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

    public void setModel(Model model) {
        this.model = model;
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
