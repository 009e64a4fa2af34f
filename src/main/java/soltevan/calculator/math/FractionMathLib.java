/*
 * Implements MathLib on Num, which holds either a numerator/denominator pair or a BigDecimal. Add,
 * multiply, divide, integer powers and whole roots keep the pair while both operands are exact. An
 * inexact operand or an irrational operation switches to a BigDecimal through dec, worked out with
 * BigMath at Config's precision plus guard digits. Floor, ceiling, round, integer and factorial
 * return whole numbers over 1.
 */
package soltevan.calculator.math;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.MathContext;
import java.math.RoundingMode;

import org.apfloat.Apfloat;

import soltevan.calculator.util.Config;

/**
 * Fraction mode: exact fractions while results stay rational, BigMath decimals once an
 * operation has no exact rational result.
 */
public class FractionMathLib implements MathLib<Num> {
    /**
     * Decimals are worked out with this many digits more than Config's precision, at which Num
     * shows them, so that e.g. log(100, 10) shows 2 instead of 1.999...9.
     */
    private static final int GUARD_DIGITS = 10;

    /**
     * Config's precision plus ten, keeping Config's rounding mode: precision 20 becomes 30.
     */
    private static MathContext mc() {
        MathContext mc = Config.getInstance().getMathContext();
        return new MathContext(mc.getPrecision() + GUARD_DIGITS, mc.getRoundingMode());
    }

    private static BigDecimal dec(Num x) {
        // Every decimal path converts its operands through here, so exact fractions become
        // decimals at the guarded precision.
        return x.toBigDecimal(mc());
    }

    private static Num integer(BigInteger i) {
        // A whole number as a fraction over 1.
        return new Num(i, BigInteger.ONE);
    }

    private static boolean isInteger(Num x) {
        // Only an exact value over 1 whose numerator fits in an int (bitLength under 32) counts,
        // so later intValue calls lose nothing.
        return x.isExact() && x.denominator.equals(BigInteger.ONE) && x.numerator.bitLength() < 32;
    }

    @Override
    public Num add(Num a, Num b) {
        if (a.isExact() && b.isExact()) {
            // a/b + c/d = (ad + cb)/bd: 1/2 + 1/3 gives 5/6.
            return new Num(a.numerator.multiply(b.denominator).add(b.numerator.multiply(a.denominator)), a.denominator.multiply(b.denominator));
        }
        // A single inexact operand makes the sum a decimal.
        return new Num(dec(a).add(dec(b), mc()));
    }

    @Override
    public Num subtract(Num a, Num b) {
        // Negation keeps an exact value exact, so exact subtraction stays on the fraction path.
        return add(a, neg(b));
    }

    @Override
    public Num multiply(Num a, Num b) {
        if (a.isExact() && b.isExact()) {
            // Numerators and denominators multiply: 2/3 × 3/4 gives 6/12.
            return new Num(a.numerator.multiply(b.numerator), a.denominator.multiply(b.denominator));
        }
        return new Num(dec(a).multiply(dec(b), mc()));
    }

    @Override
    public Num divide(Num a, Num b) {
        if (a.isExact() && b.isExact()) {
            // Dividing by c/d multiplies by d/c: (1/2) / (3/4) gives 4/6.
            return new Num(a.numerator.multiply(b.denominator), a.denominator.multiply(b.numerator));
        }
        return new Num(dec(a).divide(dec(b), mc()));
    }

    /**
     * Exact for integer exponents, and base^(p/q) = root(base, q)^p for an exact root.
     */
    @Override
    public Num pow(Num base, Num exponent) {
        if (isInteger(exponent)) {
            // isInteger guarantees that k fits in an int.
            int k = exponent.numerator.intValue();
            if (!base.isExact()) {
                // BigDecimal.pow with a MathContext accepts a negative k as well.
                return new Num(dec(base).pow(k, mc()));
            }
            // A negative k swaps the parts: (2/3)^-2 gives 9/4.
            return k >= 0 ? new Num(base.numerator.pow(k), base.denominator.pow(k))
                    : new Num(base.denominator.pow(-k), base.numerator.pow(-k));
        }
        if (base.isExact() && exponent.isExact() && exponent.numerator.bitLength() < 32 && exponent.denominator.bitLength() < 32) {
            // 8^(2/3) becomes root(8, 3)^2 = 2^2 = 4; if the root is not whole it comes back as a
            // decimal, and the integer power above continues in decimals.
            return pow(root(base, integer(exponent.denominator)), integer(exponent.numerator));
        }
        // Irrational or oversized exponents, or an inexact base with a fractional exponent, go to
        // BigMath.
        return new Num(BigMath.pow(dec(base), dec(exponent), mc()));
    }

    /**
     * Exact when the numerator and denominator have whole roots.
     */
    @Override
    public Num root(Num x, Num n) {
        if (!isInteger(n)) {
            // A fractional degree becomes a power: root(x, 3/2) becomes x^(2/3), which comes back
            // here with degree 3.
            return pow(x, divide(one(), n));
        }
        if (x.isExact()) {
            // The sign of n is applied after the root, so the degree used is its absolute value.
            int k = n.numerator.abs().intValue();
            BigInteger top = exactRoot(x.numerator.abs(), k);
            BigInteger bottom = exactRoot(x.denominator, k);
            // A negative numerator needs an odd degree: root(-27/8, 3) gives top 3 and bottom 2,
            // hence -3/2.
            if (top != null && bottom != null && (x.numerator.signum() >= 0 || k % 2 == 1)) {
                Num root = new Num(x.numerator.signum() < 0 ? top.negate() : top, bottom);
                // A negative degree inverts the root: root(4, -2) gives 1/2.
                return n.numerator.signum() < 0 ? divide(one(), root) : root;
            }
        }
        // Non-whole roots, even roots of negatives and inexact x fall back to BigMath, with n's
        // numerator as the degree.
        return new Num(BigMath.root(n.numerator, dec(x), mc()));
    }

    /**
     * The k-th root of v when it is a whole number, otherwise null.
     */
    private static BigInteger exactRoot(BigInteger v, int k) {
        // The decimal root at guarded precision is rounded to the nearest integer and checked by
        // raising it back: for 27 and k = 3, 3^3 = 27 gives 3; for 10 and k = 2, 3^2 = 9 fails and
        // gives null.
        BigInteger root = BigMath.root(BigInteger.valueOf(k), new BigDecimal(v), mc()).setScale(0, RoundingMode.HALF_UP).toBigInteger();
        return root.pow(k).equals(v) ? root : null;
    }

    @Override
    public Num sqrt(Num x) {
        // Perfect squares stay exact: 9/4 gives 3/2.
        return root(x, integer(BigInteger.TWO));
    }

    @Override
    public Num neg(Num x) {
        return x.isExact() ? new Num(x.numerator.negate(), x.denominator) : new Num(x.decimal.negate());
    }

    @Override
    public Num abs(Num x) {
        // Compares against zero, so it works for exact and decimal values alike.
        return x.compareTo(zero()) < 0 ? neg(x) : x;
    }

    @Override
    public Num signum(Num x) {
        // The sign is taken from compareTo's result against zero.
        return integer(BigInteger.valueOf(x.compareTo(zero())));
    }

    private static Num toInteger(Num x, RoundingMode mode) {
        // An exact value divides numerator by denominator at scale 0 under the given mode: -7/2
        // gives -4 under FLOOR and HALF_UP, and -3 under CEILING and DOWN.
        BigDecimal value = x.isExact() ? new BigDecimal(x.numerator).divide(new BigDecimal(x.denominator), 0, mode)
                : x.decimal.setScale(0, mode);
        // Scale 0 leaves no fraction for toBigIntegerExact.
        return integer(value.toBigIntegerExact());
    }

    @Override
    public Num floor(Num x) {
        return toInteger(x, RoundingMode.FLOOR);
    }

    @Override
    public Num ceiling(Num x) {
        return toInteger(x, RoundingMode.CEILING);
    }

    /**
     * Rounds half away from zero.
     */
    @Override
    public Num round(Num x) {
        return toInteger(x, RoundingMode.HALF_UP);
    }

    @Override
    public Num integer(Num x) {
        return toInteger(x, RoundingMode.DOWN);
    }

    @Override
    public Num max(Num a, Num b) {
        return a.compareTo(b) >= 0 ? a : b;
    }

    @Override
    public Num min(Num a, Num b) {
        return a.compareTo(b) <= 0 ? a : b;
    }

    /**
     * Defined for non-negative integers only.
     */
    @Override
    public Num factorial(Num x) {
        if (!isInteger(x) || x.numerator.signum() < 0) {
            throw new NAResultException();
        }
        return integer(BigMath.factorial(x.numerator.intValue(), mc()).toBigIntegerExact());
    }

    /**
     * A result below the precision of its argument x, as BigMath gives for cos(pi/2), is 0.
     */
    private static Num trig(BigDecimal result, BigDecimal x) {
        // noise is |x| shifted left by Config's precision: with precision 20 and x ≈ 1.5708,
        // values below about 1.57E-20 become 0. x = 0 gives noise 0, so nothing is cleared.
        BigDecimal noise = x.abs().movePointLeft(Config.getInstance().getMathContext().getPrecision());
        return new Num(result.abs().compareTo(noise) < 0 ? BigDecimal.ZERO : result);
    }

    @Override
    public Num sin(Num x) {
        return trig(BigMath.sin(dec(x), mc()), dec(x));
    }

    @Override
    public Num cos(Num x) {
        return trig(BigMath.cos(dec(x), mc()), dec(x));
    }

    @Override
    public Num tan(Num x) {
        // sin and cos each clear their own noise before the division.
        return divide(sin(x), cos(x));
    }

    // BigMath's acos fails at -1, so negative arguments go through the symmetries
    // asin(-x) = -asin(x), acos(-x) = pi - acos(x) and atan(-x) = -atan(x).

    @Override
    public Num asin(Num x) {
        BigDecimal v = dec(x);
        return new Num(v.signum() < 0 ? BigMath.arcsin(v.negate(), mc()).negate() : BigMath.arcsin(v, mc()));
    }

    @Override
    public Num acos(Num x) {
        BigDecimal v = dec(x);
        // acos(-1) = pi - acos(1) = pi - 0 = pi.
        return new Num(v.signum() < 0 ? BigMath.PI.subtract(BigMath.arccos(v.negate(), mc()), mc()) : BigMath.arccos(v, mc()));
    }

    @Override
    public Num atan(Num x) {
        BigDecimal v = dec(x);
        return new Num(v.signum() < 0 ? BigMath.arctan(v.negate(), mc()).negate() : BigMath.arctan(v, mc()));
    }

    /**
     * Brought to the first quadrant, where BigMath's arctan converges.
     */
    @Override
    public Num atan2(Num y, Num x) {
        if (y.compareTo(zero()) < 0) {
            // Each step moves the point one quadrant toward the first: atan2(1, -1) = pi -
            // atan2(1, 1) = 3pi/4, and atan2(-1, -1) is -(3pi/4).
            return neg(atan2(neg(y), x));
        }
        if (x.compareTo(zero()) < 0) {
            return subtract(pi(), atan2(y, neg(x)));
        }
        return new Num(BigMath.arctan2(dec(y), dec(x), mc()));
    }

    @Override
    public Num sinh(Num x) {
        Num e = exp(x);
        // sinh x = (e^x - 1/e^x) / 2, with a single exp call.
        return divide(subtract(e, divide(one(), e)), integer(BigInteger.TWO));
    }

    @Override
    public Num cosh(Num x) {
        Num e = exp(x);
        // cosh x = (e^x + 1/e^x) / 2.
        return divide(add(e, divide(one(), e)), integer(BigInteger.TWO));
    }

    @Override
    public Num tanh(Num x) {
        return divide(sinh(x), cosh(x));
    }

    @Override
    public Num exp(Num x) {
        // e rounded to the guarded precision is the base of every power; a null argument returns e
        // itself.
        BigDecimal e = BigMath.E.round(mc());
        return new Num(x == null ? e : BigMath.pow(e, dec(x), mc()));
    }

    /**
     * BigMath's series converges slowly below 1, so ln x = -ln(1/x) there.
     */
    @Override
    public Num log(Num x) {
        BigDecimal v = dec(x);
        // Zero and negatives have no logarithm.
        if (v.signum() <= 0) {
            throw new NAResultException();
        }
        // ln 0.5 is computed as -ln 2.
        return new Num(v.compareTo(BigDecimal.ONE) < 0 ? BigMath.ln(BigDecimal.ONE.divide(v, mc()), mc()).negate() : BigMath.ln(v, mc()));
    }

    @Override
    public Num log(Num x, Num base) {
        // Change of base: log(100, 10) = ln 100 / ln 10, which the guard digits let show as 2.
        return divide(log(x), log(base));
    }

    @Override
    public Num pi() {
        return new Num(BigMath.PI.round(mc()));
    }

    @Override
    public Num one() {
        return integer(BigInteger.ONE);
    }

    @Override
    public Num zero() {
        return integer(BigInteger.ZERO);
    }

    @Override
    public Num ten() {
        return integer(BigInteger.TEN);
    }

    @Override
    public Num random() {
        // Drawn as a double, so it carries a double's digits whatever the precision.
        return new Num(BigDecimal.valueOf(Math.random()));
    }

    @Override
    public Num createNumber(String s) {
        // Parsed in the input base at guarded precision, then written in base 10 for BigDecimal
        // and handed to Num.exact, as createNumber(BigDecimal) does.
        Apfloat value = new Apfloat(s, mc().getPrecision(), Config.getInstance().getInputBase());
        return Num.exact(new BigDecimal(value.toRadix(10).toString()));
    }

    @Override
    public Num createNumber(BigDecimal d) {
        return Num.exact(d);
    }

    @Override
    public BigDecimal toBigDecimal(Num x) {
        // Uses Config's precision, without the guard digits.
        return x.toBigDecimal(Config.getInstance().getMathContext());
    }

    /**
     * A Num is shown in base 10 as it stands.
     */
    @Override
    public Num toRadix(Number x, int radix) {
        return (Num) x;
    }

    @Override
    public String toString(Number x) {
        return x.toString();
    }
}
