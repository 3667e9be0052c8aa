/*
 * A LONG property that stores its values as boxed Long objects.
 */
package oracle.pgx.runtime.property;

import oracle.pgx.common.types.PropertyType;

public class GmLongProperty extends GmObjectProperty<Long> {
    public GmLongProperty(long size) {
        super(PropertyType.LONG, size);
    }
}
