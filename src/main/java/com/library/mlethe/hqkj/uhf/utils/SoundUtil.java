/*
 * Keeps one shared SoundPool and plays the last sound loaded into it, one stream at a time. play
 * does nothing until init has run.
 */
package com.library.mlethe.hqkj.uhf.utils;

import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;

/** 提示音 */
public class SoundUtil {

    private static SoundUtil instance;
    private SoundPool soundPool;
    private int soundId;

    public static synchronized SoundUtil getInstance() {
        if (instance == null) {
            instance = new SoundUtil();
        }
        return instance;
    }

    public void init(Context context, int rawId) {
        if (soundPool == null) {
            soundPool = new SoundPool(1, AudioManager.STREAM_MUSIC, 0);
        }
        // Each init loads one more sound into the same pool, and only the newest id is kept for
        // play.
        soundId = soundPool.load(context, rawId, 1);
    }

    public void play() {
        if (soundPool != null) {
            // This plays at full volume on both sides, at priority 0, with no loop and at normal
            // speed.
            soundPool.play(soundId, 1, 1, 0, 0, 1);
        }
    }
}
