package com.vellevia.android.base.routing;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.vellevia.android.MainActivity;
import com.vellevia.android.activities.ActPhoneRegistration;
import com.vellevia.android.activities.ActPhotoChooser;
import com.vellevia.android.activities.ActWebView;
import com.vellevia.android.authentication.ActWelcome;
import com.vellevia.android.authentication.ActWelcomeFaq;
import com.vellevia.android.base.ApplicationConfiguration;
import com.vellevia.android.conversation_single.SingleConversationActivityCursor;
import com.vellevia.android.fbmvideo.VelleviaForMessengerActivity;
import com.vellevia.models.Conversation;

/**
 * Where the app's screens lead to.
 */
public class ActivitiesRouter {

    public static final int REQUEST_PHOTO_CHOOSER = 4;
    public static final int REQUEST_PHONE_REGISTRATION = 9;

    /** The conversation open on screen, or last opened from home. */
    public static Conversation currentConversation;

    /** Home: the main screen on top of a new task; the current screen closes. */
    public static void gotoHome(Activity from) {
        from.startActivity(new Intent(from, MainActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
        from.finish();
    }

    /** The welcome screen, its fields filled with email and password (either may be null). */
    public static void gotoWelcome(Activity from, String email, String password) {
        from.startActivity(new Intent(from, ActWelcome.class)
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                .putExtra(ActWelcome.EXTRA_EMAIL, email)
                .putExtra(ActWelcome.EXTRA_PASSWORD, password));
        from.finish();
    }

    /** The FAQ, which then closes to home. */
    public static void gotoFaq(Activity from) {
        from.startActivity(new Intent(from, ActWelcomeFaq.class).putExtra("from_activities_router", true));
    }

    /** The sticker store, where vellevias and stickers are sent from. */
    public static void gotoStore(Activity from) {
        from.startActivity(new Intent(from, VelleviaForMessengerActivity.class));
    }

    /** The store, for premium stickers. */
    public static void gotoStickerPremium(Activity from) {
        gotoStore(from);
    }

    /** The conversation of the thread; extras, when given, go along. */
    public static void gotoSingleConversation(Activity from, String threadId, Bundle extras) {
        Intent intent = new Intent(from, SingleConversationActivityCursor.class)
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        if (extras != null) {
            intent.putExtras(extras);
        }
        from.startActivity(intent.putExtra("threadId", threadId));
    }

    /** The contest page of the server. */
    public static void gotoContest(Activity from) {
        from.startActivity(new Intent(from, ActWebView.class)
                .putExtra(ActWebView.INTENT_VELLEVIA_URI, ApplicationConfiguration.getContestUrl()));
    }

    /** The phone-number screen; its result comes with request code 9. */
    public static void gotoPhoneRegistration(Activity from, boolean flag) {
        from.startActivityForResult(new Intent(from, ActPhoneRegistration.class), REQUEST_PHONE_REGISTRATION);
    }

    /** Lets the user pick a photo; the result (request code 4) carries its path in "imagePath". */
    public static void showPhotoChooser(Activity from) {
        from.startActivityForResult(new Intent(from, ActPhotoChooser.class), REQUEST_PHOTO_CHOOSER);
    }
}
