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
                System.out.println("Redirecting System.out to " + file.getAbsolutePath());
                PrintStream out = new PrintStream(file);
                System.setOut(out);
                System.setErr(out);
                System.out.println("Redirecting System.out to " + file.getAbsolutePath());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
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
        long installDays = 1 + (now - config.getTrialStartDate()) / millsInDay;
        System.out.println("Total installed days: " + installDays);
    }

    private static void pLog(String msg) {
        System.out.println(msg + " = " + System.getProperty(msg));
    }

    private static void sLog(String msg) {
        System.out.println(msg + " = " + System.getenv(msg));
    }

    private static void printJavaProperties() {
        try {
            System.out.println("---Java Properties--------------------------------");
            pLog("os.name");
            pLog("os.version");
            pLog("os.arch");
            pLog("java.version");
            pLog("javafx.runtime.version");

            pLog("java.vendor");
            pLog("user.language");
            pLog("user.dir");
            pLog("user.home");
            pLog("java.home");

            if (License.isLinuxOS()) {
                sLog("SNAP_NAME");
                sLog("SNAP_USER_COMMON");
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
            return new String(Files.readAllBytes(file.toPath()));
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }
}
