/*
 * Checks the start that runs from the test app's Application.onCreate. The first test expects the
 * lifecycle callback to be exposed, a CPU count equal to the number of "processor" lines in the
 * host's /proc/cpuinfo, a positive device score, and a first install marked by a new version file
 * in the app's files directory. The second test restarts with Host.stop and OnLineMonitorApp.init.
 * With the same version file, a restart is not a first install; after the file is rewritten to an
 * older version it counts as one again, and the file then holds "1.0" once more.
 */
package com.taobao.onlinemonitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The start from the app's Application.onCreate. */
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
        assertSame(monitor.mActivityLifecycleCallback, OnLineMonitor.getActivityLifecycle());
        OnLineMonitor.OnLineStat stat = OnLineMonitor.getOnLineStat();
        // Robolectric runs on the host, so the expected count comes from the host's own
        // /proc/cpuinfo, counting lines that start with "processor".
        long cpus = Files.readAllLines(Paths.get("/proc/cpuinfo")).stream().filter(l -> l.startsWith("processor")).count();
        assertEquals(cpus, stat.deviceInfo.cpuProcessCount);
        assertTrue(stat.performanceInfo.deviceScore > 0);
        assertTrue(stat.isFirstInstall);
        File version = new File(RuntimeEnvironment.getApplication().getFilesDir(), "onlinemonitorversion");
        assertTrue(version.exists());
    }

    @Test
    public void aSecondLaunchIsNoFirstInstallUnlessTheVersionChanged() throws Exception {
        Host.awaitWorker();
        // Stop and init again within the same files directory stand for a second launch of the
        // same app version.
        Host.stop();
        OnLineMonitorApp.init(RuntimeEnvironment.getApplication());
        Host.awaitWorker();
        assertFalse(OnLineMonitor.getOnLineStat().isFirstInstall);

        Path version = RuntimeEnvironment.getApplication().getFilesDir().toPath().resolve("onlinemonitorversion");
        // An older version string in the file makes the next start count as a first install.
        Files.writeString(version, "0.9");
        Host.stop();
        OnLineMonitorApp.init(RuntimeEnvironment.getApplication());
        Host.awaitWorker();
        assertTrue(OnLineMonitor.getOnLineStat().isFirstInstall);
        assertEquals("1.0", Files.readString(version));
    }
}
