package com.vellevia.android.tasks;

import android.app.ProgressDialog;
import android.os.AsyncTask;

import com.vellevia.android.R;
import com.vellevia.android.base.BetterActivity;
import com.vellevia.android.base.ConnectivityReceiver;
import com.vellevia.android.base.tools.BusinessException;
import com.vellevia.android.base.tools.VelleviaSharedPreferences;
import com.vellevia.android.custom_views.Dialogs;

import java.io.IOException;

/**
 * A server call off the UI thread. Unless isBackground(), a waiting dialog shows while it runs.
 * Offline, it shows the no-internet message and is cancelled before it starts. A failure of the
 * call is shown to the user and hasError() is true in _onPostExecute, which runs on the UI thread.
 */
public abstract class AsyncWaitingNetworkTask<Params, Progress, Result, A extends BetterActivity>
        extends AsyncTask<Params, Progress, Result> {

    private ProgressDialog waitingDialog;
    private Exception error;

    protected abstract A getActivity();

    protected abstract Result _doInBackground(Params... params) throws IOException, BusinessException;

    protected void _onPostExecute(Result result) {
    }

    protected boolean isBackground() {
        return false;
    }

    /** Whether the no-internet message shows when the task can't run offline. */
    protected boolean shouldAlertNoInternetConnection() {
        return true;
    }

    /** Runs on the UI thread before the work. */
    protected void _onPreExecute() {
    }

    @Override
    protected final void onPreExecute() {
        _onPreExecute();
    }

    /** Called after the no-internet message, instead of running. */
    protected void onNoInternetMessageAndCancel() {
    }

    protected boolean hasError() {
        return error != null;
    }

    /** What made the call fail, or null. */
    protected Exception getException() {
        return error;
    }

    protected String getUid() {
        return VelleviaSharedPreferences.getUid(getActivity());
    }

    protected String getAccessToken() {
        return VelleviaSharedPreferences.getAccessToken(getActivity());
    }

    @SafeVarargs
    public final void executeIt(Params... params) {
        if (!ConnectivityReceiver.isConnected()) {
            if (shouldAlertNoInternetConnection()) {
                Dialogs.simpleNoInternet(getActivity(), false);
            }
            onNoInternetMessageAndCancel();
            return;
        }
        if (!isBackground()) {
            waitingDialog = ProgressDialog.show(getActivity(), null, getActivity().getString(R.string.please_wait), true);
        }
        execute(params);
    }

    @Override
    protected final Result doInBackground(Params... params) {
        try {
            return _doInBackground(params);
        } catch (IOException | BusinessException e) {
            error = e;
            return null;
        }
    }

    @Override
    protected final void onPostExecute(Result result) {
        if (waitingDialog != null) {
            waitingDialog.dismiss();
        }
        if (error instanceof BusinessException) {
            Dialogs.showWarningDialog(getActivity(), getActivity().getString(R.string.server_error_title), error.getMessage(), null);
        } else if (error != null) {
            Dialogs.showWarningDialog(getActivity(), getActivity().getString(R.string.server_error_title),
                    getActivity().getString(R.string.server_unreachable), null);
        }
        _onPostExecute(result);
    }
}
