/*
 * The sections offered for choosing at first launch, as section links.
 */
package flipboard.model;

import java.util.List;

public class ConfigFirstLaunch {
    public List<FeedSectionLink> SectionsToChooseFrom;
}
