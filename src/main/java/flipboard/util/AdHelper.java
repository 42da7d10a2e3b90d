package flipboard.util;

import java.util.Collections;
import java.util.Map;

/** Finds the ad unit named by a section's ad hints (a list of hints, or one hint). */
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

    public static AdUnit findAdUnit(Object adHints) {
        Iterable<?> hints = adHints instanceof Iterable ? (Iterable<?>) adHints : Collections.singletonList(adHints);
        for (Object hint : hints) {
            Object id = unitId(hint);
            if (id != null && !id.toString().isEmpty()) {
                return new AdUnit(id.toString());
            }
        }
        return null;
    }

    /** A hint is a map (parsed JSON) or an object with getUnit_id(). */
    private static Object unitId(Object hint) {
        if (hint == null) {
            return null;
        }
        if (hint instanceof Map) {
            return ((Map<?, ?>) hint).get("unit_id");
        }
        try {
            return hint.getClass().getMethod("getUnit_id").invoke(hint);
        } catch (ReflectiveOperationException e) {
            return null;
        }
    }
}
