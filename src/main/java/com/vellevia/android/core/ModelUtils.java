package com.vellevia.android.core;

public class ModelUtils {

    public static String strFormat(String format, Object... args) {
        return String.format(format, args);
    }
}
