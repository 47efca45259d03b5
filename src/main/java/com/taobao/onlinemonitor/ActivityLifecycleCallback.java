/*
 * The page lifecycle as the monitor sees it. OnLineMonitorApp registers one instance with the
 * application; it keeps the current page, its times and the open pages, and calls the monitor's
 * page entry points, the lifecycle listeners, the load-time start and the end of boot.
 */
package com.taobao.onlinemonitor;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

public class ActivityLifecycleCallback implements Application.ActivityLifecycleCallbacks {

    OnLineMonitor monitor;
    LoadTimeCalculate mLoadTimeCalculate;
    SmoothCalculate mSmoothCalculate;

    /** Class name of the current page. */
    String mActivityName;
    Activity currentActivity;
    /** A new index for each page shown; layout listeners of earlier pages compare it. */
    int currentIndex;
    /** Pages started and not stopped; 0 means the app has left the screen. */
    int mStartedActivityCount;
    /** Open pages as "name@hash". */
    List<String> mOpenActivityList = new ArrayList<String>();

    /** When the current page was created and shown, and its cold and warm start times. */
    long mActivityCreateTime;
    long mActivityStartTime;
    long mColdStartTime;
    long mWarmStartTime;
    /** Lifecycle stamps read by the monitor's message 15 in trace mode. */
    long createStartTime;
    long createEndTime;
    long startTime;
    long resumeTime;
    long pauseTime;
    long destroyTime;

    /** False once a page that is not a boot page is created during boot. */
    private boolean mOnlyBootPages = true;
    /** Set once the last boot page has been created: boot has ended. */
    private boolean mBootEnded;
    /** Set by onActivityPreCreated (API 29 on) for the page being created. */
    private boolean mPreCreated;
    private ViewTreeObserver.OnGlobalLayoutListener mLayoutListener;
    private View mLayoutView;

    private static long now() {
        return System.nanoTime() / 1000000;
    }

    @Override
    public void onActivityPreCreated(Activity activity, Bundle savedInstanceState) {
        createStartTime = now();
        mPreCreated = true;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        if (monitor == null) {
            return;
        }
        long time = now();
        // Below API 29 there are no pre- and post-create callbacks: stamp the create start and end
        // and hook the page here.
        if (!mPreCreated) {
            createStartTime = time;
            createEndTime = time;
            watchTouch(activity);
        }
        mPreCreated = false;
        mActivityName = activity.getClass().getName();
        mActivityCreateTime = createStartTime;
        mColdStartTime = createStartTime;
        currentActivity = activity;
        mOpenActivityList.add(mActivityName + "@" + activity.hashCode());
        monitor.onActivityCreate(activity);
        mLoadTimeCalculate.startCalculate(true);
        checkBootEnd(time);
        monitor.doLifeCycleCheck(activity, 0);
        monitor.notifyOnActivityLifeCycleList(activity, 1);
    }

    /** The end of boot: the first time the last boot page is created, whether or not earlier pages have loaded. */
    private void checkBootEnd(long time) {
        String[] bootPages = OnLineMonitorApp.sBootActivityAry;
        if (mBootEnded || bootPages == null || bootPages.length == 0) {
            return;
        }
        boolean isBootPage = false;
        for (String page : bootPages) {
            isBootPage |= mActivityName.equals(page);
        }
        mOnlyBootPages &= isBootPage;
        if (mActivityName.equals(bootPages[bootPages.length - 1])) {
            mBootEnded = true;
            OnLineMonitorApp.sIsBootCorrect = mOnlyBootPages;
            monitor.mBootStartActivityTime = (int) (mActivityCreateTime - OnLineMonitorApp.sLaunchTime);
            monitor.onBootEnd(time, time - OnLineMonitorApp.sLaunchTime);
        }
    }

    @Override
    public void onActivityPostCreated(Activity activity, Bundle savedInstanceState) {
        createEndTime = now();
        if (monitor != null) {
            watchTouch(activity);
        }
    }

    @Override
    public void onActivityStarted(Activity activity) {
        if (monitor == null) {
            return;
        }
        // The mirror of the monitor's onActivityStopped: the app is back on the screen.
        if (mStartedActivityCount++ == 0 && monitor.mOnLineStat.isInBackGround) {
            monitor.mOnLineStat.isInBackGround = false;
            monitor.notifyBackForGroundListener(20);
        }
        startTime = now();
        monitor.doLifeCycleCheck(activity, 2);
        monitor.notifyOnActivityLifeCycleList(activity, 2);
    }

    @Override
    public void onActivityResumed(Activity activity) {
        if (monitor == null) {
            return;
        }
        resumeTime = now();
        // A page shown again is measured from here, whether it was stopped or only paused.
        mActivityStartTime = resumeTime;
        mWarmStartTime = resumeTime;
        mActivityName = activity.getClass().getName();
        currentActivity = activity;
        currentIndex++;
        mLayoutListener = monitor.createOnGlobalLayoutListener(currentIndex);
        mLayoutView = activity.getWindow().getDecorView();
        mLayoutView.getViewTreeObserver().addOnGlobalLayoutListener(mLayoutListener);
        monitor.onActivityResume(activity);
        monitor.doLifeCycleCheck(activity, 3);
        monitor.notifyOnActivityLifeCycleList(activity, 3);
    }

    @Override
    public void onActivityPaused(Activity activity) {
        if (monitor == null) {
            return;
        }
        pauseTime = now();
        monitor.onActivityPause(activity);
        monitor.doLifeCycleCheck(activity, 4);
        monitor.notifyOnActivityLifeCycleList(activity, 4);
        if (mLayoutView != null) {
            mLayoutView.getViewTreeObserver().removeOnGlobalLayoutListener(mLayoutListener);
            mLayoutView = null;
        }
    }

    @Override
    public void onActivityStopped(Activity activity) {
        if (monitor == null) {
            return;
        }
        mStartedActivityCount--;
        if (mStartedActivityCount == 0 && (!mBootEnded || monitor.mIsBootEndActivity)) {
            OnLineMonitorApp.sBackInGroundOnBoot = true;
        }
        monitor.onActivityStopped(activity);
        monitor.notifyOnActivityLifeCycleList(activity, 5);
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        if (monitor == null) {
            return;
        }
        destroyTime = now();
        mOpenActivityList.remove(activity.getClass().getName() + "@" + activity.hashCode());
        if (currentActivity == activity) {
            currentActivity = null;
        }
        monitor.onActivityDestroyed(activity);
        monitor.doLifeCycleCheck(activity, 5);
        monitor.notifyOnActivityLifeCycleList(activity, 6);
    }

    /**
     * Puts a proxy before the window's callback so that the page's touches reach the monitor.
     */
    private void watchTouch(final Activity activity) {
        Window window = activity.getWindow();
        final Window.Callback target = window.getCallback();
        if (target == null) {
            return;
        }
        window.setCallback((Window.Callback) Proxy.newProxyInstance(Window.Callback.class.getClassLoader(),
                new Class<?>[] {Window.Callback.class}, new InvocationHandler() {
                    @Override
                    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
                        if ("dispatchTouchEvent".equals(method.getName())) {
                            onTouch(activity, (MotionEvent) args[0]);
                        }
                        try {
                            return method.invoke(target, args);
                        } catch (InvocationTargetException e) {
                            throw e.getTargetException();
                        }
                    }
                }));
    }

    private void onTouch(Activity activity, MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN && monitor.mThreadHandler != null) {
            monitor.mOnLineStat.isActivityTouched = true;
            monitor.onTouchDown(now());
        }
        mSmoothCalculate.onTouchEvent(activity, event);
    }
}
