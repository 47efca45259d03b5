/*
 * Measures smoothness while the user drags or flings a scrolling container of the page. The
 * lifecycle callback hands it each touch event of the page (onTouchEvent). A drag that moves past
 * the touch slop over a smooth view starts a measurement: a Choreographer frame callback times
 * every frame in which the finger moved or a view scrolled, until the finger is up and nothing has
 * scrolled for a while (the fling is over), or the page pauses (stopCalculate). A frame that took
 * the time of two or more is a bad one, filed in activityBadSmoothStepCount by frames dropped.
 * Each measurement is added to the page totals, which LoadTimeCalculate clears when a page opens.
 * While a smooth-detail listener is registered, each measurement is told to it as type 1 with mFrameTimes
 * (frame times in ms, 0 after the last one), and a finished page load as type 0 with
 * LoadTimeCalculate.frameTimes, when LoadTimeCalculate finds that load.
 */
package com.taobao.onlinemonitor;

import android.app.Activity;
import android.view.Choreographer;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AbsListView;
import android.widget.HorizontalScrollView;
import android.widget.ScrollView;
import java.lang.ref.WeakReference;
import java.util.Arrays;

public class SmoothCalculate
{
    /** notify types: a page load, a drag or fling */
    private static final int TYPE_LOAD = 0;
    private static final int TYPE_DRAG_FLING = 1;
    /** a measurement ends once the finger is up and nothing moved for this long */
    private static final long QUIET_NANOS = 150 * 1000000L;
    /** scrolling classes that are not on the platform, matched by simple class name */
    private static final String[] SMOOTH_CLASS_NAMES = {"RecyclerView", "NestedScrollView", "ViewPager", "ViewPager2"};

    boolean mIsCalculating;
    /** frames per second of the last measurement (or of the page's load until one is taken) */
    int mFps;
    /** drags of the page */
    int mDragFlingCount;
    /** page totals: frames, their ms, layouts while measuring, bad frames' ms, bad frames */
    int mTotalSmCount;
    int mTotalSmUsedTime;
    int mTotalSmLayoutTimes;
    int mTotalBadSmUsedTime;
    int mTotalBadSmCount;
    /** frames measured on the page, the ms they took, and the ms they took beyond one frame each */
    int mFrameCount;
    int mFrameUsedTime;
    int mFrameExtraTime;
    /** time (nanoTime ms) of the last measurement, 0 = none on this page */
    long mLastSmoothTime;
    /** frame times (ms) of the last measurement while a smooth-detail listener is registered */
    short[] mFrameTimes;
    /** entries used in mFrameTimes */
    int mFrameTimeCount;

    private final OnLineMonitor mMonitor;
    private Choreographer mChoreographer;
    private WeakReference<Activity> mActivity;
    private WeakReference<View> mTarget;
    private WeakReference<View> mObservedView;
    private float mDownX;
    private float mDownY;
    private int mTouchSlop = -1;
    private boolean mDown;
    private boolean mDragging;
    /** set when the finger moves or a view scrolls; a frame is counted only when it was set */
    private boolean mActive;

    private long mFrameInterval;
    private long mStart;
    private long mLastFrame;
    private long mLastActiveFrame;
    private short mLastLayoutTimes;
    private int mFrames;
    private long mUsedNanos;
    private long mExtraNanos;
    private int mBadFrames;
    private long mBadNanos;
    private int mLayouts;
    private final int[] mSteps = new int[20];

    private final ViewTreeObserver.OnScrollChangedListener mScrollListener = new ViewTreeObserver.OnScrollChangedListener() {
        @Override
        public void onScrollChanged() {
            mActive = true;
        }
    };

    private final Choreographer.FrameCallback mFrameCallback = new Choreographer.FrameCallback() {
        @Override
        public void doFrame(long frameTimeNanos) {
            if (!mIsCalculating) {
                return;
            }
            short layoutTimes = mMonitor.mLayoutTimes;
            if (layoutTimes != mLastLayoutTimes) {
                // A touch sets the counter back to 0; the layouts after that still count.
                mLayouts += layoutTimes > mLastLayoutTimes ? layoutTimes - mLastLayoutTimes : Math.max(0, layoutTimes);
                mLastLayoutTimes = layoutTimes;
            }
            long delta = mLastFrame > 0 ? frameTimeNanos - mLastFrame : 0;
            mLastFrame = frameTimeNanos;
            if (mActive) {
                mActive = false;
                mLastActiveFrame = frameTimeNanos;
                if (delta > 0) {
                    countFrame(delta);
                }
            } else if (!mDown && frameTimeNanos - mLastActiveFrame > QUIET_NANOS) {
                stopCalculate();
                return;
            }
            mChoreographer.postFrameCallback(this);
        }
    };

    SmoothCalculate(OnLineMonitor monitor) {
        mMonitor = monitor;
    }

    /** True for scrolling containers: list and grid views, scroll views, and the like by class name. */
    boolean isSmoothView(View view) {
        if (view == null) {
            return false;
        }
        if (view instanceof AbsListView || view instanceof ScrollView || view instanceof HorizontalScrollView) {
            return true;
        }
        for (Class<?> c = view.getClass(); c != null && c != View.class && c != ViewGroup.class; c = c.getSuperclass()) {
            String name = c.getSimpleName();
            for (String smoothName : SMOOTH_CLASS_NAMES) {
                if (smoothName.equals(name)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * The entry point for the touch events of a page, called on the main thread by the lifecycle
     * callback with every MotionEvent the page's window gets.
     */
    public void onTouchEvent(Activity activity, MotionEvent event) {
        if (activity == null || event == null) {
            return;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                if (mIsCalculating && (mActivity == null || mActivity.get() != activity)) {
                    stopCalculate();
                }
                mActivity = new WeakReference<Activity>(activity);
                mDown = true;
                mDragging = false;
                mDownX = event.getRawX();
                mDownY = event.getRawY();
                if (mTouchSlop < 0) {
                    mTouchSlop = ViewConfiguration.get(activity).getScaledTouchSlop();
                }
                View target = null;
                try {
                    target = findSmoothView(activity.getWindow().getDecorView(), (int) mDownX, (int) mDownY, new int[2]);
                } catch (Throwable e) {
                }
                mTarget = target == null ? null : new WeakReference<View>(target);
                mMonitor.mOnLineStat.isTouchMode = true;
                break;
            case MotionEvent.ACTION_MOVE:
                if (!mDown || mTarget == null || mTarget.get() == null) {
                    break;
                }
                if (!mDragging) {
                    float dx = event.getRawX() - mDownX;
                    float dy = event.getRawY() - mDownY;
                    if (dx * dx + dy * dy <= (float) mTouchSlop * mTouchSlop) {
                        break;
                    }
                    mDragging = true;
                    mDragFlingCount++;
                }
                mActive = true;
                if (!mIsCalculating) {
                    start(activity);
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                mDown = false;
                mMonitor.mIsOnTouch = false;
                mMonitor.mOnLineStat.isTouchMode = false;
                mMonitor.mOnLineStat.isFlingMode = mDragging && mIsCalculating;
                mDragging = false;
                break;
            default:
                break;
        }
    }

    /**
     * Ends the running measurement (main thread): adds it to the page totals, stamps mLastSmoothTime and tells a
     * registered smooth-detail listener.
     */
    void stopCalculate() {
        if (!mIsCalculating) {
            return;
        }
        mIsCalculating = false;
        mMonitor.mOnLineStat.isFlingMode = false;
        if (mChoreographer != null) {
            mChoreographer.removeFrameCallback(mFrameCallback);
        }
        View observed = mObservedView == null ? null : mObservedView.get();
        if (observed != null) {
            try {
                observed.getViewTreeObserver().removeOnScrollChangedListener(mScrollListener);
            } catch (Throwable e) {
            }
        }
        mObservedView = null;
        mLastSmoothTime = System.nanoTime() / 1000000;
        if (mFrames == 0) {
            return;
        }
        int used = (int) (mUsedNanos / 1000000);
        mFrameCount += mFrames;
        mFrameUsedTime += used;
        mFrameExtraTime += (int) (mExtraNanos / 1000000);
        mTotalSmCount += mFrames;
        mTotalSmUsedTime += used;
        mTotalSmLayoutTimes += mLayouts;
        mTotalBadSmCount += mBadFrames;
        mTotalBadSmUsedTime += (int) (mBadNanos / 1000000);
        if (mUsedNanos > 0) {
            mFps = (int) (mFrames * 1000000000L / mUsedNanos);
        }
        OnLineMonitor.ActivityRuntimeInfo info = mMonitor.mActivityRuntimeInfo;
        if (info != null && info.activityBadSmoothStepCount != null) {
            for (int i = 0; i < mSteps.length && i < info.activityBadSmoothStepCount.length; i++) {
                info.activityBadSmoothStepCount[i] += mSteps[i];
            }
        }
        OnLineMonitor.SmoothDetailDataNotify notify = mMonitor.mSmoothDetailDataNotify;
        if (notify != null && mFrameTimes != null) {
            try {
                notify.onSmoothDetailNotify(TYPE_DRAG_FLING, mMonitor.mOnLineStat, mStart, used,
                        percent(mFrames * mFrameInterval, mUsedNanos), mFrameTimes);
            } catch (Throwable e) {
            }
        }
    }

    /** Starts a measurement for a drag on the given page. */
    private void start(Activity activity) {
        mIsCalculating = true;
        mStart = System.nanoTime() / 1000000;
        mLastSmoothTime = mStart;
        mFrames = 0;
        mUsedNanos = 0;
        mExtraNanos = 0;
        mBadFrames = 0;
        mBadNanos = 0;
        mLayouts = 0;
        mLastFrame = 0;
        Arrays.fill(mSteps, 0);
        if (mFrameTimes != null) {
            Arrays.fill(mFrameTimes, (short) 0);
        }
        mFrameTimeCount = 0;
        mFrameInterval = 1000000000L / 60;
        try {
            float rate = activity.getWindowManager().getDefaultDisplay().getRefreshRate();
            if (rate >= 20 && rate <= 240) {
                mFrameInterval = (long) (1000000000L / rate);
            }
            View decor = activity.getWindow().getDecorView();
            decor.getViewTreeObserver().addOnScrollChangedListener(mScrollListener);
            mObservedView = new WeakReference<View>(decor);
        } catch (Throwable e) {
        }
        // Sampling restarts (and the layout counter goes back to 0) with the measurement.
        if (mMonitor.mThreadHandler != null) {
            mMonitor.startMemoryMonitor();
        }
        mLastLayoutTimes = mMonitor.mLayoutTimes;
        mChoreographer = Choreographer.getInstance();
        mChoreographer.postFrameCallback(mFrameCallback);
    }

    /** Counts one frame; one that took the time of two or more is bad, by frames dropped. */
    private void countFrame(long nanos) {
        mFrames++;
        mUsedNanos += nanos;
        if (nanos > mFrameInterval) {
            mExtraNanos += nanos - mFrameInterval;
        }
        int dropped = (int) ((nanos + mFrameInterval / 2) / mFrameInterval) - 1;
        if (dropped >= 1) {
            mBadFrames++;
            mBadNanos += nanos;
            mSteps[Math.min(dropped, mSteps.length) - 1]++;
        }
        if (mFrameTimes != null && mMonitor.mSmoothDetailDataNotify != null && mFrameTimeCount < mFrameTimes.length) {
            mFrameTimes[mFrameTimeCount++] = (short) Math.max(1, Math.min(nanos / 1000000, Short.MAX_VALUE));
        }
    }

    /** Hands a finished page load's frame times to a registered smooth-detail listener, once. */
    void notifyLoadDetail() {
        LoadTimeCalculate load = mMonitor.mLoadTimeCalculate;
        OnLineMonitor.SmoothDetailDataNotify notify = mMonitor.mSmoothDetailDataNotify;
        OnLineMonitor.ActivityRuntimeInfo info = mMonitor.mActivityRuntimeInfo;
        if (load == null || notify == null || load.frameTimes == null || load.frameTimeCount <= 0 || info == null
                || info.loadTime <= 0 || mMonitor.mOnLineStat.isActivityLoading) {
            return;
        }
        load.frameTimeCount = 0;
        long interval = mFrameInterval > 0 ? mFrameInterval : 1000000000L / 60;
        try {
            notify.onSmoothDetailNotify(TYPE_LOAD, mMonitor.mOnLineStat, info.startActivityTime, info.loadTime,
                    percent(info.activityLoadSmCount * interval, info.activityLoadSmUsedTime * 1000000L), load.frameTimes);
        } catch (Throwable e) {
        }
    }

    /** The frames' ideal time as a percent of the time they took, at most 100. */
    private static short percent(long idealNanos, long usedNanos) {
        return usedNanos <= 0 ? 0 : (short) Math.min(100, idealNanos * 100 / usedNanos);
    }

    /** The deepest visible smooth view under the screen point, or null. */
    private View findSmoothView(View view, int x, int y, int[] location) {
        if (view == null || view.getVisibility() != View.VISIBLE) {
            return null;
        }
        view.getLocationOnScreen(location);
        if (x < location[0] || y < location[1] || x >= location[0] + view.getWidth() || y >= location[1] + view.getHeight()) {
            return null;
        }
        View found = isSmoothView(view) ? view : null;
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = group.getChildCount() - 1; i >= 0; i--) {
                View child = findSmoothView(group.getChildAt(i), x, y, location);
                if (child != null) {
                    return child;
                }
            }
        }
        return found;
    }
}
