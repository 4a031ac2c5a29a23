/*
 * Wraps the base pager's touch handling in a flag that setPagingEnabled can change at any time.
 */
package com.ixtelin.androidsdk.plugins.survey.fragments;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * A pager whose swipe can be turned off, so that only the survey's buttons change the page.
 */
public class CustomViewPager extends BaseViewPager {
    private boolean pagingEnabled = true;

    public CustomViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setPagingEnabled(boolean enabled) {
        pagingEnabled = enabled;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // When the flag is off nothing is intercepted or consumed, so touches reach only the
        // pages' own views and a drag never turns the page.
        return pagingEnabled && super.onInterceptTouchEvent(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return pagingEnabled && super.onTouchEvent(event);
    }
}
