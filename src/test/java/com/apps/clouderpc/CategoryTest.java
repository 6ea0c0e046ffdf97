/*
 * Drives the tab launcher activity with a definition of two top-level pages, a category Home and a
 * Contact page, and checks how a category page lists its children and what a tap on each kind of
 * child does. The kinds covered are opening in the same tab, going back, a disabled child, a
 * tabletContent child that opens a new activity, and a web child. startTheApp writes the
 * definition before creating the activity, so each test starts from a fresh Home list. The helpers
 * content, shown and row read whatever the content frame holds at the moment they are called.
 */
package com.apps.clouderpc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CategoryTest {
    /**
     * Each of Home's four children covers one case. Products has a description and a child of its
     * own, News is a web page with a url, Offices sets tabletContent, and Closed is disabled
     * through pageoption and hides its description through layoutoption.
     */
    private static final String HOME = "{\"nome\": \"Home\", \"img\": \"\", \"type\": \"category\", \"layout\": \"list\", \"categories\": ["
            + "{\"nome\": \"Products\", \"descrizione\": \"What we offer\", \"img\": \"\", \"type\": \"category\", \"layout\": \"list\","
            + " \"categories\": [{\"nome\": \"ERP\", \"img\": \"\"}]},"
            + "{\"nome\": \"News\", \"img\": \"\", \"type\": \"web\", \"url\": \"https://www.example.com/news\"},"
            + "{\"nome\": \"Offices\", \"img\": \"\", \"type\": \"category\", \"tabletContent\": true, \"categories\": [{\"nome\": \"Milan\", \"img\": \"\"}]},"
            + "{\"nome\": \"Closed\", \"descrizione\": \"Soon\", \"img\": \"\", \"type\": \"category\", \"pageoption\": {\"disabled\": 1},"
            + " \"layoutoption\": {\"hideDescription\": 1}}]}";
    /**
     * The second top-level entry, so the Contact page becomes tab index 1.
     */
    private static final String CONTACT = "{\"nome\": \"Contact\", \"img\": \"\", \"type\": \"contact\", \"layout\": \"list\", \"categories\": ["
            + "{\"nome\": \"Phone\", \"descrizione\": \"+39 02 0000000\", \"img\": \"\"}]}";

    private AppsBuilderFragmentActivityTab activity;

    @Before
    public void startTheApp() throws Exception {
        // The definition has to be replaced before setupActivity, because the activity builds its
        // tabs and first page while it is being set up.
        TestSupport.definition("[" + HOME + "," + CONTACT + "]");
        activity = Robolectric.setupActivity(AppsBuilderFragmentActivityTab.class);
    }

    /**
     * This frame holds the view of the page currently shown, so what it returns changes after
     * every tap, back press or tab switch.
     */
    private ViewGroup content() {
        return (ViewGroup) activity.findViewById(R.id.content_frame);
    }

    private Fragment shown() {
        return activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    /**
     * Walks only the row views the ListView has built. It matches on the exact text of each row's
     * R.id.title and throws an AssertionError naming the title, so a missing row fails the test
     * instead of returning null.
     */
    private View row(String title) {
        ListView list = (ListView) content().findViewById(android.R.id.list);
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView text = (TextView) list.getChildAt(i).findViewById(R.id.title);
            if (text.getText().toString().equals(title)) {
                return list.getChildAt(i);
            }
        }
        throw new AssertionError("no row " + title);
    }

    @Test
    public void aCategoryPageListsItsChildren() {
        ListView list = (ListView) content().findViewById(android.R.id.list);
        // getChildCount counts only built rows, so this also expects all four children of Home to
        // be laid out at once.
        assertEquals(4, list.getChildCount());
        assertEquals("What we offer", ((TextView) row("Products").findViewById(R.id.description)).getText().toString());
        // Closed has a description, but hideDescription makes its description view GONE.
        assertEquals(View.GONE, row("Closed").findViewById(R.id.description).getVisibility());
    }

    @Test
    public void aTappedItemOpensInTheTabAndBackReturnsToTheList() {
        // The tap is dispatched from the root view as a real down/up pair, so it goes through the
        // list's own click handling.
        TestSupport.tap(row("Products"));
        assertEquals("Products", activity.getSupportActionBar().getTitle());
        // One child means the Products page replaced the list in the frame instead of being added
        // next to it.
        assertEquals(1, content().getChildCount());
        assertEquals("ERP", ((TextView) content().findViewById(R.id.title)).getText().toString());

        activity.onBackPressed();
        // Back is processed through the main looper, and idling lets the pop finish before the
        // title and list are read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Home", activity.getSupportActionBar().getTitle());
        assertEquals(4, ((ListView) content().findViewById(android.R.id.list)).getChildCount());

        // A disabled page takes no tap.
        TestSupport.tap(row("Closed"));
        assertEquals("Home", activity.getSupportActionBar().getTitle());
        // The earlier back press emptied the stack, so a count of zero shows that the tap on
        // Closed pushed nothing.
        assertEquals(0, activity.getSupportFragmentManager().getBackStackEntryCount());
    }

    @Test
    public void aTabletContentItemOpensInANewActivity() {
        TestSupport.tap(row("Offices"));
        // Robolectric records the started intent instead of launching it, and the test builds that
        // activity itself.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(AppsBuilderFragmentActivity.class.getName(), intent.getComponent().getClassName());
        assertTrue(intent.getBooleanExtra("isSecondaryActivity", false));

        // Building the recorded intent shows that it carries enough to rebuild the Offices page,
        // with its child Milan, in the new activity.
        AppsBuilderFragmentActivity offices = Robolectric.buildActivity(AppsBuilderFragmentActivity.class, intent).setup().get();
        assertEquals("Offices", offices.getSupportActionBar().getTitle());
        assertEquals("Milan", ((TextView) offices.findViewById(R.id.content_frame).findViewById(R.id.title)).getText().toString());
    }

    @Test
    public void aWebItemShowsItsAddress() {
        TestSupport.tap(row("News"));
        assertTrue(shown() instanceof AppsBuilderFragmentWebView);
        // The shadow WebView records the URL it was asked to load, which must be the item's url
        // unchanged.
        assertEquals("https://www.example.com/news", shadowOf((WebView) shown().getView()).getLastLoadedUrl());
        assertEquals("News", activity.getSupportActionBar().getTitle());
    }

    @Test
    public void theContactPageShowsItsItems() {
        ((TabHost) activity.findViewById(android.R.id.tabhost)).setCurrentTab(1);
        // Switching tabs commits its fragment on the main looper, so idle runs it before the frame
        // is inspected.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shown() instanceof AppsBuilderFragmentContact);
        assertEquals("Phone", ((TextView) content().findViewById(R.id.title)).getText().toString());
        assertEquals("+39 02 0000000", ((TextView) content().findViewById(R.id.description)).getText().toString());
    }
}
