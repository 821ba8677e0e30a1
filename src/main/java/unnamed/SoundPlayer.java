package unnamed;

import android.media.AudioFormat;
import android.media.AudioTrack;
import android.os.Handler;

import java.util.ArrayDeque;

import net.galrevik.cityguide.CityGuide;

/**
 * Plays the engine's GetSound buffers (22050 Hz 16-bit mono PCM) that SoundPlay queues, until
 * stopped. Locks nest as queue, then lock. When the thread ends it sends itself to its handler.
 */
public final class SoundPlayer implements Runnable {
    public final Object lock = new Object();
    public boolean stopped;
    public final ArrayDeque<byte[]> queue = new ArrayDeque<>();
    public int queuedCount;
    private final Handler handler;

    public SoundPlayer(Handler handler) {
        this.handler = handler;
    }

    @Override
    public final void run() {
        AudioTrack track = AudioHelper.createMonoTrack(CityGuide.streamType, 22050, AudioFormat.ENCODING_PCM_16BIT,
                AudioTrack.getMinBufferSize(22050, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT));
        try {
            track.play();
            while (true) {
                synchronized (lock) {
                    while (queuedCount == 0 && !stopped) {
                        // StopSoundPlay sets stopped without a notify: the wait looks again now and then
                        lock.wait(100);
                    }
                    if (stopped) {
                        return;
                    }
                }
                byte[] buffer;
                synchronized (queue) {
                    buffer = queue.poll();
                    synchronized (lock) {
                        queuedCount--;
                    }
                }
                track.write(buffer, 0, buffer.length);
            }
        } catch (InterruptedException ignored) {
        } finally {
            track.release();
            handler.sendMessage(handler.obtainMessage(0, this));
        }
    }
}
