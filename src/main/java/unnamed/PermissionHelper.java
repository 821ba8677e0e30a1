package unnamed;

import android.app.Activity;
import android.content.pm.PackageManager;

import androidx.core.content.ContextCompat;

import java.util.ArrayList;

/**
 * Runtime permission requests, one system dialog at a time. The head of pendingRequests is the
 * request in flight; CityGuide.onRequestPermissionsResult moves the answered one to
 * handledRequests and calls requestNext.
 */
public final class PermissionHelper {

    public ArrayList<PermissionRequest> handledRequests;
    public ArrayList<PermissionRequest> pendingRequests;
    public Activity activity;
    private boolean requesting;

    /** Only kind 4, the permission helper, is made; CityGuide fills the fields. */
    public PermissionHelper(int kind) {
    }

    public final boolean hasPermission(String permission) {
        return ContextCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_GRANTED;
    }

    /** True if the permission was asked this session (queued, in flight or answered). */
    public final boolean isRequested(String permission) {
        for (PermissionRequest request : pendingRequests) {
            if (request.permission.equals(permission)) {
                return true;
            }
        }
        for (PermissionRequest request : handledRequests) {
            if (request.permission.equals(permission)) {
                return true;
            }
        }
        return false;
    }

    public final void request(String permission, int requestCode) {
        pendingRequests.add(new PermissionRequest(permission, requestCode));
        if (pendingRequests.size() == 1) {
            requestNext();
        }
    }

    /**
     * Issues the head of the queue, if any. An answer handed back from inside this call (a request
     * of an earlier instance is still in flight) leaves the head pending for that request's answer.
     */
    public final void requestNext() {
        if (!requesting && !pendingRequests.isEmpty()) {
            PermissionRequest next = pendingRequests.get(0);
            requesting = true;
            activity.requestPermissions(new String[] {next.permission}, next.requestCode);
            requesting = false;
        }
    }
}
