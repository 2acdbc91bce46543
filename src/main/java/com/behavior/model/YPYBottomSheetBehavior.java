/*
 * A BottomSheetBehavior subclass that adds no behaviour of its own: both constructors pass
 * straight to the superclass, the two-argument one being what layout inflation calls.
 */
package com.behavior.model;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.google.android.material.bottomsheet.BottomSheetBehavior;

// Named by the player sheet's app:layout_behavior.
public class YPYBottomSheetBehavior<V extends View> extends BottomSheetBehavior<V> {
    public YPYBottomSheetBehavior() {
        super();
    }

    public YPYBottomSheetBehavior(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
