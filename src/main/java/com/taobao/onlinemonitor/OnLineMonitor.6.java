/*
 * Gathers runtime performance figures for the current app process and ties them to the activity on
 * screen: data-traffic counters, counts of running processes and services, this app's importance,
 * and memory, GC, CPU, I/O-wait and smoothness values. onActivityCreate resets idle tracking,
 * registers the idle handler, posts work to the background handler and samples traffic, then calls
 * onActivityLoadStart. onActivityLoadStart writes start snapshots into an ActivityRuntimeInfo and
 * clears its counters. onActivityPause turns those snapshots into deltas against the current
 * fields and may score the page. onActivityDestroyed puts finished activities, their fragments and
 * views into a weak map for leak checks. mActivityLifecycleCallback must be set before
 * onActivityCreate runs.
 */
package com.taobao.onlinemonitor;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.FragmentManager;
import android.content.Context;
import android.net.TrafficStats;
import android.os.Build;
import android.os.Debug;
import android.os.Handler;
import android.os.Looper;
import android.os.MessageQueue;
import android.util.Log;
import android.view.View;
import java.io.File;
import java.io.FilenameFilter;
import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.WeakHashMap;

public class OnLineMonitor {
    /**
     * When true, sampled counts are logged with Log.e under the tag "OnLineMonitor".
     */
    public static boolean sIsDetailDebug = false;

    /**
     * Turns on the detailed path: a fresh ActivityRuntimeInfo per page open, loaded-class counts,
     * a lifecycle timing array, and start figures copied into mTraceDetail.
     */
    public static boolean sIsTraceDetail = false;

    /**
     * Cached SDK level; getProgressServiceCount counts /proc entries only when it equals 23.
     */
    static int sApiLevel = Build.VERSION.SDK_INT;

    protected SmoothCalculate mSmoothCalculate ;

    ActivityLifecycleCallback         mActivityLifecycleCallback;

    /**
     * Divisor for the per-CPU load average in onActivityPause; the division is done in float.
     */
    short                             mCpuProcessCount;

    /**
     * Set to true on every create and copied into isColdOpen; onActivityPause scores only pages
     * whose isColdOpen is true.
     */
    boolean                           mIsActivityColdOpen         = true;

    /**
     * Taken from the thread that first calls onActivityCreate; mIdleHandler is added to this queue
     * on every create.
     */
    MessageQueue                      mMessageQueue;

    /**
     * This and the next three idle-tracking values are zeroed in onActivityCreate, and
     * mIsIdleGeted is cleared, before the idle handler is added again.
     */
    long                              mActivityIdleTime;

    long                              mActivityIdleFistTime;

    long                              mMaxBlockIdletime;

    int                               mIdleNotifyCount;

    boolean                           mIsIdleGeted;

    /**
     * mDalvikPss, mTotalUsedMemory and mNativeHeapPss are narrowed to short as start and end
     * values, so anything above 32767 wraps.
     */
    long                              mDalvikPss;

    /**
     * Created lazily on the first onActivityCreate; mCheckAnrTime is seeded from the create time
     * at that same moment only.
     */
    Handler                           mHandler;

    /**
     * Gets message 2 100 ms after each create, and at once on load start in trace mode; gets
     * message 8 again when the app is not foreground.
     */
    Handler                           mThreadHandler;

    long                              mTotalUsedMemory;

    long                              mNativeHeapPss;

    /**
     * onActivityPause reports gcCount, blockGc and blockTime as running totals minus their start
     * values.
     */
    int                               mTotalGcCount;

    int                               mStartGcCount;

    /**
     * Starts at -1, like mStartBlockingGCTime.
     */
    int                               mStartBlockingGCCount       = -1;

    int                               mBlockingGCCount;

    long                              mTotalBlockingGCTime;

    long                              mStartBlockingGCTime        = -1;

    /**
     * getProgressServiceCount returns at once while this is null.
     */
    ActivityManager                   mActivityManager;

    String                            mActivityName;

    /**
     * Its package name picks this app's entry out of the running-process list.
     */
    volatile Context                  mContext;
    /**
     * Tracks this process id; its mPidCpuTime and mSystemCpuTime become the trace start values.
     */
    ProcessCpuTracker                 mProcessCpuTracker          = new ProcessCpuTracker(android.os.Process.myPid());

    /**
     * When an activity's class is assignable to this class, onActivityDestroyed invokes
     * mGetSupportFragmentManager on it to reach its fragments.
     */
    Class                             mClassFragmentActivity;

    Method                            mGetSupportFragmentManager;

    /**
     * Only index 0 is read here, as loadAvg1Min and as the fallback per-CPU load.
     */
    float[]                           mSystemLoadAvg              = new float[3];

    /**
     * -1 until the first getProgressServiceCount; after that it and mInitRunningService keep the
     * first counts.
     */
    int                               mInitRunningProgress        = -1;

    int                               mInitRunningService         = -1;

    int                               mRunningProgress;

    int                               mRunningService;

    long                              mUIHiddenTime;

    long                              mCheckAnrTime;

    /**
     * onActivityCreate copies this into mOldAnrCount; the load start value becomes a per-page
     * delta on pause.
     */
    int                               mAnrCount;

    int                               mOldAnrCount;

    int                               mSysAvgCPUPercent;

    int                               mMyAvgPidCPUPercent;

    /**
     * Used by onActivityPause as the fallback I/O wait when the per-process values are zero or
     * negative.
     */
    int                               mAvgIOWaitTime;

    /**
     * Reset on every load start; it is the fallback pidIoWaitCount.
     */
    short                             mIoWiatCount;

    /**
     * Defaults to foreground; any other value makes onActivityCreate ask the thread handler to
     * check again.
     */
    volatile int                      mAppProgressImportance      = ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;

    short                             mAvgMyPidScore;

    short                             mAvgSystemRunningScore;

    /**
     * True when the page name is not yet a key of mActivitysMap; worked out before
     * onActivityLoadStart copies it.
     */
    boolean                           mIsFirstOpenActivity;

    long                              mMobileRxBytes;

    long                              mMobileTxBytes;

    long                              mTotalRxBytes;

    long                              mTotalTxBytes;

    /**
     * -1 marks that no traffic baseline has been taken; the next three fields are filled in the
     * same step.
     */
    long                              mFirstMobileRxBytes         = -1;

    long                              mFirstMobileTxBytes;

    long                              mFirstTotalRxBytes;

    long                              mFirstTotalTxBytes;

    boolean                           mIsInitedActivity           = false;

    /**
     * Shared snapshot object; it gets the process counts, page name, load state and current
     * ActivityRuntimeInfo.
     */
    OnLineStat                        mOnLineStat                 = new OnLineStat();

    int                               mPidIoWaitCount;

    int                               mPidIoWaitSumAvg;

    float                             mPidPerCpuLoadAvg;

    int                               mPidIoWaitSumStart;

    /**
     * Per-page I/O-wait count, worked out on pause as mPidIoWaitCount minus mPidIoWaitSumStart.
     */
    int                               mPidIoWaitCountLast;

    float                             mPidPerCpuLoadLast;

    int                               mRuntimeThreadCount;

    TraceDetail                       mTraceDetail;

    ActivityRuntimeInfo               mActivityRuntimeInfo;

    EvaluateScore                     mEvaluateScore;

    HashMap<String, Integer>          mActivitysMap               = new HashMap<String, Integer>(64);

    /**
     * 存放检测内存泄漏的对象
     */
    WeakHashMap<Object, Object>       mLeakMemoryWeakMap          = new WeakHashMap<Object, Object>(64);

    /**
     * Reads the four TrafficStats counters; if any call throws, the fields keep their earlier
     * values.
     */
    void getTrafficStats() {
        try {
            mMobileRxBytes = TrafficStats.getMobileRxBytes();
            mMobileTxBytes = TrafficStats.getMobileTxBytes();

            mTotalRxBytes = TrafficStats.getTotalRxBytes();
            mTotalTxBytes = TrafficStats.getTotalTxBytes();
        } catch (Throwable e) {
        }

        // The first reading becomes the baseline; if the mobile receive counter itself reads -1,
        // the check stays true and the baseline is taken again next call.
        if (mFirstMobileRxBytes < 0) {
            //第一次
            mFirstMobileRxBytes = mMobileRxBytes;
            mFirstMobileTxBytes = mMobileTxBytes;

            mFirstTotalRxBytes = mTotalRxBytes;
            mFirstTotalTxBytes = mTotalTxBytes;
        }

        // Copies the baseline into mTraceDetail once, while its own marker is still negative.
        if (sIsTraceDetail && mTraceDetail != null && mTraceDetail.mFirstMobileRxBytes < 0) {
            mTraceDetail.mFirstMobileRxBytes = mFirstMobileRxBytes;
            mTraceDetail.mFirstMobileTxBytes = mFirstMobileTxBytes;

            mTraceDetail.mFirstTotalRxBytes = mFirstTotalRxBytes;
            mTraceDetail.mFirstTotalTxBytes = mFirstTotalTxBytes;
        }
    }

    /**
     * Refreshes mRunningProgress, mRunningService and mAppProgressImportance, then publishes them
     * to mOnLineStat; any failure in the ActivityManager calls keeps the old values.
     */
    void getProgressServiceCount() {
        if (mActivityManager == null) {
            return;
        }

        List<ActivityManager.RunningAppProcessInfo> list = null;
        try {
            list = mActivityManager.getRunningAppProcesses();
            if (list != null) {
                mRunningProgress = list.size();

                if (mContext != null) {
                    ActivityManager.RunningAppProcessInfo appProcessInfo;
                    for (int i = 0; i < mRunningProgress; i++) {
                        appProcessInfo = list.get(i);
                        // Stops at the first process whose name equals the package name, so only
                        // the main process importance is taken.
                        if (appProcessInfo.processName.equals(mContext.getPackageName())) {
                            mAppProgressImportance = appProcessInfo.importance;
                            break;
                        }
                    }
                }
            }

            // Asks for at most 200 services, so mRunningService never goes above 200.
            List<ActivityManager.RunningServiceInfo> serviceList = mActivityManager.getRunningServices(200);
            if (serviceList != null) {
                mRunningService = serviceList.size();
            }
        } catch (Throwable e) {
        }

        // On API 23 the process count is replaced by the number of /proc entries whose names start
        // with a digit.
        if (sApiLevel == 23) {
            try {
                File procFile = new File("/proc");
                if (procFile.exists() && procFile.isDirectory()) {
                    //文件名为数字
                    FilenameFilter filter = new ProcFilenameFilter();
                    String fileNames[] = procFile.list(filter);
                    if (fileNames != null) {
                        mRunningProgress = fileNames.length;
                        // The pid list is built only for tracing, and only before trace start
                        // values are stored.
                        if (sIsTraceDetail && TraceDetail.sTraceProcessList && mTraceDetail != null && mTraceDetail.mStartPidCpuTime <= 0) {
                            list = new ArrayList<ActivityManager.RunningAppProcessInfo>(mRunningProgress);
                            for (int i = 0; i < fileNames.length; i++) {
                                ActivityManager.RunningAppProcessInfo assRunningAppProcessInfo = new ActivityManager.RunningAppProcessInfo();
                                try {
                                    // Names that start with a digit but don't parse as integers
                                    // throw and are skipped.
                                    assRunningAppProcessInfo.pid = Integer.valueOf(fileNames[i]);
                                    list.add(assRunningAppProcessInfo);
                                } catch (Throwable e) {
                                }
                            }
                        }
                        if (sIsDetailDebug) {
                            Log.e("OnLineMonitor", ">=6.0 RunningProgress=" + mRunningProgress);
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // The first call fixes the initial counts used as a baseline.
        if (mInitRunningProgress < 0) {
            mInitRunningProgress = mRunningProgress;
            mInitRunningService = mRunningService;
        }

        mOnLineStat.performanceInfo.appProgressImportance = mAppProgressImportance;
        mOnLineStat.performanceInfo.sysRunningProgress = mRunningProgress;
        mOnLineStat.performanceInfo.sysRunningService = mRunningService;
        if (sIsDetailDebug) {
            Log.e("OnLineMonitor", "RunningApp=" + mRunningProgress + ", RunningServices=" + mRunningService + ",AppProgressImportance=" + mAppProgressImportance);
        }

        // Start CPU times and the process list are taken only once, while mStartPidCpuTime is
        // still zero or less; list is either the ActivityManager list or the /proc pid list.
        if (sIsTraceDetail && mTraceDetail != null && mTraceDetail.mStartPidCpuTime <= 0) {
            //只记录首次打开的信息
            mTraceDetail.mStartPidCpuTime = mProcessCpuTracker.mPidCpuTime;
            mTraceDetail.mStartSystemCpuTime = mProcessCpuTracker.mSystemCpuTime;

            if (TraceDetail.sTraceProcessList && mTraceDetail.mStartProcessInfos == null) {
                mTraceDetail.mStartProcessInfos = mTraceDetail.getProcessInfos(list, true);
            }
        }
    }

    /**
     * Runs when a page is created; the page name and create time come from
     * mActivityLifecycleCallback, so it must be filled in first.
     */
    void onActivityCreate(Activity activity) {
        mActivityIdleTime = 0;
        mActivityIdleFistTime = 0;
        mIdleNotifyCount = 0;
        mMaxBlockIdletime = 0;

        mActivityName = mActivityLifecycleCallback.mActivityName;
        mOnLineStat.activityName = mActivityName;
        mUIHiddenTime = 0;
        //check idle
        mIsIdleGeted = false;
        if (mMessageQueue == null) {
            mMessageQueue = Looper.myQueue();
        }
        mMessageQueue.addIdleHandler(mIdleHandler);
        if (mHandler == null) {
            mHandler = new MyHandler();
            mCheckAnrTime = mActivityLifecycleCallback.mActivityCreateTime;
        }

        mIsActivityColdOpen = true;
        mOldAnrCount = mAnrCount;

        if (mThreadHandler != null) {
            mThreadHandler.sendEmptyMessageDelayed(2, 100);
            // Pending message 8 is removed first, so repeated creates leave at most one queued.
            if (mAppProgressImportance != ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                mThreadHandler.removeMessages(8);
                mThreadHandler.sendEmptyMessage(8); //重新检测
            }
        }

        // Traffic is sampled only once mIsInitedActivity has been set.
        if (mIsInitedActivity) {
            //统计流量
            getTrafficStats();

        }

        back2ForeChanged();
        mIsFirstOpenActivity = !mActivitysMap.containsKey(mActivityName);

        // The load start time passed in is the callback's create time, the same value stored as
        // activityCreateTime.
        onActivityLoadStart(mActivityLifecycleCallback.mActivityCreateTime);

        if (sIsTraceDetail) {
            mTraceDetail.onActivityCreate(activity);
        }

    }

    //统计页面打开时的信息
    void onActivityLoadStart(long startTime) {
        // In trace mode every open gets its own record, since records are kept in mTraceDetail's
        // list; otherwise one record is reused and reset below.
        if (sIsTraceDetail) {
            if (mThreadHandler != null) {
                mThreadHandler.sendEmptyMessage(2);
            }
            mActivityRuntimeInfo = new ActivityRuntimeInfo();
            TraceDetail.sActivityOpenCount++;
        } else {
            if (!sIsTraceDetail && mActivityRuntimeInfo == null) {
                mActivityRuntimeInfo = new ActivityRuntimeInfo();
            }
        }
        // The six-slot lifecycle timing array exists only in trace mode.
        if (sIsTraceDetail && mActivityRuntimeInfo != null && mActivityRuntimeInfo.lifeCycleArrayUsedTime == null) {
            mActivityRuntimeInfo.lifeCycleArrayUsedTime = new long[6];
        }

        mOnLineStat.activityRuntimeInfo = mActivityRuntimeInfo;

        mOnLineStat.isActivityLoading = true;
        mIoWiatCount = 0;
        mActivityRuntimeInfo.activityCreateTime = mActivityLifecycleCallback.mActivityCreateTime;
        mActivityRuntimeInfo.isFistTimeOpen = mIsFirstOpenActivity;
        mActivityRuntimeInfo.activityName = mActivityName;
        // Holds the start time for now; onActivityPause swaps it for elapsed milliseconds from
        // System.nanoTime()/1000000, so startTime must use that clock, e.g. start 5000, pause 8200
        // gives 3200.
        mActivityRuntimeInfo.stayTime = startTime;
        mActivityRuntimeInfo.memStart = (short) mTotalUsedMemory;
        mActivityRuntimeInfo.javaStart = (short) mDalvikPss;
        mActivityRuntimeInfo.nativeStart = (short) mNativeHeapPss;
        if (sIsTraceDetail) {
            mActivityRuntimeInfo.classCount = Debug.getLoadedClassCount();
        }
        // Start ANR count; onActivityPause subtracts it from the current count.
        mActivityRuntimeInfo.anrTime = (short) mAnrCount;
        mActivityRuntimeInfo.isColdOpen = mIsActivityColdOpen;

        //判断两次线程数是否有变化，最初会记录，退出时也会记录，可以为退出时检测有变化的数
        mActivityRuntimeInfo.threadInterval = mRuntimeThreadCount;

        mOnLineStat.isSystemIdle = false;
        // Every per-page counter is cleared here because the non-trace record is shared across
        // pages.
        mActivityRuntimeInfo.totalLayoutUseTime = 0;
        mActivityRuntimeInfo.layoutTimesOnLoad = 0;
        mActivityRuntimeInfo.maxLayoutUseTime = 0;
        mActivityRuntimeInfo.measureTimes = 0;
        mActivityRuntimeInfo.suspectRelativeLayout = 0;
        mActivityRuntimeInfo.maxLayoutDepth = 0;
        mActivityRuntimeInfo.redundantLayout = 0;

        mActivityRuntimeInfo.loadTime = 0;

        mActivityRuntimeInfo.firstRelativeLayoutDepth = 0;
        mActivityRuntimeInfo.maxRelativeLayoutDepth = 0;
        mActivityRuntimeInfo.activityViewCount = 0;
        mActivityRuntimeInfo.activityVisibleViewCount = 0;

        mActivityRuntimeInfo.activityScore = 0;
        mActivityRuntimeInfo.avgSm = 0;
        mActivityRuntimeInfo.dragFlingCount = 0;
        mActivityRuntimeInfo.activityTotalSmCount = 0;
        mActivityRuntimeInfo.activityTotalSmUsedTime = 0;
        mActivityRuntimeInfo.activityTotalBadSmUsedTime = 0;
        mActivityRuntimeInfo.activityTotalSmLayoutTimes = 0;
        mActivityRuntimeInfo.activityTotalBadSmCount = 0;

        mActivityRuntimeInfo.activityViewCount = 0;
        mActivityRuntimeInfo.activityVisibleViewCount = 0;
        mActivityRuntimeInfo.totalLayoutCount = 0;
        mActivityRuntimeInfo.smoothViewOutRevLayoutDepth = 0;
        mActivityRuntimeInfo.checkSystemInfoCount = 0;
        mActivityRuntimeInfo.getMemoryCount = 0;

        mActivityRuntimeInfo.activityLoadSmUsedTime = 0;
        mActivityRuntimeInfo.activityLoadBadSmCount = 0;
        mActivityRuntimeInfo.activityLoadSmCount = 0;
        mActivityRuntimeInfo.activityLoadBadSmUsedTime = 0;

        mActivityRuntimeInfo.cleanerObjectGetCount = 0;
        mActivityRuntimeInfo.cleanerObjectSize = 0;
        mActivityRuntimeInfo.lastGetCleanerObjectTime = 0;
        mActivityRuntimeInfo.lastGetFinalizerTime = 0;
        // The map is cleared in place rather than replaced, so the reused record keeps its
        // instance.
        if (mActivityRuntimeInfo.cleanerObjectMap != null) {
            mActivityRuntimeInfo.cleanerObjectMap.clear();
        }
        mActivityRuntimeInfo.openFileGetCount = 0;
        mActivityRuntimeInfo.lastOpenFileGetTime = 0;
        mActivityRuntimeInfo.openFile = 0;
        mActivityRuntimeInfo.bitmapCount = 0;
        mActivityRuntimeInfo.bitmapByteCount = 0;
        mActivityRuntimeInfo.bitmap1M = 0;
        mActivityRuntimeInfo.bitmap2M = 0;
        mActivityRuntimeInfo.bitmap4M = 0;
        mActivityRuntimeInfo.bitmap6M = 0;
        mActivityRuntimeInfo.bitmap8M = 0;
        mActivityRuntimeInfo.bitmap10M = 0;
        mActivityRuntimeInfo.bitmap15M = 0;
        mActivityRuntimeInfo.bitmapSizeScreen = 0;
        mActivityRuntimeInfo.bitmapSizeHashScreen = 0;
        mActivityRuntimeInfo.bitmapSize2Screen = 0;
        mActivityRuntimeInfo.bitmapSize14Screen = 0;
        notifyActivityLoadStart();
    }

    /**
     * Converts the start snapshots taken at load start into per-page results; it does nothing if
     * no record exists yet.
     */
    void onActivityPause() {
        if (mActivityRuntimeInfo != null) {
            mActivityRuntimeInfo.stayTime = (System.nanoTime() / 1000000) - mActivityRuntimeInfo.stayTime;
            mActivityRuntimeInfo.threadInterval = mRuntimeThreadCount - mActivityRuntimeInfo.threadInterval;
            mActivityRuntimeInfo.memEnd = (short) mTotalUsedMemory;
            mActivityRuntimeInfo.javaEnd = (short) mDalvikPss;
            mActivityRuntimeInfo.nativeEnd = (short) mNativeHeapPss;
            mActivityRuntimeInfo.anrTime = (short) (mAnrCount - mActivityRuntimeInfo.anrTime);
            mActivityRuntimeInfo.gcCount = mTotalGcCount - mStartGcCount;
            mActivityRuntimeInfo.blockGc = mBlockingGCCount - mStartBlockingGCCount;
            mActivityRuntimeInfo.blockTime = mTotalBlockingGCTime - mStartBlockingGCTime;
            mActivityRuntimeInfo.ioWait = (short) mAvgIOWaitTime;
            mActivityRuntimeInfo.pidScore = mAvgMyPidScore;
            mActivityRuntimeInfo.sysScore = mAvgSystemRunningScore;
            mActivityRuntimeInfo.pidAvgCpu = (short) mMyAvgPidCPUPercent;
            mActivityRuntimeInfo.sysAvgCpu = (short) mSysAvgCPUPercent;
            if (sIsTraceDetail) {
                mActivityRuntimeInfo.classCount = Debug.getLoadedClassCount() - mActivityRuntimeInfo.classCount;
            }

            mActivityRuntimeInfo.dragFlingCount = mSmoothCalculate.mDragFlingCount;
            // Smoothness totals are copied only when total used time is over 0 and under 600000;
            // otherwise the zeros from load start remain.
            if (mSmoothCalculate.mTotalSmUsedTime > 0 && mSmoothCalculate.mTotalSmUsedTime < 600000) {
                mActivityRuntimeInfo.activityTotalSmCount = mSmoothCalculate.mTotalSmCount;
                mActivityRuntimeInfo.activityTotalSmUsedTime = mSmoothCalculate.mTotalSmUsedTime;
                mActivityRuntimeInfo.activityTotalSmLayoutTimes = mSmoothCalculate.mTotalSmLayoutTimes;
                mActivityRuntimeInfo.activityTotalBadSmUsedTime = mSmoothCalculate.mTotalBadSmUsedTime;
                mActivityRuntimeInfo.activityTotalBadSmCount = mSmoothCalculate.mTotalBadSmCount;
                // The bad-frame step counts must not add up to more than the total or bad frame
                // counts; e.g. steps {3,2} sum to 5, so a bad count of 4 zeroes every step.
                int[] internnalBadSmoothCount = mActivityRuntimeInfo.activityBadSmoothStepCount;
                if (internnalBadSmoothCount != null) {
                    int sumBadStepCount = 0;
                    for (int i = 0; i < internnalBadSmoothCount.length; i++) {
                        sumBadStepCount += internnalBadSmoothCount[i];
                    }
                    if (sumBadStepCount > mActivityRuntimeInfo.activityTotalSmCount || sumBadStepCount > mActivityRuntimeInfo.activityTotalBadSmCount) {
                        //两种情况下 不能进行赋值，要清理下数据
                        if (sIsTraceDetail) {
                            Log.e("OnLineMonitor", "滑动中的问题帧数量有误，将丢弃！");
                        }
                        for (int i = 0; i < internnalBadSmoothCount.length; i++) {
                            internnalBadSmoothCount[i] = 0;
                        }
                    }
                }
            }
            //cpu
            mActivityRuntimeInfo.pidIoWaitSumAvg = mPidIoWaitSumAvg * 10;

            mPidIoWaitCountLast = mPidIoWaitCount - mPidIoWaitSumStart;

            mActivityRuntimeInfo.pidIoWaitCount = mPidIoWaitCountLast;
            mActivityRuntimeInfo.pidPerCpuLoadAvg = mPidPerCpuLoadAvg / mCpuProcessCount;

            // Kept as the last per-CPU load before it is divided.
            mPidPerCpuLoadLast = mPidPerCpuLoadAvg;

            mActivityRuntimeInfo.loadAvg1Min = mSystemLoadAvg[0];
            // Each fallback replaces a per-process value that is zero or negative with its
            // system-level counterpart.
            if (mActivityRuntimeInfo.pidIoWaitSumAvg <= 0) {
                mActivityRuntimeInfo.pidIoWaitSumAvg = mAvgIOWaitTime * 10;
            }
            if (mActivityRuntimeInfo.pidIoWaitCount <= 0) {
                mActivityRuntimeInfo.pidIoWaitCount = mIoWiatCount;
            }
            if (mActivityRuntimeInfo.pidPerCpuLoadAvg == 0) {
                mActivityRuntimeInfo.pidPerCpuLoadAvg = mSystemLoadAvg[0];
            }
            // Memory is fetched again when memory tracing is on and the start or USS figure is
            // still zero.
            if (mTraceDetail != null && TraceDetail.sTraceMemory && (mActivityRuntimeInfo.memStart == 0 || mActivityRuntimeInfo.totalUss == 0)) {
                getMemInfo(false);
            }
            // Only cold opens are scored; warm returns keep the zero set at load start.
            if (mEvaluateScore != null && mActivityRuntimeInfo.isColdOpen) {
                //非冷启开的不算分
                mActivityRuntimeInfo.activityScore = mEvaluateScore.evaluateActivityScore(this, mActivityRuntimeInfo);
            }

            // In trace mode the finished record is added to the trace list; a fresh record is made
            // on the next open.
            if (sIsTraceDetail) {
                mTraceDetail.mActivityRuntimeInfoList.add(mActivityRuntimeInfo);
            }
        }
    }

    //销毁的Activity及其Fragment、视图放入弱引用表，用于检测内存泄漏
    void onActivityDestroyed(Activity activity) {
        // Only finishing activities are tracked; others may be recreated, such as on a
        // configuration change.
        if (activity != null && activity.isFinishing()) {
            // Fragments and views map to this weak reference, so the map values never keep the
            // activity reachable.
            WeakReference<Activity> reference = new WeakReference<Activity>(activity);
            mLeakMemoryWeakMap.put(activity, Boolean.FALSE);
            boolean isSupportActivity = false;
            try {
                // isSupportActivity is set before the reflective calls, so if reading the private
                // "mAdded" list fails, the platform FragmentManager path is skipped.
                if (mClassFragmentActivity != null && mClassFragmentActivity.isAssignableFrom(activity.getClass())) {
                    isSupportActivity = true;
                    Object supportFragmentManager = mGetSupportFragmentManager.invoke(activity);
                    Field addedField = supportFragmentManager.getClass().getDeclaredField("mAdded");
                    addedField.setAccessible(true);
                    ArrayList<?> fragments = (ArrayList<?>) addedField.get(supportFragmentManager);
                    if (fragments != null) {
                        for (int i = 0; i < fragments.size(); i++) {
                            mLeakMemoryWeakMap.put(fragments.get(i), reference);
                        }
                    }
                }
            } catch (Throwable e) {
            }
            // Activities that aren't of the support class read the same private "mAdded" field
            // from the platform FragmentManager; any failure is ignored.
            if (!isSupportActivity) {
                try {
                    FragmentManager fragmentManager = activity.getFragmentManager();
                    if (fragmentManager != null) {
                        Field addedField = fragmentManager.getClass().getDeclaredField("mAdded");
                        addedField.setAccessible(true);
                        ArrayList<?> fragments = (ArrayList<?>) addedField.get(fragmentManager);
                        if (fragments != null) {
                            for (int i = 0; i < fragments.size(); i++) {
                                mLeakMemoryWeakMap.put(fragments.get(i), reference);
                            }
                        }
                    }
                } catch (Throwable e) {
                }
            }
            try {
                // The root view and the views addSmoothViewToLeak walks from it are tracked under
                // the same activity reference.
                View rootView = activity.getWindow().getDecorView().getRootView();
                mLeakMemoryWeakMap.put(rootView, reference);
                addSmoothViewToLeak(rootView, reference);
            } catch (Throwable e) {
            }
        }
    }

    /**
     * Accepts names whose first character is a digit, which keeps per-process /proc entries and
     * rejects ones such as "self"; only the first character is checked.
     */
    static class ProcFilenameFilter implements FilenameFilter {

        @Override
        public boolean accept(File dir, String filename) {
            if (filename == null || filename.length() < 1) {
                return false;
            }
            char first = filename.charAt(0);
            if (first >= '0' && first <= '9') {
                return true;
            }
            return false;
        }
    }

}
