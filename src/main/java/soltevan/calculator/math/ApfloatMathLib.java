/*
 * Implements MathLib on apfloat numbers for high-precision results. Precision and radix are read
 * from Config on every call rather than stored, so a change in Config takes effect at the next
 * operation. Most arithmetic and transcendental results pass through rounded, which caps their
 * precision and corrects truncation artefacts. Negation, abs, max, min, signum and random skip it.
 * Constants and parsed numbers are built at Config's precision in Config's input base.
 */
package soltevan.calculator.math;

import java.math.BigDecimal;
import java.math.RoundingMode;

import org.apfloat.Apfloat;
import org.apfloat.ApfloatMath;

import soltevan.calculator.util.Config;

/**
 * High precision arithmetic on apfloat at the precision of Config's MathContext. Every number
 * takes Config's input base as its radix, because apfloat cannot mix radixes.
 */
public class ApfloatMathLib implements MathLib<Apfloat> {
    /**
     * Digits past a result's precision that decide its rounding.
     */
    private static final int GUARD_DIGITS = 5;

    /**
     * Read on every call, so each result follows the precision Config holds at the time of the
     * operation.
     */
    private static long precision() {
        return Config.getInstance().getMathContext().getPrecision();
    }

    /**
     * The input base doubles as every number's radix: constants and parsed numbers use it, and
     * toRadix converts only for display.
     */
    private static int radix() {
        return Config.getInstance().getInputBase();
    }

    /**
     * Builds an integer constant at the current precision and radix; signum, one, zero and ten go
     * through here, and acos uses it for its divisor.
     */
    private static Apfloat number(long value) {
        return new Apfloat(value, precision(), radix());
    }

    /**
     * Shows a result at the set precision, or at the lower precision left after a cancellation,
     * rounded half up where apfloat's truncation would show e.g. 0.999...9 for 1/3*3. Otherwise
     * the result keeps the digits apfloat holds past its precision for the next operation.
     */
    private static Apfloat rounded(Apfloat x) {
        // Never above the number's own precision, so digits lost in a cancellation are not
        // invented again; zero's infinite precision leaves Config's value.
        long precision = Math.min(precision(), x.precision());
        // Five extra digits are kept so that both roundings below see the digits that decide them.
        Apfloat extended = x.precision(precision + GUARD_DIGITS);
        Apfloat up = ApfloatMath.roundToPrecision(extended, precision, RoundingMode.HALF_UP);
        // With precision 3 and x = 0.99999..., half-up gives 1.00 and truncation gives 0.999, so
        // 1.00 is returned; with x = 0.12341 both give 0.123, so x itself is returned at precision
        // 3.
        return up.equals(ApfloatMath.roundToPrecision(extended, precision, RoundingMode.DOWN)) ? x.precision(precision) : up;
    }

    @Override
    public Apfloat add(Apfloat a, Apfloat b) {
        return rounded(a.add(b));
    }

    @Override
    public Apfloat subtract(Apfloat a, Apfloat b) {
        return rounded(a.subtract(b));
    }

    @Override
    public Apfloat multiply(Apfloat a, Apfloat b) {
        return rounded(a.multiply(b));
    }

    @Override
    public Apfloat divide(Apfloat a, Apfloat b) {
        return rounded(a.divide(b));
    }

    @Override
    public Apfloat pow(Apfloat base, Apfloat exponent) {
        // a whole exponent takes apfloat's much faster integer power
        if (exponent.isInteger() && exponent.scale() <= 18) {
            // The exponent is integral, so longValue drops no fraction; the scale test limits it
            // to 18 integer digits.
            return rounded(ApfloatMath.pow(base, exponent.longValue()));
        }
        // Fractional exponents, and integral ones too large for the test above, take the general
        // form.
        return rounded(ApfloatMath.pow(base, exponent));
    }

    @Override
    public Apfloat root(Apfloat x, Apfloat n) {
        if (n.isInteger()) {
            // An integral degree uses apfloat's integer root directly, e.g. root(27, 3) gives 3.
            return rounded(ApfloatMath.root(x, n.longValueExact()));
        }
        // Other degrees become x^(1/n); divide rounds the reciprocal before pow uses it.
        return pow(x, divide(one(), n));
    }

    @Override
    public Apfloat sqrt(Apfloat x) {
        return rounded(ApfloatMath.sqrt(x));
    }

    @Override
    public Apfloat neg(Apfloat x) {
        // Negation, abs, max and min only return or flip an argument, so they skip rounded and
        // keep its precision.
        return x.negate();
    }

    @Override
    public Apfloat abs(Apfloat x) {
        return ApfloatMath.abs(x);
    }

    @Override
    public Apfloat signum(Apfloat x) {
        // signum gives -1, 0 or 1 as an int, which number widens to an apfloat at Config's
        // precision and radix.
        return number(x.signum());
    }

    @Override
    public Apfloat floor(Apfloat x) {
        return rounded(x.floor());
    }

    @Override
    public Apfloat ceiling(Apfloat x) {
        return rounded(x.ceil());
    }

    /**
     * Rounds half away from zero.
     */
    @Override
    public Apfloat round(Apfloat x) {
        // HALF_UP rounding to an integer turns 2.5 into 3 and -2.5 into -3.
        return rounded(ApfloatMath.roundToInteger(x, RoundingMode.HALF_UP));
    }

    @Override
    public Apfloat integer(Apfloat x) {
        // truncate drops the fraction toward zero: -2.7 gives -2.
        return rounded(x.truncate());
    }

    @Override
    public Apfloat max(Apfloat a, Apfloat b) {
        // On a tie the first argument is returned; min does the same.
        return a.compareTo(b) >= 0 ? a : b;
    }

    @Override
    public Apfloat min(Apfloat a, Apfloat b) {
        return a.compareTo(b) <= 0 ? a : b;
    }

    /**
     * Gamma(x + 1), so non-integers have a factorial too; negative integers have none.
     */
    @Override
    public Apfloat factorial(Apfloat x) {
        // x + 1 is built with one(), so 5 gives gamma(6) = 120.
        return rounded(ApfloatMath.gamma(x.add(one())));
    }

    @Override
    public Apfloat sin(Apfloat x) {
        return rounded(ApfloatMath.sin(x));
    }

    @Override
    public Apfloat cos(Apfloat x) {
        return rounded(ApfloatMath.cos(x));
    }

    @Override
    public Apfloat tan(Apfloat x) {
        return rounded(ApfloatMath.tan(x));
    }

    @Override
    public Apfloat asin(Apfloat x) {
        return rounded(ApfloatMath.asin(x));
    }

    @Override
    public Apfloat acos(Apfloat x) {
        // zero has infinite precision in apfloat, which pi/2 cannot have
        return x.signum() == 0 ? divide(pi(), number(2)) : rounded(ApfloatMath.acos(x));
    }

    @Override
    public Apfloat atan(Apfloat x) {
        return rounded(ApfloatMath.atan(x));
    }

    @Override
    public Apfloat atan2(Apfloat y, Apfloat x) {
        return rounded(ApfloatMath.atan2(y, x));
    }

    @Override
    public Apfloat sinh(Apfloat x) {
        return rounded(ApfloatMath.sinh(x));
    }

    @Override
    public Apfloat cosh(Apfloat x) {
        return rounded(ApfloatMath.cosh(x));
    }

    @Override
    public Apfloat tanh(Apfloat x) {
        return rounded(ApfloatMath.tanh(x));
    }

    @Override
    public Apfloat exp(Apfloat x) {
        // A null argument stands for the constant e, worked out as exp(1).
        return rounded(ApfloatMath.exp(x == null ? one() : x));
    }

    @Override
    public Apfloat log(Apfloat x) {
        return rounded(ApfloatMath.log(x));
    }

    @Override
    public Apfloat log(Apfloat x, Apfloat base) {
        return rounded(ApfloatMath.log(x, base));
    }

    @Override
    public Apfloat pi() {
        // pi is computed in the input base at Config's precision.
        return rounded(ApfloatMath.pi(precision(), radix()));
    }

    @Override
    public Apfloat one() {
        return number(1);
    }

    @Override
    public Apfloat zero() {
        return number(0);
    }

    @Override
    public Apfloat ten() {
        return number(10);
    }

    @Override
    public Apfloat random() {
        // Random digits come at the set precision in the input base and are not rounded.
        return ApfloatMath.random(precision(), radix());
    }

    @Override
    public Apfloat createNumber(String s) {
        // Parses s as digits in the input base.
        return new Apfloat(s, precision(), radix());
    }

    @Override
    public Apfloat createNumber(BigDecimal d) {
        // A BigDecimal is decimal, so it is built in radix 10 first and then converted to the
        // input base.
        return new Apfloat(d, precision()).toRadix(radix());
    }

    @Override
    public BigDecimal toBigDecimal(Apfloat x) {
        // Converting to radix 10 and parsing the string gives BigDecimal the decimal digits
        // apfloat holds.
        return new BigDecimal(x.toRadix(10).toString());
    }

    @Override
    public Apfloat toRadix(Number x, int radix) {
        // Conversion for display only; the cast requires x to be an Apfloat.
        return ((Apfloat) x).toRadix(radix);
    }

    @Override
    public String toString(Number x) {
        // true asks apfloat for fixed-point notation rather than an exponent form.
        return ((Apfloat) x).toString(true);
    }
}
