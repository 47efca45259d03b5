/*
 * Samples the current process's memory and GC figures and folds them into two places: peak,
 * minimum and start values on the current ActivityRuntimeInfo, and a latest-value snapshot in
 * mOnLineStat.memroyStat. getMemInfo is the single entry point. It first reads device memory, then
 * decides from the device score, low-memory flag, trim level and per-activity sample count whether
 * a full sample is due. It then reads process PSS and, only when total PSS reaches a new peak,
 * collects the costlier breakdowns through public and reflective calls. GC counters are baselined
 * on the first full sample, so reported GC counts are relative to that sample.
 */
package com.taobao.onlinemonitor;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.Fragment;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Debug;
import android.os.Message;
import android.os.Parcel;
import android.view.ViewDebug;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ThreadPoolExecutor;

public class OnLineMonitor {
    /**
     * Static switch read on every sample; when true, Runtime and native heap sizes are read and
     * copied into the activity record whenever the Java percentage reaches a new peak.
     */
    public static boolean sIsTraceDetail = false;
    /**
     * Cached once at class load; every API branch below compares against this value rather than
     * calling Build again.
     */
    static int sApiLevel = Build.VERSION.SDK_INT;
    /**
     * Reflective accessor invoked only on API 19+ and only when total PSS reaches a new peak; it
     * may stay null, in which case totalUss is never written.
     */
    Method mGetTotalUss;
    int mStartGcCount;
    int mTotalGcCount;
    /**
     * -1 marks "no baseline yet"; it is overwritten by the first full sample together with the
     * other start values.
     */
    long mStartBlockingGCTime = -1;
    long mTotalBlockingGCTime;
    /**
     * Negative until the first full sample; getMemInfo tests this field alone to decide whether to
     * record all three GC baselines.
     */
    int mStartBlockingGCCount = -1;
    int mBlockingGCCount;
  long mNativeHeapAllocatedSize;
    long mDalvikFree;
    long mDalvikHeapSize;
    long mDalvikAllocated;
    long mNativeHeapSize;
    long mNativeHeapPss;
    long mDalvikPss;

 long mTotalUsedMemory;
    long mAvailMemory;
    /**
     * Holds the same MB value as mAvailMemory, narrowed to int.
     */
    int mRemainAvailMemory;
    long mJavaUsedMemoryPercent;
     /**
      * Upper bound in MB for the Java percentage; while it is 0 or less the percentage is never
      * recomputed and keeps its previous value.
      */
     int mMaxCanUseJavaMemory;
    boolean mIsLowMemroy;
    /**
     * Values of 60 or more force a full sample even when the per-activity quota is used up.
     */
    int mTrimMemoryLevel;
    /**
     * Chooses how many full samples one ActivityRuntimeInfo may take before sampling is throttled;
     * higher scores allow more.
     */
    short mDevicesScore;
    ActivityManager mActivityManager;
    /**
     * Reused on every call and filled in place by ActivityManager.getMemoryInfo.
     */
    ActivityManager.MemoryInfo mMemoryInfo = new ActivityManager.MemoryInfo();
    OnLineStat mOnLineStat = new OnLineStat();
    /**
     * Every member used from this object is null-checked before it is invoked, so an instance with
     * unset members only skips those counts.
     */
    j mTraceDetail;
    /**
     * When null, only device and process figures and memroyStat are updated; nothing throttles
     * sampling, because the quota checks need this record.
     */
    ActivityRuntimeInfo mActivityRuntimeInfo;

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

                // Each count below is gated by j.D and by the member it invokes, and is merged
                // with Math.max so the record keeps the highest value seen for this activity. An
                // exception here jumps to the outer catch, skipping the rest, but the PSS totals
                // further down still run.
                if (mTraceDetail != null && mTraceDetail.e_5 != null && isMemChanged) {
                    if (j.D) {
                        mActivityRuntimeInfo.stringInstanceCount = Math.max((Long) mTraceDetail.e_5.invoke((Object) Debug.class, String.class), mActivityRuntimeInfo.stringInstanceCount);
                        mActivityRuntimeInfo.runnableInstanceCount = Math.max((Long) mTraceDetail.e_5.invoke((Object) Debug.class, Runnable.class), mActivityRuntimeInfo.runnableInstanceCount);
                        mActivityRuntimeInfo.threadPoolExecutorInstanceCount = Math.max((Long) mTraceDetail.e_5.invoke((Object) Debug.class, ThreadPoolExecutor.class), mActivityRuntimeInfo.threadPoolExecutorInstanceCount);
                        mActivityRuntimeInfo.openSslSocketCount = Math.max((Long) mTraceDetail.e_5.invoke((Object) Debug.class, Class.forName("com.android.org.conscrypt.OpenSSLSocketImpl")), mActivityRuntimeInfo.openSslSocketCount);

                        mActivityRuntimeInfo.drawableInstanceCount = Math.max((Long) mTraceDetail.e_5.invoke((Object) Debug.class, Drawable.class), mActivityRuntimeInfo.drawableInstanceCount);
                        mActivityRuntimeInfo.byteBufferInstanceCount = Math.max((Long) mTraceDetail.e_5.invoke((Object) Debug.class, ByteBuffer.class), mActivityRuntimeInfo.byteBufferInstanceCount);
                        mActivityRuntimeInfo.byteArrayInstanceCount = Math.max((Long) mTraceDetail.e_5.invoke((Object) Debug.class, byte[].class), mActivityRuntimeInfo.byteArrayInstanceCount);
                        mActivityRuntimeInfo.bitmapInstanceCount = Math.max((Long) mTraceDetail.e_5.invoke((Object) Debug.class, Bitmap.class), mActivityRuntimeInfo.bitmapInstanceCount);
                        mActivityRuntimeInfo.messageInstanceCount = Math.max((Long) mTraceDetail.e_5.invoke((Object) Debug.class, Message.class), mActivityRuntimeInfo.messageInstanceCount);
                    }

                    if (j.D) {
                        mActivityRuntimeInfo.arrayListInstanceCount = Math.max((Long) mTraceDetail.e_5.invoke((Object) Debug.class, ArrayList.class), mActivityRuntimeInfo.arrayListInstanceCount);
                        mActivityRuntimeInfo.linkedListInstanceCount = Math.max((Long) mTraceDetail.e_5.invoke((Object) Debug.class, LinkedList.class), mActivityRuntimeInfo.linkedListInstanceCount);
                        mActivityRuntimeInfo.listInstanceCount = Math.max((Long) mTraceDetail.e_5.invoke((Object) Debug.class, List.class), mActivityRuntimeInfo.listInstanceCount);
                        mActivityRuntimeInfo.hashMapInstanceCount = Math.max((Long) mTraceDetail.e_5.invoke((Object) Debug.class, HashMap.class), mActivityRuntimeInfo.hashMapInstanceCount);
                        mActivityRuntimeInfo.concurrentHashMapInstanceCount = Math.max((Long) mTraceDetail.e_5.invoke((Object) Debug.class, ConcurrentHashMap.class), mActivityRuntimeInfo.concurrentHashMapInstanceCount);
                        mActivityRuntimeInfo.mapInstanceCount = Math.max((Long) mTraceDetail.e_5.invoke((Object) Debug.class, Map.class), mActivityRuntimeInfo.mapInstanceCount);
                        mActivityRuntimeInfo.collectionInstanceCount = Math.max((Long) mTraceDetail.e_5.invoke((Object) Debug.class, Collection.class), mActivityRuntimeInfo.collectionInstanceCount);
                    }

                    if (j.D) {
                        mActivityRuntimeInfo.fileInstanceCount = Math.max((Long) mTraceDetail.e_5.invoke((Object) Debug.class, File.class), mActivityRuntimeInfo.fileInstanceCount);
                        // The InputStream result is stored first, and then the OutputStream result
                        // is added to it, so the field ends up holding their sum for this sample.
                        mActivityRuntimeInfo.fileStreamInstanceCount = (Long) mTraceDetail.e_5.invoke((Object) Debug.class, InputStream.class);
                        mActivityRuntimeInfo.fileStreamInstanceCount = Math.max(mActivityRuntimeInfo.fileStreamInstanceCount, mActivityRuntimeInfo.fileStreamInstanceCount + (Long) mTraceDetail.e_5.invoke((Object) Debug.class, OutputStream.class));
                        // Readable and Appendable results are added together before the peak
                        // comparison.
                        mActivityRuntimeInfo.filereadwriteInstanceCount = Math.max((Long) mTraceDetail.e_5.invoke((Object) Debug.class, Readable.class) + (Long) mTraceDetail.e_5.invoke((Object) Debug.class, Appendable.class), mActivityRuntimeInfo.filereadwriteInstanceCount);
                    }

                    if (j.D) {
                        if (mTraceDetail.f_3 != null) {
                            mActivityRuntimeInfo.viewInstanceCount = Math.max((Long) mTraceDetail.f_3.invoke((Object) ViewDebug.class), mActivityRuntimeInfo.viewInstanceCount);
                        }
                        if (mTraceDetail.g_3 != null) {
                            mActivityRuntimeInfo.viewRootInstanceCount = Math.max((Long) mTraceDetail.g_3.invoke((Object) ViewDebug.class), mActivityRuntimeInfo.viewRootInstanceCount);
                        }


                        if (mTraceDetail.e_5 != null && mTraceDetail.g_4 != null) {
                            mActivityRuntimeInfo.appContextInstanceCount = Math.max((Long) mTraceDetail.e_5.invoke((Object) Debug.class, mTraceDetail.g_4), mActivityRuntimeInfo.appContextInstanceCount);
                        }

                        if (mTraceDetail.e_5 != null) {
                            mActivityRuntimeInfo.activityInstanceCount = Math.max((Long) mTraceDetail.e_5.invoke((Object) Debug.class, Activity.class), mActivityRuntimeInfo.activityInstanceCount);
                        }


                        if (mTraceDetail.h_3 != null) {
                            mActivityRuntimeInfo.globalAssetCount = Math.max((Integer) mTraceDetail.h_3.invoke((Object) AssetManager.class), mActivityRuntimeInfo.globalAssetCount);
                        }


                        if (mTraceDetail.i_3 != null) {
                            mActivityRuntimeInfo.globalAssetManagerCount = Math.max((Integer) mTraceDetail.i_3.invoke((Object) AssetManager.class), mActivityRuntimeInfo.globalAssetManagerCount);
                        }

                        if (mTraceDetail.e_5 != null) {
                            long supportFrgCount = 0;
                            if (mTraceDetail.h_5 != null) {
                                // supportFrgCount stays 0 unless h_5 is set; when set, its result
                                // is added to the Fragment result before the comparison.
                                supportFrgCount = (Long) mTraceDetail.e_5.invoke((Object) Debug.class, mTraceDetail.h_5);
                            }
                            mActivityRuntimeInfo.fragmentInstanceCount = Math.max((Long) mTraceDetail.e_5.invoke((Object) Debug.class, Fragment.class) + supportFrgCount, mActivityRuntimeInfo.fragmentInstanceCount);

                        }
                    }

                    if (j.D) {
                        // Binder counts come straight from public Debug static methods and are
                        // kept as peaks like the rest.
                        mActivityRuntimeInfo.binderLocalObjectCount = Math.max(Debug.getBinderLocalObjectCount(), mActivityRuntimeInfo.binderLocalObjectCount);
                        mActivityRuntimeInfo.binderProxyObjectCount = Math.max(Debug.getBinderProxyObjectCount(), mActivityRuntimeInfo.binderProxyObjectCount);
                        mActivityRuntimeInfo.binderDeathObjectCount = Math.max(Debug.getBinderDeathObjectCount(), mActivityRuntimeInfo.binderDeathObjectCount);
                        // The Parcel figures have their own try, so a failure there does not skip
                        // the database read that follows.
                        try {
                            if (mTraceDetail.j_5 != null) {
                                mActivityRuntimeInfo.parcelSize = Math.max((Long) mTraceDetail.j_5.invoke((Object) Parcel.class), mActivityRuntimeInfo.parcelSize);
                            }
                            if (mTraceDetail.k_3 != null) {
                                mActivityRuntimeInfo.parcelCount = Math.max((Long) mTraceDetail.k_3.invoke((Object) Parcel.class), mActivityRuntimeInfo.parcelCount);
                            }
                        } catch (Throwable e) {
                        }
                    }
                }

                if (mTraceDetail != null && mTraceDetail.l_3 != null && isMemChanged) {
                    // The result of l_3 is read through d_9 only when it is non-null, and is kept
                    // as a peak in databaseMemory.
                    Object dbStats = mTraceDetail.l_3.invoke(mTraceDetail.f_4);
                    if (dbStats != null) {
                        mActivityRuntimeInfo.databaseMemory = Math.max(mTraceDetail.d_9.getInt(dbStats), mActivityRuntimeInfo.databaseMemory);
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

}
