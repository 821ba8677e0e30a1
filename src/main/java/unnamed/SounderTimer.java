package unnamed;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import net.galrevik.cityguide.CityGuide;

/**
 * Microphone thread: hands 22050 Hz 16-bit mono PCM (the engine's sound format) to OnSoundData
 * while stopTime is set and not passed; StopSounder and onDestroy set it to 0.
 */
public final class SounderTimer implements Runnable {
    public volatile long stopTime;

    @Override
    public final void run() {
        // StartSounderStream gives the block size (and a 60 s stop time); StartSounder sets
        // neither, so it records minimum-size blocks until stopped.
        int mode = CityGuide.speechRequestMode;
        if (mode == 0) {
            stopTime = Long.MAX_VALUE;
        }
        int size = mode != 0 ? mode
                : AudioRecord.getMinBufferSize(22050, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
        AudioRecord recorder = new AudioRecord(MediaRecorder.AudioSource.MIC, 22050,
                AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, size);
        byte[] buffer = new byte[size];
        long startTime = System.currentTimeMillis();
        try {
            recorder.startRecording();
            while (stopTime != 0 && System.currentTimeMillis() < stopTime) {
                int length = recorder.read(buffer, 0, size);
                if (length > 0) {
                    // delay: milliseconds since recording started
                    CityGuide.OnSoundData(buffer, (int) (System.currentTimeMillis() - startTime), length, 1);
                }
            }
            recorder.stop();
        } finally {
            recorder.release();
        }
    }
}
