package be.fennetia.android.commons.views;

public final class R {
	public static final class attr {
        public static final int orientation=0x7f020088;
        public static final int ptrAdapterViewBackground=0x7f020097;
        public static final int ptrAnimationStyle=0x7f020098;
        public static final int ptrDrawable=0x7f020099;
        public static final int ptrDrawableBottom=0x7f02009a;
        public static final int ptrDrawableEnd=0x7f02009b;
        public static final int ptrDrawableStart=0x7f02009c;
        public static final int ptrDrawableTop=0x7f02009d;
        public static final int ptrHeaderBackground=0x7f02009e;
        public static final int ptrHeaderSubTextColor=0x7f02009f;
        public static final int ptrHeaderTextAppearance=0x7f0200a0;
        public static final int ptrHeaderTextColor=0x7f0200a1;
        public static final int ptrListViewExtrasEnabled=0x7f0200a2;
        public static final int ptrMode=0x7f0200a3;
        public static final int ptrOverScroll=0x7f0200a4;
        public static final int ptrRefreshableViewBackground=0x7f0200a5;
        public static final int ptrRotateDrawableWhilePulling=0x7f0200a6;
        public static final int ptrScrollingWhileRefreshingEnabled=0x7f0200a7;
        public static final int ptrShowIndicator=0x7f0200a8;
        public static final int ptrSubHeaderTextAppearance=0x7f0200a9;
    }
    public static final class anim {
        public static final int slide_in_from_bottom=0x7f010007;
        public static final int slide_in_from_top=0x7f010008;
        public static final int slide_out_to_bottom=0x7f010009;
        public static final int slide_out_to_top=0x7f01000a;
    }
    public static final class color {
        public static final int awdc_green_bg=0x7f040027;
        public static final int awdc_green_text=0x7f040028;
    }
    public static final class dimen {
        public static final int header_footer_left_right_padding=0x7f050030;
        public static final int header_footer_top_bottom_padding=0x7f050031;
        public static final int indicator_corner_radius=0x7f050035;
        public static final int indicator_internal_padding=0x7f050036;
        public static final int indicator_right_padding=0x7f050037;
    }
    public static final class drawable {
        public static final int default_ptr_flip=0x7f060059;
        public static final int default_ptr_rotate=0x7f06005a;
        public static final int ic_launcher=0x7f060065;
        public static final int icon_arrow=0x7f060072;
        public static final int indicator_arrow=0x7f06007f;
        public static final int indicator_bg_bottom=0x7f060080;
        public static final int indicator_bg_top=0x7f060081;
    }
    public static final class id {
        public static final int content_container=0x7f070029;
        public static final int fl_inner=0x7f070049;
        public static final int gridview=0x7f07004d;
        public static final int ll_share=0x7f070067;
        public static final int pull_to_refresh_image=0x7f07007e;
        public static final int pull_to_refresh_progress=0x7f07007f;
        public static final int pull_to_refresh_sub_text=0x7f070080;
        public static final int pull_to_refresh_text=0x7f070081;
        public static final int scroll=0x7f070087;
        public static final int scrollview=0x7f070088;
        public static final int webview=0x7f0700b5;
    }
    public static final class layout {
        public static final int fragment_scroll_view_pager=0x7f090029;
        public static final int fragment_scroll_view_pager_horizontal=0x7f09002a;
        public static final int pull_to_refresh_header_horizontal=0x7f090031;
        public static final int pull_to_refresh_header_vertical=0x7f090032;
    }
    public static final class string {
        public static final int app_name=0x7f0c0013;
        public static final int hello_blank_fragment=0x7f0c006b;
        public static final int pull_to_refresh_from_bottom_pull_label=0x7f0c007f;
        public static final int pull_to_refresh_from_bottom_refreshing_label=0x7f0c0080;
        public static final int pull_to_refresh_from_bottom_release_label=0x7f0c0081;
        public static final int pull_to_refresh_pull_label=0x7f0c0082;
        public static final int pull_to_refresh_refreshing_label=0x7f0c0083;
        public static final int pull_to_refresh_release_label=0x7f0c0084;
    }
    public static final class styleable {
        public static final int[] PullToRefresh = {
            0x7f020097, 0x7f020098, 0x7f020099, 0x7f02009a,
            0x7f02009b, 0x7f02009c, 0x7f02009d, 0x7f02009e,
            0x7f02009f, 0x7f0200a0, 0x7f0200a1, 0x7f0200a2,
            0x7f0200a3, 0x7f0200a4, 0x7f0200a5, 0x7f0200a6,
            0x7f0200a7, 0x7f0200a8, 0x7f0200a9
        };
        public static final int PullToRefresh_ptrAdapterViewBackground = 0;
        public static final int PullToRefresh_ptrAnimationStyle = 1;
        public static final int PullToRefresh_ptrDrawable = 2;
        public static final int PullToRefresh_ptrDrawableBottom = 3;
        public static final int PullToRefresh_ptrDrawableEnd = 4;
        public static final int PullToRefresh_ptrDrawableStart = 5;
        public static final int PullToRefresh_ptrDrawableTop = 6;
        public static final int PullToRefresh_ptrHeaderBackground = 7;
        public static final int PullToRefresh_ptrHeaderSubTextColor = 8;
        public static final int PullToRefresh_ptrHeaderTextAppearance = 9;
        public static final int PullToRefresh_ptrHeaderTextColor = 10;
        public static final int PullToRefresh_ptrListViewExtrasEnabled = 11;
        public static final int PullToRefresh_ptrMode = 12;
        public static final int PullToRefresh_ptrOverScroll = 13;
        public static final int PullToRefresh_ptrRefreshableViewBackground = 14;
        public static final int PullToRefresh_ptrRotateDrawableWhilePulling = 15;
        public static final int PullToRefresh_ptrScrollingWhileRefreshingEnabled = 16;
        public static final int PullToRefresh_ptrShowIndicator = 17;
        public static final int PullToRefresh_ptrSubHeaderTextAppearance = 18;
        public static final int[] ScrollViewPager = {
            0x7f020088
        };
        public static final int ScrollViewPager_orientation = 0;
    }
}
