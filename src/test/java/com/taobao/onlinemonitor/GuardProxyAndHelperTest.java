package com.taobao.onlinemonitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.util.ArrayMap;

import com.taobao.onlinemonitor.OnLineMonitor.DynamicHandler;
import com.taobao.onlinemonitor.OnLineMonitor.ThreadIoInfo;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSystemClock;

/** Jobs 14 and 17: the guard proxies and the helpers. */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestApp.class, instrumentedPackages = "com.taobao.onlinemonitor")
public class GuardProxyAndHelperTest {

    @After
    public void tearDown() {
        Host.stop();
    }

    /** The methods the proxies intercept: CloseGuard's reporter, BlockGuard's policy, wake locks, activity starts. */
    interface Guarded {
        void report(String message, Throwable allocationSite);

        void onReadFromDisk();

        void onWriteToDisk();

        void onNetwork();

        void acquire(long timeout);

        void release(int flags);

        boolean isHeld();

        int startActivity(String intent);

        void finishActivity(String token);
    }

    static class Target implements Guarded {
        final List<String> calls = new ArrayList<String>();

        @Override public void report(String message, Throwable allocationSite) { calls.add("report " + message); }
        @Override public void onReadFromDisk() { calls.add("read"); }
        @Override public void onWriteToDisk() { calls.add("write"); }
        @Override public void onNetwork() { calls.add("net"); }
        @Override public void acquire(long timeout) { calls.add("acquire " + timeout); }
        @Override public void release(int flags) { calls.add("release " + flags); }
        @Override public boolean isHeld() { calls.add("isHeld"); return true; }
        @Override public int startActivity(String intent) { calls.add("start " + intent); return 7; }
        @Override public void finishActivity(String token) { throw new IllegalStateException(token); }
    }

    private static Guarded proxy(int type, Target target) {
        return (Guarded) new DynamicHandler(Host.monitor(), type).newProxyInstance(target);
    }

    @Test
    public void guardProxiesReachTheTargetAndReportCodes1To3() throws Exception {
        Host.awaitWorker();
        Recorder r = new Recorder().registerAll();

        Target closeTarget = new Target();
        proxy(10, closeTarget).report("leak", new Throwable("opened"));
        assertEquals(Arrays.asList("report leak"), closeTarget.calls);
        assertEquals(Arrays.asList("statGuard 1 Close"), r.all("statGuard"));

        // Block guard: reported on the main thread only; every thread is counted.
        Target blockTarget = new Target();
        final Guarded block = proxy(20, blockTarget);
        block.onReadFromDisk();
        Thread worker = new Thread("AsyncTask@12345") {
            @Override
            public void run() {
                block.onReadFromDisk();
                block.onWriteToDisk();
                block.onNetwork();
            }
        };
        worker.start();
        worker.join();
        assertEquals(Arrays.asList("read", "read", "write", "net"), blockTarget.calls);
        assertEquals(Arrays.asList("statGuard 1 Close", "statGuard 2 onReadFromDisk"), r.all("statGuard"));
        ThreadIoInfo io = Host.monitor().mBlockGuardThreadInfo.get("AsyncTask");
        assertEquals(1, io.readTimes);
        assertEquals(1, io.writeTimes);
        assertEquals(2, io.readWriteTimes);
        assertEquals(1, io.netTimes);

        Target lockTarget = new Target();
        Guarded lock = proxy(30, lockTarget);
        lock.acquire(100);
        assertTrue(lock.isHeld());
        lock.release(0);
        assertEquals(Arrays.asList("acquire 100", "isHeld", "release 0"), lockTarget.calls);
        assertEquals(Arrays.asList("statGuard 3 acquire", "statGuard 3 release"), r.all("statGuard 3"));
        assertEquals(4, r.count("statGuard"));
    }

    @Test
    public void systemServiceProxyStampsTheLoadStartOnStartActivity() throws Exception {
        Host.awaitWorker();
        LoadTimeCalculate load = Host.monitor().mLoadTimeCalculate;
        long before = load.startTime;
        Target target = new Target();
        Guarded service = proxy(1, target);
        ShadowSystemClock.advanceBy(Duration.ofMillis(1234));
        assertTrue(service.isHeld());
        assertEquals(before, load.startTime);
        assertEquals(7, service.startActivity("page"));
        assertEquals(SystemClock.uptimeMillis(), load.startTime);
        assertEquals(Arrays.asList("isHeld", "start page"), target.calls);
        try {
            service.finishActivity("gone");
            throw new AssertionError("the target's exception is lost");
        } catch (IllegalStateException expected) {
            assertEquals("gone", expected.getMessage());
        }
    }

    @Test
    public void helpers() throws Exception {
        Host.awaitWorker();
        assertEquals("C", OnLineMonitor.getSimpleName("a.b.C"));
        assertEquals("Inner", OnLineMonitor.getSimpleName("Outer$Inner"));
        assertEquals("Outer$Inner", OnLineMonitor.getSimpleName("a.b.Outer$Inner"));
        assertEquals("Plain", OnLineMonitor.getSimpleName("Plain"));
        assertEquals("", OnLineMonitor.getSimpleName(null));

        assertEquals("1.0", OnLineMonitor.getVersionName(RuntimeEnvironment.getApplication()));
        assertEquals("", OnLineMonitor.getVersionName(null));

        StackTraceElement[] frames = new StackTraceElement[10];
        for (int i = 0; i < frames.length; i++) {
            frames[i] = new StackTraceElement("com.example.application.module.Worker" + i, "method", "Worker.java", i);
        }
        String two = OnLineMonitor.getStackTraceElement(frames, 2, 4);
        assertEquals(frames[2] + ";</br>" + frames[3] + ";</br>" + frames[4] + ";</br>", two);
        assertEquals(frames[0] + ";</br>" + frames[1] + ";</br>", OnLineMonitor.getStackTraceElement(frames, 99, 1));
        String all = OnLineMonitor.getStackTraceElement(frames, 8, 0);
        assertEquals(frames[8] + ";</br>" + frames[9] + ";</br>", all);
        StackTraceElement one = new StackTraceElement("A", "b", "A.java", 1);
        String padded = OnLineMonitor.getStackTraceElement(new StackTraceElement[] {one}, 0, 0);
        assertTrue(padded, padded.startsWith(one + ";</br>Test For StackTraceElement"));
        assertEquals("", OnLineMonitor.getStackTraceElement(new StackTraceElement[0], 0, 0));
        assertNull(OnLineMonitor.getStackTraceElement(null, 0, 0));

        assertTrue(OnLineMonitor.createArrayMap() instanceof ArrayMap);

        boolean suFound = false;
        for (String path : new String[] {"/system/bin/su", "/system/xbin/su", "/system/sbin/su", "/sbin/su", "/vendor/bin/su"}) {
            suFound |= new File(path).exists();
        }
        OnLineMonitor monitor = Host.monitor();
        assertEquals(suFound, monitor.isRooted());
        assertEquals(suFound, monitor.mIsRooted);
        monitor.mOnLineStat.deviceInfo.isRooted = true;
        monitor.isRooted();
        assertTrue(monitor.mOnLineStat.deviceInfo.isRooted);
    }
}
