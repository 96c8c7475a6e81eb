/*
 * Wraps the Google Maps support fragment and lays a transparent, full-size frame over the map view
 * it creates, so touches on the map can be watched without being consumed. The overlay reports
 * down, up, pointer-up and cancel events to touchCallback. On a down it also disables
 * refreshLayout, so a drag on the map is not taken as a pull-to-refresh. When touchCallback is
 * null the overlay reports nothing. While a callback is set, refreshLayout must not be null.
 */
package com.lorveria.securitaseuropenew.Controls;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.google.android.gms.maps.SupportMapFragment;

public class CustomMapFragment extends SupportMapFragment {
    private TouchCallback touchCallback;
    public RefreshLayout refreshLayout;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {

        View layout = super.onCreateView(inflater, parent, savedInstanceState);

        // Transparent overlay on top of the map that reports touches
        TouchInterceptLayout frameLayout = new TouchInterceptLayout(getActivity());
        // A transparent background keeps the map underneath fully visible through the overlay.
        frameLayout.setBackgroundColor(getResources().getColor(android.R.color.transparent));

        ((ViewGroup) layout).addView(frameLayout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        // The overlay was added last, so it sits on top and is the first child to see each touch.
        return layout;
    }

    public class TouchInterceptLayout extends FrameLayout {

        public TouchInterceptLayout(Context context) {
            super(context);
        }

        @Override
        public boolean dispatchTouchEvent(MotionEvent ev) {

            // With no callback registered, events pass straight through to the map.
            if (touchCallback == null) {
                return false;
            }

            // getActionMasked strips the pointer index, so ACTION_POINTER_UP matches whichever
            // finger is lifted.
            switch (ev.getActionMasked()) {
                case MotionEvent.ACTION_DOWN: {
                    touchCallback.onTouch();
                    // Stops the surrounding swipe-to-refresh from starting while the user pans the
                    // map.
                    refreshLayout.setEnabled(false);
                    break;
                }

                case MotionEvent.ACTION_UP: {
                    touchCallback.onTouch();
                    break;
                }

                case MotionEvent.ACTION_POINTER_UP: {
                    touchCallback.onTouch();
                    break;
                }

                case MotionEvent.ACTION_CANCEL: {
                    touchCallback.onTouch();
                    break;
                }
            }
            // Returning false declines every event, so the parent goes on to dispatch it to the
            // map below.
            return false;
        }
    }

    /**
     * Receives a bare notification with no event details, once per handled touch action.
     */
    public interface TouchCallback {
        void onTouch();
    }
}
