/*
 * Wraps a SoundPool so callers register raw sound resources under their own integer keys and later
 * play them by key. putSound must run for a key before playSound uses it, and release ends all use
 * of the pool.
 */
package vc.foodie.zmsoft.cashier.sunmi;

import android.content.Context;
import android.media.SoundPool;
import android.util.SparseIntArray;

/**
 * 短提示音播放（SoundPool）
 */
public class SoundUtils {
    private final Context mContext;
    private final SoundPool mSoundPool;
    /**
     * Maps caller keys to the IDs that SoundPool.load returns. Putting an existing key again
     * replaces its ID, but the old sound stays loaded in the pool.
     */
    private final SparseIntArray mSoundIds = new SparseIntArray();   //key -> soundId

    /**
     * @param maxStreams 同时播放的最大数量
     */
    public SoundUtils(Context context, int maxStreams) {
        mContext = context;
        mSoundPool = new SoundPool.Builder().setMaxStreams(maxStreams).build();
    }

    /**
     * 加载raw资源中的声音
     */
    public void putSound(int key, int rawResId) {
        // Loading is asynchronous, so a sound put just before playSound may not be ready to play
        // yet.
        mSoundIds.put(key, mSoundPool.load(mContext, rawResId, 1));
    }

    /**
     * 播放声音
     *
     * @param loop 循环次数，0 不循环，-1 无限循环
     */
    public void playSound(int key, int loop) {
        mSoundPool.play(mSoundIds.get(key), 1, 1, 1, loop, 1f);
    }

    /**
     * 释放资源
     */
    public void release() {
        mSoundPool.release();
    }
}
