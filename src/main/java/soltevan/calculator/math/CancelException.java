package soltevan.calculator.math;

/**
 * Thrown by BigMath.checkThread when the running compute job is cancelled.
 */
public class CancelException extends RuntimeException {
    /**
     * Carries no message or cause; the type alone marks the cancellation.
     */
    private static final long serialVersionUID = 1L;
}
