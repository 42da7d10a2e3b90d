package flipboard.service;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

public class FlipboardUrlHandler {
    /** Opens a web link (e.g. a subscribe page) in the browser; false when it cannot. */
    public static boolean handleUrl(Activity activity, Uri uri, String navFrom, Bundle extras) {
        if (uri == null || !String.valueOf(uri.getScheme()).matches("https?")) return false;
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, uri).putExtra("flipboard_nav_from", navFrom));
            return true;
        } catch (ActivityNotFoundException e) {
            return false;
        }
    }
}
