/*
 * Fills License's shared static fields for the Smart Math Calculator product, including names,
 * serial prefix and code, store IDs, the free precision cap and web addresses. It then calls
 * initLicense, which must come last because updateEdition reads prefix and pCode.
 */
package soltevan.calculator.util;

public class LicenseSMC extends License {

    public static void init() {
        System.out.println("Initiating License...");
        versionMajor = false;
        productName = "Smart Math Calculator";
        fileExtension = "smc";
        prefix = "SMC";
        executableName = "calculator";
        pCode = "<PRODUCT_CODE>";
        // Store IDs are set only on Windows and macOS; on Linux they stay null, and the review
        // prompt opens no store there.
        if (isWinOS()) {
            storeID_professional = "<MS_STORE_PRODUCT_ID>";
            storeID_free = "<MS_STORE_PRODUCT_ID>";
        } else if (isMacOS()) {
            storeID_free = "<MAC_APP_STORE_FREE_ID>";
            storeID_professional = "<MAC_APP_STORE_PROFESSIONAL_ID>";
        }
        MAX_PRECISION_FREE = 100;

        CONTACT_URL = "https://www.vendor.example/contact.htm";
        UPDATE_URL = "https://www.vendor.example/app/calculator_version.txt";
        PRODUCT_URL = "https://www.vendor.example/math-calculator/";
        BUY_URL = "https://www.vendor.example/math-calculator/buy.htm";
        HELP_URL = "https://www.vendor.example/math-calculator/help.htm";
        COMPARE_URL = "https://www.vendor.example/math-calculator/compare.htm";
        NEW_URL = "https://www.vendor.example/math-calculator/new.htm";

        initLicense();
    }
}
