/*
 * Holds one category as Gson reads it from the portal's JSON, with tid mapped to id; every value,
 * weight included, stays a string and has only a getter.
 */
package be.fennetia.diamondloupe.model;

import com.google.gson.annotations.SerializedName;

/**
 * A category term (vocabulary 2) of the portal.
 */
public class Category {
    @SerializedName("tid")
    private String id;
    private String name;
    private String description;
    private String weight;

    public String getId() { return id; }
    public String getName() { return name; }
    public String getDescription() { return description; }
    public String getWeight() { return weight; }
}
