/*
 * Single process-wide object created by init, which sets up preferences and starts two background
 * loads: the server configuration, kept in a cached Observable, and the user state, applied to the
 * User. Until the configuration arrives, the getters read a default Config, so its flags are
 * false, its services empty and the account active. RelatedItemsLoader and setItemRead send their
 * requests through the shared ApiClient.
 */
package flipboard.service;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import java.util.*;

import flipboard.model.ConfigFirstLaunch;
import flipboard.model.ConfigService;
import flipboard.model.FeedItem;
import flipboard.util.Logger;
import io.reactivex.rxjava3.core.Observable;

/** The one app-wide object: user, server configuration, API client, main-thread posting. */
public class FlipboardManager {
    public static FlipboardManager instance;

    /**
     * Any state other than "active", including null, counts as inactive.
     */
    public static class AccountStatus {
        String state = "active";

        public boolean isActive() { return "active".equals(state); }
        public String getState() { return state; }
    }

    /** The configuration as the server sends it. */
    static class Config {
        List<ConfigService> services = new ArrayList<>();
        ConfigFirstLaunch firstLaunch;
        AccountStatus account = new AccountStatus();
        boolean showLessEnabled, sharingEnabled;
    }

    /**
     * Inner class, so it uses the enclosing manager's apiClient.
     */
    public class RelatedItemsLoader {
        /** The magazine of items related to item, fetched once the page load is done. */
        public Observable<FeedItem> load(FeedItem item, Observable<?> pageLoad) {
            if (item == null || item.getId() == null) return Observable.empty();
            // take(1) waits only for the first item or the completion of pageLoad. An error from
            // pageLoad turns into completion, and a failed related fetch turns into an empty
            // result, so neither reaches the caller. If pageLoad never emits or ends, nothing is
            // fetched.
            return pageLoad.take(1).ignoreElements().onErrorComplete()
                    .andThen(apiClient.getRelated(item.getId()).onErrorResumeNext(e -> Observable.empty()));
        }
    }

    private final Context appContext;
    private final User user = new User();
    private final ApiClient apiClient = new ApiClient();
    private final RelatedItemsLoader relatedItemsLoader = new RelatedItemsLoader();
    /**
     * volatile because the config subscription writes it on an io thread while the getters read it
     * elsewhere.
     */
    private volatile Config config = new Config();
    /**
     * Cached so getFirstLaunchConfig subscribers share one request and late ones get the stored
     * result or error; null until init runs.
     */
    private Observable<Config> configLoad;

    private FlipboardManager(Context appContext) {
        this.appContext = appContext;
    }

    /** Creates the instance once; configuration and user load from the server in the background. */
    public static synchronized FlipboardManager init(Context context) {
        if (instance == null) {
            // Must come before the requests, since fetch reads the base URL from preferences.
            SharedPrefs.init(context);
            instance = new FlipboardManager(context.getApplicationContext());
            instance.configLoad = instance.apiClient.<Config>get("/config", Config.class).cache();
            // This subscription starts the request; on failure the default Config stays.
            instance.configLoad.subscribe(c -> instance.config = c, e -> Logger.main.warning("no config: %s", e));
            // User.apply runs on the io thread that delivered the reply.
            instance.apiClient.<User.State>get("/user", User.State.class).subscribe(instance.user::apply, e -> Logger.main.warning("no user: %s", e));
        }
        return instance;
    }

    public static FlipboardManager getInstance() { return instance; }
    public Context getAppContext() { return appContext; }
    public User getUser() { return user; }
    public ApiClient getApiClient() { return apiClient; }
    public RelatedItemsLoader getRelatedItemsLoader() { return relatedItemsLoader; }
    public AccountStatus getAccountStatus() { return config.account; }
    /** The first-run categories, once the configuration has loaded. */
    public Observable<ConfigFirstLaunch> getFirstLaunchConfig() { return configLoad.map(c -> c.firstLaunch); }

    /** The loaded service, else a bare one (not metered, no links) under that id. */
    public ConfigService getConfigService(String id) {
        // A null id never matches, since equals(null) is false, so it gets a bare service. The
        // bare service is not stored, so each miss returns a new object.
        for (ConfigService s : config.services) if (s.id != null && s.id.equals(id)) return s;
        ConfigService bare = new ConfigService();
        bare.id = id;
        return bare;
    }

    public boolean isMeteredService(String id) { return getConfigService(id).metered; }
    public void postOnMainThread(Runnable r) { new Handler(Looper.getMainLooper()).post(r); }
    public void postDelayedOnMainThread(long delayMs, Runnable r) { new Handler(Looper.getMainLooper()).postDelayed(r, delayMs); }
    /**
     * A smallest width of 600dp is the tablet cut-off, the same rule as AndroidUtil.getScreenType.
     */
    public boolean isTablet() { return appContext.getResources().getConfiguration().smallestScreenWidthDp >= 600; }
    public boolean isPhone() { return !isTablet(); }
    public boolean isRtl() { return appContext.getResources().getConfiguration().getLayoutDirection() == View.LAYOUT_DIRECTION_RTL; }

    /** Marks the item read here and on the server; a null section or item is ignored. */
    public void setItemRead(Section section, FeedItem item) {
        // An already-read item returns early, so repeated calls send no further server requests.
        if (section == null || item == null || item.isRead()) return;
        item.setRead(true);
        apiClient.markItemsRead(section.getRemoteId(), Collections.singletonList(item));
    }

    public boolean isClickBlocked() { return false; }
    public boolean isNavigationBlocked() { return false; }
    public boolean isFollowDisabled() { return user.isReadOnly(); }
    public Typeface getTitleTypeface() { return Typeface.DEFAULT_BOLD; }
    public boolean isBriefingPlus() { return false; }
    public boolean isShowLessEnabled() { return config.showLessEnabled; }
    public boolean isSharingEnabled() { return config.sharingEnabled; }
}
