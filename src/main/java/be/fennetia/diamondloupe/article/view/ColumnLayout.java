/*
 * Holds one column of article text that flows across several columns: a header with title and
 * summary on the first column only, a text view, and a footer with source, link, tags and
 * attachments. After layout, getOverflowText cuts the text view down to the lines that fit and
 * returns the rest, which a caller can use as the text of the next column. The height getters
 * expose header, text and footer sizes for those calculations. The header setters skip views that
 * were not inflated.
 */
package be.fennetia.diamondloupe.article.view;

import android.content.Context;
import android.text.Html;
import android.text.Layout;
import android.text.Spannable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import be.fennetia.diamondloupe.R;
import be.fennetia.diamondloupe.model.Attachment;
import be.fennetia.diamondloupe.util.ViewUtils;

import java.util.ArrayList;

public class ColumnLayout extends LinearLayout {

	private Context context;
	
	private String text;

	private TextView tvColumn;

	private View headerView;

	private View footerView;
	
	private TextView tvTitle;
	
	private TextView tvSummary;

	private TextView tvTags;
	
	private TextView tvLblTags;

	private TextView tvSource;

	private TextView tvLink;

	private TextView tvAttachmentTitle;

	private LinearLayout llAttachments;
	
	/**
	 * Only when this is true are headerView, tvTitle and tvSummary created; otherwise they stay
	 * null, so getHeaderHeight must only be called on the first column.
	 */
	private boolean isFirstColumn;

	public ColumnLayout(Context context, String text, boolean isFirstColumn) {
		super(context);
		this.context = context;
		this.text = text;
		this.isFirstColumn = isFirstColumn;

		init();
	}

	/**
	 * It adds views every time it runs, so calling it again after the constructor would duplicate
	 * the header, text and footer.
	 */
	public void init() {
		if (isFirstColumn) {
			// add header
			headerView = LayoutInflater.from(context).inflate( R.layout.view_article_detail_header, null);
			tvTitle = (TextView) headerView.findViewById(R.id.tv_title);
			tvSummary = (TextView) headerView.findViewById(R.id.tv_summary);
			addView(headerView);
		}

		// add text view
		tvColumn = new TextView(context);
		tvColumn.setText(text);
		tvColumn.setTextSize(16);
		tvColumn.setTextColor(getResources().getColor(R.color.article_text));
		tvColumn.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		addView(tvColumn);

		// add footer
		footerView = LayoutInflater.from(context).inflate( R.layout.view_article_detail_footer, null);
		tvSource = (TextView) footerView.findViewById(R.id.tv_source);
		tvLink = (TextView) footerView.findViewById(R.id.tv_link);
		tvTags = (TextView) footerView.findViewById(R.id.tv_tags);
		tvLblTags = (TextView) footerView.findViewById(R.id.tv_lbl_tags);
		tvAttachmentTitle = (TextView) footerView.findViewById(R.id.tv_attachment_title);
		llAttachments = (LinearLayout) footerView.findViewById(R.id.ll_attachments);
		footerView.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		// don't set the visibility of the footer view to "gone" because it will
		// not have the correct size in calculations
		footerView.setVisibility(INVISIBLE);
		addView(footerView);
	}

	// returns the text that doesn't fit in the column and limits the column
	// to the lines that are visible
	public String getOverflowText() {
		String textOverflow = null;
		int viewHeight = tvColumn.getHeight();
		int scrollY = tvColumn.getScrollY();
		Layout tvTextLayout = tvColumn.getLayout();
		// getLayout is null until the text view has been laid out; in that case null is returned
		// and no line limit is set, so call this after layout.
		if (tvTextLayout != null) {
			int lastVisibleLineOfTextToInclude = tvTextLayout.getLineForVertical(scrollY + viewHeight);
			int overflowStart;
			if (lastVisibleLineOfTextToInclude < tvColumn.getLineCount() - 1) {
				overflowStart = tvTextLayout.getLineEnd(lastVisibleLineOfTextToInclude - 1);
			} else {
				// When the bottom edge falls on the last line, overflow starts at the end of the
				// text, so the substring is empty and the else branch below keeps every line.
				overflowStart = tvTextLayout.getLineEnd(lastVisibleLineOfTextToInclude);
			}
			int overflowEnd = tvTextLayout.getLineEnd(tvColumn.getLineCount() - 1);
			// This guard keeps overflowEnd within the text; the substring is taken from the text
			// field, which init set as the view's text.
			if (tvColumn.getText().toString() != null && !tvColumn.getText().toString().isEmpty() && overflowEnd > 0 && tvColumn.getText().toString().length() >= overflowEnd) {
				textOverflow = text.substring(overflowStart, overflowEnd);
			}
			// Overflow that is only whitespace counts as none, so trailing blank lines do not
			// produce another column.
			if (textOverflow != null && textOverflow.trim().length() > 0) {
				// we have text overflow; only include last whole visible line
				tvColumn.setMaxLines(lastVisibleLineOfTextToInclude);
			} else {
				// no text overflow; include all lines
				tvColumn.setMaxLines(lastVisibleLineOfTextToInclude + 1);
			}
		}
		return textOverflow;
	}

	public void setTitle(String title) {
		if (tvTitle != null) {
			tvTitle.setText(Html.fromHtml(title));
		}
	}

	public void setSummary(Spannable summary) {
		if (tvSummary != null) {
			tvSummary.setText(summary);
		}
	}

	public void setOriginalArticle(String linkTitle, String linkUrl) {
		// A blank title falls back to the URL; if both are blank, the link keeps its inflated
		// text.
		if (linkTitle == null || linkTitle.trim().equals("")) {
			// no title available; display url
			if (linkUrl != null && !linkUrl.trim().equals("")) {
				if (tvLink != null) {
					tvLink.setText(linkUrl);
				}
			}
		} else {
			if (tvLink != null) {
				tvLink.setText(Html.fromHtml(linkTitle));
			}
		}
	}

	public void setSourcePictureTitle(String sourcePictureTitle) {
		if (sourcePictureTitle != null && !TextUtils.isEmpty(sourcePictureTitle)) {
			tvSource.setText(sourcePictureTitle);
		}
	}

	/**
	 * Old rows are removed first, so repeated calls replace the list instead of appending to it.
	 * The list must be non-null, and an empty list shows the title with no rows.
	 */
	public void setAttachments(ArrayList<Attachment> attachments) {
		tvAttachmentTitle.setVisibility(View.VISIBLE);
		llAttachments.removeAllViews();

		for (Attachment attachment : attachments) {
			llAttachments.addView(ViewUtils.createAttachmentView(context, attachment));
		}
	}
	
	public void hideAttachments() {
		tvAttachmentTitle.setVisibility(View.GONE);
	}

	public void setTags(String tagsString) {
		if (tvTags != null) {
			if (tagsString == null || tagsString.trim().equals("")) {
				hideTags();
			} else {
				tvTags.setText(tagsString);	
			}
		}
	}

	/**
	 * This hides both the tags container and its label.
	 */
	public void hideTags() {
		if (tvLblTags != null) {
			footerView.findViewById(R.id.ll_tags).setVisibility(View.GONE);
			tvLblTags.setVisibility(View.GONE);
		}
	}

	/**
	 * Measured heights are only valid after a measure pass.
	 */
	public int getTextViewHeight() {
		return tvColumn.getMeasuredHeight();
	}

	public View getHeader() {
		return headerView;
	}

	public int getHeaderHeight() {
		return headerView.getMeasuredHeight();
	}

	public View getFooter() {
		return footerView;
	}

	public View getFooterUrl() {
		return footerView.findViewById(R.id.ll_link);
	}

	public View getFooterSource() {
		return footerView.findViewById(R.id.ll_source);
	}

	public int getFooterHeight() {
		return footerView.getMeasuredHeight();
	}
}
