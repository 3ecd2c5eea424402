/*
 * Holds the label texts and pull mode for pulling past a page's start or end to change page. It is
 * built through Builder and carried between Android components as a Parcelable. Builder.create
 * fills any unset start or end label from the shared pull or release text and defaults the mode to
 * BOTH, then the private constructor keeps the values in final fields. writeToParcel and the
 * Parcel constructor must handle the seven fields in the same order, with mode going through Java
 * serialization and the rest as strings.
 */
package be.fennetia.android.commons.views.scrollviewpager;

import android.os.Parcel;
import android.os.Parcelable;

import be.fennetia.android.commons.views.scrollviewpager.pulltorefresh.PullToRefreshBase;

/**
 * The options for the PullToNext scroll view pager
 */
public class PullToNextOptions implements Parcelable {

    /**
     * ScrollViewPagerFragment applies the start labels to the start-side loading layout and the
     * end labels to the end-side one.
     */
    private final String pullToNextTextStart;
    private final String pullToNextTextEnd;
    private final String releaseToNextTextStart;
    private final String releaseToNextTextEnd;
    private final PullToRefreshBase.Mode mode;
    /**
     * Unlike the pull and release labels, these have no fallback in create, so they stay null
     * unless set.
     */
    private final String nextArticleText;
    private final String previousArticleText;

    private PullToNextOptions(String pullToNextTextStart,
                              String pullToNextTextEnd,
                              String releaseToNextTextStart,
                              String releaseToNextTextEnd,
                              PullToRefreshBase.Mode mode,
                              String nextArticleText,
                              String previousArticleText) {

        this.pullToNextTextStart = pullToNextTextStart;
        this.pullToNextTextEnd = pullToNextTextEnd;
        this.releaseToNextTextStart = releaseToNextTextStart;
        this.releaseToNextTextEnd = releaseToNextTextEnd;
        this.nextArticleText = nextArticleText;
        this.previousArticleText = previousArticleText;
        this.mode = mode;
    }

    public String getPullToNextTextStart() {
        return pullToNextTextStart;
    }

    public String getPullToNextTextEnd() {
        return pullToNextTextEnd;
    }

    public String getReleaseToNextTextStart() {
        return releaseToNextTextStart;
    }

    public String getReleaseToNextTextEnd() {
        return releaseToNextTextEnd;
    }

    public PullToRefreshBase.Mode getMode() {
        return mode;
    }

    public String getNextArticleText() {
        return nextArticleText;
    }

    public String getPreviousArticleText() {
        return previousArticleText;
    }

    public static class Builder {

        /**
         * Shared texts that create uses only as fallbacks for whichever start or end text was left
         * null; an explicit start or end text always wins.
         */
        private String pullToNextText;
        private String pullToNextTextStart;
        private String pullToNextTextEnd;
        private String releaseToNextText;
        private String releaseToNextTextStart;
        private String releaseToNextTextEnd;
        private PullToRefreshBase.Mode mode;
        private String nextArticleText;
        private String previousArticleText;

        public Builder setPullToNextText(String text) {
            this.pullToNextText = text;
            return this;
        }

        public Builder setReleaseToNextText(String text) {
            this.releaseToNextText = text;
            return this;
        }

        public Builder setPullToNextTextStart(String text) {
            this.pullToNextTextStart = text;
            return this;
        }

        public Builder setPullToNextTextEnd(String text) {
            this.pullToNextTextEnd = text;
            return this;
        }

        public Builder setReleaseToNextTextStart(String text) {
            this.releaseToNextTextStart = text;
            return this;
        }

        public Builder setReleaseToNextTextEnd(String text) {
            this.releaseToNextTextEnd = text;
            return this;
        }

        public Builder setNextArticleText(String nextArticleText) {
            this.nextArticleText = nextArticleText;
            return this;
        }

        public Builder setPreviousArticleText(String previousArticleText) {
            this.previousArticleText = previousArticleText;
            return this;
        }

        public Builder setMode(PullToRefreshBase.Mode mode) {
            this.mode = mode;
            return this;
        }

        /**
         * Resolves fallbacks by writing into the builder's own fields, so after one create the
         * start and end texts are fixed. For example, setPullToNextText("Pull") then create gives
         * start and end "Pull", and a later setPullToNextText("Drag") followed by create still
         * yields "Pull". With setPullToNextText("Pull") and setPullToNextTextEnd("Next"), the
         * result is start "Pull" and end "Next".
         */
        public PullToNextOptions create() {
            if (pullToNextTextStart == null) {
                pullToNextTextStart = pullToNextText;
            }

            if (pullToNextTextEnd == null) {
                pullToNextTextEnd = pullToNextText;
            }

            if (releaseToNextTextStart == null) {
                releaseToNextTextStart = releaseToNextText;
            }

            if (releaseToNextTextEnd == null) {
                releaseToNextTextEnd = releaseToNextText;
            }

            // A missing mode becomes BOTH.
            if (mode == null) {
                mode = PullToRefreshBase.Mode.BOTH;
            }

            return new PullToNextOptions(pullToNextTextStart, pullToNextTextEnd, releaseToNextTextStart, releaseToNextTextEnd, mode, nextArticleText, previousArticleText);
        }
    }

    /**
     * Reads the fields in exactly the order writeToParcel writes them; a change to one must be
     * mirrored in the other, or values shift into the wrong fields.
     */
    protected PullToNextOptions(Parcel in) {
        pullToNextTextStart = in.readString();
        pullToNextTextEnd = in.readString();
        releaseToNextTextStart = in.readString();
        releaseToNextTextEnd = in.readString();
        // Mode travels through Java serialization and is cast back on read.
        mode = (PullToRefreshBase.Mode) in.readSerializable();
        nextArticleText = in.readString();
        previousArticleText = in.readString();
    }

    @Override
    public int describeContents() {
        // Zero declares no file descriptors among the parceled contents.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(pullToNextTextStart);
        dest.writeString(pullToNextTextEnd);
        dest.writeString(releaseToNextTextStart);
        dest.writeString(releaseToNextTextEnd);
        dest.writeSerializable(mode);
        dest.writeString(nextArticleText);
        dest.writeString(previousArticleText);
    }

    /**
     * Android looks up this public static field by name when recreating the options from a Parcel.
     */
    public static final Parcelable.Creator<PullToNextOptions> CREATOR = new Parcelable.Creator<PullToNextOptions>() {
        @Override
        public PullToNextOptions createFromParcel(Parcel in) {
            return new PullToNextOptions(in);
        }

        @Override
        public PullToNextOptions[] newArray(int size) {
            return new PullToNextOptions[size];
        }
    };
}
