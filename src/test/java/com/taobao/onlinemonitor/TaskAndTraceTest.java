/*
 * Tests task resource accounting and the performance trace. onTaskStart and onTaskEnd run on the
 * test thread, and the task's jiffy and io-wait deltas are checked against the JVM's process CPU
 * time and the tracker's readings. A task started with TASK_TYPE_FROM_BOOT is kept in the
 * monitor's boot list until statBootPerformance delivers it 15 s after the boot is committed by
 * the home page's pause; the list is then emptied. startPerformanceTrace and stopPerformanceTrace
 * are called on a separate single-thread executor. A stop with no trace running gives null, and a
 * stop after a start gives the stay time, the page name and the peak thread count.
 */
package com.taobao.onlinemonitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.taobao.onlinemonitor.OnLineMonitor.ActivityRuntimeInfo;
import com.taobao.onlinemonitor.OnLineMonitor.ResourceUsedInfo;

import java.lang.management.ManagementFactory;
import java.lang.management.ThreadMXBean;
import java.time.Duration;
import java.util.Arrays;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;

/** Jobs 12 and 13: task resources and the performance trace. */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestApp.class, instrumentedPackages = "com.taobao.onlinemonitor")
public class TaskAndTraceTest {

    @After
    public void tearDown() {
        Host.stop();
    }

    /** Uses at least ms of this thread's CPU time. */
    private static void burnCpu(long ms) {
        ThreadMXBean bean = ManagementFactory.getThreadMXBean();
        // Thread CPU time is in nanoseconds, so ms × 1,000,000 sets the target.
        long end = bean.getCurrentThreadCpuTime() + ms * 1000000;
        double x = 0;
        while (bean.getCurrentThreadCpuTime() < end) {
            // Batches of work between clock reads keep the reads from taking up most of the burn;
            // the assert keeps x in use.
            for (int i = 0; i < 10000; i++) {
                x += Math.sqrt(i);
            }
        }
        assertTrue(x > 0);
    }

    @Test
    public void taskEndTurnsTheStartReadingsIntoDeltas() throws Exception {
        Host.awaitWorker();
        com.sun.management.OperatingSystemMXBean os =
                (com.sun.management.OperatingSystemMXBean) ManagementFactory.getOperatingSystemMXBean();
        long processCpu = os.getProcessCpuTime();
        // without the process's own io wait figures, the system's io wait is measured
        Host.monitor().mPidIoWaitSum = 0;
        ResourceUsedInfo task = OnLineMonitor.onTaskStart("parse", 5, 0);
        // Read right after the task starts, as the baseline; the expected io wait is the change in
        // jiffies × 10 ms.
        long ioWaitJiffies = Host.monitor().mProcessCpuTracker.ioWaitJiffies;
        // Only the simulated clock moves here, and the CPU burn does not move it, so debugUsedTime
        // is exactly 500.
        ShadowSystemClock.advanceBy(Duration.ofMillis(500));
        burnCpu(300);
        OnLineMonitor.onTaskEnd(task);
        assertEquals((Host.monitor().mProcessCpuTracker.ioWaitJiffies - ioWaitJiffies) * 10, task.ioWaitTime);
        // Nanoseconds / 10,000,000 gives 10 ms jiffies, so 350 ms of process CPU is 35 jiffies.
        long processJiffies = (os.getProcessCpuTime() - processCpu) / 10000000;
        assertEquals("parse", task.taskName);
        assertEquals(5, task.taskQueuePriority);
        assertEquals(Thread.currentThread().getName(), task.threadName);
        assertEquals(500, task.debugUsedTime);
        // 300 ms of CPU are at least 30 jiffies of the process, and no more than the process used.
        assertTrue(task.pidJiffyTime + " " + processJiffies, task.pidJiffyTime >= 30 && task.pidJiffyTime <= processJiffies + 2);
        assertTrue(task.systemJiffyTime >= task.pidJiffyTime);
        assertTrue(task.totalJiffyTime >= task.systemJiffyTime);
        // A task without the boot type is not added to the boot list.
        assertTrue(Host.monitor().mBootResourceUsedInfoList.isEmpty());
    }

    /** The clock moved on in 500 ms steps: coarse, for waits of seconds. */
    private static void coarse(long ms) {
        // For 14500 ms this makes 29 steps, each running the due main-thread work and then the
        // worker.
        for (long done = 0; done < ms; done += 500) {
            ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
            Host.idleWorker();
        }
    }

    @Test
    public void aBootTaskReachesOnBootPerformance15SecondsAfterTheBootCommit() throws Exception {
        Host.awaitWorker();
        Recorder r = new Recorder().registerAll();
        ResourceUsedInfo task = OnLineMonitor.onTaskStart("init", 0, OnLineMonitor.TASK_TYPE_FROM_BOOT);
        OnLineMonitor.onTaskEnd(task);
        assertTrue(task.isInBootStep);
        assertEquals(Arrays.asList(task), Host.monitor().mBootResourceUsedInfoList);

        ActivityController<TestApp.HomeActivity> home = Host.boot();
        Host.advance(3000);
        // Pausing home commits the boot, which statBoot reports once.
        home.pause();
        assertEquals(1, r.count("statBoot"));
        // 14500 ms after the commit, nothing is reported yet; 500 ms more reaches 15 s.
        coarse(14500);
        assertEquals(0, r.count("statBootPerformance"));
        coarse(500);
        assertEquals(Arrays.asList("statBootPerformance 1"), r.all("statBootPerformance"));
        assertSame(task, r.bootTasks.get(0));
        assertTrue(Host.monitor().mBootResourceUsedInfoList.isEmpty());
    }

    private static <T> T onWorker(Callable<T> job) throws Exception {
        // A fresh thread keeps the trace calls off the main looper; the 30 s limit makes a hang
        // fail the test rather than block it.
        ExecutorService worker = Executors.newSingleThreadExecutor();
        try {
            return worker.submit(job).get(30, TimeUnit.SECONDS);
        } finally {
            worker.shutdown();
        }
    }

    @Test
    public void performanceTraceOnAWorkerGivesTheDeltas() throws Exception {
        Host.awaitWorker();
        Robolectric.buildActivity(TestApp.OtherActivity.class).setup();
        assertNull(onWorker(OnLineMonitor::stopPerformanceTrace));
        assertTrue(onWorker(OnLineMonitor::startPerformanceTrace));
        int threadsAtStart = Host.monitor().mMaxThreadCount;
        final CountDownLatch done = new CountDownLatch(1);
        // Ten threads parked on the latch stay alive until after the stop; expecting at least 8
        // more leaves a margin of two.
        for (int i = 0; i < 10; i++) {
            new Thread(() -> {
                try {
                    done.await();
                } catch (InterruptedException e) {
                }
            }).start();
        }
        ShadowSystemClock.advanceBy(Duration.ofMillis(700));
        ActivityRuntimeInfo info = onWorker(OnLineMonitor::stopPerformanceTrace);
        done.countDown();
        assertEquals(700, info.stayTime);
        String page = TestApp.OtherActivity.class.getName();
        // The trace started and stopped on the same page, so the name is that page twice.
        assertEquals(page + " - " + page, info.activityName);
        assertTrue(info.maxThread + " " + threadsAtStart, info.maxThread >= threadsAtStart + 8);
    }
}
