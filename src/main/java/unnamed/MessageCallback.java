package unnamed;

import android.os.Handler;
import android.os.Message;

import net.galrevik.cityguide.CityGuide;

/** Handler callbacks: 1 = SoundPlayer reports (auxHandler), 2 = audioHandler, 3 = messageHandler. */
public final class MessageCallback implements Handler.Callback {
    public final int kind;

    public MessageCallback(int kind) {
        this.kind = kind;
    }

    @Override
    public final boolean handleMessage(Message msg) {
        switch (kind) {
            case 1:
                // A SoundPlayer whose thread has ended leaves its slot, so SoundPlay stops
                // queueing for it; a player already replaced by StartSoundPlay is not touched.
                if (CityGuide.soundPlayer == msg.obj) {
                    CityGuide.soundPlayer = null;
                }
                return true;
            case 2:
                // play the next queued voice-prompt chunk
                new MediaTask(1).run();
                return true;
            default:
                return false;
        }
    }
}
