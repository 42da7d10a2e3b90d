/*
 * Declares callbacks for a loaded page and a menu request.
 */
package flipboard.util;

public final class WebViewHelper {
    public interface Callback {
        void onPageLoaded();

        void onMenuRequested();
    }
}
