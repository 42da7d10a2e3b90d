/*
 * Hands a video URL to whatever app Android picks to view it.
 */
package flipboard.util;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;

import flipboard.model.FeedItem;

public class ItemShareHandler {
    /** Opens the video (url, else the item's article URL) in a player app. */
    public static void playVideo(Activity activity, String sectionId, String itemId, FeedItem item, String url, String navFrom, boolean fromAd) {
        // url wins, and only when url is null and an item is given does the item's article URL
        // take over.
        String videoUrl = url != null || item == null ? url : item.getArticleUrl();
        if (activity != null && videoUrl != null) {
            try {
                activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(videoUrl)));
            } catch (ActivityNotFoundException e) {
                Logger.main.warning("no player for %s", videoUrl);
            }
        }
    }
}
