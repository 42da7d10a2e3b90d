/*
 * A link to a section; two links are equal when both carry the same non-null remoteid, so a link
 * without one equals nothing, not even itself, and hashes to 0.
 */
package flipboard.model;

public class FeedSectionLink {
    public String remoteid, title, imageURL, type;

    @Override
    public boolean equals(Object o) {
        return o instanceof FeedSectionLink && remoteid != null && remoteid.equals(((FeedSectionLink) o).remoteid);
    }

    @Override
    public int hashCode() {
        return remoteid == null ? 0 : remoteid.hashCode();
    }
}
