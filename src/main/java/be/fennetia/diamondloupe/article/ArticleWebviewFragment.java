/*
 * Shows one article's web page in a WebView, with back and forward buttons and menu actions to
 * share the link or open it in the external browser. onViewCreated sets up the view, reads title
 * and url from the arguments, and then either loads the url while online or restores the saved
 * WebView history. ArticleWebviewClient receives this fragment as its listener, and
 * updateNavigationControls swaps the button images according to the history. onSaveInstanceState
 * stores the WebView state that the next onViewCreated restores.
 */
package be.fennetia.diamondloupe.article;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.Toast;

import be.fennetia.diamondloupe.R;
import be.fennetia.diamondloupe.util.NetworkUtils;

public class ArticleWebviewFragment extends Fragment implements View.OnClickListener,
    ArticleWebviewClient.ArticleWebViewClientListener {

    private static final String ARG_TITLE = "title";
    private static final String ARG_URL = "url";

    private ImageButton imgBtnBack;
    private ImageButton imgBtnForward;

    private WebView wvArticle;

    private String title;
    private String url;

    public static ArticleWebviewFragment newInstance(String title, String articleUrl) {
        Bundle arguments = new Bundle();
        arguments.putString(ARG_TITLE, title);
        arguments.putString(ARG_URL, articleUrl);
        ArticleWebviewFragment articleWebViewFragment = new ArticleWebviewFragment();
        articleWebViewFragment.setArguments(arguments);
        return articleWebViewFragment;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without this the fragment's onCreateOptionsMenu would not be called, and the share and
        // browser actions would not appear.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_article_webview, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        wvArticle = (WebView) view.findViewById(R.id.wv_article);
        setupWebView();

        // url has to be read before loadArticlePage, which loads it; title is used only by the
        // share action.
        url = getArguments().getString(ARG_URL);
        title = getArguments().getString(ARG_TITLE);
        // A fresh view loads the url, while a recreated one restores its history and current page
        // from the bundle instead of loading again.
        if (savedInstanceState == null) {
            loadArticlePage();
        } else {
            wvArticle.restoreState(savedInstanceState);
        }
        wvArticle.setVisibility(View.GONE);

        imgBtnBack = (ImageButton) view.findViewById(R.id.img_btn_back);
        imgBtnBack.setOnClickListener(this);

        imgBtnForward = (ImageButton) view.findViewById(R.id.img_btn_forward);
        imgBtnForward.setOnClickListener(this);
    }


    /**
     * JavaScript is on, pinch zoom works without on-screen buttons, and the wide viewport with
     * overview mode starts pages zoomed out to fit the screen width.
     */
    private void setupWebView() {
        if (wvArticle != null) {
            wvArticle.setWebViewClient(new ArticleWebviewClient(this));
            wvArticle.getSettings().setJavaScriptEnabled(true);
            wvArticle.getSettings().setBuiltInZoomControls(true);
            wvArticle.getSettings().setDisplayZoomControls(false);
            wvArticle.getSettings().setLoadWithOverviewMode(true);
            wvArticle.getSettings().setUseWideViewPort(true);
        }
    }

    private void loadArticlePage() {
        // When offline nothing is loaded and a long toast explains why; the buttons then act on an
        // empty history.
        if (NetworkUtils.isConnected(getActivity())) {
            wvArticle.setVisibility(View.GONE);
            wvArticle.loadUrl(url);
        } else {
            Toast.makeText(getActivity(), getResources().getString(R.string.error_general_no_internet_connection),
                Toast.LENGTH_LONG).show();
        }
    }


    @Override
    public void onClick(View v) {
        // Buttons are matched by identity against the views stored in onViewCreated.
        if (v == imgBtnBack) {
            goBack();
        } else if (v == imgBtnForward) {
            goForward();
        }
    }

    private void goBack() {
        if (wvArticle.canGoBack()) {
            wvArticle.goBack();
        }
    }

    private void goForward() {
        if (wvArticle.canGoForward()) {
            wvArticle.goForward();
        }
    }

    private void openBrowser() {
        // Opens the page shown now, which can differ from the starting url after in-page
        // navigation; the starting url when no page was loaded.
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(wvArticle.getUrl() != null ? wvArticle.getUrl() : url)));
    }

    /**
     * Fills the share text format with title and then url, and shows a chooser titled
     * article_detail_share. It shares the starting url from the arguments, not the page shown now.
     */
    private void shareUrl(String title, String url) {
        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.putExtra(Intent.EXTRA_TEXT, String.format(getResources().getString(R.string
            .article_detail_share_text), title, url));
        sendIntent.setType("text/plain");
        startActivity(Intent.createChooser(sendIntent, getResources().getString(R.string.article_detail_share)));
    }



    /**
     * The buttons stay clickable whatever their images show; goBack and goForward do nothing when
     * there is no history in that direction.
     */
    @Override
    public void updateNavigationControls() {
        if (wvArticle.canGoBack()) {
            imgBtnBack.setImageResource(R.drawable.ic_navigation_previous_item);
        } else {
            imgBtnBack.setImageResource(R.drawable.ic_navigation_previous_item_disabled);
        }
        if (wvArticle.canGoForward()) {
            imgBtnForward.setImageResource(R.drawable.ic_navigation_next_item);
        } else {
            imgBtnForward.setImageResource(R.drawable.ic_navigation_next_item_disabled);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the WebView's back and forward history into the same bundle that onViewCreated
        // passes to restoreState.
        wvArticle.saveState(outState);
    }


    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Clearing first leaves only the article_web items in the menu.
        menu.clear();
        inflater.inflate(R.menu.article_web, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case R.id.action_share:
                shareUrl(title, url);
                break;
            case R.id.action_web:
                openBrowser();
                break;
        }

        return super.onOptionsItemSelected(item);
    }


}
