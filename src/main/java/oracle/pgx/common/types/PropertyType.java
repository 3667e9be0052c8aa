package oracle.pgx.common.types;

import java.util.function.Function;

import oracle.pgx.common.GmParseException;

/**
 * The types a property can have.
 */
public enum PropertyType {
    INTEGER(Integer::valueOf),
    LONG(Long::valueOf),
    DOUBLE(Double::valueOf),
    STRING(text -> text);

    private final Function<String, Object> parser;

    PropertyType(Function<String, Object> parser) {
        this.parser = parser;
    }

    /**
     * Turns a text back into a value of this type.
     */
    public Object parse(String text) throws GmParseException {
        try {
            return parser.apply(text);
        } catch (NumberFormatException e) {
            throw new GmParseException("'" + text + "' is not a value of type " + this, e);
        }
    }
}
