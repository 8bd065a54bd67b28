/*
 * Signs a user in with a phone number and a one-time code, and opens MainActivity once a token is
 * stored. onCreate skips the whole flow when a saved token already exists. Otherwise sendOtp
 * checks the number and a daily send counter, posts the number, then swaps the phone panel for the
 * code panel and starts a resend countdown. The code is typed in, or taken from an SMS through
 * either the consent broadcast or the static SmsReceiver listener. verifyOtp posts the phone, code
 * and a persisted device id, and a returned token is saved so later launches go straight to
 * MainActivity.
 */
package ir.brivato.seyad.activity;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.provider.Settings;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import com.google.android.gms.auth.api.phone.SmsRetriever;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;

import ir.brivato.seyad.MyApp;
import ir.brivato.seyad.R;
import ir.brivato.seyad.receiver.SmsReceiver;
import ir.brivato.seyad.snackbar.SnackbarUtils;
import ir.brivato.seyad.tools.IOSDialog;
import ir.brivato.seyad.tools.NetworkUtils;
import ir.brivato.seyad.tools.SharedPref;

import java.io.IOException;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends BaseActivity {
    /**
     * The endpoints are built by appending a script name to this base, request_otp.php for sending
     * and verify_otp.php for checking.
     */
    private static final String BASE_URL = "https://auth-portal.example/api/";
    /**
     * saveToken writes the token under these two names, while isUserLoggedIn reads the same names
     * as literals, so a rename has to change both places.
     */
    private static final String PREF_NAME = "auth_prefs";
    private static final String KEY_TOKEN = "auth_token";

    private TextView tvResend;
    private LinearLayout layoutPhone, layoutOtp;
    private EditText etPhone, etOtp;
    private Button btnSendOtp, btnVerifyOtp;
    private TextView tvStatus, tvPhoneShown, btnEditPhone;
    private ProgressBar progressBar;

    private OkHttpClient client;

    private CountDownTimer resendTimer;
    // Runs the wait for the network; a new wait replaces the one before and onDestroy ends it.
    private final Handler waitHandler = new Handler();
    /**
     * Counts verify requests sent since the last successful send. It is reset when a send succeeds
     * and is not persisted, so a recreated activity starts again at zero.
     */
    private int otpAttempts = 0;
    /**
     * With 3, the first three verifyOtp calls that pass the empty-field checks go out, and the
     * fourth is stopped until a new code is sent.
     */
    private static final int MAX_OTP_ATTEMPTS = 3;


    /**
     * Handles the SMS consent broadcast: on a SUCCESS status it launches the consent intent under
     * request code 200, and onActivityResult reads the message text. It is registered in onStart
     * and unregistered in onStop, so it only acts while the screen is visible.
     */
    private BroadcastReceiver smsConsentReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (SmsRetriever.SMS_RETRIEVED_ACTION.equals(intent.getAction())) {
                Bundle extras = intent.getExtras();
                Status smsRetrieverStatus = (Status) extras.get(SmsRetriever.EXTRA_STATUS);
                if (smsRetrieverStatus.getStatusCode() == CommonStatusCodes.SUCCESS) {
                    Intent messageIntent = extras.getParcelable(SmsRetriever.EXTRA_CONSENT_INTENT);
                    try {
                        startActivityForResult(messageIntent, 200);
                    } catch (ActivityNotFoundException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Returning here skips setContentView and every setup step, so no view field is assigned;
        // goToMain has already finished the activity.
        if (isUserLoggedIn()) {
            goToMain();
            return;
        }

        if (!NetworkUtils.hasInternet(this)) {
            SnackbarUtils.showBeautifulSnackbar(findViewById(android.R.id.content), "\u0627\u062a\u0635\u0627\u0644 \u0627\u06cc\u0646\u062a\u0631\u0646\u062a \u0628\u0631\u0642\u0631\u0627\u0631 \u0646\u06cc\u0633\u062a", true);
        }

        setContentView(R.layout.activity_login);

        initViews();
        client = new OkHttpClient();
        setupListeners();
        // Installs the static SmsReceiver.listener, which onDestroy clears again.
        registerSmsReceiver();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Request code 100 matches the request in checkSmsPermissionAndSendOtp. Both branches call
        // sendOtp, so a denial only adds a notice and the user types the code by hand.
        if (requestCode == 100) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                sendOtp();
            } else {
                SnackbarUtils.showBeautifulSnackbar(findViewById(android.R.id.content),
                        "\u0645\u062c\u0648\u0632 \u067e\u06cc\u0627\u0645\u06a9 \u0631\u062f \u0634\u062f\u061b \u0644\u0637\u0641\u0627\u064b \u06a9\u062f \u0631\u0627 \u062f\u0633\u062a\u06cc \u0648\u0627\u0631\u062f \u06a9\u0646\u06cc\u062f",
                        true);
                sendOtp();
            }
        }
    }

    /**
     * Builds a two-button dialog whose positive action opens this app's system details page in
     * Settings; the negative action only closes it.
     */
    private void showPermissionSettingsDialog() {
        IOSDialog dialog = new IOSDialog(this);
        dialog
                .setTitle("\u0646\u06cc\u0627\u0632 \u0628\u0647 \u062f\u0633\u062a\u0631\u0633\u06cc \u067e\u06cc\u0627\u0645\u06a9")
                .setMessage("\u0628\u0631\u0627\u06cc \u062f\u0631\u06cc\u0627\u0641\u062a \u062e\u0648\u062f\u06a9\u0627\u0631 \u0631\u0645\u0632 \u062a\u0623\u06cc\u06cc\u062f\u060c \u0628\u0627\u06cc\u062f \u062f\u0633\u062a\u0631\u0633\u06cc \u0631\u0627 \u0641\u0639\u0627\u0644 \u06a9\u0646\u06cc\u062f.")
                .setPositive("\u0628\u0627\u0632 \u06a9\u0631\u062f\u0646 \u062a\u0646\u0638\u06cc\u0645\u0627\u062a", view -> {
                    Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                    intent.setData(Uri.parse("package:" + getPackageName()));
                    startActivity(intent);
                }).setNegative("\u0641\u0639\u0644\u0627\u064b \u0646\u0647", view -> {
                }).show();
    }

    private void sendOtp() {
        String phone = etPhone.getText().toString().trim();

        // Every call, including ones rejected by the two checks below, adds one to the stored
        // daily counter before canSendOtp reads it.
        increaseOtpCount();

        if (!isValidPhone(phone)) {
            Toast.makeText(this, "\u0634\u0645\u0627\u0631\u0647 \u0645\u0639\u062a\u0628\u0631 \u0648\u0627\u0631\u062f \u06a9\u0646\u06cc\u062f", Toast.LENGTH_SHORT).show();
            return;
        }

        if (!canSendOtp()) {
            tvStatus.setText("\u062a\u0639\u062f\u0627\u062f \u062f\u0631\u062e\u0648\u0627\u0633\u062a \u06a9\u062f \u0627\u0645\u0631\u0648\u0632 \u0628\u0647 \u067e\u0627\u06cc\u0627\u0646 \u0631\u0633\u06cc\u062f\u0647 \u0627\u0633\u062a.");
            return ;
        }

        setLoading(true);
        tvStatus.setText("\u062f\u0631 \u062d\u0627\u0644 \u0627\u0631\u0633\u0627\u0644 \u06a9\u062f...");

        RequestBody formBody = new FormBody.Builder()
                .add("phone", phone)
                .build();

        Request request = new Request.Builder()
                .url(BASE_URL + "request_otp.php")
                .post(formBody)
                .build();

        // enqueue runs the call on OkHttp's own thread, so each callback hops to the UI thread
        // with runOnUiThread before touching views.
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(@NonNull Call call, @NonNull IOException e) {
                runOnUiThread(() -> {
                    setLoading(false);
                    tvStatus.setText("\u062e\u0637\u0627 \u062f\u0631 \u0627\u0631\u062a\u0628\u0627\u0637 \u0628\u0627 \u0633\u0631\u0648\u0631");

                    SnackbarUtils.showBeautifulSnackbar(findViewById(android.R.id.content), "\u0627\u0631\u062a\u0628\u0627\u0637 \u0628\u0631\u0642\u0631\u0627\u0631 \u0646\u0634\u062f", false);
                });
            }

            @Override
            public void onResponse(@NonNull Call call, @NonNull Response response) throws IOException {
                // The body is read and dropped on the network thread; only the HTTP status decides
                // the outcome below.
                response.body().string();
                runOnUiThread(() -> {
                    setLoading(false);
                    if (response.isSuccessful()) {
                        // A fresh code allows a fresh set of verification attempts
                        otpAttempts = 0;
                        showStatus("\u06a9\u062f \u0627\u0631\u0633\u0627\u0644 \u0634\u062f", false);
                        tvPhoneShown.setText("\u0634\u0645\u0627\u0631\u0647: " + phone);
                        layoutPhone.setVisibility(View.GONE);
                        layoutOtp.setVisibility(View.VISIBLE);
                        // Starts a 190-second wait before the resend link becomes clickable again.
                        startResendTimer(190);
                    } else {
                        // The status text ends with the numeric HTTP code of the failed response.
                        tvStatus.setText("\u062e\u0637\u0627 \u062f\u0631 \u0627\u0631\u0633\u0627\u0644 \u06a9\u062f: " + response.code());
                    }
                });
            }
        });
    }

    private void verifyOtp() {
        // A random UUID is created once, stored under SharedPref.unique_id and then sent with
        // every verify request as the unique_id field.
        String secretKey = SharedPref.read(SharedPref.unique_id, "");
        if (secretKey.equals("")) {
            secretKey = UUID.randomUUID().toString();
            SharedPref.write(SharedPref.unique_id, secretKey);
        }

        String phone = etPhone.getText().toString().trim();
        String code = etOtp.getText().toString().trim();

        if (phone.isEmpty()) {
            etPhone.setError("\u0634\u0645\u0627\u0631\u0647 \u0631\u0627 \u0648\u0627\u0631\u062f \u06a9\u0646\u06cc\u062f");
            return;
        }
        if (code.isEmpty()) {
            etOtp.setError("\u06a9\u062f \u062a\u0623\u06cc\u06cc\u062f \u0631\u0627 \u0648\u0627\u0631\u062f \u06a9\u0646\u06cc\u062f");
            return;
        }

        // This check comes after the empty-field checks, so blank input never uses an attempt; the
        // counter rises before the request, so a network failure also uses one.
        if (otpAttempts >= MAX_OTP_ATTEMPTS) {
            tvStatus.setText("\u062a\u0639\u062f\u0627\u062f \u062a\u0644\u0627\u0634 \u0628\u06cc\u0634 \u0627\u0632 \u062d\u062f \u0645\u062c\u0627\u0632. \u0644\u0637\u0641\u0627\u064b \u062f\u0648\u0628\u0627\u0631\u0647 \u06a9\u062f \u062f\u0631\u06cc\u0627\u0641\u062a \u06a9\u0646\u06cc\u062f.");
            return;
        }
        otpAttempts++;

        setLoading(true);
        tvStatus.setText("\u062f\u0631 \u062d\u0627\u0644 \u062a\u0623\u06cc\u06cc\u062f \u06a9\u062f...");

        RequestBody formBody = new FormBody.Builder()
                .add("phone", phone)
                .add("otp", code)
                .add("unique_id", secretKey == null ? "" : secretKey)
                .build();

        Request request = new Request.Builder()
                .url(BASE_URL + "verify_otp.php")
                .post(formBody)
                .build();

        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(@NonNull Call call, @NonNull IOException e) {
                runOnUiThread(() -> {
                    setLoading(false);
                    tvStatus.setText("\u062e\u0637\u0627 \u062f\u0631 \u0627\u0631\u062a\u0628\u0627\u0637 \u0628\u0627 \u0633\u0631\u0648\u0631");
                    SnackbarUtils.showBeautifulSnackbar(findViewById(android.R.id.content), "\u0627\u0631\u062a\u0628\u0627\u0637 \u0628\u0631\u0642\u0631\u0627\u0631 \u0646\u0634\u062f", false);
                });
            }

            @Override
            public void onResponse(@NonNull Call call, @NonNull Response response) throws IOException {
                // string() does I/O, so the body is read here on the network thread and only
                // parsed on the UI thread.
                String body = response.body().string();


                runOnUiThread(() -> {
                    setLoading(false);
                    if (response.isSuccessful()) {
                        try {
                            JSONObject json = new JSONObject(body);
                            // Login needs success to be true and a non-empty string at data.token;
                            // either one missing leaves the user on this screen with a status
                            // message.
                            boolean success = json.optBoolean("success", false);
                            if (success) {
                                JSONObject data = json.optJSONObject("data");
                                String token = (data != null) ? data.optString("token", null) : null;
                                if (token != null && !token.isEmpty()) {
                                    saveToken(token);
                                    tvStatus.setText("\u0648\u0631\u0648\u062f \u0645\u0648\u0641\u0642!");
                                    SnackbarUtils.showBeautifulSnackbar(findViewById(android.R.id.content), "\u0648\u0631\u0648\u062f \u0645\u0648\u0641\u0642!", true);
                                    goToMain();
                                } else {
                                    tvStatus.setText("\u062a\u0648\u06a9\u0646 \u062f\u0631\u06cc\u0627\u0641\u062a \u0646\u0634\u062f");
                                }
                            } else {
                                // The server's error field is shown as is, with a fixed fallback
                                // text when the field is absent.
                                String err = json.optString("error", "\u06a9\u062f \u0646\u0627\u0645\u0639\u062a\u0628\u0631 \u0627\u0633\u062a");
                                tvStatus.setText(err);
                            }
                        } catch (JSONException je) {
                            tvStatus.setText("\u062e\u0637\u0627 \u062f\u0631 \u067e\u0631\u062f\u0627\u0632\u0634 \u067e\u0627\u0633\u062e \u0633\u0631\u0648\u0631");
                        }
                    } else {
                        tvStatus.setText("\u062e\u0637\u0627 \u062f\u0631 \u062a\u0623\u06cc\u06cc\u062f \u06a9\u062f");
                    }
                });
            }
        });
    }

    /**
     * The token goes into auth_prefs, where isUserLoggedIn looks for it, and the trimmed phone
     * text goes into the app-wide SharedPref store.
     */
    private void saveToken(String token) {
        SharedPreferences prefs = getSharedPreferences(PREF_NAME, MODE_PRIVATE);
        prefs.edit().putString(KEY_TOKEN, token).apply();
        SharedPref.write(SharedPref.phone, etPhone.getText().toString().trim());
    }

    /**
     * A stored empty string counts as logged out, the same as a missing key.
     */
    public boolean isUserLoggedIn() {
        SharedPreferences prefs = getSharedPreferences("auth_prefs", MODE_PRIVATE);
        String token = prefs.getString("auth_token", null);

        return token != null && !token.isEmpty();
    }

    private void goToMain() {
        startActivity(new Intent(this, MainActivity.class));
        // Finishing removes this screen from the back stack, so Back from MainActivity does not
        // return here.
        finish();
    }

    private void showStatus(String msg, boolean isError) {
        tvStatus.setText(msg);
        // The text turns red for errors and green otherwise, then fades in from transparent over
        // 300 ms.
        tvStatus.setTextColor(ContextCompat.getColor(this, isError
                ? android.R.color.holo_red_dark
                : android.R.color.holo_green_dark));
        tvStatus.setAlpha(0f);
        tvStatus.animate().alpha(1f).setDuration(300).start();
    }

    private void setLoading(boolean loading) {
        // Disabling both buttons and both inputs blocks a second send or verify while a request is
        // running; the resend link is left as it is.
        progressBar.setVisibility(loading ? View.VISIBLE : View.GONE);
        btnSendOtp.setEnabled(!loading);
        btnVerifyOtp.setEnabled(!loading);
        etPhone.setEnabled(!loading);
        etOtp.setEnabled(!loading);
    }

    private void startResendTimer(int seconds) {
        tvResend.setEnabled(false);
        // Ticks every second for seconds × 1000 ms in total. The label shows whole seconds by
        // integer division, so 189500 ms left shows as 189. Keeping the timer in a field lets
        // cancelResendTimer stop it.
        resendTimer = new CountDownTimer(seconds * 1000L, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                tvResend.setText("\u0627\u0631\u0633\u0627\u0644 \u0645\u062c\u062f\u062f \u06a9\u062f (" + (millisUntilFinished / 1000) + "s)");
                tvResend.setTextColor(ContextCompat.getColor(LoginActivity.this, R.color.darkBlue));
            }

            @Override
            public void onFinish() {
                tvResend.setText("\u0627\u0631\u0633\u0627\u0644 \u0645\u062c\u062f\u062f \u06a9\u062f");
                tvResend.setEnabled(true);
                tvResend.setTextColor(ContextCompat.getColor(LoginActivity.this, R.color.primaryBlue));

            }
        }.start();
    }

    private void cancelResendTimer() {
        // Safe to call again: after a cancel the field is null, so a second call does nothing.
        if (resendTimer != null) {
            resendTimer.cancel();
            resendTimer = null;
        }
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the consent result started from the receiver with code 200, and only when the user
        // allowed it, is read.
        if (requestCode == 200 && resultCode == Activity.RESULT_OK && data != null) {
            String message = data.getStringExtra(SmsRetriever.EXTRA_SMS_MESSAGE);
            if (message != null) {
                // Extract a 4 to 6 digit code from the SMS text
                Pattern pattern = Pattern.compile("\\b\\d{4,6}\\b");
                Matcher matcher = pattern.matcher(message);

                // Only the first match is used. The word boundaries keep digits inside longer runs
                // out, so "code 48213" gives 48213 while "1234567" gives nothing.
                if (matcher.find()) {
                    etOtp.setText(matcher.group(0));
                }
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        IntentFilter intentFilter =
                new IntentFilter(SmsRetriever.SMS_RETRIEVED_ACTION);
        // RECEIVER_NOT_EXPORTED limits delivery to broadcasts sent from within this app or by the
        // system; each registration here is matched by the unregister in onStop.
        ContextCompat.registerReceiver(this,
                smsConsentReceiver,
                intentFilter,
                ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    @Override
    protected void onStop() {
        super.onStop();
        unregisterReceiver(smsConsentReceiver);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops any pending network poll, so no send or verify fires after the activity is gone.
        waitHandler.removeCallbacksAndMessages(null);
        // The listener is static, so clearing it stops SmsReceiver from holding this destroyed
        // activity and writing into its views.
        SmsReceiver.listener = null;
    }


    private boolean isValidPhone(String phone) {
        if (phone == null) return false;
        // The number must be 09 followed by nine more digits, 11 in all. "09123456789" has prefix
        // 091 and passes, while "09031234567" has prefix 090 and is rejected.
        if (!phone.matches("^09\\d{9}$")) return false;
        String prefix = phone.substring(0, 3);
        return prefix.equals("091")
                || prefix.equals("093")
                || prefix.equals("099")
                || prefix.equals("092");
    }


    /**
     * Allows a send while the stored count is under 10 and resets the count once more than a day
     * has passed since last_reset. On a fresh day the reset wipes the first call's increment,
     * later calls lift the count from 1 to 9, and the eleventh call sees 10 and is refused.
     */
    private boolean canSendOtp() {
        SharedPreferences prefs = getSharedPreferences("otp_prefs", MODE_PRIVATE);
        long lastReset = prefs.getLong("last_reset", 0L);
        int count = prefs.getInt("otp_count", 0);

        long now = System.currentTimeMillis();
        // 24 × 60 × 60 × 1000 gives 86,400,000 ms.
        long oneDay = 24 * 60 * 60 * 1000L;

        if (now - lastReset > oneDay) {
            // Reset the counter once a day has passed
            prefs.edit()
                    .putInt("otp_count", 0)
                    .putLong("last_reset", now)
                    .apply();
            count = 0;
        }

        return count < 10;
    }

    private void increaseOtpCount() {
        // This only adds one; the daily reset is done in canSendOtp alone.
        SharedPreferences prefs = getSharedPreferences("otp_prefs", MODE_PRIVATE);
        int count = prefs.getInt("otp_count", 0);
        prefs.edit().putInt("otp_count", count + 1).apply();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Hands this screen's content root to MyApp for code that shows messages outside the
        // activity.
        MyApp.setGlobalRootView(findViewById(android.R.id.content));
    }

    /**
     * Must run after setContentView, because every id comes from activity_login.
     */
    private void initViews() {
        layoutPhone = findViewById(R.id.layoutPhone);
        layoutOtp = findViewById(R.id.layoutOtp);

        etPhone = findViewById(R.id.etPhone);
        etOtp = findViewById(R.id.etOtp);

        btnSendOtp = findViewById(R.id.btnSendOtp);
        btnVerifyOtp = findViewById(R.id.btnVerifyOtp);

        tvStatus = findViewById(R.id.tvStatus);
        progressBar = findViewById(R.id.progressBar);

        tvPhoneShown = findViewById(R.id.tvPhoneShown);
        btnEditPhone = findViewById(R.id.btnEditPhone);
        tvResend = findViewById(R.id.tvResend);
    }

    private void setupListeners() {
        // Goes back to the phone panel, clears the typed code and stops the countdown; otpAttempts
        // keeps its value.
        btnEditPhone.setOnClickListener(v -> {
            layoutOtp.setVisibility(View.GONE);
            layoutPhone.setVisibility(View.VISIBLE);
            etOtp.setText("");
            cancelResendTimer();
        });

        tvResend.setOnClickListener(v -> {
            // A click while the countdown runs is ignored because the link stays disabled until
            // onFinish.
            if (tvResend.isEnabled()) sendOtp();
        });

        btnSendOtp.setOnClickListener(v -> {
            // When offline, the send is left to the polling loop, which calls the permission check
            // once the network returns.
            if (!NetworkUtils.hasInternet(this)) {
                SnackbarUtils.showBeautifulSnackbar(findViewById(android.R.id.content), "\u0627\u062a\u0635\u0627\u0644 \u0627\u06cc\u0646\u062a\u0631\u0646\u062a \u0628\u0631\u0642\u0631\u0627\u0631 \u0646\u06cc\u0633\u062a", true);
                waitForInternetThenSendOtp();
                return;
            }
            checkSmsPermissionAndSendOtp();
        });

        btnVerifyOtp.setOnClickListener(v -> {
            if (!NetworkUtils.hasInternet(this)) {
                SnackbarUtils.showBeautifulSnackbar(findViewById(android.R.id.content), "\u0627\u062a\u0635\u0627\u0644 \u0627\u06cc\u0646\u062a\u0631\u0646\u062a \u0628\u0631\u0642\u0631\u0627\u0631 \u0646\u06cc\u0633\u062a", true);
                waitForInternetThenVerifyOtp();
                return;
            }
            verifyOtp();
        });
    }

    /**
     * Calling this clears anything pending on the shared waitHandler, so it also cancels a pending
     * send poll.
     */
    private void waitForInternetThenVerifyOtp() {
        // Polls every 1500 ms on the main looper until the network is back, with no limit. A
        // click replaces any loop still waiting, so one request goes out.
        waitHandler.removeCallbacksAndMessages(null);
        Runnable task = new Runnable() {
            @Override
            public void run() {
                if (NetworkUtils.hasInternet(LoginActivity.this)) {
                    SnackbarUtils.showBeautifulSnackbar(findViewById(android.R.id.content), "\u0627\u062a\u0635\u0627\u0644 \u0627\u06cc\u0646\u062a\u0631\u0646\u062a \u0628\u0631\u0642\u0631\u0627\u0631 \u0634\u062f", true);
                    verifyOtp();
                } else {
                    waitHandler.postDelayed(this, 1500);
                }
            }
        };
        waitHandler.post(task);
    }

    /**
     * Works like the verify poll but ends in checkSmsPermissionAndSendOtp. It uses the same
     * handler and clears it first, so starting this wait cancels a pending verify poll.
     */
    private void waitForInternetThenSendOtp() {
        waitHandler.removeCallbacksAndMessages(null);
        Runnable task = new Runnable() {
            @Override
            public void run() {
                if (NetworkUtils.hasInternet(LoginActivity.this)) {
                    SnackbarUtils.showBeautifulSnackbar(findViewById(android.R.id.content), "\u0627\u062a\u0635\u0627\u0644 \u0627\u06cc\u0646\u062a\u0631\u0646\u062a \u0628\u0631\u0642\u0631\u0627\u0631 \u0634\u062f", true);
                    checkSmsPermissionAndSendOtp();
                } else {
                    waitHandler.postDelayed(this, 1500);
                }
            }
        };
        waitHandler.post(task);
    }

    private void checkSmsPermissionAndSendOtp() {
        // Only RECEIVE_SMS is checked, though both SMS permissions are asked for; the answer
        // arrives in onRequestPermissionsResult under code 100.
        if (checkSelfPermission(android.Manifest.permission.RECEIVE_SMS) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{
                    android.Manifest.permission.RECEIVE_SMS,
                    android.Manifest.permission.READ_SMS
            }, 100);
        } else {
            sendOtp();
        }
    }

    private void registerSmsReceiver() {
        // When a message yields a 4 to 6 digit code, it is typed in and verified at once, so an
        // automatic fill uses one of the three attempts.
        SmsReceiver.listener = message -> {
            Pattern pattern = Pattern.compile("\\b\\d{4,6}\\b");
            Matcher matcher = pattern.matcher(message);
            if (matcher.find()) {
                etOtp.setText(matcher.group(0));
                verifyOtp();
            }
        };
    }


    /**
     * Callback that reports one boolean result through onResult.
     */
    public interface TokenValidationCallback {
        void onResult(boolean isValid);
    }

}
