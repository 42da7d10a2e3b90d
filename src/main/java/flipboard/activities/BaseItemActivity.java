/*
 * Base for screens that show one item of a section. onCreate reads the item id, the overlay flag
 * and the section id from the extras. A section the user does not have is created, added to the
 * user and sent an update. Once the item is resolved, the metering state is computed a single
 * time. onResume and onPause add each resumed stretch to accumulatedTimeMs.
 */
package flipboard.activities;

import android.os.Bundle;

import flipboard.model.FeedItem;
import flipboard.service.FlipboardManager;
import flipboard.service.Section;
import flipboard.service.SectionUpdater;
import flipboard.service.User;
import flipboard.util.MeteringHelper;

import java.util.Collections;
import java.util.List;

/** Shows an item ("extra_current_item") of a section ("sid"); counts the time spent resumed. */
public abstract class BaseItemActivity extends BaseActivity {
    public Section section;
    public FeedItem sectionItem;
    public String itemId;
    protected FlipboardManager flipboardManager;
    public boolean isSectionDescriptionPageOpen;
    public boolean isOverlay;
    /**
     * Total milliseconds spent resumed, summed over every resume/pause pair.
     */
    protected long accumulatedTimeMs;
    /**
     * This is 0 while paused, which tells onPause there is no open stretch to add.
     */
    protected long resumeTimestamp;
    private MeteringState meteringState;

    /** Whether the article meter blocked the item when the screen opened. */
    public static class MeteringState {
        private final boolean meterHit;

        MeteringState(boolean meterHit) { this.meterHit = meterHit; }

        public boolean wasMeterHit() { return meterHit; }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        flipboardManager = FlipboardManager.getInstance();
        Bundle extras = getIntent().getExtras();
        User user = flipboardManager.getUser();
        if (extras != null) {
            itemId = extras.getString("extra_current_item");
            isOverlay = extras.getBoolean("extra_overlay", false);
            String sid = extras.getString("sid");
            if (sid != null && user != null) {
                section = user.getSectionById(sid);
                boolean absent = section == null;
                if (absent) {
                    // The new section is built from its id alone and added to the user, so later
                    // lookups by sid find it.
                    section = new Section(sid, null, null, null, null, false);
                    user.addSection(section);
                }
                // sectionItem is null when there is no item id.
                sectionItem = itemId != null ? section.getItem(itemId) : null;
                // read before the update starts, so a fast answer cannot race the item lookup
                if (absent) SectionUpdater.update(section, false);
            }
        }
        // meterHit is true only when an item was found and the meter check returns NONE. With no
        // item it is false.
        meteringState = new MeteringState(sectionItem != null && MeteringHelper.checkAccess(this, sectionItem) == MeteringHelper.AccessResult.NONE);
    }

    @Override
    protected void onResume() {
        super.onResume();
        resumeTimestamp = System.currentTimeMillis();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // For example, resuming at 1000 and pausing at 4000 adds 3000. The reset below means a
        // second onPause without a resume adds nothing.
        if (resumeTimestamp > 0) {
            accumulatedTimeMs += System.currentTimeMillis() - resumeTimestamp;
        }
        resumeTimestamp = 0;
    }

    @Override
    public String getPageIdentifier() {
        // The page identifier is whatever the subclass reports as its usage type.
        return getUsageType();
    }

    public abstract String getUsageType();

    public MeteringState getMeteringState() {
        return meteringState;
    }

    protected String getCurrentUrl() {
        return sectionItem != null ? sectionItem.getSourceURL() : null;
    }

    public List<FeedItem> getCurrentItems() {
        // The list holds at most one item, the current one.
        return sectionItem != null ? Collections.singletonList(sectionItem) : Collections.<FeedItem>emptyList();
    }
}
