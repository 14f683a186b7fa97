package net.sourceforge.sellaza.sqlmapper.exception;

/**
 * The query result exception is a thrown checked exception to indicate conditions when
 * converting query results (result set) to some entities was unsuccessful.
 */
public class QueryResultException extends Exception {

    /**
     * Serial version UID.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Creates an exception.
     *
     * @param message an exception message.
     */
    public QueryResultException(final String message) {
        // Checked, so callers must catch or declare it.
        super(message);
    }

    /**
     * Creates an exception.
     *
     * @param message   an exception message.
     * @param throwable a caused {@link Throwable exception}.
     */
    public QueryResultException(final String message, final Throwable throwable) {
        // Keeps the cause so getCause() and the printed stack trace still show the original
        // failure behind the conversion.
        super(message, throwable);
    }

}
