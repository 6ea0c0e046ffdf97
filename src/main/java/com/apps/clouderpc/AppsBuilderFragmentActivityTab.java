/*
 * Builds a tabbed home screen from the application's JSON categories once the application reports
 * that its job is complete. callback inflates the tab layout, turns each category that yields a
 * page into a tab, and requests each tab's icon image in the background. TabManager listens to the
 * TabHost and puts the selected tab's page fragment into the content frame on each change. It
 * creates pages on demand and clears the back stack, so pages pushed inside a tab are dropped when
 * switching. The current tab number is kept in categoryClicked when state is saved, and callback
 * uses it as the starting tab.
 */
package com.apps.clouderpc;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBarActivity;
import android.text.TextUtils;
import android.view.Menu;
import android.view.View;
import android.widget.ImageView;
import android.widget.TabHost;

import com.android.volley.Response;
import com.android.volley.toolbox.ImageRequest;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AppsBuilderFragmentActivityTab extends AppsBuilderFragmentActivity
        implements AppsBuilderApplication.OnJobCompleteListener {
    private TabHost tabHost;
    private TabManager mTabManager;
    private int textColor;
    private JSONArray categories;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Registers this activity as the listener whose callback builds the tabs. It is assigned
        // before super.onCreate runs, so anything the superclass does with it during creation
        // already sees this instance.
        activityCallback = this;
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Marks the application as using the tab layout. AppsBuilderFragmentCategory reads this
        // flag through isAppLayoutTab and then pushes subpages into the tab's content frame
        // instead of opening a new activity.
        this.app.setAppLayoutTab(true);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Records the selected tab before the superclass saves state, so that callback can select
        // it again through categoryClicked when it builds the tabs.
        categoryClicked = mTabManager.getTabHost().getCurrentTab();
        super.onSaveInstanceState(outState);
    }

    @Override
    protected Activity getActivity() {
        return this;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Maps tab tags to page descriptions. As the TabHost's change listener, it puts the selected
     * tab's page fragment into the container and removes the previous one.
     */
    public static class TabManager implements TabHost.OnTabChangeListener {
        /**
         * Static, so every TabManager shares it. The constructor resets it to null, so the first tab
         * change after building the tabs always runs a transaction.
         */
        static TabInfo mLastTab;
        private final FragmentActivity mActivity;
        private TabHost mTabHost = null;
        /**
         * Maps each tab tag to its page description. addTab fills it, and onTabChanged looks tabs
         * up by the tag the TabHost reports.
         */
        private final HashMap<String, TabInfo> mTabs = new HashMap<String, TabInfo>();
        /**
         * View id of the frame that tab pages are added to.
         */
        private final int mContainerId;

        /**
         * Describes one tab's page: the fragment class and arguments to build it from, plus the
         * fragment once built. onTabChanged sets the fragment and clears it again.
         */
        static final class TabInfo {
            private final String tag;
            private final Class<?> clss;
            private final Bundle args;
            private Fragment fragment;

            TabInfo(String tagName, Class<?> clazz, Bundle arguments) {
                tag = tagName;
                clss = clazz;
                args = arguments;
            }
        }

        /**
         * Gives the TabHost an empty, zero-sized view for each tab, because the real page is a
         * fragment in the container and not part of the TabHost's own content.
         */
        static class DummyTabFactory implements TabHost.TabContentFactory {
            private final Context mContext;

            public DummyTabFactory(Context context) {
                mContext = context;
            }

            @Override
            public View createTabContent(String tag) {
                View v = new View(mContext);
                v.setMinimumWidth(0);
                v.setMinimumHeight(0);
                return v;
            }
        }

        /**
         * Registers itself as the tab change listener; tabs are then added with addTab.
         */
        public TabManager(FragmentActivity activity, TabHost tabHost,
                int containerId) {
            mActivity = activity;
            mTabHost = tabHost;
            mContainerId = containerId;
            mLastTab = null;
            mTabHost.setOnTabChangedListener(this);
        }

        public TabHost getTabHost() {
            return mTabHost;
        }

        /**
         * Adds a tab whose page is built lazily from clss and args the first time the tab is
         * selected. If a tag is used twice, the later map entry replaces the earlier one, but the
         * TabHost still receives both specs.
         */
        public void addTab(TabHost.TabSpec tabSpec, Class<?> clss, Bundle args) {

            tabSpec.setContent(new DummyTabFactory(mActivity));
            String tag = tabSpec.getTag();

            TabInfo info = new TabInfo(tag, clss, args);
            // After a rebuild the fragment manager brings the tab's old page back; onTabChanged
            // builds a new one, so the old one goes.
            Fragment restored = mActivity.getSupportFragmentManager().findFragmentByTag(tag);
            if (restored != null) {
                mActivity.getSupportFragmentManager().beginTransaction().remove(restored).commit();
            }
            // The map entry goes in before the TabHost gets the spec. Adding the first spec makes
            // the TabHost select it and call onTabChanged, which looks the tag up in this map.
            mTabs.put(tag, info);
            mTabHost.addTab(tabSpec);
        }

        @Override
        public void onTabChanged(String tabId) {
            TabInfo newTab = mTabs.get(tabId);
            // The same TabInfo as last time means the selected tab did not change, so nothing
            // happens.
            if (mLastTab != newTab) {
                FragmentTransaction ft = mActivity
                        .getSupportFragmentManager().beginTransaction();
                // Tab pages switch without transition animations, and the action bar logo is reset
                // to a placeholder drawable.
                ft.setCustomAnimations(0, 0, 0, 0);
                ((ActionBarActivity) mActivity).getSupportActionBar().setLogo(
                        mActivity.getResources().getDrawable(R.drawable.icn_dummy));
                // Pops the whole back stack, so any pages a category pushed on top of the tab page
                // are dropped before the switch.
                mActivity.getSupportFragmentManager().popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                // On destroy last tab content
                if (mLastTab != null && mLastTab.fragment != null) {
                    try {
                        // The old page is destroyed and removed rather than detached. Returning to
                        // that tab therefore builds a fresh fragment through the null check below.
                        mLastTab.fragment.onDestroy();
                        ft.remove(mLastTab.fragment);
                        mLastTab.fragment = null;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                if (newTab != null) {
                    // On the first visit, or after the page was removed, the fragment is built
                    // from the stored class and arguments. It is tagged with the tab tag so that
                    // addTab can find it after a rebuild.
                    if (newTab.fragment == null) {
                        newTab.fragment = Fragment.instantiate(mActivity,
                                newTab.clss.getName(), newTab.args);
                        ft.add(mContainerId, newTab.fragment, newTab.tag);
                    } else {
                        // An existing fragment is reattached and asked to refresh its feed and its
                        // action bar title.
                        ft.attach(newTab.fragment);
                        try {  // Force update tab fragment
                            if (newTab.fragment instanceof AppsBuilderFragmentFeed) {
                                ((AppsBuilderFragmentFeed) newTab.fragment).updateNextFeed();
                            }
                            if (newTab.fragment instanceof AppsBuilderFragment) {
                                ((AppsBuilderFragment) newTab.fragment).updateActionBarTitle();
                            } else if (newTab.fragment instanceof AppsBuilderFragmentWebView) {
                                ((AppsBuilderFragmentWebView) newTab.fragment).updateActionBarTitle();
                            }
                        } catch (ClassCastException e) {   // Nothing to do, tab content can't be updated
                            e.printStackTrace();
                        }
                    }
                }
                // Rebuilds the options menu so that it reflects the new page.
                mActivity.supportInvalidateOptionsMenu();
                ft.show(newTab.fragment);
                // Stored so the next change compares against this tab.
                mLastTab = newTab;
                ft.commit();
            }
        }
    }

    @Override
    public void callback(AppsBuilderApplication.ABResult success) {
        // Builds the tabs regardless of the result value it is given.
        setContentView(R.layout.tabview);
        tabHost = (TabHost) findViewById(android.R.id.tabhost);
        tabHost.setup();

        mTabManager = new TabManager((FragmentActivity) getActivity(), tabHost, R.id.content_frame);
        Utilities.prepareCategoriesToTab(getActivity());
        JSONObject jsonApp = ((AppsBuilderApplication) getActivity().getApplication()).getJsonApp(getActivity());
        try {
            categories = jsonApp.getJSONArray("categories");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Index i is the category's position. It is used both as the one-element category path and
        // in the tab tag "#i". Categories that give no fragment get no tab, so tab numbers can lag
        // behind i: if category 1 has no page, category 2 becomes tab 1 with tag "#2".
        for (int i = 0; i < categories.length(); i++) {
            try {
                JSONObject cat = categories.getJSONObject(i);
                ArrayList<Integer> treeCategories = new ArrayList<Integer>();
                treeCategories.add(i);
                final Fragment fragment = Utilities.getFragment(getActivity(), cat, treeCategories);
                if (fragment != null) {
                    // Marks the page as a home page through its arguments, which the tab later
                    // passes to Fragment.instantiate.
                    fragment.getArguments().putBoolean("home", true);
                    boolean hideTitle = false;
                    JSONObject layoutoption = cat.optJSONObject("layoutoption");
                    if (layoutoption != null) {
                        // The presence of the hideTitle key alone hides the label, whatever its
                        // value; the tab then gets an empty label.
                        if (layoutoption.has("hideTitle")) {
                            hideTitle = true;
                        }
                    }
                    // getString throws when "img" is missing, or when "nome" is missing and the
                    // title is shown. The category is then skipped in the catch below and gets no
                    // tab.
                    String urlImg = cat.getString("img");
                    String label = (hideTitle) ? "" : cat.getString("nome");
                    if (urlImg != null && !TextUtils.isEmpty(urlImg)) {
                        // The number of the tab that this category gets, for the image listener: a
                        // category without a page gets no tab.
                        final int tab = tabHost.getTabWidget().getTabCount();
                        // A path starting with "/" is relative to the app's server, so the server
                        // address is put in front of it.
                        if (urlImg.startsWith("/")) {
                            AppsBuilderApplication app = (AppsBuilderApplication) getApplication();
                            urlImg = app.getServer() + urlImg;
                        }
                        // Asks for the full-size bitmap (0, 0) with no error listener. On arrival
                        // it is scaled to 35 by 35 dip and set as the icon of the tab number
                        // captured above.
                        final ImageRequest imageRequest = new ImageRequest(
                                urlImg, new Response.Listener<Bitmap>() {
                                    @Override
                                    public void onResponse(Bitmap bitmap) {
                                        BitmapDrawable bmd = new BitmapDrawable(getResources(), Utilities.resizeBitmap(bitmap,
                                                Utilities.getPixelsFromDips(getActivity(), 35), // Set icon size to width=35dip
                                                Utilities.getPixelsFromDips(getActivity(), 35))); // Set icon size to height=35dip
                                        ImageView image = (ImageView) tabHost.getTabWidget().getChildAt(tab).findViewById(android.R.id.icon);
                                        image.setImageDrawable(bmd);
                                    }
                                },
                                0, 0, null, null);
                        // The request is queued from a separate thread. Volley delivers the
                        // response on the main thread, where the listener touches the tab views.
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                app.addImageRequest(getActivity(), imageRequest);
                            }
                        }).start();
                    }
                    // Passes the class and arguments rather than the built fragment, so TabManager
                    // creates its own instance when the tab is first selected. The fragment built
                    // here only supplies them.
                    mTabManager.addTab(tabHost.newTabSpec("#" + i).setIndicator(label), fragment.getClass(), fragment.getArguments());
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // Selects the saved tab if there is one, otherwise the first.
        tabHost.setCurrentTab((categoryClicked != null) ? categoryClicked : 0);
        if (Utilities.hasHoneycombMR()) {
            // Where hasHoneycombMR holds, the TabHost's touch-mode listener is removed from the
            // view tree once the TabHost is attached to a window.
            tabHost.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
                @Override
                public void onViewDetachedFromWindow(View v) {
                }

                @Override
                public void onViewAttachedToWindow(View v) {
                    AppsBuilderFragmentActivityTab.this.tabHost.getViewTreeObserver().removeOnTouchModeChangeListener(tabHost);
                }
            });
        }
    }

    /**
     * Dims every tab icon to alpha 175 out of 255, then sets the current tab's icon to full 255.
     * setImageAlpha is used from Jelly Bean on, and setAlpha before that.
     */
    private static void updateTabColor(TabHost tabHost) {
        for (int i = 0; i < tabHost.getTabWidget().getChildCount(); i++) {
            ImageView icon = (ImageView) tabHost.getTabWidget().getChildAt(i).findViewById(android.R.id.icon);
            if (Utilities.hasJellyBean()) {
                icon.setImageAlpha(175);
            } else {
                icon.setAlpha(175);
            }
        }
        ImageView icon = (ImageView) tabHost.getTabWidget().getChildAt(tabHost.getCurrentTab()).findViewById(android.R.id.icon);
        if (Utilities.hasJellyBean()) {
            icon.setImageAlpha(255);
        } else {
            icon.setAlpha(255);
        }
    }
}
