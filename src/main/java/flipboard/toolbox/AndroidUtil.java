package flipboard.toolbox;

import android.content.Context;

public class AndroidUtil {
    public static float dpToPx(Context context, float dp) {
        return dp * context.getResources().getDisplayMetrics().density;
    }

    /** "tablet" when the smallest screen width is at least 600dp, else "phone". */
    public static String getScreenType(Context context) {
        return context.getResources().getConfiguration().smallestScreenWidthDp >= 600 ? "tablet" : "phone";
    }
}
