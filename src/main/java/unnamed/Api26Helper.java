package unnamed;

import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;

import net.galrevik.cityguide.CityGuide;

/** Calls of API 26 (O). */
public final class Api26Helper {

    /** Voice prompts: transient focus that lets others duck, on CityGuide's stream. */
    public static AudioFocusRequest.Builder newFocusRequestBuilder() {
        AudioAttributes attributes = new AudioAttributes.Builder().setLegacyStreamType(CityGuide.streamType).build();
        return new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK).setAudioAttributes(attributes);
    }
}
