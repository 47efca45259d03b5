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
package com.taobao.onlinemonitor;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Handler;
import android.util.Log;

import java.io.BufferedReader;
import java.io.FileReader;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.WeakHashMap;

/**
 * Instance fields are read and written by the methods below without any locking; only the two
 * context fields are volatile.
 */
public class OnLineMonitor {
    public static boolean sIsNormalDebug = false;
    public static boolean sIsDetailDebug = false;
    public static boolean sIsTraceDetail = false;
    /**
     * Read once at class load; getCleanerQueueInfo only walks its list when this is 23 through 25.
     */
    static int sApiLevel = Build.VERSION.SDK_INT;

    String mActivityName;
    OnLineStat mOnLineStat = new OnLineStat();

    int mTrimMemoryLevel;
    /**
     * -1 means no snapshot yet; the first back2ForeChanged call copies mTrimMemoryLevel here.
     */
    int mOldTrimMemoryLevel = -1;
    short mSystemRunningScore;
    short mFirstSystemRunningScore;
    short mDevicesScore;
    short mAvgMyPidScore;
    j mTraceDetail;
    protected e mLoadTimeCalculate;
    volatile Context mContext;
    volatile Context mApplicationContext;
    boolean mIsLowMemroy;
    boolean mIsInBackGround;
    /**
     * Starts true so the first back2ForeChanged call registers callbacks and starts the monitor,
     * then clears it.
     */
    boolean mIsFullInBackGround = true;
    short mCpuProcessCount;
    long mJavaUsedMemoryPercent;
    /**
     * Cleared every time the app comes back from the background, so entries only describe the
     * current foreground session.
     */
    HashMap<String, ThreadInfo> mThreadInfoHashMap = new HashMap<>(512);
    Handler mThreadHandler;
    Handler mHandler;
    /**
     * Minimum gap in milliseconds between two reflective walks; calculateSystemCheckValue moves it
     * between 1000 and 4500 as the scores drop.
     */
    int mCpuCheckIntervalControl = 1000;
    long mUIHiddenTime;
    long mCheckAnrTime;

    ActivityRuntimeInfo mActivityRuntimeInfo;
    Class<?> mClassFinalizer;

    /**
     * Weak keys let recorded bitmaps still be collected; the empty-string value only marks
     * presence, so bitmaps of 1 MB or more are bucketed once.
     */
    WeakHashMap<Bitmap, String> mWeakBitmapHashMap = new WeakHashMap<>(64);

    MyCallback mMyCallback;

    boolean mIsActivityColdOpen = true;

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
                Class<?> r = Class.forName("java.lang.ref.Reference");
                referentField = r.getDeclaredField("referent");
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
                // Newly seen large bitmaps are collected only when j.C is set; otherwise they are
                // still marked in the weak map.
                if (j.C) {
                    bitmapArrayList = new ArrayList<>(60);
                }

                // If this product is zero or negative, the screen-fraction buckets below are
                // skipped and only the byte-size buckets count.
                int screenPixelCount = mLoadTimeCalculate.r
                        * (mLoadTimeCalculate.s - mStatusBarHeight);

                try {
                    Object next = nextField.get(head);
                    Object start2 = next;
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
                                        activityRuntimeInfo.cleanerObjectMap.put(key, size.intValue() + 1);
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
                        if (next == start2) {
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

                // The newly seen large bitmaps go to mTraceDetail.a with the activity name, and
                // the local list is then emptied.
                if (bitmapArrayList != null && bitmapArrayList.size() > 0
                        && mActivityName != null && j.C) {
                    mTraceDetail.a(bitmapArrayList, mActivityName);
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
            mLoadTimeCalculate.p_2 = 80;
            mLoadTimeCalculate.y = 250;
        } else if (mDevicesScore >= 85
                && mSystemRunningScore >= 70
                && mAvgMyPidScore >= 70) {
            mOnLineStat.recommendPoolCoreSize = mCpuProcessCount;
            mOnLineStat.recommendPoolMaxSize = (short) (mCpuProcessCount * 2);

            mIdleCheckIntervalControl = 100;
            mCpuCheckIntervalControl = 2000;
            mLoadTimeCalculate.p_2 = 100;
            mLoadTimeCalculate.y = 400;
        } else if (mDevicesScore >= 60
                && mSystemRunningScore >= 70
                && mAvgMyPidScore >= 70) {
            mOnLineStat.recommendPoolCoreSize = mCpuProcessCount;
            mOnLineStat.recommendPoolMaxSize = (short) (mCpuProcessCount * 2);
            mIdleCheckIntervalControl = 200;
            mCpuCheckIntervalControl = 2500;
            mLoadTimeCalculate.p_2 = 120;
            mLoadTimeCalculate.y = 500;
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
            mLoadTimeCalculate.p_2 = 150;
            mLoadTimeCalculate.y = 600;
        } else if (mDevicesScore >= 50
                && mSystemRunningScore > 60
                && mAvgMyPidScore > 60) {
            mOnLineStat.recommendPoolCoreSize = mCpuProcessCount;
            mOnLineStat.recommendPoolMaxSize = (short) (mCpuProcessCount * 3 / 2);
            mIdleCheckIntervalControl = 250;
            mCpuCheckIntervalControl = 3500;
            mLoadTimeCalculate.p_2 = 180;
            mLoadTimeCalculate.y = 700;
            mColdBootOffsetTime = 1500;
        } else if (mDevicesScore >= 50
                && mSystemRunningScore >= 60
                && mAvgMyPidScore >= 60) {
            // Integer arithmetic rounds down: 8 cores give core 32 / 5 = 6 and max 48 / 5 = 9.
            mOnLineStat.recommendPoolCoreSize = (short) (mCpuProcessCount * 4 / 5);
            mOnLineStat.recommendPoolMaxSize = (short) (mCpuProcessCount * 6 / 5);
            mIdleCheckIntervalControl = 300;
            mCpuCheckIntervalControl = 4000;
            mLoadTimeCalculate.p_2 = 220;
            mLoadTimeCalculate.y = 800;
            mColdBootOffsetTime = 1500;
        } else if (mFirstSystemRunningScore <= 50
                || mAvgMyPidScore <= 50) {
            mOnLineStat.recommendPoolCoreSize = (short) (mCpuProcessCount * 3 / 5);
            mOnLineStat.recommendPoolMaxSize = (short) (mCpuProcessCount);

            mIdleCheckIntervalControl = 300;
            mCpuCheckIntervalControl = 4500;
            mLoadTimeCalculate.p_2 = 250;
            mLoadTimeCalculate.y = 900;
            mColdBootOffsetTime = 2000;
        }
    }

    /**
     * While null, getCleanerQueueInfo returns at once.
     */
    Class<?> mClassCleaner;
    /**
     * Subtracted from mLoadTimeCalculate.s when getCleanerQueueInfo computes screenPixelCount.
     */
    int mStatusBarHeight;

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
                Class<?> r = Class.forName("java.lang.ref.Reference");
                Field referentField = r.getDeclaredField("referent");

                headField.setAccessible(true);
                nextField.setAccessible(true);
                referentField.setAccessible(true);

                Object head = headField.get(r);
                if (head == null) {
                    return 0;
                }
                int oldSize = 0;
                // With detail tracing and j.U both on, mTraceDetail.b is emptied before each walk
                // and then receives one count per referent class name.
                if (sIsTraceDetail && j.U) {
                    if (mTraceDetail.b == null) {
                        mTraceDetail.b = new HashMap<>();
                    } else {
                        mTraceDetail.b.clear();
                    }
                    oldSize = mTraceDetail.b.size();
                }
                long start = System.nanoTime() / 1000000;
                try {
                    Object next = nextField.get(head);
                    Object start2 = next;
                    // Same traversal as in getCleanerQueueInfo: the head is skipped and the loop
                    // stops on returning to its first node.
                    while (next != null) {
                        size++;
                        if (sIsTraceDetail && j.U) {
                            if (oldSize == 0) {
                                Object referent = referentField.get(next);
                                if (referent != null) {
                                    String key = referent.getClass().getName();
                                    Integer count = mTraceDetail.b.get(key);
                                    if (count != null) {
                                        mTraceDetail.b.put(key, count.intValue() + 1);
                                    } else {
                                        mTraceDetail.b.put(key, 1);
                                    }
                                }
                            }
                        }
                        next = nextField.get(next);
                        if (next == start2) {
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
     * Set between 80 and 300 by calculateSystemCheckValue.
     */
    int mIdleCheckIntervalControl = 100;

    /**
     * The lower tiers of calculateSystemCheckValue overwrite this with 1200 to 2000.
     */
    int mColdBootOffsetTime = 1000;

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
            mThreadHandler.removeMessages(11);
            mCheckAnrTime = System.nanoTime() / 1000000;
            mThreadHandler.sendEmptyMessageDelayed(5, 5000L);

            if (sIsTraceDetail) {
                // Removing before sending keeps at most one message 12 queued.
                mThreadHandler.removeMessages(12);
                mThreadHandler.sendEmptyMessage(12);
            }
        } else {
            // Without a worker handler, the only effect is posting message 14 to mHandler.
            if (mHandler != null) {
                mHandler.sendEmptyMessage(14);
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
                    mThreadHandler.removeMessages(11);
                }
            }
        }
        // Reset on every call, whichever blocks ran.
        mUIHiddenTime = 0;
    }
}
