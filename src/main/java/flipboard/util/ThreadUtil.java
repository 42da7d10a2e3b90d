/*
 * Throws IllegalStateException naming the operation when it is called off the main looper's
 * thread.
 */
package flipboard.util;

import android.os.Looper;

public class ThreadUtil {
    public static void assertMainThread(String what) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            throw new IllegalStateException(what + " must run on the main thread");
        }
    }
}
