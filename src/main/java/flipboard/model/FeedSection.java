package flipboard.model;

/** The section an item of type "section" stands for. */
public class FeedSection {
    public String remoteid, title;
    public Image tileImage;
    public Integer itemCount;
}
