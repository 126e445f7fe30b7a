package com.vellevia.android.tasks;

import com.vellevia.android.base.BetterActivity;
import com.vellevia.android.base.tools.BusinessException;
import com.vellevia.android.base.tools.DataHandler;
import com.vellevia.models.UpdateProfile;
import com.vellevia.models.UserProfile;

import java.io.IOException;

/**
 * Sends the edited profile (full name, birth date, gender, and a new photo when there is one) and
 * stores the server's answer.
 */
public abstract class UpdateProfileTask<A extends BetterActivity> extends AsyncWaitingNetworkTask<UserProfile, Void, UpdateProfile, A> {

    @Override
    protected UpdateProfile _doInBackground(UserProfile... profiles) throws IOException, BusinessException {
        return DataHandler.updateProfile(getUid(), getAccessToken(), profiles[0]);
    }
}
