/*
 * Collects start-up and per-Activity performance data for the running process and passes it to
 * registered listeners and to the OnlineStatistics sinks. mActivityLifecycleCallback drives the
 * entry points onActivityResume, onActivityPause and onActivityStopped. They reset per-screen
 * timing fields, post work to mThreadHandler and mHandler by integer message code, and on pause
 * count opens per Activity name to decide whether that screen's statistics are discarded. Boot
 * completion flows from notifyActivityLoadFinish (accurate-boot listeners, CPU snapshot, trace
 * flush) to commmitBootFinished and notifyBootFinished when the boot-ending Activity pauses.
 * mOnLineStat is the one data container handed to every callback.
 */
package com.taobao.onlinemonitor;

import android.app.Activity;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.os.Debug;
import android.os.Handler;
import android.os.Message;
import android.os.MessageQueue;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ThreadPoolExecutor;

/**
 * 线上监控主对象
 *
 */
public class OnLineMonitor
{

    /**
     * Global switch for the Log.e diagnostics in commmitBootFinished and onActivityStopped; when
     * false those branches log nothing.
     */
    public static boolean sIsNormalDebug = false;

    /**
     * Turns on the detailed path: runtime-info creation in doLifeCycleCheck, forced GC and
     * finalizer summaries on pause, and boot-end trace handling in notifyActivityLoadFinish.
     */
    public static boolean sIsTraceDetail = false;

    protected LoadTimeCalculate mLoadTimeCalculate;

    protected SmoothCalculate mSmoothCalculate;

    /**
     * Each listener list below is read by its notify method under a lock on the list object
     * itself, so code that adds or removes listeners should lock the same list.
     */
    protected ArrayList<OnActivityLifeCycle> mOnActivityLifeCycleList = new ArrayList<OnActivityLifeCycle>();

    protected ArrayList<OnBootFinished> mOnBootFinishedList = new ArrayList<OnBootFinished>();

    protected ArrayList<OnCheckViewTree> mOnCheckViewTreeList = new ArrayList<OnCheckViewTree>();

    protected ArrayList<OnActivityLoadListener> mOnActivityLoadListenerList = new ArrayList<OnActivityLoadListener>();

    protected ArrayList<OnAccurateBootListener> mOnAccurateBootListener = new ArrayList<OnAccurateBootListener>();

    /**
     * Boot-time resource samples; when the list is non-empty at boot commit, message code 19 is
     * posted to mThreadHandler 15000 ms later.
     */
    protected ArrayList<ResourceUsedInfo> mBootResourceUsedInfoList = new ArrayList<ResourceUsedInfo>(100);

    ActivityLifecycleCallback mActivityLifecycleCallback;

    /**
     * Used in onActivityPause as a per-CPU factor: a thread pool queue must hold at least four
     * times this many tasks before it is reported.
     */
    short mCpuProcessCount;

    /**
     * True until the first onActivityPause, so only the first screen counts as a cold open; after
     * that, resumes install the idle handler and start load timing themselves.
     */
    boolean mIsActivityColdOpen = true;

    /**
     * Queue that gets mIdleHandler on every resume after the first pause.
     */
    MessageQueue mMessageQueue;

    /**
     * This field and the next three are zeroed in onActivityResume so each screen starts with
     * fresh idle statistics.
     */
    long mActivityIdleTime;

    long mActivityIdleFistTime;

    long mMaxBlockIdletime;

    int mIdleNotifyCount;

    /**
     * Activity 生命周期的回调
     */
    public interface OnActivityLifeCycle
    {

        /**
         * 界面显示完成后，并且主线程空闲时回调
         * 
         * @param activity 当前Activity
         * @param onLineStat 数据容器
         */
        void onActivityIdle(Activity activity, OnLineStat onLineStat);

        void onActivityCreate(Activity activity, OnLineStat onLineStat);

        void onActivityStarted(Activity activity, OnLineStat onLineStat);

        void onActivityResume(Activity activity, OnLineStat onLineStat);

        /**
         * @param activity 当前Activity
         * @param onLineStat 数据容器
         */
        void onActivityPaused(Activity activity, OnLineStat onLineStat);

        void onActivityStoped(Activity activity, OnLineStat onLineStat);

        void onActivityDestroyed(Activity activity, OnLineStat onLineStat);
    }

    /**
     * boot启动完成回调
     */
    public interface OnBootFinished
    {
        /**
         * @param onLineStat 数据容器
         */
        void onBootFinished(OnLineStat onLineStat);
    }

    /**
     * View树检查回调
     */
    public interface OnCheckViewTree
    {
        /**
         * @param onLineStat 数据容器
         * @param type 回调的时机
         */
        void onCheckViewTree(OnLineStat onLineStat, Activity activity, int type);
    }

    /**
     * 监控精确统计的回调
     */
    public interface OnAccurateBootListener
    {

        /**
         * 精准启动统计完成
         * 
         * @param onLineStat 数据容器
         * @param bootResult 启动统计结果类型
         */
        void OnAccurateBootFinished(OnLineStat onLineStat, int bootResult);

    }

    /**
     * Cleared just before mIdleHandler is added, so the idle result is gathered again for each
     * warm resume.
     */
    boolean mIsIdleGeted;

    /**
     * Created lazily in doLifeCycleCheck; receives lifecycle-check messages with code 15 at the
     * front of its queue.
     */
    Handler mHandler;

    /**
     * Receives deferred monitor work addressed by integer codes (2, 4, 8 and 19 in this class).
     */
    Handler mThreadHandler;

    /**
     * Starts at -1 so the first type passed to notifyOnlineRuntimeStat always differs and is sent.
     */
    int mLastNotifyType = -1;

    String mActivityName;

    /**
     * Built for this process's pid; update() at boot end fills totalJiffies, which is copied into
     * mBootJiffyTime.
     */
    ProcessCpuTracker mProcessCpuTracker = new ProcessCpuTracker(android.os.Process.myPid());

    /**
     * Set to the same millisecond timestamp as mCheckAnrTime when no Activity is started, and
     * zeroed on resume.
     */
    long mUIHiddenTime;

    /**
     * Holds the Activity start time after a resume and the current monotonic millisecond time
     * after the app goes to the background.
     */
    long mCheckAnrTime;

    /**
     * When this is not IMPORTANCE_FOREGROUND at resume, message code 8 is sent again at once;
     * volatile so a write from another thread is seen here.
     */
    volatile int mAppProgressImportance = RunningAppProcessInfo.IMPORTANCE_FOREGROUND;

    /**
     * True when the resumed Activity name has no entry in mActivitysMap yet.
     */
    boolean mIsFirstOpenActivity;

    OnLineStat mOnLineStat = new OnLineStat();

    /**
     * mBootUsedTime plus mBootActivityLoadTime gives the boot total; for example 1200 + 800 yields
     * 2000, which commmitBootFinished stores in mBootTotalTime.
     */
    int mBootUsedTime;

    int mBootTotalTime;

    ArrayList<OnlineStatistics> mOnlineStatistics = new ArrayList<OnlineStatistics>();

    TraceDetail mTraceDetail;

    ActivityRuntimeInfo mActivityRuntimeInfo;

    /**
     * Each ThreadInfo is told onBootEnd when boot finishes with thread tracing on.
     */
    HashMap<String, ThreadInfo> mThreadInfoHashMap = new HashMap<String, ThreadInfo>(512);

    /**
     * True while the current Activity is the one that ends boot; cleared once boot is committed,
     * so the boot report is sent at most once.
     */
    volatile boolean mIsBootEndActivity;

    /**
     * Set false at the end of every notifyActivityLoadFinish, so it stays true only until the
     * first Activity load completes.
     */
    volatile boolean mIsInBootStep = true;

    /**
     * Must be positive, or commmitBootFinished reports nothing.
     */
    int mBootActivityLoadTime;

    int mBootStartActivityTime;

    /**
     * Cold-open counts per Activity name; the map below counts hot opens that ran above 30 fps.
     */
    HashMap<String, Integer> mActivitysMap = new HashMap<String, Integer>(64);

    HashMap<String, Integer> mActivitysHotOpenMap = new HashMap<String, Integer>(64);

    /**
     * Keys are held weakly, so views registered by addSmoothViewToLeak do not keep themselves
     * alive; each value is the owning Activity's weak reference.
     */
    WeakHashMap<Object, Object> mLeakMemoryWeakMap = new WeakHashMap<Object, Object>(64);

    /**
     * Thread pools checked on every pause, mapped to a stack string; weak keys let discarded pools
     * drop out of the check.
     */
    WeakHashMap<ThreadPoolExecutor, String> mWeakCheckedThreadPool = new WeakHashMap<ThreadPoolExecutor, String>(64);

    /**
     * Process total jiffies captured when the boot-ending Activity finishes loading.
     */
    long mBootJiffyTime = 0L;

    /**
     * 递归地把需要做流畅度统计的View登记到泄漏检测表中
     */
    void addSmoothViewToLeak(View view, WeakReference<Activity> reference)
    {
        // The view itself is checked before its children, so a smooth ViewGroup and any smooth
        // descendants are all registered against the same Activity reference.
        if (mSmoothCalculate != null && mSmoothCalculate.isSmoothView(view))
        {
            mLeakMemoryWeakMap.put(view, reference);
        }

        if (view instanceof ViewGroup)
        {
            ViewGroup group = (ViewGroup) view;
            int childCount = group.getChildCount();
            for (int i = 0; i < childCount; i++)
            {
                addSmoothViewToLeak(group.getChildAt(i), reference);
            }
        }
    }

    void doLifeCycleCheck(Activity activity, int type)
    {
        // Returns at once unless detailed tracing is on, so neither the runtime info nor the
        // handler is created otherwise.
        if (!sIsTraceDetail)
        {
            return;
        }

        if (mActivityRuntimeInfo == null)
        {
            mActivityRuntimeInfo = new ActivityRuntimeInfo();
            // The runtime info is built only once and reused for later checks; the six slots hold
            // lifecycle timings.
            mActivityRuntimeInfo.lifeCycleArrayUsedTime = new long[6];
            mActivityRuntimeInfo.activityName = mActivityLifecycleCallback.mActivityName;
        }

        if (mHandler == null)
        {
            mHandler = new MyHandler();
        }
        // Posted at the front of the queue so the check runs before other pending main-thread
        // messages; arg1 carries the lifecycle type.
        mHandler.sendMessageAtFrontOfQueue(Message.obtain(mHandler, 15, type, 0, null));
    }

    void onActivityResume(Activity activity)
    {
        // Resets per-screen timing so idle, hidden and block values from the previous screen do
        // not carry over.
        mActivityName = mActivityLifecycleCallback.mActivityName;
        mCheckAnrTime = mActivityLifecycleCallback.mActivityStartTime;
        mActivityIdleTime = 0L;
        mActivityIdleFistTime = 0L;
        mIdleNotifyCount = 0;
        mUIHiddenTime = 0L;
        mMaxBlockIdletime = 0L;
        back2ForeChanged();

        // The cold first screen skips this; later screens wait for main-thread idle through
        // mIdleHandler after mIsIdleGeted is cleared.
        if (!mIsActivityColdOpen && mMessageQueue != null)
        {
            mIsIdleGeted = false;
            mMessageQueue.addIdleHandler(mIdleHandler);
        }

        if (mThreadHandler != null)
        {
            // Code 2 runs 100 ms after resume; code 8 is removed before it is re-sent so at most
            // one copy from here stays queued.
            mThreadHandler.sendEmptyMessageDelayed(2, 100L);
            if (mAppProgressImportance != RunningAppProcessInfo.IMPORTANCE_FOREGROUND)
            {
                mThreadHandler.removeMessages(8);
                mThreadHandler.sendEmptyMessage(8);
            }
        }

        getTrafficStats();

        // For warm opens, the first-open flag must be computed before onActivityLoadStart so
        // listeners see it, then load timing starts with false.
        if (!mIsActivityColdOpen)
        {
            mIsFirstOpenActivity = !mActivitysMap.containsKey(mActivityName);
            onActivityLoadStart(mActivityLifecycleCallback.mActivityStartTime);
            mLoadTimeCalculate.startCalculate(false);
        }
    }

    void onActivityPause(Activity activity)
    {
        // Open counts are kept only when runtime info exists, that is, with detailed tracing on.
        if (mActivityRuntimeInfo != null)
        {
            if (mIsActivityColdOpen)
            {
                // Example: with a previous count of 2 the count becomes 3, and if
                // sColdOpenMaxTimesForStatistics is 2, statisticsDiscard is set true.
                Integer count = mActivitysMap.get(mActivityName);
                int openCount;
                if (count == null)
                {
                    mActivitysMap.put(mActivityName, 1);
                    openCount = 1;
                }
                else
                {
                    openCount = count.intValue() + 1;
                    mActivitysMap.put(mActivityName, openCount);
                }

                if (mActivityRuntimeInfo != null)
                {
                    mActivityRuntimeInfo.statisticsDiscard = false;
                    if (openCount > OnLineMonitorApp.sColdOpenMaxTimesForStatistics)
                    {
                        mActivityRuntimeInfo.statisticsDiscard = true;
                    }
                }
            }
            else if (mSmoothCalculate.mFps > 30)
            {
                // Hot opens are counted only when the measured fps is above 30; slower screens
                // fall through and are always discarded.
                Integer count = mActivitysHotOpenMap.get(mActivityName);
                int openCount;
                if (count == null)
                {
                    mActivitysHotOpenMap.put(mActivityName, 1);
                    openCount = 1;
                }
                else
                {
                    openCount = count.intValue() + 1;
                    mActivitysHotOpenMap.put(mActivityName, openCount);
                }

                if (mActivityRuntimeInfo != null)
                {
                    mActivityRuntimeInfo.statisticsDiscard = false;
                    if (openCount > OnLineMonitorApp.sHotOpenMaxTimesForStatistics)
                    {
                        mActivityRuntimeInfo.statisticsDiscard = true;
                    }
                }
            }
            else if (mActivityRuntimeInfo != null)
            {
                // A hot open at 30 fps or below is never counted, so its statistics are marked
                // discarded.
                mActivityRuntimeInfo.statisticsDiscard = true;
            }
        }

        // From here on every open counts as hot, and later resumes handle idle and load timing
        // themselves.
        mIsActivityColdOpen = false;

        // Frame measuring ends with the screen, so a later resume starts a new measurement.
        if (mSmoothCalculate != null && mSmoothCalculate.mIsCalculating)
        {
            mSmoothCalculate.stopCalculate();
        }

        // The commit must run before the flag is cleared, because commmitBootFinished itself
        // requires mIsBootEndActivity to be true.
        if (mIsBootEndActivity)
        {
            commmitBootFinished();
            notifyBootFinished();
            mIsBootEndActivity = false;
        }

        // 检查线程池队列是否积压过多任务
        try
        {
            // Example: with 4 CPUs and a commit size of 10, a queue of 16 passes both limits (at
            // least 10 and at least 16) and is reported, while 12 is not.
            if (mOnlineStatistics != null && mWeakCheckedThreadPool != null && mWeakCheckedThreadPool.size() > 0)
            {
                // Failures while walking the pools are swallowed so the rest of the pause handling
                // still runs.
                for (Map.Entry<ThreadPoolExecutor, String> entry : mWeakCheckedThreadPool.entrySet())
                {
                    if (entry != null)
                    {
                        ThreadPoolExecutor threadPool = entry.getKey();
                        String stack = entry.getValue();
                        if (threadPool != null && threadPool.getQueue() != null)
                        {
                            int queueSize = threadPool.getQueue().size();
                            if (queueSize >= OnLineMonitorApp.sThreadPoolQueueCommitSize && queueSize >= 4 * mCpuProcessCount)
                            {
                                int statisticsSize = mOnlineStatistics.size();
                                for (int i = 0; i < statisticsSize; i++)
                                {
                                    OnlineStatistics statistics = mOnlineStatistics.get(i);
                                    if (statistics != null)
                                    {
                                        statistics.onThreadPoolProblem(mOnLineStat, mActivityName, threadPool, stack);
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        catch (Throwable e)
        {
        }

        // Two collections around runFinalization let objects freed by finalizers be reclaimed
        // before the finalizer summary.
        if (sIsTraceDetail && TraceDetail.isGcOnActivityPause)
        {
            try
            {
                System.gc();
                System.runFinalization();
                System.gc();
            }
            catch (Throwable e)
            {
            }
        }

        // Only classes with at least 20 counted finalizers go into the summary; the map is then
        // dropped so the next screen starts from a new map.
        if (sIsTraceDetail && TraceDetail.isFinalizerTrace && mTraceDetail.mFinalizerCountMap != null
                && mTraceDetail.mFinalizerCountMap.size() > 0)
        {
            if (mActivityRuntimeInfo != null)
            {
                StringBuilder builder = new StringBuilder(500);
                try
                {
                    for (Map.Entry<String, Integer> entry : mTraceDetail.mFinalizerCountMap.entrySet())
                    {
                        Integer count = entry.getValue();
                        if (count != null && count.intValue() >= 20)
                        {
                            builder.append(entry.getKey()).append("\uff1a").append(count).append("</br>");
                            Log.e("OnLineMonitor", "Finalizer=" + entry.getKey() + ", size=" + count);
                        }
                    }
                }
                catch (Throwable e)
                {
                }
                // The trailing space keeps the stored summary non-empty even when no class reached
                // the limit.
                builder.append(' ');
                mActivityRuntimeInfo.finalizerObject = builder.toString();
            }
            mTraceDetail.mFinalizerCountMap = null;
        }

        // The pause commit runs last, after the open counts and traces are set, and clear()
        // follows it.
        commitOnActivityPaused();
        clear();
    }

    void commmitBootFinished()
    {
        // Reports only once per boot, only for the boot-ending Activity, and only when a positive
        // load time was measured.
        if (mIsBootEndActivity && OnLineMonitorApp.sIsBootCorrect && mOnlineStatistics != null && mOnLineStat != null
                && mBootActivityLoadTime > 0)
        {
            int bootTotalTime = mBootUsedTime + mBootActivityLoadTime;
            if (sIsNormalDebug)
            {
                Log.e("OnLineMonitor",
                        "\u7eaf\u542f\u52a8\u8017\u65f6=" + mBootUsedTime
                        + ", \u542f\u52a8\u52a0\u9996\u9875\u8017\u65f6=" + bootTotalTime
                        + ", \u9996\u9875\u7684StartActivityTime=" + mBootStartActivityTime
                        + "\uff0c\u5e7f\u544a\u8017\u65f6=" + OnLineMonitorApp.sAdvertisementTime);
            }

            // A boot during which the app went to the background is dropped without updating
            // mBootTotalTime.
            if (OnLineMonitorApp.sBackInGroundOnBoot)
            {
                if (sIsNormalDebug)
                {
                    Log.e("OnLineMonitor",
                            "\u65e0\u6548\u7684\u542f\u52a8,\u542f\u52a8\u8fc7\u7a0b\u4e2d\u754c\u9762\u8fdb\u5165\u8fc7\u540e\u53f0!");
                }
                return;
            }

            // Stored before the range check, so an out-of-range total is still kept here but is
            // not sent to the sinks.
            mBootTotalTime = bootTotalTime;
            if (bootTotalTime > OnLineMonitorApp.sMaxBootTotalTime)
            {
                if (sIsNormalDebug)
                {
                    Log.e("OnLineMonitor", "\u65e0\u6548\u7684\u542f\u52a8,\u6570\u636e\u5f02\u5e38!");
                }
                return;
            }

            // Existing runtime info in the container is not overwritten.
            if (mOnLineStat.activityRuntimeInfo == null)
            {
                mOnLineStat.activityRuntimeInfo = mActivityRuntimeInfo;
            }

            int size = mOnlineStatistics.size();
            for (int i = 0; i < size; i++)
            {
                OnlineStatistics statistics = mOnlineStatistics.get(i);
                if (statistics != null)
                {
                    statistics.onBootFinished(mOnLineStat, mBootUsedTime, bootTotalTime, OnLineMonitorApp.sIsCodeBoot,
                            OnLineMonitorApp.sBootExtraType);
                }
            }

            // Clearing the flag here stops a second report if this method runs again.
            mIsBootEndActivity = false;
            if (mBootResourceUsedInfoList != null && mBootResourceUsedInfoList.size() > 0 && mThreadHandler != null)
            {
                // The boot resource samples are handled 15000 ms after the boot report, and only
                // if any were collected.
                mThreadHandler.sendEmptyMessageDelayed(19, 15000L);
            }
        }
    }

    void onActivityStopped(Activity activity)
    {
        // 没有处于启动状态的Activity时，界面进入后台
        if (mActivityLifecycleCallback.mStartedActivityCount == 0)
        {
            // Runs only when no Activity is started, that is, when the whole app has left the
            // screen.
            mOnLineStat.isInBackGround = true;
            // Milliseconds from the monotonic clock, so the hidden time is not affected by
            // wall-clock changes.
            mCheckAnrTime = System.nanoTime() / 1000000L;
            mUIHiddenTime = mCheckAnrTime;
            mThreadHandler.removeMessages(8);
            // Any pending code 8 is replaced by one delayed by sWritePerformanceInfo, so repeated
            // backgrounding keeps a single pending write.
            mThreadHandler.sendEmptyMessageDelayed(8, OnLineMonitorApp.sWritePerformanceInfo);
            // Listeners are told about the background change with type 10.
            notifyBackForGroundListener(10);
            if (sIsNormalDebug)
            {
                Log.e("OnLineMonitor", "\u754c\u9762\u4e0d\u53ef\u89c1");
            }
        }
    }

    /**
     * 通知OnlineRuntimeStatistics运行时异常触发
     * 
     * @param type 类型
     */
    void notifyOnlineRuntimeStat(final int type)
    {
        // Consecutive duplicate types are suppressed: calls with 3, 3, 5, 3 send 3, 5, 3.
        if (mThreadHandler != null && mLastNotifyType != type)
        {
            mLastNotifyType = type;
            mThreadHandler.sendMessage(mThreadHandler.obtainMessage(4, type, 0));
        }
    }

    void notifyActivityLoadStart()
    {
        if (mOnActivityLoadListenerList != null)
        {
            synchronized (mOnActivityLoadListenerList)
            {
                // Listeners run under the list lock, in registration order, with the current
                // Activity and shared runtime info.
                for (int i = 0; i < mOnActivityLoadListenerList.size(); i++)
                {
                    mOnActivityLoadListenerList.get(i).onActivityLoadStart(mActivityLifecycleCallback.currentActivity, mOnLineStat, mActivityRuntimeInfo);
                }
            }
        }
    }

    void notifyActivityLoadFinish()
    {
        if (mOnLineStat != null)
        {
            // Marks the screen as loaded before any boot or listener work, so callbacks already
            // see the finished state.
            mOnLineStat.isActivityLoading = false;
        }

        if (mIsBootEndActivity && OnLineMonitorApp.sIsBootCorrect) // 只有在当前Activity是启动完成的Activity的时候才输出数据
        {
            // Result 1 is positive, so the accurate-boot listeners are cleared after this call and
            // fire only once.
            notifyBootAccurateFinished(1);

            // The CPU snapshot is taken right at boot end so mBootJiffyTime matches the measured
            // boot span.
            mProcessCpuTracker.update();
            mBootJiffyTime = mProcessCpuTracker.totalJiffies;

            if (mTraceDetail != null)
            {
                // CPU time of the calling thread, in nanoseconds.
                mTraceDetail.bootEndCpuTime = Debug.threadCpuTimeNanos();
                if (sIsTraceDetail)
                {
                    mTraceDetail.bootEndRecordCount = mTraceDetail.bootRecordList.size();
                }
                mTraceDetail.flushBootTrace();
            }

            if (sIsTraceDetail)
            {
                mTraceDetail.onBootEnd();
                if (TraceDetail.isThreadTrace)
                {
                    try
                    {
                        for (Map.Entry<String, ThreadInfo> entry : mThreadInfoHashMap.entrySet())
                        {
                            ThreadInfo threadInfo = entry.getValue();
                            if (threadInfo != null)
                            {
                                threadInfo.onBootEnd();
                            }
                        }
                    }
                    catch (Throwable e)
                    {
                    }
                    // Trace details are cleared after boot unless isKeepTraceDetail asks to keep
                    // them.
                    if (!TraceDetail.isKeepTraceDetail)
                    {
                        mTraceDetail.clearTraceDetail();
                    }
                }
            }
        }

        if (mOnActivityLoadListenerList != null)
        {
            synchronized (mOnActivityLoadListenerList)
            {
                for (int i = 0; i < mOnActivityLoadListenerList.size(); i++)
                {
                    mOnActivityLoadListenerList.get(i).onActivityLoadFinish(mActivityLifecycleCallback.currentActivity, mOnLineStat, mActivityRuntimeInfo);
                }
            }
        }

        // Every finished load ends the boot step, including non-boot Activities.
        mIsInBootStep = false;
    }

    private Object[] collectActivityLifecycleCallbacks()
    {
        synchronized (mOnActivityLifeCycleList)
        {
            // Returns a copy taken under the lock, so callbacks run without holding it and may
            // change the list; null means no listeners.
            if (mOnActivityLifeCycleList.size() > 0)
            {
                return mOnActivityLifeCycleList.toArray();
            }
            return null;
        }
    }

    /**
     * 触发OnActivityLifeCycle的回调
     * 
     * @param activity 当前Activity
     * @param type 类型
     */
    void notifyOnActivityLifeCycleList(final Activity activity,

    final int type)
    {
        Object[] tmpArray = collectActivityLifecycleCallbacks();
        if (tmpArray == null || tmpArray.length == 0)
        {
            return;
        }

        for (int i = 0; i < tmpArray.length; i++)
        {
            final OnActivityLifeCycle item = (OnActivityLifeCycle) tmpArray[i];
            if (item == null)
            {
                continue;
            }

            try
            {
                long startTime = 0;
                long startCpuTime = 0;
                if (TraceDetail.isMethodTrace)
                {
                    startTime = System.nanoTime() / 1000000L;
                    startCpuTime = Debug.threadCpuTimeNanos();
                }

                // Types 0 to 6 map to idle, create, started, resume, paused, stopped and
                // destroyed; any other value calls nothing but is still timed.
                if (type == 0)
                {
                    item.onActivityIdle(activity, mOnLineStat);
                }
                else if (type == 1)
                {
                    item.onActivityCreate(activity, mOnLineStat);
                }
                else if (type == 2)
                {
                    item.onActivityStarted(activity, mOnLineStat);
                }
                else if (type == 3)
                {
                    item.onActivityResume(activity, mOnLineStat);
                }
                else if (type == 4)
                {
                    item.onActivityPaused(activity, mOnLineStat);
                }
                else if (type == 5)
                {
                    item.onActivityStoped(activity, mOnLineStat);
                }
                else if (type == 6)
                {
                    item.onActivityDestroyed(activity, mOnLineStat);
                }

                // Example: a call from 100 ms to 130 ms takes 30 ms and is recorded if
                // methodTraceMinTime is 20 or less, with the type kept as priority.
                if (TraceDetail.isMethodTrace)
                {
                    long endTime = System.nanoTime() / 1000000L;
                    long endCpuTime = Debug.threadCpuTimeNanos();
                    long delta = endTime - startTime;
                    if (delta >= TraceDetail.methodTraceMinTime)
                    {
                        TraceDetail.MethodCost methodCost = new TraceDetail.MethodCost();
                        methodCost.activityName = mActivityName;
                        // Thread CPU time is converted from nanoseconds to milliseconds to match
                        // the wall time.
                        methodCost.cpuTime = (endCpuTime - startCpuTime) / 1000000L;
                        methodCost.time = delta;
                        methodCost.priority = type;
                        methodCost.methodName = item.getClass().getName();

                        if (mTraceDetail != null)
                        {
                            mTraceDetail.methodCostList.add(methodCost);
                        }
                    }
                }

            }
            catch (Exception e)
            {
            }
        }
    }

    void notifyOnCheckViewTree(int type)
    {
        if (mOnCheckViewTreeList == null)
        {
            return;
        }

        synchronized (mOnCheckViewTreeList)
        {
            // Each listener has its own try block, so one failing listener does not stop the
            // others.
            for (int i = 0; i < mOnCheckViewTreeList.size(); i++)
            {
                try
                {
                    final OnCheckViewTree item = mOnCheckViewTreeList.get(i);
                    if (item != null)
                    {
                        item.onCheckViewTree(mOnLineStat, mActivityLifecycleCallback.currentActivity, type);
                    }
                }
                catch (Exception e)
                {
                }
            }
        }
    }

    void notifyBootFinished()
    {
        if (mOnBootFinishedList == null)
        {
            return;
        }

        synchronized (mOnBootFinishedList)
        {
            for (int i = 0; i < mOnBootFinishedList.size(); i++)
            {
                try
                {
                    final OnBootFinished item = mOnBootFinishedList.get(i);
                    if (item != null)
                    {
                        try
                        {
                            long startTime = 0;
                            long startCpuTime = 0;
                            if (TraceDetail.isMethodTrace)
                            {
                                startTime = System.nanoTime() / 1000000L;
                                startCpuTime = Debug.threadCpuTimeNanos();
                            }

                            item.onBootFinished(mOnLineStat);

                            // Unlike the lifecycle callbacks, every boot callback is recorded,
                            // with no minimum time.
                            if (TraceDetail.isMethodTrace)
                            {
                                long endTime = System.nanoTime() / 1000000L;
                                long endCpuTime = Debug.threadCpuTimeNanos();

                                TraceDetail.MethodCost methodCost = new TraceDetail.MethodCost();
                                methodCost.activityName = mActivityName;
                                methodCost.cpuTime = (endCpuTime - startCpuTime) / 1000000L;
                                methodCost.time = endTime - startTime;
                                methodCost.methodName = item.getClass().getName();
                                if (mTraceDetail != null)
                                {
                                    mTraceDetail.mOnBootFinishedList.add(methodCost);
                                }
                            }
                        }
                        catch (Exception e)
                        {
                        }
                    }
                }
                catch (Exception e)
                {
                }
            }

            // Boot-finished listeners are one-shot: the list is emptied after the single run.
            mOnBootFinishedList.clear();
        }
    }

    void notifyBootAccurateFinished(int bootResult)
    {
        if (mOnAccurateBootListener == null)
        {
            return;
        }

        synchronized (mOnAccurateBootListener)
        {
            for (int i = 0; i < mOnAccurateBootListener.size(); i++)
            {
                try
                {
                    final OnAccurateBootListener item = mOnAccurateBootListener.get(i);
                    if (item != null)
                    {
                        try
                        {
                            long startTime = 0;
                            long startCpuTime = 0;
                            if (TraceDetail.isMethodTrace)
                            {
                                startTime = System.nanoTime() / 1000000L;
                                startCpuTime = Debug.threadCpuTimeNanos();
                            }

                            item.OnAccurateBootFinished(mOnLineStat, bootResult);

                            if (TraceDetail.isMethodTrace)
                            {
                                long endTime = System.nanoTime() / 1000000L;
                                long endCpuTime = Debug.threadCpuTimeNanos();

                                TraceDetail.MethodCost methodCost = new TraceDetail.MethodCost();
                                methodCost.activityName = mActivityName;
                                methodCost.cpuTime = (endCpuTime - startCpuTime) / 1000000L;
                                methodCost.time = endTime - startTime;
                                methodCost.methodName = item.getClass().getName();

                                if (mTraceDetail != null)
                                {
                                    // Accurate-boot timings go into the same boot list as
                                    // notifyBootFinished timings.
                                    mTraceDetail.mOnBootFinishedList.add(methodCost);
                                }
                            }

                        }
                        catch (Exception e)
                        {
                        }
                    }
                }
                catch (Exception e)
                {
                }
            }

            // Only a positive result clears the listeners; zero or a negative value keeps them for
            // a later call.
            if (bootResult > 0)
            {
                mOnAccurateBootListener.clear();
            }
        }
    }

}
