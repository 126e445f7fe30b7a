package com.vellevia.android;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.vellevia.android.base.ApplicationConfiguration;
import com.vellevia.android.base.tools.DataHandler;
import com.vellevia.android.base.tools.VelleviaSharedPreferences;
import com.vellevia.server.VelleviaServer;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Runs each test against its own server replacement on a free port of 127.0.0.1.
 */
public abstract class ServerTestBase {

    protected VelleviaServer server;

    @Before
    public void startServer() throws Exception {
        server = VelleviaServer.start(0);
        ApplicationConfiguration.setBaseUrl(server.baseUrl());
    }

    private final List<ActivityController<?>> opened = new ArrayList<>();

    /** Screens end as the user leaves them, so a screen's static state ends with its test. */
    @After
    public void stopServer() {
        for (ActivityController<?> controller : opened) {
            controller.pause().stop().destroy();
        }
        server.stop();
    }

    /** Starts the activity with the Intent, as the host does. */
    protected <A extends Activity> A open(Class<A> activity, Intent intent) {
        ActivityController<A> controller = Robolectric.buildActivity(activity, intent).setup();
        opened.add(controller);
        return controller.get();
    }

    /** Signs the user in as the app does after a log-in. */
    protected static void signIn(String email, String password) throws Exception {
        VelleviaSharedPreferences.setUserProfile(RuntimeEnvironment.getApplication(), DataHandler.login(email, password));
    }

    /** Whether a ButtonWithProgressStatus shows its spinner. */
    protected static boolean spinning(View button) {
        return !((ViewGroup) button).getChildAt(0).isShown();
    }

    /** Runs the main looper until the condition holds, as background calls come back. */
    protected static void waitUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        fail("timed out");
    }

    /** Waits for a new alert dialog, not a waiting one, and returns it. */
    protected static AlertDialog waitForDialog(AlertDialog previous) {
        waitUntil(() -> {
            AlertDialog latest = ShadowAlertDialog.getLatestAlertDialog();
            return latest != null && latest != previous && latest.isShowing() && !(latest instanceof ProgressDialog);
        });
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    protected static String messageOf(AlertDialog dialog) {
        return shadowOf(dialog).getMessage().toString();
    }

    /** Waits until the activity starts another one and returns its Intent. */
    protected static Intent waitForStarted(Activity activity) {
        Intent[] started = new Intent[1];
        waitUntil(() -> (started[0] = shadowOf(activity).getNextStartedActivity()) != null);
        return started[0];
    }
}
