/*
 * Keeps vectors of one fixed dimension in one flat array, element d of row i at i × dimension + d;
 * for example, with dimension 16, element 3 of row 2 is at 35.
 */
package oracle.pgx.runtime.util.vectors;

import oracle.pgx.common.types.PropertyType;
import oracle.pgx.runtime.property.GmProperty;
import oracle.pgx.runtime.util.arrays.DataStructureFactory;
import oracle.pgx.runtime.util.arrays.DoubleArray;

/**
 * A property whose value at each index is a vector of doubles, all held row after row in one backing array.
 */
public class DoubleVectProperty extends GmProperty<double[]> {
    private final long size;
    private final int dimension;
    private final DoubleArray backingArray;

    public DoubleVectProperty(DataStructureFactory dataStructureFactory, long size, int dimension) {
        super(PropertyType.DOUBLE);
        this.size = size;
        this.dimension = dimension;
        this.backingArray = dataStructureFactory.allocateDoubleArray(size * dimension);
    }

    /**
     * Gives direct access to the same storage that GET and SET use.
     */
    public DoubleArray getBackingArray() {
        return backingArray;
    }

    @Override
    public long size() {
        return size;
    }

    /**
     * Returns a new array, so changing it does not change the property.
     */
    @Override
    public double[] GET(long index) {
        double[] vector = new double[dimension];
        for (int d = 0; d < dimension; d++) {
            vector[d] = backingArray.get(index * dimension + d);
        }
        return vector;
    }

    @Override
    public void SET(long index, double[] value) {
        for (int d = 0; d < dimension; d++) {
            backingArray.set(index * dimension + d, value[d]);
        }
    }
}
