/*
 * Snaps a HorizontalScrollView to whole pages of its own width. When a touch ends, the current
 * page is found by rounding scrollX over the width, and the view smooth-scrolls to that page's
 * start. setPageIndicator fills a given LinearLayout with one square view per page, and every
 * later scroll change recolours them: dark grey for the current page and light grey for the rest.
 */
package com.apps.clouderpc;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

/**
 * A sideways scroll that moves a page at a time: a scroll settles on the nearest page, and the
 * page indicator marks the page shown with one dot a page.
 */
public class ViewPagerCompatHorizontalScrollView extends HorizontalScrollView {
    private static final int DOT_DIPS = 8;
    private LinearLayout pageIndicator;

    public ViewPagerCompatHorizontalScrollView(Context context) {
        super(context);
    }

    public ViewPagerCompatHorizontalScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setPageIndicator(LinearLayout indicator, int pages) {
        pageIndicator = indicator;
        // Converts 8 dp to pixels and truncates the result: at density 1.5 each dot is 12 px, with
        // 6 px of margin on each side.
        int size = (int) (DOT_DIPS * getResources().getDisplayMetrics().density);
        for (int i = 0; i < pages; i++) {
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(size, size);
            params.setMargins(size / 2, 0, size / 2, 0);
            indicator.addView(new View(getContext()), params);
        }
        markPage(getCurrentPage());
    }

    private int getCurrentPage() {
        // Rounding picks the nearer page: with a width of 1080 px, scrollX 539 gives page 0 and
        // 540 gives page 1. A width of 0, as before layout, gives page 0.
        return (getWidth() == 0) ? 0 : Math.round((float) getScrollX() / getWidth());
    }

    private void markPage(int page) {
        for (int i = 0; i < pageIndicator.getChildCount(); i++) {
            pageIndicator.getChildAt(i).setBackgroundColor((i == page) ? Color.DKGRAY : Color.LTGRAY);
        }
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        // A scroll can happen before any indicator has been set.
        if (pageIndicator != null) {
            markPage(getCurrentPage());
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        boolean handled = super.onTouchEvent(ev);
        int action = ev.getActionMasked();
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            smoothScrollTo(getCurrentPage() * getWidth(), 0);
        }
        return handled;
    }
}
