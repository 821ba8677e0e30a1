/*
 * Runs one of several jobs chosen by its action code, all using static fields and native calls of
 * CityGuide. Action 0 resets the media player and asks for the next sound. Action 1 plays the next
 * queued PCM chunk on a new AudioTrack. Action 2 is a background loop that posts uiRunnable.
 * Action 3 paints or sets up the view depending on drawStatus. Action 4 sends a native system
 * message, and any other code loads EmojiCompat. Action 3 starts the action-2 thread only while
 * backgroundThread is null, and that loop clears the field when it exits.
 */
package unnamed;

import android.graphics.Canvas;
import android.media.AudioFormat;
import android.media.AudioTrack;
import android.os.Handler;
import android.os.Trace;
import android.view.SurfaceHolder;

import net.galrevik.cityguide.CityGuide;

public final class MediaTask implements Runnable {
    public final int action;

    /**
     * The argument is ignored, and this constructor always builds action 0.
     */
    public MediaTask(CityGuide cityGuide) {
        this.action = 0;
    }

    public MediaTask(int action) {
        this.action = action;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (action) {
            case 0:
                CityGuide.mediaPlayer.reset();
                CityGuide.playerPreparing = false;
                CityGuide.writeSoundLog("finished");
                CityGuide.playNextSound();
                return;
            case 1:
                Handler handler = CityGuide.audioHandler;
                // abnormalFlag marks a chunk in progress, so another run returns at once while it
                // is set. Every early exit below clears it, but the success path leaves it set.
                if (CityGuide.abnormalFlag) {
                    return;
                }
                CityGuide.abnormalFlag = true;
                // An empty queue ends playback: audio focus is abandoned and the timeout is reset
                // to 0.
                if (CityGuide.audioChunks.isEmpty()) {
                    AudioHelper.abandonAudioFocus();
                    CityGuide.abnormalTimeout = 0L;
                    CityGuide.abnormalFlag = false;
                    return;
                }
                byte[] chunk = CityGuide.audioChunks.remove(0);
                // A name is taken only while logging is on. Otherwise soundName stays null and the
                // log line shows null.
                String soundName = CityGuide.soundLogPath != null ? (String) CityGuide.soundNames.remove(0) : null;
                // Chunk layout: three little-endian int32 fields (the first, held in byteCount,
                // is the PCM byte count), then PCM data from byte offset 12.
                int byteCount = CityGuide.readInt32LE(0, chunk);
                int sampleRate = CityGuide.readInt32LE(4, chunk);
                int encoding = CityGuide.readInt32LE(8, chunk);
                // A chunk with zero bytes or an unsupported encoding is skipped: the flag is
                // cleared and an empty message is sent to audioHandler.
                if (byteCount == 0) {
                    CityGuide.abnormalFlag = false;
                    handler.sendMessage(handler.obtainMessage());
                    return;
                }
                int markerPosition;
                // With mono output the frame count is bytes/2 for 16-bit and bytes for 8-bit PCM.
                if (encoding == AudioFormat.ENCODING_PCM_16BIT) {
                    markerPosition = byteCount / 2;
                } else if (encoding == AudioFormat.ENCODING_PCM_8BIT) {
                    markerPosition = byteCount;
                } else {
                    CityGuide.abnormalFlag = false;
                    handler.sendMessage(handler.obtainMessage());
                    return;
                }
                // Example: 32000 bytes of 16-bit PCM at 16000 Hz give 16000 frames and 1000 ms, so
                // abnormalTimeout is now plus 6000 ms.
                int durationMs = (markerPosition * 1000) / sampleRate;
                CityGuide.abnormalTimeout = System.currentTimeMillis() + durationMs + 5000;
                int minBufferSize = AudioTrack.getMinBufferSize(sampleRate, AudioFormat.CHANNEL_OUT_MONO, encoding);
                AudioTrack track = AudioHelper.createMonoTrack(CityGuide.streamType, sampleRate, encoding, minBufferSize);
                try {
                    // The marker at the last frame lets PlaybackListener be called once the whole
                    // chunk has played.
                    track.setNotificationMarkerPosition(markerPosition);
                    track.setPlaybackPositionUpdateListener(new PlaybackListener());
                    // Polls up to 10 times at 50 ms (about 500 ms) for STATE_INITIALIZED;
                    // play() runs after that whether or not the state was reached.
                    int retries = 10;
                    do {
                        retries--;
                        if (retries < 0) {
                            break;
                        }
                        try {
                            if (track.getState() == AudioTrack.STATE_INITIALIZED) {
                                break;
                            }
                            Thread.sleep(50L);
                        } catch (Exception ignored) {
                        }
                    } while (track.getState() != AudioTrack.STATE_INITIALIZED);
                    CityGuide.writeSoundLog("started " + chunk.length + " <<" + soundName + ">>");
                    track.play();
                    // Writes in minBufferSize slices starting at offset 12. Example: 10000 bytes
                    // with a 4096 minimum give two 4096-byte writes at offsets 12 and 4108, then
                    // 1808 bytes at 8204.
                    int fullChunks = byteCount / minBufferSize;
                    if (fullChunks == 0) {
                        track.write(chunk, 12, byteCount);
                        return;
                    }
                    for (int index = 0; index < fullChunks; index++) {
                        track.write(chunk, (index * minBufferSize) + 12, minBufferSize);
                    }
                    int rest = byteCount % minBufferSize;
                    if (rest > 0) {
                        track.write(chunk, (fullChunks * minBufferSize) + 12, rest);
                        return;
                    }
                    return;
                } catch (Exception ignored) {
                    track.release();
                    CityGuide.abnormalFlag = false;
                    handler.sendMessage(handler.obtainMessage());
                    return;
                }
            case 2:
                // After each WaitCommand, the loop exits once drawStatus is 0. Otherwise it stamps
                // startTime when logging is on and posts uiRunnable when a UI handler exists.
                while (true) {
                    CityGuide.WaitCommand();
                    if (CityGuide.drawStatus == 0) {
                        CityGuide.backgroundThread = null;
                        return;
                    }
                    if (CityGuide.soundLogPath != null) {
                        CityGuide.startTime = System.currentTimeMillis();
                    }
                    Handler uiHandler = CityGuide.uiHandler;
                    if (uiHandler != null) {
                        uiHandler.post(CityGuide.uiRunnable);
                    }
                    Thread.yield();
                }
            case 3:
                int status = CityGuide.drawStatus;
                // OnNativePaint returns width in the high 16 bits and height in the low 16 bits.
                // Example: (480 << 16) | 800 gives 480 by 800.
                if (status == -3) {
                    int viewX = CityGuide.viewX;
                    if (viewX != 0) {
                        int paintResult = CityGuide.OnNativePaint(CityGuide.mapView.pixels, viewX, CityGuide.viewY);
                        if (paintResult > 0) {
                            CityGuide.screenWidth = paintResult >> 16;
                            CityGuide.screenHeight = paintResult & 65535;
                            CityGuide.ready = false;
                            MapSurfaceView surface = CityGuide.mapView;
                            SurfaceHolder surfaceHolder = surface.holder;
                            if (surfaceHolder != null && !CityGuide.ready) {
                                Canvas lockCanvas = null;
                                try {
                                    lockCanvas = surfaceHolder.lockCanvas(null);
                                    // The bitmap is drawn only when the returned size matches the
                                    // current positive view size. The canvas is still posted in
                                    // the finally block.
                                    if (CityGuide.viewX > 0 && CityGuide.screenWidth == CityGuide.viewX && CityGuide.screenHeight == CityGuide.viewY) {
                                        try {
                                            lockCanvas.drawBitmap(surface.pixels, 0, CityGuide.screenWidth, 0, 0, CityGuide.screenWidth, CityGuide.screenHeight, false, null);
                                        } catch (Exception ignored) {
                                        }
                                    }
                                } finally {
                                    if (lockCanvas != null) {
                                        surface.holder.unlockCanvasAndPost(lockCanvas);
                                    }
                                }
                            }
                            return;
                        }
                        return;
                    }
                    return;
                }
                if (status == -2) {
                    CityGuide.setDrawStatus(-1);
                    return;
                } else {
                    if (status != 10) {
                        return;
                    }
                    // Until viewX is nonzero and permission flag 2 is clear, the task reposts
                    // itself on mainHandler every 10 ms.
                    if (CityGuide.viewX == 0 || CityGuide.hasPermissionFlag(2)) {
                        CityGuide.mainHandler.postDelayed(this, 10L);
                        return;
                    }
                    // On a size change, screenX and screenY take the view size. A live location
                    // thread gets native message 4432; otherwise device data is passed to native
                    // code and the thread is started.
                    if (CityGuide.viewX != CityGuide.screenX || CityGuide.viewY != CityGuide.screenY) {
                        Thread locationThread = CityGuide.locationThread;
                        if (locationThread != null) {
                            if (locationThread.isAlive()) {
                                int newX = CityGuide.viewX;
                                CityGuide.screenX = newX;
                                int newY = CityGuide.viewY;
                                CityGuide.screenY = newY;
                                CityGuide.OnNativeSystemMessage(4432, newX, newY, 0, 0, 0.0d, 0.0d, 0.0d, 0.0d);
                            } else {
                                int newX = CityGuide.viewX;
                                CityGuide.screenX = newX;
                                int newY = CityGuide.viewY;
                                CityGuide.screenY = newY;
                                CityGuide.OnSetDeviceData(newX, newY, CityGuide.dpiScale, CityGuide.androidId, CityGuide.externalPath, CityGuide.versionName, CityGuide.viewX, CityGuide.viewY);
                                CityGuide.locationThread.start();
                            }
                        }
                    }
                    // At most one background loop thread is kept.
                    if (CityGuide.backgroundThread == null) {
                        Thread thread = new Thread(new MediaTask(2));
                        CityGuide.backgroundThread = thread;
                        thread.start();
                        thread.setPriority(Thread.MAX_PRIORITY);
                        return;
                    }
                    return;
                }
            case 4:
                CityGuide.OnNativeSystemMessage(404, 0, 0, 0, 0, 0.0d, 0.0d, 0.0d, 0.0d);
                return;
            default:
                try {
                    // The trace section is ended in the finally block even if loading throws.
                    // Loading runs only while EmojiCompat.instance is set.
                    Trace.beginSection("EmojiCompat.EmojiCompatInitializer.run");
                    if (EmojiCompat.instance != null) {
                        EmojiCompat.get().load();
                    }
                } finally {
                    Trace.endSection();
                }
                return;
        }
    }
}
