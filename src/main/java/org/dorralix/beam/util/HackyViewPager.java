/*
 * Wraps ViewPager's touch interception so that an IllegalArgumentException from it is swallowed.
 */
package org.dorralix.beam.util;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * The gallery's ViewPager. A pinch on a zoomable PhotoViewAttacher page can hand ViewPager a
 * pointer index it no longer tracks, and ViewPager then throws; such a touch is not intercepted.
 */
public class HackyViewPager extends ViewPager {

    public HackyViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        try {
            return super.onInterceptTouchEvent(ev);
        } catch (IllegalArgumentException e) {
            // Returning false lets the page keep handling the gesture instead of crashing.
            return false;
        }
    }
}
