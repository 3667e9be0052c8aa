/*
 * Runs pg2vec end to end on a synthetic graph. buildGraph lays out graphlets as runs of vertex
 * indices, gives each vertex a key, a graphlet id, a graphlet size, a degree and a text of random
 * walks, and wraps them in a graph. main trains on twelve graphlets, prints the four nearest to
 * graphlet 0, infers a vector for one new graphlet and scans every trained vector for the highest
 * cosine similarity. newConfig and buildGraph share property names through the constants, and the
 * graphlet size name through a default config.
 */
package oracle.pgx.mllib.dl4j.pg2vec;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.StringJoiner;
import java.util.stream.IntStream;

import oracle.pgx.common.types.IdType;
import oracle.pgx.common.types.PropertyType;
import oracle.pgx.config.mllib.Pg2vecModelConfig;
import oracle.pgx.runtime.GmGraph;
import oracle.pgx.runtime.GmGraphWithProperties;
import oracle.pgx.runtime.GmRowTableWithProperties;
import oracle.pgx.runtime.GmVertexTable;
import oracle.pgx.runtime.property.GmDoubleProperty;
import oracle.pgx.runtime.property.GmLongProperty;
import oracle.pgx.runtime.property.GmObjectProperty;
import oracle.pgx.runtime.property.GmProperty;
import oracle.pgx.runtime.property.PropertyMap;
import oracle.pgx.runtime.util.arrays.DataStructureFactory;
import oracle.pgx.runtime.util.vectors.DoubleVectProperty;

import org.nd4j.linalg.factory.Nd4j;
import org.nd4j.linalg.ops.transforms.Transforms;

/**
 * Trains pg2vec on a dozen graphlets of two shapes, triangles (even ids) and chains of four vertices (odd ids), lists the
 * graphlets most similar to one triangle, and finds the trained graphlet nearest to a new triangle.
 */
public final class Pg2vecExample {
    private static final String GRAPHLET_ID = "graphletId";
    private static final String DEGREE = "degree";
    private static final String WALKS = "walks";
    private static final int WALKS_PER_VERTEX = 10;
    private static final int WALK_LENGTH = 6;

    private Pg2vecExample() {
    }

    public static void main(String[] args) {
        DataStructureFactory dataStructureFactory = new DataStructureFactory();
        Pg2vecModelDl4j model = new Pg2vecModelDl4j(newConfig());
        System.out.println("loss: " + model.fit(buildGraph(IdType.LONG, 0, 12)));

        GmRowTableWithProperties similars = model.computeSimilars(dataStructureFactory, "0", 4);
        GmProperty<Long> dstGraphlet = similars.getPropertyByName("dstGraphlet");
        GmDoubleProperty similarity = similars.getPropertyByName("similarity");
        System.out.println("graphlets most similar to 0 (" + shape(0) + "):");
        for (int row = 0; row < similars.numRows(); row++) {
            long graphlet = dstGraphlet.GET(row);
            System.out.printf("  %d (%s) %.3f%n", graphlet, shape(graphlet), similarity.GET(row));
        }

        // The new graph holds only graphlet 100, an even id and so a triangle; its vertex keys
        // start at the same values as the training graph's, since buildGraph numbers keys from
        // vertex index 0 in each graph.
        DoubleVectProperty inferred = model.inferGraphletVector(dataStructureFactory, buildGraph(IdType.LONG, 100, 1))
                .getPropertyByName("embedding");
        GmRowTableWithProperties trained = model.getTrainedGraphletVectors(dataStructureFactory);
        GmProperty<Long> trainedGraphlet = trained.getPropertyByName("graphlet");
        DoubleVectProperty trainedEmbedding = trained.getPropertyByName("embedding");
        int nearest = 0;
        // -1 is the lowest cosine similarity, so the first row above it takes the lead; the strict
        // comparison keeps the earliest row on ties, and if no row beats -1, row 0 is reported.
        double nearestSimilarity = -1;
        for (int row = 0; row < trained.numRows(); row++) {
            double sim = cosine(inferred.GET(0), trainedEmbedding.GET(row));
            if (sim > nearestSimilarity) {
                nearest = row;
                nearestSimilarity = sim;
            }
        }
        long nearestGraphlet = trainedGraphlet.GET(nearest);
        System.out.printf("new %s: nearest trained graphlet %d (%s) %.3f%n", shape(100), nearestGraphlet,
                shape(nearestGraphlet), nearestSimilarity);
    }

    static Pg2vecModelConfig newConfig() {
        Pg2vecModelConfig config = new Pg2vecModelConfig();
        config.setGraphLetIdPropertyName(GRAPHLET_ID);
        config.setVertexPropertyNames(List.of(DEGREE));
        config.setWalkPropertyName(WALKS);
        config.setLayerSize(16);
        config.setNumEpochs(20);
        return config;
    }

    static String shape(long graphletId) {
        return graphletSize(graphletId) == 3 ? "triangle" : "chain";
    }

    static int graphletSize(long graphletId) {
        // Even ids are triangles of 3 vertices and odd ids chains of 4; for example 7 gives 4, a
        // chain.
        return graphletId % 2 == 0 ? 3 : 4;
    }

    static double cosine(double[] a, double[] b) {
        return Transforms.cosineSim(Nd4j.create(a), Nd4j.create(b));
    }

    /**
     * A graph of numGraphlets graphlets from firstGraphletId on, with vertex keys of the given type and the walks that
     * start at each vertex.
     */
    static GmGraphWithProperties buildGraph(IdType keyType, int firstGraphletId, int numGraphlets) {
        List<Long> graphletOf = new ArrayList<>();
        List<int[]> neighbors = new ArrayList<>();
        // Vertices of each graphlet get consecutive indices from first: with firstGraphletId 0 and
        // 12 graphlets, triangle 0 takes indices 0 to 2, chain 1 takes 3 to 6, and the total is 6
        // × 3 + 6 × 4 = 42.
        for (long graphlet = firstGraphletId; graphlet < firstGraphletId + numGraphlets; graphlet++) {
            int first = graphletOf.size();
            int size = graphletSize(graphlet);
            for (int v = 0; v < size; v++) {
                graphletOf.add(graphlet);
                // In a triangle each vertex links to the other two, so every degree is 2; in a
                // chain the neighbours are v - 1 and v + 1 kept inside the graphlet, so with first
                // 3, vertex 3 gets only [4] and both ends have degree 1.
                neighbors.add(size == 3 ? new int[] {first + (v + 1) % 3, first + (v + 2) % 3}
                        : IntStream.of(first + v - 1, first + v + 1).filter(n -> n >= first && n < first + size).toArray());
            }
        }
        int numVertices = graphletOf.size();
        List<Object> keys = new ArrayList<>();
        for (int v = 0; v < numVertices; v++) {
            // INTEGER keys are 1000 + index, LONG keys 10,000,000,000 + index, which is beyond the
            // int range, and STRING keys "v" + index.
            keys.add(keyType == IdType.INTEGER ? (Object) (1000 + v) : keyType == IdType.LONG ? (Object) (10_000_000_000L + v) : "v" + v);
        }

        GmLongProperty graphletIds = new GmLongProperty(numVertices);
        GmLongProperty graphletSizes = new GmLongProperty(numVertices);
        GmLongProperty degrees = new GmLongProperty(numVertices);
        GmObjectProperty<String> walks = new GmObjectProperty<>(PropertyType.STRING, numVertices);
        // Seeded with the first graphlet id, so the same arguments give the same walks.
        Random random = new Random(firstGraphletId);
        for (int v = 0; v < numVertices; v++) {
            graphletIds.SET(v, graphletOf.get(v));
            graphletSizes.SET(v, (long) graphletSize(graphletOf.get(v)));
            degrees.SET(v, (long) neighbors.get(v).length);
            StringJoiner walksOfVertex = new StringJoiner("|");
            for (int w = 0; w < WALKS_PER_VERTEX; w++) {
                // A walk is WALK_LENGTH keys, the start vertex and 5 random steps, joined by "\r";
                // a vertex's 10 walks are then joined by "|".
                StringJoiner walk = new StringJoiner("\r");
                int current = v;
                walk.add(String.valueOf(keys.get(current)));
                for (int step = 1; step < WALK_LENGTH; step++) {
                    // Every vertex has at least one neighbour, since graphlets have 3 or 4
                    // vertices, so nextInt never gets a bound of 0, which would throw.
                    current = neighbors.get(current)[random.nextInt(neighbors.get(current).length)];
                    walk.add(String.valueOf(keys.get(current)));
                }
                walksOfVertex.add(walk.toString());
            }
            walks.SET(v, walksOfVertex.toString());
        }

        PropertyMap properties = new PropertyMap();
        properties.put(GRAPHLET_ID, graphletIds);
        // Uses a default config's graphlet size name, which matches newConfig because newConfig
        // does not change it.
        properties.put(new Pg2vecModelConfig().getGraphletSizePropertyName(), graphletSizes);
        properties.put(DEGREE, degrees);
        properties.put(WALKS, walks);
        return new GmGraphWithProperties(new GmGraph(new GmVertexTable(keyType, keys)), properties);
    }
}
