/*
 * Wraps a recording Target in DynamicHandler proxies built with different type codes. It checks
 * that each call reaches the target with its return value and exception intact, and which calls
 * add "statGuard" events. For block-guard calls off the main thread it checks the per-thread I/O
 * counts kept in mBlockGuardThreadInfo. A wake-lock case calls PowerManager's service directly,
 * and helpers() checks OnLineMonitor's static string and stack helpers against worked inputs.
 */
package com.taobao.onlinemonitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.os.Binder;
import android.os.IPowerManager;
import android.os.PowerManager;

import com.taobao.onlinemonitor.OnLineMonitor.DynamicHandler;
import com.taobao.onlinemonitor.OnLineMonitor.ThreadIoInfo;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** Jobs 14 and 17: the guard proxies and the helpers. */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestApp.class, instrumentedPackages = "com.taobao.onlinemonitor")
public class GuardProxyAndHelperTest {

    @After
    public void tearDown() {
        Host.stop();
    }

    /** The methods the proxies intercept: CloseGuard's reporter, BlockGuard's policy, activity starts. */
    interface Guarded {
        void report(String message, Throwable allocationSite);

        void onReadFromDisk();

        void onWriteToDisk();

        void onNetwork();

        boolean isHeld();

        int startActivity(String intent);

        void finishActivity(String token);
    }

    /**
     * Target records each call in order, so a test can compare the whole sequence. It returns true
     * and 7 so return values passing through a proxy can be checked, and finishActivity throws so
     * exception passing can be checked.
     */
    static class Target implements Guarded {
        final List<String> calls = new ArrayList<String>();

        @Override public void report(String message, Throwable allocationSite) { calls.add("report " + message); }
        @Override public void onReadFromDisk() { calls.add("read"); }
        @Override public void onWriteToDisk() { calls.add("write"); }
        @Override public void onNetwork() { calls.add("net"); }
        @Override public boolean isHeld() { calls.add("isHeld"); return true; }
        @Override public int startActivity(String intent) { calls.add("start " + intent); return 7; }
        @Override public void finishActivity(String token) { throw new IllegalStateException(token); }
    }

    /**
     * The type code selects the proxy's behaviour. The tests use 10 for the close reporter, 20 for
     * the block-guard policy, 1 for a system service and 30 for the wake-lock service.
     */
    private static Guarded proxy(int type, Target target) {
        return (Guarded) new DynamicHandler(Host.monitor(), type).newProxyInstance(target);
    }

    @Test
    public void guardProxiesReachTheTargetAndReportCodes1To3() throws Exception {
        Host.awaitWorker();
        Recorder r = new Recorder().registerAll();

        Target closeTarget = new Target();
        // The call goes on to the target, and exactly one "statGuard 1 Close" is recorded.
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
        // join waits for the worker's calls to finish and makes its writes to the unsynchronized
        // calls list visible before the asserts.
        worker.join();
        assertEquals(Arrays.asList("read", "read", "write", "net"), blockTarget.calls);
        // Only the main-thread read adds a "statGuard 2" event. The worker's three calls add none,
        // though they still reach the target.
        assertEquals(Arrays.asList("statGuard 1 Close", "statGuard 2 onReadFromDisk"), r.all("statGuard"));
        ThreadIoInfo io = Host.monitor().mBlockGuardThreadInfo.get("AsyncTask");
        // Worker counts: one read, one write, readWriteTimes 2 as read plus write, and one network
        // call.
        assertEquals(1, io.readTimes);
        assertEquals(1, io.writeTimes);
        assertEquals(2, io.readWriteTimes);
        assertEquals(1, io.netTimes);

        // Wake locks: the start has put the proxy on PowerManager's service (Robolectric's
        // WakeLock.acquire and release do not reach that service, so the calls go to it directly).
        Application app = RuntimeEnvironment.getApplication();
        // getDeclaredField throws NoSuchFieldException if this PowerManager has no mService field.
        // setAccessible is needed because the field is not public.
        Field serviceField = PowerManager.class.getDeclaredField("mService");
        serviceField.setAccessible(true);
        IPowerManager service = (IPowerManager) serviceField.get(app.getSystemService(PowerManager.class));
        Binder token = new Binder();
        service.acquireWakeLock(token, PowerManager.PARTIAL_WAKE_LOCK, "lock", app.getPackageName(), null, null, 0, null);
        service.isWakeLockLevelSupported(PowerManager.PARTIAL_WAKE_LOCK);
        service.releaseWakeLock(token, 0);
        // Acquire and release each give a "statGuard 3" event, but isWakeLockLevelSupported gives
        // none. The total of 4 is 1 close + 1 block + 2 wake-lock.
        assertEquals(Arrays.asList("statGuard 3 acquireWakeLock", "statGuard 3 releaseWakeLock"), r.all("statGuard 3"));
        assertEquals(4, r.count("statGuard"));
    }

    @Test
    public void proxiesForwardToTheTargetAndRethrowItsException() throws Exception {
        Host.awaitWorker();
        Target target = new Target();
        Guarded service = proxy(1, target);
        assertTrue(service.isHeld());
        assertEquals(7, service.startActivity("page"));
        assertEquals(Arrays.asList("isHeld", "start page"), target.calls);
        // the system service, the block-guard policy (a penalty) and the wake-lock service
        for (int type : new int[] {1, 20, 30}) {
            try {
                proxy(type, target).finishActivity("gone");
                throw new AssertionError("type " + type + " loses the target's exception");
            } catch (IllegalStateException expected) {
                assertEquals("gone", expected.getMessage());
            }
        }
    }

    @Test
    public void helpers() throws Exception {
        Host.awaitWorker();
        // The name is cut at the last '.', keeping any '$' part. With no '.', it is cut at '$'.
        // Null gives "".
        assertEquals("C", OnLineMonitor.getSimpleName("a.b.C"));
        assertEquals("Inner", OnLineMonitor.getSimpleName("Outer$Inner"));
        assertEquals("Outer$Inner", OnLineMonitor.getSimpleName("a.b.Outer$Inner"));
        assertEquals("Plain", OnLineMonitor.getSimpleName("Plain"));
        assertEquals("", OnLineMonitor.getSimpleName(null));

        assertEquals("1.0", OnLineMonitor.getVersionName(RuntimeEnvironment.getApplication()));
        // A null context gives "" rather than throwing.
        assertEquals("", OnLineMonitor.getVersionName(null));

        StackTraceElement[] frames = new StackTraceElement[10];
        for (int i = 0; i < frames.length; i++) {
            frames[i] = new StackTraceElement("com.example.application.module.Worker" + i, "method", "Worker.java", i);
        }
        // The third argument works as an inclusive last index: 2 to 4 gives frames 2, 3 and 4,
        // each followed by ";</br>".
        String two = OnLineMonitor.getStackTraceElement(frames, 2, 4);
        assertEquals(frames[2] + ";</br>" + frames[3] + ";</br>" + frames[4] + ";</br>", two);
        // A start of 99 is past the ten frames, so it falls back to 0 and stops at index 1.
        assertEquals(frames[0] + ";</br>" + frames[1] + ";</br>", OnLineMonitor.getStackTraceElement(frames, 99, 1));
        // A last index of 0 reads on to the end: from 8 it gives frames 8 and 9.
        String all = OnLineMonitor.getStackTraceElement(frames, 8, 0);
        assertEquals(frames[8] + ";</br>" + frames[9] + ";</br>", all);
        StackTraceElement one = new StackTraceElement("A", "b", "A.java", 1);
        // A single frame is followed by extra text starting "Test For StackTraceElement". An empty
        // array gives "", and a null array gives null.
        String padded = OnLineMonitor.getStackTraceElement(new StackTraceElement[] {one}, 0, 0);
        assertTrue(padded, padded.startsWith(one + ";</br>Test For StackTraceElement"));
        assertEquals("", OnLineMonitor.getStackTraceElement(new StackTraceElement[0], 0, 0));
        assertNull(OnLineMonitor.getStackTraceElement(null, 0, 0));

        OnLineMonitor monitor = Host.monitor();
        // isRooted must leave a flag that is already true set to true.
        monitor.mOnLineStat.deviceInfo.isRooted = true;
        monitor.isRooted();
        assertTrue(monitor.mOnLineStat.deviceInfo.isRooted);
    }
}
