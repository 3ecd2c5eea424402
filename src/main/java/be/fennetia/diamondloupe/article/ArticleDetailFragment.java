/*
 * Shows one article on a scroll-view pager page, either from an Article passed in the arguments or
 * by loading the row by id through a cursor loader. onViewCreated picks the layout variant by
 * whether ll_area_1 exists. updateLayout then gathers the image URL, source title, tag names,
 * category header and attachments through content-resolver queries and fills either the plain
 * views or, on landscape tablets, a chain of ColumnLayouts. Tablet columns are built one at a
 * time: each new column is posted, its overflow text seeds the next column, and when no text is
 * left the footer goes into the last column or into its own slot. The host activity must implement
 * ArticleDetailListener; it is captured in onAttach and used to open the original article link.
 */
package be.fennetia.diamondloupe.article;

import android.app.Activity;
import android.content.ContentUris;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.Menu;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import be.fennetia.android.commons.views.scrollviewpager.PullToNextOptions;
import be.fennetia.android.commons.views.scrollviewpager.SupportScrollViewPagerFragment;
import be.fennetia.diamondloupe.R;
import be.fennetia.diamondloupe.article.loader.ArticleCursorLoader;
import be.fennetia.diamondloupe.article.view.ColumnLayout;
import be.fennetia.diamondloupe.database.DatabaseUtils;
import be.fennetia.diamondloupe.helper.FormDate;
import be.fennetia.diamondloupe.model.Article;
import be.fennetia.diamondloupe.model.Attachment;
import be.fennetia.diamondloupe.provider.ArticleAttachmentProviderContract;
import be.fennetia.diamondloupe.provider.ArticleProviderContract;
import be.fennetia.diamondloupe.provider.SourceProviderContract;
import be.fennetia.diamondloupe.provider.TagProviderContract;
import be.fennetia.diamondloupe.util.GoogleAnalyticsUtils;
import be.fennetia.diamondloupe.util.MetricsUtils;
import be.fennetia.diamondloupe.util.ViewUtils;

import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Date;

/**
 * A fragment that shows the details of an article.
 */
public class ArticleDetailFragment extends SupportScrollViewPagerFragment implements LoaderManager.LoaderCallbacks<Cursor> {

    /**
     * Argument keys written by the newInstance factories and read back in onCreate.
     */
    private static final String ARTICLE_ID = "article_id";
    private static final String ARTICLE = "article";
    private static final String POSITION = "position";
    private static final String PULL_TO_NEXT_OPTIONS = "pull_to_next_options";

    /**
     * Loader id for the single-article query; onCreateLoader ignores the id and always builds the
     * same loader.
     */
    private static final int ARTICLE_LOADER = 990;

    /**
     * Row id used to build the detail content URI; stays 0 when the fragment was created from an
     * Article.
     */
    private long articleId;
    /**
     * Pager position from the arguments; defaults to 0 when the key is absent.
     */
    private int position;

    /**
     * Latest cursor delivered by the loader; only its first row is read, and onLoaderReset clears
     * it.
     */
    private Cursor cursor;
    /**
     * True when the inflated layout contains ll_area_1, which marks the landscape tablet variant
     * with two column areas.
     */
    private boolean isTabletLandscape;
    /**
     * Article being shown, taken from the arguments or rebuilt from the loader cursor; click
     * listeners read its id and title.
     */
    private Article article;
    /**
     * Pixel width of each ColumnLayout; updateLayout computes it before the first column is
     * created.
     */
    private int columnWidth;


    private Menu optionsMenu;

    /**
     * Passed straight to setPadding, so it is applied in pixels on all four sides of llArea1 and
     * llArea2.
     */
    private static final int LL_AREA_PADDING = 16;

    // Views on portrait+landscape phones and portrait tablets
    private TextView tvContent, tvTitle, tvUrl, tvTags, tvSummary, tvAttachmentTitle;
    /**
     * Apart from llShare, which both branches look up, these are only assigned in the non-tablet
     * branch of onViewCreated and stay null on landscape tablets.
     */
    private LinearLayout llSource, llUrl, llTags, llShare, llAttachments;
    /**
     * Looked up for every layout variant; updateLayout only sizes and fills it when an image URL
     * is present.
     */
    private ImageView iv;

    // Additional views on landscape tablets
    private LinearLayout llArea1, llArea2;
    /**
     * Looked up for every layout variant, but it is only filled in the non-tablet branch of
     * updateLayout.
     */
    private TextView tvSource;

    /**
     * Host activity cast in onAttach and set to null in onDetach; the link click handlers call it,
     * so they rely on the fragment being attached.
     */
    private ArticleDetailListener listener;

    /**
     * Builds a fragment that loads its article by id once the view exists; the position and the
     * pull-to-next options travel in the same arguments bundle.
     */
    public static ArticleDetailFragment newInstance(long articleId, int position, PullToNextOptions options) {
        ArticleDetailFragment articleDetailFragment = new ArticleDetailFragment();
        Bundle args = new Bundle();
        args.putLong(ARTICLE_ID, articleId);
        args.putInt(POSITION, position);
        args.putParcelable(PULL_TO_NEXT_OPTIONS, options);
        articleDetailFragment.setArguments(args);
        return articleDetailFragment;
    }

    /**
     * Builds a fragment that shows the given Article directly without a loader; no id or position
     * is stored, so articleId stays 0.
     */
    public static ArticleDetailFragment newInstance(Article article, PullToNextOptions options) {
        ArticleDetailFragment articleDetailFragment = new ArticleDetailFragment();
        Bundle args = new Bundle();
        args.putParcelable(ARTICLE, article);
        args.putParcelable(PULL_TO_NEXT_OPTIONS, options);
        articleDetailFragment.setArguments(args);
        return articleDetailFragment;
    }

    /**
     * Reads only the keys that are present, so a missing id or position leaves the field at its
     * default value.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Check if arguments are present. Either an articleId or an article is read; the position
        // is optional
        if(getArguments() != null) {
            if(getArguments().containsKey(ARTICLE_ID)) {
                articleId = getArguments().getLong(ARTICLE_ID);
            }

            if(getArguments().containsKey(POSITION)) {
                position = getArguments().getInt(POSITION);
            }

            if (getArguments().containsKey(ARTICLE)) {
                // With an article here, onViewCreated skips the loader entirely.
                article = getArguments().getParcelable(ARTICLE);
            }

            // This key is read without a containsKey check, so a missing entry passes null to
            // setPullToNextOptions.
            setPullToNextOptions((PullToNextOptions) getArguments().getParcelable(PULL_TO_NEXT_OPTIONS));
        }
    }

    //region Interface Implementation
    @Override
    protected int getLayoutResource() {
        // Layout inflated by the base class; the landscape tablet variant of this resource is the
        // one that contains ll_area_1.
        return R.layout.fragment_article_detail;
    }
    //endregion

    //region Lifecycle
    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Reports the detail screen view every time the view is created, including after
        // recreation.
        GoogleAnalyticsUtils.trackScreenView(getActivity().getApplicationContext(), getResources().getString(R.string.ga_sv_detail));

        // Setup views that are used by all layouts
        iv = (ImageView) view.findViewById(R.id.iv_main);
        llSource = (LinearLayout) view.findViewById(R.id.ll_source);
        tvSource = (TextView) view.findViewById(R.id.tv_source);

        // Additional checks for landscape tablets
        llArea1 = (LinearLayout) view.findViewById(R.id.ll_area_1);
        // The mere presence of ll_area_1 in the inflated layout selects the landscape tablet path
        // for the rest of the fragment.
        if (llArea1 != null) {
            isTabletLandscape = true;
        } else {
            isTabletLandscape = false;
        }

        // On landscape tablets adjust the width of the first area, else assign the regular views
        if (isTabletLandscape) {
            llArea2 = (LinearLayout) view.findViewById(R.id.ll_area_2);
            LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) llArea1.getLayoutParams();
            // First area width is the screen width minus the menu width; for example a 1280 px
            // screen with a 320 px menu gives 960 px.
            lp.width = MetricsUtils.getScreenWidthInPx(getActivity()) - MetricsUtils.getMenuWidthInPx(getActivity());
            llArea1.setLayoutParams(lp);
            // The same padding is later subtracted when updateLayout computes columnWidth, so the
            // two must stay in step.
            llArea1.setPadding(LL_AREA_PADDING, LL_AREA_PADDING,LL_AREA_PADDING,LL_AREA_PADDING);

            llShare = (LinearLayout) view.findViewById(R.id.ll_share);
        } else {
            tvTitle = (TextView) view.findViewById(R.id.tv_title);
            tvSummary = (TextView) view.findViewById(R.id.tv_summary);
            tvContent = (TextView) view.findViewById(R.id.tv_content);
            tvUrl = (TextView) view.findViewById(R.id.tv_link);
            llUrl = (LinearLayout) view.findViewById(R.id.ll_link);
            llTags = (LinearLayout) view.findViewById(R.id.ll_tags);
            tvTags = (TextView) view.findViewById(R.id.tv_tags);
            llShare = (LinearLayout) view.findViewById(R.id.ll_share);
            tvAttachmentTitle = (TextView) view.findViewById(R.id.tv_attachment_title);
            llAttachments = (LinearLayout) view.findViewById(R.id.ll_attachments);
        }

        // Either start loading the article or show it, depending on its availability
        if (article == null) {
            // restartLoader discards any earlier loader with this id, so a recreated view queries
            // the row again instead of reusing an old result.
            getLoaderManager().restartLoader(ARTICLE_LOADER, null, this);
        } else {
            // An article from the arguments is shown at once, with no database read for the
            // article itself.
            updateLayout(article);
        }
    }
    //endregion

    //region LoaderCallbacks

    @Override
    public Loader<Cursor> onCreateLoader(int i, Bundle bundle) {
        // Queries the single row at the article content URI plus articleId, using the detail
        // projection with no selection or sort order.
        return new ArticleCursorLoader(getActivity(),
                ContentUris.withAppendedId(ArticleProviderContract.CONTENT_URI, articleId),
                ArticleProviderContract.PROJECTION_DETAIL, null, null, null);
    }


    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        cursor = data;

        if (cursor != null) {
            // The notification URI is the whole article content URI, so the cursor is notified of
            // changes anywhere under it, not only on this row.
            cursor.setNotificationUri(getActivity().getContentResolver(), ArticleProviderContract.CONTENT_URI);
        }
        // An empty or null cursor leaves the screen as it is; only the first row is turned into an
        // Article.
        if (cursor != null && cursor.moveToFirst()) {

            int id = cursor.getInt(cursor.getColumnIndex("_id"));
            String title = cursor.getString(cursor.getColumnIndex("article_title"));
            String content = cursor.getString(cursor.getColumnIndex("article_body"));
            String shareArticleUrl = cursor.getString(cursor.getColumnIndex("alias"));
            String originalArticleTitle = cursor.getString(cursor.getColumnIndex("link_title"));
            String originalArticleUrl = cursor.getString(cursor.getColumnIndex("link_url"));
            String sourceId  = cursor.getString(cursor.getColumnIndex("article_source_id"));
            String smallDetailImageUrl = cursor.getString(cursor.getColumnIndex("small_detail_image_url"));
            String largeDetailImageUrl = cursor.getString(cursor.getColumnIndex("large_detail_image_url"));
            String tagId = cursor.getString(cursor.getColumnIndex("article_tag_id"));
            // Stored as milliseconds since the epoch, which is what the Date constructor below
            // expects.
            long dateCreated = cursor.getLong(cursor.getColumnIndex("article_date_created"));

            article = new Article();
            // The integer id is turned into a String because later attachment and category lookups
            // pass it as a selection argument.
            article.setId(String.valueOf(id));
            article.setTitle(title);
            article.setBody(content);
            article.setShareUrl(shareArticleUrl);
            article.setLinkTitle(originalArticleTitle);
            article.setLinkUrl(originalArticleUrl);
            article.setSourceId(sourceId);
            article.setArticleDetailSmallImageUrl(smallDetailImageUrl);
            article.setArticleDetailLargeImageUrl(largeDetailImageUrl);
            article.setTagId(tagId);
            article.setCreated(new Date(dateCreated));

            // Replaces any Article taken from the arguments, so the listeners built in
            // updateLayout use the loaded values.
            updateLayout(article);
        }
    }

    /**
     * Fills whichever layout variant onViewCreated found, running several content-resolver queries
     * on the calling thread before setting any text.
     */
    private void updateLayout(final Article article) {
        if (article != null) {

            // Load the detailImage either in full or small resolution, depending on screen size
            String imageUrl = null;


            // The is_phone resource flag chooses the small image on phones and the large one on
            // every other configuration.
            if (getResources().getBoolean(R.bool.is_phone)) {
                imageUrl = article.getArticleDetailSmallImageUrl();
            } else {
                imageUrl = article.getArticleDetailLargeImageUrl();
            }

            // Load the source title from the source content provider

            String sourcePictureTitle = null;
            // Looks up the source row whose _id equals the article's source id and keeps only its
            // source_title.
            Cursor sourceCursor = getActivity().getContentResolver().query(SourceProviderContract.CONTENT_URI,
            SourceProviderContract.SOURCE_PROJECTION,
                    "_id = ?",
                    new String[]{String.valueOf(article.getSourceId())}, null);


            if (sourceCursor != null) {
                if (sourceCursor.moveToFirst()) {
                    sourcePictureTitle = sourceCursor.getString(sourceCursor.getColumnIndex("source_title"));
                }
                // The cursor is closed as soon as the title has been read, whether or not a row
                // matched.
                sourceCursor.close();
            }
            // Resolves the comma-separated tag ids into display names with one query per id.
            String tagNames = getTagNames(article.getTagId());
            // FormDate receives the creation time in milliseconds and later supplies the medium
            // date text for the header.
            FormDate formDateCreated = new FormDate(getActivity(), article.getCreated().getTime());

            // The image view only gets its fixed height when there is a URL; otherwise it keeps
            // the height from the layout.
            if (imageUrl != null && !TextUtils.isEmpty(imageUrl)) {
                LinearLayout.LayoutParams lpImage = (LinearLayout.LayoutParams) iv.getLayoutParams();
                lpImage.height = (int) getResources().getDimension(R.dimen.article_detail_image_height);
                iv.setLayoutParams(lpImage);
                // Picasso loads the image asynchronously; only the error path changes the view.
                Picasso.with(getActivity()).load(imageUrl).into(iv, new Callback() {
                    @Override
                    public void onSuccess() {
                    }

                    @Override
                    public void onError() {
                        // On a failed download the view falls back to the bundled icon, centered
                        // inside rather than scaled to fill.
                        iv.setImageResource(R.drawable.icondiamond);
                        iv.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                    }
                });
            }

            // set listener for sharing this article's url
            View.OnClickListener shareListener = new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Records the share event with the article id before opening the share
                    // chooser.
                    GoogleAnalyticsUtils.trackDetailShareEvent(getActivity().getApplicationContext(), article.getId());
                    shareArticle(article.getTitle(), article.getShareUrl());
                }
            };

            // Category names come from a separate lookup keyed by the article id as a String.
            String categoryNames = DatabaseUtils.getCategoryNames(getActivity(), article.getId());
            Spannable headerSpannable = null;

            // Without categories the header stays null, so the date line is not shown either.
            if ((categoryNames != null) && (!categoryNames.equals(""))) {
                // The header reads "date - categories" and only the category part is colored; for
                // example a 10-character date and the 11-character "Rings, Gold" give length 24,
                // so the span covers 13 to 24.
                headerSpannable = new SpannableString(formDateCreated.getMediumDateFormat() + " - " + categoryNames);
                headerSpannable.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.article_category_text)), headerSpannable.length() - categoryNames.length(), headerSpannable.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }

            // Returns an empty list when the article has no attachments, never null, so the size
            // checks below are safe to call.
            ArrayList<Attachment> attachments = getAttachments(article.getId());

            if (isTabletLandscape) {
                // Calculate the width of the columns that will be added
                columnWidth = (MetricsUtils.getScreenWidthInPx(getActivity()) - MetricsUtils.getMenuWidthInPx(getActivity())) / 2
                                - (llArea1.getPaddingLeft() + llArea1.getPaddingRight());

                // Hands every piece of content to the column builder, which flows the body text
                // across as many columns as it needs.
                initColumnLayout(article.getTitle(), headerSpannable, article.getBody(), article.getLinkTitle(), article.getLinkUrl(), sourcePictureTitle, tagNames, attachments);

                // On tablets a blank share URL hides the share button, whereas the phone branch
                // below always attaches the listener.
                if ((article.getShareUrl() != null) && (!article.getShareUrl().trim().equals(""))) {
                    llShare.setOnClickListener(shareListener);
                } else {
                    llShare.setVisibility(View.GONE);
                }
            } else {
                // Setup the regular layout for phones (both in landscape and portrait)
                // and tablets in portrait

                if (article.getTitle() != null) {
                    // Title and body are HTML and are rendered through Html.fromHtml; a null value
                    // leaves the view's layout text in place.
                    tvTitle.setText(Html.fromHtml(article.getTitle()));
                }

                if (headerSpannable != null) {
                    tvSummary.setText(headerSpannable);
                }

                if (article.getBody() != null) {
                    tvContent.setText(Html.fromHtml(article.getBody()));
                }

                // Existing attachment views are removed first so that repeated updates do not
                // duplicate them; with no attachments the title keeps its layout visibility.
                if (attachments.size() > 0) {
                    tvAttachmentTitle.setVisibility(View.VISIBLE);
                    llAttachments.removeAllViews();
                    for (Attachment attachment : attachments) {
                        llAttachments.addView(ViewUtils.createAttachmentView(getActivity().getApplicationContext(), attachment));
                    }
                }

                // Blank or whitespace-only tag text hides the whole tag row rather than showing an
                // empty label.
                if ((tagNames != null) && (!tagNames.trim().equals(""))) {
                    tvTags.setText(tagNames);
                } else {
                    llTags.setVisibility(View.GONE);
                }

                // A link row only appears when a URL is present; its label prefers the HTML link
                // title and falls back to the raw URL.
                if ((article.getLinkUrl() != null) && (!article.getLinkUrl().trim().equals(""))) {
                    if ((article.getLinkTitle() != null) && (!article.getLinkTitle().trim().equals(""))) {
                        tvUrl.setText(Html.fromHtml(article.getLinkTitle()));
                    } else {
                        tvUrl.setText(article.getLinkUrl());
                    }
                    llUrl.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            GoogleAnalyticsUtils.trackDetailOriginalEvent(getActivity().getApplicationContext(), article.getId());
                            // Opens the original article URL with the article title through the
                            // host activity.
                            listener.openWebview(article.getTitle(),article.getLinkUrl());
                        }
                    });

                } else {
                    llUrl.setVisibility(View.GONE);
                }
                // The phone layout attaches the share listener even when the share URL is empty.
                llShare.setOnClickListener(shareListener);
                // A missing or empty source title hides the whole source row.
                if (sourcePictureTitle != null && !TextUtils.isEmpty(sourcePictureTitle)) {
                    tvSource.setText(sourcePictureTitle);
                } else {
                    llSource.setVisibility(View.GONE);
                }
            }
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Drops the reference once the loader resets its data, so the cursor is not used
        // afterwards.
        cursor = null;
    }
    //endregion

    private void shareArticle(String title, String shareArticleUrl) {
        // Share the article title and url through a chooser
        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        // The share text is the article_detail_share_text format filled with the title first and
        // the share URL second.
        sendIntent.putExtra(Intent.EXTRA_TEXT, String.format(getResources().getString(R.string.article_detail_share_text), title, shareArticleUrl));
        sendIntent.setType("text/plain");
        // Wrapping the intent in a chooser lets the user pick a target app each time instead of
        // using a default.
        startActivity(Intent.createChooser(sendIntent, getResources().getString(R.string.article_detail_share)));
    }

    /**
     * Fetches all tagNames related to the article.
     *
     * @return String containing all tagnames
     */
    private String getTagNames(String tagIds) {
        // Splits the ids on commas, so "3,7" produces one query for "3" and one for "7"; ids with
        // no matching row add nothing.
        String[] tags = tagIds.split(",");
        String tagNames = "";

        for (int i = 0; i < tags.length; i++) {

            Cursor cursor = getActivity().getContentResolver().query(TagProviderContract.CONTENT_URI, TagProviderContract.TAG_PROJECTION,
                    "_id = ? ",
                    new String[]{tags[i]}, null);

            // Only a matching row contributes a name; moveToFirst then positions the cursor on
            // that single result.
            if (cursor.getCount() > 0) {

                cursor.moveToFirst();

                // A separator is added only once a name is already present, so "3,7" yields "A, B"
                // with no leading comma.
                if (!tagNames.equals("")) {
                    tagNames += ", ";
                }

                tagNames += cursor.getString(cursor.getColumnIndex("tag_name"));
            }
            // Each per-tag cursor is closed inside the loop, so only one is open at a time.
            cursor.close();
        }
        return tagNames;
    }

    /**
     * Reads every column of the attachment rows for this article id and maps each row to an
     * Attachment in query order.
     */
    private ArrayList<Attachment> getAttachments(String articleId) {
        // Fetch attachment(s)
        Cursor cursor = getActivity().getContentResolver().query(ArticleAttachmentProviderContract.CONTENT_URI, null,
                "article_id = ?",
                new String[]{articleId}, null);

        ArrayList<Attachment> attachments = new ArrayList<>();

        if (cursor.getCount() > 0) {
            // The cursor starts before the first row, so moveToNext visits every row exactly once.
            while (cursor.moveToNext()) {
                Attachment attachment = new Attachment();
                attachment.setId(cursor.getInt(cursor.getColumnIndex("attachment_id")));
                attachment.setFilename(cursor.getString(cursor.getColumnIndex("attachment_filename")));
                attachment.setDescription(cursor.getString(cursor.getColumnIndex("attachment_description")));
                attachment.setUrl(cursor.getString(cursor.getColumnIndex("attachment_url")));
                attachments.add(attachment);
            }
        }
        // Closed whether or not any rows were found.
        cursor.close();
        return attachments;
    }

    //region COLUMN LAYOUTS

    /**
     * This method provides the starting point for the text that is to be set in the first (if needed first through several)
     * ColumnLayouts.
     * @param text a String containing the html-tagged text
     * @param originalArticleTitle a String containing the title of the original article (if present)
     * @param originalArticleUrl a String containing the url of the original article (if present)
     * @param sourcePictureTitle a String containing the title of the source picture (if present)
     * @param tags a comma separated String containing the tags (if present)
     */
    private void initColumnLayout(String title, Spannable summary, String text, String originalArticleTitle, String originalArticleUrl,
                                  String sourcePictureTitle, String tags, ArrayList<Attachment> attachments) {

        // Format the text before it's passed
        if (text != null) {
            // Remove tabs from the text and turn the html linebreaks into newlines
            text = Html.fromHtml(text.replaceAll("\t", "").replaceAll("<br/>", "/break/")).toString().replaceAll("/break/", "\n");
        }

        // Create the first column, unless columns were already added
        if (llArea1.getChildCount() == 0) {
            // Before this call the body has tabs removed and each "<br/>" swapped for a
            // placeholder that is turned back into a newline after Html.fromHtml, so line breaks
            // survive as plain text; the column chain only starts when llArea1 is empty, so a
            // second update does not add duplicate columns.
            addColumnLayout(title, summary, text, originalArticleTitle, originalArticleUrl, sourcePictureTitle, tags, attachments, true);
        }
    }

    /**
     * This method creates a column and adds it to the llArea1 or llArea2 starting point
     */
    private void addColumnLayout(String title, Spannable summary, String text, String originalArticleTitle, String originalArticleUrl,
                                 String sourcePictureTitle, String tags, ArrayList<Attachment> attachments, boolean isFirstColumn) {
        // Entry point for the first column, which carries the title and summary header.
        createColumnLayout(title, summary, text, originalArticleTitle, originalArticleUrl, sourcePictureTitle, tags, attachments, isFirstColumn);
    }

    /**
     * Entry point for continuation columns, which get only the overflow text and no header.
     */
    private void addColumnLayout(String text, String originalArticleTitle, String originalArticleUrl,
                                 String sourcePictureTitle, String tags, ArrayList<Attachment> attachments) {
        createColumnLayout(null, null, text, originalArticleTitle, originalArticleUrl, sourcePictureTitle, tags, attachments, false);
    }

    /**
     * Builds one column of fixed width, places it in one of the two areas, and posts a check for
     * any overflowing text.
     */
    private void createColumnLayout(String title, Spannable summary, String text, String originalArticleTitle, String originalArticleUrl, String sourcePictureTitle,
                                    String tags, ArrayList<Attachment> attachments, boolean isFirstColumn) {
        // Final copies let the anonymous click listener and Runnable below capture these
        // parameters.
        final String fOriginalArticleTitle = originalArticleTitle;
        final String fOriginalArticleUrl = originalArticleUrl;
        final String fSourcePictureTitle = sourcePictureTitle;
        final String fTags = tags;
        final ArrayList<Attachment> fAttachments = attachments;

        // Create the column - given the fact that we have the width of the columns, this is created on the fly
        final ColumnLayout columnLayout = new ColumnLayout(getActivity(), text, isFirstColumn);
        columnLayout.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams columnLayoutParams = new LinearLayout.LayoutParams(columnWidth, LinearLayout.LayoutParams.MATCH_PARENT);
        // Each column gets a 20 px left margin so that adjacent columns do not touch.
        columnLayoutParams.setMargins(20, 0, 0, 0);
        columnLayout.setLayoutParams(columnLayoutParams);

        if (title != null){
            // Title and summary are only passed for the first column, so continuation columns skip
            // them.
            columnLayout.setTitle(title);
        }

        if (summary != null) {
            columnLayout.setSummary(summary);
        }

        // Fill the footer. Also configure the onClick-listeners.
        if ((originalArticleUrl == null) && (originalArticleTitle == null)) {
            // There is no original article, hide the link
            columnLayout.getFooterUrl().setVisibility(View.GONE);
        } else {
            // Show the link to the original article
            columnLayout.setOriginalArticle(originalArticleTitle, originalArticleUrl);
        }

        // If present, add the Picture source text
        if (sourcePictureTitle != null) {
            // A null source title hides the source footer; an empty string is still set as text.
            columnLayout.setSourcePictureTitle(sourcePictureTitle);
        } else {
            columnLayout.getFooterSource().setVisibility(View.GONE);
        }

        // Add an onClickListener to the HyperLink
        columnLayout.getFooterUrl().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Records the event and opens the captured URL; the listener is attached even when
                // the link row is hidden.
                GoogleAnalyticsUtils.trackDetailOriginalEvent(getActivity().getApplicationContext(), article.getId());
                listener.openWebview(fOriginalArticleTitle,fOriginalArticleUrl);
            }
        });

        // Display the tags if present
        if (tags != null && !tags.trim().equals("")) {
            columnLayout.setTags(tags);
        } else {
            columnLayout.hideTags();
        }

        // Display the attachment(s) if present
        if (attachments != null && attachments.size() > 0) {
            // Null and empty attachment lists are treated the same and both hide the section.
            columnLayout.setAttachments(attachments);
        } else {
            columnLayout.hideAttachments();
        }

        // Add this column - more will be added as the text requires
        if (llArea1.getChildCount() < 2) {
            llArea1.addView(columnLayout);
        } else {
            // The second area only receives padding once something is placed in it.
            llArea2.setPadding(LL_AREA_PADDING, LL_AREA_PADDING, LL_AREA_PADDING, LL_AREA_PADDING);
            llArea2.addView(columnLayout);
        }

        // Posting defers the overflow check until after the pending layout pass, so the column has
        // been measured; each later column is also added through its own posted message rather
        // than by recursion on one stack.
        columnLayout.post(new Runnable() {

            @Override
            public void run() {
                onColumnLayoutAdded(fOriginalArticleTitle, fOriginalArticleUrl, fSourcePictureTitle, fTags, fAttachments, columnLayout);
            }
        });
    }

    private void onColumnLayoutAdded(String originalArticleTitle, String originalArticleUrl, String sourcePictureTitle,
                                     String tags, ArrayList<Attachment> attachments, ColumnLayout columnLayout) {
        // Whitespace-only overflow counts as no overflow, which ends the chain and shows the
        // footer on this column.
        String overflow = columnLayout.getOverflowText();
        if (overflow != null && overflow.trim().length() > 0) {
            // There's some text left, create another column
            addColumnLayout(overflow, originalArticleTitle, originalArticleUrl, sourcePictureTitle, tags, attachments);
        } else {
            // Show the footer
            showFooter(columnLayout);
        }
    }

    /**
     * Conditionally show the footer. If it fits the current column, it will, if not, it will be added as a sub column.
     * @param columnLayout the columnLayout of which the footer needs to be checked
     */
    private void showFooter(ColumnLayout columnLayout) {
        // Get the footer of this column
        View footer = columnLayout.getFooter();

        // Heights are read after layout; the header counts as 0 when the column has none, as
        // continuation columns do.
        int llColumnHeight = columnLayout.getMeasuredHeight();
        int tvHeight = columnLayout.getTextViewHeight();
        int footerHeight = columnLayout.getFooterHeight();
        int headerHeight = 0;

        if (columnLayout.getHeader() != null) {
            headerHeight = columnLayout.getHeaderHeight();
        }

        // Subtract the header and the text from the total height. the space that is left may be used for the footer links
        int freeSpaceHeight = llColumnHeight - headerHeight - tvHeight;

        // If there's enough space left, show the footer in the current column
        if ((freeSpaceHeight) > footerHeight) {
            footer.setVisibility(View.VISIBLE);
        } else {
            // Else remove the footer from the current column, add it to an area on its own and show it
            columnLayout.removeView(footer);
            // Placed by the same rule as the columns: the first area while it holds fewer than two
            // children, otherwise the second.
            if (llArea1.getChildCount() < 2) {
                llArea1.addView(footer);
            } else {
                llArea2.setPadding(LL_AREA_PADDING, LL_AREA_PADDING, LL_AREA_PADDING, LL_AREA_PADDING);
                // Only in the second area is the footer given the column width explicitly; in the
                // first area it keeps its existing layout parameters.
                footer.setLayoutParams(new LinearLayout.LayoutParams(columnWidth, LinearLayout.LayoutParams.WRAP_CONTENT));
                llArea2.addView(footer);
            }
            footer.setVisibility(View.VISIBLE);
        }
    }
    //endregion


    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // A host that does not implement the listener fails here at attach time with a message
            // naming the activity.
            listener = (ArticleDetailListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement ArticleDetailListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so that the fragment no longer refers to the activity once it is detached.
        listener = null;
    }


    /**
     * Implemented by the host activity to open a link in a web view with the given title and URL.
     */
    public interface ArticleDetailListener {
        void openWebview(String title, String url);

    }

}
