/*
 * Holds the monitor's shared state: a worker-thread handler, the latest trim-memory level, a
 * millisecond timestamp, debug flags, the API level and an OnLineStat snapshot. It also declares
 * the listener interfaces through which foreground and background switches, activity lifecycle and
 * load events, boot completion and smoothness samples are reported. MyCallback records memory
 * pressure into mOnLineStat and posts messages 2 and 8 to mThreadHandler, so that handler must be
 * non-null before any memory callback arrives.
 */
package com.taobao.onlinemonitor;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Handler;
import android.util.Log;
import java.util.HashMap;
import java.util.Map;

/*
 * This part of OnLineMonitor holds shared static and instance state, a helper that
 * creates a map, a memory-trim callback, and the listener interfaces used to report
 * activity and runtime events.
 */
public class OnLineMonitor {

    /**
     * Receives the messages posted by MyCallback; it starts null, so a memory callback before
     * assignment would throw a NullPointerException.
     */
    Handler mThreadHandler = null;

    int mTrimMemoryLevel = 0;

    /**
     * Set to milliseconds derived from System.nanoTime, a monotonic clock rather than wall time.
     */
    long mCheckAnrTime = 0;

    public static boolean sIsDetailDebug = false;
    public static boolean sIsTraceDetail = false;

    /**
     * Read once at class load; createArrayMap compares it against 19 to pick which ArrayMap class
     * to load.
     */
    static int sApiLevel = android.os.Build.VERSION.SDK_INT;

    OnLineStat mOnLineStat = new OnLineStat();

    // Prefers the platform or support ArrayMap, falling back to HashMap.
    static Map createArrayMap() {
        Map arrayMap = null;
        try {
            // Any failure of the reflective lookup, such as the class being absent, is swallowed
            // and leaves arrayMap null.
            if (sApiLevel >= 19)
                arrayMap = (Map) Class.forName("android.util.ArrayMap").newInstance();
            else
                arrayMap = (Map) Class.forName("android.support.v4.util.ArrayMap").newInstance();
        } catch (Throwable e) { }

        // Ensures the method never returns null.
        if (arrayMap == null) arrayMap = new HashMap();

        return arrayMap;
    }

    public interface OnBackForGroundListener {
        void onToggleForGround();
        void onToggleBackGround();

        void onJustToggleForGround();
        void onJustToggleBackGround();
    }

    public interface OnActivityLifeCycle{
        void onActivityIdle(Activity activity, OnLineStat stat);
        void onActivityCreate(Activity activity, OnLineStat stat);
        void onActivityStarted(Activity activity, OnLineStat stat);
        void onActivityResume(Activity activity, OnLineStat stat);
        void onActivityPaused(Activity activity, OnLineStat stat);
        void onActivityStoped(Activity activity, OnLineStat stat);
        void onActivityDestroyed(Activity activity, OnLineStat stat);
    }

    public interface OnActivityLoadListener{
        void onActivityLoadStart(Activity activity, OnLineStat stat, ActivityRuntimeInfo obj);
        void onActivityLoadFinish(Activity activity, OnLineStat stat, ActivityRuntimeInfo obj);
    }

    public interface SmoothDetailDataNotify{
        public void onSmoothDetailNotify(int pid, OnLineStat stat, long time, long durTime, short leastRox, short[] sample);
    }

    public interface OnLineMonitorNotify {

        void onLineMonitorNotify(int type, OnLineStat object);
    }

    public interface OnBootFinished {

        void onBootFinished(OnLineStat onlineStat);
    }

    public interface OnAccurateBootListener {

        void OnAccurateBootFinished( OnLineStat onlineStat, int timeOut);
    }

    public interface OnCheckViewTree {

        public void onCheckViewTree(OnLineStat stat, Activity activity, int type);
    }

    public interface OnDesignatedActivityName {
    }

    public class MyCallback implements android.content.ComponentCallbacks2 {

        @Override
        public void onConfigurationChanged(Configuration newConfig) {        }

        @Override
        public void onLowMemory() {

            // Only sets the flag here; the worker thread is told through message 2.
            mOnLineStat.memroyStat.isLowMemroy = true;

            mThreadHandler.sendEmptyMessage(2);
        }

        @Override
        public void onTrimMemory(int level) {

            // The level is stored both in this field and in the OnLineStat memory stats.
            mTrimMemoryLevel = level;

            mCheckAnrTime = System.nanoTime()/1000000;

            if (sIsDetailDebug || sIsTraceDetail) Log.e("OnLineMonitor", "onTrimMemory. Level=" + level);

            mOnLineStat.memroyStat.trimMemoryLevel = level;

            // Reschedule message 8: sooner for background-level trims, later for the rest.
            if (level != TRIM_MEMORY_UI_HIDDEN) {
                // Reached for every level except TRIM_MEMORY_UI_HIDDEN, which leaves any pending
                // message 8 as it was.
                if (level == TRIM_MEMORY_BACKGROUND
                        || level == TRIM_MEMORY_COMPLETE
                        || level == TRIM_MEMORY_MODERATE) {
                    // Removing first keeps a single pending message 8, so repeated trims restart
                    // the delay; MODERATE trims at 0s and 2s fire message 8 once, at 5s.
                    mThreadHandler.removeMessages(8);
                    mThreadHandler.sendEmptyMessageDelayed(8, 3000);
                } else {
                    mThreadHandler.removeMessages(8);
                    mThreadHandler.sendEmptyMessageDelayed(8, 5000);
                }
            }

            // Message 2 is posted immediately for every level, the same as onLowMemory does.
            mThreadHandler.sendEmptyMessage(2);
        }
    }
}
