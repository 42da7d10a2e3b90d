package core.toolbox

import android.graphics.drawable.Drawable
import java.util.Locale
import kotlin.reflect.KProperty

/** A lazy `var`: computed on first read unless assigned before. */
class LazyVar<T>(private val init: () -> T) {
    private var value: Any? = this

    operator fun getValue(thisRef: Any?, property: KProperty<*>): T {
        if (value === this) value = init()
        @Suppress("UNCHECKED_CAST")
        return value as T
    }

    operator fun setValue(thisRef: Any?, property: KProperty<*>, v: T) {
        value = v
    }
}

object TextFormat {
    @JvmStatic
    fun capitalize(s: CharSequence?) = s?.toString().orEmpty().replaceFirstChar { it.titlecase(Locale.getDefault()) }
}

object Tinting {
    /** Tints in place after mutate(), so other users of the resource keep their colour. */
    @JvmStatic
    fun tint(drawable: Drawable, color: Int): Drawable = drawable.mutate().apply { setTint(color) }
}
