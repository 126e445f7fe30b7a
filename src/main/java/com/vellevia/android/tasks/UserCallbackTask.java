package com.vellevia.android.tasks;

import com.vellevia.android.base.BetterActivity;
import com.vellevia.android.base.tools.BusinessException;
import com.vellevia.android.base.tools.DataHandler;
import com.vellevia.models.DialogModel;

import java.io.IOException;

/**
 * Sends the answer to a card's question: executeIt(true) for Yes, executeIt(false) for No.
 */
public class UserCallbackTask extends AsyncWaitingNetworkTask<Boolean, Void, Boolean, BetterActivity> {

    private final BetterActivity activity;
    private final DialogModel dialog;

    public UserCallbackTask(BetterActivity activity, DialogModel dialog) {
        this.activity = activity;
        this.dialog = dialog;
    }

    @Override
    protected BetterActivity getActivity() {
        return activity;
    }

    @Override
    protected Boolean _doInBackground(Boolean... answer) throws IOException, BusinessException {
        DataHandler.userCallback(getUid(), getAccessToken(), dialog.getMessageId(), answer[0]);
        return answer[0];
    }
}
