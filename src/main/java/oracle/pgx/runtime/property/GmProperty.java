package oracle.pgx.runtime.property;

import oracle.pgx.common.types.PropertyType;

/**
 * A vertex or row property: one value of its type per index.
 */
public abstract class GmProperty<T> {
    private final PropertyType type;

    protected GmProperty(PropertyType type) {
        this.type = type;
    }

    public PropertyType getType() {
        return type;
    }

    public abstract long size();

    public abstract T GET(long index);

    public abstract void SET(long index, T value);
}
