package com.vellevia.android.sdk_mplus;

/**
 * The affiliate apps' playback of vellevias. This build hosts no affiliate player, so none is
 * ever in progress and cards go back to their conversation.
 */
public class AffiliationManager {

    public static boolean isPlaybackInProgress() {
        return false;
    }
}
