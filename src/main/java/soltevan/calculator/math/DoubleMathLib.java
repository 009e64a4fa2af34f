/*
 * Implements MathLib on doubles using java.lang.Math. Most results pass through result, which
 * rejects NaN and infinity with NAResultException and snaps values lying within an ulp of their
 * rounding to Config's MathContext. Sign and rounding operations, max, min, pi, one, zero, ten and
 * random return their value directly. Radix matters only when parsing input and printing output
 * through apfloat, since the double itself is binary.
 */
package soltevan.calculator.math;

import java.math.BigDecimal;

import org.apfloat.Apfloat;

import soltevan.calculator.util.Config;

/**
 * Fast arithmetic on java.lang.Math doubles.
 */
public class DoubleMathLib implements MathLib<Double> {

    /**
     * A result within an ulp of its rounding to Config's MathContext (15 digits for this
     * library) is taken as that rounding, so that 0.1+0.2 gives 0.3. NaN and infinity have no
     * value to show.
     */
    private static Double result(double x) {
        // Undefined results such as sqrt(-1) or log(0) reach the caller this way: Math gives NaN
        // or infinity, and the exception takes its place.
        if (Double.isNaN(x) || Double.isInfinite(x)) {
            throw new NAResultException();
        }
        // new BigDecimal(x) takes the double's exact binary value, so the rounding sees every one
        // of its digits.
        double rounded = new BigDecimal(x).round(Config.getInstance().getMathContext()).doubleValue();
        // For 0.1 + 0.2 = 0.30000000000000004 the rounding is 0.3, one ulp (about 5.55E-17) away,
        // so 0.3 is returned; a value further than an ulp from its rounding is kept as computed.
        return Math.abs(rounded - x) <= Math.ulp(x) ? rounded : x;
    }

    @Override
    public Double add(Double a, Double b) {
        return result(a + b);
    }

    @Override
    public Double subtract(Double a, Double b) {
        return result(a - b);
    }

    @Override
    public Double multiply(Double a, Double b) {
        return result(a * b);
    }

    @Override
    public Double divide(Double a, Double b) {
        return result(a / b);
    }

    @Override
    public Double pow(Double base, Double exponent) {
        return result(Math.pow(base, exponent));
    }

    /**
     * Odd roots of negative numbers are negative.
     */
    @Override
    public Double root(Double x, Double n) {
        if (x < 0 && Math.abs(n % 2) == 1) {
            // For x = -8 and n = 3, -(8^(1/3)) gives -2 once result snaps it; n = -3 also passes,
            // since -3 % 2 is -1, giving -0.5. Even or fractional degrees of a negative x fall
            // through, where Math.pow gives NaN and result throws.
            return result(-Math.pow(-x, 1 / n));
        }
        return result(Math.pow(x, 1 / n));
    }

    @Override
    public Double sqrt(Double x) {
        return result(Math.sqrt(x));
    }

    @Override
    public Double neg(Double x) {
        // Negation, abs, signum, floor and ceiling are exact on doubles, so they skip result.
        return -x;
    }

    @Override
    public Double abs(Double x) {
        return Math.abs(x);
    }

    @Override
    public Double signum(Double x) {
        return Math.signum(x);
    }

    @Override
    public Double floor(Double x) {
        return Math.floor(x);
    }

    @Override
    public Double ceiling(Double x) {
        return Math.ceil(x);
    }

    /**
     * Rounds half away from zero.
     */
    @Override
    public Double round(Double x) {
        // -2.5 gives -1 × floor(3.0) = -3 and 2.5 gives 3; signum keeps 0 at 0.
        return Math.signum(x) * Math.floor(Math.abs(x) + 0.5);
    }

    @Override
    public Double integer(Double x) {
        // Truncates toward zero: -2.7 gives -2 and 2.7 gives 2.
        return x < 0 ? Math.ceil(x) : Math.floor(x);
    }

    @Override
    public Double max(Double a, Double b) {
        return Math.max(a, b);
    }

    @Override
    public Double min(Double a, Double b) {
        return Math.min(a, b);
    }

    /**
     * Defined for non-negative integers only.
     */
    @Override
    public Double factorial(Double x) {
        // Fractions and negatives are rejected here; no gamma function is used.
        if (x < 0 || x != Math.floor(x)) {
            throw new NAResultException();
        }
        double f = 1;
        // The loop stops once f overflows, at 171 since 170! is the largest finite double, and
        // result then throws; 0 and 1 skip the loop and give 1.
        for (int i = 2; i <= x && !Double.isInfinite(f); i++) {
            f *= i;
        }
        return result(f);
    }

    @Override
    public Double sin(Double x) {
        return result(Math.sin(x));
    }

    @Override
    public Double cos(Double x) {
        return result(Math.cos(x));
    }

    @Override
    public Double tan(Double x) {
        return result(Math.tan(x));
    }

    @Override
    public Double asin(Double x) {
        return result(Math.asin(x));
    }

    @Override
    public Double acos(Double x) {
        return result(Math.acos(x));
    }

    @Override
    public Double atan(Double x) {
        return result(Math.atan(x));
    }

    @Override
    public Double atan2(Double y, Double x) {
        // Math.atan2 would give 0 at the origin; here the origin's angle has no value.
        if (y == 0 && x == 0) {
            throw new NAResultException();
        }
        return result(Math.atan2(y, x));
    }

    @Override
    public Double sinh(Double x) {
        return result(Math.sinh(x));
    }

    @Override
    public Double cosh(Double x) {
        return result(Math.cosh(x));
    }

    @Override
    public Double tanh(Double x) {
        return result(Math.tanh(x));
    }

    @Override
    public Double exp(Double x) {
        // A null argument stands for e itself, returned as Math.E.
        return x == null ? Math.E : result(Math.exp(x));
    }

    @Override
    public Double log(Double x) {
        return result(Math.log(x));
    }

    @Override
    public Double log(Double x, Double base) {
        // Change of base through natural logs: log(1000, 10) comes out as 2.9999999999999996,
        // within an ulp of 3, so result returns 3. Base 1 divides by zero, giving infinity or NaN,
        // which result rejects.
        return result(Math.log(x) / Math.log(base));
    }

    @Override
    public Double pi() {
        return Math.PI;
    }

    @Override
    public Double one() {
        return 1.0;
    }

    @Override
    public Double zero() {
        return 0.0;
    }

    @Override
    public Double ten() {
        return 10.0;
    }

    @Override
    public Double random() {
        return Math.random();
    }

    @Override
    public Double createNumber(String s) {
        // Digits are parsed by apfloat in the input base at infinite precision, so the only
        // rounding is the final conversion to double.
        return new Apfloat(s, Apfloat.INFINITE, Config.getInstance().getInputBase()).doubleValue();
    }

    @Override
    public Double createNumber(BigDecimal d) {
        return d.doubleValue();
    }

    @Override
    public BigDecimal toBigDecimal(Double x) {
        // valueOf goes through the double's shortest decimal string, so 0.1 becomes 0.1 rather
        // than its full binary expansion.
        return BigDecimal.valueOf(x);
    }

    /**
     * A double has no radix, so the number stays as it is; toString prints it in Config's output
     * base.
     */
    @Override
    public Double toRadix(Number x, int radix) {
        return x.doubleValue();
    }

    @Override
    public String toString(Number x) {
        // Printing converts to Config's output base, since toRadix leaves the double unchanged.
        return new Apfloat(x.doubleValue()).toRadix(Config.getInstance().getOutputBase()).toString(true);
    }
}
