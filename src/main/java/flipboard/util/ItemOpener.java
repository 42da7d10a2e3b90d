/*
 * Opens an album item as an image detail page. It picks an image, then starts DetailActivity with
 * that image's URL, the calling activity's sid extra and the navigation origin.
 */
package flipboard.util;

import android.app.Activity;
import android.content.Intent;

import flipboard.activities.DetailActivity;
import flipboard.model.FeedItem;
import flipboard.model.Image;

public class ItemOpener {
    /** Shows the album's first image (of its children, else its own) in DetailActivity. */
    public static void openAlbum(FeedItem album, Activity activity, String navFrom) {
        Image image = album.getAvailableImage();
        if (album.getItems() != null) {
            // The first child with an image wins, so the album's own image stays only when no
            // child has one.
            for (FeedItem child : album.getItems()) {
                if (child.getAvailableImage() != null) {
                    image = child.getAvailableImage();
                    break;
                }
            }
        }
        // If there is no image, or the image has no URL, nothing starts.
        if (image != null && image.getUrl() != null) {
            activity.startActivity(new Intent(activity, DetailActivity.class)
                    .putExtra("sid", activity.getIntent().getStringExtra("sid"))
                    .putExtra("detail_image_url", image.getUrl())
                    .putExtra("flipboard_nav_from", navFrom));
        }
    }
}
