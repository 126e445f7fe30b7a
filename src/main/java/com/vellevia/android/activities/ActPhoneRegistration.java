package com.vellevia.android.activities;

import android.os.Bundle;
import android.view.View;

import com.vellevia.android.R;
import com.vellevia.android.base.BetterActivity;
import com.vellevia.android.base.tools.BusinessException;
import com.vellevia.android.base.tools.DataHandler;
import com.vellevia.android.tasks.AsyncWaitingNetworkTask;
import com.vellevia.models.UpdateProfile;

import java.io.IOException;

/**
 * Links a phone number to the account on the server; answers RESULT_OK once it is linked.
 */
public class ActPhoneRegistration extends BetterActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_phone_registration);
    }

    public void register(View v) {
        final String phone = findEditTextById(R.id.field_phone_number).getText().toString().trim();
        if (phone.isEmpty()) {
            return;
        }
        new AsyncWaitingNetworkTask<Void, Void, UpdateProfile, BetterActivity>() {
            @Override
            protected BetterActivity getActivity() {
                return ActPhoneRegistration.this;
            }

            @Override
            protected UpdateProfile _doInBackground(Void... params) throws IOException, BusinessException {
                return DataHandler.phoneRegister(getUid(), getAccessToken(), phone);
            }

            @Override
            protected void _onPostExecute(UpdateProfile profile) {
                super._onPostExecute(profile);
                if (!hasError()) {
                    setResult(RESULT_OK);
                    finish();
                }
            }
        }.executeIt();
    }
}
