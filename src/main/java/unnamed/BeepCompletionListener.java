package unnamed;

import android.media.MediaPlayer;

/** Frees the beep player once the beep has played. */
public final class BeepCompletionListener implements MediaPlayer.OnCompletionListener {
    @Override
    public final void onCompletion(MediaPlayer mediaPlayer) {
        mediaPlayer.stop();
        mediaPlayer.reset();
        mediaPlayer.release();
    }
}
