/*
 * Turns the page element passed in the "json" argument into a web page. onCreate parses that
 * argument once and falls back to an empty object when it is not valid JSON. Each onCreateView
 * then builds a WebView, loads the element's "url" and sets the action bar title, so the host
 * activity must be an ActionBarActivity.
 */
package com.apps.clouderpc;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBarActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A "web" page: shows its "url" in a WebView, titled with its "nome".
 */
public class AppsBuilderFragmentWebView extends Fragment {
    private JSONObject json;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            json = new JSONObject(getArguments().getString("json"));
        } catch (JSONException e) {
            json = new JSONObject();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A new WebView is made on each view creation, so the page loads again whenever its view
        // is rebuilt.
        WebView webView = new WebView(getActivity());
        // Links open in the page, not in a browser.
        webView.setWebViewClient(new WebViewClient());
        webView.loadUrl(json.optString("url"));
        updateActionBarTitle();
        return webView;
    }

    public void updateActionBarTitle() {
        ((ActionBarActivity) getActivity()).getSupportActionBar().setTitle(json.optString("nome"));
    }
}
