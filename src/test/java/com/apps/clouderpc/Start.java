/*
 * Boots the launcher activity with the shipped definition and reports what the first screen shows.
 * It prints every tab label, the action bar title and each visible text in the content frame, then
 * renders the window to a PNG file. The NATIVE graphics mode lets drawing produce real pixels, and
 * the two shadows let TabHost build real tab views whose labels can be read.
 */
package com.apps.clouderpc;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app under Robolectric, the device's stand-in: the launcher activity with the shipped
 * app definition and the real tab bar. Prints the tabs and the texts of the page shown and draws
 * the screen to target/start.png. Run with: mvn -q test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = {TestSupport.RealTabHost.class, TestSupport.RealTabSpec.class})
public class Start {
    @Test
    public void start() throws Exception {
        AppsBuilderFragmentActivityTab activity = Robolectric.setupActivity(AppsBuilderFragmentActivityTab.class);
        // Idling runs the pending fragment work, so the content frame holds the first page before
        // it is read.
        shadowOf(Looper.getMainLooper()).idle();
        TabWidget tabs = ((TabHost) activity.findViewById(android.R.id.tabhost)).getTabWidget();
        for (int i = 0; i < tabs.getTabCount(); i++) {
            System.out.println("tab: " + ((TextView) tabs.getChildTabViewAt(i).findViewById(android.R.id.title)).getText());
        }
        System.out.println("title: " + activity.getSupportActionBar().getTitle());
        printTexts(activity.findViewById(R.id.content_frame));
        View root = activity.getWindow().getDecorView();
        // The bitmap matches the decor view's laid-out size, so the whole window is drawn.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // FileOutputStream does not create directories, so target must already exist. The try
        // block closes the stream even if compress fails.
        try (FileOutputStream out = new FileOutputStream("target/start.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("saved target/start.png");
    }

    // Walks the tree depth-first. A TextView is printed only when isShown, meaning it and every
    // ancestor are visible and attached. ViewGroups are always descended, so hidden texts inside
    // them are skipped only by that check.
    private static void printTexts(View view) {
        if (view instanceof TextView && view.isShown()) {
            System.out.println("text: " + ((TextView) view).getText());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
