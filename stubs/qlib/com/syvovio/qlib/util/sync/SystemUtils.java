// Stand-in for the maker's qlib library, which no registry serves: only the members that jedge calls.
package com.syvovio.qlib.util.sync;

public class SystemUtils {
    /**
     * "File.java:line" of the frame depth levels above this call: 1 is the caller, 2 its caller.
     */
    public static String getStackLineInfo(int depth) {
        StackTraceElement[] st = new Throwable().getStackTrace();
        StackTraceElement e = st[Math.min(depth, st.length - 1)];
        return e.getFileName() + ":" + e.getLineNumber();
    }

    public static void notifyObject(Object o) {
        synchronized (o) {
            o.notifyAll();
        }
    }

    public static void tryWait(int ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException ignored) {
        }
    }

    /**
     * Waits on o until notified or ms have passed.
     */
    public static void tryWaitforSingal(Object o, int ms) {
        synchronized (o) {
            try {
                o.wait(ms);
            } catch (InterruptedException ignored) {
            }
        }
    }
}
