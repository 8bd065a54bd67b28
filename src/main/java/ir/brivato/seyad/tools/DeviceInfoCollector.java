/*
 * Gathers basic device facts into a JSON object: model, maker, Android release and SDK level,
 * total RAM, total size of the data partition, and the app's version name. All steps share one try
 * block. The first failure is logged, and the object is returned holding only the fields put
 * before it.
 */
package ir.brivato.seyad.tools;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.util.Log;

import org.json.JSONObject;

public class DeviceInfoCollector {

    public static JSONObject collect(Context context) {
        JSONObject json = new JSONObject();
        try {
            json.put("model", Build.MODEL);
            json.put("manufacturer", Build.MANUFACTURER);
            json.put("android_version", Build.VERSION.RELEASE);
            json.put("sdk_int", Build.VERSION.SDK_INT);

            // RAM
            ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
            activityManager.getMemoryInfo(memoryInfo);
            // Bytes are divided by 1,048,576 (1024 × 1024) to give whole mebibytes, truncated; for
            // example, 3,221,225,472 bytes gives 3072.
            json.put("ram_total_mb", memoryInfo.totalMem / 1048576L);

            // Storage
            StatFs stat = new StatFs(Environment.getDataDirectory().getPath());
            long blockSize = stat.getBlockSizeLong();
            long totalBlocks = stat.getBlockCountLong();
            // Total space is block size times block count in bytes, converted the same way as RAM.
            json.put("storage_total_mb", (blockSize * totalBlocks) / 1048576L);

            // App version
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            json.put("app_version", pInfo.versionName);

        } catch (Exception e) {
            Log.e("DeviceInfoCollector", "Error collecting info", e);
        }

        return json;
    }
}
