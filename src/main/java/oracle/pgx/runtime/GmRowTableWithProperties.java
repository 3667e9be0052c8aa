/*
 * Pairs a row table with its columns by name; the row count comes from the row table alone and is
 * not checked against the sizes of the columns.
 */
package oracle.pgx.runtime;

import oracle.pgx.runtime.property.GmProperty;
import oracle.pgx.runtime.property.PropertyMap;

/**
 * A result table: its rows and its columns by name.
 */
public class GmRowTableWithProperties {
    private final GmRowTable rowTable;
    private final PropertyMap properties;

    public GmRowTableWithProperties(GmRowTable rowTable, PropertyMap properties) {
        this.rowTable = rowTable;
        this.properties = properties;
    }

    public long numRows() {
        return rowTable.numRows();
    }

    /**
     * The cast is unchecked, as in GmGraphWithProperties.
     */
    @SuppressWarnings("unchecked")
    public <P extends GmProperty<?>> P getPropertyByName(String name) {
        return (P) properties.get(name);
    }
}
