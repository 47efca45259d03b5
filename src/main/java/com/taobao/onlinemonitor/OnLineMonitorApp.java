/*
 * The start of the monitor and the settings it reads. An app calls init from its
 * Application.onCreate, on the main thread; the static fields below may be set before that call.
 */
package com.taobao.onlinemonitor;

import android.app.Application;
import android.content.pm.ApplicationInfo;

import java.lang.reflect.Method;

public class OnLineMonitorApp {

    /** The application handed to init. */
    public static Application sApplication;
    /** When init ran, System.nanoTime() / 1000000. */
    public static long sLaunchTime;
    /** The manifest's largeHeap flag: the Java heap limit is then the large memory class. */
    public static boolean sIsLargeHeap;
    /** Folder under which trace mode writes its files; null writes none. */
    public static String sPropertyFilePath;
    /** Class names of the boot pages, in order; the last one ends boot when it is created. */
    public static String[] sBootActivityAry;
    /** A debug build: the sleep report is not sent to the collectors. */
    public static boolean sIsDebug;
    /** A published build: only about three launches in ten are sampled. */
    public static boolean sPublishRelease;
    /** Set when boot has gone through the boot pages alone. */
    public static boolean sIsBootCorrect;
    /** Set when the app has left the screen before boot ended; such a boot is not reported. */
    public static boolean sBackInGroundOnBoot;
    /** Handed on to the boot reports as the app says. */
    public static boolean sIsCodeBoot;
    public static String sBootExtraType;
    /** Time spent on an advertisement during boot, in ms, for the boot log. */
    public static int sAdvertisementTime;
    /** A boot total above this, in ms, is not reported. */
    public static int sMaxBootTotalTime = 60000;
    /** A page's statistics are discarded after this many cold or hot opens. */
    public static int sColdOpenMaxTimesForStatistics = 10;
    public static int sHotOpenMaxTimesForStatistics = 10;
    /** A checked thread pool is reported once its queue holds this many tasks. */
    public static int sThreadPoolQueueCommitSize = 20;
    /** Finalizer queue size that raises runtime code 5, and whether finalizers are then run. */
    public static int sFinalizerThreshold = 2000;
    public static boolean sRunFinalizerOnThreshold;
    /** Delay, in ms, of the background check after the app has left the screen. */
    public static long sWritePerformanceInfo = 10000;
    /** Time in the background, in ms, after which the app counts as asleep. */
    public static long sToSleepTime = 60000;
    /** CPU percent in the background, and how many samples over it, that raise the alarm. */
    public static int sBgCpuUseTreshold = 30;
    public static int sBgCpuUseTresholdTimes = 3;
    /** CPU percent of a thread, in the process or in the device, above which its stacks are kept. */
    public static int sThreadPidCpuPercentForStatistics = 50;
    public static int sThreadDeviceCpuPercentForStatistics = 20;
    /** Set by an app that has started a method trace at launch; boot end stops it. */
    public static boolean sIsStartMethodTrace;

    /**
     * Starts the monitor: call from Application.onCreate, on the main thread.
     */
    public static void init(Application application) {
        sApplication = application;
        sLaunchTime = System.nanoTime() / 1000000;
        sIsLargeHeap = (application.getApplicationInfo().flags & ApplicationInfo.FLAG_LARGE_HEAP) != 0;
        ActivityLifecycleCallback callback = new ActivityLifecycleCallback();
        new OnLineMonitor(application, callback);
        application.registerActivityLifecycleCallbacks(callback);
        OnLineMonitor.start();
    }

    /**
     * Asks the runtime to start JIT compilation, where it offers that; nothing where it does not.
     */
    static void startJitCompilation() {
        try {
            Class<?> runtime = Class.forName("dalvik.system.VMRuntime");
            Object vmRuntime = runtime.getMethod("getRuntime").invoke(null);
            Method start = runtime.getMethod("startJitCompilation");
            start.invoke(vmRuntime);
        } catch (Throwable e) {
        }
    }
}
