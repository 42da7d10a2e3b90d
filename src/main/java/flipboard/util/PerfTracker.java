/*
 * Logs the milliseconds from process start to activity creation, only on API 24 and later, which
 * provide the start time.
 */
package flipboard.util;

import android.os.Build;
import android.os.Process;
import android.os.SystemClock;

public class PerfTracker {
    public static void onActivityCreated() {
        if (Build.VERSION.SDK_INT >= 24) {
            Logger.main.info("activity created %d ms after process start", SystemClock.elapsedRealtime() - Process.getStartElapsedRealtime());
        }
    }
}
