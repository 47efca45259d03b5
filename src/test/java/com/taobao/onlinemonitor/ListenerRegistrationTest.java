/*
 * Checks the monitor's static register and unregister calls for each listener kind. A recorder
 * registered under every kind must hear the boot, page, battery and background events of one
 * simulated session, while a recorder that is registered and then removed must hear nothing. Each
 * test first waits for the monitor's worker with Host.awaitWorker, so the worker's looper runs
 * only when Host idles it, and tearDown ends that worker. The second test swaps the static monitor
 * out to check registration before the start.
 */
package com.taobao.onlinemonitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.BatteryManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

/** Listener registration. */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestApp.class, instrumentedPackages = "com.taobao.onlinemonitor")
public class ListenerRegistrationTest {

    @After
    public void tearDown() {
        // Quits the worker thread of this test's monitor so it does not outlive the test;
        // Host.stop does nothing when no monitor was made.
        Host.stop();
    }

    /**
     * Registers one listener under all nine kinds, smooth detail included, and returns each call's
     * result in call order so the caller can assert on every one.
     */
    private static boolean[] registerEach(Recorder r) {
        return new boolean[] {OnLineMonitor.registerOnlineStatistics(r), OnLineMonitor.registerOnActivityLifeCycle(r),
                OnLineMonitor.registerOnBootFinished(r), OnLineMonitor.registerBackForGroundListener(r),
                OnLineMonitor.registerOnlineNotify(r), OnLineMonitor.registerOnAccurateBootListener(r),
                OnLineMonitor.registerOnActivityLoadListener(r), OnLineMonitor.registerOnCheckViewTree(r),
                OnLineMonitor.registerSmoothDetailListener(r)};
    }

    @Test
    public void registeredListenersAreCalledAndUnregisteredOnesAreNot() throws Exception {
        Host.awaitWorker();
        Recorder r = new Recorder();
        Recorder gone = new Recorder();
        Recorder legacy = new Recorder();
        // gone is registered before r, so r's events below show that removing gone left r's later
        // entries in place.
        registerEach(gone);
        for (boolean ok : registerEach(r)) {
            assertTrue(ok);
        }
        // The asserted single "statPaused HomeActivity" line on legacy shows that this setter
        // makes it one more statistics listener beside r.
        OnLineMonitor.setOnlineStatistics(legacy);

        assertTrue(OnLineMonitor.unregisterOnlineStatistics(gone));
        // A second removal of the same listener returns false, so the result says whether the
        // listener was present.
        assertFalse(OnLineMonitor.unregisterOnlineStatistics(gone));
        assertTrue(OnLineMonitor.unregisterOnlineNotify(gone));
        assertTrue(OnLineMonitor.unregisterBackForGroundListener(gone));
        // These results are not checked; only the empty event list of gone at the end shows these
        // removals took effect.
        OnLineMonitor.unregisterOnActivityLifeCycle(gone);
        OnLineMonitor.unregisterOnBootFinished(gone);
        OnLineMonitor.unregisterOnAccurateBootListener(gone);
        OnLineMonitor.unregisterOnActivityLoadListener(gone);
        OnLineMonitor.unregisterOnCheckViewTree(gone);

        ActivityController<TestApp.HomeActivity> home = Host.boot();
        Host.advance(3000);
        Intent charging = new Intent(Intent.ACTION_BATTERY_CHANGED);
        charging.putExtra(BatteryManager.EXTRA_LEVEL, 50);
        charging.putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_CHARGING);
        // A charging broadcast at level 50 is what gives r its "notify 41" line.
        RuntimeEnvironment.getApplication().sendBroadcast(charging);
        ShadowLooper.idleMainLooper();
        // Pausing and stopping the only page sends the app to the background, which gives the
        // "bg10" line.
        home.pause().stop();
        Host.advance(100);

        // count matches the word exactly or followed by a space, so "life1" matches "life1
        // HomeActivity" but never "life10".
        for (String kind : new String[] {"statPaused", "statBoot", "life1", "life6", "bootFinished", "bg10",
                "notify 41", "accurateBoot", "loadStart", "loadFinish", "checkViewTree"}) {
            assertTrue(kind, r.count(kind) > 0);
        }
        assertEquals(1, legacy.count("statPaused HomeActivity"));
        assertEquals(0, gone.events.size());

        // Smooth detail removal takes no listener; true shows r's registration from registerEach
        // was still in place.
        assertTrue(OnLineMonitor.unregisterSmoothDetailListener());
    }

    @Test
    public void registrationFailsWithANullListenerOrBeforeTheStart() throws Exception {
        Host.awaitWorker();
        OnLineMonitor monitor = Host.monitor();
        assertFalse(OnLineMonitor.registerOnlineStatistics(null));

        // With no static monitor the call must return false; finally puts the monitor back so
        // tearDown can still quit its worker.
        OnLineMonitor.sOnLineMonitor = null;
        try {
            assertFalse(OnLineMonitor.registerOnlineStatistics(new Recorder()));
        } finally {
            OnLineMonitor.sOnLineMonitor = monitor;
        }
        // Neither the null listener nor the call made without a monitor may have left an entry in
        // the statistics list.
        assertTrue(monitor.mOnlineStatistics.isEmpty());
    }
}
