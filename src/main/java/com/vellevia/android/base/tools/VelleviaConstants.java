package com.vellevia.android.base.tools;

import com.vellevia.android.R;

import java.util.Calendar;

public class VelleviaConstants {

    /** The apps, besides Vellevia, that a contact may be reached on. */
    public enum ExternalApp {
        MESSAGE_PLUS("messageplus", R.string.external_app_message_plus, R.drawable.send_message_plus_button_background,
                R.drawable.message_plus_icon, R.drawable.message_plus_recipient);

        private final String key;
        private final int titleResId;
        private final int sendButtonDrawableRes;
        private final int iconResId;
        private final int recipientResId;

        ExternalApp(String key, int titleResId, int sendButtonDrawableRes, int iconResId, int recipientResId) {
            this.key = key;
            this.titleResId = titleResId;
            this.sendButtonDrawableRes = sendButtonDrawableRes;
            this.iconResId = iconResId;
            this.recipientResId = recipientResId;
        }

        /** The app with this key; null for none. */
        public static ExternalApp decode(String key) {
            for (ExternalApp app : values()) {
                if (app.key.equals(key)) {
                    return app;
                }
            }
            return null;
        }

        public String key() {
            return key;
        }

        public int getTitleResId() {
            return titleResId;
        }

        public int getSendButtonDrawableRes() {
            return sendButtonDrawableRes;
        }

        public int getIconResId() {
            return iconResId;
        }

        /** The avatar of a recipient on this app who has no photo. */
        public int getRecipientResId() {
            return recipientResId;
        }
    }

    public static final String[] FACEBOOK_READ_PERMISSIONS = {"public_profile", "email"};

    /** The birth date that the date pickers start from when none is known. */
    public static Calendar DEFAULT_DATE_OF_BIRTH() {
        Calendar calendar = Calendar.getInstance();
        calendar.set(1990, Calendar.JANUARY, 1);
        return calendar;
    }
}
