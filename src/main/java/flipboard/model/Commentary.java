/*
 * One commentary entry with its author's details; findAuthorSectionLink returns the first link of
 * type "author", or null when there is none or no list.
 */
package flipboard.model;

import java.util.List;

public class Commentary {
    public String authorDisplayName, authorDescription;
    public Image authorImage;
    public List<FeedSectionLink> sectionLinks;

    public FeedSectionLink findAuthorSectionLink() {
        if (sectionLinks != null) {
            for (FeedSectionLink link : sectionLinks) if ("author".equals(link.type)) return link;
        }
        return null;
    }
}
