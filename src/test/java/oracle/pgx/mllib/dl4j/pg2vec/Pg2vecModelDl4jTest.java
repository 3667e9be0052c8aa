/*
 * Trains one pg2vec model in a static @BeforeAll and keeps it and its loss in static fields, so
 * every test reads the same trained state and none may retrain it. Most tests query that model and
 * turn its result tables into maps or arrays through the two helpers at the end. The last tests
 * exercise parallel segmentation, property parsing and tokenizing on their own, without the model.
 */
package oracle.pgx.mllib.dl4j.pg2vec;

import static oracle.pgx.mllib.dl4j.pg2vec.Pg2vecExample.buildGraph;
import static oracle.pgx.mllib.dl4j.pg2vec.Pg2vecExample.cosine;
import static oracle.pgx.mllib.dl4j.pg2vec.Pg2vecExample.newConfig;
import static oracle.pgx.mllib.dl4j.pg2vec.Pg2vecExample.shape;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicIntegerArray;
import java.util.stream.Collectors;
import java.util.stream.LongStream;

import oracle.pgx.common.GmParseException;
import oracle.pgx.common.types.IdType;
import oracle.pgx.common.types.PropertyType;
import oracle.pgx.config.mllib.Pg2vecModelConfig;
import oracle.pgx.mllib.customutils.dl4j.CustomTokenizerFactory;
import oracle.pgx.runtime.GmRowTableWithProperties;
import oracle.pgx.runtime.Parallel;
import oracle.pgx.runtime.ThreadPool;
import oracle.pgx.runtime.property.GmProperty;
import oracle.pgx.runtime.util.arrays.DataStructureFactory;
import oracle.pgx.runtime.util.vectors.DoubleVectProperty;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.EnumSource;

/**
 * The jobs of Pg2vecModelDl4j on the example's graph of 12 graphlets (even ids triangles, odd ids chains), trained once,
 * then the rules they rest on.
 */
class Pg2vecModelDl4jTest {
    /**
     * The count of graphlets in the training graph; the trained-vector and k-cap tests compare
     * against it.
     */
    private static final int GRAPHLETS = 12;
    private static final DataStructureFactory DSF = new DataStructureFactory();
    private static Pg2vecModelDl4j model;
    private static double loss;

    /**
     * JUnit runs this once before any test, and with the default per-method lifecycle it must be
     * static, hence the static fields it fills.
     */
    @BeforeAll
    static void train() {
        model = new Pg2vecModelDl4j(newConfig());
        // The second and third arguments are the first graphlet id and the count; the batched test
        // below shows buildGraph(LONG, 100, 4) yielding ids 100 to 103.
        loss = model.fit(buildGraph(IdType.LONG, 0, GRAPHLETS));
    }

    @Test
    void fitReturnsAFiniteLossAndStoresIt() {
        assertTrue(Double.isFinite(loss));
        // An exact double comparison, so fit must store the very value it returns.
        assertEquals(loss, model.getConfig().getLoss());
    }

    @Test
    void inferredVectorOfANewGraphletIsNearestToTrainedGraphletsOfItsShape() {
        Map<Long, double[]> trained = vectors(model.getTrainedGraphletVectors(DSF));
        for (long newGraphlet : new long[] {100, 101}) {
            GmRowTableWithProperties inferred = model.inferGraphletVector(DSF, buildGraph(IdType.LONG, (int) newGraphlet, 1));
            assertEquals(1, inferred.numRows());
            double[] embedding = ((DoubleVectProperty) inferred.getPropertyByName("embedding")).GET(0);
            assertEquals(model.getConfig().getLayerSize(), embedding.length);
            // partitioningBy always yields both the true and false keys, and averagingDouble gives
            // 0.0 for an empty group, so the comparison never hits a null.
            Map<Boolean, Double> meanSimilarityBySameShape = trained.entrySet().stream().collect(Collectors.partitioningBy(
                    e -> shape(e.getKey()).equals(shape(newGraphlet)),
                    Collectors.averagingDouble(e -> cosine(embedding, e.getValue()))));
            // The message names the shape whose inferred vector sat closer to the other shape.
            assertTrue(meanSimilarityBySameShape.get(true) > meanSimilarityBySameShape.get(false), shape(newGraphlet));
        }
    }

    @Test
    void inferBatchedGivesARowPerGraphletTypedAsItsIds() {
        GmRowTableWithProperties inferred = model.inferGraphletVectorBatched(DSF, buildGraph(IdType.LONG, 100, 4));
        GmProperty<?> graphlets = inferred.getPropertyByName("graphlet");
        assertEquals(PropertyType.LONG, graphlets.getType());
        assertEquals(Set.of(100L, 101L, 102L, 103L), vectors(inferred).keySet());
    }

    @Test
    void computeSimilarsGivesKRowsNearestFirstStartingWithTheGraphletItself() {
        GmRowTableWithProperties similars = model.computeSimilars(DSF, "0", 4);
        assertEquals(4, similars.numRows());
        // Ids go in as text but come back as Long, because the training graph used LONG keys.
        assertEquals(0L, similars.getPropertyByName("dstGraphlet").GET(0));
        double[] similarity = column(similars, "similarity");
        // Cosine of a vector with itself is 1 only up to rounding, hence the tolerance.
        assertEquals(1.0, similarity[0], 1e-4);
        for (int row = 1; row < similarity.length; row++) {
            // Non-strict, so tied similarities still pass.
            assertTrue(similarity[row] <= similarity[row - 1]);
        }
    }

    @Test
    void computeSimilarsBatchedGivesKRowsPerSourceGraphlet() {
        GmRowTableWithProperties similars = model.computeSimilarsBatched(DSF, List.of("0", "1"), 3);
        // Two sources times k = 3 gives 6 rows, grouped by source in the given order: rows 0 to 2
        // for "0" and rows 3 to 5 for "1".
        assertEquals(6, similars.numRows());
        GmProperty<?> src = similars.getPropertyByName("srcGraphlet");
        GmProperty<?> dst = similars.getPropertyByName("dstGraphlet");
        for (int row = 0; row < 6; row++) {
            assertEquals(row < 3 ? 0L : 1L, src.GET(row));
        }
        assertEquals(0L, dst.GET(0));
        assertEquals(1L, dst.GET(3));
    }

    @Test
    void trainedVectorsAreOnePerGraphletAndUnchangedByComputeSimilars() {
        Map<Long, double[]> before = vectors(model.getTrainedGraphletVectors(DSF));
        assertEquals(LongStream.range(0, GRAPHLETS).boxed().collect(Collectors.toSet()), before.keySet());
        model.computeSimilars(DSF, "0", 3);
        Map<Long, double[]> after = vectors(model.getTrainedGraphletVectors(DSF));
        // Exact element comparison, so any in-place change to the stored vectors during
        // computeSimilars fails here.
        before.forEach((graphlet, vector) -> assertArrayEquals(vector, after.get(graphlet)));
    }

    @Test
    void aModelWithAnotherModelsVectorsAnswersAsThatModel() {
        // This second model is never fitted; it answers only from the cached vectors and the
        // config.
        Pg2vecModelDl4j reused = new Pg2vecModelDl4j(model.getConfig(), model.getCachedGraphVectors());
        GmRowTableWithProperties expected = model.computeSimilars(DSF, "1", 5);
        GmRowTableWithProperties actual = reused.computeSimilars(DSF, "1", 5);
        assertArrayEquals(column(expected, "similarity"), column(actual, "similarity"));
        for (int row = 0; row < 5; row++) {
            assertEquals(expected.getPropertyByName("dstGraphlet").GET(row), actual.getPropertyByName("dstGraphlet").GET(row));
        }
    }

    @ParameterizedTest
    @EnumSource(value = IdType.class, names = {"INTEGER", "STRING"})
    void graphsWithIntegerAndStringVertexKeysTrain(IdType keyType) {
        Pg2vecModelConfig config = newConfig();
        // One epoch is enough here, since only a finite loss and the row count are checked.
        config.setNumEpochs(1);
        Pg2vecModelDl4j keyed = new Pg2vecModelDl4j(config);
        assertTrue(Double.isFinite(keyed.fit(buildGraph(keyType, 0, 4))));
        assertEquals(4, keyed.getTrainedGraphletVectors(DSF).numRows());
    }

    @Test
    void kAboveTheNumberOfTrainedGraphletsIsCapped() {
        // k = 50 exceeds the 12 trained graphlets, so the row count must equal GRAPHLETS.
        assertEquals(GRAPHLETS, model.computeSimilars(DSF, "0", 50).numRows());
    }

    @Test
    void anUnknownGraphletIsRefusedByName() {
        IllegalArgumentException e = assertThrows(IllegalArgumentException.class, () -> model.computeSimilars(DSF, "999", 3));
        assertEquals("Unknown graphlet ids: [999]", e.getMessage());
    }

    @Test
    void parallelForeachCoversItsRangeExactlyOnce() {
        // 1001 indices do not split evenly: with 32 segments, segment 0 covers [0, 31) and segment
        // 1 covers [31, 62), from 1001 * 1 / 32 = 31 and 1001 * 2 / 32 = 62.
        AtomicIntegerArray visits = new AtomicIntegerArray(1001);
        Parallel.foreach(new ThreadPool.ForEachInt(visits.length()) {
            @Override
            public void doSegment(int from, int to) {
                for (int i = from; i < to; i++) {
                    visits.incrementAndGet(i);
                }
            }
        });
        for (int i = 0; i < visits.length(); i++) {
            // A gap between segments would leave a 0 here, and an overlap would leave a 2.
            assertEquals(1, visits.get(i));
        }
    }

    @Test
    void parseRefusesTextNotOfItsType() {
        // Long.valueOf throws NumberFormatException, which parse wraps in GmParseException.
        assertThrows(GmParseException.class, () -> PropertyType.LONG.parse("triangle"));
    }

    @Test
    void tokenizerSplitsOnlyOnTheDelimiterAndDropsEmptyTokens() {
        // The space stays inside "a b", and the two adjacent delimiters would give an empty token
        // that must be dropped.
        assertEquals(List.of("a b", "c"), new CustomTokenizerFactory("\r").create("a b\r\rc").getTokens());
    }

    /**
     * Casts each graphlet id to Long, so this works only on tables from LONG-keyed graphs; a
     * repeated id would keep its last row.
     */
    private static Map<Long, double[]> vectors(GmRowTableWithProperties table) {
        GmProperty<?> graphlets = table.getPropertyByName("graphlet");
        DoubleVectProperty embeddings = table.getPropertyByName("embedding");
        Map<Long, double[]> vectors = new HashMap<>();
        for (int row = 0; row < table.numRows(); row++) {
            vectors.put((Long) graphlets.GET(row), embeddings.GET(row));
        }
        return vectors;
    }

    private static double[] column(GmRowTableWithProperties table, String name) {
        GmProperty<?> property = table.getPropertyByName(name);
        // Casts each value to Double, so only double columns such as "similarity" can be read this
        // way; numRows is a long, hence LongStream.
        return LongStream.range(0, table.numRows()).mapToDouble(row -> (Double) property.GET(row)).toArray();
    }
}
