/*
 * Looks for lasting problems of the process: too many open file descriptors, too many threads,
 * large SharedPreferences files, and the main thread waiting while SharedPreferences load. Each
 * time the app enters the background the monitor asks for a score, until one is 300 or more: that
 * one gets a detailed call that writes what was found to the log, and no check runs after it.
 */
package com.taobao.onlinemonitor;

import android.content.Context;
import android.os.Looper;
import android.system.Os;
import android.util.Log;

import java.io.File;
import java.lang.ref.WeakReference;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

public class ProblemCheck {
    private final OnLineMonitor mMonitor;
    /** the last SharedPreferences load thread seen, and the loads (distinct threads) counted */
    private WeakReference<Thread> mLoadThread;
    private int mLoadCount;
    /** loads during which the main thread was found waiting for them, and the first such stack */
    private int mMainWaitCount;
    private boolean mMainWaitSeen;
    private String mMainWaitStack;

    /** set by the monitor once the detailed check has run; no check runs after it */
    boolean detailChecked;

    ProblemCheck(OnLineMonitor monitor) {
        mMonitor = monitor;
    }

    /**
     * Called on each disk access of a SharedPreferences load thread. Counts the loads and notes
     * when the main thread is blocked waiting for one (a stack inside SharedPreferencesImpl).
     */
    synchronized void checkThread(Thread thread) {
        if (thread == null) {
            return;
        }
        if (mLoadThread == null || mLoadThread.get() != thread) {
            mLoadThread = new WeakReference<Thread>(thread);
            mLoadCount++;
            mMainWaitSeen = false;
        }
        if (mMainWaitSeen) {
            return;
        }
        Thread main = Looper.getMainLooper() != null ? Looper.getMainLooper().getThread() : null;
        if (main == null || main == thread) {
            return;
        }
        Thread.State state = main.getState();
        if (state != Thread.State.WAITING && state != Thread.State.TIMED_WAITING && state != Thread.State.BLOCKED) {
            return;
        }
        StackTraceElement[] stack = main.getStackTrace();
        StringBuilder builder = new StringBuilder();
        boolean inPreferences = false;
        for (int i = 0; i < stack.length && i < 12; i++) {
            inPreferences |= stack[i].getClassName().contains("SharedPreferencesImpl");
            builder.append(stack[i]).append('\n');
        }
        if (inPreferences) {
            mMainWaitSeen = true;
            mMainWaitCount++;
            if (mMainWaitStack == null) {
                mMainWaitStack = builder.toString();
            }
        }
    }

    /**
     * Open file descriptors of this process (entries of /proc/self/fd). With detail the targets
     * are grouped (sockets, pipes, app files, other files, ...) and written to the log.
     */
    int countFd(Context context, boolean detail) {
        File dir = new File("/proc/self/fd");
        String[] fds = dir.list();
        if (fds == null) {
            return 0;
        }
        if (detail) {
            String dataDir = null;
            try {
                dataDir = context != null ? context.getApplicationInfo().dataDir : null;
            } catch (Throwable e) {
            }
            Map<String, Integer> kinds = new HashMap<String, Integer>();
            for (String fd : fds) {
                String target = readLink(new File(dir, fd).getPath());
                if (target == null) {
                    continue;
                }
                String kind;
                if (target.startsWith("socket:")) {
                    kind = "socket";
                } else if (target.startsWith("pipe:")) {
                    kind = "pipe";
                } else if (target.startsWith("anon_inode:")) {
                    kind = target;
                } else if (target.startsWith("/dev/")) {
                    kind = "device " + target;
                } else if (dataDir != null && target.startsWith(dataDir)) {
                    kind = "app file " + target;
                } else {
                    kind = "file " + target;
                }
                Integer count = kinds.get(kind);
                kinds.put(kind, count == null ? 1 : count + 1);
            }
            StringBuilder builder = new StringBuilder("open fd=").append(fds.length);
            for (Map.Entry<String, Integer> entry : kinds.entrySet()) {
                builder.append('\n').append(entry.getValue()).append(" x ").append(entry.getKey());
            }
            Log.e("OnLineMonitor", builder.toString());
        }
        return fds.length;
    }

    /** target of a symbolic link: java.nio where present (API 26+), else Os.readlink */
    private static String readLink(String path) {
        try {
            return Files.readSymbolicLink(new File(path).toPath()).toString();
        } catch (Throwable e) {
        }
        try {
            return Os.readlink(path);
        } catch (Throwable e) {
            return null;
        }
    }

    /**
     * Problem score, the sum of: (open fds - 300) / 2; threads above 100; the size of the
     * SharedPreferences files in KB / 10; 100 per load the main thread waited for. Each part
     * reaches 300 at a level that harms the app by itself (900 fds, 400 threads, 3 MB of
     * preferences, three waits). With detail each part and its findings go to the log.
     */
    int check(Context context, boolean detail) {
        int fdCount = countFd(context, detail);
        int fdScore = Math.max(0, fdCount - 300) / 2;

        int threads = mMonitor.mThreadCount > 0 ? mMonitor.mThreadCount : (int) mMonitor.mProcessCpuTracker.threadCount;
        int threadScore = Math.max(0, threads - 100);

        long prefsBytes = 0;
        StringBuilder bigPrefs = new StringBuilder();
        try {
            File[] files = new File(context.getApplicationInfo().dataDir, "shared_prefs").listFiles();
            if (files != null) {
                for (File file : files) {
                    long length = file.length();
                    prefsBytes += length;
                    if (length >= 64 * 1024) {
                        bigPrefs.append(' ').append(file.getName()).append('=').append(length / 1024).append("KB");
                    }
                }
            }
        } catch (Throwable e) {
        }
        int prefsScore = (int) (prefsBytes / 1024 / 10);

        int waitScore;
        int loads;
        String waitStack;
        synchronized (this) {
            waitScore = mMainWaitCount * 100;
            loads = mLoadCount;
            waitStack = mMainWaitStack;
        }
        int score = fdScore + threadScore + prefsScore + waitScore;
        if (detail) {
            StringBuilder builder = new StringBuilder("problem score=").append(score)
                    .append("\nopen fd=").append(fdCount).append(" score=").append(fdScore)
                    .append("\nthreads=").append(threads).append(" score=").append(threadScore);
            Map<String, Integer> groups = new HashMap<String, Integer>();
            for (Thread thread : Thread.getAllStackTraces().keySet()) {
                // names without their trailing numbers, so the threads of one pool come together
                String name = thread.getName().replaceAll("[-#_ ]*[0-9]+$", "");
                Integer count = groups.get(name);
                groups.put(name, count == null ? 1 : count + 1);
            }
            for (Map.Entry<String, Integer> entry : groups.entrySet()) {
                if (entry.getValue() >= 5) {
                    builder.append("\n  ").append(entry.getValue()).append(" x ").append(entry.getKey());
                }
            }
            builder.append("\nSharedPreferences=").append(prefsBytes / 1024).append("KB score=").append(prefsScore)
                    .append(bigPrefs)
                    .append("\nSharedPreferences loads=").append(loads).append(", main thread waited=")
                    .append(waitScore / 100).append(" score=").append(waitScore);
            if (waitStack != null) {
                builder.append('\n').append(waitStack);
            }
            Log.e("OnLineMonitor", builder.toString());
        }
        return score;
    }
}
