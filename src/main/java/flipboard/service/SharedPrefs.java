/*
 * Holds the app's private preferences file named "flipboard"; getDefault returns null until init
 * runs.
 */
package flipboard.service;

import android.content.Context;
import android.content.SharedPreferences;

public class SharedPrefs {
    private static SharedPreferences prefs;

    public static synchronized void init(Context context) {
        prefs = context.getApplicationContext().getSharedPreferences("flipboard", Context.MODE_PRIVATE);
    }

    public static SharedPreferences getDefault() {
        return prefs;
    }
}
