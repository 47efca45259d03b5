/*
 * CPU use of one process, sampled from /proc: the all-CPU line of /proc/stat, the process's
 * /proc/<pid>/stat and /proc/loadavg. update() refreshes the running jiffy totals and, over the
 * interval since the last accepted sample, the system, process and IO wait percentages. Thread
 * figures come from /proc/<pid>/task/<tid>/stat. Jiffies are clock ticks summed over all CPUs.
 */
package com.taobao.onlinemonitor;

import android.system.Os;
import android.system.OsConstants;

import java.io.FileInputStream;

public class ProcessCpuTracker {
    /**
     * An interval shorter than this many jiffies per CPU (about 100 ms) gives no new percentages:
     * the previous ones stay and the next update() measures from the same starting point.
     */
    private static final int MIN_INTERVAL_JIFFIES = 10;

    private final int mPid;
    private final byte[] mBuffer = new byte[1024];
    private final long[] mThreadValues = new long[6];
    /** totals at the start of the current interval */
    private long mBaseAll;
    private long mBaseBusy;
    private long mBaseIoWait;
    private long mBasePid;
    private boolean mHasBase;
    /** time of the first update() and of the last one, ms */
    private long mFirstTime;
    private long mLastTime;

    /** CPU count, set by the monitor before the first sample; used when /proc/stat is closed */
    int processCount;
    /** process jiffies (user + system) since it started */
    long pidJiffies;
    /**
     * All jiffies of all CPUs since boot. Where /proc/stat cannot be read (newer Android), it is
     * the elapsed time since the first sample in jiffies times processCount.
     */
    long allJiffies;
    /** busy jiffies of all CPUs since boot: all minus idle and iowait; 0 where unknown */
    long busyJiffies;
    /** iowait jiffies of all CPUs since boot */
    long ioWaitJiffies;
    /** system CPU percent (busy / all) of the last interval; -1 = not measured */
    int sysCpuPercent = -1;
    /** this process's CPU percent of all CPU time in the last interval; -1 = not measured */
    int pidCpuPercent = -1;
    /** iowait percent of the last interval; -1 = not measured */
    int ioWaitPercent = -1;
    /** iowait jiffies of the last interval (callers multiply by 10 for ms); 0 on the first */
    int intervalIoWaitJiffies;
    /** all jiffies (length of the last interval over all CPUs) */
    long intervalAllJiffies;
    /** process jiffies of the last interval */
    long intervalPidJiffies;
    /** thread count of the process */
    long threadCount;
    /** major page faults of the process since it started */
    long majorFaults;
    /** load averages over 1, 5 and 15 minutes */
    float[] loadAverages = new float[3];
    /** milliseconds per jiffy (1000 / USER_HZ, 10 where the system does not tell) */
    int jiffyMs = 10;
    /**
     * Time of the current sample, ms. A caller may stamp it before update(); otherwise update()
     * stamps the time it ran.
     */
    long sampleTime;

    ProcessCpuTracker(int pid) {
        mPid = pid;
        try {
            long hz = Os.sysconf(OsConstants._SC_CLK_TCK);
            if (hz > 0 && hz <= 1000) {
                jiffyMs = (int) (1000 / hz);
            }
        } catch (Throwable e) {
        }
    }

    /**
     * Takes a new sample. Totals are always refreshed; percentages of the interval since the
     * previous accepted sample are recomputed once that interval is long enough. The first sample
     * measures from boot.
     */
    synchronized void update() {
        long now = System.nanoTime() / 1000000;
        if (sampleTime > mLastTime && sampleTime <= now) {
            now = sampleTime;
        }
        if (mFirstTime == 0) {
            mFirstTime = now;
        }
        int cpus = processCount > 0 ? processCount : 1;

        boolean sysRead = readSystem();
        if (!sysRead) {
            allJiffies = (now - mFirstTime) * cpus / jiffyMs;
        }

        boolean pidRead = false;
        long[] values = readStat(mPid > 0 ? "/proc/" + mPid + "/stat" : null, null);
        if (values != null) {
            pidJiffies = values[2] + values[3];
            majorFaults = values[1];
            threadCount = values[6];
            pidRead = true;
        }

        String text = read("/proc/loadavg");
        if (text != null) {
            String[] parts = text.trim().split("\\s+");
            try {
                for (int i = 0; i < 3 && i < parts.length; i++) {
                    loadAverages[i] = Float.parseFloat(parts[i]);
                }
            } catch (NumberFormatException e) {
            }
        }

        long allDiff = allJiffies - mBaseAll;
        if (!mHasBase || allDiff >= (long) MIN_INTERVAL_JIFFIES * cpus) {
            if (allDiff > 0) {
                intervalAllJiffies = allDiff;
                if (sysRead) {
                    long ioDiff = ioWaitJiffies - mBaseIoWait;
                    sysCpuPercent = percent(busyJiffies - mBaseBusy, allDiff);
                    ioWaitPercent = percent(ioDiff, allDiff);
                    // an amount, not a share: the first sample (measured from boot) gives none
                    intervalIoWaitJiffies = mHasBase ? (int) Math.max(0, ioDiff) : 0;
                } else {
                    sysCpuPercent = -1;
                    ioWaitPercent = -1;
                    intervalIoWaitJiffies = 0;
                }
                if (pidRead) {
                    intervalPidJiffies = Math.max(0, pidJiffies - mBasePid);
                    pidCpuPercent = percent(intervalPidJiffies, allDiff);
                } else {
                    intervalPidJiffies = 0;
                    pidCpuPercent = -1;
                }
            }
            mBaseAll = allJiffies;
            mBaseBusy = busyJiffies;
            mBaseIoWait = ioWaitJiffies;
            mBasePid = pidJiffies;
            mHasBase = true;
        }
        mLastTime = now;
        sampleTime = now;
    }

    /**
     * CPU jiffies (user + system) a thread of this process has used; 0 when its stat file cannot
     * be read.
     */
    synchronized long threadJiffies(int tid) {
        if (readThreadStat(mPid, tid, null, mThreadValues, null)) {
            return mThreadValues[2] + mThreadValues[3];
        }
        return 0;
    }

    /**
     * Reads /proc/pid/task/tid/stat. name[0] gets the thread name; values gets, as far as it is
     * long: [0] minor faults, [1] major faults, [2] user jiffies, [3] system jiffies, [4] nice,
     * [5] start time in jiffies after boot. The stat line has no float figures, so floats is left
     * as it is (may be null).
     *
     * @return false when the file cannot be read (no such thread, or pid unknown)
     */
    synchronized boolean readThreadStat(int pid, int tid, String[] name, long[] values, float[] floats) {
        long[] stat = readStat(pid > 0 && tid > 0 ? "/proc/" + pid + "/task/" + tid + "/stat" : null, name);
        if (stat == null) {
            return false;
        }
        if (values != null) {
            System.arraycopy(stat, 0, values, 0, Math.min(6, values.length));
        }
        return true;
    }

    /**
     * Reads the all-CPU line of /proc/stat into allJiffies, busyJiffies and ioWaitJiffies; false
     * when it cannot be read.
     */
    private boolean readSystem() {
        String text = read("/proc/stat");
        if (text == null || !text.startsWith("cpu ")) {
            return false;
        }
        int end = text.indexOf('\n');
        String[] parts = text.substring(0, end > 0 ? end : text.length()).trim().split("\\s+");
        if (parts.length < 6) {
            return false;
        }
        try {
            // user nice system idle iowait irq softirq steal; guest time is already inside user
            long all = 0;
            for (int i = 1; i < parts.length && i <= 8; i++) {
                all += Long.parseLong(parts[i]);
            }
            long idle = Long.parseLong(parts[4]);
            long ioWait = Long.parseLong(parts[5]);
            allJiffies = all;
            busyJiffies = all - idle - ioWait;
            ioWaitJiffies = ioWait;
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    /**
     * Parses a process or thread stat line into [0] minor faults, [1] major faults, [2] utime,
     * [3] stime, [4] nice, [5] start time, [6] threads; null when unreadable.
     */
    private long[] readStat(String path, String[] name) {
        String text = path == null ? null : read(path);
        if (text == null) {
            return null;
        }
        int open = text.indexOf('(');
        int close = text.lastIndexOf(')');
        if (open < 0 || close < open) {
            return null;
        }
        String[] f = text.substring(close + 1).trim().split("\\s+");
        // f[0] is field 3 (state) of proc(5), so field n is f[n - 3]
        if (f.length < 20) {
            return null;
        }
        if (name != null && name.length > 0) {
            name[0] = text.substring(open + 1, close);
        }
        try {
            return new long[]{Long.parseLong(f[7]), Long.parseLong(f[9]), Long.parseLong(f[11]),
                    Long.parseLong(f[12]), Long.parseLong(f[16]), Long.parseLong(f[19]),
                    Long.parseLong(f[17])};
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static int percent(long part, long all) {
        long p = part * 100 / all;
        return (int) (p < 0 ? 0 : (p > 100 ? 100 : p));
    }

    /**
     * Reads the start of a small /proc file (all of it for the files used here); null when it
     * cannot be read.
     */
    private String read(String path) {
        FileInputStream in = null;
        try {
            in = new FileInputStream(path);
            int len = 0;
            int n;
            while (len < mBuffer.length && (n = in.read(mBuffer, len, mBuffer.length - len)) > 0) {
                len += n;
            }
            return len > 0 ? new String(mBuffer, 0, len, "UTF-8") : null;
        } catch (Throwable e) {
            return null;
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (Throwable e) {
                }
            }
        }
    }
}
