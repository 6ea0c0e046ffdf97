package com.apps.clouderpc;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBarActivity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.GridView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A page of the app definition (argument "json") that shows its items in the layout that it
 * names: a list, a gallery, a grid of N columns that scrolls down or pages sideways, or on a
 * tablet the tablet template.
 */
public class AppsBuilderFragment extends Fragment implements AdapterView.OnItemClickListener,
        View.OnClickListener, View.OnTouchListener {
    protected JSONObject json;
    protected JSONArray items;
    protected ArrayList<Integer> treeCategory;
    protected boolean home;
    protected String sLayout;
    protected View view;
    protected AppsBuilderAdapter adapter;
    /** Told when the items are ready; by default it binds them. */
    protected AppsBuilderApplication.OnJobCompleteListener contentPrepared;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        try {
            json = new JSONObject(args.getString("json"));
        } catch (JSONException e) {
            json = new JSONObject();
        }
        items = json.optJSONArray("categories");
        treeCategory = args.getIntegerArrayList("treeCategory");
        home = args.getBoolean("home");
        contentPrepared = new AppsBuilderApplication.OnJobCompleteListener() {
            @Override
            public void callback(AppsBuilderApplication.ABResult success) {
                if (success == AppsBuilderApplication.ABResult.SUCCESS) {
                    setData();
                }
            }
        };
    }

    private boolean isFeeds() {
        return this instanceof AppsBuilderFragmentFeed;
    }

    /**
     * Inflates the page for the layout name and makes its adapter. Feeds use the feed keys and
     * feed grid cells.
     */
    protected void setLayout(LayoutInflater inflater, ViewGroup container, String layout, JSONObject layoutoption) {
        sLayout = (layout != null) ? layout : "list";
        Activity activity = getActivity();
        int itemLayout = isFeeds() ? R.layout.feedgriditem : R.layout.item;
        if (Utilities.isTablet(activity)) {
            view = inflater.inflate(R.layout.tablet, container, false);
            adapter = new AppsBuilderAdapter(activity, R.layout.item, items, layoutoption, isFeeds(), false, home);
        } else if (sLayout.equalsIgnoreCase("list") || sLayout.equalsIgnoreCase("tabslide")) {
            view = inflater.inflate(R.layout.list, container, false);
            adapter = new AppsBuilderAdapter(activity, R.layout.item, items, layoutoption, isFeeds(), true, home);
        } else if (sLayout.equalsIgnoreCase("gallery")) {
            view = inflater.inflate(R.layout.grid, container, false);
            adapter = new AppsBuilderAdapter(activity, R.layout.galleryitem, items, layoutoption, isFeeds(), true, home);
        } else if (layoutoption != null && layoutoption.optString("scroll").equalsIgnoreCase("horizontal")) {
            view = inflater.inflate(R.layout.grid_horizontal, container, false);
            adapter = new AppsBuilderAdapter(activity, itemLayout, items, layoutoption, isFeeds(), false, home);
        } else {
            view = inflater.inflate(R.layout.grid, container, false);
            adapter = new AppsBuilderAdapter(activity, itemLayout, items, layoutoption, isFeeds(),
                    (GridView) view.findViewById(android.R.id.list), sLayout);
        }
        // The page's "cell" holds the cell options of its items, its layoutoption "hideimg".
        adapter.setCellView(json.optJSONObject("cell"));
        adapter.setOptions(layoutoption);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (view == null) {
            setLayout(inflater, container, json.optString("layout", null), json.optJSONObject("layoutoption"));
        }
        updateActionBarTitle();
        // A page's items are ready now; a feed's once it has loaded.
        if (!isFeeds()) {
            contentPrepared.callback((items != null) ? AppsBuilderApplication.ABResult.SUCCESS
                    : AppsBuilderApplication.ABResult.FAILED);
        }
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        view = null;
    }

    /** Binds the items to the page that setLayout built. */
    protected void setData() {
        // Only reports how the cells were built; it must not bind again.
        AppsBuilderApplication.OnJobCompleteListener built = new AppsBuilderApplication.OnJobCompleteListener() {
            @Override
            public void callback(AppsBuilderApplication.ABResult success) {
            }
        };
        adapter.setItems(items);
        if (Utilities.isTablet(getActivity())) {
            adapter.setTabletLayout(getActivity(), view, sLayout, this, built, isFeeds(), home);
        } else if (view.findViewById(R.id.lowpanelH) != null) {
            adapter.setGridLayout(getActivity(), view, sLayout, this, built);
        } else {
            AbsListView list = (AbsListView) view.findViewById(android.R.id.list);
            list.setAdapter(adapter);
            list.setOnItemClickListener(this);
        }
    }

    /** A cell built by the adapter's grid or tablet layout, tagged with its item's index. */
    @Override
    public void onClick(View v) {
        onItemClick(null, v, (Integer) v.getTag(), 0);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        return false;
    }

    @Override
    public void onItemClick(AdapterView<?> adapter, View v, int position, long id) {
    }

    public void itemClick(int position) {
    }

    protected Fragment getFragment() {
        return this;
    }

    public void updateActionBarTitle() {
        ((ActionBarActivity) getActivity()).getSupportActionBar().setTitle(json.optString("nome"));
    }
}
