/*
 * Checks that the map surface, its size, a touch, a software-painted frame and system-bar insets
 * reach the engine, and that the painted frame reaches the canvas. A fake surface holder is placed
 * into the view so that drawBitmap output can be captured, and the draw task is then posted by
 * hand.
 */
package net.galrevik.cityguide;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import java.lang.reflect.Field;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSurfaceView;

import unnamed.MapSurfaceView;

/** The map view's surface, size, touches and frames reach the engine and the screen. */
@RunWith(RobolectricTestRunner.class)
public class MapViewTest extends AppRun {
    /**
     * Captured by the fake canvas: the colour of the first pixel, the pixel count, the width and
     * the height.
     */
    static int[] drawn;

    /**
     * The engine method name is the part before '('; this counts that method's logged calls that
     * begin with the full prefix.
     */
    static int calls(String prefix) {
        return (int) ShadowCityGuide.calls(prefix.substring(0, prefix.indexOf('('))).stream().filter(c -> c.startsWith(prefix)).count();
    }

    @Test
    public void surfaceSizeTouchesAndFramesReachTheEngine() throws Exception {
        start();
        MapSurfaceView map = CityGuide.mapView;
        int w = map.getWidth(), h = map.getHeight();
        assertTrue(w > 0 && h > 0);
        // Robolectric's surface is null
        assertEquals(Arrays.asList("OnSetNativeWindow(null)"), engineCalls("OnSetNativeWindow"));
        // OnSetDeviceData reports the view's width and height first.
        assertTrue(engineCalls("OnSetDeviceData").get(0).startsWith("OnSetDeviceData(" + w + ", " + h + ","));
        assertTrue(CityGuide.locationThread.isAlive() && CityGuide.backgroundThread.isAlive());

        long now = SystemClock.uptimeMillis();
        activity.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 40, 60, 0));
        // A touch down at (40, 60) is sent once as message 529 with those coordinates.
        assertEquals(1, calls("OnNativeSystemMessage(529, 40, 60,"));

        // a surface whose canvas keeps what is drawn on it (Robolectric's gives none)
        Field holder = MapSurfaceView.class.getField("holder");
        holder.setAccessible(true);
        // Replaces the view's holder, so the painting code locks this canvas instead of the one
        // Robolectric provides.
        holder.set(map, new ShadowSurfaceView.FakeSurfaceHolder() {
            @Override
            public Canvas lockCanvas(Rect dirty) {
                return new Canvas() {
                    @Override
                    public void drawBitmap(int[] colors, int offset, int stride, int x, int y, int w, int h, boolean alpha, Paint paint) {
                        drawn = new int[] {colors[0], colors.length, w, h};
                    }
                };
            }
        });
        // the engine paints in software: it switches the status and posts the draw task
        CityGuide.setDrawStatus(-3);
        CityGuide.mainHandler.post(CityGuide.startRunnable);
        pump();
        // A single paint covers all w*h pixels; the asserts that follow check the bitmap drawn on
        // the canvas against the frame colour and the size.
        assertEquals(1, calls("OnNativePaint(" + w * h + " pixels, " + w + ", " + h + ")"));
        assertEquals(ShadowCityGuide.FRAME_COLOUR, drawn[0]);
        assertEquals(w * h, drawn[1]);
        assertEquals(w, drawn[2]);
        assertEquals(h, drawn[3]);

        // Destroying the surface adds a second OnSetNativeWindow call and one IsNativeWindowAlive
        // check.
        CityGuide.mapView.surfaceDestroyed(CityGuide.mapView.holder);
        assertEquals(2, engineCalls("OnSetNativeWindow").size());
        assertEquals(1, engineCalls("IsNativeWindowAlive").size());
    }

    @Test
    public void systemBarsShrinkTheMapAndTheEngineIsTold() {
        start();
        View content = activity.findViewById(android.R.id.content);
        WindowInsetsCompat bars = new WindowInsetsCompat.Builder()
                .setInsets(WindowInsetsCompat.Type.systemBars(), Insets.of(0, 24, 0, 48)).build();
        ViewCompat.dispatchApplyWindowInsets(content, bars);
        pump();
        View map = CityGuide.mapView;
        // Top and bottom bars of 24 and 48 pixels take 72 from the content height, and message
        // 4432 carries the new size.
        assertEquals(content.getHeight() - 72, map.getHeight());
        assertEquals(1, calls("OnNativeSystemMessage(4432, " + map.getWidth() + ", " + map.getHeight() + ","));
    }
}
