package oracle.pgx.runtime;

import oracle.pgx.runtime.util.arrays.DataStructureFactory;

/**
 * The rows of a result table; its columns are properties allocated with the same factory.
 */
public class GmRowTable {
    private long numRows;

    public GmRowTable(DataStructureFactory dataStructureFactory) {
    }

    public long numRows() {
        return numRows;
    }

    public void overrideNumRows(long numRows) {
        this.numRows = numRows;
    }
}
