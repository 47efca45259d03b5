/*
 * Drives a HomeActivity through boot, a touch, a pause and destruction, checking the lifecycle
 * callbacks, idle time, current page, touch flag and the record handed over on pause. A Recorder
 * registered for all listeners collects the events, and homeEvents cuts its lifecycle lines down
 * to the codes of the home page in order.
 */
package com.taobao.onlinemonitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/** A page's lifecycle, its idle time and its record on pause. */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestApp.class, instrumentedPackages = "com.taobao.onlinemonitor")
public class PageLifecycleTest {

    @After
    public void tearDown() {
        Host.stop();
    }

    /**
     * Keeps only HomeActivity's lifecycle lines and cuts each to its first five characters, so
     * "life1 HomeActivity" becomes "life1"; the codes are one digit, which makes five characters
     * the whole code.
     */
    private static List<String> homeEvents(Recorder recorder) {
        List<String> home = new ArrayList<String>();
        for (String e : recorder.all("life")) {
            if (e.endsWith("HomeActivity")) {
                home.add(e.substring(0, 5));
            }
        }
        return home;
    }

    @Test
    public void aPageGoesThroughItsLifecycleAndIsReportedOnPause() throws Exception {
        Host.awaitWorker();
        Recorder recorder = new Recorder().registerAll();
        ActivityController<TestApp.HomeActivity> home = Host.boot();
        Host.advance(3000);
        // Create, start and resume come first, and the idle callback (life0) follows once the page
        // has settled.
        assertEquals(Arrays.asList("life1", "life2", "life3", "life0"), homeEvents(recorder));
        assertTrue(Host.monitor().mActivityRuntimeInfo.idleTime > 0);
        assertSame(home.get(), OnLineMonitor.getCurrentActivity());
        assertTrue(OnLineMonitor.isInHomeActivity());

        assertFalse(OnLineMonitor.isActivityTouched());
        long now = SystemClock.uptimeMillis();
        // A down and an up sent to the decor view are what set the touched flag.
        home.get().getWindow().getDecorView().dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 5, 0));
        home.get().getWindow().getDecorView().dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 5, 5, 0));
        assertTrue(OnLineMonitor.isActivityTouched());

        Host.advance(1000);
        home.pause();
        OnLineMonitor.ActivityRuntimeInfo info = recorder.paused;
        assertEquals(TestApp.HomeActivity.class.getName(), info.activityName);
        // The stay covers the 3000 ms after boot plus the 1000 ms advanced here, hence at least
        // 4000.
        assertTrue(info.stayTime >= 4000);
        assertTrue(info.idleTime > 0);
        assertTrue(info.loadTime > 0);
        assertTrue(info.totalLayoutCount > 0);
        // Pausing the page clears the touched flag.
        assertFalse(OnLineMonitor.isActivityTouched());

        home.get().finish();
        home.stop().destroy();
        // Pause, stop and destroy follow in order, and afterwards no page is current.
        assertEquals(Arrays.asList("life1", "life2", "life3", "life0", "life4", "life5", "life6"), homeEvents(recorder));
        assertEquals(null, OnLineMonitor.getCurrentActivity());
    }
}
