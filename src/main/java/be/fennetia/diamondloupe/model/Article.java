/*
 * Holds one article as Gson builds it from the portal's JSON. The annotations map the portal's
 * keys, such as nid or share_url, onto the fields, and unannotated fields keep their own names.
 * Parcelable lets an article and its attachment list travel in an Intent or Bundle. writeToParcel
 * writes every field in one fixed order, and the Parcel constructor reads them back in exactly
 * that order, so adding, removing or moving a field must change both in step.
 */
package be.fennetia.diamondloupe.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.Date;

/**
 * A news article as the portal's articles view sends it. Ids are strings; tag and category ids are
 * comma separated; sticky and published are "1" or "0".
 */
public class Article implements Parcelable {
    /**
     * Kept as a string, as the JSON sends it; this class never parses it to a number.
     */
    @SerializedName("nid")
    private String id;
    private String title;
    private String body;
    @SerializedName("tag_id")
    private String tagId;
    @SerializedName("category_id")
    private String categoryId;
    @SerializedName("source_id")
    private String sourceId;
    /**
     * Either date may be null; the parcel code writes a null date as -1 and turns -1 back into
     * null.
     */
    private Date created;
    private Date changed;
    private String sticky;
    private String published;
    private String type;
    private String alias;
    @SerializedName("share_url")
    private String shareUrl;
    @SerializedName("edit_url")
    private String editUrl;
    @SerializedName("link_title")
    private String linkTitle;
    @SerializedName("link_url")
    private String linkUrl;
    @SerializedName("original_image_url")
    private String originalImageUrl;
    @SerializedName("large_detail_image_url")
    private String articleDetailLargeImageUrl;
    @SerializedName("small_detail_image_url")
    private String articleDetailSmallImageUrl;
    @SerializedName("archive_overview_image_url")
    private String archiveOverviewImageUrl;
    /**
     * Stays null when the JSON has no attachments; writeTypedList and createTypedArrayList carry a
     * null list through the parcel as null.
     */
    private ArrayList<Attachment> attachments;

    /**
     * Gson and callers that fill an article through the setters use this constructor.
     */
    public Article() {
    }

    /**
     * A parcel has no field names, so a read out of order silently shifts every later value into
     * the wrong field.
     */
    protected Article(Parcel in) {
        id = in.readString();
        title = in.readString();
        body = in.readString();
        tagId = in.readString();
        categoryId = in.readString();
        sourceId = in.readString();
        // Each date is one long, decoded by readDate.
        created = readDate(in);
        changed = readDate(in);
        sticky = in.readString();
        published = in.readString();
        type = in.readString();
        alias = in.readString();
        shareUrl = in.readString();
        editUrl = in.readString();
        linkTitle = in.readString();
        linkUrl = in.readString();
        originalImageUrl = in.readString();
        articleDetailLargeImageUrl = in.readString();
        articleDetailSmallImageUrl = in.readString();
        archiveOverviewImageUrl = in.readString();
        // Each attachment is rebuilt through Attachment.CREATOR, so Attachment's own read and
        // write order must also match.
        attachments = in.createTypedArrayList(Attachment.CREATOR);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(title);
        dest.writeString(body);
        dest.writeString(tagId);
        dest.writeString(categoryId);
        dest.writeString(sourceId);
        // A date goes out as milliseconds since the epoch, or -1 for null; for example, a null
        // changed date is written as -1 and comes back as null.
        dest.writeLong(created != null ? created.getTime() : -1);
        dest.writeLong(changed != null ? changed.getTime() : -1);
        dest.writeString(sticky);
        dest.writeString(published);
        dest.writeString(type);
        dest.writeString(alias);
        dest.writeString(shareUrl);
        dest.writeString(editUrl);
        dest.writeString(linkTitle);
        dest.writeString(linkUrl);
        dest.writeString(originalImageUrl);
        dest.writeString(articleDetailLargeImageUrl);
        dest.writeString(articleDetailSmallImageUrl);
        dest.writeString(archiveOverviewImageUrl);
        // Writes the list's size and then each attachment's own fields.
        dest.writeTypedList(attachments);
    }

    /**
     * Turns any value other than -1 into a Date at those milliseconds.
     */
    private static Date readDate(Parcel in) {
        long time = in.readLong();
        return time != -1 ? new Date(time) : null;
    }

    @Override
    public int describeContents() {
        // 0 means the parcel carries no file descriptors.
        return 0;
    }

    /**
     * Android looks up this static field by name to unparcel articles; createFromParcel hands the
     * parcel to the protected constructor.
     */
    public static final Creator<Article> CREATOR = new Creator<Article>() {
        @Override
        public Article createFromParcel(Parcel in) {
            return new Article(in);
        }

        @Override
        public Article[] newArray(int size) {
            return new Article[size];
        }
    };

    /**
     * Plain accessors; some fields, such as categoryId and changed, have only a getter.
     */
    public String getId() { return id; }
    public void setId(String id) { this.id = id; }
    public String getTitle() { return title; }
    public void setTitle(String title) { this.title = title; }
    public String getBody() { return body; }
    public void setBody(String body) { this.body = body; }
    public String getTagId() { return tagId; }
    public void setTagId(String tagId) { this.tagId = tagId; }
    public String getCategoryId() { return categoryId; }
    public String getSourceId() { return sourceId; }
    public void setSourceId(String sourceId) { this.sourceId = sourceId; }
    public Date getCreated() { return created; }
    public void setCreated(Date created) { this.created = created; }
    public Date getChanged() { return changed; }
    public String getSticky() { return sticky; }
    public String getPublished() { return published; }
    public String getType() { return type; }
    public String getAlias() { return alias; }
    public String getShareUrl() { return shareUrl; }
    public void setShareUrl(String shareUrl) { this.shareUrl = shareUrl; }
    public String getEditUrl() { return editUrl; }
    public String getLinkTitle() { return linkTitle; }
    public void setLinkTitle(String linkTitle) { this.linkTitle = linkTitle; }
    public String getLinkUrl() { return linkUrl; }
    public void setLinkUrl(String linkUrl) { this.linkUrl = linkUrl; }
    public String getOriginalImageUrl() { return originalImageUrl; }
    public String getArticleDetailLargeImageUrl() { return articleDetailLargeImageUrl; }
    public void setArticleDetailLargeImageUrl(String url) { this.articleDetailLargeImageUrl = url; }
    public String getArticleDetailSmallImageUrl() { return articleDetailSmallImageUrl; }
    public void setArticleDetailSmallImageUrl(String url) { this.articleDetailSmallImageUrl = url; }
    public String getArchiveOverviewImageUrl() { return archiveOverviewImageUrl; }
    public void setArchiveOverviewImageUrl(String url) { this.archiveOverviewImageUrl = url; }
    public ArrayList<Attachment> getAttachments() { return attachments; }
}
