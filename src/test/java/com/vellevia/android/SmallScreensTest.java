/*
 * Tests small screens and helpers one at a time under Robolectric, without the test server. It
 * covers the mock fragment host, the in-app web view with its title, back handling and close
 * control, the ad row that RowFactory builds and the app's flag preferences. Each test builds its
 * own activity or helper and checks views, finishing state, click counts or stored flags directly.
 */
package com.vellevia.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.vellevia.android.Application.VelleviaPreferences;
import com.vellevia.android.View.CustomAdsRowRelative;
import com.vellevia.android.activities.ActWebView;
import com.vellevia.android.utils.RowFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class SmallScreensTest {

    /** A host activity of ad rows. */
    public static class AdHostActivity extends Activity implements CustomAdsRowRelative.CustomAdsRelativeListener {
        /**
         * Counts the onAdClicked callbacks that an ad row delivers to this host.
         */
        int clicks;

        @Override
        public void onAdClicked() {
            clicks++;
        }
    }

    @Test
    public void mockFragmentActivityOpensOnItsLayout() {
        MockFragmentActivity activity = Robolectric.setupActivity(MockFragmentActivity.class);
        // The mock host's container view is a FrameLayout.
        assertTrue(activity.getContainerView() instanceof FrameLayout);
    }

    @Test
    public void webViewLoadsTheUrlShowsItAsTitleAndStepsBackThroughHistory() {
        String url = "http://127.0.0.1:8080/contest";
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ActWebView.class)
                .putExtra(ActWebView.INTENT_VELLEVIA_URI, url);
        ActivityController<ActWebView> controller = Robolectric.buildActivity(ActWebView.class, intent).setup();
        ActWebView activity = controller.get();
        WebView webView = activity.findViewById(com.vellevia.sdk.R.id.webview);
        // The URL from the extra is loaded, set as the activity title and shown in the title view.
        assertEquals(url, shadowOf(webView).getLastLoadedUrl());
        assertEquals(url, activity.getTitle());
        assertEquals(url, ((TextView) activity.findViewById(com.vellevia.sdk.R.id.title)).getText().toString());

        // The host's WebView keeps no history of its own: the user followed one link.
        shadowOf(webView).pushEntryToHistory(url);
        shadowOf(webView).pushEntryToHistory(url + "/page2");
        // With two history entries, back steps one page back and keeps the activity open.
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertFalse(activity.isFinishing());
        assertEquals(1, shadowOf(webView).getGoBackInvocations());
        // With no earlier page left, a second back finishes the activity.
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void webViewCloseControlFinishes() {
        Intent intent = new Intent().putExtra(ActWebView.INTENT_VELLEVIA_URI, "http://127.0.0.1:8080/");
        ActWebView activity = Robolectric.buildActivity(ActWebView.class, intent).setup().get();
        // The close control finishes the screen whatever page is loaded.
        activity.findViewById(com.vellevia.sdk.R.id.close).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void adRowFromRowFactoryReportsClicksToItsHost() {
        AdHostActivity host = Robolectric.setupActivity(AdHostActivity.class);
        // With no view to reuse, RowFactory inflates a new ad row for position 0, using a fresh
        // FrameLayout as its parent.
        View row = RowFactory.getView(CustomAdsRowRelative.MODEL, host, 0, null, new FrameLayout(host));
        assertTrue(row instanceof CustomAdsRowRelative);
        row.performClick();
        // The click reaches the host exactly once, through its listener interface.
        assertEquals(1, host.clicks);
        // Given a row of the same model, RowFactory returns that very view for another position
        // instead of inflating a new one.
        assertTrue(RowFactory.getView(CustomAdsRowRelative.MODEL, host, 1, row, null) == row);
    }

    @Test
    public void velleviaPreferencesKeepTheAppFlags() {
        VelleviaPreferences prefs = VelleviaPreferences.getInstance(RuntimeEnvironment.getApplication());
        // On fresh preferences, the event flag starts false and the show-ad flag starts true. The
        // setters flip both flags.
        assertFalse(prefs.hasVelleviaEventSent());
        assertTrue(prefs.isShowedAd());
        prefs.setVelleviaEventSent(true);
        prefs.setShowAd(false);
        assertTrue(prefs.hasVelleviaEventSent());
        assertFalse(prefs.isShowedAd());
    }
}
