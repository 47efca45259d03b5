/*
 * Scores from 1 to 100 (higher is better) from figures the monitor already holds: the device (its
 * hardware), the system right now (CPU, load, memory, IO wait), this process right now (heap,
 * CPU, waits, threads, GC) and one page (load time, smoothness, GC, ANRs, layout depth). Each
 * score starts from points or 100 and its steps are listed on the method; 0 means nothing was
 * known to score.
 */
package com.taobao.onlinemonitor;

public class EvaluateScore {

    /**
     * Device score: points for total memory (35), CPU cores (20), highest CPU clock (25), GPU
     * clock (10) and API level (10). A part the device does not tell (clock 0) is left out and the
     * rest is scaled to 100. 0 while the total memory is not known yet.
     */
    int evaluateDeviceScore(OnLineMonitor monitor, HardWareInfo hardWareInfo) {
        long memory = monitor.mDeviceTotalMemory;
        if (memory <= 0) {
            return 0;
        }
        int points = step(memory, new long[]{8192, 6144, 4096, 3072, 2048, 1024}, new int[]{35, 31, 27, 22, 17, 10, 4});
        int max = 35;
        points += step(monitor.mCpuProcessCount, new long[]{8, 6, 4, 2}, new int[]{20, 16, 12, 6, 2});
        max += 20;
        long mhz = (long) (monitor.mCpuMaxFreq * 1000);
        if (mhz > 0) {
            points += step(mhz, new long[]{2800, 2400, 2000, 1600, 1200}, new int[]{25, 21, 17, 12, 7, 3});
            max += 25;
        }
        long gpuMhz = hardWareInfo != null ? hardWareInfo.getGpuMaxFreq() / 1000000 : 0;
        monitor.mGpuScore = 0;
        if (gpuMhz > 0) {
            monitor.mGpuScore = step(gpuMhz, new long[]{800, 600, 400}, new int[]{10, 8, 6, 3});
            points += monitor.mGpuScore;
            max += 10;
        }
        points += step(OnLineMonitor.sApiLevel, new long[]{31, 28, 24, 21}, new int[]{10, 8, 6, 4, 2});
        max += 10;
        return Math.max(1, points * 100 / max);
    }

    /**
     * System running score, 100 less: (system CPU % - 20) / 2; 15 per unit of 1-minute load per
     * core above 1 (at most 25); the percent points of free memory below 25 (at most 25), 15 more
     * on low memory; two thirds of the IO wait % (at most 20). 0 when none of these is known.
     */
    int evaluateSystemRunningScore(OnLineMonitor monitor) {
        boolean known = false;
        int penalty = 0;
        if (monitor.mSysCPUPercent >= 0) {
            known = true;
            penalty += Math.max(0, monitor.mSysCPUPercent - 20) / 2;
        }
        float load = monitor.mSystemLoadAvg != null ? monitor.mSystemLoadAvg[0] : 0;
        if (load > 0) {
            known = true;
            float perCore = load / Math.max(1, monitor.mCpuProcessCount);
            penalty += (int) Math.min(25, Math.max(0, (perCore - 1) * 15));
        }
        long total = monitor.mOnLineStat.deviceInfo.deviceTotalAvailMemory;
        if (total > 0 && monitor.mAvailMemory > 0) {
            known = true;
            int freePercent = (int) (monitor.mAvailMemory * 100 / total);
            penalty += Math.min(25, Math.max(0, 25 - freePercent)) + (monitor.mIsLowMemroy ? 15 : 0);
        }
        int ioWait = monitor.mProcessCpuTracker.ioWaitPercent;
        if (ioWait >= 0) {
            penalty += Math.min(20, ioWait * 2 / 3);
        }
        return known ? clamp(100 - penalty) : 0;
    }

    /**
     * Process running score, 100 less: 0.8 per Java heap % above 50; (process CPU % - 30) / 2 (at
     * most 30); 1 per 20 ms of scheduler wait since the last sample (at most 25); 3 per 10 ms of
     * IO wait since the last sample (at most 15); 1 per 10 threads above 150 (at most 15); 3 per
     * blocking GC since the page started (at most 15). 0 when neither CPU, heap nor threads are
     * known.
     */
    int evaluatePidRunningScore(OnLineMonitor monitor) {
        long heap = monitor.mJavaUsedMemoryPercent;
        int cpu = monitor.mMyPidCPUPercent;
        int threads = monitor.mThreadCount;
        if (cpu < 0 && heap <= 0 && threads <= 0) {
            return 0;
        }
        int penalty = (int) (Math.max(0, heap - 50) * 4 / 5);
        if (cpu >= 0) {
            penalty += Math.min(30, Math.max(0, cpu - 30) / 2);
        }
        penalty += (int) Math.min(25, Math.max(0, monitor.mPidWaitSum - monitor.mPidOldWaitSum) / 20);
        penalty += Math.min(15, Math.max(0, monitor.mPidIoWaitSum - monitor.mPidIoWaitSumOld) * 3 / 10);
        penalty += Math.min(15, Math.max(0, threads - 150) / 10);
        if (monitor.mStartBlockingGCCount >= 0) {
            penalty += Math.min(15, Math.max(0, monitor.mBlockingGCCount - monitor.mStartBlockingGCCount) * 3);
        }
        return clamp(100 - penalty);
    }

    /**
     * Page score, 100 less: 1 per 30 ms of load time beyond an allowance of 300, 500 or 800 ms (a
     * device score of 85 or more, 60 or more, less) (at most 40); 1 per frame per second below 60
     * while scrolling (at most 30); 3 per blocking GC (at most 15); 10 per ANR (at most 20); 2
     * per layout level deeper than 10 (at most 10). 0 when the page has neither a load time nor
     * smoothness figures.
     */
    int evaluateActivityScore(OnLineMonitor monitor, OnLineMonitor.ActivityRuntimeInfo info) {
        if (info == null || (info.loadTime <= 0 && info.avgSm <= 0)) {
            return 0;
        }
        int penalty = 0;
        if (info.loadTime > 0) {
            int allowance = monitor.mDevicesScore >= 85 ? 300 : (monitor.mDevicesScore >= 60 ? 500 : 800);
            penalty += Math.min(40, Math.max(0, info.loadTime - allowance) / 30);
        }
        if (info.avgSm > 0) {
            penalty += Math.min(30, Math.max(0, 60 - info.avgSm));
        }
        penalty += Math.min(15, Math.max(0, info.blockGc) * 3);
        penalty += Math.min(20, Math.max(0, info.anrTime) * 10);
        penalty += Math.min(10, Math.max(0, info.maxLayoutDepth - 10) * 2);
        return clamp(100 - penalty);
    }

    /** points[i] for the first limits[i] the value reaches, the last points below them all */
    private static int step(long value, long[] limits, int[] points) {
        for (int i = 0; i < limits.length; i++) {
            if (value >= limits[i]) {
                return points[i];
            }
        }
        return points[limits.length];
    }

    private static int clamp(int score) {
        return Math.max(1, Math.min(100, score));
    }
}
