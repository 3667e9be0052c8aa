/*
 * Stores one object per index in an array whose length is fixed at construction; entries read null
 * until they are set.
 */
package oracle.pgx.runtime.property;

import oracle.pgx.common.types.PropertyType;

/**
 * A property that holds its values as Java objects.
 */
public class GmObjectProperty<T> extends GmProperty<T> {
    private final Object[] values;

    public GmObjectProperty(PropertyType type, long size) {
        super(type);
        // Math.toIntExact throws ArithmeticException for a size beyond the int range, as it does
        // in GET and SET for such an index.
        values = new Object[Math.toIntExact(size)];
    }

    @Override
    public long size() {
        return values.length;
    }

    @Override
    @SuppressWarnings("unchecked")
    public T GET(long index) {
        return (T) values[Math.toIntExact(index)];
    }

    @Override
    public void SET(long index, T value) {
        values[Math.toIntExact(index)] = value;
    }
}
