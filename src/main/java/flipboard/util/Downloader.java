package flipboard.util;

import android.util.Pair;

import java.io.IOException;

import flipboard.service.ApiClient;
import flipboard.toolbox.rx.ValueHolder;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.schedulers.Schedulers;

public class Downloader {
    /** Bytes and content type of url (relative URLs use the base URL); holds null when it failed. */
    public static Observable<ValueHolder<Pair<byte[], String>>> download(String url) {
        return Observable.<ValueHolder<Pair<byte[], String>>>fromCallable(() -> {
            String[] type = new String[1];
            try {
                return new ValueHolder<>(Pair.create(ApiClient.fetch(url, null, type), type[0]));
            } catch (IOException e) {
                Logger.main.warning("download of %s failed: %s", url, e);
                return new ValueHolder<>(null);
            }
        }).subscribeOn(Schedulers.io());
    }
}
