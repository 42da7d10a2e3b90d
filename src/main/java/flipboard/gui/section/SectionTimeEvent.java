package flipboard.gui.section;

/** Time spent in a section's items, posted when a detail view closes. */
public class SectionTimeEvent {
    public final String sectionId;
    public final long timeSpentMs;

    public SectionTimeEvent(String sectionId, long timeSpentMs) {
        this.sectionId = sectionId;
        this.timeSpentMs = timeSpentMs;
    }
}
