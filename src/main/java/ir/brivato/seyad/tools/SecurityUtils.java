package ir.brivato.seyad.tools;

import android.content.Context;
import android.os.Build;

import java.io.File;

public class SecurityUtils {
    private static final String[] SU_PATHS = {
            "/system/bin/su", "/system/xbin/su", "/system/sd/xbin/su", "/system/bin/failsafe/su",
            "/data/local/su", "/data/local/bin/su", "/data/local/xbin/su", "/su/bin/su",
            "/system/app/Superuser.apk"
    };

    /**
     * True on a rooted or tampered device: a build signed with test keys, or an su binary on one of
     * the usual paths.
     */
    public static boolean isEnvironmentCompromised(Context context) {
        if (Build.TAGS != null && Build.TAGS.contains("test-keys")) return true;
        for (String path : SU_PATHS) {
            if (new File(path).exists()) return true;
        }
        return false;
    }
}
