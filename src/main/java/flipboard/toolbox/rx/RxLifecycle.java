/*
 * Ends an Observable when a LifecycleOwner is destroyed. It takes the upstream until a signal
 * fires, and that signal is registered on the main thread and fires on ON_DESTROY.
 */
package flipboard.toolbox.rx;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;
import androidx.lifecycle.LifecycleOwner;
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.core.ObservableTransformer;

public class RxLifecycle {
    /** Ends the stream when the owner (e.g. an activity) is destroyed. */
    public static <T> ObservableTransformer<T, T> bind(LifecycleOwner owner) {
        // Lifecycle observers may only be added and removed on the main thread
        Observable<Object> destroyed = Observable.create(e -> {
            Lifecycle lifecycle = owner.getLifecycle();
            // An owner that is already destroyed signals at once, because ON_DESTROY will not come
            // again.
            if (lifecycle.getCurrentState() == Lifecycle.State.DESTROYED) {
                e.onNext(owner);
                return;
            }
            LifecycleEventObserver observer = (source, event) -> {
                if (event == Lifecycle.Event.ON_DESTROY) e.onNext(event);
            };
            lifecycle.addObserver(observer);
            // When takeUntil ends or the downstream disposes, the observer is removed, and
            // unsubscribeOn keeps that removal on the main thread.
            e.setCancellable(() -> lifecycle.removeObserver(observer));
        }).subscribeOn(AndroidSchedulers.mainThread()).unsubscribeOn(AndroidSchedulers.mainThread());
        return upstream -> upstream.takeUntil(destroyed);
    }
}
