package unnamed;

import android.media.MediaPlayer;

import net.galrevik.cityguide.CityGuide;

public final class MediaCompletionListener implements MediaPlayer.OnCompletionListener {
    @Override
    public final void onCompletion(MediaPlayer mediaPlayer) {
        // Release the player after playback is done
        MediaPlayer exitPlayer = CityGuide.exitPlayer;
        // Nulling the static prevents a second release; the pending path is cleared even with no
        // player.
        if (exitPlayer != null) {
            exitPlayer.release();
            CityGuide.exitPlayer = null;
        }
        CityGuide.pendingSoundPath = null;
    }
}
