package ir.brivato.seyad.activity;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.Log;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;

import ir.brivato.seyad.MarketMonitorManager;
import ir.brivato.seyad.MyApp;
import ir.brivato.seyad.R;
import ir.brivato.seyad.Tools;
import ir.brivato.seyad.adaptor.MainPagerAdapter;
import ir.brivato.seyad.bottonSheet.AccountBottomSheet;
import ir.brivato.seyad.model.RemoteConfig;
import ir.brivato.seyad.sing.AuthManager;
import ir.brivato.seyad.tools.DeviceInfoCollector;
import ir.brivato.seyad.tools.DisplayInfoCollector;
import ir.brivato.seyad.tools.SharedPref;

import java.io.IOException;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Decides on each launch between a one-time device report and a recurring last-seen ping, then
 * wires up the progress bar, tabs and header buttons.
 */
public class MainActivity extends BaseActivity {
    private AuthManager authManager;
    public interface ConfigCallback {
        void onSuccess(RemoteConfig config);
        void onError(String message);
    }

    /** Fetch application configuration from backend */
    public void fetchRemoteConfig(Context context, ConfigCallback callback) {
        // Runs on a plain worker thread because Android forbids network I/O on the main thread.
        // Both callback methods are invoked on this worker thread, so callers must post any UI
        // work to the main looper.
        new Thread(() -> {
            try {
                java.net.URL url = new java.net.URL("https://app-backend.example/api/app-config.json");
                java.net.HttpURLConnection conn = (java.net.HttpURLConnection) url.openConnection();
                // Connect and read each time out after 5 seconds, so a stalled server ends in
                // onError instead of holding the thread.
                conn.setConnectTimeout(5000);
                conn.setReadTimeout(5000);
                java.io.BufferedReader r = new java.io.BufferedReader(
                        new java.io.InputStreamReader(conn.getInputStream()));
                StringBuilder sb = new StringBuilder();
                String line;
                while ((line = r.readLine()) != null) sb.append(line);
                r.close();
                RemoteConfig config = new com.google.gson.Gson().fromJson(sb.toString(), RemoteConfig.class);
                callback.onSuccess(config);
            } catch (Exception e) {
                callback.onError(e.getMessage());
            }
        }).start();
    }
    Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * One pass from 0 to MAX_PROGRESS takes 20 s, so the bar advances 5 units per second.
     */
    private static final long DURATION_MS = 20_000;
    private static final int MAX_PROGRESS = 100;
    ImageView liveAll;
    ImageView appCoin;
    int dpi;
    ProgressBar linearProgress;
    RecyclerView dropList;
    RecyclerView growthList;
    private ImageView btnLogout;
    MarketMonitorManager monitorManager;
    private TextView tvWelcome;
    private static final String BASE_URL = "https://app-backend.example/api/";
    private ScheduledExecutorService scheduler;
    private ValueAnimator animator;
    private OkHttpClient client;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        setup();

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (monitorManager != null) {
            monitorManager.releasePlayers();
        }
        if (animator != null) animator.cancel();
    }

    private void startAutoFillAnimator() {
        animator = ValueAnimator.ofInt(0, MAX_PROGRESS);
        animator.setDuration(DURATION_MS);
        animator.setInterpolator(new LinearInterpolator());
        animator.addUpdateListener(animation -> {
            linearProgress.setProgress((int) animation.getAnimatedValue());
        });
        // Repeats forever, and RESTART jumps the bar back to 0 instead of running it backwards.
        animator.setRepeatCount(ValueAnimator.INFINITE);
        animator.setRepeatMode(ValueAnimator.RESTART);
        animator.start();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The ping stopped in onStop starts again when the activity returns to the screen.
        if (scheduler != null && scheduler.isShutdown()) startLastSeenScheduler();
    }
    @Override
    protected void onStop() {
        super.onStop();
        // The ping stops whenever the activity leaves the screen, and onStart starts it again.
        stopLastSeenScheduler();
    }

    private void startLastSeenScheduler() {
        // A new executor is created on each call, and the field keeps only the latest one.
        scheduler = Executors.newSingleThreadScheduledExecutor();
        // With a fixed delay, each run starts one minute after the previous run returns. enqueue
        // returns at once, so this is roughly every minute.
        scheduler.scheduleWithFixedDelay(
                this::updateLastSeen,
                0,               // start immediately
                1,               // then every minute
                TimeUnit.MINUTES
        );
    }

    private void stopLastSeenScheduler() {
        // The null check covers the first-launch path, where the scheduler is never started.
        if (scheduler != null && !scheduler.isShutdown()) {
            scheduler.shutdown();
        }
    }

    private void updateLastSeen() {
        String uniqueId = SharedPref.read(SharedPref.unique_id, "");
        String phone = SharedPref.read(SharedPref.phone, "");

        long lastSeen = System.currentTimeMillis();

        // Missing preference values are sent as empty strings rather than null.
        FormBody body = new FormBody.Builder()
                .add("unique_id", uniqueId == null ? "" : uniqueId)
                .add("phone", phone == null ? "" : phone)
                .build();

        Request request = new Request.Builder()
                .url(BASE_URL + "update_last_seen.php")
                .post(body)
                .build();

        // Runs on OkHttp's thread. A failure is dropped, and the next scheduled run simply tries
        // again.
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                Log.d("onResponse",response.toString());
                response.close();
            }
        });
    }

    void setup() {
        client = new OkHttpClient();
        // On the first launch only device info is sent. The last-seen ping begins on the next
        // launch, once the flag is true.
        if(!SharedPref.read(SharedPref.first,false)) {
            JSONObject deviceInfo = DeviceInfoCollector.collect(this);
            JSONObject displayInfo = DisplayInfoCollector.collect(this);

            String androidId = Settings.Secure.getString(
                    getContentResolver(),
                    Settings.Secure.ANDROID_ID
            );
            // The id is generated once and persisted, so later launches and the last-seen ping
            // reuse the same value.
            String unique_id = SharedPref.read(SharedPref.unique_id, "");
            if(unique_id.equals("")){
                unique_id = UUID.randomUUID().toString();
                SharedPref.write(SharedPref.unique_id,unique_id);
            }
            try {
                deviceInfo.put("unique_id", unique_id);
                deviceInfo.put("android_id", androidId);
                deviceInfo.put("display", displayInfo);

            } catch (JSONException e) {
                e.printStackTrace();
            }
            new Thread(() -> {
                sendToServer(deviceInfo);
                // The flag is written as soon as sendToServer returns, which is after enqueueing
                // rather than after the server answers. A failed upload is therefore not repeated
                // on later launches.
                SharedPref.write(SharedPref.first,true);
            }).start();
        }else{
            startLastSeenScheduler();
        }
        linearProgress = findViewById(R.id.linearProgress);
        // Max must match the animator's range so that its 0..100 values fill the whole bar.
        linearProgress.setMax(MAX_PROGRESS);
        linearProgress.setProgress(0);
        startAutoFillAnimator();
        btnLogout = findViewById(R.id.btnLogout);
        ViewPager2 viewPager = findViewById(R.id.viewPager);
        TabLayout tabLayout = findViewById(R.id.tabLayout);
        liveAll = findViewById(R.id.liveAll);
        viewPager.setAdapter(new MainPagerAdapter(this));
        appCoin = findViewById(R.id.nobitex);
        btnLogout.setOnClickListener(v -> {
            AccountBottomSheet sheet = new AccountBottomSheet();
            sheet.show(getSupportFragmentManager(), "AccountBottomSheet");
        });
        appCoin.setOnClickListener(v -> {
            Tools.openNobitex(MainActivity.this);
        });
        liveAll.setOnClickListener(v -> {
            startActivity(new Intent(MainActivity.this, DualPriceActivity.class));
        });
        // Titles are set by page position. Any position other than 0 or 1 keeps an empty title.
        new TabLayoutMediator(tabLayout, viewPager, (tab, position) -> {
            switch (position) {
                case 0: tab.setText("\u0627\u0631\u0632\u0647\u0627"); break;
                case 1: tab.setText("\u067e\u0633\u0646\u062f"); break;
            }
        }).attach();
    }
    @Override
    protected void onResume() {
        super.onResume();
        // This is set on every resume, so the stored root is that of the activity most recently
        // resumed.
        MyApp.setGlobalRootView(findViewById(android.R.id.content));
    }



    private void sendToServer(JSONObject jsonObject) {
        // A separate client is built for this one-time upload instead of reusing the field.
        OkHttpClient client = new OkHttpClient();
        MediaType JSON = MediaType.parse("application/json; charset=utf-8");
        RequestBody body = RequestBody.create(JSON, jsonObject.toString());

        Request request = new Request.Builder()
                .url(BASE_URL + "collect_device.php")
                .post(body)
                .build();

        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.e("DeviceInfo", "Failed to send", e);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                Log.d("DeviceInfo", "Server response: " + response.body().string());
            }
        });
    }


}
