/*
 * Plays two kinds of audio: two short effects preloaded at construction into a SoundPool of four
 * streams, and one asset file at a time through a MediaPlayer. The player is released before each
 * new asset file plays. The static isSoundTurnedOff flag is shared by every instance and is
 * checked on each play call. Release frees both players, and the instance cannot play anything
 * afterwards.
 */
package my.card.lib.common;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.util.Log;
import android.util.SparseIntArray;

import my.card.lib.R;

/**
 * Short sound effects through a SoundPool, and asset sounds (speech) through one MediaPlayer.
 */
public class SoundManager {

    public static final int SOUNDPOOLSND_PRESS_BTN = 1, SOUNDPOOLSND_TURN_PAGE = 2;

    // Mutes both the effects and playSound2
    public static boolean isSoundTurnedOff = false;

    SoundPool mSoundPool;
    /**
     * An unknown key reads as 0 from SparseIntArray.get.
     */
    SparseIntArray mSoundIds = new SparseIntArray();   // SOUNDPOOLSND_* -> loaded sample id
    MediaPlayer mMediaPlayer;

    public SoundManager(Context ctx) {
        mSoundPool = new SoundPool.Builder()
                .setMaxStreams(4)
                .setAudioAttributes(new AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_GAME)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                        .build())
                .build();
        mSoundIds.put(SOUNDPOOLSND_PRESS_BTN, mSoundPool.load(ctx, R.raw.press_btn, 1));
        mSoundIds.put(SOUNDPOOLSND_TURN_PAGE, mSoundPool.load(ctx, R.raw.turn_page, 1));
    }

    // Plays one of the SOUNDPOOLSND_* effects
    public void playSound(int sound) {
        if (isSoundTurnedOff) return;
        // SoundPool.load works asynchronously, so an effect requested before its sample has
        // finished loading may stay silent.
        mSoundPool.play(mSoundIds.get(sound), 1f, 1f, 1, 0, 1f);
    }

    // Plays an asset file (stored uncompressed), stopping the previous one
    public void playSound2(Context ctx, String assetPath) {
        // The old player is released before the mute check, so a call made while muted still stops
        // the speech that is playing.
        ReleaseMediaPlayer();
        if (isSoundTurnedOff) return;
        try {
            AssetFileDescriptor afd = ctx.getAssets().openFd(assetPath);
            mMediaPlayer = new MediaPlayer();
            mMediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            afd.close();
            mMediaPlayer.prepare();
            mMediaPlayer.start();
        } catch (Exception ex) {
            Log.e("SoundManager", "playSound2 " + assetPath + ": " + ex);
        }
    }

    void ReleaseMediaPlayer() {
        if (mMediaPlayer == null) return;
        mMediaPlayer.release();
        mMediaPlayer = null;
    }

    public void Release() {
        ReleaseMediaPlayer();
        mSoundPool.release();
    }
}
