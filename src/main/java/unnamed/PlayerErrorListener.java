package unnamed;

import android.media.MediaPlayer;

import net.galrevik.cityguide.CityGuide;

/** Internet radio error: the text is kept in radioError and the player is released. */
public final class PlayerErrorListener implements MediaPlayer.OnErrorListener {

    /** The CommandTask argument is not needed; everything lives in CityGuide's statics. */
    public PlayerErrorListener(CommandTask task) {
    }

    @Override
    public final boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        CityGuide.radioError = "MediaPlayer error " + what + " " + extra;
        MediaPlayer radioPlayer = CityGuide.radioPlayer;
        if (radioPlayer != null) {
            radioPlayer.release();
            CityGuide.radioPlayer = null;
        }
        return true;
    }
}
