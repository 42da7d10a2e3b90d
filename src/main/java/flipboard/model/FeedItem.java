/*
 * An item of a feed with fields for type, titles, URLs, images, sponsorship, nested album items
 * and a referred item. Most getters return a field as it stands; a few derive a value: the article
 * URL falls back to the source URL, the content service to the service, and the image searches
 * album items and then the referred item. Setting liked notifies the registered
 * CommentaryChangedObserver instances. The ad holder and the observer list are transient runtime
 * state, left out when the item is serialized.
 */
package flipboard.model;

import java.util.ArrayList;
import java.util.List;

import flipboard.service.AdManager;

public class FeedItem extends ItemFromServer {
    public interface CommentaryChangedObserver {
        void onCommentaryChanged(FeedItem item);
    }

    public static class Article {
        public String url;
    }

    String type, id, title, description, service, contentService, sourceURL, sourceMagazineURL, authorDisplayName,
            sponsoredBy, sponsoredItemLogoImageUrl, sponsorUrl;
    /**
     * Initialised to true, so these permissions hold unless the data sets them to false.
     */
    boolean canRead = true, canUnread = true, read, canShareLink = true, canShare = true, canMute, liked,
            meteringEnabled, sponsoredStoryboard, sponsoredByBrand, sponsoredUrlClickout, mraidFullBleed;
    Integer duration;
    Image image, authorImage;
    List<FeedItem> items;
    List<String> urls;
    FeedItem refersTo;
    Article article;
    FeedSectionLink authorSectionLink, topicSectionLink;
    FeedSection section;
    transient AdManager.AdHolder adHolder;
    transient List<CommentaryChangedObserver> observers;

    public FeedItem() {}

    public FeedItem(String type) { this.type = type; }

    public String getType() { return type; }
    public String getId() { return id; }
    public void setId(String id) { this.id = id; }
    public String getIdString() { return id; }
    public String getTitle() { return title; }
    /**
     * Removes anything between angle brackets, then trims: "<b>Hi</b> there " becomes "Hi there".
     */
    public String getStrippedTitle() { return title == null ? null : title.replaceAll("<[^>]*>", "").trim(); }
    public String getDescription() { return description; }
    /**
     * Each type test calls equals on the constant, so a null type answers false instead of
     * throwing.
     */
    public boolean isAlbum() { return "album".equals(type); }
    public boolean isImage() { return "image".equals(type); }
    public boolean isVideo() { return "video".equals(type); }
    public boolean isAMP() { return "amp".equals(type); }
    public boolean isPost() { return "post".equals(type); }
    public boolean isVideoAd() { return "videoad".equals(type); }
    public boolean isMraidFullBleed() { return mraidFullBleed; }
    public List<FeedItem> getItems() { return items; }
    /** The item whose server fields (e.g. canReply) apply: the referred item, else this. */
    public ItemFromServer getPrimaryItem() { return refersTo != null ? refersTo : this; }
    public FeedItem getRefersTo() { return refersTo; }
    public boolean getCanRead() { return canRead; }
    public boolean getCanUnread() { return canUnread; }
    public boolean isRead() { return read; }
    public void setRead(boolean read) { this.read = read; }
    /**
     * Link sharing also needs a URL from getArticleUrl, either the article's url or sourceURL.
     */
    public boolean getCanShareLink() { return canShareLink && getArticleUrl() != null; }
    /**
     * Needs a service config and an item id on top of the canShare flag.
     */
    public boolean canShare(ConfigService service) { return canShare && service != null && id != null; }
    public boolean getCanMute() { return canMute; }
    public Article getArticle() { return article; }
    public String getSourceMagazineURL() { return sourceMagazineURL; }
    public String getSourceURL() { return sourceURL; }
    public void setSourceURL(String url) { sourceURL = url; }
    public List<String> getUrls() { return urls; }
    /**
     * Prefers the article's url; with no article or no url there it returns sourceURL, which may
     * be null as well.
     */
    public String getArticleUrl() { return article != null && article.url != null ? article.url : sourceURL; }
    public String getContentService() { return contentService != null ? contentService : service; }
    public String getService() { return service; }
    public boolean getMeteringEnabled() { return meteringEnabled; }
    public void setImage(Image image) { this.image = image; }
    public Image getAuthorImage() { return authorImage; }
    public String getAuthorDisplayName() { return authorDisplayName; }
    public FeedSectionLink getAuthorSectionLink() { return authorSectionLink; }
    public FeedSectionLink getTopicSectionLink() { return topicSectionLink; }
    public FeedSection getSection() { return section; }
    public boolean isSponsoredStoryboard() { return sponsoredStoryboard; }
    public boolean isSponsoredByBrand() { return sponsoredByBrand; }
    public String getSponsoredBy() { return sponsoredBy; }
    public String getSponsoredItemLogoImageUrl() { return sponsoredItemLogoImageUrl; }
    public boolean getSponsoredUrlClickout() { return sponsoredUrlClickout; }
    public String getSponsorUrl() { return sponsorUrl; }
    public Integer getDuration() { return duration; }
    public void setAdHolder(AdManager.AdHolder holder) { adHolder = holder; }
    public boolean isLiked() { return liked; }

    /** Own image, else the first among the album's items, else the referred item's. */
    public Image getAvailableImage() {
        // Only an item without its own image searches the album; the items are tried in order and
        // each search recurses into that item's items and referred item, so the first image found
        // depth-first is returned.
        if (image == null && items != null) for (FeedItem i : items) {
            Image found = i.getAvailableImage();
            if (found != null) return found;
        }
        // Reached with no album image: an own image wins, else the referred item is searched, else
        // the result is null.
        return image == null && refersTo != null ? refersTo.getAvailableImage() : image;
    }

    /** The item the app's like applies to; null when there is none to like. */
    public FeedItem getItemForFlipboardLike() {
        // The like goes to the referred item when there is one; that target also needs an id,
        // otherwise there is nothing to like.
        FeedItem target = refersTo != null ? refersTo : this;
        return target.id != null ? target : null;
    }

    public void setLiked(boolean liked) {
        this.liked = liked;
        // Iterating a copy lets an observer add or remove observers during its callback without a
        // ConcurrentModificationException.
        for (CommentaryChangedObserver o : new ArrayList<>(observers())) o.onCommentaryChanged(this);
    }

    /**
     * Registration locks on the item, the same lock the lazy list creation uses.
     */
    public synchronized void addObserver(CommentaryChangedObserver o) { observers().add(o); }
    public synchronized void removeObserver(CommentaryChangedObserver o) { observers().remove(o); }

    private synchronized List<CommentaryChangedObserver> observers() {
        // The list is made on first use; the field has no initializer and is never filled from
        // serialized data.
        return observers != null ? observers : (observers = new ArrayList<>());
    }
}
