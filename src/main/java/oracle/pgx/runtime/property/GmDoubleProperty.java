/*
 * A DOUBLE property of boxed values; set takes a primitive and stores it boxed through SET.
 */
package oracle.pgx.runtime.property;

import oracle.pgx.common.types.PropertyType;

public class GmDoubleProperty extends GmObjectProperty<Double> {
    public GmDoubleProperty(long size) {
        super(PropertyType.DOUBLE, size);
    }

    public void set(long index, double value) {
        SET(index, value);
    }
}
