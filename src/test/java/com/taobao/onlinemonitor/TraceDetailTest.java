/*
 * Tests the monitor's detail trace mode under three app variants picked per test by @Config:
 * TraceApp turns trace on and creates a temp folder, NoFolderApp turns it on with no folder, and
 * OffApp keeps the folder but turns trace off. Each variant sets TestApp.sTrace and the property
 * path before calling super.onCreate, because TestApp.onCreate copies sTrace into the monitor and
 * then calls OnLineMonitorApp.init. Tests drive pages through ActivityControllers and Host, then
 * check the records held by TraceDetail and the files written under the folder's OnlineMonitor
 * subfolder. tearDown resets the statics these tests change and deletes the temp folder, since
 * statics outlive a test.
 */
package com.taobao.onlinemonitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.ComponentCallbacks2;
import android.os.Bundle;
import android.os.Process;
import android.os.SystemClock;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.stream.Stream;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

/** Detail trace mode (TraceDetail), on through the start. */
@RunWith(RobolectricTestRunner.class)
@Config(application = TraceDetailTest.TraceApp.class, instrumentedPackages = "com.taobao.onlinemonitor")
public class TraceDetailTest {

    /** Trace mode on, with a temp folder for the trace files. */
    public static class TraceApp extends TestApp {
        /**
         * Hook that lets OffApp reuse all of TraceApp's folder setup and change only the mode.
         */
        boolean trace() {
            return true;
        }

        @Override
        public void onCreate() {
            // Must come before super.onCreate, which reads sTrace into
            // OnLineMonitor.sIsTraceDetail before starting the monitor.
            sTrace = trace();
            try {
                // The checked IOException is wrapped because onCreate cannot declare it; a failure
                // stops the test at app start.
                OnLineMonitorApp.sPropertyFilePath = Files.createTempDirectory("trace").toString();
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
            super.onCreate();
        }
    }

    /** Trace mode on, no folder. */
    public static class NoFolderApp extends TestApp {
        @Override
        public void onCreate() {
            // Sets no property path, so the monitor starts without the folder that TraceApp makes.
            sTrace = true;
            super.onCreate();
        }
    }

    /** A folder, trace mode off. */
    public static class OffApp extends TraceApp {
        @Override
        boolean trace() {
            return false;
        }
    }

    /** A page whose steps take known times after the monitor has seen them. */
    public static class TimedActivity extends Activity {
        /**
         * Each sleep follows the super call, so the delay lands inside the step's measured slot.
         */
        @Override protected void onCreate(Bundle b) { super.onCreate(b); SystemClock.sleep(40); }
        @Override protected void onStart() { super.onStart(); SystemClock.sleep(20); }
        @Override protected void onResume() { super.onResume(); SystemClock.sleep(30); }
        @Override protected void onPause() { super.onPause(); SystemClock.sleep(10); }
        @Override protected void onDestroy() { super.onDestroy(); SystemClock.sleep(5); }
    }

    /**
     * Host is stopped first, then the shortened delays from backgroundAndSleep (100 and 300 ms)
     * are put back to 10000 and 60000.
     */
    @After
    public void tearDown() throws Exception {
        Host.stop();
        TestApp.sTrace = false;
        OnLineMonitor.sOnLineMonitorFileDir = null;
        OnLineMonitorApp.sWritePerformanceInfo = 10000;
        OnLineMonitorApp.sToSleepTime = 60000;
        if (OnLineMonitorApp.sPropertyFilePath != null) {
            // Files.walk lists a folder before its contents; reverse order deletes the files
            // first, since a folder must be empty to delete. The try block closes the walk's
            // stream.
            try (Stream<Path> files = Files.walk(new File(OnLineMonitorApp.sPropertyFilePath).toPath())) {
                files.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
            }
            OnLineMonitorApp.sPropertyFilePath = null;
        }
    }

    /**
     * File.list gives null when the folder is missing or is not a folder; that becomes an empty
     * array, so a missing folder counts as zero matches.
     */
    private static String[] files(String dir, String prefix) {
        String[] names = new File(dir).list((d, name) -> name.startsWith(prefix));
        return names == null ? new String[0] : names;
    }

    /** Leaves the screen: message 8 after 100 ms, the sleep (message 11) 300 ms later. */
    private static void backgroundAndSleep(ActivityController<?> page) {
        // With these values, advance(150) passes the 100 ms mark of message 8, and the further 350
        // ms reaches 500 ms, past the sleep at 100 + 300 = 400 ms.
        OnLineMonitorApp.sWritePerformanceInfo = 100;
        OnLineMonitorApp.sToSleepTime = 300;
        page.pause().stop();
        Host.advance(150);
        // The sleep reports CPU used since message 8: as on a device, the CPU runs meanwhile.
        Host.burn(50);
        Host.advance(350);
    }

    @Test
    public void traceModeRecordsPagesBundlesTasksAndWritesItsFiles() throws Exception {
        Host.awaitWorker();
        OnLineMonitor monitor = Host.monitor();
        TraceDetail trace = monitor.mTraceDetail;
        String dir = OnLineMonitorApp.sPropertyFilePath + "/OnlineMonitor";
        // The trace folder is the property path plus "/OnlineMonitor", created at start.
        assertEquals(dir, OnLineMonitor.sOnLineMonitorFileDir);
        assertTrue(new File(dir).isDirectory());
        ActivityController<TestApp.HomeActivity> home = Host.boot();
        Host.advance(3000);
        assertEquals(1, files(dir, "boot_trace.txt").length);

        // Message 15: each step's slot, measured to when the main thread is free again.
        ActivityController<TimedActivity> page = Robolectric.buildActivity(TimedActivity.class).create();
        // Idling after each step lets that step's slot close before the next step begins.
        ShadowLooper.idleMainLooper();
        page.start();
        ShadowLooper.idleMainLooper();
        page.resume();
        ShadowLooper.idleMainLooper();
        page.pause();
        ShadowLooper.idleMainLooper();
        page.stop().destroy();
        ShadowLooper.idleMainLooper();
        // The newest page record is last in the list.
        OnLineMonitor.ActivityRuntimeInfo info = trace.activityRuntimeInfos.get(trace.activityRuntimeInfos.size() - 1);
        assertEquals(TimedActivity.class.getName(), info.activityName);
        long[] used = info.lifeCycleArrayUsedTime;
        // Only slot 0 is a lower bound; slots 2 to 5 must equal their sleeps exactly, and slot 1
        // is not checked.
        assertTrue(used[0] >= 40);
        assertEquals(20, used[2]);
        assertEquals(30, used[3]);
        assertEquals(10, used[4]);
        assertEquals(5, used[5]);
        // Below API 29 only onActivityCreated runs: slot 0 still measures this page's own create.
        SystemClock.sleep(2500);
        // The 2500 ms spent before this call must not count, so the slot reads 0.
        monitor.mActivityLifecycleCallback.onActivityCreated(page.get(), null);
        ShadowLooper.idleMainLooper();
        assertEquals(0, monitor.mActivityRuntimeInfo.lifeCycleArrayUsedTime[0]);

        // Calls with 0 and then 1 bracket the 25 ms sleep, giving debugUsedTime 25; boot is over,
        // so isInBoot is false.
        OnLineMonitor.onInstallBundler("bundle.a", 0);
        SystemClock.sleep(25);
        OnLineMonitor.onInstallBundler("bundle.a", 1);
        OnLineMonitor.BundleInfo bundle = trace.mBundleCreateMap.get("bundle.a");
        assertEquals(25, bundle.resourceUsedInfo.debugUsedTime);
        assertFalse(bundle.isInBoot);

        // Boot has ended, so the task goes to threadTaskList and not to bootRecordList.
        OnLineMonitor.setThreadRunTimeInfo("pool-1-thread-1", Process.myTid(), 5, 80, 30, "com.example.Task", 5, null);
        assertEquals(1, trace.threadTaskList.size());
        assertEquals("com.example.Task", trace.threadTaskList.get(0).mClassName);
        assertTrue(trace.bootRecordList.isEmpty());

        backgroundAndSleep(home);
        // One background snapshot and one sleep file. The sleep file lists the task and the
        // bundle, and the task list is cleared after it is written.
        assertEquals(1, files(dir, "background_").length);
        String[] sleep = files(dir, "sleep_");
        assertEquals(1, sleep.length);
        String text = new String(Files.readAllBytes(new File(dir, sleep[0]).toPath()), "UTF-8");
        assertTrue(text.startsWith("sleep at "));
        assertTrue(text.contains("com.example.Task"));
        assertTrue(text.contains("bundle.a"));
        assertTrue(trace.threadTaskList.isEmpty());
    }

    @Test
    public void bootTasksGoToTheBootTraceAndASleepWithoutANewPageWritesNoSnapshot() throws Exception {
        Host.awaitWorker();
        TraceDetail trace = Host.monitor().mTraceDetail;
        String dir = OnLineMonitor.sOnLineMonitorFileDir;
        // The threshold is inclusive: a time of threadTaskMinTime - 1 is dropped, and
        // threadTaskMinTime itself is kept, so only "Long" is recorded.
        OnLineMonitor.setThreadRunTimeInfo("boot-task", Process.myTid(), 5, TraceDetail.threadTaskMinTime - 1, 1, "Short", 5, null);
        OnLineMonitor.setThreadRunTimeInfo("boot-task", Process.myTid(), 5, TraceDetail.threadTaskMinTime, 1, "Long", 5, null);
        assertEquals(1, trace.bootRecordList.size());
        assertFalse(trace.mBootDiffThreadMap.isEmpty());

        ActivityController<TestApp.HomeActivity> home = Host.boot();
        Host.advance(3000);
        // The boot trace holds only the kept task, and the boot list is emptied once it is
        // written.
        String boot = new String(Files.readAllBytes(new File(dir, "boot_trace.txt").toPath()), "UTF-8");
        assertTrue(boot.contains("mClassName=Long"));
        assertFalse(boot.contains("mClassName=Short"));
        assertTrue(trace.bootRecordList.isEmpty());

        backgroundAndSleep(home);
        assertEquals(1, files(dir, "sleep_").length);
        // The page returns and leaves again with no new page opened, so a second background file
        // appears but the sleep file count stays at one.
        home.restart().resume();
        Host.advance(100);
        backgroundAndSleep(home);
        assertEquals(2, files(dir, "background_").length);
        assertEquals(1, files(dir, "sleep_").length);
    }

    @Test
    @Config(application = NoFolderApp.class)
    public void withoutAFolderTraceModeRecordsButWritesNothing() throws Exception {
        Host.awaitWorker();
        OnLineMonitor monitor = Host.monitor();
        assertNull(OnLineMonitor.sOnLineMonitorFileDir);
        ActivityController<TestApp.HomeActivity> home = Host.boot();
        Host.advance(3000);
        // Boot records two pages, splash and home, even with no folder.
        assertEquals(2, monitor.mTraceDetail.activityRuntimeInfos.size());
        // The trim state as text, for the memory message.
        RuntimeEnvironment.getApplication().onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_RUNNING_CRITICAL);
        // Level 15 prints its name; 7 is not a named level, so it prints "?".
        assertTrue(monitor.mTraceDetail.trimMemoryText().endsWith("=15(RUNNING_CRITICAL)"));
        RuntimeEnvironment.getApplication().onTrimMemory(7);
        assertTrue(monitor.mTraceDetail.trimMemoryText().endsWith("=7(?)"));
        backgroundAndSleep(home);
        // The sleep path still ran; only the file writes are skipped.
        assertTrue(monitor.mIsFullInBackGround);
        for (String prefix : new String[] {"boot_trace", "background_", "sleep_"}) {
            // With no folder, the working directory is checked for stray trace files.
            assertEquals(0, files(".", prefix).length);
        }

    }

    @Test
    @Config(application = OffApp.class)
    public void traceModeOffKeepsEveryTracePathOff() throws Exception {
        Host.awaitWorker();
        OnLineMonitor monitor = Host.monitor();
        // With trace off there is no TraceDetail and no file folder, and the temp folder stays
        // empty.
        assertNull(monitor.mTraceDetail);
        assertNull(OnLineMonitor.sOnLineMonitorFileDir);
        assertEquals(0, new File(OnLineMonitorApp.sPropertyFilePath).list().length);
        Host.boot();
        ShadowLooper.idleMainLooper();
        assertNotNull(monitor.mActivityRuntimeInfo);
        // Page records still exist, but without per-step slot timings.
        assertNull(monitor.mActivityRuntimeInfo.lifeCycleArrayUsedTime);
    }
}
