/*
 * In release mode (Util.DEBUG false), init sends both System.out and System.err to Events.log in
 * the app data directory. It then writes a header with the product title, usage counts and JVM
 * properties, and getLogString reads that file back. Because it reads License and Config, License
 * must be initialised first.
 */
package soltevan.calculator.util;

import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;

/**
 * Dumb logger 
 * For toggling development/release.
 */
public class Log {

    private static File file;

    /**
     * Open log, redirect System.out and err to Log
     */
    public static void init() {
        System.out.println("Initiating Log...");
        if (!Util.DEBUG) {
            try {
                file = new File(Util.getAppDataDir() + "Events.log");
                // Printed before redirection so it reaches the console, and again afterwards so
                // the file records it.
                System.out.println("Redirecting System.out to " + file.getAbsolutePath());
                // Opening a PrintStream on a File truncates any existing content, so each launch
                // starts a new log.
                PrintStream out = new PrintStream(file);
                System.setOut(out);
                System.setErr(out);
                System.out.println("Redirecting System.out to " + file.getAbsolutePath());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // App Store builds add an edition tag such as "[AppStore Professional]"; other builds add
        // a mask only when a serial is stored.
        String title = License.productName() + " " + License.version;
        if (Util.APPSTORE) {
            title += " [AppStore";
            if (License.isProfessionalEdition()) {
                title += " Professional";
            }
            title += "]";
        } else {
            String serialNumber = Config.getInstance().getSerialNumber();
            title += " " + (serialNumber == null || serialNumber.isEmpty() ? "" : "****");
        }

        System.out.println(title);
        printUsageStatistics();
        printJavaProperties();
    }

    private static void printUsageStatistics() {
        Config config = Config.getInstance();
        long now = System.currentTimeMillis();
        long millsInDay = 24 * 3600 * 1000;
        System.out.println("Total uses: " + config.getUsedTotal());
        System.out.println("Total days used: " + config.getUsedDays());
        // The first day counts as 1: a trial start 36 hours ago gives 1 + 1 = 2.
        long installDays = 1 + (now - config.getTrialStartDate()) / millsInDay;
        System.out.println("Total installed days: " + installDays);
    }

    private static void logProperty(String key) {
        System.out.println(key + " = " + System.getProperty(key));
    }

    private static void logEnv(String name) {
        System.out.println(name + " = " + System.getenv(name));
    }

    private static void printJavaProperties() {
        try {
            System.out.println("---Java Properties--------------------------------");
            logProperty("os.name");
            logProperty("os.version");
            logProperty("os.arch");
            logProperty("java.version");
            logProperty("javafx.runtime.version");

            logProperty("java.vendor");
            logProperty("user.language");
            logProperty("user.dir");
            logProperty("user.home");
            logProperty("java.home");

            // Snap variables are logged only on Linux.
            if (License.isLinuxOS()) {
                logEnv("SNAP_NAME");
                logEnv("SNAP_USER_COMMON");
            }
            System.out.println("--------------------------------------------------");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Return all logs so far; empty in debug mode, where the log stays on the console
     */
    public static String getLogString() {
        if (file == null) {
            return "";
        }
        try {
            // Reads the whole file with the platform default charset; I/O errors are rethrown
            // unchecked.
            return new String(Files.readAllBytes(file.toPath()));
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }
}
