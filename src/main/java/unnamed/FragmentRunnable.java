package unnamed;

import java.util.Objects;

/**
 * Action 0 invalidates the options menu; any other value runs the activity's back behaviour.
 */
public final class FragmentRunnable implements Runnable {
    public final int action;
    public final BaseActivity activity;

    public FragmentRunnable(BaseActivity activity, int i) {
        this.action = i;
        this.activity = activity;
    }

    @Override // java.lang.Runnable
    public final void run() {
        int action = this.action;
        BaseActivity activity = this.activity;
        switch (action) {
            case 0:
                activity.invalidateOptionsMenu();
                return;
            default:
                try {
                    activity.onBackPressed();
                    return;
                } catch (IllegalStateException e) {
                    // Only exceptions whose message equals the fixed text are swallowed; every
                    // other exception is rethrown unchanged.
                    if (!Objects.equals(e.getMessage(), "Can not perform this action after onSaveInstanceState")) {
                        throw e;
                    }
                    return;
                } catch (NullPointerException e) {
                    if (!Objects.equals(e.getMessage(), "Attempt to invoke virtual method 'android.os.Handler android.app.FragmentHostCallback.getHandler()' on a null object reference")) {
                        throw e;
                    }
                    return;
                }
        }
    }
}
