package be.fennetia.diamondloupe.model;

import com.google.gson.annotations.SerializedName;

import java.util.Date;

/**
 * A news source node (type "source") with its logo picture.
 */
public class Source {
    @SerializedName("nid")
    private String id;
    private String title;
    private String url;
    private Picture picture;
    private Date created;
    private Date changed;

    public String getId() { return id; }
    public String getTitle() { return title; }
    public String getUrl() { return url; }
    public Picture getPicture() { return picture; }
    public Date getCreated() { return created; }
    public Date getChanged() { return changed; }

    /**
     * The source's picture file; only its URL is used.
     */
    public static class Picture {
        private String url;

        public String getUrl() { return url; }
    }
}
