package unnamed;

import android.media.MediaPlayer;

/** Frees the beep player after a playback error and reports the error handled. */
public final class BeepErrorListener implements MediaPlayer.OnErrorListener {
    @Override
    public final boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        mediaPlayer.stop();
        mediaPlayer.reset();
        mediaPlayer.release();
        return true;
    }
}
