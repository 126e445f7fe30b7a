package com.vellevia.android.tasks;

import com.vellevia.android.base.BetterActivity;
import com.vellevia.android.base.tools.BusinessException;
import com.vellevia.android.base.tools.DataHandler;
import com.vellevia.models.UpdateProfile;

import java.io.IOException;

/**
 * Asks the server whether getEmail() is registered. Not registered: onMailNotExist. Registered:
 * with getDefaultPassword() it logs in with that password and signs the user in, without one it
 * calls onMailExistsButNoPasswordSpecified. A null getEmail() is an e-mail that the caller has
 * already checked, so it is reported as not registered without asking.
 */
public abstract class CheckEmailExistanceTask extends AsyncWaitingNetworkTask<Void, Void, Boolean, BetterActivity> {

    private UpdateProfile signedIn;

    protected abstract void onMailNotExist();

    protected abstract void onMailExistsButNoPasswordSpecified();

    protected abstract String getEmail();

    protected abstract String getDefaultPassword();

    @Override
    protected Boolean _doInBackground(Void... params) throws IOException, BusinessException {
        String email = getEmail();
        if (email == null || !DataHandler.checkEmailExists(email)) {
            return false;
        }
        if (getDefaultPassword() != null) {
            signedIn = DataHandler.login(email, getDefaultPassword());
        }
        return true;
    }

    @Override
    protected void _onPostExecute(Boolean exists) {
        super._onPostExecute(exists);
        if (hasError()) {
            return;
        }
        if (signedIn != null) {
            getActivity().onPostConnect(signedIn);
        } else if (exists) {
            onMailExistsButNoPasswordSpecified();
        } else {
            onMailNotExist();
        }
    }
}
