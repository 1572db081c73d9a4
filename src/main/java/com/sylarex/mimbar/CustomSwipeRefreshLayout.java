package com.sylarex.mimbar;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

/**
 * Intercepts only a clear downward pull measured from where the touch started. Upward or mostly
 * horizontal movement stays with the child view.
 */
public class CustomSwipeRefreshLayout extends SwipeRefreshLayout {

    private float initialDownY;
    private float initialDownX;
    private int touchSlop;

    private boolean isDeclined = false; // Tracks if this specific touch stream is rejected


    public CustomSwipeRefreshLayout(Context context) {
        super(context);
        init(context);
    }

    public CustomSwipeRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        // The slop is already scaled for screen density. The downward-pull threshold below is 2.5
        // times it, so a slop of 8 px needs more than 20 px of pull.
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // A new touch stream started. Record starting coordinates and reset flag.
                initialDownX = ev.getX();
                initialDownY = ev.getY();
                isDeclined = false;
                // Falls through to super so SwipeRefreshLayout also sees the start of each stream.
                break;

            case MotionEvent.ACTION_MOVE:
                // If we already decided this is a horizontal scroll, reject
                // everything for the rest of this touch stream to protect the child view.
                if (isDeclined) {
                    return false;
                }

                // Both deltas are measured from ACTION_DOWN, not from the previous move, so they
                // grow over the whole gesture.
                float dx = Math.abs(ev.getX() - initialDownX);
                float dy = ev.getY() - initialDownY; // This will be positive for a downward pull

                // 1. Reject if user is swiping UP
                if (dy < 0) return false;

                // 2. Reject if it's a horizontal swipe (must be explicitly more vertical)
                if (dx > Math.abs(dy)) {
                    // For example, dx 30 and dy 20 declines the stream, while dx 10 and dy 20 goes
                    // on to the slop check. An upward move does not set this flag, so a stream can
                    // still be taken later.
                    isDeclined = true; // Mark as declined!
                    return false;
                }

                // 3. Reject if the vertical pull hasn't met the enlarged slop threshold yet,
                // so only a clear downward pull reaches SwipeRefreshLayout.
                if (dy < touchSlop * 2.5f) {
                    // isDeclined stays unset here, so a longer downward pull
                    // in the same stream can still be intercepted.
                    return false;
                }

                // A clear downward pull: only intercept when the child is at its top.
                if (canChildScrollUp()) {
                    return false;
                }
                break;

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Touch stream ended. Reset flag for the next stream.
                isDeclined = false;
                break;
        }

        // Fall back to SwipeRefreshLayout's default behavior
        return super.onInterceptTouchEvent(ev);
    }
}
