/*
 * Tests how the monitor measures a page's load time, when it reports loadFinish and a view-tree
 * check, and how the boot commit uses the boot page's load time. Pages are opened through
 * Robolectric and driven with Host.advance; layouts are forced by requestLayout on OtherActivity's
 * list, and a global layout listener stamps the uptime of each layout so it can be compared with
 * the monitor's loadTime. setUp waits for the worker and registers a Recorder for all listeners,
 * whose lines and paused record are what the tests read.
 */
package com.taobao.onlinemonitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSystemClock;

/** Page load time and the view-tree check, and the boot commit that rests on them. */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestApp.class, instrumentedPackages = "com.taobao.onlinemonitor")
public class LoadTimeTest {
    /** A system call of the app, as the type-1 proxy sees it. */
    interface Starter {
        void startActivity();
    }

    private Recorder rec;

    @Before
    public void setUp() throws Exception {
        Host.awaitWorker();
        rec = new Recorder().registerAll();
    }

    @After
    public void tearDown() {
        Host.stop();
    }

    private static ActivityController<TestApp.OtherActivity> open() {
        // setup runs create, start, resume and visible on a new OtherActivity.
        return Robolectric.buildActivity(TestApp.OtherActivity.class).setup();
    }

    private static OnLineMonitor.ActivityRuntimeInfo info() {
        // The current page's runtime record, which the monitor fills while the page loads.
        return Host.monitor().mActivityRuntimeInfo;
    }

    @Test
    public void aSettledPageGetsItsLoadTimeAndBootCommitsWithIt() {
        ActivityController<TestApp.HomeActivity> home = Host.boot();
        Host.advance(1500);
        assertTrue(info().loadTime > 0);
        // The loadFinish line must carry the same loadTime the record holds.
        assertEquals("loadFinish HomeActivity " + info().loadTime, rec.all("loadFinish").get(0));
        assertEquals("[checkViewTree HomeActivity 1]", rec.all("checkViewTree").toString());
        OnLineMonitor monitor = Host.monitor();
        assertTrue(monitor.mBootActivityLoadTime > 0);
        home.pause();
        // The boot commit comes on pause as "statBoot used total", total being used plus the boot
        // page's load time; for example 800 used and 400 load gives "statBoot 800 1200".
        assertEquals("[statBoot " + monitor.mBootUsedTime + " " + (monitor.mBootUsedTime + monitor.mBootActivityLoadTime) + "]",
                rec.all("statBoot ").toString());
    }

    @Test
    public void pauseIsTheLastTryAndAPageThatNeverSettlesGetsAReason() {
        LoadTimeCalculate load = Host.monitor().mLoadTimeCalculate;
        ActivityController<TestApp.OtherActivity> page = open();
        // A hundred layouts 20 ms apart keep the page busy for about 2 s, so it never goes quiet
        // long enough to settle.
        for (int i = 0; i < 100; i++) {
            page.get().list.requestLayout();
            Host.advance(20);
        }
        page.pause();
        assertEquals(0, rec.count("loadFinish"));
        // No load time is set; loadRelason holds the reason instead, starting with
        // "layoutNotStop,layouts=".
        assertEquals(0, rec.paused.loadTime);
        assertTrue(rec.paused.loadRelason, rec.paused.loadRelason.startsWith("layoutNotStop,layouts="));

        page.stop().restart().resume();
        long shown = SystemClock.uptimeMillis();
        long[] last = new long[1];
        // The page is shown again with a fresh stamp, and this listener keeps the uptime of the
        // latest layout as the expected end of the load.
        page.get().getWindow().getDecorView().getViewTreeObserver().addOnGlobalLayoutListener(() -> last[0] = SystemClock.uptimeMillis());
        for (int i = 0; i < 20; i++) {
            page.get().list.requestLayout();
            Host.advance(20);
        }
        // Quiet for longer than a check period, shorter than the quiet time a load needs.
        Host.advance(load.checkInterval + 20);
        assertEquals(0, rec.count("loadFinish"));
        page.pause();
        // At pause the last layout ends the load, so loadTime is that layout's time less the shown
        // stamp, and only now is loadFinish reported.
        assertEquals(last[0] - shown, rec.paused.loadTime);
        assertEquals("[loadFinish OtherActivity " + rec.paused.loadTime + "]", rec.all("loadFinish").toString());
        // A load taken at pause gives view-tree check type 2, where a page that settled by itself
        // gave type 1.
        assertEquals("[checkViewTree OtherActivity 2]", rec.all("checkViewTree").toString());
    }

    @Test
    public void aStartActivityStampIsTheColdStartUnlessItIsStale() {
        OnLineMonitor monitor = Host.monitor();
        // A type 1 handler's proxy stamps mLoadTimeCalculate.startTime with the current uptime on
        // each call through it.
        Starter starter = (Starter) new OnLineMonitor.DynamicHandler(monitor, 1).newProxyInstance((Starter) () -> { });
        starter.startActivity();
        long stamp = monitor.mLoadTimeCalculate.startTime;
        assertEquals(SystemClock.uptimeMillis(), stamp);
        Host.advance(300);
        open();
        Host.advance(1500);
        assertEquals(stamp, info().startActivityTime);
        // The stamp, made 300 ms before the page opened, becomes its start, so the load time takes
        // in those 300 ms.
        assertTrue(info().loadTime >= 300);

        starter.startActivity();
        // Eleven seconds between stamp and page make the stamp stale: the start falls back to the
        // creation time and the load time stays short.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(11));
        open();
        Host.advance(1500);
        assertEquals(info().activityCreateTime, info().startActivityTime);
        assertTrue(info().loadTime > 0 && info().loadTime < 300);
    }

    @Test
    public void theLoadRunsToTheLastLayout() {
        ActivityController<TestApp.OtherActivity> page = open();
        final long[] last = new long[1];
        page.get().getWindow().getDecorView().getViewTreeObserver().addOnGlobalLayoutListener(() -> last[0] = SystemClock.uptimeMillis());
        for (int i = 0; i < 10; i++) {
            page.get().list.requestLayout();
            Host.advance(30);
        }
        Host.advance(2000);
        // Ten layouts 30 ms apart, then 2 s of quiet: the load runs from creation to the last
        // layout's stamp, not to when the quiet was noticed.
        assertEquals(last[0] - info().activityCreateTime, info().loadTime);
        // The load's frames run to the frame that made the last layout, not to when the load was found.
        assertTrue(info().activityLoadSmCount > 0);
        // The load's frame time may pass loadTime by at most 20 ms.
        assertTrue(info().activityLoadSmUsedTime <= info().loadTime + 20);
    }

    @Test
    public void aStaleLayoutListenerIsNotCounted() {
        open();
        Host.advance(100);
        OnLineMonitor monitor = Host.monitor();
        int index = monitor.mActivityLifecycleCallback.currentIndex;
        short layouts = monitor.mLayoutTimes;
        // A listener made for an older page index is ignored, so mLayoutTimes stays put; one made
        // for currentIndex adds exactly one layout.
        monitor.createOnGlobalLayoutListener(index - 1).onGlobalLayout();
        assertEquals(layouts, monitor.mLayoutTimes);
        monitor.createOnGlobalLayoutListener(index).onGlobalLayout();
        assertEquals(layouts + 1, monitor.mLayoutTimes);
    }
}
