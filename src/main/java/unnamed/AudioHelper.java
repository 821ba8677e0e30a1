/*
 * Wraps the platform audio calls used for voice prompts. One call releases focus using whichever
 * focus API matches the device level, and the other builds the streaming track that prompt audio
 * is written to.
 */
package unnamed;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Build;

import net.galrevik.cityguide.CityGuide;

/** Audio helpers for MediaTask: audio focus release and the prompt track. */
public final class AudioHelper {

    /** Gives back the audio focus the way queueAudio asked for it. */
    public static void abandonAudioFocus() {
        // The service lookup can return null, and in that case there is nothing to release.
        AudioManager audioManager = (AudioManager) CityGuide.instance.getSystemService(Context.AUDIO_SERVICE);
        if (audioManager == null) {
            return;
        }
        // From API 26, focus is released by passing back the same request object that was used to
        // gain it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // If no request was ever built, focus was never asked for this way, so the call is
            // skipped.
            if (CityGuide.audioFocusRequest != null) {
                audioManager.abandonAudioFocusRequest(CityGuide.audioFocusRequest);
            }
        } else {
            // Before API 26, focus is identified by the listener it was requested with, so the
            // same listener instance must be passed.
            audioManager.abandonAudioFocus(CityGuide.audioFocusListener);
        }
    }

    /** Mono streaming track on the given stream's attributes. */
    public static AudioTrack createMonoTrack(int streamType, int sampleRate, int encoding, int bufferSize) {
        // The track uses one channel and MODE_STREAM, so the caller keeps writing samples into a
        // buffer of bufferSize bytes. Its attributes come from the legacy stream type, so volume
        // follows that stream.
        return new AudioTrack.Builder()
                .setAudioAttributes(new AudioAttributes.Builder().setLegacyStreamType(streamType).build())
                .setAudioFormat(new AudioFormat.Builder()
                        .setSampleRate(sampleRate)
                        .setEncoding(encoding)
                        .setChannelMask(AudioFormat.CHANNEL_OUT_MONO)
                        .build())
                .setBufferSizeInBytes(bufferSize)
                .setTransferMode(AudioTrack.MODE_STREAM)
                .build();
    }
}
