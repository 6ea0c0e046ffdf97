package com.apps.clouderpc;

import android.app.Application;
import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.preference.PreferenceManager;
import android.support.v4.util.LruCache;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.Volley;

import java.io.InputStream;
import java.util.Scanner;

import org.json.JSONObject;

/**
 * Holds what the screens share: the app definition (assets/app.json), the server setting, the
 * Volley queue with its image loader, the media player and the layout flag.
 */
public class AppsBuilderApplication extends Application {

    public interface OnJobCompleteListener {
        void callback(ABResult success);
    }

    public enum ABResult {
        SUCCESS, FAILED
    }

    private JSONObject jsonApp;
    private RequestQueue requestQueue;
    private ImageLoader imageLoader;
    private MediaPlayer mediaPlayer;
    private boolean appLayoutTab;

    /**
     * The app definition, read once from assets/app.json; every call returns the same object.
     * Null when it can't be read.
     */
    public JSONObject getJsonApp(Context context) {
        if (jsonApp == null) {
            try {
                InputStream in = context.getAssets().open("app.json");
                jsonApp = new JSONObject(new Scanner(in, "UTF-8").useDelimiter("\\A").next());
                in.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return jsonApp;
    }

    /**
     * The server that "/" paths are relative to: the default shared preference "server", else
     * R.string.server.
     */
    public String getServer() {
        return PreferenceManager.getDefaultSharedPreferences(this).getString("server",
                getString(R.string.server));
    }

    private synchronized RequestQueue getRequestQueue() {
        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(this);
        }
        return requestQueue;
    }

    /**
     * The application's one image loader, with an in-memory bitmap cache, on its request queue.
     */
    public static ImageLoader getImageLoader(Context context) {
        AppsBuilderApplication app = (AppsBuilderApplication) context.getApplicationContext();
        if (app.imageLoader == null) {
            app.imageLoader = new ImageLoader(app.getRequestQueue(), new ImageLoader.ImageCache() {
                private final LruCache<String, Bitmap> cache = new LruCache<String, Bitmap>(50);

                @Override
                public Bitmap getBitmap(String url) {
                    return cache.get(url);
                }

                @Override
                public void putBitmap(String url, Bitmap bitmap) {
                    cache.put(url, bitmap);
                }
            });
        }
        return app.imageLoader;
    }

    public void addImageRequest(Context context, Request<?> request) {
        getRequestQueue().add(request);
    }

    public MediaPlayer getMediaPlayer() {
        if (mediaPlayer == null) {
            mediaPlayer = new MediaPlayer();
        }
        return mediaPlayer;
    }

    public boolean isAppLayoutTab() {
        return appLayoutTab;
    }

    public void setAppLayoutTab(boolean appLayoutTab) {
        this.appLayoutTab = appLayoutTab;
    }
}
