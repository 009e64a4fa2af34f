/*
 * Evaluates expressions under each math library Config can select (Apfloat, double and fractions)
 * and also calls BigMath directly. Config is shared state, so restore resets base, library and
 * fraction mode after every test, whatever its outcome.
 */
package soltevan.calculator.math;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.math.MathContext;
import java.time.Duration;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import soltevan.calculator.TestApp;
import soltevan.calculator.util.Config;
import soltevan.calculator.util.Util;

/**
 * The three math libraries as Config installs them and Evaluator runs on them.
 */
class MathLibTest {

    @BeforeAll
    static void start() {
        TestApp.start();
    }

    /**
     * Back to the Apfloat library in base 10 without fractions.
     */
    @AfterEach
    void restore() {
        Config config = Config.getInstance();
        config.setInputBase(10);
        config.setOutputBase(10);
        config.setMathLibrary(Config.MATH_LIBRARY_APFLOAT);
        config.setFraction(false);
    }

    private static String calc(String text) {
        return Util.roundCalResult(Evaluator.getInstance().evaluate(new MathExpression(text), false));
    }

    private static void assertUndefined(String text) {
        RuntimeException e = assertThrows(RuntimeException.class, () -> calc(text));
        // Either exception type counts as an undefined result; e.toString() becomes the failure
        // message.
        assertTrue(e instanceof NAResultException || e instanceof ArithmeticException, e.toString());
    }

    private static BigDecimal sqrt2() {
        // The reference √2 uses Config's MathContext precision, and callers compare with compareTo
        // so a different scale, such as trailing zeros, still counts as equal.
        return new BigDecimal(2).sqrt(Config.getInstance().getMathContext());
    }

    @Test
    void apfloatAtTheSetPrecisionAndInTheInputBase() {
        assertEquals(0, sqrt2().compareTo(new BigDecimal(calc("sqrt(2)"))));
        assertEquals("1", calc("sin(pi/2)"));
        assertEquals("0.3", calc("0.1+0.2"));
        assertUndefined("1/0");
        assertUndefined("ln(-1)");

        // In input base 16, FF reads as 255; input returns to 10 before the output check, else
        // "255" would be read as hex, 597.
        Config.getInstance().setInputBase(16);
        assertEquals("255", calc("FF"));
        Config.getInstance().setInputBase(10);
        Config.getInstance().setOutputBase(16);
        assertEquals("FF", calc("255"));
    }

    @Test
    void doubleLibrary() {
        Config.getInstance().setMathLibrary(Config.MATH_LIBRARY_DOUBLE);
        Config.getInstance().updateMathLibrary();
        // The double sum is 0.30000000000000004, yet the rounded text shows 0.3.
        assertEquals("0.3", calc("0.1+0.2"));
        assertEquals("0.5", calc("sin(pi/6)"));
        assertUndefined("1/0");
    }

    @Test
    void fractionsStayExactUntilAResultIsNotRational() {
        Config.getInstance().setFraction(true);
        // 1/3+1/6 = 2/6+1/6 = 3/6, printed reduced as 1/2; 6/2 prints as the integer 3.
        assertEquals("1/2", calc("1/3+1/6"));
        assertEquals("1/4", calc("0.25"));
        assertEquals("-1/2", calc("-2/4"));
        assertEquals("3", calc("6/2"));
        assertEquals("3/2", calc("sqrt(9/4)"));
        // √(9/4) stays exact at 3/2, while √2 isn't rational and comes back as a decimal at the
        // MathContext precision.
        assertEquals(0, sqrt2().compareTo(new BigDecimal(calc("sqrt(2)"))));
        // the library's recursive definition finds its cached values by argument value
        assertEquals("120", calc("factorial(5)"));
        assertUndefined("1/0");
        assertUndefined("ln(-1)");
    }

    @Test
    void fractionModeRaisesZeroLikeItsExactPowers() {
        Config.getInstance().setFraction(true);
        // A negative power of zero is undefined, a zero power gives 1 and a positive one gives 0,
        // though pi makes each exponent irrational.
        assertUndefined("0^-pi");
        assertEquals("1", calc("0^(0*pi)"));
        assertEquals("0", calc("0^pi"));
    }

    /**
     * The fraction library keeps these arguments away from BigMath, so BigMath is called itself.
     */
    @Test
    void bigMathEndsForNegativeAndSmallArguments() {
        MathContext mc = new MathContext(30);
        // assertTimeoutPreemptively aborts after 5 s, so a series that never ends fails the test
        // instead of hanging it.
        assertTimeoutPreemptively(Duration.ofSeconds(5), () -> {
            assertEquals(Math.atan(-2), BigMath.arctan(BigDecimal.valueOf(-2), mc).doubleValue(), 1e-15);
            assertEquals(Math.atan2(1, -1), BigMath.arctan2(BigDecimal.ONE, BigDecimal.ONE.negate(), mc).doubleValue(), 1e-15);
            // ln(1e-6) is about -13.8, so a 1e-14 tolerance asks for roughly 15 significant
            // digits.
            assertEquals(Math.log(1e-6), BigMath.ln(new BigDecimal("0.000001"), mc).doubleValue(), 1e-14);
            assertThrows(NAResultException.class, () -> BigMath.ln(BigDecimal.ZERO, mc));
            assertThrows(NAResultException.class, () -> BigMath.ln(BigDecimal.ONE.negate(), mc));
        });
    }
}
