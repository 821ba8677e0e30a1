package unnamed;

import android.media.AudioManager;

/** Focus listener for voice prompts before API 26; prompts are short, so changes are ignored. */
public final class AudioFocusListener implements AudioManager.OnAudioFocusChangeListener {
    @Override
    public final void onAudioFocusChange(int focusChange) {
    }
}
