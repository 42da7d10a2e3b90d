/*
 * Builds an image request in steps. into or intoObservable then downloads on the io scheduler,
 * decodes the bytes, optionally crops them to a circle and sets the bitmap on the main thread. The
 * settings are read only when that call runs, so they must be made before it.
 */
package flipboard.util

import android.content.Context
import android.graphics.*
import android.widget.ImageView
import flipboard.model.Image
import flipboard.toolbox.rx.ObserverAdapter
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.core.Observable
import java.io.IOException

/** `Load.with(ctx).circleCrop().placeholder(res).load(url).into(view)`: downloads and shows an image. */
object Load {
    @JvmStatic
    fun with(context: Context) = Request(context)

    class Request(private val context: Context) {
        private var circle = false
        private var placeholder = 0
        private var url: String? = null

        fun circleCrop() = apply { circle = true }
        fun placeholder(resId: Int) = apply { placeholder = resId }
        fun load(image: Image?) = apply { url = image?.getUrl() }
        fun load(url: String?) = apply { this.url = url }

        fun into(view: ImageView) = intoObservable(view).subscribe(ObserverAdapter())

        /** Emits the view once the bitmap is set on it, on the main thread. */
        fun intoObservable(view: ImageView): Observable<ImageView> {
            if (placeholder != 0) view.setImageDrawable(context.getDrawable(placeholder))
            // Without a URL the stream completes at once, leaving only the placeholder, if one was
            // set.
            val u = url ?: return Observable.empty()
            return Downloader.download(u).map {
                // A failed download (a holder with null) and undecodable bytes both become
                // IOException errors, so subscribers get onError instead of a null bitmap.
                val bytes = it.get()?.first ?: throw IOException("download failed: $u")
                val bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.size) ?: throw IOException("not an image: $u")
                if (circle) circleOf(bitmap) else bitmap
            }.observeOn(AndroidSchedulers.mainThread()).map { view.setImageBitmap(it); view }
        }
    }

    /**
     * Crops the centred square whose side is min(width, height) into a circle. For example, a
     * 200x100 bitmap gives size 100, r 50 and a shift of (-50, 0), which puts the source's middle
     * under the circle.
     */
    private fun circleOf(src: Bitmap): Bitmap {
        val size = minOf(src.width, src.height)
        val r = size / 2f
        val shader = BitmapShader(src, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP)
        shader.setLocalMatrix(Matrix().apply { setTranslate(r - src.width / 2f, r - src.height / 2f) })
        val out = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
        Canvas(out).drawCircle(r, r, r, Paint(Paint.ANTI_ALIAS_FLAG).apply { this.shader = shader })
        return out
    }
}
