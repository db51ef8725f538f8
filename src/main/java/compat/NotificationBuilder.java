/*
 * Collects a title, a text and an icon in public fields and turns them into an ongoing
 * Notification through Notification.Builder. The bare Notification object only carries the icon id
 * from the caller to build(). limitLength is a separate helper that callers can use to keep long
 * strings within the 5120-character cap.
 */
package compat;

import android.app.Notification;
import android.content.Context;
import android.os.Build;

import channels.NotificationChannels;

/**
 * Builds the GPS service's ongoing notification on the tracking channel. Callers fill
 * contentTitle, contentText and notification.icon, then call build().
 */
public final class NotificationBuilder {

    /** Longest title or text kept; longer ones are cut. */
    private static final int MAX_CHARSEQUENCE_LENGTH = 5 * 1024;

    public final Context context;
    public CharSequence contentTitle;
    public CharSequence contentText;
    /** Carries the small icon (field icon) until build() copies it. */
    public final Notification notification = new Notification();

    public NotificationBuilder(Context context) {
        this.context = context;
    }

    /** The text cut to at most 5120 characters; null stays null. */
    public static CharSequence limitLength(CharSequence text) {
        if (text == null) return null;
        if (text.length() > MAX_CHARSEQUENCE_LENGTH) {
            return text.subSequence(0, MAX_CHARSEQUENCE_LENGTH);
        }
        return text;
    }

    /** An ongoing notification with the title, text and icon set so far. */
    public Notification build() {
        // From API 26 a notification must name a channel, so the tracking channel id is passed.
        // Older versions use the constructor without a channel.
        Notification.Builder builder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? new Notification.Builder(context, NotificationChannels.TRACKING_CHANNEL_ID)
                : new Notification.Builder(context);
        return builder
                .setSmallIcon(notification.icon)
                .setContentTitle(contentTitle)
                .setContentText(contentText)
                .setOngoing(true)
                .build();
    }
}
