package unnamed;

import android.media.MediaPlayer;

import net.galrevik.cityguide.CityGuide;

/** Internet radio error: the text is kept in pendingSoundPath and the player is released. */
public final class PlayerErrorListener implements MediaPlayer.OnErrorListener {

    /** The CommandTask argument is not needed; everything lives in CityGuide's statics. */
    public PlayerErrorListener(CommandTask task) {
    }

    @Override
    public final boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        CityGuide.pendingSoundPath = "MediaPlayer error " + what + " " + extra;
        MediaPlayer exitPlayer = CityGuide.exitPlayer;
        if (exitPlayer != null) {
            exitPlayer.release();
            CityGuide.exitPlayer = null;
        }
        return true;
    }
}
