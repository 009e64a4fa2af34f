/*
 * Evaluates parsed expression trees of MathNode values through a pluggable MathLib<T>, keeping a
 * variable table and a function table that persist across evaluations. The public evaluate first
 * runs evaluateAllFunctions, which walks the tree with an explicit stack, computes every
 * user-function call and stores each result in that call's FuncInfo cache. The recursive evaluate
 * then computes the tree bottom-up and reads those cached results at function nodes instead of
 * descending into function bodies. Leaf names are resolved from the call's parameter map, then the
 * variable table, then library functions, and trigonometric values are converted to or from the
 * configured angle unit.
 */
package soltevan.calculator.math;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Stack;

import soltevan.calculator.util.Config;
import soltevan.calculator.util.LibraryDB;
import soltevan.calculator.util.LibraryInfo;

/**
 * BigMath evaluator
 *
 * @param <T> Type associated with MathLib
 */
public class Evaluator<T extends Number> {
    /**
     * Angle-unit codes compared against Config's angle unit; radian, or any other value, leaves
     * angles unconverted in both getRadianAngle and getDisplayAngle.
     */
    public static final int ANGLE_RADIAN = 2, ANGLE_DEGREE = 1, ANGLE_GRADIAN = 3;

    /**
     * Used to keep track of the nested function calls
     */
    private class FunctionStackElement {
        /**
         * The function-call node whose result this stack entry must compute.
         */
        public final MathNode node;
        /**
         * Argument bindings of the scope the call appears in; null for calls found at the top
         * level of the evaluated expression.
         */
        public final Map<String, T> functionParameters;
        /**
         * Chosen once per entry, so conditions are not evaluated again when the entry is revisited
         * after its inner calls have been computed.
         */
        public MathExpression functionWithTrueCondition;

        public FunctionStackElement(MathNode node, Map<String, T> functionParameters) {
            this.node = node;
            this.functionParameters = functionParameters;
        }

        @Override
        public String toString() {
            return node.toString() + " <- " + functionParameters;
        }
    }


    /**
     * Evaluator used through getInstance, for example by FunctionManager; it stays null until
     * setInstance is called.
     */
    private static Evaluator<? extends Number> instance;

    public static void setInstance(Evaluator<? extends Number> instance) {
        Evaluator.instance = instance;
    }

    public static Evaluator<? extends Number> getInstance() {
        return instance;
    }

    /**
     * Holds values from variable definitions and the previous result under "~";
     * FunctionManager.calculateAll clears it before recomputing every panel.
     */
    private final Map<String, T> varTable = new HashMap<>();
    /**
     * Also cleared by FunctionManager.calculateAll together with the variable table.
     */
    private final Map<String, FuncInfo> funcTable = new HashMap<>();
    private final MathLib<T> math;

    public Map<String, T> getVarTable() {
        return varTable;
    }

    public Map<String, FuncInfo> getFuncTable() {
        return funcTable;
    }

    public Evaluator(MathLib<T> math) {
        this.math = math;
    }

    /**
     * Raw cast lets callers that do not know T use the library with plain Number arguments.
     */
    public MathLib<Number> getMath() {
        return (MathLib) math;
    }

    public BigDecimal evaluateToBigDecimal(MathExpression mathExpression, boolean saveAsPrevResult) throws NAResultException {
        return math.toBigDecimal(evaluate(mathExpression, saveAsPrevResult));
    }

    /**
     * The function pass must run first: the recursive evaluate only reads FuncInfo caches, and a
     * cache miss there becomes an NAResultException. A null result leaves both tables untouched;
     * otherwise it may be stored as "~" and under the expression's name when it defines a
     * variable.
     */
    public T evaluate(MathExpression mathExpression, boolean saveAsPrevResult) throws NAResultException {
        evaluateAllFunctions(mathExpression.getExpression(), null);
        T result = evaluate(mathExpression.getExpression(), null);
        if (result != null) {
            if (saveAsPrevResult) {
                varTable.put("~", result);
            }
            if (mathExpression.isVariable()) {
                varTable.put(mathExpression.getName(), result);
            }
        }
        return result;
    }

    /**
     * paramTable is null at the top level and holds argument bindings inside a function body.
     * Nodes with several children are folded left to right, operator i-1 combining the running
     * value with child i: children 8, 2, 3 under case 11 give (8-2)-3 = 3. Postfix flags apply
     * afterwards in the order factorial, percentage, negation, so 5 with all three gives
     * -(120/100) = -1.2.
     */
    private T evaluate(MathNode root, Map<String, T> paramTable) throws NAResultException {
        if (root == null) {
            throw new NAResultException();
        }
        T val = null;
        if (root.getChildren().isEmpty()) {
            if (root.getValue() != null) {
                val = (T) root.getValue();
            } else {
                // look for the value in the variable table
                if (paramTable != null) {
                    // Parameters are looked up before the variable table, so an argument shadows a
                    // global variable of the same name.
                    val = paramTable.get(root.getEquationStr());
                }
                if (val == null) {
                    val = varTable.get(root.getEquationStr());
                }
                // look if it matches any function with no param
                if (val == null) {
                    // Last resort: a library entry whose text after the first '=' is parsed and
                    // evaluated as its own expression, with saveAsPrevResult false so "~" keeps
                    // its value.
                    LibraryInfo function = LibraryDB.getInstance().getFunction(root.getEquationStr());
                    if (function != null) {
                        val = evaluate(new MathExpression(function.getFunctions().substring(function.getFunctions().indexOf('=') + 1)), false);
                    }
                }
                if (val == null) {
                    throw new NAResultException("Missing value for '" + root.getEquationStr() + "' variable!");
                }
            }
        } else {
            // The first child is always evaluated; for a single-child node it is the operand or
            // the first argument.
            MathNode child = root.getChildren().get(0);
            val = evaluate(child, paramTable);
            if (root.getChildren().size() == 1) {
                // function
                if (root.getFunctions() != null) {
                    FuncInfo funcInfo = root.getFunctions();
                    // Parameter names come from the first definition only; the first parameter
                    // takes the already evaluated child, and each further one takes child's i-th
                    // sub-node.
                    MathExpression func = funcInfo.getFunctions().get(0);
                    Map<String, T> newParamTable = new HashMap<>();
                    newParamTable.put(func.getParamList().get(0), val);
                    for (int i = 1; i < func.getParamList().size(); i++) {
                        newParamTable.put(func.getParamList().get(i), evaluate(child.getChildren().get(i), paramTable));
                    }
                    // The value must already be in the cache that evaluateAllFunctions filled for
                    // exactly these argument values; otherwise the call has no result.
                    val = funcInfo.getCache(newParamTable);
                    if (val == null) {
                        throw new NAResultException();
                    }
                }
                // operation
                else if (root.getOperators().get(0) != null) {
                    T bigResult = null;
                    switch (root.getOperators().get(0)) {
                        case 37: {
                            bigResult = math.abs(val);
                            break;
                        }
                        case 31: {
                            // Inverse functions yield radians and are converted to the display
                            // unit, while forward functions convert their argument to radians
                            // first.
                            bigResult = getDisplayAngle(math.acos(val));
                            break;
                        }
                        case 30: {
                            bigResult = getDisplayAngle(math.asin(val));
                            break;
                        }
                        case 33: {
                            bigResult = getDisplayAngle(math.atan(val));
                            break;
                        }
                        case 32: {
                            // Like max, min and the two-argument root, atan2 reads its two
                            // arguments from the child's own sub-nodes rather than from val.
                            bigResult = getDisplayAngle(math.atan2(evaluate(child.getChildren().get(0), paramTable), evaluate(child.getChildren().get(1), paramTable)));
                            break;
                        }
                        case 40: {
                            bigResult = math.ceiling(val);
                            break;
                        }
                        case 53: {
                            bigResult = math.cos(getRadianAngle(val));
                            break;
                        }
                        case 48: {
                            bigResult = math.cosh(val);
                            break;
                        }
                        case 34: {
                            bigResult = math.exp(val);
                            break;
                        }
                        case 41: {
                            bigResult = math.floor(val);
                            break;
                        }
                        case 50: {
                            // The sign is dropped before the integer part is subtracted, so the
                            // result is taken from the absolute value.
                            T abs = math.abs(val);
                            bigResult = math.subtract(abs, math.integer(abs));
                            break;
                        }
                        case 127: {
                            bigResult = val;
                            break;
                        }
                        case 44: {
                            bigResult = math.integer(val);
                            break;
                        }
                        case 35: {
                            // Base-10 logarithm through the two-argument log; the case below uses
                            // the one-argument form.
                            bigResult = math.log(val, math.ten());
                            break;
                        }
                        case 36: {
                            bigResult = math.log(val);
                            break;
                        }
                        case 42: {
                            T v1 = evaluate(child.getChildren().get(0), paramTable);
                            T v2 = evaluate(child.getChildren().get(1), paramTable);
                            bigResult = math.max(v1, v2);
                            break;
                        }
                        case 43: {
                            T v1 = evaluate(child.getChildren().get(0), paramTable);
                            T v2 = evaluate(child.getChildren().get(1), paramTable);
                            bigResult = math.min(v1, v2);
                            break;
                        }
                        case 38: {
                            T v1 = evaluate(child.getChildren().get(0), paramTable);
                            T v2 = evaluate(child.getChildren().get(1), paramTable);
                            // The two arguments are passed to root in the reverse order of their
                            // appearance.
                            bigResult = math.root(v2, v1);
                            break;
                        }
                        case 39: {
                            bigResult = math.root(val, math.createNumber(BigDecimal.valueOf(2)));
                            break;
                        }
                        case 51: {
                            // The operand is evaluated above but not used here.
                            bigResult = math.random();
                            break;
                        }
                        case 45: {
                            bigResult = math.round(val);
                            break;
                        }
                        case 46: {
                            bigResult = math.signum(val);
                            break;
                        }
                        case 52: {
                            bigResult = math.sin(getRadianAngle(val));
                            break;
                        }
                        case 47: {
                            bigResult = math.sinh(val);
                            break;
                        }
                        case 55: {
                            bigResult = math.sqrt(val);
                            break;
                        }
                        case 54: {
                            bigResult = math.tan(getRadianAngle(val));
                            break;
                        }
                        case 49: {
                            bigResult = math.tanh(val);
                            break;
                        }
                    }
                    val = bigResult;
                }
            } else {
                for (int i = 1; i < root.getChildren().size(); i++) {
                    T child_i = evaluate(root.getChildren().get(i), paramTable);
                    switch (root.getOperators().get(i - 1)) {
                        case 10: {
                            val = math.add(val, child_i);
                            break;
                        }
                        case 11: {
                            val = math.subtract(val, child_i);
                            break;
                        }
                        case 12: {
                            val = math.multiply(val, child_i);
                            break;
                        }
                        case 13: {
                            val = math.divide(val, child_i);
                            break;
                        }
                        case 14: {
                            boolean usedRoot = false;
                            try {
                                // check if it is of the form x^(1/r) = r-root(x)
                                MathNode divChild = root.getChildren().get(i);
                                // Matches a right operand shaped as 1 divided by something, so
                                // x^(1/r) is computed by root instead of pow: 8^(1/3) becomes
                                // root(8, 3) = 2.
                                if (divChild.getChildren().size() == 2 && divChild.getOperators().get(0) == 13 && divChild.getChildren().get(0).getValue().equals(BigDecimal.ONE)) {
                                    usedRoot = true;
                                    val = (T) ((MathLib) math).root(val, divChild.getChildren().get(1).getValue());
                                }
                            } catch (RuntimeException e) {
                                if (usedRoot) {
                                    throw e;
                                }
                            }
                            // no matching: case x^(1/r)
                            if (!usedRoot) {
                                val = math.pow(val, child_i);
                            }
                            break;
                        }
                        case 15: {
                            // Comparisons use double values and yield one for true and zero for
                            // false, so the result can feed further arithmetic or a function
                            // condition.
                            boolean bool = val.doubleValue() >= child_i.doubleValue();
                            val = bool ? math.one() : math.zero();
                            break;
                        }
                        case 16: {
                            boolean bool = val.doubleValue() > child_i.doubleValue();
                            val = bool ? math.one() : math.zero();
                            break;
                        }
                        case 17: {
                            boolean bool = val.doubleValue() <= child_i.doubleValue();
                            val = bool ? math.one() : math.zero();
                            break;
                        }
                        case 18: {
                            boolean bool = val.doubleValue() != child_i.doubleValue();
                            val = bool ? math.one() : math.zero();
                            break;
                        }
                        case 19: {
                            boolean bool = val.doubleValue() < child_i.doubleValue();
                            val = bool ? math.one() : math.zero();
                            break;
                        }
                        case 20: {
                            boolean bool = val.doubleValue() == child_i.doubleValue();
                            val = bool ? math.one() : math.zero();
                            break;
                        }
                        case 21: {
                            // Each operand counts as true only when at least 1.0: 0.5 and 2 give
                            // zero, while 1 and 3 give one.
                            boolean bool = val.doubleValue() >= 1.0 && child_i.doubleValue() >= 1.0;
                            val = bool ? math.one() : math.zero();
                            break;
                        }
                        case 22: {
                            // One operand of at least 1.0 suffices: 0 and 1 give one.
                            boolean bool = val.doubleValue() >= 1.0 || child_i.doubleValue() >= 1.0;
                            val = bool ? math.one() : math.zero();
                            break;
                        }
                    }
                }
            }
        }
        if (root.isFactorial()) {
            val = math.factorial(val);
        }
        if (root.isPercentage()) {
            val = math.divide(val, math.createNumber(BigDecimal.valueOf(100)));
        }
        if (root.isNegate()) {
            val = math.neg(val);
        }
        return val;
    }

    /**
     * Converts a user-unit angle to radians before sin, cos or tan, e.g. 90 degrees becomes
     * 90*pi/180 = pi/2 and 200 gradians becomes pi.
     */
    private T getRadianAngle(T value) {
        switch (Config.getInstance().getAngleUnit()) {
            case ANGLE_DEGREE: {
                value = math.divide(math.multiply(value, math.pi()), math.createNumber(BigDecimal.valueOf(180)));
                break;
            }
            case ANGLE_GRADIAN: {
                value = math.divide(math.multiply(value, math.pi()), math.createNumber(BigDecimal.valueOf(200)));
                break;
            }
        }
        return value;
    }

    /**
     * Converts a radian result into the user's unit, e.g. pi/2 becomes 90 in degree mode or 100 in
     * gradian mode.
     */
    private T getDisplayAngle(T value) {
        if (Config.getInstance().getAngleUnit() == ANGLE_DEGREE) {
            value = math.divide(math.multiply(value, math.createNumber(BigDecimal.valueOf(180))), math.pi());
        } else if (Config.getInstance().getAngleUnit() == ANGLE_GRADIAN) {
            value = math.divide(math.multiply(value, math.createNumber(BigDecimal.valueOf(200))), math.pi());
        }
        return value;
    }

    /**
     * Evaluates all function calls of the expression iteratively and caches their results
     */
    private void evaluateAllFunctions(MathNode expression, Map<String, T> paramTable) {
        Stack<FunctionStackElement> functionsStack = new Stack<>();

        // Calls are pushed parent before children, so the innermost calls sit on top of the stack
        // and are handled first.
        extractAllFunctions(expression, paramTable, functionsStack);

        while (!functionsStack.isEmpty()) {
            BigMath.checkThread();
            // Peek rather than pop, because the entry must stay below any inner calls pushed for
            // it until its own result is cached.
            FunctionStackElement functionStackElement = functionsStack.lastElement();
            MathNode root = functionStackElement.node;
            Map<String, T> param = functionStackElement.functionParameters;

            FuncInfo funcInfo = root.getFunctions();
            Map<String, T> newParamTable = extractParameters(root, param);
            // Already cached for these arguments, for instance the same call appearing twice, so
            // there is nothing to compute.
            if (funcInfo.getCache(newParamTable) != null) {
                functionsStack.pop();
                continue;
            }

            // if the value of condition is undefined, find out which equation to evaluate, once per function
            if (functionStackElement.functionWithTrueCondition == null) {
                // Definitions are tried in order: the first without a condition, or whose
                // condition evaluates to a nonzero integer, is used, and a condition that fails to
                // evaluate counts as false. Function calls inside a condition are computed by a
                // nested pass with the call's arguments before the condition is read.
                for (MathExpression func : funcInfo.getFunctions()) {
                    if (func.getCondition() == null) {
                        functionStackElement.functionWithTrueCondition = func;
                        break;
                    }
                    try {
                        // extract all functions used in conditions
                        evaluateAllFunctions(func.getCondition(), newParamTable);

                        // evaluate condition
                        if (evaluate(func.getCondition(), newParamTable).intValue() != 0) {
                            functionStackElement.functionWithTrueCondition = func;
                            break;
                        }
                    } catch (NAResultException ignore) {
                    }
                }
            }

            // No definition applies to these arguments, or the chosen one has no body.
            if (functionStackElement.functionWithTrueCondition == null) {
                throw new NAResultException();
            }
            if (functionStackElement.functionWithTrueCondition.getExpression() == null) {
                throw new NAResultException();
            }

            int size = functionsStack.size();
            // If pushing the body's calls adds nothing, all of them are cached and the body can be
            // evaluated now. Otherwise this entry is revisited later: for f(3) with body f(2)+1,
            // f(2) is pushed and computed first, then f(3) finds it cached, pushes nothing and
            // caches its own result.
            extractAllFunctions(functionStackElement.functionWithTrueCondition.getExpression(), newParamTable, functionsStack);
            if (functionsStack.size() == size) {
                funcInfo.addCache(newParamTable, evaluate(functionStackElement.functionWithTrueCondition.getExpression(), newParamTable));
                functionsStack.pop();
            }
        }
    }

    /**
     * Evaluates the arguments of the function call 'root' and stores them into a map by parameter name
     *
     * @param root  the FuncInfo's MathNode object
     * @param param previous param that 'root' resides; param[0] = x, param[1] = y, ...
     * @return a new parameter map for functions, or null if an argument cannot be evaluated
     */
    public Map<String, T> extractParameters(MathNode root, Map<String, T> param) {
        Map<String, T> newParamTable = new HashMap<>();
        FuncInfo funcInfo = root.getFunctions();
        ArrayList<String> paramList = funcInfo.getFunctions().get(0).getParamList();
        ArrayList<MathNode> paramNode;
        // A single-parameter call holds its argument as its own child; with more parameters, the
        // arguments are the sub-nodes of its single child.
        if (paramList.size() == 1) {
            paramNode = root.getChildren();
        } else {
            paramNode = root.getChildren().get(0).getChildren();
        }
        try {
            for (int i = 0; i < paramList.size(); i++) {
                newParamTable.put(paramList.get(i), evaluate(paramNode.get(i), param));
            }
        } catch (NAResultException ignore) {
            // Any failing argument makes the whole map null instead of propagating the error.
            return null;
        }
        return newParamTable;
    }

    /**
     * Pre-order walk that pushes each function-call node, then visits its children, so calls
     * inside arguments end up above the call. At the top level every call is pushed; inside a
     * parameter scope, calls already cached for their argument values are skipped, which is how
     * evaluateAllFunctions detects that a body is ready.
     */
    private void extractAllFunctions(MathNode node, Map<String, T> paramTable, Stack<FunctionStackElement> store) {
        if (node == null) {
            return;
        }
        if (node.getFunctions() != null
                && (paramTable == null || node.getFunctions().getCache(extractParameters(node, paramTable)) == null)) {
            store.push(new FunctionStackElement(node, paramTable));
        }
        for (MathNode child : node.getChildren()) {
            extractAllFunctions(child, paramTable, store);
        }
    }
}
