package com.taobao.onlinemonitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentCallbacks2;
import android.content.Context;
import android.os.SystemClock;
import android.view.MotionEvent;

import com.taobao.onlinemonitor.OnLineMonitor.OnLineStat;

import java.time.Duration;
import java.util.Arrays;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;

/** Jobs 7 and 8: sampling (message 2), its scores and codes, and the ANR probe (message 5). */
@RunWith(RobolectricTestRunner.class)
@Config(application = SamplingTest.App.class, instrumentedPackages = "com.taobao.onlinemonitor")
public class SamplingTest {

    /** The test app on a device with 4 GB, half of it free (Robolectric's device tells no memory). */
    public static class App extends TestApp {
        @Override
        public void onCreate() {
            memory(this, 2048, false);
            super.onCreate();
        }
    }

    static void memory(Context context, long availMb, boolean low) {
        ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
        info.totalMem = 4096L << 20;
        info.availMem = availMb << 20;
        info.threshold = 256L << 20;
        info.lowMemory = low;
        shadowOf((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(info);
    }

    /** The clock moves on by ms while the main thread runs nothing; then the worker runs what is due. */
    static void worker(long ms) {
        ShadowSystemClock.advanceBy(Duration.ofMillis(ms));
        Host.idleWorker();
    }

    /** A sample (message 2) ms after the previous one, as after a pause of the periodic sampling. */
    static void sampleAfter(long ms) {
        ShadowSystemClock.advanceBy(Duration.ofMillis(ms));
        Host.monitor().mThreadHandler.sendEmptyMessage(2);
        Host.idleWorker();
    }

    @After
    public void tearDown() {
        Host.stop();
    }

    @Test
    public void samplingOnScreenFillsTheStatsTellsTheLowMemoryCodeAndStopsWhenIdle() throws Exception {
        Host.awaitWorker();
        Recorder rec = new Recorder().registerAll();
        OnLineMonitor m = Host.monitor();
        assertEquals("no sample before a page shows", 0, m.mLastCPUCheckTime);
        memory(RuntimeEnvironment.getApplication(), 40, false);
        Host.boot();
        Host.advance(100);
        assertTrue(m.mLastCPUCheckTime > 0);
        // 40 MB free: close to running out, code 5, and the memory is to be collected
        assertTrue(rec.events.contains("notify 5"));
        OnLineStat stat = OnLineMonitor.getOnLineStat();
        assertTrue(stat.memroyStat.memoryAlert);
        long last = m.mLastCPUCheckTime;
        Host.advance(5000);
        assertTrue("periodic sample", m.mLastCPUCheckTime > last);
        ProcessCpuTracker t = m.mProcessCpuTracker;
        assertEquals(t.sysCpuPercent, stat.cpuStat.sysCPUPercent);
        assertEquals(t.pidCpuPercent, stat.cpuStat.myPidCPUPercent);
        assertEquals(t.loadAverages[0], stat.cpuStat.systemLoadAvg, 0f);
        assertEquals(t.intervalIoWaitJiffies, stat.iOStat.currentIOWaitTime);
        assertEquals(t.majorFaults, stat.memroyStat.majorFault);
        assertEquals(t.threadCount, stat.performanceInfo.threadCount);
        assertTrue(stat.performanceInfo.threadCount > 1);
        assertTrue(stat.performanceInfo.systemRunningScore >= 1 && stat.performanceInfo.systemRunningScore <= 100);
        assertTrue(stat.performanceInfo.myPidScore >= 1 && stat.performanceInfo.myPidScore <= 100);
        // nothing loads for 15 s: sampling stops until something restarts it
        long loaded = m.mLoadTimeCalculate.lastActiveTime;
        while (!stat.isSystemIdle && SystemClock.uptimeMillis() < loaded + 30000) {
            Host.advance(500);
        }
        assertTrue(stat.isSystemIdle);
        assertTrue(SystemClock.uptimeMillis() - loaded > 15000);
        assertFalse(m.mThreadHandler.hasMessages(2));
        last = m.mLastCPUCheckTime;
        m.startMemoryMonitor();
        Host.advance(4600);
        assertTrue(m.mLastCPUCheckTime > last);
    }

    @Test
    public void aMainThreadThatDoesNotAnswerTheProbeInTimeIsAnAnr() throws Exception {
        Host.awaitWorker();
        Recorder rec = new Recorder().registerAll();
        Activity home = Host.boot().get();
        OnLineMonitor m = Host.monitor();
        // the probes after the start are answered at once; after three the probing ends
        Host.advance(15000);
        assertEquals(0, rec.count("statAnr"));
        assertEquals(-1, m.mCheckAnrCounter);
        // a touch starts it again
        long now = SystemClock.uptimeMillis();
        home.getWindow().getCallback().dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
        worker(5000);
        assertTrue("probe sent to the main thread", m.mIsCheckAnrStat);
        ShadowLooper.idleMainLooper();
        assertFalse("the main thread answered", m.mIsCheckAnrStat);
        // the worker's recheck runs 10 ms after its due time, as a woken thread does on a device
        worker(3010);
        assertEquals(0, rec.count("statAnr"));
        assertTrue("the next probe", m.mIsCheckAnrStat);
        worker(3010);
        assertEquals(1, rec.count("statAnr"));
        assertTrue(rec.events.contains("notify 60"));
        assertEquals(1, OnLineMonitor.getOnLineStat().performanceInfo.anrCount);
    }

    @Test
    public void memoryPressureGivesTypeThreeOncePerChange() throws Exception {
        Host.awaitWorker();
        Recorder rec = new Recorder().registerAll();
        Host.boot();
        Host.advance(200);
        Application app = RuntimeEnvironment.getApplication();
        // each state is in place before the clock moves on, as the worker may run a due sample at once;
        // with a trim level of 15 or more, the message names the total memory
        memory(app, 80, false);
        app.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN);
        sampleAfter(5000);
        assertTrue(rec.events.contains("notify 3"));
        assertEquals(Arrays.asList("statMemory Total90"), rec.all("statMemory"));
        assertTrue(OnLineMonitor.getOnLineStat().memroyStat.memoryAlert);
        sampleAfter(5000);
        assertEquals(1, rec.count("statMemory"));
    }

    /** The /proc figures of a sample, set by the test. */
    static final class Figures extends ProcessCpuTracker {
        volatile boolean busy;

        Figures() {
            super(0);
        }

        @Override
        synchronized void update() {
            sysCpuPercent = busy ? 100 : 0;
            pidCpuPercent = sysCpuPercent;
            ioWaitPercent = busy ? 100 : 0;
            float load = busy ? 4f * processCount : 0.1f;
            loadAverages = new float[] {load, load, load};
            threadCount = 30;
        }
    }

    @Test
    public void scoreDropsAndRisesTenSecondsApartAndLowPerformance() throws Exception {
        Host.awaitWorker();
        OnLineMonitor m = Host.monitor();
        Figures f = new Figures();
        f.processCount = m.mCpuProcessCount;
        m.mProcessCpuTracker = f;
        Recorder rec = new Recorder().registerAll();
        Host.boot();
        Host.advance(200);
        // scores compared with the previous sample when 10 s lie between: drop 30, rise after a drop 31
        sampleAfter(10000);
        f.busy = true;
        sampleAfter(6000);
        assertFalse("a drop within 10 s", rec.events.contains("notify 30"));
        f.busy = false;
        sampleAfter(10000);
        assertFalse("a rise without a drop", rec.events.contains("notify 31"));
        f.busy = true;
        sampleAfter(10000);
        assertTrue(rec.events.contains("notify 30"));
        f.busy = false;
        sampleAfter(10000);
        assertTrue(rec.events.contains("notify 31"));
        assertFalse(OnLineMonitor.getOnLineStat().performanceInfo.isLowPerformance);
        // samples at the monitor's own pace (under 5 s): from 5 s after the last 10 s check, three
        // bad averages: low performance, 35
        f.busy = true;
        for (int i = 0; i < 30 && !rec.events.contains("notify 35"); i++) {
            sampleAfter(m.mCpuCheckIntervalControl);
        }
        assertTrue(rec.events.contains("notify 35"));
        assertTrue(OnLineMonitor.getOnLineStat().performanceInfo.isLowPerformance);
        assertEquals(4, m.mPerformanceBadTimes);
    }

    @Test
    public void scoresPickTheCheckTierAndTheRecommendedPoolSizes() throws Exception {
        Host.awaitWorker();
        OnLineMonitor m = Host.monitor();
        OnLineStat stat = OnLineMonitor.getOnLineStat();
        // at the start no process score exists yet: the lowest tier
        assertEquals(m.mCpuProcessCount * 3 / 5, stat.recommendPoolCoreSize);
        assertEquals(m.mCpuProcessCount, stat.recommendPoolMaxSize);
        assertEquals(4500, m.mCpuCheckIntervalControl);

        // device scores as the first evaluation makes them: a flagship reaches the top tier
        m.mDeviceTotalMemory = 8192;
        m.mCpuProcessCount = 8;
        m.mCpuMaxFreq = 2.8f;
        m.mDevicesScore = 0;
        m.evaluateSystemPerformance();
        assertTrue(stat.performanceInfo.deviceScore >= 85);
        m.mDeviceTotalMemory = 1024;
        m.mCpuProcessCount = 2;
        m.mCpuMaxFreq = 1.2f;
        m.mDevicesScore = 0;
        m.evaluateSystemPerformance();
        assertTrue(stat.performanceInfo.deviceScore < 50);
        m.mDeviceTotalMemory = 0;
        m.mDevicesScore = 0;
        m.evaluateSystemPerformance();
        assertEquals("unknown memory: tried again next time", 0, m.mDevicesScore);

        // a quiet and a saturated system, and process
        m.mSysCPUPercent = 5;
        m.mSystemLoadAvg = new float[] {0.2f, 0.2f, 0.2f};
        m.mAvailMemory = 3000;
        m.mIsLowMemroy = false;
        m.mProcessCpuTracker.ioWaitPercent = 0;
        m.evaluateSystemPerformance();
        assertTrue(m.mSystemRunningScore >= 85);
        m.mSysCPUPercent = 100;
        m.mSystemLoadAvg = new float[] {8f, 8f, 8f};
        m.mAvailMemory = 100;
        m.mIsLowMemroy = true;
        m.mProcessCpuTracker.ioWaitPercent = 60;
        m.evaluateSystemPerformance();
        assertTrue(m.mSystemRunningScore <= 40);
        m.mMyPidCPUPercent = 5;
        m.mJavaUsedMemoryPercent = 30;
        m.mThreadCount = 40;
        m.evaluatePidPerformance();
        assertTrue(m.mMyPidScore >= 85);
        m.mMyPidCPUPercent = 100;
        m.mJavaUsedMemoryPercent = 95;
        m.mThreadCount = 300;
        m.mPidWaitSum = m.mPidOldWaitSum + 600;
        m.evaluatePidPerformance();
        assertTrue(m.mMyPidScore <= 40);

        m.mCpuProcessCount = 8;
        // device, system, average process score -> pool core and max size (8 CPUs), sample period, quiet time
        int[][] tiers = {
            {90, 90, 80, 8, 16, 1000, 250}, {90, 75, 80, 8, 16, 2000, 400}, {70, 75, 75, 8, 16, 2500, 500},
            {65, 65, 65, 8, 12, 3000, 600}, {55, 65, 65, 8, 12, 3500, 700}, {55, 60, 60, 6, 9, 4000, 800},
            {40, 90, 45, 4, 8, 4500, 900}, {40, 90, 90, 4, 8, 4500, 900}, // the last matches no tier: kept
        };
        m.mFirstSystemRunningScore = 90;
        for (int[] tier : tiers) {
            m.mDevicesScore = (short) tier[0];
            m.mSystemRunningScore = (short) tier[1];
            m.mAvgMyPidScore = (short) tier[2];
            m.calculateSystemCheckValue();
            String at = Arrays.toString(tier);
            assertEquals(at, tier[3], stat.recommendPoolCoreSize);
            assertEquals(at, tier[4], stat.recommendPoolMaxSize);
            assertEquals(at, tier[5], m.mCpuCheckIntervalControl);
            assertEquals(at, tier[6], m.mLoadTimeCalculate.loadQuietTime);
        }
    }
}
