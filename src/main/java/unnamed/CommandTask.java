/*
 * Runs one job for the CityGuide activity, chosen by the mode passed to the constructor. Mode 1
 * drains the queue of text commands returned by CityGuide.OnGetCommand and turns each into an
 * Android action, mode 0 opens and starts the internet-radio MediaPlayer, and any other mode shuts
 * the activity down. The command processor tests each string against a fixed chain of equals and
 * startsWith checks, so the order of the tests decides which branch wins, and a string that
 * matches none is played as a sound. State is shared through static CityGuide fields such as the
 * players, the pending command, media paths and the stream type, which several branches read and
 * replace. The InetRadio branch starts a mode-0 task on a new thread, so the blocking prepare runs
 * off the command loop.
 */
package unnamed;

import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.provider.MediaStore;
import android.util.Log;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.geophone.ecdis.R;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;

import net.galrevik.cityguide.BluetoothReceiver;
import net.galrevik.cityguide.CityGuide;

/**
 * One instance does one job per run() call. The constructor only stores its two arguments, and
 * run() switches on mode each time it is called.
 */
public final class CommandTask implements Runnable {

    /**
     * Selects the job in run(): 1 is the command processor, 0 is radio start-up, and every other
     * value is shutdown.
     */
    public final int mode;
    /**
     * Activity used as the Context for intents, toasts and system services, and as the target of
     * most command branches.
     */
    public final CityGuide guide;

    public CommandTask(CityGuide cg, int task) {
        this.mode = task;
        this.guide = cg;
    }

    @Override
    public final void run() {
        // Mode is checked on every run(), so the same instance can be posted again and repeats the
        // same job.
        switch (mode) {
            case 1: {	//	command processor
                processCommands();
                break;
            }
            case 0: {
                try {
                    // Mode 0 runs on its own thread (see the InetRadio branch) because prepare()
                    // blocks until the stream is ready. Any error message is left in radioError.
                    CityGuide.radioPlayer = new MediaPlayer();
                    CityGuide.radioPlayer.setOnErrorListener(new PlayerErrorListener(this));
                    CityGuide.radioPlayer.setOnCompletionListener(new MediaCompletionListener());
                    // Media usage with music content, plus the legacy STREAM_MUSIC type for code
                    // that still works with stream types, so the radio follows the music volume.
                    AudioAttributes attr = new AudioAttributes.Builder()
                            .setUsage(AudioAttributes.USAGE_MEDIA)
                            .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                            .setLegacyStreamType(AudioManager.STREAM_MUSIC)
                            .build();
                    CityGuide.radioPlayer.setAudioAttributes(attr);
                    // A URL read from inetradio.txt by the InetRadio branch takes precedence.
                    // Otherwise the built-in default stream is used.
                    CityGuide.radioPlayer.setDataSource(guide, Uri.parse((CityGuide.radioStreamUrl == null)
                            ? "http://stream.motoradio.online:8000/std-mp3" : CityGuide.radioStreamUrl));
                    CityGuide.radioPlayer.prepare();
                } catch (Exception e) {
                    CityGuide.radioError = e.getLocalizedMessage();
                }
                // Read back from the static field because the InetRadio branch may release the
                // player and set the field to null from another thread.
                MediaPlayer player = CityGuide.radioPlayer;
                if (player != null)
                    player.start();
                break;
            }
            default: {
                // Shutdown sequence: native hook first, then draw status 0, cancel every posted
                // notification, stop GPS updates, and set needsInit so the next start initialises
                // again before the activity finishes.
                CityGuide.OnNativeInitialize();
                CityGuide.setDrawStatus(0);
                NotificationManager notificationManager = (NotificationManager) guide.getSystemService(Context.NOTIFICATION_SERVICE);
                if (notificationManager != null)
                    notificationManager.cancelAll();
                guide.updateGpsListening(false);
                CityGuide.needsInit = true;
                guide.finish();
                break;
            }
        }
    }

    /**
     * Runs every queued command in one pass. Each loop step takes the next string from
     * CityGuide.OnGetCommand and stops when it returns null. Branches that hit a bad format either
     * log and use continue or catch and show the exception text in a toast. A branch without a
     * try, such as the parseInt calls, lets the exception leave this method.
     */
    private void processCommands() {
        String sCmd;
        long time;

        // When sound logging is on, the delay since CityGuide.startTime is logged if it exceeds
        // 500 ms, so a 700 ms wait writes "*** delay 700 ms".
        if (CityGuide.soundLogPath != null) {
            time = System.currentTimeMillis() - CityGuide.startTime;
            if (time > 500L)
                CityGuide.writeSoundLog("*** delay " + time + " ms");
        }
        while ((sCmd = CityGuide.OnGetCommand()) != null) {
            String token;
            // Read once for each command, so the BT branch sees the receiver held by the activity
            // at that moment.
            BluetoothReceiver bt = guide.bluetoothReceiver;
            if (sCmd.equals("LIB_INITIALIZED")) {
                // The flag is set before the prompt call, so promptLocationSettings runs with
                // prompts already allowed.
                guide.settingsPromptAllowed = true;
                guide.promptLocationSettings();
            } else if (sCmd.equals("Minimize")) {
                if (CityGuide.pauseGpsOnMinimize)
                    guide.updateGpsListening(false);
                // false means the task goes to the back only when this activity is its root,
                // leaving the app running in the background.
                guide.moveTaskToBack(false);
            } else if (sCmd.startsWith("GPSOn")) {
                // pauseGpsOnMinimize is true only when the command carries "pause1". While it is
                // set, Minimize also stops GPS listening.
                CityGuide.pauseGpsOnMinimize = sCmd.contains("pause1");
                // gpsOnTime holds the time GPS was turned on; GPSOff resets it to 0.
                CityGuide.gpsOnTime = System.currentTimeMillis();
                // Listening is started after gpsOnTime is stamped, so a fix that arrives at once
                // already has a start time to compare against.
                guide.updateGpsListening(true);
            } else if (sCmd.equals("GPSOff")) {
                guide.updateGpsListening(false);
                CityGuide.gpsOnTime = 0;
            } else if (sCmd.equals("Orientation-On")) {
                guide.lockOrientation(true);
            } else if (sCmd.equals("Orientation-Off")) {
                guide.lockOrientation(false);
            } else if (sCmd.equals("Orientation-User")) {
                guide.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
                // The orientation is read back from the activity and stored, so the value kept is
                // what the system now reports rather than the constant that was requested.
                CityGuide.savedOrientation = guide.getRequestedOrientation();
            } else if (sCmd.equals("Orientation-Landscape") || sCmd.equals("Orientation-Portrait")) {
                // rotation isn't managed here
            } else if (sCmd.startsWith("WWW ")) {
                // Everything after "WWW " is parsed as a URI and opened with ACTION_VIEW. There is
                // no try here, so a failure to start the activity leaves this method.
                token = sCmd.substring(4);
                guide.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(token)));
            } else if (sCmd.startsWith("PHONE ")) {
                token = sCmd.substring(6);
                try {
                    // ACTION_DIAL only fills the dialler with "tel:" plus the text. Failures show
                    // as a toast and the loop goes on.
                    guide.startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + token)));
                } catch (Exception e) {
                    Toast.makeText(guide, e.getLocalizedMessage(), Toast.LENGTH_LONG).show();
                }
            } else if (sCmd.startsWith("EMAIL ")) {
                try {
                    token = sCmd.substring(6);
                    String[] token2 = token.split("\\|", 3);
                    Intent mailer = new Intent(Intent.ACTION_SEND);
                    mailer.setType("plain/text");
                    if (token2.length > 0) {
                        // The recipient is set only when it has more than one character, so "EMAIL
                        // x|Hi" sends with no EXTRA_EMAIL.
                        if (token2[0].length() > 1)
                            mailer.putExtra(Intent.EXTRA_EMAIL, new String[]{token2[0].trim()});
                        if (token2.length > 1) {
                            mailer.putExtra(Intent.EXTRA_TEXT, token2[1]);
                            if (token2.length > 2) {
                                File attachment = new File(token2[2]);
                                if (attachment.exists()) {
                                    // Remembered so the activity result for request code 57761 can
                                    // act on this file once the mail app returns.
                                    CityGuide.pendingDeletePath = token2[2];
                                    // The file is shared through a FileProvider URI with authority
                                    // "<package>.provider". A raw file path is not passed to the
                                    // other app.
                                    mailer.putExtra(Intent.EXTRA_STREAM,
                                            FileProvider.getUriForFile(guide,
                                                    guide.getPackageName() + ".provider", attachment));
                                } else
                                    Toast.makeText(guide, "Cannot find file\n" + token2[2], Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    mailer.putExtra(Intent.EXTRA_SUBJECT, "From " + guide.getResources().getString(R.string.app_name) + " user");
                    // startActivityForResult is used only when an attachment path is pending, so
                    // that the result comes back with code 57761. A mail without an attachment
                    // uses plain startActivity.
                    if (CityGuide.pendingDeletePath == null) {
                        guide.startActivity(Intent.createChooser(mailer, "Send mail..."));
                    } else {
                        guide.startActivityForResult(Intent.createChooser(mailer, "Send mail..."), 57761);
                    }
                } catch (Exception e) {
                    Toast.makeText(guide, e.getLocalizedMessage(), Toast.LENGTH_LONG).show();
                }
            } else if (sCmd.equals("OpenHWKeysInput") || sCmd.equals("CloseHWKeysInput")
                    || sCmd.equals("BackLightOn") || sCmd.equals("BackLightOff")
                    || sCmd.equals("SYSICONAdd") || sCmd.equals("SYSICONDelete")
                    || sCmd.startsWith("Palette")) {
                // ignored
            } else if (sCmd.startsWith("Volume ")) {
                // The text after "Volume " must be a whole number, so "Volume 75" passes 75.
                guide.setVolumePercent(Integer.parseInt(sCmd.substring(7)));
            } else if (sCmd.equals("vibrate")) {
                guide.vibrate(60);
            } else if (sCmd.startsWith("msg")) {
                // Any command starting with "msg" lands here, with the text after those three
                // letters shown as a dialog.
                guide.showMessageDialog(sCmd.substring(3));
            } else if (sCmd.startsWith("toastlong ")) {
                Toast.makeText(guide, sCmd.substring(10), Toast.LENGTH_LONG).show();
            } else if (sCmd.startsWith("toastshort ")) {
                Toast.makeText(guide, sCmd.substring(11), Toast.LENGTH_SHORT).show();
            } else if (sCmd.startsWith("Notification+")) {
                try {
                    // "Notification+5|Title|Text" gives id 5, title "Title" and text "Text". Any
                    // other part count is ignored, and a bad id number is swallowed by the empty
                    // catch.
                    String[] token2 = sCmd.substring(13).split("\\|", 3);
                    if (token2.length == 3)
                        CityGuide.showNotification(guide, Integer.parseInt(token2[0]), token2[1], token2[2]);
                } catch (Exception e) {
                }
            } else if (sCmd.startsWith("Notification-")) {
                NotificationManager manager;
                // Substring 13 is the text after "Notification-", so "Notification-7" cancels
                // notification 7.
                int id = Integer.parseInt(sCmd.substring(13));
                manager = (NotificationManager) guide.getSystemService(Context.NOTIFICATION_SERVICE);
                if (manager != null)
                    manager.cancel(id);
            } else if (sCmd.startsWith("buymap ")) {
                // ignored
            } else if (sCmd.length() > 9
                    && sCmd.substring(0, 9).equalsIgnoreCase("SwitchTo ")
                    && !sCmd.endsWith("_MD")) {
                try {
                    // The first line of the ini file under externalPath that does not start with
                    // '#' is trimmed and used as the target package, overriding the command. If
                    // the file is missing, unreadable or has only comment lines, token ends up
                    // null.
                    BufferedReader reader = new BufferedReader(new FileReader(CityGuide.externalPath + "/taxiterminal.ini"));
                    while ((token = reader.readLine()) != null) {
                        if (token.startsWith("#"))
                            continue;
                        token = token.trim();
                        break;
                    }
                    reader.close();
                } catch (Exception e) {
                    token = null;
                }
                if (token == null) {
                    // Fallback: the package is taken from the command, up to an optional ':'.
                    // "SwitchTo com.a.b:x" gives "com.a.b", and "SwitchTo com.a.b" gives the whole
                    // rest.
                    int pos = sCmd.indexOf(':', 9);
                    token = (pos > 0) ? sCmd.substring(9, pos) : sCmd.substring(9);
                    token = token.trim();
                }
                try {
                    // A SEND intent with no data, aimed at that package. If no activity in it
                    // handles the intent, the exception text is shown as a toast.
                    Intent intent = new Intent("android.intent.action.SEND");
                    intent.setPackage(token);
                    guide.startActivity(intent);
                } catch (Exception e) {
                    Toast.makeText(guide, e.getLocalizedMessage(), Toast.LENGTH_LONG).show();
                }
            } else if (sCmd.equals("SpeechRecognize")) {
                guide.startSpeechRecognition();
            } else if (sCmd.equals("SpeechRecognizeStop")) {
                // ignored
            } else if (sCmd.startsWith("UseMPlayer ")) {
                // Any number above 0 turns the player on: "UseMPlayer 1" gives true, and 0 or a
                // negative number gives false.
                CityGuide.usePlayer = Integer.parseInt(sCmd.substring("UseMPlayer ".length())) > 0;
                CityGuide.writeSoundLog("player=".concat((CityGuide.usePlayer) ? "yes" : "no"));
            } else if (sCmd.startsWith("AudioStream")) {
                int newType;
                // The single digit right after "AudioStream" picks the stream, for example
                // "AudioStream3" gives STREAM_MUSIC. Any other character gives -1, and nothing
                // changes. A bare "AudioStream" has no character at that index and throws.
                switch (sCmd.charAt("AudioStream".length())) {
                    case '1':
                        newType = AudioManager.STREAM_SYSTEM;
                        break;
                    case '2':
                        newType = AudioManager.STREAM_RING;
                        break;
                    case '3':
                        newType = AudioManager.STREAM_MUSIC;
                        break;
                    case '4':
                        newType = AudioManager.STREAM_ALARM;
                        break;
                    case '5':
                        newType = AudioManager.STREAM_NOTIFICATION;
                        break;
                    default:
                        newType = -1;
                }
                // The work is done only when the stream really changes. The minimum buffer is
                // recomputed for 22050 Hz mono 16-bit PCM, and the media player and its handler
                // are dropped, so that whatever code creates them next uses the new stream type.
                if (newType >= 0 && newType != CityGuide.streamType) {
                    CityGuide.minBufferSize = AudioTrack.getMinBufferSize(22050,
                            AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT);
                    CityGuide.streamType = newType;
                    if (CityGuide.mediaPlayer != null) {
                        CityGuide.mediaPlayer.release();
                        CityGuide.mediaPlayer = null;
                    }
                    CityGuide.playerHandler = null;
                    CityGuide.writeSoundLog("AudioStream ".concat(Integer.toString(CityGuide.streamType))
                            .concat(" ").concat(Integer.toString(CityGuide.minBufferSize))
                            .concat(" player=").concat((CityGuide.usePlayer) ? "yes" : "no"));
                    // playerVolume is scaled by 100 before being applied to the new stream, so 0.8
                    // gives 80 percent.
                    guide.setVolumePercent((int) (CityGuide.playerVolume * 100));
                }
            } else if (sCmd.startsWith("kbd 8 ")) {
                // This form keeps the whole remainder, spaces included, with the cursor at its end.
                // The generic form below passes only the third word, and the limit of 4 drops the
                // rest.
                guide.setInputMode(8, sCmd.length() - 6, sCmd.substring(6));
            } else if (sCmd.startsWith("kbd ")) {
                // "kbd 3" passes mode 3 with null text. A plain "kbd" has nothing to parse and is
                // ignored.
                String[] token2 = sCmd.split(" ", 4);
                if (token2.length > 1)
                    guide.setInputMode(Integer.parseInt(token2[1]), -1, (token2.length > 2) ? token2[2] : null);
            } else if (sCmd.equals("EditTextChanged")) {
                // Expected format: four digits holding the cursor position, one separator
                // character, then the text. "0012 hello" gives cursor 12 and text "hello", always
                // with input mode 8.
                String text = CityGuide.OnGetEditText();
                if (text != null) {
                    String value = text.substring(5);
                    guide.setInputMode(8, Integer.parseInt(text.substring(0, 4)), value);
                }
            } else if (sCmd.equals("StartSounder")) {
                guide.startVoiceRecording(0);
            } else if (sCmd.startsWith("StartSounderStream ")) {
                // Same call as StartSounder but with 24576 instead of 0. The rest of the command
                // after the space is not read.
                guide.startVoiceRecording(24576);
            } else if (sCmd.equals("StopSounder")) {
                SounderTimer recorder = CityGuide.audioRunnable;
                // Sets stopTime to 0 on the running recorder. The recorder responds to this field
                // on its own, and nothing is interrupted here.
                if (recorder != null)
                    recorder.stopTime = 0;
            } else if (sCmd.equals("StartSoundPlay")) {
                // Only one SoundPlayer lives in soundPlayer. The old one is marked stopped
                // under its lock before being replaced, and the handler is created once and
                // reused.
                SoundPlayer sp = CityGuide.soundPlayer;
                if (sp != null) {
                    synchronized (sp.lock) {
                        sp.stopped = true;
                    }
                    CityGuide.soundPlayer = null;
                }
                if (CityGuide.auxHandler == null)
                    CityGuide.auxHandler = new Handler(new MessageCallback(1));
                CityGuide.soundPlayer = new SoundPlayer(CityGuide.auxHandler);
                // Playback runs on its own thread. Buffers reach it only through the SoundPlay
                // branch below.
                new Thread(CityGuide.soundPlayer).start();
            } else if (sCmd.equals("SoundPlay")) {
                SoundPlayer sp = CityGuide.soundPlayer;
                if (sp != null) {
                    byte[] buf;
                    // drains all pending sound buffers, dropping them once the player is stopped
                    while ((buf = CityGuide.GetSound()) != null) {
                        if (sp.stopped)
                            continue;
                        // Locks are taken in the order queue then lock. queuedCount is raised and
                        // notify is called under lock, so a player thread waiting on lock wakes
                        // for each buffer.
                        synchronized (sp.queue) {
                            sp.queue.add(buf);
                            synchronized (sp.lock) {
                                ++sp.queuedCount;
                                sp.lock.notify();
                            }
                        }
                    }
                }
            } else if (sCmd.equals("StopSoundPlay")) {
                SoundPlayer sp = CityGuide.soundPlayer;
                if (sp != null) {
                    synchronized (sp.lock) {
                        // The stopped flag is set under the lock the player waits on. Clearing
                        // soundPlayer then makes later SoundPlay commands skip this player.
                        sp.stopped = true;
                    }
                    CityGuide.soundPlayer = null;
                }
            } else if (sCmd.equals("GetMediaFile")) {
                try {
                    // Request code 49645 lets the activity result tell the gallery pick apart from
                    // other results.
                    guide.startActivityForResult(new Intent(
                                    Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI),
                            49645);
                } catch (Exception e) {
                    Toast.makeText(guide, "Cannot run gallery: " + e.getMessage(), Toast.LENGTH_LONG).show();
                }
            } else if (sCmd.equals("OpenGLReady")) {
                // Work held back until this signal is replayed here: the saved external command is
                // logged and sent on, then a picked media URI, then a photo path. Each field is
                // cleared, so each item is handled once. Reusing sCmd does no harm because the
                // loop condition reassigns it.
                sCmd = CityGuide.pendingCommand;
                if (sCmd != null) {
                    CityGuide.pendingCommand = null;
                    CityGuide.writeExtCommandLog(sCmd);
                    CityGuide.OnExtCommand(sCmd);
                }
                Uri mediaUri = CityGuide.pendingMediaUri;
                if (mediaUri != null) {
                    guide.handlePickedMedia(mediaUri);
                    CityGuide.pendingMediaUri = null;
                }
                if (CityGuide.photoPath != null) {
                    // The photo path goes back into the command stream as "cgcmd mediafile
                    // <path>".
                    CityGuide.sendCommand("cgcmd mediafile ".concat(CityGuide.photoPath));
                    CityGuide.photoPath = null;
                }
            } else if (sCmd.equals("GetCameraFile")) {
                guide.takePhoto();
            } else if (sCmd.startsWith("SendToMessanger ")) {
                // The text goes to a share chooser with an empty title. Any failure is silently
                // dropped.
                String text = sCmd.substring("SendToMessanger ".length());
                try {
                    Intent intent = new Intent(Intent.ACTION_SEND);
                    intent.setType("text/plain");
                    intent.putExtra(Intent.EXTRA_TEXT, text);
                    guide.startActivity(Intent.createChooser(intent, ""));
                } catch (Exception e) {
                }
            } else if (sCmd.equals("RunGC")) {
                // GC runs at most once per second, using lastGcTime as the timestamp. A
                // collection longer than 500 ms is logged.
                time = System.currentTimeMillis();
                if (time - CityGuide.lastGcTime > 1000L) {
                    CityGuide.lastGcTime = time;
                    System.gc();
                    time = System.currentTimeMillis() - CityGuide.lastGcTime;
                    if (time > 500L)
                        CityGuide.writeLog("*** GC " + time + " ms");
                }
            } else if (sCmd.startsWith("Compass ")) {
                // Clamp the compass interval: 0 stops, 1..19 becomes 20 and anything over 5000
                // becomes 5000, so 10 gives 20 and 8000 gives 5000 (negative values give 20 too).
                int newValue = Integer.parseInt(sCmd.substring("Compass ".length()));
                if (newValue != 0 && newValue < 20)
                    newValue = 20;
                if (newValue > 5000)
                    newValue = 5000;
                CityGuide.compassInterval = newValue;
                // compassAlt takes precedence: when it exists, only it is started or stopped and
                // compass is left alone. A status of 0 is turned into -1 before start, so a
                // stopped sensor comes back in a state other than 0.
                if (guide.compassAlt != null) {
                    if (newValue == 0) {
                        guide.compassAlt.stop();
                        guide.compassAlt.status = 0;
                    } else {
                        if (newValue >= 0)
                            guide.compassAlt.interval = newValue;
                        if (guide.compassAlt.status == 0)
                            guide.compassAlt.status = -1;
                        guide.compassAlt.start();
                    }
                } else if (guide.compass != null) {
                    if (newValue == 0) {
                        guide.compass.stop();
                        guide.compass.status = 0;
                    } else {
                        if (newValue >= 0)
                            guide.compass.interval = newValue;
                        if (guide.compass.status == 0)
                            guide.compass.status = -1;
                        guide.compass.start();
                    }
                }
            } else if (sCmd.equals("SetNetworkState")) {
                guide.reportNetworkState();
            } else if (sCmd.startsWith("2ClipBoard ")) {
                // The text is handed to a text/plain SEND intent. There is no try, so a missing
                // handler leaves this method.
                Intent intent = new Intent();
                intent.setAction("android.intent.action.SEND");
                intent.putExtra(Intent.EXTRA_TEXT, sCmd.substring("2ClipBoard ".length()));
                intent.setType("text/plain");
                guide.startActivity(intent);
            } else if (sCmd.equals("FromClipBoard")) {
                ClipboardManager cm = (ClipboardManager) guide.getSystemService(Context.CLIPBOARD_SERVICE);
                if (cm != null) {
                    ClipData cd = cm.getPrimaryClip();
                    // A clip without text, such as a URI, is not handed on.
                    if (cd != null && cd.getItemCount() > 0 && cd.getItemAt(0).getText() != null)
                        CityGuide.OnSetEditText(cd.getItemAt(0).getText().toString());
                }
            } else if (sCmd.startsWith("InetRadio")) {
                // The command toggles the radio: while a player exists, any InetRadio command
                // releases it. Without a player, "InetRadio*noInet" only shows the offline toast,
                // and anything else starts the radio.
                if (CityGuide.radioPlayer != null) {
                    CityGuide.radioPlayer.release();
                    CityGuide.radioPlayer = null;
                } else if (sCmd.equals("InetRadio*noInet")) {
                    Toast.makeText(guide, LocaleCheck.isRussian()
                                    ? "\u0418\u043d\u0442\u0435\u0440\u043d\u0435\u0442 \u0432 \u043f\u0440\u043e\u0433\u0440\u0430\u043c\u043c\u0435 \u043e\u0442\u043a\u043b\u044e\u0447\u0435\u043d"
                                    : "Program is off-line",
                            Toast.LENGTH_LONG).show();
                } else {
                    CommandTask radioTask = new CommandTask(guide, 0);
                    // Both fields are cleared first, so radioError reflects only this
                    // attempt and a missing or URL-less file falls back to the built-in stream.
                    CityGuide.radioError = null;
                    CityGuide.radioStreamUrl = null;
                    token = null;
                    try {
                        BufferedReader reader = new BufferedReader(new FileReader(CityGuide.externalPath + "/inetradio.txt"));
                        String line;
                        // non-URL lines give the station name, the first URL line ends the list
                        while ((line = reader.readLine()) != null) {
                            if (!line.startsWith("http")) {
                                token = line;
                                continue;
                            }
                            CityGuide.radioStreamUrl = line;
                            break;
                        }
                        reader.close();
                    } catch (Exception e) {
                        CityGuide.radioStreamUrl = null;
                        token = null;
                    }
                    // Label rules: with no URL the built-in label is used, with a URL but no name
                    // line a locale-dependent generic label is used, and names over 32 characters
                    // are cut to 32 plus "...".
                    if (CityGuide.radioStreamUrl == null)
                        token = "MOTORADIO";
                    else if (token == null)
                        token = (LocaleCheck.isRussian())
                                ? "\u0438\u043d\u0442\u0435\u0440\u043d\u0435\u0442-\u0440\u0430\u0434\u0438\u043e"
                                : "Internet Radio";
                    else if (token.length() > 32)
                        token = token.substring(0, 32) + "...";
                    Toast.makeText(guide,
                            ((LocaleCheck.isRussian()) ? "\u0417\u0430\u043f\u0443\u0441\u043a " : "Starting ")
                                    + token + ((LocaleCheck.isRussian())
                                            ? "\n\u0411\u0443\u0444\u0435\u0440\u0438\u0437\u0430\u0446\u0438\u044f..."
                                            : "\nBuffering..."),
                            Toast.LENGTH_LONG).show();
                    // The mode-0 task opens and prepares the stream on a new thread, so the
                    // buffering toast appears before the blocking prepare starts.
                    new Thread(radioTask).start();
                }
            } else if (sCmd.startsWith("WebView ")) {
                new WebViewDialog(guide, sCmd.substring("WebView ".length())).show();
            } else if (sCmd.startsWith("SelectFileDlg")) {
                // A bare "SelectFileDlg" passes null, and "SelectFileDlg .gpx" passes ".gpx".
                // LoadRouteData below follows the same rule.
                new FileChooserDialog(guide, (sCmd.length() == "SelectFileDlg".length()) ? null : sCmd.substring("SelectFileDlg ".length())).showDialog();
            } else if (sCmd.startsWith("LoadRouteData")) {
                guide.openDocument((sCmd.length() == "LoadRouteData".length()) ? null : sCmd.substring("LoadRouteData ".length()));
            } else if (sCmd.equals("LoadPLTData")) {
                // LoadPLTData and LoadGPXData are fixed forms that pass the extension straight to
                // openDocument.
                guide.openDocument(".plt");
            } else if (sCmd.equals("LoadGPXData")) {
                guide.openDocument(".gpx");
            } else if (sCmd.startsWith("ExportTrack ")) {
                // ExportTrack and ExportFile behave the same: the rest of the command goes to
                // createDocument.
                guide.createDocument(sCmd.substring("ExportTrack ".length()));
            } else if (sCmd.startsWith("ExportFile ")) {
                guide.createDocument(sCmd.substring("ExportFile ".length()));
            } else if (sCmd.startsWith("ShowPDF ")) {
                try {
                    // Substring 8 is the path after "ShowPDF ". The file is exposed through the
                    // package FileProvider, and the read grant lets the PDF viewer open the
                    // content URI.
                    Uri uri = FileProvider.getUriForFile(guide, guide.getPackageName() + ".provider",
                            new File(sCmd.substring(8)));
                    Intent intent = new Intent("android.intent.action.VIEW");
                    intent.setDataAndType(uri, "application/pdf");
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    guide.startActivity(intent);
                } catch (Exception e) {
                    Toast.makeText(guide, e.getLocalizedMessage(), Toast.LENGTH_LONG).show();
                }
            } else if (sCmd.startsWith("HttpRequest ")) {
                // The split has a limit of 7, so the seventh part keeps its spaces. Six or more
                // parts give the full form "HttpRequest id method url n m [rest]".
                String[] token2 = sCmd.split(" ", 7);
                if (token2.length > 5) {
                    CityGuide.postHttpRequest(
                            Integer.parseInt(token2[1]),
                            token2[2],
                            token2[3],
                            Long.parseLong(token2[4]),
                            Integer.parseInt(token2[5]),
                            (token2.length > 6) ? token2[6] : null);
                } else if (token2.length > 2) {
                    // Three to five parts give the short form: GET with 0 and 0, and with a fourth
                    // part passed as "Range:" plus that part. "HttpRequest 4 URL 0-99" passes
                    // "Range:0-99".
                    CityGuide.postHttpRequest(Integer.parseInt(token2[1]),
                            "GET", token2[2], 0, 0,
                            (token2.length > 3) ? "Range:" + token2[3] : null);
                }
            } else if (sCmd.equals("PaymentOK")) {
                Toast.makeText(guide, (LocaleCheck.isRussian())
                        ? "\u041e\u043f\u043b\u0430\u0442\u0430 \u043f\u0440\u043e\u0438\u0437\u0432\u0435\u0434\u0435\u043d\u0430"
                        : "Payment successfull", Toast.LENGTH_LONG).show();
            } else if (sCmd.equals("PaymentERR")) {
                Toast.makeText(guide, (LocaleCheck.isRussian())
                        ? "\u041e\u043f\u043b\u0430\u0442\u0430 \u043e\u0442\u043c\u0435\u043d\u0435\u043d\u0430"
                        : "Payment canceled", Toast.LENGTH_LONG).show();
            } else if (sCmd.startsWith("Payment ")) {
                String[] parts = sCmd.split(" ", 2);
                if (parts.length > 1) {
                    String mdOrder = parts[1];
                    // '|' is mapped to '~' so both work as separators. When the order text has
                    // exactly three parts, continue skips the token and toast below and moves on
                    // to the next command.
                    parts = mdOrder.replace('|', '~').split("~", 3);
                    if (parts.length == 3)
                        continue;
                }
                // Reached when the payload is missing or does not have three parts.
                CityGuide.OnSetToken(0xc0, -2, "*");
                Toast.makeText(guide, "", Toast.LENGTH_LONG).show();
            } else if (sCmd.startsWith("3DSecure ")) {
                // ignored
            } else if (sCmd.equals("ShowWaitSpinner")) {
                guide.showWaitDialog(true);
            } else if (sCmd.equals("HideWaitSpinner")) {
                guide.showWaitDialog(false);
            } else if (sCmd.startsWith("ShowQRCode ")) {
                QrCodes.show(guide, sCmd.substring("ShowQRCode ".length()));
            } else if (sCmd.equals("ScanQRCode")) {
                QrCodes.scan(guide, (LocaleCheck.isRussian())
                        ? "\u041d\u0430\u0432\u0435\u0434\u0438\u0442\u0435 \u043d\u0430 QR \u043a\u043e\u0434"
                        : "Scan QR code");
            } else if (sCmd.contains("tick.")) {
                guide.vibrate(60);
            } else if (sCmd.startsWith("BT ")) {
                Log.i("MBT", sCmd);
                // Split on single spaces with no limit, so a double space yields an empty word and
                // changes the word count checked below.
                String[] args = sCmd.split(" ");
                // Formats: "BT CONNECT addr" takes 3 words. "BT READ x a b" takes 5 and ignores
                // the third word. "BT WRITE x a b hex [c]" takes 6 or 7, and any seventh word
                // asks for confirmation.
                String op = args[1];

                if (op.equals("DISCOVER")) {
                    BluetoothManager btMgr = (BluetoothManager) guide.getSystemService(Context.BLUETOOTH_SERVICE);
                    BluetoothAdapter btAdapter = (btMgr != null) ? btMgr.getAdapter() : null;
                    // Discovery is started only when an adapter exists and no scan is already
                    // running.
                    if (btAdapter != null && !btAdapter.isDiscovering())
                        btAdapter.startDiscovery();
                } else if (op.equals("CONNECT")) {
                    if (args.length != 3) {
                        Log.e("MBT", "Incorrect command format");
                        continue;
                    }
                    Log.i("MBT", "Connecting to " + args[2]);
                    bt.connectToDevice(args[2]);
                } else if (op.equals("DISCONNECT")) {
                    Log.i("MBT", "Disconnected");
                    // Runs only while a GATT connection exists. Both fields are cleared after
                    // disconnect, so a repeated DISCONNECT does nothing.
                    if (bt.gatt != null) {
                        bt.gatt.disconnect();
                        bt.connection = null;
                        bt.gatt = null;
                    }
                } else if (op.equals("READ")) {
                    if (args.length != 5) {
                        Log.e("MBT", "Incorrect command format");
                        continue;
                    }
                    bt.enableNotifications(
                            args[3],
                            args[4]);
                } else if (op.equals("WRITE")) {
                    byte[] data = null;
                    if (args.length != 6 && args.length != 7) {
                        Log.e("MBT", "Incorrect command format");
                        continue;
                    }
                    String hexString = args[5];
                    if (hexString == null)
                        Log.e("MBT", "Input string is null");
                    else {
                        int len = hexString.length();
                        if (len % 2 != 0)
                            Log.e("MBT", "Hex string must have an even length: " + hexString);
                        else {
                            data = new byte[len / 2];

                            // Each pair of hex digits becomes one byte, high digit shifted left by
                            // 4. Character.digit accepts either case, so "0aFF" gives the bytes
                            // 0x0A and 0xFF.
                            for (int i = 0; i < len; i += 2)
                                data[i / 2] = (byte) ((Character.digit(hexString.charAt(i), 16) << 4) + Character.digit(hexString.charAt(i + 1), 16));
                        }
                    }
                    boolean needsConfirmation = args.length == 7;
                    if (data != null) {
                        bt.writeCharacteristic(args[3],
                                args[4],
                                data,
                                needsConfirmation);
                    } else
                        Log.e("MBT", "Incorrect write command format");
                } else
                    Log.e("MBT", "Unsuported command: " + op);
            } else {
                // The start time is taken only when sound logging is on. The elapsed time is
                // logged only above 500 ms.
                time = (CityGuide.soundLogPath != null) ? System.currentTimeMillis() : 0;
                // '|'-prefixed list: every item but the last is marked with '*'
                if (sCmd.charAt(0) == '|') {
                    // "|a|b|c" plays "a*", "b*" and then "c", one at a time in list order. The
                    // marker lets playSound tell the earlier items from the final one.
                    String[] sounds = sCmd.substring(1).split("\\|");
                    for (int i = 0; i < sounds.length; i++) {
                        token = sounds[i];
                        if (i < (sounds.length - 1))
                            token += "*";
                        guide.playSound(token);
                    }
                } else
                    guide.playSound(sCmd);
                if (CityGuide.soundLogPath != null) {
                    time = System.currentTimeMillis() - time;
                    if (time > 500L)
                        CityGuide.writeSoundLog("*** " + sCmd + " elapsed " + time + " ms");
                }
            }
        }
    }
}
