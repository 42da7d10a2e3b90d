package flipboard.gui.item;

import android.content.Context;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import flipboard.core.R;
import flipboard.gui.FLWebView;
import flipboard.gui.actionbar.FLToolbar;
import flipboard.model.FeedItem;
import flipboard.util.WebViewHelper;

/** Toolbar over a web view showing an item's page, a URL or HTML. */
public class WebDetailView extends LinearLayout {
    private final FLWebView webView;
    private boolean readerMode;
    private boolean pageLoaded;
    private boolean htmlLoading;
    private FeedItem item;

    public WebDetailView(Context context, final WebViewHelper.Callback callback) {
        super(context);
        setOrientation(VERTICAL);
        inflate(context, R.layout.web_detail_view, this);
        webView = findViewById(R.id.web_detail_web_view);
        webView.getSettings().setJavaScriptEnabled(true);
        ((FLToolbar) findViewById(R.id.toolbar)).bindDetailView(this);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                // The toolbar is set up once, for the first page. HTML loaded with no base URL also
                // finishes as about:blank; any other about:blank is the page the activity loads when
                // it is destroyed.
                if (pageLoaded || ("about:blank".equals(url) && !htmlLoading)) {
                    return;
                }
                pageLoaded = true;
                // the plain web menu is for pages without an item
                if (item == null) {
                    callback.onMenuRequested();
                }
                callback.onPageLoaded();
            }
        });
    }

    public WebDetailView(Context context, FeedItem item, WebViewHelper.Callback callback) {
        this(context, callback);
        this.item = item;
        String url = item.getArticleUrl();
        if (url != null) {
            loadUrl(url, true);
        } else {
            loadHtml(item.getDescription());
        }
    }

    public void loadHtml(String html) {
        htmlLoading = true;
        webView.loadDataWithBaseURL(null, html, "text/html", "utf-8", null);
    }

    public void loadUrl(String url, boolean useWideViewport) {
        WebSettings settings = webView.getSettings();
        settings.setUseWideViewPort(useWideViewport);
        settings.setLoadWithOverviewMode(useWideViewport);
        webView.loadUrl(url);
    }

    public FLWebView getWebView() {
        return webView;
    }

    /** Steps back in the web history; false when there is none. */
    public boolean goBack() {
        if (!webView.canGoBack()) {
            return false;
        }
        webView.goBack();
        return true;
    }

    public String getCurrentUrl() {
        return webView.getUrl();
    }

    /** Reader mode shows the page text only: no scripts, no images. */
    public void toggleReaderMode() {
        readerMode = !readerMode;
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(!readerMode);
        settings.setBlockNetworkImage(readerMode);
        webView.reload();
    }
}
