/*
 * Process-wide singleton holding the sections picked during first run, in a mutable list callers
 * change directly; the alternate-first-run flag is read from preferences.
 */
package flipboard.service;

import java.util.ArrayList;
import java.util.List;

import flipboard.model.FeedSectionLink;

public class AppManager {
    public static final AppManager instance = new AppManager();
    private final List<FeedSectionLink> selectedFirstRunSections = new ArrayList<>();

    public boolean isAlternateFirstRun() {
        return SharedPrefs.getDefault().getBoolean("alternate_first_run", false);
    }

    public List<FeedSectionLink> getSelectedFirstRunSections() {
        return selectedFirstRunSections;
    }
}
