/*
 * Keeps per-screen monitoring state and wraps platform objects in dynamic proxies that watch what
 * passes through them. DynamicHandler forwards each intercepted call to the wrapped target and
 * records something around it, chosen by its type code: unclosed-resource reports, disk and
 * network access, wake-lock acquire and release, or system-service calls such as receiver
 * registration and service binding. It shares mActivityName, mOnLineStat, mTraceDetail and the
 * thread maps with the enclosing OnLineMonitor and passes events to every OnlineStatistics
 * listener. ThreadIoInfo holds the per-thread counts. The layout listener counts layouts for the
 * current screen and stamps the time of the last one.
 */
package com.taobao.onlinemonitor;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Debug;
import android.os.Looper;
import android.os.Process;
import android.text.TextUtils;
import android.util.Log;
import android.view.ViewTreeObserver;
import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Holds the state that the proxy handlers and layout listeners write into. Most fields are
 * package-private, so handlers reach them through their mOutOnLineMonitor reference rather than
 * through accessors.
 */
public class OnLineMonitor
{
    /**
     * Raw screen name attached to every reported event. Reports built for the service-call handler
     * pass it through getSimpleName first.
     */
    String mActivityName;
    /**
     * Gates the extra detail work: trace counting, per-thread-id keys, stack capture and error
     * logging. It is static, so it applies to every monitor instance together.
     */
    public static boolean sIsTraceDetail = false;

    /**
     * Listeners told about each close-guard, block-guard and wake-lock event. The handlers skip
     * null entries and read size() once before the loop.
     */
    ArrayList<OnlineStatistics> mOnlineStatistics = new ArrayList<OnlineStatistics>();
    OnLineStat mOnLineStat = new OnLineStat();
    TraceDetail mTraceDetail;
    ProblemCheck mProblemCheck;
    protected LoadTimeCalculate mLoadTimeCalculate;
    /**
     * Wall-clock milliseconds (nanoTime / 1000000) of the last counted global layout.
     */
    long mCheckAnrTime;
    ActivityRuntimeInfo mActivityRuntimeInfo;
    ActivityLifecycleCallback mActivityLifecycleCallback;
    /**
     * Layouts counted for the current screen. Being a short, it wraps to a negative value after
     * 32767 increments.
     */
    short mLayoutTimes;
    /**
     * Per-thread IO counters keyed by the trimmed thread name, or by name plus "-" plus thread id
     * when sIsTraceDetail is on. The map is concurrent because block-guard callbacks arrive on
     * whichever thread touches disk or network.
     */
    ConcurrentHashMap<String, ThreadIoInfo> mBlockGuardThreadInfo = new ConcurrentHashMap<>();
    /**
     * The same ThreadIoInfo objects keyed by kernel tid. It is used to spot one tid appearing
     * under more than one name key.
     */
    ConcurrentHashMap<Integer, ThreadIoInfo> mBlockGuardThreadInfoTid = new ConcurrentHashMap<>();
    /**
     * When true, the tid map is not maintained, and new ThreadIoInfo entries are only stored by
     * name.
     */
    boolean mFileSchedIsNotExists;

    /**
     * Proxy handler that wraps one target object and intercepts its interface calls. mDynamicType
     * picks which branch of invoke runs. Types other than 1, 10, 20 and 30 fall through every
     * branch, so the call is not forwarded and invoke returns null.
     */
    static class DynamicHandler implements InvocationHandler
    {
        int mDynamicType; //1 system service calls, 10 CloseGuard, 20 BlockGuard, 30 wake lock
        /**
         * The wrapped object that each intercepted call is forwarded to with Method.invoke.
         */
        Object mTargetObject;
        OnLineMonitor mOutOnLineMonitor;
        /**
         * Only read by the type-1 branch. When it holds a TraceDetail.ThreadInfo, each newThread
         * call increments that record's count.
         */
        Object mOutterObject;
        /**
         * Reflected private fields of the framework's receiver and service dispatcher classes.
         * They stay null unless newProxyInstance runs with tracing enabled and type 1, and any
         * lookup failure is swallowed.
         */
        Field mFieldDispatcher = null;
        Field mFieldReceiver = null;
        Field mFieldServiceDispatcher = null;
        Field mFieldConnection = null;

        /**
         * The type code must be 1, 10, 20 or 30 to match a branch in invoke. The monitor reference
         * supplies the shared state.
         */
        public DynamicHandler(OnLineMonitor out, int type)
        {
            this.mOutOnLineMonitor = out;
            this.mDynamicType = type;
        }

        /**
         * Stores the target and returns a proxy over it. For type 1 with tracing enabled, it first
         * resolves the reflected fields that invoke later uses to find the app-level receiver and
         * connection classes. The proxy implements only the interfaces that the target's own class
         * declares, so callers must use it through one of those interfaces.
         */
        @SuppressWarnings("rawtypes")
        public Object newProxyInstance(Object targetObject)
        {
            mTargetObject = targetObject;
            try
            {
                // The fields are looked up only here, before the proxy exists. If a class or field
                // is missing, the whole block stops at that point and the rest stay null. invoke
                // then hits a NullPointerException inside its own try blocks and falls back to
                // what it can get without them.
                if (TraceDetail.sIsEnabled && mDynamicType == 1)
                {
                    Class innerReceiver = Class
                            .forName("android.app.LoadedApk$ReceiverDispatcher");
                    Class innerReceiver2 = Class
                            .forName("android.app.LoadedApk$ReceiverDispatcher$InnerReceiver");
                    Class innerReceiver3 = Class
                            .forName("android.app.LoadedApk$ServiceDispatcher$InnerConnection");
                    Class innerReceiver4 = Class
                            .forName("android.app.LoadedApk$ServiceDispatcher");
                    // The InnerReceiver handed to the system holds a WeakReference to its
                    // ReceiverDispatcher, and that dispatcher holds the app's receiver. Two reads
                    // are needed to reach the receiver class. The service side follows the same
                    // pattern to reach the connection.
                    mFieldDispatcher = innerReceiver2.getDeclaredField("mDispatcher");
                    mFieldReceiver = innerReceiver.getDeclaredField("mReceiver");

                    mFieldServiceDispatcher = innerReceiver3.getDeclaredField("mDispatcher");
                    mFieldConnection = innerReceiver4.getDeclaredField("mConnection");
                    mFieldReceiver.setAccessible(true);
                    mFieldDispatcher.setAccessible(true);

                    mFieldServiceDispatcher.setAccessible(true);
                    mFieldConnection.setAccessible(true);

                }
            } catch (Exception e)
            {
            }

            // The handler registers itself as the InvocationHandler, so every interface call on
            // the returned object goes through invoke.
            return Proxy.newProxyInstance(targetObject.getClass().getClassLoader(),
                    targetObject.getClass().getInterfaces(), this);
        }

        /**
         * Routes by mDynamicType. The record is taken before or after forwarding to mTargetObject,
         * and the target's result is returned. Only the type-1 branch rethrows the target's own
         * exception. The other branches swallow every Throwable and return whatever result they
         * had reached, possibly null.
         */
        @Override
        public Object invoke(Object proxy, Method method, Object[] args) throws Throwable
        {
            Object result = null;
            // Close-guard reports. args[1] is expected to be a Throwable recorded when the
            // resource was opened, and its stack becomes the trace. All listeners get event code 1
            // with the operation "Close".
            if (mDynamicType == 10)
            {
                try
                {
                    if (mOutOnLineMonitor != null)
                    {
                        String closeTrace = null;
                        // With no Throwable, closeTrace stays null. Listeners still get the event
                        // with a null trace, but no log line or count is made.
                        if (args[1] != null)
                        {
                            StackTraceElement[] sts = ((Throwable) args[1]).getStackTrace();
                            closeTrace = getStackTraceElement(sts, 2, 15);
                        }
                        if (mOutOnLineMonitor.mOnlineStatistics != null)
                        {
                            int size = mOutOnLineMonitor.mOnlineStatistics.size();
                            for (int i = 0; i < size; i++)
                            {
                                OnlineStatistics statistics = mOutOnLineMonitor.mOnlineStatistics
                                        .get(i);
                                if (statistics != null)
                                {
                                    // Event code 1 marks a close-guard report. The final 0 is
                                    // passed unchanged to every listener.
                                    statistics.onBlockOrCloseGuard(
                                            mOutOnLineMonitor.mOnLineStat, 1, "Close",
                                            mOutOnLineMonitor.mActivityName,
                                            Thread.currentThread().getName(), closeTrace, 0);
                                }
                            }
                        }

                        if (sIsTraceDetail)
                        {
                            if (closeTrace != null)
                            {
                                Log.e("OnLineMonitor",
                                        "未及时关闭的句柄：\n" + closeTrace.replace("</br>", "\n"));
                            }
                        }

                        // Counts how often each distinct opening stack is reported. The first
                        // sighting stores 1, and each repeat stores the old count plus 1. An empty
                        // trace is never counted.
                        if (sIsTraceDetail && mOutOnLineMonitor.mTraceDetail.mCloseGuardInfo != null
                                && !TextUtils.isEmpty(closeTrace))
                        {
                            Integer count = mOutOnLineMonitor.mTraceDetail.mCloseGuardInfo
                                    .get(closeTrace);
                            if (count != null)
                            {
                                mOutOnLineMonitor.mTraceDetail.mCloseGuardInfo.put(closeTrace,
                                        count + 1);
                            } else
                            {
                                mOutOnLineMonitor.mTraceDetail.mCloseGuardInfo.put(closeTrace, 1);
                            }
                        }
                        // The real report runs only after the monitoring work. It is skipped
                        // entirely when mOutOnLineMonitor is null.
                        result = method.invoke(mTargetObject, args);
                    }
                } catch (Throwable ex)
                {
                }

            } else if (mDynamicType == 20)
            {
                try
                {
                    // Block-guard callbacks. methodName is one of the disk or network hooks, such
                    // as onWriteToDisk, onReadFromDisk or onNetwork, and it decides which counter
                    // rises.
                    String methodName = method.getName();
                    String mainThreadCallTrace = null;
                    // Only main-thread access gets a call trace, so only main-thread access
                    // reaches listeners, the log or the trace counts. Background threads are
                    // counted per thread further down.
                    if (Looper.getMainLooper() == Looper.myLooper())
                    {
                        StackTraceElement[] ste = Thread.currentThread().getStackTrace();
                        mainThreadCallTrace = getStackTraceElement(ste, 2, 10);
                        // A disk write whose trace passes through dumpGfxInfo is cleared here. It
                        // is then counted per thread but never reported as main-thread access.
                        if (methodName.equals("onWriteToDisk")
                                && mainThreadCallTrace.contains("dumpGfxInfo"))
                        {
                            mainThreadCallTrace = null;
                        }
                    }

                    if (mOutOnLineMonitor != null)
                    {
                        // Event code 2 marks main-thread disk or network access, and the hook
                        // method name is passed as the operation.
                        if (mOutOnLineMonitor.mOnlineStatistics != null
                                && mainThreadCallTrace != null)
                        {
                            int size = mOutOnLineMonitor.mOnlineStatistics.size();
                            for (int i = 0; i < size; i++)
                            {
                                OnlineStatistics statistics = mOutOnLineMonitor.mOnlineStatistics
                                        .get(i);
                                if (statistics != null)
                                {
                                    statistics.onBlockOrCloseGuard(
                                            mOutOnLineMonitor.mOnLineStat, 2, methodName,
                                            mOutOnLineMonitor.mActivityName,
                                            Thread.currentThread().getName(),
                                            mainThreadCallTrace, 0);
                                }
                            }

                            Log.e("OnLineMonitor", "主线程耗时访问：" + mainThreadCallTrace);
                        }

                        // Tallies identical main-thread traces, adding 1 per repeat in the same
                        // way as the close-guard counts.
                        if (sIsTraceDetail
                                && mOutOnLineMonitor.mTraceDetail.mMainThreadBlockGuardInfo != null
                                && !TextUtils.isEmpty(mainThreadCallTrace))
                        {
                            Integer count = mOutOnLineMonitor.mTraceDetail.mMainThreadBlockGuardInfo
                                    .get(mainThreadCallTrace);
                            if (count != null)
                            {
                                mOutOnLineMonitor.mTraceDetail.mMainThreadBlockGuardInfo
                                        .put(mainThreadCallTrace, count + 1);
                            } else
                            {
                                mOutOnLineMonitor.mTraceDetail.mMainThreadBlockGuardInfo.put(
                                        mainThreadCallTrace, 1);
                            }
                        }

                        // Per-thread tally. Thread names carrying "@" suffixes are trimmed first
                        // so that related threads share one key. Trimming is skipped for a null
                        // name, and the equals call just below then throws; the outer catch
                        // swallows that exception, so the call is never forwarded.
                        if (mOutOnLineMonitor.mBlockGuardThreadInfo != null)
                        {
                            String tname = Thread.currentThread().getName();
                            if (tname != null)
                            {
                                //上报的线程名称截断一下，不带后面@的内容
                                if (tname.contains("@(") && tname.contains("["))
                                {
                                    // For example, "x@(Net)[7]" has "@(" at index 1 and "[" at
                                    // index 7, so substring(3, 7) gives "Net)".
                                    tname = tname.substring(tname.indexOf("@(") + 2,
                                            tname.indexOf('['));
                                } else
                                {
                                    // For example, "AsyncTask@12345" is longer than 8 characters,
                                    // so it is cut at the "@" to "AsyncTask". A name of 8
                                    // characters or fewer is kept whole.
                                    if (tname.length() > 8 && tname.contains("@"))
                                    {
                                        tname = tname.substring(0, tname.indexOf('@'));
                                    }
                                }
                            }

                            // Disk access on the thread that loads SharedPreferences also hands
                            // that thread to ProblemCheck.checkThread, on every callback from it.
                            if (tname.equals("SharedPreferencesImpl-load")
                                    && mOutOnLineMonitor.mProblemCheck != null)
                            {
                                Thread t = Thread.currentThread();
                                mOutOnLineMonitor.mProblemCheck.checkThread(t);
                            }
                            // Appending the thread id under trace detail keeps same-named threads
                            // apart. For example, two "pool" threads with ids 12 and 15 become
                            // "pool-12" and "pool-15".
                            String keyName = tname;
                            if (sIsTraceDetail)
                            {
                                keyName += "-" + Thread.currentThread().getId();
                            }
                            ThreadIoInfo threadIoInfo = mOutOnLineMonitor.mBlockGuardThreadInfo
                                    .get(keyName);
                            // An existing entry just gets its counter raised. readWriteTimes rises
                            // for both reads and writes, so it always equals readTimes plus
                            // writeTimes, while netTimes is kept apart.
                            if (threadIoInfo != null)
                            {
                                if (methodName.equals("onWriteToDisk"))
                                {
                                    threadIoInfo.writeTimes++;
                                    threadIoInfo.readWriteTimes++;
                                } else if (methodName.equals("onReadFromDisk"))
                                {
                                    threadIoInfo.readTimes++;
                                    threadIoInfo.readWriteTimes++;
                                } else if (methodName.equals("onNetwork"))
                                {
                                    threadIoInfo.netTimes++;
                                }
                            } else
                            {
                                // The first sighting of a key creates the entry, with the matching
                                // counter set to 1 and the thread identity captured once.
                                threadIoInfo = new ThreadIoInfo();
                                if (methodName.equals("onWriteToDisk"))
                                {
                                    threadIoInfo.writeTimes = 1;
                                    threadIoInfo.readWriteTimes = 1;
                                } else if (methodName.equals("onReadFromDisk"))
                                {
                                    threadIoInfo.readTimes = 1;
                                    threadIoInfo.readWriteTimes = 1;
                                } else if (methodName.equals("onNetwork"))
                                {
                                    threadIoInfo.netTimes = 1;
                                }
                                // id is the Java thread id and tid the kernel thread id from
                                // Process.myTid(). nice is the kernel priority read for that tid
                                // at first sighting and is not refreshed later.
                                threadIoInfo.id = Thread.currentThread().getId();
                                threadIoInfo.tid = Process.myTid();
                                threadIoInfo.nice = Process.getThreadPriority(threadIoInfo.tid);
                                threadIoInfo.name = tname;
                                if (sIsTraceDetail)
                                {
                                    threadIoInfo.stacks = getStackTraceElement(Thread
                                            .currentThread().getStackTrace(), 7, 15);
                                }
                                mOutOnLineMonitor.mBlockGuardThreadInfo.put(keyName, threadIoInfo);
                                // Indexes the new entry by tid as well. Any entry already mapped
                                // to the same tid is replaced, so that map keeps only the newest
                                // entry per tid.
                                if (!mOutOnLineMonitor.mFileSchedIsNotExists)
                                {
                                    Integer tid = threadIoInfo.tid;
                                    ThreadIoInfo oldThreadIoInfo = mOutOnLineMonitor.mBlockGuardThreadInfoTid
                                            .remove(tid);

                                    // A tid already seen under another key, for example a reused
                                    // or renamed thread, marks both entries as multiplex. Their
                                    // counts then describe one kernel thread under several names.
                                    if (oldThreadIoInfo != null)
                                    {
                                        oldThreadIoInfo.multiplex = true;
                                        threadIoInfo.multiplex = true;
                                    }
                                    mOutOnLineMonitor.mBlockGuardThreadInfoTid.put(tid,
                                            threadIoInfo);
                                }
                            }
                        }
                    }
                    // Forwarded after the bookkeeping, so the hook runs even when counting finds
                    // nothing to record.
                    result = method.invoke(mTargetObject, args);
                    // A null from the target becomes Integer 0. A proxy that returns null for a
                    // primitive return type throws NullPointerException to its caller, and for a
                    // void method the value is ignored.
                    if (result == null)
                    {
                        result = 0;
                    }

                } catch (Throwable ex)
                {
                }
            } else if (mDynamicType == 30)
            {
                try
                {
                    // Wake-lock calls. Any method whose name contains "acquire" or "release"
                    // counts as a lock operation. All other methods are only forwarded.
                    String methodName = method.getName();
                    boolean isLock = false;
                    if (methodName != null
                            && (methodName.contains("acquire") || methodName.contains("release")))
                    {
                        isLock = true;
                    }

                    ThreadIoInfo threadIoInfo = null;
                    // A timing record is started only under trace detail and while fewer than 200
                    // records are held, which caps the list at 200 entries.
                    if (sIsTraceDetail && mOutOnLineMonitor != null
                            && mOutOnLineMonitor.mTraceDetail != null
                            && isLock
                            && mOutOnLineMonitor.mTraceDetail.mWakeLockInfoList.size() < 200)
                    {
                        threadIoInfo = new ThreadIoInfo();
                        threadIoInfo.id = Thread.currentThread().getId();
                        threadIoInfo.tid = Process.myTid();
                        threadIoInfo.nice = Process.getThreadPriority(threadIoInfo.tid);
                        threadIoInfo.name = Thread.currentThread().getName();
                        threadIoInfo.activityName = mOutOnLineMonitor.mActivityName;
                        threadIoInfo.methodName = methodName;
                        // This holds the start time in milliseconds for now. After the call it is
                        // replaced by the elapsed time.
                        threadIoInfo.useTime = System.nanoTime() / 1000000;
                    }

                    // Measured around the real call. For example, a start of 5000 ms and an end of
                    // 5003 ms store a useTime of 3.
                    result = method.invoke(mTargetObject, args);

                    String keyTrace = null;
                    // The stack is taken after forwarding, from the same thread. The arguments 7
                    // and 15 are passed to getStackTraceElement, as for the per-thread stacks in
                    // the block-guard branch.
                    if (isLock)
                    {
                        StackTraceElement[] ste = Thread.currentThread().getStackTrace();
                        keyTrace = getStackTraceElement(ste, 7, 15);
                    }

                    if (threadIoInfo != null && mOutOnLineMonitor != null)
                    {
                        // Turns the stored start into a duration before the record joins the
                        // wake-lock list.
                        threadIoInfo.useTime = System.nanoTime() / 1000000 - threadIoInfo.useTime;
                        threadIoInfo.stacks = keyTrace;
                        mOutOnLineMonitor.mTraceDetail.mWakeLockInfoList.add(threadIoInfo);
                    }

                    // Event code 3 marks a wake-lock operation and is sent whether or not detail
                    // tracing is on.
                    if (isLock && mOutOnLineMonitor.mOnlineStatistics != null)
                    {
                        int size = mOutOnLineMonitor.mOnlineStatistics.size();
                        for (int i = 0; i < size; i++)
                        {
                            OnlineStatistics statistics = mOutOnLineMonitor.mOnlineStatistics
                                    .get(i);
                            if (statistics != null)
                            {
                                statistics.onBlockOrCloseGuard(mOutOnLineMonitor.mOnLineStat, 3,
                                        methodName, mOutOnLineMonitor.mActivityName,
                                        Thread.currentThread().getName(), keyTrace, 0);
                            }
                        }
                    }
                } catch (Throwable ex)
                {
                }

            } else if (mDynamicType == 1)
            {
                // System-service calls. Timing starts before the try, so the wall time in
                // milliseconds and the thread CPU time in nanoseconds cover the bookkeeping as
                // well as the real call.
                long wallTimeStart = System.nanoTime() / 1000000;
                long cpuTimeStart = Debug.threadCpuTimeNanos();
                long wallTime = 0;
                long cpuTime = 0;
                TraceDetail.ServiceInfo serviceInfo = null;
                TraceDetail.ReceiverInfo receiverInfo = null;
                // Read without a null check. If mOutOnLineMonitor is null, the
                // NullPointerException is thrown outside the try and reaches the caller.
                TraceDetail traceDetail = mOutOnLineMonitor.mTraceDetail;
                try
                {
                    String methodName = method.getName();

                    // Receiver and service records are made only when tracing is enabled and both
                    // lists exist. Otherwise the call is just forwarded and timed.
                    if (TraceDetail.sIsEnabled && traceDetail.mServiceInfoList != null
                            && traceDetail.mReceiverInfoList != null)
                    {
                        // For registerReceiver, args[2] is read as the InnerReceiver and args[3]
                        // as the IntentFilter, matching how the reflected fields and the filter
                        // are used below.
                        if (methodName.equals("registerReceiver"))
                        {
                            TraceDetail.ReceiverInfo info = new TraceDetail.ReceiverInfo();
                            receiverInfo = info;
                            info.activityName = getSimpleName(mOutOnLineMonitor.mActivityName);
                            try
                            {
                                // Follows InnerReceiver.mDispatcher, a WeakReference, to the
                                // dispatcher and then its mReceiver, and records the app
                                // receiver's class name. Any failure leaves className null.
                                if (args[2] != null)
                                {
                                    WeakReference<?> mDispatcher = (WeakReference<?>) mFieldDispatcher
                                            .get(args[2]);
                                    if (mDispatcher != null)
                                    {
                                        Object receiverDispatcher = mDispatcher.get();
                                        if (receiverDispatcher != null)
                                        {
                                            Object receiver = mFieldReceiver
                                                    .get(receiverDispatcher);
                                            if (receiver != null)
                                            {
                                                Class<?> cls = receiver.getClass();
                                                info.className = cls.getName();
                                            }
                                        }
                                    }
                                }
                            } catch (Exception e)
                            {
                                e.printStackTrace();
                            }
                            // If the class could not be found, the caller's stack becomes both the
                            // stack trace and the class name. This keeps the record identifiable.
                            if (info.className == null)
                            {
                                StringBuilder sb = new StringBuilder(200);

                                StackTraceElement[] sts = Thread.currentThread().getStackTrace();
                                // Starts at frame 5 and drops frames from the proxy and from this
                                // package, so only the app's own callers remain. Frames are joined
                                // with "<br>".
                                for (int i = 5; i < sts.length; i++)
                                {
                                    String stackTrance = sts[i].toString();

                                    if (stackTrance != null
                                            && !stackTrance.contains("Proxy.invoke")
                                            && !stackTrance.contains("onlinemonitor"))
                                    {
                                        sb.append(stackTrance).append("<br>");
                                    }
                                }
                                info.stackTrace = sb.toString();
                                info.className = sb.toString();
                            }
                            info.operation = "Reg";
                            // This is the fd count before registration. After the call it is
                            // overwritten with a fresh count.
                            info.fdCount = traceDetail.fdCount;
                            // Every action in the filter is listed, each followed by "<br>". A
                            // null filter gives an empty string.
                            IntentFilter fifle = (IntentFilter) args[3];
                            StringBuilder sb = new StringBuilder();
                            for (int i = 0; fifle != null && i < fifle.countActions(); i++)
                            {
                                sb.append(fifle.getAction(i)).append("<br>");
                            }
                            info.actions = sb.toString();
                            traceDetail.mReceiverInfoList.add(info);

                        } else if (methodName.equals("unregisterReceiver"))
                        {
                            // For unregisterReceiver, args[0] is the InnerReceiver. The receiver
                            // class is found the same way, but there is no stack fallback, so
                            // className can stay null.
                            TraceDetail.ReceiverInfo info = new TraceDetail.ReceiverInfo();
                            receiverInfo = info;
                            info.activityName = getSimpleName(mOutOnLineMonitor.mActivityName);
                            info.actions = "";

                            try
                            {
                                WeakReference<?> mDispatcher = (WeakReference<?>) mFieldDispatcher
                                        .get(args[0]);
                                if (mDispatcher != null)
                                {
                                    Object receiverDispatcher = mDispatcher.get();
                                    if (receiverDispatcher != null)
                                    {
                                        Object receiver = mFieldReceiver.get(receiverDispatcher);
                                        if (receiver != null)
                                        {
                                            Class<?> cls = receiver.getClass();
                                            info.className = cls.getName();
                                        }
                                    }
                                }

                            } catch (Exception e)
                            {
                                e.printStackTrace();
                            }
                            // This record's fd count is also refreshed after the call, to show the
                            // count after unregistering.
                            info.operation = "unReg";
                            info.fdCount = traceDetail.fdCount;
                            traceDetail.mReceiverInfoList.add(info);

                        } else if (methodName.equals("startService")
                                || methodName.equals("bindService")
                                || methodName.equals("unbindService")
                                || methodName.equals("stopService"))
                        {
                            // One record is made per service call. The component comes from the
                            // last Intent among the arguments that names one.
                            TraceDetail.ServiceInfo info = new TraceDetail.ServiceInfo();
                            serviceInfo = info;
                            String threadName = Thread.currentThread().getName();
                            info.priority = Process.getThreadPriority(Process.myTid());
                            info.activityName = getSimpleName(mOutOnLineMonitor.mActivityName);
                            info.methodName = methodName;
                            info.threadName = threadName;
                            // With a null args array, componentName and connectionName both stay
                            // null.
                            if (args != null)
                            {
                                for (int i = 0; i < args.length; i++)
                                {
                                    if (args[i] instanceof Intent)
                                    {
                                        Intent intent = (Intent) args[i];
                                        if (intent.getComponent() != null)
                                        {
                                            info.componentName = intent.getComponent()
                                                    .getClassName();
                                        }
                                    }
                                }

                                // bindService reads args[4] and unbindService reads args[0]. Each
                                // first records the argument's own class name, then tries to
                                // replace it with the app's connection class through the service
                                // dispatcher.
                                Object dispatcherObj = null;
                                if (methodName.equals("bindService"))
                                {
                                    dispatcherObj = args[4];
                                    info.connectionName = args[4].getClass().getName();
                                }
                                if (methodName.equals("unbindService"))
                                {
                                    dispatcherObj = args[0];
                                    info.connectionName = args[0].getClass().getName();
                                }

                                // startService and stopService leave connectionName null up to
                                // here, so they get an empty string instead.
                                if (info.connectionName != null)
                                {
                                    try
                                    {
                                        WeakReference<?> mDispatcher = (WeakReference<?>) mFieldServiceDispatcher
                                                .get(dispatcherObj);
                                        if (mDispatcher != null)
                                        {
                                            Object receiverDispatcher = mDispatcher.get();
                                            if (receiverDispatcher != null)
                                            {
                                                Object receiver = mFieldConnection
                                                        .get(receiverDispatcher);
                                                if (receiver != null)
                                                {
                                                    Class<?> cls = receiver.getClass();
                                                    info.connectionName = cls.getName();
                                                }
                                            }
                                        }
                                    } catch (Exception e)
                                    {
                                        e.printStackTrace();
                                    }
                                }else
                                {
                                    info.connectionName = "";
                                }
                            }
                            // The record is added before the real call and gets its timings after
                            // it returns.
                            traceDetail.mServiceInfoList.add(info);
                        }
                    }

                    // Everything above runs before this forward. A target exception skips the
                    // timing and fd updates below and is rethrown by the catch.
                    result = method.invoke(mTargetObject, args);

                    // Stamps the start of a screen launch, in milliseconds, for the load-time
                    // calculation.
                    if (methodName.startsWith("startActivity"))
                    {
                        if (mOutOnLineMonitor.mLoadTimeCalculate != null)
                        {
                            mOutOnLineMonitor.mLoadTimeCalculate.startTime = System.nanoTime() / 1000000;
                        }
                    } else if (methodName.equals("registerReceiver")
                            || methodName.equals("unregisterReceiver"))
                    {
                        // The fd count is refreshed only when this call made a receiver record,
                        // that is, when tracing was on.
                        if (receiverInfo != null)
                        {
                            if (traceDetail != null)
                            {
                                // Counts open fds again after the call. The new count is stored on
                                // the shared TraceDetail, so the next record's starting count
                                // begins from it.
                                traceDetail.fdCount = mOutOnLineMonitor.mProblemCheck.countFd(
                                        OnLineMonitorApp.sApplication, false);
                            }
                            receiverInfo.fdCount = traceDetail.fdCount;
                        }
                    }

                    // Wall time is in milliseconds and CPU time in nanoseconds, and the fields are
                    // named to match.
                    wallTime = (System.nanoTime() / 1000000) - wallTimeStart;
                    cpuTime = Debug.threadCpuTimeNanos() - cpuTimeStart;
                    if (serviceInfo != null)
                    {
                        serviceInfo.wallTimeMs = wallTime;
                        serviceInfo.cpuTimeNanos = cpuTime;
                    }

                    // A proxy that returns null for a primitive return type throws
                    // NullPointerException. For these methods Integer 0 is returned instead.
                    if (result == null)
                    {
                        //these calls get a non-null result
                        if (methodName.startsWith("broadcastIntent")
                                || (methodName.startsWith("startActivity") && !methodName
                                        .startsWith("startActivityAndWait"))
                                || methodName.equals("bindService")
                                || methodName.startsWith("getActivityDisplayId"))
                        {
                            result = 0;
                        }
                    }
                    // Slow calls of any method are recorded when wallTime reaches
                    // TraceDetail.sCostThresholdMs. For example, with a threshold of 50, a call
                    // taking 50 ms is recorded and one taking 49 ms is not.
                    if (TraceDetail.sIsEnabled)
                    {
                        boolean pushIt = false;
                        if (wallTime >= TraceDetail.sCostThresholdMs)
                        {
                            pushIt = true;
                        }

                        if (pushIt && traceDetail.mMethodCostInfoList != null)
                        {
                            TraceDetail.MethodCostInfo info = new TraceDetail.MethodCostInfo();
                            info.activityName = getSimpleName(mOutOnLineMonitor.mActivityName);
                            info.methodName = methodName;
                            info.wallTimeMs = wallTime;
                            info.cpuTimeNanos = cpuTime;
                            info.threadName = Thread.currentThread().getName();
                            info.priority = Process.getThreadPriority(Process.myTid());
                            info.stackTrace = Thread.currentThread().getStackTrace();
                            traceDetail.mMethodCostInfoList.add(info);
                        }
                    }
                    // When this handler wraps a thread factory, each newThread call adds one to
                    // the count on the ThreadInfo kept in mOutterObject.
                    if (TraceDetail.sIsNewThreadTrace && methodName.equals("newThread")
                            && mOutterObject instanceof TraceDetail.ThreadInfo)
                    {
                        TraceDetail.ThreadInfo threadInfo = (TraceDetail.ThreadInfo) mOutterObject;
                        threadInfo.newThreadCount++;
                    }

                } catch (InvocationTargetException e)
                {
                    // Rethrows the target's own exception rather than the reflection wrapper, so
                    // callers see the same exception as from an unwrapped call.
                    throw e.getTargetException();
                } catch (Exception e)
                {
                    // Any other failure is logged. invoke then returns whatever result had been
                    // reached, which is null if the real call never ran.
                    Log.e("OnLineMonitor", "onlinemonitor dynamicHandler exception catched!");
                    e.printStackTrace();
                }
            }

            // Types 10 and 30 return the target's result unchanged. Types 20 and 1 may replace a
            // null result with Integer 0.
            return result;
        }
    }

    /**
     * One record per thread for block-guard counts, or per wake-lock call when timing lock
     * operations. Only the fields each branch sets are filled.
     */
    public static class ThreadIoInfo implements Serializable
    {
        public String name;
        public long id;
        public int tid;
        public int readWriteTimes;
        public int writeTimes;
        public int readTimes;
        public int netTimes;

        public int ioWaitTime;
        public int ioWaitCount;
        public int nice;
        public String stacks;

        public String methodName;
        public String activityName;
        /**
         * Set when the same kernel tid was seen under more than one name key.
         */
        public boolean multiplex;

        /**
         * For wake-lock records, the milliseconds the real call took.
         */
        public long useTime;
    }

    /**
     * Inner class, so it updates the enclosing monitor's layout count and timestamp directly.
     */
    class OnLineMonitorGlobalLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener
    {
        /**
         * Index of the screen this listener was attached for, compared with the lifecycle
         * callback's currentIndex.
         */
        int mIndex;

        public OnLineMonitorGlobalLayoutListener(int index)
        {
            mIndex = index;
        }

        /**
         * Counts one layout and stamps the time, but only for the current screen.
         */
        @Override
        public void onGlobalLayout()
        {
            // A listener left over from an earlier screen has a different index and is ignored.
            // With no lifecycle callback, every layout is counted.
            if (mActivityLifecycleCallback != null
                    && mIndex != mActivityLifecycleCallback.currentIndex)
            {
                return;
            }

            // Counted both in the monitor's screen-level short counter and in the runtime info's
            // total, when that exists.
            mLayoutTimes++;
            if (mActivityRuntimeInfo != null)
            {
                mActivityRuntimeInfo.totalLayoutCount++;
            }
            // The last layout time in milliseconds, derived like the other timestamps from
            // nanoTime / 1000000.
            mCheckAnrTime = System.nanoTime() / 1000000;
        }
    }

}
