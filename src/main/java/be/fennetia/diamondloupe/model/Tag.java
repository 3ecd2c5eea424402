/*
 * Holds one tag as Gson reads it, with tid mapped to id; every value is a string with only a
 * getter.
 */
package be.fennetia.diamondloupe.model;

import com.google.gson.annotations.SerializedName;

/**
 * A tag term (vocabulary 3) of the portal.
 */
public class Tag {
    @SerializedName("tid")
    private String id;
    private String name;
    private String description;

    public String getId() { return id; }
    public String getName() { return name; }
    public String getDescription() { return description; }
}
