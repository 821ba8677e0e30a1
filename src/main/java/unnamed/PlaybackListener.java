package unnamed;

import android.media.AudioTrack;

import net.galrevik.cityguide.CityGuide;

/** The marker sits at the chunk's last frame: the chunk has played, so the next one may start. */
public final class PlaybackListener implements AudioTrack.OnPlaybackPositionUpdateListener {
    @Override
    public final void onMarkerReached(AudioTrack track) {
        track.release();
        CityGuide.abnormalFlag = false;
        CityGuide.audioHandler.sendMessage(CityGuide.audioHandler.obtainMessage());
    }

    @Override
    public final void onPeriodicNotification(AudioTrack track) {
    }
}
