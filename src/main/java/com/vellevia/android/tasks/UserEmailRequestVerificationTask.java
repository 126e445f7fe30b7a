package com.vellevia.android.tasks;

import com.vellevia.android.base.BetterActivity;
import com.vellevia.android.base.tools.BusinessException;
import com.vellevia.android.base.tools.DataHandler;

import java.io.IOException;

/**
 * Asks the server to send the verification e-mail again.
 */
public abstract class UserEmailRequestVerificationTask<A extends BetterActivity> extends AsyncWaitingNetworkTask<Void, Void, Void, A> {

    @Override
    protected Void _doInBackground(Void... params) throws IOException, BusinessException {
        DataHandler.requestEmailVerification(getUid(), getAccessToken());
        return null;
    }
}
