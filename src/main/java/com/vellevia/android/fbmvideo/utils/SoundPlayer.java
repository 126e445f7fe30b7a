/*
 * Keeps a single static MediaPlayer: each play releases the previous one first, and the player is
 * released again when its sound ends or fails to load. Both methods are synchronized on the class,
 * so play and stop from different threads do not interleave.
 */
package com.vellevia.android.fbmvideo.utils;

import android.media.MediaPlayer;
import android.util.Log;

import java.io.File;
import java.io.IOException;

/**
 * Plays one sound preview at a time.
 */
public class SoundPlayer {

    private static MediaPlayer player;

    public static synchronized void play(File sound) {
        stopPlayer();
        player = new MediaPlayer();
        try {
            player.setDataSource(sound.getAbsolutePath());
            player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer finished) {
                    // Releases the player as soon as the sound ends, leaving the field null.
                    stopPlayer();
                }
            });
            player.prepare();
            player.start();
        } catch (IOException e) {
            Log.e("SoundPlayer", "cannot play " + sound, e);
            stopPlayer();
        }
    }

    public static synchronized void stopPlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }
}
