package oracle.pgx.common.types;

/**
 * The types a vertex key can have.
 */
public enum IdType {
    INTEGER, LONG, STRING
}
