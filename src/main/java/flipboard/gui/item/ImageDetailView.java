package flipboard.gui.item;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.util.DisplayMetrics;
import android.util.Pair;

import flipboard.model.FeedItem;
import flipboard.model.Image;
import flipboard.service.Section;
import flipboard.util.Downloader;
import flipboard.util.Logger;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import it.sephiroth.android.library.imagezoom.ImageViewTouch;

/** A zoomable image, downloaded and then decoded on the main thread. */
public class ImageDetailView extends ImageViewTouch {
    public ImageDetailView(Context context, String url, FeedItem item) {
        super(context, null);
        if (url == null) {
            return;
        }
        Downloader.download(url).observeOn(AndroidSchedulers.mainThread()).subscribe(result -> {
            Pair<byte[], String> data = result.get();
            if (data != null && data.first != null) {
                setImageBitmap(BitmapFactory.decodeByteArray(data.first, 0, data.first.length));
            }
        }, e -> Logger.main.warning("image download failed: %s", e));
    }

    public ImageDetailView(Context context, Section section, FeedItem item) {
        this(context, bestUrl(context, item.getAvailableImage()), item);
    }

    private static String bestUrl(Context context, Image image) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return image == null ? null : image.getBestFitUrl(metrics.widthPixels, metrics.heightPixels);
    }

    public void setOnSingleTapListener(OnImageViewTouchSingleTapListener listener) {
        setSingleTapListener(listener);
    }
}
