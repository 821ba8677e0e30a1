package unnamed;

import android.media.MediaPlayer;

import net.galrevik.cityguide.CityGuide;

public final class MediaCompletionListener implements MediaPlayer.OnCompletionListener {
    @Override
    public final void onCompletion(MediaPlayer mediaPlayer) {
        // Release the player after playback is done
        MediaPlayer radioPlayer = CityGuide.radioPlayer;
        // Nulling the static prevents a second release; the error text is cleared even with no
        // player.
        if (radioPlayer != null) {
            radioPlayer.release();
            CityGuide.radioPlayer = null;
        }
        CityGuide.radioError = null;
    }
}
