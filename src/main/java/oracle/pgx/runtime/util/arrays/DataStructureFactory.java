package oracle.pgx.runtime.util.arrays;

/**
 * Allocates the arrays that properties are backed by.
 */
public class DataStructureFactory {
    public DoubleArray allocateDoubleArray(long length) {
        return new DoubleArray(length);
    }
}
