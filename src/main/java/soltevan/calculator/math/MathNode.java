/*
 * Holds one piece of an equation: its text, an optional literal value, children paired with
 * operator codes, an optional FuncInfo and flags for a minus, a percent sign and a factorial.
 * addChild appends to both lists at once, so child i and operator i share an index. The getters
 * return the live lists, so code that adds to a list directly must keep the two lists the same
 * length.
 */
package soltevan.calculator.math;

import java.util.ArrayList;

/**
 * A node of the parse tree MathExpression builds and Evaluator walks. Child i is followed by
 * operator i; a one-child node holds a built-in function code as its only operator.
 */
public class MathNode {
    private final String equationStr;
    /**
     * Null unless the five-argument constructor is given a value, since the other two constructors
     * pass null.
     */
    private final Number value;
    private final ArrayList<MathNode> children = new ArrayList<>();
    private final ArrayList<Byte> operators = new ArrayList<>();
    private FuncInfo functions;
    /**
     * Unlike the text and value, which are fixed at construction, the three flags can be changed
     * later through their setters.
     */
    private boolean negate;
    private boolean percentage;
    private boolean factorial;

    public MathNode(String equationStr) {
        this(equationStr, false, false, false, null);
    }

    public MathNode(String equationStr, boolean negate, boolean percentage, boolean factorial) {
        this(equationStr, negate, percentage, factorial, null);
    }

    public MathNode(String equationStr, boolean negate, boolean percentage, boolean factorial, Number value) {
        this.equationStr = equationStr;
        this.negate = negate;
        this.percentage = percentage;
        this.factorial = factorial;
        this.value = value;
    }

    public void addChild(MathNode child, Byte operator) {
        children.add(child);
        operators.add(operator);
    }

    public ArrayList<MathNode> getChildren() {
        return children;
    }

    public ArrayList<Byte> getOperators() {
        return operators;
    }

    public Number getValue() {
        return value;
    }

    public String getEquationStr() {
        return equationStr;
    }

    public FuncInfo getFunctions() {
        return functions;
    }

    public void setFunctions(FuncInfo functions) {
        this.functions = functions;
    }

    public boolean isNegate() {
        return negate;
    }

    public void setNegate(boolean negate) {
        this.negate = negate;
    }

    public boolean isPercentage() {
        return percentage;
    }

    public void setPercentage(boolean percentage) {
        this.percentage = percentage;
    }

    public boolean isFactorial() {
        return factorial;
    }

    public void setFactorial(boolean factorial) {
        this.factorial = factorial;
    }

    @Override
    public String toString() {
        // Prints as the text it was built from, which makes trees readable in debug output.
        return equationStr;
    }
}
