package com.tapreason.sdk;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Stand-in for the TapReason SDK's annotations (an outside engagement service): the marker that
 * the app puts on screens where that service shows nothing. Nothing reads it here.
 */
public class TapReasonAnnotations {

    @Retention(RetentionPolicy.RUNTIME)
    @Target(ElementType.TYPE)
    public @interface TapReasonDontInvokeEventsForListener {
    }
}
