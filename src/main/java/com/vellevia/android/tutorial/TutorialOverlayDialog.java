package com.vellevia.android.tutorial;

import android.app.AlertDialog;

import com.vellevia.android.R;
import com.vellevia.android.base.BetterActivity;
import com.vellevia.android.base.tools.VelleviaSharedPreferences;

/**
 * A tutorial step shown over the screen, once: "Stickers" or "StickersFamilies".
 */
public class TutorialOverlayDialog {

    private final AlertDialog dialog;
    private final String step;

    public TutorialOverlayDialog(BetterActivity activity, String step) {
        this.step = step;
        this.dialog = new AlertDialog.Builder(activity)
                .setMessage("StickersFamilies".equals(step) ? R.string.tutorial_sticker_families : R.string.tutorial_stickers)
                .setPositiveButton(android.R.string.ok, null)
                .create();
    }

    public void show() {
        dialog.show();
        VelleviaSharedPreferences.setTutorialStepShown(step);
    }
}
