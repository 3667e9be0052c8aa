package oracle.pgx.common.util;

import java.text.MessageFormat;
import java.util.ResourceBundle;

/**
 * The texts of the error messages, from the ErrorMessages resource bundle.
 */
public final class ErrorMessages {
    private static final ResourceBundle MESSAGES = ResourceBundle.getBundle(ErrorMessages.class.getName());

    private ErrorMessages() {
    }

    public static String getMessage(String key, Object... args) {
        return MessageFormat.format(MESSAGES.getString(key), args);
    }
}
