package oracle.pgx.mllib.api;

import java.util.List;

import oracle.pgx.config.mllib.Pg2vecModelConfig;
import oracle.pgx.runtime.GmGraphWithProperties;
import oracle.pgx.runtime.GmRowTableWithProperties;
import oracle.pgx.runtime.util.arrays.DataStructureFactory;

/**
 * pg2vec: embeddings of graphlets, learnt from the random walks over their vertices.
 */
public interface Pg2vecModel {
    Pg2vecModelConfig getConfig();

    /**
     * Trains the model on the walks of the graph; returns the loss over the first validationFraction of the walks.
     */
    double fit(GmGraphWithProperties graphWithProperties);

    /**
     * One row, "embedding": the vector of the one graphlet the graph holds.
     */
    GmRowTableWithProperties inferGraphletVector(DataStructureFactory dataStructureFactory, GmGraphWithProperties graphWithProperties);

    /**
     * A row per graphlet of the graph: "graphlet", "embedding".
     */
    GmRowTableWithProperties inferGraphletVectorBatched(DataStructureFactory dataStructureFactory, GmGraphWithProperties graphWithProperties);

    /**
     * The k trained graphlets most similar to the given one, nearest first: "dstGraphlet", "similarity".
     */
    GmRowTableWithProperties computeSimilars(DataStructureFactory dataStructureFactory, String graphletId, int k);

    /**
     * k rows per given graphlet: "srcGraphlet", "dstGraphlet", "similarity".
     */
    GmRowTableWithProperties computeSimilarsBatched(DataStructureFactory dataStructureFactory, List<String> graphletIds, int k);

    /**
     * A row per trained graphlet: "graphlet", "embedding".
     */
    GmRowTableWithProperties getTrainedGraphletVectors(DataStructureFactory dataStructureFactory);
}
