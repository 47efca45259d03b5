/*
 * Checks what the monitor reports as the app goes into the background, stays there long enough to
 * sleep, and comes back. A home page and a second page are driven through Robolectric lifecycle
 * calls in Android's usual order, with Host.advance moving the test along between steps. After
 * each step the Recorder's counts of named events ("bg10", "bg1", "statSleep", "statLeak", "bg20",
 * "bg2") are checked. The leaked field keeps a finished second page reachable, so a leak report
 * can name its class.
 */
package com.taobao.onlinemonitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/** The app leaves the screen, goes to sleep with its leaks reported, and comes back. */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestApp.class, instrumentedPackages = "com.taobao.onlinemonitor")
public class BackgroundTest {
    /** A finished page that something still holds. */
    private TestApp.OtherActivity leaked;

    @After
    public void tearDown() {
        Host.stop();
    }

    @Test
    public void leavingTheScreenSleepingAndComingBack() throws Exception {
        Host.awaitWorker();
        // The Recorder is registered before Host.boot, so events from the boot onward are counted.
        Recorder recorder = new Recorder().registerAll();
        ActivityController<TestApp.HomeActivity> home = Host.boot();
        Host.advance(3000);
        home.pause();
        ActivityController<TestApp.OtherActivity> other = Robolectric.buildActivity(TestApp.OtherActivity.class).setup();
        leaked = other.get();
        // The order is finish, pause, resume the page below, then stop and destroy, which matches
        // how Android returns from one page to the previous one.
        leaked.finish();
        other.pause();
        home.resume();
        other.stop().destroy();
        Host.advance(1000);

        // With no page left started, the app is in the background: "bg10" comes at once, "bg1"
        // only after sWritePerformanceInfo has passed (100 extra as margin), and "statSleep" only
        // after a further sToSleepTime.
        home.pause().stop();
        assertEquals(1, recorder.count("bg10"));
        assertEquals(0, recorder.count("bg1"));
        Host.advance(OnLineMonitorApp.sWritePerformanceInfo + 100);
        assertEquals(1, recorder.count("bg1"));
        assertEquals(0, recorder.count("statSleep"));
        Host.advance(OnLineMonitorApp.sToSleepTime);
        assertEquals(1, recorder.count("statSleep"));
        assertTrue(recorder.all("statLeak").contains("statLeak " + TestApp.OtherActivity.class.getName()));
        assertTrue(OnLineMonitor.getOnLineStat().isFullInBackGround);

        // Coming back must give exactly one "bg20" and one "bg2" and clear isInBackGround.
        home.start().resume();
        assertEquals(1, recorder.count("bg20"));
        assertEquals(1, recorder.count("bg2"));
        assertEquals(false, OnLineMonitor.getOnLineStat().isInBackGround);
    }
}
