/*
 * Keeps one Function per EquationPanel and turns each panel's text into a result shown in the
 * panel and, for the focused panel, in the main result text area. A calculation parses the text
 * into a MathExpression, then reports a function definition, solves an equation for its single new
 * variable with EquationSolver, or evaluates it with the shared Evaluator while saving the result
 * as the previous result. Failures become tooltip and result messages, and cancellation is
 * rethrown. calculateAll clears the evaluator's tables and recomputes all checked panels in list
 * order, so definitions made in earlier panels are visible to later ones; its three-argument form
 * runs this work on a ComputeThread.
 */
package soltevan.calculator.math;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

import javafx.application.Platform;
import javafx.scene.control.TextArea;

import org.apfloat.ApfloatInterruptedException;

import soltevan.calculator.gui.EquationPanel;
import soltevan.calculator.gui.Keyboard;
import soltevan.calculator.gui.MainPanel;
import soltevan.calculator.util.License;
import soltevan.calculator.util.Statistics;
import soltevan.calculator.util.Util;

/**
 * Check whether the literal equations are correct or not
 * Set variable, function, condition of Function
 *
 */
public class FunctionManager {
    /**
     * Assigned by init; null until init is called.
     */
    protected static FunctionManager instance;

    public static void init() {
        instance = new FunctionManager();
    }

    public static FunctionManager getInstance() {
        return instance;
    }

    protected FunctionManager() {
    }

    /**
     * Filled lazily by get, so every panel asked for gets a Function registered.
     */
    protected Map<EquationPanel, Function> functions = new HashMap<>();
    /**
     * Panel order here is the order in which calculateAll evaluates equations and decides which
     * equation counts as the next one.
     */
    protected ArrayList<EquationPanel> eqPanels = new ArrayList<>();
    protected EquationPanel currentEqPanel;
    /**
     * Passed to every MathExpression parse by newExpression.
     */
    protected ArrayList<String> validVariables;

    /**
     * Creates and registers a Function the first time a panel is requested; a null panel yields
     * null without touching the map.
     */
    public Function get(EquationPanel eqPanel) {
        if (eqPanel == null) {
            return null;
        }
        Function func = functions.get(eqPanel);
        if (func == null) {
            func = new Function(eqPanel);
            functions.put(eqPanel, func);
        }
        return func;
    }

    public int size() {
        return functions.size();
    }

    public void add(EquationPanel key, Function graph) {
        functions.put(key, graph);
    }

    public void remove(EquationPanel key) {
        if (key != null) {
            functions.remove(key);
        }
    }

    public void clear() {
        functions.clear();
    }

    public Collection<Function> getAll() {
        return functions.values();
    }

    public EquationPanel getCurrentEqPanel() {
        return currentEqPanel;
    }

    public Function getCurrentGraph() {
        return get(currentEqPanel);
    }

    public void setCurrentEqPanel(EquationPanel currentEqPanel) {
        this.currentEqPanel = currentEqPanel;
    }

    /**
     * Calculates equation index 1 from the panel's own text.
     */
    public void calculate(EquationPanel panel, boolean popErrorMsg) {
        calculate(panel, 1, popErrorMsg, null);
    }

    /**
     * Hook deciding result visibility; it always returns true here.
     */
    protected boolean isShowEqResult(EquationPanel panel) {
        return true;
    }

    /**
     * @param popErrorMsg whether the error message is reported as a warning
     */
    public void calculate(EquationPanel panel, int equationIndex, boolean popErrorMsg, String eqText) {
        Function func = get(panel);
        String eqTextField = panel.getEqText(equationIndex);
        boolean isTextFieldCurrent = panel.isEqTextFieldCurrent(equationIndex);
        // Only a focused equation on the current panel sends its result to the shared result text
        // area.
        boolean isTextFieldFocused = panel == getCurrentEqPanel() && isTextFieldCurrent;

        final TextArea eqResultTextArea = MainPanel.getInstance().getResultTextArea();

        // Blank text clears that equation and clears the shown result only when the field is
        // focused.
        if (eqTextField.trim().isEmpty()) {
            func.setEquation(equationIndex, null);
            if (isTextFieldFocused) {
                panel.setEqResult("");
            }
        } else {
            MathExpression equation = calculate(panel, equationIndex, isTextFieldFocused ? eqResultTextArea : null, popErrorMsg, eqText, func, false);
            func.setEquation(equationIndex, equation);
            // Visibility is adjusted only when License.isSMC() holds; function definitions and
            // comments keep their result hidden.
            if (License.isSMC() && equation != null) {
                if (!equation.isFunction() && !MathExpression.isComment(eqTextField)) {
                    panel.setResultVisible(isShowEqResult(panel));
                } else {
                    panel.setResultVisible(false);
                }
            }
        }
    }

    /**
     * Returns the parsed expression, or null if parsing failed. "n/a" remains the result when
     * evaluation yields null or throws NAResultException or NumberFormatException, since those are
     * printed and not reported as errors.
     */
    public MathExpression calculate(EquationPanel panel, int equationIndex, TextArea eqResultTextArea, boolean popErrorMsg, String text, Function func, boolean isImplicit) {
        MathExpression equation = null;
        if (text == null) {
            text = panel.getEqText(equationIndex);
        }

        String errMsg = null;
        String resultStr = null;
        try {
            System.out.println("Parse: " + panel.getEqText(equationIndex));
            initEqResult(panel, eqResultTextArea, "...");
            // A parse failure skips straight to the exception handlers, whose message becomes the
            // displayed error.
            equation = newExpression(func, text, isImplicit);
            panel.setEqTooltip(equationIndex, null, false);

            if (equation.isFunction()) {
                // Definitions are not evaluated here; they only report that they were defined.
                resultStr = "Function Defined.";
            } else if (func == null || func.isEvaluate()) {
                resultStr = "n/a";
                try {
                    if (equation.isEquation()) {
                        ArrayList<String> newExpressionNames = equation.getNewExpressionNames();
                        if (newExpressionNames.isEmpty()) {
                            // Solving needs exactly one name not yet known to the expression: zero
                            // or several names give an explanatory message instead.
                            resultStr = "No variable in equation to solve for.";
                        } else if (newExpressionNames.size() > 1) {
                            resultStr = "Too many variables in equation. Can only solve for one variable.";
                        } else {
                            String varName = newExpressionNames.get(0);
                            newExpressionNames.remove(0);
                            LinkedList<Number> solutions = EquationSolver.getInstance().solve(equation, varName, panel);
                            if (solutions.isEmpty()) {
                                resultStr = "No solution in this range";
                            } else {
                                resultStr = equation.getResultStr();
                            }
                        }
                    } else if (!MathExpression.isComment(text)) {
                        // true stores the result as "~", the previous result.
                        Number result = Evaluator.getInstance().evaluate(equation, true);
                        if (result != null) {
                            resultStr = Util.roundCalResult(result);
                        }
                    }
                } catch (NAResultException | NumberFormatException err) {
                    err.printStackTrace();
                }
            }

            if (resultStr != null) {
                equation.setResultText(resultStr);
                panel.setEqResult(resultStr);
            }
        } catch (CancelException | ApfloatInterruptedException err) {
            // apfloat answers the cancel's interrupt with its own exception
            resultStr = "";
            // resultStr is set to "" first, so the finally block shows an empty result before the
            // cancellation propagates.
            throw new CancelException();
        } catch (OutOfMemoryError | StackOverflowError err) {
            System.out.println("\t-> " + err.getMessage());
            errMsg = "Out of Memory!";
        } catch (Exception err) {
            System.out.println("\t-> " + err.getMessage());
            errMsg = err.getMessage();
            // Exceptions without a message still produce visible error text.
            if (errMsg == null) {
                errMsg = "Invalid Operation!";
            }
        } finally {
            // Runs on every path, so the panel never stays on the "..." placeholder set at the
            // start.
            if (errMsg != null) {
                displayError(panel, equationIndex, eqResultTextArea, func, popErrorMsg, errMsg);
            } else {
                initEqResult(panel, eqResultTextArea, resultStr);
            }

            if (equation != null) {
                equation.setResultText(resultStr);
            }
        }
        return equation;
    }

    public void displayError(EquationPanel panel, int equationIndex, TextArea eqResultTextArea, Function func, boolean popErrorMsg, String errMsg) {
        // The third tooltip argument is true when there is no Function or its panel is checked.
        panel.setEqTooltip(equationIndex, errMsg, func == null || func.getEqPanel().isEqCheck());
        initEqResult(panel, eqResultTextArea, errMsg);

        if (popErrorMsg) {
            Util.reportWarning(errMsg);
        }
    }

    /**
     * Hook for building the expression; this version does not use func.
     */
    protected MathExpression newExpression(Function func, String text, boolean isImplicit) {
        return new MathExpression(text, validVariables, isImplicit, true);
    }

    private void initEqResult(EquationPanel panel, TextArea area, String txt) {
        // The panel is updated on the calling thread, while the text area is changed on the FX
        // thread; the caret moves to 0 so the start of long text is visible.
        panel.setEqResult(txt);
        Platform.runLater(() -> {
            if (area != null) {
                area.setText(txt);
                area.positionCaret(0);
            }
        });
    }

    public void calculateAll(boolean popErrorMsgForCurrentEquation) {
        // Clearing first means definitions removed from panels do not linger in the evaluator.
        Evaluator.getInstance().getVarTable().clear();
        Evaluator.getInstance().getFuncTable().clear();
        // a copy, since the FX thread may add or remove rows meanwhile
        for (EquationPanel eqPanel : new ArrayList<>(eqPanels)) {
            if (eqPanel.isEqCheck()) {
                // Only the current panel may pop up its error, and only when the caller asks for
                // it.
                calculate(eqPanel, popErrorMsgForCurrentEquation && eqPanel == currentEqPanel);
            }
        }
    }

    /**
     * Calculates with a new computing thread both all equations and variable list.
     *
     * @param recomputeAll                                true to recalculate all equations
     * @param insertAllVariables                          true to add all equation variables
     * @param showErrorAndInsertVariablesForCurrentEquation true to report the error of the current equation and insert its variables
     */
    public void calculateAll(boolean recomputeAll, boolean insertAllVariables, boolean showErrorAndInsertVariablesForCurrentEquation) {
        // All work runs in compute() of the ComputeThread handed to addNewThread, not on the
        // caller's thread.
        ComputeThread newThread = new ComputeThread() {
            @Override
            protected void compute() {
                Statistics.start();
                if (recomputeAll) {
                    calculateAll(showErrorAndInsertVariablesForCurrentEquation);
                } else {
                    // Captured before recomputing, so a change away from a variable or function
                    // definition can still trigger a full recompute.
                    MathExpression oldEquation = getCurrentGraph().getEquation(1);
                    calculate(currentEqPanel, showErrorAndInsertVariablesForCurrentEquation);
                    MathExpression equation = getCurrentGraph().getEquation(1);
                    // A change to or from a variable or function definition, or to an equation
                    // that the next one uses, can affect other panels. In those cases everything
                    // is recomputed, and otherwise only the current panel is.
                    if (equation != null
                            && (equation.isVariable() || equation.isFunction() || isNextEquationUsingCurrentEquation())
                            || oldEquation != null && (oldEquation.isVariable() || oldEquation.isFunction())
                    ) {
                        calculateAll(showErrorAndInsertVariablesForCurrentEquation);
                    }
                }
                Statistics.stop();

                EquationPanel currentEqPanel = getCurrentEqPanel();
                // Inserting all variables takes precedence over inserting only the current panel's
                // variables.
                if (insertAllVariables) {
                    MainPanel.getInstance().addEquationVariables();
                } else if (showErrorAndInsertVariablesForCurrentEquation && currentEqPanel != null) {
                    MainPanel.getInstance().addEquationVariables(currentEqPanel);
                }
                Keyboard.getInstance().updateVarList();
            }
        };

        ComputeThread.addNewThread(newThread);
    }

    /**
     * Check if next equation is using the current equation.
     *
     * @return true if next equation is using the current equation
     */
    private boolean isNextEquationUsingCurrentEquation() {
        // Checks the current equation's own use of the previous equation, then the following
        // panel's. If the current panel is not in the list, indexOf gives -1 and the first panel
        // is checked.
        if (getCurrentGraph().isUsingPreviousEquation()) {
            return true;
        }
        int indexOfNextEquation = eqPanels.indexOf(currentEqPanel) + 1;
        if (indexOfNextEquation < eqPanels.size()) {
            return get(eqPanels.get(indexOfNextEquation)).isUsingPreviousEquation();
        }
        return false;
    }

    public ArrayList<EquationPanel> getEqPanels() {
        return eqPanels;
    }

    public ArrayList<String> getValidVariables() {
        return validVariables;
    }

    public void focusCurrentEqPanel() {
        // No-op when no panel is current.
        if (currentEqPanel != null) {
            currentEqPanel.requestFocusEqTextCurrent();
        }
    }
}
