package com.vellevia.android.base.tools;

import java.util.Calendar;

public class VelleviaConstants {

    public static final String[] FACEBOOK_READ_PERMISSIONS = {"public_profile", "email"};

    /** The birth date that the date pickers start from when none is known. */
    public static Calendar DEFAULT_DATE_OF_BIRTH() {
        Calendar calendar = Calendar.getInstance();
        calendar.set(1990, Calendar.JANUARY, 1);
        return calendar;
    }
}
