package ir.brivato.seyad.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;

import ir.brivato.seyad.MyApp;
import ir.brivato.seyad.R;
import ir.brivato.seyad.model.RemoteConfig;
import ir.brivato.seyad.sing.AuthManager;
import ir.brivato.seyad.tools.IOSDialog;
import ir.brivato.seyad.tools.MarketSelectorDialog;
import ir.brivato.seyad.tools.NetworkUtils;
import ir.brivato.seyad.tools.RemoteConfigManager;
import ir.brivato.seyad.tools.SecurityUtils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Launch gate that runs checks in a fixed order: connectivity, then the environment check, then
 * the remote config, and only then MainActivity.
 */
public class SplashActivity extends BaseActivity {



    private static final String PREF_NAME = "daily_splash_prefs";
    private static final String KEY_LAST_DATE = "last_splash_date";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The layout is set before the checks so that any dialog opens over the splash screen.
        showSplashAndContinue();
        setupStatusBar();
        // Each failed check returns before the config fetch. Retry calls recreate(), which runs
        // the whole onCreate sequence again.
        if (!NetworkUtils.hasInternet(this)) {
            showNoInternetDialog();
            return;
        }

        if (SecurityUtils.isEnvironmentCompromised(this)) {
            showSecurityError();
            return;
        }

        fetchRemoteConfig();
    }
    private void setupStatusBar() {
        Window window = getWindow();

        // Translucent status bar off so the color below is applied
        window.clearFlags(
                WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS
        );

        // Without this flag, setStatusBarColor has no effect.
        window.addFlags(
                WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS
        );

        // The value is ARGB, and the leading FF makes the color fully opaque.
        window.setStatusBarColor(0xFF2A5298);
    }
    private void showSecurityError() {
        new IOSDialog(this)
                .setTitle("\u062e\u0637\u0627\u06cc \u0627\u0645\u0646\u06cc\u062a\u06cc")
                .setMessage("\u0628\u0647 \u062f\u0644\u06cc\u0644 \u0634\u0631\u0627\u06cc\u0637 \u0627\u0645\u0646\u06cc\u062a\u06cc \u062f\u0633\u062a\u06af\u0627\u0647\u060c \u0627\u062c\u0631\u0627\u06cc \u0628\u0631\u0646\u0627\u0645\u0647 \u0627\u0645\u06a9\u0627\u0646\u200c\u067e\u0630\u06cc\u0631 \u0646\u06cc\u0633\u062a.")
                .setPositive("\u062e\u0631\u0648\u062c", v -> {
                    finishAffinity();
                    // finishAffinity closes every activity in the task, then System.exit ends the
                    // process.
                    System.exit(0);
                })
                .show();
    }
    private void showNoInternetDialog() {
        new IOSDialog(this)
                .setTitle("\u0639\u062f\u0645 \u0627\u062a\u0635\u0627\u0644")
                .setMessage("\u0627\u062a\u0635\u0627\u0644 \u0627\u06cc\u0646\u062a\u0631\u0646\u062a \u0628\u0631\u0642\u0631\u0627\u0631 \u0646\u06cc\u0633\u062a. \u0644\u0637\u0641\u0627\u064b \u0627\u06cc\u0646\u062a\u0631\u0646\u062a \u0631\u0627 \u0641\u0639\u0627\u0644 \u06a9\u0646\u06cc\u062f.")
                .setPositive("\u062a\u0644\u0627\u0634 \u0645\u062c\u062f\u062f", v -> recreate())
                .setNegative("\u062e\u0631\u0648\u062c", v -> finishAffinity())
                .show();
    }
// ------------------- Logic ------------------- //

    private void fetchRemoteConfig() {

        RemoteConfigManager.fetchConfig(new RemoteConfigManager.ConfigCallback() {
            @Override
            public void onSuccess(RemoteConfig config) {
                Log.d("onResponse",config.toString());
                // The callback may arrive off the main thread, and handleRemoteConfig shows
                // dialogs, so it is posted to the UI thread.
                runOnUiThread(() -> handleRemoteConfig(config));
            }

            @Override
            public void onError(String msg) {
                showRemoteConfigError();
            }
        });
    }

    /**
     * Checks run in priority order: a global block, then a forced update, then a per-version
     * block. The first match shows its dialog and stops navigation.
     */
    private void handleRemoteConfig(RemoteConfig config) {

        if (config.blockApp) {
            showBlockDialog(config.message);
            return;
        }

        // This build counts as version 2. For example, latestVersion 3 with forceUpdate true shows
        // the update dialog. latestVersion 3 with forceUpdate false falls through to the
        // blocked-version check.
        if (2 < config.latestVersion) {
            if (config.forceUpdate) {
                showForceUpdateDialog(config.download);
                return;
            }
        }

        // A missing list means no version is blocked.
        if (config.blockedVersions != null &&
                config.blockedVersions.contains(2)) {
            showBlockDialog(config.message);
            return;
        }

        goToNext();
    }

    private void showRemoteConfigError() {
        new IOSDialog(this)
                .setTitle("\u062e\u0637\u0627\u06cc \u0627\u062a\u0635\u0627\u0644")
                .setMessage("\u0627\u062a\u0635\u0627\u0644 \u0627\u0645\u0646 \u0628\u0647 \u0633\u0631\u0648\u0631 \u0628\u0631\u0642\u0631\u0627\u0631 \u0646\u0634\u062f.")
                .setPositive("\u062a\u0644\u0627\u0634 \u0645\u062c\u062f\u062f", v -> recreate())
                .setNegative("\u062e\u0631\u0648\u062c", v -> finishAffinity())
                .show();
    }

    private void showSplashAndContinue() {
        setContentView(R.layout.activity_splash);

        ImageView icon = findViewById(R.id.outlineIcon);
        Drawable drawable = icon.getDrawable();

        if (drawable instanceof Animatable) {
            ((Animatable) drawable).start();
        }

        // Today's date is stored every time the splash is shown.
        saveTodayAsShown();
    }

    /**
     * Returns true when no date is stored yet or when the stored date differs from today.
     */
    private boolean shouldShowSplashToday() {
        SharedPreferences prefs = getSharedPreferences(PREF_NAME, MODE_PRIVATE);

        String lastDate = prefs.getString(KEY_LAST_DATE, null);
        // Locale.US keeps ASCII digits, so the string comparison does not depend on the device
        // language. The day boundary follows the device time zone.
        String today = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());

        return lastDate == null || !lastDate.equals(today);
    }

    private void saveTodayAsShown() {
        SharedPreferences prefs = getSharedPreferences(PREF_NAME, MODE_PRIVATE);

        String today = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());

        prefs.edit().putString(KEY_LAST_DATE, today).apply();
    }
    private void goToNext() {
        AuthManager authManager = new AuthManager(this);

        startActivity(new Intent(this, LoginActivity.class));
        // Finishing the splash keeps Back from returning to it.
        finish();
    }
    private void showBlockDialog(RemoteConfig.Message msg) {
        new IOSDialog(this)
                .setTitle(msg.title)
                .setMessage(msg.text)
                .setPositive("\u062e\u0631\u0648\u062c", v -> finish())
                .show();
    }

    private void showForceUpdateDialog(RemoteConfig.Download download) {
        new IOSDialog(this)
                .setTitle("\u0628\u0647\u200c\u0631\u0648\u0632\u0631\u0633\u0627\u0646\u06cc \u0636\u0631\u0648\u0631\u06cc")
                .setMessage("\u0628\u0631\u0627\u06cc \u0627\u062f\u0627\u0645\u0647 \u0627\u0633\u062a\u0641\u0627\u062f\u0647\u060c \u0644\u0637\u0641\u0627\u064b \u0628\u0631\u0646\u0627\u0645\u0647 \u0631\u0627 \u0628\u0647\u200c\u0631\u0648\u0632\u0631\u0633\u0627\u0646\u06cc \u06a9\u0646\u06cc\u062f.")
                .setPositive("\u0628\u0647\u200c\u0631\u0648\u0632\u0631\u0633\u0627\u0646\u06cc", v -> openStore(download))
                .show();
    }
    private void openStore(RemoteConfig.Download d) {
        new MarketSelectorDialog(
                this,
                getPackageName(),
                d.direct,
                d.bazaar,
                d.myket
        ).show();
    }
    @Override
    protected void onResume() {
        super.onResume();
        MyApp.setGlobalRootView(findViewById(android.R.id.content));
    }
}
