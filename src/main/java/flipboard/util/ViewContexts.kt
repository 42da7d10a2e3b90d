/*
 * Ties work to a view, by finding its BaseActivity and by ending a stream when the view leaves its
 * window.
 */
package flipboard.util

import android.content.ContextWrapper
import android.view.View
import flipboard.activities.BaseActivity
import io.reactivex.rxjava3.core.Observable

object ViewContexts {
    /** The view's activity, unwrapping ContextWrappers. */
    @JvmStatic
    fun activityOf(view: View): BaseActivity {
        var context = view.context
        // Walks down baseContext links until it reaches a BaseActivity or a non-wrapper, and the
        // cast throws ClassCastException if no BaseActivity was found.
        while (context !is BaseActivity && context is ContextWrapper) context = context.baseContext
        return context as BaseActivity
    }

    /** The observable, completing when the view is detached from its window. */
    @JvmStatic
    fun <T : Any> bindTo(observable: Observable<T>, view: View): Observable<T> = observable.takeUntil(Observable.create<View> { e ->
        val listener = object : View.OnAttachStateChangeListener {
            override fun onViewAttachedToWindow(v: View) {}
            override fun onViewDetachedFromWindow(v: View) = e.onNext(v)
        }
        view.addOnAttachStateChangeListener(listener)
        // Disposing the stream removes the listener, so the view does not keep a dead emitter.
        e.setCancellable { view.removeOnAttachStateChangeListener(listener) }
    })
}
