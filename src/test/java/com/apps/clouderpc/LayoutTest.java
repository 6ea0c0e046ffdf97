/*
 * Opens one category page at a time in a secondary activity, through TestSupport.open, and checks
 * how the layout name and layoutoption choose and style its view. The options covered are list,
 * gallery, gridN, a horizontally paged grid with page dots, per-cell colours, margins and hidden
 * parts, and where a sideways drag settles. page builds each page's JSON, and every test reads
 * views straight from the resulting activity.
 */
package com.apps.clouderpc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LayoutTest {
    /**
     * Builds a category page whose items are named "Item i" with image "/img/i.png". layoutoption
     * is spliced in raw, so "null" gives a JSON null. extra is appended inside item 1 only, so it
     * must start with a comma. For example, page("list", "null", 2, "") yields two items, Item 0
     * and Item 1.
     */
    private static String page(String layout, String layoutoption, int items, String extra) {
        StringBuilder children = new StringBuilder();
        for (int i = 0; i < items; i++) {
            children.append(i == 0 ? "" : ",").append("{\"nome\": \"Item ").append(i).append("\", \"img\": \"/img/").append(i)
                    .append(".png\"").append(i == 1 ? extra : "").append("}");
        }
        return "{\"nome\": \"Page\", \"type\": \"category\", \"layout\": \"" + layout + "\", \"layoutoption\": " + layoutoption
                + ", \"categories\": [" + children + "]}";
    }

    @Test
    public void theLayoutNameChoosesTheView() throws Exception {
        View list = TestSupport.open(page("list", "null", 3, "")).findViewById(android.R.id.list);
        assertTrue(list instanceof ListView);
        assertEquals(3, ((ListView) list).getChildCount());

        GridView gallery = (GridView) TestSupport.open(page("gallery", "null", 3, "")).findViewById(android.R.id.list);
        // In a gallery the cell's root view is the image itself, with no title row around it.
        assertEquals(R.id.image, gallery.getChildAt(0).getId());

        // The digit in grid3 sets the column count, and all seven cells are built.
        GridView grid = (GridView) TestSupport.open(page("grid3", "null", 7, "")).findViewById(android.R.id.list);
        assertEquals(3, grid.getNumColumns());
        assertEquals(7, grid.getChildCount());

        // The test expects cells of 2 columns by 2 rows, so 4 items a page, and with 9 items
        // ceil(9/4) = 3 pages, hence three dots.
        AppsBuilderFragmentActivity sideways = TestSupport.open(page("grid2", "{\"scroll\": \"horizontal\", \"rows\": 2}", 9, ""));
        assertTrue(sideways.findViewById(R.id.lowpanelH) instanceof ViewPagerCompatHorizontalScrollView);
        assertEquals(3, ((LinearLayout) sideways.findViewById(R.id.page_indicator)).getChildCount());
        // Tag 8 is the last item's position, so items on the third page are built too, not only
        // the visible one.
        assertNotNull(sideways.findViewById(R.id.lowpanelH).findViewWithTag(8));
    }

    @Test
    public void cellOptionsTakeEffect() throws Exception {
        // hideimg and cell_margin apply to every cell, and the colour scheme alternates between
        // cells. The extra hides only item 1's title through its own layoutoption.
        GridView grid = (GridView) TestSupport.open(page("grid2", "{\"hideimg\": true, \"cell_margin\": [5, 0, 0, 0],"
                + " \"colorscheme\": {\"col_odd_bgcolor\": \"#ff0000\", \"col_even_bgcolor\": \"#0000ff\"}}", 2,
                ", \"layoutoption\": {\"hideTitle\": 1}")).findViewById(android.R.id.list);
        View first = grid.getChildAt(0).findViewById(R.id.item);
        View second = grid.getChildAt(1).findViewById(R.id.item);
        // The first cell takes col_odd_bgcolor and the second col_even_bgcolor, each as an opaque
        // ARGB colour.
        assertEquals(0xffff0000, ((ColorDrawable) first.getBackground()).getColor());
        assertEquals(0xff0000ff, ((ColorDrawable) second.getBackground()).getColor());
        // The first cell_margin value, 5, arrives unchanged as the top margin.
        assertEquals(5, ((RelativeLayout.LayoutParams) first.getLayoutParams()).topMargin);
        assertEquals(View.GONE, first.findViewById(R.id.image).getVisibility());
        assertEquals(View.VISIBLE, first.findViewById(R.id.title).getVisibility());
        // The per-item hideTitle hides item 1's title while item 0 keeps its own.
        assertEquals(View.GONE, second.findViewById(R.id.title).getVisibility());
    }

    @Test
    public void pageDotsMarkThePageThatASidewaysScrollSettlesOn() throws Exception {
        // Here there are 2 columns by 1 row, so 2 items a page, and 10 items give 5 pages and 5
        // dots.
        AppsBuilderFragmentActivity activity = TestSupport.open(page("grid2", "{\"scroll\": \"horizontal\", \"rows\": 1}", 10, ""));
        ViewPagerCompatHorizontalScrollView pager = (ViewPagerCompatHorizontalScrollView) activity.findViewById(R.id.lowpanelH);
        LinearLayout dots = (LinearLayout) activity.findViewById(R.id.page_indicator);
        assertEquals(5, dots.getChildCount());
        int width = pager.getWidth();

        // From page 1, a finger drags 0.8 of a page further and lets go.
        pager.scrollTo(width, 0);
        long now = SystemClock.uptimeMillis();
        // The x values move left by 280 pixels, 100 ms apart. The last move and the up both stay
        // at 20, so the finger is still when it lifts.
        int[] xs = {300, 280, 20, 20};
        int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP};
        for (int i = 0; i < xs.length; i++) {
            pager.dispatchTouchEvent(MotionEvent.obtain(now, now + 100 * i, actions[i], xs[i], 10, 0));
        }
        // Two seconds of looper time let the settling scroll run to its end.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));

        // The drag carries the pager on to page 2 instead of back to page 1.
        assertEquals(2 * width, pager.getScrollX());
        // Dot 2 differs from dot 0, while dots 0 and 1 share a colour, so the mark sits on the
        // settled page alone among those checked.
        int marked = ((ColorDrawable) dots.getChildAt(2).getBackground()).getColor();
        assertTrue(marked != ((ColorDrawable) dots.getChildAt(0).getBackground()).getColor());
        assertEquals(((ColorDrawable) dots.getChildAt(0).getBackground()).getColor(),
                ((ColorDrawable) dots.getChildAt(1).getBackground()).getColor());
    }
}
