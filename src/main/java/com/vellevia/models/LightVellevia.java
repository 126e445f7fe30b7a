package com.vellevia.models;

import com.vellevia.android.base.ApplicationConfiguration;

/**
 * The vellevia (animated card design) that a row carries.
 */
public class LightVellevia {

    private final int designId;
    private final boolean portrait;

    public LightVellevia(int designId, boolean portrait) {
        this.designId = designId;
        this.portrait = portrait;
    }

    /** The large thumbnail of a design, served by the app's server. */
    public static String getThumbLarge(int designId) {
        return ApplicationConfiguration.getBaseUrl() + "thumbnail?designId=" + designId + "&size=large";
    }

    public String getThumbnailFull() {
        return ApplicationConfiguration.getBaseUrl() + "thumbnail?designId=" + designId + "&size=full";
    }

    public boolean isPortrait() {
        return portrait;
    }
}
