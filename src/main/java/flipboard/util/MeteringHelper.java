package flipboard.util;

import android.app.Activity;

import flipboard.model.FeedItem;
import flipboard.service.FlipboardManager;
import flipboard.service.SharedPrefs;

import java.util.HashSet;
import java.util.Set;

/**
 * Per-service article meter: each metered article viewed is counted once per content service, up
 * to the meterLimit of the service's config on the server (none given: no free articles).
 */
public final class MeteringHelper {
    public enum AccessResult { FULL, NONE }

    public enum ExitPath { subscribe, signIn }

    public static AccessResult checkAccess(Activity activity, FeedItem item) {
        if (item == null || !item.getMeteringEnabled()) {
            return AccessResult.FULL;
        }
        String service = item.getContentService();
        Set<String> viewed = viewed(service);
        int limit = FlipboardManager.getInstance().getConfigService(service).meterLimit;
        // an article already counted stays readable
        return viewed.contains(item.getId()) || viewed.size() < limit ? AccessResult.FULL : AccessResult.NONE;
    }

    public static void recordItemView(Activity activity, FeedItem item) {
        if (item == null || !item.getMeteringEnabled() || item.getId() == null) {
            return;
        }
        String service = item.getContentService();
        Set<String> viewed = new HashSet<>(viewed(service));
        if (viewed.add(item.getId())) {
            SharedPrefs.getDefault().edit().putStringSet(key(service), viewed).apply();
        }
    }

    private static Set<String> viewed(String service) {
        return SharedPrefs.getDefault().getStringSet(key(service), new HashSet<>());
    }

    private static String key(String service) {
        return "meter_viewed_" + service;
    }
}
