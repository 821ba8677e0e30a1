/*
 * Holds a context and text for a job posted to the main thread. When run, kind 5 shows the text as
 * a long toast.
 */
package unnamed;

import android.content.Context;
import android.widget.Toast;

/** Posted to the main thread; kind 5 shows text as a toast. */
public final class ContextRunnable implements Runnable {
    public final Context context;
    public final int kind;
    public final String text;

    public ContextRunnable(Context context, int kind, String text) {
        this.context = context;
        this.kind = kind;
        this.text = text;
    }

    @Override
    public void run() {
        // Kinds other than 5 do nothing when run.
        switch (kind) {
            case 5: {
                Toast.makeText(context, text, Toast.LENGTH_LONG).show();
                break;
            }
        }
    }
}
