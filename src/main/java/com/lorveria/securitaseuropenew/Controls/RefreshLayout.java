package com.lorveria.securitaseuropenew.Controls;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

public class RefreshLayout extends SwipeRefreshLayout {

    /**
     * The constructor is protected, so only this package or subclasses can create one.
     */
    protected RefreshLayout() {
        super(null, null);
    }
}
