/*
 * Keeps process-wide crash-reporter state as an Application subclass, with a single shared
 * instance that get() creates on first use. Flags, keys, user data and network and app info are
 * plain fields or accessors that other code sets and reads. monitCpu starts one background thread
 * that reads /proc/stat and this process's stat line once. It keeps that sample in the instance
 * fields and moves the earlier one to the static fields. Any failure is passed to
 * CrashExceptionHandler.
 */
package panda0.natalia.crasher.android;

import android.app.Application;
import android.content.Context;

import java.io.RandomAccessFile;
import java.util.HashSet;
import java.util.Set;

import panda0.natalia.crasher.android.proto.AppInfo;
import panda0.natalia.crasher.android.proto.NetInfo;

public class GlobalValue extends Application {
    public static BreadList  breadList     = new BreadList();
    /**
     * Hold the sample before the latest one; they stay 0 until a second read succeeds, since the
     * first success only fills total_cpu and self_cpu.
     */
    public static long       lastTotalCpu  = 0;
    public static long       lastSelfCpu   = 0;

    public      Context      context;
    public      Set<Long>    threads       = new HashSet<Long>();

    public      boolean      debugMode     = false;
    public      boolean      reportEnabled = true;
    public      boolean      monitorEnabled= true;
    public      boolean      uploadEnabled = true;

    public      String       appkey        = "";
    public      String       channel       = "";
    public      String       userinfo      = "";
    public      boolean      showCrashLog  = false;
    private     NetInfo      net_info      = null;
    private     AppInfo      app_info      = null;

    public      Long         total_cpu     = null;
    public      Long         self_cpu      = null;

    static public GlobalValue value_       = null;

    public      NetInfo getNetInfo() { return net_info; }
    public      void setNetInfo(NetInfo net_info) {
        this.net_info = net_info;
    }
    public      void setAppInfo(AppInfo app_info) {
        this.app_info = app_info;
    }
    public      AppInfo getAppInfo() {
        return this.app_info;
    }

    /**
     * Synchronized so two threads making the first call cannot each build an instance; after that
     * it returns whatever value_ holds.
     */
    synchronized static public GlobalValue get() {
        if (value_ == null)
            value_ = new GlobalValue();

        return value_;
    }

    /**
     * Each call takes exactly one sample on a new thread, so a fresh pair of readings needs
     * another call.
     */
    public void monitCpu() {
        new Thread() {
            @Override
            public void run() {
                try {
                    RandomAccessFile reader1 = new RandomAccessFile("/proc/stat", "r");
                    RandomAccessFile reader2 = new RandomAccessFile("/proc/" +
                            android.os.Process.myPid() + "/stat", "r");

                    String line1 = reader1.readLine();
                    String line2 = reader2.readLine();
                    // The cpu line starts "cpu" and then two spaces, so a single-space split
                    // leaves index 1 empty and the counters begin at index 2.
                    String[] infos1 = line1.split(" ");
                    String[] infos2 = line2.split(" ");

                    // system-wide jiffies from /proc/stat, process jiffies (utime, stime, cutime, cstime) from /proc/<pid>/stat
                    long current_total_cpu =
                            Long.parseLong(infos1[2]) + Long.parseLong(infos1[3]) + Long.parseLong(infos1[4]) +
                            Long.parseLong(infos1[5]) + Long.parseLong(infos1[6]) + Long.parseLong(infos1[7]) +
                            Long.parseLong(infos1[8]);
                    long current_self_cpu =
                            Long.parseLong(infos2[13]) + Long.parseLong(infos2[14]) + Long.parseLong(infos2[15]) +
                            Long.parseLong(infos2[16]);

                    // The previous sample moves to the static fields, so a usage share can be
                    // taken between the two; both stay null until a read succeeds.
                    if (total_cpu != null) {
                        lastTotalCpu = total_cpu;
                        lastSelfCpu = self_cpu;
                    }
                    total_cpu = current_total_cpu;
                    self_cpu = current_self_cpu;
                } catch (Exception e) {
                    // A missing file or an unparsable field lands here before any assignment, so
                    // both samples keep their earlier values.
                    CrashExceptionHandler.reportException(e);
                }

                super.run();
            }
        }.start();
    }
}
