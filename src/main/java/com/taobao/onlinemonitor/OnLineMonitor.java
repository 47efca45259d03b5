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

import android.app.Activity;
import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Handler;
import android.os.MessageQueue;
import android.util.Log;
import android.view.ViewTreeObserver;
import java.io.Serializable;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ThreadPoolExecutor;

public class OnLineMonitor
{


	public static final int ANR_CHECK_INTERVAL=3000;


	
	static final int MSG_CHECK_ANR=5;

	protected MyHandlerThread mHandlerThread=new MyHandlerThread(TAG, 0);
	protected int mHandlerThreadTid;
	static OnLineMonitor sOnLineMonitor;
	static String  sOnLineMonitorFileDir;

	/**
	 * Serializable per-thread I/O record, stored by string key in mBlockGuardThreadInfo and by tid
	 * in mBlockGuardThreadInfoTid.
	 */
	public static class ThreadIoInfo implements Serializable
	{
		public String name;
		public String activityName;
		public String methodName;
		public long id;
		public int tid;
		public int readWriteTimes;
		public int readTimes;
		public int writeTimes;
		public int netTimes;
		public int nice;
		public int ioWaitCount;
		public int ioWaitTime;
		public String stacks;
		public long useTime;
		public boolean multiplex;
	}

	/**
	 * Receives the battery fields at the end of each battery broadcast and is the stat object
	 * handed to the listener interfaces below.
	 */
	OnLineStat mOnLineStat=new OnLineStat();


	protected SmoothDetailDataNotify mSmoothDetailDataNotify;
	/**
	 * Receives detailed smoothness data: the notify code, the shared stat object, assumed and
	 * actual total times, and running scores.
	 */
	public static interface SmoothDetailDataNotify{
		public void onSmoothDetailNotify(int what,OnLineStat onLineStat,long assumeTotalTimes,long totalTimes,short runningTotalScore,short[] mRunningScoreArray);
	}
	public  interface OnLineMonitorNotify{
         public  void  onLineMonitorNotify(int type,OnLineStat monitorStat);
	}

	int mLastNotifyType=-1;

	protected ArrayList<OnLineMonitorNotify> mOnLineMonitorNotifyList=new ArrayList<OnLineMonitor.OnLineMonitorNotify>(20);

	protected ArrayList<OnBackForGroundListener> mOnBackForGroundListener=new ArrayList<OnLineMonitor.OnBackForGroundListener>(20);

	
	protected LoadTimeCalculate  mLoadTimeCalculate ; 
	protected  SmoothCalculate    mSmoothCalculate;
	static int  sThreadPriorty=0;
	protected boolean mIsOnTouch=false;
	short  mLayoutTimes;

	/**
	 * Each callback receives the activity plus the shared stat object; onActivityIdle corresponds
	 * to the idle point the IdleHandler detects.
	 */
	public static  interface OnActivityLifeCycle{
		
		
		public abstract void onActivityCreate(Activity activity, OnLineStat 	onLineStat);
		public abstract void onActivityStarted(Activity activity, OnLineStat 	onLineStat);
		public abstract void onActivityResume(Activity activity, OnLineStat 	onLineStat);
		public abstract void onActivityPaused(Activity activity, OnLineStat 	onLineStat);
		public abstract void onActivityStoped(Activity activity, OnLineStat 	onLineStat);
		public abstract void onActivityDestroyed(Activity activity, OnLineStat 	onLineStat);
		public abstract void onActivityIdle(Activity activity, OnLineStat 	onLineStat);
	}

	public static  interface OnBackForGroundListener{

		/**
		 * 切换到后台
		 */
		public abstract void onToggleBackGround();
		/**
		 * 切换到前台
		 */
		public abstract void onToggleForGround();

		/**
		 * 刚刚切换到后台
		 */
		public abstract void onJustToggleBackGround();
		/**
		 * 刚刚切换到前台
		 */
		public abstract void onJustToggleForGround();
	}
	protected ArrayList<OnActivityLifeCycle> mOnActivityLifeCycleList=new ArrayList<OnActivityLifeCycle>();
	public static  interface OnBootFinished{


		public abstract void onBootFinished(OnLineStat 	onLineStat);

	}
	protected ArrayList<OnBootFinished> mOnBootFinishedList=new ArrayList<OnBootFinished>();

	
	public static  interface OnCheckViewTree{
		public  abstract void onCheckViewTree(OnLineStat    stat,Activity activity,int activityId);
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

    public static interface OnAccurateBootListener
    {
        public void OnAccurateBootFinished(OnLineStat stat,int accurateBootTime);
    }

    protected ArrayList<OnAccurateBootListener> mOnAccurateBootListener=new ArrayList<OnAccurateBootListener>();


	short  mTest;
	ActivityLifecycleCallback mActivityLifecycleCallback;
	 float mCpuMaxFreq;
	 int mGpuScore;
	 
	 
	 
	 
	short  mCpuProcessCount;
    
    boolean mIsActivityColdOpen=true;


	MessageQueue  mMessageQueue;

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
     * Once true, the IdleHandler stops measuring and stays registered without doing work.
     */
    boolean  mIsIdleGeted;
    
    int mMaxCanUseJavaMemory;
    int mJavaHeapLimitMemory;
    //用户在AndroidManifest.xml中设置是否可以申请大Java内存
	int mJavaHeapLimitLargeMemory;
	String mOpenGlVersion;
	
    int  mRemainAvailMemory;
    long mDeviceTotalMemory;
    long mAvailMemory;
    //当前java内存，定期更新
    long mDalvikPss;
    long mDalvikHeapSize;
    long mDalvikFree;
    long mDalvikAllocated;
    long mMemoryThreshold=0;
    boolean mIsRooted=false;
    


    int  mOldThreadCount=0;
    int mThreadCount=0;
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
    int  mMajorFault;
    int  mOldMajorFault;

    int  mTrimMemoryLevel;
    int  mOldTrimMemoryLevel=-1;
    int mOldMemoryNotify;
    boolean  mIsInBackGround;
    Handler  mHandler;
    Handler  mThreadHandler;

    long mTotalUsedMemory;
    long mJavaUsedMemoryPercent;
    long mNativeHeapPss;
    long mNativeHeapSize;
    long mGraphicsSize;
    long mNativeHeapAllocatedSize;
    int  mTotalGcCount;
    int  mStartGcCount;
    int  mBlockingGCCount;
    int  mStartBlockingGCCount=-1;
    long mTotalBlockingGCTime;
    long mStartBlockingGCTime=-1;
    boolean mIsCheckPerfromanceRunning=true;
    String mActivityName;
    ActivityManager.MemoryInfo mMemoryInfo=new ActivityManager.MemoryInfo();
    /**
     * Tracks CPU use for this process only, built from its own pid.
     */
    ProcessCpuTracker mProcessCpuTracker=new ProcessCpuTracker(android.os.Process.myPid());
    Class mClassFragmentActivity;
    Method mGetSupportFragmentManager;
    float mPidWaitSum;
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
	long  mLastCPUCheckTime;
	 static final String TAG="OnLineMonitor";
	 
	
	 public  static  boolean  sIsNormalDebug =false;
	 public  static  boolean  sPerformanceLog =true;

	public  static  boolean  sIsDetailDebug =false;

	public  static  boolean  sIsTraceDetail =false;
	int   mInitRunningProgress=-1;
	int   mInitRunningService=-1;
    int   mRunningProgress;
    int   mRunningService;
    boolean  mIsLowMemroy;
	long mUIHiddenTime;
    long  mCheckAnrTime;
    boolean mIsCheckAnrStat;
	volatile int   mCheckAnrCounter;
    
    int mAnrCount;
    int mOldAnrCount;
    
    int   mSysAvgCPUPercent;
    int   mMyAvgPidCPUPercent;
	int   mSysCPUPercent;
	int   mMyPidCPUPercent;
	
	int   mTotalSysCPUPercent;
	int   mTotalMyPidCPUPercent;
	int   mTotalIOWaitTime;
	int   mAvgIOWaitTime;

	boolean   mFileSchedIsNotExists;

    short  mIoWiatCount;

	long mTestSleepTime;
	long mTestForTime;
	
	
	 /**
	  * Read once when the class loads.
	  */
	 static int sApiLevel = Build.VERSION.SDK_INT; 
	 volatile 	 int   mAppProgressImportance=100;
	 short  mMyPidScoreTestCounter;
	 short  mSysScoreTestCounter;
	 short    mSystemRunningTotalScore;
	 short    mMyPidTotalScore;
	 
	 short    mAvgMyPidScore;
	 short    mAvgSystemRunningScore;
	 short    mFirstSystemRunningScore;
	 short    mMaxSystemRunningScore;
	 short    mMinSystemRunningScore;
	 short    mMaxPidRunningScore;
	 short    mMinPidRunningScore;
	 
	 int      mTotalPidRunningScore;
	 int      mTotalPidRunningScoreCount;
	 int      mTotalSysRunningScore;

	int      mTotalSysRunningScoreCount;
	 
	 
	 int     mStatusBarHeight;
	 
	 short mDevicesScore;
	 short    mSystemRunningScore;
	 short    mMyPidScore;
	 
	 short    mOldSystemRunningScore;
	 boolean  mPerformanceDecined;
	
	
	 short  mOldMyPidScore;
	 
	 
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

	long  mFirstMobileRxBytes=-1;
	long  mFirstMobileTxBytes;

	long  mFirstTotalRxBytes;
	long  mFirstTotalTxBytes;

	boolean mIsInitedActivity=false;
	int   mPerformanceBadTimes;
	long  mPerformanceCheckTimes;
	int   mMyPid=android.os.Process.myPid();
	int   mPidIoWaitSum;
	int   mPidIoWaitSumOld;
	int   mPidIoWaitCount;
	int   mPidIoWaitCountOld;
	float mPidPerCpuLoad;
	int   mPidIoWaitSumAvg;
	float mPidPerCpuLoadAvg;
	int   mPidIoWaitSumStart;
	int   mPidIoWaitCountStart;
	float mPidPerCpuLoadStart;
	int   mPidIoWaitSumInit=-1;
	int   mPidIoWaitCountInit;
	float mPidPerCpuLoadInit;
	int   mPidIoWaitSumLast;
	int   mPidIoWaitCountLast;
	float mPidPerCpuLoadLast;
	int   mPidIoWaitTotal;
	float mPidPerCpuLoadTotal;
	boolean mIsFullInBackGround=true;
	Method mThreadStats;
	Method mGetStackTraceById;
	Class<?> mDmVmInternalClazz;
	int   mRuntimeThreadCount;
	int   mRunningThreadCount;
	int   mMaxRuntimeThreadCount;
	int   mMaxRunningThreadCount;
	long  mBootEndTime;
	int   mBootUsedTime;
	int   mBootTotalTime;
	ArrayList<OnlineStatistics> mOnlineStatistics=new ArrayList<OnlineStatistics>();
	TraceDetail mTraceDetail;
	ActivityRuntimeInfo mActivityRuntimeInfo;
	ActivityRuntimeInfo mActivityTraceRuntimeInfo;
	Method mGetTotalUss;
	HashMap<String, ThreadInfo> mThreadInfoHashMap=new HashMap<String, ThreadInfo>(512);
	HashMap<Integer, ThreadInfo> mThreadInfoTidHashMap=new HashMap<Integer, ThreadInfo>(512);
	/**
	 * Minimum gap in milliseconds before the IdleHandler advances its idle mark, so the mark moves
	 * about once every 100 ms.
	 */
	int   mIdleCheckIntervalControl=100;
	int   mCpuCheckIntervalControl=1000;
	long  mLastThreadPoolCheckTime=0;
	int   mColdBootOffsetTime=1000;
	volatile int mLastTimeThreadCount;
	volatile boolean mIsBootEndActivity;
	volatile boolean mIsInBootStep=true;
	int   mBootActivityLoadTime;
	int   mBootLoadTimeTryCount;
	int   mBootStartActivityTime;
	Class<?> mClassCleaner;
	Class<?> mClassFinalizer;
	EvaluateScore mEvaluateScore;
	boolean mIsDeviceSampling=true;
	boolean mInited;
	HardWareInfo mHardWareInfo;
	HashMap<String, Integer> mActivitysMap=new HashMap<String, Integer>(64);
	/**
	 * Weak keys let objects, thread pools and bitmaps be collected while they are being tracked; a
	 * collected key drops its entry.
	 */
	WeakHashMap<Object, Object> mLeakMemoryWeakMap=new WeakHashMap<Object, Object>(64);
	WeakHashMap<ThreadPoolExecutor, String> mWeakCheckedThreadPool=new WeakHashMap<ThreadPoolExecutor, String>(64);
	WeakHashMap<Bitmap, String> mWeakBitmapHashMap=new WeakHashMap<Bitmap, String>(64);
	ViewTreeObserver.OnGlobalLayoutListener mOnGlobalLayoutListener;
	/**
	 * Concurrent maps so I/O records can be read and written from several threads; they reject
	 * null keys and values.
	 */
	ConcurrentHashMap<String, ThreadIoInfo> mBlockGuardThreadInfo=new ConcurrentHashMap<String, ThreadIoInfo>();
	ConcurrentHashMap<Integer, ThreadIoInfo> mBlockGuardThreadInfoTid=new ConcurrentHashMap<Integer, ThreadIoInfo>();
	long  mBootJiffyTime=0;
	ProblemCheck mProblemCheck;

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
					notifyOnActivityLifeCycleList(mActivityLifecycleCallback.mCurrentActivity, 0);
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
				mBatteryTemp = (int) intent.getIntExtra("temperature", 0);
				mBatteryStatus = intent.getIntExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_UNKNOWN);
				mBatteryHealth = intent.getIntExtra(BatteryManager.EXTRA_HEALTH, BatteryManager.BATTERY_HEALTH_UNKNOWN);


				if(mInitBatteryPercent<0)
				{
                   mInitBatteryPercent=mBatteryPercent;
				}

				// Low means at most 15 and not charging. While this holds, successive broadcasts
				// flip mBatteryLowStat, and code 40 is sent only on the flip to true.
				if(mBatteryStatus!=BatteryManager.BATTERY_STATUS_CHARGING&&level <= 15) {
					if(!mBatteryLowStat)
					{
						mBatteryLowStat=true;
						showMessage("电池电量低!");
						notifyOnlineRuntimeStat(40);
					}
					else
					{
						mBatteryLowStat=false;
					}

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
	    
	
	 

	
boolean mIoIsWaitNow;
boolean mSchedIsWaitNow;

int     mSysGetCounter;
int     mBgCpuTresholdCounter;
/**
 * Three slots for the system load averages.
 */
float[]  mSystemLoadAvg=new float[3];
  ActivityManager  mActivityManager;
    
    
    
  
    MyCallback mMyCallback;


	volatile Context   mContext;
	volatile Context   mApplicationContext;

	

	
	Thread mMainThread;

	ResourceUsedInfo mResourceUsedInfoCalBgApp;
	/**
	 * Presized to 100 entries for resource samples taken during boot.
	 */
	protected ArrayList<ResourceUsedInfo> mBootResourceUsedInfoList=new ArrayList<ResourceUsedInfo>(100);

	HashMap<String, Integer> mActivitysHotOpenMap=new HashMap<String, Integer>(64);

}
