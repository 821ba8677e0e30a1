package unnamed;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Executor;

public final class CallbackExecutors {
    // runs listeners on the main thread
    public static final Executor DEFAULT = new Handler(Looper.getMainLooper())::post;
}
