/*
 * Gathers per-thread and per-activity runtime statistics for an Android app and folds them into
 * ActivityRuntimeInfo, OnLineStat and, when detailed tracing is on, the mTraceDetail series.
 * getThreadStat parses a packed byte array returned by the reflected mThreadStats method. It
 * counts VM and running threads and keeps one ThreadInfo per thread, stored under both
 * "threadId@tid" and tid. onTouchDown, startMemoryMonitor and needStratAntCheck post numbered
 * messages on mThreadHandler, which must be assigned before they are called.
 * commitOnActivityPaused turns traffic counters into KB deltas, settles load, idle and smoothness
 * figures, then notifies each OnlineStatistics listener.
 */
package com.taobao.onlinemonitor;
import android.os.Build;
import android.os.Handler;
import android.os.SystemClock;
import android.util.Log;
import java.io.FileReader;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

public class OnLineMonitor {

    public static boolean sIsDetailDebug = false;
    public static boolean sIsTraceDetail = false;
    /**
     * Read once when the class loads; the API gates in getThreadStat compare against this cached
     * value.
     */
    static int sApiLevel = Build.VERSION.SDK_INT;
    protected e mLoadTimeCalculate;
    protected i mSmoothCalculate;
    protected boolean mIsOnTouch = false;
    short mLayoutTimes;
    a mActivityLifecycleCallback;
    int mIdleNotifyCount;
    boolean mIsIdleGeted;
    int mThreadCount = 0;
    int mTrimMemoryLevel;
    boolean mIsInBackGround;
    Handler mThreadHandler;
    /**
     * Starts true, so startMemoryMonitor posts message 12 only after other code has set this to
     * false.
     */
    boolean mIsCheckPerfromanceRunning = true;
    String mActivityName;
    h mProcessCpuTracker = new h(android.os.Process.myPid());
    float mPidWaitSum;
    int mPidWaitCount;
    long mUIHiddenTime;
    long mCheckAnrTime;
    /**
     * Volatile so a value written on one thread is seen by the others; a negative value lets
     * needStratAntCheck start a new check.
     */
    volatile int mCheckAnrCounter;
    boolean mFileSchedIsNotExists;
    short mDevicesScore;
    short mSystemRunningScore;
    short mMyPidScore;
    long mMobileRxBytes;
    long mMobileTxBytes;
    long mTotalRxBytes;
    long mTotalTxBytes;
    long mFirstMobileRxBytes = -1L;
    long mFirstMobileTxBytes;
    long mFirstTotalRxBytes;
    long mFirstTotalTxBytes;
    boolean mIsInitedActivity = false;
    OnLineStat mOnLineStat = new OnLineStat();
    int mMyPid = android.os.Process.myPid();
    int mPidIoWaitSum;
    int mPidIoWaitCount;
    float mPidPerCpuLoad;
    Method mThreadStats;
    Method mGetStackTraceById;
    Class<?> mDmVmInternalClazz;
    int mRuntimeThreadCount;
    int mRunningThreadCount;
    ArrayList<OnlineStatistics> mOnlineStatistics = new ArrayList<>();
    j mTraceDetail;
    ActivityRuntimeInfo mActivityRuntimeInfo;
    /**
     * Both maps hold the same ThreadInfo objects; this one is keyed by "threadId@tid", for example
     * "12@4567", and old entries are never removed here.
     */
    HashMap<String, ThreadInfo> mThreadInfoHashMap = new HashMap<>(512);
    /**
     * Keyed by tid only, so it holds just the newest ThreadInfo for a tid that has been reused.
     */
    HashMap<Integer, ThreadInfo> mThreadInfoTidHashMap = new HashMap<>(512);

    /*
     * 获取线程的情况
     */
    void getThreadStat() {

        // When the reflected method is absent, only the maxima update at the end of this method
        // runs.
        if (mThreadStats != null) {
            byte[] binder;
            try {
                // startTimeDiff below is the current millisecond clock minus this value, and is
                // stored in seconds as tiemFloat.
                long startRealTime = OnLineMonitorApp.sLaunchTime;
                // Invoked with a null receiver, so the method is static; a null result skips all
                // parsing.
                binder = (byte[]) mThreadStats.invoke(null);
                if (binder != null) {
                    ByteBuffer inBuffer = ByteBuffer.wrap(binder);
                    // header: header size, entry size, thread count
                    int emptySize = inBuffer.get() & 0xff;
                    int v7size = inBuffer.get() & 0xff;
                    short threadcount = inBuffer.getShort();
                    mRuntimeThreadCount = threadcount;
                    mRunningThreadCount = 0;
                    // The header size counts the four bytes already read (two bytes and a short),
                    // so only the rest is skipped; a header size of 6 skips 2 bytes.
                    emptySize -= 4;
                    while (emptySize-- > 0) {
                        inBuffer.get();
                    }
                    // bytes of each entry beyond the 18 read below:
                    // int(4), byte(1), int(4), int(4), int(4), byte(1)
                    int addDiff = v7size - 18;
                    int threadId;
                    byte status;
                    int utime;
                    int stime;
                    boolean hasPriority;
                    int isLocktid;
                    String comm;
                    StringBuffer buffer = new StringBuffer(30);
                    FileReader fileReader;
                    long sysDiff = 0;
                    long pidDiff = 0;
                    long tidDiff;
                    long startTimeDiff;
                    int k;
                    // Milliseconds from the monotonic nanoTime clock, shared by every thread
                    // update in this pass.
                    long curentTime = System.nanoTime() / (1000 * 1000);
                    boolean hasSysCpuPercent = false;

                    // True only when the app is in the background and more than 10,000 ms have
                    // passed since mUIHiddenTime.
                    boolean hiddenFor10MinUi = mIsInBackGround && (curentTime - mUIHiddenTime > 10 * 1000);
                    startTimeDiff = (curentTime - startRealTime);
                    // The 3000-entry cap bounds how large the trace series can grow.
                    if (sIsTraceDetail && mTraceDetail.mSysCpuPercentRecords != null
                            && (mTraceDetail.mSysCpuPercentRecords.size() < 3000)) {
                        float tiemFloat = startTimeDiff / 1000f;
                        // The tracker's B is set to now before h() runs. A sample is kept when at
                        // least one of Z and aa is non-negative and Z >= aa. Z=40 with aa=12 is
                        // kept; Z=-1 with aa=-1 is dropped; Z=5 with aa=10 is dropped.
                        mProcessCpuTracker.B = curentTime;
                        mProcessCpuTracker.h();
                        if ((mProcessCpuTracker.Z >= 0 || mProcessCpuTracker.aa >= 0)
                                && mProcessCpuTracker.Z >= mProcessCpuTracker.aa) {

                            // Each map is keyed by its own current size, giving keys 0, 1, 2 and
                            // so on, so one index lines up a sample across all the series written
                            // together here.
                            mTraceDetail.mSysCpuPercentRecords.put(mTraceDetail.mSysCpuPercentRecords.size(),
                                    mProcessCpuTracker.Z);
                            mTraceDetail.mPidCpuPercentRecords.put(mTraceDetail.mPidCpuPercentRecords.size(),
                                    mProcessCpuTracker.aa);
                            mTraceDetail.h_2.add(tiemFloat);
                            mTraceDetail.mMajorFaults.add(mProcessCpuTracker.N);
                            mTraceDetail.mSysIoWaitPercent.put(mTraceDetail.mSysIoWaitPercent.size(),
                                    mProcessCpuTracker.ab);
                            mTraceDetail.mSysIoWaitCounts.put(mTraceDetail.mSysIoWaitCounts.size(), mPidIoWaitCount);
                            mTraceDetail.mSysIoWaitSums.put(mTraceDetail.mSysIoWaitSums.size(),
                                    mPidIoWaitSum > 0 ? mPidIoWaitSum : (int) mProcessCpuTracker.I);
                            mTraceDetail.mSysSchedWaitSums.put(mTraceDetail.mSysSchedWaitSums.size(), (int) (mPidWaitSum));
                            mTraceDetail.mSysSchedWaitCounts.put(mTraceDetail.mSysSchedWaitCounts.size(), mPidWaitCount);
                            mTraceDetail.mMemoryLevels.put(mTraceDetail.mMemoryLevels.size(), mTrimMemoryLevel);

                            mTraceDetail.d_4.add(mPidPerCpuLoad);
                            mTraceDetail.e_2.add(mProcessCpuTracker.b_3[0]);
                            mTraceDetail.f_2.add(mProcessCpuTracker.b_3[1]);
                            mTraceDetail.mRunningSysScores.put(mTraceDetail.mRunningSysScores.size(), mSystemRunningScore);
                            mTraceDetail.mRunningPidScores.put(mTraceDetail.mRunningPidScores.size(), mMyPidScore);

                            hasSysCpuPercent = true;
                            // sysDiff and pidDiff stay 0 unless a sample was recorded above;
                            // updateThread receives them either way.
                            sysDiff = mProcessCpuTracker.W_2;
                            pidDiff = mProcessCpuTracker.U_2;
                        }
                    }
                    // Reused across all entries as output arrays for the tracker's a() call.
                    long[] ws = new long[6];
                    String[] status2 = new String[1];
                    for (int i = 0; i < threadcount; i++) {
                        threadId = inBuffer.getInt();
                        status = inBuffer.get();
                        // tid
                        isLocktid = inBuffer.getInt();

                        // Entries with status 1 or 5 to 7 are counted; the count was reset to 0
                        // before the loop, so it reflects this pass only.
                        if (status == 1 || (status >= 5 && status <= 7)) {
                            mRunningThreadCount++;
                        }
                        // utime
                        utime = inBuffer.getInt();
                        // stime
                        stime = inBuffer.getInt();
                        // The trailing flag byte is read only when entries are at least 18 bytes
                        // long.
                        if (v7size >= 18) {
                            hasPriority = inBuffer.get() == 0 ? false : true;
                        } else {
                            hasPriority = false;
                        }
                        // && binds tighter than ||, so threads are examined either when detail
                        // tracing and j.y are on with API 18+, or when the app is in the
                        // background with mDevicesScore >= 60 on API 19+.
                        if (sIsTraceDetail && j.y && sApiLevel >= 18
                                || mIsInBackGround && mDevicesScore >= 60 && sApiLevel >= 19) {
                            try {
                                // A failure here or anywhere below drops only this thread; the
                                // padding skip after the try still runs, so the buffer stays
                                // aligned.
                                int priority = android.os.Process.getThreadPriority(isLocktid);
                                mTraceDetail.q++;
                                ThreadInfo threadInfo = mThreadInfoHashMap.get(threadId + "@" + isLocktid);
                                if (threadInfo != null) {
                                    threadInfo.updateThread(status, utime, stime, curentTime, sysDiff, pidDiff, priority, hiddenFor10MinUi);
                                    if (j.V && !mFileSchedIsNotExists) {
                                        float[] iowaits = new float[7];
                                        getThreadIoWaitAndLoadAvg(isLocktid, iowaits);
                                        // Index 0 is compared with mLastSchedWaitSum and index 3
                                        // with mLastSchedWaitCount, both saved on the previous
                                        // pass for this thread.
                                        int schedWaitTimesDiff = (int) iowaits[0] - threadInfo.mLastSchedWaitSum;
                                        int schedWaitSumsDiff = (int) iowaits[3] - threadInfo.mLastSchedWaitCount;
                                        if (schedWaitTimesDiff > 0 || schedWaitSumsDiff > 0) {
                                            int pidWaitCountDiff = mPidWaitCount - threadInfo.mPidLastSchedWaitCount;
                                            int pidWaitSumsDiff = (int) mPidWaitSum - threadInfo.mPidLastSchedWaitSum;
                                            // Grades 3, 2 and 1 use count multiples of 10, 7 and 4
                                            // of the process-wide count delta, or time thresholds
                                            // of 100, 60 and 30 that also need a share of the
                                            // process wait delta. With pidWaitCountDiff=5, a count
                                            // delta of 60 exceeds 50, giving 3; a delta of 40
                                            // gives 2. If no branch matches, the grade keeps its
                                            // earlier value.
                                            if (schedWaitSumsDiff > pidWaitCountDiff * 10 || schedWaitTimesDiff > 100
                                                    && schedWaitTimesDiff >= pidWaitSumsDiff) {
                                                threadInfo.mTooMuchLock = 3;
                                            } else if (schedWaitSumsDiff > pidWaitCountDiff * 7
                                                    || schedWaitTimesDiff > 60 && schedWaitTimesDiff >= pidWaitSumsDiff / 2) {

                                                threadInfo.mTooMuchLock = 2;
                                            } else if (schedWaitSumsDiff > pidWaitCountDiff * 4 || schedWaitTimesDiff > 30
                                                    && schedWaitTimesDiff >= pidWaitSumsDiff / 3) {
                                                threadInfo.mTooMuchLock = 1;
                                            }
                                        }
                                        // The current readings become the baselines that the next
                                        // pass subtracts from.
                                        threadInfo.mLastIoWaitCount = (int) iowaits[5];
                                        threadInfo.mLastIoWaitTime = (int) iowaits[4];
                                        threadInfo.mLastSchedWaitCount = (int) iowaits[3];
                                        threadInfo.mLastSchedWaitSum = (int) iowaits[0];
                                        threadInfo.mLastSchedWaitMax = (int) iowaits[1];
                                        threadInfo.mMaxAvgPerCpu = Math.max(threadInfo.mMaxAvgPerCpu, iowaits[6]);
                                    }
                                    // The tracker and process-wide totals are saved so the next
                                    // updateThread call works on deltas.
                                    threadInfo.mDeviceLastTotalTime = mProcessCpuTracker.R_2;
                                    threadInfo.mPidLastTotalTime = mProcessCpuTracker.S_2;

                                    threadInfo.mPidLastIoWaitCount = mPidIoWaitCount;
                                    threadInfo.mPidLastIoWaitTime = mPidIoWaitSum;
                                    threadInfo.mPidLastSchedWaitCount = mPidWaitCount;
                                    threadInfo.mPidLastSchedWaitSum = (int) mPidWaitSum;

                                    // Stacks are captured only for threads at or above the
                                    // configured CPU thresholds. Each thread keeps at most 10
                                    // distinct stack strings; a failed capture leaves "", which is
                                    // added at most once.
                                    if (j.X
                                            && (threadInfo.mCpuPercentInPid >= OnLineMonitorApp.sThreadPidCpuPercentForStatistics
                                                    || threadInfo.mCpuPercentInDevice >= OnLineMonitorApp.sThreadDeviceCpuPercentForStatistics)
                                            && sIsTraceDetail
                                            && j.y) {
                                        if (threadInfo.mCpuStacks == null) {
                                            threadInfo.mCpuStacks = new ArrayList<String>(10);
                                        }
                                        if (threadInfo.mCpuStacks.size() < 10) {
                                            String strTtrace = "";
                                            try {
                                                strTtrace = getStackTraceElement(
                                                        (StackTraceElement[]) mGetStackTraceById.invoke(mDmVmInternalClazz, threadId), 0, 10);
                                            } catch (Throwable e) {
                                                e.printStackTrace();
                                            }
                                            if (!threadInfo.mCpuStacks.contains(strTtrace)) {
                                                threadInfo.mCpuStacks.add(strTtrace);
                                            }
                                        }
                                    }
                                } else {
                                    // tidDiff is the current time unless a() succeeds. Then
                                    // ws[5]*ac is subtracted from elapsedRealtime, that start
                                    // point is subtracted from the nanoTime-based clock, and
                                    // negatives become 0. For example, ws[5]*ac=3000 and
                                    // elapsedRealtime=100000 give 97000; a clock of 99000 gives
                                    // 2000.
                                    tidDiff = curentTime;
                                    if (mProcessCpuTracker.a(mMyPid, isLocktid, status2, ws, null)) {
                                        comm = status2[0];
                                        tidDiff = ws[5] * mProcessCpuTracker.ac;
                                        long starTime = SystemClock.elapsedRealtime() - tidDiff;
                                        tidDiff = System.nanoTime() / (1000 * 1000) - starTime;
                                        tidDiff = tidDiff < 0 ? 0 : tidDiff;
                                    } else {
                                        // Fallback path: up to 60 chars are read from the thread's
                                        // comm file, and the shared StringBuffer is cleared
                                        // afterwards for the next thread.
                                        String commFilename = "/proc/" + mMyPid + "/task/" + isLocktid + "/comm";
                                        char[] buff = new char[60];
                                        fileReader = new FileReader(commFilename);
                                        fileReader.read(buff);
                                        buffer.append(buff);
                                        fileReader.close();
                                        comm = buffer.substring(0);
                                        buffer.setLength(0);
                                    }

                                    String strTtrace = "";
                                    // A stack is captured only when detail tracing is on with API
                                    // 18+; otherwise the new ThreadInfo gets "".
                                    if (sIsTraceDetail && sApiLevel >= 18) {
                                        try {
                                            strTtrace = getStackTraceElement(
                                                    (StackTraceElement[]) mGetStackTraceById.invoke(mDmVmInternalClazz, threadId), 0, 10);
                                        } catch (Throwable e) {
                                            e.printStackTrace();
                                        }
                                    }

                                    ThreadInfo oldInfo;
                                    threadInfo = new ThreadInfo(threadId, comm, status, isLocktid, utime, stime, hasPriority, priority, tidDiff,
                                            mProcessCpuTracker.S_2, mProcessCpuTracker.R_2, hiddenFor10MinUi, mActivityName, mPidIoWaitCount,
                                            mPidIoWaitSum, mPidWaitCount, (int) mPidWaitSum, strTtrace);

                                    // An older ThreadInfo for the same tid is marked with status 0
                                    // but stays in mThreadInfoHashMap under its old key.
                                    oldInfo = mThreadInfoTidHashMap.remove(isLocktid);
                                    if (oldInfo != null) {
                                        oldInfo.mStatus = 0;
                                    }
                                    mThreadInfoTidHashMap.put(isLocktid, threadInfo);
                                    mThreadInfoHashMap.put(threadId + "@" + isLocktid, threadInfo);

                                    // After mTraceDetail.a(threadInfo), the current wait counts
                                    // are copied into the Last* fields, so this thread's next
                                    // deltas start from here.
                                    if (sIsTraceDetail && j.V && sApiLevel >= 18) {
                                        mTraceDetail.a(threadInfo);
                                        threadInfo.mLastIoWaitCount = threadInfo.mIoWaitCount;
                                        threadInfo.mLastIoWaitTime = threadInfo.mIoWaitTime;
                                        threadInfo.mLastSchedWaitCount = threadInfo.mSchedWaitCount;
                                        threadInfo.mLastSchedWaitSum = threadInfo.mSchedWaitSum;
                                        threadInfo.mLastSchedWaitMax = threadInfo.mSchedWaitMax;
                                    }
                                }
                            } catch (Throwable t) {
                                // skip this thread
                            }
                        }

                        // Runs for every entry, including skipped or failed ones, so the next
                        // entry starts at the right offset.
                        k = addDiff;
                        while (k > 0) {
                            k--;
                            inBuffer.get();
                        }
                    }
                    // Appended only when a CPU sample was recorded, so these series keep the same
                    // length as the CPU series.
                    if (sIsTraceDetail && hasSysCpuPercent) {
                        mTraceDetail.mSysThreadsCount.put(mTraceDetail.mSysThreadsCount.size(), mThreadCount);
                        mTraceDetail.mVmThreadsCount.put(mTraceDetail.mVmThreadsCount.size(), mRuntimeThreadCount);
                        mTraceDetail.mRunningThreadsCount.put(mTraceDetail.mRunningThreadsCount.size(), mRunningThreadCount);
                    }
                }
            } catch (Throwable e) {
                // A failure aborts the rest of the buffer; the thread counts keep whatever values
                // they had reached.
                e.printStackTrace();
            }
        }

        // Maxima carry across calls for the current activity record, including after a failed
        // parse.
        if (mActivityRuntimeInfo != null) {
            if (mActivityRuntimeInfo.maxThread < mRuntimeThreadCount) {
                mActivityRuntimeInfo.maxThread = mRuntimeThreadCount;
            }

            if (mActivityRuntimeInfo.maxRunningThread < mRunningThreadCount) {
                mActivityRuntimeInfo.maxRunningThread = mRunningThreadCount;
            }
        }
    }

    /**
     * The touch time becomes the ANR reference. Removing message 2 before re-posting leaves only
     * one pending message 500 ms after the latest touch.
     */
    void onTouchDown(long time) {
        mCheckAnrTime = time;
        mIsOnTouch = true;
        mLayoutTimes = 0;
        needStratAntCheck();
        mThreadHandler.removeMessages(2);
        mThreadHandler.sendEmptyMessageDelayed(2, 500);
    }

    /**
     * Same reset as a touch but timed from now. Message 12 is posted only when the flag changes
     * from false to true, and only under detail tracing with j.y.
     */
    void startMemoryMonitor() {
        mCheckAnrTime = System.nanoTime() / (1000 * 1000);
        mLayoutTimes = 0;
        mThreadHandler.removeMessages(2);
        mThreadHandler.sendEmptyMessageDelayed(2, 500);
        if (!mIsCheckPerfromanceRunning) {
            mIsCheckPerfromanceRunning = true;
            if (sIsTraceDetail && j.y) {
                mThreadHandler.sendEmptyMessage(12);
            }
        }
    }

    /**
     * Only a negative counter starts a check; setting it to 0 stops repeated calls from posting
     * more message 5 until the counter goes negative again.
     */
    void needStratAntCheck() {
        if (mCheckAnrCounter < 0) {
            mCheckAnrCounter = 0;
            mCheckAnrTime = System.nanoTime() / (1000 * 1000);
            mThreadHandler.sendEmptyMessageDelayed(5, 5000);
        }
    }

    /*
     * 采集相关信息提交
     */
    void commitOnActivityPaused() {
        // Traffic is measured on the first call and afterwards only once mIsIdleGeted is set. The
        // old counters are saved first because getTrafficStats overwrites the fields.
        if (mIsIdleGeted || !mIsInitedActivity) {
            long oldMobileRxBytes = mMobileRxBytes;
            long oldMobileTxBytes = mMobileTxBytes;

            long oldTotalRxBytes = mTotalRxBytes;

            long oldTotalTxbytes = mTotalTxBytes;
            getTrafficStats();

            // Long division by 1024 happens before the float cast, so 1500 bytes becomes 1.0, not
            // about 1.46.
            float mobileRxBytes = (float) ((mMobileRxBytes - oldMobileRxBytes) / 1024);
            float mobileTxBytes = (float) ((mMobileTxBytes - oldMobileTxBytes) / 1024);

            float totalRxBytes = (float) ((mTotalRxBytes - oldTotalRxBytes) / 1024);
            float totalTxBytes = (float) ((mTotalTxBytes - oldTotalTxbytes) / 1024);

            mOnLineStat.trafficStatsInfo.activityMobileRxBytes = mobileRxBytes;
            mOnLineStat.trafficStatsInfo.activityMobileTxBytes = mobileTxBytes;

            mOnLineStat.trafficStatsInfo.activityTotalRxBytes = totalRxBytes;
            mOnLineStat.trafficStatsInfo.activityTotalTxBytes = totalTxBytes;

            // Session totals are measured from the first-seen counters rather than from the
            // previous pause.
            mOnLineStat.trafficStatsInfo.totalMobileRxBytes = (mMobileRxBytes - mFirstMobileRxBytes) / 1024;
            mOnLineStat.trafficStatsInfo.totalMobileTxBytes = (mMobileTxBytes - mFirstMobileTxBytes) / 1024;
            mOnLineStat.trafficStatsInfo.totalTotalRxBytes = (mTotalRxBytes - mFirstTotalRxBytes) / 1024;
            mOnLineStat.trafficStatsInfo.totalTotalTxBytes = (mTotalTxBytes - mFirstTotalTxBytes) / 1024;

            if (OnLineMonitor.sIsDetailDebug) {
                Log.e("OnLineMonitor", "MobileRxBytes=" + mobileRxBytes + ",MobileTxBytes=" + mobileTxBytes + ",TotalRxBytes=" +
                        totalRxBytes + ",TotalTxBytes=" + totalTxBytes);
            }
        }
        if (!mIsInitedActivity) {
            mIsInitedActivity = true;
        }
        if (mActivityRuntimeInfo != null) {
            mActivityRuntimeInfo.totalTx = (short) mOnLineStat.trafficStatsInfo.totalTotalTxBytes;
            mActivityRuntimeInfo.totalRx = (short) mOnLineStat.trafficStatsInfo.totalTotalRxBytes;

            // A zero load time calls b(true) on the calculator; if the value is still not
            // positive, it is set to 0 and the record is passed to a().
            if (mActivityRuntimeInfo.loadTime == 0) {
                mLoadTimeCalculate.b(true);
                if (mActivityRuntimeInfo.loadTime <= 0) {
                    mActivityRuntimeInfo.loadTime = 0;
                    mLoadTimeCalculate.a(mActivityRuntimeInfo);
                }
            }

            // When no idle time was reached, it is set to 0 and the idle notification count is
            // kept instead.
            if (mActivityRuntimeInfo.idleTime <= 0) {
                mActivityRuntimeInfo.idleTime = 0;
                mActivityRuntimeInfo.checkIdleTimes = (short) mIdleNotifyCount;
            }

            // avgSm = ai*1000/ak in integer math, or 0 when ak is 0. At 60 or above, with H >= 0,
            // ak becomes 1000*ai/60 + H. For ai=70, ak=1000, H=200: avgSm is 70, ak becomes
            // 1166+200=1366, and avgSm becomes 70000/1366=51.
            int avgSm = mSmoothCalculate.ak == 0 ? 0 : mSmoothCalculate.ai * 1000 / mSmoothCalculate.ak;
            if (avgSm >= 60) {
                if (mSmoothCalculate.H >= 0) {
                    mSmoothCalculate.ak = 1000 * mSmoothCalculate.ai / 60;
                    mSmoothCalculate.ak += mSmoothCalculate.H;
                }
                avgSm = mSmoothCalculate.ak == 0 ? 0 : mSmoothCalculate.ai * 1000 / mSmoothCalculate.ak;
            }
            mActivityRuntimeInfo.avgSm = avgSm;
            // Filled only while still 0, so the first value seen is kept.
            if (mActivityRuntimeInfo.finalizerSize == 0) {
                mActivityRuntimeInfo.finalizerSize = mOnLineStat.memroyStat.finalizerSize;
            }
            // onActivityPause runs before the listeners are notified.
            onActivityPause();
            // Listeners are notified only when an idle time was recorded; null entries in the list
            // are skipped.
            if (mOnlineStatistics != null
                    && mActivityRuntimeInfo != null
                    && mActivityRuntimeInfo.idleTime > 0) {
                int size = mOnlineStatistics.size();
                for (int i = 0; i < size; i++) {
                    OnlineStatistics onlineStatistics = mOnlineStatistics.get(i);
                    if (onlineStatistics != null) {
                        onlineStatistics.onActivityPaused(mActivityLifecycleCallback.a_8,
                                mOnLineStat,
                                mActivityRuntimeInfo);
                    }
                }
            }
            // The bad-smooth step counts are zeroed after the listeners have read them, unless
            // detail tracing is on.
            if (!sIsTraceDetail && mActivityRuntimeInfo != null) {
                Arrays.fill(mActivityRuntimeInfo.activityBadSmoothStepCount, 0);
            }
        }

    }

}
