/*
 * Checks solver outcomes as the GUI shows them: each case types an equation into a fresh sheet's
 * first row and reads back the row's result text once solving ends.
 */
package soltevan.calculator.math;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import soltevan.calculator.TestApp;
import soltevan.calculator.gui.GuiDriver;

class EquationSolverTest {

    @BeforeAll
    static void start() {
        TestApp.start();
    }

    /**
     * Solves the equation in a new sheet's only row.
     */
    private static String solve(String equation) {
        TestApp.newSheet();
        GuiDriver.type(0, equation);
        // Null or "..." means the row isn't solved yet, so polling goes on.
        return TestApp.awaitUntil(() -> GuiDriver.rows().get(0).getEqResultText(), r -> r != null && !r.equals("..."));
    }

    @Test
    void bothRootsAreFoundInTheRange() {
        String result = solve("x^2=2");
        // Both roots of x^2=2, ±√2, must match to 20 decimals, negative root first; further digits
        // may follow.
        assertTrue(result.matches("x = -1\\.41421356237309504880\\d*, 1\\.41421356237309504880\\d*"), result);
    }

    @Test
    void poleNoVariableAndTooManyVariables() {
        assertEquals("No solution in this range", solve("1/x=0"));
        assertEquals("No variable in equation to solve for.", solve("2=2"));
        assertEquals("Too many variables in equation. Can only solve for one variable.", solve("x+y=2"));
    }
}
