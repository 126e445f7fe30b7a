/*
 * Holds the custom C2D_MESSAGE permission name as a constant.
 */
package com.vellevia.android;

public final class Manifest {
	public static final class permission {
        public static final String C2D_MESSAGE = "com.vellevia.android.api.fbmess.permission.C2D_MESSAGE";
    }
}
