package unnamed;

import android.media.MediaPlayer;

import net.galrevik.cityguide.CityGuide;

/** Starts a prepared voice prompt; at its end MediaTask 0 resets the player and plays the next. */
public final class PreparedListener implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener {
    @Override
    public final void onPrepared(MediaPlayer mediaPlayer) {
        mediaPlayer.setOnCompletionListener(this);
        mediaPlayer.start();
    }

    @Override
    public final void onCompletion(MediaPlayer mediaPlayer) {
        CityGuide.playerHandler.post(CityGuide.playerRunnable);
    }
}
