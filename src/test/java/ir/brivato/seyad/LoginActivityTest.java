/*
 * Drives LoginActivity through one-time-code sign-in against StandIn's auth endpoints. tap types
 * into a field, presses a button and waits until the progress bar is gone, which is how each test
 * knows an answer came back. Results are read from status text, layout visibility, the next
 * started activity, the stored auth token and StandIn's request log. The tests cover a valid
 * login, wrong codes, refused numbers, the daily send limit, offline presses, SMS-based filling
 * and a saved token skipping the screen.
 */
package ir.brivato.seyad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.auth.api.phone.SmsRetriever;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;

import ir.brivato.seyad.activity.LoginActivity;
import ir.brivato.seyad.activity.MainActivity;
import ir.brivato.seyad.receiver.SmsReceiver;
import ir.brivato.seyad.sing.AuthManager;
import ir.brivato.seyad.tools.SharedPref;


import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import standin.StandIn;

public class LoginActivityTest extends AppTest {
    private static final String PHONE = "09123456789";
    /**
     * The status text of the server's invalid-code answer, also used to detect that a verify
     * answer has arrived.
     */
    private static final String INVALID_CODE = "کد نامعتبر است";
    private LoginActivity login;

    @Before
    public void smsPermission() {
        // Each test starts with RECEIVE_SMS granted to the app.
        shadowOf(app).grantPermissions(Manifest.permission.RECEIVE_SMS);
    }

    private LoginActivity open() {
        // Stores the activity in login, which text, tap and nextActivity all read, so open or an
        // equivalent assignment must come first.
        return login = Robolectric.buildActivity(LoginActivity.class).setup().get();
    }

    private String text(int id) {
        return ((TextView) login.findViewById(id)).getText().toString();
    }

    /** Types into a field and taps a button, then lets the request (if any) come back. */
    private void tap(int field, String value, int button) throws InterruptedException {
        ((TextView) login.findViewById(field)).setText(value);
        login.findViewById(button).performClick();
        // The wait passes as soon as the progress bar is GONE, so a tap that never shows the bar
        // returns without waiting.
        waitUntil("the answer", () -> login.findViewById(R.id.progressBar).getVisibility() == View.GONE);
    }

    private long authRequests(String path) {
        // Counts logged requests that begin with the auth host plus the given path; an empty path
        // counts every auth request.
        return StandIn.requests().stream().filter(r -> r.startsWith("auth-portal.example" + path)).count();
    }

    private String token() {
        return app.getSharedPreferences("auth_prefs", Context.MODE_PRIVATE).getString("auth_token", null);
    }

    private String nextActivity() {
        // Robolectric removes the intent it returns from its queue, so a second call sees the next
        // start or null.
        Intent next = shadowOf(login).getNextStartedActivity();
        return next == null ? null : next.getComponent().getClassName();
    }

    @Test
    public void theCodeTheStandInSendsLogsIn() throws Exception {
        open();
        tap(R.id.etPhone, PHONE, R.id.btnSendOtp);
        assertEquals(View.VISIBLE, login.findViewById(R.id.layoutOtp).getVisibility());
        assertEquals(View.GONE, login.findViewById(R.id.layoutPhone).getVisibility());
        String code = StandIn.lastOtp(PHONE);
        tap(R.id.etOtp, code, R.id.btnVerifyOtp);
        assertEquals(MainActivity.class.getName(), nextActivity());
        assertTrue(login.isFinishing());
        // A successful login stores a 48-character token under auth_token in auth_prefs and the
        // phone in SharedPref.
        assertEquals(48, token().length());
        assertEquals(PHONE, SharedPref.read(SharedPref.phone, ""));
        // StandIn drops a code once it is accepted, so a null last code shows the verify really
        // used it.
        assertNull("the code was used", StandIn.lastOtp(PHONE));
    }

    @Test
    public void aWrongCodeShowsTheServersErrorAndThreeTriesUseUpTheCode() throws Exception {
        open();
        tap(R.id.etPhone, PHONE, R.id.btnSendOtp);
        for (int i = 0; i < 3; i++) {
            tap(R.id.etOtp, "1234", R.id.btnVerifyOtp);
            // Each of the three wrong codes gets the server's invalid-code text.
            assertEquals(INVALID_CODE, text(R.id.tvStatus));
        }
        // The fourth try uses the real code yet is refused with the too-many-tries message; only
        // three verify requests are counted, and no token or next screen appears.
        tap(R.id.etOtp, StandIn.lastOtp(PHONE), R.id.btnVerifyOtp);
        assertTrue(text(R.id.tvStatus).startsWith("تعداد تلاش بیش از حد مجاز"));
        assertEquals(3, authRequests("/api/verify_otp.php"));
        assertNull(token());
        assertNull(nextActivity());
    }

    @Test
    public void anUnknownPrefixOrAnEmptyFieldIsRefusedBeforeAnyRequest() throws Exception {
        open();
        // 09012345678 has a prefix the app refuses and the empty string has no number; both get
        // the same toast.
        for (String phone : new String[] {"09012345678", ""}) {
            ShadowToast.reset();
            tap(R.id.etPhone, phone, R.id.btnSendOtp);
            assertEquals("شماره معتبر وارد کنید", ShadowToast.getTextOfLatestToast());
        }
        // With an empty path this counts every auth request, so none of any kind was sent.
        assertEquals(0, authRequests(""));
        assertEquals(View.VISIBLE, login.findViewById(R.id.layoutPhone).getVisibility());
    }

    @Test
    public void theEleventhSendOfTheDayIsRefused() throws Exception {
        open();
        for (int i = 1; i <= 10; i++) {
            tap(R.id.etPhone, PHONE, R.id.btnSendOtp);
            // Ten sends in a row each get the code-sent status.
            assertEquals("کد ارسال شد", text(R.id.tvStatus));
        }
        tap(R.id.etPhone, PHONE, R.id.btnSendOtp);
        assertEquals("تعداد درخواست کد امروز به پایان رسیده است.", text(R.id.tvStatus));
        // The eleventh tap adds no request to the count of ten.
        assertEquals(10, authRequests("/api/request_otp.php"));
    }

    @Test
    public void verifyPressedTwiceOfflineSendsOneRequestWhenTheNetworkReturns() throws Exception {
        open();
        tap(R.id.etPhone, PHONE, R.id.btnSendOtp);
        // With online false, both presses below happen while offline.
        online(false);
        ((TextView) login.findViewById(R.id.etOtp)).setText(StandIn.lastOtp(PHONE));
        login.findViewById(R.id.btnVerifyOtp).performClick();
        login.findViewById(R.id.btnVerifyOtp).performClick();
        online(true);
        waitUntil("the login", () -> MainActivity.class.getName().equals(nextActivity()));
        runLooper(50, 20, 100);                                     // room for a second request
        // Two presses while offline lead to a single verify once online, even with extra looper
        // time for a late second request.
        assertEquals(1, authRequests("/api/verify_otp.php"));
    }

    @Test
    public void sendPressedOfflineSendsNothingOnceTheScreenIsClosed() throws Exception {
        ActivityController<LoginActivity> screen = Robolectric.buildActivity(LoginActivity.class).setup();
        login = screen.get();
        online(false);
        ((TextView) login.findViewById(R.id.etPhone)).setText(PHONE);
        login.findViewById(R.id.btnSendOtp).performClick();
        // The screen is destroyed while still offline, so the pending send must be dropped instead
        // of fired when the network returns.
        screen.pause().stop().destroy();
        online(true);
        runLooper(50, 20, 100);
        assertEquals(0, authRequests("/api/request_otp.php"));
    }

    @Test
    public void theSmsConsentFillsTheCodeAndTheSmsListenerSubmitsIt() throws Exception {
        open();
        Intent consent = new Intent("com.google.android.gms.auth.api.phone.ACTION_USER_CONSENT");
        // A retriever broadcast with a success status and a consent intent makes the activity
        // start the consent screen for a result, with request code 200.
        login.sendBroadcast(new Intent(SmsRetriever.SMS_RETRIEVED_ACTION).setPackage(login.getPackageName())
                .putExtra(SmsRetriever.EXTRA_STATUS, new Status(CommonStatusCodes.SUCCESS))
                .putExtra(SmsRetriever.EXTRA_CONSENT_INTENT, consent));
        waitUntil("the consent screen", () -> shadowOf(login).peekNextStartedActivityForResult() != null);
        assertEquals(200, shadowOf(login).getNextStartedActivityForResult().requestCode);
        // Answering the consent screen with an SMS text fills only the digits, 48213, into the
        // code field and sends nothing.
        shadowOf(login).receiveResult(consent, Activity.RESULT_OK,
                new Intent().putExtra(SmsRetriever.EXTRA_SMS_MESSAGE, "Seyad: code 48213"));
        assertEquals("48213", text(R.id.etOtp));
        assertEquals("filled, not submitted", 0, authRequests("/api/verify_otp.php"));

        ((TextView) login.findViewById(R.id.etPhone)).setText(PHONE);
        // The listener path both fills 7777 and submits it; with the phone set, StandIn answers
        // with the invalid-code text after one verify request.
        SmsReceiver.listener.onMessageReceived("code 7777 for Seyad");
        assertEquals("7777", text(R.id.etOtp));
        waitUntil("the verify answer", () -> INVALID_CODE.equals(text(R.id.tvStatus)));
        assertEquals(1, authRequests("/api/verify_otp.php"));
    }

    @Test
    public void aSavedTokenSkipsTheScreenUntilLogout() throws Exception {
        // commit, not apply, so the token is written before the activity reads it.
        app.getSharedPreferences("auth_prefs", Context.MODE_PRIVATE).edit().putString("auth_token", "t0k").commit();
        SharedPref.write(SharedPref.phone, PHONE);
        open();
        // With a token present the activity starts MainActivity and finishes without any user
        // input.
        assertEquals(MainActivity.class.getName(), nextActivity());
        assertTrue(login.isFinishing());

        // logout clears the token and the stored phone, so the second open stays on the phone
        // step.
        new AuthManager(app).logout();
        open();
        assertNull(nextActivity());
        assertFalse(login.isFinishing());
        assertEquals(View.VISIBLE, login.findViewById(R.id.layoutPhone).getVisibility());
        assertEquals("", SharedPref.read(SharedPref.phone, ""));
    }
}
