package com.apps.clouderpc;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;

import org.json.JSONObject;

/**
 * A page whose items come from the feed at its "url" ({"items": [...]}), shown under the audio
 * panel, which stays hidden until a subclass shows it.
 */
public class AppsBuilderFragmentFeed extends AppsBuilderFragment {
    protected String feedType;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View page = super.onCreateView(inflater, container, savedInstanceState);
        LinearLayout feedView = (LinearLayout) inflater.inflate(R.layout.feed, container, false);
        feedView.addView(page, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        view = feedView;
        updateNextFeed();
        return view;
    }

    /** Loads the feed and binds its items once they arrive. */
    public void updateNextFeed() {
        AppsBuilderApplication app = (AppsBuilderApplication) getActivity().getApplication();
        String url = json.optString("url");
        if (url.startsWith("/")) {
            url = app.getServer() + url;
        }
        JsonObjectRequest request = new JsonObjectRequest(url, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                items = response.optJSONArray("items");
                feedLoaded((items != null) ? AppsBuilderApplication.ABResult.SUCCESS
                        : AppsBuilderApplication.ABResult.FAILED);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                feedLoaded(AppsBuilderApplication.ABResult.FAILED);
            }
        });
        app.addImageRequest(getActivity(), request);
    }

    private void feedLoaded(AppsBuilderApplication.ABResult result) {
        // The page may have closed while the feed was loading.
        if (view != null) {
            contentPrepared.callback(result);
        }
    }
}
