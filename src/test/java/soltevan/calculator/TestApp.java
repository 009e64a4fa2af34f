package soltevan.calculator;

import java.util.Objects;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;
import java.util.function.Supplier;

import javafx.application.Platform;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.DialogPane;
import javafx.scene.control.ToggleButton;
import javafx.stage.Window;

import soltevan.calculator.gui.EquationPanel;
import soltevan.calculator.gui.MainPanel;
import soltevan.calculator.math.ComputeThread;
import soltevan.calculator.math.FunctionManager;
import soltevan.calculator.util.Util;

/**
 * Starts the program once per test JVM, the way SmartMathCalculator.main does, and gives the
 * tests a few ways to act on it and wait for its answers.
 */
public final class TestApp {
    private static final long TIMEOUT_MS = 20000;
    private static boolean started;

    private TestApp() {
    }

    public static synchronized void start() {
        if (started) {
            return;
        }
        started = true;
        Thread launcher = new Thread(() -> SmartMathCalculator.main(new String[0]), "launcher");
        launcher.setDaemon(true);
        launcher.start();
        await(() -> MainPanel.getInstance() != null && MainApplication.getStage() != null
                && MainApplication.getStage().isShowing() && ComputeThread.isEnabled()
                && !FunctionManager.getInstance().getEqPanels().isEmpty(), true);
    }

    /**
     * Runs the call on the FX thread (at once when already there) and returns its result.
     */
    public static <T> T fx(Callable<T> call) {
        if (Platform.isFxApplicationThread()) {
            try {
                return call.call();
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        }
        CompletableFuture<T> future = new CompletableFuture<>();
        Platform.runLater(() -> {
            try {
                future.complete(call.call());
            } catch (Throwable e) {
                future.completeExceptionally(e);
            }
        });
        try {
            return future.get(TIMEOUT_MS, TimeUnit.MILLISECONDS);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    public static void fxRun(Runnable run) {
        fx(() -> {
            run.run();
            return null;
        });
    }

    /**
     * Polls until the value equals expected, and returns the last value seen (expected, or what
     * there was at the timeout).
     */
    public static <T> T await(Supplier<T> value, T expected) {
        return awaitUntil(value, v -> Objects.equals(v, expected));
    }

    /**
     * Polls until the value passes the test, and returns the last value seen.
     */
    public static <T> T awaitUntil(Supplier<T> value, Predicate<T> done) {
        long end = System.currentTimeMillis() + TIMEOUT_MS;
        T last = value.get();
        while (!done.test(last) && System.currentTimeMillis() < end) {
            sleep();
            last = value.get();
        }
        return last;
    }

    private static void sleep() {
        try {
            Thread.sleep(50);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Once no computation runs, starts a new sheet with one empty row, as File - New does, and
     * waits for that row to become current. The focus leaves the rows first: the long-text
     * overlay, which can hold it, expects a current row when it loses it.
     */
    public static void newSheet() {
        start();
        ToggleButton refresh = fx(() -> (ToggleButton) MainApplication.getStage().getScene().lookup("#refresh"));
        await(() -> fx(refresh::isSelected), false);
        fxRun(() -> {
            Util.clearFocusFx();
            MainPanel.getInstance().newFile(true);
        });
        await(() -> FunctionManager.getInstance().getEqPanels().size(), 1);
        await(() -> currentRow() == FunctionManager.getInstance().getEqPanels().get(0), true);
    }

    /**
     * The current row, after pending FX work has run.
     */
    public static EquationPanel currentRow() {
        fx(() -> null);
        return FunctionManager.getInstance().getCurrentEqPanel();
    }

    /**
     * Waits for an alert or dialog to show, presses its button and returns its text.
     */
    public static String answerDialog(ButtonType button) {
        DialogPane pane = showingDialog();
        long end = System.currentTimeMillis() + TIMEOUT_MS;
        while (pane == null && System.currentTimeMillis() < end) {
            sleep();
            pane = showingDialog();
        }
        if (pane == null) {
            throw new AssertionError("no dialog showed");
        }
        DialogPane dialog = pane;
        return fx(() -> {
            String text = dialog.getContentText();
            ((Button) dialog.lookupButton(button)).fire();
            return text;
        });
    }

    /**
     * The alert or dialog that shows, or null.
     */
    public static DialogPane showingDialog() {
        return fx(() -> {
            for (Window window : Window.getWindows()) {
                if (window.isShowing() && window.getScene() != null && window.getScene().getRoot() instanceof DialogPane) {
                    return (DialogPane) window.getScene().getRoot();
                }
            }
            return null;
        });
    }
}
