/*
 * Drives CityGuide's audio paths through engine commands and checks what reached the platform:
 * voice prompts as AudioTrack or MediaPlayer playback with audio focus, the microphone's
 * OnSoundData stream, the engine's PCM sound stream and internet radio. start installs Robolectric
 * listeners before launching, so written counts bytes per AudioTrack and players collects every
 * MediaPlayer shadow. Helpers write WAV or raw files into the external files dir, fire AudioTrack
 * marker events and pump until a condition holds. idle advances the main looper clock to reach
 * timeouts and media durations.
 */
package net.galrevik.cityguide;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Looper;
import android.telephony.TelephonyManager;
import java.io.File;
import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.time.Duration;
import java.util.*;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.*;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/** Voice prompts, microphone, the engine's sound stream, internet radio. */
@RunWith(RobolectricTestRunner.class)
public class AudioTest extends AppRun {
    /**
     * Bytes written per AudioTrack, in order of each track's first write; synchronized because
     * SoundPlayer writes from its own thread.
     */
    final Map<AudioTrack, Integer> written = Collections.synchronizedMap(new LinkedHashMap<>());
    /**
     * A Vector because the radio starts its player from its own thread.
     */
    final List<ShadowMediaPlayer> players = new Vector<>();

    String file(String name, byte[] bytes) throws Exception {
        File f = new File(app.getExternalFilesDir(null), name);
        Files.write(f.toPath(), bytes);
        return f.getPath();
    }

    /**
     * Mono PCM WAV: n zero sample bytes after a 44-byte header with RIFF size 36 + n, a 16-byte
     * fmt chunk of format 1, one channel, byte rate rate * bits / 8 and block align bits / 8;
     * (8000, 8, 3000) lasts 375 ms.
     */
    String wav(String name, int rate, int bits, int n) throws Exception {
        ByteBuffer b = ByteBuffer.allocate(44 + n).order(ByteOrder.LITTLE_ENDIAN);
        b.put("RIFF".getBytes()).putInt(36 + n).put("WAVEfmt ".getBytes()).putInt(16).putShort((short) 1)
                .putShort((short) 1).putInt(rate).putInt(rate * bits / 8).putShort((short) (bits / 8))
                .putShort((short) bits).put("data".getBytes()).putInt(n);
        return file(name, b.array());
    }

    /** "rate/encoding:bytes" of each track played, in order. */
    List<String> played() {
        List<String> out = new ArrayList<>();
        written.forEach((t, n) -> out.add(t.getSampleRate() + "/" + t.getAudioFormat() + ":" + n));
        return out;
    }

    @Override
    protected CityGuide start() {
        // Installed before super.start so the first write is already counted; merge adds each
        // write to its track's total.
        ShadowAudioTrack.addAudioDataListener((t, bytes, f) -> written.merge(t, bytes.length, Integer::sum));
        ShadowMediaPlayer.setCreateListener((p, s) -> players.add(s));
        return super.start();
    }

    /** The track reaches its marker: AudioTrack's native side posts the event. */
    static void marker(AudioTrack track) {
        // The track goes in wrapped in a WeakReference, the form in which this entry takes its
        // owner; the remaining arguments are zero or null.
        ReflectionHelpers.callStaticMethod(AudioTrack.class, "postEventFromNative",
                ClassParameter.from(Object.class, new WeakReference<>(track)), ClassParameter.from(int.class, 3),
                ClassParameter.from(int.class, 0), ClassParameter.from(int.class, 0), ClassParameter.from(Object.class, null));
    }

    AudioManager am() {
        return (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
    }

    void until(java.util.function.BooleanSupplier done) {
        // At most 25 pumps, about 5 s of real time, stopping as soon as done holds; callers assert
        // the condition again afterwards.
        for (int i = 0; i < 25 && !done.getAsBoolean(); i++) pump();
    }

    /** Starts the radio and waits for its thread to start the player. */
    ShadowMediaPlayer radio() {
        // Counted first, so the wait is for the player this call creates, not one from an earlier
        // radio start.
        int n = players.size();
        engine("InetRadio");
        until(() -> players.size() > n && players.get(n).getState() == ShadowMediaPlayer.State.STARTED);
        return players.get(n);
    }

    static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    ShadowAudioManager audio() {
        return shadowOf(am());
    }

    @Test
    public void voicePromptsThroughAudioTrack() throws Exception {
        // With 100 in .silencer, a prompt gains 100 ms of silence: 800 bytes at 8000 Hz 8-bit,
        // hence 3000 + 800 = 3800.
        file(".silencer", "100".getBytes());
        start();
        String a = wav("a.wav", 8000, 8, 3000), b = wav("b.wav", 22050, 16, 8820);
        // Volume 50 sets stream 4 to half its maximum; the second prompt chains b twice after
        // bars.
        engine("Volume 50", "AudioStream4", a, "|" + b + "|" + b);
        assertEquals(am().getStreamMaxVolume(4) / 2, am().getStreamVolume(4));
        assertNotNull(audio().getLastAudioFocusRequest());
        // 8-bit at 8000 Hz with 100 ms of silence; the chained parts wait for the marker
        assertEquals(List.of("8000/3:3800"), played());
        AudioTrack first = written.keySet().iterator().next();
        assertEquals(android.media.AudioAttributes.USAGE_ALARM, first.getAudioAttributes().getUsage());
        marker(first);
        pump();
        // The chained parts share one track: 2 × 8820 body bytes plus 4410 bytes, 100 ms at 44100
        // bytes per second, gives 22050.
        assertEquals(List.of("8000/3:3800", "22050/2:22050"), played());
        // Focus is still held after the first marker and is given back only once the last track
        // reaches its marker.
        assertNull(audio().getLastAbandonedAudioFocusRequest());
        marker(new ArrayList<>(written.keySet()).get(1));
        pump();
        assertNotNull(audio().getLastAbandonedAudioFocusRequest());
    }

    @Test
    public void promptBranches() throws Exception {
        // Lets the app read the call state set below.
        shadowOf(app).grantPermissions("android.permission.READ_PHONE_STATE");
        start();
        String a = wav("a.wav", 8000, 8, 3000);
        // A file that is not a WAV plays nothing and asks for no focus.
        engine(file("n.wav", "not a wave".getBytes()));
        assertNull(audio().getLastAudioFocusRequest());
        // during a call the chunk is emptied and skipped, and the focus is given back
        ShadowTelephonyManager phone = shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE));
        phone.setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
        engine(a);
        assertNotNull(audio().getLastAbandonedAudioFocusRequest());
        phone.setCallState(TelephonyManager.CALL_STATE_IDLE);
        // no marker: 5 s after the chunk's end the next prompt plays anyway
        engine(a, a);
        // The second prompt waits for a marker that never comes, so only one track has been
        // written.
        assertEquals(1, written.size());
        // Six seconds on the main looper clock passes the 5 s wait.
        idle(6000);
        engine(a);
        // No .silencer file here, so each track carries only its 3000 body bytes.
        assertEquals(List.of("8000/3:3000", "8000/3:3000"), played());
    }

    @Test
    public void voicePromptsThroughMediaPlayer() {
        DataSource x = DataSource.toDataSource("/v/x.wav");
        ShadowMediaPlayer.setMediaInfoProvider(ds -> {
            MediaInfo info = new MediaInfo(400, 0);
            // x fails 100 ms in with error 1, extra -1004; every source lasts 400 ms and prepares
            // at once.
            if (ds.equals(x)) info.scheduleErrorAtOffset(100, 1, -1004);
            return info;
        });
        start();
        // Volume comes after the prompt yet applies to the player already made.
        engine("UseMPlayer 1", "|/v/x.wav|/v/y.wav", "Volume 40");
        ShadowMediaPlayer player = players.get(0);
        assertEquals(0.4f, player.getLeftVolume(), 0.001f);
        // The error on x moves the same player on to y.
        idle(100);
        assertEquals(DataSource.toDataSource("/v/y.wav"), player.getDataSource());
        assertEquals(ShadowMediaPlayer.State.STARTED, player.getState());
        // Once y's 400 ms are over, z reuses the same player.
        idle(400);
        engine("/v/z.wav");
        assertEquals(DataSource.toDataSource("/v/z.wav"), player.getDataSource());
        assertEquals(ShadowMediaPlayer.State.STARTED, player.getState());
        idle(400);
        // Switching to stream 4 releases the old player, and the next prompt gets a new one with
        // alarm usage.
        engine("AudioStream4", "/v/y.wav");
        assertEquals(ShadowMediaPlayer.State.END, player.getState());
        assertEquals(android.media.AudioAttributes.USAGE_ALARM, players.get(1).getAudioAttributes().getUsage());
    }

    @Test
    public void microphone() {
        shadowOf(app).grantPermissions("android.permission.RECORD_AUDIO");
        // Each read sleeps 5 ms and reports a full block, so the recorder thread calls OnSoundData
        // about every 5 ms.
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            public int readInByteArray(byte[] b, int offset, int size, boolean blocking) {
                try {
                    Thread.sleep(5);
                } catch (InterruptedException e) {
                }
                return size;
            }
        });
        start();
        engine("StartSounder");
        until(() -> engineCalls("OnSoundData").size() > 2);
        assertTrue(engineCalls("OnSoundData").size() > 2);
        // StopSounder sets the stop time to 0; after one pump the loop has ended, and a second
        // pump adds no calls.
        engine("StopSounder");
        pump();
        int n = engineCalls("OnSoundData").size();
        pump();
        assertEquals(n, engineCalls("OnSoundData").size());
        engine("StartSounderStream 1");
        // With argument 1 the blocks are 24576 bytes, where StartSounder uses the minimum buffer
        // size.
        assertTrue(engineCalls("OnSoundData").get(n).startsWith("OnSoundData(24576 bytes, "));
        // 61 s passes the stream's 60 s stop time, so recording stops without StopSounder.
        idle(61000);
        pump();
        n = engineCalls("OnSoundData").size();
        pump();
        assertEquals(n, engineCalls("OnSoundData").size());
    }

    @Test
    public void engineSoundStream() {
        start();
        engine("StartSoundPlay");
        // Two 4410-byte buffers, which SoundPlay writes to one track: 8820 bytes, 200 ms at 22050
        // Hz 16-bit mono.
        ShadowCityGuide.sound(new byte[4410]);
        ShadowCityGuide.sound(new byte[4410]);
        engine("SoundPlay");
        until(() -> played().equals(List.of("22050/2:8820")));
        assertEquals(List.of("22050/2:8820"), played());
        AudioTrack track = written.keySet().iterator().next();
        engine("StopSoundPlay");
        // SoundPlayer sees stopped within its 100 ms wait and releases the track, leaving it
        // uninitialized.
        until(() -> track.getState() == AudioTrack.STATE_UNINITIALIZED);
        assertEquals(AudioTrack.STATE_UNINITIALIZED, track.getState());
        assertNull(CityGuide.soundPlayer);
    }

    @Test
    public void internetRadio() throws Exception {
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new MediaInfo(1000, 0));
        start();
        // The first line names the station, the second gives its URL; the toast shows the name.
        file("inetradio.txt", "Jazz FM\nhttp://127.0.0.1/jazz\n".getBytes());
        ShadowMediaPlayer player = radio();
        assertEquals("Starting Jazz FM\nBuffering...", latestToast());
        assertEquals(DataSource.toDataSource("http://127.0.0.1/jazz"), player.getDataSource());
        assertEquals(ShadowMediaPlayer.State.STARTED, player.getState());
        // InetRadio while the radio plays stops it and releases its player.
        engine("InetRadio");
        assertEquals(ShadowMediaPlayer.State.END, player.getState());
        player = radio();
        // The 1000 ms stream ends on its own, the player is released and radioPlayer is cleared.
        idle(1000);
        assertEquals(ShadowMediaPlayer.State.END, player.getState());
        assertNull(CityGuide.radioPlayer);
    }

    @Test
    public void radioFallbacks() throws Exception {
        List<Object> asked = new Vector<>();
        ShadowMediaPlayer.setMediaInfoProvider(ds -> {
            asked.add(ReflectionHelpers.getField(ds, "dataSource"));
            MediaInfo info = new MediaInfo(1000, 0);
            // Every source fails 100 ms in, so each radio start ends with that error.
            info.scheduleErrorAtOffset(100, 1, -1004);
            return info;
        });
        start();
        // With *noInet only the off-line toast appears and no player is created.
        engine("InetRadio*noInet");
        assertEquals("Program is off-line", latestToast());
        assertTrue(players.isEmpty());
        // No inetradio.txt yet, so the built-in MOTORADIO stream is used.
        ShadowMediaPlayer player = radio();
        assertEquals("Starting MOTORADIO\nBuffering...", latestToast());
        idle(100);
        assertEquals(ShadowMediaPlayer.State.END, player.getState());
        assertEquals("MediaPlayer error 1 -1004", CityGuide.radioError);
        // A file with only a URL plays under the name Internet Radio.
        file("inetradio.txt", "http://127.0.0.1/x".getBytes());
        radio();
        assertEquals("Starting Internet Radio\nBuffering...", latestToast());
        idle(100);
        file("inetradio.txt", "Radio with a name of forty characters!!\nhttp://127.0.0.1/y".getBytes());
        radio();
        // The 39-character name is cut to its first 32 characters plus "...".
        assertEquals("Starting Radio with a name of forty chara...\nBuffering...", latestToast());
        // One data source per start, in order: the built-in stream, then each file's URL.
        assertEquals(List.of("http://stream.motoradio.online:8000/std-mp3", "http://127.0.0.1/x", "http://127.0.0.1/y"), asked);
    }
}
