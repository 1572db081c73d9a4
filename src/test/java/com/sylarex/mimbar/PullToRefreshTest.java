package com.sylarex.mimbar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.animation.Animation;
import android.webkit.WebView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;

/** Robolectric's touch slop is 16 px, so a pull is taken past 40 px. */
@RunWith(RobolectricTestRunner.class)
public class PullToRefreshTest {

    private MainActivity activity;
    private CustomSwipeRefreshLayout swipe;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        swipe = activity.findViewById(R.id.swipe_refresh);
    }

    private boolean intercepts(int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        return swipe.onInterceptTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    private void touch(int action, float y) {
        long now = SystemClock.uptimeMillis();
        swipe.onTouchEvent(MotionEvent.obtain(now, now, action, 100, y, 0));
    }

    @Test
    public void clearPullAtTopRefreshesWebView() throws Exception {
        assertFalse(intercepts(MotionEvent.ACTION_DOWN, 100, 100));
        assertTrue(intercepts(MotionEvent.ACTION_MOVE, 100, 141));
        touch(MotionEvent.ACTION_MOVE, 3000);
        touch(MotionEvent.ACTION_UP, 3000);
        assertTrue(swipe.isRefreshing());

        // Robolectric draws no frame, so the spinner's animation never ends by itself: end it.
        Field refreshListener = SwipeRefreshLayout.class.getDeclaredField("mRefreshListener");
        refreshListener.setAccessible(true);
        ((Animation.AnimationListener) refreshListener.get(swipe)).onAnimationEnd(null);
        WebView webView = activity.findViewById(R.id.web_view);
        assertEquals(1, shadowOf(webView).getReloadInvocations());
    }

    @Test
    public void leavesUpwardSidewaysShortAndScrolledPullsToWebView() throws Exception {
        // Upward: not taken, and the same stream can still be taken later.
        intercepts(MotionEvent.ACTION_DOWN, 100, 100);
        assertFalse(intercepts(MotionEvent.ACTION_MOVE, 100, 60));
        assertTrue(intercepts(MotionEvent.ACTION_MOVE, 100, 141));

        // Sideways: the whole stream is declined, until the next one starts.
        intercepts(MotionEvent.ACTION_DOWN, 100, 100);
        assertFalse(intercepts(MotionEvent.ACTION_MOVE, 150, 120));
        assertFalse(intercepts(MotionEvent.ACTION_MOVE, 150, 400));
        intercepts(MotionEvent.ACTION_UP, 150, 400);

        // Short: not taken until the pull passes 2.5 times the slop.
        intercepts(MotionEvent.ACTION_DOWN, 100, 100);
        assertFalse(intercepts(MotionEvent.ACTION_MOVE, 100, 139));
        assertTrue(intercepts(MotionEvent.ACTION_MOVE, 100, 141));

        // Scrolled page, as the page reports it.
        Page.call(() -> Page.bridge(activity).updateScrollState(true));
        intercepts(MotionEvent.ACTION_DOWN, 100, 100);
        assertFalse(intercepts(MotionEvent.ACTION_MOVE, 100, 200));
    }
}
