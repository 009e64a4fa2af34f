package soltevan.calculator.math;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import javafx.event.ActionEvent;
import javafx.scene.control.Label;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.control.ToggleButton;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import soltevan.calculator.MainApplication;
import soltevan.calculator.TestApp;
import soltevan.calculator.gui.EquationPanel;

/**
 * Rows typed in the main window, computed by FunctionManager on its compute thread.
 */
class FunctionManagerTest {

    @BeforeAll
    static void start() {
        TestApp.start();
    }

    @BeforeEach
    void newSheet() {
        TestApp.newSheet();
    }

    static TextField field(EquationPanel row) {
        return TestApp.fx(() -> (TextField) row.lookup("#eqTextField1"));
    }

    /**
     * Types into the row as a user does: the row becomes current, then its text changes.
     */
    static void type(EquationPanel row, String text) {
        TestApp.fxRun(() -> {
            FunctionManager.getInstance().setCurrentEqPanel(row);
            field(row).setText(text);
        });
    }

    static EquationPanel row(int i) {
        return TestApp.fx(() -> FunctionManager.getInstance().getEqPanels().get(i));
    }

    private static <T> T lookup(String id) {
        return TestApp.fx(() -> (T) MainApplication.getStage().getScene().lookup(id));
    }

    @Test
    void aRowShowsItsResultInTheRowAndTheResultArea() {
        type(row(0), "2+3*4");
        assertEquals("14", TestApp.await(() -> row(0).getEqResultText(), "14"));
        TextArea resultArea = lookup("#resultTextArea");
        assertEquals("14", TestApp.await(() -> TestApp.fx(resultArea::getText), "14"));

        type(row(0), "2+");
        assertTrue(TestApp.awaitUntil(() -> row(0).getEqResultText(), r -> r.startsWith("Missing")).startsWith("Missing right side"));
    }

    @Test
    void laterRowsUseWhatEarlierRowsDefine() {
        type(row(0), "a=5");
        TestApp.await(() -> FunctionManager.getInstance().getEqPanels().size(), 2);
        type(row(1), "f(x)=x^2");
        TestApp.await(() -> FunctionManager.getInstance().getEqPanels().size(), 3);
        type(row(2), "f(a)+1");
        assertEquals("26", TestApp.await(() -> row(2).getEqResultText(), "26"));
    }

    @Test
    void enterOnAnUnknownNameInsertsItsDeclarationAbove() {
        type(row(0), "b+1");
        TestApp.fxRun(() -> field(row(0)).fireEvent(new ActionEvent()));
        assertEquals("b=", TestApp.await(() -> row(0).getEqTextCurrent(), "b="));
        assertEquals("b+1", row(1).getEqTextCurrent());
    }

    @Test
    void theRefreshToggleCancelsARunningComputationAndRecomputes() {
        ToggleButton refresh = lookup("#refresh");
        type(row(0), "2=sin(x)");
        assertEquals("...", TestApp.await(() -> row(0).getEqResultText(), "..."));
        assertEquals(true, TestApp.await(() -> TestApp.fx(refresh::isSelected), true));
        TestApp.fxRun(refresh::fire);
        assertEquals(false, TestApp.await(() -> TestApp.fx(refresh::isSelected), false));
        // the row is left without a result, or apfloat's own "Interrupted"
        String cancelled = TestApp.awaitUntil(() -> row(0).getEqResultText(), r -> !r.equals("..."));
        assertTrue(cancelled.isEmpty() || cancelled.equals("Interrupted"), cancelled);

        // the row's text changes without computing, then the toggle recomputes it
        TestApp.fxRun(() -> row(0).setEqText(1, "1+1"));
        TestApp.fxRun(refresh::fire);
        assertEquals("2", TestApp.await(() -> row(0).getEqResultText(), "2"));
        Label status = lookup("#statusLabel");
        assertTrue(TestApp.awaitUntil(() -> TestApp.fx(status::getText), t -> t.startsWith("Time = ")).startsWith("Time = "));
    }
}
