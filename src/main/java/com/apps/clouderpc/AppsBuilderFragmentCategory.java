/*
 * Shows a category page whose items each open a further page when tapped. It builds its layout
 * from the category JSON, using a tablet layout on tablets, and fills its data once the
 * application's job succeeds, except in the tabslide layout. A tapped item's page is built from
 * the item JSON, with the category path extended by the item's position. In the tab layout that
 * page is pushed onto the tab's content frame with a back stack entry; otherwise it opens in a new
 * AppsBuilderFragmentActivity.
 */
package com.apps.clouderpc;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import java.util.ArrayList;

import org.json.JSONObject;

public class AppsBuilderFragmentCategory extends AppsBuilderFragment {
    public AppsBuilderFragmentCategory() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        contentPrepared = new AppsBuilderApplication.OnJobCompleteListener() {
            @Override
            public void callback(AppsBuilderApplication.ABResult success) {
                if (success.equals(AppsBuilderApplication.ABResult.SUCCESS) && !sLayout.equalsIgnoreCase("tabslide")) {
                    setData();
                }
            }
        };
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        JSONObject layoutoption = json.optJSONObject("layoutoption");
        setLayout(inflater, container, (Utilities.isTablet(getActivity())) ? Utilities.getTabletLayout(
                getActivity(), home) : json.optString("layout", null), layoutoption);
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onItemClick(AdapterView<?> adapter, View v, int position, long id) {
        super.onItemClick(adapter, v, position, id);
        itemClick(position);
    }

    @Override
    public void itemClick(final int position) {
        super.itemClick(position);
        AppsBuilderApplication app = (AppsBuilderApplication) getActivity().getApplication();
        @SuppressWarnings("unchecked")
        ArrayList<Integer> cat = (ArrayList<Integer>) treeCategory.clone();
        cat.add(position);
        try {
            JSONObject elem = items.getJSONObject(position);
            final Fragment fragment = Utilities.getFragment(getActivity(), elem, cat);
            // Pages flagged tabletContent open in a new activity even in the tab layout.
            if (app.isAppLayoutTab() && !fragment.getArguments().getBoolean("tabletContent")) {
                if (fragment != null) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
                            ft.setCustomAnimations(R.anim.push_left_in, R.anim.push_left_out, R.anim.push_right_in, R.anim.push_right_out);
                            ft.add(R.id.content_frame, fragment);
                            // The back stack entry lets Back undo the transaction and reattach
                            // this page; TabManager pops the whole stack on a tab change.
                            ft.addToBackStack(null);
                            ft.detach(getFragment());
                            ft.commit();
                        }
                    });
                }
            } else {
                // The new activity receives the fragment class by its canonical name, this page's
                // own path and the child's arguments.
                Intent intent = new Intent(getActivity(), AppsBuilderFragmentActivity.class);
                intent.putExtra("isSecondaryActivity", true);
                intent.putExtra("fragmentClass", fragment.getClass().getCanonicalName());
                intent.putExtra("treeCategory", treeCategory);
                intent.putExtras(fragment.getArguments());
                Utilities.startActivity(getActivity(), intent, false, false);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
