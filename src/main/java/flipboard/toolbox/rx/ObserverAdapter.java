package flipboard.toolbox.rx;

import io.reactivex.rxjava3.core.Observer;
import io.reactivex.rxjava3.disposables.Disposable;

/** An Observer doing nothing; override what you need. */
public class ObserverAdapter<T> implements Observer<T> {
    @Override public void onSubscribe(Disposable d) {}

    @Override public void onNext(T t) {}

    @Override public void onError(Throwable e) {}

    @Override public void onComplete() {}
}
