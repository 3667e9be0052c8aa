/*
 * Holds the settings of a pg2vec model as plain fields with getters and setters, plus two values a
 * trained model writes back: the loss and the type of the graphlet ids. Setters store what they
 * are given without any checks, so ranges and nulls are left to the code that reads them.
 * Pg2vecExample builds one in newConfig, naming its graphlet id, word and walk properties and
 * changing a few numeric settings, while the graphlet size property keeps its default name.
 */
package oracle.pgx.config.mllib;

import java.util.Collections;
import java.util.List;

import oracle.pgx.common.types.PropertyType;

/**
 * The settings of a pg2vec model, and the loss and graphlet-id type that training finds.
 */
public class Pg2vecModelConfig {
    /** The vertex property holding each vertex's graphlet id. */
    private String graphLetIdPropertyName;
    /** The LONG vertex property holding the size of each vertex's graphlet. */
    private String graphletSizePropertyName = "graphletSize-Pg2vec";
    /** The vertex properties that make the words. */
    private List<String> vertexPropertyNames = Collections.emptyList();
    /** The STRING vertex property holding the walks that start at each vertex. */
    private String walkPropertyName;
    /**
     * The fields below keep these defaults unless a setter is called; Pg2vecExample sets layerSize
     * to 16 and numEpochs to 20 and leaves the rest as they are.
     */
    private boolean useGraphletSize = true;
    private int minWordFrequency = 1;
    private int batchSize = 128;
    private int numEpochs = 2;
    private int layerSize = 200;
    private double learningRate = 0.025;
    private double minLearningRate = 0.0001;
    private int windowSize = 4;
    private double validationFraction = 0.05;
    /** Set by the model when it is trained. */
    private double loss;
    /** Set by the model: the type of the graphlet ids. */
    private PropertyType graphIdPropertyType;

    public String getGraphLetIdPropertyName() {
        return graphLetIdPropertyName;
    }

    public void setGraphLetIdPropertyName(String graphLetIdPropertyName) {
        this.graphLetIdPropertyName = graphLetIdPropertyName;
    }

    /**
     * Pg2vecExample names its graphlet size property from a fresh config's value of this field, so
     * changing the default changes both the name it writes and the name a default config asks for.
     */
    public String getGraphletSizePropertyName() {
        return graphletSizePropertyName;
    }

    public void setGraphletSizePropertyName(String graphletSizePropertyName) {
        this.graphletSizePropertyName = graphletSizePropertyName;
    }

    public List<String> getVertexPropertyNames() {
        return vertexPropertyNames;
    }

    /**
     * The list is stored as given, not copied, so later changes to it show through the getter;
     * passing null replaces the empty-list default with null.
     */
    public void setVertexPropertyNames(List<String> vertexPropertyNames) {
        this.vertexPropertyNames = vertexPropertyNames;
    }

    public String getWalkPropertyName() {
        return walkPropertyName;
    }

    public void setWalkPropertyName(String walkPropertyName) {
        this.walkPropertyName = walkPropertyName;
    }

    public boolean getUseGraphletSize() {
        return useGraphletSize;
    }

    public void setUseGraphletSize(boolean useGraphletSize) {
        this.useGraphletSize = useGraphletSize;
    }

    public int getMinWordFrequency() {
        return minWordFrequency;
    }

    public void setMinWordFrequency(int minWordFrequency) {
        this.minWordFrequency = minWordFrequency;
    }

    public int getBatchSize() {
        return batchSize;
    }

    public void setBatchSize(int batchSize) {
        this.batchSize = batchSize;
    }

    public int getNumEpochs() {
        return numEpochs;
    }

    public void setNumEpochs(int numEpochs) {
        this.numEpochs = numEpochs;
    }

    public int getLayerSize() {
        return layerSize;
    }

    public void setLayerSize(int layerSize) {
        this.layerSize = layerSize;
    }

    public double getLearningRate() {
        return learningRate;
    }

    public void setLearningRate(double learningRate) {
        this.learningRate = learningRate;
    }

    public double getMinLearningRate() {
        return minLearningRate;
    }

    public void setMinLearningRate(double minLearningRate) {
        this.minLearningRate = minLearningRate;
    }

    public int getWindowSize() {
        return windowSize;
    }

    public void setWindowSize(int windowSize) {
        this.windowSize = windowSize;
    }

    public double getValidationFraction() {
        return validationFraction;
    }

    public void setValidationFraction(double validationFraction) {
        this.validationFraction = validationFraction;
    }

    /**
     * Reads 0.0 until setLoss is called, as the field has no default assigned.
     */
    public double getLoss() {
        return loss;
    }

    public void setLoss(double loss) {
        this.loss = loss;
    }

    /**
     * Null until setGraphIdPropertyType is called.
     */
    public PropertyType getGraphIdPropertyType() {
        return graphIdPropertyType;
    }

    public void setGraphIdPropertyType(PropertyType graphIdPropertyType) {
        this.graphIdPropertyType = graphIdPropertyType;
    }
}
