/*
 * Plays a short beep from a raw resource, and separately decides whether text reads right to left,
 * using beepEnabled as the fallback answer. The activity constructor sets beepEnabled to true,
 * routes the activity's volume keys to the music stream and keeps only the application context.
 * The other two constructors store whatever object and flag they are given. playBeep needs context
 * to be an Android Context.
 */
package unnamed;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.util.Log;

import com.geophone.ecdis.R;
import com.journeyapps.barcodescanner.CaptureActivity;

import java.io.IOException;

public final class BeepPlayer {

	public boolean beepEnabled;
	public final Object context;

    public BeepPlayer(CaptureActivity context) {
        beepEnabled = true;
        context.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        this.context = context.getApplicationContext();
    }

    public boolean defaultResult() {
        return beepEnabled;
    }

	// Checks the first strongly directional character within the given length
	public boolean isRtlText(CharSequence text, int length) {
		// length may equal text.length() but not exceed it, so text "abc" with length 4 gives 3 -
		// 4 < 0 and throws, as do a null text and a negative length.
		if (text == null || length < 0 || text.length() - length < 0) {
			throw new IllegalArgumentException();
		}
		if ((DirectionAlgorithm) context == null) {
			return defaultResult();
		}
		// 0: right-to-left, 1: left-to-right, 2: not determined yet
		int direction = 2;
		// Scanning stops at the first strong character; any other class keeps scanning.
		for (int i = 0; i < length && direction == 2; i++) {
			byte directionality = Character.getDirectionality(text.charAt(i));
			switch (directionality) {
			case Character.DIRECTIONALITY_LEFT_TO_RIGHT:
			case Character.DIRECTIONALITY_LEFT_TO_RIGHT_EMBEDDING:
			case Character.DIRECTIONALITY_LEFT_TO_RIGHT_OVERRIDE:
				direction = 1;
				break;
			case Character.DIRECTIONALITY_RIGHT_TO_LEFT:
			case Character.DIRECTIONALITY_RIGHT_TO_LEFT_ARABIC:
			case Character.DIRECTIONALITY_RIGHT_TO_LEFT_EMBEDDING:
			case Character.DIRECTIONALITY_RIGHT_TO_LEFT_OVERRIDE:
				direction = 0;
				break;
			default:
				direction = 2;
				break;
			}
		}
		// Example: for "12 " followed by an Arabic letter, the digits and space fall to the
		// default case and the letter sets 0, so the result is true. With no strong character in
		// range, beepEnabled decides.
		if (direction == 0) {
			return true;
		}
		if (direction == 1) {
			return false;
		}
		return defaultResult();
	}

    public void playBeep() {
        MediaPlayer mediaPlayer = new MediaPlayer();
        AudioAttributes audioAttributes = new AudioAttributes.Builder()
                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                .build();
        mediaPlayer.setAudioAttributes(audioAttributes);
        mediaPlayer.setOnCompletionListener(new BeepCompletionListener());
        mediaPlayer.setOnErrorListener(new BeepErrorListener());
        try {
            AssetFileDescriptor assetFileDescriptor = ((Context) context)
                    .getResources()
                    .openRawResourceFd(R.raw.zxing_beep);
            try {
                mediaPlayer.setDataSource(
                        assetFileDescriptor.getFileDescriptor(),
                        assetFileDescriptor.getStartOffset(),
                        assetFileDescriptor.getLength());
            } finally {
                // MediaPlayer lets the caller close the descriptor once setDataSource returns, so
                // it is closed here even when that call throws.
                assetFileDescriptor.close();
            }
            mediaPlayer.setVolume(0.1f, 0.1f);
            mediaPlayer.prepare();
            mediaPlayer.start();
        } catch (IOException e) {
            Log.w("BeepPlayer", e);
            // An IOException from opening the resource, setting the source or preparing lands here
            // before start, so the player is reset and released.
            mediaPlayer.reset();
            mediaPlayer.release();
        }
    }

    public BeepPlayer(Object context, boolean beepEnabled) {
        this.beepEnabled = beepEnabled;
        this.context = context;
    }

    public BeepPlayer(DirectionAlgorithm context, boolean beepEnabled) {
        this.context = context;
        this.beepEnabled = beepEnabled;
    }
    
}
