/*
 * Holds static helpers shared by the calculator GUI: number formatting and parsing driven by
 * Config, alerts and error reports, theme stylesheets, the tray icon, the app-data folder, object
 * serialization and restarting. Two DecimalFormat instances are shared state, and
 * updateDecimalFormatter must run before roundCalResult, createNumberBig and the spinner converter
 * follow the configured separators and decimal limits; it also pushes those separators into
 * MathExpression's static fields. Methods ending in Fx run on the JavaFX thread and block on their
 * dialogs, while reportError, reportWarning and showMessageDialogLater post to that thread with
 * Platform.runLater. A loading dialog is coordinated through the isLoading and
 * cancelDialogStreamClosed flags shared by showCancelDialog, closeCancelDialog and
 * isCancelDialogStreamClosed.
 */
package soltevan.calculator.util;

import java.awt.Image;
import java.awt.MenuItem;
import java.awt.PopupMenu;
import java.awt.SystemTray;
import java.awt.Toolkit;
import java.awt.TrayIcon;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.ParsePosition;
import java.util.Locale;
import java.util.Objects;
import java.util.Optional;

import javafx.application.Platform;
import javafx.beans.binding.Bindings;
import javafx.collections.ObservableList;
import javafx.fxml.FXMLLoader;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.Alert.AlertType;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Spinner;
import javafx.scene.control.SpinnerValueFactory;
import javafx.scene.control.TextField;
import javafx.scene.control.TextFormatter;
import javafx.scene.control.TextInputDialog;
import javafx.scene.layout.Pane;
import javafx.stage.Stage;
import javafx.stage.StageStyle;
import javafx.stage.Window;
import javafx.util.StringConverter;

import javax.print.attribute.PrintRequestAttributeSet;
import javax.swing.JTable;

import jfxtras.styles.jmetro.JMetro;
import jfxtras.styles.jmetro.Style;

import org.apfloat.Apcomplex;
import org.apfloat.Apfloat;
import org.apfloat.ApfloatMath;
import org.apfloat.ApfloatRuntimeException;

import soltevan.calculator.MainApplication;
import soltevan.calculator.gui.ErrorLogDialog;
import soltevan.calculator.gui.MainPanel;
import soltevan.calculator.math.Evaluator;
import soltevan.calculator.math.MathExpression;
import soltevan.calculator.math.MathLib;
import soltevan.calculator.math.Num;

public class Util {
    /**
     * Read once at class load from the "debug" system property; any value other than a
     * case-insensitive "true" leaves it false.
     */
    public static final boolean DEBUG = Boolean.parseBoolean(System.getProperty("debug", "false"));

    /**
     * Display modes compared with Config.getShowScientific() in roundCalResult; any other value
     * falls through to plain formatting there.
     */
    public static final int SCIENTIFIC_NEVER = 1;
    public static final int SCIENTIFIC_ALWAYS = 2;
    public static final int SCIENTIFIC_WHEN = 3;
    /**
     * Set by the static block when the install path contains the product name with its spaces
     * removed; it stays false on operating systems other than Windows and macOS.
     */
    public static boolean APPSTORE = false;
    /**
     * Created by the first loading dialog in showCancelDialog and reused afterwards, with only its
     * content text replaced.
     */
    private static Alert loadingAlert;
    /**
     * Filled on the first getAppDataDir call and returned unchanged on later calls, even when
     * creating the folders failed.
     */
    private static String appDataDir = null;
    private static TrayIcon trayIcon = null;
    /**
     * Cleared by closeCancelDialog; the delayed task in showCancelDialog checks it twice, so a
     * load that ends within the delay shows no dialog.
     */
    private static boolean isLoading = false;
    /**
     * Set just before the loading dialog closes its stream; isCancelDialogStreamClosed reports it
     * once and clears it.
     */
    private static boolean cancelDialogStreamClosed = false;
    private static final DecimalFormat formatterE = new DecimalFormat("0.#E0");
    /**
     * Plain formatter whose parse also takes an exponent written as e, E or E+, turning them into
     * one upper-case form before the base parser sees the text.
     */
    private static final DecimalFormat formatter = new DecimalFormat() {
        private static final long serialVersionUID = 1L;

        @Override
        public Number parse(String text, ParsePosition pos) {
            text = text.toUpperCase(); // replace input large E temporarily, to support parsing E.
            if (text.contains("E+")) {
                text = text.replaceAll("E\\+", "E");
            }
            Number value = super.parse(text, pos);
            // Rejects partial matches: for "12abc" the base parser stops at index 2 of 5, so null
            // is returned rather than 12.
            if (pos.getIndex() != text.length()) {
                return null; // parsing stopped in middle of string - do not accept incomplete string
            }
            return value;
        }
    };

    static {
        // Makes parse return BigDecimal, which createNumberBig casts to directly.
        formatter.setParseBigDecimal(true);
        // Install-location check: on Windows the Java home path is searched for the product name
        // without spaces, on macOS the user home path.
        String productWithoutSpace = License.productName().replaceAll(" ", "");
        if (License.isWinOS()) {
            APPSTORE = System.getProperty("java.home").contains(productWithoutSpace);
        } else if (License.isMacOS()) {
            APPSTORE = System.getProperty("user.home").contains(productWithoutSpace);
        }
    }

    /**
     * Maps Config number format 0 to 1,234.5, 1 and 2 to a no-break-space grouping with a point or
     * comma decimal, and 3 to 1.234,5; any other value keeps the default locale's symbols. Both
     * formatters get the same symbols and fraction settings, then MathExpression is told the new
     * separators.
     */
    public static void updateDecimalFormatter() {
        DecimalFormatSymbols symbols = new DecimalFormatSymbols(Locale.getDefault());
        switch (Config.getInstance().getNumberFormat()) {
            case 0:
                symbols.setDecimalSeparator('.');
                symbols.setGroupingSeparator(',');
                break;
            case 1:
                symbols.setDecimalSeparator('.');
                symbols.setGroupingSeparator('\u00A0');
                break;
            case 2:
                symbols.setDecimalSeparator(',');
                symbols.setGroupingSeparator('\u00A0');
                break;
            case 3:
                symbols.setDecimalSeparator(',');
                symbols.setGroupingSeparator('.');
                break;
        }
        formatter.setDecimalFormatSymbols(symbols);
        formatterE.setDecimalFormatSymbols(symbols);

        updateDecimalFormatter(formatter);
        updateDecimalFormatter(formatterE);

        // Function arguments need a separator distinct from the decimal mark, so a comma decimal
        // switches argument separation to ';'.
        MathExpression.PARAMETER_COMMA_CHAR = symbols.getDecimalSeparator() == ',' ? ';' : ',';
        MathExpression.DECIMAL_CHAR = symbols.getDecimalSeparator();
        MathExpression.GROUP_CHAR = symbols.getGroupingSeparator();
    }

    /**
     * Minimum fraction digits equal the decimal places only when they are fixed, so with 2 places
     * 1.5 prints as 1.50; the maximum is limited only when the config limits it, otherwise it is
     * unbounded.
     */
    private static void updateDecimalFormatter(DecimalFormat format) {
        format.setGroupingUsed(Config.getInstance().isComma());
        int decimalPlaces = Config.getInstance().getDecimalPlaces();
        format.setMinimumFractionDigits(Config.getInstance().isFixDecimalPlaces() ? decimalPlaces : 0);
        format.setMaximumFractionDigits(Config.getInstance().isLimitDecimalPlaces() ? decimalPlaces : Integer.MAX_VALUE);
    }

    /**
     * Turns a result into display text: null gives "", Num and Float use their own toString,
     * differing input and output bases go through radix conversion, Apfloats with an exponent
     * outside the int range stay Apfloat, and everything else is formatted by the plain or
     * scientific formatter.
     */
    public static String roundCalResult(Number num) {
        if (num == null) {
            return "";
        }
        if (num instanceof Num) {
            return num.toString();
        }
        if (num instanceof Float) {
            return num.toString();
        }
        // Letters produced for digits above 9 are shown upper case.
        if (Config.getInstance().getInputBase() != Config.getInstance().getOutputBase()) {
            num = Evaluator.getInstance().getMath().toRadix(num, Config.getInstance().getOutputBase());
            return Evaluator.getInstance().getMath().toString(num).toUpperCase();
        }
        int decimalPlaces = Config.getInstance().getDecimalPlaces();
        if (num instanceof Apfloat) {
            // BigDecimal's scale is an int, so values whose Apfloat scale is outside the int range
            // cannot take the BigDecimal path below and are rounded and printed with Apfloat
            // itself.
            if ((((Apfloat) num).scale() > Integer.MAX_VALUE) || (((Apfloat) num).scale() < Integer.MIN_VALUE)) {
                if (Config.getInstance().isLimitDecimalPlaces()) {
                    long scale = ((Apfloat) num).scale();
                    // Precision scale + decimalPlaces keeps decimalPlaces digits after the point:
                    // 123.456 has scale 3, so with 2 places it rounds to 5 digits, 123.46. When
                    // scale <= -decimalPlaces no digit falls in the kept places and the precision
                    // would not be positive, so rounding is skipped.
                    if (scale > -decimalPlaces) {
                        num = ApfloatMath.roundToPrecision((Apfloat) num, scale + decimalPlaces, RoundingMode.HALF_UP);
                    }
                    // A value that rounded to zero is returned at once, without the scientific
                    // handling.
                    if (Apcomplex.ZERO.compareTo((Apfloat) num) == 0) {
                        return num.toString();
                    }
                }
                if (Config.getInstance().getShowScientific() == Util.SCIENTIFIC_NEVER) {
                    try {
                        // Asks Apfloat for its non-exponent form; if that throws, the default
                        // string is used after a short warning.
                        return ((Apfloat) num).toString(true);
                    } catch (ApfloatRuntimeException e) {
                        printStackTraceShort(e);
                        return num.toString();
                    }
                }
                return num.toString();
            }
            // Remaining Apfloats go through their string form into BigDecimal so DecimalFormat can
            // print all their digits.
            num = new BigDecimal(num.toString());
        }
        boolean showSci;
        switch (Config.getInstance().getShowScientific()) {
            case SCIENTIFIC_NEVER:
                showSci = false;
                break;
            // Formats in scientific first only to read the exponent, e.g. "1.2E-7" gives e = -7,
            // then uses scientific when |e| reaches scientificMaxE. A small number whose exponent
            // exceeds the plain formatter's maximum fraction digits would print as 0, so the
            // scientific text is returned anyway: with 4 places limited, 0.00000012 gives
            // "1.2E-7".
            case SCIENTIFIC_WHEN:
                String output = formatterE.format(num);
                int indexOfE = output.indexOf('E');
                int e = Integer.parseInt(output.substring(indexOfE + 1));
                showSci = Math.abs(e) >= Config.getInstance().getScientificMaxE();
                if (!showSci && e < 0 && Math.abs(e) > formatter.getMaximumFractionDigits()) {
                    return output;
                }
                break;
            case SCIENTIFIC_ALWAYS:
                showSci = true;
                break;
            default:
                showSci = false;
        }

        return (showSci ? formatterE : formatter).format(num);
    }

    /**
     * Prints the stack trace, then shows the deepest cause's message later on the JavaFX thread.
     */
    public static void reportError(Throwable e) {
        e.printStackTrace();
        reportError(getMessage(e));
    }

    /**
     * Safe to call from any thread, since the dialog itself is posted with Platform.runLater.
     */
    public static void reportError(String msg) {
        Platform.runLater(() -> reportErrorAndWaitFx(msg));
    }

    public static void reportErrorAndWaitFx(Throwable e) {
        e.printStackTrace();
        reportErrorAndWaitFx(getMessage(e));
    }

    public static void reportErrorAndWaitFx(String msg) {
        // Closes any loading dialog first so the error alert is not left behind it.
        closeCancelDialog();

        String followup = "Would you like to send us the error log to help you with this problem?";
        String message = msg + "\n\n" + followup;
        System.out.println("ReportError: " + message);

        // Answering Yes opens the error log dialog; any other result does nothing more.
        if (ButtonType.YES == showAlertAndWaitFx(AlertType.ERROR, message, ButtonType.YES, ButtonType.NO)) {
            ErrorLogDialog.showFx(true);
        }
    }

    public static void reportWarning(String message) {
        Platform.runLater(() -> reportWarningAndWaitFx(message));
    }

    public static void reportWarningAndWaitFx(String message) {
        System.out.println("ReportWarning: " + message);
        showAlertAndWaitFx(AlertType.WARNING, message);
    }

    /**
     * Uses the main stage as the owner window.
     */
    public static ButtonType showAlertAndWaitFx(AlertType alertType, String message, ButtonType... buttons) {
        return showAlertAndWaitFx(alertType, MainApplication.getStage(), message, buttons);
    }

    public static ButtonType showAlertAndWaitFx(AlertType alertType, Window owner, String message, ButtonType... buttons) {
        System.out.println("Alert: " + message);
        Alert alert = new Alert(alertType, message, buttons);
        alert.initOwner(owner);
        alert.initStyle(StageStyle.UTILITY);
        alert.setTitle(License.productName());
        alert.setHeaderText(null);
        // Makes the window's close button end the dialog, so showAndWait returns.
        alert.getDialogPane().getScene().getWindow().setOnCloseRequest(event -> alert.close());
        applyJMetro(alert.getDialogPane().getScene());
        Scene scene = alert.getDialogPane().getScene();
        alert.showAndWait();
        // The alert's stylesheets follow its owner's, which applyJMetro changed above; unbinding
        // lets the owner's stylesheets change later (a theme switch) without the two lists clashing.
        if (owner != null && owner.getScene() != null) {
            Bindings.unbindContent(scene.getStylesheets(), owner.getScene().getStylesheets());
        }
        return alert.getResult();
    }

    /**
     * Returns the entered text, or null when the dialog is cancelled and the Optional is empty.
     */
    public static String showInputAndWaitFx(String question, String defaultValue) {
        TextInputDialog dialog = new TextInputDialog(defaultValue);
        dialog.initStyle(StageStyle.UTILITY);
        dialog.setTitle(License.productName());
        dialog.setHeaderText(null);
        dialog.setContentText(question);
        applyJMetro(dialog.getDialogPane().getScene());

        // Traditional way to get the response value.
        Optional<String> result = dialog.showAndWait();
        return result.orElse(null);
    }

    /**
     * Uses the deepest cause and falls back to toString when it has no message, so a message-less
     * NullPointerException gives "Error: java.lang.NullPointerException".
     */
    public static String getMessage(Throwable e) {
        e = getCause(e);
        String msg = (null != e.getMessage() ? e.getMessage() : e.toString());
        return "Error: " + msg;
    }

    /**
     * Walks the getCause chain, stopping at a throwable that is its own cause or after at most
     * twelve steps, so a cyclic chain cannot loop forever.
     */
    private static Throwable getCause(Throwable e) {
        Throwable result = e;
        int i = 0;
        Throwable cause;
        while (null != (cause = result.getCause()) && result != cause) {
            result = cause;
            if (i++ > 10) {
                break;
            }
        }
        return result;
    }

    /**
     * Recurses into child Panes so every nested container and leaf gets the same disabled flag;
     * children of non-Pane nodes are not visited.
     */
    public static void enableFx(Pane panel, boolean enable) {
        panel.setDisable(!enable);
        for (Node c : panel.getChildren()) {
            if (c instanceof Pane) {
                enableFx((Pane) c, enable);
            } else {
                c.setDisable(!enable);
            }
        }
    }

    /**
     * Writes obj with Java serialization, so it must be Serializable; failures are shown to the
     * user through reportError instead of being thrown.
     */
    public static void saveObject(Object obj, File file) {
        System.out.println("Saving file: " + file.toString());
        try (OutputStream fileOutput = new FileOutputStream(file);
             ObjectOutputStream out = new ObjectOutputStream(fileOutput)) {
            out.writeObject(obj);
        } catch (Exception e) {
            reportError(e);
        }
    }

    /**
     * Builds the per-user settings folder once and caches it: the OS base folder, then a fixed top
     * folder created with mkdirs and a product-name folder created with mkdir. When the expected
     * snap environment variables are present on Linux, the snap's common folder is used as is,
     * with no inner folders. Creation failures are only logged.
     */
    public static String getAppDataDir() {
        boolean innerDir = true;
        if (appDataDir == null) {
            String sep = System.getProperty("file.separator");
            if (License.isWinOS()) {
                appDataDir = System.getenv("APPDATA");
            } else if (License.isMacOS()) {
                appDataDir = System.getProperty("user.home") + "/Library/Preferences/";
            } else if (License.isLinuxOS()) {
                String snapUserCommon = System.getenv("SNAP_USER_COMMON");
                if ("grapher".equals(System.getenv("SNAP_NAME")) && snapUserCommon != null) {
                    appDataDir = snapUserCommon;
                    innerDir = false;
                } else {
                    appDataDir = System.getProperty("user.home") + "/.config";
                }
            } else {
                appDataDir = "";
            }
            // Ensures a trailing separator so folder names can be appended; on an unknown OS the
            // empty base becomes just the separator.
            if (!appDataDir.endsWith(sep)) {
                appDataDir += sep;
            }
            if (innerDir) {
                appDataDir += "Soltevan" + sep;
                File dirFile = new File(appDataDir);
                if (!dirFile.exists()) {
                    System.out.println("Creating dir: " + appDataDir);
                    boolean mk = dirFile.mkdirs();
                    if (!mk) {
                        System.out.println("Creating dir FAILED!");
                    }
                }
                appDataDir += License.productName() + sep;
                dirFile = new File(appDataDir);
                if (!dirFile.exists()) {
                    System.out.println("Creating dir: " + appDataDir);
                    boolean mk = dirFile.mkdir();
                    if (!mk) {
                        System.out.println("Creating dir FAILED!");
                    }
                }
            }
        }
        return appDataDir;
    }

    public static Object loadObject(File file) throws IOException, ClassNotFoundException {
        System.out.println("Loading file: " + file.toString());
        // A missing file yields null instead of an exception; read and class errors still
        // propagate to the caller.
        if (!file.exists()) {
            System.out.println("File does not exist!");
            return null;
        }
        try (InputStream inputStream = new FileInputStream(file);
             ObjectInputStream in = createObjectInputStream(inputStream)) {
            return in.readObject();
        }
    }

    /**
     * Any class descriptor whose name ends with Tuple3f or Color3f is resolved to the class of
     * that name in soltevan.grapher.math, whatever package the stream recorded; Class.forName
     * throws ClassNotFoundException if that class is absent.
     */
    public static ObjectInputStream createObjectInputStream(InputStream inputStream) throws IOException {
        return new ObjectInputStream(inputStream) {
            @Override
            protected ObjectStreamClass readClassDescriptor() throws IOException, ClassNotFoundException {
                ObjectStreamClass result = super.readClassDescriptor();
                String name = result.getName();
                if (name.endsWith("Tuple3f")) {
                    return ObjectStreamClass.lookup(Class.forName("soltevan.grapher.math.Tuple3f"));
                }
                if (name.endsWith("Color3f")) {
                    return ObjectStreamClass.lookup(Class.forName("soltevan.grapher.math.Color3f"));
                }
                return result;
            }
        };
    }

    /**
     * After confirmation, resets the stored config first, then the main panel reads the defaults,
     * then the window is resized to match.
     */
    public static void resetAllSettingsFx() {
        String msg = "This will reset the following options to their default values:\n";
        msg += "\nWindow Size \nAutoUpdateCheck \nAngleUnit \nFraction \nPrecision \nNumber of Decimal Places \nScientific Format \nColors \n\n";
        msg += "Reset these options to default?";
        if (showAlertAndWaitFx(AlertType.CONFIRMATION, msg, ButtonType.OK, ButtonType.CANCEL) == ButtonType.OK) {
            Config.getInstance().resetToDefault();
            MainPanel.getInstance().resetAllSettings();
            MainApplication.resizeFx();
        }
    }

    public static void installTaskbarIcon() throws Throwable {
        System.out.println("Installing Taskbar Icon...");
        // Without tray support Linux returns quietly, while other systems get an exception.
        if (!SystemTray.isSupported()) {
            if (License.isLinuxOS()) {
                return;
            }
            throw new Exception("System Tray Icon is not supported!");
        }
        // The icon and its listeners are built once; later calls add the same icon again.
        if (trayIcon == null) {
            Image image = Toolkit.getDefaultToolkit().getImage(MainApplication.class.getResource("/soltevan/calculator/icons/" + (License.isMacOS() ? "traymac.gif" : "main.gif")));
            trayIcon = new TrayIcon(image, License.productName());
            trayIcon.setImageAutoSize(true);
            trayIcon.addMouseListener(new MouseAdapter() {
                @Override
                public void mousePressed(MouseEvent e) {
                    // Only the left button reacts; AWT delivers this on its own thread, so stage
                    // access is posted to the JavaFX thread.
                    if (e.getButton() == MouseEvent.BUTTON1) {
                        Stage stage = MainApplication.getStage();
                        Platform.runLater(() -> {
                            // a single click on a visible window hides it, otherwise the window is brought up
                            if (stage.isShowing() && !stage.isIconified()) {
                                // A double click on a visible window brings it to front instead of
                                // hiding it.
                                if (e.getClickCount() <= 1) {
                                    stage.hide();
                                    return;
                                }
                            }
                            MainApplication.getInstance().showAndBringToFrontFx();
                        });
                    }
                }
            });

            // The Open/Exit popup menu is added everywhere except macOS.
            if (!License.isMacOS()) {
                MenuItem openMenuItem = new MenuItem("Open");
                openMenuItem.addActionListener(e -> Platform.runLater(() -> MainApplication.getInstance().showAndBringToFrontFx()));

                MenuItem exitMenuItem = new MenuItem("Exit");
                exitMenuItem.addActionListener(e -> Platform.runLater(() -> MainPanel.getInstance().exitFx()));

                PopupMenu systemTrayPopupMenu = new PopupMenu();
                systemTrayPopupMenu.add(openMenuItem);
                systemTrayPopupMenu.add(exitMenuItem);
                trayIcon.setPopupMenu(systemTrayPopupMenu);
            }
        }
        SystemTray tray = SystemTray.getSystemTray();
        tray.add(trayIcon);
    }

    /**
     * Prints fitted to page width with no header, footer or print dialog, on the printer service
     * chosen in job.
     */
    public static void printTable(JTable table, PrinterJob job, PrintRequestAttributeSet att) throws PrinterException {
        table.print(JTable.PrintMode.FIT_WIDTH, null, null, false, att, false, job.getPrintService());
    }

    public static void printStackTraceShort(Exception e) {
        System.out.println("Warning: " + e.getMessage());
        // Index 0 is getStackTrace itself and 1 is this method, so index 2 is the frame that
        // called printStackTraceShort.
        System.out.println(Thread.currentThread().getStackTrace()[2]);
    }

    public static DecimalFormat getFormatter() {
        return formatter;
    }

    /**
     * A one-shot read: a true result clears the flag, so the next call returns false.
     */
    public static boolean isCancelDialogStreamClosed() {
        if (cancelDialogStreamClosed) {
            cancelDialogStreamClosed = false;
            return true;
        }
        return false;
    }

    /**
     * Waits 500 ms on a new thread and shows the modal loading dialog only if loading is still in
     * progress. When showAndWait returns, the given stream is closed so further reads from it
     * fail, and the flag records that for isCancelDialogStreamClosed.
     */
    public static void showCancelDialog(String msg, ObjectInputStream in) {
        isLoading = true;
        cancelDialogStreamClosed = false;
        new Thread(() -> {
            try {
                Thread.sleep(500);
            } catch (InterruptedException e1) {
                e1.printStackTrace();
            }
            if (isLoading) {
                Platform.runLater(() -> {
                    if (loadingAlert == null) {
                        loadingAlert = new Alert(AlertType.NONE, msg + "...please wait", ButtonType.CANCEL);
                        loadingAlert.setTitle("Loading");
                        loadingAlert.setHeaderText(null);
                        applyJMetro(loadingAlert.getDialogPane().getScene());
                    }
                    loadingAlert.setContentText(msg + "...please wait");
                    // Checked again because closeCancelDialog may run between posting this task
                    // and its execution.
                    if (isLoading) {
                        loadingAlert.showAndWait();
                        try {
                            if (in != null) {
                                cancelDialogStreamClosed = true;
                                in.close();
                            }
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }

                });
            }
        }).start();
    }

    /**
     * Clears isLoading first so a still-waiting delayed task shows nothing, then closes an
     * existing dialog on the JavaFX thread.
     */
    public static void closeCancelDialog() {
        isLoading = false;
        if (loadingAlert != null) {
            Platform.runLater(() -> {
                loadingAlert.close();
            });
        }
    }

    /**
     * True only when createNumber succeeds, so blank text or partial matches such as "12abc" give
     * false.
     */
    public static boolean isNumeric(String str) {
        try {
            createNumber(str);
        } catch (Exception e) {
            return false;
        }
        return true;
    }

    public static void showMessageDialogFx(AlertType type, String msg) {
        showAlertAndWaitFx(type, msg, ButtonType.OK);
    }

    public static void showMessageDialogLater(AlertType type, String msg) {
        Platform.runLater(() -> showAlertAndWaitFx(type, msg, ButtonType.OK));
    }

    public static void showMessageDialogFx(Exception e) {
        // Falls back to toString when the exception has no message.
        showMessageDialogFx(AlertType.WARNING, (e.getMessage() == null ? e.toString() : e.getMessage()));
    }

    /**
     * Parses with the configured formatter, then converts the BigDecimal into the current
     * MathLib's number type.
     */
    public static Number createNumber(String numStr) {
        MathLib<Number> math = Evaluator.getInstance().getMath();
        BigDecimal bigDecimal = createNumberBig(numStr);
        return math.createNumber(bigDecimal);
    }

    /**
     * Trims the input and throws NumberFormatException for blank or partly parsed text; with
     * number format 3, "1,5" gives 1.5.
     */
    public static BigDecimal createNumberBig(String numberString) {
        String numStr = numberString.trim();
        if (numStr.isEmpty()) {
            throw new NumberFormatException("Invalid number: Empty value");
        }
        BigDecimal value = (BigDecimal) getFormatter().parse(numStr, new ParsePosition(0));
        if (value != null) {
            return value;
        }
        throw new NumberFormatException("Invalid number: " + numberString);
    }

    /**
     * Linux only gets a notice. After a Yes, Windows starts the product exe one folder above the
     * working directory if it exists and exits either way, and macOS writes a temporary shell
     * script that sleeps a second and opens the .app bundle, runs it with sh and exits. Other
     * systems do nothing more, and exceptions are only printed.
     */
    public static void restartApplication() {
        if (License.isLinuxOS()) {
            showMessageDialogFx(AlertType.INFORMATION, "This change requires a restart otherwise it may not function properly.\nPlease restart the program.");
            return;
        }
        if (ButtonType.NO == showAlertAndWaitFx(AlertType.CONFIRMATION, "This change requires a restart otherwise it may not function properly.\nWould you like to restart the program now?",
                ButtonType.YES, ButtonType.NO)) {
            return;
        }
        try {
            System.out.println("Restarting...");
            String userDir = System.getProperty("user.dir");
            if (License.isWinOS()) {
                String exeFile = userDir + File.separator + ".." + File.separator + License.productName() + ".exe";
                if (new File(exeFile).exists()) {
                    System.out.println(exeFile);
                    Runtime.getRuntime().exec(new String[]{exeFile});
                }
                System.exit(0);
            } else if (License.isMacOS()) {
                int indexOfApp = userDir.indexOf(".app");
                if (indexOfApp != -1) {
                    // Cuts the path just after ".app", e.g. "/Applications/X.app/Contents/Java"
                    // gives "/Applications/X.app".
                    String appFile = userDir.substring(0, indexOfApp + 4);
                    if (new File(appFile).exists()) {
                        File scriptFile = File.createTempFile("gc3_tmp_", ".sh");
                        FileWriter writer = new FileWriter(scriptFile);
                        writer.write("sleep 1\n");
                        // quote the path so spaces and shell characters are kept literally
                        writer.write("open '" + appFile.replace("'", "'\\''") + "'\n");
                        writer.flush();
                        writer.close();
                        System.out.println("open " + appFile);
                        System.out.println("sh " + scriptFile.getAbsolutePath());
                        Runtime.getRuntime().exec(new String[]{"sh", scriptFile.getAbsolutePath()});
                    }
                }
                System.exit(0);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Also sets managed, so hidden nodes take no layout space; setVisibleOnly below keeps their
     * space.
     */
    public static void setVisible(boolean visible, Node... list) {
        for (Node node : list) {
            node.setVisible(visible);
            node.setManaged(visible);
        }
    }

    public static void setVisibleOnly(boolean visible, Node... list) {
        for (Node node : list) {
            node.setVisible(visible);
        }
    }

    public static void setEnable(boolean enable, Node... list) {
        for (Node node : list) {
            node.setDisable(!enable);
        }
    }

    /**
     * Loads an FXML resource found relative to the node's class, with the node as both root and
     * controller; an IOException is rethrown unchecked.
     */
    public static void loadFXML(Node node, String filename) {
        FXMLLoader loader = new FXMLLoader(node.getClass().getResource(filename));
        // Classes named in the FXML are resolved with the loader that loaded FXMLLoader.
        loader.setClassLoader(FXMLLoader.class.getClassLoader());
        loader.setRoot(node);
        loader.setController(node);
        try {
            loader.load();
        } catch (IOException exception) {
            throw new RuntimeException(exception);
        }
    }

    /**
     * Replaces the scene's stylesheets; for non-classic themes the root gets the "background"
     * class once and JMetro is applied, light when the light theme is set and dark otherwise.
     */
    public static void applyJMetro(Scene scene) {
        ObservableList<String> stylesheets = scene.getStylesheets();
        applyJMetro(stylesheets);
        if (!Config.getInstance().isThemeClassic()) {
            ObservableList<String> styleClass = scene.getRoot().getStyleClass();
            if (!styleClass.contains("background")) {
                styleClass.add("background");
            }
            new JMetro(scene, Config.getInstance().isThemeLight() ? Style.LIGHT : Style.DARK);
        }
    }

    public static void applyJMetro(ObservableList<String> stylesheets) {
        // Cleared first so repeated calls, such as a theme switch, do not stack stylesheets;
        // gui.css comes first and the theme sheets after it, so they can override it.
        stylesheets.clear();
        // requireNonNull fails at once with a NullPointerException if a stylesheet resource is
        // missing.
        stylesheets.add(Objects.requireNonNull(MainPanel.class.getResource("gui.css")).toExternalForm());
        Config config = Config.getInstance();
        if (config.isThemeClassic()) {
            stylesheets.add(Objects.requireNonNull(MainPanel.class.getResource("gui-modena.css")).toExternalForm());
        } else {
            stylesheets.add(Objects.requireNonNull(MainPanel.class.getResource("gui-metro.css")).toExternalForm());
            if (License.isMacOS()) {
                stylesheets.add(Objects.requireNonNull(MainPanel.class.getResource("gui-metro-mac.css")).toExternalForm());
            }
            if (config.isThemeLight()) {
                stylesheets.add(Objects.requireNonNull(MainPanel.class.getResource("gui-light.css")).toExternalForm());
            } else if (config.isThemeDark()) {
                stylesheets.add(Objects.requireNonNull(MainPanel.class.getResource("gui-dark.css")).toExternalForm());
            }
        }
    }

    /**
     * Adds the class only when absent and removes it otherwise, so repeated calls never create
     * duplicates.
     */
    public static void addRemoveStyleClass(boolean focused, Node node, String style) {
        ObservableList<String> styleClass = node.getStyleClass();
        if (!focused) {
            styleClass.remove(style);
        } else if (!styleClass.contains(style)) {
            styleClass.add(style);
        }
    }

    /**
     * Installs the shared converter and a TextFormatter bound both ways to the factory value, so
     * typed text becomes the spinner value. Gaining focus selects all text with the caret at the
     * start, losing it moves to the start, and value changes reset the caret; runLater runs these
     * after the current event has been handled.
     */
    public static void applyConverterAndSelectAll(Spinner<Double> spinner) {
        SpinnerValueFactory<Double> factory = spinner.getValueFactory();
        factory.setConverter(converter);
        TextFormatter<Double> formatter = new TextFormatter<>(factory.getConverter(), factory.getValue());
        TextField editor = spinner.getEditor();
        editor.setTextFormatter(formatter);
        factory.valueProperty().bindBidirectional(formatter.valueProperty());
        editor.focusedProperty().addListener((observable, oldValue, newValue) -> {
            if (newValue) {
                Platform.runLater(() -> editor.selectRange(editor.getLength(), 0));
            } else {
                Platform.runLater(editor::selectHome);
            }
        });
        spinner.valueProperty().addListener((observable, oldValue, newValue) -> Platform.runLater(() -> editor.positionCaret(0)));
    }

    /**
     * Shared spinner converter: null prints as "" and blank text reads as 0.0. Text that is not a
     * plain number is evaluated as an expression, so "2*3" gives 6.0; if both fail, the error is
     * reported and 0.0 returned.
     */
    static StringConverter<Double> converter = new StringConverter<>() {
        @Override
        public String toString(Double object) {
            if (object == null) {
                return "";
            }
            return getFormatter().format(object);
        }

        @Override
        public Double fromString(String string) {
            if (string.trim().isEmpty()) {
                return 0.0;
            }
            try {
                return createNumberBig(string).doubleValue();
            } catch (Exception e) {
                // not a plain number, try evaluating it as an expression
                try {
                    return Evaluator.getInstance().evaluateToBigDecimal(new MathExpression(string), false).doubleValue();
                } catch (Exception e1) {
                    Util.reportError(e1);
                }
            }
            return 0.0;
        }
    };

    /**
     * Requests focus for the main scene's root so no control keeps keyboard focus.
     */
    public static void clearFocusFx() {
        MainApplication.getStage().getScene().getRoot().requestFocus();
    }
}
