/*
 * Builds, in code, a vertical list with a header and one row per related item, all padded by the
 * same dimension. Only the create factory makes instances.
 */
package flipboard.gui.item;

import android.content.Context;
import android.widget.LinearLayout;
import android.widget.TextView;

import flipboard.core.R;
import flipboard.model.FeedItem;
import flipboard.service.Section;
import flipboard.util.UrlOpener;

import java.util.Collections;
import java.util.List;

/** A page listing related items' titles; a tap opens the item's detail. */
public class RelatedItemsView extends LinearLayout {
    private RelatedItemsView(Context context) {
        super(context);
    }

    public static RelatedItemsView create(Context context, String title, List<FeedItem> items, final Section section, FeedItem item, final String navFrom) {
        RelatedItemsView view = new RelatedItemsView(context);
        view.setOrientation(VERTICAL);
        int pad = context.getResources().getDimensionPixelSize(R.dimen.detail_related_padding);
        view.setPadding(pad, pad, pad, pad);
        TextView header = new TextView(context);
        header.setText(title);
        header.setTextSize(24);
        view.addView(header);
        // An empty list gives just the header.
        for (final FeedItem related : items) {
            TextView row = new TextView(context);
            row.setText(related.getTitle());
            row.setTextSize(18);
            row.setPadding(0, pad, 0, 0);
            row.setOnClickListener(v -> {
                // the related item belongs to another magazine: add it so the detail screen finds it
                if (section.getItem(related.getId()) == null) {
                    section.addItems(Collections.singletonList(related));
                }
                // Opens the detail by item id and section id, with navFrom passed through.
                context.startActivity(UrlOpener.createDetailIntent(context, related.getId(), section.getSectionId(), true, navFrom));
            });
            view.addView(row);
        }
        return view;
    }
}
