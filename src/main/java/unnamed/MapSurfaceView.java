package unnamed;

import android.content.Context;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import net.galrevik.cityguide.CityGuide;

/**
 * The map view. Its surface goes to the engine; when the engine paints in software, MediaTask(3)
 * has it paint into pixels and draws them on holder.
 */
public final class MapSurfaceView extends SurfaceView implements SurfaceHolder.Callback {
    // Pointer messages: the key messages 272-274 are the Windows ones (0x100-0x102) plus 0x10, so
    // the mouse ones (0x200-0x202) are taken the same way.
    private static final int MSG_POINTER_MOVE = 528;
    private static final int MSG_POINTER_DOWN = 529;
    private static final int MSG_POINTER_UP = 530;

    public final SurfaceHolder holder;
    // The engine's frame, viewX * viewY pixels.
    public int[] pixels;

    public MapSurfaceView(Context context, CityGuide activity) {
        super(context);
        holder = getHolder();
        holder.addCallback(this);
    }

    // Writes the view size and has MediaTask(3) pass it on (OnSetDeviceData, then message 4432).
    public final void setSize(int width, int height) {
        if (width == CityGuide.viewX && height == CityGuide.viewY) {
            return;
        }
        pixels = new int[width * height];
        CityGuide.viewX = width;
        CityGuide.viewY = height;
        CityGuide.mainHandler.post(CityGuide.startRunnable);
    }

    @Override
    public final void surfaceCreated(SurfaceHolder surfaceHolder) {
        CityGuide.OnSetNativeWindow(surfaceHolder.getSurface());
    }

    @Override
    public final void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {
        setSize(width, height);
    }

    @Override
    public final void surfaceDestroyed(SurfaceHolder surfaceHolder) {
        CityGuide.OnSetNativeWindow(null);
        // The surface must not be left while the engine still draws on it.
        while (CityGuide.IsNativeWindowAlive()) {
            SystemClock.sleep(10L);
        }
    }

    @Override
    public final boolean onTouchEvent(MotionEvent event) {
        int message;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                message = MSG_POINTER_DOWN;
                break;
            case MotionEvent.ACTION_MOVE:
                message = MSG_POINTER_MOVE;
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                message = MSG_POINTER_UP;
                break;
            default:
                return true;
        }
        CityGuide.OnNativeSystemMessage(message, (int) event.getX(), (int) event.getY(), 0, 0, 0.0d, 0.0d, 0.0d, 0.0d);
        return true;
    }
}
