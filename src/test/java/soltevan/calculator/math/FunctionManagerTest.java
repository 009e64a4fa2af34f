package soltevan.calculator.math;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static soltevan.calculator.gui.GuiDriver.node;
import static soltevan.calculator.gui.GuiDriver.rows;
import static soltevan.calculator.gui.GuiDriver.texts;
import static soltevan.calculator.gui.GuiDriver.type;

import java.util.List;

import javafx.event.ActionEvent;
import javafx.scene.control.Label;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.control.ToggleButton;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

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
        // A fresh sheet for each test keeps rows and their definitions from reaching other tests.
        TestApp.newSheet();
    }

    private static EquationPanel row(int i) {
        return rows().get(i);
    }

    @Test
    void aRowShowsItsResultInTheRowAndTheResultArea() {
        type(0, "2+3*4");
        // The row is computed on the compute thread, so its result is awaited, not read at once.
        assertEquals("14", TestApp.await(() -> row(0).getEqResultText(), "14"));
        TextArea resultArea = node("#resultTextArea");
        assertEquals("14", TestApp.await(() -> TestApp.fx(resultArea::getText), "14"));

        type(0, "(-2^2)%");
        assertEquals("-0.04", TestApp.await(() -> row(0).getEqResultText(), "-0.04"));

        type(0, "2+");
        // A syntax error shows its message in the row instead of a value.
        assertTrue(TestApp.awaitUntil(() -> row(0).getEqResultText(), r -> r.startsWith("Missing")).startsWith("Missing right side"));
    }

    @Test
    void laterRowsUseWhatEarlierRowsDefine() {
        type(0, "a=5");
        // Typing into the last row appends an empty one; waiting for the count makes sure row 1
        // exists before typing into it.
        TestApp.await(() -> FunctionManager.getInstance().getEqPanels().size(), 2);
        type(1, "f(x)=x^2");
        TestApp.await(() -> FunctionManager.getInstance().getEqPanels().size(), 3);
        type(2, "f(a)+1");
        assertEquals("26", TestApp.await(() -> row(2).getEqResultText(), "26"));
    }

    /**
     * Enter inserts the declarations of its own row only, not those of other rows' unknown names.
     */
    @Test
    void enterOnAnUnknownNameInsertsItsDeclarationAbove() {
        type(0, "c*2");
        type(1, "b+1");
        // Firing the field's action stands for pressing Enter in it.
        TestApp.fxRun(() -> ((TextField) node(row(1), "#eqTextField1")).fireEvent(new ActionEvent()));
        assertEquals("b=", TestApp.await(() -> row(1).getEqTextCurrent(), "b="));
        // The new row goes directly above, so "b+1" moves to index 2 and the empty last row stays
        // last.
        assertEquals(List.of("c*2", "b=", "b+1", ""), texts());
    }

    /**
     * A number or an expression before a bracket on the left of = makes an equation to solve; a
     * name before it declares a function.
     */
    @Test
    void onlyANameBeforeABracketDeclaresAFunction() {
        type(0, "2(x+1)=4");
        assertEquals("x = 1", TestApp.await(() -> row(0).getEqResultText(), "x = 1"));
        // A bracket with nothing before it also makes an equation, not a definition.
        type(0, "(x+1)=3");
        assertEquals("x = 2", TestApp.await(() -> row(0).getEqResultText(), "x = 2"));
        type(0, "f(x)=x^2");
        assertEquals("Function Defined.", TestApp.await(() -> row(0).getEqResultText(), "Function Defined."));
    }

    /**
     * A cancel ends the whole recompute, also while apfloat itself is working: the rows below
     * the cancelled one are not computed.
     */
    @Test
    void theRefreshToggleCancelsARunningComputationAndRecomputes() {
        ToggleButton refresh = node("#refresh");
        type(0, "1");
        type(1, "2");
        assertEquals("2", TestApp.await(() -> row(1).getEqResultText(), "2"));
        // the rows' texts change without computing, then the toggle recomputes them all
        TestApp.fxRun(() -> {
            // 30000!/30000! is just 1 but is slow to compute, which keeps the run busy long enough
            // to cancel.
            row(0).setEqText(1, "x+30000!/30000!=3");
            row(1).setEqText(1, "y+30000!/30000!=3");
            refresh.fire();
        });
        assertEquals("...", TestApp.await(() -> row(0).getEqResultText(), "..."));
        assertEquals(true, TestApp.await(() -> TestApp.fx(refresh::isSelected), true));
        // Firing the selected toggle again cancels the run.
        TestApp.fxRun(refresh::fire);
        // The cancelled row is left empty. Row 1 keeps its old result 2 because it was never
        // recomputed.
        assertEquals("", TestApp.awaitUntil(() -> row(0).getEqResultText(), r -> !r.equals("...")));
        assertEquals("2", row(1).getEqResultText());
        assertFalse(TestApp.fx(refresh::isSelected));
        Label status = node("#statusLabel");
        // The elapsed time is still shown after a cancel.
        assertTrue(TestApp.awaitUntil(() -> TestApp.fx(status::getText), t -> t.startsWith("Time = ")).startsWith("Time = "));

        TestApp.fxRun(() -> {
            row(0).setEqText(1, "1+1");
            row(1).setEqText(1, "2");
            refresh.fire();
        });
        // After a cancel the toggle recomputes normally.
        assertEquals("2", TestApp.await(() -> row(0).getEqResultText(), "2"));
    }
}
