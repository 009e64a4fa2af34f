package soltevan.calculator.math;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.MathContext;

import soltevan.calculator.util.Config;

/**
 * A number of the fraction library: an exact fraction while results stay rational, otherwise a
 * decimal.
 */
public class Num extends Number implements Comparable<Num> {
    private static final long serialVersionUID = 1L;

    /**
     * The exact value numerator/denominator in lowest terms with a positive denominator; both
     * null for a decimal.
     */
    final BigInteger numerator, denominator;
    /**
     * The value of a decimal; null for a fraction.
     */
    final BigDecimal decimal;

    public Num(BigInteger numerator, BigInteger denominator) {
        if (denominator.signum() == 0) {
            throw new ArithmeticException("Division by zero");
        }
        BigInteger gcd = numerator.gcd(denominator);
        if (denominator.signum() < 0) {
            gcd = gcd.negate();
        }
        this.numerator = numerator.divide(gcd);
        this.denominator = denominator.divide(gcd);
        this.decimal = null;
    }

    public Num(BigDecimal decimal) {
        this.numerator = null;
        this.denominator = null;
        this.decimal = decimal;
    }

    /**
     * The exact fraction of a decimal value, e.g. 1/4 for 0.25.
     */
    public static Num exact(BigDecimal value) {
        if (value.scale() < 0) {
            return new Num(value.toBigIntegerExact(), BigInteger.ONE);
        }
        return new Num(value.unscaledValue(), BigInteger.TEN.pow(value.scale()));
    }

    public boolean isExact() {
        return decimal == null;
    }

    public BigDecimal toBigDecimal(MathContext mc) {
        return isExact() ? new BigDecimal(numerator).divide(new BigDecimal(denominator), mc) : decimal.round(mc);
    }

    @Override
    public int compareTo(Num o) {
        // a/b against c/d with positive b and d: a*d against c*b; a decimal counts as decimal/1
        BigDecimal a = isExact() ? new BigDecimal(numerator) : decimal;
        BigDecimal c = o.isExact() ? new BigDecimal(o.numerator) : o.decimal;
        return a.multiply(o.isExact() ? new BigDecimal(o.denominator) : BigDecimal.ONE)
                .compareTo(c.multiply(isExact() ? new BigDecimal(denominator) : BigDecimal.ONE));
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Num && compareTo((Num) o) == 0;
    }

    @Override
    public int hashCode() {
        return Double.hashCode(doubleValue());
    }

    @Override
    public int intValue() {
        return (int) doubleValue();
    }

    @Override
    public long longValue() {
        return (long) doubleValue();
    }

    @Override
    public float floatValue() {
        return (float) doubleValue();
    }

    @Override
    public double doubleValue() {
        return toBigDecimal(MathContext.DECIMAL64).doubleValue();
    }

    /**
     * "1/2", "-1/2" or "3" for a fraction; a decimal is shown at Config's precision.
     */
    @Override
    public String toString() {
        if (isExact()) {
            return denominator.equals(BigInteger.ONE) ? numerator.toString() : numerator + "/" + denominator;
        }
        BigDecimal shown = decimal.round(Config.getInstance().getMathContext()).stripTrailingZeros();
        return shown.signum() == 0 ? "0" : shown.toPlainString();
    }
}
