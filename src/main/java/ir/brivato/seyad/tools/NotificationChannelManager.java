/*
 * Registers three notification channels on Android 8.0 and later, and does nothing on older
 * versions; their ids are public constants. The growth and price channels are high importance with
 * lights and vibration. The system channel is low importance with both turned off.
 */
package ir.brivato.seyad.tools;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

public class NotificationChannelManager {

    /**
     * The same string as CHANNEL_ID in NotificationHelperDialog, whose ensureChannel deletes this
     * channel whenever a "serviceSound" is stored.
     */
    public static final String CHANNEL_GROWTH = "growth_detection_channel";  
    public static final String CHANNEL_PRICE  = "price_alert_channel";  
    public static final String CHANNEL_SYSTEM = "system_channel";  

    /**
     * Can be called more than once: for an id that already exists, Android keeps the channel's
     * importance, lights and vibration and only updates its name and description.
     */
    public static void createAllChannels(Context ctx) {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            NotificationManager manager = ctx.getSystemService(NotificationManager.class);

            NotificationChannel growth = new NotificationChannel(
                    CHANNEL_GROWTH,
                    "Growth Detection",
                    NotificationManager.IMPORTANCE_HIGH
            );
            growth.setDescription("اعلان‌های مربوط به پایش رشد ارزها");
            growth.enableLights(true);
            growth.enableVibration(true);

            NotificationChannel price = new NotificationChannel(
                    CHANNEL_PRICE,
                    "Price Alerts",
                    NotificationManager.IMPORTANCE_HIGH
            );
            price.setDescription("اعلان‌های هشدار قیمت ارزها");
            price.enableLights(true);
            price.enableVibration(true);

            NotificationChannel system = new NotificationChannel(
                    CHANNEL_SYSTEM,
                    "System Notifications",
                    NotificationManager.IMPORTANCE_LOW
            );
            system.setDescription("اعلان‌های سیستمی و سرویس‌ها");
            system.enableLights(false);
            system.enableVibration(false);

            manager.createNotificationChannel(growth);
            manager.createNotificationChannel(price);
            manager.createNotificationChannel(system);
        }
    }
}
