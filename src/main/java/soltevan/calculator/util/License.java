/*
 * Holds product-wide static license state that a product subclass fills in before calling
 * initLicense. initLicense records usage counts in Config, then sets the edition from the stored
 * serial number. The edition then drives the feature gate isLimitedEditionFx, the precision cap
 * and the review prompt. OS detection is cached lazily, and every show or purchase method ends in
 * openURL, which opens the browser on its own thread.
 */
package soltevan.calculator.util;

import java.awt.Desktop;
import java.net.URI;

import javafx.scene.control.Alert;
import javafx.scene.control.ButtonType;

public abstract class License {

    /**
     * These are the only two codes updateEdition assigns to edition.
     */
    public static final int FREE_EDITION = 1;
    public static final int PROFESSIONAL_EDITION = 3;

    /**
     * Set by the subclass init; getMaxPrecision returns it only while edition is FREE_EDITION.
     */
    public static int MAX_PRECISION_FREE;

    public static final int WINDOWS = 1;
    public static final int MAC = 2;
    public static final int LINUX = 3;

    public static final float version = 9.2f;
    public static final String year = "2023";

    /**
     * -1 means getOS has not detected the platform yet.
     */
    private static int OS = -1;

    /**
     * Zero until updateEdition runs, so before initLicense both isFreeEdition and
     * isProfessionalEdition are false and isPaidEdition is true.
     */
    protected static int edition;

    protected static boolean versionMajor;
    /**
     * prefix plus pCode form the required start of a valid serial in updateEdition, so a subclass
     * must set both before initLicense.
     */
    protected static String productName, executableName, fileExtension, prefix, pCode, storeID_free, storeID_professional;

    protected static String UPDATE_URL, PRODUCT_URL, BUY_URL, HELP_URL, CONTACT_URL, COMPARE_URL,  NEW_URL;

    public static void openURL(String url) {
        System.out.println("Opening URL: " + url);
        // off the FX thread: the browser may keep the call waiting
        new Thread(() -> {
            try {
                Desktop.getDesktop().browse(new URI(url));
            } catch (Throwable e) {
                Util.reportError(e);
            }
        }).start();
    }

    public static boolean isLimitedEditionFx() {
        return isLimitedEditionFx("This feature is not available in Free Edition.");
    }

    /**
     * Returns true whenever the edition is not professional, so callers should skip the feature on
     * true. A YES answer opens the compare page through purchase, but the result is still true.
     */
    public static boolean isLimitedEditionFx(String msg) {
        if (isProfessionalEdition()) {
            return false;
        }
        if (ButtonType.YES == Util.showAlertAndWaitFx(Alert.AlertType.INFORMATION, msg + "\n\nWould you like to upgrade?",
                 ButtonType.YES, ButtonType.NO)) {
            purchase();
        }
        return true;
    }

    public static void showComparePage() {
        openURL(COMPARE_URL);
    }

    public static void purchase() {
        showComparePage();
    }

    /**
     * Usage counts are recorded before the edition is set.
     */
    protected static void initLicense() {
        updateUseStatistics();
        updateEdition();
    }

    /**
     * Resets to free, then accepts only a 33-character serial that, after upper-casing, starts
     * with prefix + pCode. Any other stored serial, including an empty one, is logged as Invalid
     * and replaced with "" in Config.
     */
    public static void updateEdition() {
        edition = FREE_EDITION;
        String serialNumber = Config.getInstance().getSerialNumber();
        serialNumber = serialNumber.toUpperCase();
        // The serial is never printed, only a mask when one is stored.
        System.out.println("Serial Number: " + (serialNumber.isEmpty() ? "" : "****"));
        if (serialNumber.length() == 33) {

            if (serialNumber.startsWith(prefix + pCode)) {
                edition = PROFESSIONAL_EDITION;
                System.out.println("Edition = PROFESSIONAL_EDITION");

            } else {
                System.out.println("Invalid.");
                Config.getInstance().setSerialNumber("");
            }
        } else {
            System.out.println("Invalid.");
            Config.getInstance().setSerialNumber("");
        }
        if (edition == FREE_EDITION && !serialNumber.isEmpty()) {
            Config.getInstance().setSerialNumber("");
        }
    }

    public static void showHelp() {
        openURL(HELP_URL);
    }

    public static void showProductPage() {
        openURL(PRODUCT_URL);
    }

    public static void showContact() {
        openURL(CONTACT_URL);
    }

    public static boolean isFreeEdition() {
        return edition == FREE_EDITION;
    }

    public static boolean isProfessionalEdition() {
        return edition == PROFESSIONAL_EDITION;
    }

    public static boolean isPaidEdition() {
        return !isFreeEdition();
    }

    public static boolean isVersionMajor() {
        return versionMajor;
    }

    public static String productName() {
        return productName;
    }

    public static int getOS() {
        // Detected once from os.name and cached; any name not starting with Windows or Mac counts
        // as LINUX.
        if (OS == -1) {
            String osName = System.getProperty("os.name");
            if (osName.trim().startsWith("Windows")) {
                OS = WINDOWS;
            } else if (osName.trim().startsWith("Mac")) {
                OS = MAC;
            } else {
                OS = LINUX;
            }
        }
        return OS;
    }

    public static boolean isMacOS() {
        return getOS() == MAC;
    }

    public static boolean isWinOS() {
        return getOS() == WINDOWS;
    }

    public static boolean isLinuxOS() {
        return getOS() == LINUX;
    }

    public static String fileExtension() {
        return fileExtension;
    }

    /**
     * Each call adds one to total uses, sets the trial start date only while it is still 0, and
     * adds a used day at most once per UTC calendar day.
     */
    public static void updateUseStatistics() {
        Config config = Config.getInstance();
        config.incrementUsedTotal();

        long now = System.currentTimeMillis();
        if (config.getTrialStartDate() == 0) {
            config.setTrialStartDate(now);
        }
        long millsInDay = 24 * 3600 * 1000;
        // The day index counts whole days since the epoch at 86,400,000 ms per day: now =
        // 90,000,000 is day 1, and a last-used time of 100,000,000 is also day 1, so used days
        // stay unchanged.
        long today = now / millsInDay;

        long lastUsedDay = config.getTrialLastUsedDate() / millsInDay;
        if (today != lastUsedDay) {
            config.incrementUsedDays();
        }
        // Stored after the comparison, so a later launch on the same day sees a matching day
        // index.
        config.setTrialLastUsedDate(now);
    }

    public static boolean isSMC() {
        return "Smart Math Calculator".equals(productName);
    }

    public static boolean isGC3() {
        return "Graphing Calculator 3D".equals(productName);
    }

    public static void showWhatsNewBlog() {
        openURL(NEW_URL);
    }

    public static void promptAppStoreReviewFx() {
        // Prompts only while enabled and after at least 5 days of use.
        if (!Config.getInstance().isPromptReviewEnabled() || Config.getInstance().getUsedDays() < 5) {
            return;
        }
        ButtonType result = Util.showAlertAndWaitFx(Alert.AlertType.CONFIRMATION,
                "Rate this app in " + (License.isWinOS() ? "Windows" : "Mac") + " App Store?",
                new ButtonType("Yes"), new ButtonType("Later"), new ButtonType("Never"));
        // null means the dialog was closed without a choice; nothing is stored, so the prompt can
        // appear again.
        if (result == null) {
            return;
        }
        // The buttons are fresh ButtonType objects, so the choice is matched by its text; "Later"
        // falls through with no change.
        if (result.getText().equals("Yes")) {
            String storeID;
            // The store ID is picked by edition; on Linux neither branch below opens anything.
            if (License.isProfessionalEdition()) {
                storeID = storeID_professional;
            } else {
                storeID = storeID_free;
            }
            if (License.isWinOS()) {
                License.openURL("ms-windows-store://review/?ProductId=" + storeID);
            } else if (License.isMacOS()) {
                License.openURL("macappstore://userpub.itunes.apple.com/WebObjects/MZUserPublishing.woa/wa/addUserReview?id=" + storeID + "&displayable-kind=30");
            }
        } else if (result.getText().equals("Never")) {
            Config.getInstance().setPromptReviewEnabled(false);
        }
    }

    public enum Feature {
        ADD, PRINT_EQUATIONS, PRECISION, RESOLUTION, TABLE, COPY_GRAPH, SAVE_GRAPH, SAVE_OBJ;
    }

    public static String getEdition() {
        // Any value other than FREE_EDITION, including the unset 0, is reported as Professional.
        if (edition == FREE_EDITION) {
            return "Free Edition";
        } else {
            return "Professional Edition";
        }
    }

    public static int getMaxPrecision() {
        if (edition == FREE_EDITION) {
            return MAX_PRECISION_FREE;
        }
        // Integer.MAX_VALUE serves as no cap for paid editions.
        return Integer.MAX_VALUE;
    }
}
