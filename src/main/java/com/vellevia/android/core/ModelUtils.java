package com.vellevia.android.core;

public class ModelUtils {

    public static boolean isEmptyOrNull(String s) {
        return s == null || s.isEmpty();
    }

    public static String strFormat(String format, Object... args) {
        return String.format(format, args);
    }
}
