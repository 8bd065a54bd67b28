/*
 * Keeps market polling running outside any screen as a foreground service with a low-priority
 * ongoing notification. onCreate creates the notification channel, builds a MarketMonitorManager
 * with no views, starts its polling and then moves the service to the foreground. onDestroy stops
 * the polling and frees the sound players. No binding is offered, and START_STICKY asks the system
 * to recreate the service after it is killed.
 */
package ir.brivato.seyad;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;

import ir.brivato.seyad.activity.MainActivity;

public class MarketMonitorService extends Service {

    private static final String CHANNEL_ID = "monitor_channel";
    private static final int NOTIFICATION_ID = 1;

    private MarketMonitorManager monitorManager;



    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        createNotificationChannel();

        // With every view and the selector null, the manager builds no adapters and only stores
        // trends and plays sounds.
        monitorManager = new MarketMonitorManager(getApplicationContext(), null,null,null,null,null);
        monitorManager.startMonitoring();

        // Comes after the channel is created, since the notification uses CHANNEL_ID.
        startForeground(NOTIFICATION_ID, buildNotification());
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Repeated start requests add nothing, because polling began once in onCreate.
        return START_STICKY;
    }

    private Notification buildNotification() {
        Intent intent = new Intent(this, MainActivity.class);
        // Tapping the notification opens MainActivity. FLAG_IMMUTABLE is required for
        // PendingIntents on recent Android versions.
        PendingIntent pendingIntent = PendingIntent.getActivity(
                this, 0, intent,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT
        );

        return new NotificationCompat.Builder(this, CHANNEL_ID)
                .setContentTitle("\u0646\u0638\u0627\u0631\u062a \u0628\u0631 \u0628\u0627\u0632\u0627\u0631 \u0641\u0639\u0627\u0644 \u0627\u0633\u062a")
                .setContentText("\u062f\u0631 \u062d\u0627\u0644 \u0628\u0631\u0631\u0633\u06cc \u0631\u0634\u062f \u0648 \u0631\u06cc\u0632\u0634 \u0627\u0631\u0632\u0647\u0627\u06cc \u062f\u06cc\u062c\u06cc\u062a\u0627\u0644")
                .setSmallIcon(R.drawable.ic_stat_name)
                .setContentIntent(pendingIntent)

                .setPriority(NotificationCompat.PRIORITY_LOW)
                .setOngoing(true) // بدون امکان حذف توسط کاربر
                .build();
    }

    private void createNotificationChannel() {
        // Notification channels exist only from Android 8.0 onward, and creating a channel that
        // already exists has no effect.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(
                    CHANNEL_ID,
                    "Market Monitor",
                    NotificationManager.IMPORTANCE_LOW
            );
            channel.setDescription("\u0633\u0631\u0648\u06cc\u0633 \u0646\u0638\u0627\u0631\u062a \u0628\u0631 \u0628\u0627\u0632\u0627\u0631 \u0627\u0631\u0632 \u062f\u06cc\u062c\u06cc\u062a\u0627\u0644");
            NotificationManager manager = getSystemService(NotificationManager.class);
            if (manager != null) manager.createNotificationChannel(channel);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Polling stops and the sound players are released here.
        if (monitorManager != null) {
            monitorManager.stopMonitoring();
            monitorManager.releasePlayers();
        }
    }
}
