/*
 * Chooses the property class for a type: LONG and DOUBLE get their own subclasses, INTEGER and
 * STRING a GmObjectProperty tagged with the type, and vector properties exist only for DOUBLE.
 */
package oracle.pgx.runtime.property;

import oracle.pgx.common.types.PropertyType;
import oracle.pgx.runtime.util.arrays.DataStructureFactory;
import oracle.pgx.runtime.util.vectors.DoubleVectProperty;

/**
 * Allocates the property class of each property type.
 */
public final class JavaPropertyFactory {
    private JavaPropertyFactory() {
    }

    public static GmProperty<?> allocatePropertyForSize(DataStructureFactory dataStructureFactory, PropertyType type, long size) {
        switch (type) {
            case LONG:
                return new GmLongProperty(size);
            case DOUBLE:
                return new GmDoubleProperty(size);
            default:
                return new GmObjectProperty<>(type, size);
        }
    }

    /**
     * Any other type throws before anything is allocated; a DOUBLE vector property takes its
     * storage from the given factory.
     */
    public static GmProperty<?> allocateVectorPropertyForSize(DataStructureFactory dataStructureFactory, PropertyType type, long size, int dimension) {
        if (type != PropertyType.DOUBLE) {
            throw new UnsupportedOperationException("vector properties of type " + type);
        }
        return new DoubleVectProperty(dataStructureFactory, size, dimension);
    }
}
