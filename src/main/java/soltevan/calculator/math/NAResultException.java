package soltevan.calculator.math;

/**
 * No result exists for the given inputs, e.g. a missing value or an undefined operation.
 */
public class NAResultException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public NAResultException() {
        super();
    }

    public NAResultException(String message) {
        super(message);
    }
}
