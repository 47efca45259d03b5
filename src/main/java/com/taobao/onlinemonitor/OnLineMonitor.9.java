/*
 * Samples Android process and system performance and folds each sample into running totals,
 * averages, extremes and scores, which it publishes into an OnLineStat snapshot. getCpuInfo is the
 * main sampling step. It reads values from a CPU tracker object, optionally parses the process's
 * /proc sched file through getIoWaitAndLoadAvg, then updates counters and the snapshot.
 * evaluatePidPerformance and evaluateSystemPerformance do the same for scores taken from
 * mEvaluateScore. Many fields hold both the current and the previous sample, so the order of reads
 * inside each method matters. checkToStopPerformance and onBootEnd steer the monitor thread by
 * removing or posting handler message codes.
 */
package com.taobao.onlinemonitor;
import android.os.Debug;
import android.os.Handler;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;

/**
 * OnLineMonitor is used to get online info and do debug
 * 
 */
public class OnLineMonitor {
    /**
     * Static, so shared by every instance. When true, getCpuInfo also raises the activity's max
     * load average and reads open files and thread stats before mInited is set, and
     * checkToStopPerformance may also remove message 12.
     */
    public static boolean sIsTraceDetail = false;
   /** boot time calculate util */
	protected e mLoadTimeCalculate;
    /** smooth time calculate util */
	protected i mSmoothCalculate;
    /** old thread count */
    int mOldThreadCount = 0;
    /** thread count */
    int mThreadCount = 0;
    /** max total thread count */
    int mMaxThreadCount;
    /** open file count */
    int mOpenFileCount;
    /** majay fault count */
    int mMajorFault;
    /** old majar fault count */
    int mOldMajorFault;
    /** is in back ground */
    boolean mIsInBackGround;
    /** handler of the monitor thread */
    Handler mThreadHandler;
    /** is check performance running */
    boolean mIsCheckPerfromanceRunning = true;
    /** cpu usage tracker object */
    h mProcessCpuTracker = new h(android.os.Process.myPid());
    /** system get cpu info counter */
    int mSysGetCounter;
    /** use for record use System bg cpu use treshold */
    int mBgCpuTresholdCounter;
    /** system load avg array */
    float[] mSystemLoadAvg = new float[3];
    /**
     * Filled by getIoWaitAndLoadAvg from the process sched file. Each reading is cut to a whole
     * number before it is stored in these float fields.
     */
    float mPidWaitSum;
    /**
     * Holds the previous sample's wait sum and count, copied just before a new parse overwrites
     * the current ones.
     */
    float mPidOldWaitSum;
    float mPidWaitMax;
    int mPidWaitCount;
    int mPidOldWaitCount;
    float mPidExeRunTime;
    /** system avg CPU percent */
    int mSysAvgCPUPercent;
    /** localProcess avg CPU percent */
    int mMyAvgPidCPUPercent;
    /** sys cpu percent */
    int mSysCPUPercent;
    /** localprocess cpu percent */
    int mMyPidCPUPercent;
    /** total system cpu use */
    int mTotalSysCPUPercent;
    /** total local process cpu use */
    int mTotalMyPidCPUPercent;
    /** total io wait time */
    int mTotalIOWaitTime;
    /** avg io wait time */
    int mAvgIOWaitTime;
    /** is unable read /pid/sched */
    boolean mFileSchedIsNotExists;
    /** io wait time counter */
    short mIoWiatCount;
    /** pid score counter */
    short mMyPidScoreTestCounter;
    /** sys score counter */
    short mSysScoreTestCounter;
    /** systemrunning total score */
    short mSystemRunningTotalScore;
    /** my pid total score */
    short mMyPidTotalScore;
    /** my pid avg system score */
    short mAvgMyPidScore;
    /** system avg system score */
    short mAvgSystemRunningScore;
    /** system first running check score */
    short mFirstSystemRunningScore;
    /** max system score */
    short mMaxSystemRunningScore;
    /** min system score */
    short mMinSystemRunningScore;
    /** max pid score */
    short mMaxPidRunningScore;
    /** min pid score */
    short mMinPidRunningScore;
    /** total local process running score */
    int mTotalPidRunningScore;
    /** total pid running score count */
    int mTotalPidRunningScoreCount;
    /** total system running score */
    int mTotalSysRunningScore;
    /** total system running count */
    int mTotalSysRunningScoreCount;
    /** devices score */
    short mDevicesScore;
    /** systemrunning score */
    short mSystemRunningScore;
    /** my pid score */
    short mMyPidScore;
    /** application online info */
    OnLineStat mOnLineStat = new OnLineStat();
    /** my pid */
    int mMyPid = android.os.Process.myPid();
    /** pidIoWaitSum */
    int mPidIoWaitSum;
    /** old pidIoWaitSum */
    int mPidIoWaitSumOld;
    /**  pid io wait count */
    int mPidIoWaitCount;
    /** old pid io wait count */
    int mPidIoWaitCountOld;
    /**  pid per cpu load */
    float mPidPerCpuLoad;
    /**
     * Average of mPidIoWaitTotal over the samples of the current window; published as
     * cpuStat.iOWaitTimeAvg.
     */
    int mPidIoWaitSumAvg;
    float mPidPerCpuLoadAvg;
    /**
     * The Start values are copied from the Last values whenever mSysGetCounter is 0, which marks
     * the start of a new averaging window.
     */
    int mPidIoWaitSumStart;
    int mPidIoWaitCountStart;
    float mPidPerCpuLoadStart;
    /**
     * -1 means the sched file has not yet been read. The first completed read in
     * getIoWaitAndLoadAvg replaces it and seeds the Init, Last and Old values once.
     */
    int mPidIoWaitSumInit = -1;
    int mPidIoWaitCountInit;
    float mPidPerCpuLoadInit;
    int mPidIoWaitSumLast;
    int mPidIoWaitCountLast;
    float mPidPerCpuLoadLast;
    /**
     * Running sums that getCpuInfo adds to on every sample and divides by the sample count to get
     * the averages.
     */
    int mPidIoWaitTotal;
    float mPidPerCpuLoadTotal;
    int mRuntimeThreadCount;
    int mRunningThreadCount;
    /**
     * Highest thread counts seen so far; getCpuInfo raises them with Math.max after each sample.
     */
    int mMaxRuntimeThreadCount;
    int mMaxRunningThreadCount;
    /**
     * Set by onBootEnd: the uptime when boot ended and the start-up duration cut to an int.
     */
    long mBootEndTime;
    int mBootUsedTime;
    /**
     * When not null, getCpuInfo raises its maxLoadAvg and openFile to the highest values seen.
     */
    ActivityRuntimeInfo mActivityRuntimeInfo;
    /**
     * Baseline for background resource deltas. getCpuInfo compares against it and moves it forward
     * only when both of its denominators are positive.
     */
    ResourceUsedInfo mResourceUsedInfoCalBgApp;
    /**
     * Declared volatile, so the write in onBootEnd is seen by other threads that read the flag.
     */
    volatile boolean mIsBootEndActivity;
    /** evaluate score */
    c mEvaluateScore;
	/** is OnLine Monitor inited */
	boolean mInited;
	/**
	 * Passed to mEvaluateScore.a when the device score is computed in evaluateSystemPerformance.
	 */
	d mHardWareInfo;
    
    
    /**
     * evaluate Pid performance
     */
    void evaluatePidPerformance(){
        // Without a scorer no score is produced, and every statistic keeps its last value.
        if (mEvaluateScore == null) {
            return;
        }
        int avgspend = 0;
        avgspend = mEvaluateScore.a(this);
        // Results of zero or below are dropped, so they never reach the totals, the average or the
        // minimum.
        if (avgspend <= 0) {
            return;
        }
        mMyPidScore = (short) avgspend;
        this.mOnLineStat.performanceInfo.myPidScore = mMyPidScore;
        // Zero stands for an unset minimum. Only positive scores get here, so the first accepted
        // score becomes the minimum. Example: scores 40, 30, 50 give min 30, max 50 and average
        // 120/3 = 40.
        if (mMinPidRunningScore == 0) {
            mMinPidRunningScore = mMyPidScore;
        }

        mTotalPidRunningScore += mMyPidScore;
        mTotalPidRunningScoreCount++;

        mMyPidScoreTestCounter++;
        mMyPidTotalScore += mMyPidScore;
        // The counter was incremented just above, so the divisor is at least 1. The result is
        // integer division cast to short.
        mAvgMyPidScore = (short) (mMyPidTotalScore / (mMyPidScoreTestCounter > 0 ? mMyPidScoreTestCounter : 1));
        if (mMaxPidRunningScore < mMyPidScore) {
            mMaxPidRunningScore = mMyPidScore;
        }
        if (mMinPidRunningScore > mMyPidScore) {
            mMinPidRunningScore = mMyPidScore;
        }
    }

    /**
     * evaluate system performance
     */
    void evaluateSystemPerformance(){
        if (mEvaluateScore == null) {
            return;
        }
        // The device score is computed only while it is still 0. If the scorer returns 0, it is
        // tried again on the next call.
        if (mDevicesScore == 0) {
            mDevicesScore = (short) mEvaluateScore
                    .a(this, this.mHardWareInfo);
            this.mOnLineStat.performanceInfo.deviceScore = mDevicesScore;
        }
        int runtimescore = 0;
        runtimescore = mEvaluateScore.b(this);
        // Zero or negative runtime scores are ignored, like pid scores, and leave every total and
        // extreme as it was.
        if (runtimescore <= 0) {
            return;
        }
        mSystemRunningScore = (short) runtimescore;

        mTotalSysRunningScore += mSystemRunningScore;
        mTotalSysRunningScoreCount++;

        // The first positive sample seeds first, min and max together, so the minimum never stays
        // at its initial 0. Example: 60 then 45 gives first 60, min 45, max 60.
        if (mFirstSystemRunningScore == 0) {
            mFirstSystemRunningScore = mSystemRunningScore;
            mMinSystemRunningScore = mSystemRunningScore;
            mMaxSystemRunningScore = mSystemRunningScore;
        }

        this.mOnLineStat.performanceInfo.systemRunningScore = mSystemRunningScore;

        mSysScoreTestCounter++;
        mSystemRunningTotalScore += mSystemRunningScore;
        // mSysScoreTestCounter was just incremented, so it is at least 1 here. Example: 60 and 45
        // give (60+45)/2 = 52 after integer division.
        mAvgSystemRunningScore = (short) (mSystemRunningTotalScore / mSysScoreTestCounter);
        if (mMaxSystemRunningScore < mSystemRunningScore) {
            mMaxSystemRunningScore = mSystemRunningScore;
        }
        if (mMinSystemRunningScore > mSystemRunningScore) {
            mMinSystemRunningScore = mSystemRunningScore;
        }
    }

    /**
     * use to get the thread scheduling info from /proc/#tid/sched period collect to get the
     * info is io wait large , use to find the bottleneck point
     */
    void getThreadIoWaitAndLoadAvg(int tid, float[] vol) {
        try {
            // Once the process-level sched file is known to be missing, per-thread reads are
            // skipped too.
            if (mFileSchedIsNotExists) {
                return;
            }
            // Reads /proc/<own pid>/task/<tid>/sched for one thread of this process.
            File pidSchedFile = new File("/proc/" + mMyPid + "/task/" + tid
                    + "/sched");
            if (pidSchedFile != null) {
                // Unlike the process-level read, a missing thread file does not set
                // mFileSchedIsNotExists, so later calls still try.
                if (!pidSchedFile.exists()) {
                    return;
                }
                BufferedReader pidReader = new BufferedReader(new FileReader(
                        pidSchedFile));
                try {
                    // Each matched line's value is the text after its last space. Results go to
                    // vol[0] wait_sum, vol[1] wait_max, vol[3] wait_count, vol[4] iowait_sum,
                    // vol[5] iowait_count and vol[6] avg_per_cpu, so vol needs at least 7 entries.
                    // vol[2] and any key not found keep the caller's values.
                    String line = pidReader.readLine();
                    int spaceSplit;
                    int proEnd = 0;
                    while (line != null) {
                        // The leading dot keeps this from matching "iowait_sum", where 'o' comes
                        // before "wait_sum". Example: a line ending in "123.456" stores 123.0.
                        if (line.contains(".wait_sum")) {
                            spaceSplit = line.lastIndexOf(' ');
                            if (spaceSplit > 0) {
                                vol[0] = (int) Float.parseFloat(line
                                        .substring(spaceSplit + 1));
                            }
                        } else if (line.contains(".wait_max")) {
                            spaceSplit = line.lastIndexOf(' ');
                            if (spaceSplit > 0) {
                                vol[1] = (int) Float.parseFloat(line
                                        .substring(spaceSplit + 1));
                            }
                        } else if (line.contains(".wait_count")) {
                            spaceSplit = line.lastIndexOf(' ');
                            if (spaceSplit > 0) {
                                vol[3] = Integer.parseInt(line
                                        .substring(spaceSplit + 1));
                            }
                        } else if (line.contains("iowait_sum")) {
                            spaceSplit = line.lastIndexOf(' ');
                            if (spaceSplit > 0) {
                                vol[4] = (int) Float.parseFloat(line
                                        .substring(spaceSplit + 1));
                            }
                        } else if (line.contains("iowait_count")) {
                            spaceSplit = line.lastIndexOf(' ');
                            if (spaceSplit > 0) {
                                vol[5] = Integer.parseInt(line
                                        .substring(spaceSplit + 1));
                            }
                        } else if (line.contains("avg_per_cpu")) {
                            spaceSplit = line.lastIndexOf(' ');
                            if (spaceSplit > 0) {
                                vol[6] = Float.parseFloat(line
                                        .substring(spaceSplit + 1));
                            }
                            // Reading stops at avg_per_cpu, so any key that comes after it in the
                            // file is never picked up.
                            break;

                        }
                        line = pidReader.readLine();
                    }
                } catch (Throwable e) {
                }
                pidReader.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * get pid io wait use to record the pid is in io wait
     */
    void getIoWaitAndLoadAvg() {
        try {
            if (mFileSchedIsNotExists) {
                return;
            }
            // Reads the whole process's sched file at /proc/<pid>/sched, with the same per-line
            // parsing as the per-thread version.
            File pidSchedFile = new File("/proc/" + mMyPid + "/sched");
            if (pidSchedFile != null) {
                if (!pidSchedFile.exists()) {
                    // Sticky flag: once set, both this method and getThreadIoWaitAndLoadAvg return
                    // at once for the life of this object.
                    mFileSchedIsNotExists = true;
                    return;
                }
                BufferedReader pidReader = new BufferedReader(new FileReader(
                        pidSchedFile));
                try {
                    String line = pidReader.readLine();
                    int spaceSplit;
                    int proEnd = 0;
                    // The previous sum and count are saved before the loop, because parsing
                    // overwrites the current fields in place.
                    mPidOldWaitSum = mPidWaitSum;
                    mPidOldWaitCount = mPidWaitCount;
                    while (line != null) {
                        if (line.contains(".wait_sum")) {
                            spaceSplit = line.lastIndexOf(' ');
                            if (spaceSplit > 0) {
                                mPidWaitSum = (int) Float.parseFloat(line
                                        .substring(spaceSplit + 1));
                            }
                        } else if (line.contains(".sum_exec_runtime")) {
                            spaceSplit = line.lastIndexOf(' ');
                            if (spaceSplit > 0) {
                                // The total execution runtime is cut to a whole number before it
                                // is stored, like the wait values.
                                mPidExeRunTime = (int) Float.parseFloat(line
                                        .substring(spaceSplit + 1));
                            }
                        } else if (line.contains(".wait_max")) {
                            spaceSplit = line.lastIndexOf(' ');
                            if (spaceSplit > 0) {
                                mPidWaitMax = (int) Float.parseFloat(line
                                        .substring(spaceSplit + 1));
                            }
                        } else if (line.contains(".wait_count")) {
                            spaceSplit = line.lastIndexOf(' ');
                            if (spaceSplit > 0) {
                                mPidWaitCount = Integer.parseInt(line
                                        .substring(spaceSplit + 1));
                            }
                        } else if (line.contains("iowait_sum")) {
                            spaceSplit = line.lastIndexOf(' ');
                            if (spaceSplit > 0) {
                                mPidIoWaitSum = (int) Float
                                        .parseFloat(line
                                                .substring(spaceSplit + 1));
                            }
                        } else if (line.contains("iowait_count")) {
                            spaceSplit = line.lastIndexOf(' ');
                            if (spaceSplit > 0) {
                                mPidIoWaitCount = Integer.parseInt(line
                                        .substring(spaceSplit + 1));
                            }
                        } else if (line.contains("avg_per_cpu")) {
                            spaceSplit = line.lastIndexOf(' ');
                            if (spaceSplit > 0) {
                                mPidPerCpuLoad = Float.parseFloat(line
                                        .substring(spaceSplit + 1));
                            }
                            // Same early stop as the per-thread reader: keys after avg_per_cpu are
                            // not parsed.
                            break;

                        }
                        line = pidReader.readLine();
                    }
                } catch (Throwable e) {
                }
                pidReader.close();

                // Runs only on the first read that gets this far. It seeds the Init, Last and Old
                // values from the same sample, so later deltas start at zero.
                if (mPidIoWaitSumInit < 0) {
                    mPidIoWaitSumInit = mPidIoWaitSum;
                    mPidIoWaitCountInit = mPidIoWaitCount;
                    mPidPerCpuLoadInit = mPidPerCpuLoad;

                    mPidIoWaitCountLast = mPidIoWaitCount;
                    mPidPerCpuLoadLast = mPidPerCpuLoad;

                    mPidIoWaitSumOld = mPidIoWaitSum;
                    mPidIoWaitCountOld = mPidIoWaitCount;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * get cpu info use to get cpu use info
     */
    void getCpuInfo(boolean getSched, boolean getOpenFile, boolean getThreadCount) {
        // The io wait values are saved before getIoWaitAndLoadAvg may overwrite them. The saved
        // sum, not the fresh one, is added to mPidIoWaitTotal, so the total trails by one sample.
        mPidIoWaitSumOld = mPidIoWaitSum;
        mPidIoWaitCountOld = mPidIoWaitCount;
        // Called before any of the tracker's fields are read below, so all of them come from the
        // same step.
        mProcessCpuTracker.h();
        if (getSched) {
            getIoWaitAndLoadAvg();
        }
        // Takes the tracker's array reference; only element 0 is published as the system load
        // average.
        mSystemLoadAvg = mProcessCpuTracker.b_3;
        this.mOnLineStat.cpuStat.systemLoadAvg = mSystemLoadAvg[0];
        if (sIsTraceDetail && mActivityRuntimeInfo != null && mActivityRuntimeInfo.maxLoadAvg < mSystemLoadAvg[0]) {
            mActivityRuntimeInfo.maxLoadAvg = mSystemLoadAvg[0];
        }
        // Open-file counting runs only after mInited is set or when detail tracing is on, and only
        // when the caller asks for it.
        if (mInited || sIsTraceDetail) {
            if (getOpenFile) {
                pidOpenFileCount();
            }
        }

        mThreadCount = (int) mProcessCpuTracker.O;

        // A count of 0 or less means no earlier sample, so the first sample seeds the old thread
        // count.
        if (mOldThreadCount <= 0) {
            mOldThreadCount = mThreadCount;
        }

        // The previous major fault count is saved before the new value replaces it.
        mOldMajorFault = mMajorFault;
        mMajorFault = (int) mProcessCpuTracker.N;
        this.mOnLineStat.performanceInfo.threadCount = mThreadCount;
        this.mOnLineStat.memroyStat.majorFault = mMajorFault;
        if (mInited || sIsTraceDetail) {
            if (getThreadCount) {
                getThreadStat();
            }
        }

        // A counter of 0 starts a new window: the CPU and IO totals and the background counter
        // reset, and the Start values are copied from Last. mPidIoWaitTotal and
        // mPidPerCpuLoadTotal are not reset here.
        if (mSysGetCounter == 0) {
            mTotalSysCPUPercent = 0;
            mTotalMyPidCPUPercent = 0;
            mTotalIOWaitTime = 0;
            mPidIoWaitSumStart = mPidIoWaitSumLast;
            mPidIoWaitCountStart = mPidIoWaitCountLast;
            mPidPerCpuLoadStart = mPidPerCpuLoadLast;
            mBgCpuTresholdCounter = 0;
        }
        mSysCPUPercent = mProcessCpuTracker.Z;
        mMyPidCPUPercent = mProcessCpuTracker.aa;

        mTotalSysCPUPercent += mSysCPUPercent;
        mTotalMyPidCPUPercent += mMyPidCPUPercent;
        mTotalIOWaitTime += mProcessCpuTracker.T;
        // total iowait
        mPidIoWaitTotal += mPidIoWaitSumOld;

        mPidPerCpuLoadTotal += mPidPerCpuLoad;

        // On the first sample of a window, each average is just that sample, or the Start snapshot
        // for the pid io values.
        if (mSysGetCounter <= 0) {
            mSysAvgCPUPercent = mSysCPUPercent;
            mMyAvgPidCPUPercent = mMyPidCPUPercent;
            mAvgIOWaitTime = mProcessCpuTracker.T;
            mPidIoWaitSumAvg = mPidIoWaitSumStart;
            mPidPerCpuLoadAvg = mPidPerCpuLoadStart;
        } else {
            // The counter has not been incremented yet, so counter+1 is the number of samples so
            // far. Example: system CPU 30 then 50 at counter 1 gives 80/2 = 40.
            mSysAvgCPUPercent = mTotalSysCPUPercent / (mSysGetCounter + 1);
            mMyAvgPidCPUPercent = mTotalMyPidCPUPercent / (mSysGetCounter + 1);
            mAvgIOWaitTime = mTotalIOWaitTime / (mSysGetCounter + 1);
            mPidIoWaitSumAvg = mPidIoWaitTotal / (mSysGetCounter + 1);
            mPidPerCpuLoadAvg = mPidPerCpuLoadTotal / (mSysGetCounter + 1);
        }
        // Counts samples with a positive IO wait reading; this counter is not reset with the
        // window.
        if (mProcessCpuTracker.T > 0) {
            mIoWiatCount++;
        }
        mSysGetCounter++;
        if (mActivityRuntimeInfo != null && mActivityRuntimeInfo.openFile < mOpenFileCount) {
            mActivityRuntimeInfo.openFile = (short) (mOpenFileCount);
        }
        this.mOnLineStat.iOStat.currentIOWaitTime = mProcessCpuTracker.T;
        this.mOnLineStat.iOStat.avgIOWaitTime = mAvgIOWaitTime;
        this.mOnLineStat.cpuStat.sysCPUPercent = mSysCPUPercent;
        this.mOnLineStat.cpuStat.sysAvgCPUPercent = mSysAvgCPUPercent;
        this.mOnLineStat.cpuStat.myPidCPUPercent = mMyPidCPUPercent;
        this.mOnLineStat.cpuStat.myAVGPidCPUPercent = mMyAvgPidCPUPercent;

        this.mOnLineStat.cpuStat.iOWaitTimeAvg = mPidIoWaitSumAvg;
        // io wait count since the window's Start snapshot, not since the process started.
        this.mOnLineStat.cpuStat.pidIoWaitCount = (mPidIoWaitCount - mPidIoWaitCountStart);
        this.mOnLineStat.cpuStat.pidPerCpuLoadAvg = mPidPerCpuLoadAvg;

        this.mOnLineStat.cpuStat.pidWaitSum = mPidWaitSum;
        this.mOnLineStat.cpuStat.pidWaitMax = mPidWaitMax;
        this.mOnLineStat.cpuStat.pidWaitCount = mPidWaitCount;

        // The snapshot's maxima only go up and are never reset in this method.
        if (this.mOnLineStat.cpuStat.myMaxPidCPUPercent < mMyPidCPUPercent) {
            this.mOnLineStat.cpuStat.myMaxPidCPUPercent = mMyPidCPUPercent;
        }
        if (this.mOnLineStat.cpuStat.sysMaxCPUPercent < mSysCPUPercent) {
            this.mOnLineStat.cpuStat.sysMaxCPUPercent = mSysCPUPercent;
        }
        // In the background, each sample at or above sBgCpuUseTreshold adds to the counter. Once
        // it reaches sBgCpuUseTresholdTimes, the alarm is set and stays true here. Example:
        // threshold times 3 and samples 80, 10, 90, 85 (all but 10 over the threshold) set the
        // alarm on the fourth sample.
        if (mIsInBackGround) {
            if (mMyPidCPUPercent >= OnLineMonitorApp.sBgCpuUseTreshold) {
                mBgCpuTresholdCounter++;
            }
            if (mBgCpuTresholdCounter >= OnLineMonitorApp.sBgCpuUseTresholdTimes) {
                this.mOnLineStat.cpuStat.cpuAlarmInBg = true;
            }
        }

        // Set only after the new count has been published, so mOldThreadCount holds this sample
        // for the next call.
        mOldThreadCount = mThreadCount;

        this.mOnLineStat.performanceInfo.runTimeThreadCount = mRuntimeThreadCount;
        this.mOnLineStat.performanceInfo.runningThreadCount = mRunningThreadCount;

        mMaxThreadCount = Math.max(mThreadCount, mMaxThreadCount);
        mMaxRuntimeThreadCount = Math.max(mRuntimeThreadCount, mMaxRuntimeThreadCount);
        mMaxRunningThreadCount = Math.max(mRunningThreadCount, mMaxRunningThreadCount);
        // Background-only deltas against the saved baseline. Division happens only when both
        // denominators are positive, which also keeps it from dividing by zero. Example: deltas Q
        // 50, S_2 200, R_2 100 give memStart 25 and memEnd 50, kept only if higher. The baseline
        // then moves to the current values.
        if (mIsInBackGround && mResourceUsedInfoCalBgApp != null) {
            int threadStartDelta = (int) (mProcessCpuTracker.Q - mResourceUsedInfoCalBgApp.threadStart);
            int threadMaxTmp = (int) (mProcessCpuTracker.S_2 - mResourceUsedInfoCalBgApp.threadMax);
            int threadEndTmp = (int) (mProcessCpuTracker.R_2 - mResourceUsedInfoCalBgApp.threadEnd);
            if (threadMaxTmp > 0 && threadEndTmp > 0) {
                int memStartTmp = (threadStartDelta * 100) / threadMaxTmp;
                int memEndTmp = (threadStartDelta * 100) / threadEndTmp;
                if (mResourceUsedInfoCalBgApp.memStart < memStartTmp) {
                    mResourceUsedInfoCalBgApp.memStart = memStartTmp;
                }
                if (mResourceUsedInfoCalBgApp.memEnd < memEndTmp) {
                    mResourceUsedInfoCalBgApp.memEnd = memEndTmp;
                }
                mResourceUsedInfoCalBgApp.threadStart = (int) mProcessCpuTracker.Q;
                mResourceUsedInfoCalBgApp.threadEnd = (int) mProcessCpuTracker.R_2;
                mResourceUsedInfoCalBgApp.threadMax = (int) mProcessCpuTracker.S_2;
            }
        }
    }

    /**
     * stop the periodic performance check once nothing has been measured for 15 seconds
     *
     * @param currentUptimeMillis current uptime
     */
    void checkToStopPerformance(long currentUptimeMillis) {
        // Two cases. If mSmoothCalculate.Z is 0, the 15 s are counted from mLoadTimeCalculate.l_3;
        // otherwise from Z. Example: Z = 0, l_3 = 10000, now = 26000 gives 16000 > 15000, so the
        // check stops.
        if ((mSmoothCalculate.Z == 0 && (currentUptimeMillis - mLoadTimeCalculate.l_3 > 15000)) ||
                (mSmoothCalculate.Z > 0 && (currentUptimeMillis - mSmoothCalculate.Z > 15000))) {
            // Removing pending message 2 ends the periodic check. Message 12 is also removed, but
            // only with detail tracing and j.y both true.
            this.mThreadHandler.removeMessages(2);
            if (sIsTraceDetail && j.y) {
                this.mThreadHandler.removeMessages(12);
            }
            this.mOnLineStat.isSystemIdle = true;
            // Clearing this flag tells the rest of the monitor that the periodic check is no
            // longer running. The snapshot is also marked as system idle.
            this.mIsCheckPerfromanceRunning = false;
        }
    }

    /**
     * Boot end to do something
     */
    void onBootEnd(long currentUptimeMillis, long processStartUpMillis) {
        // The start-up duration is cut to an int, which holds durations up to about 24 days.
        mBootUsedTime = (int) processStartUpMillis;
        mBootEndTime = currentUptimeMillis;
        // The flag is set before notifyBootAccurateFinished is called and before message 13 is
        // posted.
        mIsBootEndActivity = true;
        notifyBootAccurateFinished(0);
        if (mThreadHandler != null) {
            // Message 13 is posted 8 s later, and only if the monitor thread's handler already
            // exists.
            mThreadHandler.sendEmptyMessageDelayed(13, 8000);
        }
        // The static flag is cleared before tracing stops, so a later boot end does not call
        // stopMethodTracing a second time.
        if (OnLineMonitorApp.sIsStartMethodTrace) {
            OnLineMonitorApp.sIsStartMethodTrace = false;
            Debug.stopMethodTracing();
        }
    }
}
