package com.vellevia.android.custom_views;

import android.app.Activity;
import android.app.AlertDialog;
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
                .setPositiveButton(yes, (dialog, which) -> {
                    if (onYes != null) {
                        onYes.run();
                    }
                })
                .setNegativeButton(no, (dialog, which) -> {
                    if (onNo != null) {
                        onNo.run();
                    }
                })
                .show();
    }

    /** onDismiss, when given, runs once the dialog is closed. */
    public static void showWarningDialog(Activity activity, String title, String body, final Runnable onDismiss) {
        new AlertDialog.Builder(activity).setTitle(title).setMessage(body)
                .setPositiveButton(android.R.string.ok, null)
                .setOnDismissListener(dialog -> {
                    if (onDismiss != null) {
                        onDismiss.run();
                    }
                })
                .show();
    }

    /** A question: an empty negative label leaves a single button. The answers may be null. */
    public static void questionConfirmPhone(Activity activity, String title, String message, String positive, final Runnable onPositive,
                                            String negative, final Runnable onNegative) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity).setTitle(title).setMessage(message).setCancelable(false)
                .setPositiveButton(positive, (dialog, which) -> {
                    if (onPositive != null) {
                        onPositive.run();
                    }
                });
        if (!negative.isEmpty()) {
            builder.setNegativeButton(negative, (dialog, which) -> {
                if (onNegative != null) {
                    onNegative.run();
                }
            });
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
                finishOnClose ? activity::finish : null);
    }
}
