/*
 * Base screen that fixes the configuration before resources load (English locale, left-to-right,
 * font scale 1, density chosen from screen width), colors the system bars, and polls network and
 * VPN state while resumed. onCreate seeds the last known states. onResume waits one second,
 * re-reads them, warns if a VPN is on and starts checker. checker runs every two seconds and shows
 * or dismisses the bottom snackbar only on a change. onPause removes every callback on the
 * handler, which stops the polling.
 */
package ir.brivato.seyad.activity;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.WindowCompat;

import ir.brivato.seyad.snackbar.BottomSnackbar;
import ir.brivato.seyad.tools.NetworkUtils;
import ir.brivato.seyad.tools.SharedPref;

import java.util.Locale;

public class BaseActivity extends AppCompatActivity {
    BottomSnackbar bottomSnackbar = new BottomSnackbar();

    // فقط وضعیت لحظه‌ای را ذخیره می‌کنیم
    boolean lastNetStatus = false;
    boolean lastVpnStatus = false;

    /**
     * Main-looper handler, so checker and its snackbar calls run on the UI thread.
     */
    Handler handler = new Handler(Looper.getMainLooper());
    Runnable checker = new Runnable() {
        @Override
        public void run() {
            boolean hasNet = NetworkUtils.hasInternet(BaseActivity.this);
            boolean hasVpn = NetworkUtils.isVpnActive(BaseActivity.this);
            Log.d("run", String.valueOf(hasNet));
            Log.d("run", String.valueOf(hasVpn));
            // نمایش پیام فقط در صورت تغییر وضعیت
            if (hasNet != lastNetStatus) {
                lastNetStatus = hasNet;
                if (!hasNet) {
                    bottomSnackbar.show(BaseActivity.this, "اتصال اینترنت قطع شد!",true);
                } else {
                    bottomSnackbar.dismiss(BaseActivity.this);
                }
            }

            if (hasVpn != lastVpnStatus) {
                lastVpnStatus = hasVpn;
                if (hasVpn) {
                    bottomSnackbar.show(BaseActivity.this, "اتصال VPN را خاموش کنید!",true);
                } else {
                    bottomSnackbar.dismiss(BaseActivity.this);
                    // With the internet still off, its warning takes the VPN warning's place.
                    if (!hasNet) bottomSnackbar.show(BaseActivity.this, "اتصال اینترنت قطع شد!",true);
                }
            }

            // Reposting itself is what makes the check periodic; onPause removes the pending
            // repost.
            handler.postDelayed(this, 2000);
        }
    };

    @Override
    protected void onCreate(Bundle sis) {
        super.onCreate(sis);
        getWindow()
                .getDecorView()
                .setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
        // مقداردهی SharedPref
        SharedPref.init(this);

        applySystemBars();
        // Seeding with the current state means a condition already present at creation is not
        // reported as a change.
        lastNetStatus = NetworkUtils.hasInternet(this);
        lastVpnStatus = NetworkUtils.isVpnActive(this);
    }
    protected void applySystemBars() {
        Window window = getWindow();
        WindowCompat.setDecorFitsSystemWindows(window, true);

        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);

        int targetColor = 0xFF2A5298; // رنگ تیره

        window.setStatusBarColor(targetColor);
        window.setNavigationBarColor(targetColor);

        // For 0xFF2A5298 the weighted brightness is about 78 of 255 and darkness about 0.69, so
        // the bars count as dark and get light icons.
        boolean isLightBg = isColorLight(targetColor);
        if (isLightBg) {
            window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        } else {
            // Zero also clears any other system UI flags on the decor view.
            window.getDecorView().setSystemUiVisibility(0);
        }
    }
    private boolean isColorLight(int color) {
        double darkness = 1 - (0.299 * Color.red(color)
                + 0.587 * Color.green(color)
                + 0.114 * Color.blue(color)) / 255;
        // A color counts as light when its weighted luma is above half of 255.
        return !(darkness >= 0.5);
    }


    @Override
    protected void attachBaseContext(Context base) {
        // Runs before onCreate and measures with the base context's own metrics. Example: 1080 px
        // at density 2.625 is about 411 dp, so 280 dpi is forced, density becomes 1.75, and
        // layouts see about 617 dp of width.
        int autoDpi = calculateSmartDpi(base);

        Configuration config = new Configuration(base.getResources().getConfiguration());
        config.densityDpi = autoDpi;
        config.setLocale(new Locale("en"));
        config.setLayoutDirection(new Locale("en"));
        config.fontScale = 1.0f; // جلوگیری از تغییر سایز فونت سیستم

        super.attachBaseContext(base.createConfigurationContext(config));
    }
    public static int calculateSmartDpi(Context context) {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        float widthDp = dm.widthPixels / dm.density;
        Log.d("calculateSmartDpi", "widthDp = " + widthDp);

        // Each bound is exclusive, so exactly 300 dp falls into the 200 dpi bucket.
        if (widthDp < 200) {
            return 70;  // گوشی‌های خیلی کم‌عرض (مثل ۱۸۰dp)
        } else if (widthDp < 300) {
            return 100;  // گوشی‌های کوچک
        } else if (widthDp < 400) {
            return 200; // گوشی‌های متوسط
        } else {
            return 280; // گوشی‌های عریض یا تبلت
        }
    }


    @Override
    public Resources getResources() {
        Resources resources = super.getResources();
        Configuration config = new Configuration(resources.getConfiguration());
        config.fontScale = 1.0f; // سایز فونت پایه ثابت
        // Runs on every lookup and rewrites the Resources object in place, so a font scale set
        // elsewhere does not survive the next call.
        resources.updateConfiguration(config, resources.getDisplayMetrics());
        return resources;
    }
    @Override
    protected void onResume() {
        super.onResume();
        // هر 2 ثانیه بررسی شود
        handler.postDelayed(() -> {

           // Re-reading after the delay keeps changes made while paused from counting as
           // transitions. A VPN already on gets its warning here because checker would see no
           // change.
           lastNetStatus = NetworkUtils.hasInternet(this);
            lastVpnStatus = NetworkUtils.isVpnActive(this);
            if (lastVpnStatus) {
                bottomSnackbar.show(BaseActivity.this, "اتصال VPN را خاموش کنید!",true);
            }
            // شروع polling دوره‌ای
            handler.post(checker);
        }, 1000);
    }

    @Override
    protected void onPause() {
        // Removes whichever is pending, the delayed start from onResume or the checker repost.
        super.onPause();
        // توقف بررسی دوره‌ای تا onResume بعدی
        handler.removeCallbacksAndMessages(null);
    }
}
