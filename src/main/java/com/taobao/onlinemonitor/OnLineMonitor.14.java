/*
 * Watches this app process at runtime from a dedicated handler thread. That thread runs a
 * message-driven loop: it samples CPU, IO wait, scheduling delay and memory; probes the main
 * thread for stalls; handles foreground/background switches, sleep and the end of boot; and
 * reports to the OnlineStatistics collectors and OnLineMonitorNotify listeners. Nearly all state
 * is kept in instance fields that only the handler thread rewrites, and the volatile fields carry
 * values between threads. mThreadHandler exists only after MyHandlerThread.onLooperPrepared has
 * run, so no message can be posted before the thread's looper is ready.
 */
package com.taobao.onlinemonitor;
import android.content.Context;
import android.os.Build;
import android.os.Debug;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.util.Log;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;
import java.util.concurrent.ConcurrentHashMap;

public class OnLineMonitor {
	/**
	 * sIsNormalDebug gates the Log.e lines for ANRs and sleep; sIsDetailDebug gates the per-sample
	 * CPU and memory logs in message 2.
	 */
	public static boolean sIsNormalDebug = false;
	public static boolean sIsDetailDebug = false;
	
	/**
	 * Turns on detailed tracing: extra GC passes and mTraceDetail snapshots on background and
	 * sleep, the periodic message 12, keeping boot samples after they are committed, and memory
	 * sampling for the whole background period.
	 */
	public static boolean sIsTraceDetail = false;
	
	static int sApiLevel = Build.VERSION.SDK_INT;
	/**
	 * The base priority; when mDevicesScore is below 60 the handler thread runs at this value plus
	 * one, which Android treats as a lower priority.
	 */
	static int sThreadPriorty = android.os.Process.THREAD_PRIORITY_DEFAULT;
	
    MyCallback mMyCallback;
    
    /**
     * The main-thread side of the ANR probe: message 5 is posted to it at the front of its queue,
     * and while it is null, message 5 on the handler thread does nothing.
     */
    Handler mHandler;
    volatile Context mContext;
    /**
     * Created inside onLooperPrepared on the monitor thread, so it stays null until that thread's
     * looper is running.
     */
    Handler mThreadHandler;
    
    protected int  mHandlerThreadTid;
    /**
     * Collectors that receive sleep, ANR, boot and memory reports; they are walked by index and
     * null entries are skipped.
     */
    ArrayList<OnlineStatistics> mOnlineStatistics = new ArrayList<OnlineStatistics>();
    
    String mActivityName;
    Thread mMainThread;
    h mProcessCpuTracker = new h(android.os.Process.myPid());
    /**
     * Recomputed on every message-2 sample. Their OR from before the update decides whether the
     * recovery stat 12 is sent.
     */
    boolean mIoIsWaitNow;
    boolean mSchedIsWaitNow;
    
    int  mSysGetCounter;
    /**
     * Slot 0 is compared against mCpuProcessCount * 2.5 to detect scheduling overload.
     */
    float[] mSystemLoadAvg = new float[3];
    
    /**
     * Current and previous scheduling-wait totals and counts; each sample looks only at current
     * minus old. For example, a sum of 1200 against an old sum of 600 gives 600, which is at least
     * 500, so scheduling is flagged as blocked.
     */
    float mPidWaitSum;
    float mPidOldWaitSum;
    int mPidWaitCount;
    int mPidOldWaitCount;
    short mCpuProcessCount;
    long   mAvailMemory;
    long   mTotalUsedMemory;
    boolean mIsLowMemroy;
    int  mTrimMemoryLevel;
    /**
     * Starts at -1 so that the first non-zero level other than 20 is recorded.
     */
    int  mOldTrimMemoryLevel = -1;
    /**
     * The last memory notifyType that was sent. A type is sent only when it differs from this
     * value, so a repeat of the same state does not notify again.
     */
    int  mOldMemoryNotify;
    
    long   mDalvikPss;
    long   mNativeHeapPss;
    long   mJavaUsedMemoryPercent;
    
    boolean mIsInBackGround;
    /**
     * A timestamp in nanoTime/1e6 milliseconds; message 2 measures the 60 s background memory
     * window from it.
     */
    long mUIHiddenTime;
    /**
     * Probe state: mCheckAnrTime is when the last probe started, and mIsCheckAnrStat stays true
     * while a probe is outstanding. Probing stops once mCheckAnrCounter is above 2 or negative,
     * and entering the background sets it to -1. The counter is volatile so a value written on
     * another thread is seen here.
     */
    long mCheckAnrTime;
    boolean mIsCheckAnrStat;
    volatile int  mCheckAnrCounter;
    int  mOpenFileCount;
    
    
    int  mAnrCount;
    
    /**
     * Averaged and instantaneous CPU percentages. An average of 80 or more raises stat 10; the
     * instantaneous values are only shown in messages and logs.
     */
    int   mSysAvgCPUPercent;
    int   mMyAvgPidCPUPercent;
    
    int   mSysCPUPercent;
    int   mMyPidCPUPercent;
    
    int   mAvgIOWaitTime;
    boolean mFileSchedIsNotExists;
    protected ArrayList<OnLineMonitorNotify> mOnLineMonitorNotifyList = new ArrayList<OnLineMonitor.OnLineMonitorNotify>(20);
    
    OnLineStat mOnLineStat = new OnLineStat();
    int mPidIoWaitSum;
    int mPidIoWaitSumOld;
    int mPidIoWaitCount;
    int mPidIoWaitCountOld;
    
    /**
     * Scores from evaluateSystemPerformance/evaluatePidPerformance. The mOld* copies are taken
     * just before each re-evaluation so a change of 10 points either way can be detected.
     */
    short mAvgMyPidScore;
    short mAvgSystemRunningScore;
    short mDevicesScore;
    short mSystemRunningScore;
    short mMyPidScore;
    
    short mOldSystemRunningScore;
    short mOldMyPidScore;
    
    /**
     * mPerformanceCheckTimes is the time of the last finished sample; the 5 s and 10 s performance
     * checks are measured from it.
     */
    long  mPerformanceCheckTimes;
    int   mPerformanceBadTimes;
    boolean mPerformanceDecined;
    
    //检测是否是完全触发进入后台
    boolean mIsFullInBackGround = true;
    /**
     * The time of the last full CPU sample, used to throttle message 2 to
     * mCpuCheckIntervalControl.
     */
    long mLastCPUCheckTime;
    a mActivityLifecycleCallback;
    
    j mTraceDetail;
    g mProblemCheck;
    /**
     * Passed to collectors when the app goes to sleep and cleared on each switch to the
     * background.
     */
    HashMap<String ,ThreadInfo> mThreadInfoHashMap = new HashMap<String, ThreadInfo>(512);
    /**
     * Holds the counters captured on entering the background; at sleep they are turned into
     * deltas. memStart and memEnd are reset to 0 at capture.
     */
    ResourceUsedInfo mResourceUsedInfoCalBgApp;
    
    /**
     * Milliseconds between samples; in the background the delay is multiplied by 300, so 1000
     * becomes 300000 ms.
     */
    int mCpuCheckIntervalControl = 1000;
    public interface OnLineMonitorNotify
	{
		/**
		 * paramNum receives arg1 of message 4 unchanged.
		 */
		public void onLineMonitorNotify(int paramNum, OnLineStat stat);
	}
	/**
	 * Per-thread IO record. On entering the background, ioWaitTime and ioWaitCount are filled from
	 * slots 4 and 5 of the load-average array, except for entries with multiplex set.
	 */
	public static class ThreadIoInfo implements Serializable{
		public String name;
		public int tid;
		public long id;
		public String stacks;
		public String methodName;
		public String activityName;
		public boolean multiplex;
		public long useTime ;
		public int readTimes ;
		
		public int writeTimes ;
		public int readWriteTimes ;
		public int netTimes ;
		
		public int ioWaitTime ;
		public int ioWaitCount ;
		public int nice ;
	}
    /**
     * Boot samples. Message 19 locks this list while it hands the samples to collectors and clears
     * it.
     */
    protected ArrayList<ResourceUsedInfo> mBootResourceUsedInfoList;
    {
    	// Runs before every constructor, so the list is never null unless it is reassigned later.
    	mBootResourceUsedInfoList = new ArrayList<ResourceUsedInfo>(100);
    }
    /**
     * Zero means the boot load time is not known yet; message 13 waits for it.
     */
    int mBootActivityLoadTime;
    protected e mLoadTimeCalculate;
    /**
     * Message 13 returns at once while this is false.
     */
    volatile boolean mIsBootEndActivity;
    int mBootLoadTimeTryCount;
    /**
     * The same IO records keyed by name and by tid; both maps are cleared at sleep so the next
     * session starts empty.
     */
    ConcurrentHashMap<String, ThreadIoInfo> mBlockGuardThreadInfo = new ConcurrentHashMap<String, ThreadIoInfo>();
    ConcurrentHashMap<Integer, ThreadIoInfo> mBlockGuardThreadInfoTid = new ConcurrentHashMap<Integer, ThreadIoInfo>();
    
    long mBootJiffyTime = 0;
    
    class MyHandlerThread extends HandlerThread {
		public MyHandlerThread(String paramString, int paramInt) {
			super(paramString, paramInt);
		}

		@Override
		protected void onLooperPrepared() {
			// Read on the new thread itself, so it is the handler thread's tid, not the caller's.
			mHandlerThreadTid = android.os.Process.myTid();
			// A Handler built with no arguments binds to the current thread's looper, which here
			// is this thread's, so every case below runs off the main thread.
			mThreadHandler = new Handler() {
				public void handleMessage(Message paramMessage) {
					// Everything is inside a catch of Throwable, so one failing message skips only
					// its own remaining steps and leaves the looper running.
					try
					{
						
						switch (paramMessage.what) {
						case 13://检测启动是否结束
							if(!mIsBootEndActivity)
								return;
							// Retries every 3000 ms, at most 5 times (about 15 s), while the load
							// time is still 0. After that it commits, starts JIT compilation and
							// notifies, in that order, even if the time is still 0.
							if(mBootActivityLoadTime == 0 && mBootLoadTimeTryCount < 5){
								mBootLoadTimeTryCount++;
								mThreadHandler.sendEmptyMessageDelayed(13, 3000L);
								
							}else{
								commmitBootFinished();
								OnLineMonitorApp.startJitCompilation();
								
								notifyBootFinished();
							}
							break;
						case 11://进入休眠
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
								mResourceUsedInfoCalBgApp.pidJiffyTime = mProcessCpuTracker.Q - mResourceUsedInfoCalBgApp.pidJiffyTime;
								mResourceUsedInfoCalBgApp.totalJiffyTime = mProcessCpuTracker.R_2 - mResourceUsedInfoCalBgApp.totalJiffyTime;
								mResourceUsedInfoCalBgApp.systemJiffyTime = mProcessCpuTracker.S_2 - mResourceUsedInfoCalBgApp.systemJiffyTime;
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
								if((j.F && mTraceDetail.Y || j.E || j.y && OnLineMonitorApp.sToSleepTime >= 120000) && sIsTraceDetail){
									try {
										Runtime.getRuntime().gc();
										Runtime.getRuntime().runFinalization();
										Runtime.getRuntime().gc();
									} catch (Throwable  ex) {
										Log.e("OnLineMonitor", "手动执行内存回收异常", ex);
									}
									mTraceDetail.c(true);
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
						case 4://通知监听者
							// Iterates while holding the list's lock, so other code that locks the
							// same list cannot change it during the loop.
							synchronized (mOnLineMonitorNotifyList) {
								int i = mOnLineMonitorNotifyList.size();
								for(int index = 0 ; index < i ; index++){
									OnLineMonitorNotify localOnLineMonitorNotify = mOnLineMonitorNotifyList.get(index);
									if (localOnLineMonitorNotify == null) {
										continue;
									}
									int priorty = paramMessage.arg1;
									long nanoTime =0L;
									long threadTime =0L;
									// When j.L is set, each listener's wall time and thread CPU
									// time are measured. A listener taking at least j.ar ms is
									// added to mTraceDetail.s, for example start 1000 and end 1250
									// gives calTime 250.
									if (j.L) {
										nanoTime = System.nanoTime() / 1000000L;
										threadTime = Debug.threadCpuTimeNanos();
										
									}
									// Listener exceptions are swallowed so that one failing
									// listener cannot stop the others.
									try {
										localOnLineMonitorNotify.onLineMonitorNotify(priorty,mOnLineStat);
									} catch (Exception ex) {
									}
									if (j.L) {
										long l11 = System.nanoTime() / 1000000L;
										long threadTimeE = Debug.threadCpuTimeNanos();
										
										long calTime = (l11 - nanoTime );
										if(calTime >= j.ar){
											j.c lc = new j.c();
											lc.activityName = mActivityName;
											lc.ak = (threadTimeE - threadTime) /1000000L;
											lc.aj = calTime;
											lc.priority = priorty;
											lc.methodName = localOnLineMonitorNotify.getClass().getName();
											if (mTraceDetail != null) {
												mTraceDetail.s.add(lc);
											}
											
										}
										
									}
								}
							}
							
							break;
						case 8://前后台切换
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
								// the false call leads to a call with true and sets q.
								if(mProblemCheck != null && !mProblemCheck.q){
									int score = mProblemCheck.a(OnLineMonitorApp.sApplication, false);
									if(score >= 300){
										mProblemCheck.a(OnLineMonitorApp.sApplication, true);
										mProblemCheck.q = true;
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
											ThreadIoInfo threadIoInfo2 = entry.getValue();
											if(threadIoInfo2 != null && !threadIoInfo2.multiplex){
												final int tid = threadIoInfo2.tid;
												if(tid > 0){
													float[] loadAvgs = new float[7];
													getThreadIoWaitAndLoadAvg(tid, loadAvgs);
													threadIoInfo2.ioWaitCount = (int)loadAvgs[5];
													threadIoInfo2.ioWaitTime = (int)loadAvgs[4];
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
									mTraceDetail.c(false);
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
								mResourceUsedInfoCalBgApp.pidJiffyTime =  mProcessCpuTracker.Q;
								mResourceUsedInfoCalBgApp.totalJiffyTime =  mProcessCpuTracker.R_2;
								mResourceUsedInfoCalBgApp.systemJiffyTime =  mProcessCpuTracker.S_2;
								mResourceUsedInfoCalBgApp.threadStart= (int) mProcessCpuTracker.Q;
								mResourceUsedInfoCalBgApp.threadEnd= (int) mProcessCpuTracker.R_2;
								mResourceUsedInfoCalBgApp.threadMax= (int) mProcessCpuTracker.S_2;
								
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
								mThreadHandler.removeMessages(5);
								mThreadHandler.sendEmptyMessageDelayed(11, OnLineMonitorApp.sToSleepTime);
								mThreadHandler.sendMessage(mThreadHandler.obtainMessage(2, 400,500));

							}else{
								
								// The foreground branch only re-scores.
								evaluateSystemPerformance();
								evaluatePidPerformance();
								calculateSystemCheckValue();
								
								mOnLineStat.performanceInfo.appProgressImportance = 100;
							}
							break;
						case 5://ANR检测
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
								if(nowTime - mCheckAnrTime > 3000){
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

										mHandler.sendMessageAtFrontOfQueue(mHandler.obtainMessage(5));
										mThreadHandler.sendEmptyMessageDelayed(5, 3000L);
										return;
									}
								}
							}
							// The reset path: clears the probe and schedules the next check in
							// 3000 ms.
							mCheckAnrTime = nowTime;
							mIsCheckAnrStat = false;
							mThreadHandler.removeMessages(5);
							mThreadHandler.sendEmptyMessageDelayed(5, 3000L);
							break;
						case 16://加载时间计算
							if (mLoadTimeCalculate != null) {
								mLoadTimeCalculate.b(false);
							}
							break;
						case 12://定时采集CPU信息
							// Keeps rescheduling itself every j.n ms only while detailed tracing,
							// j.y and a non-sleeping state all hold.
							if(sIsTraceDetail && j.y && !mIsFullInBackGround){
								getCpuInfo(true, true, true);
								mThreadHandler.removeMessages(12);
								mThreadHandler.sendEmptyMessageDelayed(12, j.n);
							}
							break;
						case 17://安装Bundle
							onInstallBundler((String)paramMessage.obj, 3);
							break;
						case 19://提交启动性能数据
							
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
						case 2://CPU及内存检测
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
							if(mSysGetCounter < 3 || paramMessage.arg1 == 400){
								controlInterval = 0;
							}
							if(intervalTime < controlInterval){
								//未到检测间隔,延后检测
								mThreadHandler.removeMessages(2);
								mThreadHandler.sendEmptyMessageDelayed(2, (controlInterval - intervalTime));
								return ;
							}
							mThreadHandler.removeMessages(2);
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
								Log.e("OnLineMonitor","SysCPU="+mSysCPUPercent+"%,MyPidCPU="+mMyPidCPUPercent+"%,SysAvgCPUP="+mSysAvgCPUPercent+"%,MyAvgPidCPU="+mMyAvgPidCPUPercent+"%,IoWaitTime="+mProcessCpuTracker.T+",AvgIOWaitTime="+mAvgIOWaitTime+",OpenFileCount="+mOpenFileCount);
								Log.e("OnLineMonitor","进程:Io等待="+(mPidIoWaitCount - mPidIoWaitCountOld)+"次, Io等待总时间="+(mPidIoWaitSum - mPidIoWaitSumOld));
								Log.e("OnLineMonitor","进程:调度等待="+(mPidWaitCount - mPidOldWaitCount)+"次, 调度总时间="+(mPidWaitSum - mPidOldWaitSum));
							}
							// The state from before this sample is recorded so that a switch to
							// not-blocked sends stat 12.
							boolean lastIoStat = mIoIsWaitNow || mSchedIsWaitNow;
							// IO counts as blocked when mProcessCpuTracker.ab is 30 or more, or
							// the process IO wait grew by 50 or more.
							if(mProcessCpuTracker.ab < 30 && ((mPidIoWaitSum - mPidIoWaitSumOld) < 50)){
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
							// In the foreground, at most once per 5 s, a bad reading increments
							// the counter; at 3 it sets isLowPerformance once and bumps the
							// counter to 4. The < 4 guard then ends these checks. For example, a
							// device score of 70 with an average system score of 45 counts as bad.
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
								
							}
							
							mPerformanceCheckTimes = now;
							mThreadHandler.removeMessages(2);
							int controlInterval1 = mCpuCheckIntervalControl;
							
							// In the background the next sample is 300 times further away.
							if(mIsInBackGround){
								controlInterval1 *= 300;
							}
							mThreadHandler.sendEmptyMessageDelayed(2, controlInterval1);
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
									if(mActivityLifecycleCallback.a_12 != null){
										for(int i = mActivityLifecycleCallback.a_12.size() ; i >= 0 ; i--){
											try
											{
												String activity = mActivityLifecycleCallback.a_12.get(i);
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
										showMessage(mTraceDetail.c());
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
						case 3://开始Trace
							mTraceDetail.q();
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
			if(!mThreadHandler.hasMessages(5)){

				mCheckAnrTime = System.nanoTime() / 1000000L;
				mThreadHandler.sendEmptyMessageDelayed(5, 5000);
			}
			
			if(sIsTraceDetail){
				mThreadHandler.sendEmptyMessageDelayed(12, j.n);
			}
			mThreadHandler.sendEmptyMessageDelayed(9, 2000);
			// Lowers the monitor thread's priority on devices scoring below 60.
			if(mDevicesScore < 60)
				android.os.Process.setThreadPriority(sThreadPriorty+1);
			
		}
    }
	
}
