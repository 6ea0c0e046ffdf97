package com.apps.clouderpc;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.TabHost;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.util.Map;
import java.util.concurrent.Callable;

import org.json.JSONObject;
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
        json.put("categories", new org.json.JSONArray(categories));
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

    /** Idles the main looper, where Volley answers, until done holds or ten seconds pass. */
    static void idleUntil(Callable<Boolean> done) throws Exception {
        for (int i = 0; i < 200 && !done.call(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
