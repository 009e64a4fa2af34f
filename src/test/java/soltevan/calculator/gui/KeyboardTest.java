/*
 * Tests the Keypad tab. Each test opens a new sheet, puts the focus in its row's first field, and
 * fires keypad buttons on the FX thread. It then checks the row's text and its asynchronously
 * computed result. The angle-unit test switches the degree and radian buttons and returns to
 * radian.
 */
package soltevan.calculator.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static soltevan.calculator.TestApp.await;
import static soltevan.calculator.TestApp.currentRow;
import static soltevan.calculator.TestApp.fx;
import static soltevan.calculator.TestApp.fxRun;

import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.RadioButton;
import javafx.scene.control.TextField;
import javafx.scene.layout.GridPane;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import soltevan.calculator.MainApplication;
import soltevan.calculator.TestApp;

class KeyboardTest {

    @BeforeAll
    static void start() {
        TestApp.start();
    }

    /**
     * Clicks the Keypad tab's keys with these texts, in order.
     */
    private static void press(String... texts) {
        // All presses run in one FX task, in the given order. Every button in either grid whose
        // text matches is fired, so a text in both grids fires twice.
        fxRun(() -> {
            Scene scene = MainApplication.getStage().getScene();
            for (String text : texts) {
                for (String grid : new String[] {"#keys", "#functions"}) {
                    for (Node key : ((GridPane) scene.lookup(grid)).getChildren()) {
                        if (((Button) key).getText().equals(text)) {
                            ((Button) key).fire();
                        }
                    }
                }
            }
        });
    }

    private static void choose(String unit) {
        fxRun(() -> ((RadioButton) MainApplication.getStage().getScene().lookup(unit)).fire());
    }

    /**
     * A new sheet's row, holding the focus as when the user clicks into it, so the keys insert at
     * its caret.
     */
    private static EquationPanel focusedNewRow() {
        TestApp.newSheet();
        EquationPanel row = currentRow();
        TextField field = fx(() -> (TextField) row.lookup("#eqTextField1"));
        fxRun(field::requestFocus);
        // Keys insert at the focused field's caret, so the test waits until the focus has really
        // arrived.
        await(() -> fx(field::isFocused), true);
        // An empty task on the FX thread, waited for, lets events queued by the focus change run
        // first.
        fx(() -> null);
        return row;
    }

    @Test
    void keysFillTheCurrentRowAndBackspaceDeletes() {
        EquationPanel row = focusedNewRow();
        try {
            press("7", "*", "6");
            assertEquals("7*6", fx(() -> row.getEqText(1)));
            // The result is computed after the text changes, so it is awaited rather than read at
            // once.
            assertEquals("42", await(row::getEqResultText, "42"));
            press("←");
            assertEquals("7*", fx(() -> row.getEqText(1)));
        } finally {
            fxRun(() -> row.setEqText(1, ""));
        }
    }

    @Test
    void angleUnitChangesTrigResults() {
        EquationPanel row = focusedNewRow();
        try {
            choose("#degree");
            press("sin", "9", "0", ")");
            assertEquals("sin(90)", fx(() -> row.getEqText(1)));
            assertEquals("1", await(row::getEqResultText, "1"));
            choose("#radian");
            // In radians sin(90) is about 0.8939966, so only the leading digits are compared.
            assertEquals(true, await(() -> row.getEqResultText().startsWith("0.8939966"), true));
        } finally {
            // Radian is Config's default angle unit.
            choose("#radian");
            // Clears the row so the sheet holds no leftover equation.
            fxRun(() -> row.setEqText(1, ""));
        }
    }
}
