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
package com.taobao.onlinemonitor;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Debug;
import android.os.Handler;
import android.os.PowerManager;
import android.util.Log;
import android.view.ViewTreeObserver;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;

public class OnLineMonitor{

	/**
	 * Callbacks for background and foreground changes; notifyBackForGroundListener picks one with
	 * codes 10, 20, 1 and 2 respectively.
	 */
	public interface OnBackForGroundListener {
		void onToggleBackGround();
		void onJustToggleBackGround();
		void onToggleForGround();
		void onJustToggleForGround();
	}
	/**
	 * Listeners are iterated while holding this list's lock, so any code that adds or removes
	 * entries should lock on it too.
	 */
	protected ArrayList<OnBackForGroundListener> mOnBackForGroundListener = new ArrayList<OnBackForGroundListener>(
			20);
	
	/**
	 * Read by every static entry point, which returns early while it is null.
	 */
	static OnLineMonitor sOnLineMonitor;

	static int sApiLevel = Build.VERSION.SDK_INT;

	OnLineStat mOnLineStat = new OnLineStat();

	j mTraceDetail;
	ActivityRuntimeInfo mActivityTraceRuntimeInfo;

	/**
	 * Cleared in onHandlerThreadPrepared for launches outside the sample; it gates loading of the
	 * Cleaner and FinalizerReference classes and the guard proxies.
	 */
	boolean mIsDeviceSampling = true;
	boolean mIsRooted = false;

	/**
	 * The guard proxies are installed on non-debug sampled devices only when this score is at
	 * least 75.
	 */
	short mDevicesScore;
	Handler mThreadHandler;
	String mActivityName;
	/**
	 * Zero means not yet resolved; onHandlerThreadPrepared fills it and falls back to 75 pixels on
	 * failure.
	 */
	int mStatusBarHeight;

	volatile Context mContext;
	Method mGetSupportFragmentManager;
	Class mClassFragmentActivity;
	Method mGetTotalUss;
	Class<?> mClassCleaner;
	Class<?> mClassFinalizer;

	public static boolean sIsDetailDebug = false;
	public static boolean sIsTraceDetail = false;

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
				String strGcCount2 = Debug.getRuntimeStat("art.gc" +
						".blocking-gc-count");
				if (strGcCount2 != null && strGcCount2.length() > 0) {
					tempInfo.blockGc = Integer.parseInt(strGcCount2);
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
				String strGcCount2 = Debug.getRuntimeStat("art.gc" +
						".blocking-gc-count");
				if (strGcCount2 != null && strGcCount2.length() > 0) {
					tempInfo.blockGc = Integer.parseInt(strGcCount2) - tempInfo.blockGc;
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

			// Falls back to mIoWiatCount when the per-process wait count is not positive.
			tempInfo.pidIoWaitCount = (sOnLineMonitor.mPidIoWaitCount > 0 ? sOnLineMonitor.mPidIoWaitCount : (int) sOnLineMonitor.mIoWiatCount) - tempInfo.pidIoWaitCount;
			tempInfo.pidIoWaitSumAvg = sOnLineMonitor.mPidIoWaitSumAvg * 10;
			tempInfo.pidPerCpuLoadAvg = sOnLineMonitor.mPidPerCpuLoadAvg
					/ sOnLineMonitor.mCpuProcessCount;
			tempInfo.pidIoWaitSumAvg = sOnLineMonitor.mAvgIOWaitTime * 10;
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
					OnBackForGroundListener tempv = mOnBackForGroundListener
							.get(i);
					if (tempv != null) {
						try {
							j.c tempTraceInfo = null;
							long st = 0;
							long st2 = 0;
							// When j.L is set, each listener call is timed: the thread CPU-time
							// delta in milliseconds goes to ak and the wall-clock delta to aj, and
							// the record is queued on mTraceDetail if present.
							if (j.L) {
								st = System.nanoTime() / 1000000;
								st2 = Debug.threadCpuTimeNanos();
							}
							if (what == 10) {
								tempv.onJustToggleBackGround();
							} else if (what == 20) {
								tempv.onJustToggleForGround();
							} else if (what == 1) {
								tempv.onToggleBackGround();
							} else if (what == 2) {
								tempv.onToggleForGround();
							}
							if (j.L) {
								long en = System.nanoTime() / 1000000;
								long en2 = Debug.threadCpuTimeNanos();
								tempTraceInfo = new j.c();
								tempTraceInfo.activityName = mActivityName;
								tempTraceInfo.ak = (en2 - st2) / 1000000;
								tempTraceInfo.aj = (en - st);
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
									mTraceDetail.q_2.add(tempTraceInfo);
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
	class OnLineMonitorGlobalLayoutListener implements
			ViewTreeObserver.OnGlobalLayoutListener {
		int mIndex;

		public OnLineMonitorGlobalLayoutListener(int index) {
			mIndex = index;
		}

		public void onGlobalLayout() {
			// Layouts from a view tree whose index no longer matches the current d_3 value are
			// ignored, so a stale activity does not inflate the counts.
			if (mActivityLifecycleCallback != null
					&& mIndex != mActivityLifecycleCallback.d_3)
				return;
			++mLayoutTimes;
			if (mActivityRuntimeInfo != null) {
				++mActivityRuntimeInfo.totalLayoutCount;
			}
			// Each counted layout refreshes mCheckAnrTime to the current millisecond clock.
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
					char tempChar = strsampling.charAt(strsampling.length() - 1);
					if (tempChar == '1' || tempChar == '3'
							|| tempChar == '7') {
						// keep sampling.
						mIsDeviceSampling = true;
					} else {
						// discard sampling
						mIsDeviceSampling = false;
					}
				}
			}
		}

		// Message 3 is queued only when j.w is set and j.as is positive, using j.as as the delay;
		// message 2 is always queued immediately.
		if (j.w && j.as > 0) {
			mThreadHandler.sendEmptyMessageDelayed(3, j.as);
		}
		mThreadHandler.sendEmptyMessageDelayed(2, 0);
		// Reads the internal status_bar_height resource id through reflection and converts it to
		// pixels for this context.
		if (mStatusBarHeight == 0) {
			try {
				Class<?> c = Class.forName("com.android.internal.R$dimen");
				Object obj = c.newInstance();
				Field field = c.getField("status_bar_height");
				int x = Integer.parseInt(field.get(obj).toString());
				mStatusBarHeight = mContext.getResources()
						.getDimensionPixelSize(x);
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
}
