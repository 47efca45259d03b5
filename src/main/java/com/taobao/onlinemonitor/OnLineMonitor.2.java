/*
 * Builds one process-wide performance monitor, which should be created on the main thread. The
 * constructor publishes itself as the static instance and hands the load-time and smoothness
 * calculators to the supplied lifecycle callback. It then reads CPU, GPU and memory figures into
 * the shared OnLineStat, scores the device and wraps the ActivityManager singleton in a proxy. The
 * static methods all act on that instance: they add or remove listeners in lists, each guarded by
 * synchronizing on the list itself, and expose stats and the lifecycle callback. Before an
 * instance exists, they return false, null or an empty OnLineStat.
 */
package com.taobao.onlinemonitor;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.os.Build;
import android.os.Looper;
import android.os.Process;
import android.util.Log;
import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.concurrent.ThreadPoolExecutor;

public class OnLineMonitor {
    /**
     * Debug switch: when set, exceptions caught during reflective setup are printed.
     */
    public static boolean sIsNormalDebug;
    /**
     * Enables the trace-detail path, which creates the TraceDetail object, the output directory,
     * the thread-counter baseline and the initialisation log lines.
     */
    public static boolean sIsTraceDetail;
    static int sApiLevel = Build.VERSION.SDK_INT;
    /**
     * Assigned early in the constructor, before setup finishes, so a non-null value does not by
     * itself mean initialisation succeeded; check mInited for that.
     */
    static OnLineMonitor sOnLineMonitor = null;
    /**
     * Set only when both the property file path and trace detail are present; otherwise it stays
     * null.
     */
    static String sOnLineMonitorFileDir = null;
    protected LoadTimeCalculate mLoadTimeCalculate = null;
    protected SmoothCalculate mSmoothCalculate = null;
    float mCpuMaxFreq = 0.0f;
    short mCpuProcessCount;

    /**
     * Memory sizes in these fields are in megabytes, from ActivityManager memory classes or
     * MemoryInfo byte counts divided by 1024 twice.
     */
    int mMaxCanUseJavaMemory = 0;
    int mJavaHeapLimitMemory = 0;
    int mJavaHeapLimitLargeMemory = 0;
    String mOpenGlVersion = null;
    /**
     * Holds the measured total first, then the rounded nominal size once the constructor finishes.
     */
    long mDeviceTotalMemory = 0;
    long mAvailMemory = 0;
    long mMemoryThreshold = 0;

    ActivityManager mActivityManager = null;
    ActivityManager.MemoryInfo mMemoryInfo = new ActivityManager.MemoryInfo();
    ProcessCpuTracker mProcessCpuTracker = new ProcessCpuTracker(Process.myPid());
    MyCallback mMyCallback = null;
    boolean mIsLowMemroy = false;
    /**
     * Set only when the constructing thread has id 1; otherwise it stays null.
     */
    Thread mMainThread = null;
    short mFirstSystemRunningScore;
    short mDevicesScore = 0;

    OnLineStat mOnLineStat = new OnLineStat();
    /**
     * These reflective handles stay null if the hidden class or its methods cannot be found.
     */
    Method mThreadStats = null;
    Method mGetStackTraceById = null;
    Class<?> mDmVmInternalClazz = null;
    ActivityLifecycleCallback mActivityLifecycleCallback = null;
    TraceDetail mTraceDetail = null;
    EvaluateScore mEvaluateScore = null;
    volatile Context mContext = null;
    /**
     * Becomes true only when the constructor reaches its end without an exception and the context
     * was non-null.
     */
    boolean mInited = false;
    HardWareInfo mHardWareInfo = null;
    ProblemCheck mProblemCheck = null;

    public interface OnAccurateBootListener {
        void OnAccurateBootFinished(OnLineStat onLineStat, int i);
    }

    public interface OnActivityLoadListener {
        void onActivityLoadFinish(Activity activity, OnLineStat onLineStat, ActivityRuntimeInfo activityRuntimeInfo);

        void onActivityLoadStart(Activity activity, OnLineStat onLineStat, ActivityRuntimeInfo activityRuntimeInfo);
    }

    public interface OnBootFinished {
        void onBootFinished(OnLineStat onLineStat);
    }

    public interface OnCheckViewTree {
        void onCheckViewTree(OnLineStat onLineStat, Activity activity, int i);
    }

    public interface OnActivityLifeCycle {
        void onActivityIdle(Activity activity, OnLineStat onLineStat);

        void onActivityCreate(Activity activity, OnLineStat onLineStat);

        void onActivityStarted(Activity activity, OnLineStat onLineStat);

        void onActivityResume(Activity activity, OnLineStat onLineStat);

        void onActivityPaused(Activity activity, OnLineStat onLineStat);

        void onActivityStoped(Activity activity, OnLineStat onLineStat);

        void onActivityDestroyed(Activity activity, OnLineStat onLineStat);
    }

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
        long jNanoTime = System.nanoTime() / 1000000;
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
                this.mThreadStats = cls.getMethod("getThreadStats", new Class[0]);
                this.mThreadStats.setAccessible(true);
                this.mGetStackTraceById = cls.getMethod("getStackTraceById", Integer.TYPE);
                this.mGetStackTraceById.setAccessible(true);
                this.mDmVmInternalClazz = cls;
                // Recent-allocation hooks are looked up only when trace detail is on, the
                // TraceDetail class reports support, and the trace object exists.
                if (sIsTraceDetail && TraceDetail.isRecentAllocSupported && this.mTraceDetail != null) {
                    this.mTraceDetail.enableRecentAllocationsMethod = cls.getMethod("enableRecentAllocations", Boolean.TYPE);
                    this.mTraceDetail.enableRecentAllocationsMethod.setAccessible(true);
                    this.mTraceDetail.getRecentAllocationsMethod = cls.getMethod("getRecentAllocations", new Class[0]);
                    this.mTraceDetail.getRecentAllocationsMethod.setAccessible(true);
                    if (TraceDetail.sRecentAllocations == null) {
                    }
                }
                if (sIsTraceDetail) {
                    Class<?> cls2 = Class.forName("java.lang.Thread");
                    // The static thread counter field is read under one name up to API 23 and
                    // under another above it. Its current value is stored as the baseline in
                    // threadInitNumbers[0].
                    if (sApiLevel <= 23) {
                        this.mTraceDetail.threadCountField = cls2.getDeclaredField("count");
                    } else {
                        this.mTraceDetail.threadCountField = cls2.getDeclaredField("threadInitNumber");
                    }
                    this.mTraceDetail.threadCountField.setAccessible(true);
                    this.mTraceDetail.threadInitNumbers[0] = this.mTraceDetail.threadCountField.getInt(Thread.class);
                }
            } catch (Exception e2) {
                if (sIsNormalDebug) {
                    e2.printStackTrace();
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
                    } catch (Throwable th2) {
                        this.mDeviceTotalMemory = getTotalMemFromFile() / 1024;
                    }
                } else {
                    this.mDeviceTotalMemory = getTotalMemFromFile() / 1024;
                }
                try {
                    // MemoryInfo.threshold is converted from bytes to MB; if reading it throws, 64
                    // is used.
                    this.mMemoryThreshold = (this.mMemoryInfo.threshold / 1024) / 1024;
                } catch (Throwable th3) {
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
                            int i2 = 1024 * i;
                            // The comparison is strict, so an exact 2048 MB rounds up to 3072.
                            if (this.mDeviceTotalMemory < i2) {
                                this.mDeviceTotalMemory = i2;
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
                    Class<?> cls3 = Class.forName("android.app.ActivityManagerNative");
                    Field declaredField = cls3.getDeclaredField("gDefault");
                    declaredField.setAccessible(true);
                    // gDefault is a static field, so the argument to get() is not used as a
                    // receiver. The Singleton inside it has its mInstance replaced by a proxy from
                    // DynamicHandler that receives the original instance.
                    Object obj = declaredField.get(cls3.getClass());
                    Class<?> cls4 = Class.forName("android.util.Singleton");
                    Field declaredField2 = cls4.getDeclaredField("mInstance");
                    declaredField2.setAccessible(true);
                    declaredField2.set(obj, new DynamicHandler(this, 1).newProxyInstance(declaredField2.get(obj)));
                } catch (Throwable th4) {
                    th4.printStackTrace();
                }
            }
            // Reached only if nothing above threw; the outer catch leaves mInited false.
            this.mInited = true;
            if (sIsTraceDetail) {
                // Logs the heap limit, total memory, threshold, available memory and the setup
                // time in milliseconds.
                long jNanoTime2 = System.nanoTime() / 1000000;
                Log.e("OnLineMonitor", "最大可用Java内存=" + this.mMaxCanUseJavaMemory + ", 设备总内存=" + this.mDeviceTotalMemory + ",MemoryThreshold=" + this.mMemoryThreshold + ",剩余可用内存=" + this.mAvailMemory + ",OnLineMonitor初始化耗时=" + (jNanoTime2 - jNanoTime) + " ms");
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
        } catch (Throwable th5) {
            th5.printStackTrace();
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
                TraceDetail.LifecycleInfo lifecycleInfo = new TraceDetail.LifecycleInfo();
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
            String str = OnLineMonitorApp.sBootActivityAry[OnLineMonitorApp.sBootActivityAry.length - 1];
            if (str == null) {
                return false;
            }
            return str.equals(sOnLineMonitor.mActivityName);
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
    public static void putCheckedThreadPool(ThreadPoolExecutor threadPoolExecutor, String str) {
        if (sOnLineMonitor == null || threadPoolExecutor == null || sOnLineMonitor.mWeakCheckedThreadPool == null) {
            return;
        }
        sOnLineMonitor.mWeakCheckedThreadPool.put(threadPoolExecutor, str);
    }

    /**
     * Joins frames from index i onward, separated by ";</br>". A start index past the end resets
     * to 0. A positive i2 stops after the frame at index i2; for example, i=2 and i2=4 on ten
     * frames gives frames 2, 3 and 4. If i is already past i2, only frame i is emitted.
     */
    static String getStackTraceElement(StackTraceElement[] stackTraceElementArr, int i, int i2) {
        if (stackTraceElementArr == null) {
            return null;
        }
        if (i >= stackTraceElementArr.length) {
            i = 0;
        }
        StringBuilder sb = new StringBuilder(200);
        for (int i3 = i; i3 < stackTraceElementArr.length; i3++) {
            sb.append(stackTraceElementArr[i3].toString()).append(";</br>");
            if (i2 > 0 && i3 >= i2) {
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
}
