/*
 * A full-screen activity that shows one URL, passed under INTENT_VELLEVIA_URI, in a
 * JavaScript-enabled WebView. onCreate may turn on WebView debugging and colours the title bar
 * with the SDK default colour. It installs clients that log requests and console output when
 * logging is on, then loads the URL and hides the action bar. Back steps through WebView history
 * before closing, while the home button and close(View) finish at once. The WebView is looked up
 * by id on each use instead of being kept in a field.
 */
package com.vellevia.android.activities;

import android.app.ActionBar;
import android.app.Activity;
import android.content.pm.ApplicationInfo;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.vellevia.android.sdk.Logger;
import com.vellevia.android.sdk.VelleviaSDK;
import com.vellevia.sdk.R;

import java.lang.reflect.Method;

/**
 * Intent<br>
 * <ul>
 *     <li>{@link #INTENT_VELLEVIA_URI}</li>
 * </ul>
 */
public class ActWebView extends Activity {

    // ----------------------------------------------
    //                    Intent Keys
    // ----------------------------------------------
    public static final String INTENT_VELLEVIA_URI = "intent_vellevia_url";
    // --- end of intent keys ---

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.vellevia_webview);
        // setWebContentsDebuggingEnabled exists from KitKat on, and it is only tried while SDK
        // logging is active.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            if (Logger.LOG.get()) {
                try {
                    // Debug flag in the app...
                    boolean isAppDebuggable = (0 != (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE));
                    if (isAppDebuggable) {
                        // Enable web debugging for debuggable builds only.
                        Method method = WebView.class.getMethod("setWebContentsDebuggingEnabled", boolean.class);
                        // The method is static, so invoke gets a null receiver.
                        method.invoke(null, true);
                    }
                } catch (Exception ex) {
                    // we do nothing, if it fails this is only for improved debug experience...
                }
            }
        }

        ActionBar actionBar = getActionBar();
        if(actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        RelativeLayout titleBar = (RelativeLayout) findViewById(R.id.titleBar);
        if (titleBar != null) {
            titleBar.setBackgroundColor(VelleviaSDK.with(this).getDefaultColor());
        }
        // A wide viewport together with overview mode fits the page to the screen width, zoomed
        // out.
        getWebView().getSettings().setUseWideViewPort(true);
        getWebView().getSettings().setLoadWithOverviewMode(true);
        getWebView().setBackgroundColor(Color.WHITE);
        getWebView().getSettings().setJavaScriptEnabled(true);

        getWebView().setWebViewClient(new WebViewClient() {


            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
                if (Logger.LOG.get()) {
                    Logger.Log(ActWebView.class, "shouldInterceptRequest", url);
                }
                // Only logs; the default result lets the WebView fetch the resource itself.
                return super.shouldInterceptRequest(view, url);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // The default returns false, so links open inside this WebView instead of another
                // app.
                return super.shouldOverrideUrlLoading(view, url);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                if (view.getTitle() != null && !view.getTitle().startsWith("http")) {
                }
            }
        });

        getWebView().setWebChromeClient(new WebChromeClient() {

            @Override
            public boolean onConsoleMessage(@NonNull ConsoleMessage consoleMessage) {
                if (Logger.LOG.get()) {
                    Logger.Log(ActWebView.class, "WebView#Console", consoleMessage.message(), " -- From line ", consoleMessage.lineNumber(), " of ", consoleMessage.sourceId());
                }
                // Returning true marks the message as handled. Messages starting with "unsafe" in
                // any case count as handled, e.g. "Unsafe JavaScript attempt…" gives true; all
                // others defer to super.
                return (consoleMessage.message() != null && consoleMessage.message().toLowerCase().startsWith("unsafe")) || super.onConsoleMessage(consoleMessage);
            }

            @Override
            public void onConsoleMessage(String message, int lineNumber, String sourceID) {
                if (Logger.LOG.get()) {
                    Logger.Log(ActWebView.class, "WebView#Console", message, " -- From line ", lineNumber, " of ", sourceID);
                }
                super.onConsoleMessage(message, lineNumber, sourceID);
            }
        });

        load();

        if(getActionBar() != null) {
            getActionBar().hide();
        }
    }

    private void load() {
        // The launch intent must carry extras. The URI becomes the window title, the title text
        // and the loaded page.
        Bundle extras = getIntent().getExtras();
        String uri = extras.getString(ActWebView.INTENT_VELLEVIA_URI);
        setTitle(uri);
        TextView title = (TextView) findViewById(R.id.title);
        if (title != null) {
            title.setText(uri);
        }
        if (Logger.LOG.get()) {
            Logger.Log(getClass(), "constructor", "Log in via social using URL:", uri);
        }

        getWebView().loadUrl(uri);
    }

    /**
     * Takes a View so a layout onClick attribute can call it.
     */
    public void close(View view) {
        finish();
    }

    /**
     * Returns null if the layout lacks the view; onKeyDown finishes in that case.
     */
    private WebView getWebView() {
        return (WebView) findViewById(R.id.webview);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Each Back goes one page back. Once no earlier page remains, history and cache are
        // cleared, so with pages A then B: the first Back shows A, and the second finishes.
        // Returning true consumes the key.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (getWebView() != null) {
                if (getWebView().canGoBack()) {
                    getWebView().goBack();
                    if (!getWebView().canGoBack()) {
                        getWebView().clearHistory();
                        getWebView().clearCache(true);
                    }
                } else {
                    finish();
                }
            } else {
                finish();
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Home finishes the activity, but the item is still passed to super, whose result is
            // returned.
            case android.R.id.home:
                finish();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

}
