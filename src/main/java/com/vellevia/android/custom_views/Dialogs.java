package com.vellevia.android.custom_views;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.Gravity;
import android.widget.Toast;

import com.vellevia.android.R;

/**
 * The app's dialogs. Their callbacks run on the UI thread.
 */
public class Dialogs {

    public static void showYesNoDialog(Activity activity, String title, String body, String yes, final Runnable onYes,
                                       String no, final Runnable onNo) {
        new AlertDialog.Builder(activity).setTitle(title).setMessage(body).setCancelable(false)
                .setPositiveButton(yes, running(onYes))
                .setNegativeButton(no, running(onNo))
                .show();
    }

    /** onDismiss, when given, runs once the dialog is closed. */
    public static void showWarningDialog(Activity activity, String title, String body, final Runnable onDismiss) {
        new AlertDialog.Builder(activity).setTitle(title).setMessage(body)
                .setPositiveButton(android.R.string.ok, null)
                .setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        if (onDismiss != null) {
                            onDismiss.run();
                        }
                    }
                })
                .show();
    }

    /** A question: an empty negative label leaves a single button. The answers may be null. */
    public static void questionConfirmPhone(Activity activity, String title, String message, String positive, final Runnable onPositive,
                                            String negative, final Runnable onNegative) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity).setTitle(title).setMessage(message).setCancelable(false)
                .setPositiveButton(positive, running(onPositive));
        if (!negative.isEmpty()) {
            builder.setNegativeButton(negative, running(onNegative));
        }
        builder.show();
    }

    /** A toast; centred shows it in the middle of the screen. */
    public static void makeCustomToast(Activity activity, String text, int duration, boolean centred) {
        Toast toast = Toast.makeText(activity, text, duration);
        if (centred) {
            toast.setGravity(Gravity.CENTER, 0, 0);
        }
        toast.show();
    }

    /** Tells that there is no connection; closes the screen afterwards when finishOnClose. */
    public static void simpleNoInternet(final Activity activity, final boolean finishOnClose) {
        showWarningDialog(activity, activity.getString(R.string.no_internet_title), activity.getString(R.string.no_internet_body),
                finishOnClose ? new Runnable() {
                    @Override
                    public void run() {
                        activity.finish();
                    }
                } : null);
    }

    /** A button's listener that runs action, when given. */
    private static DialogInterface.OnClickListener running(final Runnable action) {
        return new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (action != null) {
                    action.run();
                }
            }
        };
    }
}
