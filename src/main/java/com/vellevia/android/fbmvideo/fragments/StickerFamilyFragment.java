/*
 * Shows one sticker or sound family and lets the user preview its items and send them to
 * Messenger. The family id travels in the fragment arguments, and onCreate resolves it through
 * StickersManager. loadFamily then fills the header, sizes the grid and installs a new adapter and
 * the grid listeners. Taps and long presses set selectedPosition, and the send bar, the GIF
 * overlay and the sending animation read and clear it through delayed Handler callbacks. A
 * receiver registered on the activity between onAttach and onDetach reloads the family when its
 * purchase status changes.
 */
package com.vellevia.android.fbmvideo.fragments;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.billing.SkuDetails;
import com.vellevia.android.R;
import com.vellevia.android.base.ApplicationConfiguration;
import com.vellevia.android.base.BroadcastMessageHelper;
import com.vellevia.android.base.Statistics;
import com.vellevia.android.base.localstorage.FileStorageManager;
import com.vellevia.android.base.tools.CommonUtils;
import com.vellevia.android.base.tools.Logger;
import com.vellevia.android.core.DebugUtils;
import com.vellevia.android.core.ModelUtils;
import com.vellevia.android.custom_views.ButtonWithProgressStatus;
import com.vellevia.android.custom_views.LazyLoadingImageView;
import com.vellevia.android.fbmvideo.VelleviaForMessengerActivity;
import com.vellevia.android.fbmvideo.UserManager;
import com.vellevia.android.fbmvideo.utils.AppUtils;
import com.vellevia.android.fbmvideo.utils.GAStatistics;
import com.vellevia.android.fbmvideo.utils.SoundPlayer;
import com.vellevia.android.fbmvideo.views.ContentModel;
import com.vellevia.android.stickers.StickersManager;
import com.vellevia.android.stickers.models.Sticker;
import com.vellevia.android.stickers.models.StickerFamily;
import com.vellevia.android.utils.RowFactory;
import com.vellevia.android.utils.UiUtils;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import pl.droidsonroids.gif.GifDrawable;

/**
 * Shows one sticker or sound family: a header with icon, creator, legal notes and buy button, a
 * grid of its items, a big GIF player for sticker previews and a send bar for Messenger. The host
 * must be VelleviaForMessengerActivity, because getOwnerActivity casts to it unchecked.
 */
public class StickerFamilyFragment extends Fragment implements View.OnClickListener {

    /**
     * Bundle key for the family id. Only the id is stored, so a recreated fragment looks the
     * family up again in StickersManager instead of keeping the object.
     */
    public static final String ARG_FAMILY_ID = "sticker_family_id";

    /**
     * Stays null until loadFamily runs while a view exists. onResume and onConfigurationChanged
     * treat null as "grid not filled yet" and reload the family.
     */
    private StickerFamiliesAdapter adapter;

    /**
     * Assigned in loadFamily. Click handlers and playSticker disable it while a sticker is being
     * sent or previewed, and stopGifPlayer and the loading broadcast enable it again.
     */
    private GridView gridFamily;
    /**
     * Set in onCreate from the arguments and replaced by loadFamily and by the purchase receiver.
     * updateButton dereferences it without a check.
     */
    private StickerFamily family;
    /**
     * Send bar that appears after a sound is tapped or any item is long-pressed. Several handlers
     * use its visibility to decide whether to run the 1.5 s sending animation.
     */
    private View facebookSend;
    /**
     * Long-press hint. Every path in this class sets it to GONE, though loadFamily still fills its
     * text.
     */
    private View linearLongPress;
    /**
     * Spinner shown over the GIF overlay while a sticker GIF downloads. It is hidden once the
     * drawable or the Picasso fallback is set.
     */
    private ProgressBar progress;
    /**
     * Image view inside layoutGifPlayer that receives the decoded GifDrawable or the Picasso
     * image. It is kept INVISIBLE while loading.
     */
    private ImageView gifPlayer;
    private RelativeLayout layoutGifPlayer;

    /**
     * Grid position of the selected item, or -1 when nothing is selected. Sending consumes it with
     * getAndSet(-1), so a second tap on the send button does nothing until a new item is picked.
     */
    private AtomicInteger selectedPosition = new AtomicInteger(-1);
    /**
     * Read only in onCreateOptionsMenu. When false, every inflated menu item is hidden.
     * setTitleAtFragment and updateButton set it, then invalidate the menu so it is rebuilt.
     */
    private AtomicBoolean showMenuItems = new AtomicBoolean(false);

    /**
     * Builds the fragment with only the family id in its arguments. It also marks the family as
     * seen each time it is called, before the fragment is shown.
     */
    public static StickerFamilyFragment newInstance(@NonNull final Context ctx, @NonNull final StickerFamily family) {
        StickerFamilyFragment fragment = new StickerFamilyFragment();

        Bundle args = new Bundle();
        // onCreate reads this key back, so any caller that builds the fragment without newInstance
        // ends up with a null family.
        args.putString(ARG_FAMILY_ID, family.getFamilyId());
        fragment.setArguments(args);

        // We need to set this family as seen/opened!
        StickersManager.onStickerFamilySeen(ctx, family);

        return fragment;
    }


    /**
     * Registers the purchase receiver on the host activity, and onDetach unregisters it on the
     * same activity. The title branch runs only when this instance already holds a family, for
     * example from an earlier loadFamily call.
     */
    @Override
    public void onAttach(final Activity activity) {
        super.onAttach(activity);

        // Two actions share one receiver: a purchase-status change reloads the family, and a
        // sticker-loading notice re-enables the grid.
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("StickerPurchaseStatusChanged");
        intentFilter.addAction("com.android.vellevia.BROADCAST_LOADING_STICKER");
        // Registered with the Activity context and not the fragment, so it must be unregistered in
        // onDetach or the activity keeps a reference to this fragment's receiver.
        activity.registerReceiver(purchaseStatusChangeReceiver, intentFilter);

        // Show the family name in the action bar
        if ((VelleviaForMessengerActivity.class.isInstance(getActivity()))
                && (family != null)
                && (!ModelUtils.isEmptyOrNull(family.getFamilyName()))){
            ((VelleviaForMessengerActivity)getActivity()).showActionBarOnlyTitle(family.getFamilyName());
        }
    }

    /**
     * Restores the logo-only action bar and drops the receiver. Both steps are skipped when
     * getOwnerActivity returns null.
     */
    @Override
    public void onDetach() {
        super.onDetach();

        // Called after super.onDetach, so this relies on getActivity still returning the host at
        // this point; if it is null the receiver stays registered.
        final VelleviaForMessengerActivity owner = getOwnerActivity();
        if (owner != null) {
            owner.showActionBarOnlyLogo();
            owner.unregisterReceiver(purchaseStatusChangeReceiver);
        }
    }

    /**
     * Enables the options menu and resolves the family from the arguments. No view exists yet, so
     * the loadFamily call here only sets the title and menu state; onViewCreated calls it again to
     * fill the views.
     */
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setHasOptionsMenu(true);

        // Without arguments the family stays null, and loadFamily and setTitleAtFragment then skip
        // all their work.
        if (getArguments() != null) {
            final String productId = getArguments().getString(ARG_FAMILY_ID);
            family = StickersManager.getFamily(getActivity(), productId);
        }

        // getView() is still null in onCreate, so only setTitleAtFragment has an effect here.
        loadFamily(family);
    }

    /**
     * Inflates the family menu, whose buy item is handled in onOptionsItemSelected. When
     * showMenuItems is false, all items are hidden instead of being left out, so the same menu can
     * be shown again after invalidateOptionsMenu.
     */
    @Override
    public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {
        inflater.inflate(R.menu.fbmess_family_sticker, menu);

        // Example: a phone in landscape with an unbought premium family has showMenuItems true, so
        // the buy item shows; a tablet leaves it false and hides every item.
        if (!showMenuItems.get()) {
            for (int i=0; i<menu.size(); i++) {
                menu.getItem(i).setVisible(false);
            }
        }

        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * The buy item starts the same purchase flow as the header button. The item is still passed to
     * super and its result is returned, so the method never reports the item as consumed itself.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        switch (item.getItemId()) {
            // If user selects Buy from the options menu (only on mobile devices!)
            case R.id.action_family_buy:
                buyFamily();
                break;

            default:
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * attachToRoot is false because the fragment manager adds the returned view to the container
     * itself.
     */
    @Override
    @Nullable
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        return inflater.inflate(R.layout.v4_19_fbmess_sticker_family_fragment, container, false);
    }

    /**
     * Looks up and wires the views that the click handlers and loadFamily use. The send bar, the
     * long-press hint and the GIF overlay all start hidden.
     */
    @Override
    public void onViewCreated(final View view, final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        progress = (ProgressBar) view.findViewById(R.id.progress);

        // Tapping the whole send bar and tapping its inner Messenger button both go through the
        // same onClick case.
        facebookSend = view.findViewById(R.id.vellevia_gridview_fb_layout);
        facebookSend.setVisibility(View.GONE);
        facebookSend.setOnClickListener(this);

        View button = view.findViewById(R.id.messenger_send_button);
        button.setOnClickListener(this);

        linearLongPress = view.findViewById(R.id.linear_sticker_long_press);
        linearLongPress.setVisibility(View.GONE);

        // Both the GIF view and its overlay are kept in fields so playSticker and stopGifPlayer
        // can toggle them without a lookup.
        gifPlayer = (ImageView) view.findViewById(R.id.sticker_player);

        layoutGifPlayer = (RelativeLayout) view.findViewById(R.id.layout_gif_player);
        layoutGifPlayer.setVisibility(View.GONE);

        LinearLayout linear = (LinearLayout) view.findViewById(R.id.layout_exit);
        linear.setOnClickListener(this);

        // Buy button
        final ButtonWithProgressStatus button_buy =
                (ButtonWithProgressStatus) view.findViewById(R.id.fbmessStickerFamilyDescriptionAnsPrice_download);
        // The buy button is only wired here; its look and text are set by updateButton during
        // loadFamily.
        button_buy.setOnClickListener(this);

        // If we already have the family set, then load it right-away (probably rotation of screen). Otherwise, we'll
        // have to wait for caller to call us again with the actual family that we'll need to load!
        if (family != null) {
            loadFamily(family);
        }
    }

    /**
     * Clears any spinner left on the buy button. If the adapter was never built but the family is
     * known, the grid is loaded now.
     */
    @Override
    public void onResume() {
        super.onResume();

        // Runs before the possible loadFamily call, and loadFamily's updateButton can start the
        // progress again for an unbought premium family.
        stopButtonProgress();

        // This can be null in some cases (screen rotation). We probably have the actual family, but need to load it up again
        if ((adapter == null) && (family != null)) {
            loadFamily(family);
        }
    }

    /**
     * Stops any sound preview started from the grid so it doesn't keep playing while the fragment
     * is paused.
     */
    @Override
    public void onPause() {
        super.onPause();
        SoundPlayer.stopPlayer();
    }

    /**
     * Stops the player a second time when the view is torn down.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        SoundPlayer.stopPlayer();
    }

    /**
     * Starts the purchase flow only for a premium family that isn't bought yet and only while a
     * view exists. The button spins during the flow, and one of three callbacks or a 1 s timer
     * stops it.
     */
    private void buyFamily() {
        // Free or already bought families fall through silently, so tapping the button that shows
        // "free" or "purchased" does nothing.
        if ((family != null) && (!family.isPurchased()) && (family.isPremium()) && (getView() != null)) {
            // Blink a bit the button, to clearly indicate to the user that something happens
            final ButtonWithProgressStatus button =
                    (ButtonWithProgressStatus) getView().findViewById(R.id.fbmessStickerFamilyDescriptionAnsPrice_download);
            button.startProgress();

            // Run purchase flow
            final VelleviaForMessengerActivity owner = getOwnerActivity();
            // The owner runs the purchase and calls back on success, on error or when the item is
            // already owned.
            owner.purchaseFlowIfNeeded(family,

                    // Success listener
                    new Runnable() {
                        @Override
                        public void run() {
                            // On success the button is redrawn; with the family now bought it
                            // shows the purchased label.
                            updateButton();
                        }
                    },

                    // Error listener
                    new Runnable() {
                        @Override
                        public void run() {
                            // On error only the spinner stops, and the button keeps its price text
                            // so the user can try again.
                            stopButtonProgress();
                        }
                    },

                    // Already Owned listener
                    new Runnable() {
                        @Override
                        public void run() {
                            stopButtonProgress();
                            // The dialog type string depends on whether the family carries audio:
                            // "soundFamilies" for sounds and "stickerFamilies" otherwise.
                            final String itemType = family.hasAudio() ? "soundFamilies" : "stickerFamilies";
                            getOwnerActivity().showAlreadyOwnedDialog(itemType);
                        }
                    });

            // We want to stop the button's progress some time later - the purchase flow handles success, failure
            // and already-owned cases, but we want to make sure the button won't progress 'forever', which will
            // lead to very bad user-experience
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    // 1000 ms after the tap the spinner stops no matter how the purchase flow
                    // went.
                    stopButtonProgress();
                }
            }, 1000);
        }
    }

    /**
     * Handles the buy button, the GIF overlay's exit area and the two send targets. The send case
     * uses selectedPosition, which item clicks and long clicks set.
     */
    @Override
    public void onClick(final View v) {
        switch (v.getId()) {
            // Same path as the buy item in the options menu.
            case R.id.fbmessStickerFamilyDescriptionAnsPrice_download:
                buyFamily();
                break;

            // If user exits the big gif player
            case R.id.layout_exit:
                // Closing the overlay also re-enables the grid and sends a refresh broadcast; see
                // stopGifPlayer.
                stopGifPlayer();
                break;

            // If user sends the selected sticker/sound to Messenger - show a loading animation for 1.5 secs,
            // and activate broadcast refresh
            case R.id.vellevia_gridview_fb_layout:
            // Both send targets share this case. Nothing happens unless an item is selected and
            // the adapter exists.
            case R.id.messenger_send_button:
                if ((selectedPosition.get() != -1) && (adapter != null)) {
                    // getAndSet(-1) reads the selection and clears it in one step. Example: with
                    // position 4 selected, the sticker at 4 is sent and selectedPosition becomes
                    // -1.
                    final Sticker sticker = adapter.getItemValue(selectedPosition.getAndSet(-1));
                    if (sticker != null) {
                        final VelleviaForMessengerActivity owner = getOwnerActivity();

                        // Whether the family has audio decides between sendSound and sendSticker.
                        final boolean hasAudio = StickersManager.hasAudio(getActivity(), sticker.getFamilyId());
                        if (hasAudio) {
                            // The completion callback stops the buy spinner and redraws the buy
                            // button.
                            owner.sendSound(VelleviaForMessengerActivity.CHANNEL.FB_MESSENGER, sticker, null, new Runnable() {
                                @Override
                                public void run() {
                                    stopButtonProgress();
                                    updateButton();
                                }
                            });
                        } else {
                            // Same completion handling as the sound branch, for stickers.
                            owner.sendSticker(VelleviaForMessengerActivity.CHANNEL.FB_MESSENGER, sticker, null, new Runnable() {
                                @Override
                                public void run() {
                                    stopButtonProgress();
                                    updateButton();
                                }
                            });
                        }

                        // The animation and the delayed reset run only if the send bar was
                        // visible, which is the case after a sound tap or any long press.
                        if ((getView() != null) && (facebookSend.getVisibility() == View.VISIBLE)) {
                            // Start loading animation while FB send is done
                            startLoadingAnimation();

                            // 1500 ms later this hides the send bar and the hint and broadcasts a
                            // refresh with an empty em. stopLoadingAnimation then also closes the
                            // GIF overlay and re-enables the grid.
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    if (facebookSend != null) {
                                        facebookSend.setVisibility(View.GONE);
                                    }
                                    // An empty string is passed here, while the item-click path
                                    // passes null for the same refresh.
                                    BroadcastMessageHelper.sendBroadcastMessageStickerRefresh("");
                                    if (linearLongPress != null) {
                                        linearLongPress.setVisibility(View.GONE);
                                    }

                                    // Stop loading animation
                                    stopLoadingAnimation();
                                }
                            }, 1500);
                        }
                    }
                }
                break;

            default:
                break;
        }
    }

    /**
     * Picks the action-bar title, the family-details visibility and showMenuItems from the device
     * type and orientation. It does nothing until both a family and a host activity exist.
     */
    private void setTitleAtFragment(){
        if (family != null) {
            final VelleviaForMessengerActivity owner = getOwnerActivity();
            if (owner != null) {
                // Phones and tablets take separate branches; only the phone branch depends on
                // orientation.
                final boolean isTablet = CommonUtils.isTablet(owner);

                // By default, don't show the menu items
                showMenuItems.set(false);

                // At mobile, when switching to landscape - hide our family details!
                LinearLayout familyDetails = null;
                // Without a view, familyDetails stays null and only the title and menu state
                // change.
                if (getView() != null) {
                    familyDetails = (LinearLayout) getView().findViewById(R.id.family_details_layout);
                }

                // Example: phone, landscape, premium and not bought: title is the family name, the
                // buy item shows and details are hidden. Phone, portrait: generic sound or sticker
                // title, details shown. Tablet: generic title and details shown; the menu is not
                // invalidated and showMenuItems stays false.
                if (!isTablet) {
                    if (!CommonUtils.isPortrait(owner)) {
                        // At mobile, if user is at landscape mode - show the family name in the action bar, and the
                        // buy item in the top-bar for a premium family that is not purchased yet
                        getOwnerActivity().showActionBarOnlyTitle(family.getFamilyName());
                        // The buy item is offered in the action bar only in phone landscape,
                        // because the details holding the buy button are hidden there.
                        if (family.isPremium() && !family.isPurchased()) {
                            showMenuItems.set(true);
                        }

                        // Hide family details
                        if (familyDetails != null) {
                            familyDetails.setVisibility(View.GONE);
                        }
                    } else {
                        // At mobile, if user is at portrait mode - show the default showing action bar, without any
                        // special options
                        if (family.hasAudio()) {
                            // The generic title depends on whether the family has audio.
                            getOwnerActivity()
                                    .showActionBarOnlyTitle(getString(R.string.v4_19_fbmess_sound_family_fragment));
                        } else {
                            getOwnerActivity()
                                    .showActionBarOnlyTitle(getString(R.string.v4_19_fbmess_sticker_family_fragment));
                        }

                        // Show family details
                        if (familyDetails != null) {
                            familyDetails.setVisibility(View.VISIBLE);
                        }
                    }

                    // Re-create the option-menu (will now be with/without the buy item)
                    owner.invalidateOptionsMenu();
                } else {
                    // At the tablet, always show the default looking action bar, without the buy button, which is
                    // located on the family description's layout
                    if (family.hasAudio()) {
                        getOwnerActivity()
                                .showActionBarOnlyTitle(getString(R.string.v4_19_fbmess_sound_family_fragment));
                    } else {
                        getOwnerActivity()
                                .showActionBarOnlyTitle(getString(R.string.v4_19_fbmess_sticker_family_fragment));
                    }

                    // Show family details
                    if (familyDetails != null) {
                        familyDetails.setVisibility(View.VISIBLE);
                    }
                }
            }
        }
    }

    /**
     * Public entry point that stores the family and fills the whole view: header texts and icon,
     * buy button, grid column count, a new adapter and both grid listeners. Each call replaces the
     * adapter, and parts that need a view are skipped while getView() is null.
     */
    public void loadFamily(@NonNull final StickerFamily family) {
        // Stored before the null check below, so a null argument clears the current family.
        this.family = family;
        
        // Runs even without a view, which is the only effect this method has when called from
        // onCreate.
        setTitleAtFragment();

        // getActivity() must be non-null here; every call site in this class runs while the
        // fragment is attached. widthPixels is in raw pixels, not dp.
        DisplayMetrics metrics = getActivity().getResources().getDisplayMetrics();
        int width = metrics.widthPixels;

        // Everything below needs the inflated view.
        if ((family != null) && (getView() != null)) {

            final String familyIcon = StickersManager.getFamilyIcon(getActivity(), family);
            final LazyLoadingImageView image =
                    (LazyLoadingImageView) getView()
                            .findViewById(R.id.fbmessStickerFamilyDescriptionAnsPrice_image);

            // An empty icon path leaves the image view as the layout defines it.
            if (!ModelUtils.isEmptyOrNull(familyIcon) && (image != null)) {
                // Example: on a screen 320 px wide the icon is forced to 60x60 px with 10 px
                // margins; at 480 px it keeps its layout size.
                if (width < 321) {
                    final LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(60, 60);
                    lp.setMargins(10,10,10,10);

                    image.setLayoutParams(lp);
                }

                // The second argument to load is 0.
                image.load(familyIcon, 0);
            }

            final TextView txtTitle = (TextView) getView().findViewById(R.id.fbmessStickerFamilyDescriptionAnsPrice_title);
            if (txtTitle != null) {
                txtTitle.setText(family.getFamilyName());
            }

            final TextView txtCreator = (TextView) getView().findViewById(R.id.fbmessStickerFamilyDescriptionAnsPrice_creator);
            if (txtCreator != null) {
                // The creator name is put into a formatted string resource, not shown on its own.
                txtCreator.setText(this.getString(R.string.v4_19_fbmess_sticker_creator_by, family.getCreatorName()));
            }

            final TextView txtLegal = (TextView) getView().findViewById(R.id.fbmessStickerFamilyDescriptionAnsPrice_legal);
            if (txtLegal != null) {
                txtLegal.setText(family.getLegalNotes());
                // Links in the legal notes are handled by CustomLinkMovementMethod, which also
                // receives the family name.
                txtLegal.setMovementMethod(CustomLinkMovementMethod.getInstance(getActivity(), family.getFamilyName()));
            }

            final ButtonWithProgressStatus button = (ButtonWithProgressStatus) getView().findViewById(R.id.fbmessStickerFamilyDescriptionAnsPrice_download);
            button.setButtonWithRadius(ButtonWithProgressStatus.CORNER_TYPES.ALL_CORNERS_5dp);
            button.fixTextViewFormat(true, 15, Typeface.DEFAULT, android.R.color.white);
            // Draws the buy button for the current purchase state and, for an unbought premium
            // family, looks up its price.
            updateButton();

            // The grid lookup, adapter and listeners below run only if the layout contains the
            // grid.
            gridFamily = (GridView) getView().findViewById(R.id.family_grid);
            if (gridFamily != null) {
                // Sticker and sound families differ only in the hint text, the sound-family
                // statistics event and the 10 sp hint size used on narrow screens for stickers.
                if (!family.hasAudio()) {
                    if (linearLongPress != null) {
                        if (facebookSend.getVisibility() == View.VISIBLE) {
                            linearLongPress.setVisibility(View.GONE);
                        } else {
                            linearLongPress.setVisibility(View.GONE);

                            final TextView titleLongPress = (TextView) getView().findViewById(R.id.family_details_long_press_text);
                            titleLongPress.setText(getString(R.string.v4_19_fbmess_sticker_sticker_long_press));

                            if (width < 321) {
                                titleLongPress.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10.0f);
                            }
                        }
                    }

                    // Columns: phone portrait 2, phone landscape 3, tablet portrait 3, tablet
                    // landscape 4. onConfigurationChanged uses the same table.
                    final Activity activity = getActivity();
                    if (CommonUtils.isPortrait(activity)) {
                        if (CommonUtils.isTablet(activity)) {
                            gridFamily.setNumColumns(3);
                        } else {
                            gridFamily.setNumColumns(2);
                        }
                    } else {
                        if (CommonUtils.isTablet(activity)) {
                            gridFamily.setNumColumns(4);
                        } else {
                            gridFamily.setNumColumns(3);
                        }
                    }
                } else {
                    // For sound families the hint text is set only while the send bar is hidden.
                    if ((linearLongPress != null)&&(facebookSend.getVisibility() != View.VISIBLE)) {
                        if (facebookSend.getVisibility() == View.VISIBLE) {
                            linearLongPress.setVisibility(View.GONE);
                        } else {
                            linearLongPress.setVisibility(View.GONE);

                            final TextView titleLongPress = (TextView) getView().findViewById(R.id.family_details_long_press_text);
                            titleLongPress.setText(getString(R.string.v4_19_fbmess_sticker_sound_long_press));
                        }
                    }

                    // Reported each time a sound family is loaded, including reloads after
                    // rotation or a purchase update.
                    Statistics.onShowSoundFamilyForFacebookMessenger(getActivity(), family);

                    final Activity activity = getActivity();
                    if (CommonUtils.isPortrait(activity)) {
                        if (CommonUtils.isTablet(activity)) {
                            gridFamily.setNumColumns(3);
                        } else {
                            gridFamily.setNumColumns(2);
                        }
                    } else {
                        if (CommonUtils.isTablet(activity)) {
                            gridFamily.setNumColumns(4);
                        } else {
                            gridFamily.setNumColumns(3);
                        }
                    }
                }

                // A new adapter on each call reads the family's stickers again from
                // StickersManager.
                adapter = new StickerFamiliesAdapter(
                        getOwnerActivity(),
                        family.getFamilyId());
                gridFamily.setAdapter(adapter);

                // A tap selects the item. A sound plays and shows the send bar; a sticker is sent
                // to Messenger at once and the grid is locked for about 1.5 s.
                gridFamily.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        // The adapter field is read at click time, so a later loadFamily's adapter
                        // is used here.
                        if (adapter != null) {
                            final Sticker sticker = adapter.getItemValue(position);
                            // Stored before any branch so the send button and the adapter's
                            // getView see the new selection.
                            selectedPosition.set(position);

                            // Assumes a valid position; getItemValue does no bounds check.
                            final boolean hasAudio = StickersManager.hasAudio(getActivity(), sticker.getFamilyId());
                            // Sounds show the send bar so the user can confirm; stickers skip it
                            // and are sent below.
                            if (hasAudio) {
                                if (facebookSend != null) {
                                    facebookSend.setVisibility(View.VISIBLE);
                                }
                                if (linearLongPress != null) {
                                    linearLongPress.setVisibility(View.GONE);
                                }
                            } else if ((getView() != null) && (facebookSend.getVisibility() == View.VISIBLE)) {
                                // Start loading animation while FB send is done
                                startLoadingAnimation();

                                // A sticker tap while the send bar is still open runs the sending
                                // animation and closes the bar after 1500 ms.
                                new Handler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (facebookSend != null) {
                                            facebookSend.setVisibility(View.GONE);
                                        }
                                        if (linearLongPress != null) {
                                            linearLongPress.setVisibility(View.GONE);
                                        }

                                        // Stop loading animation
                                        stopLoadingAnimation();
                                    }
                                }, 1500);
                            }

                            // This check uses the same class that getOwnerActivity casts to; with
                            // another host only a debug check runs.
                            if (VelleviaForMessengerActivity.class.isInstance(getActivity())) {
                                if (hasAudio) {
                                    // The refresh broadcast carries the tapped item's em before
                                    // its sound plays.
                                    BroadcastMessageHelper.sendBroadcastMessageStickerRefresh(sticker.getEm());
                                    ((VelleviaForMessengerActivity) getActivity()).playSound(null, sticker);
                                } else {
                                    // Stickers send a play broadcast instead of a refresh, then go
                                    // straight to Messenger with no callbacks.
                                    BroadcastMessageHelper.sendBroadcastMessageStickerPlay(sticker.getEm());

                                    if (gridFamily != null) {
                                        // Locked to stop repeated sends; the loading broadcast or
                                        // stopGifPlayer, through stopLoadingAnimation below,
                                        // enables it again.
                                        gridFamily.setEnabled(false);
                                    }
                                    ((VelleviaForMessengerActivity) getActivity()).
                                            sendSticker(VelleviaForMessengerActivity.CHANNEL.FB_MESSENGER, sticker, null, null);

                                    // After 1500 ms: hide the send bar, clear the selection,
                                    // broadcast a null refresh, hide the hint and stop the
                                    // animation.
                                    new Handler().postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            if (facebookSend != null) {
                                                facebookSend.setVisibility(View.GONE);
                                            }
                                            // Cleared before stopLoadingAnimation so the
                                            // stopGifPlayer call inside it broadcasts an empty
                                            // refresh instead of this sticker's em.
                                            selectedPosition.set(-1);
                                            BroadcastMessageHelper.sendBroadcastMessageStickerRefresh(null);
                                            if (linearLongPress != null) {
                                                linearLongPress.setVisibility(View.GONE);
                                            }

                                            // Stop loading animation
                                            stopLoadingAnimation();
                                        }
                                    }, 1500);
                                }
                            } else {
                                // Depending on the debug setting this may throw; either way
                                // nothing is played or sent.
                                DebugUtils.throwIllegalStateInCaseOfDebug(
                                        "This fragment has been designed for " + VelleviaForMessengerActivity.class.getName());
                            }
                        }
                    }
                });

                // A long press selects the item, shows the send bar and previews it: sounds play,
                // stickers open the big GIF player. Sending is left to the send button.
                gridFamily.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                    @Override
                    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                        if (adapter != null) {
                            // Same precondition as the tap: the position must be inside the
                            // adapter's list.
                            final Sticker sticker = adapter.getItemValue(position);
                            selectedPosition.set(position);

                            // Unlike the tap handler, this path casts getActivity() without a type
                            // check.
                            final boolean hasAudio = StickersManager.hasAudio(getActivity(), sticker.getFamilyId());
                            if (hasAudio) {
                                if (facebookSend != null) {
                                    facebookSend.setVisibility(View.VISIBLE);
                                }
                                if (linearLongPress != null) {
                                    linearLongPress.setVisibility(View.GONE);
                                }

                                BroadcastMessageHelper.sendBroadcastMessageStickerRefresh(sticker.getEm());
                                ((VelleviaForMessengerActivity) getActivity()).playSound(null, sticker);
                            } else {
                                if (facebookSend != null) {
                                    facebookSend.setVisibility(View.VISIBLE);
                                }
                                if (linearLongPress != null) {
                                    linearLongPress.setVisibility(View.GONE);
                                }

                                BroadcastMessageHelper.sendBroadcastMessageStickerRefresh(sticker.getEm());
                                // The long press opens the GIF overlay, and the send bar stays
                                // visible behind it for sending.
                                playSticker(sticker);
                            }
                        }
                        // Returning true consumes the long press, so the item-click listener does
                        // not fire as well.
                        return true;
                    }
                });
            }
        }
    }

    /**
     * Sets the buy button's colours, text and spinner from the purchase state. Requires a non-null
     * family and does nothing without a view.
     */
    private void updateButton() {
        if (getView() != null) {
            final ButtonWithProgressStatus button = (ButtonWithProgressStatus) getView().findViewById(R.id.fbmessStickerFamilyDescriptionAnsPrice_download);
            // The family counts as not bought only if its own flag and StickersManager both say
            // so.
            if ((family.isPremium()) && (!family.isPurchased()) &&
                    (!StickersManager.isPurchasedFamily(getOwnerActivity(), family.getFamilyId()))) {
                // Case #1: Premium family is still not purchased

                button.setBackgroundColors(
                        R.color.v4_tabs_invider_color,
                        R.color.v4_tabs_invider_color,
                        R.color.v3_grey);
                // The spinner stays until a price is found below or stopButtonProgress runs.
                button.startProgress();
                button.setEnabled(true);

                final Activity activity = getActivity();
                if (activity != null) {
                    final boolean isTablet = CommonUtils.isTablet(activity);
                    // Only phones move the buy item into the action bar, and only in landscape.
                    if (!isTablet) {
                        if (!CommonUtils.isPortrait(activity)) {
                            showMenuItems.set(true);
                        } else {
                            showMenuItems.set(false);
                        }
                        activity.invalidateOptionsMenu();
                    }
                }

                // The price table is keyed by product id; a missing table or entry leaves the
                // button spinning with its previous text.
                if (VelleviaForMessengerActivity.class.isInstance(getActivity())) {
                    final HashMap<String, SkuDetails> priceTable = ((VelleviaForMessengerActivity)getActivity()).
                            retrievePrices(new ArrayList<>(Collections.singletonList(family)));
                    if (priceTable != null) {
                        // Lookup uses getProductId, not the family id used elsewhere in this
                        // class.
                        final SkuDetails skuDetails = priceTable.get(family.getProductId());
                        if (skuDetails != null) {
                            // The localized price from SkuDetails is put into the
                            // download-with-price string.
                            button.setButtonText(getString(R.string.v4_19_fbmess_single_family_fragment_button_download_with_price, skuDetails.getPrice()));
                            button.stopProgress();
                        }
                    }
                }
            } else {
                // Case #2: Non-premium family, or premium family that already purchased
                button.setBackgroundColors(
                        R.color.v4_tabs_invider_color,
                        R.color.v4_tabs_invider_color);

                // Display 'purchased' or 'free'
                if (family.isPurchased()) {
                    // In this branch the family's own isPurchased flag chooses between the
                    // "purchased" and "free" labels.
                    button.setButtonText(getString(R.string.v4_19_fbmess_badge_purchased));
                } else {
                    button.setButtonText(getString(R.string.v4_19_fbmess_badge_free));
                }

                // Made visible only in this branch; the premium branch leaves visibility as it
                // was.
                button.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Returns null when detached, which several callers check for.
     */
    private VelleviaForMessengerActivity getOwnerActivity() {
        return (VelleviaForMessengerActivity) getActivity();
    }

    /**
     * Re-applies the title rules and the column table for the new orientation. It tells other
     * components about the orientation of the selected sticker and rescales a visible GIF player.
     */
    @Override
    public void onConfigurationChanged(final Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Fix the title accordingly to the orientation
        setTitleAtFragment();

        // Initiate columns based on new orientation & device type
        final VelleviaForMessengerActivity owner = getOwnerActivity();
        // Skipped entirely when the fragment is not attached.
        if (owner != null) {
            // The grid exists only once a family was loaded into the view.
            if (gridFamily != null) {
                // Same column table as in loadFamily: 2 or 3 on phones, 3 or 4 on tablets.
                if (CommonUtils.isPortrait(owner)) {
                    if (CommonUtils.isTablet(owner)) {
                        gridFamily.setNumColumns(3);
                    } else {
                        gridFamily.setNumColumns(2);
                    }
                } else {
                    if (CommonUtils.isTablet(owner)) {
                        gridFamily.setNumColumns(4);
                    } else {
                        gridFamily.setNumColumns(3);
                    }
                }
            }

            if (family != null) {
                if (adapter != null) {
                    // The orientation broadcast is sent 500 ms later with the selected sticker's
                    // em.
                    if (selectedPosition.get() != -1) {
                        final Sticker sticker = adapter.getItemValue(selectedPosition.get());
                        try {
                            final Handler handler = new Handler();
                            // The sticker is read now, so the broadcast uses the item that was
                            // selected at rotation time.
                            handler.postDelayed(new Runnable() {
                                public void run() {
                                    BroadcastMessageHelper.sendBroadcastMessageChangeOrientation(sticker.getEm());
                                }
                            }, 500);
                        } catch (final Exception e) {
                        }
                    }

                    // Re-scale big gif player (for rotation - if needed)
                    if ((gifPlayer != null) && (gifPlayer.getVisibility() == View.VISIBLE)) {
                        // Only when the big player is showing.
                        scaleGifPlayer(getActivity());
                    }
                } else {
                    // A known family without an adapter means the grid was never filled, so the
                    // whole view is loaded now.
                    loadFamily(family);
                }
            }
        }
    }

    // Broadcast purchase status receiver - as soon as we get a notification that the purchase status has changed
    // we also want to refresh the view (change button text, stop button progress, etc.)
    private BroadcastReceiver purchaseStatusChangeReceiver = new BroadcastReceiver() {
        // Handles the two actions registered in onAttach; other intents are ignored.
        @Override
        public void onReceive(final Context context, final Intent intent) {
            if (intent != null) {
                // The family is read again by id so the new purchase state comes from
                // StickersManager, and a full loadFamily then redraws the button and rebuilds the
                // grid.
                if ("StickerPurchaseStatusChanged".equals(intent.getAction())) {
                    // Update family from SM - purchase may be done
                    if (family != null) {
                        family = StickersManager.getFamily(context, family.getFamilyId());
                        loadFamily(family);
                    }
                } else if ("com.android.vellevia.BROADCAST_LOADING_STICKER".equals(intent.getAction())) {
                    // Ends the lock that a sticker tap or preview put on the grid.
                    if (gridFamily != null) {
                        gridFamily.setEnabled(true);
                    }
                }
            }
        }
    };

    // This function stops our button progress status only. It might be called externally as well if there is any issue with the purchase (stop the progress and leave the buy button as-is)
    public void stopButtonProgress() {
        // Does nothing without a view or without the button in it, so it can be called from
        // delayed callbacks after the view is gone.
        if (getView() != null) {
            final ButtonWithProgressStatus button = (ButtonWithProgressStatus) getView().findViewById(R.id.fbmessStickerFamilyDescriptionAnsPrice_download);
            if (button != null) {
                button.stopProgress();
            }
        }
    }

    // New view for stickers (big gif player)
    private void playSticker(@NonNull final Sticker sticker) {
        // Opens the big GIF overlay with a spinner, downloads the sticker GIF and shows it. No
        // failure handler is passed to the download.
        if (layoutGifPlayer != null) {
            layoutGifPlayer.setVisibility(View.VISIBLE);
        }

        if (gifPlayer != null) {
            // INVISIBLE rather than GONE, so the view keeps its place in the overlay while
            // loading.
            gifPlayer.setVisibility(View.INVISIBLE);
        }

        if (progress != null) {
            progress.setVisibility(View.VISIBLE);
        }

        // The success runnable does its work only if the fragment still has an activity.
        StickersManager.downloadStickerGif(
                getActivity(),
                sticker,

                // Success handler - When sticker has been loaded - tries to play it!
                new Runnable() {
                    @Override
                    public void run() {
                        // Checked because the download can finish after the fragment has been
                        // detached.
                        final Activity activity = getActivity();
                        if (activity != null) {
                            // Report this preview to the statistics
                            Statistics.onPreviewStickerViaFacebookMessenger(activity, sticker);

                            if (activity != null) {
                                try {
                                    final ApplicationConfiguration conf =
                                            ApplicationConfiguration.get(activity);
                                    // The app token picks the statistics channel: "vellevia"
                                    // counts as Vellevia, any other token as Messenger. A failure
                                    // here must not stop the preview.
                                    if (conf.getAppToken().equals("vellevia")) {
                                        GAStatistics.onPreviewContent(activity, GAStatistics.CHANNEL.VELLEVIA, sticker, null);
                                    } else {
                                        GAStatistics.onPreviewContent(activity, GAStatistics.CHANNEL.FB_MESSENGER, sticker, null);
                                    }
                                } catch (final Exception e) {
                                    if (Logger.LOG) {
                                        DebugUtils.throwIllegalStateInCaseOfDebug(e);
                                    }
                                }
                            }

                            // Draw the Gif if possible...
                            final File gifFile = FileStorageManager.getStickerGifAsFile(activity, sticker);
                            // Without a local file, or without the GIF view, only the grid lock
                            // below runs.
                            if (gifFile != null) {
                                if (gifPlayer != null) {
                                    // It might could happen that we won't be able to decode the GIF - in that case - try to use Picasso (maybe its static?)
                                    try {
                                        // Show the gif-player layout
                                        if (layoutGifPlayer != null) {
                                            layoutGifPlayer.setVisibility(View.VISIBLE);
                                        }
                                        // The whole file is read into memory to build the
                                        // GifDrawable.
                                        final byte[] fileBytes = FileStorageManager.fileToByteArray(gifFile);
                                        // If decoding fails, the catch block loads the same file
                                        // with Picasso as a still image.
                                        final GifDrawable gifFromBytes = new GifDrawable(fileBytes);

                                        // Shown only after decoding succeeds, then scaled for the
                                        // current orientation.
                                        gifPlayer.setImageDrawable(gifFromBytes);
                                        gifPlayer.setVisibility(View.VISIBLE);
                                        scaleGifPlayer(activity);

                                        BroadcastMessageHelper.
                                                sendBroadcastMessageStickerRefresh(sticker. getEm());

                                        if (progress != null) {
                                            progress.setVisibility(View.INVISIBLE);
                                        }
                                    } catch (final Exception e) {
                                        // Load the image with Picasso
                                        if (gifPlayer != null) {
                                            // Fallback path. It also shows the view, sends the
                                            // same refresh and hides the spinner.
                                            Picasso.
                                                    with(activity).
                                                    load(gifFile).
                                                    into(gifPlayer);
                                            gifPlayer.setVisibility(View.VISIBLE);
                                        }

                                        BroadcastMessageHelper.
                                                sendBroadcastMessageStickerRefresh(sticker.getEm());

                                        if (progress != null) {
                                            progress.setVisibility(View.INVISIBLE);
                                        }
                                    }
                                }
                            }

                            // The grid stays locked while the preview is open, until stopGifPlayer
                            // enables it.
                            if (gridFamily != null) {
                                gridFamily.setEnabled(false);
                            }
                        }
                    }
                },

                // Failure handler
                null);
    }

    /**
     * The body runs only with a non-null activity and an orientation other than landscape.
     */
    private void scaleGifPlayer(final Activity act) {
        if ((act != null) && (AppUtils.getScreenOrientation(act) != Configuration.ORIENTATION_LANDSCAPE)) {
            int width = UiUtils.getDeviceWidth(getActivity());
            int height = UiUtils.getDeviceHeight(getActivity());
            int min = Math.min(width, height);

            float scale = (min - CommonUtils.toPixelsFromDP(100, getActivity())) / 370.0f;

            scale = Math.max(1.0f, scale);
        }
    }

    /**
     * Clears the image, hides the overlay and re-enables the grid. It then broadcasts a refresh
     * with the selected sticker's em, or an empty string when nothing is selected.
     */
    private void stopGifPlayer() {
        if (gifPlayer != null) {
            // Releases the drawable so the animation doesn't keep running in a hidden view.
            gifPlayer.setImageBitmap(null);
        }
        if (layoutGifPlayer != null) {
            layoutGifPlayer.setVisibility(View.GONE);
        }
        if (gridFamily != null) {
            // The refresh broadcast below is sent only when the grid exists.
            gridFamily.setEnabled(true);

            if (adapter != null) {
                // Example: closing the overlay after a long press on item 2 broadcasts item 2's
                // em; closing it after a send, with the selection reset to -1, broadcasts "".
                if(selectedPosition.get() != -1) {
                    final Sticker sticker = adapter.getItemValue(selectedPosition.get());
                    BroadcastMessageHelper.sendBroadcastMessageStickerRefresh(sticker.getEm());
                } else {
                    BroadcastMessageHelper.sendBroadcastMessageStickerRefresh("");
                }
            }
        }
    }


    /**
     * Shows the loading view and hides and disables the Messenger button so it can't be tapped
     * again during the 1.5 s send window.
     */
    private void startLoadingAnimation() {
        if (getView() != null) {
            View loadingAnimation = getView().findViewById(R.id.loading_animation);
            if (loadingAnimation != null) {
                loadingAnimation.setVisibility(View.VISIBLE);
            }

            View messengerButton = getView().findViewById(R.id.messenger_send_button);
            if (messengerButton != null) {
                // INVISIBLE keeps the button's space, so the layout does not jump while the
                // animation runs.
                messengerButton.setVisibility(View.INVISIBLE);
                messengerButton.setEnabled(false);
            }
        }
    }

    /**
     * Reverses startLoadingAnimation and then closes the GIF player. Because of that, ending a
     * send also re-enables the grid.
     */
    private void stopLoadingAnimation() {
        if (getView() != null) {
            View loadingAnimation = getView().findViewById(R.id.loading_animation);
            if (loadingAnimation != null) {
                loadingAnimation.setVisibility(View.GONE);
            }

            View messengerButton = getView().findViewById(R.id.messenger_send_button);
            if (messengerButton != null) {
                messengerButton.setVisibility(View.VISIBLE);
                messengerButton.setEnabled(true);
            }

            // Runs only with a view, so a callback that fires after the view is gone leaves the
            // grid state as it is.
            stopGifPlayer();
        }
    }

    /**
     * Grid adapter over the stickers of one family. If none are stored locally it asks
     * StickersManager to fetch them from the server.
     */
    private class StickerFamiliesAdapter extends BaseAdapter {

        /**
         * Assigned only in the constructor; it may be null, which getCount treats as empty.
         */
        private final ArrayList<Sticker> stickers;

        /**
         * Reads the family's stickers. A null or empty result starts a server fetch: logged-in
         * users go through loginAsGuest first, and other users fetch directly.
         */
        private StickerFamiliesAdapter(@NonNull final VelleviaForMessengerActivity owner,
                                       @NonNull final String familyId) {
            stickers = StickersManager.getStickers(owner, familyId);
            if ((stickers == null) || stickers.isEmpty()) {
                // In case this family was not loaded yet...
                if (UserManager.isLoggedIn(owner)) {
                    // Inner class, so this reads the fragment's current host, not the owner
                    // argument.
                    final VelleviaForMessengerActivity act = getOwnerActivity();
                    if (act != null) {
                        act. loginAsGuest(new Runnable() {

                            @Override
                            public void run() {
                                StickersManager.retrieveStickersFromServer(owner);
                            }
                        }, true);
                    } else if (Logger.LOG){
                        DebugUtils.throwIllegalStateInCaseOfDebug(
                                "Unepxected state where OwnerActivity is either null or not VelleviaForMessengerActivity!");
                    }

                } else {
                    // The fetch starts without a callback here; the grid only changes when
                    // loadFamily builds a new adapter.
                    StickersManager.retrieveStickersFromServer(owner);
                }
            }
        }

        @Override
        public int getCount() {
            // A null list counts as zero items, so the grid stays empty until stickers are
            // available.
            return (stickers == null) ? 0 : stickers.size();
        }

        /**
         * Returns the sticker's em string rather than the Sticker; callers in this class use
         * getItemValue for the object.
         */
        @Override
        public String getItem(int position) {
            final Sticker value = getItemValue(position);
            return value.getEm();
        }

        @Override
        public long getItemId(int position) {
            final Sticker value = getItemValue(position);
            return value.getFamilyId().hashCode();
        }

        /**
         * No bounds check: pos must be between 0 and getCount()-1, or ArrayList throws.
         */
        private Sticker getItemValue(int pos) {
            return stickers.get(pos);
        }

        @Override
        public View getView(int position, View row, ViewGroup parent) {
            // Looks up the sticker for this position to build the row model.
            final Sticker sticker = stickers.get(position);

            final RowFactory.RowModelIf model;
            final boolean hasAudio = StickersManager.hasAudio(getActivity(), sticker.getFamilyId());
            if (hasAudio) {
                if (selectedPosition.get() == position) {
                    // The row model wraps the sticker's own position field and the sticker, typed
                    // as CATEGORY.
                    model = new ContentModel.Model(
                            sticker.getPosition(), null,
                            sticker, ContentModel.Type.CATEGORY);
                } else {
                    model = new ContentModel.Model(
                            sticker.getPosition(), null,
                            sticker, ContentModel.Type.CATEGORY);
                }
            } else {
                if (selectedPosition.get() == position) {
                    model = new ContentModel.Model(
                            sticker.getPosition(), null,
                            sticker, ContentModel.Type.CATEGORY);
                } else {
                    model = new ContentModel.Model(
                            sticker.getPosition(), null,
                            sticker, ContentModel.Type.CATEGORY);
                }
            }

            // RowFactory turns the model into the row view, receiving the recycled row and the
            // parent.
            return RowFactory.getView(model, getActivity(), position, row, parent);
        }
    }
}
