package flipboard.service;

import flipboard.model.FeedItem;

/** Sharing through Facebook Messenger, an outside app this build does not include: stays disabled. */
public class FacebookMessengerProxy {
    public static boolean enabled = false;

    public static void share(Section section, FeedItem item) {
    }
}
