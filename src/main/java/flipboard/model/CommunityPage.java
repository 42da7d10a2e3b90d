/*
 * One page of commentary entries with the key for the next page.
 */
package flipboard.model;

import java.util.List;

public class CommunityPage {
    public List<Commentary> items;
    public String nextPageKey;
}
