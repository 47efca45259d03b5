/*
 * Robolectric tests of how the monitor measures scrolling smoothness on a page holding a 300-row
 * list. Each test opens that page, builds touch gestures from explicit down and move events sent
 * through the window callback, and steps the shared simulated clock with Host.advance. The tests
 * then read the monitor's SmoothCalculate and LoadTimeCalculate fields and the runtime info the
 * Recorder receives at pause. They check the detail reports for the load and the drag, the frame
 * sample arrays, how slow frames are filed by frames dropped, and that a tiny move, or a drag over
 * a page without a list, is not counted.
 */
package com.taobao.onlinemonitor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ArrayAdapter;

import java.time.Duration;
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
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;

/** Smoothness of drags and flings on a page's list. */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestApp.class, instrumentedPackages = "com.taobao.onlinemonitor")
public class SmoothTest {
    /**
     * Registered for every listener before each test; the tests read the runtime info handed over
     * at pause from its paused field.
     */
    private Recorder rec;

    @Before
    public void setUp() throws Exception {
        // Waits for the monitor's worker before the recorder registers, so each test starts
        // against a running monitor.
        Host.awaitWorker();
        rec = new Recorder().registerAll();
    }

    @After
    public void tearDown() {
        // Stops the monitor after each test; StartTest relies on init building a new one after
        // this stop.
        Host.stop();
    }

    /** A page with a long list, loaded. */
    private static ActivityController<TestApp.OtherActivity> openList() {
        // setup() runs the page through create, start and resume, so it is showing before the list
        // gets rows.
        ActivityController<TestApp.OtherActivity> page = Robolectric.buildActivity(TestApp.OtherActivity.class).setup();
        List<String> rows = new ArrayList<String>();
        for (int i = 0; i < 300; i++) {
            rows.add("row " + i);
        }
        // Three hundred rows make the list much taller than the screen, so a 400 px drag really
        // scrolls it.
        page.get().list.setAdapter(new ArrayAdapter<String>(page.get(), android.R.layout.simple_list_item_1, rows));
        // Gives the load 1500 ms to finish and be reported before any touch, which the first
        // test's "smoothDetail 0" entry depends on.
        Host.advance(1500);
        return page;
    }

    private static void touch(Activity activity, long down, int action, float x, float y) {
        // Every event of one gesture shares the down time, while its event time is the current
        // simulated clock; the event is recycled once dispatched.
        MotionEvent ev = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, x, y, 0);
        activity.getWindow().getCallback().dispatchTouchEvent(ev);
        ev.recycle();
    }

    /** A finger put down on the view, moved up by steps px every frameMs, and lifted. */
    private static void drag(Activity activity, View view, int steps, int step, long frameMs) {
        int[] at = new int[2];
        view.getLocationOnScreen(at);
        float x = at[0] + view.getWidth() / 2f;
        // Starts at the horizontal centre, three quarters of the way down, so the upward moves
        // stay inside the view: 10 steps of 40 px move 400 px.
        float y = at[1] + view.getHeight() * 3 / 4f;
        long down = SystemClock.uptimeMillis();
        touch(activity, down, MotionEvent.ACTION_DOWN, x, y);
        for (int i = 1; i <= steps; i++) {
            // The clock moves frameMs between moves, so each step stands for one frame of that
            // length.
            Host.advance(frameMs);
            touch(activity, down, MotionEvent.ACTION_MOVE, x, y - i * step);
        }
        touch(activity, down, MotionEvent.ACTION_UP, x, y - steps * step);
    }

    @Test
    public void aDragAndFlingOnAListIsMeasuredAndToldToTheDetailListener() {
        // Registered before the page opens, because the load is reported as soon as it is found,
        // with no touch.
        assertTrue(OnLineMonitor.registerSmoothDetailListener(rec));
        ActivityController<TestApp.OtherActivity> page = openList();
        // The load is told when it is found, with no touch, and its samples are its own frames.
        OnLineMonitor.ActivityRuntimeInfo loaded = Host.monitor().mActivityRuntimeInfo;
        assertEquals("[smoothDetail 0 " + loaded.loadTime + "]", rec.all("smoothDetail").toString());
        short[] loadSamples = Host.monitor().mLoadTimeCalculate.frameTimes;
        // Samples fill the array up to activityLoadSmCount and the next slot stays 0, so the count
        // marks where the load's frames end.
        assertTrue(loadSamples[loaded.activityLoadSmCount - 1] > 0);
        assertEquals(0, loadSamples[loaded.activityLoadSmCount]);
        drag(page.get(), page.get().list, 10, 40, 20);
        // Three seconds leave time for the fling after the finger lifts to come to rest.
        Host.advance(3000);
        assertTrue(page.get().list.getFirstVisiblePosition() > 0);
        // Over once the finger is up and nothing moves.
        assertFalse(Host.monitor().mSmoothCalculate.mIsCalculating);
        page.pause();
        OnLineMonitor.ActivityRuntimeInfo info = rec.paused;
        // The drag and the fling that follows it count as one.
        assertEquals(1, info.dragFlingCount);
        assertTrue(info.avgSm > 0 && info.avgSm <= 60);
        assertTrue(info.activityTotalSmCount > 0);
        short[] samples = Host.monitor().mSmoothCalculate.mFrameTimes;
        assertTrue(samples[info.activityTotalSmCount - 1] > 0);
        assertEquals(0, samples[info.activityTotalSmCount]);
        // The page's load is told once, then the drag once it is over.
        assertEquals("[smoothDetail 0 " + info.loadTime + ", smoothDetail 1 " + info.activityTotalSmUsedTime + "]",
                rec.all("smoothDetail").toString());
    }

    @Test
    public void aSlowFrameIsFiledByFramesDroppedAndPauseEndsTheMeasurement() {
        // The step counts are cleared once the listeners have read them.
        final int[][] steps = new int[1][];
        // The listener keeps a clone, because the step counts are cleared after the listeners have
        // read them.
        OnLineMonitor.registerOnlineStatistics(new Recorder() {
            @Override
            public void onActivityPaused(Activity activity, OnLineMonitor.OnLineStat stat, OnLineMonitor.ActivityRuntimeInfo info) {
                steps[0] = info.activityBadSmoothStepCount.clone();
            }
        });
        ActivityController<TestApp.OtherActivity> page = openList();
        Activity activity = page.get();
        float x = activity.getWindow().getDecorView().getWidth() / 2f;
        long down = SystemClock.uptimeMillis();
        touch(activity, down, MotionEvent.ACTION_DOWN, x, 300);
        // Five moves 20 ms apart; the frame that started the measurement is not among the counted
        // ones.
        for (int i = 1; i <= 5; i++) {
            Host.advance(20);
            touch(activity, down, MotionEvent.ACTION_MOVE, x, 300 - i * 30);
        }
        // The main thread stalls for 80 ms in the middle of the drag.
        ShadowSystemClock.advanceBy(Duration.ofMillis(80));
        ShadowLooper.idleMainLooper();
        touch(activity, down, MotionEvent.ACTION_MOVE, x, 100);
        Host.advance(20);
        SmoothCalculate smooth = Host.monitor().mSmoothCalculate;
        assertTrue(smooth.mIsCalculating);
        page.pause();
        // The finger never lifts; pausing the page alone ends the measurement.
        assertFalse(smooth.mIsCalculating);
        OnLineMonitor.ActivityRuntimeInfo info = rec.paused;
        // Four frames of 20 ms after the one that started it, and the slow one.
        assertEquals(5, info.activityTotalSmCount);
        // Four frames of 20 ms plus the slow frame: 4 × 20 + 80 = 160 ms.
        assertEquals(160, info.activityTotalSmUsedTime);
        assertEquals(1, info.activityTotalBadSmCount);
        assertEquals(80, info.activityTotalBadSmUsedTime);
        // 80 ms is the time of five frames: four dropped.
        int[] expected = new int[20];
        // Index 3 is the slot for four dropped frames, so slot n - 1 holds the count for n frames
        // dropped.
        expected[3] = 1;
        assertArrayEquals(expected, steps[0]);
    }

    @Test
    public void onlyAMovePastTheSlopOverAListIsADrag() {
        ActivityController<TestApp.OtherActivity> page = openList();
        // One step of 2 px stays within the touch slop, so nothing is counted and no smooth time
        // is set.
        drag(page.get(), page.get().list, 1, 2, 20);
        SmoothCalculate smooth = Host.monitor().mSmoothCalculate;
        assertEquals(0, smooth.mDragFlingCount);
        assertEquals(0, smooth.mLastSmoothTime);
        ActivityController<TestApp.SplashActivity> text = Robolectric.buildActivity(TestApp.SplashActivity.class).setup();
        Host.advance(100);
        // Even a 400 px drag counts for nothing on a page that has no list.
        drag(text.get(), text.get().getWindow().getDecorView(), 10, 40, 20);
        assertEquals(0, smooth.mDragFlingCount);
        assertEquals(0, smooth.mLastSmoothTime);
    }
}
