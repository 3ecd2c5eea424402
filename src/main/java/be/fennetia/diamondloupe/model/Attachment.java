/*
 * Holds one attachment as Gson reads it, with fid mapped to an int id. It is Parcelable so it can
 * travel inside an article's parcel: Article writes its list with writeTypedList and rebuilds it
 * through CREATOR.
 */
package be.fennetia.diamondloupe.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

/**
 * A file attached to an article (the portal's file id, name, description and download URL).
 */
public class Attachment implements Parcelable {
    @SerializedName("fid")
    private int id;
    private String filename;
    private String description;
    private String url;

    public Attachment() {
    }

    /**
     * Reads id first, then filename, description and url, the order writeToParcel uses; the two
     * must change together.
     */
    protected Attachment(Parcel in) {
        id = in.readInt();
        filename = in.readString();
        description = in.readString();
        url = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeString(filename);
        dest.writeString(description);
        dest.writeString(url);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Used by Article's createTypedArrayList, and by Android when an attachment is unparcelled on
     * its own.
     */
    public static final Creator<Attachment> CREATOR = new Creator<Attachment>() {
        @Override
        public Attachment createFromParcel(Parcel in) {
            return new Attachment(in);
        }

        @Override
        public Attachment[] newArray(int size) {
            return new Attachment[size];
        }
    };

    public int getId() { return id; }
    public void setId(int id) { this.id = id; }
    public String getFilename() { return filename; }
    public void setFilename(String filename) { this.filename = filename; }
    public String getDescription() { return description; }
    public void setDescription(String description) { this.description = description; }
    public String getUrl() { return url; }
    public void setUrl(String url) { this.url = url; }
}
