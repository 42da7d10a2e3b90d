package flipboard.gui.section;

import java.util.List;

import flipboard.model.FeedItem;

public class SectionItemPicker {
    /** The first of the first maxToCheck items that has an image and a title, or null. */
    public static FeedItem pickItemWithImage(List<FeedItem> items, int maxToCheck) {
        if (items == null) {
            return null;
        }
        for (int i = 0; i < Math.min(items.size(), maxToCheck); i++) {
            FeedItem item = items.get(i);
            if (item.getAvailableImage() != null && item.getTitle() != null && !item.getTitle().isEmpty()) {
                return item;
            }
        }
        return null;
    }
}
