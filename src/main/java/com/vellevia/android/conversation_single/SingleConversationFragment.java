/*
 * Shows one conversation thread as a list built from a local database cursor, with an input bar
 * below it that holds a text comment field, sticker panels and a Send Vellevia button. Server
 * fetch tasks save newer or older rows into the database, and lifecycle callbacks and broadcasts
 * then call reloadCursor. reloadCursor queries the thread again, compares the bounds MIN_PREVIOUS,
 * MAX_SENT_ON and PREVIOUS_COUNT with the last accepted ones, and swaps a changed cursor into
 * FragmentListAdapter on the UI thread. Atomic flags are shared by the broadcast receiver, the
 * scroll listener and the async tasks; they allow one server call at a time and decide whether the
 * list jumps to the bottom, returns to a saved position or shows the new-messages pill. The
 * adapter puts a synthetic row at position 0, so cursor row i appears at list position i + 1. The
 * keyboard layout is chosen from an intent extra and from whether the other user is an external
 * app.
 */
package com.vellevia.android.conversation_single;

import android.animation.ObjectAnimator;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.v13.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.CursorAdapter;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.util.LruCache;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.BounceInterpolator;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.vellevia.android.MainActivity;
import com.vellevia.android.R;
import com.vellevia.android.base.ApplicationConfiguration;
import com.vellevia.android.base.BetterActivity;
import com.vellevia.android.base.BroadcastMessageHelper;
import com.vellevia.android.base.ConnectivityReceiver;
import com.vellevia.android.base.Statistics;
import com.vellevia.android.base.pushnotifications.PushNotificationsManager;
import com.vellevia.android.base.routing.ActivitiesRouter;
import com.vellevia.android.base.routing.AppSessionRouter;
import com.vellevia.android.base.tools.BusinessException;
import com.vellevia.android.base.tools.CommonUtils;
import com.vellevia.android.base.tools.DataHandler;
import com.vellevia.android.base.tools.Logger;
import com.vellevia.android.base.tools.VelleviaConstants;
import com.vellevia.android.base.tools.VelleviaSharedPreferences;
import com.vellevia.android.base.tools.StaticTools;
import com.vellevia.android.core.DebugUtils;
import com.vellevia.android.core.ModelUtils;
import com.vellevia.android.custom_views.Dialogs;
import com.vellevia.android.custom_views.LazyLoadingCircularImageView;
import com.vellevia.android.custom_views.RowLoadMore;
import com.vellevia.android.exceptions.BugHandler;
import com.vellevia.android.fonts.TypeFaces;
import com.vellevia.android.ifs.ResultHandler;
import com.vellevia.android.library_management.LibraryManagementClient;
import com.vellevia.android.sdk.SDKHelper;
import com.vellevia.android.sqlite.DatabaseHandler;
import com.vellevia.android.stickers.StickersManager;
import com.vellevia.android.stickers.adapters.StickersByFamilyPagerAdapter;
import com.vellevia.android.stickers.models.Sticker;
import com.vellevia.android.stickers.models.StickerFamily;
import com.vellevia.android.stickers.tasks.GetStickerTask;
import com.vellevia.android.stickers.views.StickerFamilyTab;
import com.vellevia.android.tasks.AsyncWaitingNetworkTask;
import com.vellevia.android.tasks.SendTransactionCommentTask;
import com.vellevia.android.tutorial.TutorialOverlayDialog;
import com.vellevia.android.utils.RowFactory;
import com.vellevia.android.utils.UiUtils;
import com.vellevia.models.ContactInfo;
import com.vellevia.models.ConverrsationRowLight;
import com.vellevia.models.Conversation;
import com.vellevia.models.ConversationRow;
import com.vellevia.models.LightContact;

import java.io.IOException;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONObject;

/**
 * The fragment is its own click handler for the input bar and indicator, its own back-key handler
 * through BetterActivity, and its own scroll listener for loading older rows when the top is
 * reached.
 */
public class SingleConversationFragment extends Fragment
        implements View.OnClickListener, BetterActivity.OnKeyDownHandler,
        AbsListView.OnScrollListener {

    public final static int KEYBOARD_HEIGHT = 90;
    /**
     * Static, so every instance of this fragment shares it; it holds the adapter built by the
     * latest onViewCreated, and the broadcast receiver and reloadCursor both swap cursors into it.
     */
    private static FragmentListAdapter adapter;
    /**
     * Recomputed on each changed reload: true when the database has no rows for the thread or
     * MIN_PREVIOUS is still positive. onScroll starts an older-rows fetch only while this is true.
     */
    private final AtomicBoolean hasOlder = new AtomicBoolean(true);
    /**
     * Stays true until the first reloadCursor that finds changed bounds. While it is true, an
     * empty cursor is closed instead of swapped in and the empty state is held back, and the first
     * reload to clear it also starts a newer-rows fetch.
     */
    private final AtomicBoolean isFirstLoading = new AtomicBoolean(true);
    /**
     * Read after each swap: when true, refreshLayout snaps the list to the last row; when false,
     * reloadCursor restores the position saved in lastPositionOlder instead.
     */
    private final AtomicBoolean scrollToBottom = new AtomicBoolean(true);
    /**
     * Set when a message arrives or a comment is sent; the next swap then shows the new-messages
     * pill. Hiding the pill or restoring an older position clears it.
     */
    private final AtomicBoolean hasNew = new AtomicBoolean(false);
    /**
     * Set when a row is deleted; it hides the load-more row at position 0 and stops onScroll from
     * fetching older rows until a new message clears it.
     */
    private final AtomicBoolean hasDeleted = new AtomicBoolean(false);
    /**
     * Set from onScroll and cleared by the older-rows fetch task, or at once when none starts.
     */
    private final AtomicBoolean isLoadingOlderInProgress = new AtomicBoolean(false);
    /**
     * List position to return to after an older-rows load; Integer.MIN_VALUE means nothing is
     * saved, and reloadCursor resets it to that value once it has been used.
     */
    private final AtomicInteger lastPositionOlder = new AtomicInteger(Integer.MIN_VALUE);
    /**
     * Reset to Integer.MIN_VALUE on view creation and in resetPositions, and set to
     * Integer.MAX_VALUE when a comment is sent.
     */
    private final AtomicInteger lastPositionNew = new AtomicInteger(Integer.MIN_VALUE);
    /**
     * The last type passed to showEmoticonKeyboard; the sticker-loading broadcast reopens this
     * panel after closing all of them.
     */
    private StickersManager.STICKERS_TYPE currentStickerType = StickersManager.STICKERS_TYPE.CLASSIC_STICKERS;
    /**
     * This is the ACTUAL size of the display
     */
    public static final int ACTUAL_SIZE = UiUtils.toAndroidHeightLength(960);
    /**
     * -1 is the default full keyboard with text and stickers. 1 shows only the Send Vellevia
     * button.
     */
    final static public int SINGLE_CONVERSATION_KEYBOARD_TYPE_SEND_VELLEVIA_STICKERS_AND_TEXT = -1;
    /**
     * Forced by checkKeyboardType whenever the other user is an external app, whatever the intent
     * extra says.
     */
    final static public int SINGLE_CONVERSATION_KEYBOARD_TYPE_SEND_VELLEVIA_ONLY = 1;
    /**
     * Static, so it is shared across instances. onResume fills it from the activity, the adapter
     * fills it from the first parsed row if it is still null, and onDestroy clears it.
     */
    private static LightContact otherUser;
    /**
     * Lets only one server fetch run at a time, newer or older: each starter claims it with
     * getAndSet(true), and the task's post-execute clears it (the older-rows task also clears it
     * on cancel).
     */
    private final AtomicBoolean isCallingServer = new AtomicBoolean(false);
    /** The comment field's watcher, replaced each time the full keyboard is set. */
    private TextWatcher commentWatcher;
    /**
     * Lower bound reported by the database cursor. A positive value means older rows may still
     * exist on the server, which enables the load-more row and older fetches. It starts at
     * Long.MAX_VALUE and is forced to 0 when a newer-rows fetch returns false.
     */
    private final AtomicLong MIN_PREVIOUS = new AtomicLong(Long.MAX_VALUE);
    /**
     * Newest bound reported by the database cursor. A change in it is the only thing that lets
     * scrollToBottom stay true through a reload, and setting it to 0 forces the next reload to
     * count as changed.
     */
    private final AtomicLong MAX_SENT_ON = new AtomicLong(0L);
    /**
     * Row count of the last cursor that reloadCursor accepted. The starting -1 makes the first
     * reload count as changed even when the bounds match.
     */
    private final AtomicInteger PREVIOUS_COUNT = new AtomicInteger(-1);
    /**
     * If a restored older position is within this many rows of the new count, reloadCursor jumps
     * to the end instead.
     */
    private final int differenceBetweenViewAndBottom = 5;
    /**
     * Broadcast notifications for updated single conversation data
     */
    private final BroadcastMessageHelper.BroadcastReceiverWithSpecifcMessageTypes onSingleConversationUpdatedListener
            = new BroadcastMessageHelper.BroadcastReceiverWithSpecifcMessageTypes() {
        // Only the actions listed here reach onReceive below, and each is matched by an exact
        // string comparison there.
        @Override
        public String[] getMessageTypes() {
            return new String[]{"com.android.pinnata.SINGLE_CONVERSATION_TABLE_UPDATED_WITH_NEWER",
                    "com.android.pinnata.SINGLE_CONVERSATION_TABLE_UPDATED",
                    "com.android.pinnata.SINGLE_CONVERSATION_SHOULD_ENFORCE_UPDATE",
                    "com.android.pinnata.NEW_MESSAGE",
                    "com.android.vellevia.CONVERSATION_ROW_DELETED",
                    "com.android.pinnata.DELIVERED_FOR_THREAD",
                    "com.android.vellevia.FEEDBACK_ACTION_COMPLETED",
                    "com.android.vellevia.STICKER_SEND",
                    "com.android.vellevia.BROADCAST_LOADING_STICKER",
            };
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            // Each branch only changes flags, bounds or the cursor for its action; the final
            // setEmptyStateOrLoader call runs for every action, including the ones whose branch is
            // empty.
            if (Logger.LOG) Logger.Log(getClass(), "onReceive", "Action=", intent.getAction());

            // Feedback-completed has no branch work and only leads to the empty-state refresh at
            // the end.
            if (intent.getAction().equals("com.android.vellevia.FEEDBACK_ACTION_COMPLETED")) {
                //Nothing
            } else if (intent.getAction().equals("com.android.pinnata.DELIVERED_FOR_THREAD")) {

                // Delivery receipts re-query this fragment's own thread and swap the result
                // straight into the adapter, skipping reloadCursor's change check and leaving
                // PREVIOUS_COUNT as it was.
                if (intent.getExtras() != null) {

                    final String threadId = intent.getStringExtra("threadId");
                    final String messageId = intent.getStringExtra("messageId");
                    String currentThread = null;
                    if (ActivitiesRouter.currentConversation != null &&
                            ActivitiesRouter.currentConversation.getId() != null) {
                        currentThread = ActivitiesRouter.currentConversation.getId();
                    }
                    DatabaseHandler.CursorWithBounds cwb = DatabaseHandler.getSingleConversation(getThreadId());
                    MAX_SENT_ON.set(cwb.maxSentOn);
                    MIN_PREVIOUS.set(cwb.previous);
                    // The adapter's swapCursor closes the cursor it replaces, so the old cursor
                    // must not be used after this point.
                    adapter.swapCursor(cwb.cursor);
                    // Delivery is only reported for the thread the router marks as current, and
                    // only when the app is not minimized at both the post time and one second
                    // later, since it may be minimized during the delay.
                    if (currentThread != null && currentThread.equals(threadId)) {
                        try {
                            if (!VelleviaSharedPreferences.isMinimized()) {
                                getView().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (!VelleviaSharedPreferences.isMinimized())
                                            PushNotificationsManager.onHandleMessageDelivered(threadId, messageId);
                                    }
                                }, 1000);
                            }
                        } catch (Exception e) {
                            if (Logger.LOG)
                                Logger.report(getClass(), "onReceive", e);
                            else
                                BugHandler.sendException(e);
                        }
                    }
                }
            }

            else if (intent.getAction().equals("com.android.vellevia.CONVERSATION_ROW_DELETED")) {

                if (Logger.LOG)
                    Logger.Log(SingleConversationFragment.class, "####", "BROADCAST_MESSAGE_CONVERSATION_ROW_DELETED");
                try {
                    // Deletion does not reload by itself. It saves the first visible position and
                    // pushes both bounds to values the database cannot report, so the next
                    // reloadCursor always sees a change.
                    hasDeleted.set(true);
                    lastPositionOlder.set(getListView().getFirstVisiblePosition());
                    MIN_PREVIOUS.set(Integer.MAX_VALUE);
                    MAX_SENT_ON.set(0);
                } catch (Exception e) {
                    BugHandler.sendException(e);
                }

            }

            // Check if it has to show up the indicator
            else if (intent.getAction().equals("com.android.pinnata.NEW_MESSAGE")) {
                final String threadId = intent.getStringExtra("threadId");
                // A missing thread id is treated as this thread. The steps set the pill flag, save
                // the position, re-enable older loading, take in whatever is already stored, and
                // then ask the server for more.
                if (threadId == null || threadId.equals(getThreadId())) {
                    hasNew.set(true);
                    lastPositionOlder.set(getListView().getFirstVisiblePosition());
                    hasDeleted.set(false);
                    reloadCursor();
                    getNewerDataFromServer();
                }

            }
            // check if new data has been retrieved
            else if ("com.android.pinnata.SINGLE_CONVERSATION_TABLE_UPDATED_WITH_NEWER".equals(intent.getAction()) ||
                    "com.android.pinnata.SINGLE_CONVERSATION_TABLE_UPDATED".equals(intent.getAction())) {

                final String threadId = intent.getStringExtra("threadId");
                // A plain table update (older rows) keeps the current position; the with-newer
                // variant asks to go to the bottom. Even then, reloadCursor keeps scrollToBottom
                // only if MAX_SENT_ON changed.
                if (threadId != null && threadId.equals(getThreadId())) {
                    if ("com.android.pinnata.SINGLE_CONVERSATION_TABLE_UPDATED".equals(intent.getAction())) {
                        scrollToBottom.set(false);
                    } else {
                        scrollToBottom.set(true);
                    }
                    reloadCursor();
                }
            }

            // check if has to force reset the poistions
            else if (intent.getAction().equals("com.android.pinnata.SINGLE_CONVERSATION_SHOULD_ENFORCE_UPDATE")) {
                // The bounds are reset for any thread so the next reload counts as changed, but
                // the server fetch runs only when the thread matches.
                MAX_SENT_ON.set(0);
                lastPositionOlder.set(0);
                final String threadId = intent.getStringExtra("threadId");
                if (threadId != null && threadId.equals(getThreadId())) {
                    getNewerDataFromServer();
                }
            }
            // update GUI if has to show loaded sticker
            else if (intent.getAction().equals("com.android.vellevia.STICKER_SEND")) { //sto inviando l'emoticon
                // your send task is on execution
            } else if (intent.getAction().equals("com.android.vellevia.BROADCAST_LOADING_STICKER")) { //ho finito di caricare

                // Closing all panels and then opening the current type rebinds the sticker pager
                // through loadStickers. With the default type this reopens the classic panel even
                // if no panel was open before.
                hideEmoticonKeyboard(StickersManager.STICKERS_TYPE.ALL);
                showEmoticonKeyboard(currentStickerType);

            }

            setEmptyStateOrLoader();
        }
    };
    /**
     * Reconnecting always asks the server for newer rows; losing the connection only updates the
     * progress and empty state, which shows the offline message when the list has no rows.
     */
    private final BroadcastMessageHelper.OnConnectivityChangedListener onConnectivityChangedListener
            = new BroadcastMessageHelper.OnConnectivityChangedListener() {
        @Override
        public void onConnectivityChanged(boolean isConnected) {
            if (Logger.LOG)
                Logger.Log(getClass(), "onConnectivityChanged", isConnected);
            if (isConnected) {
                getNewerDataFromServer();
            } else {
                setEmptyStateOrLoader();
            }
        }
    };
    /**
     * Re-entrancy guard for reloadCursor; it is cleared in a finally block so an exception cannot
     * leave it stuck.
     */
    private final AtomicBoolean reloadCursorInProgress = new AtomicBoolean(false);
    /**
     * Written by the global-layout listener from the root view height; it is not read anywhere
     * else in this class.
     */
    final AtomicBoolean isKeyboardVisible = new AtomicBoolean(false);

    public SingleConversationFragment() {

        // Built in the constructor so that onViewCreated adds, and onDestroyView removes, the same
        // listener instance.
        onGlobalLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
            // Per-listener state. It is set once on the first layout pass to half of ACTUAL_SIZE
            // and never recomputed, so rotation or resizing does not move the threshold.
            int initialHeight = -1;

            @Override
            public void onGlobalLayout() {
                if (getOwnerActivity() != null) {

                    if (initialHeight == -1) {
                        initialHeight = ACTUAL_SIZE / 2;
                    }

                    // A root view shorter than the threshold is taken as a visible soft keyboard.
                    // In both branches the Send Vellevia button is disabled only while the comment
                    // field has text.
                    if (getView() != null && initialHeight > getView().getHeight()) {
                        isKeyboardVisible.set(true);
                        if (getTextCommentField().getText().length() > 0)
                            disableSendVelleviaButton();
                        else
                            enableSendVelleviaButton();

                    } else {
                        isKeyboardVisible.set(false);
                        if (getTextCommentField().getText().length() > 0)
                            disableSendVelleviaButton();
                        else
                            enableSendVelleviaButton();
                    }

                }


            }
        };
    }

    /**
     * This method resets the last loading positions of the list
     */
    public void resetPositions() {
        // Clears both saved positions and the pill and deletion flags, then puts the last list
        // item at the top edge; with the stack-from-bottom list this shows the newest rows.
        lastPositionNew.set(Integer.MIN_VALUE);
        lastPositionOlder.set(Integer.MIN_VALUE);
        hasNew.set(false);
        hasDeleted.set(false);
        if (getListView() != null)
            getListView().setSelectionFromTop(getListView().getCount() - 1, 0);
    }

    private void setOtherUser(LightContact user) {
        if (user != null) {
            // When the full name is empty or null, the title falls back to the contact's default
            // network id.
            String title = user.getFullName();
            if (ModelUtils.isEmptyOrNull(title)) {
                title = user.getDefaultNetowrkId();
            }
            // The photo and title are only set when an action bar exists. Any failure, such as a
            // missing photo view, is passed to DebugUtils and not rethrown.
            if (title != null && getActivity() != null && getActivity().getActionBar() != null) {
                try {

                    String url = user.getProfileImageUrlSmall();
                    getOtherUserPhoto().load(url, 0, 0, false);
                    if (getActivity() != null) getActivity().setTitle(title);
                } catch (Exception e) {
                    DebugUtils.throwIllegalStateInCaseOfDebug(e);
                }
            }
        }
    }

    private String getThreadId() {

        // Reads the thread id from the activity's launch intent each time; with no activity,
        // intent or extras it returns an empty string, and every database query and server call
        // here keys on it.
        return getActivity() != null && getActivity().getIntent() != null &&
                getActivity().getIntent().getExtras() != null ?
                getActivity().getIntent().getExtras().getString("threadId") : "";
    }

    public ProgressBar getProgressBar() {
        // This and the view getters below look the view up by id on each call and return null
        // before the view exists or after it is destroyed.
        return getView() == null ? null :
                (ProgressBar) getView()
                        .findViewById(android.R.id.progress);
    }

    public LinearLayout getEmptyState() {
        return getView() == null ? null :
                (LinearLayout) getView()
                        .findViewById(R.id.empty_state);
    }

    protected LazyLoadingCircularImageView getOtherUserPhoto() {
        return getView() == null ? null :
                (LazyLoadingCircularImageView) getView().findViewById(R.id.otheruser_photo);
    }

    protected View getNewMessageIndicator() {
        return getView() == null ? null : getView().findViewById(R.id.new_messages_indicator);
    }

    public ListView getListView() {
        return getView() == null ? null : (ListView) getView()
                .findViewById(android.R.id.list);
    }

    public ListAdapter getListAdapter() {
        return getView() == null ? null : getListView().getAdapter();
    }

    /**
     * Only the progress bar change is posted to the UI thread; the list is hidden straight away on
     * the caller's thread.
     */
    public void startProgress() {
        if (getProgressBar() != null && getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (getProgressBar() != null) {
                        getProgressBar().setVisibility(View.VISIBLE);
                    }
                }
            });
        }
        if (getListView() != null) {
            getListView().setVisibility(View.GONE);
        }
    }

    public void stopProgress() {
        if (getProgressBar() != null) {
            getProgressBar().setVisibility(View.GONE);
        }
        if (getListView() != null) {
            getListView().setVisibility(View.VISIBLE);
        }
    }

    /**
     * Both branches hide the progress bar and the other user's photo; only the list's visibility
     * differs.
     */
    public void setListShownNoAnimation(boolean shown) {
        if (getView() != null) {
            if (shown) {
                getListView().setVisibility(View.VISIBLE);

                getProgressBar().setVisibility(View.GONE);
                getOtherUserPhoto().setVisibility(View.GONE);
            } else {

                getListView().setVisibility(View.GONE);
                getProgressBar().setVisibility(View.GONE);
                getOtherUserPhoto().setVisibility(View.GONE);
            }

        }
    }

    /**
     * Only a true argument does anything: it hides the photo and gives the list new match-parent
     * by wrap-content layout params, replacing whatever params the layout set.
     */
    public void setListShown(boolean shown) {
        if (getView() != null) {
            if (shown) {

                if (getOtherUserPhoto() != null) getOtherUserPhoto().setVisibility(View.GONE);

                if (getListView() != null) {

                    RelativeLayout.LayoutParams lp = new RelativeLayout
                            .LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                            RelativeLayout.LayoutParams.WRAP_CONTENT);
                    getListView().setLayoutParams(lp);
                }
            }
        }
    }

    @Override
    public void onAttach(final Activity activity) {
        super.onAttach(activity);
        ((BetterActivity) activity).addOnKeyDownHandler(this);
    }

    @Override
    public void onDetach() {
        ((BetterActivity) getActivity()).removeOnKeyDownHandler(this);
        super.onDetach();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        //Load asynchronously the stickers
        loadStickers(getActivity(), StickersManager.STICKERS_TYPE.ALL);
        // Sticker loading starts before super.onCreate; getActivity is already set at this point
        // because onAttach runs before onCreate.
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Saved positions are cleared each time a new view is made, so a restored position from an
        // earlier view is never applied to a new list.
        lastPositionOlder.set(Integer.MIN_VALUE);
        lastPositionNew.set(Integer.MIN_VALUE);


        // The inflated layout must contain every id that the getters in this class look up, such
        // as android.R.id.list, android.R.id.progress and R.id.editComment.
        return inflater.inflate(R.layout.v3_single_conversation_cursor, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setListShown(false);
        // Both listeners are registered here but unregistered only in onDestroy, so they stay
        // registered while the fragment has no view between onDestroyView and onDestroy.
        BroadcastMessageHelper.register(onSingleConversationUpdatedListener);
        BroadcastMessageHelper.register(onConnectivityChangedListener);


        // The indicator starts hidden and is shown by reloadCursor through
        // showNewMessageIndicator; clicking it is handled in onClick.
        UiUtils.fixViewSize(getNewMessageIndicator(), 197, 72);


        // register what to do when indicator is clicked
        getNewMessageIndicator().setClickable(true);
        getNewMessageIndicator().setOnClickListener(this);
        getNewMessageIndicator().setVisibility(View.GONE);

        getListView().setDivider(new ColorDrawable(Color.TRANSPARENT));
        // Stacking from the bottom keeps short threads against the input bar, with the newest row
        // at the end of the list.
        getListView().setStackFromBottom(true);
        getListView().setOnScrollListener(this);

        // otherUser may still be null here or left over from an earlier instance in the static
        // field, so onResume runs this check again after resolving the user.
        checkKeyboardType();

        // prepare and load the adapter
        DatabaseHandler.CursorWithBounds cwb = DatabaseHandler.getSingleConversation(getThreadId());
        // The starting cursor and bounds are taken here but PREVIOUS_COUNT is not, so the first
        // reloadCursor from onResume always treats the data as changed.
        MAX_SENT_ON.set(cwb.maxSentOn);
        MIN_PREVIOUS.set(cwb.previous);
        this.setListAdapter(adapter = new FragmentListAdapter(getActivity(), cwb.cursor));

        setEmptyStateOrLoader();

        // Added after the adapter is set; onDestroyView removes it.
        getView().getViewTreeObserver().addOnGlobalLayoutListener(onGlobalLayoutListener);

    }


    @Override
    public void onResume() {
        super.onResume();
        StaticTools.resetUserHomeIncoming();

        // Asking for the bottom before reloading means that a resume showing newer stored rows
        // snaps to the end, while an unchanged newest bound falls back to position restore.
        scrollToBottom.set(true);
        reloadCursor();


        // or retrieve the other user from the conversation
        LightContact other = ((SingleConversationActivityCursor) getActivity()).getOtherUser();
        // The activity's own other user wins; the conversation's other user is used only when that
        // is null, and if both are missing the static field keeps its current value.
        if (other != null) {
            otherUser = other;
        } else {
            Conversation conversation = ((SingleConversationActivityCursor) getActivity()).getConversation();
            if (conversation != null) {
                otherUser = conversation.getOtherUser();
            }
        }

        if (otherUser != null) {
            setOtherUser(otherUser);
        }
        // Tells the push manager which thread is on screen, keyed by the intent thread id.
        PushNotificationsManager.onShowSingleConversation(getThreadId());
        // Repeated now that otherUser may be known, so an external-app user gets the Send
        // Vellevia-only keyboard.
        checkKeyboardType();

        // If the last visible row is within 3 of the item count, the list snaps to the bottom: for
        // example, a count of 40 with position 38 visible gives a difference of 2, which is below
        // 3.
        if (Math.abs(getListView().getLastVisiblePosition() - getListView().getCount()) < 3) {
            resetPositions();
        }
    }

    private ViewTreeObserver.OnGlobalLayoutListener onGlobalLayoutListener;

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    @Override
    public void onDestroyView() {

        // API 16 and later use the renamed removal method; older versions use the earlier name for
        // the same listener.
        if (CommonUtils.isAdroidNewerThan16()) {
            getView().getViewTreeObserver()
                    .removeOnGlobalLayoutListener(onGlobalLayoutListener);
        } else {
            getView().getViewTreeObserver()
                    .removeGlobalOnLayoutListener(onGlobalLayoutListener);
        }
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        // The static otherUser is cleared so the next instance resolves the user again instead of
        // reusing this one.
        BroadcastMessageHelper.unregister(onSingleConversationUpdatedListener);
        BroadcastMessageHelper.unregister(onConnectivityChangedListener);
        otherUser = null;
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is always consumed. If either sticker panel is open (its button selected), it
        // closes the panels; otherwise, or when the buttons cannot be found, it calls the
        // activity's backButtonPress.
        boolean toReturn = false;

        if (keyCode == KeyEvent.KEYCODE_BACK) {

            if (getStickerButton() != null
                    && getStickerAudioButton() != null) {
                if (!getStickerButton().isSelected() && !getStickerAudioButton().isSelected()) {
                    if (SingleConversationActivityCursor.class.isInstance(getActivity())) {

                        ((SingleConversationActivityCursor) getActivity()).backButtonPress();
                    }
                } else {

                    hideEmoticonKeyboard(StickersManager.STICKERS_TYPE.ALL);
                }
            } else {
                if (SingleConversationActivityCursor.class.isInstance(getActivity())) {

                    ((SingleConversationActivityCursor) getActivity()).backButtonPress();
                }
            }
            toReturn = true;
        }


        return toReturn;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK) {
            // Only a successful result for the card request refreshes newer rows.
            if (requestCode == SingleConversationActivityCursor.REQUEST_CARD) {
                getNewerDataFromServer();
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Shows the list and, when a bottom jump was asked for, resets positions. A failure is
     * reported and the progress bar hidden only when Logger.LOG is on.
     */
    public void refreshLayout() {
        try {
            setListShown(true);
            if (scrollToBottom.get()) {
                resetPositions();
            }
        } catch (Exception e) {
            if (Logger.LOG) {
                Logger.report(getClass(), "onResume", e);
                getProgressBar().setVisibility(View.GONE);
            }
        }
    }

    private void hideKeyboard() {
        // Uses whatever view has focus in the activity to find the window token; with no focused
        // view nothing is hidden.
        View view = getActivity().getCurrentFocus();
        if (view != null) {
            InputMethodManager inputManager =
                    (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            inputManager.hideSoftInputFromWindow(view.getWindowToken(),
                    InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    public void showNewMessageIndicator() {
        if (Logger.LOG) Logger.Log(getClass(), "showNewMessageIndicator");
        // The first show fades the pill in from alpha 0. If it is already visible, it bounces from
        // 100 pixels above its place back to 0 after a 200 ms delay over 1000 ms instead.
        if (getNewMessageIndicator().getVisibility() != View.VISIBLE) {

            getNewMessageIndicator().setAlpha(0.0f);
            getNewMessageIndicator().setVisibility(View.VISIBLE);
            // Start the animation
            UiUtils.animate(getNewMessageIndicator().animate().alpha(1.0f), 100, 400);

        } else {
            ObjectAnimator animY = ObjectAnimator.ofFloat(getNewMessageIndicator(),
                    "translationY", -100, 0);
            animY.setStartDelay(200);
            animY.setDuration(1000);
            animY.setInterpolator(new BounceInterpolator());
            animY.start();
        }
    }

    public void hideNewMessageIndicator() {
        if (Logger.LOG) Logger.Log(getClass(), "hideNewMessageIndicator");
        // Clearing hasNew stops the next reload from showing the pill again.
        hasNew.set(false);
        getNewMessageIndicator().setVisibility(View.GONE);
    }


    // customization of Keyboard
    public boolean isEmoticonKeyboardVisisble(@NonNull StickersManager.STICKERS_TYPE type) {
        boolean toReturn;

        // A panel counts as open exactly when its toolbar button is selected; ALL and any other
        // type report false.
        switch (type) {
            case CLASSIC_STICKERS:
                toReturn = getStickerButton().isSelected();
                break;
            case AUDIO_STICKERS:
                toReturn = getStickerAudioButton().isSelected();
                break;
            default:
                toReturn = false;
                break;
        }

        return toReturn;
    }

    public void hideEmoticonKeyboard(@NonNull StickersManager.STICKERS_TYPE type) {
        try {
            // For CLASSIC and AUDIO this works as a toggle: if that panel is open all panels
            // close, otherwise that panel opens. Any other type closes both. Exceptions, such as
            // missing buttons when there is no view, are swallowed.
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
                default:
                    onShowHideKeyboard(false, false);
                    break;
            }
        } catch (Exception e) {

        }
    }

    public void onShowHideKeyboard(boolean emoticon, boolean emoticonAudio) {

        // Both buttons are deselected first, so at most one panel is marked open afterwards; if
        // both flags are true, classic wins.
        getStickerButton().setSelected(false);
        getStickerAudioButton().setSelected(false);

        if (!emoticon && !emoticonAudio) {
            // With neither flag, only the pager and tab strip are hidden; the soft keyboard and
            // focus are left alone.
            getStickerViewPager().setVisibility(View.GONE);
            getLayoutStickerTabs().setVisibility(View.GONE);
        } else {
            if (emoticon) {
                getStickerButton().setSelected(true);
                loadStickers(getActivity(), StickersManager.STICKERS_TYPE.CLASSIC_STICKERS);
            } else {
                if (emoticonAudio) {
                    getStickerAudioButton().setSelected(true);
                    loadStickers(getActivity(), StickersManager.STICKERS_TYPE.AUDIO_STICKERS);
                }
            }
            // Opening a panel hides the soft keyboard and drops focus from the comment field, so
            // the text input and the sticker panel are not shown at the same time.
            hideKeyboard();
            getTextCommentField().clearFocus();
        }
    }

    public void showEmoticonKeyboard(@NonNull StickersManager.STICKERS_TYPE type) {

        // The type is recorded even for ALL, which opens nothing but then changes what the
        // sticker-loading broadcast reopens.
        currentStickerType = type;

        switch (type) {
            case CLASSIC_STICKERS:
                onShowHideKeyboard(true, false);
                break;
            case AUDIO_STICKERS:
                onShowHideKeyboard(false, true);
                break;
            default:
                break;
        }
    }

    @Override
    public void onClick(final View v) {
        try {
            // Every branch runs inside one try block whose catch drops all exceptions, including a
            // JSONException from args.put and null views.
            switch (v.getId()) {

                /**
                 * Scroll to the bottom when the pill is clicked
                 */
                case R.id.new_messages_indicator:


                    // Scrolls toward the end of the list, hides the pill (which clears hasNew) and
                    // reloads to take in any stored rows.
                    getListView().smoothScrollToPosition(getListAdapter().getCount(), 100);
                    hideNewMessageIndicator();
                    reloadCursor();
                    break;


                case R.id.sendComment: //invio comment

                    if (getTextCommentField() != null) {
                        // A blank comment only shows a long custom toast and sends nothing.
                        String textComment = getTextCommentField().getText().toString();
                        if (ModelUtils.isEmptyOrNull(textComment)) {
                            Dialogs.makeCustomToast(getActivity(),getString(R.string.v4_8_0_text_comment_enter_at_least_one_character),Toast.LENGTH_LONG,true);
                        } else {
                            // The field is cleared before the task runs, and through the text
                            // watcher this re-enables the Send Vellevia button.
                            getTextCommentField().setText("");
                            // The text is taken before the field is cleared; lastPositionNew is
                            // set to Integer.MAX_VALUE for the send.
                            lastPositionNew.set(Integer.MAX_VALUE);
                            // A comment is sent with no sticker. On success the pill flag is set
                            // and the saved older position is set to 0, which the next reload uses
                            // if it does not jump to the bottom.
                            new SendComment(getThreadId(), otherUser, null, textComment) {
                                @Override
                                protected void _onPostExecute(ConversationRow result) {
                                    super._onPostExecute(result);
                                    v.setEnabled(true);

                                    if (!hasError()) {
                                        hasNew.set(true);
                                        lastPositionOlder.set(0);
                                    }
                                }
                            }.executeIt();
                        }
                    }

                    break;

                case R.id.sendVelleviaButton:
                    // start send Vellevia Activity
                    if (otherUser != null) {
                        // Does nothing without an other user. Otherwise it records the event,
                        // stores the user and thread in preferences, starts the session router on
                        // the conversation tab with the thread id, and opens the store with the
                        // user, or with null for an external-app user.
                        Statistics.onSingleConversationReplyWithVellevia();
                        VelleviaSharedPreferences.setCurrentSingleConversationUserId(otherUser.getId(), getThreadId());
                        VelleviaSharedPreferences.resetFromSuggestionConsumed();
                        JSONObject args = new JSONObject();
                        args.put("threadId", getThreadId());
                        AppSessionRouter.start((BetterActivity) getActivity(),
                                MainActivity.TAB_CONVERSATION, args);
                        SDKHelper.gotoStore(getOwnerActivity(), (!otherUser.isExternalApp()) ? otherUser : null);
                    }
                    break;



                // Both sticker buttons toggle their own panel: open when closed, closed when open.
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
                    // Reached from the add button that bindStickersIntoUI wires to this listener.
                    ActivitiesRouter.gotoStickerPremium(getActivity());
                    break;
            }
        } catch (Exception e) {
            // Nothing
        }
    }

    public void setListAdapter(ListAdapter listAdapter) {
        // Throws a NullPointerException if called before the view exists, since getListView
        // returns null then.
        getListView().setAdapter(listAdapter);
    }

    private void reloadCursor() {

        // skip if a reload is already running
        if (reloadCursorInProgress.getAndSet(true)) {
            // A call that arrives while another reload runs is dropped, not queued; the broadcast
            // or callback that triggered it does not retry.
            return;
        }
        try {

            DatabaseHandler.CursorWithBounds cwb = DatabaseHandler.getSingleConversation(getThreadId());
            // The data counts as changed when either bound differs or the row count differs; a
            // null cursor always counts as a row-count change.
            boolean previousChanged = MIN_PREVIOUS.get() != cwb.previous;
            boolean maxSentOnChanged = MAX_SENT_ON.get() != cwb.maxSentOn;
            boolean rowCountChanged = true;
            if (cwb.cursor != null) {
                rowCountChanged = PREVIOUS_COUNT.get() != cwb.cursor.getCount();
            }
            boolean notEmpty = cwb != null && cwb.cursor.getCount() > 0;
            // A bottom jump survives only if it was asked for and the newest bound moved. For
            // example, onResume asks for it, but when MAX_SENT_ON is unchanged it becomes false
            // and the saved position is used.
            scrollToBottom.set(scrollToBottom.get() && maxSentOnChanged);

            if (previousChanged || maxSentOnChanged || rowCountChanged) {
                if (Logger.LOG) Logger.Log(getClass(), "reloadCursor", cwb, " CHANGED!");

                // update last bound
                MIN_PREVIOUS.set(cwb.previous);
                // The new bounds and count are stored before the swap so that later reloads
                // compare against this cursor.
                MAX_SENT_ON.set(cwb.maxSentOn);
                PREVIOUS_COUNT.set(cwb.cursor.getCount());

                if (notEmpty) {
                    if (Logger.LOG) Logger.Log(getClass(), "swapCursor");
                    // Older rows are assumed possible when the database has none for the thread
                    // yet or the lower bound is still positive.
                    hasOlder.set(DatabaseHandler.getNumberOfRowsForThread(getThreadId()) == 0l ||
                            MIN_PREVIOUS.get() > 0l);

                    // All view work for the swap runs in one runnable so the pill, the cursor and
                    // the scroll position change together on the UI thread.
                    Runnable runnable = new Runnable() {
                        @Override
                        public void run() {
                            if (hasNew.get()) {
                                showNewMessageIndicator();
                            } else {
                                getNewMessageIndicator().setVisibility(View.GONE);
                            }
                            // cwb is reached from the runnable, which runs later when posted, and
                            // the swap closes the cursor it replaces.
                            adapter.swapCursor(cwb.cursor);
                            if (!scrollToBottom.get()) { // load older system
                                // Position restore runs only when no bottom jump was kept and a
                                // position was saved; it also clears hasNew, so the pill is not
                                // shown again after this swap.
                                if (lastPositionOlder.get() != Integer.MIN_VALUE) {

                                    hasNew.set(false);

                                    // The target is the saved position minus one, clamped to the
                                    // cursor rows. For example, a saved 30 with 80 rows gives 29;
                                    // a saved 78 with 80 rows is within 5 of the count, so the
                                    // position becomes 80, the last list item.
                                    int position = Math.max(0, Math.min(lastPositionOlder.get() - 1,
                                            cwb.cursor.getCount() - 1));
                                    if (Math.abs(lastPositionOlder.get() - cwb.cursor.getCount()) < differenceBetweenViewAndBottom) {
                                        position = cwb.cursor.getCount();
                                    }
                                    getListView().setSelectionFromTop(position, 0);
                                    // The saved position is used once and then cleared.
                                    lastPositionOlder.set(Integer.MIN_VALUE);
                                }

                            }
                            refreshLayout();
                        }
                    };
                    // Runs the view work directly on the main thread; otherwise it posts through
                    // the activity, which requires the fragment to still be attached.
                    if (Looper.myLooper() == Looper.getMainLooper()) {
                        runnable.run();
                    } else {
                        getActivity().runOnUiThread(runnable);
                    }


                } else { // case of empty Cursor
                    // An empty cursor on the very first load is not swapped in but closed, so the
                    // adapter keeps its initial cursor.
                    if (!isFirstLoading.get()) { // something happened
                        Runnable runnable = new Runnable() {
                            @Override
                            public void run() {
                                adapter.swapCursor(cwb.cursor);
                                refreshLayout();
                            }
                        };
                        if (Looper.myLooper() == Looper.getMainLooper()) {
                            runnable.run();
                        } else {
                            getActivity().runOnUiThread(runnable);
                        }

                    } else {
                        // The first-load empty cursor is closed here since nothing else refers to
                        // it.
                        cwb.cursor.close();
                    }

                }

                // Evaluate if is the first Loading
                if (isFirstLoading.getAndSet(false)) {

                    // If the list already has items, it is shown now and the server is asked for
                    // newer rows after 500 ms, only if the fragment is still added; an empty list
                    // fetches at once.
                    if (getListView() != null && getListView().getCount() > 0) {
                        refreshLayout();
                        getView().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (isAdded()) {
                                    try {
                                        getNewerDataFromServer();
                                    } catch (Exception e) {
                                        if (Logger.LOG)
                                            Logger.report(getClass(), "reloadCursor", e);
                                    }
                                }
                            }
                        }, 500);
                    } else {
                        getNewerDataFromServer();
                    }
                }

                // Runs after every changed reload so the loader and empty state match the new row
                // count and fetch state.
                setEmptyStateOrLoader();
            } else {
                if (Logger.LOG) Logger.Log(getClass(), "reloadCursor", cwb, " SAME AS PREVIOUS!");
                // An unchanged result is closed and the adapter keeps its current cursor.
                cwb.cursor.close();
            }


        } finally {
            reloadCursorInProgress.set(false);
        }
    }

    /**
     * Returns without doing anything while another server call holds isCallingServer. The task
     * only saves rows to the database and adjusts flags; it does not reload the cursor.
     */
    private void getNewerDataFromServer() {

        if (!isCallingServer.getAndSet(true)) {
            new AsyncWaitingNetworkTask<Void, Void, Boolean, BetterActivity>() {
                @Override
                protected BetterActivity getActivity() {
                    return (BetterActivity) SingleConversationFragment.this.getActivity();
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
                protected void _onPostExecute(Boolean result) {
                    super._onPostExecute(result);
                    isCallingServer.set(false);

                    // A null result leaves the bounds alone. True without error asks for a bottom
                    // jump, and false sets MIN_PREVIOUS to 0, which removes the load-more row and
                    // stops older fetches until a later reload reports a new bound.
                    if (result != null) {
                        if (!hasError() && result) {
                            scrollToBottom.set(true);
                        }
                        if (!result)
                            MIN_PREVIOUS.set(0);
                    }

                    setEmptyStateOrLoader();

                }

                @Override
                protected Boolean _doInBackground(Void... params)
                        throws IOException, BusinessException {
                    // The result is true only when the save reports true and the task was not
                    // cancelled.
                    return DataHandler.saveNewerSingleConversationRowsFromServerToDatabase(
                            getUid(), getAccessToken(), SingleConversationFragment.this.getThreadId()) && !isCancelled();
                }
            }.executeIt();
        }
    }

    private void getOlderDataFromServer() {


        // The order matters: when MIN_PREVIOUS is not positive the call flag is never claimed, and
        // the else branch frees the scroll trigger so a later scroll can try again.
        if (MIN_PREVIOUS.get() > 0 && !isCallingServer.getAndSet(true)) {
            // store the last position
            lastPositionOlder.set(getListView().getCount());
            // The current list count is saved first so reloadCursor can return near the same rows
            // once older ones are added above them.
            new AsyncWaitingNetworkTask<Void, Void, Boolean, BetterActivity>() {
                @Override
                protected BetterActivity getActivity() {
                    return (BetterActivity) SingleConversationFragment.this.getActivity();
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
                protected void onCancelled() {
                    // Cancel and normal completion both release both flags, so neither the scroll
                    // trigger nor the server lock stays held.
                    isLoadingOlderInProgress.set(false);
                    isCallingServer.set(false);
                }

                @Override
                protected void _onPostExecute(Boolean result) {
                    super._onPostExecute(result);
                    isLoadingOlderInProgress.set(false);
                    isCallingServer.set(false);
                }

                @Override
                protected Boolean _doInBackground(Void... params)
                        throws IOException, BusinessException {
                    return DataHandler.saveOlderSingleConversationRowsFromServerToDatabase(
                            getUid(), getAccessToken(), SingleConversationFragment.this.getThreadId()) && !isCancelled();
                }
            }.executeIt();
        } else {
            isLoadingOlderInProgress.set(false);
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
                         int totalItemCount) {
        if (Logger.LOG)
            Logger.Log(SingleConversationFragment.class, "onScroll", "FirsriItem " +
                    firstVisibleItem + " VisibleItem " + visibleItemCount + " TotalItem " +
                    totalItemCount + " ListViewPositionFirst " + getListView()
                    .getFirstVisiblePosition() + " LastPosition " + lastPositionOlder);

        // Scroll events do nothing while offline, so neither the pill is hidden nor older rows
        // fetched without a connection.
        if (view.getId() == android.R.id.list && ConnectivityReceiver.isConnected()) {

            // hide the indicator if is arrived to the bottom
            if ((totalItemCount - (firstVisibleItem + visibleItemCount)) < 2) {
                // The pill hides within 2 rows of the end: for example, a total of 50 with first
                // 40 and 9 visible leaves 1.
                hideNewMessageIndicator();
            }

            // set top bound here
            if (!hasDeleted.get() && firstVisibleItem < 1 && totalItemCount > 0 &&
                    hasOlder.get() && !isLoadingOlderInProgress.get() &&
                    !isLoadingOlderInProgress.getAndSet(true)) {
                // Older rows load only when the first row is at the top, the list is not empty,
                // older rows may exist and no deletion is pending. getAndSet(true) claims the
                // loading flag, which the task or the no-fetch path clears.
                getOlderDataFromServer();
            }
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {

    }

    private void setEmptyStateOrLoader() {
        if (getView() != null) {
            // Online, the progress bar stays up while a server call or the first load is pending.
            // An idle empty adapter shows the empty-conversation state, and any rows show the
            // list.
            if (ConnectivityReceiver.isConnected()) {
                startProgress();
                emptyState(false, false);
                if (getListAdapter() == null) {
                    if (!isCallingServer.get() && !isFirstLoading.get()) {
                        stopProgress();
                        emptyState(true, true);
                    }
                    emptyState(false, false);
                } else {
                    if (getListAdapter().getCount() == 0) {
                        if (!isCallingServer.get() && !isFirstLoading.get()) {
                            stopProgress();
                            emptyState(true, true);
                        }
                    } else {
                        stopProgress();
                        emptyState(false, false);
                    }
                }
            } else {
                // Offline, progress stops, and an empty or missing adapter shows the no-internet
                // state.
                stopProgress();
                if (getListAdapter() == null || getListAdapter().getCount() == 0) {
                    emptyState(false, true);
                } else {
                    emptyState(false, false);
                }
            }
        }
    }

    private void emptyState(boolean isEmptyConversation, boolean showEmptyState) {
        if (getEmptyState() != null) {
            // The first flag picks the wording, empty conversation or no internet, for both title
            // and body; the second decides whether the panel shows at all.
            if (showEmptyState) {
                getEmptyState().setVisibility(View.VISIBLE);
                ImageView imageEmpty = (ImageView) getView().findViewById(R.id.empty_state_image);
                TextView textEmpty_Title = (TextView) getView().findViewById(R.id.empty_state_title);
                TextView textEmtpyBody = (TextView) getView().findViewById(R.id.empty_state_body);

                imageEmpty.setImageResource(R.drawable.v4_12_face);

                if (isEmptyConversation) {
                    textEmpty_Title.setText(getString(R.string.v4_12_empty_state_single_conv_title));
                } else {
                    textEmpty_Title.setText(getString(R.string.v4_12_empty_state_no_internet_title));
                }
                UiUtils.fixFont(textEmpty_Title, TypeFaces.createDefaultLight(getActivity()),
                        40, R.color.v3_999999, getActivity());
                UiUtils.fixPositionMargin(textEmpty_Title, 50, 0, 0, 40);

                if (isEmptyConversation) {
                    textEmtpyBody.setText(getString(R.string.v4_12_empty_state_single_conv_body));
                } else {
                    textEmtpyBody.setText(getString(R.string.v4_12_empty_state_no_internet_body));
                }
                UiUtils.fixFont(textEmtpyBody, TypeFaces.createDefaultLight(getActivity()),
                        40, R.color.v3_333333, getActivity());
                UiUtils.fixPositionMargin(textEmtpyBody, 0, 20, 20, 0);
            } else {
                getEmptyState().setVisibility(View.GONE);
            }
        }

    }

    public SingleConversationActivityCursor getOwnerActivity() {
        // Throws a ClassCastException if the host is not a SingleConversationActivityCursor.
        return (SingleConversationActivityCursor) getActivity();
    }

    protected ImageView getStickerButton() {
        return getView() == null ? null : (ImageView) getView().findViewById(R.id.stickersButton);
    }

    protected ImageView getStickerAudioButton() {
        return getView() == null ? null : (ImageView) getView().findViewById(R.id.stickersAudioButton);
    }

    protected Button getTextCommentSendButton() {
        return getView() == null ? null : (Button) getView().findViewById(R.id.sendComment);
    }

    protected View getSendVelleviaButton() {
        return getView() == null ? null : getView().findViewById(R.id.sendVelleviaButton);
    }

    protected TextView getTextSendVelleviaLabel() {
        return getView() == null ? null : (TextView) getView().findViewById(R.id.sendVellevia);
    }

    protected EditText getTextCommentField() {
        return getView() == null ? null : (EditText) getView().findViewById(R.id.editComment);
    }

    public ViewPager getStickerViewPager() {
        return getView() == null ? null : (ViewPager) getView().findViewById(R.id.vpPager);
    }

    public StickerFamilyTab getStickerFamilyTabs() {
        return getView() == null ? null : (StickerFamilyTab) getView().findViewById(R.id.tabs);
    }

    public LinearLayout getLayoutStickerTabs() {
        return getView() == null ? null : (LinearLayout) getView().findViewById(R.id.layout_tabs);
    }


    private void disableSendVelleviaButton() {

        // The grey background and the disabled state always go together.
        getSendVelleviaButton().setBackgroundResource(R.color.v4_cfcfcf);
        getSendVelleviaButton().setEnabled(false);
    }

    private void enableSendVelleviaButton() {

        // The enabled background follows the other user: the external app's own drawable, a
        // messenger drawable when the app code does not decode, or the default button.
        if (otherUser != null && otherUser.isExternalApp()) {

            VelleviaConstants.ExternalApp externalApp = VelleviaConstants.ExternalApp.decode(otherUser.getExternalApp());
            if (externalApp != null) {
                getSendVelleviaButton().setBackgroundResource(externalApp.getSendButtonDrawableRes());
            } else {
                getSendVelleviaButton().setBackgroundResource(R.drawable.send_messenger_button_background);
            }
        } else {

            getSendVelleviaButton().setBackgroundResource(R.drawable.send_vellevia_button_background);
        }

        getSendVelleviaButton().setEnabled(true);
    }

    /**
     * Load asynchronously the sticker(s)
     */
    protected void loadStickers(@NonNull Context context, @NonNull final StickersManager.STICKERS_TYPE type) {

        // If it has stickers and families, bind stickers
        if (StickersManager.getNumberOfFamilies(context, StickersManager.STICKERS_TYPE.ALL) > 0) {
            // Stickers stored locally of any type are bound at once; otherwise a download starts
            // only when online, and with no stickers offline nothing happens.
            bindStickersIntoUI(type);
        } else if (ConnectivityReceiver.isConnected()) {
            // The library-management result value is ignored: binding runs on any handled result,
            // and exceptions are dropped.
            if (LibraryManagementClient.isLMFalvour()) {
                LibraryManagementClient.getStickers(getActivity(), new ResultHandler<Boolean>() {
                    @Override
                    public void handle(Boolean result) {
                        bindStickersIntoUI(type);
                    }

                    @Override
                    public void handleException(Exception e) {

                    }
                });
            } else {
                new GetStickerTask((BetterActivity) getActivity()) {
                    @Override
                    protected void _onPostExecute(Void result) {
                        super._onPostExecute(result);
                        // Binding runs only on success; a failure throws in debug builds when
                        // logging is on and is sent as a bug report otherwise.
                        if (!hasError()) {
                            bindStickersIntoUI(type);
                        }
                        else {
                            if (Logger.LOG) {
                                DebugUtils.throwIllegalStateInCaseOfDebug(getException());
                            } else {
                                BugHandler.sendExceptionMessage("Sticker Load Exception",
                                        "StickerFragment can'y load sticker drom server", getException());
                            }
                        }
                    }
                }.executeIt();
            }
        }
    }

    private void showTutorialStickers(boolean family) {

        // The tutorial key is "Stickers" or "StickersFamilies", and each overlay shows only until
        // preferences record that step as shown.
        String step = "Stickers";
        if (family) {
            step += "Families";
        }
        if (!VelleviaSharedPreferences.isTutorialStepShown(step)) {
            final BetterActivity activity = (BetterActivity) getActivity();
            TutorialOverlayDialog dialog = new TutorialOverlayDialog(activity, step);
            dialog.show();
        }
    }

    /**
     * After load the stickers, it binds into UI like
     * Keyboard type, relative action, AddedFamilies, etc
     */
    protected void bindStickersIntoUI(StickersManager.STICKERS_TYPE type) {

        // Conversations with an external-app user get no sticker binding at all.
        if (otherUser == null || !otherUser.isExternalApp()) {

            // Needs the pager, the tab strip and a non-null type; without them the panel is left
            // as it is.
            if (getStickerViewPager() != null && getStickerFamilyTabs() != null && type != null) {

                //check if it can show or not the audio button
                ArrayList<StickerFamily> arrayStickers = StickersManager.getAddedDefaultOrPurchasedFamilies(getActivity(), StickersManager.STICKERS_TYPE.AUDIO_STICKERS);

                View audioStickersButton = getView().findViewById(R.id.stickersAudioButton);

                ViewGroup.LayoutParams params = getStickerViewPager().getLayoutParams();
                // Pager height depends on whether audio families exist: two sticker rows of 110
                // plus three or two paddings of 30 in design units, that is 220 + 90 or 220 + 60,
                // each term converted separately.
                if (arrayStickers != null && arrayStickers.size() > 0) {
                    if (audioStickersButton != null) {
                        audioStickersButton.setVisibility(View.VISIBLE);
                    }
                    params.height = 2 * UiUtils.toAndroidLength(100 + 10) + 3 * UiUtils.toAndroidLength(30);// 2 lines daised of 110 + 3 padding of 30
                } else {
                    if (audioStickersButton != null) audioStickersButton.setVisibility(View.GONE);
                    params.height = 2 * UiUtils.toAndroidLength(100 + 10) + 2 * UiUtils.toAndroidLength(30);// 2 lines daised of 110 + 2 padding of 30
                }

                // With no audio families the pager keeps its current adapter, although it is still
                // made visible below.
                if (type == StickersManager.STICKERS_TYPE.AUDIO_STICKERS) {

                    if (arrayStickers != null && arrayStickers.size() > 0) {
                        FragmentStatePagerAdapter pagerAdapter = new StickersByFamilyPagerAdapter(getActivity().getFragmentManager(), getStickerFamilyTabs(), type,
                                otherUser, getThreadId(), getActivity());

                        // Old pages are removed before the new adapter is set, and the height and
                        // tab binding are applied only when the adapter has at least one page.
                        getStickerViewPager().removeAllViews();
                        if (pagerAdapter != null && pagerAdapter.getCount() > 0) {
                            getStickerViewPager().setAdapter(pagerAdapter);
                            // Set the layout true height
                            getStickerViewPager().setLayoutParams(params);
                            getStickerViewPager().invalidate();
                            // Bind the view pager
                            getStickerFamilyTabs().setViewPager(getStickerViewPager());

                        }
                    }
                } else { // classic sticker

                    FragmentStatePagerAdapter pagerAdapter = new StickersByFamilyPagerAdapter(getActivity().getFragmentManager(), getStickerFamilyTabs(), type,
                            otherUser, getThreadId(), getActivity());

                    getStickerViewPager().removeAllViews();
                    if (pagerAdapter != null && pagerAdapter.getCount() > 0) {
                        getStickerViewPager().setAdapter(pagerAdapter);
                        // Set the layout true height
                        getStickerViewPager().setLayoutParams(params);
                        getStickerViewPager().invalidate();
                        getStickerFamilyTabs().setViewPager(getStickerViewPager());
                    }
                }

                // add button to get stickers
                if (getView() != null) {

                    // The tab strip and the add button get fixed design sizes, and the add
                    // button's clicks go to onClick.
                    UiUtils.fixViewSize(getLayoutStickerTabs(), 640, 85);
                    ImageView addStickerButton = (ImageView) getView().findViewById(R.id.add_more_sticker);
                    UiUtils.fixViewSize(addStickerButton, 85, 85);
                    addStickerButton.setOnClickListener(this);
                }

                // Tab divider and indicator use the brand color when families of this type were
                // added, and white otherwise.
                ArrayList<StickerFamily> array = StickersManager.getAddedFamilies(getActivity(), type);
                if (array != null && array.size() > 0) {
                    getStickerFamilyTabs().setDividerColorResource(R.color.vellevia_color);
                    getStickerFamilyTabs().setIndicatorColorResource(R.color.vellevia_color);
                } else {
                    getStickerFamilyTabs().setDividerColorResource(R.color.white);
                    getStickerFamilyTabs().setIndicatorColorResource(R.color.white);
                }

                getStickerViewPager().setVisibility(View.VISIBLE);
                getLayoutStickerTabs().setVisibility(View.VISIBLE);

                // If it has more than 1 set, show the tutorial
                if (StickersManager.getNumberOfFamilies(getActivity(), type) > 1) {
                    // The families tutorial is shown for more than one family of this type, and
                    // the basic one for zero or one.
                    showTutorialStickers(true);
                } else {
                    showTutorialStickers(false);
                }

            }
        } // external app conversations can not use stickers
    }

    /**
     * Set keyboard type
     *
     * @param keyboardType integer that describes what kind of keyboard to show / or better the way to show the keyboard
     */
    private void setKeyboardType(final int keyboardType) {

        // Any value other than SEND_VELLEVIA_ONLY, including the default -1, gives the full
        // keyboard.
        boolean sendVelleviaOnly = keyboardType == SINGLE_CONVERSATION_KEYBOARD_TYPE_SEND_VELLEVIA_ONLY;

        // The keyboard container is shown in both modes; only its contents differ.
        if (getView() != null) {
            LinearLayout linearKeyboard = (LinearLayout) getView().findViewById(R.id.keyboard);
            linearKeyboard.setVisibility(View.VISIBLE);

            if (sendVelleviaOnly) {
                // set the view like only send vellevia
                setSendVelleviaOnlyKeyboard();
            } else {
                // set view like full function keyboard
                setFullFunctionalKeyboard();
            }
        }
    }

    private void checkKeyboardType() {

        // The default is the full keyboard. An intent extra "keyboard_type" overrides it, and an
        // external-app other user overrides both.
        int toSet = SINGLE_CONVERSATION_KEYBOARD_TYPE_SEND_VELLEVIA_STICKERS_AND_TEXT;
        // first check in intent
        if (getActivity().getIntent() != null &&
                getActivity().getIntent().getExtras() != null &&
                getActivity().getIntent().getExtras().containsKey("keyboard_type")) {
            toSet = getActivity().getIntent().getExtras().getInt("keyboard_type");
        }

        // if exists the otherUser and is external Application, set ad Send Vellevia Only
        if (otherUser != null && otherUser.isExternalApp()) {
            toSet = SINGLE_CONVERSATION_KEYBOARD_TYPE_SEND_VELLEVIA_ONLY;
        }

        setKeyboardType(toSet);
    }

    private void setSendVelleviaOnlyKeyboard() {

        // disable some keyboard view
        LinearLayout layoutComment = (LinearLayout) getView().findViewById(R.id.layoutComment);
        // Send-only mode hides the comment area and both sticker buttons and widens the Send
        // Vellevia button to 650 by 90 design units.
        layoutComment.setVisibility(View.GONE);
        getView().findViewById(R.id.stickersButton).setVisibility(View.GONE);
        getView().findViewById(R.id.stickersAudioButton).setVisibility(View.GONE);

        UiUtils.fixViewSize(getSendVelleviaButton(), 650, 90);

        // register what to do when the Vellevia button is clicked
        getSendVelleviaButton().setClickable(true);
        getSendVelleviaButton().setOnClickListener(this);

        TextView send_vellevia_btn_text = (TextView) getView().findViewById(R.id.sendVellevia);
        // set text to Button
        UiUtils.fixFont(send_vellevia_btn_text,
                TypeFaces.createDefaultLight(getActivity()), 30, R.color.white, getActivity());


        // set button color based on the application access;
        if (otherUser != null && otherUser.isExternalApp()) {

            // When the app configuration does not support external applications, the button is
            // hidden and no label is set.
            if (!ApplicationConfiguration.get(getActivity()).isExternalApplicationsSupported()) {
                getSendVelleviaButton().setVisibility(View.GONE);
            } else {
                VelleviaConstants.ExternalApp externalApp = VelleviaConstants.ExternalApp.decode(otherUser.getExternalApp());
                String suggestion;
                if (externalApp != null) {
                    String appName = getString(externalApp.getTitleResId());
                    suggestion = getString(R.string.v4_13_send_vellevia_via, appName);
                    getSendVelleviaButton().setBackgroundResource(externalApp.getSendButtonDrawableRes());
                    send_vellevia_btn_text.setCompoundDrawablesWithIntrinsicBounds(
                            externalApp.getIconResId(), 0, 0, 0);
                } else {
                    // this should not happen
                    if (Logger.LOG)
                        Logger.Log(getClass(), "setSendVelleviaOnlyKeyboard",
                                "extApp=" + otherUser.getId());

                    suggestion = getString(R.string.home_shortcut_suggestion_send_title);
                    getSendVelleviaButton().setBackgroundResource(R.drawable.send_vellevia_button_background);
                }
                // Labels longer than 20 characters drop from size 30 to 24 so they fit, and the
                // label is shown in upper case.
                if (suggestion.length() > 20) {
                    UiUtils.fixFont(send_vellevia_btn_text,
                            TypeFaces.createDefaultLight(getActivity()), 24, R.color.white, getActivity());
                }
                send_vellevia_btn_text.setGravity(Gravity.CENTER);
                send_vellevia_btn_text.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
                send_vellevia_btn_text.setText(suggestion.toUpperCase());
            }

        } else {
            // Non-external users keep the default background with the layout's own label text.
            getSendVelleviaButton().setBackgroundResource(R.drawable.send_vellevia_button_background);
        }
    }

    /**
     * Set keyboard like full functional keyboard like before (with all details)
     */
    private void setFullFunctionalKeyboard() {

        // enable some keyboard view
        LinearLayout layoutComment = (LinearLayout) getView().findViewById(R.id.layoutComment);
        // The audio sticker button is not made visible here; its visibility is set below from the
        // audio families.
        layoutComment.setVisibility(View.VISIBLE);
        getView().findViewById(R.id.stickersButton).setVisibility(View.VISIBLE);

        LinearLayout keyboard = (LinearLayout) getView().findViewById(R.id.keyboard);
        keyboard.setVisibility(View.VISIBLE);
        // Set TextField && Button
        UiUtils.fixFont(getTextCommentField(),
                TypeFaces.createDefaultLight(getActivity()),
                30, R.color.v3_333333, getActivity());
        UiUtils.fixFont(getTextCommentSendButton(),
                TypeFaces.createDefaultLight(getActivity()), 26,
                android.R.color.white, getActivity());
        UiUtils.fixViewSize(getTextCommentSendButton(), 110, 60);
        UiUtils.fixPositionMargin(getTextCommentSendButton(), 10, 15, 15, 10);
        // The comment field is capped at 4 visible lines and 180 characters through a single
        // length filter.
        getTextCommentField().setMaxLines(4);
        InputFilter[] filterArray = new InputFilter[1];
        filterArray[0] = new InputFilter.LengthFilter(180); // max number of character
        getTextCommentField().setFilters(filterArray);

        // Manage comment
        getTextCommentField().setOnFocusChangeListener(new View.OnFocusChangeListener() {
            // Focusing the field closes any sticker panel, and losing focus hides the soft
            // keyboard.
            @Override
            public void onFocusChange(View v, boolean focus) {
                if (focus) {

                    onShowHideKeyboard(false, false);

                } else {

                    hideKeyboard();
                }
            }
        });
        // This method runs on every keyboard check, so the previous watcher is removed first to
        // keep exactly one attached.
        getTextCommentField().removeTextChangedListener(commentWatcher);
        getTextCommentField().addTextChangedListener(commentWatcher = new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                //N.B. nothing

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                //N.B. nothing

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Text entry and Send Vellevia are exclusive. Any text shows the send-comment
                // button and disables Send Vellevia, and an empty field does the reverse.
                if (s.length() > 0) {
                    disableSendVelleviaButton();

                    getTextCommentSendButton().setVisibility(View.VISIBLE);
                    UiUtils.fixPositionMargin(getTextCommentField(), 5, 20, 20, 5);
                } else {
                    enableSendVelleviaButton();
                    getTextCommentSendButton().setVisibility(View.GONE);
                    UiUtils.fixPositionMargin(getTextCommentField(), 20, 20, 20, 20);
                }
            }
        });
        // Starting margins used until the first text change, after which the watcher switches
        // them.
        UiUtils.fixPositionMargin(getTextCommentField(), 20, 25, 25, 20);

        // register what to do when the commment button is hit
        getTextCommentSendButton().setClickable(true);
        getTextCommentSendButton().setOnClickListener(this);

        // fix emoticon buttons style
        for (int resId : new int[]{R.id.stickersButton, R.id.stickersAudioButton}) {
            // Both sticker buttons get the same size and padding, start deselected, and send
            // clicks here.
            View v = getView().findViewById(resId);
            UiUtils.fixViewSize(v, 110, 90);
            final int verticalpadding = UiUtils.toAndroidLength(25);
            final int horizPadding = UiUtils.toAndroidLength(33);
            v.setPadding(horizPadding, verticalpadding, horizPadding, verticalpadding);
            v.setClickable(true);
            v.setSelected(false);
            v.setOnClickListener(this);
        }
        // check the AudioStickers
        ArrayList<StickerFamily> arrayAudio = StickersManager.getAllFamilies(getActivity(), StickersManager.STICKERS_TYPE.AUDIO_STICKERS);
        // The audio button shows when any audio family exists in StickersManager's full list.
        if (arrayAudio != null && arrayAudio.size() > 0) {
            getView().findViewById(R.id.stickersAudioButton).setVisibility(View.VISIBLE);
        } else {
            getView().findViewById(R.id.stickersAudioButton).setVisibility(View.GONE);
        }

        // The Send Vellevia button shrinks by one sticker-button width (540 to 430) when the audio
        // button takes space.
        if (arrayAudio != null && arrayAudio.size() > 0) {
            UiUtils.fixViewSize(getSendVelleviaButton(), 430, 90);
        } else {
            UiUtils.fixViewSize(getSendVelleviaButton(), 540, 90);
        }

        // register what to do when the Vellevia button is clicked
        getSendVelleviaButton().setClickable(true);
        getSendVelleviaButton().setOnClickListener(this);

        getSendVelleviaButton().setBackgroundResource(R.drawable.send_vellevia_button_background);

        TextView send_vellevia_btn_text = (TextView) getView().findViewById(R.id.sendVellevia);
        // set text to Button
        UiUtils.fixFont(send_vellevia_btn_text,
                TypeFaces.createDefaultLight(getActivity()), 30, R.color.white, getActivity());
        getSendVelleviaButton().setBackgroundResource(R.drawable.send_vellevia_button_background);
        // The full keyboard always uses the standard label with the send symbol on the right,
        // replacing any external-app label or icon set by send-only mode.
        send_vellevia_btn_text.setText(getString(R.string.v4_12_send_vellevia_button));
        send_vellevia_btn_text.setCompoundDrawablesWithIntrinsicBounds(0, 0,
                R.drawable.v3_single_conversation_send_vellevia_symnbol, 0);

    }

    /**
     * utility accessible from the activity to get the correct keyboard type
     *
     * @param otherUser the other user contact information of the conversation
     * @return see {@link SingleConversationFragment#SINGLE_CONVERSATION_KEYBOARD_TYPE_SEND_VELLEVIA_ONLY}
     * and {@link SingleConversationFragment#SINGLE_CONVERSATION_KEYBOARD_TYPE_SEND_VELLEVIA_STICKERS_AND_TEXT}
     */
    public static int getKeyboardTypeForOtherUserProvider(@NonNull ContactInfo otherUser) {
        return (otherUser.isExternalApp()) ?
                SINGLE_CONVERSATION_KEYBOARD_TYPE_SEND_VELLEVIA_ONLY :
                SINGLE_CONVERSATION_KEYBOARD_TYPE_SEND_VELLEVIA_STICKERS_AND_TEXT;
    }

    /**
     * utility accessible from the activity to get the correct keyboard type
     *
     * @param otherUser the other user contact information of the conversation
     * @return see {@link SingleConversationFragment#SINGLE_CONVERSATION_KEYBOARD_TYPE_SEND_VELLEVIA_ONLY}
     * and {@link SingleConversationFragment#SINGLE_CONVERSATION_KEYBOARD_TYPE_SEND_VELLEVIA_STICKERS_AND_TEXT}
     */
    public static int getKeyboardTypeForOtherUserProvider(@NonNull LightContact otherUser) {
        return (otherUser.isExternalApp()) ?
                SINGLE_CONVERSATION_KEYBOARD_TYPE_SEND_VELLEVIA_ONLY :
                SINGLE_CONVERSATION_KEYBOARD_TYPE_SEND_VELLEVIA_STICKERS_AND_TEXT;
    }

    /**
     * Binds the comment task to this fragment's current activity, runs it as a background task,
     * and alerts when there is no connection.
     */
    private class SendComment extends SendTransactionCommentTask<BetterActivity> {
        public SendComment(@NonNull String threadId, LightContact otherUser, Sticker emoticon, String comment) {
            super(threadId, otherUser, emoticon, comment);
        }

        @Override
        protected BetterActivity getActivity() {
            return (BetterActivity) SingleConversationFragment.this.getActivity();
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
        protected void _onPreExecute() {
            super._onPreExecute();

        }


        @Override
        protected void hideEmoticonKeyboard() {
            // The task's hook closes every sticker panel.
            SingleConversationFragment.this.hideEmoticonKeyboard(StickersManager.STICKERS_TYPE.ALL);
        }
    }

    /**
     * Builds rows itself through RowFactory instead of newView/bindView, and keeps up to 50 parsed
     * row models in an LRU cache keyed by database row id.
     */
    private class FragmentListAdapter extends CursorAdapter {
        private final LruCache<Long, AbstractSingleConversationRow.Model> rowLruCache;

        public FragmentListAdapter(Context context, Cursor c) {
            super(context, c, true);
            this.rowLruCache = new LruCache<Long, AbstractSingleConversationRow.Model>(50);
        }

        @Override
        public Object getItem(int position) {
            final RowFactory.RowModelIf rowModel;
            // Position 0 is the synthetic row: load-more when older rows may exist, no deletion is
            // pending, and the count is over 5 (at least 5 cursor rows, since getCount adds one),
            // otherwise an empty row.
            if (position == 0) {
                if (MIN_PREVIOUS.get() > 0 && !hasDeleted.get() && getCount() > 5) {
                    rowModel = RowLoadMore.STATIC_MODEL_INSTANCE;
                } else {
                    rowModel = RowFactory.RowModelIf.EMPTY;
                }

            } else {
                // Any other position maps to cursor row position - 1, and its model is parsed once
                // and then served from the cache by row id.
                final Long rowId = getItemId(position);
                AbstractSingleConversationRow.Model rowModelAbs = rowLruCache.get(rowId);
                if (rowModelAbs == null) {
                    int posToUse = position - 1;
                    try {
                        // The row is parsed with the known other user, if any. The first parsed
                        // row fills in a missing static otherUser and then updates the title and
                        // keyboard mode.
                        ConversationRow conv = ConversationRow
                                .parseRow(SingleConversationFragment.this.getActivity(), getCursor(),
                                        posToUse,
                                        SingleConversationFragment.otherUser != null,
                                        SingleConversationFragment.otherUser
                                );
                        if (conv != null) {
                            if (SingleConversationFragment.otherUser == null) {
                                SingleConversationFragment.otherUser = conv.getOtherUser();
                                SingleConversationFragment.this
                                        .setOtherUser(SingleConversationFragment.otherUser);
                                checkKeyboardType();
                            }

                            // Hidden rows render as the empty model and are not cached, so they
                            // are parsed again on every request.
                            if (conv.isHidden()) {
                                return RowFactory.RowModelIf.EMPTY;
                            }
                        }
                        rowModelAbs = new AbstractSingleConversationRow.Model(conv);
                        rowLruCache.put(rowId, rowModelAbs);
                    } catch (Exception e) {
                        // A parse failure gives the empty model and is not cached, so a later
                        // request tries again.
                        DebugUtils.throwIllegalStateInCaseOfDebug(e);
                        rowModelAbs = null;
                    }
                }
                if (rowModelAbs == null) {
                    rowModel = RowFactory.RowModelIf.EMPTY;
                } else {
                    rowModel = rowModelAbs;
                }
            }

            return rowModel;
        }

        @Override
        public Cursor swapCursor(Cursor newCursor) {
            // The cache is cleared on every swap so models are rebuilt from the new cursor. A null
            // cursor is ignored and the current one returned; otherwise the old cursor is closed
            // before the super call.
            rowLruCache.evictAll();
            if (newCursor != null) {
                if (getCursor() != null) {
                    getCursor().close();
                }
                return super.swapCursor(newCursor);
            } else {
                return getCursor();
            }
        }

        @Override
        public long getItemId(int position) {
            final long id;
            // Row ids come from cursor row position - 1; position 0 uses the hash of the synthetic
            // row's type.
            if (getCursor() != null && position > 0) {
                id = ConverrsationRowLight.getConversationRowId(getCursor(), position - 1);
            } else {
                if (MIN_PREVIOUS.get() > 0 && !hasDeleted.get()) {
                    id = RowLoadMore.STATIC_MODEL_INSTANCE.getType().hashCode();
                } else {
                    id = RowFactory.RowModelIf.EMPTY.getType().hashCode();
                }
            }
            return id;
        }

        @Override
        public int getItemViewType(int position) {
            final int type;
            if (getCursor() != null && position > 0) {
                // Row types come from the cursor at position - 1; position 0 uses the ordinal of
                // the load-more or empty type.
                type = ConverrsationRowLight.getConversationRowType(getCursor(), position - 1);
            } else {
                if (MIN_PREVIOUS.get() > 0 && !hasDeleted.get() && getCount() > 5) {
                    type = RowLoadMore.STATIC_MODEL_INSTANCE.getType().ordinal();
                } else {
                    type = RowFactory.RowModelIf.EMPTY.getType().ordinal();
                }
            }
            return type;
        }

        @Override
        public int getViewTypeCount() {
            // Allows type values up to twice the number of row model types; every value
            // getItemViewType returns must stay below this.
            return RowFactory.RowModelIf.Type.values().length * 2;
        }

        public RowFactory.RowModelIf getItemValue(int position) {
            final RowFactory.RowModelIf rowModelAbs;
            try {
                // A model that fails to cast or load is reported and replaced with the empty
                // model, so getView always has something to render.
                rowModelAbs = (RowFactory.RowModelIf) getItem(position);
            } catch (Exception e) {
                if (Logger.LOG) {
                    Logger.report(getClass(), "getItemValue", e);
                } else {
                    DebugUtils.throwIllegalStateInCaseOfDebug(e);
                }
                return RowFactory.RowModelIf.EMPTY;
            }
            return rowModelAbs;
        }

        @Override
        public int getCount() {
            // An empty or missing cursor gives 0, so no synthetic row shows in an empty thread;
            // otherwise the count is rows + 1 for position 0.
            return
                    (getCursor() == null || getCursor().getCount() == 0) ?
                            0 :
                            (getCursor().getCount() + 1);
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            // getView below is overridden and never calls this or newView, so these stubs only
            // log.
            if (Logger.LOG) Logger.Log(getClass(), "bindView");
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup viewGroup) {
            if (Logger.LOG) Logger.Log(getClass(), "newView");
            return null;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final RowFactory.RowModelIf rowModel = getItemValue(position);
            // Every row view, including position 0, comes from RowFactory for the model's type and
            // reuses convertView when RowFactory allows it.
            return RowFactory.getView(rowModel, getActivity(), position, convertView, parent);
        }
    }

}
