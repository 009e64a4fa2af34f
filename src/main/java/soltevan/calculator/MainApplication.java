/*
 * Starts the calculator's JavaFX window and routes later launches to the window already running.
 * start loads Config, waits for a background single-instance check, initialises license, log and
 * function state, then loads MainPanel.fxml, sizes the stage from Config and opens a document. The
 * static instance and stage fields let other classes reach the application and its window, and
 * listeners write the window size back to Config as it changes. When the app is launched again,
 * the new launch's arguments reach newActivation through the OneInstance listener, which opens the
 * named file and brings the window forward.
 */
package soltevan.calculator;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

import javafx.application.Application;
import javafx.application.Platform;
import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonType;
import javafx.scene.image.Image;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.text.Font;
import javafx.stage.Stage;

import soltevan.calculator.gui.DecimalPanel;
import soltevan.calculator.gui.ErrorLogDialog;
import soltevan.calculator.gui.MainPanel;
import soltevan.calculator.gui.SerialDialog;
import soltevan.calculator.math.ComputeThread;
import soltevan.calculator.math.FunctionManager;
import soltevan.calculator.util.Config;
import soltevan.calculator.util.License;
import soltevan.calculator.util.LicenseSMC;
import soltevan.calculator.util.Log;
import soltevan.calculator.util.Util;
import soltevan.etc.oneinstance.OneInstance;

public class MainApplication extends Application {
    /**
     * When set before openFileLater runs, this file is opened and the field cleared, and it takes
     * priority over the command-line arguments.
     */
    public static File macOpeningFile = null;
    /**
     * Assigned in the constructor, so static callers such as the single-instance listener reach
     * the object that JavaFX created.
     */
    protected static MainApplication instance;
    protected static Stage stage;
    /**
     * Set true by the single-instance thread; start waits on the application's monitor until it is
     * true.
     */
    protected static boolean isSingleInstanceCheckComplete = false;
    protected Scene scene;

    public static MainApplication getInstance() {
        return instance;
    }

    public static Stage getStage() {
        return stage;
    }

    public MainApplication() {
        instance = this;
    }

    /**
     * Runs on the FX application thread, and the order of steps matters: Config must be loaded
     * before the single-instance check reads isMultipleInstance, and initApp sets the locale and
     * formatter before any control is built. Any Throwable is reported, and the process then
     * exits.
     */
    public void start(Stage stage) {
        try {
            System.out.println("Initiating...");

            Config.init();
            checkSingleInstance();
            // a second start that hands its file over ends before the log is opened
            synchronized (this) {
                while (!isSingleInstanceCheckComplete) wait();
            }
            LicenseSMC.init();
            Log.init();
            FunctionManager.init();

            initApp();

            // The bundled font is registered before the FXML is loaded, so controls created by the
            // loader can use it.
            Font.loadFont(MainPanel.class.getResourceAsStream("segmdl2.ttf"), 16);
            FXMLLoader loader = new FXMLLoader(MainPanel.class.getResource("MainPanel.fxml"));
            Parent root = loader.load();

            scene = new Scene(root);
            Util.applyJMetro(scene);

            // Keeps the JavaFX runtime alive while the window is hidden, so showAndBringToFrontFx
            // can show the stage again when another launch activates it.
            Platform.setImplicitExit(false);

            // Stored before resizeFx, which reads this static field.
            MainApplication.stage = stage;

            List<Image> icons = new ArrayList<>();
            icons.add(new Image(Objects.requireNonNull(MainApplication.class.getResourceAsStream("/soltevan/calculator/icons/main.gif"))));
            stage.getIcons().addAll(icons);
            stage.setTitle(License.productName());
            stage.setAlwaysOnTop(Config.getInstance().isAlwaysOnTop());
            stage.setScene(scene);

            if (License.isMacOS()) {
                // On macOS the window's close request is handed to MainPanel.exitFx.
                stage.setOnCloseRequest(event -> MainPanel.getInstance().exitFx());
            }

            stage.setMinWidth(Config.getInstance().getMinWidth());
            stage.setMinHeight(Config.getInstance().getMinHeight());

            // Applies the saved size after the minimums are set, using the width and height that
            // the listeners below keep up to date.
            resizeFx();

            // An event filter sees Ctrl+Shift+S before focused controls can consume it, so the
            // serial dialog opens from anywhere in the window.
            root.addEventFilter(KeyEvent.KEY_PRESSED, event -> {
                if (event.getCode() == KeyCode.S && event.isControlDown() && event.isShiftDown()) {
                    SerialDialog.showFx();
                }
            });

            // Sizes are saved only while the stage is not maximized, so Config keeps the restored
            // window size rather than the screen size.
            stage.widthProperty().addListener((observable, oldValue, newValue) -> {
                if (!stage.isMaximized()) Config.getInstance().setWidth(newValue.doubleValue());
            });
            stage.heightProperty().addListener((observable, oldValue, newValue) -> {
                if (!stage.isMaximized()) Config.getInstance().setHeight(newValue.doubleValue());
            });

            // Each hide writes the position back to the stage, and with a chance of about 30
            // percent shows the app-store review prompt.
            stage.setOnHiding(event -> {
                stage.setX(stage.getX());
                stage.setY(stage.getY());

                double random = Math.random();
                System.out.println("random = " + random);
                if (random < 0.3) License.promptAppStoreReviewFx();
            });

            stage.show();

            // Runs after show, so the choice box already has its skin and its computed preferred
            // width reflects its items.
            DecimalPanel.getInstance().fixSizeFx();

            openFileLater();

            windowActivated();

            if (!License.isMacOS()) {
                Util.installTaskbarIcon();
            }
        } catch (Throwable e) {
            Util.reportErrorAndWaitFx(e);
            System.exit(0);
        }
    }

    /**
     * Sets process-wide defaults before the UI is built: the macOS menu bar property, the English
     * default locale, the decimal formatter and the selected math library. The locale is changed
     * before the formatter is rebuilt.
     */
    protected void initApp() {
        if (License.isMacOS()) {
            System.setProperty("apple.laf.useScreenMenuBar", "true");
        }

        // change the application locale to English
        Locale.setDefault(Locale.ENGLISH);

        Util.updateDecimalFormatter();
        Config.getInstance().updateMathLibrary();

        System.out.println(ErrorLogDialog.InitializationDone);
        // The hook stops MainPanel's temp-file saving thread; the null check covers an exit during
        // startup, before the FXML created the panel.
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            if (MainPanel.getInstance()!=null) MainPanel.getInstance().stopSaveTempFileThread();
            System.out.println("Exit.");
        }));
    }

    /**
     * Requires start to have stored stage; reapplies the width and height held in Config.
     */
    public static void resizeFx() {
        stage.setWidth(Config.getInstance().getWidth());
        stage.setHeight(Config.getInstance().getHeight());
    }

    /**
     * Uses the first argument unless it starts with '-'; otherwise uses the second argument when
     * the first starts with '-open'. For example, [a.smc] gives a.smc, [-open, a.smc] gives a.smc,
     * and both [-open] and [-x, a.smc] give null.
     */
    private String getFileFromArgs(List<String> args) {
        System.out.println("Arguments:");
        for (String arg : args) System.out.println(arg);
        if (args.isEmpty()) {
            // no file in args
            return null;
        } else if (!args.get(0).startsWith("-")) {
            return args.get(0);
        } else {
            if (args.size() > 1 && args.get(0).startsWith("-open")) {
                return args.get(1);
            } else {
                return null;
            }
        }
    }

    /**
     * Runs off the FX thread, and start waits for it before the log opens; it exits the process
     * when another instance is already registered and multiple instances are off.
     */
    protected void checkSingleInstance() {
        // check single instance in another thread
        new Thread(() -> {
            System.out.println("Checking single instance...");
            OneInstance oneInstance = OneInstance.getInstance();
            // Called when another launch registers; its raw arguments are forwarded to
            // newActivation.
            oneInstance.addListener((workingDir, args) -> {
                System.out.println("SingleInstance.open()");
                MainApplication.getInstance().newActivation(args);
                return false;
            });
            // A false result is treated as another instance already running, and this launch then
            // exits unless Config allows multiple instances.
            boolean isSingleInstance = oneInstance.register(getClass(), getParameters().getRaw().toArray(new String[0]));
            if (!isSingleInstance && !Config.getInstance().isMultipleInstance()) {
                System.out.println("Already running...exit");
                System.exit(0);
            }
            System.out.println("Checking single instance...done");
            // The flag is set before the notify, so when start's loop wakes it reads true and
            // continues.
            isSingleInstanceCheckComplete = true;
            // Inside the lambda, this is the application object, which is the monitor start waits
            // on; notifyAll requires holding that monitor.
            synchronized (this) {
                instance.notifyAll();
            }
        }).start();
    }

    /**
     * Runs on the single-instance listener's thread, so the UI updates go through
     * Platform.runLater. When multiple instances are allowed it returns at once, because the new
     * launch keeps its own window.
     */
    private void newActivation(String[] args) {
        if(Config.getInstance().isMultipleInstance()) return;
        // Refreshes the settings pane from Config, but only once the pane has been created.
        if (DecimalPanel.getInstance() != null) Platform.runLater(DecimalPanel.getInstance()::updateFx);

        System.out.println("newActivation()");
        for (String s : args) System.out.println(s);

        String file = getFileFromArgs(Arrays.asList(args));
        if (file != null) {
            MainPanel.getInstance().openFile(new File(file));
        }
        Platform.runLater(this::showAndBringToFrontFx);
    }

    /**
     * Shows a hidden stage and restores a minimized one. Only a stage that was not minimized is
     * raised with toFront, through a further runLater call, and never on macOS.
     */
    public void showAndBringToFrontFx() {
        System.out.println("showAndBringToFront");
        if (!stage.isShowing()) {
            stage.show();
        }
        if (stage.isIconified()) {
            stage.setIconified(false);
        } else {
            if (!License.isMacOS()) {
                Platform.runLater(() -> stage.toFront());
            }
        }
    }

    /**
     * Deferred to a later FX pulse, after the window is shown. A file handed over by macOS comes
     * first, then the argument file. With neither, the temp file is opened if the last run was
     * flagged successful; otherwise a new document is created and computed.
     */
    protected void openFileLater() {
        Platform.runLater(() -> {
            try {
                // file to open, from Mac or from args
                String file;

                if (macOpeningFile != null) {
                    file = macOpeningFile.getAbsolutePath();
                    macOpeningFile = null;
                } else {
                    file = getFileFromArgs(getParameters().getRaw());
                }

                if (file == null) {
                    // see if the app was closed normally last time
                    if (Config.getInstance().isLastRunSuccessful()) {
                        Config.getInstance().setLastRunSuccessful(false);
                        MainPanel.getInstance().openTempFile();
                        MainPanel.getInstance().startSaveTempFileThread();
                    } else {
                        // new file if no file path specified
                        MainPanel.getInstance().newFile(true);
                        ComputeThread.setEnabled(true);
                        MainPanel.getInstance().recompute();
                    }
                } else {
                    MainPanel.getInstance().openFile(new File(file));
                }
            } catch (Exception e) {
                // Any failure while opening is reported, and the code then falls back to the same
                // new-document path as above.
                Util.reportError(e);

                // new file
                MainPanel.getInstance().newFile(true);
                ComputeThread.setEnabled(true);
                MainPanel.getInstance().recompute();
            }
        });
    }

    /**
     * Shows an update notice when the stored trial version is nonzero and below 9.2. For example,
     * a stored 9.1 gives the what's-new prompt when License.isVersionMajor is true and a plain
     * message otherwise, while a stored 0 shows nothing. The method then records 9.2 and installs
     * the global exception handler.
     */
    protected void windowActivated() {
        if (Config.getInstance().getTrialVersion() != 0 && Config.getInstance().getTrialVersion() < 9.2f) {
            if (License.isVersionMajor()) {
                if (ButtonType.YES == Util.showAlertAndWaitFx(Alert.AlertType.CONFIRMATION,
                        "Congratulations! A new feature has been added!\nWould you like to read more about it?",
                        ButtonType.YES, ButtonType.NO)) {
                    License.showWhatsNewBlog();
                }
            } else {
                Util.showMessageDialogFx(
                        Alert.AlertType.INFORMATION,
                        "Congratulations!\nYour calculator is updated from v" + Config.getInstance().getTrialVersion() + " to v9.2");
            }
        }

        // Stored on every start, so after an update the notice above appears only once.
        Config.getInstance().setTrialVersion(9.2f);

        // Uncaught exceptions from any thread are reported as errors, except the user-preferences
        // lock failure, which is only printed.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> {
            if ("Could not lock User prefs. Lock file access denied.".equals(e.getMessage())) {
                e.printStackTrace();
                return;
            }
            Util.reportError(new RuntimeException(e));
        });
    }
}
