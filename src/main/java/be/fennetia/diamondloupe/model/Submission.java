/*
 * Collects a reader's suggestion through setters; nothing in this class reads the fields back.
 * Parcelable lets a submission pass between screens, with the Parcel constructor reading the five
 * strings in the order writeToParcel writes them.
 */
package be.fennetia.diamondloupe.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * An article suggested by a reader, posted to the portal as JSON.
 */
public class Submission implements Parcelable {
    private String name;
    private String email;
    private String link;
    private String message;
    private String platform;

    public Submission() {
    }

    /**
     * The order must match writeToParcel: name, email, link, message, platform; a field added in
     * only one place shifts every later value.
     */
    protected Submission(Parcel in) {
        name = in.readString();
        email = in.readString();
        link = in.readString();
        message = in.readString();
        platform = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        dest.writeString(email);
        dest.writeString(link);
        dest.writeString(message);
        dest.writeString(platform);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Android looks up this static field by name when it unparcels a submission.
     */
    public static final Creator<Submission> CREATOR = new Creator<Submission>() {
        @Override
        public Submission createFromParcel(Parcel in) {
            return new Submission(in);
        }

        @Override
        public Submission[] newArray(int size) {
            return new Submission[size];
        }
    };

    public void setName(String name) { this.name = name; }
    public void setEmail(String email) { this.email = email; }
    public void setLink(String link) { this.link = link; }
    public void setMessage(String message) { this.message = message; }
    public void setPlatform(String platform) { this.platform = platform; }
}
