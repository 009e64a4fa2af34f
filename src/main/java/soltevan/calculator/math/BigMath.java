/*
 * Arbitrary-precision math on BigDecimal: factorials, n-th roots, real powers, sine and its
 * relatives, arctangents and natural logs. sin, arctan, ln and the real pow work at extra digits
 * internally and round to the caller's MathContext at the end. A real power splits its exponent
 * into an integer part, done by chunked integer powering, and a fractional part, done as a root of
 * degree 10^k, so pow and root call each other. cos, tan, arcsin and arccos reduce to sin, arctan
 * and root, and long loops call checkThread so a computation can be stopped between steps.
 * Factorials and ln 10 are cached in static fields shared by all callers.
 */
package soltevan.calculator.math;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.MathContext;
import java.util.ArrayList;

import soltevan.calculator.util.License;

public class BigMath {

    public static final BigDecimal E = new BigDecimal(
            "2.718281828459045235360287471352662497757247093699959574966967627724076630353547594571382178525166427427466391932003059921817413596629043572900334295260595630738132328627943490763233829880753195251019011573834187930702154089149934884167509244761460668082264800168477411853742345442437107539077744992069551702761838606261331384583000752044933826560297606737113200709328709127443747047230696977209310141692836819025515108657463772111252389784425056953696770785449969967946864454905987931636889230098793127736178215424999229576351482208269895193668033182528869398496465105820939239829488793320362509443117301238197068416140397019837679320683282376464804295311802328782509819455815301756717361332069811250996181881593041690351598888519345807273866738589422879228499892086805825749279610484198444363463244968487560233624827041978623209002160990235304369941849146314093431738143640546253152096183690888707016768396424378140592714563549061303107208510383750510115747704171898610687396965521267154688957035035"
    );
    public static final BigDecimal PI = new BigDecimal(
            "3.141592653589793238462643383279502884197169399375105820974944592307816406286208998628034825342117067982148086513282306647093844609550582231725359408128481117450284102701938521105559644622948954930381964428810975665933446128475648233786783165271201909145648566923460348610454326648213393607260249141273724587006606315588174881520920962829254091715364367892590360011330530548820466521384146951941511609433057270365759591953092186117381932611793105118548074462379962749567351885752724891227938183011949129833673362440656643086021394946395224737190702179860943702770539217176293176752384674818467669405132000568127145263560827785771342757789609173637178721468440901224953430146549585371050792279689258923542019956112129021960864034418159813629774771309960518707211349999998372978049951059731732816096318595024459455346908302642522308253344685035261931188171010003137838752886587533208381420617177669147303598253490428755468731159562863882353787593751957781857780532171226806613001927876611195909216420199"
    );
    public static final BigDecimal ZERO = BigDecimal.ZERO;
    public static final BigDecimal ONE = BigDecimal.ONE;
    public static final BigDecimal TWO = new BigDecimal(2);
    public static final BigDecimal THREE = new BigDecimal(3);
    public static final BigDecimal FOUR = new BigDecimal(4);
    public static final BigDecimal FIVE = new BigDecimal(5);
    /**
     * Cache where index i holds i!, seeded with 0! and 1! below; factorial grows it and reuses it
     * while the requested precision does not exceed factorialMathContext.
     */
    private static final ArrayList<BigDecimal> factorials = new ArrayList<>();
    /**
     * Context of the call that last reset the factorial cache; null until the first factorial
     * call.
     */
    private static MathContext factorialMathContext = null;
    /**
     * Cached ln 10 for ln's range reduction; filled lazily by lnOf10.
     */
    private static BigDecimal LN_10;

    static {
        factorials.add(BigDecimal.ONE);
        factorials.add(BigDecimal.ONE);
    }

    /**
     * Returns n! from the cache, extending it by repeated exact multiplication; mc only decides
     * whether the cache is rebuilt. A first call, or one asking for more precision than the cache
     * was built with, restarts at i = 1 and rewrites entries from index 2 up. Example on a fresh
     * cache with n = 4: i goes 2, 3, 4 giving 2, 6, 24, stored at those indexes, and 24 is
     * returned. A later call with n = 3 at the same precision returns the cached 6, and n = 6
     * resumes from 24 to give 720.
     */
    public static BigDecimal factorial(int n, MathContext mc) throws NAResultException {
        if (n < 0) {
            throw new NAResultException();
        }
        int i;
        if (factorials.isEmpty() || factorialMathContext == null || factorialMathContext.getPrecision() < mc.getPrecision()) {
            factorialMathContext = mc;
            i = 1;
        } else {
            // Cache hit: entries 0 to size - 1 are already filled.
            if (factorials.size() > n) {
                return factorials.get(n);
            }
            // Resume from the largest cached factorial instead of starting over.
            i = factorials.size() - 1;
        }

        BigDecimal val;
        if (i == 1) {
            val = BigDecimal.ONE;
        } else {
            val = factorials.get(i);
        }

        i++;
        for (; i <= n; i++) {
            val = val.multiply(new BigDecimal(i));
            // After a reset, existing entries are overwritten in place and entries past the end
            // are appended, so index i always holds i!.
            if (i < factorials.size()) {
                factorials.set(i, val);
            } else {
                factorials.add(val);
            }
        }
        return val;
    }

    /**
     * Returns the n-th root of num: a short bisection finds a starting guess, then Newton's
     * iteration x' = ((n-1)x + num/x^(n-1))/n refines it. Zero n throws NAResultException and zero
     * num returns zero. A negative n gives the reciprocal of the |n|-th root, and a negative num
     * is accepted only for odd n, giving the negated root of |num|.
     */
    public static BigDecimal root(BigInteger n, BigDecimal num, MathContext mathContext) throws NAResultException {
        if (n.compareTo(BigInteger.ZERO) == 0) throw new NAResultException();
        if (num.compareTo(BigDecimal.ZERO) == 0) return BigDecimal.ZERO;
        final int MAX_TRY_LOOP;
        boolean negativeRoot = false;
        if (n.compareTo(BigInteger.ZERO) < 0) {
            negativeRoot = true;
            n = n.abs();
        }
        boolean negativeNum = false;
        if (num.compareTo(BigDecimal.ZERO) < 0) {
            negativeNum = true;
            num = num.abs();
            if (n.remainder(new BigInteger("2")).compareTo(BigInteger.ZERO) == 0) {
                throw new ArithmeticException("Cannot take even root of a negative number.");
            }
        }

        BigDecimal nn = new BigDecimal(n);
        BigInteger n_1 = n.subtract(BigInteger.ONE);
        BigDecimal nn_1 = new BigDecimal(n_1);

        // eStr and e estimate num's decimal exponent and pick the bisection bracket. In plain
        // notation eStr is the digit count before the point minus one ("1234.5" gives 3) while e
        // is the string length minus one ("1234.5" gives 5). In scientific notation both come from
        // the text after 'E' ("1.2E+10" gives 10, "1E-7" gives -7).
        String eStr;
        BigInteger e;
        String numStr = num.toString();
        int eIndex = numStr.indexOf('E');
        if (eIndex == -1) {
            int dot = numStr.indexOf('.');
            if (dot == -1) eStr = String.valueOf(numStr.length() - 1);
            else eStr = String.valueOf(dot - 1);

            e = new BigInteger(String.valueOf(numStr.length() - 1));
        } else {
            eStr = numStr.substring(eIndex + 1);
            if (eStr.startsWith("+")) {
                eStr = eStr.substring(1);
            }
            e = new BigInteger(eStr);
        }

        BigDecimal min = BigDecimal.ZERO;
        BigDecimal max = null;
        // Exponent at least n: the bracket is [0, 10^(e/n + 1)] with integer division; for n = 2
        // and num = 1E+10, e/n = 5 and max is 1E+6.
        if (e.compareTo(n) >= 0) {
            BigInteger newe = e.divide(n);
            max = new BigDecimal("10E" + newe, mathContext);
            MAX_TRY_LOOP = 20;
        } else {
            int n_e_diff;
            char firstDigit;
            int eLen = eStr.length();
            if (eStr.charAt(0) == '-') {
                eLen--;
            }
            // Non-negative exponent below n: for any n under 1000, n_e_diff is at most zero and
            // the bracket is [0, 10].
            if (e.compareTo(BigInteger.ZERO) >= 0) {
                n_e_diff = n.toString().length() - 1 - eLen;
                n_e_diff -= 2;
                firstDigit = '1';
                if (n_e_diff <= 0) {
                    max = BigDecimal.TEN;
                }
                MAX_TRY_LOOP = 25;
            } else {
                // Negative exponent: n_e_diff is the number of zeros kept after the point. For e =
                // -7 and n = 2, e/n truncates to -3, so n_e_diff = 2, the prefix is "0.00" and the
                // bracket is [0, 0.001]; when |e| < n, e/n is 0 and the bracket is [0, 1].
                n_e_diff = Math.abs(e.divide(n).intValue());
                n_e_diff--;
                firstDigit = '0';
                if (n_e_diff == -1) {
                    max = BigDecimal.ONE;
                }
                MAX_TRY_LOOP = 15;
            }

            // Builds both ends from firstDigit, a point and n_e_diff zeros, ending in 00 for min
            // and 10 for max.
            if (max == null) {
                char[] c = new char[2 + n_e_diff];
                c[0] = firstDigit;
                c[1] = '.';
                for (int i = 2; i < n_e_diff + 2; i++) {
                    c[i] = '0';
                }
                String prefix = new String(c);

                min = new BigDecimal(prefix + "00", mathContext);
                max = new BigDecimal(prefix + "10", mathContext);
            }
        }

        BigDecimal v = min.add(max, mathContext).divide(TWO, mathContext);

        if (min.compareTo(max) == 0) {
            return v;
        }

        // Bisection narrows [min, max] by comparing v^n with num, for at most MAX_TRY_LOOP
        // halvings (20, 25 or 15 by case); its result is only Newton's starting point.
        for (int i = 0; i < MAX_TRY_LOOP; i++) {
            if (min.compareTo(max) == 0) {
                break;
            }
            BigMath.checkThread();
            int comparePow = pow(v, n, mathContext).compareTo(num);
            if (comparePow == 0) {
                break;
            } else if (comparePow < 0) {
                //v is smaller
                min = v;
            } else {
                max = v;
            }

            v = min.add(max, mathContext).divide(TWO, mathContext);
        }

        BigDecimal xk1 = v; //x[k+1]
        BigDecimal xk; //x[k]

        // Newton steps continue until two successive estimates differ by no more than ten units in
        // the last place of the newer one.
        do {
            BigMath.checkThread();
            xk = xk1;
            xk1 = nn_1.multiply(xk, mathContext)
                    .add(num.divide(pow(xk, n_1, mathContext), mathContext), mathContext)
                    .divide(nn, mathContext);
        } while (xk1.subtract(xk, mathContext).abs(mathContext).compareTo(xk1.ulp().multiply(BigDecimal.TEN)) > 0);

        // x^(-1/n) = 1 / x^(1/n).
        if (negativeRoot) {
            xk1 = BigDecimal.ONE.divide(xk1, mathContext);
        }

        // Odd roots keep the sign: the cube root of -8 is -2.
        if (negativeNum) {
            xk1 = xk1.negate();
        }

        return xk1;
    }

    /**
     * Cancellation point called inside long loops. When License.isGC3() is true it only reads and
     * clears the flag set by setCancel and prints a note; otherwise an InterruptedException from
     * Thread.sleep(0) is turned into CancelException to unwind the computation.
     */
    public static void checkThread() {
        if (License.isGC3()) {
            if (cancel) {
                cancel = false;
                System.out.println("**Cancelled**");
            }
        } else {
            try {
                Thread.sleep(0);
            } catch (InterruptedException e) {
                throw new CancelException();
            }
        }
    }

    /**
     * Written by setCancel, possibly from another thread; volatile so checkThread sees the write.
     */
    private static volatile boolean cancel;
    public static void setCancel(boolean cancel) {
        BigMath.cancel = cancel;
    }

    /**
     * Returns num^pow for a decimal exponent. The integer part uses the BigInteger overload, and k
     * fraction digits f become root(10^k, num)^f; both run at twice the requested precision.
     * Example: 2.5 gives num^2 times root(10, num)^5. A negative exponent is taken as its absolute
     * value and the result inverted, and the final plus rounds to mathContext.
     */
    public static BigDecimal pow(BigDecimal num, BigDecimal pow, MathContext mathContext) throws NAResultException {
        // Zero to a negative power divides by zero and zero to a positive power is zero; 0^0 falls
        // through and comes out as 1.
        if (num.compareTo(BigDecimal.ZERO) == 0 && pow.signum() < 0) throw new ArithmeticException("Division by zero");
        if (num.compareTo(BigDecimal.ZERO) == 0 && pow.signum() > 0) return BigDecimal.ZERO;
        // A negative base is accepted only with an exponent of scale zero.
        if (num.compareTo(BigDecimal.ZERO) < 0 && pow.scale() != 0) {
            throw new ArithmeticException("Cannot raise negative number to power of fraction.");
        }

        int powSign = pow.signum();
        if (powSign == -1) pow = pow.abs();

        String s = pow.toPlainString();
        int indexOfDot = s.indexOf(".");

        MathContext highMathContext = new MathContext(mathContext.getPrecision() * 2, mathContext.getRoundingMode());
        BigDecimal p1 = pow(num, pow.toBigInteger(), highMathContext);

        if (indexOfDot == -1) {
            num = p1;
        } else {
            String fstr = s.substring(indexOfDot + 1);
            int fstrLen = fstr.length();
            BigInteger rootn = BigInteger.TEN.pow(fstrLen);

            BigDecimal p2 = root(rootn, num, highMathContext);
            BigInteger f = new BigInteger(fstr);
            BigDecimal p3 = pow(p2, f, highMathContext);

            num = p1.multiply(p3, highMathContext);
        }

        if (powSign == -1 && num.compareTo(BigDecimal.ZERO) != 0) {
            num = BigDecimal.ONE.divide(num, mathContext);
        }
        num = num.plus(mathContext);

        return num;
    }

    /**
     * Returns base^exp
     */
    public static BigDecimal pow(BigDecimal base, BigInteger exp, MathContext mc) {
        // Splits the exponent's decimal digits into groups of eight, the first group taking the
        // leftover length, and applies Horner's rule in base 10^8: result = result^(10^8) *
        // base^group. Example: 123456789012 gives groups 1234 and 56789012, so result =
        // (base^1234)^(10^8) * base^56789012. Eight digits keep every int argument inside the
        // range BigDecimal.pow(int, MathContext) accepts.
        String expStr = exp.toString();

        int len = expStr.length();
        int next = len % 8;
        if (next == 0) {
            next = 8;
        }
        String nextStr = expStr.substring(0, next);

        BigDecimal result = base.pow(Integer.parseInt(nextStr), mc);
        for (next += 8; next <= len; next += 8) {
            BigMath.checkThread();
            nextStr = expStr.substring(next - 8, next);
            result = result.pow(100000000, mc).multiply(base.pow(Integer.parseInt(nextStr), mc), mc);
        }

        return result;
    }

    /**
     * Calculates sine x.
     */
    public static BigDecimal sin(BigDecimal x, MathContext orgmc) {
        // Reduces x to [0, π/2] before the series. The remainder by 2π keeps x's sign, a shift by
        // 2π moves it into [-π, π], odd symmetry makes it non-negative, and sin(π - x) = sin x
        // folds the upper half.
        BigDecimal twoPI = PI.multiply(TWO, orgmc);
        x = x.remainder(twoPI, orgmc);

        // Values smaller than one unit in the last place of 2π count as multiples of 2π.
        if (x.abs().compareTo(twoPI.ulp()) < 0) {
            return ZERO;
        }

        // Exactly ±π, as rounded to orgmc, returns zero.
        int compareToPI = x.compareTo(PI.plus(orgmc));
        int compareToNegPI = x.compareTo(PI.negate(orgmc));

        if (compareToPI == 0 || compareToNegPI == 0) {
            return ZERO;
        }

        if (compareToPI > 0) {
            x = x.subtract(twoPI, orgmc);
        } else if (compareToNegPI < 0) {
            x = x.add(twoPI, orgmc);
        }

        boolean negateResult = false;
        if (x.compareTo(ZERO) < 0) {
            x = x.negate();
            negateResult = true;
        }

        BigDecimal pi_div_2 = PI.divide(TWO, orgmc);
        if (x.compareTo(pi_div_2) > 0) {
            x = PI.subtract(x, orgmc);
        }

        // Taylor series x - x^3/3! + x^5/5! - ... at seven extra digits. upper holds x^(2k+1),
        // lower holds (2k+1)!, and n is the next factor: each pass multiplies lower by n and n+1,
        // so from 3! = 6 with n = 4 it reaches 5! = 120 with n = 6. The loop ends once a term no
        // longer changes the result at that precision.
        MathContext mc = new MathContext(orgmc.getPrecision() + 7, orgmc.getRoundingMode());
        BigDecimal x2 = x.multiply(x, mc);
        BigDecimal upper = x2.multiply(x, mc);
        BigDecimal lower = TWO.multiply(THREE, mc);
        BigDecimal add = upper.divide(lower, mc);
        BigDecimal oldResult = x;
        BigDecimal result = x.subtract(add);
        BigDecimal n = FOUR;

        boolean neg = false;
        while (result.compareTo(oldResult) != 0) {
            BigMath.checkThread();
            upper = upper.multiply(x2, mc);
            lower = lower.multiply(n, mc);

            n = n.add(BigDecimal.ONE, mc);
            lower = lower.multiply(n, mc);

            n = n.add(BigDecimal.ONE, mc);
            add = upper.divide(lower, mc);
            // neg starts false because the first term added in the loop, x^5/5!, is positive.
            if (neg) add = add.negate();
            oldResult = result;
            result = result.add(add, mc);
            neg = !neg;
        }

        // Rounds to orgmc, then fixes precision - 1 digits after the point, e.g. nine decimals for
        // precision 10.
        result = result.plus(orgmc).setScale(orgmc.getPrecision() - 1, orgmc.getRoundingMode());

        if (negateResult) result = result.negate();

        return result;
    }

    /**
     * Calculates cosine x.
     */
    public static BigDecimal cos(BigDecimal x, MathContext orgmc) {
        // cos x = sin(x + π/2), so sin's range reduction handles any x.
        return sin(x.add(PI.divide(TWO, orgmc), orgmc), orgmc);
    }

    /**
     * Calculates tangent x.
     */
    public static BigDecimal tan(BigDecimal x, MathContext orgmc) {
        // An exactly zero cosine makes divide throw ArithmeticException.
        return sin(x, orgmc).divide(cos(x, orgmc), orgmc);
    }

    /**
     * Calculates arc sine x.
     */
    public static BigDecimal arcsin(BigDecimal x, MathContext orgmc) throws NAResultException {
        // arcsin x = π/2 - arccos x; domain errors come from arccos.
        return PI.divide(TWO, orgmc).subtract(arccos(x, orgmc), orgmc);
    }

    /**
     * Calculates arc cosine x.
     */
    public static BigDecimal arccos(BigDecimal x, MathContext orgmc) throws NAResultException {
        // Half-angle form arccos x = 2·arctan(sqrt(1 - x²) / (1 + x)) with one extra digit. For
        // |x| > 1 the even root of a negative number throws ArithmeticException, x = -1 divides by
        // zero, and x = 1 gives 2·arctan(0) = 0.
        MathContext mc1 = new MathContext(orgmc.getPrecision() + 1, orgmc.getRoundingMode());
        return arctan(root(new BigInteger("2"), ONE.subtract(x.multiply(x, mc1)), mc1).divide(x.add(ONE), mc1), mc1)
                .multiply(TWO, orgmc);
    }

    /**
     * Calculates arc tangent x.
     */
    public static BigDecimal arctan(BigDecimal x, MathContext orgmc) throws NAResultException {
        // arctg(-x) = -arctg(x), so only x >= 0 reaches the reduction and the series.
        if (x.signum() < 0) {
            return arctan(x.negate(), orgmc).negate();
        }
        /*
        for x > 0.9:
        arctg(x) = 2*arctg((sqrt(1+x*x)-1)/x).
        This brings the argument down so the taylor series
        converges faster.
         */
        if (x.compareTo(new BigDecimal("0.9")) > 0) { //if x>0.9
            // Each pass halves the angle, and arctan x < π/2, so after at most two passes the
            // argument is below tan(π/8) ≈ 0.414 and the recursion stops.
            MathContext mc1 = new MathContext(orgmc.getPrecision() + 1, orgmc.getRoundingMode());
            BigDecimal sqrt = root(new BigInteger("2"), ONE.add(x.multiply(x, mc1)), mc1);
            BigDecimal arctan = arctan(sqrt.subtract(ONE).divide(x, mc1), mc1);
            return arctan.multiply(TWO, orgmc);
        }

        /*
        do taylor series
         */
        MathContext mc = new MathContext(orgmc.getPrecision() + 6, orgmc.getRoundingMode());
        // Series x - x^3/3 + x^5/5 - ... at six extra digits; upper is x^(2k+1) and n the next odd
        // divisor. The sum stops once it no longer changes at that precision; for x = 0 the loop
        // is skipped and zero is returned.
        BigDecimal x2 = x.multiply(x, mc);

        BigDecimal upper = x2.multiply(x, mc);
        BigDecimal lower = THREE;
        BigDecimal add = upper.divide(lower, mc);
        BigDecimal oldResult = x;
        BigDecimal result = x.subtract(add);
        BigDecimal n = FIVE;

        boolean neg = false;
        while (result.plus(mc).compareTo(oldResult.plus(mc)) != 0) {
            BigMath.checkThread();
            upper = upper.multiply(x2, mc);
            lower = n;
            n = n.add(TWO, mc);
            add = upper.divide(lower, mc);
            // Signs alternate, and the first loop term, x^5/5, is added.
            if (neg) add = add.negate();
            oldResult = result;
            result = result.add(add, mc);
            neg = !neg;
        }

        return result.plus(orgmc).setScale(orgmc.getPrecision() - 1, orgmc.getRoundingMode());
    }

    /**
     * Calculates the angle of the point (down, up) in radians,
     * ranging from -pi to pi.
     */
    public static BigDecimal arctan2(BigDecimal up, BigDecimal down, MathContext mc) throws NAResultException {
        // On the vertical axis the angle is ±π/2; the origin has no angle and throws
        // NAResultException.
        if (down.compareTo(ZERO) == 0) {
            if (up.compareTo(ZERO) > 0) {
                return PI.divide(TWO, mc);
            } else if (up.compareTo(ZERO) < 0) {
                return PI.divide(TWO, mc).negate();
            } else {
                throw new NAResultException();
            }
        }
        BigDecimal atan = arctan(up.divide(down, mc), mc);
        // In the left half-plane atan lies in (-π/2, π/2), so π is added or subtracted to reach
        // the quadrant: up = 1, down = -1 gives π - π/4 = 3π/4, and up = 0 gives π.
        if (down.compareTo(ZERO) > 0) {
            return atan;
        } else {
            if (up.compareTo(ZERO) >= 0) {
                return PI.add(atan, mc);
            } else {
                return PI.negate().add(atan, mc);
            }
        }
    }

    /**
     * Calculates natural log x.
     */
    public static BigDecimal ln(BigDecimal x, MathContext orgmc) {
        // Zero and negative numbers have no logarithm.
        if (x.signum() <= 0) {
            throw new NAResultException();
        }
        // Number of digits before the decimal point. For example, 1234.5 gives 5 - 1 = 4, and
        // 0.00123 gives 3 - 5 = -2. If this is not zero, ln x = ln(x / 10^k) + k ln 10, which
        // brings x into [0.1, 1). Ten itself is excluded so that computing ln 10 does not recurse.
        int exponent = x.unscaledValue().toString().length() - x.scale();
        // equals compares scale too, so 10.0 is not TEN and is reduced: exponent 2 gives ln(0.100)
        // + 2 ln 10.
        if (!x.equals(BigDecimal.TEN) && exponent != 0) {
            return ln(x.scaleByPowerOfTen(-exponent), orgmc).add(new BigDecimal(exponent).multiply(lnOf10(orgmc), orgmc), orgmc);
        }

        // Series ln x = 2(y + y^3/3 + y^5/5 + ...) with y = (x - 1)/(x + 1), at six extra digits;
        // upper is y^(2k+1) and lower the odd divisor. Example: x = 0.5 gives y = -1/3. The loop
        // runs until a term no longer changes the sum.
        MathContext mc = new MathContext(orgmc.getPrecision() + 6, orgmc.getRoundingMode());
        x = x.subtract(ONE).divide(x.add(ONE), mc);
        BigDecimal x2 = x.multiply(x, mc);
        BigDecimal upper = x2.multiply(x, mc);
        BigDecimal lower = THREE;
        BigDecimal add = TWO.multiply(upper.divide(lower, mc), mc);
        BigDecimal oldResult = TWO.multiply(x, mc);
        BigDecimal result = oldResult.add(add);

        while (result.compareTo(oldResult) != 0) {
            BigMath.checkThread();
            upper = upper.multiply(x2, mc);
            lower = lower.add(TWO, mc);
            add = TWO.multiply(upper.divide(lower, mc), mc);
            oldResult = result;
            result = result.add(add, mc);

        }

        // Same final rounding as sin: orgmc precision, then precision - 1 decimals.
        result = result.plus(orgmc).setScale(orgmc.getPrecision() - 1, orgmc.getRoundingMode());

        return result;
    }

    /**
     * Returns ln(10), cached and recalculated when a higher precision is needed.
     */
    private static BigDecimal lnOf10(MathContext mc) {
        // Recomputed only when the cached value has fewer significant digits than requested, so a
        // higher-precision value also serves later lower-precision calls.
        if (LN_10 == null || LN_10.precision() < mc.getPrecision()) {
            LN_10 = ln(BigDecimal.TEN, mc);
        }
        return LN_10;
    }

}
