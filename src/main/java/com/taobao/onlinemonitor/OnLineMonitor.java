/*
 * Holds the shared state of an in-process performance monitor: listener lists, message codes, and
 * counters for memory, CPU, threads, battery, traffic and activity timing. Two pieces of work are
 * done here. The main-thread IdleHandler measures how long an activity takes until its message
 * queue stays idle for a second, then records that time and schedules follow-up messages. The
 * battery BroadcastReceiver copies battery extras into mOnLineStat.batteryInfo and reports low
 * charge, charging changes and overheating. Both refresh mCheckAnrTime as a timestamp that the
 * main thread is still making progress.
 */
package com.taobao.onlinemonitor;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.app.ActivityManager;
import android.app.Application;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.TrafficStats;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Debug;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.MessageQueue;
import android.os.Parcel;
import android.os.PowerManager;
import android.os.Process;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewDebug;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map.Entry;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ThreadPoolExecutor;

/**
 * 线上监控主对象
 *
 * OnLineMonitor is used to get online info and do debug
 *
 * Instance fields are read and written by the methods below without any locking; only the two
 * context fields are volatile.
 *
 * Holds the state that the proxy handlers and layout listeners write into. Most fields are
 * package-private, so handlers reach them through their mOutOnLineMonitor reference rather than
 * through accessors.
 *
 * It holds shared static and instance state, a helper that
 * creates a map, a memory-trim callback, and the listener interfaces used to report
 * activity and runtime events.
 */
public class OnLineMonitor
{


	public static final int ANR_CHECK_INTERVAL=3000;


	
	static final int MSG_CHECK_ANR=5;

	protected MyHandlerThread mHandlerThread=new MyHandlerThread(TAG, 0);
	protected int mHandlerThreadTid;
    /**
     * The shared instance every static method reads, so every public entry point checks it for
     * null first.
     *
     * Read by every static entry point, which returns early while it is null.
     *
     * Assigned early in the constructor, before setup finishes, so a non-null value does not by
     * itself mean initialisation succeeded; check mInited for that.
     */
    static OnLineMonitor sOnLineMonitor = null;
    /**
     * Set only when both the property file path and trace detail are present; otherwise it stays
     * null.
     */
    static String sOnLineMonitorFileDir = null;

    /**
     * Serializable per-thread I/O record, stored by string key in mBlockGuardThreadInfo and by tid
     * in mBlockGuardThreadInfoTid.
     *
     * Per-thread IO record. On entering the background, ioWaitTime and ioWaitCount are filled from
     * slots 4 and 5 of the load-average array, except for entries with multiplex set.
     *
     * One record per thread for block-guard counts, or per wake-lock call when timing lock
     * operations. Only the fields each branch sets are filled.
     */
    public static class ThreadIoInfo implements Serializable
    {
        public String name;
        public long id;
        public int tid;
        public int readWriteTimes;
        public int writeTimes;
        public int readTimes;
        public int netTimes;

        public int ioWaitTime;
        public int ioWaitCount;
        public int nice;
        public String stacks;

        public String methodName;
        public String activityName;
        /**
         * Set when the same kernel tid was seen under more than one name key.
         */
        public boolean multiplex;

        /**
         * For wake-lock records, the milliseconds the real call took.
         */
        public long useTime;
    }

	/**
	 * Shared snapshot object; it gets the process counts, page name, load state and current
	 * ActivityRuntimeInfo.
	 *
	 * application online info
	 *
	 * Created eagerly, so isRooted can write deviceInfo without a null check on a fresh instance.
	 *
	 * Receives the battery fields at the end of each battery broadcast and is the stat object
	 * handed to the listener interfaces below.
	 */
	OnLineStat mOnLineStat=new OnLineStat();


	protected SmoothDetailDataNotify mSmoothDetailDataNotify;

    /**
     * Receives detailed smoothness data: the notify code, the shared stat object, assumed and
     * actual total times, and running scores.
     *
     * The instance kept in mSmoothDetailDataNotify by registerSmoothDetailListener and cleared by
     * unregisterSmoothDetailListener.
     */
    public interface SmoothDetailDataNotify {
        public void onSmoothDetailNotify(int type, OnLineStat onLineStat, long timeStamp, long usedDuration, short smoothPercent, short[] frameTimes);
    }

    /**
     * type receives arg1 of message 4 unchanged.
     *
     * Instances are kept in mOnLineMonitorNotifyList, added and removed only while synchronized on
     * that list.
     */
    public interface OnLineMonitorNotify {
        public void onLineMonitorNotify(int type, OnLineStat onLineStat);
    }

	/**
     * Starts at -1 so the first type passed to notifyOnlineRuntimeStat always differs and is sent.
     */
	int mLastNotifyType=-1;

	protected ArrayList<OnLineMonitorNotify> mOnLineMonitorNotifyList=new ArrayList<OnLineMonitor.OnLineMonitorNotify>(20);

	/**
	 * Listeners are iterated while holding this list's lock, so any code that adds or removes
	 * entries should lock on it too.
	 */
	protected ArrayList<OnBackForGroundListener> mOnBackForGroundListener=new ArrayList<OnLineMonitor.OnBackForGroundListener>(20);
	/** boot time calculate util */
    protected LoadTimeCalculate mLoadTimeCalculate = null;
	/** smooth time calculate util */
    protected SmoothCalculate mSmoothCalculate = null;
	/**
	 * The base priority; when mDevicesScore is below 60 the handler thread runs at this value plus
	 * one, which Android treats as a lower priority.
	 */
	static int sThreadPriorty = android.os.Process.THREAD_PRIORITY_DEFAULT;
	protected boolean mIsOnTouch=false;
	/**
     * Layouts counted for the current screen. Being a short, it wraps to a negative value after
     * 32767 increments.
     */
	short  mLayoutTimes;

    /**
     * Each callback receives the activity plus the shared stat object; onActivityIdle corresponds
     * to the idle point the IdleHandler detects.
     *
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
	 * Instances are kept in mOnBackForGroundListener, added and removed only while synchronized on
	 * that collection.
	 *
	 * Callbacks for background and foreground changes; notifyBackForGroundListener picks one by
	 * code: 10 onJustToggleBackGround, 20 onJustToggleForGround, 1 onToggleBackGround and 2
	 * onToggleForGround.
	 */
	public interface OnBackForGroundListener {
		/**
		 * 切换到后台
		 */
		void onToggleBackGround();
		/**
		 * 刚刚切换到后台
		 */
		void onJustToggleBackGround();
		/**
		 * 切换到前台
		 */
		void onToggleForGround();
		/**
		 * 刚刚切换到前台
		 */
		void onJustToggleForGround();
	}
	/**
     * Each listener list below is read by its notify method under a lock on the list object
     * itself, so code that adds or removes listeners should lock the same list.
     */
	protected ArrayList<OnActivityLifeCycle> mOnActivityLifeCycleList=new ArrayList<OnActivityLifeCycle>();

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
	protected ArrayList<OnBootFinished> mOnBootFinishedList=new ArrayList<OnBootFinished>();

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
	protected ArrayList<OnCheckViewTree> mOnCheckViewTreeList=new ArrayList<OnCheckViewTree>();
	
	
	/**
	 * Called around an activity's load with its ActivityRuntimeInfo, the record that receives
	 * idleTime and checkIdleTimes.
	 */
	public static  interface OnActivityLoadListener{


		public void 	onActivityLoadStart(Activity activity, OnLineStat    stat,ActivityRuntimeInfo  activityRuntimeInfo);
		public void 	onActivityLoadFinish(Activity activity, OnLineStat    stat,ActivityRuntimeInfo  activityRuntimeInfo);
	}
	protected ArrayList<OnActivityLoadListener> mOnActivityLoadListenerList=new ArrayList<OnActivityLoadListener>();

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

    protected ArrayList<OnAccurateBootListener> mOnAccurateBootListener=new ArrayList<OnAccurateBootListener>();


	short  mTest;
    ActivityLifecycleCallback mActivityLifecycleCallback = null;
    float mCpuMaxFreq = 0.0f;
	 int mGpuScore;
	 
	 
	 
	 
	/**
	 * Divisor for the per-CPU load average in onActivityPause; the division is done in float.
	 *
	 * Used in onActivityPause as a per-CPU factor: a thread pool queue must hold at least four
	 * times this many tasks before it is reported.
	 */
	short  mCpuProcessCount;
    
    /**
     * Set to true on every create and copied into isColdOpen; onActivityPause scores only pages
     * whose isColdOpen is true.
     *
     * True until the first onActivityPause, so only the first screen counts as a cold open; after
     * that, resumes install the idle handler and start load timing themselves.
     */
    boolean mIsActivityColdOpen=true;


	/**
	 * Taken from the thread that first calls onActivityCreate; mIdleHandler is added to this queue
	 * on every create.
	 *
	 * Queue that gets mIdleHandler on every resume after the first pause.
	 *
	 * Queue that clear detaches mIdleHandler from; its null check also guards the mHandler call
	 * there.
	 */
	MessageQueue  mMessageQueue;

	/**
	 * This and the next three idle-tracking values are zeroed in onActivityCreate, and
	 * mIsIdleGeted is cleared, before the idle handler is added again.
	 *
	 * This field and the next three are zeroed in onActivityResume so each screen starts with
	 * fresh idle statistics.
	 */
	//该activity本周期内空闲的时间
    /**
     * Absolute millisecond stamps from System.nanoTime while sampling, then rewritten into offsets
     * from the activity start once the idle point is found; a zero mActivityIdleTime means
     * sampling has not begun.
     */
    long mActivityIdleTime;
    long mActivityIdleFistTime;
    long mMaxBlockIdletime;
    int mIdleNotifyCount;
    /**
     * Cleared just before mIdleHandler is added, so the idle result is gathered again for each
     * warm resume.
     *
     * Once true, the IdleHandler stops measuring and stays registered without doing work.
     */
    boolean  mIsIdleGeted;

    /**
     * Upper bound in MB for the Java percentage; while it is 0 or less the percentage is never
     * recomputed and keeps its previous value.
     *
     * Memory sizes in these fields are in megabytes, from ActivityManager memory classes or
     * MemoryInfo byte counts divided by 1024 twice.
     */
    int mMaxCanUseJavaMemory = 0;
    int mJavaHeapLimitMemory = 0;
	//用户在AndroidManifest.xml中设置是否可以申请大Java内存
    int mJavaHeapLimitLargeMemory = 0;
    String mOpenGlVersion = null;
	
	/**
     * Holds the same MB value as mAvailMemory, narrowed to int.
     */
    int  mRemainAvailMemory;
    /**
     * Holds the measured total first, then the rounded nominal size once the constructor finishes.
     */
    long mDeviceTotalMemory = 0;
    long mAvailMemory = 0;
	/**
     * mDalvikPss, mTotalUsedMemory and mNativeHeapPss are narrowed to short as start and end
     * values, so anything above 32767 wraps.
     */
    //当前java内存，定期更新
    long mDalvikPss;
    long mDalvikHeapSize;
    long mDalvikFree;
    long mDalvikAllocated;
    long mMemoryThreshold=0;
    boolean mIsRooted=false;
    


	/** old thread count */
    int  mOldThreadCount=0;
	/** thread count */
    int mThreadCount=0;
	/** max total thread count */
    int  mMaxThreadCount;
    int  mCheckIdleTimes=0;
    static final int   MSG_EMPTY_ON_IDEL=1;
    static final int   MSG_GET_SYSTEM_INFO=2;
    static final int   MSG_HOOK_METHOD=3;
	static final int   MSG_NOTIFY_CHANGED=4;
    static final int   MSG_UPLOAD_BOOT_PERFORMANCE=19;
    
    
    
    public static final int TASK_TYPE_FROM_BOOT=100000;
    
    public static final int   BUNDLE_WATCH_START_INSTALL=0;
    public static final int   BUNDLE_WATCH_INSTALL_FINISHED=1;
    public static final int   BUNDLE_WATCH_START_BUNDLE=2;
    public static final int   BUNDLE_WATCH_START_BUNDLE_FINISHED=3;

    /**
     * open file count
     *
     * Last known descriptor count; it keeps its old value whenever a sample is skipped or the
     * listing returns null.
     */
    int  mOpenFileCount;

    /**
     * Each of the seven offsets 0 through 6 picks one memory measure inside a group of
     * NUM_CATEGORIES values.
     */
    static final int NUM_CATEGORIES=7;
    static final  int offsetPss=0;
    static final int offsetSwappablePss=1;
    static final int offsetPrivateDirty=2;
    static final int offsetSharedDirty=3;
    static final int offsetPrivateClean=4;
    static final int offsetSharedClean=5;
    static final int offsetSwappedOut=6;
	/** majay fault count */
    int  mMajorFault;
	/** old majar fault count */
    int  mOldMajorFault;

	/**
     * Values of 60 or more force a full sample even when the per-activity quota is used up.
     */
    int mTrimMemoryLevel = 0;
    /**
     * -1 means no snapshot yet; the first back2ForeChanged call copies mTrimMemoryLevel here.
     *
     * Starts at -1 so that the first non-zero level other than 20 is recorded.
     */
    int  mOldTrimMemoryLevel=-1;
	/**
     * The last memory notifyType that was sent. A type is sent only when it differs from this
     * value, so a repeat of the same state does not notify again.
     */
    int mOldMemoryNotify;
    /**
     * Passed into each ThreadInfo so a record shows whether it was taken in the background.
     *
     * is in back ground
     */
    boolean  mIsInBackGround;
    /**
     * Created lazily on the first onActivityCreate; mCheckAnrTime is seeded from the create time
     * at that same moment only.
     *
     * Created lazily in doLifeCycleCheck; receives lifecycle-check messages with code 15 at the
     * front of its queue.
     *
     * The main-thread side of the ANR probe: message 5 is posted to it at the front of its queue,
     * and while it is null, message 5 on the handler thread does nothing.
     */
    Handler  mHandler;


    /**
     * Gets message 2 100 ms after each create, and at once on load start in trace mode; gets
     * message 8 again when the app is not foreground.
     *
     * Receives deferred monitor work addressed by integer codes (2, 4, 8 and 19 in this class).
     *
     * handler of the monitor thread
     *
     * Created inside onLooperPrepared on the monitor thread, so it stays null until that thread's
     * looper is running.
     *
     * Receives the messages posted by MyCallback; it starts null, so a memory callback before
     * assignment would throw a NullPointerException.
     */
    Handler mThreadHandler = null;

    long mTotalUsedMemory;
    long mJavaUsedMemoryPercent;
    long mNativeHeapPss;
    long mNativeHeapSize;
    long mGraphicsSize;
    long mNativeHeapAllocatedSize;
	/**
     * onActivityPause reports gcCount, blockGc and blockTime as running totals minus their start
     * values.
     */
    int  mTotalGcCount;
    int  mStartGcCount;
    int  mBlockingGCCount;
    /**
     * Starts at -1, like mStartBlockingGCTime.
     *
     * Negative until the first full sample; getMemInfo tests this field alone to decide whether to
     * record all three GC baselines.
     *
     * Baseline for blocking GC count; starts at -1 and gets the running total each time clear
     * runs, so later deltas count from that point.
     */
    int  mStartBlockingGCCount=-1;
    long mTotalBlockingGCTime;
    /**
     * -1 marks "no baseline yet"; it is overwritten by the first full sample together with the
     * other start values.
     *
     * Baseline for blocking GC time, with the same -1 start and reset rule as
     * mStartBlockingGCCount.
     */
    long mStartBlockingGCTime=-1;
    /**
     * is check performance running
     *
     * Starts true, so startMemoryMonitor posts message 12 only after other code has set this to
     * false.
     */
    boolean mIsCheckPerfromanceRunning=true;
    /**
     * getResourceUsedInfo substitutes an empty string when this is null, while ThreadInfo,
     * BundleInfo and the TraceDetail.MethodCost trace records take it as is.
     *
     * Raw screen name attached to every reported event. Reports built for the service-call handler
     * pass it through getSimpleName first.
     */
    String mActivityName;
	/**
     * Reused on every call and filled in place by ActivityManager.getMemoryInfo.
     */
    ActivityManager.MemoryInfo mMemoryInfo=new ActivityManager.MemoryInfo();
    /**
     * Tracks CPU use for this process only, built from its own pid. getResourceUsedInfo calls
     * threadJiffies(tid) and reads pidJiffies, allJiffies, busyJiffies and ioWaitJiffies;
     * setThreadRunTimeInfo calls update() before reading sysCpuPercent and pidCpuPercent. Its
     * pidJiffies and busyJiffies become the trace start values, and update() at boot end fills
     * pidJiffies, which is copied into mBootJiffyTime.
     */
    ProcessCpuTracker mProcessCpuTracker=new ProcessCpuTracker(android.os.Process.myPid());
	/**
     * When an activity's class is assignable to this class, onActivityDestroyed invokes
     * mGetSupportFragmentManager on it to reach its fragments.
     */
    Class mClassFragmentActivity;
    Method mGetSupportFragmentManager;
    /**
     * Filled by getIoWaitAndLoadAvg from the process sched file. Each reading is cut to a whole
     * number before it is stored in these float fields.
     *
     * Current and previous scheduling-wait totals and counts; each sample looks only at current
     * minus old. For example, a sum of 1200 against an old sum of 600 gives 600, which is at least
     * 500, so scheduling is flagged as blocked.
     */
    float mPidWaitSum;
	/**
     * Holds the previous sample's wait sum and count, copied just before a new parse overwrites
     * the current ones.
     */
    float mPidOldWaitSum;
    float mPidWaitMax;
    int   mPidWaitCount;
    int   mPidOldWaitCount;
    float mPidExeRunTime;


	static final int MSG_CHECK_APP_IMPORTANCE=8;

	
	static final int  MSG_COMMIT_DEVICE_INFO=9;
  

	 
	static final int  MSG_ON_BACKBROUND=11;
	
	static final int  MSG_CHECK_THREAD=12;
	static final int  MSG_ON_BOOT_END=13;
	
	static final int  MSG_ON_START_MONITOR=14;
	static final int  MSG_ON_CHECK_LIFECYCLE=15;
	static final int  MSG_ON_CHECK_ACTIVITY_LOAD=16;
	static final int  MSG_ON_STARTED_BUNDLE=17;
	
	long  mLastMemroyCheckTime;
	/**
     * The time of the last full CPU sample, used to throttle message 2 to
     * mCpuCheckIntervalControl.
     */
	long  mLastCPUCheckTime;
	 static final String TAG="OnLineMonitor";
	 
	
	 /**
	  * Debug switch: when set, exceptions caught during reflective setup are printed.
	  *
	  * Global switch for the Log.e diagnostics in commmitBootFinished and onActivityStopped; when
	  * false those branches log nothing.
	  *
	  * sIsNormalDebug gates the Log.e lines for ANRs and sleep; sIsDetailDebug gates the per-sample
	  * CPU and memory logs in message 2.
	  */
	 public  static  boolean  sIsNormalDebug =false;
	 public  static  boolean  sPerformanceLog =true;

	/**
	 * When true, sampled counts are logged with Log.e under the tag "OnLineMonitor".
	 *
	 * When set, pidOpenFileCount logs how many milliseconds the descriptor listing took.
	 */
	public  static  boolean  sIsDetailDebug =false;

	/**
     * Enables the trace-detail path, which creates the TraceDetail object, the output directory,
     * the thread-counter baseline and the initialisation log lines.
     */
	//输出详情的开关
	/**
	 * Turns on the detailed path: a fresh ActivityRuntimeInfo per page open, loaded-class counts,
	 * a lifecycle timing array, and start figures copied into mTraceDetail.
	 *
	 * Turns on the detailed path: runtime-info creation in doLifeCycleCheck, forced GC and
	 * finalizer summaries on pause, and boot-end trace handling in notifyActivityLoadFinish.
	 *
	 * Static switch read on every sample; when true, Runtime and native heap sizes are read and
	 * copied into the activity record whenever the Java percentage reaches a new peak.
	 *
	 * Static, so shared by every instance. When true, getCpuInfo also raises the activity's max
	 * load average and reads open files and thread stats before mInited is set, and
	 * checkToStopPerformance may also remove message 12.
	 *
	 * When set, clear also drops the current ActivityRuntimeInfo, so the next cycle starts without
	 * one until it is assigned again.
	 *
	 * Gates the extra detail work: trace counting, per-thread-id keys, stack capture and error
	 * logging. It is static, so it applies to every monitor instance together.
	 *
	 * Turns on detailed tracing: extra GC passes and mTraceDetail snapshots on background and
	 * sleep, the periodic message 12, keeping boot samples after they are committed, and memory
	 * sampling for the whole background period.
	 */
	public  static  boolean  sIsTraceDetail =false;
	/**
     * -1 until the first getProgressServiceCount; after that it and mInitRunningService keep the
     * first counts.
     */
	int   mInitRunningProgress=-1;
	int   mInitRunningService=-1;
    int   mRunningProgress;
    int   mRunningService;
    boolean mIsLowMemroy = false;
	/**
	 * Set to the same millisecond timestamp as mCheckAnrTime when no Activity is started, and
	 * zeroed on resume.
	 *
	 * A timestamp in nanoTime/1e6 milliseconds; message 2 measures the 60 s background memory
	 * window from it.
	 */
	long mUIHiddenTime;

    /**
     * Holds the Activity start time after a resume and the current monotonic millisecond time
     * after the app goes to the background.
     *
     * Wall-clock milliseconds (nanoTime / 1000000) of the last counted global layout.
     *
     * Time in milliseconds at which message 5 was last handled; it starts at 0, so the first
     * message 5 normally leaves the flag unchanged.
     *
     * Probe state: mCheckAnrTime is when the last probe started, and mIsCheckAnrStat stays true
     * while a probe is outstanding. Probing stops once mCheckAnrCounter is above 2 or negative,
     * and entering the background sets it to -1. The counter is volatile so a value written on
     * another thread is seen here.
     *
     * Set to milliseconds derived from System.nanoTime, a monotonic clock rather than wall time.
     */
    long mCheckAnrTime = 0;
	/**
     * In this class only message 5 writes this flag, and only to false.
     */
    boolean mIsCheckAnrStat;
	/**
     * Volatile so a value written on one thread is seen by the others; a negative value lets
     * needStratAntCheck start a new check.
     */
	volatile int   mCheckAnrCounter;
    
	/**
     * onActivityCreate copies this into mOldAnrCount; the load start value becomes a per-page
     * delta on pause.
     */
    int mAnrCount;
    int mOldAnrCount;
    
    /**
     * system avg CPU percent
     *
     * Averaged and instantaneous CPU percentages. An average of 80 or more raises stat 10; the
     * instantaneous values are only shown in messages and logs.
     */
    int   mSysAvgCPUPercent;
	/** localProcess avg CPU percent */
    int   mMyAvgPidCPUPercent;
	/** sys cpu percent */
	int   mSysCPUPercent;
	/** localprocess cpu percent */
	int   mMyPidCPUPercent;
	
	/** total system cpu use */
	int   mTotalSysCPUPercent;
	/** total local process cpu use */
	int   mTotalMyPidCPUPercent;
	/** total io wait time */
	int   mTotalIOWaitTime;
	/**
	 * Used by onActivityPause as the fallback I/O wait when the per-process values are zero or
	 * negative.
	 *
	 * avg io wait time
	 */
	int   mAvgIOWaitTime;

	/**
	 * is unable read /pid/sched
	 *
	 * When true, the tid map is not maintained, and new ThreadIoInfo entries are only stored by
	 * name.
	 */
	boolean   mFileSchedIsNotExists;

    /**
     * Reset on every load start; it is the fallback pidIoWaitCount.
     *
     * io wait time counter
     */
    short  mIoWiatCount;

	long mTestSleepTime;
	long mTestForTime;
	
	
	 /**
	  * Read once at class load; getCleanerQueueInfo only walks its list when this is 23 through 25.
	  *
	  * Cached SDK level; getProgressServiceCount counts /proc entries only when it equals 23.
	  *
	  * Cached once at class load; every API branch below compares against this value rather than
	  * calling Build again.
	  *
	  * Read once when the class loads; the API gates in getThreadStat compare against this cached
	  * value.
	  *
	  * Read once at class load; createArrayMap compares it against 19 to pick which ArrayMap class
	  * to load.
	  *
	  * Read once when the class loads.
	  */
	 static int sApiLevel = Build.VERSION.SDK_INT; 

    /**
     * When this is not IMPORTANCE_FOREGROUND at resume, message code 8 is sent again at once;
     * volatile so a write from another thread is seen here.
     *
     * Defaults to foreground; any other value makes onActivityCreate ask the thread handler to
     * check again.
     */
    volatile int                      mAppProgressImportance      = ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
	/** pid score counter */
	 short  mMyPidScoreTestCounter;
	/** sys score counter */
	 short  mSysScoreTestCounter;
	/** systemrunning total score */
	 short    mSystemRunningTotalScore;
	/** my pid total score */
	 short    mMyPidTotalScore;
	 
	 /**
	  * my pid avg system score
	  *
	  * Scores from evaluateSystemPerformance/evaluatePidPerformance. The mOld* copies are taken
	  * just before each re-evaluation so a change of 10 points either way can be detected.
	  */
	 short    mAvgMyPidScore;
	/** system avg system score */
	 short    mAvgSystemRunningScore;
	/** system first running check score */
	 short    mFirstSystemRunningScore;
	/** max system score */
	 short    mMaxSystemRunningScore;
	/** min system score */
	 short    mMinSystemRunningScore;
	/** max pid score */
	 short    mMaxPidRunningScore;
	/** min pid score */
	 short    mMinPidRunningScore;
	 
	/** total local process running score */
	 int      mTotalPidRunningScore;
	/** total pid running score count */
	 int      mTotalPidRunningScoreCount;
	/** total system running score */
	 int      mTotalSysRunningScore;

	/** total system running count */
	int      mTotalSysRunningScoreCount;
	 
	 
	 /**
	  * Zero means not yet resolved; onHandlerThreadPrepared fills it and falls back to 75 pixels on
	  * failure.
	  *
	  * Subtracted from mLoadTimeCalculate.screenHeight when getCleanerQueueInfo computes screenPixelCount.
	  */
	 int     mStatusBarHeight;
    /**
     * The guard proxies are installed on non-debug sampled devices only when this score is at
     * least 75.
     *
     * Chooses how many full samples one ActivityRuntimeInfo may take before sampling is throttled;
     * higher scores allow more.
     *
     * devices score
     */
    short mDevicesScore = 0;
	/** systemrunning score */
	 short    mSystemRunningScore;
	/** my pid score */
	 short    mMyPidScore;
	 
	 short    mOldSystemRunningScore;
	 boolean  mPerformanceDecined;
	
	
	 short  mOldMyPidScore;
	 
	 
	 /**
	  * True when the page name is not yet a key of mActivitysMap; worked out before
	  * onActivityLoadStart copies it.
	  *
	  * True when the resumed Activity name has no entry in mActivitysMap yet.
	  */
	 boolean   mIsFirstOpenActivity;

	
	boolean   mBatteryLowStat;
	/**
	 * Negative means no battery broadcast has arrived yet; the first one stores its level here.
	 */
	int      mInitBatteryPercent=-1;
	int      mBatteryPercent;
	int       mBatteryV;
	double mBatteryTemp;

	int      mBatteryStatus;
	int   mBatteryHealth;
	
	long  mMobileRxBytes;
	long  mMobileTxBytes;

    long  mTotalRxBytes;
    long  mTotalTxBytes;

	/**
	 * -1 marks that no traffic baseline has been taken; the next three fields are filled in the
	 * same step.
	 *
	 * -1 means no mobile byte baseline has been taken yet; clear puts this value back for every
	 * new cycle.
	 */
	long  mFirstMobileRxBytes=-1;
	long  mFirstMobileTxBytes;

	long  mFirstTotalRxBytes;
	long  mFirstTotalTxBytes;

	boolean mIsInitedActivity=false;
	int   mPerformanceBadTimes;
	/**
     * mPerformanceCheckTimes is the time of the last 10 s check; the 5 s and 10 s performance
     * checks are measured from it.
     */
	long  mPerformanceCheckTimes;
	/**
	 * my pid
	 *
	 * Taken once at construction and used to build the /proc path in pidOpenFileCount.
	 */
	int   mMyPid=android.os.Process.myPid();
	/** pidIoWaitSum */
	int   mPidIoWaitSum;
	/** old pidIoWaitSum */
	int   mPidIoWaitSumOld;
	/**  pid io wait count */
	int   mPidIoWaitCount;
	/** old pid io wait count */
	int   mPidIoWaitCountOld;
	/**  pid per cpu load */
	float mPidPerCpuLoad;
	/**
     * Average of mPidIoWaitTotal over the samples of the current window; published as
     * cpuStat.iOWaitTimeAvg.
     */
	int   mPidIoWaitSumAvg;
	float mPidPerCpuLoadAvg;
	/**
     * The Start values are copied from the Last values whenever mSysGetCounter is 0, which marks
     * the start of a new averaging window.
     */
	int   mPidIoWaitSumStart;
	int   mPidIoWaitCountStart;
	float mPidPerCpuLoadStart;
	/**
     * -1 means the sched file has not yet been read. The first completed read in
     * getIoWaitAndLoadAvg replaces it and seeds the Init, Last and Old values once.
     */
	int   mPidIoWaitSumInit=-1;
	int   mPidIoWaitCountInit;
	float mPidPerCpuLoadInit;
	int   mPidIoWaitSumLast;
	/**
     * Per-page I/O-wait count, worked out on pause as mPidIoWaitCount minus mPidIoWaitSumStart.
     */
	int   mPidIoWaitCountLast;
	float mPidPerCpuLoadLast;
	/**
     * Running sums that getCpuInfo adds to on every sample and divides by the sample count to get
     * the averages.
     */
	int   mPidIoWaitTotal;
	float mPidPerCpuLoadTotal;
	/**
     * Starts true so the first back2ForeChanged call registers callbacks and starts the monitor,
     * then clears it.
     */
	//检测是否是完全触发进入后台
	boolean mIsFullInBackGround=true;
    /**
     * These reflective handles stay null if the hidden class or its methods cannot be found.
     */
    Method mThreadStats = null;
    Method mGetStackTraceById = null;
    Class<?> mDmVmInternalClazz = null;
	int   mRuntimeThreadCount;
	int   mRunningThreadCount;
	/**
     * Highest thread counts seen so far; getCpuInfo raises them with Math.max after each sample.
     */
	int   mMaxRuntimeThreadCount;
	int   mMaxRunningThreadCount;
	/**
     * Set by onBootEnd: the uptime when boot ended and the start-up duration cut to an int.
     */
	long  mBootEndTime;
	/**
     * mBootUsedTime plus mBootActivityLoadTime gives the boot total; for example 1200 + 800 yields
     * 2000, which commmitBootFinished stores in mBootTotalTime.
     */
	int   mBootUsedTime;
	int   mBootTotalTime;
	/**
	 * Listeners that checkMemoryLeack notifies once for every leaked key; null slots are skipped.
	 *
	 * Listeners told about each close-guard, block-guard and wake-lock event. The handlers skip
	 * null entries and read size() once before the loop.
	 *
	 * Collectors that receive sleep, ANR, boot and memory reports; they are walked by index and
	 * null entries are skipped.
	 */
	ArrayList<OnlineStatistics> mOnlineStatistics=new ArrayList<OnlineStatistics>();
	/**
     * Every member used from this object is null-checked before it is invoked, so an instance with
     * unset members only skips those counts.
     */
    TraceDetail mTraceDetail = null;
	/**
	 * When null, only device and process figures and memroyStat are updated; nothing throttles
	 * sampling, because the quota checks need this record.
	 *
	 * When not null, getCpuInfo raises its maxLoadAvg and openFile to the highest values seen.
	 *
	 * Runtime record of the current activity; pidOpenFileCount reads and updates its open-file
	 * counter and timestamp, and may run with it null.
	 */
	ActivityRuntimeInfo mActivityRuntimeInfo;
	ActivityRuntimeInfo mActivityTraceRuntimeInfo;
	/**
     * Reflective accessor invoked only on API 19+ and only when total PSS reaches a new peak; it
     * may stay null, in which case totalUss is never written.
     */
	Method mGetTotalUss;
	/**
	 * Cleared every time the app comes back from the background, so entries only describe the
	 * current foreground session.
	 *
	 * Each ThreadInfo is told onBootEnd when boot finishes with thread tracing on.
	 *
	 * Both maps hold the same ThreadInfo objects; this one is keyed by "threadId@tid", for example
	 * "12@4567", and old entries are never removed here.
	 *
	 * Passed to collectors when the app goes to sleep and cleared on each switch to the
	 * background.
	 */
	HashMap<String, ThreadInfo> mThreadInfoHashMap=new HashMap<String, ThreadInfo>(512);
	/**
     * Keyed by tid only, so it holds just the newest ThreadInfo for a tid that has been reused.
     */
	HashMap<Integer, ThreadInfo> mThreadInfoTidHashMap=new HashMap<Integer, ThreadInfo>(512);
	/**
	 * Set between 80 and 300 by calculateSystemCheckValue.
	 *
	 * Minimum gap in milliseconds before the IdleHandler advances its idle mark, so the mark moves
	 * about once every 100 ms.
	 */
	int   mIdleCheckIntervalControl=100;
	/**
	 * Minimum gap in milliseconds between two reflective walks; calculateSystemCheckValue moves it
	 * between 1000 and 4500 as the scores drop.
	 *
	 * Minimum gap in milliseconds between two descriptor samples for the same activity.
	 *
	 * Milliseconds between samples; in the background the delay is multiplied by 300, so 1000
	 * becomes 300000 ms.
	 */
	int   mCpuCheckIntervalControl=1000;
	/**
     * Millisecond time of the last busy-pool message, compared against 5000 to space such messages
     * out.
     */
	long  mLastThreadPoolCheckTime=0;
	/**
     * The lower tiers of calculateSystemCheckValue overwrite this with 1200 to 2000.
     */
	int   mColdBootOffsetTime=1000;
	/**
     * Largest thread count seen by the boot scan; it is raised only inside
     * synchronized(sOnLineMonitor), so a scan runs only when the count grows.
     */
	volatile int mLastTimeThreadCount;
	/**
	 * True while the current Activity is the one that ends boot; cleared once boot is committed,
	 * so the boot report is sent at most once.
	 *
	 * Declared volatile, so the write in onBootEnd is seen by other threads that read the flag.
	 *
	 * Message 13 returns at once while this is false.
	 */
	volatile boolean mIsBootEndActivity;
	/**
	 * Starts true; while true, records are marked as boot records and
	 * setThreadRunTimeInfo may run its thread scan.
	 *
	 * Set false at the end of every notifyActivityLoadFinish, so it stays true only until the
	 * first Activity load completes.
	 */
	volatile boolean mIsInBootStep=true;
	/**
	 * Must be positive, or commmitBootFinished reports nothing.
	 *
	 * Zero means the boot load time is not known yet; message 13 waits for it.
	 */
	int   mBootActivityLoadTime;
	int   mBootLoadTimeTryCount;
	int   mBootStartActivityTime;
	/**
     * While null, getCleanerQueueInfo returns at once.
     */
	Class<?> mClassCleaner;
	Class<?> mClassFinalizer;
	/** evaluate score */
    EvaluateScore mEvaluateScore = null;
	/**
	 * Cleared in onHandlerThreadPrepared for launches outside the sample; it gates loading of the
	 * Cleaner and FinalizerReference classes and the guard proxies.
	 */
	boolean mIsDeviceSampling=true;
    /**
     * is OnLine Monitor inited
     *
     * Becomes true only when the constructor reaches its end without an exception and the context
     * was non-null.
     */
    boolean mInited = false;
	/**
	 * Passed to mEvaluateScore.evaluateDeviceScore when the device score is computed in evaluateSystemPerformance.
	 */
    HardWareInfo mHardWareInfo = null;
	/**
     * Cold-open counts per Activity name; the map below counts hot opens that ran above 30 fps.
     */
	HashMap<String, Integer> mActivitysMap=new HashMap<String, Integer>(64);
	/**
	 * 存放检测内存泄漏的对象
	 *
	 * Keys are held weakly, so views registered by addSmoothViewToLeak do not keep themselves
	 * alive; each value is the owning Activity's weak reference.
	 *
	 * Keys are held weakly, so a key the collector has reclaimed drops out of the map and is never
	 * reported by checkMemoryLeack; 64 is only the initial capacity.
	 *
	 * Weak keys let objects, thread pools and bitmaps be collected while they are being tracked; a
	 * collected key drops its entry.
	 */
	WeakHashMap<Object, Object> mLeakMemoryWeakMap=new WeakHashMap<Object, Object>(64);
	/**
     * Thread pools checked on every pause, mapped to a stack string; weak keys let discarded pools
     * drop out of the check.
     */
	WeakHashMap<ThreadPoolExecutor, String> mWeakCheckedThreadPool=new WeakHashMap<ThreadPoolExecutor, String>(64);
	/**
     * Weak keys let recorded bitmaps still be collected; the empty-string value only marks
     * presence, so bitmaps of 1 MB or more are bucketed once.
     */
	WeakHashMap<Bitmap, String> mWeakBitmapHashMap=new WeakHashMap<Bitmap, String>(64);
	ViewTreeObserver.OnGlobalLayoutListener mOnGlobalLayoutListener;
	/**
	 * Per-thread IO counters keyed by the trimmed thread name, or by name plus "-" plus thread id
	 * when sIsTraceDetail is on. The map is concurrent because block-guard callbacks arrive on
	 * whichever thread touches disk or network.
	 *
	 * The same IO records keyed by name and by tid; both maps are cleared at sleep so the next
	 * session starts empty.
	 *
	 * Concurrent maps so I/O records can be read and written from several threads; they reject
	 * null keys and values.
	 */
	ConcurrentHashMap<String, ThreadIoInfo> mBlockGuardThreadInfo=new ConcurrentHashMap<String, ThreadIoInfo>();
	/**
     * The same ThreadIoInfo objects keyed by kernel tid. It is used to spot one tid appearing
     * under more than one name key.
     */
	ConcurrentHashMap<Integer, ThreadIoInfo> mBlockGuardThreadInfoTid=new ConcurrentHashMap<Integer, ThreadIoInfo>();

    /**
     * Process total jiffies captured when the boot-ending Activity finishes loading.
     */
    long mBootJiffyTime = 0L;
    ProblemCheck mProblemCheck = null;

	/**
	 * 主线程空闲时统计Activity的空闲时间，连续空闲超过1秒视为加载完成
	 */
	MessageQueue.IdleHandler mIdleHandler = new MessageQueue.IdleHandler() {
		// Returning true keeps this handler registered; the sampling branch always returns false,
		// which removes it from its MessageQueue.
		@Override
		public boolean queueIdle() {
			// Measures only while an activity is named and its idle point is still unknown.
			if (!mIsIdleGeted && mActivityName != null) {
				// nanoTime gives monotonic milliseconds, unaffected by wall-clock changes.
				long now = System.nanoTime() / 1000000;
				mCheckAnrTime = now;
				// The first idle pass sets both marks to the same instant.
				if (mActivityIdleTime == 0) {
					mActivityIdleTime = now;
					mActivityIdleFistTime = now;
				} else {
					// The gap is measured from the last mark, not from the previous pass. With the
					// mark at 1000, a pass at 1050 (gap 50) leaves it in place; a pass at 1120
					// (gap 120) moves it to 1120. The largest gap is kept as mMaxBlockIdletime.
					long blockTime = now - mActivityIdleTime;
					if (blockTime >= mIdleCheckIntervalControl) {
						mActivityIdleTime = now;
					}
					if (mMaxBlockIdletime < blockTime) {
						mMaxBlockIdletime = blockTime;
					}
				}
				mIdleNotifyCount++;
				// The idle point is reached once the advancing mark lies at least 1000 ms after
				// the first idle pass. For example, with the first pass at 1000, marks at about
				// 1100, 1200 and onward end sampling when one reaches 2000.
				if (mActivityIdleTime - mActivityIdleFistTime >= 1000) {
					// Drops the pending 10 ms resampling message so no further passes are
					// triggered.
					mHandler.removeMessages(MSG_EMPTY_ON_IDEL);
					// Turns both stamps into durations from the warm or cold start time. For
					// example, a cold start at 5000 and a mark at 6800 give an idle time of 1800.
					if (!mIsActivityColdOpen) {
						mActivityIdleTime = mActivityIdleTime - mActivityLifecycleCallback.mWarmStartTime;
						mActivityIdleFistTime = mActivityIdleFistTime - mActivityLifecycleCallback.mWarmStartTime;
					} else {
						mActivityIdleTime = mActivityIdleTime - mActivityLifecycleCallback.mColdStartTime;
						mActivityIdleFistTime = mActivityIdleFistTime - mActivityLifecycleCallback.mColdStartTime;
					}
					mIsIdleGeted = true;
					// Removing the pending message first keeps only one MSG_ON_BOOT_END queued, so
					// each boot-ending idle pushes it 6 s later.
					if (mIsBootEndActivity && mThreadHandler != null) {
						mThreadHandler.removeMessages(MSG_ON_BOOT_END);
						mThreadHandler.sendEmptyMessageDelayed(MSG_ON_BOOT_END, 6000);
					}
					// Code 0 reports the idle event for the current activity to the lifecycle
					// listeners.
					notifyOnActivityLifeCycleList(mActivityLifecycleCallback.currentActivity, 0);
					mThreadHandler.sendEmptyMessageDelayed(MSG_GET_SYSTEM_INFO, TraceDetail.sGetSystemInfoDelay);
					if (sIsNormalDebug) {
						Log.e(TAG, getSimpleName(mActivityName) + " is idle，use time=" + mActivityIdleTime
								+ ",idleNotifyCount=" + mIdleNotifyCount + ", FistIdleTime=" + mActivityIdleFistTime
								+ ",MaxBlockIdletime=" + mMaxBlockIdletime);
					}
					if (mActivityRuntimeInfo != null) {
						// The idle time is narrowed to int and the count to short; counts above
						// 32767 would wrap.
						mActivityRuntimeInfo.idleTime = (int) mActivityIdleTime;
						mActivityRuntimeInfo.checkIdleTimes = (short) mIdleNotifyCount;
					}
					return false;
				}
				// Posts a message 10 ms later so the main queue has work again and a later idle
				// pass can occur.
				mHandler.sendEmptyMessageDelayed(MSG_EMPTY_ON_IDEL, 10);
				return false;
			}
			return true;
		}
	};

	 
	 
	  /**
	   * Handles battery broadcasts. Fresh extras are compared with the previous reading held in
	   * mOnLineStat.batteryInfo before that reading is overwritten.
	   */
	  private BroadcastReceiver mBatInfoReceiver = new BroadcastReceiver() {
	        @Override
	        public void onReceive(Context context, Intent intent) {
	            String action = intent.getAction();
				// Any broadcast delivery counts as main-thread progress for the ANR timestamp.
				mCheckAnrTime=System.nanoTime()/1000000;
	             if (Intent.ACTION_BATTERY_CHANGED.equals(action)) {

				// The level extra is used directly as a percent and defaults to 0 when absent.
				int level = intent.getIntExtra("level", 0);
				mBatteryPercent=level;
				mBatteryV = intent.getIntExtra("voltage", 0);

				// BatteryManager reports temperature in tenths of a degree Celsius; the raw value
				// is stored unchanged.
				mBatteryTemp = intent.getIntExtra("temperature", 0);
				mBatteryStatus = intent.getIntExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_UNKNOWN);
				mBatteryHealth = intent.getIntExtra(BatteryManager.EXTRA_HEALTH, BatteryManager.BATTERY_HEALTH_UNKNOWN);


				if(mInitBatteryPercent<0)
				{
                   mInitBatteryPercent=mBatteryPercent;
				}

				// Low means at most 15 and not charging. Code 40 is sent once when the battery
				// becomes low; mBatteryLowStat is cleared once it is no longer low.
				if(mBatteryStatus!=BatteryManager.BATTERY_STATUS_CHARGING&&level <= 15) {
					if(!mBatteryLowStat)
					{
						mBatteryLowStat=true;
						showMessage("电池电量低!");
						notifyOnlineRuntimeStat(40);
					}
				}
				else
				{
					mBatteryLowStat=false;
				}



				// Reports code 41 when the charging status differs from the stored one; a change
				// to FULL is not reported.
				if(mOnLineStat.batteryInfo.batteryStatus!=mBatteryStatus&&mBatteryStatus!=BatteryManager.BATTERY_STATUS_FULL)
				 {


					 if(mBatteryStatus==BatteryManager. BATTERY_STATUS_CHARGING)
					 {
						 showMessage("电池充电中!");
					 }
					 else
					 {
						 showMessage("电池未充电!");
					 }

					 notifyOnlineRuntimeStat(41);
				 }


				// Code 42 is sent only when health changes into overheat, not while it stays
				// there.
				if(mOnLineStat.batteryInfo.batteryHealth!=mBatteryHealth)
				{
					if(mBatteryHealth==BatteryManager.BATTERY_HEALTH_OVERHEAT)
					{
						showMessage("电池过热!");
						notifyOnlineRuntimeStat(42);
					}

				}
				// Must come after the comparisons above, since these stored values serve as the
				// previous reading for the next broadcast.
				mOnLineStat.batteryInfo.batteryPercent=mBatteryPercent;
				mOnLineStat.batteryInfo.batteryStatus=mBatteryStatus;
				mOnLineStat.batteryInfo. batteryV=mBatteryV;
				mOnLineStat.batteryInfo.batteryHealth=mBatteryHealth;
				mOnLineStat.batteryInfo. 	batteryTemp=mBatteryTemp;


	            }
	            

	        }
	    };
	    
	
	 

	
	/**
     * Recomputed on every message-2 sample. Their OR from before the update decides whether the
     * recovery stat 12 is sent.
     */
boolean mIoIsWaitNow;
boolean mSchedIsWaitNow;

	/** system get cpu info counter */
int     mSysGetCounter;
	/** use for record use System bg cpu use treshold */
int     mBgCpuTresholdCounter;
/**
 * Only index 0 is read here, as loadAvg1Min and as the fallback per-CPU load.
 *
 * system load avg array
 *
 * Slot 0 is compared against mCpuProcessCount * 2.5 to detect scheduling overload.
 *
 * Three slots for the system load averages.
 */
float[]  mSystemLoadAvg=new float[3];

	/**
     * getProgressServiceCount returns at once while this is null.
     */
    ActivityManager mActivityManager = null;
    MyCallback mMyCallback = null;
	/**
     * Its package name picks this app's entry out of the running-process list.
     */
    volatile Context mContext = null;
	volatile Context   mApplicationContext;
    /**
     * Set only when the constructing thread has id 1; otherwise it stays null.
     */
    Thread mMainThread = null;

	/**
	 * Baseline for background resource deltas. getCpuInfo compares against it and moves it forward
	 * only when both of its denominators are positive.
	 *
	 * Holds the counters captured on entering the background; at sleep they are turned into
	 * deltas. memStart and memEnd are reset to 0 at capture.
	 */
	ResourceUsedInfo mResourceUsedInfoCalBgApp;
	/**
	 * Boot-time resource samples; when the list is non-empty at boot commit, message code 19 is
	 * posted to mThreadHandler 15000 ms later.
	 *
	 * Boot samples. Message 19 locks this list while it hands the samples to collectors and clears
	 * it.
	 *
	 * Presized to 100 entries for resource samples taken during boot.
	 */
	// Runs before every constructor, so the list is never null unless it is reassigned later.
	protected ArrayList<ResourceUsedInfo> mBootResourceUsedInfoList=new ArrayList<ResourceUsedInfo>(100);

	HashMap<String, Integer> mActivitysHotOpenMap=new HashMap<String, Integer>(64);



	/*
	 * Builds one process-wide performance monitor, which should be created on the main thread. The
	 * constructor publishes itself as the static instance and hands the load-time and smoothness
	 * calculators to the supplied lifecycle callback. It then reads CPU, GPU and memory figures into
	 * the shared OnLineStat, scores the device and wraps the ActivityManager singleton in a proxy. The
	 * static methods all act on that instance: they add or remove listeners in lists, each guarded by
	 * synchronizing on the list itself, and expose stats and the lifecycle callback. Before an
	 * instance exists, they return false, null or an empty OnLineStat.
	 */

    @SuppressLint({"NewApi"})
    OnLineMonitor(Context context, ActivityLifecycleCallback activityLifecycleCallback) {
        this.mContext = context;
        // A null context returns before the static instance is set, so every static accessor keeps
        // behaving as if no monitor exists.
        if (this.mContext == null) {
            Log.e("OnLineMonitor", "Context is null");
            return;
        }
        // Initialisation off the main thread is only logged, not refused; setup continues.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            Log.e("OnLineMonitor", "错误，请不要在非主线程初始化OnLineMonitor！");
        }
        // Start time in milliseconds, used for the initialisation-duration log when trace detail
        // is on.
        long startTime = System.nanoTime() / 1000000;
        try {
            // Published before the rest of setup, so callers on other threads may see partly
            // filled fields until mInited is set.
            sOnLineMonitor = this;
            if (OnLineMonitorApp.sPropertyFilePath != null && sIsTraceDetail) {
                StringBuilder sb = new StringBuilder();
                sb.append(OnLineMonitorApp.sPropertyFilePath);
                sb.append("/OnlineMonitor");
                sOnLineMonitorFileDir = sb.toString();
                File file = new File(sOnLineMonitorFileDir);
                if (!file.exists()) {
                    file.mkdir();
                }
            }
            this.mActivityLifecycleCallback = activityLifecycleCallback;
            // The callback gets a back-reference and the two calculators, so lifecycle events can
            // reach this monitor without going through the static instance.
            this.mActivityLifecycleCallback.monitor = this;
            mLoadTimeCalculate = new LoadTimeCalculate(this);
            mSmoothCalculate = new SmoothCalculate(this);
            this.mActivityLifecycleCallback.mLoadTimeCalculate = mLoadTimeCalculate;
            this.mActivityLifecycleCallback.mSmoothCalculate = mSmoothCalculate;
            this.mProblemCheck = new ProblemCheck(this);
            getTrafficStats();
            // The hardware info object must exist before the CPU and GPU reads further down.
            if (this.mHardWareInfo == null) {
                this.mHardWareInfo = new HardWareInfo(this, this.mContext);
            }
            if (this.mEvaluateScore == null) {
                this.mEvaluateScore = new EvaluateScore();
            }
            if (sIsTraceDetail) {
                this.mTraceDetail = new TraceDetail(this);
                this.mTraceDetail.threadId = Process.myTid();
                this.mTraceDetail.threadPriority = Process.getThreadPriority(this.mTraceDetail.threadId);
                this.mTraceDetail.currentPriority = Thread.currentThread().getPriority();
            }
            // Only a thread whose id equals 1 is recorded as the main thread.
            if (Thread.currentThread().getId() == 1) {
                this.mMainThread = Thread.currentThread();
            }
            try {
                // Hidden DDM VM internals used for thread statistics and stack traces by thread id
                Class<?> cls = Class.forName("org.apache.harmony.dalvik.ddmc.DdmVmInternal");
                // If any lookup in this block throws, the rest are skipped. mDmVmInternalClazz is
                // set only after both methods were found.
                this.mThreadStats = cls.getMethod("getThreadStats");
                this.mThreadStats.setAccessible(true);
                this.mGetStackTraceById = cls.getMethod("getStackTraceById", int.class);
                this.mGetStackTraceById.setAccessible(true);
                this.mDmVmInternalClazz = cls;
                // Recent-allocation hooks are looked up only when trace detail is on, the
                // TraceDetail class reports support, and the trace object exists.
                if (sIsTraceDetail && TraceDetail.isRecentAllocSupported && this.mTraceDetail != null) {
                    this.mTraceDetail.enableRecentAllocationsMethod = cls.getMethod("enableRecentAllocations", boolean.class);
                    this.mTraceDetail.enableRecentAllocationsMethod.setAccessible(true);
                    this.mTraceDetail.getRecentAllocationsMethod = cls.getMethod("getRecentAllocations");
                    this.mTraceDetail.getRecentAllocationsMethod.setAccessible(true);
                    if (TraceDetail.sRecentAllocations == null) {
                    }
                }
                if (sIsTraceDetail) {
                    Class<?> threadClass = Class.forName("java.lang.Thread");
                    // The static thread counter field is read under one name up to API 23 and
                    // under another above it. Its current value is stored as the baseline in
                    // threadInitNumbers[0].
                    if (sApiLevel <= 23) {
                        this.mTraceDetail.threadCountField = threadClass.getDeclaredField("count");
                    } else {
                        this.mTraceDetail.threadCountField = threadClass.getDeclaredField("threadInitNumber");
                    }
                    this.mTraceDetail.threadCountField.setAccessible(true);
                    this.mTraceDetail.threadInitNumbers[0] = this.mTraceDetail.threadCountField.getInt(Thread.class);
                }
            } catch (Exception e) {
                if (sIsNormalDebug) {
                    e.printStackTrace();
                }
            }
            // The CPU core count is narrowed to short and copied into both the device info and the
            // CPU tracker.
            mCpuProcessCount = (short) this.mHardWareInfo.getCpuProcessCount();
            mCpuMaxFreq = this.mHardWareInfo.getCpuMaxFreq();
            this.mOnLineStat.deviceInfo.cpuMaxFreq = mCpuMaxFreq;
            long gpuMaxFreq = this.mHardWareInfo.getGpuMaxFreq();
            this.mOnLineStat.deviceInfo.gpuMaxFreq = gpuMaxFreq;
            this.mOnLineStat.deviceInfo.cpuProcessCount = mCpuProcessCount;
            this.mMyCallback = new MyCallback();
            this.mActivityManager = (ActivityManager) this.mContext.getSystemService("activity");
            // Without an ActivityManager, every memory, OpenGL and device-score step is skipped,
            // and those fields keep their initial zero or null values.
            if (this.mActivityManager != null) {
                // The tracker gets the core count before its first update() sample is taken.
                this.mProcessCpuTracker.processCount = mCpuProcessCount;
                this.mProcessCpuTracker.update();
                getProgressServiceCount();
                getCpuInfo(true, true, true);
                this.mActivityManager.getMemoryInfo(this.mMemoryInfo);
                this.mJavaHeapLimitMemory = this.mActivityManager.getMemoryClass();
                this.mJavaHeapLimitLargeMemory = this.mActivityManager.getLargeMemoryClass();
                try {
                    // If the OpenGL ES version cannot be read, it falls back to the string "2.0".
                    this.mOpenGlVersion = this.mActivityManager.getDeviceConfigurationInfo().getGlEsVersion();
                } catch (Throwable th) {
                    this.mOpenGlVersion = "2.0";
                }
                // The usable Java heap depends on whether the app uses a large heap: the large
                // memory class if so, otherwise the normal one.
                if (OnLineMonitorApp.sIsLargeHeap) {
                    this.mMaxCanUseJavaMemory = this.mJavaHeapLimitLargeMemory;
                } else {
                    this.mMaxCanUseJavaMemory = this.mJavaHeapLimitMemory;
                }
                // MemoryInfo.totalMem exists from API 16. On older levels, or if reading it
                // throws, the total comes from getTotalMemFromFile(), divided by 1024 only once.
                if (sApiLevel >= 16) {
                    try {
                        this.mDeviceTotalMemory = (this.mMemoryInfo.totalMem / 1024) / 1024;
                    } catch (Throwable e) {
                        this.mDeviceTotalMemory = getTotalMemFromFile() / 1024;
                    }
                } else {
                    this.mDeviceTotalMemory = getTotalMemFromFile() / 1024;
                }
                try {
                    // MemoryInfo.threshold is converted from bytes to MB; if reading it throws, 64
                    // is used.
                    this.mMemoryThreshold = (this.mMemoryInfo.threshold / 1024) / 1024;
                } catch (Throwable e) {
                    this.mMemoryThreshold = 64L;
                }
                this.mAvailMemory = (this.mMemoryInfo.availMem / 1024) / 1024;
                this.mIsLowMemroy = this.mMemoryInfo.lowMemory;
                this.mOnLineStat.memroyStat.maxCanUseJavaMemory = this.mMaxCanUseJavaMemory;
                this.mOnLineStat.deviceInfo.memoryThreshold = (int) this.mMemoryThreshold;
                // Stores the unrounded total before the rounding below changes mDeviceTotalMemory.
                this.mOnLineStat.deviceInfo.deviceTotalAvailMemory = this.mDeviceTotalMemory;
                // Round the total memory up to a nominal size: 256 MB, 512 MB or a whole number of GB (up to 20 GB)
                if (this.mDeviceTotalMemory < 256) {
                    this.mDeviceTotalMemory = 256L;
                } else if (this.mDeviceTotalMemory >= 512) {
                    int i = 1;
                    while (true) {
                        if (i <= 20) {
                            int sizeMb = 1024 * i;
                            // The comparison is strict, so an exact 2048 MB rounds up to 3072.
                            if (this.mDeviceTotalMemory < sizeMb) {
                                this.mDeviceTotalMemory = sizeMb;
                                break;
                            } else {
                                i++;
                            }
                        } else {
                            break;
                        }
                    }
                } else {
                    this.mDeviceTotalMemory = 512L;
                }
                // The rounded figure is stored after the unrounded one, so device info holds both
                // values.
                this.mOnLineStat.deviceInfo.deviceTotalMemory = this.mDeviceTotalMemory;
                // Scoring runs only after CPU and memory figures are filled in.
                evaluateSystemPerformance();
                calculateSystemCheckValue();
                try {
                    // Replace the ActivityManager singleton instance with a dynamic proxy
                    Class<?> activityManagerNativeClass = Class.forName("android.app.ActivityManagerNative");
                    Field gDefaultField = activityManagerNativeClass.getDeclaredField("gDefault");
                    gDefaultField.setAccessible(true);
                    // gDefault is a static field, so the argument to get() is not used as a
                    // receiver. The Singleton inside it has its mInstance replaced by a proxy from
                    // DynamicHandler that receives the original instance.
                    Object gDefault = gDefaultField.get(activityManagerNativeClass.getClass());
                    Class<?> singletonClass = Class.forName("android.util.Singleton");
                    Field instanceField = singletonClass.getDeclaredField("mInstance");
                    instanceField.setAccessible(true);
                    instanceField.set(gDefault, new DynamicHandler(this, 1).newProxyInstance(instanceField.get(gDefault)));
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }
            // Reached only if nothing above threw; the outer catch leaves mInited false.
            this.mInited = true;
            if (sIsTraceDetail) {
                // Logs the heap limit, total memory, threshold, available memory and the setup
                // time in milliseconds.
                long endTime = System.nanoTime() / 1000000;
                Log.e("OnLineMonitor", "最大可用Java内存=" + this.mMaxCanUseJavaMemory + ", 设备总内存=" + this.mDeviceTotalMemory + ",MemoryThreshold=" + this.mMemoryThreshold + ",剩余可用内存=" + this.mAvailMemory + ",OnLineMonitor初始化耗时=" + (endTime - startTime) + " ms");
                if (this.mIsLowMemroy) {
                    Log.e("OnLineMonitor", "目前处于低内存状态，运行会比较慢!");
                }
            }
            if (sIsTraceDetail) {
                // This reads mTraceDetail without a null check; it is created whenever trace
                // detail is on.
                Log.e("OnLineMonitor", "设备得分" + this.mDevicesScore + ",属于" + this.mTraceDetail.getDeviceLevel() + ",系统" + this.mTraceDetail.getSystemLevel(this.mFirstSystemRunningScore));
            }
            // The device is flagged as an emulator when the CPU brand matches one of three names,
            // ignoring case. A warning is logged that the score may be inaccurate.
            if (this.mOnLineStat.deviceInfo != null && this.mOnLineStat.deviceInfo.cpuBrand != null && (this.mOnLineStat.deviceInfo.cpuBrand.equalsIgnoreCase("GOLDFISH") || this.mOnLineStat.deviceInfo.cpuBrand.equalsIgnoreCase("RANCHU") || this.mOnLineStat.deviceInfo.cpuBrand.equalsIgnoreCase("VBOX86"))) {
                Log.e("OnLineMonitor", "你正在使用模拟器，该设备得分可能会不准确!");
                this.mOnLineStat.deviceInfo.isEmulator = true;
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * May return a partly initialised instance or null; see mInited.
     */
    protected static OnLineMonitor getInstance() {
        return sOnLineMonitor;
    }

    /**
     * Returns a fresh empty OnLineStat when no monitor exists, so callers never get null, but
     * nothing they write to it is kept.
     */
    public static OnLineStat getOnLineStat() {
        if (sOnLineMonitor == null) {
            return new OnLineStat();
        }
        return sOnLineMonitor.mOnLineStat;
    }

    public static boolean isTraceDetail() {
        return sIsTraceDetail;
    }

    /**
     * Returns false when there is no monitor or the listener is null; otherwise adds it while
     * holding the list's own lock.
     */
    public static boolean registerOnActivityLifeCycle(OnActivityLifeCycle onActivityLifeCycle) {
        if (sOnLineMonitor == null || onActivityLifeCycle == null) {
            return false;
        }
        synchronized (sOnLineMonitor.mOnActivityLifeCycleList) {
            sOnLineMonitor.mOnActivityLifeCycleList.add(onActivityLifeCycle);
            // When lifecycle tracing is on, it also records the current activity name and the
            // listener's class name for the trace.
            if (TraceDetail.isActivityLifecycleTraced) {
                TraceDetail.MethodCost lifecycleInfo = new TraceDetail.MethodCost();
                lifecycleInfo.activityName = sOnLineMonitor.mActivityName;
                lifecycleInfo.methodName = onActivityLifeCycle.getClass().getName();
                if (sOnLineMonitor.mTraceDetail != null) {
                    sOnLineMonitor.mTraceDetail.mOnActivityLifeCycleList.add(lifecycleInfo);
                }
            }
        }
        return true;
    }

    /**
     * Silently does nothing without a monitor or with a null listener.
     */
    public static void unregisterOnActivityLifeCycle(OnActivityLifeCycle onActivityLifeCycle) {
        if (sOnLineMonitor == null || onActivityLifeCycle == null) {
            return;
        }
        synchronized (sOnLineMonitor.mOnActivityLifeCycleList) {
            sOnLineMonitor.mOnActivityLifeCycleList.remove(onActivityLifeCycle);
        }
    }

    public static boolean registerOnBootFinished(OnBootFinished onBootFinished) {
        if (sOnLineMonitor == null || onBootFinished == null) {
            return false;
        }
        synchronized (sOnLineMonitor.mOnBootFinishedList) {
            sOnLineMonitor.mOnBootFinishedList.add(onBootFinished);
        }
        return true;
    }

    public static boolean registerOnCheckViewTree(OnCheckViewTree onCheckViewTree) {
        if (sOnLineMonitor == null || onCheckViewTree == null) {
            return false;
        }
        synchronized (sOnLineMonitor.mOnCheckViewTreeList) {
            sOnLineMonitor.mOnCheckViewTreeList.add(onCheckViewTree);
        }
        return true;
    }

    /**
     * Kept as an alias that only delegates to registerOnBootFinished.
     */
    @Deprecated
    public static boolean regsterOnBootFinished(OnBootFinished onBootFinished) {
        return registerOnBootFinished(onBootFinished);
    }

    public static void unregisterOnBootFinished(OnBootFinished onBootFinished) {
        if (sOnLineMonitor == null || onBootFinished == null) {
            return;
        }
        synchronized (sOnLineMonitor.mOnBootFinishedList) {
            sOnLineMonitor.mOnBootFinishedList.remove(onBootFinished);
        }
    }

    public static void unregisterOnCheckViewTree(OnCheckViewTree onCheckViewTree) {
        if (sOnLineMonitor == null || onCheckViewTree == null) {
            return;
        }
        synchronized (sOnLineMonitor.mOnCheckViewTreeList) {
            sOnLineMonitor.mOnCheckViewTreeList.remove(onCheckViewTree);
        }
    }

    public static boolean registerOnActivityLoadListener(OnActivityLoadListener onActivityLoadListener) {
        if (sOnLineMonitor == null || onActivityLoadListener == null) {
            return false;
        }
        synchronized (sOnLineMonitor.mOnActivityLoadListenerList) {
            sOnLineMonitor.mOnActivityLoadListenerList.add(onActivityLoadListener);
        }
        return true;
    }

    public static void unregisterOnActivityLoadListener(OnActivityLoadListener onActivityLoadListener) {
        if (sOnLineMonitor == null || onActivityLoadListener == null) {
            return;
        }
        synchronized (sOnLineMonitor.mOnActivityLoadListenerList) {
            sOnLineMonitor.mOnActivityLoadListenerList.remove(onActivityLoadListener);
        }
    }

    public static boolean registerOnAccurateBootListener(OnAccurateBootListener onAccurateBootListener) {
        if (sOnLineMonitor == null || onAccurateBootListener == null) {
            return false;
        }
        // Synchronizes on the accurate-boot listener collection itself, like the other register
        // methods.
        synchronized (sOnLineMonitor.mOnAccurateBootListener) {
            sOnLineMonitor.mOnAccurateBootListener.add(onAccurateBootListener);
        }
        return true;
    }

    public static void unregisterOnAccurateBootListener(OnAccurateBootListener onAccurateBootListener) {
        if (sOnLineMonitor == null || onAccurateBootListener == null) {
            return;
        }
        synchronized (sOnLineMonitor.mOnAccurateBootListener) {
            sOnLineMonitor.mOnAccurateBootListener.remove(onAccurateBootListener);
        }
    }

    /**
     * Returns the same callback object as getOnLineMonitorLifecycle, typed as the platform
     * interface.
     */
    public static Application.ActivityLifecycleCallbacks getActivityLifecycle() {
        if (sOnLineMonitor == null) {
            return null;
        }
        return sOnLineMonitor.mActivityLifecycleCallback;
    }

    public static ActivityLifecycleCallback getOnLineMonitorLifecycle() {
        if (sOnLineMonitor == null) {
            return null;
        }
        return sOnLineMonitor.mActivityLifecycleCallback;
    }

    /**
     * True only when the last entry of the boot activity array equals the current activity name.
     * It is false with no monitor, an empty or null array, or a null last entry.
     */
    public static boolean isInHomeActivity() {
        if (sOnLineMonitor != null && OnLineMonitorApp.sBootActivityAry != null && OnLineMonitorApp.sBootActivityAry.length != 0) {
            String lastBootActivity = OnLineMonitorApp.sBootActivityAry[OnLineMonitorApp.sBootActivityAry.length - 1];
            if (lastBootActivity == null) {
                return false;
            }
            return lastBootActivity.equals(sOnLineMonitor.mActivityName);
        }
        return false;
    }

    /**
     * Reports the touch flag kept in the shared stats; false when there is no monitor.
     */
    public static boolean isActivityTouched() {
        if (sOnLineMonitor == null || sOnLineMonitor.mOnLineStat == null) {
            return false;
        }
        return sOnLineMonitor.mOnLineStat.isActivityTouched;
    }

    @Deprecated
    public static void setOnlineStatistics(OnlineStatistics onlineStatistics) {
        if (sOnLineMonitor == null) {
            return;
        }
        registerOnlineStatistics(onlineStatistics);
    }

    public static boolean registerOnlineStatistics(OnlineStatistics onlineStatistics) {
        if (sOnLineMonitor == null || onlineStatistics == null) {
            return false;
        }
        synchronized (sOnLineMonitor.mOnlineStatistics) {
            sOnLineMonitor.mOnlineStatistics.add(onlineStatistics);
        }
        return true;
    }

    /**
     * Returns whatever remove() on the statistics collection reports; false without a monitor or
     * with a null argument.
     */
    public static boolean unregisterOnlineStatistics(OnlineStatistics onlineStatistics) {
        if (sOnLineMonitor == null || onlineStatistics == null) {
            return false;
        }
        synchronized (sOnLineMonitor.mOnlineStatistics) {
            return sOnLineMonitor.mOnlineStatistics.remove(onlineStatistics);
        }
    }

    /**
     * Records the pool with its label in the weak pool map; skipped when there is no monitor, no
     * pool or no map.
     */
    public static void putCheckedThreadPool(ThreadPoolExecutor threadPoolExecutor, String label) {
        if (sOnLineMonitor == null || threadPoolExecutor == null || sOnLineMonitor.mWeakCheckedThreadPool == null) {
            return;
        }
        sOnLineMonitor.mWeakCheckedThreadPool.put(threadPoolExecutor, label);
    }

    /**
     * Joins frames from index start onward, separated by ";</br>". A start index past the end
     * resets to 0. A positive end stops after the frame at index end; for example, start=2 and
     * end=4 on ten frames gives frames 2, 3 and 4. If start is already past end, only frame start
     * is emitted.
     */
    static String getStackTraceElement(StackTraceElement[] stackTrace, int start, int end) {
        if (stackTrace == null) {
            return null;
        }
        if (start >= stackTrace.length) {
            start = 0;
        }
        StringBuilder sb = new StringBuilder(200);
        for (int index = start; index < stackTrace.length; index++) {
            sb.append(stackTrace[index].toString()).append(";</br>");
            if (end > 0 && index >= end) {
                break;
            }
        }
        // Non-empty output shorter than 100 characters gets a fixed filler text appended. An empty
        // array yields an empty string, and a null array returns null.
        if (sb.length() < 100 && sb.length() > 0) {
            sb.append("Test For StackTraceElement;Test For StackTraceElement；Test For StackTraceElement；");
        }
        return sb.toString();
    }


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

    /**
     * Links a bundle action to the thread and activity it ran in, with optional resource usage.
     *
     * Keyed by bundle name in mTraceDetail.mBundleCreateMap (create) or mBundleRestoreMap (restore);
     * resourceUsedInfo holds the start readings and is turned into deltas in place when the matching
     * after-action arrives.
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
     * Returns at once with no instance, when sIsTraceDetail or TraceDetail.isThreadTaskTrace is false, or
     * when usedTime is below TraceDetail.threadTaskMinTime. Otherwise it builds a ThreadInfo, hands it to
     * mTraceDetail.onNewThreadInfo, may then add boot-phase fields to the same object, and finally appends it
     * to mTraceDetail.threadTaskList.
     */
    @Deprecated
    public static void setThreadRunTimeInfo(String threadName, int tid, long startTime, long usedTime, long cpuTime, String mClassName,
            int mQueuePriority, ThreadPoolExecutor executor) {
        if (sOnLineMonitor == null) {
            return;
        }
        if (!sIsTraceDetail || !TraceDetail.isThreadTaskTrace || usedTime < TraceDetail.threadTaskMinTime) {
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
        // zeroed, so slots 5, 4, 3 and 0 pass zeros into the ThreadInfo.
        float[] outFloats = new float[7];
        if (tid > 0) {
            sOnLineMonitor.getThreadIoWaitAndLoadAvg(tid, outFloats);
        }
        // The calling thread's Java id is cast to int and stored next to the tid argument.
        ThreadInfo threadInfo = new ThreadInfo((int) Thread.currentThread().getId(), threadName, 0, tid, usedTime, cpuTime, false,
                threadPriority, startTime, 0L, 0L, sOnLineMonitor.mIsInBackGround,
                sOnLineMonitor.mActivityName, (int) outFloats[5], (int) outFloats[4], (int) outFloats[3], (int) outFloats[0],
                "");
        threadInfo.mClassName = mClassName;
        threadInfo.mQueuePriority = mQueuePriority;
        threadInfo.mPoolName = poolName;
        threadInfo.mQueueSize = queueSize;
        sOnLineMonitor.mTraceDetail.onNewThreadInfo(threadInfo);
        // Runs only when TraceDetail.isBootThreadStackTrace is true and boot is still in progress; any
        // Throwable inside is swallowed so the final append to threadTaskList still happens.
        if (TraceDetail.isBootThreadStackTrace && sOnLineMonitor.mIsInBootStep) {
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
                // update() is called before reading sysCpuPercent and pidCpuPercent, which are narrowed to short when stored.
                sOnLineMonitor.mProcessCpuTracker.update();
                int maxPercentInDevice = sOnLineMonitor.mProcessCpuTracker.sysCpuPercent;
                threadInfo.mMaxPercentInPid = (short) sOnLineMonitor.mProcessCpuTracker.pidCpuPercent;
                threadInfo.mMaxPercentInDevice = (short) maxPercentInDevice;
            } catch (Throwable e) {
            }
        }
        // threadTaskList is locked on itself while adding; this is reached whenever the early filters pass.
        synchronized (sOnLineMonitor.mTraceDetail.threadTaskList) {
            sOnLineMonitor.mTraceDetail.threadTaskList.add(threadInfo);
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
            sOnLineMonitor.mSmoothCalculate.mFrameTimes = smoothAr;
            sOnLineMonitor.mSmoothCalculate.mFrameTimeCount = 0;

            short[] loadAr = new short[60*60];
            sOnLineMonitor.mLoadTimeCalculate.frameTimes = loadAr;
            sOnLineMonitor.mLoadTimeCalculate.frameTimeCount = 0;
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
        sOnLineMonitor.mSmoothCalculate.mFrameTimes = null;
        sOnLineMonitor.mSmoothCalculate.mFrameTimeCount = 0;

        sOnLineMonitor.mLoadTimeCalculate.frameTimes = null;
        sOnLineMonitor.mLoadTimeCalculate.frameTimeCount = 0;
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
            // When TraceDetail.isListenerTrace is set, a TraceDetail.MethodCost record with the current
            // activity and the listener's class name is added to mTraceDetail's list, skipped if mTraceDetail
            // is null.
            if (TraceDetail.isListenerTrace) {
                TraceDetail.MethodCost trace = new TraceDetail.MethodCost();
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
            if (TraceDetail.isListenerTrace) {
                TraceDetail.MethodCost trace = new TraceDetail.MethodCost();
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
     * Returns the currentActivity field of mActivityLifecycleCallback, or null when either object is missing.
     */
    public static Activity getCurrentActivity(){
        if(sOnLineMonitor != null && sOnLineMonitor.mActivityLifecycleCallback != null){
            return sOnLineMonitor.mActivityLifecycleCallback.currentActivity;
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
                // Starting value of threadJiffies(tid), subtracted at the end.
                resourceUsedInfo.threadJiffyTime = sOnLineMonitor.mProcessCpuTracker.threadJiffies(resourceUsedInfo.taskThreadTid);
                if (sIsTraceDetail) {
                    sOnLineMonitor.getThreadIoWaitAndLoadAvg(resourceUsedInfo.taskThreadTid, outFloats);
                }
            }
            resourceUsedInfo.pidIoWaitTime = sOnLineMonitor.mPidIoWaitSum;
            resourceUsedInfo.pidIoWaitCout = sOnLineMonitor.mPidIoWaitCount;
            resourceUsedInfo.pidSchedWaitTime = (long) sOnLineMonitor.mPidWaitSum;
            resourceUsedInfo.pidSchedWaitCout = sOnLineMonitor.mPidWaitCount;
            resourceUsedInfo.pidJiffyTime = sOnLineMonitor.mProcessCpuTracker.pidJiffies;
            resourceUsedInfo.totalJiffyTime = sOnLineMonitor.mProcessCpuTracker.allJiffies;
            resourceUsedInfo.systemJiffyTime = sOnLineMonitor.mProcessCpuTracker.busyJiffies;
            // Per-thread wait fields are taken only when mPidIoWaitSum is positive; otherwise they
            // stay 0 and ioWaitTime holds the system io wait in ms, as the end reads it.
            if(sOnLineMonitor.mPidIoWaitSum > 0) {
                    resourceUsedInfo.ioWaitTime = (long)outFloats[4];
                    resourceUsedInfo.ioWaitCout = (long)outFloats[5];
                    resourceUsedInfo.schedWaitTime = (long)outFloats[0];
                    resourceUsedInfo.schedWaitCout = (long)outFloats[3];
            }else{
                resourceUsedInfo.ioWaitTime = sOnLineMonitor.mProcessCpuTracker.ioWaitJiffies * 10;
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
                    resourceUsedInfo.newThreadCount = sOnLineMonitor.mTraceDetail.threadCountField.getInt(Thread.class);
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
                resourceUsedInfo.threadJiffyTime = sOnLineMonitor.mProcessCpuTracker.threadJiffies(resourceUsedInfo.taskThreadTid) - resourceUsedInfo.threadJiffyTime;
                if(resourceUsedInfo.taskThreadTid != Process.myTid()){
                    // For another thread, CPU ms is the jiffy delta times 10, e.g. 25 jiffies
                    // gives 250.
                    resourceUsedInfo.debugUsedCpuTime = resourceUsedInfo.threadJiffyTime * 10;
                }
                if (sIsTraceDetail) {
                    sOnLineMonitor.getThreadIoWaitAndLoadAvg(resourceUsedInfo.taskThreadTid, outFloats);
                }
            }
            resourceUsedInfo.pidJiffyTime = sOnLineMonitor.mProcessCpuTracker.pidJiffies - resourceUsedInfo.pidJiffyTime;
            resourceUsedInfo.totalJiffyTime = sOnLineMonitor.mProcessCpuTracker.allJiffies - resourceUsedInfo.totalJiffyTime;
            resourceUsedInfo.systemJiffyTime = sOnLineMonitor.mProcessCpuTracker.busyJiffies - resourceUsedInfo.systemJiffyTime;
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
                // If mPidIoWaitSum was 0 at start, the stored values are still 0 (ioWaitTime holds
                // the system reading), so these hold the current readings rather than differences.
                resourceUsedInfo.ioWaitTime = (long)outFloats[4] - resourceUsedInfo.ioWaitTime ;
                resourceUsedInfo.ioWaitCout = (long)outFloats[5] - resourceUsedInfo.ioWaitCout ;
                resourceUsedInfo.schedWaitTime = (long)outFloats[0] - resourceUsedInfo.schedWaitTime;
                resourceUsedInfo.schedWaitCout = (long)outFloats[3] - resourceUsedInfo.schedWaitCout;
            }else{
                resourceUsedInfo.ioWaitTime = sOnLineMonitor.mProcessCpuTracker.ioWaitJiffies * 10 - resourceUsedInfo.ioWaitTime;
            }

            resourceUsedInfo.threadEnd = sOnLineMonitor.mRuntimeThreadCount;
            // Max and min use only the start and end readings, not samples taken in between.
            resourceUsedInfo.threadMax = Math.max(resourceUsedInfo.threadStart, sOnLineMonitor.mRuntimeThreadCount);
            resourceUsedInfo.threadMin = Math.min(sOnLineMonitor.mRuntimeThreadCount, resourceUsedInfo.threadMin);
            try {
                // Taken whatever sIsTraceDetail is; a Throwable leaves the previous values in
                // place.
                resourceUsedInfo.newThreadCount = sOnLineMonitor.mTraceDetail.threadCountField.getInt(Thread.class)- resourceUsedInfo.newThreadCount;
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
            // name, storing their first frames joined by getStackTraceElement; two new threads with
            // one name keep only the last.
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
                                resourceUsedInfo.newTheadMap.put(thread.getName(), getStackTraceElement(value, 0, 10));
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
            if (sOnLineMonitor.mTraceDetail.mBundleCreateMap == null) {
                sOnLineMonitor.mTraceDetail.mBundleCreateMap = new LinkedHashMap<String, BundleInfo>();
                sOnLineMonitor.mTraceDetail.mBundleRestoreMap = new LinkedHashMap<String, BundleInfo>();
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
                    sOnLineMonitor.mTraceDetail.mBundleCreateMap.put(bundleName, bundleInfo);
                } else {
                    sOnLineMonitor.mTraceDetail.mBundleRestoreMap.put(bundleName, bundleInfo);
                }
            } else if (bundleAction == 1 || bundleAction == 3) {
                // A finish with no matching start returns without effect; finished records stay in
                // their map.
                BundleInfo bundleInfo = null;
                if (bundleAction == 1) {
                    bundleInfo = sOnLineMonitor.mTraceDetail.mBundleCreateMap.get(bundleName);
                } else {
                    bundleInfo = sOnLineMonitor.mTraceDetail.mBundleRestoreMap.get(bundleName);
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


	/*
	 * Samples process performance for an Android app and notifies registered listeners when the app
	 * moves between background and foreground. A single static instance, sOnLineMonitor, is read by
	 * the static trace methods. startPerformanceTrace stores baseline CPU, memory, GC, file, class and
	 * traffic readings in an ActivityRuntimeInfo. stopPerformanceTrace takes fresh readings and turns
	 * most of them into deltas against that baseline, so it only returns data after a matching start.
	 * onHandlerThreadPrepared runs one-time setup: it decides whether this launch is sampled, queues
	 * handler messages, caches reflective handles, records first-install state and wraps several
	 * framework objects in DynamicHandler proxies.
	 */

	/**
	 * Returns false without sampling when no monitor exists or when called on thread id 1, the
	 * Android main thread. Otherwise it returns true even if a reading throws, leaving a partly
	 * filled baseline.
	 */
	@SuppressLint("NewApi")
	public static boolean startPerformanceTrace() {
		if (sOnLineMonitor == null)
			return false;
		if (Thread.currentThread().getId() == 1)
			return false;
		try {
			ActivityRuntimeInfo tempInfo = new ActivityRuntimeInfo();
			sOnLineMonitor.mActivityTraceRuntimeInfo = tempInfo;
			// Holds the start time in milliseconds for now; stopPerformanceTrace replaces it with
			// the elapsed time.
			tempInfo.stayTime = System.nanoTime() / 1000000;
			tempInfo.activityName = sOnLineMonitor.mActivityName;

			// Resets the running maxima and the counter so that stopPerformanceTrace reports peaks
			// reached within this trace only.
			sOnLineMonitor.mMaxRunningThreadCount = 0;
			sOnLineMonitor.mMaxThreadCount = 0;
			sOnLineMonitor.mSysGetCounter = 0;
			sOnLineMonitor.getCpuInfo(true, true, true);
			sOnLineMonitor.getMemInfo(true);
			sOnLineMonitor.getTrafficStats();

			tempInfo.threadInterval = sOnLineMonitor.mRuntimeThreadCount;
			tempInfo.memStart = (short) sOnLineMonitor.mTotalUsedMemory;
			tempInfo.javaStart = (short) sOnLineMonitor.mDalvikPss;
			tempInfo.nativeStart = (short) sOnLineMonitor.mNativeHeapPss;
			// ART exposes these GC counters through Debug.getRuntimeStat only from API 23, so
			// older devices keep the default values.
			if (sApiLevel >= 23) {
				String strGcCount = Debug.getRuntimeStat("art.gc.gc-count");
				if (strGcCount != null && strGcCount.length() > 0) {
					tempInfo.gcCount = Integer.parseInt(strGcCount);
				}
				String strBlockingGcCount = Debug.getRuntimeStat("art.gc" +
						".blocking-gc-count");
				if (strBlockingGcCount != null && strBlockingGcCount.length() > 0) {
					tempInfo.blockGc = Integer.parseInt(strBlockingGcCount);
				}

				String strBlockTime = Debug.getRuntimeStat("art.gc" +
						".blocking-gc-time");
				if (strBlockTime != null && strBlockTime.length() > 0) {
					long blockTime = Long.parseLong(strBlockTime);
					tempInfo.blockTime = blockTime;
				}
			}

			// Stores raw baselines; stop replaces each with end minus start, for example 40 open
			// files at start and 46 at end gives 6.
			tempInfo.finalizerSize = sOnLineMonitor
					.getFinalizerReferenceQueueSize();
			tempInfo.openFile = (short) sOnLineMonitor.mOpenFileCount;
			tempInfo.classCount = Debug.getLoadedClassCount();
			tempInfo.totalTx = (short) sOnLineMonitor.mOnLineStat.trafficStatsInfo.totalTotalTxBytes;
			tempInfo.totalRx = (short) sOnLineMonitor.mOnLineStat.trafficStatsInfo.totalTotalRxBytes;
			tempInfo.battery = (short) sOnLineMonitor.mBatteryPercent;

		} catch (Exception e) {
			e.printStackTrace();
		}
		return true;
	}

	/**
	 * Needs a preceding startPerformanceTrace on the same monitor; it returns null without one, on
	 * thread id 1, or with no monitor. Errors during sampling are printed, and the partly updated
	 * info is still returned.
	 */
	@SuppressLint("NewApi")
	public static ActivityRuntimeInfo stopPerformanceTrace() {
		if (sOnLineMonitor == null)
			return null;
		if (Thread.currentThread().getId() == 1)
			return null;
		if (sOnLineMonitor.mActivityTraceRuntimeInfo == null)
			return null;
		ActivityRuntimeInfo tempInfo = sOnLineMonitor.mActivityTraceRuntimeInfo;
		try {
			// Elapsed milliseconds: a start of 5000 and a current reading of 5800 give a stayTime
			// of 800.
			tempInfo.stayTime = (System.nanoTime() / 1000000)
					- tempInfo.stayTime;
			// Activity name becomes "start activity - current activity".
			tempInfo.activityName += " - " + sOnLineMonitor.mActivityName;
			sOnLineMonitor.getCpuInfo(true, true, true);
			sOnLineMonitor.getMemInfo(true);
			sOnLineMonitor.getTrafficStats();

			// Thread count becomes a difference, while the max fields and memory end values are
			// absolute readings from this sample.
			tempInfo.threadInterval = sOnLineMonitor.mRuntimeThreadCount
					- tempInfo.threadInterval;

			tempInfo.maxRunningThread = sOnLineMonitor.mMaxRunningThreadCount;

			tempInfo.maxThread = sOnLineMonitor.mMaxThreadCount;

			tempInfo.memEnd = (short) sOnLineMonitor.mTotalUsedMemory;
			tempInfo.javaEnd = (short) sOnLineMonitor.mDalvikPss;
			tempInfo.javaAllocal = (short) (sOnLineMonitor.mDalvikHeapSize - sOnLineMonitor.mDalvikFree);
			tempInfo.nativeEnd = (short) sOnLineMonitor.mNativeHeapPss;
			tempInfo.nativeAllocal = (short) sOnLineMonitor.mNativeHeapAllocatedSize;

			if (sApiLevel >= 23) {
				String strGcCount = Debug.getRuntimeStat("art.gc.gc-count");
				if (strGcCount != null && strGcCount.length() > 0) {
					tempInfo.gcCount = Integer.parseInt(strGcCount) - tempInfo.gcCount;
				}
				String strBlockingGcCount = Debug.getRuntimeStat("art.gc" +
						".blocking-gc-count");
				if (strBlockingGcCount != null && strBlockingGcCount.length() > 0) {
					tempInfo.blockGc = Integer.parseInt(strBlockingGcCount) - tempInfo.blockGc;
				}

				String strBlockTime = Debug.getRuntimeStat("art.gc" +
						".blocking-gc-time");
				if (strBlockTime != null && strBlockTime.length() > 0) {
					tempInfo.blockTime = (Long.parseLong(strBlockTime) - tempInfo.blockTime);
				}
			}

			tempInfo.finalizerSize = sOnLineMonitor.getFinalizerReferenceQueueSize() - tempInfo.finalizerSize;

			tempInfo.pidScore = sOnLineMonitor.mMyPidScore;
			tempInfo.sysScore = sOnLineMonitor.mSystemRunningScore;
			tempInfo.pidAvgCpu = (short) sOnLineMonitor.mMyAvgPidCPUPercent;
			tempInfo.sysAvgCpu = (short) sOnLineMonitor.mSysAvgCPUPercent;
			tempInfo.openFile = (short) (sOnLineMonitor.mOpenFileCount - tempInfo.openFile);
			tempInfo.classCount = Debug.getLoadedClassCount() - tempInfo.classCount;

			// Falls back to mIoWiatCount when the per-process wait count is not positive, and to
			// the system io wait average when the per-process one is not.
			tempInfo.pidIoWaitCount = (sOnLineMonitor.mPidIoWaitCount > 0 ? sOnLineMonitor.mPidIoWaitCount : (int) sOnLineMonitor.mIoWiatCount) - tempInfo.pidIoWaitCount;
			tempInfo.pidIoWaitSumAvg = sOnLineMonitor.mPidIoWaitSumAvg * 10;
			tempInfo.pidPerCpuLoadAvg = sOnLineMonitor.mPidPerCpuLoadAvg
					/ sOnLineMonitor.mCpuProcessCount;
			if (tempInfo.pidIoWaitSumAvg <= 0) {
				tempInfo.pidIoWaitSumAvg = sOnLineMonitor.mAvgIOWaitTime * 10;
			}
			tempInfo.loadAvg1Min = sOnLineMonitor.mSystemLoadAvg[0];

			tempInfo.totalTx = (short) (sOnLineMonitor.mOnLineStat.trafficStatsInfo.totalTotalTxBytes - tempInfo.totalTx);
			tempInfo.totalRx = (short) (sOnLineMonitor.mOnLineStat.trafficStatsInfo.totalTotalRxBytes - tempInfo.totalRx);

			tempInfo.battery = (short) sOnLineMonitor.mBatteryPercent;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return tempInfo;
	}

	/**
	 * Cuts at the last dot, or at the last dollar sign only when there is no dot: "a.b.C" gives
	 * "C", "Outer$Inner" gives "Inner", and "a.b.Outer$Inner" gives "Outer$Inner". Null input
	 * gives an empty string.
	 */
	public static String getSimpleName(String className) {
		if (className == null) {
			return "";
		}
		int pos = className.lastIndexOf('.');
		if (pos < 0) {
			pos = className.lastIndexOf('$');
		}
		if (pos < 0) {
			return className;
		}
		return className.substring(pos + 1);
	}

	/**
	 * Returns an empty string for a null context or when the package lookup fails.
	 */
	public static String getVersionName(Context context) {
		if (context == null) {
			return "";
		}
		final PackageInfo info = getPackageInfo(context);
		if (info == null) {
			return "";
		}
		return info.versionName;
	}

	private static PackageInfo getPackageInfo(Context context) {
		PackageInfo info = null;
		try {
			info = context.getPackageManager().getPackageInfo(
					context.getPackageName(), PackageManager.GET_CONFIGURATIONS);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return info;
	}

	/**
	 * Listeners are called in list order on the calling thread. Each call is wrapped in its own
	 * try, so one failing listener does not stop the rest.
	 */
	void notifyBackForGroundListener(int what) {
		if (mOnBackForGroundListener == null)
			return;
		synchronized (mOnBackForGroundListener) {
			for (int i = 0; i < mOnBackForGroundListener.size(); i++) {
				try {
					OnBackForGroundListener listener = mOnBackForGroundListener
							.get(i);
					if (listener != null) {
						try {
							TraceDetail.MethodCost tempTraceInfo = null;
							long st = 0;
							long startCpuTime = 0;
							// When TraceDetail.isListenerTrace is set, each listener call is timed: the thread CPU-time
							// delta in milliseconds goes to cpuTime and the wall-clock delta to time, and
							// the record is queued on mTraceDetail if present.
							if (TraceDetail.isListenerTrace) {
								st = System.nanoTime() / 1000000;
								startCpuTime = Debug.threadCpuTimeNanos();
							}
							if (what == 10) {
								listener.onJustToggleBackGround();
							} else if (what == 20) {
								listener.onJustToggleForGround();
							} else if (what == 1) {
								listener.onToggleBackGround();
							} else if (what == 2) {
								listener.onToggleForGround();
							}
							if (TraceDetail.isListenerTrace) {
								long en = System.nanoTime() / 1000000;
								long endCpuTime = Debug.threadCpuTimeNanos();
								tempTraceInfo = new TraceDetail.MethodCost();
								tempTraceInfo.activityName = mActivityName;
								tempTraceInfo.cpuTime = (endCpuTime - startCpuTime) / 1000000;
								tempTraceInfo.time = (en - st);
								if (what == 10) {
									tempTraceInfo.methodName = "onJustToggleBackGround()";
								} else if (what == 20) {
									tempTraceInfo.methodName = "onJustToggleForGround()";
								} else if (what == 1) {
									tempTraceInfo.methodName = "onToggleBackGround()";
								} else if (what == 2) {
									tempTraceInfo.methodName = "onToggleForGround()";
								}
								if (mTraceDetail != null) {
									mTraceDetail.mBackForGroundCostList.add(tempTraceInfo);
								}
							}
						} catch (Exception e) {

						}
					}
				} catch (Exception e) {

				}
			}
		}
	}

	ViewTreeObserver.OnGlobalLayoutListener createOnGlobalLayoutListener(
			int flag) {
		return new OnLineMonitorGlobalLayoutListener(flag);
	}

	/**
	 * Counts layouts for one activity, identified by the index given at creation.
	 */
	// Layouts from a view tree whose index no longer matches the current currentIndex value are
	// ignored, so a stale activity does not inflate the counts.
	// Each counted layout refreshes mCheckAnrTime to the current millisecond clock.
    /**
     * Inner class, so it updates the enclosing monitor's layout count and timestamp directly.
     */
    class OnLineMonitorGlobalLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener
    {
        /**
         * Index of the screen this listener was attached for, compared with the lifecycle
         * callback's currentIndex.
         */
        int mIndex;

        public OnLineMonitorGlobalLayoutListener(int index)
        {
            mIndex = index;
        }

        /**
         * Counts one layout and stamps the time, but only for the current screen.
         */
        @Override
        public void onGlobalLayout()
        {
            // A listener left over from an earlier screen has a different index and is ignored.
            // With no lifecycle callback, every layout is counted.
            if (mActivityLifecycleCallback != null
                    && mIndex != mActivityLifecycleCallback.currentIndex)
            {
                return;
            }

            // Counted both in the monitor's screen-level short counter and in the runtime info's
            // total, when that exists.
            mLayoutTimes++;
            if (mActivityRuntimeInfo != null)
            {
                mActivityRuntimeInfo.totalLayoutCount++;
            }
            // The last layout time in milliseconds, derived like the other timestamps from
            // nanoTime / 1000000.
            mCheckAnrTime = System.nanoTime() / 1000000;
        }
    }

	void showMessage(String message) {
		if (sIsTraceDetail) {
			Log.e("OnLineMonitor", message);
		}
	}

	/**
	 * Runs once on the monitor's handler thread. Later steps depend on mIsDeviceSampling, which is
	 * decided first. Each reflective step catches its own failure, so a missing class or field
	 * only skips that feature.
	 */
	@SuppressLint("NewApi")
	void onHandlerThreadPrepared() {
		if (!sIsTraceDetail) {
			if (OnLineMonitorApp.sPublishRelease) {
				String strsampling = String.valueOf(System
						.currentTimeMillis());
				if (strsampling != null) {
					// In published release builds without detail tracing, a launch is sampled only
					// when the current millisecond time ends in 1, 3 or 7, about three launches in
					// ten; for example, 1234567 keeps sampling and 1234565 does not.
					char lastDigit = strsampling.charAt(strsampling.length() - 1);
					if (lastDigit == '1' || lastDigit == '3'
							|| lastDigit == '7') {
						// keep sampling.
						mIsDeviceSampling = true;
					} else {
						// discard sampling
						mIsDeviceSampling = false;
					}
				}
			}
		}

		// Message 3 is queued only when TraceDetail.isBootMethodTrace is set and
		// TraceDetail.bootMethodTraceDelay is positive, using TraceDetail.bootMethodTraceDelay as the delay;
		// message 2 is always queued immediately.
		if (TraceDetail.isBootMethodTrace && TraceDetail.bootMethodTraceDelay > 0) {
			mThreadHandler.sendEmptyMessageDelayed(MSG_HOOK_METHOD, TraceDetail.bootMethodTraceDelay);
		}
		mThreadHandler.sendEmptyMessageDelayed(MSG_GET_SYSTEM_INFO, 0);
		// Reads the internal status_bar_height resource id through reflection and converts it to
		// pixels for this context.
		if (mStatusBarHeight == 0) {
			try {
				Class<?> dimenClass = Class.forName("com.android.internal.R$dimen");
				Object dimen = dimenClass.newInstance();
				Field field = dimenClass.getField("status_bar_height");
				int statusBarHeightId = Integer.parseInt(field.get(dimen).toString());
				mStatusBarHeight = mContext.getResources()
						.getDimensionPixelSize(statusBarHeightId);
			} catch (Exception e) {
				mStatusBarHeight = 75;
			}
		}
		// Cached once; stays null where the platform has no getTotalUss.
		if (mGetTotalUss == null) {
			try {
				mGetTotalUss = Debug.MemoryInfo.class
						.getDeclaredMethod("getTotalUss");
				mGetTotalUss.setAccessible(true);
			} catch (Throwable e) {

			}
		}
		// Stays null when the support library's FragmentActivity is not on the classpath.
		try {
			mClassFragmentActivity = Class
					.forName("android.support.v4.app.FragmentActivity");
			mGetSupportFragmentManager = mClassFragmentActivity
					.getDeclaredMethod("getSupportFragmentManager");
			mGetSupportFragmentManager.setAccessible(true);
		} catch (Throwable e) {

		}

		if (mIsDeviceSampling) {
			if(sApiLevel > 23) {
				try {
					mClassCleaner = Class.forName("sun.misc.Cleaner");
				} catch (Throwable e) {

				}
			}

			try {
				mClassFinalizer = Class
						.forName("java.lang.ref.FinalizerReference");
			} catch (Throwable e) {
			}
		}
		if (sIsDetailDebug) {
			Log.e("OnLineMonitor", "StatusBarHeight=" + mStatusBarHeight);
		}

		// The file onlinemonitorversion in the app's files directory keeps the last seen version
		// name; a missing file or a different name marks a first install and rewrites the file.
		if (mOnLineStat != null) {
			// Check version change
			String title = OnLineMonitor
					.getVersionName(mContext);
			BufferedReader reader = null;
			String infoPath = null;
			File dir = mContext.getFilesDir();
			if (dir != null) {
				infoPath = dir.getAbsolutePath() + "/onlinemonitorversion";
			}
			if (infoPath != null) {
				File infoFile = new File(infoPath);
				if (infoFile.exists()) {
					try {
						reader = new BufferedReader(new FileReader(infoFile));
						String line = reader.readLine();
						reader.close();
						// With a null version name and an existing file, isFirstInstall is left at
						// its previous value.
						if (title != null) {
							if (title.equals(line)) {
								mOnLineStat.isFirstInstall = false;
							} else {
								mOnLineStat.isFirstInstall = true;
								infoFile.delete();
								saveVersionInfo(infoFile,title);
							}
						}
					} catch (Throwable e) {
						e.printStackTrace();
					}
				} else {
					mOnLineStat.isFirstInstall = true;
					saveVersionInfo(infoFile,title);
				}
			}
		}

		// The guard hooks are installed when detail tracing is on, or in non-debug builds on
		// sampled devices with a score of at least 75 and API 19 or higher.
		if (sIsTraceDetail
				|| (!OnLineMonitorApp.sIsDebug && mIsDeviceSampling
						&& mDevicesScore >= 75 && sApiLevel >= 19)) {
			String versionName = Build.VERSION.CODENAME;
			try {
				Class<?> closeGuard = Class.forName("dalvik.system" +
						".CloseGuard");
				Field reporterField = closeGuard
						.getDeclaredField("REPORTER");
				Field enableField = closeGuard
						.getDeclaredField("ENABLED");
				reporterField.setAccessible(true);
				enableField.setAccessible(true);
				enableField.setBoolean(closeGuard, true);
				Object oldObj = reporterField.get(closeGuard);
				// The REPORTER object, after CloseGuard is enabled, is replaced by a
				// DynamicHandler proxy built with code 10; BlockGuard's LAX_POLICY gets one with
				// code 20.
				DynamicHandler handler = new DynamicHandler(this, 10);
				oldObj = handler.newProxyInstance(oldObj);
				reporterField.set(closeGuard, oldObj);

				Class<?> blockGuardClass = Class
						.forName("dalvik.system.BlockGuard");
				Field laxPolicyField = blockGuardClass
						.getDeclaredField("LAX_POLICY");
				laxPolicyField.setAccessible(true);
				Object proxyoldObj = laxPolicyField.get(blockGuardClass);
				DynamicHandler proxyHandler = new DynamicHandler(this, 20);
				proxyoldObj = proxyHandler.newProxyInstance(proxyoldObj);
				laxPolicyField.set(blockGuardClass, proxyoldObj);
			} catch (Throwable e) {
			}
		}

		// The PowerManager's mService field is replaced the same way, using code 30.
		try {
			PowerManager powerleak = (PowerManager) mContext
					.getSystemService(Context.POWER_SERVICE);

			Field field = PowerManager.class.getDeclaredField("mService");
			field.setAccessible(true);
			Object field_obj = field.get(powerleak);
			field.set(
					powerleak,
					new DynamicHandler(this, 30).newProxyInstance(field_obj));
		} catch (Throwable e) {
		}

		mIsRooted = isRooted();
	}

	/**
	 * Overwrites the file with the version name alone and no newline, which matches the single
	 * readLine comparison in onHandlerThreadPrepared. Write errors are printed and not rethrown.
	 */
	void saveVersionInfo(File infoFile,String title){
		BufferedWriter writer = null;
		try {
			writer = new BufferedWriter(new FileWriter(infoFile));
			writer.write(title);
		}catch (Exception e){
			e.printStackTrace();
		}finally {
			try {
				if (writer != null) {
					writer.flush();
					writer.close();
				}
			}catch (IOException e){
				e.printStackTrace();
			}
		}
	}


	/*
	 * Collects runtime health data by walking internal reference lists through reflection, sizing live
	 * bitmaps, reading total memory from /proc/meminfo and tuning check intervals from device, system
	 * and per-process scores. calculateSystemCheckValue turns the scores into intervals.
	 * mCpuCheckIntervalControl then throttles both reflective walks, and mDevicesScore limits how
	 * often and how deeply getCleanerQueueInfo looks. Results go into the shared ActivityRuntimeInfo
	 * as per-activity peaks and into OnLineStat as latest values. back2ForeChanged does one-time setup
	 * on its first call and then resets per-session state on each return from the background. The
	 * walks return early while mClassCleaner, mClassFinalizer or mActivityRuntimeInfo are null, so
	 * those must be assigned before any work happens.
	 */

    /**
     * Walks the Cleaner linked list via reflection and records object and bitmap statistics
     * for the current activity.
     */
    @SuppressLint("NewApi")
    void getCleanerQueueInfo() {
        ActivityRuntimeInfo activityRuntimeInfo = mActivityRuntimeInfo;
        // Only runs on API 23 to 25, with an activity record present and while mIsActivityColdOpen
        // is set; every other case does nothing.
        if (sApiLevel >= 23 && sApiLevel <= 25 && activityRuntimeInfo != null && mIsActivityColdOpen) {
            // With both debug flags off the walk never happens.
            if (!(sIsNormalDebug || OnLineMonitorApp.sIsDebug)) {
                return;
            }
            if (mClassCleaner == null) {
                return;
            }

            // The count is tested before it is incremented, so with a limit of 6 the walk runs for
            // counts 0 through 6, seven times in all.
            if (activityRuntimeInfo.cleanerObjectGetCount > getAllowCheckCountPerActivity()) {
                return;
            }
            long time = System.nanoTime() / 1000000;
            // A call within mCpuCheckIntervalControl ms of the last walk is skipped unless memory
            // is low, the trim level is at least 60 or detail tracing is on. Example: interval
            // 1000, last walk at 5000 ms, now 5600 ms gives 600, so it returns. A difference of
            // zero or less is not throttled.
            if ((time - activityRuntimeInfo.lastGetCleanerObjectTime) > 0
                    && (time - activityRuntimeInfo.lastGetCleanerObjectTime) < mCpuCheckIntervalControl) {
                if (!(mIsLowMemroy || mTrimMemoryLevel >= 60 || sIsTraceDetail)) {
                    return;
                }
            }

            // Stamped and counted before any reflection, so a walk that fails later still uses up
            // one allowed attempt and restarts the interval.
            activityRuntimeInfo.lastGetCleanerObjectTime = time;
            activityRuntimeInfo.cleanerObjectGetCount++;

            Field firstField = null;
            Field nextField = null;
            Field referentField = null;
            int cleanerObjectSize = 0;
            try {
                // If the runtime class lacks these fields, the outer catch swallows the error and
                // nothing is recorded.
                firstField = mClassCleaner.getDeclaredField("first");
                nextField = mClassCleaner.getDeclaredField("next");
                Class<?> referenceClass = Class.forName("java.lang.ref.Reference");
                referentField = referenceClass.getDeclaredField("referent");
                firstField.setAccessible(true);
                nextField.setAccessible(true);
                referentField.setAccessible(true);
                // The head node is not counted; counting starts at its successor.
                Object head = firstField.get(mClassCleaner);
                if (head == null) {
                    return;
                }
                int oldSize = 0;
                long start = System.nanoTime() / 1000000;
                int bitmap2ScreenSize = 0;
                int bitmapScreenSize = 0;
                int bitmapHalfScreenSize = 0;
                int bitmap14ScreenSize = 0;
                int bitmap20MSize = 0;
                int bitmap15MSize = 0;
                int bitmap12MSize = 0;
                int bitmap10MSize = 0;
                int bitmap8MSize = 0;
                int bitmap6MSize = 0;
                int bitmap4MSize = 0;
                int bitmap2MSize = 0;
                int bitmap1MSize = 0;
                int totalBitmapSize = 0;
                int bitmapCount = 0;
                int bitmap565Count = 0;
                int bitmap8888Count = 0;

                // The class-name histogram is filled only while the map is still empty on entry,
                // so later walks for the same activity leave it unchanged.
                if (activityRuntimeInfo.cleanerObjectMap == null) {
                    activityRuntimeInfo.cleanerObjectMap = new HashMap<>();
                }
                if (activityRuntimeInfo.cleanerObjectMap != null) {
                    oldSize = activityRuntimeInfo.cleanerObjectMap.size();
                }
                ArrayList<Bitmap> bitmapArrayList = null;
                // Newly seen large bitmaps are collected only when TraceDetail.isBitmapTrace is set;
                // otherwise they are still marked in the weak map.
                if (TraceDetail.isBitmapTrace) {
                    bitmapArrayList = new ArrayList<>(60);
                }

                // If this product is zero or negative, the screen-fraction buckets below are
                // skipped and only the byte-size buckets count.
                int screenPixelCount = mLoadTimeCalculate.screenWidth
                        * (mLoadTimeCalculate.screenHeight - mStatusBarHeight);

                try {
                    Object next = nextField.get(head);
                    Object first = next;
                    while (next != null) {
                        cleanerObjectSize++;
                        // Referents are only read when mDevicesScore is at least 85; below that
                        // only the node count is gathered and every bitmap statistic stays zero.
                        if (mDevicesScore >= 85) {
                            Object r_ = referentField.get(next);
                            if (oldSize == 0) {
                                if (r_ != null) {
                                    String key = r_.getClass().getName();
                                    Integer size = activityRuntimeInfo.cleanerObjectMap.get(key);
                                    if (size == null) {
                                        activityRuntimeInfo.cleanerObjectMap.put(key, 1);
                                    } else {
                                        activityRuntimeInfo.cleanerObjectMap.put(key, size + 1);
                                    }
                                }
                            }

                            if (mDevicesScore >= 60
                                    && r_ instanceof Bitmap) {
                                Bitmap bitmap = (Bitmap) r_;
                                // Recycled bitmaps are passed over, so their memory is not
                                // counted.
                                if (!bitmap.isRecycled()) {
                                    int pixel = bitmap.getWidth()
                                            * bitmap.getHeight();
                                    int byteCount = bitmap.getByteCount();
                                    bitmapCount++;
                                    totalBitmapSize = totalBitmapSize
                                            + byteCount;
                                    // getConfig may return null; such bitmaps, and configs other
                                    // than RGB_565 and ARGB_8888, add to bitmapCount without
                                    // touching either config counter.
                                    Bitmap.Config con = bitmap.getConfig();
                                    if (con != null) {
                                        switch (con) {
                                            case RGB_565:
                                                bitmap565Count++;
                                                break;
                                            case ARGB_8888:
                                                bitmap8888Count++;
                                                break;
                                            default:
                                                break;
                                        }
                                    }

                                    // Large bitmaps already seen are not counted again
                                    boolean contain = false;
                                    // Bitmaps under 1 MB never enter the weak map and are counted
                                    // by every walk. Larger ones already seen skip the buckets
                                    // below but still add to bitmapCount, totalBitmapSize and the
                                    // config counters.
                                    if (byteCount >= 1024 * 1024) {
                                        if (mWeakBitmapHashMap != null) {
                                            contain = mWeakBitmapHashMap.containsKey(bitmap);
                                            if (!contain) {
                                                mWeakBitmapHashMap.put(bitmap, "");
                                                if (bitmapArrayList != null) {
                                                    bitmapArrayList.add(bitmap);
                                                }
                                            }
                                        }
                                    }

                                    if (!contain) {
                                        if (screenPixelCount > 0) {
                                            // Screen buckets are cumulative thresholds: a bitmap
                                            // with 1.5 times screenPixelCount pixels counts as
                                            // full, half and quarter screen but not as two
                                            // screens.
                                            if (pixel >= screenPixelCount * 2) {
                                                bitmap2ScreenSize++;
                                            }
                                            if (pixel >= screenPixelCount) {
                                                bitmapScreenSize++;
                                            }
                                            if (pixel >= screenPixelCount / 2) {
                                                bitmapHalfScreenSize++;
                                            }
                                            if (pixel >= screenPixelCount / 4) {
                                                bitmap14ScreenSize++;
                                            }
                                        }

                                        // Byte buckets are cumulative as well: 5 * 1024 * 1024
                                        // bytes passes the 4 MB, 2 MB and 1 MB tests but not 6 MB,
                                        // so three counters go up.
                                        if (byteCount >= 20 * 1024 * 1024) {
                                            bitmap20MSize++;
                                        }
                                        if (byteCount >= 15 * 1024 * 1024) {
                                            bitmap15MSize++;
                                        }
                                        if (byteCount >= 12 * 1024 * 1024) {
                                            bitmap12MSize++;
                                        }
                                        if (byteCount >= 10 * 1024 * 1024) {
                                            bitmap10MSize++;
                                        }
                                        if (byteCount >= 8 * 1024 * 1024) {
                                            bitmap8MSize++;
                                        }
                                        if (byteCount >= 6 * 1024 * 1024) {
                                            bitmap6MSize++;
                                        }
                                        if (byteCount >= 4 * 1024 * 1024) {
                                            bitmap4MSize++;
                                        }
                                        if (byteCount >= 2 * 1024 * 1024) {
                                            bitmap2MSize++;
                                        }
                                        if (byteCount >= 1024 * 1024) {
                                            bitmap1MSize++;
                                        }
                                    }
                                }
                            }
                        }

                        // Stopping when the walk reaches its first visited node again keeps a
                        // circular list from looping forever.
                        next = nextField.get(next);
                        if (next == first) {
                            break;
                        }
                    }
                } catch (Throwable t) {
                    t.printStackTrace();
                }
                // Each stored value is a peak. A walk can only raise it, so the record holds the
                // largest figure seen across all walks for this activity.
                if (activityRuntimeInfo.cleanerObjectSize < cleanerObjectSize) {
                    activityRuntimeInfo.cleanerObjectSize = cleanerObjectSize;
                }
                // The config counters are replaced only together with bitmapCount, so all three
                // come from the same walk.
                if (activityRuntimeInfo.bitmapCount < bitmapCount) {
                    activityRuntimeInfo.bitmapCount = bitmapCount;
                    activityRuntimeInfo.bitmap565Count = bitmap565Count;
                    activityRuntimeInfo.bitmap8888Count = bitmap8888Count;
                }
                // Stored in KB by integer division, e.g. 3,500,000 bytes become 3417.
                if (activityRuntimeInfo.bitmapByteCount < totalBitmapSize / 1024) {
                    activityRuntimeInfo.bitmapByteCount = totalBitmapSize / 1024;
                }
                if (activityRuntimeInfo.bitmap1M < bitmap1MSize) {
                    activityRuntimeInfo.bitmap1M = bitmap1MSize;
                }
                if (activityRuntimeInfo.bitmap2M < bitmap2MSize) {
                    activityRuntimeInfo.bitmap2M = bitmap2MSize;
                }
                if (activityRuntimeInfo.bitmap4M < bitmap4MSize) {
                    activityRuntimeInfo.bitmap4M = bitmap4MSize;
                }
                if (activityRuntimeInfo.bitmap6M < bitmap6MSize) {
                    activityRuntimeInfo.bitmap6M = bitmap6MSize;
                }
                if (activityRuntimeInfo.bitmap8M < bitmap8MSize) {
                    activityRuntimeInfo.bitmap8M = bitmap8MSize;
                }
                if (activityRuntimeInfo.bitmap10M < bitmap10MSize) {
                    activityRuntimeInfo.bitmap10M = bitmap10MSize;
                }
                if (activityRuntimeInfo.bitmap12M < bitmap12MSize) {
                    activityRuntimeInfo.bitmap12M = bitmap12MSize;
                }
                if (activityRuntimeInfo.bitmap15M < bitmap15MSize) {
                    activityRuntimeInfo.bitmap15M = bitmap15MSize;
                }
                if (activityRuntimeInfo.bitmap20M < bitmap20MSize) {
                    activityRuntimeInfo.bitmap20M = bitmap20MSize;
                }
                if (activityRuntimeInfo.bitmapSizeScreen < bitmapScreenSize) {
                    activityRuntimeInfo.bitmapSizeScreen = bitmapScreenSize;
                }
                if (activityRuntimeInfo.bitmapSizeHashScreen < bitmapHalfScreenSize) {
                    activityRuntimeInfo.bitmapSizeHashScreen = bitmapHalfScreenSize;
                }
                if (activityRuntimeInfo.bitmapSize2Screen < bitmap2ScreenSize) {
                    activityRuntimeInfo.bitmapSize2Screen = bitmap2ScreenSize;
                }
                if (activityRuntimeInfo.bitmapSize14Screen < bitmap14ScreenSize) {
                    activityRuntimeInfo.bitmapSize14Screen = bitmap14ScreenSize;
                }

                // The newly seen large bitmaps go to mTraceDetail.addBitmaps with the activity name, and
                // the local list is then emptied.
                if (bitmapArrayList != null && bitmapArrayList.size() > 0
                        && mActivityName != null && TraceDetail.isBitmapTrace) {
                    mTraceDetail.addBitmaps(bitmapArrayList, mActivityName);
                    bitmapArrayList.clear();
                }

                if (sIsNormalDebug) {
                    Log.e("OnLineMonitor", "getCleanerQueueInfo size=" + cleanerObjectSize + ", time=" + (System.nanoTime() / 1000000 - start));
                }
            } catch (Throwable t) {
                t.printStackTrace();
            }
        }
    }

    /**
     * Tiers are tested from best to worst and the first match wins. Each one sets the recommended
     * pool sizes from mCpuProcessCount and the check intervals, with lower scores getting longer
     * intervals. Example: device 90, system 75, process 80 fail the first tier (system below 85)
     * and take the second, giving idle 100 and CPU check 2000 ms. If no tier matches, every value
     * keeps its previous setting. For instance, device 40 with the first system score and the
     * process score both above 50 matches none.
     */
    void calculateSystemCheckValue() {
        if (mDevicesScore >= 85
                && mSystemRunningScore >= 85
                && mAvgMyPidScore >= 70) {
            // Core size equals the CPU count and max is double it, e.g. 8 cores give 8 and 16.
            mOnLineStat.recommendPoolCoreSize = mCpuProcessCount;
            mOnLineStat.recommendPoolMaxSize = (short) (mCpuProcessCount * 2);

            mIdleCheckIntervalControl = 80;
            mCpuCheckIntervalControl = 1000;
            mLoadTimeCalculate.checkInterval = 80;
            mLoadTimeCalculate.loadQuietTime = 250;
        } else if (mDevicesScore >= 85
                && mSystemRunningScore >= 70
                && mAvgMyPidScore >= 70) {
            mOnLineStat.recommendPoolCoreSize = mCpuProcessCount;
            mOnLineStat.recommendPoolMaxSize = (short) (mCpuProcessCount * 2);

            mIdleCheckIntervalControl = 100;
            mCpuCheckIntervalControl = 2000;
            mLoadTimeCalculate.checkInterval = 100;
            mLoadTimeCalculate.loadQuietTime = 400;
        } else if (mDevicesScore >= 60
                && mSystemRunningScore >= 70
                && mAvgMyPidScore >= 70) {
            mOnLineStat.recommendPoolCoreSize = mCpuProcessCount;
            mOnLineStat.recommendPoolMaxSize = (short) (mCpuProcessCount * 2);
            mIdleCheckIntervalControl = 200;
            mCpuCheckIntervalControl = 2500;
            mLoadTimeCalculate.checkInterval = 120;
            mLoadTimeCalculate.loadQuietTime = 500;
            // Only some tiers set mColdBootOffsetTime; the first, second and fourth keep whatever
            // value it already had, initially 1000.
            mColdBootOffsetTime = 1200;
        } else if (mDevicesScore >= 60
                && mSystemRunningScore >= 60
                && mAvgMyPidScore >= 60) {
            mOnLineStat.recommendPoolCoreSize = mCpuProcessCount;
            mOnLineStat.recommendPoolMaxSize = (short) (mCpuProcessCount * 3 / 2);
            mIdleCheckIntervalControl = 250;
            mCpuCheckIntervalControl = 3000;
            mLoadTimeCalculate.checkInterval = 150;
            mLoadTimeCalculate.loadQuietTime = 600;
        } else if (mDevicesScore >= 50
                && mSystemRunningScore > 60
                && mAvgMyPidScore > 60) {
            mOnLineStat.recommendPoolCoreSize = mCpuProcessCount;
            mOnLineStat.recommendPoolMaxSize = (short) (mCpuProcessCount * 3 / 2);
            mIdleCheckIntervalControl = 250;
            mCpuCheckIntervalControl = 3500;
            mLoadTimeCalculate.checkInterval = 180;
            mLoadTimeCalculate.loadQuietTime = 700;
            mColdBootOffsetTime = 1500;
        } else if (mDevicesScore >= 50
                && mSystemRunningScore >= 60
                && mAvgMyPidScore >= 60) {
            // Integer arithmetic rounds down: 8 cores give core 32 / 5 = 6 and max 48 / 5 = 9.
            mOnLineStat.recommendPoolCoreSize = (short) (mCpuProcessCount * 4 / 5);
            mOnLineStat.recommendPoolMaxSize = (short) (mCpuProcessCount * 6 / 5);
            mIdleCheckIntervalControl = 300;
            mCpuCheckIntervalControl = 4000;
            mLoadTimeCalculate.checkInterval = 220;
            mLoadTimeCalculate.loadQuietTime = 800;
            mColdBootOffsetTime = 1500;
        } else if (mFirstSystemRunningScore <= 50
                || mAvgMyPidScore <= 50) {
            mOnLineStat.recommendPoolCoreSize = (short) (mCpuProcessCount * 3 / 5);
            mOnLineStat.recommendPoolMaxSize = mCpuProcessCount;

            mIdleCheckIntervalControl = 300;
            mCpuCheckIntervalControl = 4500;
            mLoadTimeCalculate.checkInterval = 250;
            mLoadTimeCalculate.loadQuietTime = 900;
            mColdBootOffsetTime = 2000;
        }
    }

    /**
     * Walks the FinalizerReference linked list via reflection and returns its length.
     */
    int getFinalizerReferenceQueueSize() {
        // Returns 0 both when nothing was measured and when a call is throttled or gated off, so a
        // skipped check and an empty list look alike to the caller.
        if (mClassFinalizer == null) {
            return 0;
        }
        if (sIsNormalDebug || OnLineMonitorApp.sIsDebug) {
            int size = 0;
            try {
                ActivityRuntimeInfo activityRuntimeInfo = mActivityRuntimeInfo;
                if (activityRuntimeInfo == null) {
                    return 0;
                }
                long now = System.nanoTime() / 1000000;
                // Uses the same mCpuCheckIntervalControl gap as the cleaner walk; a stored time of
                // 0 lets the first call through.
                if (activityRuntimeInfo.lastGetFinalizerTime > 0
                        && (now - activityRuntimeInfo.lastGetFinalizerTime) < mCpuCheckIntervalControl) {
                    return 0;
                }
                // Set before the reflection, so a failing attempt still starts a new interval.
                activityRuntimeInfo.lastGetFinalizerTime = now;

                Field headField = mClassFinalizer.getDeclaredField("head");
                Field nextField = mClassFinalizer.getDeclaredField("next");
                Class<?> referenceClass = Class.forName("java.lang.ref.Reference");
                Field referentField = referenceClass.getDeclaredField("referent");

                headField.setAccessible(true);
                nextField.setAccessible(true);
                referentField.setAccessible(true);

                Object head = headField.get(referenceClass);
                if (head == null) {
                    return 0;
                }
                int oldSize = 0;
                // With detail tracing and TraceDetail.isFinalizerClassTrace both on,
                // mTraceDetail.mFinalizerClassCountMap is emptied before each walk and then receives one
                // count per referent class name.
                if (sIsTraceDetail && TraceDetail.isFinalizerClassTrace) {
                    if (mTraceDetail.mFinalizerClassCountMap == null) {
                        mTraceDetail.mFinalizerClassCountMap = new HashMap<>();
                    } else {
                        mTraceDetail.mFinalizerClassCountMap.clear();
                    }
                    oldSize = mTraceDetail.mFinalizerClassCountMap.size();
                }
                long start = System.nanoTime() / 1000000;
                try {
                    Object next = nextField.get(head);
                    Object first = next;
                    // Same traversal as in getCleanerQueueInfo: the head is skipped and the loop
                    // stops on returning to its first node.
                    while (next != null) {
                        size++;
                        if (sIsTraceDetail && TraceDetail.isFinalizerClassTrace) {
                            if (oldSize == 0) {
                                Object referent = referentField.get(next);
                                if (referent != null) {
                                    String key = referent.getClass().getName();
                                    Integer count = mTraceDetail.mFinalizerClassCountMap.get(key);
                                    if (count != null) {
                                        mTraceDetail.mFinalizerClassCountMap.put(key, count + 1);
                                    } else {
                                        mTraceDetail.mFinalizerClassCountMap.put(key, 1);
                                    }
                                }
                            }
                        }
                        next = nextField.get(next);
                        if (next == first) {
                            break;
                        }
                    }
                } catch (Throwable t) {
                    t.printStackTrace();
                }
                // mRunningFinalizerCount is appended under keys 0, 1, 2 and so on. An empty walk
                // repeats the last value instead of 0. Example: entries {0=120, 1=95} and size 0
                // give 95, stored under key 2 and returned.
                if (sIsTraceDetail && mTraceDetail.mRunningFinalizerCount != null) {
                    if (size > 0) {
                        mTraceDetail.mRunningFinalizerCount.put(mTraceDetail.mRunningFinalizerCount.size(), size);
                    } else if (mTraceDetail.mRunningFinalizerCount.size() > 0) {
                        size = mTraceDetail.mRunningFinalizerCount.get(mTraceDetail.mRunningFinalizerCount.size() - 1);
                        mTraceDetail.mRunningFinalizerCount.put(mTraceDetail.mRunningFinalizerCount.size(), size);
                    }
                }
                // The shared memory stats always get the latest size, while the per-activity field
                // keeps only the peak.
                mOnLineStat.memroyStat.finalizerSize = size;
                if (mActivityRuntimeInfo != null && mActivityRuntimeInfo.finalizerSize < size) {
                    mActivityRuntimeInfo.finalizerSize = size;
                }
                if (sIsDetailDebug) {
                    Log.e("OnLineMonitor", "FinalizerReference=" + head + ",size=" + size + ", time=" + (System.nanoTime() / 1000000 - start));
                }
                // Reaching OnLineMonitorApp.sFinalizerThreshold raises runtime stat 5. If
                // sRunFinalizerOnThreshold is set and mJavaUsedMemoryPercent is above 50, it then
                // runs gc, runFinalization and gc again on the calling thread and ignores any
                // failure.
                if (size >= OnLineMonitorApp.sFinalizerThreshold) {
                    notifyOnlineRuntimeStat(5);
                    if (OnLineMonitorApp.sRunFinalizerOnThreshold
                            && mJavaUsedMemoryPercent > 50) {
                        try {
                            System.gc();
                            System.runFinalization();
                            System.gc();
                        } catch (Throwable t) {
                        }
                    }
                }
            } catch (Throwable t) {
                t.printStackTrace();
            }
            return size;
        }
        return 0;
    }

    /**
     * Maps mDevicesScore to how many cleaner walks one activity may get: 90 and up gives 10, 85 to
     * 89 gives 8, 75 to 84 gives 6, 60 to 74 gives 4, 50 to 59 gives 3, anything lower 2. The
     * caller compares with greater-than, so one more walk than returned actually runs.
     */
    int getAllowCheckCountPerActivity() {
        if (mDevicesScore >= 90) {
            return 10;
        } else if (mDevicesScore >= 85) {
            return 8;
        } else if (mDevicesScore >= 75) {
            return 6;
        } else if (mDevicesScore >= 60) {
            return 4;
        } else if (mDevicesScore >= 50) {
            return 3;
        } else {
            return 2;
        }
    }

    /**
     * Reads only the first line of /proc/meminfo and treats it as MemTotal. It strips the label,
     * the kB unit and all spaces, parses the kB figure and divides by 1024 for MB. Example:
     * "MemTotal:  3882564 kB" becomes 3882564, then 3791. An empty file yields 0; an unreadable
     * file or a first line that does not parse yields 1024.
     */
    int getTotalMemFromFile() {
        int mem = 0;
        try {
            FileReader fr = new FileReader("/proc/meminfo");
            BufferedReader br = new BufferedReader(fr);
            String memline = br.readLine();
            br.close();
            if (memline != null) {
                memline = memline.replace("MemTotal:", "");
                memline = memline.replace("kB", "").replace(" ", "");
                mem = Integer.parseInt(memline);
            }
            mem = mem / 1024;
            if (sIsDetailDebug) {
                Log.e("OnLineMonitor", "getTotalMemFromFile=" + mem);
            }
        } catch (Exception ex) {
            mem = 1024;
        }
        return mem;
    }

    /**
     * From here on mContext is the application context. The battery receiver and the component
     * callbacks are registered in separate try blocks so one failing does not stop the other, and
     * failures are dropped silently.
     */
    void registerComponentCallbacks() {
        if (mApplicationContext == null) {
            return;
        }
        mContext = mApplicationContext;
        try {
            mContext.registerReceiver(mBatInfoReceiver, new IntentFilter(
                    Intent.ACTION_BATTERY_CHANGED));

        } catch (Exception ex) {
        }
        try {
            mContext.registerComponentCallbacks(mMyCallback);
        } catch (Exception ex) {
        }
    }

    void startPerformanceMonitor() {
        // Drops any pending message 11, stamps mCheckAnrTime in milliseconds and posts message 5
        // to run five seconds later.
        if (mThreadHandler != null) {
            mThreadHandler.removeMessages(MSG_ON_BACKBROUND);
            mCheckAnrTime = System.nanoTime() / 1000000;
            mThreadHandler.sendEmptyMessageDelayed(MSG_CHECK_ANR, 5000L);

            if (sIsTraceDetail) {
                // Removing before sending keeps at most one message 12 queued.
                mThreadHandler.removeMessages(MSG_CHECK_THREAD);
                mThreadHandler.sendEmptyMessage(MSG_CHECK_THREAD);
            }
        } else {
            // Without a worker handler, the only effect is posting message 14 to mHandler.
            if (mHandler != null) {
                mHandler.sendEmptyMessage(MSG_ON_START_MONITOR);
            }
        }
    }

    void back2ForeChanged() {
        // Runs until the flag is set true again. It snapshots the trim level and takes the
        // application context from mContext, so mContext must already be non-null. It then
        // registers callbacks, which also switch mContext, and starts the monitor.
        if (mIsFullInBackGround) {
            mIsFullInBackGround = false;
            mOldTrimMemoryLevel = mTrimMemoryLevel;
            mApplicationContext = mContext.getApplicationContext();
            if (mApplicationContext != null) {
                registerComponentCallbacks();
            }
            startPerformanceMonitor();
            mOnLineStat.isFullInBackGround = false;

        }

        // Runs on each call that follows a background phase. It notifies listeners with code 2,
        // drops per-thread info, turns a trim level of exactly 20 back to 0 and raises runtime
        // stat 51 when the worker handler exists.
        if (mIsInBackGround) {
            notifyBackForGroundListener(2);
            mIsInBackGround = false;

            if (mThreadInfoHashMap != null) {
                mThreadInfoHashMap.clear();
            }
            if (mTrimMemoryLevel == 20) {
                mTrimMemoryLevel = 0;
            }
            if (mThreadHandler != null) {
                notifyOnlineRuntimeStat(51);
            }
            // The flag is already false here, so whenever mThreadHandler exists any queued message
            // 11 is removed.
            if (!mIsFullInBackGround) {
                if (mThreadHandler != null) {
                    mThreadHandler.removeMessages(MSG_ON_BACKBROUND);
                }
            }
        }
        // Reset on every call, whichever blocks ran.
        mUIHiddenTime = 0;
    }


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
                                ActivityManager.RunningAppProcessInfo processInfo = new ActivityManager.RunningAppProcessInfo();
                                try {
                                    // Names that start with a digit but don't parse as integers
                                    // throw and are skipped.
                                    processInfo.pid = Integer.parseInt(fileNames[i]);
                                    list.add(processInfo);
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
            mTraceDetail.mStartPidCpuTime = mProcessCpuTracker.pidJiffies;
            mTraceDetail.mStartSystemCpuTime = mProcessCpuTracker.busyJiffies;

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
            mThreadHandler.sendEmptyMessageDelayed(MSG_GET_SYSTEM_INFO, 100);
            // Pending message 8 is removed first, so repeated creates leave at most one queued.
            if (mAppProgressImportance != ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                mThreadHandler.removeMessages(MSG_CHECK_APP_IMPORTANCE);
                mThreadHandler.sendEmptyMessage(MSG_CHECK_APP_IMPORTANCE); //重新检测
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
                mThreadHandler.sendEmptyMessage(MSG_GET_SYSTEM_INFO);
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
        mActivityRuntimeInfo.loadRelason = null;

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
     *
     * Accepts only names whose first character is an ASCII digit, the form used for process-id
     * entries under /proc.
     */
    static class ProcFilenameFilter implements FilenameFilter {

        public boolean accept(File dir, String name) {
            //判断文件名是否以数字开头
            if (name == null || name.length() < 1) {
                return false;
            }
            char c = name.charAt(0);
            // Example: "1234" is accepted, "self" and "-1" are rejected.
            if (c >= '0' && c <= '9') {
                return true;
            }
            return false;
        }
    }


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
        mHandler.sendMessageAtFrontOfQueue(Message.obtain(mHandler, MSG_ON_CHECK_LIFECYCLE, type, 0, null));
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
            mThreadHandler.sendEmptyMessageDelayed(MSG_GET_SYSTEM_INFO, 100L);
            if (mAppProgressImportance != RunningAppProcessInfo.IMPORTANCE_FOREGROUND)
            {
                mThreadHandler.removeMessages(MSG_CHECK_APP_IMPORTANCE);
                mThreadHandler.sendEmptyMessage(MSG_CHECK_APP_IMPORTANCE);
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
                    openCount = count + 1;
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
                    openCount = count + 1;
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
                        if (count != null && count >= 20)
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
                mThreadHandler.sendEmptyMessageDelayed(MSG_UPLOAD_BOOT_PERFORMANCE, 15000L);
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
            mThreadHandler.removeMessages(MSG_CHECK_APP_IMPORTANCE);
            // Any pending code 8 is replaced by one delayed by sWritePerformanceInfo, so repeated
            // backgrounding keeps a single pending write.
            mThreadHandler.sendEmptyMessageDelayed(MSG_CHECK_APP_IMPORTANCE, OnLineMonitorApp.sWritePerformanceInfo);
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
            mThreadHandler.sendMessage(mThreadHandler.obtainMessage(MSG_NOTIFY_CHANGED, type, 0));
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
            mBootJiffyTime = mProcessCpuTracker.pidJiffies;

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
        Object[] callbacks = collectActivityLifecycleCallbacks();
        if (callbacks == null || callbacks.length == 0)
        {
            return;
        }

        for (int i = 0; i < callbacks.length; i++)
        {
            final OnActivityLifeCycle item = (OnActivityLifeCycle) callbacks[i];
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


	/*
	 * Samples the current process's memory and GC figures and folds them into two places: peak,
	 * minimum and start values on the current ActivityRuntimeInfo, and a latest-value snapshot in
	 * mOnLineStat.memroyStat. getMemInfo is the single entry point. It first reads device memory, then
	 * decides from the device score, low-memory flag, trim level and per-activity sample count whether
	 * a full sample is due. It then reads process PSS and, only when total PSS reaches a new peak,
	 * collects the costlier breakdowns through public and reflective calls. GC counters are baselined
	 * on the first full sample, so reported GC counts are relative to that sample.
	 */

    /**
     * Takes one memory sample. forceRefresh bypasses the per-activity quota but not the API-level
     * or ActivityManager checks. Results go into the fields above, the current ActivityRuntimeInfo
     * and mOnLineStat.memroyStat; nothing is returned.
     */
    @SuppressLint("NewApi")
    void getMemInfo(boolean forceRefresh) {
        // Before API 15, or with no ActivityManager, the method leaves every field untouched.
        if (mActivityManager == null || sApiLevel < Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1)
            return;
        mActivityManager.getMemoryInfo(mMemoryInfo);
        // availMem is in bytes, so two integer divisions give whole MB; 1,610,612,736 bytes
        // becomes 1536.
        mAvailMemory = mMemoryInfo.availMem / 1024 / 1024;
        mIsLowMemroy = mMemoryInfo.lowMemory;

        // Per-activity quota of full samples by device score: 90+ gives 10, 85–89 gives 8, 75–84
        // gives 5, 60–74 gives 4, below 60 gives 2. A score of 80 therefore allows 5.
        int getMemoryCount = 2;
        if (mDevicesScore >= 90) {
            getMemoryCount = 10;
        } else if (mDevicesScore >= 85) {
            getMemoryCount = 8;
        } else if (mDevicesScore >= 75) {
            getMemoryCount = 5;
        } else if (mDevicesScore >= 60) {
            getMemoryCount = 4;
        }

        boolean isMemChanged = false;
        // Throttling applies only when the call is not forced, the device is not low on memory and
        // the trim level is under 60; any one of those conditions makes every call take a full
        // sample.
        if (!forceRefresh && !mIsLowMemroy && mTrimMemoryLevel < 60) {
            if (mActivityRuntimeInfo != null && mActivityRuntimeInfo.getMemoryCount >= getMemoryCount) {
                return;
            }

            // While an activity is loading, a single sample is enough; later calls return until
            // loading ends.
            if (mOnLineStat.isActivityLoading && mActivityRuntimeInfo != null && mActivityRuntimeInfo.getMemoryCount > 0) {
                return;
            }
        }

        Debug.MemoryInfo memInfo = null;
        long traceST = System.nanoTime() / 1000000;
        // From API 23 the process's own figures come through ActivityManager.getProcessMemoryInfo
        // for its own pid; older levels fill a MemoryInfo directly through Debug.
        if (sApiLevel >= 23) {
            int pid = android.os.Process.myPid();
            int[] pids = new int[1];
            pids[0] = pid;
            Debug.MemoryInfo[] meminfos = mActivityManager.getProcessMemoryInfo(pids);
            if (meminfos != null) {
                memInfo = meminfos[0];
            }
        } else {
            memInfo = new Debug.MemoryInfo();
            Debug.getMemoryInfo(memInfo);
            // A zero private-dirty total is taken as an empty read, and the info is fetched once
            // more before use.
            if(memInfo.getTotalPrivateDirty()==0) {
                Debug.getMemoryInfo(memInfo);
            }
        }

        // Nothing downstream runs without memInfo, so even getMemoryCount is not incremented and
        // the next call tries again.
        if (memInfo == null)
            return;


        // MemoryInfo PSS fields are in kB, so /1024 gives MB. A zero reading falls back to the
        // Runtime heap size in MB.
        mDalvikPss = memInfo.dalvikPss / 1024;
        if (mDalvikPss == 0) {
            mDalvikPss = Runtime.getRuntime().totalMemory() / 1024 / 1024;
        }

        // The same zero fallback applies to native PSS, using Debug.getNativeHeapSize in MB.
        mNativeHeapPss = memInfo.nativePss / 1024;
        if (mNativeHeapPss == 0) {
            mNativeHeapPss = Debug.getNativeHeapSize() / 1024 / 1024;
        }

        mTotalUsedMemory = memInfo.getTotalPss() / 1024;
        // isMemChanged becomes true only when total PSS exceeds the activity's recorded peak, so
        // all the costly breakdowns below run just on new peaks. With memMax 180 and a new total
        // of 195 MB, the peak becomes 195 and the breakdowns are collected.
        if (mActivityRuntimeInfo != null && mActivityRuntimeInfo.memMax < mTotalUsedMemory) {
            mActivityRuntimeInfo.memMax = (short) mTotalUsedMemory;
            isMemChanged = true;
        }
        Runtime runtime = null;

        // These heap figures are read only in detail mode; otherwise the fields keep whatever they
        // held before and are not copied into the activity record.
        if (sIsTraceDetail) {
            try {
                runtime = Runtime.getRuntime();
                mDalvikFree = runtime.freeMemory() / 1024 / 1024; // 获取dalvik
                mDalvikHeapSize = runtime.totalMemory() / 1024 / 1024;
                mDalvikAllocated = mDalvikHeapSize - mDalvikFree;
                mNativeHeapSize = Debug.getNativeHeapSize() / 1024 / 1024;
                mNativeHeapAllocatedSize = Debug.getNativeHeapAllocatedSize() / 1024 / 1024;
            } catch (Throwable e) {
            }
        }

        if (mActivityRuntimeInfo != null) {
            // The count rises only after memInfo was obtained, which is what feeds the quota
            // checks near the top of the method.
            mActivityRuntimeInfo.getMemoryCount++;

            try {
                if (sApiLevel >= 23 && isMemChanged) {
                    try {
                        // All nine stats share one try, so a missing or non-numeric stat stops the
                        // remaining assignments while those already made are kept.
                        mActivityRuntimeInfo.summaryGraphics = Integer.parseInt(memInfo.getMemoryStat("summary.graphics"));
                        mActivityRuntimeInfo.summaryCode = Integer.parseInt(memInfo.getMemoryStat("summary.code"));
                        mActivityRuntimeInfo.summaryStack = Integer.parseInt(memInfo.getMemoryStat("summary.stack"));
                        mActivityRuntimeInfo.summarySystem = Integer.parseInt(memInfo.getMemoryStat("summary.system"));
                        mActivityRuntimeInfo.summaryJavaHeap = Integer.parseInt(memInfo.getMemoryStat("summary.java-heap"));
                        mActivityRuntimeInfo.summaryNativeHeap = Integer.parseInt(memInfo.getMemoryStat("summary.native-heap"));
                        mActivityRuntimeInfo.summaryPrivateOther = Integer.parseInt(memInfo.getMemoryStat("summary.private-other"));
                        mActivityRuntimeInfo.summaryTotalpss = Integer.parseInt(memInfo.getMemoryStat("summary.total-pss"));
                        mActivityRuntimeInfo.summaryTotalswap = Integer.parseInt(memInfo.getMemoryStat("summary.total-swap"));
                    } catch (Throwable e) {
                    }
                }

                if (isMemChanged) {
                    try {
                        if (sApiLevel >= 23) {
                            // On API 23+, the per-category private totals come from the non-public
                            // getOtherPrivate, using the indices as written. Any reflection
                            // failure leaves the remaining fields unchanged.
                            Method getInfo = Debug.MemoryInfo.class.getDeclaredMethod("getOtherPrivate", int.class);
                            getInfo.setAccessible(true);
                            mActivityRuntimeInfo.memOtherSo = (Integer) getInfo.invoke(memInfo, 6);
                            mActivityRuntimeInfo.memOtherJar = (Integer) getInfo.invoke(memInfo, 7);
                            mActivityRuntimeInfo.memOtherApk = (Integer) getInfo.invoke(memInfo, 8);
                            mActivityRuntimeInfo.memOtherTtf = (Integer) getInfo.invoke(memInfo, 9);
                            mActivityRuntimeInfo.memOtherDex = (Integer) getInfo.invoke(memInfo, 10);
                            mActivityRuntimeInfo.memOtherOat = (Integer) getInfo.invoke(memInfo, 11);
                            mActivityRuntimeInfo.memOtherArt = (Integer) getInfo.invoke(memInfo, 12);
                            mActivityRuntimeInfo.memOtherMap = (Integer) getInfo.invoke(memInfo, 13);
                            mActivityRuntimeInfo.memOtherAshmem = (Integer) getInfo.invoke(memInfo, 3);
                        } else if (sApiLevel >= 19) {
                            // On API 19–22, the non-public otherStats array is read instead, and
                            // each field sums two entries at the offsets written. A missing field
                            // or a shorter array is swallowed by the catch.
                            Field otherStats = Debug.MemoryInfo.class.getDeclaredField("otherStats");
                            otherStats.setAccessible(true);
                            int[] otherStat = (int[]) otherStats.get(memInfo);
                            mActivityRuntimeInfo.memOtherSo = otherStat[46] + otherStat[44];
                            mActivityRuntimeInfo.memOtherJar = otherStat[53] + otherStat[51];
                            mActivityRuntimeInfo.memOtherApk = otherStat[60] + otherStat[58];
                            mActivityRuntimeInfo.memOtherTtf = otherStat[67] + otherStat[65];
                            mActivityRuntimeInfo.memOtherDex = otherStat[74] + otherStat[72];
                            mActivityRuntimeInfo.memOtherOat = otherStat[81] + otherStat[79];
                            mActivityRuntimeInfo.memOtherArt = otherStat[88] + otherStat[86];
                            mActivityRuntimeInfo.memOtherMap = otherStat[95] + otherStat[93];
                            mActivityRuntimeInfo.memOtherAshmem = otherStat[25] + otherStat[23];
                        }
                    } catch (Throwable e) {
                    }
                }

                // Each count below is gated by TraceDetail.isInstanceCountTrace and by the member it invokes,
                // and is merged with Math.max so the record keeps the highest value seen for this activity.
                // An exception here jumps to the outer catch, skipping the rest, but the PSS totals further
                // down still run.
                if (mTraceDetail != null && mTraceDetail.countInstancesOfClassMethod != null && isMemChanged) {
                    if (TraceDetail.isInstanceCountTrace) {
                        mActivityRuntimeInfo.stringInstanceCount = Math.max((Long) mTraceDetail.countInstancesOfClassMethod.invoke(Debug.class, String.class), mActivityRuntimeInfo.stringInstanceCount);
                        mActivityRuntimeInfo.runnableInstanceCount = Math.max((Long) mTraceDetail.countInstancesOfClassMethod.invoke(Debug.class, Runnable.class), mActivityRuntimeInfo.runnableInstanceCount);
                        mActivityRuntimeInfo.threadPoolExecutorInstanceCount = Math.max((Long) mTraceDetail.countInstancesOfClassMethod.invoke(Debug.class, ThreadPoolExecutor.class), mActivityRuntimeInfo.threadPoolExecutorInstanceCount);
                        mActivityRuntimeInfo.openSslSocketCount = Math.max((Long) mTraceDetail.countInstancesOfClassMethod.invoke(Debug.class, Class.forName("com.android.org.conscrypt.OpenSSLSocketImpl")), mActivityRuntimeInfo.openSslSocketCount);

                        mActivityRuntimeInfo.drawableInstanceCount = Math.max((Long) mTraceDetail.countInstancesOfClassMethod.invoke(Debug.class, Drawable.class), mActivityRuntimeInfo.drawableInstanceCount);
                        mActivityRuntimeInfo.byteBufferInstanceCount = Math.max((Long) mTraceDetail.countInstancesOfClassMethod.invoke(Debug.class, ByteBuffer.class), mActivityRuntimeInfo.byteBufferInstanceCount);
                        mActivityRuntimeInfo.byteArrayInstanceCount = Math.max((Long) mTraceDetail.countInstancesOfClassMethod.invoke(Debug.class, byte[].class), mActivityRuntimeInfo.byteArrayInstanceCount);
                        mActivityRuntimeInfo.bitmapInstanceCount = Math.max((Long) mTraceDetail.countInstancesOfClassMethod.invoke(Debug.class, Bitmap.class), mActivityRuntimeInfo.bitmapInstanceCount);
                        mActivityRuntimeInfo.messageInstanceCount = Math.max((Long) mTraceDetail.countInstancesOfClassMethod.invoke(Debug.class, Message.class), mActivityRuntimeInfo.messageInstanceCount);
                    }

                    if (TraceDetail.isInstanceCountTrace) {
                        mActivityRuntimeInfo.arrayListInstanceCount = Math.max((Long) mTraceDetail.countInstancesOfClassMethod.invoke(Debug.class, ArrayList.class), mActivityRuntimeInfo.arrayListInstanceCount);
                        mActivityRuntimeInfo.linkedListInstanceCount = Math.max((Long) mTraceDetail.countInstancesOfClassMethod.invoke(Debug.class, LinkedList.class), mActivityRuntimeInfo.linkedListInstanceCount);
                        mActivityRuntimeInfo.listInstanceCount = Math.max((Long) mTraceDetail.countInstancesOfClassMethod.invoke(Debug.class, List.class), mActivityRuntimeInfo.listInstanceCount);
                        mActivityRuntimeInfo.hashMapInstanceCount = Math.max((Long) mTraceDetail.countInstancesOfClassMethod.invoke(Debug.class, HashMap.class), mActivityRuntimeInfo.hashMapInstanceCount);
                        mActivityRuntimeInfo.concurrentHashMapInstanceCount = Math.max((Long) mTraceDetail.countInstancesOfClassMethod.invoke(Debug.class, ConcurrentHashMap.class), mActivityRuntimeInfo.concurrentHashMapInstanceCount);
                        mActivityRuntimeInfo.mapInstanceCount = Math.max((Long) mTraceDetail.countInstancesOfClassMethod.invoke(Debug.class, Map.class), mActivityRuntimeInfo.mapInstanceCount);
                        mActivityRuntimeInfo.collectionInstanceCount = Math.max((Long) mTraceDetail.countInstancesOfClassMethod.invoke(Debug.class, Collection.class), mActivityRuntimeInfo.collectionInstanceCount);
                    }

                    if (TraceDetail.isInstanceCountTrace) {
                        mActivityRuntimeInfo.fileInstanceCount = Math.max((Long) mTraceDetail.countInstancesOfClassMethod.invoke(Debug.class, File.class), mActivityRuntimeInfo.fileInstanceCount);
                        // The InputStream and OutputStream results are added together before the
                        // peak comparison.
                        long streamCount = (Long) mTraceDetail.countInstancesOfClassMethod.invoke(Debug.class, InputStream.class);
                        mActivityRuntimeInfo.fileStreamInstanceCount = Math.max(mActivityRuntimeInfo.fileStreamInstanceCount, streamCount + (Long) mTraceDetail.countInstancesOfClassMethod.invoke(Debug.class, OutputStream.class));
                        // Readable and Appendable results are added together before the peak
                        // comparison.
                        mActivityRuntimeInfo.filereadwriteInstanceCount = Math.max((Long) mTraceDetail.countInstancesOfClassMethod.invoke(Debug.class, Readable.class) + (Long) mTraceDetail.countInstancesOfClassMethod.invoke(Debug.class, Appendable.class), mActivityRuntimeInfo.filereadwriteInstanceCount);
                    }

                    if (TraceDetail.isInstanceCountTrace) {
                        if (mTraceDetail.getViewInstanceCountMethod != null) {
                            mActivityRuntimeInfo.viewInstanceCount = Math.max((Long) mTraceDetail.getViewInstanceCountMethod.invoke(ViewDebug.class), mActivityRuntimeInfo.viewInstanceCount);
                        }
                        if (mTraceDetail.getViewRootImplCountMethod != null) {
                            mActivityRuntimeInfo.viewRootInstanceCount = Math.max((Long) mTraceDetail.getViewRootImplCountMethod.invoke(ViewDebug.class), mActivityRuntimeInfo.viewRootInstanceCount);
                        }


                        if (mTraceDetail.countInstancesOfClassMethod != null && mTraceDetail.contextImplClass != null) {
                            mActivityRuntimeInfo.appContextInstanceCount = Math.max((Long) mTraceDetail.countInstancesOfClassMethod.invoke(Debug.class, mTraceDetail.contextImplClass), mActivityRuntimeInfo.appContextInstanceCount);
                        }

                        if (mTraceDetail.countInstancesOfClassMethod != null) {
                            mActivityRuntimeInfo.activityInstanceCount = Math.max((Long) mTraceDetail.countInstancesOfClassMethod.invoke(Debug.class, Activity.class), mActivityRuntimeInfo.activityInstanceCount);
                        }


                        if (mTraceDetail.getGlobalAssetCountMethod != null) {
                            mActivityRuntimeInfo.globalAssetCount = Math.max((Integer) mTraceDetail.getGlobalAssetCountMethod.invoke(AssetManager.class), mActivityRuntimeInfo.globalAssetCount);
                        }


                        if (mTraceDetail.getGlobalAssetManagerCountMethod != null) {
                            mActivityRuntimeInfo.globalAssetManagerCount = Math.max((Integer) mTraceDetail.getGlobalAssetManagerCountMethod.invoke(AssetManager.class), mActivityRuntimeInfo.globalAssetManagerCount);
                        }

                        if (mTraceDetail.countInstancesOfClassMethod != null) {
                            long supportFrgCount = 0;
                            if (mTraceDetail.fragmentClass != null) {
                                // supportFrgCount stays 0 unless fragmentClass is set; when set, its result
                                // is added to the Fragment result before the comparison.
                                supportFrgCount = (Long) mTraceDetail.countInstancesOfClassMethod.invoke(Debug.class, mTraceDetail.fragmentClass);
                            }
                            mActivityRuntimeInfo.fragmentInstanceCount = Math.max((Long) mTraceDetail.countInstancesOfClassMethod.invoke(Debug.class, Fragment.class) + supportFrgCount, mActivityRuntimeInfo.fragmentInstanceCount);

                        }
                    }

                    if (TraceDetail.isInstanceCountTrace) {
                        // Binder counts come straight from public Debug static methods and are
                        // kept as peaks like the rest.
                        mActivityRuntimeInfo.binderLocalObjectCount = Math.max(Debug.getBinderLocalObjectCount(), mActivityRuntimeInfo.binderLocalObjectCount);
                        mActivityRuntimeInfo.binderProxyObjectCount = Math.max(Debug.getBinderProxyObjectCount(), mActivityRuntimeInfo.binderProxyObjectCount);
                        mActivityRuntimeInfo.binderDeathObjectCount = Math.max(Debug.getBinderDeathObjectCount(), mActivityRuntimeInfo.binderDeathObjectCount);
                        // The Parcel figures have their own try, so a failure there does not skip
                        // the database read that follows.
                        try {
                            if (mTraceDetail.getGlobalAllocSizeMethod != null) {
                                mActivityRuntimeInfo.parcelSize = Math.max((Long) mTraceDetail.getGlobalAllocSizeMethod.invoke(Parcel.class), mActivityRuntimeInfo.parcelSize);
                            }
                            if (mTraceDetail.getGlobalAllocCountMethod != null) {
                                mActivityRuntimeInfo.parcelCount = Math.max((Long) mTraceDetail.getGlobalAllocCountMethod.invoke(Parcel.class), mActivityRuntimeInfo.parcelCount);
                            }
                        } catch (Throwable e) {
                        }
                    }
                }

                if (mTraceDetail != null && mTraceDetail.getDatabaseInfoMethod != null && isMemChanged) {
                    // The result of getDatabaseInfoMethod is read through memoryUsedField only when it is
                    // non-null, and is kept as a peak in databaseMemory.
                    Object dbStats = mTraceDetail.getDatabaseInfoMethod.invoke(mTraceDetail.sqliteDebugClass);
                    if (dbStats != null) {
                        mActivityRuntimeInfo.databaseMemory = Math.max(mTraceDetail.memoryUsedField.getInt(dbStats), mActivityRuntimeInfo.databaseMemory);
                    }
                }
            } catch (Throwable e) {
                // Any failure in the reflective section is printed and then sampling continues
                // with the totals below.
                e.printStackTrace();
            }

            if (isMemChanged) {
                // The dirty and clean totals are in kB and are stored as MB peaks; the clean,
                // swappable and USS figures are read only from API 19.
                mActivityRuntimeInfo.totalPrivateDirty = Math.max(memInfo.getTotalPrivateDirty() / 1024, mActivityRuntimeInfo.totalPrivateDirty);
                mActivityRuntimeInfo.totalSharedDirty = Math.max(memInfo.getTotalSharedDirty() / 1024, mActivityRuntimeInfo.totalSharedDirty);
                if (sApiLevel >= 19) {
                    mActivityRuntimeInfo.totalPrivateClean = Math.max(memInfo.getTotalPrivateClean() / 1024, mActivityRuntimeInfo.totalPrivateClean);
                    mActivityRuntimeInfo.totalSharedClean = Math.max(memInfo.getTotalSharedClean() / 1024, mActivityRuntimeInfo.totalSharedClean);
                    mActivityRuntimeInfo.totalSwappablePss = Math.max(memInfo.getTotalSwappablePss() / 1024, mActivityRuntimeInfo.totalSwappablePss);
                    if (mGetTotalUss != null) {
                        try {
                            // Failures are swallowed so an unavailable USS accessor cannot stop
                            // the sample.
                            int totalUss = (Integer) mGetTotalUss.invoke(memInfo);
                            mActivityRuntimeInfo.totalUss = Math.max(mActivityRuntimeInfo.totalUss, totalUss);
                        } catch (Throwable e) {
                        }
                    }
                }
            }
        }

        // Below API 23 the summary fields are filled from the raw MemoryInfo values, without the
        // /1024 used elsewhere, so they stay in kB, and again only on a new PSS peak.
        if (mActivityRuntimeInfo != null && sApiLevel < 23 && isMemChanged) {
            mActivityRuntimeInfo.summaryTotalpss = memInfo.getTotalPss();
            mActivityRuntimeInfo.summaryJavaHeap = memInfo.dalvikPss;
            mActivityRuntimeInfo.summaryPrivateOther = memInfo.otherPrivateDirty;
            mActivityRuntimeInfo.summaryNativeHeap = memInfo.nativePss;
        }


        mRemainAvailMemory = (int) mAvailMemory;
        // The guard avoids dividing by zero. With 96 MB Java PSS and a 192 MB limit, the
        // percentage is 96*100/192 = 50.
        if (mMaxCanUseJavaMemory > 0) {
            mJavaUsedMemoryPercent = (int) (mDalvikPss * 100L / mMaxCanUseJavaMemory);
        }

        mOnLineStat.memroyStat.maxCanUseTotalMemory = mRemainAvailMemory;
        // ART exposes GC counters as strings from API 23. A null or empty value leaves the
        // previous reading in place.
        if (sApiLevel >= 23) {
            String gcCount = Debug.getRuntimeStat("art.gc.gc-count");
            if (gcCount != null && gcCount.length() > 0) {
                mTotalGcCount = Integer.parseInt(gcCount);
            }
            String blockingGC = Debug.getRuntimeStat("art.gc.blocking-gc-count");
            if (blockingGC != null && blockingGC.length() > 0) {
                mBlockingGCCount = Integer.parseInt(blockingGC);
            }
            String blockingGCTime = Debug.getRuntimeStat("art.gc.blocking-gc-time");
            if (blockingGCTime != null && blockingGCTime.length() > 0) {
                mTotalBlockingGCTime = Long.parseLong(blockingGCTime);
            }

        } else {
            // Older levels have only a global invocation count, so the same figure serves as both
            // the total and the blocking count, and blocking time is never updated.
            mBlockingGCCount = Debug.getGlobalGcInvocationCount();
            mTotalGcCount = mBlockingGCCount;
        }

        //首次采样时记录GC基线
        if (mStartBlockingGCCount < 0) {
            // The first full sample fixes the baseline. Later, totalGcCount is reported as the
            // difference: a start of 40 and a current 55 give 15. Blocking count and time are
            // reported unadjusted.
            mStartBlockingGCCount = mBlockingGCCount;
            mStartBlockingGCTime = mTotalBlockingGCTime;
            mStartGcCount = mTotalGcCount;
        }

        if (mActivityRuntimeInfo != null) {
            //单独界面，采用和实际内存的占比
            short totalMemPercent = (short) (mTotalUsedMemory * 100L / mOnLineStat.deviceInfo.deviceTotalAvailMemory);
            // totalCanUseMemory is captured only at the moment a new peak percentage is reached,
            // so the two fields describe the same sample.
            if (mActivityRuntimeInfo.totalMemPercent < totalMemPercent) {
                mActivityRuntimeInfo.totalMemPercent = totalMemPercent;
                mActivityRuntimeInfo.totalCanUseMemory = (short) mRemainAvailMemory;
            }

            if (mActivityRuntimeInfo.javaMemPercent < mJavaUsedMemoryPercent) {
                mActivityRuntimeInfo.javaMemPercent = (short) mJavaUsedMemoryPercent;
                // Remaining Java headroom in MB at the peak, clamped at 0: a 192 MB limit with 96
                // MB used leaves 96.
                mActivityRuntimeInfo.totalCanUseJavaMemory = (short) (mMaxCanUseJavaMemory - mDalvikPss);
                if (mActivityRuntimeInfo.totalCanUseJavaMemory < 0) {
                    mActivityRuntimeInfo.totalCanUseJavaMemory = 0;
                }
                // Heap details are copied only at a new Java peak and only in detail mode, so they
                // match that peak sample.
                if (sIsTraceDetail) {
                    mActivityRuntimeInfo.javaAllocal = (short) mDalvikAllocated;
                    mActivityRuntimeInfo.javaHeapSize = (short) mDalvikHeapSize;
                    mActivityRuntimeInfo.javaHeapFree = (short) mDalvikFree;

                    mActivityRuntimeInfo.nativeAllocal = (short) mNativeHeapAllocatedSize;
                    mActivityRuntimeInfo.nativeHeapSize = (short) mNativeHeapSize;
                    mActivityRuntimeInfo.nativeHeapFree = (short) (mNativeHeapSize - mNativeHeapAllocatedSize);
                }
            }

            // Zero means "unset", so the first sample seeds the start and minimum values; the
            // comparisons below then only move them down or the maxima up.
            if (mActivityRuntimeInfo.javaStart == 0) {
                mActivityRuntimeInfo.javaStart = (short) mDalvikPss;
            }

            if (mActivityRuntimeInfo.memMin == 0) {
                mActivityRuntimeInfo.memMin = (short) mTotalUsedMemory;
            }

            if (mActivityRuntimeInfo.javaMin == 0) {
                mActivityRuntimeInfo.javaMin = (short) mDalvikPss;
            }

            if (mActivityRuntimeInfo.nativeMin == 0) {
                mActivityRuntimeInfo.nativeMin = (short) mNativeHeapPss;
            }

            if (mActivityRuntimeInfo.memMin > mTotalUsedMemory) {
                mActivityRuntimeInfo.memMin = (short) mTotalUsedMemory;
            }
            if (mActivityRuntimeInfo.javaMax < mDalvikPss) {
                mActivityRuntimeInfo.javaMax = (short) mDalvikPss;
            }
            if (mActivityRuntimeInfo.javaMin > mDalvikPss) {
                mActivityRuntimeInfo.javaMin = (short) mDalvikPss;
            }
            if (mActivityRuntimeInfo.nativeMax < mNativeHeapPss) {
                mActivityRuntimeInfo.nativeMax = (short) mNativeHeapPss;
            }
            if (mActivityRuntimeInfo.nativeMin > mNativeHeapPss) {
                mActivityRuntimeInfo.nativeMin = (short) mNativeHeapPss;
            }

            // Copied on every sample that has an activity record, even when the breakdown was not
            // refreshed.
            mOnLineStat.memroyStat.summaryGraphics = mActivityRuntimeInfo.summaryGraphics;
        }

        // The published snapshot holds this sample's values, not peaks; memory figures are in MB.
        mOnLineStat.memroyStat.blockingGCCount = mBlockingGCCount;
        mOnLineStat.memroyStat.deviceAvailMemory = mAvailMemory;
        mOnLineStat.memroyStat.isLowMemroy = mIsLowMemroy;
        mOnLineStat.memroyStat.remainAvailMemory = mRemainAvailMemory;
        mOnLineStat.memroyStat.totalBlockingGCTime = mTotalBlockingGCTime;
        mOnLineStat.memroyStat.totalGcCount = mTotalGcCount - mStartGcCount;
        mOnLineStat.memroyStat.totalUsedMemory = mTotalUsedMemory;
        // Same ratio as the per-activity percentage, but kept as a long and stored on every sample
        // rather than only on peaks.
        mOnLineStat.memroyStat.totalMemoryPercent = mTotalUsedMemory * 100L / mOnLineStat.deviceInfo.deviceTotalAvailMemory;
        mOnLineStat.memroyStat.totalJavaPercent = mJavaUsedMemoryPercent;
        mOnLineStat.memroyStat.nativePss = (int) mNativeHeapPss;
        mOnLineStat.memroyStat.dalvikPss = (int) mDalvikPss;


    }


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
    
    
    /**
     * evaluate Pid performance
     */
    void evaluatePidPerformance(){
        // Without a scorer no score is produced, and every statistic keeps its last value.
        if (mEvaluateScore == null) {
            return;
        }
        int avgspend = 0;
        avgspend = mEvaluateScore.evaluatePidRunningScore(this);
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
                    .evaluateDeviceScore(this, this.mHardWareInfo);
            this.mOnLineStat.performanceInfo.deviceScore = mDevicesScore;
        }
        int runtimescore = 0;
        runtimescore = mEvaluateScore.evaluateSystemRunningScore(this);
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
        mProcessCpuTracker.update();
        if (getSched) {
            getIoWaitAndLoadAvg();
        }
        // Takes the tracker's array reference; only element 0 is published as the system load
        // average.
        mSystemLoadAvg = mProcessCpuTracker.loadAverages;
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

        mThreadCount = (int) mProcessCpuTracker.threadCount;

        // A count of 0 or less means no earlier sample, so the first sample seeds the old thread
        // count.
        if (mOldThreadCount <= 0) {
            mOldThreadCount = mThreadCount;
        }

        // The previous major fault count is saved before the new value replaces it.
        mOldMajorFault = mMajorFault;
        mMajorFault = (int) mProcessCpuTracker.majorFaults;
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
        mSysCPUPercent = mProcessCpuTracker.sysCpuPercent;
        mMyPidCPUPercent = mProcessCpuTracker.pidCpuPercent;

        mTotalSysCPUPercent += mSysCPUPercent;
        mTotalMyPidCPUPercent += mMyPidCPUPercent;
        mTotalIOWaitTime += mProcessCpuTracker.intervalIoWaitJiffies;
        // total iowait
        mPidIoWaitTotal += mPidIoWaitSumOld;

        mPidPerCpuLoadTotal += mPidPerCpuLoad;

        // On the first sample of a window, each average is just that sample, or the Start snapshot
        // for the pid io values.
        if (mSysGetCounter <= 0) {
            mSysAvgCPUPercent = mSysCPUPercent;
            mMyAvgPidCPUPercent = mMyPidCPUPercent;
            mAvgIOWaitTime = mProcessCpuTracker.intervalIoWaitJiffies;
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
        if (mProcessCpuTracker.intervalIoWaitJiffies > 0) {
            mIoWiatCount++;
        }
        mSysGetCounter++;
        if (mActivityRuntimeInfo != null && mActivityRuntimeInfo.openFile < mOpenFileCount) {
            mActivityRuntimeInfo.openFile = (short) (mOpenFileCount);
        }
        this.mOnLineStat.iOStat.currentIOWaitTime = mProcessCpuTracker.intervalIoWaitJiffies;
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
        // denominators are positive, which also keeps it from dividing by zero. Example: deltas pidJiffies
        // 50, busyJiffies 200, allJiffies 100 give memStart 25 and memEnd 50, kept only if higher. The baseline
        // then moves to the current values.
        if (mIsInBackGround && mResourceUsedInfoCalBgApp != null) {
            int threadStartDelta = (int) (mProcessCpuTracker.pidJiffies - mResourceUsedInfoCalBgApp.threadStart);
            int threadMaxTmp = (int) (mProcessCpuTracker.busyJiffies - mResourceUsedInfoCalBgApp.threadMax);
            int threadEndTmp = (int) (mProcessCpuTracker.allJiffies - mResourceUsedInfoCalBgApp.threadEnd);
            if (threadMaxTmp > 0 && threadEndTmp > 0) {
                int memStartTmp = (threadStartDelta * 100) / threadMaxTmp;
                int memEndTmp = (threadStartDelta * 100) / threadEndTmp;
                if (mResourceUsedInfoCalBgApp.memStart < memStartTmp) {
                    mResourceUsedInfoCalBgApp.memStart = memStartTmp;
                }
                if (mResourceUsedInfoCalBgApp.memEnd < memEndTmp) {
                    mResourceUsedInfoCalBgApp.memEnd = memEndTmp;
                }
                mResourceUsedInfoCalBgApp.threadStart = (int) mProcessCpuTracker.pidJiffies;
                mResourceUsedInfoCalBgApp.threadEnd = (int) mProcessCpuTracker.allJiffies;
                mResourceUsedInfoCalBgApp.threadMax = (int) mProcessCpuTracker.busyJiffies;
            }
        }
    }

    /**
     * stop the periodic performance check once nothing has been measured for 15 seconds
     *
     * @param currentUptimeMillis current uptime
     */
    void checkToStopPerformance(long currentUptimeMillis) {
        // Two cases. If mSmoothCalculate.mLastSmoothTime is 0, the 15 s are counted from
        // mLoadTimeCalculate.lastActiveTime; otherwise from mLastSmoothTime. Example: 0 and
        // lastActiveTime = 10000, now = 26000 gives 16000 > 15000, so the check stops.
        if ((mSmoothCalculate.mLastSmoothTime == 0 && (currentUptimeMillis - mLoadTimeCalculate.lastActiveTime > 15000)) ||
                (mSmoothCalculate.mLastSmoothTime > 0 && (currentUptimeMillis - mSmoothCalculate.mLastSmoothTime > 15000))) {
            // Removing pending message 2 ends the periodic check. Message 12 is also removed, but
            // only with detail tracing and TraceDetail.isThreadStatTrace both true.
            this.mThreadHandler.removeMessages(MSG_GET_SYSTEM_INFO);
            if (sIsTraceDetail && TraceDetail.isThreadStatTrace) {
                this.mThreadHandler.removeMessages(MSG_CHECK_THREAD);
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
            mThreadHandler.sendEmptyMessageDelayed(MSG_ON_BOOT_END, 8000);
        }
        // The static flag is cleared before tracing stops, so a later boot end does not call
        // stopMethodTracing a second time.
        if (OnLineMonitorApp.sIsStartMethodTrace) {
            OnLineMonitorApp.sIsStartMethodTrace = false;
            Debug.stopMethodTracing();
        }
    }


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
                // kept in seconds as seconds.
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
                    int tid;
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
                    long currentTime = System.nanoTime() / (1000 * 1000);
                    boolean hasSysCpuPercent = false;

                    // True only when the app is in the background and more than 10,000 ms have
                    // passed since mUIHiddenTime.
                    boolean hiddenFor10MinUi = mIsInBackGround && (currentTime - mUIHiddenTime > 10 * 1000);
                    startTimeDiff = (currentTime - startRealTime);
                    // The 3000-entry cap bounds how large the trace series can grow.
                    if (sIsTraceDetail && mTraceDetail.mSysCpuPercentRecords != null
                            && (mTraceDetail.mSysCpuPercentRecords.size() < 3000)) {
                        float seconds = startTimeDiff / 1000f;
                        // The tracker's sampleTime is set to now before update() runs. A sample is kept when at
                        // least one of sysCpuPercent and pidCpuPercent is non-negative and
                        // sysCpuPercent >= pidCpuPercent. 40 with 12 is kept; -1 with -1 is
                        // dropped; 5 with 10 is dropped.
                        mProcessCpuTracker.sampleTime = currentTime;
                        mProcessCpuTracker.update();
                        if ((mProcessCpuTracker.sysCpuPercent >= 0 || mProcessCpuTracker.pidCpuPercent >= 0)
                                && mProcessCpuTracker.sysCpuPercent >= mProcessCpuTracker.pidCpuPercent) {

                            // Each map is keyed by its own current size, giving keys 0, 1, 2 and
                            // so on, so one index lines up a sample across all the series written
                            // together here.
                            mTraceDetail.mSysCpuPercentRecords.put(mTraceDetail.mSysCpuPercentRecords.size(),
                                    mProcessCpuTracker.sysCpuPercent);
                            mTraceDetail.mPidCpuPercentRecords.put(mTraceDetail.mPidCpuPercentRecords.size(),
                                    mProcessCpuTracker.pidCpuPercent);
                            mTraceDetail.mSampleSeconds.add(seconds);
                            mTraceDetail.mMajorFaults.add(mProcessCpuTracker.majorFaults);
                            mTraceDetail.mSysIoWaitPercent.put(mTraceDetail.mSysIoWaitPercent.size(),
                                    mProcessCpuTracker.ioWaitPercent);
                            mTraceDetail.mSysIoWaitCounts.put(mTraceDetail.mSysIoWaitCounts.size(), mPidIoWaitCount);
                            mTraceDetail.mSysIoWaitSums.put(mTraceDetail.mSysIoWaitSums.size(),
                                    mPidIoWaitSum > 0 ? mPidIoWaitSum : (int) mProcessCpuTracker.ioWaitJiffies);
                            mTraceDetail.mSysSchedWaitSums.put(mTraceDetail.mSysSchedWaitSums.size(), (int) (mPidWaitSum));
                            mTraceDetail.mSysSchedWaitCounts.put(mTraceDetail.mSysSchedWaitCounts.size(), mPidWaitCount);
                            mTraceDetail.mMemoryLevels.put(mTraceDetail.mMemoryLevels.size(), mTrimMemoryLevel);

                            mTraceDetail.mLoadPerCpu.add(mPidPerCpuLoad);
                            mTraceDetail.mLoadAvg1Min.add(mProcessCpuTracker.loadAverages[0]);
                            mTraceDetail.mLoadAvg5Min.add(mProcessCpuTracker.loadAverages[1]);
                            mTraceDetail.mRunningSysScores.put(mTraceDetail.mRunningSysScores.size(), mSystemRunningScore);
                            mTraceDetail.mRunningPidScores.put(mTraceDetail.mRunningPidScores.size(), mMyPidScore);

                            hasSysCpuPercent = true;
                            // sysDiff and pidDiff stay 0 unless a sample was recorded above;
                            // updateThread receives them either way.
                            sysDiff = mProcessCpuTracker.intervalAllJiffies;
                            pidDiff = mProcessCpuTracker.intervalPidJiffies;
                        }
                    }
                    // Reused across all entries as output arrays for the tracker's readThreadStat() call.
                    long[] statValues = new long[6];
                    String[] threadName = new String[1];
                    for (int i = 0; i < threadcount; i++) {
                        threadId = inBuffer.getInt();
                        status = inBuffer.get();
                        // tid
                        tid = inBuffer.getInt();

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
                        // && binds tighter than ||, so threads are examined either when detail tracing and
                        // TraceDetail.isThreadStatTrace are on with API 18+, or when the app is in the
                        // background with mDevicesScore >= 60 on API 19+.
                        if (sIsTraceDetail && TraceDetail.isThreadStatTrace && sApiLevel >= 18
                                || mIsInBackGround && mDevicesScore >= 60 && sApiLevel >= 19) {
                            try {
                                // A failure here or anywhere below drops only this thread; the
                                // padding skip after the try still runs, so the buffer stays
                                // aligned.
                                int priority = android.os.Process.getThreadPriority(tid);
                                mTraceDetail.examinedThreadCount++;
                                ThreadInfo threadInfo = mThreadInfoHashMap.get(threadId + "@" + tid);
                                if (threadInfo != null) {
                                    threadInfo.updateThread(status, utime, stime, currentTime, sysDiff, pidDiff, priority, hiddenFor10MinUi);
                                    if (TraceDetail.isSchedWaitTrace && !mFileSchedIsNotExists) {
                                        float[] iowaits = new float[7];
                                        getThreadIoWaitAndLoadAvg(tid, iowaits);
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
                                    threadInfo.mDeviceLastTotalTime = mProcessCpuTracker.allJiffies;
                                    threadInfo.mPidLastTotalTime = mProcessCpuTracker.busyJiffies;

                                    threadInfo.mPidLastIoWaitCount = mPidIoWaitCount;
                                    threadInfo.mPidLastIoWaitTime = mPidIoWaitSum;
                                    threadInfo.mPidLastSchedWaitCount = mPidWaitCount;
                                    threadInfo.mPidLastSchedWaitSum = (int) mPidWaitSum;

                                    // Stacks are captured only for threads at or above the
                                    // configured CPU thresholds. Each thread keeps at most 10
                                    // distinct stack strings; a failed capture leaves "", which is
                                    // added at most once.
                                    if (TraceDetail.isHighCpuStackTrace
                                            && (threadInfo.mCpuPercentInPid >= OnLineMonitorApp.sThreadPidCpuPercentForStatistics
                                                    || threadInfo.mCpuPercentInDevice >= OnLineMonitorApp.sThreadDeviceCpuPercentForStatistics)
                                            && sIsTraceDetail
                                            && TraceDetail.isThreadStatTrace) {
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
                                    // tidDiff is the current time unless readThreadStat() succeeds. Then
                                    // statValues[5]*jiffyMs is subtracted from elapsedRealtime, that start
                                    // point is subtracted from the nanoTime-based clock, and
                                    // negatives become 0. For example, statValues[5]*jiffyMs=3000 and
                                    // elapsedRealtime=100000 give 97000; a clock of 99000 gives
                                    // 2000.
                                    tidDiff = currentTime;
                                    if (mProcessCpuTracker.readThreadStat(mMyPid, tid, threadName, statValues, null)) {
                                        comm = threadName[0];
                                        tidDiff = statValues[5] * mProcessCpuTracker.jiffyMs;
                                        long starTime = SystemClock.elapsedRealtime() - tidDiff;
                                        tidDiff = System.nanoTime() / (1000 * 1000) - starTime;
                                        tidDiff = tidDiff < 0 ? 0 : tidDiff;
                                    } else {
                                        // Fallback path: up to 60 chars are read from the thread's
                                        // comm file and trimmed of its newline and padding, and the
                                        // shared StringBuffer is cleared afterwards for the next thread.
                                        String commFilename = "/proc/" + mMyPid + "/task/" + tid + "/comm";
                                        char[] buff = new char[60];
                                        fileReader = new FileReader(commFilename);
                                        try {
                                            fileReader.read(buff);
                                        } finally {
                                            fileReader.close();
                                        }
                                        buffer.append(buff);
                                        comm = buffer.substring(0).trim();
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
                                    threadInfo = new ThreadInfo(threadId, comm, status, tid, utime, stime, hasPriority, priority, tidDiff,
                                            mProcessCpuTracker.busyJiffies, mProcessCpuTracker.allJiffies, hiddenFor10MinUi, mActivityName, mPidIoWaitCount,
                                            mPidIoWaitSum, mPidWaitCount, (int) mPidWaitSum, strTtrace);

                                    // An older ThreadInfo for the same tid is marked with status 0
                                    // but stays in mThreadInfoHashMap under its old key.
                                    oldInfo = mThreadInfoTidHashMap.remove(tid);
                                    if (oldInfo != null) {
                                        oldInfo.mStatus = 0;
                                    }
                                    mThreadInfoTidHashMap.put(tid, threadInfo);
                                    mThreadInfoHashMap.put(threadId + "@" + tid, threadInfo);

                                    // After mTraceDetail.onNewThreadInfo(threadInfo), the current wait counts
                                    // are copied into the Last* fields, so this thread's next
                                    // deltas start from here.
                                    if (sIsTraceDetail && TraceDetail.isSchedWaitTrace && sApiLevel >= 18) {
                                        mTraceDetail.onNewThreadInfo(threadInfo);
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
        mThreadHandler.removeMessages(MSG_GET_SYSTEM_INFO);
        mThreadHandler.sendEmptyMessageDelayed(MSG_GET_SYSTEM_INFO, 500);
    }

    /**
     * Same reset as a touch but timed from now. Message 12 is posted only when the flag changes
     * from false to true, and only under detail tracing with TraceDetail.isThreadStatTrace.
     */
    void startMemoryMonitor() {
        mCheckAnrTime = System.nanoTime() / (1000 * 1000);
        mLayoutTimes = 0;
        mThreadHandler.removeMessages(MSG_GET_SYSTEM_INFO);
        mThreadHandler.sendEmptyMessageDelayed(MSG_GET_SYSTEM_INFO, 500);
        if (!mIsCheckPerfromanceRunning) {
            mIsCheckPerfromanceRunning = true;
            if (sIsTraceDetail && TraceDetail.isThreadStatTrace) {
                mThreadHandler.sendEmptyMessage(MSG_CHECK_THREAD);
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
            mThreadHandler.sendEmptyMessageDelayed(MSG_CHECK_ANR, 5000);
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

            // Bytes become KB as floats, so 1500 bytes becomes about 1.46.
            float mobileRxBytes = (mMobileRxBytes - oldMobileRxBytes) / 1024f;
            float mobileTxBytes = (mMobileTxBytes - oldMobileTxBytes) / 1024f;

            float totalRxBytes = (mTotalRxBytes - oldTotalRxBytes) / 1024f;
            float totalTxBytes = (mTotalTxBytes - oldTotalTxbytes) / 1024f;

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

            // A zero load time calls checkLoad(true) on the calculator; if the value is still not
            // positive, it is set to 0 and the record is passed to setLoadReason().
            if (mActivityRuntimeInfo.loadTime == 0) {
                mLoadTimeCalculate.checkLoad(true);
                if (mActivityRuntimeInfo.loadTime <= 0) {
                    mActivityRuntimeInfo.loadTime = 0;
                    mLoadTimeCalculate.setLoadReason(mActivityRuntimeInfo);
                }
            }

            // When no idle time was reached, it is set to 0 and the idle notification count is
            // kept instead.
            if (mActivityRuntimeInfo.idleTime <= 0) {
                mActivityRuntimeInfo.idleTime = 0;
                mActivityRuntimeInfo.checkIdleTimes = (short) mIdleNotifyCount;
            }

            // avgSm = frames*1000/ms in integer math, or 0 when no ms. At 60 or above, with the
            // extra time >= 0, the ms become 1000*frames/60 + extra. For 70 frames, 1000 ms, 200
            // extra: avgSm is 70, the ms become 1166+200=1366, and avgSm becomes 70000/1366=51.
            int avgSm = mSmoothCalculate.mFrameUsedTime == 0 ? 0 : mSmoothCalculate.mFrameCount * 1000 / mSmoothCalculate.mFrameUsedTime;
            if (avgSm >= 60) {
                if (mSmoothCalculate.mFrameExtraTime >= 0) {
                    mSmoothCalculate.mFrameUsedTime = 1000 * mSmoothCalculate.mFrameCount / 60;
                    mSmoothCalculate.mFrameUsedTime += mSmoothCalculate.mFrameExtraTime;
                }
                avgSm = mSmoothCalculate.mFrameUsedTime == 0 ? 0 : mSmoothCalculate.mFrameCount * 1000 / mSmoothCalculate.mFrameUsedTime;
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
                        onlineStatistics.onActivityPaused(mActivityLifecycleCallback.currentActivity,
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


	/*
	 * Keeps per-process runtime monitoring state and the serializable records it reports. One
	 * OnLineStat tree holds device, memory, CPU, IO, battery, traffic and per-activity data. isRooted
	 * writes into its device section. pidOpenFileCount samples the process's descriptor directory into
	 * mOpenFileCount, limited per activity by a time gap and a call cap. checkMemoryLeack walks the
	 * weak leak map and passes each remaining key to every registered OnlineStatistics listener. clear
	 * resets the per-cycle counters and takes the running GC totals as new baselines, so it belongs at
	 * the boundary between one activity cycle and the next.
	 */

    /**
     * Returns true on the first listed su path that exists and marks the device as rooted; when no
     * path exists, deviceInfo.isRooted is left as it was, not set to false.
     */
    boolean isRooted() {
        String binPaths[] = new String[]{
                "/system/bin/su",
                "/system/xbin/su",
                "/system/sbin/su",
                "/sbin/su",
                "/vendor/bin/su"
        };
        // Any exception while probing the file system is swallowed and the method reports false.
        try {
            for (int i = 0; i < binPaths.length; i++) {
                File su = new File(binPaths[i]);
                if (su != null) {
                    if (su.exists()) {
                        mOnLineStat.deviceInfo.isRooted = true;
                        return true;
                    }
                }
            }
            return false;
        } catch (Exception e) {
        }

        return false;
    }

    void pidOpenFileCount() {
        // No sampling while the app is in the background or while device sampling is off.
        if (mIsInBackGround || !mIsDeviceSampling) {
            return;
        }
        try {
            // Caps samples per activity; with no runtime record the count compared is 0.
            if((mActivityRuntimeInfo != null ? mActivityRuntimeInfo.openFileGetCount : 0) > getAllowCheckCountPerActivity()) {
                return;
            }
            // nanoTime divided by one million gives a monotonic millisecond clock, so changes to
            // the wall clock cannot break the interval check.
            long currentTime = System.nanoTime()/1000000;
            if (mActivityRuntimeInfo != null) {
                // Skips if the last sample was too recent. Example: last sample at 5000 ms, now
                // 5600 ms, 600 < 1000, so return; at 6100 ms the gap is 1100 and sampling goes on.
                if (mActivityRuntimeInfo.lastOpenFileGetTime > 0 && (currentTime - mActivityRuntimeInfo.lastOpenFileGetTime < mCpuCheckIntervalControl)) {
                    return;
                }
                // The counter and timestamp are updated before the directory is read, so a sample
                // counts toward the cap even if the listing later fails.
                mActivityRuntimeInfo.openFileGetCount ++;
                mActivityRuntimeInfo.lastOpenFileGetTime = currentTime;
            }
            long startTime = System.nanoTime()/1000000;
            // Each entry under /proc/<pid>/fd is one open descriptor of this process, so the entry
            // count is the open-file count.
            File mFile = new File("/proc/" + mMyPid + "/fd");
            if (mFile.exists() && mFile.isDirectory()) {
                String[] files = mFile.list();
                if(files != null){
                    mOpenFileCount = files.length;
                }
            }
            // Timing covers only the existence checks and the listing, not the throttle logic
            // above.
            long endTime = System.nanoTime()/1000000;
            if (sIsDetailDebug) {
                Log.e("OnLineMonitor","pidOpenFileCount time=" + (endTime - startTime));
            }
        }catch (Throwable e)
        {

        }
    }

    /**
     * Adds each leaked key to list when list is not null, and for each one calls onMemoryLeak on
     * every listener with the key's class name, 0 and an empty string.
     */
    void checkMemoryLeack(ArrayList<Object> list) {
        if (mOnlineStatistics == null) {
            return;
        }
        // 值仍被引用的条目不再跟踪，剩余的键作为泄漏对象上报
        try {
            // An entry whose value is not a WeakReference is never removed here and so is always
            // reported.
            Iterator<Map.Entry<Object,Object>> it = mLeakMemoryWeakMap.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry<Object,Object> entry = it.next();
                Object v = entry.getValue();
                if (v instanceof WeakReference) {
                    if (((WeakReference) v).get() != null) {
                        it.remove();
                    }
                }
            }
        } catch (Throwable e) {

        }
        // After pruning, what is left in the map is what gets reported; entries are not removed
        // once reported, so a later call reports them again.
        Set<Object> deleteSet = mLeakMemoryWeakMap.keySet();
        for (Object s : deleteSet) {
            // A WeakHashMap key can be null, and a null key is neither collected nor reported.
            if (s != null) {
                if (list != null) {
                    list.add(s);
                }
                if (s != null) {
                    // Size is read once per key, so the listener list should not change while
                    // leaks are being reported.
                    int size = mOnlineStatistics.size();
                    for(int i= 0;i< size;i++) {
                        OnlineStatistics t = mOnlineStatistics.get(i);
                        if(t == null) {
                            continue;
                        }
                        t.onMemoryLeak(s.getClass().getName(), 0, "");
                    }
                }
            }
        }
    }


    /**
     * Snapshot of IO wait and open-file figures; serializable so it can travel with OnLineStat.
     */
    public static class IOStat implements Serializable{
        public int currentIOWaitTime;
        public int avgIOWaitTime;
        public int openedFileCount;
    }

    /**
     * CPU load figures for the whole system and for this process, plus scheduler and IO wait data.
     */
    public static class CpuStat implements Serializable{
        public int sysCPUPercent; //system cpu loading
        public int myPidCPUPercent; //pid cpu loading
        public int sysMaxCPUPercent; //system cpu loading
        public int myMaxPidCPUPercent; //pid cpu loading
        public int sysAvgCPUPercent; //system cpu loading
        public int myAVGPidCPUPercent; //pid cpu loading

        public float systemLoadAvg; //system cpu load avg
        public int iOWaitTimeAvg;//AVG ms
        public int pidIoWaitCount;//事件数量
        public float pidPerCpuLoadAvg;
        public int pidWaitCount;//pid sched wait次数
        public float pidWaitSum;//pid sched 总时间
        public float pidWaitMax;//pid sched 最大时间

        public boolean cpuAlarmInBg;//进程后台 cpu报警
    }

    /**
     * Memory snapshot that mixes device-wide figures with this process's Java, native and GC
     * numbers.
     */
    public static class MemroyStat implements Serializable{
        public int maxCanUseJavaMemory;
        public int maxCanUseTotalMemory;
        public int remainAvailMemory;
        public long totalUsedMemory;
        public long totalMemoryPercent;//总内存使用百分比
        public long totalJavaPercent;//java内存百分比

        public int finalizerSize;

        public long nativePss;
        public int dalvikPss;
        public boolean memoryAlert;
        public int majorFault;
        public int totalGcCount = 0;
        public int blockingGCCount = 0;
        public long totalBlockingGCTime;

        public boolean isLowMemroy;
        public long deviceAvailMemory;
        public int trimMemoryLevel; //trim memory 状态(参考ComponentCallbacks2字段)
        public int summaryGraphics;//GPU 图像内存
    }

    /**
     * Device and process performance counts and the scores used to rate the device.
     */
    public static class PerformanceInfo implements Serializable{
        public int sysRunningProgress;
        public int sysRunningService;

        public int threadCount;
        public int runTimeThreadCount;
        public int runningThreadCount;
        public int appProgressImportance;
        public int anrCount;
        public int deviceScore;
        public int systemRunningScore = 0;
        public int myPidScore = 0;
        public boolean isLowPerformance;
        /**
         * cpu分数
         */
        public int cpuScore;
        /**
         * 内存分数
         */
        public int memScore;
        /**
         * gpu分数
         */
        public int gpuScore;
        public int eglScore;
        public int cpuPercentScore;
        public int memPercentScore;
        public int ioWaitScore;
        public int schedWaitScore;
        public String openglVersion;

    }

    /**
     * Network byte counters, split into the current period and running totals.
     */
    public static class TrafficStatsInfo implements Serializable{
        /**
         * 该时段TCP/IP协议栈的总接收和发送字节
         */
        public float activityTotalTxBytes;
        public float activityTotalRxBytes;
        public float activityMobileTxBytes;
        public float activityMobileRxBytes;
        /**
         * 累计的TCP/IP协议栈的总接收和发送字节
         */
        public float totalTotalTxBytes;
        public float totalTotalRxBytes;
        public float totalMobileTxBytes;
        public float totalMobileRxBytes;

    }

    /**
     * Battery level, voltage, temperature and the health and status codes.
     */
    public static class BatteryInfo implements Serializable{
        public int batteryPercent;
        public int batteryV;
        public double batteryTemp;
        //mobile health
        public int batteryHealth;
        public int batteryStatus;
    }

    /**
     * Per-activity record. It is replaced or dropped at cycle boundaries, and pidOpenFileCount
     * throttles against its openFileGetCount and lastOpenFileGetTime.
     */
    public static class ActivityRuntimeInfo implements Serializable{

        /**
         * 该activity启动时刻
         */
        public long startActivityTime;
        public long stayTime;//activity停留时间
        /**
         * 该activity在本生命周期内总的空闲的时间
         */
        public int idleTime;

        long activityCreateTime;
        public String loadRelason;
        public int loadTime;
        /**
         * activity生命周期各阶段耗时
         */
        long lifeCycleArrayUsedTime[];

        /**
         * 表明开机后第一次打开activity
         */
        public boolean isFistTimeOpen;
        /**
         * 表明冷启动
         */
        public boolean isColdOpen;
        public boolean statisticsDiscard;
        //记录系统idle状态的次数
        int checkSystemInfoCount;

        /////线程
        public int threadInterval;
        public int maxThread;
        public int maxRunningThread;

        public float maxLoadAvg;
        public short anrTime;


        ///////内存
        /**
         * activity开始时的pss
         */
        public short memStart;
        /**
         * activity结束时的pss
         */
        public short memEnd;

        public short memMax;
        public short memMin;
        /**
         * activity开始时的java堆内存
         */
        public short javaStart;
        /**
         * activity结束时的java堆内存
         */
        public short javaEnd;
        /**
         * java堆内存最大值
         */
        public short javaMax;

        /**
         * java堆内存最小值
         */
        public short javaMin;


        public short javaAllocal;//本activity周期中新分配到的内存大小

        public short javaHeapSize;

        public short javaHeapFree;

        /**
         * activity开始时的native堆内存
         */
        public short nativeStart;
        /**
         * activity结束时的native堆内存
         */
        public short nativeEnd;
        public short nativeHeapSize;
        public short nativeHeapFree;
        public short nativeAllocal;//本activity周期中新分配到的内存大小
        public short nativeMax;
        public short nativeMin;

        public int totalPss;
        public int totalSwappablePss;
        public int totalPrivateDirty;
        public int totalPrivateClean;
        public int totalSharedDirty;
        public int totalSharedClean;

        public int summaryGraphics;//GPU 图像内存
        public int summaryStack;
        public int summaryCode;
        public int summarySystem;
        public int summaryJavaHeap;
        public int summaryNativeHeap;
        public int summaryPrivateOther;
        public int summaryTotalpss;
        public int summaryTotalswap;

        public int memOtherSo;
        public int memOtherJar;
        public int memOtherApk;
        public int memOtherTtf;
        public int memOtherDex;
        public int memOtherOat;
        public int memOtherArt;
        public int memOtherMap;
        public int memOtherAshmem;
        public int classCount;

        public int totalUss;//USS(unique set size)一个进程独自占用的内存

        public int avgSm;
        public short pidAvgCpu;
        public short sysAvgCpu;
        public short openFile;
        public short sysScore;
        public short battery;

        public int activityScore;//acticity分数
        public int dragFlingCount;//滑动次数
        public short totalRx;
        public short totalTx;
        public short totalMemPercent;
        public short javaMemPercent;
        public short totalCanUseMemory;
        public short totalCanUseJavaMemory;
        public long ioWait;
        public int pidIoWaitCount;

        public int pidIoWaitSumAvg;

        public short overDraw4xCount;
        public short overDraw3xCount;//overdraw 次数

        public float pidPerCpuLoadAvg;
        public short firstRelativeLayoutDepth;

        public short maxLayoutDepth;
        public short measureTimes;
        public int activityViewCount;
        public int activityVisibleViewCount;
        public long maxLayoutUseTime;//布局的使用时间
        public long totalLayoutUseTime;//布局的总使用时间
        public short totalLayoutCount;//总布局数目
        public short redundantLayout;
        public short maxRelativeLayoutDepth;
        public short suspectRelativeLayout;//可能相交的relativelayout数量
        /**
         * 在activity显示前刷出的layout节点数
         */
        public short layoutTimesOnLoad;
        public long blockTime;//阻塞GC时间
        public int blockGc;//阻塞GC次数
        public int gcCount;//GC次数
        public String activityName;


        public String finalizerObject;//Finalizer队列中对象
        public int finalizerSize;//Finalizer队列长度
        public short maxIdleDelayTime;
        public short checkIdleTimes;
        public int smoothViewOutRevLayoutDepth;

        public long bitmapInstanceCount;
        public int bitmapByteCount;
        //以下为位图个数
        public int bitmapCount;
        public int bitmap565Count;//RGB_565位图数量
        public int bitmap8888Count;//RGB_8888位图数量


        public int bitmap1M;
        public int bitmap2M;
        public int bitmap4M;
        public int bitmap6M;
        public int bitmap8M;
        public int bitmap10M;
        public int bitmap12M;
        public int bitmap15M;
        public int bitmap20M;

        public int bitmapSizeScreen;
        public int bitmapSize2Screen;

        public int bitmapSizeHashScreen;
        public int bitmapSize14Screen;

        public long byteBufferInstanceCount;
        public long byteArrayInstanceCount;
        public long listInstanceCount;

        public long arrayListInstanceCount;
        public long linkedListInstanceCount;//linkedlist数量

        public long hashMapInstanceCount;
        public long concurrentHashMapInstanceCount;
        public long drawableInstanceCount;
        public long collectionInstanceCount;//collection类列表数

        public long mapInstanceCount;//map类列表数


        public long messageInstanceCount;
        public long runnableInstanceCount;
        public long threadPoolExecutorInstanceCount;
        public long stringInstanceCount;
        public long fragmentInstanceCount;//fragment类 数量
        public long viewInstanceCount;//view类 数量
        public long activityInstanceCount;//activity类 数量
        public long fileInstanceCount;//文件类 数量
        public long fileStreamInstanceCount;//文件IO类 数量
        public long filereadwriteInstanceCount;//文件IO类 数量

        /**
         * Descriptor samples taken in this activity; pidOpenFileCount compares it with the
         * per-activity cap.
         */
        public int openFileGetCount;
        /**
         * Millisecond timestamp from nanoTime of the last descriptor sample; 0 means none taken
         * yet.
         */
        public long lastOpenFileGetTime;

        public int globalAssetManagerCount;
        public long lastGetFinalizerTime;//上次更新finalizer时间

        public long appContextInstanceCount;
        public long openSslSocketCount;
        public long viewRootInstanceCount;
        public Map<String, Integer> cleanerObjectMap;
        public int cleanerObjectSize;
        public long lastGetCleanerObjectTime;//上次更新cleaner时间
        public int cleanerObjectGetCount;
        public int binderLocalObjectCount;
        public int binderProxyObjectCount;
        public int binderDeathObjectCount;
        public int databaseMemory;//数据库使用内存

        public long parcelCount;
        public long parcelSize;

        public int globalAssetCount;


        short getMemoryCount;
        public short pidScore;


        public int activityTotalSmCount;
        public int activityTotalSmUsedTime;
        public int activityTotalBadSmUsedTime;
        public int activityTotalSmLayoutTimes;
        public int activityTotalBadSmCount;
        public int activityLoadSmCount;
        public int activityLoadSmUsedTime;
        public int activityLoadBadSmUsedTime;
        public int activityLoadBadSmCount;

        /**
         * Fixed 20 slots allocated with each record.
         */
        public int[] activityBadSmoothStepCount = new int[20];

        public float loadAvg1Min;

        /**
         * Initial capacity 20 for each list; the lists still grow past that.
         */
        ArrayList<FrameInfo> fpsList = new ArrayList<FrameInfo>(20);
        ArrayList<FrameInfo> dragList = new ArrayList<FrameInfo>(20);
    }

    /**
     * Static device description; apiLevel, mobileModel and mobileBrand are filled from Build when
     * the object is created.
     */
    public static class DeviceInfo implements Serializable{
        public boolean isRooted;
        public boolean isEmulator;
        public long deviceTotalMemory;
        public long deviceTotalAvailMemory;
        public int memoryThreshold; //低内存阈值
        public String cpuModel;
        public float cpuMaxFreq;
        public float cpuMinFreq;
        public int apiLevel = Build.VERSION.SDK_INT;
        public int cpuProcessCount;
        public String cpuBrand;
        public String cpuArch;
        public long gpuMaxFreq;
        public String gpuModel;
        public String gpuBrand;
        public float[] cpuFreqArray;

        public String mobileModel = Build.MODEL;
        public String mobileBrand = Build.BRAND;

        public int screenWidth;
        public int screenHeght;
        public float density;

        public int storeTotalSize;
        public int storeFreesize;

    }

    /**
     * Root of all reported state; every sub-record is created eagerly, so a fresh instance never
     * has null sections.
     */
    public static class OnLineStat implements Serializable{
        public String activityName;
        public boolean isInBackGround;
        public boolean isFullInBackGround;
        public boolean isTouchMode;
        public boolean isActivityTouched;
        public boolean isFlingMode;
        public boolean isSystemIdle;
        public short recommendPoolCoreSize;
        public short recommendPoolMaxSize;
        /**
         * Held weakly so this record does not keep the home Activity alive; get() may return null.
         */
        public WeakReference<Activity> mHomeActivity;
        public MemroyStat memroyStat = new MemroyStat();
        public boolean isActivityLoading;
        public boolean isFirstInstall;
        public int preparePidTime;
        public IOStat iOStat = new IOStat();
        public CpuStat cpuStat = new CpuStat();
        public PerformanceInfo performanceInfo = new PerformanceInfo();
        public BatteryInfo batteryInfo = new BatteryInfo();
        public TrafficStatsInfo trafficStatsInfo = new TrafficStatsInfo();
        public DeviceInfo deviceInfo = new DeviceInfo();
        public ActivityRuntimeInfo activityRuntimeInfo = new ActivityRuntimeInfo();
    }

    /**
     * Resource deltas measured around one task: threads, memory ranges, jiffies and wait times.
     */
    public static class ResourceUsedInfo implements Serializable{
        public boolean isInBootStep;
        public int type;
        public String activityName;
        public String threadName;
        public String taskName;
        public long taskThreadId;
        public int taskThreadTid;
        public int taskQueuePriority;
        public long debugUsedTime;
        public long debugUsedCpuTime;
        public int threadStart;
        public int threadEnd;
        public int threadMax;
        public int threadMin;
        public Map<String, String> newTheadMap;
        public int newThreadCount;
        public int loadClassCount;
        public int memStart;
        public int memEnd;
        public int memMax;
        public int memMin;
        public int memJavaStart;
        public int memJavaEnd;
        public int memJavaMax;
        public int memJavaMin;
        public int memNativeStart;
        public int memNativeEnd;
        public int memNativeMax;
        public int memNativeMin;
        public long ioWaitTime;
        public long ioWaitCout;
        public long schedWaitCout;
        public long schedWaitTime;
        public long systemJiffyTime;
        public long totalJiffyTime;
        public long pidJiffyTime;
        public long threadJiffyTime;
        public int pidIoWaitTime;
        public int pidIoWaitCout;
        public int pidSchedWaitCout;
        public long pidSchedWaitTime;
        /**
         * Thread stack snapshot, probably a starting baseline; not public, unlike most fields
         * here.
         */
        Map<Thread, StackTraceElement[]> baseTheadMap;
    }

    /**
     * Ends the current cycle: detaches idle checking, moves GC baselines to the current totals,
     * and zeroes the per-cycle counters.
     */
    void clear(){
        if(sIsTraceDetail){
            mActivityRuntimeInfo = null;
        }
        if (mMessageQueue != null) {
            // Removing the idle handler and pending message 1 stops callbacks from the ending
            // cycle from arriving after the reset below.
            mMessageQueue.removeIdleHandler(mIdleHandler);
            mHandler.removeMessages(MSG_EMPTY_ON_IDEL);
        }


        mCheckIdleTimes = 0;
        // Taking baselines from the current totals makes the next cycle's deltas start at zero.
        // Example: 40 GCs so far gives a baseline of 40, and a later total of 43 means 3 in the
        // new cycle.
        mStartBlockingGCCount = mBlockingGCCount;
        mStartBlockingGCTime = mTotalBlockingGCTime;
        mStartGcCount = mTotalGcCount;
        mActivityIdleTime = 0;
        mSysGetCounter = 0;
        mTotalSysCPUPercent = 0;
        mTotalMyPidCPUPercent = 0;
        mTotalIOWaitTime = 0;
        mOldMajorFault = 0;
        mMyPidScoreTestCounter = 0;
        mSysScoreTestCounter = 0;
        mSystemRunningTotalScore = 0;
        mMyPidTotalScore = 0;
        // Zeroing the check timestamps means the first memory and CPU checks of the next cycle are
        // not held back by the old cycle's times.
        mLastMemroyCheckTime = 0;
        mLastCPUCheckTime = 0;
        mFirstMobileRxBytes = -1;
        if(mOnLineStat != null){
            // Only the touched flag is reset; the rest of OnLineStat is kept across cycles.
            mOnLineStat.isActivityTouched = false;
        }
    }


	/*
	 * Keeps per-screen monitoring state and wraps platform objects in dynamic proxies that watch what
	 * passes through them. DynamicHandler forwards each intercepted call to the wrapped target and
	 * records something around it, chosen by its type code: unclosed-resource reports, disk and
	 * network access, wake-lock acquire and release, or system-service calls such as receiver
	 * registration and service binding. It shares mActivityName, mOnLineStat, mTraceDetail and the
	 * thread maps with the enclosing OnLineMonitor and passes events to every OnlineStatistics
	 * listener. ThreadIoInfo holds the per-thread counts. The layout listener counts layouts for the
	 * current screen and stamps the time of the last one.
	 */

    /**
     * Proxy handler that wraps one target object and intercepts its interface calls. mDynamicType
     * picks which branch of invoke runs. Types other than 1, 10, 20 and 30 fall through every
     * branch, so the call is not forwarded and invoke returns null.
     */
    static class DynamicHandler implements InvocationHandler
    {
        int mDynamicType; //1 system service calls, 10 CloseGuard, 20 BlockGuard, 30 wake lock
        /**
         * The wrapped object that each intercepted call is forwarded to with Method.invoke.
         */
        Object mTargetObject;
        OnLineMonitor mOutOnLineMonitor;
        /**
         * Only read by the type-1 branch. When it holds a TraceDetail.ThreadInfo, each newThread
         * call increments that record's count.
         */
        Object mOutterObject;
        /**
         * Reflected private fields of the framework's receiver and service dispatcher classes.
         * They stay null unless newProxyInstance runs with tracing enabled and type 1, and any
         * lookup failure is swallowed.
         */
        Field mFieldDispatcher = null;
        Field mFieldReceiver = null;
        Field mFieldServiceDispatcher = null;
        Field mFieldConnection = null;

        /**
         * The type code must be 1, 10, 20 or 30 to match a branch in invoke. The monitor reference
         * supplies the shared state.
         */
        public DynamicHandler(OnLineMonitor out, int type)
        {
            this.mOutOnLineMonitor = out;
            this.mDynamicType = type;
        }

        /**
         * Stores the target and returns a proxy over it. For type 1 with tracing enabled, it first
         * resolves the reflected fields that invoke later uses to find the app-level receiver and
         * connection classes. The proxy implements only the interfaces that the target's own class
         * declares, so callers must use it through one of those interfaces.
         */
        @SuppressWarnings("rawtypes")
        public Object newProxyInstance(Object targetObject)
        {
            mTargetObject = targetObject;
            try
            {
                // The fields are looked up only here, before the proxy exists. If a class or field
                // is missing, the whole block stops at that point and the rest stay null. invoke
                // then hits a NullPointerException inside its own try blocks and falls back to
                // what it can get without them.
                if (TraceDetail.sIsEnabled && mDynamicType == 1)
                {
                    Class receiverDispatcherClass = Class
                            .forName("android.app.LoadedApk$ReceiverDispatcher");
                    Class innerReceiverClass = Class
                            .forName("android.app.LoadedApk$ReceiverDispatcher$InnerReceiver");
                    Class innerConnectionClass = Class
                            .forName("android.app.LoadedApk$ServiceDispatcher$InnerConnection");
                    Class serviceDispatcherClass = Class
                            .forName("android.app.LoadedApk$ServiceDispatcher");
                    // The InnerReceiver handed to the system holds a WeakReference to its
                    // ReceiverDispatcher, and that dispatcher holds the app's receiver. Two reads
                    // are needed to reach the receiver class. The service side follows the same
                    // pattern to reach the connection.
                    mFieldDispatcher = innerReceiverClass.getDeclaredField("mDispatcher");
                    mFieldReceiver = receiverDispatcherClass.getDeclaredField("mReceiver");

                    mFieldServiceDispatcher = innerConnectionClass.getDeclaredField("mDispatcher");
                    mFieldConnection = serviceDispatcherClass.getDeclaredField("mConnection");
                    mFieldReceiver.setAccessible(true);
                    mFieldDispatcher.setAccessible(true);

                    mFieldServiceDispatcher.setAccessible(true);
                    mFieldConnection.setAccessible(true);

                }
            } catch (Exception e)
            {
            }

            // The handler registers itself as the InvocationHandler, so every interface call on
            // the returned object goes through invoke.
            return Proxy.newProxyInstance(targetObject.getClass().getClassLoader(),
                    targetObject.getClass().getInterfaces(), this);
        }

        /**
         * Routes by mDynamicType. The record is taken before or after forwarding to mTargetObject,
         * and the target's result is returned. Types 1, 20 and 30 rethrow the target's own
         * exception. Otherwise type 10 and the bookkeeping of types 20 and 30 swallow every
         * Throwable and return whatever result they had reached, possibly null.
         */
        @Override
        public Object invoke(Object proxy, Method method, Object[] args) throws Throwable
        {
            Object result = null;
            // Close-guard reports. args[1] is expected to be a Throwable recorded when the
            // resource was opened, and its stack becomes the trace. All listeners get event code 1
            // with the operation "Close".
            if (mDynamicType == 10)
            {
                try
                {
                    if (mOutOnLineMonitor != null)
                    {
                        String closeTrace = null;
                        // With no Throwable, closeTrace stays null. Listeners still get the event
                        // with a null trace, but no log line or count is made.
                        if (args[1] != null)
                        {
                            StackTraceElement[] sts = ((Throwable) args[1]).getStackTrace();
                            closeTrace = getStackTraceElement(sts, 2, 15);
                        }
                        if (mOutOnLineMonitor.mOnlineStatistics != null)
                        {
                            int size = mOutOnLineMonitor.mOnlineStatistics.size();
                            for (int i = 0; i < size; i++)
                            {
                                OnlineStatistics statistics = mOutOnLineMonitor.mOnlineStatistics
                                        .get(i);
                                if (statistics != null)
                                {
                                    // Event code 1 marks a close-guard report. The final 0 is
                                    // passed unchanged to every listener.
                                    statistics.onBlockOrCloseGuard(
                                            mOutOnLineMonitor.mOnLineStat, 1, "Close",
                                            mOutOnLineMonitor.mActivityName,
                                            Thread.currentThread().getName(), closeTrace, 0);
                                }
                            }
                        }

                        if (sIsTraceDetail)
                        {
                            if (closeTrace != null)
                            {
                                Log.e("OnLineMonitor",
                                        "未及时关闭的句柄：\n" + closeTrace.replace("</br>", "\n"));
                            }
                        }

                        // Counts how often each distinct opening stack is reported. The first
                        // sighting stores 1, and each repeat stores the old count plus 1. An empty
                        // trace is never counted.
                        if (sIsTraceDetail && mOutOnLineMonitor.mTraceDetail.mCloseGuardInfo != null
                                && !TextUtils.isEmpty(closeTrace))
                        {
                            Integer count = mOutOnLineMonitor.mTraceDetail.mCloseGuardInfo
                                    .get(closeTrace);
                            if (count != null)
                            {
                                mOutOnLineMonitor.mTraceDetail.mCloseGuardInfo.put(closeTrace,
                                        count + 1);
                            } else
                            {
                                mOutOnLineMonitor.mTraceDetail.mCloseGuardInfo.put(closeTrace, 1);
                            }
                        }
                        // The real report runs only after the monitoring work. It is skipped
                        // entirely when mOutOnLineMonitor is null.
                        result = method.invoke(mTargetObject, args);
                    }
                } catch (Throwable ex)
                {
                }

            } else if (mDynamicType == 20)
            {
                try
                {
                    // Block-guard callbacks. methodName is one of the disk or network hooks, such
                    // as onWriteToDisk, onReadFromDisk or onNetwork, and it decides which counter
                    // rises.
                    String methodName = method.getName();
                    String mainThreadCallTrace = null;
                    // Only main-thread access gets a call trace, so only main-thread access
                    // reaches listeners, the log or the trace counts. Background threads are
                    // counted per thread further down.
                    if (Looper.getMainLooper() == Looper.myLooper())
                    {
                        StackTraceElement[] ste = Thread.currentThread().getStackTrace();
                        mainThreadCallTrace = getStackTraceElement(ste, 2, 10);
                        // A disk write whose trace passes through dumpGfxInfo is cleared here. It
                        // is then counted per thread but never reported as main-thread access.
                        if (methodName.equals("onWriteToDisk")
                                && mainThreadCallTrace.contains("dumpGfxInfo"))
                        {
                            mainThreadCallTrace = null;
                        }
                    }

                    if (mOutOnLineMonitor != null)
                    {
                        // Event code 2 marks main-thread disk or network access, and the hook
                        // method name is passed as the operation.
                        if (mOutOnLineMonitor.mOnlineStatistics != null
                                && mainThreadCallTrace != null)
                        {
                            int size = mOutOnLineMonitor.mOnlineStatistics.size();
                            for (int i = 0; i < size; i++)
                            {
                                OnlineStatistics statistics = mOutOnLineMonitor.mOnlineStatistics
                                        .get(i);
                                if (statistics != null)
                                {
                                    statistics.onBlockOrCloseGuard(
                                            mOutOnLineMonitor.mOnLineStat, 2, methodName,
                                            mOutOnLineMonitor.mActivityName,
                                            Thread.currentThread().getName(),
                                            mainThreadCallTrace, 0);
                                }
                            }

                            Log.e("OnLineMonitor", "主线程耗时访问：" + mainThreadCallTrace);
                        }

                        // Tallies identical main-thread traces, adding 1 per repeat in the same
                        // way as the close-guard counts.
                        if (sIsTraceDetail
                                && mOutOnLineMonitor.mTraceDetail.mMainThreadBlockGuardInfo != null
                                && !TextUtils.isEmpty(mainThreadCallTrace))
                        {
                            Integer count = mOutOnLineMonitor.mTraceDetail.mMainThreadBlockGuardInfo
                                    .get(mainThreadCallTrace);
                            if (count != null)
                            {
                                mOutOnLineMonitor.mTraceDetail.mMainThreadBlockGuardInfo
                                        .put(mainThreadCallTrace, count + 1);
                            } else
                            {
                                mOutOnLineMonitor.mTraceDetail.mMainThreadBlockGuardInfo.put(
                                        mainThreadCallTrace, 1);
                            }
                        }

                        // Per-thread tally. Thread names carrying "@" suffixes are trimmed first
                        // so that related threads share one key. Trimming is skipped for a null
                        // name, and the equals call just below then throws; the outer catch
                        // swallows that exception, so the call is never forwarded.
                        if (mOutOnLineMonitor.mBlockGuardThreadInfo != null)
                        {
                            String tname = Thread.currentThread().getName();
                            if (tname != null)
                            {
                                //上报的线程名称截断一下，不带后面@的内容
                                if (tname.contains("@(") && tname.contains("["))
                                {
                                    // For example, "x@(Net)[7]" has "@(" at index 1 and "[" at
                                    // index 7, so substring(3, 7) gives "Net)".
                                    tname = tname.substring(tname.indexOf("@(") + 2,
                                            tname.indexOf('['));
                                } else
                                {
                                    // For example, "AsyncTask@12345" is longer than 8 characters,
                                    // so it is cut at the "@" to "AsyncTask". A name of 8
                                    // characters or fewer is kept whole.
                                    if (tname.length() > 8 && tname.contains("@"))
                                    {
                                        tname = tname.substring(0, tname.indexOf('@'));
                                    }
                                }
                            }

                            // Disk access on the thread that loads SharedPreferences also hands
                            // that thread to ProblemCheck.checkThread, on every callback from it.
                            if (tname.equals("SharedPreferencesImpl-load")
                                    && mOutOnLineMonitor.mProblemCheck != null)
                            {
                                Thread t = Thread.currentThread();
                                mOutOnLineMonitor.mProblemCheck.checkThread(t);
                            }
                            // Appending the thread id under trace detail keeps same-named threads
                            // apart. For example, two "pool" threads with ids 12 and 15 become
                            // "pool-12" and "pool-15".
                            String keyName = tname;
                            if (sIsTraceDetail)
                            {
                                keyName += "-" + Thread.currentThread().getId();
                            }
                            ThreadIoInfo threadIoInfo = mOutOnLineMonitor.mBlockGuardThreadInfo
                                    .get(keyName);
                            // An existing entry just gets its counter raised. readWriteTimes rises
                            // for both reads and writes, so it always equals readTimes plus
                            // writeTimes, while netTimes is kept apart.
                            if (threadIoInfo != null)
                            {
                                if (methodName.equals("onWriteToDisk"))
                                {
                                    threadIoInfo.writeTimes++;
                                    threadIoInfo.readWriteTimes++;
                                } else if (methodName.equals("onReadFromDisk"))
                                {
                                    threadIoInfo.readTimes++;
                                    threadIoInfo.readWriteTimes++;
                                } else if (methodName.equals("onNetwork"))
                                {
                                    threadIoInfo.netTimes++;
                                }
                            } else
                            {
                                // The first sighting of a key creates the entry, with the matching
                                // counter set to 1 and the thread identity captured once.
                                threadIoInfo = new ThreadIoInfo();
                                if (methodName.equals("onWriteToDisk"))
                                {
                                    threadIoInfo.writeTimes = 1;
                                    threadIoInfo.readWriteTimes = 1;
                                } else if (methodName.equals("onReadFromDisk"))
                                {
                                    threadIoInfo.readTimes = 1;
                                    threadIoInfo.readWriteTimes = 1;
                                } else if (methodName.equals("onNetwork"))
                                {
                                    threadIoInfo.netTimes = 1;
                                }
                                // id is the Java thread id and tid the kernel thread id from
                                // Process.myTid(). nice is the kernel priority read for that tid
                                // at first sighting and is not refreshed later.
                                threadIoInfo.id = Thread.currentThread().getId();
                                threadIoInfo.tid = Process.myTid();
                                threadIoInfo.nice = Process.getThreadPriority(threadIoInfo.tid);
                                threadIoInfo.name = tname;
                                if (sIsTraceDetail)
                                {
                                    threadIoInfo.stacks = getStackTraceElement(Thread
                                            .currentThread().getStackTrace(), 7, 15);
                                }
                                mOutOnLineMonitor.mBlockGuardThreadInfo.put(keyName, threadIoInfo);
                                // Indexes the new entry by tid as well. Any entry already mapped
                                // to the same tid is replaced, so that map keeps only the newest
                                // entry per tid.
                                if (!mOutOnLineMonitor.mFileSchedIsNotExists)
                                {
                                    Integer tid = threadIoInfo.tid;
                                    ThreadIoInfo oldThreadIoInfo = mOutOnLineMonitor.mBlockGuardThreadInfoTid
                                            .remove(tid);

                                    // A tid already seen under another key, for example a reused
                                    // or renamed thread, marks both entries as multiplex. Their
                                    // counts then describe one kernel thread under several names.
                                    if (oldThreadIoInfo != null)
                                    {
                                        oldThreadIoInfo.multiplex = true;
                                        threadIoInfo.multiplex = true;
                                    }
                                    mOutOnLineMonitor.mBlockGuardThreadInfoTid.put(tid,
                                            threadIoInfo);
                                }
                            }
                        }
                    }
                    // Forwarded after the bookkeeping, so the hook runs even when counting finds
                    // nothing to record.
                    result = method.invoke(mTargetObject, args);
                    // A null from the target becomes Integer 0. A proxy that returns null for a
                    // primitive return type throws NullPointerException to its caller, and for a
                    // void method the value is ignored.
                    if (result == null)
                    {
                        result = 0;
                    }

                } catch (InvocationTargetException e)
                {
                    throw e.getTargetException();
                } catch (Throwable ex)
                {
                }
            } else if (mDynamicType == 30)
            {
                try
                {
                    // Wake-lock calls. Any method whose name contains "acquire" or "release"
                    // counts as a lock operation. All other methods are only forwarded.
                    String methodName = method.getName();
                    boolean isLock = false;
                    if (methodName != null
                            && (methodName.contains("acquire") || methodName.contains("release")))
                    {
                        isLock = true;
                    }

                    ThreadIoInfo threadIoInfo = null;
                    // A timing record is started only under trace detail and while fewer than 200
                    // records are held, which caps the list at 200 entries.
                    if (sIsTraceDetail && mOutOnLineMonitor != null
                            && mOutOnLineMonitor.mTraceDetail != null
                            && isLock
                            && mOutOnLineMonitor.mTraceDetail.mWakeLockInfoList.size() < 200)
                    {
                        threadIoInfo = new ThreadIoInfo();
                        threadIoInfo.id = Thread.currentThread().getId();
                        threadIoInfo.tid = Process.myTid();
                        threadIoInfo.nice = Process.getThreadPriority(threadIoInfo.tid);
                        threadIoInfo.name = Thread.currentThread().getName();
                        threadIoInfo.activityName = mOutOnLineMonitor.mActivityName;
                        threadIoInfo.methodName = methodName;
                        // This holds the start time in milliseconds for now. After the call it is
                        // replaced by the elapsed time.
                        threadIoInfo.useTime = System.nanoTime() / 1000000;
                    }

                    // Measured around the real call. For example, a start of 5000 ms and an end of
                    // 5003 ms store a useTime of 3.
                    result = method.invoke(mTargetObject, args);

                    String keyTrace = null;
                    // The stack is taken after forwarding, from the same thread. The arguments 7
                    // and 15 are passed to getStackTraceElement, as for the per-thread stacks in
                    // the block-guard branch.
                    if (isLock)
                    {
                        StackTraceElement[] ste = Thread.currentThread().getStackTrace();
                        keyTrace = getStackTraceElement(ste, 7, 15);
                    }

                    if (threadIoInfo != null && mOutOnLineMonitor != null)
                    {
                        // Turns the stored start into a duration before the record joins the
                        // wake-lock list.
                        threadIoInfo.useTime = System.nanoTime() / 1000000 - threadIoInfo.useTime;
                        threadIoInfo.stacks = keyTrace;
                        mOutOnLineMonitor.mTraceDetail.mWakeLockInfoList.add(threadIoInfo);
                    }

                    // Event code 3 marks a wake-lock operation and is sent whether or not detail
                    // tracing is on.
                    if (isLock && mOutOnLineMonitor.mOnlineStatistics != null)
                    {
                        int size = mOutOnLineMonitor.mOnlineStatistics.size();
                        for (int i = 0; i < size; i++)
                        {
                            OnlineStatistics statistics = mOutOnLineMonitor.mOnlineStatistics
                                    .get(i);
                            if (statistics != null)
                            {
                                statistics.onBlockOrCloseGuard(mOutOnLineMonitor.mOnLineStat, 3,
                                        methodName, mOutOnLineMonitor.mActivityName,
                                        Thread.currentThread().getName(), keyTrace, 0);
                            }
                        }
                    }
                } catch (InvocationTargetException e)
                {
                    throw e.getTargetException();
                } catch (Throwable ex)
                {
                }

            } else if (mDynamicType == 1)
            {
                // System-service calls. Timing starts before the try, so the wall time in
                // milliseconds and the thread CPU time in nanoseconds cover the bookkeeping as
                // well as the real call.
                long wallTimeStart = System.nanoTime() / 1000000;
                long cpuTimeStart = Debug.threadCpuTimeNanos();
                long wallTime = 0;
                long cpuTime = 0;
                TraceDetail.ServiceInfo serviceInfo = null;
                TraceDetail.ReceiverInfo receiverInfo = null;
                // Read without a null check. If mOutOnLineMonitor is null, the
                // NullPointerException is thrown outside the try and reaches the caller.
                TraceDetail traceDetail = mOutOnLineMonitor.mTraceDetail;
                try
                {
                    String methodName = method.getName();

                    // Receiver and service records are made only when tracing is enabled and both
                    // lists exist. Otherwise the call is just forwarded and timed.
                    if (TraceDetail.sIsEnabled && traceDetail.mServiceInfoList != null
                            && traceDetail.mReceiverInfoList != null)
                    {
                        // For registerReceiver, args[2] is read as the InnerReceiver and args[3]
                        // as the IntentFilter, matching how the reflected fields and the filter
                        // are used below.
                        if (methodName.equals("registerReceiver"))
                        {
                            TraceDetail.ReceiverInfo info = new TraceDetail.ReceiverInfo();
                            receiverInfo = info;
                            info.activityName = getSimpleName(mOutOnLineMonitor.mActivityName);
                            try
                            {
                                // Follows InnerReceiver.mDispatcher, a WeakReference, to the
                                // dispatcher and then its mReceiver, and records the app
                                // receiver's class name. Any failure leaves className null.
                                if (args[2] != null)
                                {
                                    WeakReference<?> mDispatcher = (WeakReference<?>) mFieldDispatcher
                                            .get(args[2]);
                                    if (mDispatcher != null)
                                    {
                                        Object receiverDispatcher = mDispatcher.get();
                                        if (receiverDispatcher != null)
                                        {
                                            Object receiver = mFieldReceiver
                                                    .get(receiverDispatcher);
                                            if (receiver != null)
                                            {
                                                Class<?> cls = receiver.getClass();
                                                info.className = cls.getName();
                                            }
                                        }
                                    }
                                }
                            } catch (Exception e)
                            {
                                e.printStackTrace();
                            }
                            // If the class could not be found, the caller's stack becomes both the
                            // stack trace and the class name. This keeps the record identifiable.
                            if (info.className == null)
                            {
                                StringBuilder sb = new StringBuilder(200);

                                StackTraceElement[] sts = Thread.currentThread().getStackTrace();
                                // Starts at frame 5 and drops frames from the proxy and from this
                                // package, so only the app's own callers remain. Frames are joined
                                // with "<br>".
                                for (int i = 5; i < sts.length; i++)
                                {
                                    String stackTrance = sts[i].toString();

                                    if (stackTrance != null
                                            && !stackTrance.contains("Proxy.invoke")
                                            && !stackTrance.contains("onlinemonitor"))
                                    {
                                        sb.append(stackTrance).append("<br>");
                                    }
                                }
                                info.stackTrace = sb.toString();
                                info.className = sb.toString();
                            }
                            info.operation = "Reg";
                            // This is the fd count before registration. After the call it is
                            // overwritten with a fresh count.
                            info.fdCount = traceDetail.fdCount;
                            // Every action in the filter is listed, each followed by "<br>". A
                            // null filter gives an empty string.
                            IntentFilter fifle = (IntentFilter) args[3];
                            StringBuilder sb = new StringBuilder();
                            for (int i = 0; fifle != null && i < fifle.countActions(); i++)
                            {
                                sb.append(fifle.getAction(i)).append("<br>");
                            }
                            info.actions = sb.toString();
                            traceDetail.mReceiverInfoList.add(info);

                        } else if (methodName.equals("unregisterReceiver"))
                        {
                            // For unregisterReceiver, args[0] is the InnerReceiver. The receiver
                            // class is found the same way, but there is no stack fallback, so
                            // className can stay null.
                            TraceDetail.ReceiverInfo info = new TraceDetail.ReceiverInfo();
                            receiverInfo = info;
                            info.activityName = getSimpleName(mOutOnLineMonitor.mActivityName);
                            info.actions = "";

                            try
                            {
                                WeakReference<?> mDispatcher = (WeakReference<?>) mFieldDispatcher
                                        .get(args[0]);
                                if (mDispatcher != null)
                                {
                                    Object receiverDispatcher = mDispatcher.get();
                                    if (receiverDispatcher != null)
                                    {
                                        Object receiver = mFieldReceiver.get(receiverDispatcher);
                                        if (receiver != null)
                                        {
                                            Class<?> cls = receiver.getClass();
                                            info.className = cls.getName();
                                        }
                                    }
                                }

                            } catch (Exception e)
                            {
                                e.printStackTrace();
                            }
                            // This record's fd count is also refreshed after the call, to show the
                            // count after unregistering.
                            info.operation = "unReg";
                            info.fdCount = traceDetail.fdCount;
                            traceDetail.mReceiverInfoList.add(info);

                        } else if (methodName.equals("startService")
                                || methodName.equals("bindService")
                                || methodName.equals("unbindService")
                                || methodName.equals("stopService"))
                        {
                            // One record is made per service call. The component comes from the
                            // last Intent among the arguments that names one.
                            TraceDetail.ServiceInfo info = new TraceDetail.ServiceInfo();
                            serviceInfo = info;
                            String threadName = Thread.currentThread().getName();
                            info.priority = Process.getThreadPriority(Process.myTid());
                            info.activityName = getSimpleName(mOutOnLineMonitor.mActivityName);
                            info.methodName = methodName;
                            info.threadName = threadName;
                            // With a null args array, componentName and connectionName both stay
                            // null.
                            if (args != null)
                            {
                                for (int i = 0; i < args.length; i++)
                                {
                                    if (args[i] instanceof Intent)
                                    {
                                        Intent intent = (Intent) args[i];
                                        if (intent.getComponent() != null)
                                        {
                                            info.componentName = intent.getComponent()
                                                    .getClassName();
                                        }
                                    }
                                }

                                // bindService reads args[4] and unbindService reads args[0]. Each
                                // first records the argument's own class name, then tries to
                                // replace it with the app's connection class through the service
                                // dispatcher.
                                Object dispatcherObj = null;
                                if (methodName.equals("bindService"))
                                {
                                    dispatcherObj = args[4];
                                    info.connectionName = args[4].getClass().getName();
                                }
                                if (methodName.equals("unbindService"))
                                {
                                    dispatcherObj = args[0];
                                    info.connectionName = args[0].getClass().getName();
                                }

                                // startService and stopService leave connectionName null up to
                                // here, so they get an empty string instead.
                                if (info.connectionName != null)
                                {
                                    try
                                    {
                                        WeakReference<?> mDispatcher = (WeakReference<?>) mFieldServiceDispatcher
                                                .get(dispatcherObj);
                                        if (mDispatcher != null)
                                        {
                                            Object receiverDispatcher = mDispatcher.get();
                                            if (receiverDispatcher != null)
                                            {
                                                Object receiver = mFieldConnection
                                                        .get(receiverDispatcher);
                                                if (receiver != null)
                                                {
                                                    Class<?> cls = receiver.getClass();
                                                    info.connectionName = cls.getName();
                                                }
                                            }
                                        }
                                    } catch (Exception e)
                                    {
                                        e.printStackTrace();
                                    }
                                }else
                                {
                                    info.connectionName = "";
                                }
                            }
                            // The record is added before the real call and gets its timings after
                            // it returns.
                            traceDetail.mServiceInfoList.add(info);
                        }
                    }

                    // Everything above runs before this forward. A target exception skips the
                    // timing and fd updates below and is rethrown by the catch.
                    result = method.invoke(mTargetObject, args);

                    // Stamps the start of a screen launch, in milliseconds, for the load-time
                    // calculation.
                    if (methodName.startsWith("startActivity"))
                    {
                        if (mOutOnLineMonitor.mLoadTimeCalculate != null)
                        {
                            mOutOnLineMonitor.mLoadTimeCalculate.startTime = System.nanoTime() / 1000000;
                        }
                    } else if (methodName.equals("registerReceiver")
                            || methodName.equals("unregisterReceiver"))
                    {
                        // The fd count is refreshed only when this call made a receiver record,
                        // that is, when tracing was on.
                        if (receiverInfo != null)
                        {
                            if (traceDetail != null)
                            {
                                // Counts open fds again after the call. The new count is stored on
                                // the shared TraceDetail, so the next record's starting count
                                // begins from it.
                                traceDetail.fdCount = mOutOnLineMonitor.mProblemCheck.countFd(
                                        OnLineMonitorApp.sApplication, false);
                            }
                            receiverInfo.fdCount = traceDetail.fdCount;
                        }
                    }

                    // Wall time is in milliseconds and CPU time in nanoseconds, and the fields are
                    // named to match.
                    wallTime = (System.nanoTime() / 1000000) - wallTimeStart;
                    cpuTime = Debug.threadCpuTimeNanos() - cpuTimeStart;
                    if (serviceInfo != null)
                    {
                        serviceInfo.wallTimeMs = wallTime;
                        serviceInfo.cpuTimeNanos = cpuTime;
                    }

                    // A proxy that returns null for a primitive return type throws
                    // NullPointerException. For these methods Integer 0 is returned instead.
                    if (result == null)
                    {
                        //these calls get a non-null result
                        if (methodName.startsWith("broadcastIntent")
                                || (methodName.startsWith("startActivity") && !methodName
                                        .startsWith("startActivityAndWait"))
                                || methodName.equals("bindService")
                                || methodName.startsWith("getActivityDisplayId"))
                        {
                            result = 0;
                        }
                    }
                    // Slow calls of any method are recorded when wallTime reaches
                    // TraceDetail.sCostThresholdMs. For example, with a threshold of 50, a call
                    // taking 50 ms is recorded and one taking 49 ms is not.
                    if (TraceDetail.sIsEnabled)
                    {
                        boolean pushIt = false;
                        if (wallTime >= TraceDetail.sCostThresholdMs)
                        {
                            pushIt = true;
                        }

                        if (pushIt && traceDetail.mMethodCostInfoList != null)
                        {
                            TraceDetail.MethodCostInfo info = new TraceDetail.MethodCostInfo();
                            info.activityName = getSimpleName(mOutOnLineMonitor.mActivityName);
                            info.methodName = methodName;
                            info.wallTimeMs = wallTime;
                            info.cpuTimeNanos = cpuTime;
                            info.threadName = Thread.currentThread().getName();
                            info.priority = Process.getThreadPriority(Process.myTid());
                            info.stackTrace = Thread.currentThread().getStackTrace();
                            traceDetail.mMethodCostInfoList.add(info);
                        }
                    }
                    // When this handler wraps a thread factory, each newThread call adds one to
                    // the count on the ThreadInfo kept in mOutterObject.
                    if (TraceDetail.sIsNewThreadTrace && methodName.equals("newThread")
                            && mOutterObject instanceof TraceDetail.ThreadInfo)
                    {
                        TraceDetail.ThreadInfo threadInfo = (TraceDetail.ThreadInfo) mOutterObject;
                        threadInfo.newThreadCount++;
                    }

                } catch (InvocationTargetException e)
                {
                    // Rethrows the target's own exception rather than the reflection wrapper, so
                    // callers see the same exception as from an unwrapped call.
                    throw e.getTargetException();
                } catch (Exception e)
                {
                    // Any other failure is logged. invoke then returns whatever result had been
                    // reached, which is null if the real call never ran.
                    Log.e("OnLineMonitor", "onlinemonitor dynamicHandler exception catched!");
                    e.printStackTrace();
                }
            }

            // Types 10 and 30 return the target's result unchanged. Types 20 and 1 may replace a
            // null result with Integer 0.
            return result;
        }
    }


	/*
	 * Keeps monitor state in fields that a Handler subclass reads and updates as messages arrive,
	 * switching on msg.what: 1 registers the idle handler on the saved queue, 5 throttles ANR checks,
	 * 14 starts performance monitoring, and 15 times activity lifecycle phases. All times are
	 * milliseconds taken as System.nanoTime()/1000000, so they measure elapsed time rather than
	 * wall-clock time. Lifecycle timing depends on ActivityLifecycleCallback having stored its
	 * timestamps before the matching message is handled. A named HandlerThread subclass with a set
	 * priority supplies a worker thread.
	 */

    /**
     * 处理消息的handler
     */
    class MyHandler extends Handler
    {
        @Override
        public void handleMessage(Message msg)
        {
            // Any Throwable from a case is caught and dropped, so one failed message does not stop
            // the thread's message loop.
            try {
                switch (msg.what) {
                    case MSG_EMPTY_ON_IDEL :{
                        if(mMessageQueue != null) {
                            mMessageQueue.addIdleHandler(mIdleHandler);
                        }
                    }
                    break;
                    case MSG_CHECK_ANR : {
                        long current = System.nanoTime()/ 1000000L;
                        // Example: mCheckAnrTime 10000 and current 12000 give 2000 < 3000, so the
                        // flag is cleared; the stored time moves to 12000 either way.
                        if((current - mCheckAnrTime) < 3000L)///距上次不足3秒，不再检查ANR状态
                        {
                            mIsCheckAnrStat = false;
                        }
                        mCheckAnrTime = current;
                    }
                    break;
                    case MSG_ON_START_MONITOR :
                    {
                        startPerformanceMonitor();
                    }
                    break;
                    case MSG_ON_CHECK_LIFECYCLE :{
                        // arg1 picks the slot of lifeCycleArrayUsedTime to fill: 0 and 1 for
                        // create, 2 start, 3 resume, 4 pause, 5 destroy.
                        switch(msg.arg1)
                        {
                            case 0 :
                            {
                                if(mActivityRuntimeInfo != null) {
                                    //onCreate用的时间
                                    mActivityRuntimeInfo.lifeCycleArrayUsedTime[0] =
                                            mActivityLifecycleCallback.createEndTime - mActivityLifecycleCallback.createStartTime;

                                    mActivityRuntimeInfo.lifeCycleArrayUsedTime[1] = System.nanoTime() / 1000000L - mActivityLifecycleCallback.createEndTime;
                                }
                            }
                            break;
                            case 1 :
                            {
                                // Fills only slot 1, measuring again from createEndTime, without
                                // the onCreate time in slot 0.
                                mActivityRuntimeInfo.lifeCycleArrayUsedTime[1] = System.nanoTime() / 1000000L - mActivityLifecycleCallback.createEndTime;
                            }
                            break;
                            case 2 :
                            {
                                if(mActivityRuntimeInfo != null)
                                {
                                    mActivityRuntimeInfo.lifeCycleArrayUsedTime[2] = System.nanoTime() / 1000000L - mActivityLifecycleCallback.startTime;
                                }
                            }
                            break;
                            case 3 :
                            {
                                if(mTraceDetail.activityRuntimeInfos == null || mTraceDetail.activityRuntimeInfos.size() == 0)
                                {
                                    break;
                                }
                                // Resume time goes to the most recently added entry, not to one
                                // matched by name; an empty or null list skips it.
                                ActivityRuntimeInfo activityRuntimeInfo = mTraceDetail.activityRuntimeInfos.get(mTraceDetail.activityRuntimeInfos.size() - 1);
                                if(activityRuntimeInfo != null) {
                                    activityRuntimeInfo.lifeCycleArrayUsedTime[3] = System.nanoTime() / 1000000L - mActivityLifecycleCallback.resumeTime;
                                }
                            }
                            break;
                            case 4 :
                            {
                                if(mTraceDetail.activityRuntimeInfos == null || mTraceDetail.activityRuntimeInfos.size() == 0)
                                {
                                    break;
                                }
                                // Pause time goes to the last entry in the list, the same way as
                                // resume.
                                ActivityRuntimeInfo activityRuntimeInfo = mTraceDetail.activityRuntimeInfos.get(mTraceDetail.activityRuntimeInfos.size() - 1);
                                if(activityRuntimeInfo != null) {
                                    activityRuntimeInfo.lifeCycleArrayUsedTime[4] = System.nanoTime() / 1000000L - mActivityLifecycleCallback.pauseTime;
                                }
                            }
                            break;
                            case 5 :
                            {
                                if(mTraceDetail.activityRuntimeInfos == null || mTraceDetail.activityRuntimeInfos.size() == 0)
                                {
                                    return;
                                }
                                // Searches from the end so that, when several entries share
                                // currentActivityName, the newest gets the destroy time; the break
                                // stops at that first match.
                                for(int i = mTraceDetail.activityRuntimeInfos.size() - 1; i >= 0; --i) {
                                    ActivityRuntimeInfo activityRuntimeInfo = mTraceDetail.activityRuntimeInfos.get(i);
                                    if(activityRuntimeInfo != null && activityRuntimeInfo.activityName != null && activityRuntimeInfo.activityName.equals(mTraceDetail.currentActivityName)) {
                                        activityRuntimeInfo.lifeCycleArrayUsedTime[5] = System.nanoTime() / 1000000L - mActivityLifecycleCallback.destroyTime;
                                        break;
                                    }
                                }
                            }
                            break;
                        }
                    }
                    break;
                }
            }catch (Throwable e){}
        }
    }
    
	/**
     * 工作线程
     */
    class MyHandlerThread extends HandlerThread {
		public MyHandlerThread(String name, int priority) {
			super(name, priority);
		}

		@Override
		protected void onLooperPrepared() {
			// Read on the new thread itself, so it is the handler thread's tid, not the caller's.
			mHandlerThreadTid = android.os.Process.myTid();
			// A Handler built with no arguments binds to the current thread's looper, which here
			// is this thread's, so every case below runs off the main thread.
			mThreadHandler = new Handler() {
				public void handleMessage(Message msg) {
					// Everything is inside a catch of Throwable, so one failing message skips only
					// its own remaining steps and leaves the looper running.
					try
					{
						
						switch (msg.what) {
						case MSG_ON_BOOT_END://检测启动是否结束
							if(!mIsBootEndActivity)
								return;
							// Retries every 3000 ms, at most 5 times (about 15 s), while the load
							// time is still 0. After that it commits, starts JIT compilation and
							// notifies, in that order, even if the time is still 0.
							if(mBootActivityLoadTime == 0 && mBootLoadTimeTryCount < 5){
								mBootLoadTimeTryCount++;
								mThreadHandler.sendEmptyMessageDelayed(MSG_ON_BOOT_END, 3000L);
								
							}else{
								commmitBootFinished();
								OnLineMonitorApp.startJitCompilation();
								
								notifyBootFinished();
							}
							break;
						case MSG_ON_BACKBROUND://进入休眠
							// Set first so that messages 2 and 12 stop sampling from now on.
							mIsFullInBackGround = true;
							try {
								mContext.unregisterComponentCallbacks(mMyCallback);
							} catch (Exception ex) {
								ex.printStackTrace();
							}
							try {
								mContext.unregisterReceiver(mBatInfoReceiver);
							} catch (Exception ex) {
								ex.printStackTrace();
							}
							// Drops every pending message, including the periodic 2, 5, 12 and 13,
							// before the final CPU reading.
							mThreadHandler.removeCallbacksAndMessages(null);
							getCpuInfo(true, true, true);
							Map bgCpuInfo = new HashMap();
							// Filled only when a baseline was captured on entering the background;
							// otherwise collectors get an empty map.
							if(mResourceUsedInfoCalBgApp != null && mResourceUsedInfoCalBgApp.systemJiffyTime > 0
									&& mResourceUsedInfoCalBgApp.totalJiffyTime > 0){
								// Each field is turned from its baseline into the growth since
								// entering the background.
								mResourceUsedInfoCalBgApp.pidJiffyTime = mProcessCpuTracker.pidJiffies - mResourceUsedInfoCalBgApp.pidJiffyTime;
								mResourceUsedInfoCalBgApp.totalJiffyTime = mProcessCpuTracker.allJiffies - mResourceUsedInfoCalBgApp.totalJiffyTime;
								mResourceUsedInfoCalBgApp.systemJiffyTime = mProcessCpuTracker.busyJiffies - mResourceUsedInfoCalBgApp.systemJiffyTime;
								int cpuSysRun = (int) (mResourceUsedInfoCalBgApp.pidJiffyTime * 100L / mResourceUsedInfoCalBgApp.systemJiffyTime);
								bgCpuInfo.put("MaxCpuSysRun", mResourceUsedInfoCalBgApp.memStart);
								bgCpuInfo.put("CpuSysRun", cpuSysRun);
								bgCpuInfo.put("MaxCpuSysTotal", mResourceUsedInfoCalBgApp.memEnd);
								bgCpuInfo.put("CpuSysTotal", (int) (mResourceUsedInfoCalBgApp.pidJiffyTime * 100L / mResourceUsedInfoCalBgApp.totalJiffyTime));
							}
							// Collectors are skipped while OnLineMonitorApp.sIsDebug is set.
							if(mOnlineStatistics != null && !OnLineMonitorApp.sIsDebug){
								int numOfStat = mOnlineStatistics.size();
								for(int i = 0 ; i < numOfStat ; i++){
									OnlineStatistics onlineStatistics = mOnlineStatistics.get(i);
									if(onlineStatistics != null)
										onlineStatistics.onGotoSleep(mOnLineStat, mThreadInfoHashMap, bgCpuInfo, mBlockGuardThreadInfo);
								}
							}
							if(mBlockGuardThreadInfo != null){
								mBlockGuardThreadInfo.clear();
							}
							if(mBlockGuardThreadInfoTid != null){
								mBlockGuardThreadInfoTid.clear();
							}
							// gc, runFinalization, gc: objects freed by finalizers are reclaimed
							// in the second pass, so later memory readings are lower.
							try {
								Runtime.getRuntime().gc();
								Runtime.getRuntime().runFinalization();
								Runtime.getRuntime().gc();
							} catch (Throwable  ex) {
								Log.e("OnLineMonitor", "手动执行内存回收异常", ex);
							}
							// With detailed tracing, a snapshot is taken between GC passes under
							// the j flags or after a sleep delay of at least 120000 ms, and the
							// trace is then cleared. Without it, checkMemoryLeack runs instead.
							if(sIsTraceDetail){
								if((TraceDetail.isSleepSnapshotAfterOpen && mTraceDetail.activityOpenedSinceSleep || TraceDetail.isSleepSnapshot || TraceDetail.isThreadStatTrace && OnLineMonitorApp.sToSleepTime >= 120000) && sIsTraceDetail){
									try {
										Runtime.getRuntime().gc();
										Runtime.getRuntime().runFinalization();
										Runtime.getRuntime().gc();
									} catch (Throwable  ex) {
										Log.e("OnLineMonitor", "手动执行内存回收异常", ex);
									}
									mTraceDetail.writeSnapshot(true);
									try {
										Runtime.getRuntime().gc();
										Runtime.getRuntime().runFinalization();
										Runtime.getRuntime().gc();
									} catch (Throwable  ex) {
										Log.e("OnLineMonitor", "手动执行内存回收异常", ex);
									}
								}
								mTraceDetail.clear();
							}else{
								checkMemoryLeack(null);
							}
							mOnLineStat.isFullInBackGround = true;
							notifyOnlineRuntimeStat(52);
							showMessage("开始进入休眠!");
							if(sIsNormalDebug){
								Log.e("OnLineMonitor", "Now go to sleep!");
							}
							break;
						case MSG_NOTIFY_CHANGED://通知监听者
							// Iterates while holding the list's lock, so other code that locks the
							// same list cannot change it during the loop.
							synchronized (mOnLineMonitorNotifyList) {
								int i = mOnLineMonitorNotifyList.size();
								for(int index = 0 ; index < i ; index++){
									OnLineMonitorNotify notify = mOnLineMonitorNotifyList.get(index);
									if (notify == null) {
										continue;
									}
									int priority = msg.arg1;
									long nanoTime =0L;
									long threadTime =0L;
									// When TraceDetail.isListenerTrace is set, each listener's wall time and thread CPU
									// time are measured. A listener taking at least TraceDetail.notifyTraceMinTime ms is
									// added to mTraceDetail.mNotifyCostList, for example start 1000 and end 1250
									// gives calTime 250.
									if (TraceDetail.isListenerTrace) {
										nanoTime = System.nanoTime() / 1000000L;
										threadTime = Debug.threadCpuTimeNanos();
										
									}
									// Listener exceptions are swallowed so that one failing
									// listener cannot stop the others.
									try {
										notify.onLineMonitorNotify(priority,mOnLineStat);
									} catch (Exception ex) {
									}
									if (TraceDetail.isListenerTrace) {
										long endTime = System.nanoTime() / 1000000L;
										long threadTimeE = Debug.threadCpuTimeNanos();
										
										long calTime = (endTime - nanoTime );
										if(calTime >= TraceDetail.notifyTraceMinTime){
											TraceDetail.MethodCost lc = new TraceDetail.MethodCost();
											lc.activityName = mActivityName;
											lc.cpuTime = (threadTimeE - threadTime) /1000000L;
											lc.time = calTime;
											lc.priority = priority;
											lc.methodName = notify.getClass().getName();
											if (mTraceDetail != null) {
												mTraceDetail.mNotifyCostList.add(lc);
											}
											
										}
										
									}
								}
							}
							
							break;
						case MSG_CHECK_APP_IMPORTANCE://前后台切换
							if(mOnLineStat.isInBackGround){
								if(sIsTraceDetail){
									getProgressServiceCount();
								}
								
								// Importance is 400 in the background and 100 in the foreground.
								mOnLineStat.performanceInfo.appProgressImportance = 400;
								mOnLineStat.cpuStat.cpuAlarmInBg = false;
								showMessage("进入背景通知!");
								notifyOnlineRuntimeStat(50);
								notifyBackForGroundListener(1);
								
								// The problem check runs at most once: a score of 300 or more from
								// the false call leads to a call with true and sets detailChecked.
								if(mProblemCheck != null && !mProblemCheck.detailChecked){
									int score = mProblemCheck.check(OnLineMonitorApp.sApplication, false);
									if(score >= 300){
										mProblemCheck.check(OnLineMonitorApp.sApplication, true);
										mProblemCheck.detailChecked = true;
									}
								}
								
								// For each tracked thread with a positive tid that is not
								// multiplexed, reads a 7-slot array. Skipped when
								// mFileSchedIsNotExists is set.
								if(mBlockGuardThreadInfoTid != null && mBlockGuardThreadInfoTid.size() > 0 && !mFileSchedIsNotExists ){
									try
									{
										Iterator<Entry<Integer, ThreadIoInfo>> iterator = mBlockGuardThreadInfoTid.entrySet().iterator();
										while(iterator.hasNext()){
											
											Entry<Integer, ThreadIoInfo> entry = iterator.next();
											ThreadIoInfo threadIoInfo = entry.getValue();
											if(threadIoInfo != null && !threadIoInfo.multiplex){
												final int tid = threadIoInfo.tid;
												if(tid > 0){
													float[] loadAvgs = new float[7];
													getThreadIoWaitAndLoadAvg(tid, loadAvgs);
													threadIoInfo.ioWaitCount = (int)loadAvgs[5];
													threadIoInfo.ioWaitTime = (int)loadAvgs[4];
												}
											}
										}
									}catch(Throwable E){}
								}
								
								if(sIsTraceDetail){
									try {
										Runtime.getRuntime().gc();
										Runtime.getRuntime().runFinalization();
										Runtime.getRuntime().gc();
									} catch (Throwable  ex) {
										Log.e("OnLineMonitor", "手动执行内存回收异常", ex);
									}
									mTraceDetail.writeSnapshot(false);
									try {
										Runtime.getRuntime().gc();
										Runtime.getRuntime().runFinalization();
										Runtime.getRuntime().gc();
									} catch (Throwable  ex) {
										Log.e("OnLineMonitor", "手动执行内存回收异常", ex);
									}
								}
								
								// Set only after the snapshots above, so they still ran in
								// foreground mode.
								mIsInBackGround = true;
								
								
								if(mThreadInfoHashMap != null){
									mThreadInfoHashMap.clear();
								}
								
								// Takes a fresh reading and stores it as the baseline that message
								// 11 later subtracts.
								getCpuInfo(true, true, true);
								if(mResourceUsedInfoCalBgApp == null){
									mResourceUsedInfoCalBgApp = new ResourceUsedInfo();
								}
								mResourceUsedInfoCalBgApp.pidJiffyTime =  mProcessCpuTracker.pidJiffies;
								mResourceUsedInfoCalBgApp.totalJiffyTime =  mProcessCpuTracker.allJiffies;
								mResourceUsedInfoCalBgApp.systemJiffyTime =  mProcessCpuTracker.busyJiffies;
								mResourceUsedInfoCalBgApp.threadStart= (int) mProcessCpuTracker.pidJiffies;
								mResourceUsedInfoCalBgApp.threadEnd= (int) mProcessCpuTracker.allJiffies;
								mResourceUsedInfoCalBgApp.threadMax= (int) mProcessCpuTracker.busyJiffies;
								
								mResourceUsedInfoCalBgApp.memStart = 0;
								mResourceUsedInfoCalBgApp.memEnd = 0;
								
								evaluateSystemPerformance();
								evaluatePidPerformance();
								calculateSystemCheckValue();
								// Stops ANR probing while in the background.
								mCheckAnrCounter = -1;
								
								// Cancels the pending probe, schedules sleep after sToSleepTime,
								// and asks for an immediate sample; arg1 400 skips the throttle in
								// message 2.
								mThreadHandler.removeMessages(MSG_CHECK_ANR);
								mThreadHandler.sendEmptyMessageDelayed(MSG_ON_BACKBROUND, OnLineMonitorApp.sToSleepTime);
								mThreadHandler.sendMessage(mThreadHandler.obtainMessage(MSG_GET_SYSTEM_INFO, 400,500));

							}else{
								
								// The foreground branch only re-scores.
								evaluateSystemPerformance();
								evaluatePidPerformance();
								calculateSystemCheckValue();
								
								mOnLineStat.performanceInfo.appProgressImportance = 100;
							}
							break;
						case MSG_CHECK_ANR://ANR检测
							if(mHandler == null)
								return;
							// Outside 0..2 the probe chain ends without being rescheduled.
							if(mCheckAnrCounter > 2 || mCheckAnrCounter < 0){
								mCheckAnrCounter = -1;
								return;
							}
							long  nowTime = System.nanoTime() / 1000000L;
							// If the probe is still outstanding more than 3000 ms after it was
							// posted, it counts as an ANR. All stacks are collected, and on API
							// levels above 23 the main thread's stack is re-read into the map
							// before the collectors are called.
							if(mIsCheckAnrStat){
								if(nowTime - mCheckAnrTime > ANR_CHECK_INTERVAL){
									mAnrCount++;
									mOnLineStat.performanceInfo.anrCount = mAnrCount;
									if(sIsNormalDebug)Log.e("OnLineMonitor","ANR in "+mActivityName );
									if(mOnlineStatistics != null){
										Map<Thread, StackTraceElement[]> result = Thread.getAllStackTraces();
										if (sApiLevel > 23) {
											if (result != null && mMainThread != null) {
												result.put(mMainThread, mMainThread.getStackTrace());
											}
										}
										int numOfStat = mOnlineStatistics.size();
							    		for(int i = 0 ; i < numOfStat ; i++){
							    			OnlineStatistics onlineStatistics = mOnlineStatistics.get(i);
							    			if(onlineStatistics != null)
							    				onlineStatistics.onAnr(mOnLineStat,mActivityName,result);
							    		}
									}
									notifyOnlineRuntimeStat(60);
								}
							} else {
								// A new probe starts only in the foreground and at least 2000 ms
								// after the last one. It goes to the front of the main queue and
								// is re-checked in 3000 ms; returning here skips the reset below.
								if(mIsCheckAnrStat == false && nowTime - mCheckAnrTime >= 2000L){
									if(!mIsInBackGround){
										mCheckAnrTime = nowTime;
										mIsCheckAnrStat = true;
										mCheckAnrCounter++;

										mHandler.sendMessageAtFrontOfQueue(mHandler.obtainMessage(MSG_CHECK_ANR));
										mThreadHandler.sendEmptyMessageDelayed(MSG_CHECK_ANR, ANR_CHECK_INTERVAL);
										return;
									}
								}
							}
							// The reset path: clears the probe and schedules the next check in
							// 3000 ms.
							mCheckAnrTime = nowTime;
							mIsCheckAnrStat = false;
							mThreadHandler.removeMessages(MSG_CHECK_ANR);
							mThreadHandler.sendEmptyMessageDelayed(MSG_CHECK_ANR, ANR_CHECK_INTERVAL);
							break;
						case MSG_ON_CHECK_ACTIVITY_LOAD://加载时间计算
							if (mLoadTimeCalculate != null) {
								mLoadTimeCalculate.checkLoad(false);
							}
							break;
						case MSG_CHECK_THREAD://定时采集CPU信息
							// Keeps rescheduling itself every TraceDetail.cpuSampleInterval ms only while detailed tracing,
							// TraceDetail.isThreadStatTrace and a non-sleeping state all hold.
							if(sIsTraceDetail && TraceDetail.isThreadStatTrace && !mIsFullInBackGround){
								getCpuInfo(true, true, true);
								mThreadHandler.removeMessages(MSG_CHECK_THREAD);
								mThreadHandler.sendEmptyMessageDelayed(MSG_CHECK_THREAD, TraceDetail.cpuSampleInterval);
							}
							break;
						case MSG_ON_STARTED_BUNDLE://安装Bundle
							onInstallBundler((String)msg.obj, 3);
							break;
						case MSG_UPLOAD_BOOT_PERFORMANCE://提交启动性能数据
							
							if(mBootResourceUsedInfoList == null || mBootResourceUsedInfoList.size() <= 0)
								return;
							
							// Boot samples are handed over under the list lock and cleared
							// afterwards, unless detailed tracing keeps them.
							synchronized (mBootResourceUsedInfoList) {
								int size = mOnlineStatistics.size();
								for(int i = 0;i < size ; i++){
									OnlineStatistics onlineStatistics = mOnlineStatistics.get(i);
									if(onlineStatistics != null)
										onlineStatistics.onBootPerformance(mOnLineStat,mBootResourceUsedInfoList,
												OnLineMonitorApp.sIsCodeBoot,OnLineMonitorApp.sBootExtraType,mBootJiffyTime);
								}
								
								if(!sIsTraceDetail){
									mBootResourceUsedInfoList.clear();
								}
							}
							break;
						case MSG_GET_SYSTEM_INFO://CPU及内存检测
							long now = System.nanoTime() / 1000000;
							long intervalTime  =  now - mLastCPUCheckTime;
							//用户控制检测频率
							int controlInterval = mCpuCheckIntervalControl;
							
							if(mIsFullInBackGround){
								return;
							}

							// The first three samples and the post-background sample (arg1 400)
							// bypass the throttle. Otherwise, with a 1000 ms interval and a last
							// sample 400 ms ago, the message is re-posted 600 ms later.
							if(mSysGetCounter < 3 || msg.arg1 == 400){
								controlInterval = 0;
							}
							if(intervalTime < controlInterval){
								//未到检测间隔,延后检测
								mThreadHandler.removeMessages(MSG_GET_SYSTEM_INFO);
								mThreadHandler.sendEmptyMessageDelayed(MSG_GET_SYSTEM_INFO, (controlInterval - intervalTime));
								return ;
							}
							mThreadHandler.removeMessages(MSG_GET_SYSTEM_INFO);
							mLastCPUCheckTime = now;
							// CPU is refreshed first; the IO, scheduling and score checks below
							// read the values it updates.
							getCpuInfo(true,true,true);
							getFinalizerReferenceQueueSize();
							getCleanerQueueInfo();

							//后台时只在刚进入后台的一分钟内采集内存
							boolean checkingMem = true;
							if (!sIsTraceDetail && mIsInBackGround) {
								long hdt = System.nanoTime() / 1000000L - mUIHiddenTime;
								if (!mIsInBackGround || hdt >= 60 * 1000) {
									checkingMem = false;
								}
							}

							if (checkingMem) {
								getMemInfo(false);
							}
							if(sIsDetailDebug){
								Log.e("OnLineMonitor","SysCPU="+mSysCPUPercent+"%,MyPidCPU="+mMyPidCPUPercent+"%,SysAvgCPUP="+mSysAvgCPUPercent+"%,MyAvgPidCPU="+mMyAvgPidCPUPercent+"%,IoWaitTime="+mProcessCpuTracker.intervalIoWaitJiffies+",AvgIOWaitTime="+mAvgIOWaitTime+",OpenFileCount="+mOpenFileCount);
								Log.e("OnLineMonitor","进程:Io等待="+(mPidIoWaitCount - mPidIoWaitCountOld)+"次, Io等待总时间="+(mPidIoWaitSum - mPidIoWaitSumOld));
								Log.e("OnLineMonitor","进程:调度等待="+(mPidWaitCount - mPidOldWaitCount)+"次, 调度总时间="+(mPidWaitSum - mPidOldWaitSum));
							}
							// The state from before this sample is recorded so that a switch to
							// not-blocked sends stat 12.
							boolean lastIoStat = mIoIsWaitNow || mSchedIsWaitNow;
							// IO counts as blocked when mProcessCpuTracker.ioWaitPercent is 30 or more, or
							// the process IO wait grew by 50 or more.
							if(mProcessCpuTracker.ioWaitPercent < 30 && ((mPidIoWaitSum - mPidIoWaitSumOld) < 50)){
								mIoIsWaitNow = false;
								
							}else{
								showMessage("检测到IO有明显阻塞!");
								mIoIsWaitNow = true;
								notifyOnlineRuntimeStat(20);
							}
							
							// With 4 CPU processes, for example, a 1-minute load of 10.0 or more
							// alone marks scheduling as blocked.
							if((mPidWaitSum - mPidOldWaitSum) >= 500 
									|| (mPidWaitCount - mPidOldWaitCount) >= 2000 
									|| mSystemLoadAvg[0] >= mCpuProcessCount * 2.5f){
								showMessage("检测到线程调度有明显阻塞!");
								mSchedIsWaitNow = true;
								notifyOnlineRuntimeStat(11);
							}else{
								mSchedIsWaitNow = false;
							}
							
							if(lastIoStat && !mSchedIsWaitNow && !mIoIsWaitNow){
								notifyOnlineRuntimeStat(12);
							}
							
							if(mSysAvgCPUPercent>=80 || mMyAvgPidCPUPercent >= 80){
								showMessage("检测到CPU占用过高!System="+mSysCPUPercent+"%, Pid="+mMyPidCPUPercent+"%");
								notifyOnlineRuntimeStat(10);
							}
							
							now = System.nanoTime() / 1000000L;
							mOldSystemRunningScore = mSystemRunningScore;
							mOldMyPidScore = mMyPidScore;
							evaluateSystemPerformance();
							evaluatePidPerformance();
							// In the foreground, on each sample 5 s or more after the last 10 s
							// check, a bad reading increments the counter; at 3 it sets
							// isLowPerformance once and bumps the counter to 4. The < 4 guard then
							// ends these checks. For example, a device score of 70 with an average
							// system score of 45 counts as bad.
							if(!mIsInBackGround){
								if(mPerformanceBadTimes < 4 && ((now - mPerformanceCheckTimes) >= 5000)){
									if(mDevicesScore > 60 && (mAvgSystemRunningScore<=50 || mAvgMyPidScore <= 50)){
										mPerformanceBadTimes++;
									}else if(((mAvgSystemRunningScore - mAvgMyPidScore) >= 25)){
										mPerformanceBadTimes++;
									}else if( mAvgSystemRunningScore<=40 || mAvgMyPidScore <= 40){
										mPerformanceBadTimes++;
									}
									
									if(mPerformanceBadTimes >= 3 && !mOnLineStat.performanceInfo.isLowPerformance){
										mPerformanceBadTimes ++;
										mOnLineStat.performanceInfo.isLowPerformance = true;
										showMessage("检测到设备性能低下!");
										notifyOnlineRuntimeStat(35);
									}
								}
							}
							// Every 10 s: a drop of 10 or more in either score sends stat 30.
							// After a drop, a rise of 10 or more sends stat 31 and clears the
							// flag.
							if(((now - mPerformanceCheckTimes) >= 10000 )){
								if((mOldSystemRunningScore - mSystemRunningScore < 10 && mOldMyPidScore - mMyPidScore < 10)){
									if(mPerformanceDecined && (((mSystemRunningScore - mOldSystemRunningScore) >= 10) || (mMyPidScore - mOldMyPidScore >= 10))){
										showMessage("检测到性能开始回升!");
										notifyOnlineRuntimeStat(31);
										mPerformanceDecined = false;
									}
									
								}else{
									notifyOnlineRuntimeStat(30);
									showMessage("检测到性能快速下降!");
									mPerformanceDecined = true;
								}
								mPerformanceCheckTimes = now;
							}
							
							mThreadHandler.removeMessages(MSG_GET_SYSTEM_INFO);
							int nextDelay = mCpuCheckIntervalControl;
							
							// In the background the next sample is 300 times further away.
							if(mIsInBackGround){
								nextDelay *= 300;
							}
							mThreadHandler.sendEmptyMessageDelayed(MSG_GET_SYSTEM_INFO, nextDelay);
							if(sIsDetailDebug){
								Log.e("OnLineMonitor","SystemScore="+mDevicesScore+",SystemRunningScore="+mSystemRunningScore+",MyPidScore="+mMyPidScore);
							}
							int notifyType = -1;
							boolean needCollect = false;
							String notifyMessage = null;
							// Low memory, or a trim level of 15 or more other than 20, gives type
							// 1; level 20 gives type 2 instead.
							if(mIsLowMemroy || (mTrimMemoryLevel != 20 && mTrimMemoryLevel >= 15)){
								notifyType = 1;
								if(mOnLineStat.isInBackGround){
									needCollect = true;
								}
								if(mIsLowMemroy){
									notifyMessage = "LowMemroy";
								}
							}
							if(mTrimMemoryLevel == 20){
								notifyType = 2;
							}
							
							if(mOldTrimMemoryLevel != mTrimMemoryLevel && mTrimMemoryLevel != 0  && mTrimMemoryLevel != 20){
								mOldTrimMemoryLevel = mTrimMemoryLevel;
							}
							// Thresholds scale with total available memory. With a total of 2000,
							// avaMax is 100 and avaMid is 200, so type 5 needs available memory of
							// 50 or less and type 3 needs 100 or less; Java usage of 95% or 85%
							// triggers them on its own.
							int avaMax = (int)mOnLineStat.deviceInfo.deviceTotalAvailMemory / 20;
							int avaMid = (int)mOnLineStat.deviceInfo.deviceTotalAvailMemory / 10;
							if(mJavaUsedMemoryPercent >= 95 || (mAvailMemory <= avaMax && mAvailMemory <= 50)){
								notifyType = 5;
								needCollect = true;
								showMessage("内存严重不足，即将发生OOM!");
								if(mJavaUsedMemoryPercent >= 95){
									notifyMessage = "Java95";
								}else if(mTrimMemoryLevel >= 15 || mIsLowMemroy){
									notifyMessage = "Total95";
								}
							}else if(mJavaUsedMemoryPercent >= 85 || (mAvailMemory <= avaMid && mAvailMemory <= 100)){
								notifyType = 3;
								needCollect = true;
								showMessage("内存使用过高,可用内存不足!");
								if(mJavaUsedMemoryPercent >= 85){
									notifyMessage = "Java85";
								}else if(mTrimMemoryLevel >= 15 || mIsLowMemroy){
									notifyMessage = "Total90";
								}
							}
							mOnLineStat.memroyStat.memoryAlert = needCollect;
							// Collectors and listeners hear only about a change of memory state,
							// not about the same state again.
							if(notifyType >= 0 && mOldMemoryNotify != notifyType){
								mOldMemoryNotify = notifyType;
								if(notifyMessage != null && mOnlineStatistics != null){
									// Builds a ';'-joined chain of activity names, each cut at
									// '@', going from the highest index down.
									StringBuilder activityChain = new StringBuilder(150);
									if(mActivityLifecycleCallback.mOpenActivityList != null){
										for(int i = mActivityLifecycleCallback.mOpenActivityList.size() ; i >= 0 ; i--){
											try
											{
												String activity = mActivityLifecycleCallback.mOpenActivityList.get(i);
												if(activity != null)
													activity = activity.substring(0, activity.indexOf('@'));
												activityChain.append(activity).append(';');
											}catch(Throwable E){}
										}
									}
									int size = mOnlineStatistics.size();
									for(int i = 0;i < size ; i++){
										OnlineStatistics onlineStatistics = mOnlineStatistics.get(i);
										if(onlineStatistics != null)
											onlineStatistics.onMemoryProblem(mOnLineStat,notifyMessage, mActivityName,activityChain.toString(),null);
									}
								}
								
								if(mTraceDetail != null){
									if(notifyType == 5){
										showMessage("OOM预警,内存使用接近极限!");
									}else if(notifyType == 3){
										showMessage("内存使用过高,可用内存不足!");
									}else if(mTrimMemoryLevel != 0){
										showMessage(mTraceDetail.trimMemoryText());
									}
								}
								notifyOnlineRuntimeStat(notifyType);
							}
							if(sIsDetailDebug){
								Log.e("OnLineMonitor","设备剩余内存="+mAvailMemory+",进程使用内存="+mTotalUsedMemory+",JavaUsed="+mDalvikPss+",JavaUsedPercent="+mJavaUsedMemoryPercent+"%,NativeHeap="+mNativeHeapPss);
							}
							
							// checkToStopPerformance is called only in the foreground.
							if(!mIsInBackGround){
								checkToStopPerformance(now);
							}
							break;
						case MSG_HOOK_METHOD://开始Trace
							mTraceDetail.startBootMethodTrace();
							break;
						}
						
					}catch(Throwable E){
						E.printStackTrace();
					}
				}
			};
			// Called after mThreadHandler exists, so it may post messages.
			onHandlerThreadPrepared();
			
			// The first ANR probe runs 5 s after start, unless one is already queued.
			if(!mThreadHandler.hasMessages(MSG_CHECK_ANR)){

				mCheckAnrTime = System.nanoTime() / 1000000L;
				mThreadHandler.sendEmptyMessageDelayed(MSG_CHECK_ANR, 5000);
			}
			
			if(sIsTraceDetail){
				mThreadHandler.sendEmptyMessageDelayed(MSG_CHECK_THREAD, TraceDetail.cpuSampleInterval);
			}
			mThreadHandler.sendEmptyMessageDelayed(MSG_COMMIT_DEVICE_INFO, 2000);
			// Lowers the monitor thread's priority on devices scoring below 60.
			if(mDevicesScore < 60)
				android.os.Process.setThreadPriority(sThreadPriorty+1);
			
		}
    }


	/*
	 * Watches this app process at runtime from a dedicated handler thread. That thread runs a
	 * message-driven loop: it samples CPU, IO wait, scheduling delay and memory; probes the main
	 * thread for stalls; handles foreground/background switches, sleep and the end of boot; and
	 * reports to the OnlineStatistics collectors and OnLineMonitorNotify listeners. Nearly all state
	 * is kept in instance fields that only the handler thread rewrites, and the volatile fields carry
	 * values between threads. mThreadHandler exists only after MyHandlerThread.onLooperPrepared has
	 * run, so no message can be posted before the thread's looper is ready.
	 */


	/*
	 * Holds the monitor's shared state: a worker-thread handler, the latest trim-memory level, a
	 * millisecond timestamp, debug flags, the API level and an OnLineStat snapshot. It also declares
	 * the listener interfaces through which foreground and background switches, activity lifecycle and
	 * load events, boot completion and smoothness samples are reported. MyCallback records memory
	 * pressure into mOnLineStat and posts messages 2 and 8 to mThreadHandler, so that handler must be
	 * non-null before any memory callback arrives.
	 */

    // Prefers the platform or support ArrayMap, falling back to HashMap.
    static Map createArrayMap() {
        Map arrayMap = null;
        try {
            // Any failure of the reflective lookup, such as the class being absent, is swallowed
            // and leaves arrayMap null.
            if (sApiLevel >= 19)
                arrayMap = (Map) Class.forName("android.util.ArrayMap").newInstance();
            else
                arrayMap = (Map) Class.forName("android.support.v4.util.ArrayMap").newInstance();
        } catch (Throwable e) { }

        // Ensures the method never returns null.
        if (arrayMap == null) arrayMap = new HashMap();

        return arrayMap;
    }

    public interface OnDesignatedActivityName {
    }

    public class MyCallback implements android.content.ComponentCallbacks2 {

        @Override
        public void onConfigurationChanged(Configuration newConfig) {        }

        @Override
        public void onLowMemory() {

            // Only sets the flag here; the worker thread is told through message 2.
            mOnLineStat.memroyStat.isLowMemroy = true;

            mThreadHandler.sendEmptyMessage(MSG_GET_SYSTEM_INFO);
        }

        @Override
        public void onTrimMemory(int level) {

            // The level is stored both in this field and in the OnLineStat memory stats.
            mTrimMemoryLevel = level;

            mCheckAnrTime = System.nanoTime()/1000000;

            if (sIsDetailDebug || sIsTraceDetail) Log.e("OnLineMonitor", "onTrimMemory. Level=" + level);

            mOnLineStat.memroyStat.trimMemoryLevel = level;

            // Reschedule message 8: sooner for background-level trims, later for the rest.
            if (level != TRIM_MEMORY_UI_HIDDEN) {
                // Reached for every level except TRIM_MEMORY_UI_HIDDEN, which leaves any pending
                // message 8 as it was.
                if (level == TRIM_MEMORY_BACKGROUND
                        || level == TRIM_MEMORY_COMPLETE
                        || level == TRIM_MEMORY_MODERATE) {
                    // Removing first keeps a single pending message 8, so repeated trims restart
                    // the delay; MODERATE trims at 0s and 2s fire message 8 once, at 5s.
                    mThreadHandler.removeMessages(MSG_CHECK_APP_IMPORTANCE);
                    mThreadHandler.sendEmptyMessageDelayed(MSG_CHECK_APP_IMPORTANCE, 3000);
                } else {
                    mThreadHandler.removeMessages(MSG_CHECK_APP_IMPORTANCE);
                    mThreadHandler.sendEmptyMessageDelayed(MSG_CHECK_APP_IMPORTANCE, 5000);
                }
            }

            // Message 2 is posted immediately for every level, the same as onLowMemory does.
            mThreadHandler.sendEmptyMessage(MSG_GET_SYSTEM_INFO);
        }
    }

}
