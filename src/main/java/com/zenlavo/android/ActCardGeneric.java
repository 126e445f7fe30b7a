package com.zenlavo.android;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v13.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.text.method.ScrollingMovementMethod;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.login.LoginManager;
import com.vellevia.android.R;
import com.vellevia.android.base.ApplicationConfiguration;
import com.vellevia.android.base.BetterActivity;
import com.vellevia.android.base.BroadcastMessageHelper;
import com.vellevia.android.base.ConnectivityReceiver;
import com.vellevia.android.base.Statistics;
import com.vellevia.android.base.routing.ActivitiesRouter;
import com.vellevia.android.base.tools.CommonUtils;
import com.vellevia.android.base.tools.Logger;
import com.vellevia.android.base.tools.VelleviaConstants;
import com.vellevia.android.base.tools.VelleviaSharedPreferences;
import com.vellevia.android.conversation_single.SingleConversationActivityCursor;
import com.vellevia.android.conversation_single.SingleConversationFragment;
import com.vellevia.android.core.DebugUtils;
import com.vellevia.android.core.ModelUtils;
import com.vellevia.android.custom_views.Dialogs;
import com.vellevia.android.custom_views.LazyLoadingCircularImageView;
import com.vellevia.android.custom_views.LazyLoadingImageView;
import com.vellevia.android.custom_views.ProfileLazyLoadingCircularImageView;
import com.vellevia.android.exceptions.BugHandler;
import com.vellevia.android.fonts.TypeFaces;
import com.vellevia.android.ifs.ResultHandler;
import com.vellevia.android.library_management.LibraryManagementClient;
import com.vellevia.android.playback.PlayerSession;
import com.vellevia.android.sdk_mplus.AffiliationManager;
import com.vellevia.android.sdk_mplus.GuestManager;
import com.vellevia.android.select_recipients.SelectRecipientsActivity;
import com.vellevia.android.stickers.StickersManager;
import com.vellevia.android.stickers.adapters.StickersByFamilyPagerAdapter;
import com.vellevia.android.stickers.models.Sticker;
import com.vellevia.android.stickers.models.StickerFamily;
import com.vellevia.android.stickers.tasks.GetStickerTask;
import com.vellevia.android.stickers.views.StickerFamilyTab;
import com.vellevia.android.tasks.SendContactListTask;
import com.vellevia.android.tasks.SendTransactionCommentTask;
import com.vellevia.android.tasks.UserCallbackTask;
import com.vellevia.android.tutorial.TutorialOverlayDialog;
import com.vellevia.android.utils.UiUtils;
import com.vellevia.models.ConversationRow;
import com.vellevia.models.DialogModel;
import com.vellevia.models.LightContact;

import java.util.Arrays;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicBoolean;

public class ActCardGeneric extends BetterActivity implements View.OnClickListener, BetterActivity.SupportsGuestUser {

    public static final int KEYBOARD_HEIGHT = 90;
    public static int ACTUAL_SIZE;
    private final HashMap<String, StickerFamily> familiesById = new HashMap<>();
    final AtomicBoolean isKeyboardVisible = new AtomicBoolean(false);
    private DialogModel dialogModel;
    private final AtomicBoolean INITIALIZED = new AtomicBoolean(false);
    int triggerHeight = 480;
    /**
     * This receiver closes the card after a sticker is sent, and switches to the classic sticker
     * panel when stickers start loading.
     */
    private final BroadcastMessageHelper.BroadcastReceiverWithSpecifcMessageTypes onStickerSend = new BroadcastMessageHelper.BroadcastReceiverWithSpecifcMessageTypes() {
        @Override
        public String[] getMessageTypes() {
            return new String[]{
                    "com.android.vellevia.STICKER_SEND",
                    "com.android.vellevia.BROADCAST_LOADING_STICKER"
            };
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            if (Logger.LOG)
                Logger.Log(getClass(), "onReceive", "Action=", intent.getAction());
            if (intent == null || intent.getAction() == null) {
                return;
            }

            try {
                if (intent.getAction().equals("com.android.vellevia.STICKER_SEND")) {
                    VelleviaSharedPreferences.setShouldUpdatePinnattas();
                    if (getWindow() != null) {
                        // Finishing is delayed by one second after a sticker is sent. The screen
                        // closes when playback is in progress, or when the activity and the
                        // current transaction are still present.
                        getWindow().getDecorView().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (AffiliationManager.isPlaybackInProgress()) {
                                    finish();
                                } else if (getActivity() != null && getTransaction() != null) {
                                    finish();
                                }
                            }
                        }, 1000);
                    }
                } else if (intent.getAction().equals("com.android.vellevia.BROADCAST_LOADING_STICKER")) {
                    // Hiding with ALL falls to the default case, which closes both panels. The
                    // classic panel is then reopened so its stickers are loaded again.
                    hideEmoticonKeyboard(StickersManager.STICKERS_TYPE.ALL);
                    showEmoticonKeyboard(StickersManager.STICKERS_TYPE.CLASSIC_STICKERS);
                }


            } catch (Exception ignored) {
            }
        }
    };

    /**
     * This listener tracks whether the soft keyboard is open and keeps the send-vellevia button in
     * step with the comment text.
     */
    private final ViewTreeObserver.OnGlobalLayoutListener onGlobalLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {

        int initialHeight = -1;
        private boolean firstTimeRun = true;

        @Override
        public void onGlobalLayout() {
            String extApp = null;
            if (getTransaction() != null && getTransaction().getOtherUser() != null && getTransaction().getOtherUser().isExternalApp()) {
                extApp = getTransaction().getOtherUser().getExternalApp();
            }
            if (initialHeight == -1) {
                // The threshold is one eighth of the scaled 960-unit screen height, cached on the
                // first layout pass. For example, if 960 units scale to 1920 px, the threshold is
                // 240 px. ACTUAL_SIZE must already be set before the first layout, which onCreate
                // ensures by assigning it before registering this listener.
                initialHeight = ACTUAL_SIZE / 8;
            }
            if (Logger.LOG)
                Logger.Log(getClass(), "onGlobalLayout", getPreview().getTop());
            // The soft keyboard is taken as open once the replay view's top moves above the
            // threshold. The send button is enabled only while the comment field is empty, which
            // matches the rule in the text watcher.
            if ((getPreview() != null && initialHeight > getPreview().getTop())) {
                isKeyboardVisible.set(true);
                if (getTextCommentField().getText().length() > 0) {
                    disableSendVelleviaButton();
                } else {
                    enableSendVelleviaButton(extApp);
                }
            } else {
                isKeyboardVisible.set(false);
                // The keyboard-hidden branch sets the send button state only on the first pass.
                // After that, the text watcher alone keeps it in step with the comment text.
                if (firstTimeRun) {
                    if (getTextCommentField().getText().length() > 0) {
                        disableSendVelleviaButton();
                    } else {
                        enableSendVelleviaButton(extApp);
                    }
                    firstTimeRun = false;
                }

            }
        }
    };

    public ProgressBar getProgressBar() {
        return (ProgressBar) findViewById(android.R.id.progress);
    }

    public ImageView getEmptyState() {
        return (ImageView) findViewById(R.id.empty_state);
    }

    protected LazyLoadingCircularImageView getOtherUserPhoto() {
        return (LazyLoadingCircularImageView) findViewById(R.id.otheruser_photo);
    }

    private ConversationRow getTransaction() {
        return PlayerSession.getCurrentTransaction();
    }

    private boolean isSenderTheLocalUser() {
        return getTransaction() != null && !getTransaction().isIncoming();
    }

    protected TextView getPreview() {
        return findTextViewById(R.id.replay_btn);
    }

    protected LazyLoadingImageView velleviaThumb() {
        return (LazyLoadingImageView) findImageViewById(R.id.vellevia_thumb);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (LibraryManagementClient.isLMFalvour()) {
            finish();
        }
        Statistics.onCardShow();
        if (isPortrait()) {
            setContentView(R.layout.v3_card_portrait);
        } else {
            setContentView(R.layout.v3_card_landscape);
        }
        ACTUAL_SIZE = UiUtils.toAndroidHeightLength(getApplicationContext(), 960);
        BroadcastMessageHelper.register(onStickerSend);
        getWindow().getDecorView().getViewTreeObserver().addOnGlobalLayoutListener(onGlobalLayoutListener);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // getAndSet makes the setup below run only once per instance. A later onStart, after the
        // activity returns from the background, keeps the views, sizes and listeners built the
        // first time.
        if (INITIALIZED.getAndSet(true)) {
            return;
        }
        try {
            View resume_trigger = findViewById(R.id.resume_trigger);
            // The resume trigger is 640 by 480 units, half the height of the 640 by 960 card.
            UiUtils.fixViewSize(resume_trigger, 640, triggerHeight);
            ProfileLazyLoadingCircularImageView senderPhoto = (ProfileLazyLoadingCircularImageView) findViewById(R.id.sender_photo);
            TextView senderName = findTextViewById(R.id.sender_name);
            TextView cardText = findTextViewById(R.id.card);
            String extApp = null;
            if (getTransaction() != null && getTransaction().getOtherUser() != null) {
                extApp = getTransaction().getOtherUser().getExternalApp();
            }
            cardText.setMovementMethod(new ScrollingMovementMethod());
            UiUtils.fixViewSize(senderPhoto, 87, 87);
            UiUtils.fixPositionTopLeft(senderPhoto, 40, 20);
            View sender_arrow_left = findViewById(R.id.sender_arrow_left);
            UiUtils.fixViewSize(sender_arrow_left, 7, 20);
            UiUtils.fixPositionTopLeft(sender_arrow_left, 80, 119);

            View cardWrapper = findViewById(R.id.card_wrapper);
            UiUtils.fixViewSize(cardWrapper, 480, Integer.MIN_VALUE);
            UiUtils.fixPositionMargin(cardWrapper, 40, 125, 116, 40);
            setSizeContent(true);

            UiUtils.fixFont(senderName, TypeFaces.createDefaultLight(getActivity()), 30, R.color.v3_card_send_name_textcolor, getActivity());
            UiUtils.fixFont(cardText, TypeFaces.createDefaultLight(getActivity()), 36, R.color.black, getActivity());

            View btn_back = findViewById(R.id.btn_back);
            UiUtils.fixViewSizeAndMarginTopAndLeft(btn_back, 45, 45, 26, 0);
            UiUtils.fixPositionRight(btn_back, 26);

            // keyboard measure
            setFullFunctionalKeyboard(extApp);

            UiUtils.fixViewSize(getPreview(), 108, 108);

            // The thumbnail is loaded only for non-portrait pinnattas and is hidden otherwise.
            if (getTransaction() != null && getTransaction().getVellevia() != null && !getTransaction().getVellevia().isPortrait()) {
                velleviaThumb().load(getTransaction().getVellevia().getThumbnailFull(), android.R.color.transparent);
                velleviaThumb().setVisibility(View.VISIBLE);
            } else {
                velleviaThumb().setVisibility(View.GONE);
            }

            boolean isOtherUserExternalApp = getTransaction() != null && getTransaction().getOtherUser() != null && getTransaction().getOtherUser().isExternalApp();
            // keyboard type if other user is from an other app
            if (getTransaction() == null || getTransaction().getOtherUser() == null) {
                hideSendButtons();
                if (Logger.LOG) {
                    DebugUtils.throwIllegalStateInCaseOfDebug("Other User should not be null!");
                }
            } else if (!isOtherUserExternalApp &&
                    GuestManager.isLoggedInAsGuest(getApplicationContext())) {
                hideSendButtons();
            } else if (isOtherUserExternalApp) {
                if (ApplicationConfiguration.get(getApplicationContext()).isExternalApplicationsSupported()) {
                    setKeyboardType(SingleConversationFragment.SINGLE_CONVERSATION_KEYBOARD_TYPE_SEND_VELLEVIA_ONLY, extApp);
                } else {
                    hideSendButtons();
                }
            } else {
                int keyboardType =
                        SingleConversationFragment.getKeyboardTypeForOtherUserProvider(getTransaction().getOtherUser());
                setKeyboardType(keyboardType, extApp);
            }


            senderPhoto.setHasPriority(true);
            // An external-app user with no image URL and the MESSAGE_PLUS key gets a fixed icon.
            // Every other case sets initials as a placeholder and then loads the URL.
            if (isOtherUserExternalApp) {
                String otherUserImage = getSendProfileImageUrl();
                if (ModelUtils.isEmptyOrNull(otherUserImage)) {
                    if (getTransaction().getOtherUser().getExternalApp().equals(VelleviaConstants.ExternalApp.MESSAGE_PLUS.key())) {
                        senderPhoto.setImageResource(VelleviaConstants.ExternalApp.MESSAGE_PLUS.getRecipientResId());
                    } else {
                        senderPhoto.setFriendInitials(getTransaction().getOtherUser().getBackgroundColor(), getTransaction().getOtherUser().getInitials());
                        senderPhoto.load(getSendProfileImageUrl(), null, null);
                    }
                } else {
                    senderPhoto.setFriendInitials(getTransaction().getOtherUser().getBackgroundColor(), getTransaction().getOtherUser().getInitials());
                    senderPhoto.load(getSendProfileImageUrl(), null, null);
                }
            } else {
                senderPhoto.setFriendInitials(getTransaction().getOtherUser().getBackgroundColor(), getTransaction().getOtherUser().getInitials());
                senderPhoto.load(getSendProfileImageUrl(), null, null);
            }


            // With card text, the name gets a trailing colon and the bubble is shown. Without it,
            // the arrow and bubble background are hidden, and the name is given the photo's
            // 87-unit height.
            if (CommonUtils.hasText(getCardText())) {
                senderName.setText(ModelUtils.strFormat("%s:", getSenderName()));
                cardText.setText(getCardText());

                cardText.setVisibility(View.VISIBLE);
                setSizeContent(true);


            } else {
                senderName.setText(getSenderName());
                cardText.setVisibility(View.GONE);
                findViewById(R.id.sender_arrow_left).setVisibility(View.GONE);
                findViewById(R.id.card_wrapper).setBackgroundColor(Color.TRANSPARENT);

                // Sender name center positioning.
                UiUtils.fixViewSize(senderName, Integer.MIN_VALUE, 87);
            }


            // These listeners are attached only once, because the setup is guarded by INITIALIZED.
            for (int resId : new int[]{R.id.btn_back, R.id.replay_btn, R.id.resume_trigger}) {
                findViewById(resId).setClickable(true);
                findViewById(resId).setOnClickListener(this);
            }

            TextView textPreview = findTextViewById(R.id.replay_btn);
            UiUtils.fixFont(textPreview, TypeFaces.createRobotoCondensedBold(getActivity()), 20, R.color.v4_333333, getActivity());
            textPreview.setText(getString(R.string.v4_13_replay));
            textPreview.measure(0, 0);
            // Both dimensions come from the measured label width plus 20, so the replay button is
            // a square sized to its text.
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(textPreview.getMeasuredWidth() + 20, textPreview.getMeasuredWidth() + 20);
            params.addRule(RelativeLayout.CENTER_IN_PARENT);
            textPreview.setLayoutParams(params);

            // The on-card dialog is shown only when it is unconsumed, has both title and text, and
            // one of them is longer than one character.
            if (getTransaction() != null && getTransaction().getOnCardShowDialog() != null && !getTransaction().getOnCardShowDialog().isConsumed() && getTransaction().getOnCardShowDialog().getText() != null && getTransaction().getOnCardShowDialog().getTitle() != null &&
                    (getTransaction().getOnCardShowDialog().getText().length() > 1 || getTransaction().getOnCardShowDialog().getTitle().length() > 1)) {

                dialogModel = getTransaction().getOnCardShowDialog();
                if (dialogModel != null && (!dialogModel.isConsumed() || getTransaction() != null) && !dialogModel.isConsumed(getTransaction().getMessageId())) {
                    // A dialog with no answers gets a single OK button and is not marked consumed
                    // here.
                    if (dialogModel.getAnswers().isEmpty()) {
                        Dialogs.questionConfirmPhone(getActivity(), dialogModel
                                .getTitle(), dialogModel.getText(), getString(android.R.string.ok), null, "", null);
                    } else {

                        Dialogs.questionConfirmPhone(getActivity(), dialogModel
                                .getTitle(), dialogModel.getText(), getString(R.string.v2_yes), new Runnable() {
                            @Override
                            public void run() {
                                // Yes marks the dialog consumed for this message id.
                                // connectFacebook starts a Facebook login with read permissions;
                                // any other type reports true through UserCallbackTask.
                                dialogModel.consume(getTransaction().getMessageId());
                                if (dialogModel.getType().equals("connectFacebook")) {
                                    LoginManager.getInstance().logInWithReadPermissions(
                                            getActivity(), Arrays.asList(VelleviaConstants.FACEBOOK_READ_PERMISSIONS));
                                } else {
                                    new UserCallbackTask(getActivity(), dialogModel) {
                                        @Override
                                        protected void _onPostExecute(Boolean result) {
                                            super._onPostExecute(result);
                                            if (!hasError()) {
                                                SendContactListTask.startCopyingLocalContacts(getActivity());
                                                Dialogs.questionConfirmPhone(getActivity(), getString(R.string.v2_3_5_question_connect_network_yes_title), getString(R.string.v2_3_5_question_connect_network_yes_message), getString(android.R.string.ok), null, "", null);
                                            }
                                        }
                                    }.executeIt(true);
                                }
                            }
                        }, getString(R.string.v2_no), new Runnable() {
                            @Override
                            public void run() {
                                // No on a connectFacebook dialog does nothing and leaves it
                                // unconsumed. Other types are consumed and report false.
                                if (!dialogModel.getType().equals("connectFacebook")) {

                                    dialogModel.consume(getTransaction().getMessageId());
                                    new UserCallbackTask(getActivity(), dialogModel) {
                                        @Override
                                        protected void _onPostExecute(Boolean result) {
                                            super._onPostExecute(result);
                                            if (!hasError()) {
                                                SendContactListTask.startCopyingLocalContacts(getActivity());
                                                Dialogs.questionConfirmPhone(getActivity(), getString(R.string.v2_3_5_question_connect_network_no_title), getString(R.string.v2_3_5_question_connect_network_no_message), getString(android.R.string.ok), null, "", null);
                                            }
                                        }
                                    }.executeIt(false);
                                }

                            }
                        });
                    }
                }
            }

        } catch (Exception e) {
            // Debug builds rethrow setup failures, while release builds only report them, leaving
            // the card partly set up.
            if (Logger.LOG) {
                DebugUtils.throwIllegalStateInCaseOfDebug(e);
            } else {
                BugHandler.sendException(e);
            }
        }

    }

    @Override
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    @SuppressWarnings("deprecation")
    protected void _onDestroy() {
        BroadcastMessageHelper.unregister(onStickerSend);
        // removeOnGlobalLayoutListener only exists from API 16 (Jelly Bean), so older devices need
        // the deprecated name. The listener and the broadcast receiver were both added in onCreate
        // and are removed here.
        if (CommonUtils.isAdroidNewerThan16()) {
            getWindow().getDecorView().getViewTreeObserver().removeOnGlobalLayoutListener(onGlobalLayoutListener);
        } else {
            getWindow().getDecorView().getViewTreeObserver().removeGlobalOnLayoutListener(onGlobalLayoutListener);
        }
    }

    /**
     * Both branches use the same bottom padding of half of 110 units. The thumbnail is 640 by 960
     * units when setMatch is true, and 640 by 480 otherwise.
     */
    private void setSizeContent(boolean setMatch) {
        View content = findViewById(R.id.content);
        View vellevia = findViewById(R.id.vellevia_thumb);
        int width = 640;
        int height = 960;
        if (!setMatch) {
            content.setPadding(0, 0, 0, UiUtils.toAndroidLength(getApplicationContext(), 110) / 2);
            UiUtils.fixViewSize(vellevia, width, triggerHeight);
        } else {
            content.setPadding(0, 0, 0, UiUtils.toAndroidLength(getApplicationContext(), 110) / 2);
            UiUtils.fixViewSize(vellevia, width, height);
        }
    }

    public void replyVellevia(View v) {
        Statistics.onCardReplyWithVellevia();
        // Result codes tell the caller which action closed the card: RESULT_REPLY for reply,
        // RESULT_OK for resume, RESULT_REPLAY for replay, and RESULT_CANCELED for close. Because
        // RESULT_OK is -1 and RESULT_CANCELED is 0, the codes 1 and 3 never clash with them.
        setResult(SingleConversationActivityCursor.RESULT_REPLY);
        finish();
    }

    public void close(View v) {
        setResult(RESULT_CANCELED);
        if (AffiliationManager.isPlaybackInProgress()) {
            finish();
        } else {
            // The conversation is opened only outside playback and when a thread id exists. The
            // card always finishes.
            if (getTransaction() != null && !ModelUtils.isEmptyOrNull(getTransaction().getThreadId())) {
                ActivitiesRouter.gotoSingleConversation(getActivity(), getTransaction().getThreadId(), null);

            }
            finish();
        }

    }

    public void resumeVellevia(View v) {
        setResult(RESULT_OK);
        finish();
    }

    public void replay(View v) {
        setResult(SingleConversationActivityCursor.RESULT_REPLAY);
        finish();
    }

    /**
     * Subclasses may override this. Here the portrait layout is always chosen.
     */
    protected boolean isPortrait() {
        return true;
    }

    /**
     * The result is never null; a missing transaction or card gives an empty string.
     */
    private String getCardText() {
        String sendCard;

        if (getTransaction() != null) {
            sendCard = getTransaction().getCard();

            // may be empty
            if (sendCard == null || sendCard.length() == 0) {
                sendCard = "";
            }
        } else {
            sendCard = "";
        }
        return sendCard;
    }

    /**
     * For an outgoing card the local user's name is used. Any exception is reported, and the name
     * falls back to whatever was set so far, starting from an empty string.
     */
    private String getSenderName() {
        String senderName = "";
        try {
            if (isSenderTheLocalUser()) {
                senderName = VelleviaSharedPreferences.getFullName(this);
            } else {
                if (getTransaction() != null) {
                    if (getTransaction() != null && getTransaction().getOtherUser() != null) {
                        senderName = getTransaction().getOtherUser().getFullName();
                    }
                } else {
                    senderName = "";
                }
            }
        } catch (Exception e) {
            BugHandler.sendException(e);
        }
        return senderName;
    }

    /**
     * For another user, a stored contact with the same first and last name is preferred over the
     * transaction's contact. The result is null when there is no transaction or other user.
     */
    private String getSendProfileImageUrl() {
        String profileImageUrl;
        if (isSenderTheLocalUser()) {
            profileImageUrl = VelleviaSharedPreferences.getProfileImageUrl(this);
        } else {
            ConversationRow transaction = getTransaction();
            if (transaction != null && transaction.getOtherUser() != null) {
                LightContact contact = transaction.getOtherUser();
                if (contact != null) {
                    if (!ModelUtils.isEmptyOrNull(contact.getFirstName())) {
                        LightContact temp_contact = LightContact.checkIfUserExist(getActivity(), contact.getFirstName(), contact.getLastName());
                        if (temp_contact != null) {
                            contact = temp_contact;
                        }
                    }
                    return contact.getProfileImageUrlSmall();
                } else {
                    profileImageUrl = null;
                }
            } else {
                profileImageUrl = null;
            }
        }
        return profileImageUrl;
    }

    /**
     * Only the classic and audio types can report visible; any other type gives false.
     */
    public boolean isEmoticonKeyboardVisisble(StickersManager.STICKERS_TYPE type) {
        boolean selected = false;
        switch (type) {
            case CLASSIC_STICKERS:
                selected = getStickerButton().isSelected();
                break;
            case AUDIO_STICKERS:
                selected = getStickerAudioButton().isSelected();
                break;
        }
        return selected;
    }

    public void hideEmoticonKeyboard(StickersManager.STICKERS_TYPE type) {
        if (type != null) {
            switch (type) {
                case CLASSIC_STICKERS:
                    if (getStickerButton().isSelected()) {
                        onShowHideKeyboard(false, false);
                    } else {
                        onShowHideKeyboard(true, false);
                    }
                    break;
                case AUDIO_STICKERS:
                    if (getStickerAudioButton().isSelected()) {
                        onShowHideKeyboard(false, false);

                    } else {
                        onShowHideKeyboard(false, true);
                    }
                    break;
                // Null, ALL and any other type close both panels.
                default:
                    onShowHideKeyboard(false, false);
                    break;
            }
        } else {
            onShowHideKeyboard(false, false);
        }
    }

    /**
     * Both buttons are deselected first, so at most one sticker panel is ever marked selected. The
     * panels are hidden only when neither type is requested. Showing a type reloads its stickers,
     * dismisses the soft keyboard and clears focus from the comment field.
     */
    public void onShowHideKeyboard(boolean emoticonShow, boolean emoticonAudioShow) {
        getStickerButton().setSelected(false);
        getStickerAudioButton().setSelected(false);
        if (!emoticonShow && !emoticonAudioShow) {
            getStickerViewPager().setVisibility(View.GONE);
            getStickerFamilyTabs().setVisibility(View.GONE);
            getLayoutStickerTabs().setVisibility(View.GONE);
        }
        if (emoticonShow) {

            getStickerButton().setSelected(true);
            loadStickers(StickersManager.STICKERS_TYPE.CLASSIC_STICKERS);

            hideKeyboard();
            getTextCommentField().clearFocus();
        }
        if (emoticonAudioShow) {
            getStickerAudioButton().setSelected(true);
            loadStickers(StickersManager.STICKERS_TYPE.AUDIO_STICKERS);

            hideKeyboard();

            getTextCommentField().clearFocus();
        }
    }

    /**
     * This does nothing when no view has focus.
     */
    private void hideKeyboard() {
        View view = this.getActivity().getCurrentFocus();
        if (view != null) {
            InputMethodManager inputManager = (InputMethodManager) this.getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            inputManager.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    public void showEmoticonKeyboard(StickersManager.STICKERS_TYPE type) {
        switch (type) {
            case CLASSIC_STICKERS:
                onShowHideKeyboard(true, false);
                break;
            case AUDIO_STICKERS:
                onShowHideKeyboard(false, true);
                break;
        }
    }

    @Override
    public boolean _onKeyDown(int keyCode, KeyEvent event) {
        // Back is always consumed. The first press closes an open sticker panel, and the next
        // press leaves the card.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (getActivity() != null) {
                if (getStickerButton() != null && getStickerAudioButton() != null) {
                    if (getStickerButton().isSelected() || getStickerAudioButton().isSelected()) {
                        // The buttons are selected so we have to hide the keyboard
                        hideEmoticonKeyboard(null);
                    } else {
                        // The buttons un-selected so we need to close
                        if (AffiliationManager.isPlaybackInProgress()) {
                            finish();
                        } else {
                            close(null);
                        }
                    }
                } else {

                    if (AffiliationManager.isPlaybackInProgress()) {
                        finish();
                    } else {
                        close(null);
                    }
                }
            }
            return true;
        }
        return false;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_back:
                close(v);
                break;
            case R.id.replay_btn:
                replay(v);
                break;
            case R.id.resume_trigger:
                resumeVellevia(v);
                break;
            case R.id.sendComment:
                // An empty comment only shows a toast, and nothing is sent.
                if (getTextCommentField() != null) {
                    String textComment = getTextCommentField().getText().toString();
                    if (ModelUtils.isEmptyOrNull(textComment)) {
                        Dialogs.makeCustomToast(getActivity(), getString(R.string.v4_8_0_text_comment_enter_at_least_one_character), Toast.LENGTH_LONG, true);
                    } else {
                        int inputType = getTextCommentField().getInputType();
                        // TYPE_NULL blocks editing while the comment is sent. The saved type is
                        // restored on both success and error. Success also clears the text, while
                        // error keeps it and puts focus back in the field.
                        getTextCommentField().setInputType(InputType.TYPE_NULL);
                        new SendComment(getTransaction(), null, textComment, new Runnable() {

                            @Override
                            public void run() {
                                getTextCommentField().setInputType(inputType);
                                getTextCommentField().setText("");
                            }

                        }, new Runnable() {

                            @Override
                            public void run() {
                                getTextCommentField().setInputType(inputType);
                                getTextCommentField().requestFocusFromTouch();
                            }

                        }).executeIt();
                    }
                }
                break;
            case R.id.sendVelleviaButton:
            // The label id goes to the same reply action as the button.
            case R.id.sendVellevia: // this is the label
                SelectRecipientsActivity.setSendingType(null, getApplicationContext());
                replyVellevia(v);
                break;
            case R.id.stickersAudioButton:
                if (isEmoticonKeyboardVisisble(StickersManager.STICKERS_TYPE.AUDIO_STICKERS)) {
                    hideEmoticonKeyboard(StickersManager.STICKERS_TYPE.AUDIO_STICKERS);
                } else {
                    showEmoticonKeyboard(StickersManager.STICKERS_TYPE.AUDIO_STICKERS);
                }
                break;
            case R.id.stickersButton:
                if (isEmoticonKeyboardVisisble(StickersManager.STICKERS_TYPE.CLASSIC_STICKERS)) {
                    hideEmoticonKeyboard(StickersManager.STICKERS_TYPE.CLASSIC_STICKERS);
                } else {
                    showEmoticonKeyboard(StickersManager.STICKERS_TYPE.CLASSIC_STICKERS);
                }
                break;
            case R.id.add_more_sticker:
                ActivitiesRouter.gotoStickerPremium(getActivity());
                break;
        }
    }

    protected ImageView getStickerButton() {
        return (ImageView) findViewById(R.id.stickersButton);
    }

    protected ImageView getStickerAudioButton() {
        return (ImageView) findViewById(R.id.stickersAudioButton);
    }

    protected Button getTextCommentSendButton() {
        return (Button) findViewById(R.id.sendComment);
    }

    protected View getSendVelleviaButton() {
        return findViewById(R.id.sendVelleviaButton);
    }

    protected TextView getTextSendVelleviaLabel() {
        return findTextViewById(R.id.sendVellevia);
    }

    protected EditText getTextCommentField() {
        return (EditText) findViewById(R.id.editComment);
    }

    public ViewPager getStickerViewPager() {
        return (ViewPager) findViewById(R.id.vpPager);
    }

    public StickerFamilyTab getStickerFamilyTabs() {
        return (StickerFamilyTab) findViewById(R.id.tabs);
    }

    public LinearLayout getLayoutStickerTabs() {
        return (LinearLayout) findViewById(R.id.layout_tabs);
    }

    private void disableSendVelleviaButton() {
        getSendVelleviaButton().setBackgroundResource(R.color.v4_cfcfcf);
        getSendVelleviaButton().setEnabled(false);
    }

    private void enableSendVelleviaButton(String extApp) {

        VelleviaConstants.ExternalApp externalApp = VelleviaConstants.ExternalApp.decode(extApp);
        if (externalApp != null) {
            getSendVelleviaButton().setBackgroundResource(externalApp.getSendButtonDrawableRes());
        } else {

            getSendVelleviaButton().setBackgroundResource(R.drawable.send_vellevia_button_background);
        }
        getSendVelleviaButton().setEnabled(true);

    }

    protected void loadStickers(final StickersManager.STICKERS_TYPE type) {
        // Families of every type are counted here, not just the requested one. If any are stored,
        // they are shown at once and refreshed in the background when connected and stale. In the
        // LM flavour the refresh binds again, while GetStickerTask does not.
        if (StickersManager.getNumberOfFamilies(getApplicationContext(), StickersManager.STICKERS_TYPE.ALL) > 0) {
            bindStickersIntoUI(type);

            // refresh when the stored families are stale
            if (ConnectivityReceiver.isConnected() && StickersManager.isStale(getActivity())) {
                if (LibraryManagementClient.isLMFalvour()) {
                    LibraryManagementClient.getStickers(getActivity(), new ResultHandler<Boolean>() {

                        @Override
                        public void handle(Boolean value) {
                            bindStickersIntoUI(type);
                        }

                        @Override
                        public void handleException(Exception exception) {
                        }
                    });

                } else {
                    new GetStickerTask(getActivity()).executeIt();
                }

            }
        } else {
            // With nothing stored and no connection, no stickers are bound and the panel stays as
            // it was.
            if (ConnectivityReceiver.isConnected()) {
                if (LibraryManagementClient.isLMFalvour()) {

                    LibraryManagementClient.getStickers(getActivity(), new ResultHandler<Boolean>() {

                        @Override
                        public void handle(Boolean value) {
                            bindStickersIntoUI(type);
                        }

                        // Errors from the library client are ignored, so the panel stays unbound.
                        @Override
                        public void handleException(Exception exception) {
                        }
                    });

                } else {

                    new GetStickerTask(getActivity()) {
                        @Override
                        protected void _onPostExecute(Void result) {
                            super._onPostExecute(result);
                            if (!hasError()) {
                                bindStickersIntoUI(type);
                            } else {
                                if (Logger.LOG) {
                                    DebugUtils.throwIllegalStateInCaseOfDebug(getException());
                                } else {
                                    BugHandler.sendExceptionMessage("Sticker Load Exception", "Couldn't load sticker from server", this.getException());
                                }
                            }
                        }
                    }.executeIt();
                }

            }
        }
    }

    /**
     * This returns without change when the layout has no pager or tabs. Each call builds a new
     * adapter, but all adapters share familiesById.
     */
    protected void bindStickersIntoUI(@NonNull StickersManager.STICKERS_TYPE type) {
        if (getStickerViewPager() == null || getStickerFamilyTabs() == null) {
            return;
        }

        FragmentStatePagerAdapter adapterViewPager = new StickersByFamilyPagerAdapter(getActivity().getFragmentManager(), getStickerFamilyTabs(), type, getTransaction(), getActivity(), familiesById);

        getStickerViewPager().removeAllViews();
        getStickerViewPager().setAdapter(adapterViewPager);
        ViewGroup.LayoutParams layoutParams = getStickerViewPager().getLayoutParams();
        // The pager is two sticker rows of 110 units plus three 30-unit gaps. Each part is
        // converted separately, so the result is roughly 220 + 90 = 310 units after scaling.
        layoutParams.height = UiUtils.toAndroidLength(getApplicationContext(), 110) * 2 + (UiUtils.toAndroidLength(getApplicationContext(), 30) * 3);
        getStickerViewPager().setLayoutParams(layoutParams);
        getStickerFamilyTabs().setViewPager(getStickerViewPager());
        UiUtils.fixViewSize(getLayoutStickerTabs(), 640, 85);
        ImageView imageAddSticker = (ImageView) findViewById(R.id.add_more_sticker);
        UiUtils.fixViewSize(imageAddSticker, 85, 85);
        imageAddSticker.setOnClickListener(this);

        getStickerFamilyTabs().setDividerColorResource(R.color.vellevia_color);
        getStickerFamilyTabs().setIndicatorColorResource(R.color.vellevia_color);

        getStickerViewPager().setVisibility(View.VISIBLE);
        getLayoutStickerTabs().setVisibility(View.VISIBLE);
        final int numberOfFamily = StickersManager.getNumberOfFamilies(getActivity(), type);

        // Different tutorial steps are used for one family and for several families. Each step is
        // shown only until preferences record it as shown.
        if (numberOfFamily > 1) {
            showTutorialStickers(true);
        } else {
            showTutorialStickers(false);
        }

    }

    private void showTutorialStickers(boolean hasSeveralFamilies) {
        String step = "Stickers";
        if (hasSeveralFamilies) {
            step = "StickersFamilies";
        }
        if (!VelleviaSharedPreferences.isTutorialStepShown(step)) {
            final BetterActivity activity = getActivity();

            TutorialOverlayDialog overlay = new TutorialOverlayDialog(activity, step);
            overlay.show();
        }
    }

    private void setKeyboardType(int keyboardType, String extApp) {
        if (Logger.LOG) {
            Logger.Log(getClass(), "setKeyboardType", "keyboardType=", keyboardType);
        }
        // Only SEND_VELLEVIA_ONLY gives the vellevia-only keyboard; every other value gives the
        // full keyboard. The external-app path always passes it.
        boolean onlyVellevia = keyboardType == SingleConversationFragment.SINGLE_CONVERSATION_KEYBOARD_TYPE_SEND_VELLEVIA_ONLY;
        LinearLayout linearKeyboard = (LinearLayout) this.findViewById(R.id.keyboard);
        linearKeyboard.setVisibility(View.VISIBLE);
        if (onlyVellevia) {
            setSendVelleviaOnlyKeyboard();
        } else {
            setFullFunctionalKeyboard(extApp);
        }


    }

    /**
     * The comment row, both sticker buttons and the send button are hidden; the keyboard
     * container's visibility is left as it is.
     */
    private void hideSendButtons() {
        if (Logger.LOG) {
            Logger.Log(getClass(), "hideSendButtons");
        }
        LinearLayout linearComment = (LinearLayout) this.findViewById(R.id.layoutComment);
        linearComment.setVisibility(View.GONE);

        findViewById(R.id.stickersButton).setVisibility(View.GONE);
        findViewById(R.id.stickersAudioButton).setVisibility(View.GONE);

        this.getSendVelleviaButton().setVisibility(View.GONE);


    }

    private void setSendVelleviaOnlyKeyboard() {

        if (Logger.LOG) {
            Logger.Log(getClass(), "setSendVelleviaOnlyKeyboard");
        }

        LinearLayout linearComment = (LinearLayout) this.findViewById(R.id.layoutComment);
        linearComment.setVisibility(View.GONE);

        findViewById(R.id.stickersButton).setVisibility(View.GONE);
        findViewById(R.id.stickersAudioButton).setVisibility(View.GONE);

        // When vellevia is the only option, the send button takes the full 650-unit row. In the
        // full keyboard it is 430 units wide, beside two 110-unit sticker buttons (430 + 220 =
        // 650).
        UiUtils.fixViewSize(this.getSendVelleviaButton(), 650, 90);
        this.getSendVelleviaButton().setClickable(true);
        this.getSendVelleviaButton().setOnClickListener(this);

        TextView send_vellevia_btn_text = this.findTextViewById(R.id.sendVellevia);
        UiUtils.fixFont(send_vellevia_btn_text,
                TypeFaces.createDefaultLight(getActivity()), 30, R.color.white, getActivity());
        String extApp = null;
        if (getTransaction() != null && getTransaction().getOtherUser() != null && getTransaction().getOtherUser()
                .isExternalApp()) {
            extApp = getTransaction().getOtherUser().getExternalApp();
        }
        String app;
        VelleviaConstants.ExternalApp externalApp = VelleviaConstants.ExternalApp.decode(extApp);
        if (externalApp != null) {
            app = getString(R.string.v4_13_send_vellevia_via, getString(externalApp.getTitleResId()));
            getSendVelleviaButton().setBackgroundResource(externalApp.getSendButtonDrawableRes());
            send_vellevia_btn_text.setCompoundDrawablesWithIntrinsicBounds(externalApp.getIconResId(), 0, 0, 0);
        } else {
            if (Logger.LOG) {
                Logger.Log(getClass(), "setSendVelleviaOnlyKeyboard", "extApp=" + extApp);
            }
            app = getString(R.string.home_shortcut_suggestion_send_title);
            getSendVelleviaButton().setBackgroundResource(R.drawable.send_vellevia_button_background);
        }
        send_vellevia_btn_text.setText(app.toUpperCase());
    }

    private void setFullFunctionalKeyboard(String extApp) {
        if (Logger.LOG) {
            Logger.Log(getClass(), "setFullFunctionalKeyboard");
        }
        LinearLayout linearComment = (LinearLayout) this.findViewById(R.id.layoutComment);
        linearComment.setVisibility(View.VISIBLE);

        findViewById(R.id.stickersButton).setVisibility(View.VISIBLE);
        findViewById(R.id.stickersAudioButton).setVisibility(View.VISIBLE);

        LinearLayout linearKeyboard = (LinearLayout) this.findViewById(R.id.keyboard);
        linearKeyboard.setVisibility(View.VISIBLE);

        UiUtils.fixFont(getTextCommentField(), TypeFaces.createDefaultLight(getActivity()), 30, R.color.v3_333333, getActivity());
        UiUtils.fixFont(getTextCommentSendButton(), TypeFaces.createDefaultLight(getActivity()), 26, android.R.color.white, getActivity());

        UiUtils.fixViewSize(getTextCommentSendButton(), 110, 60);
        UiUtils.fixPositionMargin(getTextCommentSendButton(), 10, 15, 15, 10);

        // Comments are limited to 4 visible lines and 180 characters. This filter array replaces
        // any filters already on the field.
        getTextCommentField().setMaxLines(4);
        InputFilter[] fArray = new InputFilter[1];
        fArray[0] = new InputFilter.LengthFilter(180);
        getTextCommentField().setFilters(fArray);
        // Focusing the comment field closes the sticker panels, and losing focus hides the soft
        // keyboard.
        getTextCommentField().setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    onShowHideKeyboard(false, false);
                } else {
                    hideKeyboard();
                }

            }
        });
        getTextCommentField().addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // While the field has text, the send-vellevia button is disabled and the comment
                // send button is shown with tighter margins. Clearing the text reverses both.
                if (s.length() > 0) {
                    disableSendVelleviaButton();
                    getTextCommentSendButton().setVisibility(View.VISIBLE);
                    UiUtils.fixPositionMargin(getTextCommentField(), 5, 20, 20, 5);
                } else {
                    enableSendVelleviaButton(extApp);
                    getTextCommentSendButton().setVisibility(View.GONE);
                    UiUtils.fixPositionMargin(getTextCommentField(), 20, 20, 20, 20);
                }


            }

        });
        UiUtils.fixPositionMargin(getTextCommentField(), 20, 25, 25, 20);
        getTextCommentSendButton().setClickable(true);
        getTextCommentSendButton().setOnClickListener(this);


        int[] keyBoardButtonView =
                new int[]{R.id.stickersButton, R.id.stickersAudioButton};
        for (int resId : keyBoardButtonView) {
            View buttonView = findViewById(resId);
            UiUtils.fixViewSize(buttonView, 110, 90);
            // Inside a 110 by 90 unit button, padding of 33 on each side and 25 on top and bottom
            // leaves a 44 by 40 unit icon area.
            int paddingTopBottom = UiUtils.toAndroidLength(getApplicationContext(), 25);
            int paddingLeftRight = UiUtils.toAndroidLength(getApplicationContext(), 33);
            buttonView.setPadding(paddingLeftRight, paddingTopBottom, paddingLeftRight,
                    paddingTopBottom);
            buttonView.setClickable(true);
            buttonView.setSelected(false);
            buttonView.setOnClickListener(this);
        }

        UiUtils.fixViewSize(this.getSendVelleviaButton(), 430, 90);
        this.getSendVelleviaButton().setClickable(true);
        this.getSendVelleviaButton().setOnClickListener(this);
        // The label never takes focus.
        this.getTextSendVelleviaLabel().setFocusable(false);
        this.getTextSendVelleviaLabel().setFocusableInTouchMode(false);
        UiUtils.fixFont(this.getTextSendVelleviaLabel(),
                TypeFaces.createDefaultLight(getActivity()), 30, R.color.white, getActivity());
    }

    /**
     * This sends the comment as a background task and alerts when there is no internet connection.
     * Its hook for hiding the sticker panel closes every panel.
     */
    private class SendComment extends SendTransactionCommentTask<ActCardGeneric> {

        public SendComment(@NonNull ConversationRow replyToTransaction, Sticker emoticon, String comment, @NonNull Runnable onSuccess, @NonNull Runnable onError) {
            super(replyToTransaction, emoticon, comment, onSuccess, onError);
        }

        @Override
        protected ActCardGeneric getActivity() {
            return ActCardGeneric.this;
        }

        @Override
        protected boolean isBackground() {
            return true;
        }

        @Override
        protected boolean shouldAlertNoInternetConnection() {
            return true;
        }

        @Override
        protected void hideEmoticonKeyboard() {
            ActCardGeneric.this.hideEmoticonKeyboard(null);
        }

        @Override
        protected void _onPreExecute() {
            super._onPreExecute();
            if (ModelUtils.isEmptyOrNull(newConversationRow.getText())) {
                // no text means a sticker is being sent
                hideEmoticonKeyboard();
            }
        }

        @Override
        protected final void _onPostExecute(ConversationRow result) {
            // On success the vellevia list is flagged for update, and the card finishes after one
            // second.
            super._onPostExecute(result);
            if (!hasError()) {
                VelleviaSharedPreferences.setShouldUpdatePinnattas();
                ActCardGeneric.this.getWindow().getDecorView().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (AffiliationManager.isPlaybackInProgress()) {
                            ActCardGeneric.this.finish();
                        } else {
                            ActCardGeneric.this.finish();

                        }
                    }
                }, 1000);

            }

        }


    }

}
