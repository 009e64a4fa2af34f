/*
 * Keeps the calculator's per-user settings in a java.util.prefs node tied to the main application
 * class. Each setting has a getter with a built-in default and a setter that writes straight to
 * the store. One shared object is created by init and then fetched with getInstance. The math
 * library, angle unit and math context are held in fields after the first read, so setters and
 * resetToDefault must keep those fields in step with the store. updateMathLibrary turns the
 * fraction flag and library choice into fresh Evaluator and EquationSolver instances, and
 * resetToDefault clears the store while carrying selected values and the recent-file list across
 * the clear.
 */
package soltevan.calculator.util;

import java.math.BigDecimal;
import java.math.MathContext;
import java.util.ArrayList;
import java.util.List;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

import javafx.application.Platform;

import soltevan.calculator.MainApplication;
import soltevan.calculator.gui.MainPanel;
import soltevan.calculator.math.ApfloatMathLib;
import soltevan.calculator.math.DoubleMathLib;
import soltevan.calculator.math.EquationSolver;
import soltevan.calculator.math.Evaluator;
import soltevan.calculator.math.FractionMathLib;

public class Config {

    /**
     * Codes stored under the "math-library" key and compared in getMathLibrary, getMathContext and
     * updateMathLibrary.
     */
    public static final int MATH_LIBRARY_DOUBLE = 1;
    public static final int MATH_LIBRARY_APFLOAT = 2;

    /**
     * Set only by init; getInstance returns null until init has run, and resetToDefault goes
     * through this field, so it needs init first.
     */
    protected static Config instance;
    protected final Preferences pref;       //user-specific user_preference
    /**
     * Cached after the first read so the preference store is not queried on every trig call.
     * setAngleUnit keeps the cache and the store in step, and resetToDefault drops the cache.
     */
    protected int angleUnit = 0;   // 0 = not initialized, 1 = degree, 2 = radian, 3 = grad

    /**
     * Fixed 15-digit context returned by getMathContext whenever the double library is active,
     * whatever precision is stored.
     */
    private static final MathContext mathContextDouble = new MathContext(15);

    /**
     * Used when the store has no "math-library" entry; init passes MATH_LIBRARY_APFLOAT.
     */
    private final int defaultMathLibrary;
    /**
     * Built lazily from getPrecision(). setPrecision replaces it and resetToDefault drops it, so
     * the cache and the stored value cannot diverge.
     */
    private MathContext mathContext = null;
    /**
     * -1 means not read yet, so the next getMathLibrary call reads the store again.
     */
    private int mathLibrary = -1;

    /**
     * May run only once; a second call throws from checkAlreadyInitialized rather than replacing
     * the shared object.
     */
    public static void init() {
        checkAlreadyInitialized();
        instance = new Config(MainApplication.class, MATH_LIBRARY_APFLOAT);
    }

    protected static void checkAlreadyInitialized() {
        if (instance != null) {
            throw new RuntimeException("Config has already been initialized!");
        }
    }

    public static Config getInstance() {
        return instance;
    }

    /**
     * Protected so only init or a subclass makes instances; the preference node is chosen by the
     * package of mainClass.
     */
    protected Config(Class<?> mainClass, int defaultMathLibrary) {
        pref = Preferences.userNodeForPackage(mainClass);
        this.defaultMathLibrary = defaultMathLibrary;
    }

    /**
     * Captures every value that must survive, clears the whole store, then writes those values
     * back, so all other settings fall back to their getter defaults.
     */
    public void resetToDefault() {
        boolean autoStart = instance.isAutoStart();

        int taskbar = instance.getTaskbar();

        int code = instance.getCode();
        String serialNumber = instance.getSerialNumber();

        float trialVersion = instance.getTrialVersion();
        long trialStartDate = instance.getTrialStartDate();
        long trialLastUsedDate = instance.getTrialLastUsedDate();

        // Read directly from the store because this class has no getter for "id".
        int userID = pref.getInt("id", -1);
        boolean feedbackGiven = instance.isFeedbackGiven();
        boolean promptReview = instance.isPromptReviewEnabled();
        boolean promptForum = instance.isPromptForumEnabled();
        int usedDays = instance.getUsedDays();
        int usedTotal = instance.getUsedTotal();

        // save History files
        List<String> files = new ArrayList<>(4);
        // Collects at most 4 recent files in slot order and stops at the first empty slot,
        // matching how addFile fills slots from the front.
        for (int i = 0; i < 4; i++) {
            String file = getFile(i);
            if (!file.isEmpty()) {
                files.add(file);
            } else {
                break;
            }
        }

        try {
            // The cached library, angle unit and math context are dropped before the clear so that
            // updateMathLibrary() below and later reads take the values from the now default store.
            mathLibrary = -1;
            angleUnit = 0;
            mathContext = null;
            pref.clear();

        } catch (BackingStoreException e) {
            // A failed clear is only printed; the finally block still rewrites the kept values
            // over whatever the store holds.
            e.printStackTrace();

        } finally {
            instance.setAutoStart(autoStart);

            instance.setTaskbar(taskbar);

            instance.setCode(code);
            instance.setPromptReviewEnabled(promptReview);
            // Written directly because this class has no setter for "forum".
            pref.putBoolean("forum", promptForum);
            if (serialNumber != null) {
                instance.setSerialNumber(serialNumber);
            }
            // A trial version of 0 is the getter default, so the three trial values are written
            // back only when a version was stored.
            if (trialVersion != 0) {
                instance.setTrialVersion(trialVersion);
                instance.setTrialStartDate(trialStartDate);
                instance.setTrialLastUsedDate(trialLastUsedDate);
            }

            pref.putInt("id", userID);
            pref.putInt("days", usedDays);
            pref.putInt("uses", usedTotal);
            // setFeedbackGiven can only write true, so a false value is left to the cleared
            // default.
            if (feedbackGiven) {
                instance.setFeedbackGiven();
            }

            // restore history files
            for (int i = files.size() - 1; i >= 0; i--) {
                // Walked in reverse because addFile puts each file at the front: for kept [a, b,
                // c], adding c, then b, then a rebuilds [a, b, c] in the original order.
                addFile(files.get(i));
            }

            // The menu refresh is queued onto the JavaFX application thread, because
            // resetToDefault may be called from another thread.
            Platform.runLater(() -> {
                MainPanel.getInstance().updateRecentFilesMenusFx();
            });

            // With the caches reset, this reinstalls the evaluator from the default fraction and
            // library settings.
            Config.getInstance().updateMathLibrary();
        }
    }

    public boolean isAlwaysOnTop() {
        return pref.getBoolean("always-on-top", false);
    }

    public void setAlwaysOnTop(boolean alwaysOnTop) {
        pref.putBoolean("always-on-top", alwaysOnTop);
    }

    /**
     * Fixed sizes that also serve as the defaults for getWidth and getHeight before any size is
     * stored.
     */
    public double getMinWidth() {
        return 470;
    }


    public double getMinHeight() {
        return 680;
    }

    public double getWidth() {
        return pref.getDouble("width", getMinWidth());
    }

    public double getHeight() {
        return pref.getDouble("height", getMinHeight());
    }

    public void setWidth(double width) {
        pref.putDouble("width", width);
    }

    public void setHeight(double height) {
        pref.putDouble("height", height);
    }

    public int getPrecision() {
        return pref.getInt("precision", 40);
    }

    public void setPrecision(int precision) {
        // The cache is replaced together with the stored value, so getMathContext never hands out
        // the old precision.
        mathContext = new MathContext(precision);
        pref.putInt("precision", precision);
    }

    public MathContext getMathContext() {
        // The double library ignores the precision setting; other libraries build the context
        // lazily from getPrecision, which defaults to 40 digits.
        if (getMathLibrary() == MATH_LIBRARY_DOUBLE) {
            return mathContextDouble;
        } else {
            if (mathContext == null) {
                mathContext = new MathContext(getPrecision());
            }
            return mathContext;
        }
    }

    public boolean isComma() {
        return pref.getBoolean("comma", true);
    }

    public void setComma(boolean comma) {
        pref.putBoolean("comma", comma);
    }

    public boolean isLimitDecimalPlaces() {
        return pref.getBoolean("limit-decimal-places", false);
    }

    public void setLimitDecimalPlaces(boolean limitDecimalPlaces) {
        pref.putBoolean("limit-decimal-places", limitDecimalPlaces);
    }

    public int getDecimalPlaces() {
        return pref.getInt("decimal-places", 10);
    }

    public void setDecimalPlaces(int decimalPlaces) {
        pref.putInt("decimal-places", decimalPlaces);
    }

    public boolean isFixDecimalPlaces() {
        return pref.getBoolean("fix-decimal-places", false);
    }

    public void setFixDecimalPlaces(boolean fixDecimalPlaces) {
        pref.putBoolean("fix-decimal-places", fixDecimalPlaces);
    }

    public int getShowScientific() {
        return pref.getInt("show-scientific", Util.SCIENTIFIC_NEVER);
    }

    public void setShowScientific(int showScientific) {
        pref.putInt("show-scientific", showScientific);
    }

    public int getScientificMaxE() {
        return pref.getInt("scientific-max-e", 5);
    }

    public void setScientificMaxE(int scientificMaxE) {
        pref.putInt("scientific-max-e", scientificMaxE);
    }

    /**
     * 1 = degree
     * 2 = radian
     * 3 = grad
     */
    public int getAngleUnit() {
        // The basic keypad forces radians without touching the cache or the store, so the stored
        // unit comes back when the advanced keypad is turned on again.
        if (!isAdvancedKeypad()) return Evaluator.ANGLE_RADIAN;  // for basic keypad, use radian only

        // 0 is the not-read marker; a stored unit is read once and then served from the field.
        if (angleUnit == 0) {
            angleUnit = pref.getInt("angle-unit", Evaluator.ANGLE_RADIAN);
        }
        return angleUnit;
    }

    /**
     * 1 = degree
     * 2 = radian
     * 3 = grad
     */
    public void setAngleUnit(int angleUnit) {
        // No range check: any int is cached and stored as it is.
        this.angleUnit = angleUnit;
        pref.putInt("angle-unit", angleUnit);
    }

    public boolean isFraction() {
        // The basic keypad always reports decimal mode, so updateMathLibrary then picks a decimal
        // library.
        if (!isAdvancedKeypad()) return false;  // for basic keypad, use decimal only

        return pref.getBoolean("fraction", false);
    }

    public void setFraction(boolean fraction) {
        pref.putBoolean("fraction", fraction);
        // The evaluator is swapped at once, so a fraction toggle takes effect on the next
        // evaluation without a restart.
        updateMathLibrary();
    }

    public boolean isAdvancedKeypad() {
        // When License.isGC3() is true the stored "advanced" flag is ignored, which also keeps
        // angle units and fraction mode available.
        if (License.isGC3()) {
            return true;
        }
        return pref.getBoolean("advanced", true);
    }

    public void setAdvancedKeypad(boolean advanced) {
        pref.putBoolean("advanced", advanced);
    }

    public boolean isAutoStart() {
        return pref.getBoolean("auto-start", false);
    }

    public void setAutoStart(boolean autoStart) {
        pref.putBoolean("auto-start", autoStart);
    }

    /**
     * 0 = remove from taskbar when minimized
     * 1 = stay in taskbar when minimized
     */
    public int getTaskbar() {
        return pref.getInt("taskbar", 0);
    }

    /**
     * 0 = remove from taskbar when minimized
     * 1 = stay in taskbar when minimized
     */
    public void setTaskbar(int choice) {
        pref.putInt("taskbar", choice);
    }

    public BigDecimal getSolveEquationRangeFrom() {
        // Stored as a string and parsed on each call; a stored value that is not a valid decimal
        // makes the BigDecimal constructor throw NumberFormatException.
        return new BigDecimal(pref.get("solve-equation-from", "-1000"));
    }

    public BigDecimal getSolveEquationRangeTo() {
        return new BigDecimal(pref.get("solve-equation-to", "1000"));
    }

    public BigDecimal getSolveEquationStepSize() {
        return new BigDecimal(pref.get("solve-equation-step", "0.1"));
    }

    public float getTrialVersion() {
        return pref.getFloat("tv", 0);
    }

    public void setTrialVersion(float trialVersion) {
        pref.putFloat("tv", trialVersion);
    }

    public long getTrialStartDate() {
        return pref.getLong("tsd", 0);
    }

    public void setTrialStartDate(long trialStartDate) {
        pref.putLong("tsd", trialStartDate);
    }

    public long getTrialLastUsedDate() {
        return pref.getLong("tlud", 0);
    }

    public void setTrialLastUsedDate(long trialLastUsedDate) {
        pref.putLong("tlud", trialLastUsedDate);
    }

    public int getInputBase() {
        // When License.isGC3() is true the stored base is ignored and 10 is returned.
        if (License.isGC3()) {
            return 10;
        } else {
            return pref.getInt("input-base", 10);
        }
    }

    public void setInputBase(int inputBase) {
        pref.putInt("input-base", inputBase);
    }

    public int getOutputBase() {
        if (License.isGC3()) {
            return 10;
        } else {
            return pref.getInt("output-base", 10);
        }
    }

    public void setOutputBase(int outputBase) {
        pref.putInt("output-base", outputBase);
    }

    public int getMathLibrary() {
        if (mathLibrary == -1) {
            // License.isGC3() is checked only on the first read; later calls return the cached
            // choice.
            mathLibrary = License.isGC3() ? MATH_LIBRARY_DOUBLE : pref.getInt("math-library", defaultMathLibrary);
            // Codes above APFLOAT are cut back, so a stored 3 yields 2; the stored value itself is
            // left unchanged.
            if (mathLibrary > MATH_LIBRARY_APFLOAT) {
                mathLibrary = MATH_LIBRARY_APFLOAT;
            }
        }
        return mathLibrary;
    }

    public void setMathLibrary(int mathLibrary) {
        // Does not reinstall the evaluator; callers must follow with updateMathLibrary for the new
        // library to be used.
        this.mathLibrary = mathLibrary;
        pref.putInt("math-library", mathLibrary);
    }

    public void setSerialNumber(String serialNumber) {
        pref.put("serial", serialNumber);
    }

    public String getSerialNumber() {
        return pref.get("serial", "");
    }

    public void updateMathLibrary() {
        // Fraction mode takes precedence over the library setting; each branch installs a new
        // Evaluator and a matching new EquationSolver.
        if (isFraction()) {
            Evaluator.setInstance(new Evaluator<>(new FractionMathLib()));
            EquationSolver.setInstance(new EquationSolver<>());

        } else {
            if (getMathLibrary() == MATH_LIBRARY_DOUBLE) {
                Evaluator.setInstance(new Evaluator<>(new DoubleMathLib()));
                EquationSolver.setInstance(new EquationSolver<>());

            } else {
                Evaluator.setInstance(new Evaluator<>(new ApfloatMathLib()));
                EquationSolver.setInstance(new EquationSolver<>());
            }
        }
    }

    public void setPath(String path) {
        pref.put("path", path);
    }

    public String getPath() {
        // Returns null, not an empty string, when no path has been stored.
        return pref.get("path", null);
    }

    public void setCode(int code) {
        pref.putInt("code", code);
    }

    public int getCode() {
        return pref.getInt("code", 0);
    }

    public String getFile(int i) {
        // Slots are keys "file0", "file1" and so on; an empty string marks an unused slot.
        return pref.get("file" + i, "");
    }

    public void addFile(String file) {
        int n = 4;
        // Room for the up to 4 existing entries plus the new one placed at the front.
        List<String> files = new ArrayList<>(n + 1);

        // get existing files
        for (int i = 0; i < n; i++) {
            String file_i = getFile(i);
            if (file_i.isEmpty()) {
                // Reading stops at the first gap, so entries stored after an empty slot are
                // dropped on the next write.
                break;
            }
            // Dropping an equal entry moves a reopened file to the front: with slots [a, b, c],
            // adding b writes [b, a, c].
            if (!file_i.equals(file)) {
                files.add(file_i);
            }
        }
        files.add(0, file);

        // save files
        for (int i = 0; i < files.size(); i++) {
            pref.put("file" + i, files.get(i));
        }
    }

    public void removeFile(int index) {
        int n = 4;

        // shift all items by 1, then remove the last item
        for (int i = index; i < n - 1; i++) {
            String file_i = getFile(i + 1);
            pref.put("file" + i, file_i);
            // Once an empty slot has been copied the later slots are already empty, so the shift
            // can stop; with [a, b, c, ""], removing index 0 gives [b, c, "", ""].
            if (file_i.isEmpty()) {
                break;
            }
        }
        // The last slot is always emptied because its entry has moved left or was already empty.
        pref.put("file" + (n - 1), "");
    }

    public int getNumberFormat() {
        return pref.getInt("format", 0);
    }

    public void setNumberFormat(int numberFormat) {
        pref.putInt("format", numberFormat);
    }

    public boolean isLastRunSuccessful() {
        return pref.getBoolean("success", true);
    }

    public void setLastRunSuccessful(boolean successful) {
        pref.putBoolean("success", successful);
    }

    public boolean isFeedbackGiven() {
        return pref.getBoolean("feedback", false);
    }

    public void setFeedbackGiven() {
        pref.putBoolean("feedback", true);
    }

    public void setEmail(String email) {
        pref.put("email", email);
    }

    public String getEmail() {
        return pref.get("email", "");
    }

    public boolean isPromptReviewEnabled() {
        return pref.getBoolean("review", true);
    }

    public void setPromptReviewEnabled(boolean promptReview) {
        pref.putBoolean("review", promptReview);
    }

    public int getUsedDays() {
        return pref.getInt("days", 0);
    }

    public void incrementUsedDays() {
        // Reads the current count and writes it back plus one, starting from 0 when nothing is
        // stored.
        pref.putInt("days", getUsedDays() + 1);
    }

    public int getUsedTotal() {
        return pref.getInt("uses", 0);
    }

    public void incrementUsedTotal() {
        pref.putInt("uses", getUsedTotal() + 1);
    }

    public void setMultipleInstance(boolean allowed) {
        pref.putBoolean("instance", allowed);
    }

    public boolean isMultipleInstance() {
        // When License.isSMC() is true the stored "instance" flag is ignored and false is
        // returned.
        if (License.isSMC()) {
            return false;
        } else {
            return pref.getBoolean("instance", false);
        }
    }

    public boolean isPromptForumEnabled() {
        return pref.getBoolean("forum", true);
    }

    // 0: Classic
    // 1: Light
    // 2: Dark
    public void setTheme(int theme) {
        pref.putInt("theme", theme);
    }

    public int getTheme() {
        // Dark (2) is the default when no theme is stored.
        return pref.getInt("theme", 2);
    }

    public boolean isThemeClassic() {
        // A stored value outside 0 to 2 makes all three theme checks return false.
        return getTheme() == 0;
    }

    public boolean isThemeLight() {
        return getTheme() == 1;
    }

    public boolean isThemeDark() {
        return getTheme() == 2;
    }
}
