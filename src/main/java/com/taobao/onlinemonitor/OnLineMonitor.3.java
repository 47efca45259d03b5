/*
 * Collects resource measurements for the current process and exposes them through static entry
 * points that all work on one shared instance in sOnLineMonitor; each entry point returns early or
 * reports false while that instance is null. Tasks and bundle installs are measured in two calls:
 * the first call to getResourceUsedInfo with a null record stores absolute readings of jiffies,
 * wait times, thread counts and memory, and the second call with the same record turns them into
 * deltas or running max and min. setThreadRunTimeInfo turns one finished pool task into a
 * ThreadInfo and, during boot, lists threads that appeared since its last scan. Listener
 * registration adds to collections that are locked on themselves, and the smooth-detail pair
 * allocates or drops detail arrays.
 */
package com.taobao.onlinemonitor;

import android.app.Activity;
import android.os.Debug;
import android.os.Process;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ThreadPoolExecutor;

public class OnLineMonitor {
    /**
     * The shared instance every static method reads; nothing here assigns it, so every public
     * entry point checks it for null first.
     */
    static OnLineMonitor sOnLineMonitor;
    public static boolean sIsTraceDetail = false; //输出详情的开关

    /**
     * Passed into each ThreadInfo so a record shows whether it was taken in the background.
     */
    boolean mIsInBackGround;
    /**
     * getResourceUsedInfo substitutes an empty string when this is null, while ThreadInfo,
     * BundleInfo and the j.c trace records take it as is.
     */
    String mActivityName;

    /**
     * Constructed with this process id; getResourceUsedInfo calls a(tid) and reads Q, R_2, S_2 and
     * I, while setThreadRunTimeInfo calls h() before reading Z and aa.
     */
    h mProcessCpuTracker = new h(Process.myPid());
    /**
     * Millisecond time of the last busy-pool message, compared against 5000 to space such messages
     * out.
     */
    long mLastThreadPoolCheckTime = 0;

    j mTraceDetail;

    /**
     * Largest thread count seen by the boot scan; it is raised only inside
     * synchronized(sOnLineMonitor), so a scan runs only when the count grows.
     */
    volatile int mLastTimeThreadCount;
    /**
     * Starts true and nothing here clears it; while true, records are marked as boot records and
     * setThreadRunTimeInfo may run its thread scan.
     */
    volatile boolean mIsInBootStep = true;

    /**
     * Keyed by bundle name in mTraceDetail.c_3 (create) or d_6 (restore); resourceUsedInfo holds
     * the start readings and is turned into deltas in place when the matching after-action
     * arrives.
     */
    public static class BundleInfo implements Serializable{
        public String activityName;
        public String threadName;
        public String bundleName;
        public long threadId;
        public int bundleAction;
        public boolean isInBoot;
        public int tid;
        ResourceUsedInfo resourceUsedInfo;
    }

    /**
     * The instance kept in mSmoothDetailDataNotify by registerSmoothDetailListener and cleared by
     * unregisterSmoothDetailListener.
     */
    public interface SmoothDetailDataNotify {
        public void onSmoothDetailNotify(int type, OnLineStat onLineStat, long timeStamp, long usedDuration, short smoothPercent, short[] a);
    }

    /**
     * Instances are kept in mOnLineMonitorNotifyList, added and removed only while synchronized on
     * that list.
     */
    public interface OnLineMonitorNotify {
        public void onLineMonitorNotify(int type, OnLineStat onLineStat);
    }
    /**
     * Instances are kept in mOnBackForGroundListener, added and removed only while synchronized on
     * that collection.
     */
    public interface OnBackForGroundListener{
        public void onToggleForGround();
        public void onJustToggleForGround();
        public void onToggleBackGround();
        public void onJustToggleBackGround();
    }

    /**
     * Returns at once with no instance, when sIsTraceDetail or j.z is false, or when usedTime is
     * below j.ap. Otherwise it builds a ThreadInfo, hands it to mTraceDetail.a, may then add
     * boot-phase fields to the same object, and finally appends it to mTraceDetail.n_2.
     */
    @Deprecated
    public static void setThreadRunTimeInfo(String threadName, int tid, long startTime, long usedTime, long cpuTime, String mClassName,
            int mQueuePriority, ThreadPoolExecutor executor) {
        if (sOnLineMonitor == null) {
            return;
        }
        if (!sIsTraceDetail || !j.z || usedTime < j.ap) {
            return;
        }
        int queueSize = 0;
        // queueSize stays 0 when there is no executor or queue, so the busy-pool check never fires
        // in that case.
        if (executor != null && executor.getQueue() != null) {
            queueSize = executor.getQueue().size();
            if (queueSize > 256 && sOnLineMonitor != null) {
                // nanoTime divided down to milliseconds so the gap is compared in ms; e.g. last
                // message at 12000 and now 16000 gives 4000, which is below 5000, so nothing is
                // shown.
                long now = System.nanoTime() / 1000000;
                // 同一提示至少间隔5秒
                if (now - sOnLineMonitor.mLastThreadPoolCheckTime >= 5000) {
                    sOnLineMonitor.showMessage("\u7ebf\u7a0b\u6c60\u8fc7\u4e8e\u7e41\u5fd9!");
                    sOnLineMonitor.notifyOnlineRuntimeStat(11);
                    sOnLineMonitor.mLastThreadPoolCheckTime = now;
                }
            }
        }
        // Priority is read for the tid argument, which may differ from the calling thread.
        int threadPriority = Process.getThreadPriority(tid);
        String poolName = "";
        if (executor != null) {
            // Pool label is the executor class name, '@' and the hash code in hex, e.g.
            // "...ThreadPoolExecutor@1b2c3d"; empty without an executor.
            poolName = executor.getClass().getName() + '@' + Integer.toHexString(executor.hashCode());
        }
        // Seven-slot buffer filled by getThreadIoWaitAndLoadAvg; when tid is not positive it stays
        // zeroed, so slots 5, 3 and 0 pass zeros into the ThreadInfo.
        float[] outFloats = new float[7];
        if (tid > 0) {
            sOnLineMonitor.getThreadIoWaitAndLoadAvg(tid, outFloats);
        }
        // The calling thread's Java id is cast to int and stored next to the tid argument.
        ThreadInfo threadInfo = new ThreadInfo((int) Thread.currentThread().getId(), threadName, 0, tid, usedTime, cpuTime, false,
                threadPriority, startTime, 0L, 0L, sOnLineMonitor.mIsInBackGround,
                sOnLineMonitor.mActivityName, (int) outFloats[5], (int) outFloats[5], (int) outFloats[3], (int) outFloats[0],
                "");
        threadInfo.mClassName = mClassName;
        threadInfo.mQueuePriority = mQueuePriority;
        threadInfo.mPoolName = poolName;
        threadInfo.mQueueSize = queueSize;
        sOnLineMonitor.mTraceDetail.a(threadInfo);
        // Runs only when j.A is true and boot is still in progress; any Throwable inside is
        // swallowed so the final append to n_2 still happens.
        if (j.A && sOnLineMonitor.mIsInBootStep) {
            try {
                // Locking the instance serializes concurrent callers, so each new thread key is
                // stored once and the count only grows.
                synchronized (sOnLineMonitor) {
                    Map<Thread, StackTraceElement[]> allStackTraces = Thread.getAllStackTraces();
                    int size = allStackTraces.size();
                    // 启动阶段线程数增加时, 记录新增线程的堆栈
                    if (sOnLineMonitor.mLastTimeThreadCount < size) {
                        sOnLineMonitor.mLastTimeThreadCount = size;
                        if (sOnLineMonitor.mIsInBootStep) {
                            StringBuilder builder = new StringBuilder(300);
                            for (Map.Entry<Thread, StackTraceElement[]> entry : allStackTraces.entrySet()) {
                                if (entry == null) {
                                    continue;
                                }
                                Thread thread = entry.getKey();
                                // Key joins thread name and class, so two threads with the same
                                // name and class share one entry and only the first one seen is
                                // stored.
                                String threadKey = thread.getName() + "@" + thread.getClass();
                                if (sOnLineMonitor.mTraceDetail.mBootDiffThreadMap.containsKey(threadKey)) {
                                    continue;
                                }
                                StackTraceElement[] elements = entry.getValue();
                                if (elements != null) {
                                    for (int i = 0; i < elements.length; i++) {
                                        // Frames are joined with no separator between them.
                                        builder.append(elements[i].toString());
                                    }
                                    String stack = builder.substring(0);
                                    sOnLineMonitor.mTraceDetail.mBootDiffThreadMap.put(threadKey, stack);
                                    if (threadInfo.mIncreaseThreadList == null) {
                                        threadInfo.mIncreaseThreadList = new ArrayList<>();
                                    }
                                    threadInfo.mIncreaseThreadList.add(threadKey);
                                    // The builder is cleared only on the path that appended
                                    // frames, so the next thread starts empty.
                                    builder.setLength(0);
                                }
                            }
                        }
                    }
                }
                // Set from the shared count even when this call recorded no new thread.
                threadInfo.mTotalThreadCount = sOnLineMonitor.mLastTimeThreadCount;
                // h() is called before reading Z and aa, which are narrowed to short when stored.
                sOnLineMonitor.mProcessCpuTracker.h();
                int maxPercentInDevice = sOnLineMonitor.mProcessCpuTracker.Z;
                threadInfo.mMaxPercentInPid = (short) sOnLineMonitor.mProcessCpuTracker.aa;
                threadInfo.mMaxPercentInDevice = (short) maxPercentInDevice;
            } catch (Throwable e) {
            }
        }
        // n_2 is locked on itself while adding; this is reached whenever the early filters pass.
        synchronized (sOnLineMonitor.mTraceDetail.n_2) {
            sOnLineMonitor.mTraceDetail.n_2.add(threadInfo);
        }
    }

    /**
     * 分配3600个元素的平滑度与加载时间明细数组, 并注册明细监听
     *
     * @param mSmoothDetailDataNotify
     * @return true  注册监听成功, fasle, 监听失败, 失败有可能的情况是 sOnLineMonitor还没有进行初始化 或者 传入的参数为空
     */
    public static boolean registerSmoothDetailListener(SmoothDetailDataNotify mSmoothDetailDataNotify) {
        // Also returns false when mSmoothCalculate is null. Each successful call replaces any
        // earlier listener and gives both calculators fresh arrays with counters reset to 0, so
        // earlier detail data is dropped.
        if(sOnLineMonitor == null || mSmoothDetailDataNotify == null){
            return false;
        }
        if(sOnLineMonitor.mSmoothCalculate != null){
            sOnLineMonitor.mSmoothDetailDataNotify = mSmoothDetailDataNotify;

            short[] smoothAr = new short[60*60];
            sOnLineMonitor.mSmoothCalculate.a_3 = smoothAr;
            sOnLineMonitor.mSmoothCalculate.l = 0;

            short[] loadAr = new short[60*60];
            sOnLineMonitor.mLoadTimeCalculate.a_13 = loadAr;
            sOnLineMonitor.mLoadTimeCalculate.l_4 = 0;
            return true;
        }
        return false;
    }

    /***
     * 去除SmoothDetail, 回收内存
     * @return true是操作成功，false时操作失败
     */
    public static boolean unregisterSmoothDetailListener() {
        // Clears the listener and resets both counters to 0; returns false only with no instance
        // or no mSmoothCalculate.
        if(sOnLineMonitor == null || sOnLineMonitor.mSmoothCalculate == null){
            return false;
        }
        sOnLineMonitor.mSmoothDetailDataNotify = null;
        sOnLineMonitor.mSmoothCalculate.l = 0;

        sOnLineMonitor.mLoadTimeCalculate.a_13 = null;
        sOnLineMonitor.mLoadTimeCalculate.l_4 = 0;
        return true;
    }


    /**
     * @deprecated 接口已经过时, 请使用registerOnlineNotify(OnLineMonitorNotify notify) 代替.
     */
    @Deprecated
    public static boolean regsterOnlineNotify(OnLineMonitorNotify notify) {
        // Same arguments and results as registerOnlineNotify.
        return registerOnlineNotify(notify);
    }

    /**
     * @param notify
     * @return true  注册监听成功, fasle, 监听失败, 失败有可能的情况是 sOnLineMonitor还没有进行初始化 或者 传入的参数为空
     */
    public static boolean registerOnlineNotify(OnLineMonitorNotify notify) {
        if (sOnLineMonitor == null || notify == null) {
            return false;
        }
        // The lock serializes this add against concurrent register and unregister calls on the
        // same list.
        synchronized (sOnLineMonitor.mOnLineMonitorNotifyList) {
            sOnLineMonitor.mOnLineMonitorNotifyList.add(notify);
            // When j.L is set, a j.c record with the current activity and the listener's class
            // name is added to mTraceDetail's list, skipped if mTraceDetail is null.
            if (j.L) {
                j.c trace = new j.c();
                trace.activityName = sOnLineMonitor.mActivityName;
                trace.methodName = notify.getClass().getName();
                if (sOnLineMonitor.mTraceDetail != null) {
                    sOnLineMonitor.mTraceDetail.mOnLineMonitorNotifyList.add(trace);
                }
            }
        }
        return true;
    }
    /**
     * Returns what remove reports, so false when the listener was not registered.
     */
    public static boolean unregisterOnlineNotify(OnLineMonitorNotify notify) {
        if (sOnLineMonitor == null || notify == null) {
            return false;
        }
        synchronized (sOnLineMonitor.mOnLineMonitorNotifyList) {
            return sOnLineMonitor.mOnLineMonitorNotifyList.remove(notify);
        }
    }

    public static boolean registerBackForGroundListener(OnBackForGroundListener listener){
        if (sOnLineMonitor == null || listener == null) {
            return false;
        }
        synchronized (sOnLineMonitor.mOnBackForGroundListener) {
            sOnLineMonitor.mOnBackForGroundListener.add(listener);
            // Traced into the same mOnLineMonitorNotifyList of mTraceDetail as notify listeners,
            // so that trace does not tell the two kinds apart.
            if (j.L) {
                j.c trace = new j.c();
                trace.activityName = sOnLineMonitor.mActivityName;
                trace.methodName = listener.getClass().getName();
                if (sOnLineMonitor.mTraceDetail != null) {
                    sOnLineMonitor.mTraceDetail.mOnLineMonitorNotifyList.add(trace);
                }
            }
        }
        return true;
    }
    public static boolean unregisterBackForGroundListener(OnBackForGroundListener listener) {
        if (sOnLineMonitor == null || listener == null) {
            return false;
        }
        synchronized (sOnLineMonitor.mOnBackForGroundListener) {
            return sOnLineMonitor.mOnBackForGroundListener.remove(listener);
        }
    }

    /**
     * Does nothing when there is no instance or no mHandlerThread.
     */
    public static void start() {
        if (sOnLineMonitor != null && sOnLineMonitor.mHandlerThread != null) {
            sOnLineMonitor.mHandlerThread.start();
        }
    }

    /**
     * Returns the a_8 field of mActivityLifecycleCallback, or null when either object is missing.
     */
    public static Activity getCurrentActivity(){
        if(sOnLineMonitor != null && sOnLineMonitor.mActivityLifecycleCallback != null){
            return sOnLineMonitor.mActivityLifecycleCallback.a_8;
        }
        return null;
    }

    /**
     * Takes start readings on the calling thread and tags them; pass the returned record to
     * onTaskEnd exactly once, since a second end call would subtract again from values that are
     * already deltas.
     */
    public static ResourceUsedInfo onTaskStart(String moduleName, int threadPriority,int taskType) {
        if(sOnLineMonitor == null){
            return null;
        }
        ResourceUsedInfo info = getResourceUsedInfo(null, false, false, false, false);
        info.taskName = moduleName;
        info.taskQueuePriority = threadPriority;
        info.type = taskType;
        info.isInBootStep = sOnLineMonitor.mIsInBootStep;
        return info;
    }
    /**
     * Records are measured whatever their type, but only those with type 100000 are kept in
     * mBootResourceUsedInfoList, added under that list's lock.
     */
    public static void onTaskEnd(ResourceUsedInfo bootModuleInfo) {
        if(sOnLineMonitor == null || bootModuleInfo == null){
            return ;
        }
        getResourceUsedInfo(bootModuleInfo, false, false, false, false);
        if (bootModuleInfo.type == 100000 && sOnLineMonitor.mBootResourceUsedInfoList != null) {
            synchronized (sOnLineMonitor.mBootResourceUsedInfoList) {
                sOnLineMonitor.mBootResourceUsedInfoList.add(bootModuleInfo);
            }
        }
    }

    /**
     * A null record starts a measurement and a non-null one ends it; the same object is changed in
     * place and returned. needAllThreadStatics refreshes memory through getMemInfo first; needId
     * captures all stack traces at start and at end lists threads absent from that capture, and
     * removeStack decides whether the capture is dropped or replaced by the latest one.
     */
    static ResourceUsedInfo getResourceUsedInfo(ResourceUsedInfo resourceUsedInfo, boolean needAllThreadStatics, boolean needMemInfo,boolean needId,boolean removeStack) {
        boolean isStart = false;
        if(resourceUsedInfo == null){
            isStart = true;
            resourceUsedInfo = new ResourceUsedInfo();
            resourceUsedInfo.activityName = sOnLineMonitor.mActivityName == null ? "" : sOnLineMonitor.mActivityName;
            resourceUsedInfo.threadName = Thread.currentThread().getName();
            resourceUsedInfo.taskThreadId =Thread.currentThread().getId();
            resourceUsedInfo.taskThreadTid = Process.myTid();
        }
        // Start branch stores absolute readings so the end branch can subtract them.
        if(isStart){
            sOnLineMonitor.getCpuInfo(sIsTraceDetail, false, false);
            float[] outFloats = new float[7];
            if(resourceUsedInfo.taskThreadTid > 0 ){
                // Starting value of a(tid), subtracted at the end.
                resourceUsedInfo.threadJiffyTime = sOnLineMonitor.mProcessCpuTracker.a(resourceUsedInfo.taskThreadTid);
                if (sIsTraceDetail) {
                    sOnLineMonitor.getThreadIoWaitAndLoadAvg(resourceUsedInfo.taskThreadTid, outFloats);
                }
            }
            resourceUsedInfo.pidIoWaitTime = sOnLineMonitor.mPidIoWaitSum;
            resourceUsedInfo.pidIoWaitCout = sOnLineMonitor.mPidIoWaitCount;
            resourceUsedInfo.pidSchedWaitTime = (long) sOnLineMonitor.mPidWaitSum;
            resourceUsedInfo.pidSchedWaitCout = sOnLineMonitor.mPidWaitCount;
            resourceUsedInfo.pidJiffyTime = sOnLineMonitor.mProcessCpuTracker.Q;
            resourceUsedInfo.totalJiffyTime = sOnLineMonitor.mProcessCpuTracker.R_2;
            resourceUsedInfo.systemJiffyTime = sOnLineMonitor.mProcessCpuTracker.S_2;
            // Per-thread wait fields are taken only when mPidIoWaitSum is positive; otherwise they
            // stay 0.
            if(sOnLineMonitor.mPidIoWaitSum > 0) {
                    resourceUsedInfo.ioWaitTime = (long)outFloats[4];
                    resourceUsedInfo.ioWaitCout = (long)outFloats[5];
                    resourceUsedInfo.schedWaitTime = (long)outFloats[0];
                    resourceUsedInfo.schedWaitCout = (long)outFloats[3];
            }
            // All four thread-count fields start equal to mRuntimeThreadCount.
            resourceUsedInfo.threadStart = sOnLineMonitor.mRuntimeThreadCount;
            resourceUsedInfo.threadEnd = sOnLineMonitor.mRuntimeThreadCount;
            resourceUsedInfo.threadMax = sOnLineMonitor.mRuntimeThreadCount;
            resourceUsedInfo.threadMin = sOnLineMonitor.mRuntimeThreadCount;
            if(sIsTraceDetail) {
                try {
                    // Only read when sIsTraceDetail is true; any Throwable leaves both fields at
                    // 0.
                    resourceUsedInfo.newThreadCount = sOnLineMonitor.mTraceDetail.c_5.getInt(Thread.class);
                    resourceUsedInfo.loadClassCount = Debug.getLoadedClassCount();
                } catch (Throwable e) {
                }
            }
            if(needAllThreadStatics){
                sOnLineMonitor.getMemInfo(needAllThreadStatics);
            }
            // Memory comes from the cached fields, refreshed only when needAllThreadStatics is
            // true; start, end, max and min all begin equal, narrowed to int.
            resourceUsedInfo.memStart = (int) sOnLineMonitor.mTotalUsedMemory;
            resourceUsedInfo.memEnd = resourceUsedInfo.memStart;
            resourceUsedInfo.memMax = resourceUsedInfo.memStart;
            resourceUsedInfo.memMin = resourceUsedInfo.memStart;

            resourceUsedInfo.memJavaStart = (int) sOnLineMonitor.mDalvikPss;
            resourceUsedInfo.memJavaEnd = resourceUsedInfo.memJavaStart;
            resourceUsedInfo.memJavaMax = resourceUsedInfo.memJavaStart;
            resourceUsedInfo.memJavaMin = resourceUsedInfo.memJavaStart;

            resourceUsedInfo.memNativeStart = (int) sOnLineMonitor.mNativeHeapPss;
            resourceUsedInfo.memNativeEnd = resourceUsedInfo.memNativeStart;
            resourceUsedInfo.memNativeMax = resourceUsedInfo.memNativeStart;
            resourceUsedInfo.memNativeMin = resourceUsedInfo.memNativeStart;

            if(needId) {
                resourceUsedInfo.baseTheadMap = Thread.getAllStackTraces();
            }

            // Wall-clock and calling-thread CPU time, both in milliseconds.
            resourceUsedInfo.debugUsedTime = System.nanoTime() / 1000000;
            resourceUsedInfo.debugUsedCpuTime = Debug.threadCpuTimeNanos() / 1000000;

        }else{
            // Wall time becomes elapsed ms, e.g. start 1000 and now 1350 gives 350.
            resourceUsedInfo.debugUsedTime = System.nanoTime() / 1000000 - resourceUsedInfo.debugUsedTime;
            // threadCpuTimeNanos measures the calling thread, so the CPU delta is taken here only
            // when the end runs on the thread that started.
            if(resourceUsedInfo.taskThreadTid == Process.myTid()) {
                resourceUsedInfo.debugUsedCpuTime = Debug.threadCpuTimeNanos() / 1000000 - resourceUsedInfo.debugUsedCpuTime;
            }

            sOnLineMonitor.getCpuInfo(sIsTraceDetail, false, false);
            float[] outFloats = new float[7];
            if(resourceUsedInfo.taskThreadTid > 0 ){
                resourceUsedInfo.threadJiffyTime = sOnLineMonitor.mProcessCpuTracker.a(resourceUsedInfo.taskThreadTid) - resourceUsedInfo.threadJiffyTime;
                if(resourceUsedInfo.taskThreadTid != Process.myTid()){
                    // For another thread, CPU ms is the jiffy delta times 10, e.g. 25 jiffies
                    // gives 250.
                    resourceUsedInfo.debugUsedCpuTime = resourceUsedInfo.threadJiffyTime * 10;
                }
                if (sIsTraceDetail) {
                    sOnLineMonitor.getThreadIoWaitAndLoadAvg(resourceUsedInfo.taskThreadTid, outFloats);
                }
            }
            resourceUsedInfo.pidJiffyTime = sOnLineMonitor.mProcessCpuTracker.Q - resourceUsedInfo.pidJiffyTime;
            resourceUsedInfo.totalJiffyTime = sOnLineMonitor.mProcessCpuTracker.R_2 - resourceUsedInfo.totalJiffyTime;
            resourceUsedInfo.systemJiffyTime = sOnLineMonitor.mProcessCpuTracker.S_2 - resourceUsedInfo.systemJiffyTime;
            // Clamps in order: system at most total, pid at most total, then system at least pid.
            // E.g. total 100, system 30, pid 50 ends with system 50; total 100, system 120, pid
            // 130 ends with both at 100.
            if(resourceUsedInfo.systemJiffyTime > resourceUsedInfo.totalJiffyTime){
                resourceUsedInfo.systemJiffyTime = resourceUsedInfo.totalJiffyTime;
            }
            if(resourceUsedInfo.pidJiffyTime > resourceUsedInfo.totalJiffyTime){
                resourceUsedInfo.pidJiffyTime = resourceUsedInfo.totalJiffyTime;
            }
            if((resourceUsedInfo.systemJiffyTime < resourceUsedInfo.pidJiffyTime)){
                resourceUsedInfo.systemJiffyTime =  resourceUsedInfo.pidJiffyTime;
            }
            if(sOnLineMonitor.mPidIoWaitSum > 0) {
                // If mPidIoWaitSum was 0 at start, the stored values are still 0, so these hold
                // the current readings rather than differences.
                resourceUsedInfo.ioWaitTime = (long)outFloats[4] - resourceUsedInfo.ioWaitTime ;
                resourceUsedInfo.ioWaitCout = (long)outFloats[5] - resourceUsedInfo.ioWaitCout ;
                resourceUsedInfo.schedWaitTime = (long)outFloats[0] - resourceUsedInfo.schedWaitTime;
                resourceUsedInfo.schedWaitCout = (long)outFloats[3] - resourceUsedInfo.schedWaitCout;
            }else{
                resourceUsedInfo.ioWaitTime = sOnLineMonitor.mProcessCpuTracker.I * 10 - resourceUsedInfo.ioWaitTime;
            }

            resourceUsedInfo.threadEnd = sOnLineMonitor.mRuntimeThreadCount;
            // Max and min use only the start and end readings, not samples taken in between.
            resourceUsedInfo.threadMax = Math.max(resourceUsedInfo.threadStart, sOnLineMonitor.mRuntimeThreadCount);
            resourceUsedInfo.threadMin = Math.min(sOnLineMonitor.mRuntimeThreadCount, resourceUsedInfo.threadMin);
            try {
                // Taken whatever sIsTraceDetail is; a Throwable leaves the previous values in
                // place.
                resourceUsedInfo.newThreadCount = sOnLineMonitor.mTraceDetail.c_5.getInt(Thread.class)- resourceUsedInfo.newThreadCount;
                resourceUsedInfo.loadClassCount = Debug.getLoadedClassCount() - resourceUsedInfo.loadClassCount;
            }catch(Throwable e){
            }
            if(needAllThreadStatics){
                sOnLineMonitor.getMemInfo(needAllThreadStatics);
            }
            resourceUsedInfo.memEnd = (int) sOnLineMonitor.mTotalUsedMemory;
            // Max and min again compare only the start and end readings.
            resourceUsedInfo.memMax = Math.max((int) sOnLineMonitor.mTotalUsedMemory,resourceUsedInfo. memMax);
            resourceUsedInfo.memMin = Math.min((int) sOnLineMonitor.mTotalUsedMemory,resourceUsedInfo. memMin);

            resourceUsedInfo.memJavaEnd = (int) sOnLineMonitor.mDalvikPss;
            resourceUsedInfo.memJavaMax = Math.max(resourceUsedInfo.memJavaMax, (int) sOnLineMonitor.mDalvikPss);
            resourceUsedInfo.memJavaMin = Math.min(resourceUsedInfo.memJavaMin, (int) sOnLineMonitor.mDalvikPss);

            resourceUsedInfo.memNativeEnd = (int) sOnLineMonitor.mNativeHeapPss;
            resourceUsedInfo.memNativeMax = Math.max(resourceUsedInfo.memNativeMax, (int) sOnLineMonitor.mNativeHeapPss);
            resourceUsedInfo.memNativeMin = Math.min(resourceUsedInfo.memNativeMin, (int) sOnLineMonitor.mNativeHeapPss);
            // Threads in the current capture but not in the start capture go into newTheadMap by
            // name, storing the string form of their frame array; two new threads with one name
            // keep only the last.
            if(needId && resourceUsedInfo.baseTheadMap != null) {
                Map<Thread, StackTraceElement[]> lastTheadMap = Thread.getAllStackTraces();
                if(lastTheadMap != null){
                    Set<Map.Entry<Thread, StackTraceElement[]>> entrySet = lastTheadMap.entrySet();
                    for (Map.Entry<Thread, StackTraceElement[]> entry : entrySet) {
                        if(entry == null){
                            continue;
                        }
                        Thread thread = entry.getKey();
                        if(resourceUsedInfo.baseTheadMap.containsKey(thread)){
                            continue;
                        }else{
                            if(resourceUsedInfo.newTheadMap == null){
                                resourceUsedInfo.newTheadMap = new HashMap<String, String>();
                            }
                            StackTraceElement[] value = lastTheadMap.get(thread);
                            if(value != null){
                                resourceUsedInfo.newTheadMap.put(thread.getName(), value.toString());
                            }
                        }
                    }
                }
                // removeStack drops the capture; otherwise the current capture becomes the base,
                // so a later end call compares against this point.
                if(removeStack){
                    resourceUsedInfo.baseTheadMap = null;
                }else{
                    resourceUsedInfo.baseTheadMap = lastTheadMap;
                }
            }
        }


        return resourceUsedInfo;
    }

    /**
     * Works only when tracing detail is on and mTraceDetail exists; both maps are created together
     * on first use. Actions 0 and 2 start a record, 1 and 3 finish it, and any other value is
     * ignored. A repeated start for the same name replaces the earlier record.
     */
    public  static void onInstallBundler(String bundleName, int bundleAction) {
        if (sOnLineMonitor != null && sOnLineMonitor.mTraceDetail != null && sIsTraceDetail) {
            if (sOnLineMonitor.mTraceDetail.c_3 == null) {
                sOnLineMonitor.mTraceDetail.c_3 = new LinkedHashMap<String, BundleInfo>();
                sOnLineMonitor.mTraceDetail.d_6 = new LinkedHashMap<String, BundleInfo>();
            }
            // 0: 创建前, 1: 创建后, 2: 恢复前, 3: 恢复后
            if (bundleAction == 0 || bundleAction == 2) {
                int tid = Process.myTid();
                BundleInfo bundleInfo = new BundleInfo();
                bundleInfo.activityName = sOnLineMonitor.mActivityName;
                bundleInfo.threadId = Thread.currentThread().getId();
                bundleInfo.threadName = Thread.currentThread().getName();
                // Thread name is cut at the first '@', e.g. "pool-1@abc" becomes "pool-1".
                if (bundleInfo.threadName != null && bundleInfo.threadName.contains("@")) {
                    int index = bundleInfo.threadName.indexOf('@');
                    bundleInfo.threadName = bundleInfo.threadName.substring(0, index);
                }
                bundleInfo.bundleName = bundleName;
                bundleInfo.isInBoot = sOnLineMonitor.mIsInBootStep;
                bundleInfo.tid = tid;
                bundleInfo.resourceUsedInfo = getResourceUsedInfo(null, false, false, false, false);
                if (bundleAction == 0) {
                    sOnLineMonitor.mTraceDetail.c_3.put(bundleName, bundleInfo);
                } else {
                    sOnLineMonitor.mTraceDetail.d_6.put(bundleName, bundleInfo);
                }
            } else if (bundleAction == 1 || bundleAction == 3) {
                // A finish with no matching start returns without effect; finished records stay in
                // their map.
                BundleInfo bundleInfo = null;
                if (bundleAction == 1) {
                    bundleInfo = sOnLineMonitor.mTraceDetail.c_3.get(bundleName);
                } else {
                    bundleInfo = sOnLineMonitor.mTraceDetail.d_6.get(bundleName);
                }
                if (bundleInfo == null) {
                    return;
                }
                // needId is false, so removeStack has no effect here; the start readings inside
                // the BundleInfo are turned into deltas in place.
                getResourceUsedInfo(bundleInfo.resourceUsedInfo, false, false, false, true);
            }
        }
    }

}
