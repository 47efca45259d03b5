/*
 * Keeps per-process runtime monitoring state and the serializable records it reports. One
 * OnLineStat tree holds device, memory, CPU, IO, battery, traffic and per-activity data. isRooted
 * writes into its device section. pidOpenFileCount samples the process's descriptor directory into
 * mOpenFileCount, limited per activity by a time gap and a call cap. checkMemoryLeack walks the
 * weak leak map and passes each remaining key to every registered OnlineStatistics listener. clear
 * resets the per-cycle counters and takes the running GC totals as new baselines, so it belongs at
 * the boundary between one activity cycle and the next.
 */
package com.taobao.onlinemonitor;

import android.app.Activity;
import android.os.Build;
import android.os.Handler;
import android.os.MessageQueue;
import android.util.Log;
import java.io.File;
import java.io.FilenameFilter;
import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

public class OnLineMonitor {

    /**
     * When set, pidOpenFileCount logs how many milliseconds the descriptor listing took.
     */
    public static boolean sIsDetailDebug = false;
    /**
     * When set, clear also drops the current ActivityRuntimeInfo, so the next cycle starts without
     * one until it is assigned again.
     */
    public static boolean sIsTraceDetail = false;

    /**
     * Queue that clear detaches mIdleHandler from; its null check also guards the mHandler call
     * there.
     */
    MessageQueue mMessageQueue;
    Handler mHandler;

    int mCheckIdleTimes = 0;
    int mStartGcCount;
    int mTotalGcCount;
    int mBlockingGCCount;
    /**
     * Baseline for blocking GC count; starts at -1 and gets the running total each time clear
     * runs, so later deltas count from that point.
     */
    int mStartBlockingGCCount = -1;
    long mTotalBlockingGCTime;
    /**
     * Baseline for blocking GC time, with the same -1 start and reset rule as
     * mStartBlockingGCCount.
     */
    long mStartBlockingGCTime = -1;
    long mActivityIdleTime;//该activity本周期内空闲的时间
    int mSysGetCounter;
    int mTotalSysCPUPercent;
    int mTotalMyPidCPUPercent;
    int mTotalIOWaitTime;
    int mOldMajorFault;
    short mMyPidScoreTestCounter;

    short mSysScoreTestCounter;
    short mSystemRunningTotalScore;
    short mMyPidTotalScore;
    boolean mIsInBackGround;
    boolean mIsDeviceSampling = true;

    /**
     * -1 means no mobile byte baseline has been taken yet; clear puts this value back for every
     * new cycle.
     */
    long mFirstMobileRxBytes = -1;

    /**
     * Created eagerly, so isRooted can write deviceInfo without a null check on a fresh instance.
     */
    OnLineStat mOnLineStat = new OnLineStat();
    /**
     * Taken once at construction and used to build the /proc path in pidOpenFileCount.
     */
    int mMyPid = android.os.Process.myPid();
    /**
     * Keys are held weakly, so a key the collector has reclaimed drops out of the map and is never
     * reported by checkMemoryLeack; 64 is only the initial capacity.
     */
    WeakHashMap<Object,Object> mLeakMemoryWeakMap = new WeakHashMap<>(64);

    long mLastMemroyCheckTime;
    long mLastCPUCheckTime;

    /**
     * Listeners that checkMemoryLeack notifies once for every leaked key; null slots are skipped.
     */
    ArrayList<OnlineStatistics> mOnlineStatistics = new ArrayList<>();

    /**
     * Runtime record of the current activity; pidOpenFileCount reads and updates its open-file
     * counter and timestamp, and may run with it null.
     */
    ActivityRuntimeInfo mActivityRuntimeInfo;
    /**
     * Last known descriptor count; it keeps its old value whenever a sample is skipped or the
     * listing returns null.
     */
    int mOpenFileCount;

    /**
     * Minimum gap in milliseconds between two descriptor samples for the same activity.
     */
    int mCpuCheckIntervalControl = 1000;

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
     * Links a bundle action to the thread and activity it ran in, with optional resource usage.
     */
    public static class BundleInfo implements Serializable{
        public String bundleName;
        public String threadName;
        public long threadId;
        public int bundleAction;
        public String activityName;
        public boolean isInBoot;
        public int tid;
        ResourceUsedInfo resourceUsedInfo;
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
            mHandler.removeMessages(1);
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
}
