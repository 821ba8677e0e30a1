/*
 * Public fields and a template notification collect the settings; build() copies them onto a
 * platform Notification.Builder for the channel given at construction. After building, the
 * template's flags are merged into the result.
 */
package unnamed;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;

/**
 * Notification builder with public fields (like NotificationCompat.Builder): the caller fills the
 * fields and notification, build() makes the notification on the channel.
 */
public final class NotificationBuilder {

    /**
     * Template: build() reads only its when, icon, defaults, sound, audioAttributes and flags.
     */
    public final Notification notification = new Notification();
    public CharSequence contentTitle;
    public CharSequence contentText;
    public int priority;
    public PendingIntent contentIntent;
    private final Context context;
    private final String channelId;

    public NotificationBuilder(Context context, String channelId) {
        this.context = context;
        this.channelId = channelId;
    }

    /** Texts are cut at 5120 characters. */
    public static CharSequence limitText(CharSequence text) {
        // Example: a 6000-character text comes back as its first 5120 characters; null and shorter
        // texts are returned unchanged.
        if (text != null && text.length() > 5120) {
            return text.subSequence(0, 5120);
        }
        return text;
    }

    public final Notification build() {
        Notification built = new Notification.Builder(context, channelId)
                .setWhen(notification.when)
                .setSmallIcon(notification.icon)
                .setContentTitle(contentTitle)
                .setContentText(contentText)
                .setContentIntent(contentIntent)
                .setPriority(priority)
                .setDefaults(notification.defaults)
                .setSound(notification.sound, notification.audioAttributes)
                .build();
        // OR-ed rather than assigned, so the flags the builder set from its own settings are kept
        // alongside the template's.
        built.flags |= notification.flags;
        return built;
    }
}
