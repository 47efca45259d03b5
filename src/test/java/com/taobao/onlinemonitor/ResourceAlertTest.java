/*
 * Tests the monitor's reactions to memory callbacks, battery broadcasts and thread pools with long
 * queues. Memory state is set through the ActivityManager shadow, battery readings arrive as
 * ACTION_BATTERY_CHANGED broadcasts, and pools are handed over with putCheckedThreadPool. A
 * Recorder collects what the monitor reports, and notifies pulls runtime codes within a range out
 * of its "notify" lines. tearDown stops the worker and puts back the static queue commit size the
 * pool test changes, so later tests see the value it had before.
 */
package com.taobao.onlinemonitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentCallbacks2;
import android.content.Intent;
import android.os.BatteryManager;
import android.os.SystemClock;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

/** Jobs 9, 10, 11: memory pressure, battery and thread pool alerts. */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestApp.class, instrumentedPackages = "com.taobao.onlinemonitor")
public class ResourceAlertTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Read when the test object is made, before any test changes the static.
     */
    private final int commitSize = OnLineMonitorApp.sThreadPoolQueueCommitSize;

    @After
    public void tearDown() {
        Host.stop();
        OnLineMonitorApp.sThreadPoolQueueCommitSize = commitSize;
    }

    /** The clock moved on in 500 ms steps: coarse, for waits of seconds. */
    private static void coarse(long ms) {
        // Steps of 500 ms, idling the main looper and then the worker once per step, without the
        // extra main pass Host.advance makes after the worker.
        for (long done = 0; done < ms; done += 500) {
            ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
            Host.idleWorker();
        }
    }

    private void memory(boolean low) {
        ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
        // 2 GB free of 4 GB; only the low-memory flag differs between calls.
        info.availMem = 2048L << 20;
        info.totalMem = 4096L << 20;
        info.lowMemory = low;
        shadowOf(app.getSystemService(ActivityManager.class)).setMemoryInfo(info);
    }

    /** The runtime codes told to the recorder, in order, kept to those between from and to. */
    private static List<Integer> notifies(Recorder r, int from, int to) {
        List<Integer> found = new ArrayList<Integer>();
        for (String e : r.all("notify ")) {
            // "notify " is seven characters, so "notify 41" gives 41.
            int code = Integer.parseInt(e.substring(7));
            if (code >= from && code <= to) {
                found.add(code);
            }
        }
        return found;
    }

    @Test
    public void memoryCallbacksReachTheStatsAndStartTheNextSample() throws Exception {
        Host.awaitWorker();
        Recorder r = new Recorder().registerAll();
        memory(false);
        Host.boot();
        coarse(30000); // sampling stops 15 s after the page loaded; the longest sample gap is 4.5 s
        OnLineMonitor monitor = Host.monitor();
        OnLineMonitor.MemroyStat stat = OnLineMonitor.getOnLineStat().memroyStat;
        // Sampling has stopped, so a later mLastCPUCheckTime equal to now shows that a memory
        // callback started a new sample.
        assertFalse(monitor.mIsCheckPerfromanceRunning);

        memory(true);
        app.onLowMemory();
        // The low-memory flag is set at once on the calling thread; the sample itself waits for
        // the worker to be idled.
        assertTrue(stat.isLowMemroy);
        Host.idleWorker();
        assertEquals(SystemClock.uptimeMillis(), monitor.mLastCPUCheckTime);
        assertEquals(Arrays.asList("statMemory LowMemroy"), r.all("statMemory"));

        memory(false);
        // The clock moves on first, so a sample time equal to the new now can only come from the
        // next callback.
        coarse(5000);
        app.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN);
        // The stat stores the trim level as given: 20 for UI hidden, 15 for running critical.
        assertEquals(20, stat.trimMemoryLevel);
        Host.idleWorker();
        assertEquals(SystemClock.uptimeMillis(), monitor.mLastCPUCheckTime);

        coarse(5000);
        app.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_RUNNING_CRITICAL);
        assertEquals(15, stat.trimMemoryLevel);
        Host.idleWorker();
        assertEquals(SystemClock.uptimeMillis(), monitor.mLastCPUCheckTime);
        // The three callbacks must yield runtime codes 1, 2 and 1 in that order, with no other
        // code 1 or 2 in the session.
        assertEquals(Arrays.asList(1, 2, 1), notifies(r, 1, 2));
    }

    private void battery(int level, int status, int health) {
        Intent intent = new Intent(Intent.ACTION_BATTERY_CHANGED);
        intent.putExtra(BatteryManager.EXTRA_LEVEL, level);
        intent.putExtra(BatteryManager.EXTRA_STATUS, status);
        intent.putExtra(BatteryManager.EXTRA_HEALTH, health);
        // Voltage and temperature are fixed so the last reading can be checked exactly; the 20 ms
        // advance lets the broadcast reach the monitor.
        intent.putExtra(BatteryManager.EXTRA_VOLTAGE, 3700);
        intent.putExtra(BatteryManager.EXTRA_TEMPERATURE, 450);
        app.sendBroadcast(intent);
        Host.advance(20);
    }

    @Test
    public void batteryBroadcastsGiveCodes40To42AndTheLastReading() throws Exception {
        Host.awaitWorker();
        Recorder r = new Recorder().registerAll();
        Host.boot();
        battery(50, BatteryManager.BATTERY_STATUS_CHARGING, BatteryManager.BATTERY_HEALTH_GOOD);
        battery(10, BatteryManager.BATTERY_STATUS_CHARGING, BatteryManager.BATTERY_HEALTH_GOOD);
        // Level 10 while charging gives no low code; only the 41 from the first broadcast is
        // there.
        assertEquals("charging: not low", Arrays.asList(41), notifies(r, 40, 42));
        battery(15, BatteryManager.BATTERY_STATUS_DISCHARGING, BatteryManager.BATTERY_HEALTH_OVERHEAT); // 40, 41, 42
        battery(10, BatteryManager.BATTERY_STATUS_DISCHARGING, BatteryManager.BATTERY_HEALTH_OVERHEAT); // still low and hot: nothing new
        // The 10% discharging broadcast adds nothing, since the state is still low and hot.
        assertEquals(Arrays.asList(41, 40, 41, 42), notifies(r, 40, 42));

        OnLineMonitor.BatteryInfo info = OnLineMonitor.getOnLineStat().batteryInfo;
        assertEquals(10, info.batteryPercent);
        assertEquals(BatteryManager.BATTERY_STATUS_DISCHARGING, info.batteryStatus);
        assertEquals(BatteryManager.BATTERY_HEALTH_OVERHEAT, info.batteryHealth);
        assertEquals(3700, info.batteryV);
        // A delta of 0 asks for the exact temperature as a floating value.
        assertEquals(450, info.batteryTemp, 0);
    }

    private static ThreadPoolExecutor pool(int queued) {
        // Tasks go straight into the queue without execute, so no worker thread starts and the
        // queue keeps its length; each pool is named by its queue length.
        ThreadPoolExecutor pool = new ThreadPoolExecutor(1, 1, 1, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());
        for (int i = 0; i < queued; i++) {
            pool.getQueue().add(new Runnable() {
                @Override
                public void run() {
                }
            });
        }
        OnLineMonitor.putCheckedThreadPool(pool, "pool" + queued);
        return pool;
    }

    @Test
    public void aPoolWithALongQueueIsReportedWhenThePagePauses() throws Exception {
        Host.awaitWorker();
        Recorder r = new Recorder().registerAll();
        // Four tasks per CPU: with 8 CPUs this is 32, giving queues of 34, 33 and 31.
        int perCpu = 4 * Host.monitor().mCpuProcessCount;
        OnLineMonitorApp.sThreadPoolQueueCommitSize = perCpu + 2;
        ThreadPoolExecutor[] pools = {pool(perCpu + 2), pool(perCpu + 1), pool(perCpu - 1)};
        ActivityController<TestApp.OtherActivity> page = Robolectric.buildActivity(TestApp.OtherActivity.class).setup();
        page.pause();
        // With the commit size at 34 only the 34-task pool is reported; 33 is over four per CPU
        // but under the commit size.
        assertEquals(Arrays.asList("statPool " + (perCpu + 2)), r.all("statPool"));

        // With a commit size of 1, four tasks per CPU is the limit that holds.
        OnLineMonitorApp.sThreadPoolQueueCommitSize = 1;
        page.resume().pause();
        // The second pause's lines are those after the first; a set compares them since pool order
        // is not fixed, and the size check rules out repeats.
        List<String> second = r.all("statPool").subList(1, r.count("statPool"));
        assertEquals(new HashSet<String>(Arrays.asList("statPool " + (perCpu + 2), "statPool " + (perCpu + 1))),
                new HashSet<String>(second));
        assertEquals(2, second.size());
        for (ThreadPoolExecutor pool : pools) {
            // Clears the queued tasks so the pools hold nothing after the test.
            pool.shutdownNow();
        }
    }
}
