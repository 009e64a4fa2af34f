/*
 * Evaluates expressions straight through Evaluator, without sheet rows, and compares the text
 * Util.roundCalResult makes of each result; that text groups thousands with commas, as in "1,024"
 * for 2^10.
 */
package soltevan.calculator.math;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import soltevan.calculator.TestApp;
import soltevan.calculator.util.Config;
import soltevan.calculator.util.Util;

/**
 * The rules rows are evaluated by, through MathExpression and Evaluator as FunctionManager joins
 * them.
 */
class EvaluatorTest {

    @BeforeAll
    static void start() {
        TestApp.start();
    }

    @BeforeEach
    void clearTables() {
        // Both tables are emptied before each test, so a name defined in one test, such as a or f,
        // can't satisfy another; b stays undefined below.
        Evaluator.getInstance().getVarTable().clear();
        Evaluator.getInstance().getFuncTable().clear();
    }

    private static String calc(String text) {
        return Util.roundCalResult(Evaluator.getInstance().evaluate(new MathExpression(text), true));
    }

    @Test
    void operatorsTakeTheirPrecedenceAndSigns() {
        assertEquals("14", calc("2+3*4"));
        assertEquals("20", calc("(2+3)*4"));
        assertEquals("1,024", calc("2^10"));
        // -2^2 gives -4, so the power binds before the leading minus: -(2^2).
        assertEquals("-4", calc("-2^2"));
        assertEquals("-6", calc("2*-3"));
        assertEquals("3", calc("-(-3)"));
        assertEquals("8", calc("2(1+3)"));
    }

    @Test
    void hyperbolicFunctionsTakeNoAngleUnit() {
        // The angle unit lives in the shared Config, so it is saved here and put back in finally.
        int unit = Config.getInstance().getAngleUnit();
        try {
            for (int angleUnit : new int[] {Evaluator.ANGLE_DEGREE, Evaluator.ANGLE_GRADIAN}) {
                Config.getInstance().setAngleUnit(angleUnit);
                // Under either unit sinh(1) must give the same digits; converting the argument as
                // an angle would change them.
                assertTrue(calc("sinh(1)").startsWith("1.17520119364380"), calc("sinh(1)"));
                assertTrue(calc("cosh(1)").startsWith("1.54308063481524"), calc("cosh(1)"));
                assertTrue(calc("tanh(1)").startsWith("0.76159415595576"), calc("tanh(1)"));
            }
        } finally {
            Config.getInstance().setAngleUnit(unit);
        }
    }

    @Test
    void factorialThenPercentThenNegation() {
        assertEquals("3,628,800", calc("10!"));
        assertEquals("0.5", calc("50%"));
        // -5!% is -(5!%) = -(120/100) = -1.2: factorial first, then percent, then the sign.
        assertEquals("-1.2", calc("-5!%"));
    }

    @Test
    void comparisonsGiveOneOrZeroAndCombineWithAndOr() {
        assertEquals("1", calc("2<=2"));
        assertEquals("0", calc("1<>1"));
        assertEquals("0", calc("3>2 and 1>2"));
        assertEquals("1", calc("3>2 or 1>2"));
    }

    @Test
    void previousResultAndTheDoubledOperatorShorthand() {
        calc("7");
        // With 7 as the previous result, ++5 adds 5 to it, giving 12, and ~*2 then doubles that 12
        // to 24.
        assertEquals("12", calc("++5"));
        assertEquals("24", calc("~*2"));
    }

    @Test
    void variablesAndFunctionsWithConditions() {
        calc("a=5");
        // Building the expression alone defines f; no evaluate call comes before f(a) uses it.
        new MathExpression("f(x)=x^2");
        assertEquals("26", calc("f(a)+1"));
        assertEquals("10", calc("2a"));

        new MathExpression("h(x)=x; x>0");
        assertEquals("3", calc("h(3)"));
        // h's condition x>0 fails for -1 and b has no value, so both give NAResultException; the
        // incomplete 2+ throws some RuntimeException.
        assertThrows(NAResultException.class, () -> calc("h(-1)"));
        assertThrows(NAResultException.class, () -> calc("b+1"));
        assertThrows(RuntimeException.class, () -> calc("2+"));
    }

    @Test
    void libraryFunctionsAndConstants() {
        assertEquals("120", calc("factorial(5)"));
        assertEquals("1", calc("mod(7,3)"));
        // g*2 = 19.6133 puts g at 9.80665.
        assertEquals("19.6133", calc("g*2"));
        assertEquals("299,792,458", calc("SpeedOfLight"));
    }
}
