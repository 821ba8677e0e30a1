package unnamed;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.os.VibrationEffect;

import net.galrevik.cityguide.CityGuide;

/** Calls of API 26 (O). */
public final class Api26Helper {

    /** Called before the channel helpers; the platform classes need no setup. */
    public static void prepare() {
    }

    /** Channel of the push notifications, which alert with sound. */
    public static NotificationChannel createChannel(String id, String name) {
        return new NotificationChannel(id, name, NotificationManager.IMPORTANCE_HIGH);
    }

    /** Channel of the silent "Running" notification. */
    public static NotificationChannel createAppChannel(String id, String name) {
        return new NotificationChannel(id, name, NotificationManager.IMPORTANCE_LOW);
    }

    /** Voice prompts: transient focus that lets others duck, on CityGuide's stream. */
    public static AudioFocusRequest.Builder newFocusRequestBuilder() {
        AudioAttributes attributes = new AudioAttributes.Builder().setLegacyStreamType(CityGuide.streamType).build();
        return new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK).setAudioAttributes(attributes);
    }

    public static int requestAudioFocus(AudioManager audioManager, AudioFocusRequest request) {
        return audioManager.requestAudioFocus(request);
    }

    public static VibrationEffect oneShotVibration(int ms) {
        return VibrationEffect.createOneShot(ms, VibrationEffect.DEFAULT_AMPLITUDE);
    }
}
