package net.sourceforge.sellaza.sqlmapper.exception;

/**
 * SQL Mapper exception is a thrown unchecked (runtime) exception to indicate
 * operation errors during SQL Mapper usage and executions.
 */
public class SQLMapperException extends RuntimeException {

    /**
     * Serial version UID.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Creates an exception.
     *
     * @param message an exception message.
     */
    public SQLMapperException(final String message) {
        // Unchecked, so callers need not catch or declare it.
        super(message);
    }

    /**
     * Creates an exception.
     *
     * @param message   an exception message.
     * @param throwable a caused {@link Throwable exception}.
     */
    public SQLMapperException(final String message, final Throwable throwable) {
        // Keeps the cause so getCause() and stack traces show the original failure.
        super(message, throwable);
    }

}
