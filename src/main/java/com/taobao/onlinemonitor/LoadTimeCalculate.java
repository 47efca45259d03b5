/*
 * Finds when a page has loaded. startCalculate starts one measurement per page open; message 16 on
 * the monitor thread then calls checkLoad(false) every checkInterval ms, which watches the layouts
 * the monitor counts in mLayoutTimes (each one stamps mCheckAnrTime). A page counts as loaded once
 * it has laid out at least once and no layout came for loadQuietTime ms; its load time runs from
 * the start of the open to the last layout. The finish fills the page's ActivityRuntimeInfo (and
 * mBootActivityLoadTime on the boot-ending page) on the spot and tells the listeners on the main
 * thread, since check-view-tree listeners walk the page's views. While the page loads, the frames
 * it draws are timed with Choreographer; those up to the frame that made the last layout go into
 * the activityLoadSm* figures and, while a smooth-detail listener is registered, into frameTimes
 * (frame times in ms, 0 after the last one; SmoothCalculate hands it on when the load is found).
 * A page open also starts a fresh set of SmoothCalculate page totals.
 */
package com.taobao.onlinemonitor;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.Choreographer;
import android.view.WindowManager;
import java.util.Arrays;

public class LoadTimeCalculate
{
    /** check-view-tree types passed at a finished load: a page created now, a page shown again */
    private static final int TYPE_COLD_LOAD = 1;
    private static final int TYPE_WARM_LOAD = 2;
    /** a start stamp older than this before the measurement began is not the page's start */
    private static final int MAX_START_GAP = 10000;
    /** checks stop after this long without a load; the pause still makes its last try */
    private static final int MAX_CHECK_TIME = 30000;

    private static final int STATE_IDLE = 0;
    private static final int STATE_LOADING = 1;
    private static final int STATE_LOADED = 2;

    /**
     * Time (nanoTime ms) of the last startActivity call, stamped by the type-1 proxy; a cold open
     * takes it as its start and every open clears it.
     */
    long startTime;
    /** screen width and height in px */
    int screenWidth;
    int screenHeight;
    /** check period in ms, and the quiet time in ms after the last layout that ends a load */
    int checkInterval = 100;
    int loadQuietTime = 400;
    /** time of the last load activity (open, layout, finish); sampling stops 15 s after it */
    long lastActiveTime = System.nanoTime() / 1000000;
    /** frame times (ms) of the current load while a smooth-detail listener is registered */
    short[] frameTimes;
    /** entries used in frameTimes; SmoothCalculate sets it to 0 once it has handed them on */
    int frameTimeCount;

    private final OnLineMonitor mMonitor;
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private Choreographer mChoreographer;
    private long mFrameInterval = 1000000000L / 60;

    private int mState = STATE_IDLE;
    private boolean mCold;
    private long mBegin;
    private long mProxyStart;
    private short mLastLayoutTimes;
    private int mLayoutCount;
    private long mLastLayout;
    /** layouts as the frames saw them, and the time of the frame whose traversal made the last one */
    private short mFrameLayoutTimes;
    private long mFrameLayout;
    private long mPrevFrame;

    private boolean mFrameRunning;
    private long mLastFrameNanos;
    private int mFrames;
    private long mFrameNanos;
    private int mBadFrames;
    private long mBadFrameNanos;
    /** the frame figures and frameTimes entries up to the frame that made the last layout: the load's own */
    private int mLoadFrames;
    private long mLoadFrameNanos;
    private int mLoadBadFrames;
    private long mLoadBadFrameNanos;
    private int mLoadDetailCount;

    /** the timer fallback while the monitor thread has no handler yet */
    private final Runnable mCheck = new Runnable() {
        @Override
        public void run() {
            checkLoad(false);
        }
    };

    private final Runnable mFinish = new Runnable() {
        @Override
        public void run() {
            finish();
        }
    };

    private final Choreographer.FrameCallback mFrameCallback = new Choreographer.FrameCallback() {
        @Override
        public void doFrame(long frameTimeNanos) {
            synchronized (LoadTimeCalculate.this) {
                if (mState != STATE_LOADING) {
                    mFrameRunning = false;
                    return;
                }
                if (mLastFrameNanos > 0 && frameTimeNanos > mLastFrameNanos) {
                    countFrame(frameTimeNanos - mLastFrameNanos);
                }
                mLastFrameNanos = frameTimeNanos;
                // A layout runs in the traversal after the frame callbacks, so a new one seen now
                // was made by the previous frame. mCheckAnrTime is no layout time here: the idle
                // handler and the ANR probe stamp it too.
                short layoutTimes = mMonitor.mLayoutTimes;
                if (layoutTimes != mFrameLayoutTimes) {
                    if (layoutTimes != 0) {
                        mFrameLayout = mPrevFrame;
                        mLoadFrames = mFrames;
                        mLoadFrameNanos = mFrameNanos;
                        mLoadBadFrames = mBadFrames;
                        mLoadBadFrameNanos = mBadFrameNanos;
                        mLoadDetailCount = frameTimeCount;
                    }
                    mFrameLayoutTimes = layoutTimes;
                }
                mPrevFrame = System.nanoTime() / 1000000;
            }
            mChoreographer.postFrameCallback(this);
        }
    };

    LoadTimeCalculate(OnLineMonitor monitor) {
        mMonitor = monitor;
        try {
            Context context = monitor.mContext;
            DisplayMetrics metrics = context.getResources().getDisplayMetrics();
            screenWidth = metrics.widthPixels;
            screenHeight = metrics.heightPixels;
            monitor.mOnLineStat.deviceInfo.screenWidth = screenWidth;
            monitor.mOnLineStat.deviceInfo.screenHeght = screenHeight;
            monitor.mOnLineStat.deviceInfo.density = metrics.density;
            float rate = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRefreshRate();
            if (rate >= 20 && rate <= 240) {
                mFrameInterval = (long) (1000000000L / rate);
            }
        } catch (Throwable e) {
        }
    }

    /**
     * Starts the load measurement of the page being opened: cold for a page created now, warm for
     * a page shown again. Call it on the main thread, before the page lays out.
     */
    void startCalculate(boolean cold) {
        long now = System.nanoTime() / 1000000;
        boolean startFrames = false;
        synchronized (this) {
            mState = STATE_LOADING;
            mCold = cold;
            mBegin = now;
            mProxyStart = cold ? startTime : 0;
            startTime = 0;
            mLastLayoutTimes = mMonitor.mLayoutTimes;
            mLayoutCount = 0;
            mLastLayout = 0;
            mFrameLayoutTimes = mLastLayoutTimes;
            mFrameLayout = 0;
            mPrevFrame = now;
            lastActiveTime = now;
            mLastFrameNanos = 0;
            mFrames = 0;
            mFrameNanos = 0;
            mBadFrames = 0;
            mBadFrameNanos = 0;
            mLoadFrames = mLoadBadFrames = mLoadDetailCount = 0;
            mLoadFrameNanos = mLoadBadFrameNanos = 0;
            if (frameTimes != null) {
                Arrays.fill(frameTimes, (short) 0);
            }
            frameTimeCount = 0;
            if (!mFrameRunning && Looper.myLooper() == Looper.getMainLooper()) {
                mFrameRunning = true;
                startFrames = true;
            }
        }
        mMainHandler.removeCallbacks(mFinish);
        // A page open starts fresh smoothness totals; the previous page's were read on its pause.
        SmoothCalculate smooth = mMonitor.mSmoothCalculate;
        if (smooth != null && !smooth.mIsCalculating) {
            smooth.mDragFlingCount = 0;
            smooth.mTotalSmCount = 0;
            smooth.mTotalSmUsedTime = 0;
            smooth.mTotalSmLayoutTimes = 0;
            smooth.mTotalBadSmUsedTime = 0;
            smooth.mTotalBadSmCount = 0;
            smooth.mFrameCount = 0;
            smooth.mFrameUsedTime = 0;
            smooth.mFrameExtraTime = 0;
            smooth.mLastSmoothTime = 0;
            smooth.mFps = 0;
        }
        if (startFrames) {
            try {
                mChoreographer = Choreographer.getInstance();
                mChoreographer.postFrameCallback(mFrameCallback);
            } catch (Throwable e) {
                mFrameRunning = false;
            }
        }
        schedule();
    }

    /**
     * Checks whether the page has loaded. false: the periodic check (message 16), which needs
     * loadQuietTime ms without a layout and posts the next check while the page still loads. true:
     * the last try on pause (main thread), which takes a load whose layouts stopped for one check
     * period, and ends the measurement either way.
     */
    void checkLoad(boolean last) {
        synchronized (this) {
            if (mState == STATE_LOADED) {
                if (!last) {
                    return;
                }
            } else if (mState != STATE_LOADING) {
                return;
            } else {
                long now = System.nanoTime() / 1000000;
                short layoutTimes = mMonitor.mLayoutTimes;
                if (layoutTimes != mLastLayoutTimes) {
                    // A touch or a smoothness measurement sets the counter back to 0; that is no
                    // layout, but the layouts after it are.
                    if (layoutTimes != 0) {
                        mLayoutCount += layoutTimes > mLastLayoutTimes ? layoutTimes - mLastLayoutTimes : layoutTimes;
                        // The frames' time when they have seen every layout, else the stamp.
                        long stamp = mFrameRunning && layoutTimes == mFrameLayoutTimes && mFrameLayout >= mBegin
                                ? mFrameLayout : mMonitor.mCheckAnrTime;
                        mLastLayout = stamp >= mBegin && stamp <= now ? Math.max(stamp, mLastLayout) : now;
                        lastActiveTime = now;
                    }
                    mLastLayoutTimes = layoutTimes;
                }
                if (mLayoutCount > 0 && now - mLastLayout >= (last ? checkInterval : loadQuietTime)) {
                    onLoaded(now);
                } else {
                    if (last || now - mBegin > MAX_CHECK_TIME) {
                        mState = STATE_IDLE;
                    } else {
                        schedule();
                    }
                    return;
                }
            }
        }
        if (last) {
            mMainHandler.removeCallbacks(mFinish);
            finish();
        } else {
            mMainHandler.post(mFinish);
        }
    }

    /**
     * Notes in loadRelason why the page got no load time: "noStart" (no measurement ran),
     * "noLayout" (it never laid out) or "layoutNotStop" (layouts never stopped for long enough),
     * with the layouts seen and the ms since the last one and since the start.
     */
    synchronized void setLoadReason(OnLineMonitor.ActivityRuntimeInfo info) {
        if (info == null) {
            return;
        }
        long now = System.nanoTime() / 1000000;
        if (mBegin == 0) {
            info.loadRelason = "noStart";
        } else if (mLayoutCount == 0) {
            info.loadRelason = "noLayout,wait=" + (now - mBegin);
        } else {
            info.loadRelason = "layoutNotStop,layouts=" + mLayoutCount + ",quiet=" + (now - mLastLayout) + ",wait="
                    + (now - mBegin);
        }
    }

    /**
     * Records a finished load, under the lock. The start is the page's create time (cold) or show
     * time (warm), which the monitor keeps in stayTime until the pause; a cold open started by a
     * startActivity of this app starts at that call instead. The boot-ending page's load is
     * counted from the start of its create; the boot time before it runs up to the create callback,
     * so the two overlap by the create work before that callback.
     */
    private void onLoaded(long now) {
        mState = STATE_LOADED;
        lastActiveTime = now;
        OnLineMonitor.ActivityRuntimeInfo info = mMonitor.mActivityRuntimeInfo;
        long pageStart = info != null && info.stayTime >= mBegin - MAX_START_GAP && info.stayTime <= mLastLayout
                ? info.stayTime : mBegin;
        long begin = pageStart;
        if (mCold && mProxyStart > 0 && mProxyStart <= pageStart && pageStart - mProxyStart <= MAX_START_GAP) {
            begin = mProxyStart;
        }
        // A load within the same ms as its start counts as 1 ms, as 0 means no load time.
        int loadTime = (int) Math.max(1, mLastLayout - begin);
        if (info != null) {
            info.loadTime = loadTime;
            info.startActivityTime = begin;
            info.layoutTimesOnLoad = (short) mLayoutCount;
            info.activityLoadSmCount = mLoadFrames;
            info.activityLoadSmUsedTime = (int) (mLoadFrameNanos / 1000000);
            info.activityLoadBadSmCount = mLoadBadFrames;
            info.activityLoadBadSmUsedTime = (int) (mLoadBadFrameNanos / 1000000);
        }
        if (frameTimes != null) {
            Arrays.fill(frameTimes, mLoadDetailCount, frameTimeCount, (short) 0);
        }
        frameTimeCount = mLoadDetailCount;
        if (mMonitor.mIsBootEndActivity && mMonitor.mBootActivityLoadTime == 0) {
            long create = info != null && info.activityCreateTime >= mBegin - MAX_START_GAP && info.activityCreateTime <= mLastLayout
                    ? info.activityCreateTime : pageStart;
            mMonitor.mBootActivityLoadTime = (int) Math.max(1, mLastLayout - create);
        }
        SmoothCalculate smooth = mMonitor.mSmoothCalculate;
        if (smooth != null && smooth.mFps == 0 && mLoadFrameNanos > 0) {
            smooth.mFps = (int) (mLoadFrames * 1000000000L / mLoadFrameNanos);
        }
    }

    /** Tells the listeners about the finished load, once, on the main thread. */
    private void finish() {
        int type;
        synchronized (this) {
            if (mState != STATE_LOADED) {
                return;
            }
            mState = STATE_IDLE;
            type = mCold ? TYPE_COLD_LOAD : TYPE_WARM_LOAD;
        }
        mMonitor.notifyActivityLoadFinish();
        if (mMonitor.mSmoothCalculate != null) {
            mMonitor.mSmoothCalculate.notifyLoadDetail();
        }
        mMonitor.notifyOnCheckViewTree(type);
    }

    /** Posts the next check checkInterval ms on, as message 16 on the monitor thread once it exists. */
    private void schedule() {
        Handler handler = mMonitor.mThreadHandler;
        if (handler != null) {
            handler.removeMessages(OnLineMonitor.MSG_ON_CHECK_ACTIVITY_LOAD);
            handler.sendEmptyMessageDelayed(OnLineMonitor.MSG_ON_CHECK_ACTIVITY_LOAD, checkInterval);
        } else {
            mMainHandler.removeCallbacks(mCheck);
            mMainHandler.postDelayed(mCheck, checkInterval);
        }
    }

    /** Counts one frame of the load; a frame that took the time of two or more is a bad one. */
    private void countFrame(long nanos) {
        mFrames++;
        mFrameNanos += nanos;
        if ((nanos + mFrameInterval / 2) / mFrameInterval >= 2) {
            mBadFrames++;
            mBadFrameNanos += nanos;
        }
        if (frameTimes != null && mMonitor.mSmoothDetailDataNotify != null && frameTimeCount < frameTimes.length) {
            frameTimes[frameTimeCount++] = (short) Math.max(1, Math.min(nanos / 1000000, Short.MAX_VALUE));
        }
    }
}
