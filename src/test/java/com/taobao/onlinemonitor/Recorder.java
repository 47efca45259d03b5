/*
 * Implements every listener interface the monitor offers in one object, turning each call into a
 * line of text in a shared list so tests can assert on order and counts through count and all. A
 * few calls also keep their argument in volatile fields (the paused record, the boot task list,
 * the boot total) for tests to read after the main or worker thread delivered them. registerAll
 * puts the recorder in every list except smooth detail, which tests register on their own.
 */
package com.taobao.onlinemonitor;

import android.app.Activity;

import com.taobao.onlinemonitor.OnLineMonitor.ActivityRuntimeInfo;
import com.taobao.onlinemonitor.OnLineMonitor.OnLineStat;
import com.taobao.onlinemonitor.OnLineMonitor.ResourceUsedInfo;
import com.taobao.onlinemonitor.OnLineMonitor.ThreadIoInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ThreadPoolExecutor;

/** Every listener of the monitor at once: records what it is told as "name arg,..." lines. */
class Recorder implements OnlineStatistics, OnLineMonitor.OnActivityLifeCycle, OnLineMonitor.OnBootFinished,
        OnLineMonitor.OnBackForGroundListener, OnLineMonitor.OnLineMonitorNotify, OnLineMonitor.OnAccurateBootListener,
        OnLineMonitor.OnActivityLoadListener, OnLineMonitor.OnCheckViewTree, OnLineMonitor.SmoothDetailDataNotify {

    /**
     * Callbacks may come from the main and the worker threads, so the list is synchronized; count
     * and all hold its lock while they iterate, as such a list needs.
     */
    final List<String> events = Collections.synchronizedList(new ArrayList<String>());
    /**
     * The last paused record, volatile so the test thread sees what a callback thread wrote.
     */
    volatile ActivityRuntimeInfo paused;
    volatile ArrayList<ResourceUsedInfo> bootTasks;
    volatile int bootTotal;

    /** Registers this recorder for every kind of listener. */
    Recorder registerAll() {
        OnLineMonitor.registerOnlineStatistics(this);
        OnLineMonitor.registerOnActivityLifeCycle(this);
        OnLineMonitor.registerOnBootFinished(this);
        OnLineMonitor.registerBackForGroundListener(this);
        OnLineMonitor.registerOnlineNotify(this);
        OnLineMonitor.registerOnAccurateBootListener(this);
        OnLineMonitor.registerOnActivityLoadListener(this);
        OnLineMonitor.registerOnCheckViewTree(this);
        return this;
    }

    /**
     * Every callback funnels its line through here.
     */
    void add(String event) {
        events.add(event);
    }

    /** How many recorded events are the given words, or start with them and a space. */
    int count(String words) {
        int n = 0;
        synchronized (events) {
            for (String e : events) {
                // A word matches itself or itself followed by a space, so "statPaused
                // HomeActivity" matches "statPaused HomeActivity stay=4000 idle=..." but "life1"
                // never matches "life10".
                n += e.equals(words) || e.startsWith(words + " ") ? 1 : 0;
            }
        }
        return n;
    }

    /** The recorded events that start with the prefix, in order. */
    List<String> all(String prefix) {
        List<String> found = new ArrayList<String>();
        synchronized (events) {
            // A plain prefix test, unlike count: all("life") takes every lifecycle line, and
            // callers add a trailing space ("notify ", "statBoot ") to keep it tight.
            for (String e : events) {
                if (e.startsWith(prefix)) {
                    found.add(e);
                }
            }
        }
        return found;
    }

    private static String name(Activity activity) {
        // The simple class name, or "null" when no page is given.
        return activity == null ? "null" : activity.getClass().getSimpleName();
    }

    @Override public void onActivityPaused(Activity activity, OnLineStat stat, ActivityRuntimeInfo info) {
        // The full record is kept because the line carries only stay, idle and load; tests read
        // other fields such as loadRelason from it.
        paused = info;
        add("statPaused " + name(activity) + " stay=" + info.stayTime + " idle=" + info.idleTime + " load=" + info.loadTime);
    }
    @Override public void onBootFinished(OnLineStat stat, int used, int total, boolean code, String type) {
        // The total is kept apart as a number; the line reads "statBoot used total".
        bootTotal = total;
        add("statBoot " + used + " " + total);
    }
    @Override public void onBootPerformance(OnLineStat stat, ArrayList<ResourceUsedInfo> list, boolean code, String type, long jiffies) {
        // Keeps its own copy of the list as it was at the call.
        bootTasks = new ArrayList<ResourceUsedInfo>(list);
        add("statBootPerformance " + list.size());
    }
    @Override public void onThreadPoolProblem(OnLineStat stat, String activity, ThreadPoolExecutor pool, String stack) {
        // The line gives the pool's queue length at the time of the call, which is what the pool
        // test compares.
        add("statPool " + pool.getQueue().size());
    }
    @Override public void onMemoryLeak(String className, int size, String info) {
        add("statLeak " + className);
    }
    @Override public void onBlockOrCloseGuard(OnLineStat stat, int type, String method, String activity, String thread, String stack, int time) {
        add("statGuard " + type + " " + method);
    }
    @Override public void onGotoSleep(OnLineStat stat, HashMap<String, ThreadInfo> threads, Map cpu, ConcurrentHashMap<String, ThreadIoInfo> io) {
        add("statSleep");
    }
    @Override public void onAnr(OnLineStat stat, String activity, Map<Thread, StackTraceElement[]> stacks) {
        add("statAnr " + stacks.size());
    }
    @Override public void onMemoryProblem(OnLineStat stat, String type, String activity, String chain, Object extra) {
        add("statMemory " + type);
    }
    /**
     * Lifecycle codes: 0 idle, 1 create, 2 start, 3 resume, 4 pause, 5 stop, 6 destroy, each
     * followed by the page's simple name.
     */
    @Override public void onActivityIdle(Activity activity, OnLineStat stat) { add("life0 " + name(activity)); }
    @Override public void onActivityCreate(Activity activity, OnLineStat stat) { add("life1 " + name(activity)); }
    @Override public void onActivityStarted(Activity activity, OnLineStat stat) { add("life2 " + name(activity)); }
    @Override public void onActivityResume(Activity activity, OnLineStat stat) { add("life3 " + name(activity)); }
    @Override public void onActivityPaused(Activity activity, OnLineStat stat) { add("life4 " + name(activity)); }
    @Override public void onActivityStoped(Activity activity, OnLineStat stat) { add("life5 " + name(activity)); }
    @Override public void onActivityDestroyed(Activity activity, OnLineStat stat) { add("life6 " + name(activity)); }
    @Override public void onBootFinished(OnLineStat stat) { add("bootFinished"); }
    /**
     * "bg10" and "bg20" mark the just-toggled calls, "bg1" and "bg2" the others.
     */
    @Override public void onJustToggleBackGround() { add("bg10"); }
    @Override public void onJustToggleForGround() { add("bg20"); }
    @Override public void onToggleBackGround() { add("bg1"); }
    @Override public void onToggleForGround() { add("bg2"); }
    /**
     * The line is "notify" and the runtime code, which ResourceAlertTest parses back out.
     */
    @Override public void onLineMonitorNotify(int type, OnLineStat stat) { add("notify " + type); }
    @Override public void OnAccurateBootFinished(OnLineStat stat, int result) { add("accurateBoot " + result); }
    @Override public void onActivityLoadStart(Activity activity, OnLineStat stat, ActivityRuntimeInfo info) { add("loadStart " + name(activity)); }
    @Override public void onActivityLoadFinish(Activity activity, OnLineStat stat, ActivityRuntimeInfo info) {
        add("loadFinish " + name(activity) + " " + info.loadTime);
    }
    @Override public void onCheckViewTree(OnLineStat stat, Activity activity, int type) { add("checkViewTree " + name(activity) + " " + type); }
    /**
     * Only the type and used time reach the line; the samples are not kept.
     */
    @Override public void onSmoothDetailNotify(int type, OnLineStat stat, long time, long used, short percent, short[] samples) {
        add("smoothDetail " + type + " " + used);
    }
}
