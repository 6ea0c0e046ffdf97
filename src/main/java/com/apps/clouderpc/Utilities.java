package com.apps.clouderpc;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.TypedValue;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Helpers shared by the screens: device checks, the pages of the app definition, colours and
 * fonts.
 */
public class Utilities {
    /** Tabs that the tab bar holds; the fifth tab onward go into one "More" tab. */
    private static final int MAX_TABS = 5;

    private static JSONObject getJsonApp(Activity activity) {
        return ((AppsBuilderApplication) activity.getApplication()).getJsonApp(activity);
    }

    /** A screen whose smallest width is 600dp or more. */
    public static boolean isTablet(Activity activity) {
        return activity.getResources().getConfiguration().smallestScreenWidthDp >= 600;
    }

    public static int getScreenOrientation(Activity activity) {
        return activity.getResources().getConfiguration().orientation;
    }

    public static int getPixelsFromDips(Activity activity, int dips) {
        return (int) (dips * activity.getResources().getDisplayMetrics().density + 0.5f);
    }

    public static boolean hasHoneycombMR() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1;
    }

    public static boolean hasJellyBean() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN;
    }

    public static Bitmap resizeBitmap(Bitmap bitmap, int width, int height) {
        return Bitmap.createScaledBitmap(bitmap, width, height, true);
    }

    /** The tablet template: "tablet_home_layout" for tab pages, else "tablet_layout". */
    public static String getTabletLayout(Activity activity, boolean home) {
        return getJsonApp(activity).optString(home ? "tablet_home_layout" : "tablet_layout", "standard");
    }

    /**
     * The page for an element of the app definition, by its "type"; null for a type that has no
     * page. Its arguments hold the element ("json"), its path in the category tree and its
     * "tabletContent" flag.
     */
    public static Fragment getFragment(Activity activity, JSONObject elem, ArrayList<Integer> tree) {
        Fragment fragment;
        String type = elem.optString("type");
        if (type.equals("category")) {
            fragment = new AppsBuilderFragmentCategory();
        } else if (type.equals("audio")) {
            fragment = new AppsBuilderFragmentAudio();
        } else if (type.equals("contact")) {
            fragment = new AppsBuilderFragmentContact();
        } else if (type.equals("web")) {
            fragment = new AppsBuilderFragmentWebView();
        } else {
            return null;
        }
        Bundle args = new Bundle();
        args.putString("json", elem.toString());
        args.putIntegerArrayList("treeCategory", tree);
        args.putBoolean("tabletContent", elem.optBoolean("tabletContent"));
        fragment.setArguments(args);
        return fragment;
    }

    public static void startActivity(Activity activity, Intent intent, boolean finish, boolean clearTop) {
        if (clearTop) {
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        }
        activity.startActivity(intent);
        if (finish) {
            activity.finish();
        }
    }

    /**
     * With more than five top-level categories, moves the fifth onward into one new last category,
     * so that each fits a tab.
     */
    public static void prepareCategoriesToTab(Activity activity) {
        JSONObject jsonApp = getJsonApp(activity);
        JSONArray categories = jsonApp.optJSONArray("categories");
        if (categories == null || categories.length() <= MAX_TABS) {
            return;
        }
        try {
            JSONArray tabs = new JSONArray();
            JSONArray more = new JSONArray();
            for (int i = 0; i < categories.length(); i++) {
                (i < MAX_TABS - 1 ? tabs : more).put(categories.get(i));
            }
            tabs.put(new JSONObject().put("nome", activity.getString(R.string.more)).put("img", "")
                    .put("type", "category").put("categories", more));
            jsonApp.put("categories", tabs);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /** Shows the image at url; a path starting with "/" is on the server. */
    public static void setImageView(Activity activity, NetworkImageView imageView, String url) {
        if (url.startsWith("/")) {
            url = ((AppsBuilderApplication) activity.getApplication()).getServer() + url;
        }
        imageView.setImageUrl(url, AppsBuilderApplication.getImageLoader(activity));
    }

    /** Size and colour from the app definition's "styles"; forceBlackFont makes the text black. */
    public static void setFont(Activity activity, TextView textView, String style, boolean bold,
            boolean forceBlackFont) {
        JSONObject styles = getJsonApp(activity).optJSONObject("styles");
        JSONObject font = (styles != null) ? styles.optJSONObject(style) : null;
        if (font != null) {
            if (font.has("size")) {
                textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, (float) font.optDouble("size"));
            }
            int color = getFlatColor(font.optString("color", null), 1);
            if (color != 0) {
                textView.setTextColor(color);
            }
        }
        if (bold) {
            textView.setTypeface(textView.getTypeface(), Typeface.BOLD);
        }
        if (forceBlackFont) {
            textView.setTextColor(Color.BLACK);
        }
    }

    /**
     * "#rrggbb" with alpha 0 to 1 as an ARGB colour; 0 (no colour) for null, "#" or a colour that
     * can't be read.
     */
    public static int getFlatColor(String color, double alpha) {
        try {
            int rgb = Color.parseColor(color);
            return Color.argb((int) Math.round(alpha * 255), Color.red(rgb), Color.green(rgb), Color.blue(rgb));
        } catch (RuntimeException e) {
            return 0;
        }
    }

    /** The cell's own "bg_bgcolor" and "bg_bgalpha", else the tablet cell colour. */
    public static Drawable getTabletCellBgColor(Activity activity, boolean home, JSONObject cell) {
        int color = (cell != null) ? getFlatColor(cell.optString("bg_bgcolor", null), cell.optDouble("bg_bgalpha", 1)) : 0;
        if (color == 0) {
            color = activity.getResources().getColor(home ? R.color.tablet_home_cell_bg : R.color.tablet_cell_bg);
        }
        return new ColorDrawable(color);
    }

    /** The cell's own "title_color" and "title_alpha", else the tablet title colour. */
    public static int getTabletTitleColor(Activity activity, boolean home, JSONObject cell) {
        int color = (cell != null) ? getFlatColor(cell.optString("title_color", null), cell.optDouble("title_alpha", 1)) : 0;
        if (color == 0) {
            color = activity.getResources().getColor(home ? R.color.tablet_home_title : R.color.tablet_title);
        }
        return color;
    }

    public static int getTabletFeedBackground(Activity activity) {
        return activity.getResources().getColor(R.color.tablet_feed_bg);
    }
}
