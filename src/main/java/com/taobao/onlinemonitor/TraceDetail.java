/*
 * Detail trace mode (OnLineMonitor.sIsTraceDetail): the switches of each trace path, the records
 * the monitor fills while tracing, and the plain text files written from them under
 * OnLineMonitor.sOnLineMonitorFileDir (the boot trace at boot end, a snapshot on entering the
 * background and on sleep). The monitor creates the one instance, and only in trace mode.
 */
package com.taobao.onlinemonitor;

import android.app.Activity;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.content.ComponentCallbacks2;
import android.content.res.AssetManager;
import android.database.sqlite.SQLiteDebug;
import android.graphics.Bitmap;
import android.os.Debug;
import android.os.Parcel;
import android.util.Log;
import android.util.SparseIntArray;
import android.view.ViewDebug;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.Serializable;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class TraceDetail {

    /**
     * Delay in ms of the CPU and memory sample (message 2) posted when a page went idle: the page
     * counts as loaded after 1 s of idle, and the sample follows one second later. Read in every
     * mode.
     */
    public static int sGetSystemInfoDelay = 1000;

    // The switches below are read together with sIsTraceDetail, or only keep records when the
    // trace object exists, so with trace mode off they do nothing. isBitmapTrace and
    // isBootMethodTrace are read without either guard (isBitmapTrace then calls addBitmaps on a null
    // object, isBootMethodTrace posts message 3 whose startBootMethodTrace() does the same), so they
    // stay off until the app sets them.
    /** Per-thread stats and stacks in getThreadStat, message 12, and a snapshot on long sleeps. */
    public static boolean isThreadStatTrace = true;
    /**
     * Times the notify and back/foreground listeners (mBackForGroundCostList, mNotifyCostList) and
     * records registrations.
     */
    public static boolean isListenerTrace = true;
    /** Instance counts (String, Bitmap, View, Parcel, ...) on each new memory peak. */
    public static boolean isInstanceCountTrace = true;
    /** Collects newly seen large bitmaps for addBitmaps; see above. */
    public static boolean isBitmapTrace = false;
    /** Counts the finalizer queue by referent class into mFinalizerClassCountMap. */
    public static boolean isFinalizerClassTrace = true;
    /** Scheduling waits per thread, and onNewThreadInfo for threads first seen. */
    public static boolean isSchedWaitTrace = true;
    /** Stacks of threads over the CPU thresholds. */
    public static boolean isHighCpuStackTrace = true;
    /** setThreadRunTimeInfo records thread tasks (threadTaskList). */
    public static boolean isThreadTaskTrace = true;
    /** setThreadRunTimeInfo keeps the stacks of threads started during boot. */
    public static boolean isBootThreadStackTrace = true;
    /** A snapshot at every sleep. */
    public static boolean isSleepSnapshot = false;
    /** A snapshot at sleep when a page was opened since the last sleep snapshot (activityOpenedSinceSleep). */
    public static boolean isSleepSnapshotAfterOpen = true;
    /**
     * Starts a method trace (message 3, startBootMethodTrace()) bootMethodTraceDelay ms after the
     * worker starts; see above.
     */
    public static boolean isBootMethodTrace = false;
    public static int bootMethodTraceDelay = 3000;
    /** Thread records are cleared after boot unless isKeepTraceDetail. */
    public static boolean isThreadTrace = true;
    public static boolean isKeepTraceDetail = false;
    /** Times the lifecycle, boot and accurate-boot listeners. */
    public static boolean isMethodTrace = true;
    /** A lifecycle listener call is kept from this many ms. */
    public static int methodTraceMinTime = 20;
    /** A notify listener call is kept from this many ms. */
    public static int notifyTraceMinTime = 20;
    /** A thread task is kept by setThreadRunTimeInfo from this many ms. */
    public static int threadTaskMinTime = 50;
    /** Period in ms of message 12, the CPU sample of trace mode. */
    public static int cpuSampleInterval = 1000;
    /** Records lifecycle listener registrations. */
    public static boolean isActivityLifecycleTraced = true;
    /** gc and finalization on each page pause, before the finalizer summary. */
    public static boolean isGcOnActivityPause = true;
    /** The finalizer summary of each page (mFinalizerCountMap). */
    public static boolean isFinalizerTrace = true;
    /** Memory is read again on a page's commit when its figures are still zero. */
    public static boolean sTraceMemory = true;
    /** The running processes and their CPU time at start (mStartProcessInfos). */
    public static boolean sTraceProcessList = true;
    /** Looks up the runtime's recent-allocation hooks; tracking slows every allocation. */
    public static boolean isRecentAllocSupported = false;
    /** Receiver, service and slow system-call records; set when the trace object is made. */
    public static boolean sIsEnabled = false;
    /** A system-service call is kept from this many ms. */
    public static int sCostThresholdMs = 50;
    /** Counts newThread calls on a proxied thread factory. */
    public static boolean sIsNewThreadTrace = true;

    /** Pages opened since start. */
    public static int sActivityOpenCount;
    /** The last recent-allocation data taken at a snapshot. */
    public static byte[] sRecentAllocations;

    private final OnLineMonitor mOnLineMonitor;

    /** The main thread's tid, its priority and its Java priority at start. */
    int threadId;
    int threadPriority;
    int currentPriority;
    /** The runtime's recent-allocation hooks, set by the monitor when isRecentAllocSupported. */
    Method enableRecentAllocationsMethod;
    Method getRecentAllocationsMethod;
    /** Thread's static counter of created threads, set by the monitor. */
    Field threadCountField;
    /** Counter value at start [0], at boot end [1] and at the last snapshot [2]. */
    int[] threadInitNumbers = new int[3];
    /** Debug.countInstancesOfClass(Class). */
    Method countInstancesOfClassMethod;
    /** ViewDebug view and view-root counts. */
    Method getViewInstanceCountMethod;
    Method getViewRootImplCountMethod;
    /** The runtime's context class, and the support Fragment class, for countInstancesOfClassMethod. */
    Class<?> contextImplClass;
    Class<?> fragmentClass;
    /** AssetManager global asset and asset-manager counts. */
    Method getGlobalAssetCountMethod;
    Method getGlobalAssetManagerCountMethod;
    /** Parcel global allocation size and count. */
    Method getGlobalAllocSizeMethod;
    Method getGlobalAllocCountMethod;
    /** SQLiteDebug.getDatabaseInfo() invoked on sqliteDebugClass; memoryUsedField reads its memoryUsed. */
    Method getDatabaseInfoMethod;
    Object sqliteDebugClass;
    Field memoryUsedField;

    /** Baseline of the traffic counters; -1 until the monitor copies its own. */
    long mFirstMobileRxBytes = -1;
    long mFirstMobileTxBytes = -1;
    long mFirstTotalRxBytes = -1;
    long mFirstTotalTxBytes = -1;
    /** Process and system CPU time, and the running processes, at the first count. */
    long mStartPidCpuTime;
    long mStartSystemCpuTime;
    ArrayList<String> mStartProcessInfos;

    /** Series of the CPU sample, all appended together under keys 0, 1, 2, ... */
    SparseIntArray mSysCpuPercentRecords = new SparseIntArray();
    SparseIntArray mPidCpuPercentRecords = new SparseIntArray();
    SparseIntArray mSysIoWaitPercent = new SparseIntArray();
    SparseIntArray mSysIoWaitCounts = new SparseIntArray();
    SparseIntArray mSysIoWaitSums = new SparseIntArray();
    SparseIntArray mSysSchedWaitSums = new SparseIntArray();
    SparseIntArray mSysSchedWaitCounts = new SparseIntArray();
    SparseIntArray mMemoryLevels = new SparseIntArray();
    SparseIntArray mRunningSysScores = new SparseIntArray();
    SparseIntArray mRunningPidScores = new SparseIntArray();
    SparseIntArray mSysThreadsCount = new SparseIntArray();
    SparseIntArray mVmThreadsCount = new SparseIntArray();
    SparseIntArray mRunningThreadsCount = new SparseIntArray();
    /** Seconds since launch, load per CPU, 1 and 5 min load averages, major faults. */
    ArrayList<Float> mSampleSeconds = new ArrayList<Float>();
    ArrayList<Float> mLoadPerCpu = new ArrayList<Float>();
    ArrayList<Float> mLoadAvg1Min = new ArrayList<Float>();
    ArrayList<Float> mLoadAvg5Min = new ArrayList<Float>();
    ArrayList<Long> mMajorFaults = new ArrayList<Long>();
    /** Finalizer queue sizes, one per walk. */
    SparseIntArray mRunningFinalizerCount = new SparseIntArray();
    /** Threads looked at by getThreadStat. */
    int examinedThreadCount;

    /** Finalizer queue by referent class, refilled on each walk. */
    HashMap<String, Integer> mFinalizerClassCountMap;
    /**
     * The page's finalizer summary: mFinalizerClassCountMap of the page, linked on create, dropped
     * on pause.
     */
    Map<String, Integer> mFinalizerCountMap;
    /** Listener records: lifecycle and boot calls, registrations, back/foreground, notify. */
    List<MethodCost> methodCostList = newList();
    List<MethodCost> mOnBootFinishedList = newList();
    List<MethodCost> mOnActivityLifeCycleList = newList();
    List<MethodCost> mOnLineMonitorNotifyList = newList();
    List<MethodCost> mBackForGroundCostList = newList();
    List<MethodCost> mNotifyCostList = newList();
    /** System-service records made by the proxy, and the fd count it keeps. */
    List<MethodCostInfo> mMethodCostInfoList = newList();
    List<ReceiverInfo> mReceiverInfoList = newList();
    List<ServiceInfo> mServiceInfoList = newList();
    int fdCount;
    List<OnLineMonitor.ThreadIoInfo> mWakeLockInfoList = newList();
    /** Stacks of unclosed resources and of main-thread disk or network access, with counts. */
    Map<String, Integer> mCloseGuardInfo = new ConcurrentHashMap<String, Integer>();
    Map<String, Integer> mMainThreadBlockGuardInfo = new ConcurrentHashMap<String, Integer>();
    /** Thread tasks (setThreadRunTimeInfo); threads started during boot with their stacks. */
    List<com.taobao.onlinemonitor.ThreadInfo> threadTaskList = newList();
    Map<String, String> mBootDiffThreadMap = new ConcurrentHashMap<String, String>();
    /** Thread records noted during boot, written by flushBootTrace. */
    List<com.taobao.onlinemonitor.ThreadInfo> bootRecordList = newList();
    int bootEndRecordCount;
    /** CPU time of the boot-ending thread at boot end, ns. */
    long bootEndCpuTime;
    /** Bundles created (mBundleCreateMap) and restored (mBundleRestoreMap), made by onInstallBundler. */
    LinkedHashMap<String, OnLineMonitor.BundleInfo> mBundleCreateMap;
    LinkedHashMap<String, OnLineMonitor.BundleInfo> mBundleRestoreMap;
    /** Records of opened pages (for message 15) and of finished pages. */
    List<OnLineMonitor.ActivityRuntimeInfo> activityRuntimeInfos = newList();
    List<OnLineMonitor.ActivityRuntimeInfo> mActivityRuntimeInfoList = newList();
    String currentActivityName;
    /**
     * A page was opened since the last sleep snapshot. The background snapshot leaves it: it always
     * comes before the sleep, so clearing it there would leave isSleepSnapshotAfterOpen nothing to see.
     */
    boolean activityOpenedSinceSleep;

    private final List<String> mBitmapList = newList();

    /** One listener or method call: CPU and wall time in ms, priority or type. */
    public static class MethodCost implements Serializable {
        public String activityName;
        public String methodName;
        public long cpuTime;
        public long time;
        public int priority;
    }

    /** A slow system-service call. */
    public static class MethodCostInfo implements Serializable {
        public String activityName;
        public String methodName;
        public String threadName;
        public long wallTimeMs;
        public long cpuTimeNanos;
        public int priority;
        public StackTraceElement[] stackTrace;
    }

    /** A receiver registered ("Reg") or unregistered ("unReg"), with the open fds. */
    public static class ReceiverInfo implements Serializable {
        public String activityName;
        public String className;
        public String stackTrace;
        public String operation;
        public String actions;
        public int fdCount;
    }

    /** A startService, bindService, unbindService or stopService call. */
    public static class ServiceInfo implements Serializable {
        public String activityName;
        public String methodName;
        public String threadName;
        public String componentName;
        public String connectionName;
        public int priority;
        public long wallTimeMs;
        public long cpuTimeNanos;
    }

    /** Threads made by a proxied thread factory. */
    public static class ThreadInfo implements Serializable {
        public int newThreadCount;
    }

    /**
     * Looks up the reflective handles of the memory sample; a missing one stays null and its count
     * is skipped.
     */
    TraceDetail(OnLineMonitor monitor) {
        mOnLineMonitor = monitor;
        sIsEnabled = true;
        countInstancesOfClassMethod = method(Debug.class, "countInstancesOfClass", Class.class);
        getViewInstanceCountMethod = method(ViewDebug.class, "getViewInstanceCount");
        getViewRootImplCountMethod = method(ViewDebug.class, "getViewRootImplCount");
        getGlobalAssetCountMethod = method(AssetManager.class, "getGlobalAssetCount");
        getGlobalAssetManagerCountMethod = method(AssetManager.class, "getGlobalAssetManagerCount");
        getGlobalAllocSizeMethod = method(Parcel.class, "getGlobalAllocSize");
        getGlobalAllocCountMethod = method(Parcel.class, "getGlobalAllocCount");
        contextImplClass = type("android.app.ContextImpl");
        fragmentClass = type("android.support.v4.app.Fragment");
        if (fragmentClass == null) {
            fragmentClass = type("androidx.fragment.app.Fragment");
        }
        try {
            memoryUsedField = Class.forName("android.database.sqlite.SQLiteDebug$PagerStats").getField("memoryUsed");
            getDatabaseInfoMethod = method(SQLiteDebug.class, "getDatabaseInfo");
            sqliteDebugClass = SQLiteDebug.class;
        } catch (Throwable e) {
        }
    }

    private static <T> List<T> newList() {
        return Collections.synchronizedList(new ArrayList<T>());
    }

    private static Method method(Class<?> cls, String name, Class<?>... params) {
        try {
            Method m = cls.getDeclaredMethod(name, params);
            m.setAccessible(true);
            return m;
        } catch (Throwable e) {
            return null;
        }
    }

    private static Class<?> type(String name) {
        try {
            return Class.forName(name);
        } catch (Throwable e) {
            return null;
        }
    }

    /** The device tier of the device score, as the check values use it. */
    String getDeviceLevel() {
        short score = mOnLineMonitor.mDevicesScore;
        if (score <= 0) {
            return "未知设备";
        }
        return score >= 85 ? "高端设备" : score >= 60 ? "中端设备" : score >= 50 ? "低端设备" : "超低端设备";
    }

    /** The tier of a system running score. */
    String getSystemLevel(short score) {
        if (score <= 0) {
            return "状态未知";
        }
        return score >= 85 ? "运行流畅" : score >= 70 ? "运行良好" : score >= 60 ? "运行一般" : "运行较差";
    }

    /**
     * A page was created: its new record joins activityRuntimeInfos for the lifecycle timings, its
     * finalizer summary starts, and recent allocations are tracked where the hooks exist.
     */
    void onActivityCreate(Activity activity) {
        activityOpenedSinceSleep = true;
        currentActivityName = mOnLineMonitor.mActivityName != null || activity == null
                ? mOnLineMonitor.mActivityName : activity.getClass().getName();
        if (mOnLineMonitor.mActivityRuntimeInfo != null) {
            activityRuntimeInfos.add(mOnLineMonitor.mActivityRuntimeInfo);
        }
        if (mFinalizerClassCountMap == null) {
            mFinalizerClassCountMap = new HashMap<String, Integer>();
        }
        mFinalizerCountMap = mFinalizerClassCountMap;
        if (enableRecentAllocationsMethod != null) {
            try {
                enableRecentAllocationsMethod.invoke(null, true);
            } catch (Throwable e) {
            }
        }
    }

    /**
     * One line per process: pid, name, importance and, with cpu, its CPU jiffies from
     * /proc/pid/stat. A missing name is taken from the stat file too.
     */
    ArrayList<String> getProcessInfos(List<RunningAppProcessInfo> list, boolean cpu) {
        ArrayList<String> infos = new ArrayList<String>();
        if (list == null) {
            return infos;
        }
        for (RunningAppProcessInfo info : list) {
            if (info == null) {
                continue;
            }
            String name = info.processName;
            long jiffies = -1;
            if (cpu || name == null) {
                try (BufferedReader reader = new BufferedReader(new FileReader("/proc/" + info.pid + "/stat"))) {
                    String line = reader.readLine();
                    int end = line.lastIndexOf(')');
                    if (name == null) {
                        name = line.substring(line.indexOf('(') + 1, end);
                    }
                    // After "pid (comm) " come state, ..., utime (11th) and stime (12th).
                    String[] fields = line.substring(end + 2).split(" ");
                    jiffies = Long.parseLong(fields[11]) + Long.parseLong(fields[12]);
                } catch (Throwable e) {
                }
            }
            infos.add("pid=" + info.pid + " name=" + name + " importance=" + info.importance
                    + (cpu ? " cpuJiffies=" + jiffies : ""));
        }
        return infos;
    }

    /**
     * A new thread record: its own wait figures are read from its sched file (the baselines of its
     * next pass), and one noted while boot is still running goes into the boot trace.
     */
    void onNewThreadInfo(com.taobao.onlinemonitor.ThreadInfo threadInfo) {
        if (threadInfo == null) {
            return;
        }
        if (isSchedWaitTrace && !mOnLineMonitor.mFileSchedIsNotExists) {
            float[] waits = new float[7];
            mOnLineMonitor.getThreadIoWaitAndLoadAvg(threadInfo.mTid, waits);
            threadInfo.mSchedWaitSum = (int) waits[0];
            threadInfo.mSchedWaitMax = (int) waits[1];
            threadInfo.mSchedWaitCount = (int) waits[3];
            threadInfo.mIoWaitTime = (int) waits[4];
            threadInfo.mIoWaitCount = (int) waits[5];
        }
        if (mOnLineMonitor.mIsInBootStep && bootRecordList.size() < 3000) {
            bootRecordList.add(threadInfo);
        }
    }

    /** Notes newly seen large bitmaps of a page by size and config; the bitmaps are not kept. */
    void addBitmaps(ArrayList<Bitmap> bitmaps, String activityName) {
        for (Bitmap bitmap : bitmaps) {
            if (bitmap != null && !bitmap.isRecycled() && mBitmapList.size() < 1000) {
                mBitmapList.add(activityName + " " + bitmap.getWidth() + "x" + bitmap.getHeight() + " "
                        + bitmap.getConfig() + " " + bitmap.getByteCount() + " bytes");
            }
        }
    }

    /** Writes boot_trace.txt anew: the thread records, new threads, bundles and boot listeners of boot. */
    void flushBootTrace() {
        if (OnLineMonitor.sOnLineMonitorFileDir == null) {
            return;
        }
        StringBuilder sb = new StringBuilder(8192);
        sb.append("boot end at ").append(System.currentTimeMillis()).append(", thread cpu ")
                .append(bootEndCpuTime / 1000000).append(" ms, thread records ").append(bootEndRecordCount).append('\n');
        section(sb, "thread records", bootRecordList);
        section(sb, "threads started, with stacks", mBootDiffThreadMap);
        section(sb, "bundles created", mBundleCreateMap);
        section(sb, "bundles restored", mBundleRestoreMap);
        section(sb, "boot listeners", mOnBootFinishedList);
        write("boot_trace.txt", sb, false);
    }

    /** Boot has ended: the thread counter at boot end is kept and added to the boot trace. */
    void onBootEnd() {
        threadInitNumbers[1] = threadCount();
        if (OnLineMonitor.sOnLineMonitorFileDir != null) {
            write("boot_trace.txt", "threads created until boot end " + (threadInitNumbers[1] - threadInitNumbers[0]) + "\n", true);
        }
    }

    /** Drops the boot thread records, already written by flushBootTrace. */
    void clearTraceDetail() {
        bootRecordList.clear();
        mBootDiffThreadMap.clear();
        threadTaskList.clear();
    }

    /**
     * The snapshot taken on entering the background (false) and on sleep (true): everything
     * recorded so far, written to background_time.txt or sleep_time.txt.
     */
    void writeSnapshot(boolean sleep) {
        if (sleep) {
            activityOpenedSinceSleep = false;
        }
        threadInitNumbers[2] = threadCount();
        if (getRecentAllocationsMethod != null) {
            try {
                sRecentAllocations = (byte[]) getRecentAllocationsMethod.invoke(null);
            } catch (Throwable e) {
            }
        }
        String dir = OnLineMonitor.sOnLineMonitorFileDir;
        if (dir == null) {
            return;
        }
        OnLineMonitor m = mOnLineMonitor;
        StringBuilder sb = new StringBuilder(32 * 1024);
        sb.append(sleep ? "sleep" : "background").append(" at ").append(System.currentTimeMillis()).append('\n');
        sb.append("device score ").append(m.mDevicesScore).append(' ').append(getDeviceLevel()).append(", system ")
                .append(getSystemLevel(m.mFirstSystemRunningScore)).append('\n');
        sb.append("main thread tid ").append(threadId).append(" priority ").append(threadPriority)
                .append(" java priority ").append(currentPriority).append('\n');
        sb.append("pages opened ").append(sActivityOpenCount).append(", threads examined ").append(examinedThreadCount).append('\n');
        sb.append("thread counter: start ").append(threadInitNumbers[0]).append(", boot end ")
                .append(threadInitNumbers[1]).append(", now ").append(threadInitNumbers[2]).append('\n');
        if (mFirstMobileRxBytes >= 0) {
            sb.append("traffic since start: mobile rx ").append(m.mMobileRxBytes - mFirstMobileRxBytes).append(" tx ")
                    .append(m.mMobileTxBytes - mFirstMobileTxBytes).append(", total rx ").append(m.mTotalRxBytes - mFirstTotalRxBytes)
                    .append(" tx ").append(m.mTotalTxBytes - mFirstTotalTxBytes).append(" bytes\n");
        }
        sb.append("cpu at start: process ").append(mStartPidCpuTime).append(", system ").append(mStartSystemCpuTime).append('\n');
        if (sRecentAllocations != null && sRecentAllocations.length > 5) {
            // DDM allocation data: header length, entry header length, frame length, then the
            // entry count as a big-endian short.
            sb.append("recent allocations ").append(((sRecentAllocations[3] & 0xff) << 8) | (sRecentAllocations[4] & 0xff))
                    .append(" (").append(sRecentAllocations.length).append(" bytes)\n");
        }
        section(sb, "processes at start", mStartProcessInfos);
        Object[] series = {mSampleSeconds, mSysCpuPercentRecords, mPidCpuPercentRecords, mSysIoWaitPercent, mSysIoWaitCounts,
                mSysIoWaitSums, mSysSchedWaitSums, mSysSchedWaitCounts, mMemoryLevels, mLoadPerCpu, mLoadAvg1Min, mLoadAvg5Min, mMajorFaults,
                mRunningSysScores, mRunningPidScores, mSysThreadsCount, mVmThreadsCount, mRunningThreadsCount};
        sb.append("\n== samples: seconds sysCpu% pidCpu% ioWait% ioWaitCount ioWaitSum schedWaitSum schedWaitCount"
                + " trimLevel perCpuLoad load1 load5 majorFaults sysScore pidScore threads vmThreads runningThreads ==\n");
        for (int i = 0; i < mSysCpuPercentRecords.size(); i++) {
            for (Object item : series) {
                sb.append(seriesElement(item, i)).append(' ');
            }
            sb.append('\n');
        }
        section(sb, "finalizer queue sizes", mRunningFinalizerCount);
        section(sb, "finalizer queue by class", mFinalizerClassCountMap);
        section(sb, "pages", mActivityRuntimeInfoList);
        section(sb, "lifecycle listener calls", methodCostList);
        section(sb, "boot listener calls", mOnBootFinishedList);
        section(sb, "lifecycle listeners registered", mOnActivityLifeCycleList);
        section(sb, "notify and back/foreground listeners registered", mOnLineMonitorNotifyList);
        section(sb, "back/foreground listener calls", mBackForGroundCostList);
        section(sb, "notify listener calls", mNotifyCostList);
        section(sb, "slow system calls", mMethodCostInfoList);
        section(sb, "receivers", mReceiverInfoList);
        section(sb, "services", mServiceInfoList);
        section(sb, "wake locks", mWakeLockInfoList);
        section(sb, "unclosed resources", mCloseGuardInfo);
        section(sb, "main thread disk and network access", mMainThreadBlockGuardInfo);
        section(sb, "large bitmaps", mBitmapList);
        section(sb, "thread tasks", threadTaskList);
        section(sb, "threads", m.mThreadInfoHashMap);
        section(sb, "bundles created", mBundleCreateMap);
        section(sb, "bundles restored", mBundleRestoreMap);
        String name = (sleep ? "sleep_" : "background_") + System.currentTimeMillis() + ".txt";
        write(name, sb, false);
        Log.e("OnLineMonitor", "trace written to " + dir + "/" + name);
    }

    /** Text for the trim-memory state, shown when it changes. */
    String trimMemoryText() {
        int level = mOnLineMonitor.mTrimMemoryLevel;
        String name;
        switch (level) {
            case ComponentCallbacks2.TRIM_MEMORY_RUNNING_MODERATE: name = "RUNNING_MODERATE"; break;
            case ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW: name = "RUNNING_LOW"; break;
            case ComponentCallbacks2.TRIM_MEMORY_RUNNING_CRITICAL: name = "RUNNING_CRITICAL"; break;
            case ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN: name = "UI_HIDDEN"; break;
            case ComponentCallbacks2.TRIM_MEMORY_BACKGROUND: name = "BACKGROUND"; break;
            case ComponentCallbacks2.TRIM_MEMORY_MODERATE: name = "MODERATE"; break;
            case ComponentCallbacks2.TRIM_MEMORY_COMPLETE: name = "COMPLETE"; break;
            default: name = "?";
        }
        return "系统内存紧张, TrimMemory级别=" + level + "(" + name + ")";
    }

    /** After the sleep snapshot: everything recorded is dropped, so the next session starts empty. */
    void clear() {
        activityOpenedSinceSleep = false;
        examinedThreadCount = 0;
        SparseIntArray[] arrays = {mSysCpuPercentRecords, mPidCpuPercentRecords, mSysIoWaitPercent, mSysIoWaitCounts,
                mSysIoWaitSums, mSysSchedWaitSums, mSysSchedWaitCounts, mMemoryLevels, mRunningSysScores,
                mRunningPidScores, mSysThreadsCount, mVmThreadsCount, mRunningThreadsCount, mRunningFinalizerCount};
        for (SparseIntArray array : arrays) {
            array.clear();
        }
        Collection<?>[] lists = {mSampleSeconds, mLoadPerCpu, mLoadAvg1Min, mLoadAvg5Min, mMajorFaults, methodCostList, mOnBootFinishedList, mBackForGroundCostList, mNotifyCostList,
                mMethodCostInfoList, mReceiverInfoList, mServiceInfoList, mWakeLockInfoList, threadTaskList, bootRecordList,
                activityRuntimeInfos, mActivityRuntimeInfoList, mBitmapList};
        for (Collection<?> list : lists) {
            list.clear();
        }
        mCloseGuardInfo.clear();
        mMainThreadBlockGuardInfo.clear();
        mBootDiffThreadMap.clear();
    }

    /**
     * Message 3: starts a method trace into the trace folder while boot is still running; the
     * monitor's boot end stops it through OnLineMonitorApp.sIsStartMethodTrace.
     */
    void startBootMethodTrace() {
        String dir = OnLineMonitor.sOnLineMonitorFileDir;
        if (dir == null || OnLineMonitorApp.sIsStartMethodTrace || mOnLineMonitor.mBootEndTime != 0) {
            return;
        }
        try {
            Debug.startMethodTracing(dir + "/boot.trace", 64 * 1024 * 1024);
            OnLineMonitorApp.sIsStartMethodTrace = true;
        } catch (Throwable e) {
        }
    }

    private int threadCount() {
        try {
            return threadCountField != null ? threadCountField.getInt(null) : 0;
        } catch (Throwable e) {
            return 0;
        }
    }

    /** Element i of a series, "-" where it has none. */
    private static Object seriesElement(Object series, int i) {
        if (series instanceof SparseIntArray) {
            SparseIntArray array = (SparseIntArray) series;
            return array.indexOfKey(i) >= 0 ? array.get(i) : "-";
        }
        List<?> list = (List<?>) series;
        return i < list.size() ? list.get(i) : "-";
    }

    /** A titled block: one line per element or map entry. */
    private static void section(StringBuilder sb, String title, Object data) {
        sb.append("\n== ").append(title).append(" ==\n");
        if (data == null) {
            return;
        }
        try {
            if (data instanceof Map) {
                for (Object entry : ((Map<?, ?>) data).entrySet().toArray()) {
                    Map.Entry<?, ?> e = (Map.Entry<?, ?>) entry;
                    sb.append(e.getKey()).append(" : ").append(text(e.getValue(), 0)).append('\n');
                }
            } else if (data instanceof Collection) {
                for (Object item : ((Collection<?>) data).toArray()) {
                    sb.append(text(item, 0)).append('\n');
                }
            } else {
                sb.append(text(data, 0)).append('\n');
            }
        } catch (Throwable e) {
            sb.append(e).append('\n');
        }
    }

    /** A value as text; the monitor's own records show their fields, two levels deep. */
    private static String text(Object value, int depth) {
        if (value == null) {
            return "null";
        }
        if (value instanceof Collection) {
            value = ((Collection<?>) value).toArray();
        } else if (value instanceof Map) {
            value = ((Map<?, ?>) value).entrySet().toArray();
        }
        StringBuilder sb = new StringBuilder();
        if (value.getClass().isArray()) {
            int length = Math.min(Array.getLength(value), 100);
            sb.append('[');
            for (int i = 0; i < length; i++) {
                sb.append(i > 0 ? ", " : "").append(text(Array.get(value, i), depth + 1));
            }
            return sb.append(']').toString();
        }
        if (depth > 2 || !value.getClass().getName().startsWith("com.taobao.onlinemonitor")) {
            return String.valueOf(value);
        }
        sb.append('{');
        for (Field field : value.getClass().getDeclaredFields()) {
            if (Modifier.isStatic(field.getModifiers()) || field.isSynthetic()) {
                continue;
            }
            try {
                field.setAccessible(true);
                Object v = field.get(value);
                if (v != null) {
                    sb.append(field.getName()).append('=').append(text(v, depth + 1)).append(' ');
                }
            } catch (Throwable e) {
            }
        }
        return sb.append('}').toString();
    }

    /** Writes or appends a text file in the trace folder; nothing when there is none. */
    private static void write(String name, CharSequence text, boolean append) {
        String dir = OnLineMonitor.sOnLineMonitorFileDir;
        if (dir == null) {
            return;
        }
        try (FileWriter writer = new FileWriter(new File(dir, name), append)) {
            writer.write(text.toString());
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }
}
