package flipboard.model;

/** Fields of an item as the server sends them; FeedItem builds on it. */
public class ItemFromServer {
    boolean canReply;

    public boolean getCanReply() {
        return canReply;
    }
}
