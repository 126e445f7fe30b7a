package com.vellevia.android.core;

import android.content.Context;

import com.vellevia.android.R;

public class ModelUtils {

    public static boolean isEmptyOrNull(String s) {
        return s == null || s.isEmpty();
    }

    /** The first letters of the first and last name, upper case. */
    public static String initials(String firstName, String lastName) {
        String initials = "";
        for (String name : new String[]{firstName, lastName}) {
            if (!name.isEmpty()) {
                initials += Character.toUpperCase(name.charAt(0));
            }
        }
        return initials;
    }

    /** One of the app's avatar colours, always the same for a key. */
    public static int avatarColor(Context context, String key) {
        int[] colors = context.getResources().getIntArray(R.array.avatar_colors);
        return colors[Math.abs(String.valueOf(key).hashCode() % colors.length)];
    }

    public static String strFormat(String format, Object... args) {
        return String.format(format, args);
    }
}
