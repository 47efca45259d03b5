package com.taobao.onlinemonitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ArrayAdapter;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowChoreographer;

/** Job 15: smoothness of drags and flings on a page's list. */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestApp.class, instrumentedPackages = "com.taobao.onlinemonitor")
public class SmoothTest {
    private Recorder rec;

    @Before
    public void setUp() throws Exception {
        // Frames come as the clock moves, as on a device.
        ShadowChoreographer.setPaused(true);
        Host.awaitWorker();
        rec = new Recorder().registerAll();
    }

    @After
    public void tearDown() {
        Host.stop();
    }

    /** A page with a long list, loaded. */
    private static ActivityController<TestApp.OtherActivity> openList() {
        ActivityController<TestApp.OtherActivity> page = Robolectric.buildActivity(TestApp.OtherActivity.class).setup();
        List<String> rows = new ArrayList<String>();
        for (int i = 0; i < 300; i++) {
            rows.add("row " + i);
        }
        page.get().list.setAdapter(new ArrayAdapter<String>(page.get(), android.R.layout.simple_list_item_1, rows));
        Host.advance(1500);
        return page;
    }

    private static void touch(Activity activity, long down, int action, float x, float y) {
        MotionEvent ev = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, x, y, 0);
        activity.getWindow().getCallback().dispatchTouchEvent(ev);
        ev.recycle();
    }

    /** A finger put down on the view, moved up by steps px every frameMs, and lifted. */
    private static void drag(Activity activity, View view, int steps, int step, long frameMs) {
        int[] at = new int[2];
        view.getLocationOnScreen(at);
        float x = at[0] + view.getWidth() / 2f;
        float y = at[1] + view.getHeight() * 3 / 4f;
        long down = SystemClock.uptimeMillis();
        touch(activity, down, MotionEvent.ACTION_DOWN, x, y);
        for (int i = 1; i <= steps; i++) {
            Host.advance(frameMs);
            touch(activity, down, MotionEvent.ACTION_MOVE, x, y - i * step);
        }
        touch(activity, down, MotionEvent.ACTION_UP, x, y - steps * step);
    }

    @Test
    public void aDragAndFlingOnAListIsMeasuredAndToldToTheDetailListener() {
        assertTrue(OnLineMonitor.registerSmoothDetailListener(rec));
        ActivityController<TestApp.OtherActivity> page = openList();
        drag(page.get(), page.get().list, 10, 40, 20);
        System.out.println("calc " + Host.monitor().mSmoothCalculate.mIsCalculating + " " + rec.events);
        Host.advance(3000);
        System.out.println("calc " + Host.monitor().mSmoothCalculate.mIsCalculating + " pos " + page.get().list.getFirstVisiblePosition());
        page.pause();
        System.out.println("EV " + rec.events + " drag " + rec.paused.dragFlingCount + " avg " + rec.paused.avgSm + " tot " + rec.paused.activityTotalSmCount);
        assertEquals(1, rec.paused.dragFlingCount);
        assertTrue(rec.paused.avgSm > 0);
    }
}
