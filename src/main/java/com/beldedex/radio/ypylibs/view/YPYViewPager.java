/*
 * A ViewPager with a switch that, when turned off, declines touches so swiping no longer changes
 * pages.
 */
package com.beldedex.radio.ypylibs.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

/**
 * ViewPager whose swiping can be switched off.
 */
public class YPYViewPager extends ViewPager {
    /**
     * Starts enabled, so the pager behaves like a plain ViewPager until told otherwise.
     */
    private boolean pagingEnabled = true;

    public YPYViewPager(Context context) {
        super(context);
    }

    public YPYViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setPagingEnabled(boolean enabled) {
        pagingEnabled = enabled;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        return pagingEnabled && super.onTouchEvent(ev);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Returning false here lets child views keep the gesture instead of the pager taking it
        // over for a drag.
        return pagingEnabled && super.onInterceptTouchEvent(ev);
    }
}
