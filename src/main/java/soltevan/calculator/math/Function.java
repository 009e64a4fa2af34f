/*
 * Holds the parsed equations of one EquationPanel row by field number 1 to 3. Whether the row is
 * evaluated comes from the panel's isEqCheck, while the previous-equation flag and the result text
 * come from field 1 alone.
 */
package soltevan.calculator.math;

import soltevan.calculator.gui.EquationPanel;

/**
 * The parsed equations of one EquationPanel row, fields 1 to 3.
 */
public class Function {
    private final EquationPanel eqPanel;
    private final MathExpression[] equations = new MathExpression[3];

    public Function(EquationPanel eqPanel) {
        this.eqPanel = eqPanel;
    }

    public EquationPanel getEqPanel() {
        return eqPanel;
    }

    /**
     * Field numbers start at 1, so field 1 is slot 0, and an index of 0 or 4 throws
     * ArrayIndexOutOfBoundsException.
     */
    public MathExpression getEquation(int index) {
        return equations[index - 1];
    }

    public void setEquation(int index, MathExpression equation) {
        equations[index - 1] = equation;
    }

    public boolean isEvaluate() {
        return eqPanel.isEqCheck();
    }

    public boolean isUsingPreviousEquation() {
        return equations[0] != null && equations[0].isUsingPreviousEquation();
    }

    /**
     * An empty field 1, or one with no result yet, gives "" rather than null.
     */
    public String getResultStr() {
        String result = equations[0] == null ? null : equations[0].getResultStr();
        return result == null ? "" : result;
    }
}
