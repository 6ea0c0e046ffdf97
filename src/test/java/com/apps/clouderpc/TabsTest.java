/*
 * Uses the real TabHost to check the tab bar built from the definition's top-level pages. It
 * covers which pages become tabs, icons fetched from a local server, hidden labels, a sixth page
 * folded into a More tab, switching tabs, and getting the chosen tab back after the activity is
 * rebuilt. page builds an empty list page of a given type, and tabHost and shown read the current
 * bar and page.
 */
package com.apps.clouderpc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.util.Collections;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {TestSupport.RealTabHost.class, TestSupport.RealTabSpec.class})
public class TabsTest {
    // A top-level page with an empty image, list layout and no children, varied only by name and
    // type.
    private static String page(String name, String type) {
        return "{\"nome\": \"" + name + "\", \"img\": \"\", \"type\": \"" + type + "\", \"layout\": \"list\", \"categories\": []}";
    }

    private static TabHost tabHost(AppsBuilderFragmentActivityTab activity) {
        return (TabHost) activity.findViewById(android.R.id.tabhost);
    }

    private static Fragment shown(AppsBuilderFragmentActivityTab activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    @Test
    public void homeTabsShowEachPageWithItsIconFromTheServer() throws Exception {
        // A 10x10 PNG filled with red, served at the News page's img path.
        Bitmap red = Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888);
        red.eraseColor(0xffff0000);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        red.compress(Bitmap.CompressFormat.PNG, 100, png);
        HttpServer server = TestSupport.serve(Collections.singletonMap("/img/news.png", png.toByteArray()));
        TestSupport.definition("[" + page("Home", "category") + ", {\"nome\": \"Map\", \"img\": \"\", \"type\": \"map\"},"
                + "{\"nome\": \"News\", \"img\": \"/img/news.png\", \"type\": \"contact\", \"layoutoption\": {\"hideTitle\": 1}}]");

        final AppsBuilderFragmentActivityTab activity = Robolectric.setupActivity(AppsBuilderFragmentActivityTab.class);
        final TabWidget tabs = tabHost(activity).getTabWidget();
        // The icon downloads asynchronously, so this waits until tab 1's icon view has a drawable.
        TestSupport.idleUntil(() -> ((ImageView) tabs.getChildTabViewAt(1).findViewById(android.R.id.icon)).getDrawable() != null);
        server.stop(0);

        // Three pages give two tabs, so the map page gets no tab and News is tab 1.
        assertEquals(2, tabs.getTabCount());
        assertEquals("Home", ((TextView) tabs.getChildTabViewAt(0).findViewById(android.R.id.title)).getText().toString());
        // hideTitle leaves the News tab's label empty while its icon shows.
        assertEquals("", ((TextView) tabs.getChildTabViewAt(1).findViewById(android.R.id.title)).getText().toString());
        BitmapDrawable icon = (BitmapDrawable) ((ImageView) tabs.getChildTabViewAt(1).findViewById(android.R.id.icon)).getDrawable();
        // The 10-pixel image is shown 35 pixels wide, and the red centre pixel shows the scaled
        // icon is the one served.
        assertEquals(35, icon.getBitmap().getWidth());
        assertEquals(0xffff0000, icon.getBitmap().getPixel(5, 5));
        assertEquals(View.VISIBLE, tabs.getChildTabViewAt(1).findViewById(android.R.id.icon).getVisibility());
        assertTrue(shown(activity) instanceof AppsBuilderFragmentCategory);
        // The first tab's page is created with the argument home set to true.
        assertTrue(shown(activity).getArguments().getBoolean("home"));
        assertEquals("Home", activity.getSupportActionBar().getTitle());
    }

    @Test
    public void choosingATabShowsOnlyItsPageAndSixPagesFoldIntoMore() throws Exception {
        // The returned object is the definition the app keeps, so the test can read the folding
        // the activity does to it.
        JSONObject json = TestSupport.definition("[" + page("A", "category") + "," + page("B", "contact") + ","
                + page("C", "category") + "," + page("D", "category") + "," + page("E", "contact") + "," + page("F", "category") + "]");
        AppsBuilderFragmentActivityTab activity = Robolectric.setupActivity(AppsBuilderFragmentActivityTab.class);
        TabHost tabHost = tabHost(activity);

        // Six pages give five tabs. The definition is rewritten so that entry 4 is a More page
        // holding E and F, in order.
        assertEquals(5, tabHost.getTabWidget().getTabCount());
        JSONObject more = json.getJSONArray("categories").getJSONObject(4);
        assertEquals("More", more.getString("nome"));
        JSONArray moved = more.getJSONArray("categories");
        assertEquals("E", moved.getJSONObject(0).getString("nome"));
        assertEquals("F", moved.getJSONObject(1).getString("nome"));
        // A second call on the already folded definition leaves five entries, so it does not fold
        // More again.
        Utilities.prepareCategoriesToTab(activity);
        assertEquals(5, json.getJSONArray("categories").length());

        tabHost.setCurrentTab(1);
        shadowOf(Looper.getMainLooper()).idle();
        // Switching tabs replaces the frame's page instead of adding a second one.
        assertEquals(1, ((ViewGroup) activity.findViewById(R.id.content_frame)).getChildCount());
        assertTrue(shown(activity) instanceof AppsBuilderFragmentContact);
        assertEquals("B", activity.getSupportActionBar().getTitle());

        tabHost.setCurrentTab(4);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, ((ViewGroup) activity.findViewById(R.id.content_frame)).getChildCount());
        // The More tab's fragment is tagged "#" followed by its tab index.
        assertEquals("#4", shown(activity).getTag());
        assertEquals("More", activity.getSupportActionBar().getTitle());
    }

    @Test
    public void theChosenTabComesBackAfterARebuild() throws Exception {
        TestSupport.definition("[" + page("A", "category") + "," + page("B", "contact") + "," + page("C", "category") + "]");
        // The controller is kept so the same activity can be recreated with its saved state.
        ActivityController<AppsBuilderFragmentActivityTab> controller =
                Robolectric.buildActivity(AppsBuilderFragmentActivityTab.class).setup();
        tabHost(controller.get()).setCurrentTab(2);
        shadowOf(Looper.getMainLooper()).idle();

        // After recreate, tab 2 and page C must come back, with a single page in the frame.
        controller.recreate();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, tabHost(controller.get()).getCurrentTab());
        assertEquals("C", controller.get().getSupportActionBar().getTitle());
        assertEquals(1, ((ViewGroup) controller.get().findViewById(R.id.content_frame)).getChildCount());
    }
}
