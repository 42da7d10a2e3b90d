/*
 * A web view that reports each scroll to one optional listener, giving the change in position
 * since the last scroll and whether the view is at the top or at a vertical edge.
 */
package flipboard.gui;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

public class FLWebView extends WebView {
    public interface ScrollListener {
        void onScroll(int deltaX, int deltaY, boolean isAtTop, boolean reachedEdge);
    }

    public ScrollListener scrollListener;

    public FLWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        if (scrollListener != null) {
            boolean atTop = t <= 0;
            // reachedEdge is true at the top or when the view can't scroll further down; e.g. t =
            // 0 makes both flags true.
            scrollListener.onScroll(l - oldl, t - oldt, atTop, atTop || !canScrollVertically(1));
        }
    }
}
