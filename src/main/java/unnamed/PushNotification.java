package unnamed;

/** The notification part of a push. */
public final class PushNotification {
    public final String title;
    public final String body;

    public PushNotification(NotificationBundle bundle) {
        title = bundle.title;
        body = bundle.body;
    }
}
