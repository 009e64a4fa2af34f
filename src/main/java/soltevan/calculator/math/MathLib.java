package soltevan.calculator.math;

import java.math.BigDecimal;

/**
 * The arithmetic the Evaluator runs on. Angles are in radians. An undefined result throws
 * NAResultException or ArithmeticException.
 *
 * @param <T> the number type of the library
 */
public interface MathLib<T extends Number> {

    T add(T a, T b);

    T subtract(T a, T b);

    T multiply(T a, T b);

    T divide(T a, T b);

    T pow(T base, T exponent);

    /**
     * The n-th root of x.
     */
    T root(T x, T n);

    T sqrt(T x);

    T neg(T x);

    T abs(T x);

    T signum(T x);

    T floor(T x);

    T ceiling(T x);

    T round(T x);

    /**
     * Truncates toward zero.
     */
    T integer(T x);

    T max(T a, T b);

    T min(T a, T b);

    T factorial(T x);

    T sin(T x);

    T cos(T x);

    T tan(T x);

    T asin(T x);

    T acos(T x);

    T atan(T x);

    T atan2(T y, T x);

    T sinh(T x);

    T cosh(T x);

    T tanh(T x);

    /**
     * e^x; exp(null) gives e.
     */
    T exp(T x);

    /**
     * Natural logarithm.
     */
    T log(T x);

    T log(T x, T base);

    T pi();

    T one();

    T zero();

    T ten();

    /**
     * 0 &lt;= r &lt; 1
     */
    T random();

    /**
     * Parses text written in Config's input base.
     */
    T createNumber(String s);

    T createNumber(BigDecimal d);

    BigDecimal toBigDecimal(T x);

    /**
     * The number carried over to the given radix, for printing with toString.
     */
    T toRadix(Number x, int radix);

    String toString(Number x);
}
