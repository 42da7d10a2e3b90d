package flipboard.gui

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import kotlin.properties.ReadOnlyProperty

// ViewHolder delegates, resolved on first read: `val v: TextView by bindView(R.id.x)`
fun <V : View> RecyclerView.ViewHolder.bindView(id: Int): ReadOnlyProperty<Any?, V> {
    val view by lazy { itemView.findViewById<V>(id) }
    return ReadOnlyProperty { _, _ -> view }
}

// A dimension in pixels
fun RecyclerView.ViewHolder.bindDimen(id: Int): ReadOnlyProperty<Any?, Int> {
    val size by lazy { itemView.resources.getDimensionPixelSize(id) }
    return ReadOnlyProperty { _, _ -> size }
}
