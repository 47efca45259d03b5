package com.taobao.onlinemonitor;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.widget.ListView;
import android.widget.TextView;

import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowProcess;

import static org.robolectric.Shadows.shadowOf;

/** The app of the tests: a fresh process each test, with the splash and home pages as its boot. */
public class TestApp extends Application {
    /** Trace mode for the next start. */
    static boolean sTrace;

    @Override
    public void onCreate() {
        super.onCreate();
        // The host's part: Robolectric's Process.myPid() is 0, statics outlive a test, and frames
        // come as the clock moves, as on a device.
        ShadowProcess.setPid((int) ProcessHandle.current().pid());
        ShadowChoreographer.setPaused(true);
        OnLineMonitor.sIsTraceDetail = sTrace;
        TraceDetail.sIsEnabled = false;
        shadowOf(getPackageManager()).getInternalMutablePackageInfo(getPackageName()).versionName = "1.0";
        OnLineMonitorApp.sIsBootCorrect = false;
        OnLineMonitorApp.sBackInGroundOnBoot = false;
        OnLineMonitorApp.sBootActivityAry = new String[] {SplashActivity.class.getName(), HomeActivity.class.getName()};
        OnLineMonitorApp.init(this);
    }

    public static class SplashActivity extends Activity {
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setContentView(new TextView(this));
        }
    }

    public static class HomeActivity extends Activity {
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            TextView text = new TextView(this);
            text.setText("home");
            setContentView(text);
        }
    }

    public static class OtherActivity extends Activity {
        ListView list;

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            list = new ListView(this);
            setContentView(list);
        }
    }
}
