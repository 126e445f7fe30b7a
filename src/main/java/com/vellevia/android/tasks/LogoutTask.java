package com.vellevia.android.tasks;

import com.facebook.login.LoginManager;
import com.vellevia.android.base.BetterActivity;
import com.vellevia.android.base.routing.ActivitiesRouter;
import com.vellevia.android.base.tools.BusinessException;
import com.vellevia.android.base.tools.DataHandler;
import com.vellevia.android.base.tools.VelleviaSharedPreferences;
import com.vellevia.android.sqlite.DatabaseHandler;

import java.io.IOException;

/**
 * Ends the session on the server, then on this device (with the conversations kept for this user),
 * and opens the welcome screen.
 */
public abstract class LogoutTask extends AsyncWaitingNetworkTask<Void, Void, Void, BetterActivity> {

    @Override
    protected Void _doInBackground(Void... params) throws IOException, BusinessException {
        DataHandler.logout(getUid(), getAccessToken());
        DatabaseHandler.clear();
        return null;
    }

    @Override
    protected void _onPostExecute(Void result) {
        super._onPostExecute(result);
        if (!hasError()) {
            VelleviaSharedPreferences.clear(getActivity());
            LoginManager.getInstance().logOut();
            ActivitiesRouter.gotoWelcome(getActivity(), null, null);
        }
    }
}
