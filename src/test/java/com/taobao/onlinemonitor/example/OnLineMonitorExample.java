/*
 * Runs the monitor end to end as a sample app and prints what it reports; nothing is asserted.
 * ExampleApp supplies the pid and version name that Robolectric lacks, names splash and home as
 * the boot pages, and calls OnLineMonitorApp.init. The one test registers a listener of every
 * kind, each printing a tagged line. It then replays the splash-to-home start in Android's order
 * and moves the clock past boot, sends home to the background for long enough to reach the write
 * and sleep delays, and finally prints device, score and CPU figures from a fresh OnLineStat.
 */
package com.taobao.onlinemonitor.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.widget.TextView;

import com.taobao.onlinemonitor.OnLineMonitor;
import com.taobao.onlinemonitor.OnLineMonitor.ActivityRuntimeInfo;
import com.taobao.onlinemonitor.OnLineMonitor.OnLineStat;
import com.taobao.onlinemonitor.OnLineMonitor.ResourceUsedInfo;
import com.taobao.onlinemonitor.OnLineMonitor.ThreadIoInfo;
import com.taobao.onlinemonitor.OnLineMonitorApp;
import com.taobao.onlinemonitor.OnlineStatistics;
import com.taobao.onlinemonitor.ThreadInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowProcess;

/**
 * The example: an app that starts the monitor from its Application, with a splash page that opens
 * its home page, run in Robolectric, which stands in for the device. Run it with
 * mvn -q test -Dtest=OnLineMonitorExample
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = OnLineMonitorExample.ExampleApp.class, instrumentedPackages = "com.taobao.onlinemonitor")
public class OnLineMonitorExample {

    /** The app: names its boot pages and starts the monitor. */
    public static class ExampleApp extends Application {
        @Override
        public void onCreate() {
            super.onCreate();
            // The host's part: Robolectric's Process.myPid() is 0, the monitor reads this process's /proc,
            // and the version name an installed app has from its manifest.
            ShadowProcess.setPid((int) ProcessHandle.current().pid());
            shadowOf(getPackageManager()).getInternalMutablePackageInfo(getPackageName()).versionName = "1.0";
            // Set before init, so the monitor knows which pages make up the boot.
            OnLineMonitorApp.sBootActivityAry = new String[] {SplashActivity.class.getName(), HomeActivity.class.getName()};
            OnLineMonitorApp.init(this);
        }
    }

    public static class SplashActivity extends Activity {
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // The Intent is recorded by Robolectric and not launched; run() picks it up with
            // getNextStartedActivity to build the home page.
            startActivity(new Intent(this, HomeActivity.class));
            finish();
        }
    }

    public static class HomeActivity extends Activity {
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            TextView text = new TextView(this);
            text.setText("Home");
            setContentView(text);
        }
    }

    static void print(String line) {
        System.out.println("[example] " + line);
    }

    static String page(Activity activity) {
        // Null becomes "-" so that a print never throws.
        return activity == null ? "-" : activity.getClass().getSimpleName();
    }

    /** Robolectric's clock moved on by ms, with the main thread and the monitor's thread run. */
    static void advance(long ms) {
        // Runs in 10 ms steps, so advance(3000) is 300 steps. Each step runs the main looper for
        // 10 ms and then drains every other looper whose thread is still alive. Replies posted
        // between the threads are therefore handled within the same step.
        for (long done = 0; done < ms; done += 10) {
            ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS);
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                if (looper != Looper.getMainLooper() && looper.getThread().isAlive()) {
                    shadowOf(looper).idle();
                }
            }
        }
    }

    @Test
    public void run() throws Exception {
        // Real time, not Robolectric's clock, is allowed to pass before the first read of the
        // device info.
        Thread.sleep(500);
        OnLineStat stat = OnLineMonitor.getOnLineStat();
        print("monitor started: cpus=" + stat.deviceInfo.cpuProcessCount + ", cpu brand=" + stat.deviceInfo.cpuBrand
                + ", memory=" + stat.deviceInfo.deviceTotalMemory + " MB, first install=" + stat.isFirstInstall);

        // Listeners are registered before any page runs, so they see the boot and every lifecycle
        // step.
        OnLineMonitor.registerOnlineStatistics(new OnlineStatistics() {
            public void onActivityPaused(Activity activity, OnLineStat s, ActivityRuntimeInfo info) {
                print("onActivityPaused " + page(activity) + ": stay=" + info.stayTime + " ms, idle=" + info.idleTime
                        + " ms, load=" + info.loadTime + " ms, layouts=" + info.totalLayoutCount + ", page score=" + info.activityScore);
            }
            public void onBootFinished(OnLineStat s, int bootUsedTime, int bootTotalTime, boolean isCodeBoot, String type) {
                print("onBootFinished: start-up=" + bootUsedTime + " ms, boot total=" + bootTotalTime + " ms");
            }
            public void onBootPerformance(OnLineStat s, ArrayList<ResourceUsedInfo> list, boolean isCodeBoot, String type, long jiffies) {
                print("onBootPerformance: " + list.size() + " boot tasks");
            }
            public void onThreadPoolProblem(OnLineStat s, String activityName, ThreadPoolExecutor pool, String stack) {
                print("onThreadPoolProblem in " + activityName);
            }
            public void onMemoryLeak(String className, int size, String info) {
                print("onMemoryLeak: " + className);
            }
            public void onBlockOrCloseGuard(OnLineStat s, int type, String method, String activityName, String thread, String stack, int time) {
                print("onBlockOrCloseGuard: type " + type + " " + method);
            }
            public void onGotoSleep(OnLineStat s, HashMap<String, ThreadInfo> threads, Map cpu, ConcurrentHashMap<String, ThreadIoInfo> io) {
                print("onGotoSleep: background CPU " + cpu);
            }
            public void onAnr(OnLineStat s, String activityName, Map<Thread, StackTraceElement[]> stacks) {
                print("onAnr in " + activityName);
            }
            public void onMemoryProblem(OnLineStat s, String type, String activityName, String chain, Object extra) {
                print("onMemoryProblem: " + type);
            }
        });
        OnLineMonitor.registerOnActivityLifeCycle(new OnLineMonitor.OnActivityLifeCycle() {
            public void onActivityIdle(Activity activity, OnLineStat s) { print("lifecycle 0 idle " + page(activity)); }
            public void onActivityCreate(Activity activity, OnLineStat s) { print("lifecycle 1 create " + page(activity)); }
            public void onActivityStarted(Activity activity, OnLineStat s) { print("lifecycle 2 started " + page(activity)); }
            public void onActivityResume(Activity activity, OnLineStat s) { print("lifecycle 3 resume " + page(activity)); }
            public void onActivityPaused(Activity activity, OnLineStat s) { print("lifecycle 4 paused " + page(activity)); }
            public void onActivityStoped(Activity activity, OnLineStat s) { print("lifecycle 5 stopped " + page(activity)); }
            public void onActivityDestroyed(Activity activity, OnLineStat s) { print("lifecycle 6 destroyed " + page(activity)); }
        });
        OnLineMonitor.registerOnBootFinished(new OnLineMonitor.OnBootFinished() {
            public void onBootFinished(OnLineStat s) { print("OnBootFinished"); }
        });
        OnLineMonitor.registerBackForGroundListener(new OnLineMonitor.OnBackForGroundListener() {
            public void onJustToggleBackGround() { print("background 10: left the screen"); }
            public void onJustToggleForGround() { print("background 20: back on the screen"); }
            public void onToggleBackGround() { print("background 1: in the background"); }
            public void onToggleForGround() { print("background 2: in the foreground"); }
        });
        OnLineMonitor.registerOnlineNotify(new OnLineMonitor.OnLineMonitorNotify() {
            public void onLineMonitorNotify(int type, OnLineStat s) { print("OnLineMonitorNotify code " + type); }
        });

        // Android's order: the splash page opens the home page and finishes.
        ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class).create().start().resume();
        // Splash pauses before home is set up and is stopped and destroyed after it, as when one
        // page opens another. setup() takes home through create, start and resume.
        splash.pause();
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        ActivityController<HomeActivity> home = Robolectric.buildActivity(HomeActivity.class, next).setup();
        splash.stop().destroy();
        // 3000 ms lets the boot finish and the home page's idle and load times settle before they
        // are read.
        advance(3000);
        print("home page: idle=" + stat.activityRuntimeInfo.idleTime + " ms, load=" + stat.activityRuntimeInfo.loadTime + " ms");

        home.pause().stop();
        // Waits the write delay plus the sleep delay plus 1000 ms of margin, so that both
        // background messages come due.
        advance(OnLineMonitorApp.sWritePerformanceInfo + OnLineMonitorApp.sToSleepTime + 1000);

        // Fetched again so the printed figures reflect the state after the sleep.
        stat = OnLineMonitor.getOnLineStat();
        print("device: cpus=" + stat.deviceInfo.cpuProcessCount + ", cpu max freq=" + stat.deviceInfo.cpuMaxFreq
                + " GHz, memory=" + stat.deviceInfo.deviceTotalMemory + " MB, memory class=" + stat.memroyStat.maxCanUseJavaMemory
                + " MB, emulator=" + stat.deviceInfo.isEmulator);
        print("scores: device=" + stat.performanceInfo.deviceScore + ", system=" + stat.performanceInfo.systemRunningScore
                + ", process=" + stat.performanceInfo.myPidScore + "; recommended pool: core=" + stat.recommendPoolCoreSize
                + ", max=" + stat.recommendPoolMaxSize);
        print("cpu: system=" + stat.cpuStat.sysCPUPercent + "%, process=" + stat.cpuStat.myPidCPUPercent + "%, threads="
                + stat.performanceInfo.threadCount);
    }
}
