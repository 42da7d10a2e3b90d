/*
 * Shares a feed item's link as plain text through the system share chooser, titled with the item's
 * title.
 */
package flipboard.util;

import android.content.Context;
import android.content.Intent;

import flipboard.model.FeedItem;
import flipboard.service.Section;

public class ItemActionHelper {
    /** Shares the item's source URL through the system chooser. */
    public static void handleAction(Context context, FeedItem item, Section section) {
        // The source URL wins over the article URL, and when both are null nothing is started.
        String url = item.getSourceURL() != null ? item.getSourceURL() : item.getArticleUrl();
        if (url != null) {
            Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, url);
            context.startActivity(Intent.createChooser(send, item.getTitle()));
        }
    }
}
