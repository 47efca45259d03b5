package com.taobao.onlinemonitor;

import android.app.Activity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ThreadPoolExecutor;

import com.taobao.onlinemonitor.OnLineMonitor.ActivityRuntimeInfo;
import com.taobao.onlinemonitor.OnLineMonitor.OnLineStat;
import com.taobao.onlinemonitor.OnLineMonitor.ResourceUsedInfo;
import com.taobao.onlinemonitor.OnLineMonitor.ThreadIoInfo;

/**
 * The sink an app hands in through OnLineMonitor.registerOnlineStatistics; the monitor calls it
 * with what it has measured. Parameter types are those of the monitor's calls.
 */
public interface OnlineStatistics {
    /** A page has paused, with its record: stay time, memory, idle and load time, layouts, scores. */
    void onActivityPaused(Activity activity, OnLineStat onLineStat, ActivityRuntimeInfo activityRuntimeInfo);

    /** Boot has ended: the start-up time alone and with the first page's load time. */
    void onBootFinished(OnLineStat onLineStat, int bootUsedTime, int bootTotalTime, boolean isCodeBoot, String bootExtraType);

    /** The resources used by the tasks that ran during boot. */
    void onBootPerformance(OnLineStat onLineStat, ArrayList<ResourceUsedInfo> bootResourceUsedInfoList, boolean isCodeBoot,
            String bootExtraType, long bootJiffyTime);

    /** A checked thread pool whose queue has grown too long, with the stack that created it. */
    void onThreadPoolProblem(OnLineStat onLineStat, String activityName, ThreadPoolExecutor threadPool, String stack);

    /** A finished object (page, fragment, view) still referenced. */
    void onMemoryLeak(String className, int size, String info);

    /** Code 1 a resource not closed, 2 a main-thread disk or network call, 3 a wake lock. */
    void onBlockOrCloseGuard(OnLineStat onLineStat, int type, String methodName, String activityName, String threadName,
            String stack, int useTime);

    /** The app has been in the background for sToSleepTime. */
    void onGotoSleep(OnLineStat onLineStat, HashMap<String, ThreadInfo> threadInfoHashMap, Map bgCpuInfo,
            ConcurrentHashMap<String, ThreadIoInfo> blockGuardThreadInfo);

    /** The main thread has not answered the probe in time: the stacks of all threads. */
    void onAnr(OnLineStat onLineStat, String activityName, Map<Thread, StackTraceElement[]> stacks);

    /** Memory is short: the kind (LowMemroy, Java95, Total95, Java85, Total90), the page and the pages open. */
    void onMemoryProblem(OnLineStat onLineStat, String type, String activityName, String activityChain, Object extra);
}
