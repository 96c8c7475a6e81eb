/*
 * A SwipeRefreshLayout subclass with no added behavior, used as the type that CustomMapFragment
 * disables during map touches.
 */
package com.lorveria.securitaseuropenew.Controls;

import android.content.Context;
import android.util.AttributeSet;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

public class RefreshLayout extends SwipeRefreshLayout {

    /**
     * The constructor that layout inflation calls.
     */
    public RefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
