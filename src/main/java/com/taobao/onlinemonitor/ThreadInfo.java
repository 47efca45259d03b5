/*
 * Record of one thread of this process. getThreadStat makes one per VM thread it first sees and
 * updates it on every later pass (CPU share in the process and in the device, wait figures,
 * stacks); setThreadRunTimeInfo makes one per finished pool task in trace mode. The monitor hands
 * the records to its statistics listeners when the app goes to sleep.
 */
package com.taobao.onlinemonitor;

import java.io.Serializable;
import java.util.ArrayList;

public class ThreadInfo implements Serializable {
    private final int mThreadId;
    private final String mName;
    final int mTid;
    /** user and system CPU of the thread at the last update, jiffies (task records: wall and CPU ms) */
    private long mUtime;
    private long mStime;
    /** the trailing flag byte of the VM's thread entry (the daemon flag) */
    private final boolean mDaemon;
    private int mPriority;
    /** ms the thread had been running when first seen (task records: the task's start time) */
    private final long mStartTime;
    private final boolean mBackground;
    private final String mActivityName;
    private final String mStack;
    /** time of the last update, ms */
    private long mUpdateTime;
    /** jiffies used while the UI had been hidden for more than 10 s */
    private long mHiddenJiffies;
    /** jiffies used up to the end of boot; -1 until boot ends */
    private long mBootJiffies = -1;
    /** the tracker's pidJiffies at the last update: the base of the share in the process */
    private long mPidJiffies;

    /** VM thread status; 0 marks a thread whose tid now belongs to a newer record */
    public int mStatus;
    /** share of the process's CPU time and of the whole device's, last interval, percent */
    public int mCpuPercentInPid;
    public int mCpuPercentInDevice;
    public short mMaxPercentInPid;
    public short mMaxPercentInDevice;
    /**
     * the tracker's busyJiffies at the last update, kept for the record (updateThread measures
     * the process share from mPidJiffies), and its allJiffies, the base of the next share in the
     * device
     */
    public long mPidLastTotalTime;
    public long mDeviceLastTotalTime;
    /** process-wide wait figures at the last update */
    public int mPidLastIoWaitCount;
    public int mPidLastIoWaitTime;
    public int mPidLastSchedWaitCount;
    public int mPidLastSchedWaitSum;
    /** the thread's own wait figures (read from its sched file by the trace detail) and their values at the last pass */
    public int mIoWaitCount;
    public int mIoWaitTime;
    public int mSchedWaitCount;
    public int mSchedWaitSum;
    public int mSchedWaitMax;
    public int mLastIoWaitCount;
    public int mLastIoWaitTime;
    public int mLastSchedWaitCount;
    public int mLastSchedWaitSum;
    public int mLastSchedWaitMax;
    public float mMaxAvgPerCpu;
    /** 0 to 3: how strongly the thread waits for the scheduler compared with the process */
    public int mTooMuchLock;
    /** up to 10 distinct stacks caught while the thread used much CPU */
    public ArrayList<String> mCpuStacks;
    /** pool task records: the task class, its queue priority, the pool and its queue length */
    public String mClassName;
    public int mQueuePriority;
    public String mPoolName;
    public int mQueueSize;
    /** during boot: threads that appeared since the last scan, and the thread count */
    public ArrayList<String> mIncreaseThreadList;
    public int mTotalThreadCount;

    /**
     * @param utime       user jiffies (task records: wall ms of the task)
     * @param stime       system jiffies (task records: CPU ms of the task)
     * @param startTime   ms the thread had been running when first seen (task records: start time)
     * @param pidTotal    kept in mPidLastTotalTime (getThreadStat passes the tracker's busyJiffies)
     * @param deviceTotal tracker all-CPU jiffies the next device share is measured from
     * @param background  taken while the app was in the background
     */
    public ThreadInfo(int threadId, String name, int status, int tid, long utime, long stime, boolean daemon,
            int priority, long startTime, long pidTotal, long deviceTotal, boolean background, String activityName,
            int pidIoWaitCount, int pidIoWaitTime, int pidSchedWaitCount, int pidSchedWaitSum, String stack) {
        mThreadId = threadId;
        mName = name;
        mStatus = status;
        mTid = tid;
        mUtime = utime;
        mStime = stime;
        mDaemon = daemon;
        mPriority = priority;
        mStartTime = startTime;
        mPidLastTotalTime = pidTotal;
        mDeviceLastTotalTime = deviceTotal;
        mBackground = background;
        mActivityName = activityName;
        mPidLastIoWaitCount = pidIoWaitCount;
        mPidLastIoWaitTime = pidIoWaitTime;
        mPidLastSchedWaitCount = pidSchedWaitCount;
        mPidLastSchedWaitSum = pidSchedWaitSum;
        mStack = stack;
        OnLineMonitor monitor = OnLineMonitor.sOnLineMonitor;
        mPidJiffies = monitor != null && monitor.mProcessCpuTracker != null ? monitor.mProcessCpuTracker.pidJiffies : 0;
    }

    /**
     * One pass of getThreadStat. The jiffies the thread used since the last pass are divided by
     * the device's and the process's jiffies over the same span: the tracker's totals now
     * (allJiffies, pidJiffies) minus those at the last pass, or, where these are missing, sysDiff / pidDiff (the
     * tracker's last interval).
     *
     * @param time   now, ms
     * @param hidden the UI has been hidden for more than 10 s: the jiffies count as hidden use
     */
    public void updateThread(int status, long utime, long stime, long time, long sysDiff, long pidDiff,
            int priority, boolean hidden) {
        long used = Math.max(0, utime + stime - mUtime - mStime);
        long deviceDiff = sysDiff;
        long pidTotalDiff = pidDiff;
        OnLineMonitor monitor = OnLineMonitor.sOnLineMonitor;
        ProcessCpuTracker tracker = monitor != null ? monitor.mProcessCpuTracker : null;
        if (tracker != null && mDeviceLastTotalTime > 0 && tracker.allJiffies > mDeviceLastTotalTime) {
            deviceDiff = tracker.allJiffies - mDeviceLastTotalTime;
        }
        if (tracker != null && mPidJiffies > 0 && tracker.pidJiffies > mPidJiffies) {
            pidTotalDiff = tracker.pidJiffies - mPidJiffies;
        }
        if (tracker != null) {
            mPidJiffies = tracker.pidJiffies;
        }
        mCpuPercentInDevice = percent(used, deviceDiff);
        mCpuPercentInPid = percent(used, pidTotalDiff);
        mMaxPercentInDevice = (short) Math.max(mMaxPercentInDevice, mCpuPercentInDevice);
        mMaxPercentInPid = (short) Math.max(mMaxPercentInPid, mCpuPercentInPid);
        if (hidden) {
            mHiddenJiffies += used;
        }
        mStatus = status;
        mPriority = priority;
        mUtime = utime;
        mStime = stime;
        mUpdateTime = time;
    }

    /**
     * Notes the CPU jiffies the thread had used when boot ended.
     */
    public void onBootEnd() {
        mBootJiffies = mUtime + mStime;
    }

    private static int percent(long part, long all) {
        return all <= 0 ? 0 : (int) Math.min(100, part * 100 / all);
    }
}
