/*
 * Pairs a permission name with the request code sent with it.
 */
package unnamed;

/** One queued permission request of PermissionHelper. */
public final class PermissionRequest {

    public final String permission;
    public final int requestCode;

    public PermissionRequest(String permission, int requestCode) {
        this.permission = permission;
        this.requestCode = requestCode;
    }
}
