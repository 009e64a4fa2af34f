package soltevan.calculator.math;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.LinkedList;
import java.util.Map;

import soltevan.calculator.gui.EquationPanel;
import soltevan.calculator.gui.MainPanel;
import soltevan.calculator.util.Config;
import soltevan.calculator.util.Util;

/**
 * Finds the roots of an equation, whose expression is "right side - (left side)", in the range
 * and step size Config gives: each zero or sign change of the scan is refined by bisection to the
 * library's precision.
 *
 * @param <T> Type associated with MathLib
 */
public class EquationSolver<T extends Number> {

    /**
     * Set from outside before solve is used.
     */
    private static EquationSolver<? extends Number> instance;

    public static void setInstance(EquationSolver<? extends Number> instance) {
        EquationSolver.instance = instance;
    }

    public static EquationSolver<? extends Number> getInstance() {
        return instance;
    }

    private Evaluator<T> evaluator;
    private MathLib<T> math;

    @SuppressWarnings("unchecked")
    public LinkedList<Number> solve(MathExpression equation, String varName, EquationPanel panel) {
        evaluator = (Evaluator<T>) Evaluator.getInstance();
        math = (MathLib<T>) evaluator.getMath();
        Config config = Config.getInstance();
        BigDecimal from = config.getSolveEquationRangeFrom();
        BigDecimal step = config.getSolveEquationStepSize();
        // Range -10 to 10 with step 0.5 gives 40 steps, so 41 points. CEILING makes the last point
        // reach or pass the end of the range.
        int steps = config.getSolveEquationRangeTo().subtract(from).divide(step, 0, RoundingMode.CEILING).intValue();

        LinkedList<Number> solutions = new LinkedList<>();
        // The maximum is steps + 1, one for each point of the loop.
        MainPanel.getInstance().initProgressBar(true, "Solving for " + varName + "...", steps + 1);
        try {
            T prevX = null;
            T prevY = null;
            for (int i = 0; i <= steps; i++) {
                // Throws CancelException. The finally block still removes the variable and the
                // progress bar.
                BigMath.checkThread();
                MainPanel.getInstance().progress();
                // Each x is from + i*step rather than a running sum, so the error does not
                // accumulate.
                T x = math.createNumber(from.add(step.multiply(BigDecimal.valueOf(i))));
                T y = valueAt(equation, varName, x);
                if (y != null) {
                    // An exact zero is taken as it is. At the next point sign(prevY) is 0, so the
                    // same root is not bracketed again.
                    if (sign(y) == 0) {
                        solutions.add(x);
                    } else if (prevY != null && sign(prevY) == -sign(y)) {
                        T root = refine(equation, varName, prevX, prevY, x, y);
                        if (root != null) {
                            solutions.add(root);
                        }
                    }
                }
                prevX = x;
                prevY = y;
            }
        } finally {
            // valueAt puts varName into the shared table. It is removed even on cancel or error.
            evaluator.getVarTable().remove(varName);
            MainPanel.getInstance().initProgressBar(false, "", 1);
        }

        StringBuilder result = new StringBuilder(varName + " = ");
        for (Number solution : solutions) {
            // A comma goes before every solution except the first.
            result.append(solution == solutions.getFirst() ? "" : ", ").append(Util.roundCalResult(solution));
        }
        equation.setResultText(result.toString());
        return solutions;
    }

    /**
     * Bisects [a, b], across which the value changes sign, until the midpoint no longer moves.
     *
     * @return the root, or null when the sign change is a pole (the value grows instead)
     */
    private T refine(MathExpression equation, String varName, T a, T ya, T b, T yb) {
        T two = math.createNumber(BigDecimal.valueOf(2));
        // Each halving gains about 0.3 decimal digits, so four per digit suffice. Precision 34
        // gives 146 iterations.
        int maxIterations = Config.getInstance().getMathContext().getPrecision() * 4 + 10;
        T mid = a;
        T yMid = ya;
        for (int i = 0; i < maxIterations; i++) {
            BigMath.checkThread();
            T next = math.divide(math.add(a, b), two);
            // Once the midpoint equals an end, the library cannot resolve the interval any
            // further.
            if (next.equals(a) || next.equals(b)) {
                break;
            }
            mid = next;
            yMid = valueAt(equation, varName, mid);
            if (yMid == null) {
                return null;
            }
            if (sign(yMid) == 0) {
                break;
            } else if (sign(yMid) == sign(ya)) {
                a = mid;
            } else {
                b = mid;
            }
        }
        // Near a root, |y| falls below both end values. Across a pole such as 1/x from -0.5 to
        // 0.5, the ends give -2 and 2 while the middle grows.
        boolean pole = math.abs(yMid).doubleValue() > Math.min(math.abs(ya).doubleValue(), math.abs(yb).doubleValue());
        return pole ? null : mid;
    }

    /**
     * @return the equation's value with varName bound to x, or null where it has none
     */
    private T valueAt(MathExpression equation, String varName, T x) {
        Map<String, T> varTable = evaluator.getVarTable();
        // Replaces any variable of the same name until solve removes it.
        varTable.put(varName, x);
        try {
            return evaluator.evaluate(equation, false);
        } catch (NAResultException | ArithmeticException e) {
            return null;
        }
    }

    private int sign(T value) {
        return math.signum(value).intValue();
    }
}
