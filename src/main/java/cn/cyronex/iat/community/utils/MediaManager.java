package cn.cyronex.iat.community.utils;

import android.media.MediaPlayer;

/**
 * 语音播放：全局只有一个 MediaPlayer，播放新语音前先释放旧的
 */
public class MediaManager {

    private static MediaPlayer mMediaPlayer;

    /**
     * Plays a local path or an http URL. Preparation is asynchronous, so a URL does not block the
     * calling thread. The listener is called when playback ends, and also when it fails.
     */
    public static synchronized void playSound(String path, final MediaPlayer.OnCompletionListener listener) {
        release();
        final MediaPlayer player = new MediaPlayer();
        mMediaPlayer = player;
        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                if (listener != null) {
                    listener.onCompletion(mp);
                }
            }
        });
        // 返回 false 时系统随后会调用 OnCompletionListener
        player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                return false;
            }
        });
        player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                mp.start();
            }
        });
        try {
            player.setDataSource(path);
            player.prepareAsync();
        } catch (Exception e) {
            e.printStackTrace();
            release();
            if (listener != null) {
                listener.onCompletion(player);
            }
        }
    }

    /**
     * Stops and frees the current player, if any.
     */
    public static synchronized void release() {
        if (mMediaPlayer != null) {
            try {
                mMediaPlayer.release();
            } catch (Exception e) {
                e.printStackTrace();
            }
            mMediaPlayer = null;
        }
    }
}
