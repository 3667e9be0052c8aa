package oracle.pgx.runtime.util.arrays;

/**
 * An array of doubles, allocated by a {@link DataStructureFactory}.
 */
public final class DoubleArray {
    private final double[] values;

    DoubleArray(long length) {
        values = new double[Math.toIntExact(length)];
    }

    public double get(long index) {
        return values[Math.toIntExact(index)];
    }

    public void set(long index, double value) {
        values[Math.toIntExact(index)] = value;
    }
}
