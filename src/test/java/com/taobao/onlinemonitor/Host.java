package com.taobao.onlinemonitor;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.lang.management.ManagementFactory;
import java.lang.management.ThreadMXBean;
import java.util.concurrent.TimeUnit;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

/** The host's part in the tests: Robolectric's clock moved on, with the main and worker loopers run. */
final class Host {
    private Host() {
    }

    static OnLineMonitor monitor() {
        return OnLineMonitor.sOnLineMonitor;
    }

    /**
     * Waits until the worker thread has made its handler and run its first setup, then pauses its
     * looper: from here on the worker runs only when a test idles it, so runs are repeatable.
     */
    static void awaitWorker() throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (monitor().mThreadHandler == null && System.currentTimeMillis() < end) {
            Thread.sleep(5);
        }
        idleWorker();
        shadowOf(monitor().mHandlerThread.getLooper()).pause();
    }

    static void idleWorker() {
        Looper looper = monitor().mHandlerThread.getLooper();
        if (looper != null) {
            shadowOf(looper).idle();
        }
    }

    /** Moves the clock on by ms, in steps of 10 ms, running what falls due on both threads. */
    static void advance(long ms) {
        for (long done = 0; done < ms; done += 10) {
            ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS);
            idleWorker();
            ShadowLooper.idleMainLooper();
        }
    }

    /** Uses ms of CPU time, as a device's CPU runs while its clock moves (System's clock is Robolectric's here). */
    static void burn(long ms) {
        ThreadMXBean threads = ManagementFactory.getThreadMXBean();
        long end = threads.getCurrentThreadCpuTime() + ms * 1000000;
        while (threads.getCurrentThreadCpuTime() < end) {
            Math.sqrt(end);
        }
    }

    /** The app's boot as Android runs it: the splash page opens the home page and finishes. */
    static ActivityController<TestApp.HomeActivity> boot() {
        ActivityController<TestApp.SplashActivity> splash = Robolectric.buildActivity(TestApp.SplashActivity.class)
                .create().start().resume();
        splash.get().finish();
        splash.pause();
        ActivityController<TestApp.HomeActivity> home = Robolectric.buildActivity(TestApp.HomeActivity.class)
                .create().start().resume().visible();
        splash.stop().destroy();
        return home;
    }

    /** Ends the worker of the test's monitor, as the end of the process would. */
    static void stop() {
        if (monitor() != null) {
            monitor().mHandlerThread.quit();
        }
    }
}
