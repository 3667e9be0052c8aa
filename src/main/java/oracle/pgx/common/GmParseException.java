package oracle.pgx.common;

/**
 * Thrown when a text is not a value of the type it is parsed as.
 */
public class GmParseException extends Exception {
    public GmParseException(String message, Throwable cause) {
        super(message, cause);
    }
}
