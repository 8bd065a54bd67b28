// The host's start command (README): starts the stand-in servers with ticking trades, then runs the app
// in Robolectric: the activity named by -Dstart.activity (the launcher by default), following the
// activities and services it starts, for -Dstart.seconds, then writes a PNG of every window to
// -Dstart.screens and prints the texts shown. Run with: mvn test -Dtest=StartApp
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.WindowManagerGlobal;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowSettings;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h720dp-xhdpi")
public class StartApp {

    @Test
    @SuppressWarnings("unchecked")
    public void start() throws Exception {
        StandIn.start();
        StandIn.startTicking(42);
        ShadowSettings.setCanDrawOverlays(true);
        Application app = RuntimeEnvironment.getApplication();
        // The host is online through Wi-Fi, with the stand-in as the internet.
        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        shadowOf(caps).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), caps);
        Robolectric.buildActivity((Class<? extends Activity>) Class.forName(System.getProperty("start.activity"))).setup();
        long end = System.currentTimeMillis() + 1000L * Integer.getInteger("start.seconds", 8);
        int startId = 0;
        while (System.currentTimeMillis() < end) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            for (Intent i; (i = shadowOf(app).getNextStartedActivity()) != null; ) {
                Class<?> c = Class.forName(i.getComponent().getClassName());
                System.out.println("started activity " + c.getSimpleName());
                Robolectric.buildActivity((Class<? extends Activity>) c, i).setup();
            }
            for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
                Class<?> c = Class.forName(i.getComponent().getClassName());
                System.out.println("started service " + c.getSimpleName());
                Robolectric.buildService((Class<? extends Service>) c, i).create().startCommand(0, ++startId);
            }
        }
        File dir = new File(System.getProperty("start.screens", "target/screens"));
        dir.mkdirs();
        int n = 0;
        for (View root : WindowManagerGlobal.getInstance().getWindowViews()) {
            if (root.getWidth() == 0 || root.getHeight() == 0) continue;
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            String title = ((WindowManager.LayoutParams) root.getLayoutParams()).getTitle().toString().replaceAll(".*[./]", "");
            File png = new File(dir, String.format("%02d-%s.png", ++n, title.isEmpty() ? "window" : title));
            try (FileOutputStream out = new FileOutputStream(png)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("== window " + png);
            printTexts(root);
        }
    }

    private static void printTexts(View view) {
        if (!view.isShown()) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText().toString().replace('\n', ' '));
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) printTexts(((ViewGroup) view).getChildAt(i));
        }
    }
}
