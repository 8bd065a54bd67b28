package ir.brivato.seyad;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Looper;

import ir.brivato.seyad.tools.SharedPref;
import ir.brivato.seyad.tools.VolleySingleton;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import standin.StandIn;

/**
 * Base of the tests that run the app against the stand-in: a fresh stand-in state, the process-wide
 * singletons of the app cleared (Robolectric keeps static fields between tests), the device online.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    protected Application app;

    @Before
    public void setUpApp() throws Exception {
        StandIn.start();
        StandIn.reset();
        app = RuntimeEnvironment.getApplication();
        setStatic(SharedPref.class, "mSharedPref", null);
        setStatic(VolleySingleton.class, "instance", null);
        SharedPref.init(app);
        online(true);
    }

    protected static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field f = type.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }

    /** A private field of the object's own class. */
    protected static Object field(Object o, String name) throws Exception {
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    /** Validated Wi-Fi, or no network at all. */
    protected void online(boolean online) {
        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        if (online) {
            shadowOf(caps).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
            shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
            shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        }
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), caps);
    }

    /** Runs the main looper, in step with real time, until the condition holds (30 s at most). */
    protected static void waitUntil(String what, BooleanSupplier condition) throws InterruptedException {
        waitUntil(what, 20, condition);
    }

    /** The same with the looper clock moving looperStepMs for every 20 ms of real time. */
    protected static void waitUntil(String what, long looperStepMs, BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 30_000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(looperStepMs));
        }
    }

    /** Runs the main looper on looperStepMs, steps times, each after sleepMs of real time for the other threads. */
    protected static void runLooper(int steps, long sleepMs, long looperStepMs) throws InterruptedException {
        for (int i = 0; i < steps; i++) {
            Thread.sleep(sleepMs);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(looperStepMs));
        }
    }
}
