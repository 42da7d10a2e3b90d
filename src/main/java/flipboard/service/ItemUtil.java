package flipboard.service;

import java.util.Collections;
import java.util.Map;

import flipboard.model.FeedItem;

public class ItemUtil {
    /** The item to show: the one a wrapper item refers to, else the item itself. */
    public static FeedItem resolveItem(FeedItem item) {
        return item != null && item.getRefersTo() != null ? item.getRefersTo() : item;
    }

    /** What an ad request is told about the item it appears in. */
    public static Map<String, String> getAdContext(FeedItem item) {
        return Collections.singletonMap("url", item != null ? item.getArticleUrl() : null);
    }
}
