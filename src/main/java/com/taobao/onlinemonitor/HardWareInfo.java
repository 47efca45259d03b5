/*
 * Hardware figures of the device, read from /proc/cpuinfo and /sys: CPU count, highest CPU and
 * GPU clock, and the CPU brand, which the constructor writes into the monitor's device info
 * (the monitor tells an emulator by it).
 */
package com.taobao.onlinemonitor;

import android.content.Context;
import android.os.Build;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;

public class HardWareInfo {
    /** highest "cpu MHz" of /proc/cpuinfo (x86), used where cpufreq tells nothing */
    private float mCpuInfoMhz;

    /**
     * Reads /proc/cpuinfo. The brand is the "Hardware" line (the board, e.g. "ranchu" on the
     * emulator), else Build.HARDWARE (x86 images have no "Hardware" line), else "model name", else
     * "Processor".
     */
    HardWareInfo(OnLineMonitor monitor, Context context) {
        String hardware = null;
        String model = null;
        String processor = null;
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new FileReader("/proc/cpuinfo"));
            String line;
            while ((line = reader.readLine()) != null) {
                int colon = line.indexOf(':');
                if (colon <= 0) {
                    continue;
                }
                String key = line.substring(0, colon).trim();
                String value = line.substring(colon + 1).trim();
                if (value.length() == 0) {
                    continue;
                }
                if (hardware == null && key.equals("Hardware")) {
                    hardware = value;
                } else if (model == null && key.equals("model name")) {
                    model = value;
                } else if (processor == null && key.equals("Processor")) {
                    processor = value;
                } else if (key.equals("cpu MHz")) {
                    try {
                        mCpuInfoMhz = Math.max(mCpuInfoMhz, Float.parseFloat(value));
                    } catch (NumberFormatException e) {
                    }
                }
            }
        } catch (Throwable e) {
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (Throwable e) {
                }
            }
        }
        String brand = hardware != null ? hardware : (Build.HARDWARE != null ? Build.HARDWARE : (model != null ? model : processor));
        if (monitor != null && monitor.mOnLineStat != null && monitor.mOnLineStat.deviceInfo != null) {
            monitor.mOnLineStat.deviceInfo.cpuBrand = brand;
        }
    }

    /**
     * CPU cores of the device: /sys/devices/system/cpu/present (e.g. "0-7"), else the cpuN
     * folders there, else the cores the runtime sees.
     */
    int getCpuProcessCount() {
        String present = readLine("/sys/devices/system/cpu/present");
        int count = 0;
        if (present != null) {
            try {
                for (String part : present.split(",")) {
                    int dash = part.indexOf('-');
                    count += dash < 0 ? 1 : Integer.parseInt(part.substring(dash + 1).trim())
                            - Integer.parseInt(part.substring(0, dash).trim()) + 1;
                }
            } catch (NumberFormatException e) {
                count = 0;
            }
        }
        if (count <= 0) {
            String[] names = new File("/sys/devices/system/cpu/").list();
            if (names != null) {
                for (String name : names) {
                    if (name.matches("cpu[0-9]+")) {
                        count++;
                    }
                }
            }
        }
        return count > 0 ? count : Runtime.getRuntime().availableProcessors();
    }

    /**
     * Highest clock of any core in GHz (the monitor keeps it as a float): cpufreq's
     * cpuinfo_max_freq (kHz) where present, else the highest "cpu MHz" of /proc/cpuinfo; 0 when
     * neither tells.
     */
    float getCpuMaxFreq() {
        long maxKhz = 0;
        int count = getCpuProcessCount();
        for (int i = 0; i < count; i++) {
            maxKhz = Math.max(maxKhz, readLong("/sys/devices/system/cpu/cpu" + i + "/cpufreq/cpuinfo_max_freq"));
        }
        if (maxKhz > 0) {
            return maxKhz / 1000000f;
        }
        return mCpuInfoMhz / 1000f;
    }

    /**
     * Highest GPU clock in Hz: Adreno's kgsl files, else a GPU devfreq device (gpu, mali, kgsl or
     * g3d in its name); 0 where the device tells none.
     */
    long getGpuMaxFreq() {
        long freq = readLong("/sys/class/kgsl/kgsl-3d0/max_gpuclk");
        if (freq <= 0) {
            freq = readLong("/sys/class/kgsl/kgsl-3d0/devfreq/max_freq");
        }
        if (freq <= 0) {
            String[] names = new File("/sys/class/devfreq/").list();
            if (names != null) {
                for (String name : names) {
                    String lower = name.toLowerCase();
                    if (lower.contains("gpu") || lower.contains("mali") || lower.contains("kgsl") || lower.contains("g3d")) {
                        freq = Math.max(freq, readLong("/sys/class/devfreq/" + name + "/max_freq"));
                    }
                }
            }
        }
        return Math.max(0, freq);
    }

    private static long readLong(String path) {
        String line = readLine(path);
        if (line != null) {
            try {
                return Long.parseLong(line.trim());
            } catch (NumberFormatException e) {
            }
        }
        return 0;
    }

    private static String readLine(String path) {
        if (!new File(path).canRead()) {
            return null;
        }
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new FileReader(path));
            return reader.readLine();
        } catch (Throwable e) {
            return null;
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (Throwable e) {
                }
            }
        }
    }
}
