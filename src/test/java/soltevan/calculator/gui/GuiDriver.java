package soltevan.calculator.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static soltevan.calculator.TestApp.await;
import static soltevan.calculator.TestApp.awaitUntil;
import static soltevan.calculator.TestApp.fx;
import static soltevan.calculator.TestApp.fxRun;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuBar;
import javafx.scene.control.MenuItem;
import javafx.scene.control.TextField;
import javafx.stage.Stage;
import javafx.stage.Window;

import soltevan.calculator.MainApplication;
import soltevan.calculator.TestApp;
import soltevan.calculator.math.FunctionManager;

/**
 * Drives the running program for the GUI tests: rows, controls found by fx:id or text, and
 * windows found by title.
 */
public final class GuiDriver {
    private GuiDriver() {
    }

    public static List<EquationPanel> rows() {
        return fx(() -> new ArrayList<>(FunctionManager.getInstance().getEqPanels()));
    }

    /**
     * Types into row i as a user does: the field takes the focus and its text changes.
     */
    public static void type(int i, String text) {
        await(() -> rows().size() > i && fx(() -> rows().get(i).getScene() != null), true);
        EquationPanel row = rows().get(i);
        fxRun(() -> {
            TextField field = (TextField) row.lookup("#eqTextField1");
            field.requestFocus();
            field.setText(text);
        });
    }

    /**
     * Waits for row i to show the expected result.
     */
    public static void shows(int i, String expected) {
        assertEquals(expected, await(() -> {
            List<EquationPanel> rows = rows();
            return rows.size() > i ? rows.get(i).getEqResultText() : null;
        }, expected));
    }

    public static List<String> texts() {
        return rows().stream().map(row -> row.getEqText(1)).toList();
    }

    @SuppressWarnings("unchecked")
    public static <T extends Node> T node(Parent root, String id) {
        return (T) fx(() -> root.lookup(id));
    }

    public static <T extends Node> T node(String id) {
        return node(MainApplication.getStage().getScene().getRoot(), id);
    }

    /**
     * The button under root showing this text.
     */
    public static Button button(Parent root, String text) {
        return fx(() -> (Button) root.lookupAll(".button").stream()
                .filter(b -> text.equals(((Button) b).getText())).findFirst().orElseThrow());
    }

    public static MenuItem menuItem(String id) {
        MenuBar bar = node(".menu-bar");
        for (Menu menu : bar.getMenus()) {
            for (MenuItem item : menu.getItems()) {
                if (id.equals(item.getId())) {
                    return item;
                }
            }
        }
        throw new AssertionError("no menu item " + id);
    }

    /**
     * The showing window with this title, once it shows.
     */
    public static Stage window(String title) {
        return (Stage) awaitUntil(() -> fx(() -> showing(w -> title.equals(((Stage) w).getTitle()))), w -> w != null);
    }

    /**
     * Presses the button with this text on the alert that shows, and returns the alert's text;
     * for alerts whose buttons TestApp.answerDialog cannot name.
     */
    public static String answer(String buttonText) {
        awaitUntil(() -> fx(TestApp::showingDialog), pane -> pane != null);
        return fx(() -> {
            DialogPane pane = TestApp.showingDialog();
            button(pane, buttonText).fire();
            return pane.getContentText();
        });
    }

    /**
     * Closes an alert that shows once pending FX work has run, and returns its text; null when
     * none shows.
     */
    public static String closeAlert() {
        fxRun(() -> { });
        return fx(() -> {
            DialogPane pane = TestApp.showingDialog();
            if (pane == null) {
                return null;
            }
            pane.getScene().getWindow().hide();
            return pane.getContentText();
        });
    }

    private static Window showing(Predicate<Window> which) {
        return Window.getWindows().stream().filter(w -> w.isShowing() && which.test(w)).findFirst().orElse(null);
    }
}
