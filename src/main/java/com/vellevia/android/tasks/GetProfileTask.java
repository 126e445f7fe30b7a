package com.vellevia.android.tasks;

import com.vellevia.android.base.BetterActivity;
import com.vellevia.android.base.tools.BusinessException;
import com.vellevia.android.base.tools.DataHandler;
import com.vellevia.models.GetProfile;

import java.io.IOException;

/**
 * Fetches the signed-in user's profile from the server and stores it.
 */
public abstract class GetProfileTask<A extends BetterActivity> extends AsyncWaitingNetworkTask<Void, Void, GetProfile, A> {

    /**
     * Whether the account's configuration is taken from this profile too. The profile is the only
     * configuration the app keeps, so it is stored either way.
     */
    protected boolean shouldRefreshConfigurationProfile() {
        return true;
    }

    @Override
    protected GetProfile _doInBackground(Void... params) throws IOException, BusinessException {
        return DataHandler.getProfile(getUid(), getAccessToken());
    }
}
