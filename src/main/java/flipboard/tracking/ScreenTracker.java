/*
 * Logs which screen an activity shows, at info level on the main logger.
 */
package flipboard.tracking;

import android.app.Activity;
import flipboard.util.Logger;

public class ScreenTracker {
    public static void trackScreen(Activity activity, String screen) {
        Logger.main.info("screen %s shown by %s", screen, activity.getClass().getSimpleName());
    }
}
