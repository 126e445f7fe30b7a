/*
 * Tells whether the app runs as the "lm" build flavour, and reloads the sticker catalogue from the
 * server on a background thread, reporting the result to a handler on the main thread.
 */
package com.vellevia.android.library_management;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.AsyncTask;

import com.vellevia.android.BuildConfig;
import com.vellevia.android.ifs.ResultHandler;
import com.vellevia.android.stickers.StickersManager;

/**
 * The sticker library of the "lm" build flavour.
 */
public class LibraryManagementClient {

    public static boolean isLMFalvour() {
        return "lm".equals(BuildConfig.FLAVOR);
    }

    /** Loads the sticker catalogue from the server, then answers the handler on the UI thread. */
    public static void getStickers(final Context context, final ResultHandler<Boolean> handler) {
        // Bound to the main looper, so the handler is answered on the UI thread whatever thread
        // calls getStickers.
        final Handler main = new Handler(Looper.getMainLooper());
        AsyncTask.THREAD_POOL_EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    StickersManager.loadStickersFromServer(context);
                    main.post(new Runnable() {
                        @Override
                        public void run() {
                            // Success is always reported as true; failure comes only through
                            // handleException.
                            handler.handle(true);
                        }
                    });
                } catch (final Exception e) {
                    main.post(new Runnable() {
                        @Override
                        public void run() {
                            handler.handleException(e);
                        }
                    });
                }
            }
        });
    }
}
