/*
 * Builds notifications for the app and, on Android O and later, registers the two notification
 * channels they post to. The constructor calls createChannels, so the channels exist before any
 * builder is used. getOnGoingNotif and createNotificationBuider target the ongoing channel, and
 * getOnFinishNotif targets the finish channel. Builders are returned unbuilt, and the caller
 * builds and posts them, for example through getManager, which caches the system
 * NotificationManager on first use.
 */
package cm.medicine.reminder.supports;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Build;
import android.support.v4.app.NotificationCompat.Builder;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;

import cm.medicine.reminder.R;

public class NotificationUtils extends ContextWrapper {


    /**
     * Channel ids shared by the builders and createChannels. Once a channel is registered,
     * creating it again with the same id keeps its first importance, vibration and light settings,
     * so changing those needs a new id.
     */
    public static final String CHANNEL_ID_ON_FINISH = "com.associatedventure.dev.tomatotimer.onfinish";
    public static final String CHANNEL_ID_ON_GOING = "com.associatedventure.dev.tomatotimer.ongoing";


    /**
     * Channel names the user sees in the system notification settings.
     */
    public static final String ONFINISH_CHANNEL = "On Finish Channel";
    public static final String ONGOING_CHANNEL = "Remaining Time Channel";

    /**
     * Null until getManager first runs, then reused.
     */
    private NotificationManager mManager;

    public NotificationUtils(Context base) {
        super(base);
        createChannels(base);
    }


    /**
     * Returns a builder on the ongoing channel with no sound. setSound(null) matters before O,
     * where channels do not exist and the builder's own sound applies.
     */
    public Builder getOnGoingNotif(String title, String message) {
        return new Builder(getApplicationContext(), CHANNEL_ID_ON_GOING)
                .setContentTitle(title)
                .setContentText(message)
                .setSmallIcon(getNotificationIcon())
                .setSound(null)
                .setAutoCancel(true);
    }

    /**
     * Same as the ongoing builder, but on the finish channel and without clearing the sound on the
     * builder.
     */
    public Builder getOnFinishNotif(String title, String message) {
        return new Builder(getApplicationContext(), CHANNEL_ID_ON_FINISH)
                .setContentTitle(title)
                .setContentText(message)
                .setSmallIcon(getNotificationIcon())
                .setAutoCancel(true);
    }

    /**
     * Each optional argument is skipped when it is empty, null or zero, so a caller passes 0 to
     * keep the default color or icon. color is a color resource id resolved through ContextCompat,
     * not an ARGB value. If any step throws, such as an unknown resource id, the trace is printed
     * and null is returned, so callers must check for null.
     */
    public Builder createNotificationBuider(Context context, String ticker, String content, int smallIcon,
                                            Bitmap largeIcon, int color, boolean isAutoCancel,
                                            PendingIntent pendingIntent) {
        Builder builder = null;
        try {
            builder = new Builder(context, CHANNEL_ID_ON_GOING);
            builder.setAutoCancel(isAutoCancel);
            if (!TextUtils.isEmpty(ticker)) builder.setContentTitle(ticker);
            if (!TextUtils.isEmpty(content)) builder.setContentText(content);
            if (smallIcon != 0) builder.setSmallIcon(smallIcon);
            if (largeIcon != null) builder.setLargeIcon(largeIcon);
            if (color != 0)
                builder.setColor(ContextCompat.getColor(context, color));
            if (pendingIntent != null) builder.setContentIntent(pendingIntent);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        return builder;
    }

    public void createChannels(Context context) {

        // Channels exist only from API 26; before that the method returns without touching the
        // NotificationManager.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return;
        }

        NotificationChannel notificationChannel = new NotificationChannel(CHANNEL_ID_ON_GOING,
                ONGOING_CHANNEL, NotificationManager.IMPORTANCE_DEFAULT);
        notificationChannel.enableLights(true);
        notificationChannel.enableVibration(false);
        notificationChannel.setLightColor(Color.GREEN);
        notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
        notificationChannel.setSound(null, null);

        getManager().createNotificationChannel(notificationChannel);

        // Vibration for the finish channel is read from the saved session when this wrapper is
        // created. After the first registration, a later change to the setting does not reach the
        // existing channel.
        boolean hasVibration = Utils.Companion.getSession(context).isVibration();
        //on finish notif
        notificationChannel = new NotificationChannel(CHANNEL_ID_ON_FINISH,
                ONFINISH_CHANNEL, NotificationManager.IMPORTANCE_DEFAULT);
        notificationChannel.enableLights(true);
        notificationChannel.enableVibration(hasVibration);
        notificationChannel.setLightColor(Color.GRAY);
        notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
        notificationChannel.setSound(null, null);

        getManager().createNotificationChannel(notificationChannel);


    }

    public NotificationManager getManager() {
        if (mManager == null) {
            mManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        }
        return mManager;
    }


    private int getNotificationIcon() {
        // From Lollipop on, the white drawable is used; older versions fall back to the launcher
        // mipmap.
        boolean useWhiteIcon = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP);
        return useWhiteIcon ? R.drawable.ic_notificaiton_white : R.mipmap.ic_launcher;
    }
}
