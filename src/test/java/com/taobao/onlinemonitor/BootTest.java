/*
 * Checks when a boot is reported as a "statBoot" event and when it is not. Each test starts
 * activities in a chosen order: a splash page then home, home alone, another page first, a splash
 * page that leaves the screen, or a boot over the allowed maximum. It then counts the Recorder's
 * events. setUp registers a fresh Recorder before any page is built, so every boot event is
 * counted. tearDown puts back the static sMaxBootTotalTime that one test lowers.
 */
package com.taobao.onlinemonitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/** Boot, from the launch to the home page's load, and what its tasks used. */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestApp.class, instrumentedPackages = "com.taobao.onlinemonitor")
public class BootTest {
    private Recorder recorder;

    @Before
    public void setUp() throws Exception {
        Host.awaitWorker();
        recorder = new Recorder().registerAll();
    }

    @After
    public void tearDown() {
        // The last test sets this static to 1. Restoring 60000 keeps that limit from reaching
        // other tests.
        OnLineMonitorApp.sMaxBootTotalTime = 60000;
        Host.stop();
    }

    @Test
    public void bootThroughAShownSplashPageIsReportedOnceWithItsTotal() throws Exception {
        // The splash page is made visible, and 1200 later exactly one "loadFinish SplashActivity"
        // is expected.
        ActivityController<TestApp.SplashActivity> splash = Robolectric.buildActivity(TestApp.SplashActivity.class)
                .create().start().resume().visible();
        Host.advance(1200);
        assertEquals(1, recorder.count("loadFinish SplashActivity"));
        splash.pause();
        // Home is created and resumed before the splash page is stopped and destroyed, as Android
        // does when one page replaces another.
        ActivityController<TestApp.HomeActivity> home = Robolectric.buildActivity(TestApp.HomeActivity.class)
                .create().start().resume().visible();
        splash.stop().destroy();
        Host.advance(3000);
        assertEquals(1, recorder.count("accurateBoot 0"));
        assertEquals(1, recorder.count("accurateBoot 1"));
        // Pausing home is what the next checks follow: one "statBoot", one "bootFinished",
        // sIsBootCorrect set, and a recorded boot total greater than mBootUsedTime.
        home.pause();
        assertTrue(OnLineMonitorApp.sIsBootCorrect);
        assertEquals(1, recorder.count("statBoot"));
        assertTrue(recorder.bootTotal > Host.monitor().mBootUsedTime);
        assertEquals(1, recorder.count("bootFinished"));
        // After 16000 more, another resume and pause and a new HomeActivity must leave
        // "accurateBoot 0" and "statBoot" at one each, so the boot is reported only once.
        Host.advance(16000);
        home.resume();
        home.pause();
        Robolectric.buildActivity(TestApp.HomeActivity.class).create();
        assertEquals(1, recorder.count("accurateBoot 0"));
        assertEquals(1, recorder.count("statBoot"));
    }

    @Test
    public void withoutAPauseBootIsCommittedByMessage13() throws Exception {
        Host.boot();
        Host.advance(9000);
        assertEquals(1, recorder.count("statBoot"));
    }

    @Test
    public void aBootThroughAnotherPageIsNotReported() throws Exception {
        // Another page comes first, so the boot is not reported, yet "bootFinished" is still
        // recorded once.
        ActivityController<TestApp.OtherActivity> other = Robolectric.buildActivity(TestApp.OtherActivity.class)
                .create().start().resume();
        other.pause();
        ActivityController<TestApp.HomeActivity> home = Host.boot();
        Host.advance(3000);
        home.pause();
        assertEquals(0, recorder.count("statBoot"));
        assertEquals(1, recorder.count("bootFinished"));
    }

    @Test
    public void aBootThatLeftTheScreenIsNotReported() throws Exception {
        ActivityController<TestApp.SplashActivity> splash = Robolectric.buildActivity(TestApp.SplashActivity.class)
                .create().start().resume();
        // The splash page leaves the screen and comes back. sIsBootCorrect stays true, but no
        // "statBoot" is sent.
        splash.pause().stop();
        splash.start().resume();
        ActivityController<TestApp.HomeActivity> home = Host.boot();
        Host.advance(3000);
        home.pause();
        assertTrue(OnLineMonitorApp.sIsBootCorrect);
        assertEquals(1, recorder.count("bootFinished"));
        assertEquals(0, recorder.count("statBoot"));
    }

    @Test
    public void aBootLongerThanTheMaximumIsNotReported() throws Exception {
        // With a maximum of 1, the 3000 that pass before home pauses go over the limit, so nothing
        // is reported.
        OnLineMonitorApp.sMaxBootTotalTime = 1;
        ActivityController<TestApp.HomeActivity> home = Host.boot();
        Host.advance(3000);
        home.pause();
        assertEquals(0, recorder.count("statBoot"));
    }
}
