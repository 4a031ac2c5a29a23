/*
 * Implements a minimal pager over a QuestionPagerAdapter. Pages are made through the adapter and
 * added as children once; after that they are only switched between VISIBLE and GONE, so a page
 * keeps its views and input when the pager moves on. The page changes only through setCurrentItem,
 * called directly or after a horizontal drag of more than a quarter of the width, and listeners
 * hear about selections, drag offsets and drag state.
 */
package com.ixtelin.androidsdk.plugins.survey.fragments;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows one page of its adapter at a time. The pages within the offscreen limit of the current one
 * are made and kept; a horizontal swipe moves one page.
 */
public class BaseViewPager extends FrameLayout {

    public interface PageChangeListener {
        void onPageSelected(int position);

        void onPageScrolled(int position, float positionOffset, int positionOffsetPixels);

        void onPageScrollStateChanged(int state);
    }

    public static final int SCROLL_STATE_IDLE = 0;
    public static final int SCROLL_STATE_DRAGGING = 1;

    private final List<PageChangeListener> listeners = new ArrayList<>();
    private QuestionPagerAdapter adapter;
    private int currentItem;
    private int offscreenPageLimit = 1;
    private float downX;

    public BaseViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setAdapter(QuestionPagerAdapter adapter) {
        this.adapter = adapter;
        // The adapter keeps this back-reference so that its refresh() can call populate after more
        // binders have been added.
        adapter.pager = this;
        removeAllViews();
        // A new adapter always starts on the first page and drops every child of the old one.
        currentItem = 0;
        populate();
    }

    public void addPageChangeListener(PageChangeListener listener) {
        listeners.add(listener);
    }

    public void setOffscreenPageLimit(int limit) {
        // Values below 1 become 1, so the pages on either side of the current one are always made
        // ahead of time.
        offscreenPageLimit = Math.max(limit, 1);
        populate();
    }

    public int getCurrentItem() {
        return currentItem;
    }

    public void setCurrentItem(int item) {
        // Requests that are out of range, for the current page, or made before an adapter is set
        // do nothing and fire no listener; a swipe past the first or last page ends here.
        if (adapter == null || item == currentItem || item < 0 || item >= adapter.getCount()) {
            return;
        }
        currentItem = item;
        populate();
        for (PageChangeListener listener : listeners) {
            listener.onPageSelected(item);
        }
    }

    void populate() {
        if (adapter == null) {
            return;
        }
        // Example: 4 pages, current 2 and limit 1 make pages 1 to 3; with no pages last is -1 and
        // the loop makes nothing.
        int last = Math.min(adapter.getCount() - 1, currentItem + offscreenPageLimit);
        for (int i = Math.max(0, currentItem - offscreenPageLimit); i <= last; i++) {
            LinearLayout page = adapter.makePage(i);
            // bind() hands back the same page every time, so a page already added has a parent and
            // is skipped; pages that fall out of the range stay as hidden children.
            if (page.getParent() == null) {
                addView(page);
            }
        }
        View current = adapter.getPageView(currentItem);
        // Only the current page is shown; with no pages getPageView returns null, so every child
        // is hidden.
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).setVisibility(getChildAt(i) == current ? VISIBLE : GONE);
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // ACTION_DOWN always passes through here first, so downX holds the start of every gesture;
        // a move is taken from the children only once it passes the touch slop, so taps still
        // reach options and buttons.
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            downX = event.getX();
        }
        return event.getActionMasked() == MotionEvent.ACTION_MOVE
                && Math.abs(event.getX() - downX) > ViewConfiguration.get(getContext()).getScaledTouchSlop();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // A positive dx means the finger moved left, toward the next page.
        float dx = downX - event.getX();
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_MOVE) {
            for (PageChangeListener listener : listeners) {
                listener.onPageScrollStateChanged(SCROLL_STATE_DRAGGING);
                // The offset is the share of the width dragged, e.g. 120 px on a 400 px pager
                // gives 0.3; the max with 1 avoids dividing by zero before layout.
                listener.onPageScrolled(currentItem, Math.abs(dx) / Math.max(getWidth(), 1), (int) dx);
            }
        } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            for (PageChangeListener listener : listeners) {
                listener.onPageScrollStateChanged(SCROLL_STATE_IDLE);
            }
            // Only a release past a quarter of the width turns the page, e.g. more than 100 px on
            // a 400 px pager; a cancel only ends the drag.
            if (action == MotionEvent.ACTION_UP && Math.abs(dx) > getWidth() / 4f) {
                setCurrentItem(currentItem + (dx > 0 ? 1 : -1));
            }
        }
        // Returning true keeps this view receiving the rest of the gesture.
        return true;
    }
}
