package flipboard.util

import android.content.Context
import android.content.ContextWrapper
import android.view.View
import flipboard.activities.BaseActivity
import io.reactivex.rxjava3.core.Observable

object ViewContexts {
    /** The view's activity, unwrapping ContextWrappers. getActivity is the same call. */
    @JvmStatic
    fun activityOf(view: View): BaseActivity {
        var context = view.context
        while (context !is BaseActivity && context is ContextWrapper) context = context.baseContext
        return context as BaseActivity
    }

    @JvmStatic
    fun getActivity(view: View) = activityOf(view)

    @JvmStatic
    fun getContext(view: View): Context = view.context

    /** The observable, completing when the view is detached from its window. bindToView is the same. */
    @JvmStatic
    fun <T : Any> bindTo(observable: Observable<T>, view: View): Observable<T> = observable.takeUntil(Observable.create<View> { e ->
        val listener = object : View.OnAttachStateChangeListener {
            override fun onViewAttachedToWindow(v: View) {}
            override fun onViewDetachedFromWindow(v: View) = e.onNext(v)
        }
        view.addOnAttachStateChangeListener(listener)
        e.setCancellable { view.removeOnAttachStateChangeListener(listener) }
    })

    @JvmStatic
    fun <T : Any> bindToView(observable: Observable<T>, view: View) = bindTo(observable, view)
}
