/*
 * Robolectric tests for the sticker store. The messenger activity lists sticker families from the
 * test server, and tapping a family shows a fragment with its header, a price button and a grid of
 * stickers. openFamily builds the store, waits for three families, taps one and returns the one
 * fragment's view. The tests then tap, long-press or click and check the share intents the store
 * starts, polling for them with waitForShare. freshHost runs before each test and clears the
 * static FileProvider cache and sets fake media info for the player.
 */
package com.vellevia.android.fbmvideo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.billing.BillingService;
import com.vellevia.android.R;
import com.vellevia.android.ServerTestBase;
import com.vellevia.android.stickers.StickersManager;

import android.support.v4.content.FileProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.lang.reflect.Field;
import java.util.Map;

import pl.droidsonroids.gif.GifDrawable;

@RunWith(RobolectricTestRunner.class)
public class StickerFamilyFragmentTest extends ServerTestBase {

    /**
     * Held in a field so that waitForShare can read the intents started by the store that
     * openFamily built.
     */
    private VelleviaForMessengerActivity store;

    @Before
    public void freshHost() throws Exception {
        // Each test is a new app in one process: the support FileProvider keeps the first
        // app's folders in a static cache, and sound previews need media the host can play.
        Field cache = FileProvider.class.getDeclaredField("sCache");
        // Lets reflection read the field regardless of its declared access.
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
        // Every data source reports a 200 ms duration and no preparation delay, so sound previews
        // can prepare and play.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(200, 0));
    }

    /** Opens the store, waits for the server's families and taps the one at position. */
    private View openFamily(int position) {
        store = Robolectric.buildActivity(VelleviaForMessengerActivity.class).setup().get();
        ListView families = store.findViewById(R.id.store_families);
        // The family list fills from the server in the background, so the test polls until all
        // three families are present.
        waitUntil(() -> families.getCount() == 3);
        // Taps the row with a null view, passing the position as both the position and the row id.
        families.performItemClick(null, position, position);
        // The family fragment attaches and builds its view asynchronously, so the wait needs
        // exactly one fragment and a non-null view.
        waitUntil(() -> store.getSupportFragmentManager().getFragments().size() == 1
                && store.getSupportFragmentManager().getFragments().get(0).getView() != null);
        return store.getSupportFragmentManager().getFragments().get(0).getView();
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static String label(View button) {
        // The price button is a view group whose first child is the text view holding the label.
        return ((TextView) ((android.view.ViewGroup) button).getChildAt(0)).getText().toString();
    }

    private Intent waitForShare() {
        // A one-element array, because a lambda can only capture effectively final locals; the
        // lambda stores each polled intent, so the first non-null one is returned.
        Intent[] share = new Intent[1];
        // getNextStartedActivity removes the intent it returns, so each share can be seen only
        // once and later null checks mean no further share.
        waitUntil(() -> (share[0] = shadowOf(store).getNextStartedActivity()) != null);
        return share[0];
    }

    @Test
    public void freeFamilyShowsItsHeaderAndATapSendsTheStickerToMessenger() {
        View family = openFamily(0);
        assertEquals("Smiley Faces", text(family, R.id.fbmessStickerFamilyDescriptionAnsPrice_title));
        assertEquals("by Vellevia Studio", text(family, R.id.fbmessStickerFamilyDescriptionAnsPrice_creator));
        assertTrue(text(family, R.id.fbmessStickerFamilyDescriptionAnsPrice_legal).startsWith("Free to use"));
        assertEquals("Free", label(family.findViewById(R.id.fbmessStickerFamilyDescriptionAnsPrice_download)));
        GridView grid = family.findViewById(R.id.family_grid);
        assertEquals(3, grid.getAdapter().getCount());

        // Position 1 of the free family is the sticker whose GIF file ends in "wink", as the
        // stream check below confirms.
        grid.performItemClick(null, 1, 1);
        Intent share = waitForShare();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(VelleviaForMessengerActivity.MESSENGER_PACKAGE, share.getPackage());
        assertEquals("image/gif", share.getType());
        Uri gif = share.getParcelableExtra(Intent.EXTRA_STREAM);
        assertTrue(gif.toString().endsWith("f-smiles-wink.gif"));
    }

    @Test
    public void premiumFamilyShowsItsPriceAndAnUnpaidBuyStopsTheSpinner() {
        View family = openFamily(1);
        View buy = family.findViewById(R.id.fbmessStickerFamilyDescriptionAnsPrice_download);
        assertEquals("Buy $0.99", label(buy));
        buy.performClick();
        // The spinner shows straight after the tap and stops once the unpaid purchase attempt
        // ends, leaving the family unbought and the label unchanged.
        assertTrue(spinning(buy));
        waitUntil(() -> !spinning(buy));
        assertFalse(StickersManager.isPurchasedFamily(store, "f-animals"));
        assertEquals("Buy $0.99", label(buy));

        // Unbought, a tapped sticker is not shared; once its purchase is paid, the next one is.
        GridView grid = family.findViewById(R.id.family_grid);
        // Tapped while unbought, this sticker starts no share; the final null check shows that
        // only the tap after payment shared anything.
        grid.performItemClick(null, 0, 0);
        BillingService.markPaidForTest("com.vellevia.stickers.animals");
        grid.performItemClick(null, 1, 1);
        assertTrue(waitForShare().getParcelableExtra(Intent.EXTRA_STREAM).toString().endsWith("f-animals-dog.gif"));
        // The condition is already true, so this is a last wait before checking that nothing else
        // was started.
        waitUntil(() -> true);
        assertNull(shadowOf(store).getNextStartedActivity());
    }

    @Test
    public void soundFamilyPlaysOnTapAndSendsOnceFromTheSendBar() {
        View family = openFamily(2);
        GridView grid = family.findViewById(R.id.family_grid);
        View sendBar = family.findViewById(R.id.vellevia_gridview_fb_layout);
        // The send bar of the sound family stays hidden until a sound is picked.
        assertEquals(View.GONE, sendBar.getVisibility());
        grid.performItemClick(null, 0, 0);
        assertEquals(View.VISIBLE, sendBar.getVisibility());
        // A tap on a sound plays it and shows the send bar, but does not share it yet.
        assertNull(shadowOf(store).getNextStartedActivity());

        family.findViewById(R.id.messenger_send_button).performClick();
        Intent share = waitForShare();
        assertEquals("audio/wav", share.getType());
        assertTrue(share.getParcelableExtra(Intent.EXTRA_STREAM).toString().endsWith("f-sounds-boing.sound"));

        // A second press of send starts nothing, so each picked sound is sent only once.
        family.findViewById(R.id.messenger_send_button).performClick();
        waitUntil(() -> true);
        assertNull(shadowOf(store).getNextStartedActivity());
    }

    @Test
    public void longPressPreviewsTheStickerGif() {
        View family = openFamily(0);
        GridView grid = family.findViewById(R.id.family_grid);
        // Calls the grid's long-click listener directly for position 0.
        grid.getOnItemLongClickListener().onItemLongClick(grid, null, 0, 0);
        assertEquals(View.VISIBLE, family.findViewById(R.id.layout_gif_player).getVisibility());
        ImageView player = family.findViewById(R.id.sticker_player);
        // The GIF drawable is set asynchronously, so the test polls until the player holds one.
        waitUntil(() -> player.getDrawable() instanceof GifDrawable);
        // The grid is disabled while the preview is showing and enabled again when it is closed.
        assertFalse(grid.isEnabled());

        family.findViewById(R.id.layout_exit).performClick();
        assertEquals(View.GONE, family.findViewById(R.id.layout_gif_player).getVisibility());
        assertTrue(grid.isEnabled());
    }
}
