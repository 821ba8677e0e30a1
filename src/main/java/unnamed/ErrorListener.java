package unnamed;

import android.media.MediaPlayer;

import net.galrevik.cityguide.CityGuide;

/** A voice prompt that fails is dropped and the next queued one is prepared. */
public final class ErrorListener implements MediaPlayer.OnErrorListener {
    @Override
    public final boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        CityGuide.writeSoundLog("error " + what + " " + extra);
        mediaPlayer.reset();
        CityGuide.playerPreparing = false;
        CityGuide.playNextSound();
        return true;
    }
}
