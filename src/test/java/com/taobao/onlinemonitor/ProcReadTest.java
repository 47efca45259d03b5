/*
 * Compares ProcessCpuTracker's readings of /proc with direct reads of /proc and JVM figures on the
 * machine running the tests. Because the system keeps running, each tracker figure is bracketed
 * between a read made before and one made after its update call. The calling thread then spends
 * CPU with spin, and the next update must see that time in its interval jiffies and percentages.
 * readThreadStat and threadJiffies are checked against this thread's task files, and a ThreadInfo
 * built from the tracker's totals must show a share after a further busy spell.
 */
package com.taobao.onlinemonitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.management.ManagementFactory;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Locale;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The sampler's reading of /proc on this machine, compared with what /proc and the JVM say. */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestApp.class, instrumentedPackages = "com.taobao.onlinemonitor")
public class ProcReadTest {

    @After
    public void tearDown() {
        Host.stop();
    }

    private static String read(String path) throws Exception {
        // Reads the whole file as UTF-8 text.
        return new String(Files.readAllBytes(Paths.get(path)), "UTF-8");
    }

    /** all, busy (all less idle and iowait) and iowait jiffies of the cpu line of /proc/stat */
    private static long[] cpuLine() throws Exception {
        // The first line is "cpu" followed by user, nice, system, idle, iowait, irq, softirq and
        // steal; up to eight of them are summed, fewer if the line is shorter, busy being the sum
        // less idle and iowait. For example 100 0 50 800 20 0 0 0 gives all 970, busy 150, iowait
        // 20.
        String[] f = read("/proc/stat").split("\n")[0].trim().split("\\s+");
        long all = 0;
        for (int i = 1; i <= 8 && i < f.length; i++) {
            all += Long.parseLong(f[i]);
        }
        long io = Long.parseLong(f[5]);
        return new long[] {all, all - Long.parseLong(f[4]) - io, io};
    }

    private static int threads() throws Exception {
        // Returns the count on the "Threads:" line (eight characters), or -1 if the file has none.
        for (String line : read("/proc/self/status").split("\n")) {
            if (line.startsWith("Threads:")) {
                return Integer.parseInt(line.substring(8).trim());
            }
        }
        return -1;
    }

    private static long processCpuMs() {
        // The process's whole CPU time from ProcessHandle; get throws if the platform cannot give
        // it.
        return ProcessHandle.current().info().totalCpuDuration().get().toMillis();
    }

    private static long threadCpuMs() {
        return ManagementFactory.getThreadMXBean().getCurrentThreadCpuTime() / 1000000;
    }

    private static void between(String what, long low, long value, long high) {
        assertTrue(what + ": " + low + " <= " + value + " <= " + high, low <= value && value <= high);
    }

    /** Spends ms of CPU on the calling thread (the machine may be busy: waits up to 60 s). */
    private static void spin(long ms) {
        long start = threadCpuMs();
        long end = System.currentTimeMillis() + 60000;
        double x = 1;
        // Burns CPU with sqrt until this thread's CPU clock has moved ms on; x is asserted
        // afterwards so the loop's work is used.
        while (threadCpuMs() - start < ms && System.currentTimeMillis() < end) {
            for (int i = 0; i < 100000; i++) {
                x = Math.sqrt(x + i);
            }
        }
        assertTrue(x > 0);
    }

    @Test
    public void updateAndThreadReadsAgreeWithProc() throws Exception {
        Host.awaitWorker();
        OnLineMonitor m = Host.monitor();
        ProcessCpuTracker t = m.mProcessCpuTracker;
        int pid = (int) ProcessHandle.current().pid();
        // /proc/thread-self links to "<pid>/task/<tid>", so its last part is the id of this
        // thread.
        int tid = Integer.parseInt(Files.readSymbolicLink(Paths.get("/proc/thread-self")).getFileName().toString());
        // Milliseconds per jiffy, used to turn the tracker's jiffy counts into times.
        long jiffyMs = t.jiffyMs;

        long[] sys0 = cpuLine();
        long cpu0 = processCpuMs();
        String load0 = read("/proc/loadavg");
        int threads0 = threads();
        t.update();
        long[] sys1 = cpuLine();
        long cpu1 = processCpuMs();
        String load1 = read("/proc/loadavg");
        // Counters only grow, so each tracker total must lie between the before and after reads.
        between("all jiffies", sys0[0], t.allJiffies, sys1[0]);
        between("busy jiffies", sys0[1], t.busyJiffies, sys1[1]);
        between("iowait jiffies", sys0[2], t.ioWaitJiffies, sys1[2]);
        between("process CPU ms", cpu0, t.pidJiffies * jiffyMs, cpu1);
        // Thread count is compared only when it did not change across the update, since JVM
        // threads may start or end meanwhile.
        if (threads0 == threads()) {
            assertEquals(threads0, t.threadCount);
        }
        String load = String.format(Locale.ROOT, "%.2f", t.loadAverages[0]);
        // /proc/loadavg prints two decimals, so the tracker's first average, formatted the same
        // way, must start either read.
        assertTrue(load0.startsWith(load + " ") || load1.startsWith(load + " "));

        // a busy interval on this thread: the next update measures it, and so does the thread read
        long thread0 = t.threadJiffies(tid);
        spin(300);
        t.update();
        long thread1 = t.threadJiffies(tid);
        // 300 ms of CPU is 30 jiffies at 10 ms a jiffy; asking for at least 15 leaves room for
        // tick rounding.
        assertTrue("thread jiffies " + thread0 + " -> " + thread1, thread1 - thread0 >= 15);
        assertTrue(t.intervalAllJiffies >= 10L * t.processCount);
        assertTrue("process jiffies of the interval " + t.intervalPidJiffies, t.intervalPidJiffies >= 15);
        assertTrue(t.pidCpuPercent > 0 && t.pidCpuPercent <= 100);
        // The device's share must be at least the process's share, less 5 points of slack, and no
        // more than 100.
        assertTrue(t.sysCpuPercent >= t.pidCpuPercent - 5 && t.sysCpuPercent <= 100);
        assertTrue(t.ioWaitPercent >= 0 && t.ioWaitPercent <= 100);

        String[] name = new String[1];
        long[] values = new long[6];
        // Fills the thread's name and stat values; values[2] and values[3] are read as its user
        // and system jiffies and values[5] as its start in jiffies since boot.
        assertTrue(t.readThreadStat(pid, tid, name, values, null));
        assertEquals(read("/proc/self/task/" + tid + "/comm").trim(), name[0]);
        // The stat read comes after threadJiffies, so its sum may pass it by up to 5 jiffies.
        between("thread jiffies", thread1, values[2] + values[3], thread1 + 5);
        // the thread started after the JVM did, before now
        long uptimeMs = (long) (Double.parseDouble(read("/proc/uptime").split(" ")[0]) * 1000);
        long jvmStartMs = uptimeMs - ManagementFactory.getRuntimeMXBean().getUptime();
        // The JVM started at boot uptime less its own uptime; the thread's start must fall between
        // 2 s before that and 1 s after now.
        between("thread start ms", jvmStartMs - 2000, values[5] * jiffyMs, uptimeMs + 1000);
        // A thread id that cannot exist gives false and zero jiffies.
        assertFalse(t.readThreadStat(pid, Integer.MAX_VALUE, name, values, null));
        assertEquals(0, t.threadJiffies(Integer.MAX_VALUE));

        // the per-thread record of getThreadStat: made with the tracker's totals, updated after busy time
        ThreadInfo info = new ThreadInfo(1, name[0], 1, tid, values[2], values[3], false, 0, 0,
                t.busyJiffies, t.allJiffies, false, null, 0, 0, 0, 0, "");
        spin(300);
        t.update();
        t.readThreadStat(pid, tid, null, values, null);
        info.updateThread(1, values[2], values[3], System.nanoTime() / 1000000, 0, 0, 0, false);
        assertTrue("share of the device " + info.mCpuPercentInDevice, info.mCpuPercentInDevice > 0);
        // The process is part of the device, so its share of the process's time must be at least
        // its share of the device.
        assertTrue("share of the process " + info.mCpuPercentInPid, info.mCpuPercentInPid >= info.mCpuPercentInDevice);
    }
}
