/*
 * Keeps one growth-detection notification channel per stored sound, and shows a dialog that sends
 * the user on to grant notification, battery and overlay access. getChannelId derives the id from
 * the stored "serviceSound". ensureChannel uses that id both to remove older variants and to
 * create the current one, so both depend on the same prefix and key. showPermissionDialog only
 * starts requests and settings screens; it neither waits for nor checks their outcome.
 */
package ir.brivato.seyad.tools;

import android.Manifest;
import android.app.AlertDialog;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.provider.Settings;

import androidx.activity.result.ActivityResultLauncher;
import androidx.core.content.ContextCompat;

import ir.brivato.seyad.R;

public class NotificationHelperDialog {

    private static final String CHANNEL_ID = "growth_detection_channel";

    public static void ensureChannel(Context ctx) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager nm = ctx.getSystemService(NotificationManager.class);
            // A channel's sound cannot be changed once it exists, and a deleted id comes back with
            // its old settings. So a stored "serviceSound" gets a channel id of its own (see
            // getChannelId), and the channels of this kind made for another sound are deleted.
            for (NotificationChannel old : nm.getNotificationChannels()) {
                if (old.getId().startsWith(CHANNEL_ID) && !old.getId().equals(getChannelId())) {
                    nm.deleteNotificationChannel(old.getId());
                }
            }
            // Created only when missing, because the settings of an existing channel, its sound
            // included, would not change anyway.
            if (nm.getNotificationChannel(getChannelId()) == null) {
                NotificationChannel ch = new NotificationChannel(
                        getChannelId(),
                        "Growth Detection",
                        NotificationManager.IMPORTANCE_HIGH
                );
                ch.enableLights(true);
                ch.enableVibration(true);
                // The channel's sound is the one played: the stored "serviceSound", or the bundled ring.
                ch.setSound(Uri.parse(SharedPref.read("serviceSound", "android.resource://" + ctx.getPackageName() + "/" + R.raw.ring)),
                        new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION).build());
                nm.createNotificationChannel(ch);
            }
        }
    }

    public static void showPermissionDialog(Context ctx,
                                            ActivityResultLauncher<String> notificationLauncher) {
        new AlertDialog.Builder(ctx)
                .setTitle("فعال‌سازی اعلان‌ها")
                .setMessage("برای دریافت اعلان‌های پایدار، لطفاً اجازهٔ نوتیفیکیشن، اجرای پس‌زمینه و نمایش روی صفحه را بدهید.")
                .setPositiveButton("فعال‌سازی", (d, w) -> {

                    // Each of the three steps runs only when its access is not granted yet. They
                    // run one after another without waiting, so several screens may open in turn.
                    // The runtime notification permission exists only from Android 13, so older
                    // versions skip this step.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
                            ContextCompat.checkSelfPermission(ctx, Manifest.permission.POST_NOTIFICATIONS)
                                    != PackageManager.PERMISSION_GRANTED) {
                        notificationLauncher.launch(Manifest.permission.POST_NOTIFICATIONS);
                    }

                    // The exemption from battery optimisation is requested through the system's
                    // request screen for this package.
                    PowerManager pm = (PowerManager) ctx.getSystemService(Context.POWER_SERVICE);
                    if (!pm.isIgnoringBatteryOptimizations(ctx.getPackageName())) {
                        Intent i = new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
                        i.setData(Uri.parse("package:" + ctx.getPackageName()));
                        ctx.startActivity(i);
                    }

                    if (!Settings.canDrawOverlays(ctx)) {
                        ctx.startActivity(
                                new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                                        Uri.parse("package:" + ctx.getPackageName()))
                        );
                    }
                })
                .setNegativeButton("بعداً", null)
                .show();
    }

    /**
     * Returns the bare prefix when no sound is stored. Otherwise it appends the hex form of the
     * sound string's hashCode: a stored "a" (hashCode 97) gives "growth_detection_channel_61", so
     * each distinct sound string normally gets its own channel.
     */
    public static String getChannelId() {
        String sound = SharedPref.read("serviceSound", "");
        return sound.isEmpty() ? CHANNEL_ID : CHANNEL_ID + "_" + Integer.toHexString(sound.hashCode());
    }
}
