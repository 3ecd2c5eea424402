package be.fennetia.diamondloupe.article;

import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Keeps every link the reader follows inside the WebView. When a page has finished loading it
 * shows the WebView (hidden while the first page loads) and lets the listener update its back and
 * forward buttons.
 */
public class ArticleWebviewClient extends WebViewClient {

    private final ArticleWebViewClientListener listener;

    public ArticleWebviewClient(ArticleWebViewClientListener listener) {
        this.listener = listener;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        view.loadUrl(url);
        return true;
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        view.setVisibility(View.VISIBLE);
        listener.updateNavigationControls();
    }

    public interface ArticleWebViewClientListener {
        void updateNavigationControls();
    }
}
