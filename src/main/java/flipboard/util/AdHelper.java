package flipboard.util;

import java.util.List;
import java.util.Map;

/** Finds the ad unit named by a section's ad hints. */
public class AdHelper {
    public static class AdUnit {
        private final String unitId;

        AdUnit(String unitId) {
            this.unitId = unitId;
        }

        public String getUnit_id() {
            return unitId;
        }
    }

    /** The first hint's unit_id that is not empty, or null. */
    public static AdUnit findAdUnit(List<Map<String, Object>> adHints) {
        for (Map<String, Object> hint : adHints) {
            Object id = hint != null ? hint.get("unit_id") : null;
            if (id != null && !id.toString().isEmpty()) {
                return new AdUnit(id.toString());
            }
        }
        return null;
    }
}
