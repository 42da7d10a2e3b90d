package flipboard.model;

public class Ad {
    public int min_pages_before_shown;
    public FeedItem item;
    public int ad_id;
    public String ad_type;

    /** The earliest page an unplaced ad may take; placed ads override it. */
    public int getPage() {
        return min_pages_before_shown;
    }
}
