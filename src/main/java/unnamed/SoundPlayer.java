/*
 * Plays short sounds by resource id. load builds a new pool of at most two streams and maps each
 * resource id to its pool id. play skips ids that were never loaded, and does nothing before load.
 */
package unnamed;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.SoundPool;

import java.util.HashMap;

public final class SoundPlayer {
    static SoundPool pool;
    private static final HashMap<Integer, Integer> loaded = new HashMap<>();

    public static void load(Context context, int... resIds) {
        pool = new SoundPool.Builder().setMaxStreams(2)
                .setAudioAttributes(new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_GAME).build()).build();
        for (int id : resIds) loaded.put(id, pool.load(context, id, 1));
    }

    public static void play(int resId) {
        Integer sound = loaded.get(resId);
        // Full volume on both sides, priority 1, no loop, normal rate.
        if (pool != null && sound != null) pool.play(sound, 1f, 1f, 1, 0, 1f);
    }
}
