/*
 * Drawer menu made of five buttons. Every click is forwarded to the host activity as the clicked
 * view's id. The active menu item index arrives through the fragment arguments and is used, once
 * the buttons are found, to highlight the matching button. The host must implement
 * NavigationDrawerListener, which is checked when the fragment attaches.
 */
package be.fennetia.diamondloupe;

import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

public class NavigationDrawerFragment extends Fragment implements View.OnClickListener {

    /**
     * Indexes understood by setActiveMenuItem and by newInstance.
     */
    public static final int MENU_LOUPE = 0;
    public static final int MENU_FAVORITE = 1;
    public static final int MENU_ARCHIVE = 2;
    public static final int MENU_SUGGEST = 3;
    public static final int MENU_ABOUT = 4;

    private static final String ACTIVE_MENU_ITEM = "active_menu_item";

    private NavigationDrawerListener listener;

    private Button btnNavLoupe;
    private Button btnNavFavorites;
    private Button btnNavArchive;
    private Button btnNavSuggestArticle;
    private Button btnNavAbout;

    /**
     * The index is stored in the arguments so that it survives fragment recreation.
     */
    public static NavigationDrawerFragment newInstance(int activeMenuItem) {

        NavigationDrawerFragment fragment = new NavigationDrawerFragment();

        Bundle args = new Bundle();
        args.putInt(ACTIVE_MENU_ITEM, activeMenuItem);

        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_navigation_drawer, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        btnNavArchive = (Button) view.findViewById(R.id.btn_nav_archive);
        btnNavArchive.setOnClickListener(this);

        btnNavFavorites = (Button) view.findViewById(R.id.btn_nav_favorites);
        btnNavFavorites.setOnClickListener(this);

        btnNavLoupe = (Button) view.findViewById(R.id.btn_nav_loupe);
        btnNavLoupe.setOnClickListener(this);

        btnNavSuggestArticle = (Button) view.findViewById(R.id.btn_nav_suggest_article);
        btnNavSuggestArticle.setOnClickListener(this);

        btnNavAbout = (Button) view.findViewById(R.id.btn_nav_about);
        btnNavAbout.setOnClickListener(this);

        // Runs after all buttons are bound, since highlighting needs the button fields.
        if(getArguments() != null && getArguments().containsKey(ACTIVE_MENU_ITEM)) {
            setActiveMenuItem(getArguments().getInt(ACTIVE_MENU_ITEM));
        }

    }

    /**
     * An index outside the five constants matches no case, so nothing is highlighted.
     */
    public void setActiveMenuItem(int activeMenuItem) {

        Button activeButton = null;
        switch (activeMenuItem) {
            case MENU_LOUPE:
                activeButton = btnNavLoupe;
                break;

            case MENU_FAVORITE:
                activeButton = btnNavFavorites;
                break;

            case MENU_ARCHIVE:
                activeButton = btnNavArchive;
                break;

            case MENU_ABOUT:
                activeButton = btnNavAbout;
                break;

            case MENU_SUGGEST:
                activeButton = btnNavSuggestArticle;
                break;
        }

        if(activeButton != null) {
            activeButton.setBackgroundResource(R.color.navigation_menu_item_pressed);
            activeButton.setTextColor(getResources().getColor(android.R.color.white));
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // Fails fast with a clear message if the host activity does not implement the listener.
        try {
            listener = (NavigationDrawerListener) activity;
        } catch (ClassCastException ex) {
            throw new ClassCastException(activity.toString() + " must implement NavigationDrawerListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();

        // Cleared so that no click is delivered to a detached activity.
        listener = null;
    }

    @Override
    public void onClick(View v) {
        if(listener != null) {
            // Passes the raw view id, so the listener must compare against the layout's button ids
            // rather than the MENU_ constants.
            listener.onDrawerItemClicked(v.getId());
        }
    }

    public interface NavigationDrawerListener {
        void onDrawerItemClicked(int viewId);
    }
}
