/*
 * start records a time and stop shows the elapsed seconds in the status bar; for example, 1234 ms
 * becomes "Time = 1.234s" in an English locale. stop relies on start having been called first.
 */
package soltevan.calculator.util;

import java.text.DecimalFormat;

import soltevan.calculator.gui.MainPanel;

public class Statistics {

    protected static DecimalFormat format = new DecimalFormat();
    private static long startTime;

    public static void start() {
        startTime = System.currentTimeMillis();
    }

    public static void stop() {
        long totalTime = System.currentTimeMillis() - startTime;
        String display = "Time = " + format.format(totalTime / 1000.0) + "s";
        MainPanel.getInstance().setStatus(display, false);
    }
}
