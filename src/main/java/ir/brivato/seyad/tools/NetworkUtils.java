/*
 * Answers connectivity questions from ConnectivityManager's active network and from the device's
 * network interfaces, and turns the answers into a Persian status line for the user. hasInternet,
 * isVpnActive and getNetworkType each query the system on their own and share no state.
 * getUserFriendlyStatus calls all three and picks one message from their results. A missing
 * service, active network or capability set gives the negative answer (false or "NONE").
 */
package ir.brivato.seyad.tools;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;

import java.net.NetworkInterface;
import java.util.Collections;
import java.util.List;

public class NetworkUtils {

    /**
     * True only when the active network runs over Wi‑Fi, cellular or Ethernet and reports both
     * INTERNET and VALIDATED. A network that is connected but whose internet access the system has
     * not validated returns false.
     */
    public static boolean hasInternet(Context context) {
        ConnectivityManager cm =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) return false;

        Network network = cm.getActiveNetwork();
        if (network == null) return false;

        NetworkCapabilities caps = cm.getNetworkCapabilities(network);
        if (caps == null) return false;

        boolean hasTransport =
                caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ||
                        caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) ||
                        caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET);

        boolean validated =
                caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) &&
                        caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);

        return hasTransport && validated;
    }

    /**
     * The capability check runs first and the interface-name scan second; a VPN found by either
     * one is enough.
     */
    public static boolean isVpnActive(Context context) {
        if (isVpnByCapabilities(context)) return true;
        if (isVpnByInterfaces()) return true;
        return false;
    }

    private static boolean isVpnByCapabilities(Context context) {
        try {
            ConnectivityManager cm =
                    (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (cm == null) return false;

            Network network = cm.getActiveNetwork();
            if (network == null) return false;

            NetworkCapabilities caps = cm.getNetworkCapabilities(network);
            if (caps == null) return false;

            return caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN);
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * Interfaces that are down are skipped, and names match by substring, so "tun0", "ppp0" or
     * "wg0" count, as does any name that contains one of those pieces. Any exception while listing
     * or reading interfaces ends in false.
     */
    private static boolean isVpnByInterfaces() {
        try {
            List<NetworkInterface> list =
                    Collections.list(NetworkInterface.getNetworkInterfaces());

            for (NetworkInterface ni : list) {
                if (!ni.isUp()) continue;

                String name = ni.getName();
                if (name.contains("tun") ||
                        name.contains("ppp") ||
                        name.contains("ipsec") ||
                        name.contains("wg")) {
                    return true;
                }
            }
        } catch (Exception ignored) {}
        return false;
    }

    public static String getNetworkType(Context context) {
        ConnectivityManager cm =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) return "NONE";

        Network network = cm.getActiveNetwork();
        if (network == null) return "NONE";

        NetworkCapabilities caps = cm.getNetworkCapabilities(network);
        if (caps == null) return "NONE";

        // The order of these checks settles ties: capabilities that report both Wi‑Fi and cellular
        // give "WIFI".
        if (caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) return "WIFI";
        if (caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) return "MOBILE";
        if (caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)) return "ETHERNET";

        return "OTHER";
    }

    public static String getUserFriendlyStatus(Context context) {
        boolean hasInternet = hasInternet(context);
        boolean vpn = isVpnActive(context);
        String type = getNetworkType(context);

        // Checked first, so no VPN or type message appears without internet. "NONE" separates
        // having no usable network (the message asks to turn on Wi‑Fi or mobile data) from a
        // network that lacks internet access.
        if (!hasInternet) {
            if ("NONE".equals(type)) {
                return "اتصال اینترنت برقرار نیست. لطفاً Wi‑Fi یا دیتای موبایل را روشن کنید.";
            }
            return "اتصال شبکه برقرار است اما دسترسی به اینترنت قطع است.";
        }

        // The VPN warning outranks every connection-type message.
        if (vpn) {
            return "اتصال VPN فعال است. برای عملکرد صحیح برنامه، لطفاً VPN را غیرفعال کنید.";
        }

        switch (type) {
            case "WIFI":
                return "اتصال از طریق Wi‑Fi برقرار است و اینترنت در دسترس است.";
            case "MOBILE":
                return "اتصال از طریق دیتای موبایل برقرار است و اینترنت در دسترس است.";
            // ETHERNET, OTHER and any other type get the generic "connected" message.
            default:
                return "اتصال به اینترنت برقرار است.";
        }
    }
}
