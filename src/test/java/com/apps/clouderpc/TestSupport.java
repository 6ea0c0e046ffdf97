package com.apps.clouderpc;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TabHost;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/** What the tests share: the app, a local server, waiting for Volley. */
final class TestSupport {
    private TestSupport() {
    }

    /** Empty shadows, so that the real TabHost builds the tab bar. */
    @Implements(TabHost.class)
    public static class RealTabHost extends ShadowViewGroup {
    }

    @Implements(TabHost.TabSpec.class)
    public static class RealTabSpec {
    }

    static AppsBuilderApplication app() {
        return (AppsBuilderApplication) RuntimeEnvironment.getApplication();
    }

    /** The app definition that the app keeps: tests change it before the start. */
    static JSONObject definition(String categories) throws Exception {
        JSONObject json = app().getJsonApp(app());
        json.put("categories", new JSONArray(categories));
        return json;
    }

    /** Serves the paths on 127.0.0.1 at an ephemeral port, set as the app's server. */
    static HttpServer serve(final Map<String, byte[]> files) throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            byte[] body = files.get(exchange.getRequestURI().getPath());
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            if (body != null) {
                exchange.getResponseBody().write(body);
            }
            exchange.close();
        });
        server.start();
        PreferenceManager.getDefaultSharedPreferences(app()).edit()
                .putString("server", "http://127.0.0.1:" + server.getAddress().getPort()).commit();
        return server;
    }

    /** Opens the page in a new AppsBuilderFragmentActivity, as a tap on a "tabletContent" item does. */
    static AppsBuilderFragmentActivity open(String page) throws Exception {
        Fragment fragment = Utilities.getFragment(null, new JSONObject(page), new ArrayList<Integer>());
        Intent intent = new Intent(app(), AppsBuilderFragmentActivity.class).putExtra("isSecondaryActivity", true)
                .putExtra("fragmentClass", fragment.getClass().getName()).putExtras(fragment.getArguments());
        return Robolectric.buildActivity(AppsBuilderFragmentActivity.class, intent).setup().get();
    }

    /** A finger's tap in the middle of the view, through its parents' touch handling. */
    static void tap(View view) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        float x = at[0] + view.getWidth() / 2f;
        float y = at[1] + view.getHeight() / 2f;
        View root = view.getRootView();
        root.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        root.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /** Runs the main looper, where Volley answers, until done holds or ten seconds pass. */
    static void idleUntil(Callable<Boolean> done) throws Exception {
        for (int i = 0; i < 200 && !done.call(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(50);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
