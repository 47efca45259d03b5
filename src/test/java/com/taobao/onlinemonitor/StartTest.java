package com.taobao.onlinemonitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.os.Looper;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** Job 1: the start from the app's Application.onCreate. */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestApp.class, instrumentedPackages = "com.taobao.onlinemonitor")
public class StartTest {

    @After
    public void tearDown() {
        Host.stop();
    }

    @Test
    public void startBuildsTheMonitorAndItsWorkerWithTheDeviceFigures() throws Exception {
        Host.awaitWorker();
        OnLineMonitor monitor = Host.monitor();
        assertTrue(monitor.mInited);
        assertSame(RuntimeEnvironment.getApplication(), OnLineMonitorApp.sApplication);
        assertSame(monitor.mActivityLifecycleCallback, OnLineMonitor.getActivityLifecycle());
        assertTrue(monitor.mHandlerThread.isAlive());
        assertNotSame(Looper.getMainLooper(), monitor.mThreadHandler.getLooper());
        OnLineMonitor.OnLineStat stat = OnLineMonitor.getOnLineStat();
        long cpus = Files.readAllLines(Paths.get("/proc/cpuinfo")).stream().filter(l -> l.startsWith("processor")).count();
        assertEquals(cpus, stat.deviceInfo.cpuProcessCount);
        assertTrue(stat.deviceInfo.deviceTotalMemory >= 256);
        assertTrue(stat.memroyStat.maxCanUseJavaMemory > 0);
        assertTrue(stat.performanceInfo.deviceScore > 0);
        assertTrue(stat.isFirstInstall);
        File version = new File(RuntimeEnvironment.getApplication().getFilesDir(), "onlinemonitorversion");
        assertTrue(version.exists());
    }

    @Test
    public void aSecondLaunchOfTheSameVersionIsNoFirstInstall() throws Exception {
        Host.awaitWorker();
        Host.stop();
        OnLineMonitorApp.init(RuntimeEnvironment.getApplication());
        Host.awaitWorker();
        assertFalse(OnLineMonitor.getOnLineStat().isFirstInstall);
    }
}
