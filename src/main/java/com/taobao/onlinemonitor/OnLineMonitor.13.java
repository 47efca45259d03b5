/*
 * Keeps monitor state in fields that a Handler subclass reads and updates as messages arrive,
 * switching on msg.what: 1 registers the idle handler on the saved queue, 5 throttles ANR checks,
 * 14 starts performance monitoring, and 15 times activity lifecycle phases. All times are
 * milliseconds taken as System.nanoTime()/1000000, so they measure elapsed time rather than
 * wall-clock time. Lifecycle timing depends on ActivityLifecycleCallback having stored its
 * timestamps before the matching message is handled. A named HandlerThread subclass with a set
 * priority supplies a worker thread.
 */
package com.taobao.onlinemonitor;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.os.MessageQueue;

public class OnLineMonitor
{
    ActivityLifecycleCallback mActivityLifecycleCallback;
    MessageQueue mMessageQueue;
    /**
     * Time in milliseconds at which message 5 was last handled; it starts at 0, so the first
     * message 5 normally leaves the flag unchanged.
     */
    long mCheckAnrTime;
    /**
     * In this class only message 5 writes this flag, and only to false.
     */
    boolean mIsCheckAnrStat;
    TraceDetail mTraceDetail;
    ActivityRuntimeInfo mActivityRuntimeInfo;

    /**
     * 处理消息的handler
     */
    class MyHandler extends Handler
    {
        @Override
        public void handleMessage(Message msg)
        {
            // Any Throwable from a case is caught and dropped, so one failed message does not stop
            // the thread's message loop.
            try {
                switch (msg.what) {
                    case 1 :{
                        if(mMessageQueue != null) {
                            mMessageQueue.addIdleHandler(mIdleHandler);
                        }
                    }
                    break;
                    case 5 : {
                        long current = System.nanoTime()/ 1000000L;
                        // Example: mCheckAnrTime 10000 and current 12000 give 2000 < 3000, so the
                        // flag is cleared; the stored time moves to 12000 either way.
                        if((current - mCheckAnrTime) < 3000L)///距上次不足3秒，不再检查ANR状态
                        {
                            mIsCheckAnrStat = false;
                        }
                        mCheckAnrTime = current;
                    }
                    break;
                    case 14 :
                    {
                        startPerformanceMonitor();
                    }
                    break;
                    case 15 :{
                        // arg1 picks the slot of lifeCycleArrayUsedTime to fill: 0 and 1 for
                        // create, 2 start, 3 resume, 4 pause, 5 destroy.
                        switch(msg.arg1)
                        {
                            case 0 :
                            {
                                if(mActivityRuntimeInfo != null) {
                                    //onCreate用的时间
                                    mActivityRuntimeInfo.lifeCycleArrayUsedTime[0] =
                                            mActivityLifecycleCallback.createEndTime - mActivityLifecycleCallback.createStartTime;

                                    mActivityRuntimeInfo.lifeCycleArrayUsedTime[1] = System.nanoTime() / 1000000L - mActivityLifecycleCallback.createEndTime;
                                }
                            }
                            break;
                            case 1 :
                            {
                                // Fills only slot 1, measuring again from createEndTime, without
                                // the onCreate time in slot 0.
                                mActivityRuntimeInfo.lifeCycleArrayUsedTime[1] = System.nanoTime() / 1000000L - mActivityLifecycleCallback.createEndTime;
                            }
                            break;
                            case 2 :
                            {
                                if(mActivityRuntimeInfo != null)
                                {
                                    mActivityRuntimeInfo.lifeCycleArrayUsedTime[2] = System.nanoTime() / 1000000L - mActivityLifecycleCallback.startTime;
                                }
                            }
                            break;
                            case 3 :
                            {
                                if(mTraceDetail.activityRuntimeInfos == null || mTraceDetail.activityRuntimeInfos.size() == 0)
                                {
                                    break;
                                }
                                // Resume time goes to the most recently added entry, not to one
                                // matched by name; an empty or null list skips it.
                                ActivityRuntimeInfo activityRuntimeInfo = mTraceDetail.activityRuntimeInfos.get(mTraceDetail.activityRuntimeInfos.size() - 1);
                                if(activityRuntimeInfo != null) {
                                    activityRuntimeInfo.lifeCycleArrayUsedTime[3] = System.nanoTime() / 1000000L - mActivityLifecycleCallback.resumeTime;
                                }
                            }
                            break;
                            case 4 :
                            {
                                if(mTraceDetail.activityRuntimeInfos == null || mTraceDetail.activityRuntimeInfos.size() == 0)
                                {
                                    break;
                                }
                                // Pause time goes to the last entry in the list, the same way as
                                // resume.
                                ActivityRuntimeInfo activityRuntimeInfo = mTraceDetail.activityRuntimeInfos.get(mTraceDetail.activityRuntimeInfos.size() - 1);
                                if(activityRuntimeInfo != null) {
                                    activityRuntimeInfo.lifeCycleArrayUsedTime[4] = System.nanoTime() / 1000000L - mActivityLifecycleCallback.pauseTime;
                                }
                            }
                            break;
                            case 5 :
                            {
                                if(mTraceDetail.activityRuntimeInfos == null || mTraceDetail.activityRuntimeInfos.size() == 0)
                                {
                                    return;
                                }
                                // Searches from the end so that, when several entries share
                                // currentActivityName, the newest gets the destroy time; the break
                                // stops at that first match.
                                for(int i = mTraceDetail.activityRuntimeInfos.size() - 1; i >= 0; --i) {
                                    ActivityRuntimeInfo activityRuntimeInfo = mTraceDetail.activityRuntimeInfos.get(i);
                                    if(activityRuntimeInfo != null && activityRuntimeInfo.activityName != null && activityRuntimeInfo.activityName.equals(mTraceDetail.currentActivityName)) {
                                        activityRuntimeInfo.lifeCycleArrayUsedTime[5] = System.nanoTime() / 1000000L - mActivityLifecycleCallback.destroyTime;
                                        break;
                                    }
                                }
                            }
                            break;
                        }
                    }
                    break;
                }
            }catch (Throwable e){}
        }
    }

    /**
     * 工作线程
     */
    class MyHandlerThread extends HandlerThread {

        public MyHandlerThread(String name, int priority) {
            super(name, priority);
        }
    }
}
