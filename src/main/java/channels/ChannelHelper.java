package channels;

import android.app.NotificationChannel;
import android.app.NotificationManager;

/**
 * Builds the notification channel of the bubble service (API 26+).
 */
public final class ChannelHelper {
    public static final String CHANNEL_ID = "ofm_snipper_service_channel";
    public static CharSequence channelName;
    public static int importance;

    /** Chooses the channel's name and importance: low, so the ongoing notification stays quiet. */
    public static void prepareChannel() {
        channelName = "Snipper bubble";
        importance = NotificationManager.IMPORTANCE_LOW;
    }

    public static NotificationChannel createChannel() {
        return new NotificationChannel(CHANNEL_ID, channelName, importance);
    }

    public static void configureChannel(NotificationChannel channel) {
        channel.setDescription("Keeps the snip bubble available over other apps");
        channel.setShowBadge(false);
        channel.setSound(null, null);
        channel.enableVibration(false);
    }
}
