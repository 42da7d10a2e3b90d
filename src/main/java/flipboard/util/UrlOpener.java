/*
 * Builds and starts DetailActivity intents: one for an item in a section, and one for a web page
 * by URL.
 */
package flipboard.util;

import android.content.Context;
import android.content.Intent;

import flipboard.activities.DetailActivity;
import flipboard.service.Section;

public class UrlOpener {
    public static Intent createDetailIntent(Context context, String itemId, String sectionId, boolean overlay, String navFrom) {
        // A null itemId or sectionId is stored as a null extra, and overlay and navFrom are always
        // attached.
        return new Intent(context, DetailActivity.class).putExtra("sid", sectionId).putExtra("extra_overlay", overlay)
                .putExtra("extra_current_item", itemId).putExtra("flipboard_nav_from", navFrom);
    }

    /** Opens the URL in DetailActivity's web page; section may be null. */
    public static void open(Context context, Section section, String url, String navFrom) {
        if (url != null) {
            // A null URL starts nothing, and a null section leaves the sid extra null.
            context.startActivity(new Intent(context, DetailActivity.class).putExtra("detail_open_url", url)
                    .putExtra("flipboard_nav_from", navFrom).putExtra("sid", section != null ? section.getSectionId() : null));
        }
    }
}
