/*
 * Builds a clickable row for an article attachment: a PDF or image icon, a title, and a click that
 * logs an analytics event and opens the attachment URL.
 */
package be.fennetia.diamondloupe.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import be.fennetia.diamondloupe.R;
import be.fennetia.diamondloupe.model.Attachment;

public class ViewUtils {

	public static View createAttachmentView(final Context context, final Attachment attachment) {
		View attachmentView = View.inflate(context, R.layout.item_article_attachment, null);
		ImageView ivFiletype = (ImageView) attachmentView.findViewById(R.id.iv_filetype);
		TextView tvFilename = (TextView) attachmentView.findViewById(R.id.tv_filename);

		// Only a lowercase ".pdf" suffix gets the PDF icon; any other filename gets the image
		// icon.
		if (attachment.getFilename().endsWith(".pdf")) {
			ivFiletype.setImageResource(R.drawable.iconpdf);
		} else {
			ivFiletype.setImageResource(R.drawable.iconimage);
		}

		String title = attachment.getDescription();
		// A blank description falls back to the filename, and this title is also the analytics
		// label.
		if (title.trim().equals("")) {
			title = attachment.getFilename();
		}
		tvFilename.setText(title);
		final String gaTitle = title;

		attachmentView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				GoogleAnalyticsUtils.trackDetailAttachmentEvent(context, gaTitle);

				Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(attachment.getUrl()));
				// NEW_TASK lets the intent start from a non-activity context.
				browserIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				context.startActivity(browserIntent);
			}
		});

		return attachmentView;
	}
}
