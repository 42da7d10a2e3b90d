/*
 * A zoomable image view that starts downloading its image as soon as it is built. A failed
 * download is logged as a warning and leaves the view empty. The second constructor picks the
 * image URL that best fits the screen.
 */
package flipboard.gui.item;

import android.content.Context;
import android.util.DisplayMetrics;

import flipboard.model.FeedItem;
import flipboard.model.Image;
import flipboard.service.Section;
import flipboard.util.Load;
import flipboard.util.Logger;

import it.sephiroth.android.library.imagezoom.ImageViewTouch;

/** A zoomable image, downloaded through Load. */
public class ImageDetailView extends ImageViewTouch {
    public ImageDetailView(Context context, String url, FeedItem item) {
        super(context, null);
        Load.with(context).load(url).intoObservable(this).subscribe(v -> {}, e -> Logger.main.warning("image download failed: %s", e));
    }

    public ImageDetailView(Context context, Section section, FeedItem item) {
        this(context, bestUrl(context, item.getAvailableImage()), item);
    }

    private static String bestUrl(Context context, Image image) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // Uses the whole display's width and height in pixels, not the view's size; a null image
        // yields a null URL.
        return image == null ? null : image.getBestFitUrl(metrics.widthPixels, metrics.heightPixels);
    }

    public void setOnSingleTapListener(OnImageViewTouchSingleTapListener listener) {
        setSingleTapListener(listener);
    }
}
