/*
 * Runs on a 1280x800dp landscape configuration and checks tablet page layouts. It covers the home
 * template chosen through the definition, the row pattern of each named template filled straight
 * through setTabletLayout, the portrait variant, and the tile mosaic built for a feed from a local
 * HTTP server. children builds category items, and only the first carries its own cell colours.
 * cellsPerRow reduces a filled template to a count of visible cells per row, and template fills
 * R.layout.tablet, handing back the outcome through a one-element array.
 */
package com.apps.clouderpc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.support.v7.widget.GridLayout;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land")
public class TabletTest {
    /**
     * Builds count category items named "Item 0" onward. Only item 0 gets bg_bgcolor and
     * title_color, so a test can compare a cell with its own colours against cells that fall back
     * to the resources. With count 0 it returns "[]".
     */
    private static String children(int count) {
        StringBuilder items = new StringBuilder("[");
        for (int i = 0; i < count; i++) {
            items.append(i == 0 ? "" : ",").append("{\"nome\": \"Item ").append(i).append("\", \"img\": \"\", \"type\": \"category\"")
                    .append(i == 0 ? ", \"cell\": {\"bg_bgcolor\": \"#123456\", \"title_color\": \"#ff0000\"}" : "").append("}");
        }
        return items.append("]").toString();
    }

    /** The visible cells of each row of a tablet template, as "1,2,2". */
    private static String cellsPerRow(View page) {
        // Assumes the first child of lowpanel is a TableLayout whose TableRows each wrap one
        // LinearLayout of cells. Only VISIBLE cells count, so GONE or INVISIBLE slots are left
        // out; for example, five items in creative1 give "1,2,2".
        TableLayout table = (TableLayout) ((ViewGroup) page.findViewById(R.id.lowpanel)).getChildAt(0);
        StringBuilder rows = new StringBuilder();
        for (int r = 0; r < table.getChildCount(); r++) {
            LinearLayout row = (LinearLayout) ((TableRow) table.getChildAt(r)).getChildAt(0);
            int visible = 0;
            for (int c = 0; c < row.getChildCount(); c++) {
                visible += (row.getChildAt(c).getVisibility() == View.VISIBLE) ? 1 : 0;
            }
            rows.append(r == 0 ? "" : ",").append(visible);
        }
        return rows.toString();
    }

    /**
     * setTabletLayout reports its outcome through a callback, and a lambda cannot assign a local,
     * so it writes into result[0]. Callers read result[0] right after this returns, so they expect
     * the callback to have run by then.
     */
    private static View template(AppsBuilderFragmentActivity activity, String name, String items,
            AppsBuilderApplication.ABResult[] result) throws Exception {
        View page = activity.getLayoutInflater().inflate(R.layout.tablet, null);
        new AppsBuilderAdapter(activity, R.layout.item, new JSONArray(items), null, false, false, false).setTabletLayout(
                activity, page, name, new AppsBuilderFragment(), success -> result[0] = success, false, false);
        return page;
    }

    @Test
    public void aTabletCategoryPageUsesTheHomeTemplate() throws Exception {
        // tablet_home_layout is set on the same definition object the app keeps, so the home page
        // uses the creative1 template.
        TestSupport.definition("[{\"nome\": \"Home\", \"img\": \"\", \"type\": \"category\", \"categories\": " + children(5) + "}]")
                .put("tablet_home_layout", "creative1");
        AppsBuilderFragmentActivityTab activity = Robolectric.setupActivity(AppsBuilderFragmentActivityTab.class);
        View page = activity.findViewById(R.id.content_frame);
        assertEquals("1,2,2", cellsPerRow(page));

        // Cells are tagged with their item index, so tag 0 is the item that has custom colours.
        View first = page.findViewWithTag(0);
        assertEquals(0xff123456, ((ColorDrawable) first.findViewById(R.id.item).getBackground()).getColor());
        assertTrue(first.getHeight() > 0);
        // The inner item must stretch to the full, nonzero height of its cell.
        assertEquals(first.getHeight(), first.findViewById(R.id.item).getHeight());
        assertEquals(0xffff0000, ((TextView) first.findViewById(R.id.title)).getCurrentTextColor());
        View second = page.findViewWithTag(1);
        // Item 1 has no cell options, so its background and title colour come from the tablet_home
        // colour resources.
        assertEquals(activity.getResources().getColor(R.color.tablet_home_cell_bg),
                ((ColorDrawable) second.findViewById(R.id.item).getBackground()).getColor());
        assertEquals(activity.getResources().getColor(R.color.tablet_home_title),
                ((TextView) second.findViewById(R.id.title)).getCurrentTextColor());

        // A click on the cell, after idling, opens Item 1 in the tab, which its title confirms.
        second.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Item 1", activity.getSupportActionBar().getTitle());
    }

    @Test
    public void eachTemplateFillsItsRows() throws Exception {
        AppsBuilderFragmentActivity activity = Robolectric.setupActivity(AppsBuilderFragmentActivity.class);
        AppsBuilderApplication.ABResult[] result = new AppsBuilderApplication.ABResult[1];
        // Each template's expected visible cells per row for five items in landscape.
        String[][] expected = {{"standard", "4,1"}, {"creative1", "1,2,2"}, {"creative2", "2,3"},
            {"creative_alt", "1,1,1,1,1"}, {"creative_rect", "1,1,1,1,1"}, {"list_sx", "2,2,1"}, {"list_dx", "2,2,1"}};
        for (String[] template : expected) {
            View page = template(activity, template[0], children(5), result);
            assertEquals(template[0], template[1], cellsPerRow(page));
            // The first argument names the template in a failure message. SUCCESS is expected for
            // every filled template.
            assertEquals(AppsBuilderApplication.ABResult.SUCCESS, result[0]);
        }
        LinearLayout right = (LinearLayout) ((TableRow) ((TableLayout) ((ViewGroup) template(activity, "list_dx", children(5), result)
                .findViewById(R.id.lowpanel)).getChildAt(0)).getChildAt(0)).getChildAt(0);
        // The vertical bits of the gravity are masked out, so only list_dx's right alignment of
        // its first row is compared.
        assertEquals(Gravity.RIGHT, right.getGravity() & Gravity.HORIZONTAL_GRAVITY_MASK);

        // An empty item array must report FAILED and leave lowpanel with no children.
        View empty = template(activity, "standard", "[]", result);
        assertEquals(AppsBuilderApplication.ABResult.FAILED, result[0]);
        assertEquals(0, ((ViewGroup) empty.findViewById(R.id.lowpanel)).getChildCount());
    }

    @Test
    @Config(qualifiers = "w800dp-h1280dp-port")
    public void portraitTemplatesHoldThreeCellsARow() throws Exception {
        AppsBuilderFragmentActivity activity = Robolectric.setupActivity(AppsBuilderFragmentActivity.class);
        // The method's qualifiers override the class ones. In portrait the standard template puts
        // three cells in a row, so five items give "3,2" instead of "4,1".
        assertEquals("3,2", cellsPerRow(template(activity, "standard", children(5), new AppsBuilderApplication.ABResult[1])));
    }

    /**
     * A blank square PNG of the given side, served as a thumbnail.
     */
    private static byte[] png(int width) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Bitmap.createBitmap(width, width, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    @Test
    public void aTabletFeedIsATileMosaic() throws Exception {
        Map<String, byte[]> files = new HashMap<>();
        files.put("/big.png", png(700));
        files.put("/small.png", png(100));
        // Six feed items: A has the 700-pixel thumb, B the 100-pixel one, C an empty thumb, and D
        // to F none at all.
        files.put("/feed.json", ("{\"items\": [{\"title\": \"A\", \"thumb\": \"/big.png\"}, {\"title\": \"B\", \"thumb\": \"/small.png\"},"
                + "{\"title\": \"C\", \"thumb\": \"\"}, {\"title\": \"D\"}, {\"title\": \"E\"}, {\"title\": \"F\"}]}").getBytes("UTF-8"));
        HttpServer server = TestSupport.serve(files);
        // The feed url is a path, requested from the server that serve registered as the app's
        // server.
        final AppsBuilderFragmentActivity activity = TestSupport.open("{\"nome\": \"Podcast\", \"type\": \"audio\", \"url\": \"/feed.json\"}");
        // The feed and the images arrive asynchronously, so this waits until the grid exists, tile
        // 0 holds a drawable and tile 1's image has a background.
        TestSupport.idleUntil(() -> activity.findViewById(R.id.lowpanel) != null
                && ((ViewGroup) activity.findViewById(R.id.lowpanel)).getChildCount() > 0
                && ((ImageView) activity.findViewById(R.id.lowpanel).findViewWithTag(0).findViewById(R.id.image)).getDrawable() != null
                && activity.findViewById(R.id.lowpanel).findViewWithTag(1).findViewById(R.id.image).getBackground() != null);
        server.stop(0);

        GridLayout grid = (GridLayout) ((ViewGroup) activity.findViewById(R.id.lowpanel)).getChildAt(0);
        // There are four columns and ten children for six items. The four children beyond the
        // items carry no item tag, which is why tag 6 is null, and child 6 holds an invisible
        // view.
        assertEquals(4, grid.getColumnCount());
        assertEquals(10, grid.getChildCount());
        // The base tile side is the screen width less 30, split in four with integer division. A
        // 1280-pixel width, for example, gives (1280 - 30) / 4 = 312.
        int base = (activity.getResources().getDisplayMetrics().widthPixels - 30) / 4;
        // Tile 0 is twice the base width, while tile 1 is one base tall.
        assertEquals(2 * base, grid.getChildAt(0).getLayoutParams().width);
        assertEquals(base, grid.getChildAt(1).getLayoutParams().height);
        assertNull(grid.findViewWithTag(6));
        assertEquals(View.INVISIBLE, ((ViewGroup) grid.getChildAt(6)).getChildAt(0).getVisibility());

        ImageView big = (ImageView) grid.findViewWithTag(0).findViewById(R.id.image);
        // The 700-pixel thumb is shown as the image drawable, but the 100-pixel one ends up only
        // as the view's background.
        assertEquals(700, ((BitmapDrawable) big.getDrawable()).getBitmap().getWidth());
        ImageView small = (ImageView) grid.findViewWithTag(1).findViewById(R.id.image);
        assertNull(small.getDrawable());
        assertNotNull(small.getBackground());
        // An item with an empty thumb still gets its tile and its title.
        assertEquals("C", ((TextView) grid.findViewWithTag(2).findViewById(R.id.title)).getText().toString());
    }
}
