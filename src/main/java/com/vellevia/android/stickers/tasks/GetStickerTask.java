/*
 * Runs StickersManager.loadStickersFromServer on the AsyncTask thread under
 * AsyncWaitingNetworkTask without a waiting dialog; a failed fetch is caught by the base class and
 * shown in a warning dialog.
 */
package com.vellevia.android.stickers.tasks;

import com.vellevia.android.base.BetterActivity;
import com.vellevia.android.base.tools.BusinessException;
import com.vellevia.android.stickers.StickersManager;

import java.io.IOException;

/**
 * Fetches the sticker catalogue from the server and keeps it on the device.
 */
public class GetStickerTask extends com.vellevia.android.tasks.AsyncWaitingNetworkTask<Void, Void, Void, BetterActivity> {

    private final BetterActivity activity;

    public GetStickerTask(BetterActivity activity) {
        this.activity = activity;
    }

    @Override
    protected BetterActivity getActivity() {
        return activity;
    }

    @Override
    protected boolean isBackground() {
        return true;
    }

    @Override
    protected Void _doInBackground(Void... params) throws IOException, BusinessException {
        // The activity is the Context whose preferences receive the catalogue.
        StickersManager.loadStickersFromServer(activity);
        return null;
    }
}
