/*
 * Learns one embedding per graphlet with a paragraph-vectors DM model and then uses those
 * embeddings to infer, compare and export graphlet vectors. processVertices turns every vertex
 * into a word string, and createDocuments turns each stored random walk into a document labelled
 * with the graphlet id of the walk's first vertex. fit trains on those documents and stores the
 * model in cachedGraphVectors. The inference, similarity and export methods all read that field,
 * so it must be filled by fit, a constructor or the setter before they run. processVertices also
 * writes the graphlet id property type into modelConfig, and the output tables later use it to
 * allocate and parse their graphlet columns.
 */
package oracle.pgx.mllib.dl4j.pg2vec;

import static oracle.pgx.common.types.PropertyType.DOUBLE;
import static oracle.pgx.common.util.ErrorMessages.getMessage;
import static oracle.pgx.runtime.property.JavaPropertyFactory.allocatePropertyForSize;
import static oracle.pgx.runtime.property.JavaPropertyFactory.allocateVectorPropertyForSize;

import com.google.common.util.concurrent.AtomicDouble;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BiFunction;
import java.util.function.Function;
import java.util.stream.Collectors;

import oracle.pgx.common.GmParseException;
import oracle.pgx.common.types.IdType;
import oracle.pgx.common.types.PropertyType;
import oracle.pgx.config.mllib.Pg2vecModelConfig;
import oracle.pgx.mllib.api.Pg2vecModel;
import oracle.pgx.mllib.backend.dl4j.Dl4jBackend;
import oracle.pgx.mllib.customutils.dl4j.CustomTokenizerFactory;
import oracle.pgx.runtime.GmGraph;
import oracle.pgx.runtime.GmGraphWithProperties;
import oracle.pgx.runtime.GmRowTable;
import oracle.pgx.runtime.GmRowTableWithProperties;
import oracle.pgx.runtime.GmVertexTable;
import oracle.pgx.runtime.Parallel;
import oracle.pgx.runtime.ThreadPool;
import oracle.pgx.runtime.property.GmDoubleProperty;
import oracle.pgx.runtime.property.GmLongProperty;
import oracle.pgx.runtime.property.GmProperty;
import oracle.pgx.runtime.property.PropertyMap;
import oracle.pgx.runtime.util.arrays.DataStructureFactory;
import oracle.pgx.runtime.util.arrays.DoubleArray;
import oracle.pgx.runtime.util.vectors.DoubleVectProperty;

import org.deeplearning4j.models.embeddings.WeightLookupTable;
import org.deeplearning4j.models.embeddings.inmemory.InMemoryLookupTable;
import org.deeplearning4j.models.embeddings.learning.impl.sequence.DM;
import org.deeplearning4j.models.paragraphvectors.ParagraphVectors;
import org.deeplearning4j.models.word2vec.VocabWord;
import org.deeplearning4j.models.word2vec.wordstore.inmemory.AbstractCache;
import org.deeplearning4j.text.documentiterator.LabelAwareIterator;
import org.deeplearning4j.text.documentiterator.LabelledDocument;
import org.deeplearning4j.text.documentiterator.LabelsSource;
import org.deeplearning4j.text.documentiterator.SimpleLabelAwareIterator;
import org.deeplearning4j.text.tokenization.tokenizerfactory.TokenizerFactory;
import org.nd4j.linalg.api.ndarray.INDArray;
import org.nd4j.linalg.factory.Nd4j;
import org.nd4j.linalg.ops.transforms.Transforms;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Pg2vecModelDl4j implements Pg2vecModel {
    private static final Logger LOG = LoggerFactory.getLogger(Pg2vecModelDl4j.class);
    /**
     * Created and initialized once, when the class is loaded.
     */
    private static final Dl4jBackend BACKEND = Dl4jBackend.getBackend().initialize();

    /**
     * Holds the property names and hyperparameters. It is also written to: processVertices stores
     * the graphlet id property type and fit stores the computed loss.
     */
    private final Pg2vecModelConfig modelConfig;
    /**
     * The trained model. trainModel replaces it, and every inference, similarity and export method
     * reads it without checking for null.
     */
    private ParagraphVectors cachedGraphVectors;


    /**
     * Holds one word string per vertex, indexed by internal vertex id from 0 to numVertices minus
     * 1. processVertices fills it and extractDocumentsGeneric reads it by the ids it resolves from
     * walk keys.
     */
    private static final class Vertex2WordMapper {
        private final String[] vertexMapping;

        Vertex2WordMapper(int numVertices) {
            vertexMapping = new String[numVertices];
        }
    }

    /**
     * Starts with no model, so cachedGraphVectors stays null until fit or setCachedGraphVectors
     * supplies one.
     */
    Pg2vecModelDl4j(Pg2vecModelConfig modelConfig) {
        this(modelConfig, null);
    }

    Pg2vecModelDl4j(Pg2vecModelConfig modelConfig, ParagraphVectors cachedGraphVectors) {
        this.modelConfig = modelConfig;
        this.cachedGraphVectors = cachedGraphVectors;
    }

    @Override
    public Pg2vecModelConfig getConfig() {
        return modelConfig;
    }

    @Override
    public double fit(GmGraphWithProperties graphWithProperties) {

        Vertex2WordMapper vertex2WordMapper = processVertices(graphWithProperties,
                modelConfig.getGraphLetIdPropertyName(),
                modelConfig.getGraphletSizePropertyName(),
                modelConfig.getVertexPropertyNames());
        List<LabelledDocument> trainData = createDocuments(vertex2WordMapper, graphWithProperties, modelConfig.getWalkPropertyName(), modelConfig.getGraphLetIdPropertyName());
        trainModel(modelConfig, trainData);

        // The cast truncates, so a fraction that yields less than one document scores an empty
        // range.
        double loss = computeLoss(trainData, 0, (int) (trainData.size() * modelConfig.getValidationFraction()));
        trainData.clear();
        modelConfig.setLoss(loss);
        return loss;
    }

    /**
     * Builds each vertex's word as "Props::", an optional graphlet-size bucket, then "_name:value"
     * for each requested property, in the collection's iteration order. For example, with graphlet
     * size 5, size bucketing on, and a property "label" holding A, the word is
     * "Props::gSize:3.0_label:A". Vertices with equal bucketed size and equal property values get
     * the same word, so the vocabulary describes vertex kinds, not individual vertices.
     */
    private Vertex2WordMapper processVertices(GmGraphWithProperties graphWithProperties, String graphletIdPropertyName, String graphletSizePropertyName, Collection<String> vertexPropertyNames) {
        LOG.info("Processing vertices");
        GmGraph gmGraph = graphWithProperties.getGraph();
        int numVertices = gmGraph.numNodes();
        Vertex2WordMapper vertex2WordMapper = new Vertex2WordMapper(numVertices);
        GmLongProperty graphletSizeProperty = graphWithProperties.getVertexPropertyByName(graphletSizePropertyName);
        GmProperty<?> graphIdProperty = graphWithProperties.getVertexPropertyByName(graphletIdPropertyName);
        Map<String, GmProperty<?>> vertexProperties = new HashMap<>();
        // Recorded here so that later calls can allocate graphlet columns and parse labels back
        // into this type, even on a model restored with only a config.
        modelConfig.setGraphIdPropertyType(graphIdProperty.getType());
        // Each property is looked up once, before the loop, rather than once per vertex.
        for (String vertexPropertyName : vertexPropertyNames) {
            vertexProperties.put(vertexPropertyName, graphWithProperties.getVertexPropertyByName(vertexPropertyName));
        }
        for (int i = 0; i < numVertices; i++) {
            //initial property
            StringBuilder mapVal = initialPropertyBuilder(graphletSizeProperty, i);
            //additional vertex properties
            for (String vertexPropertyName : vertexPropertyNames) {
                GmProperty<?> gmVertexProperty = vertexProperties.get(vertexPropertyName);
                mapVal.
                        append("_")
                        .append(vertexPropertyName)
                        .append(":")
                        .append(gmVertexProperty.GET(i));
            }
            vertex2WordMapper.vertexMapping[i] = mapVal.toString();
        }

        return vertex2WordMapper;
    }

    /**
     * Buckets the graphlet size on a log2 scale with ceiling, so sizes 5 through 8 all map to 3.0,
     * and size 1 maps to 0.0. The value is a double, so it always prints with a fractional part.
     */
    private StringBuilder initialPropertyBuilder(GmLongProperty graphletSizeProperty, int index) {
        StringBuilder mapVal;
        if (modelConfig.getUseGraphletSize()) {
            double gSizeValue = Math.ceil(Math.log(graphletSizeProperty.GET(index)) / Math.log(2));
            mapVal = new StringBuilder("Props::gSize:").append(gSizeValue);
        } else {
            mapVal = new StringBuilder("Props::");
        }
        return mapVal;
    }

    /**
     * Each vertex may carry several walks packed into one string and separated by "|". Vertices
     * whose walk value is null add nothing. Every non-empty walk becomes one document, so the
     * document count is at most the total walks logged below.
     */
    private List<LabelledDocument> createDocuments(Vertex2WordMapper vertex2WordMapper, GmGraphWithProperties graphWithProperties, String walkPropertyName, String graphletIdPropertyName) {
        LOG.info("Creating training documents");
        GmGraph gmGraph = graphWithProperties.getGraph();
        GmProperty<?> gmGraphLetIdProperty = graphWithProperties.getVertexPropertyByName(graphletIdPropertyName);
        List<LabelledDocument> documents = new ArrayList<>();
        GmProperty<String> randomWalkProperty = graphWithProperties.getVertexPropertyByName(
                walkPropertyName);
        long generatedRandomWalks = 0;
        for (int i = 0; i < randomWalkProperty.size(); i++) {
            String packedRandomWalks = randomWalkProperty.GET(i);
            if (packedRandomWalks != null) {
                // The pipe is escaped because String.split takes a regular expression, where a
                // bare "|" means alternation.
                String[] randomWalksArray = packedRandomWalks.split("\\|");
                generatedRandomWalks += randomWalksArray.length;
                addWalksToDocuments(gmGraph, vertex2WordMapper, gmGraphLetIdProperty, documents, randomWalksArray);
            }
        }
        LOG.info("Total number of generated random walks: {}", generatedRandomWalks);
        return documents;
    }

    /**
     * Walks store vertex keys, not internal ids, so parsing and key-to-id lookup depend on the
     * main vertex table's key type. Only integer, long and string keys are handled; any other type
     * throws IllegalStateException.
     */
    private void addWalksToDocuments(GmGraph gmGraph, Vertex2WordMapper vertex2WordMapper, GmProperty<?> gmGraphLetIdProperty, List<LabelledDocument> documents, String[] walks) {
        GmVertexTable mainVertexTable = gmGraph.getMainVertexTable();
        IdType vertexKeyIdType = mainVertexTable.getVertexKeyType();
        if (vertexKeyIdType.equals(IdType.INTEGER)) {
            extractDocumentsInt(vertex2WordMapper, gmGraphLetIdProperty, documents, walks, mainVertexTable);
        } else if (vertexKeyIdType.equals(IdType.LONG)) {
            extractDocumentsLong(vertex2WordMapper, gmGraphLetIdProperty, documents, walks, mainVertexTable);
        } else if (vertexKeyIdType.equals(IdType.STRING)) {
            extractDocumentsString(vertex2WordMapper, gmGraphLetIdProperty, documents, walks, mainVertexTable);
        } else {
            throw new IllegalStateException(getMessage("UNSUPPORTED_KEY_TYPE", vertexKeyIdType));
        }
    }

    /**
     * Lets extractDocumentsGeneric handle int[], long[] and String[] through one type parameter,
     * so it can read lengths and pass the array to a key-specific getter without boxing the keys.
     */
    private abstract static class ArrayWrapper<T> {
        final T array;

        ArrayWrapper(T array) {
            this.array = array;
        }

        protected abstract int length();
    }

    private static final class IntArrayWrapper extends ArrayWrapper<int[]> {
        IntArrayWrapper(int[] array) {
            super(array);
        }

        @Override
        public int length() {
            return array.length;
        }
    }

    private static final class LongArrayWrapper extends ArrayWrapper<long[]> {
        LongArrayWrapper(long[] array) {
            super(array);
        }

        @Override
        public int length() {
            return array.length;
        }
    }

    private static final class StringArrayWrapper extends ArrayWrapper<String[]> {
        StringArrayWrapper(String[] array) {
            super(array);
        }

        @Override
        public int length() {
            return array.length;
        }
    }

    /**
     * Turns each walk into a document whose tokens are consecutive vertex pairs, so edges rather
     * than single vertices form the vocabulary. For keys a, b, c resolving to ids x, y, z, the
     * content is word(x)+word(y), then "\r", then word(y)+word(z). A one-vertex walk yields empty
     * content but still produces a labelled document. An empty walk is skipped.
     */
    private <V, ArrayType extends ArrayWrapper<V>> void extractDocumentsGeneric(Vertex2WordMapper vertex2WordMapper,
                                                                                GmProperty<?> gmGraphLetIdProperty,
                                                                                List<LabelledDocument> documents,
                                                                                String[] walks,
                                                                                Function<String, ArrayType>
                                                                                        walkSplitter,
                                                                                BiFunction<ArrayType, Integer, Integer>
                                                                                        vertexIdGetter) {
        for (String walk : walks) {
            ArrayType vertexSequence = walkSplitter.apply(walk);
            if (vertexSequence.length() == 0) {
                continue;
            }
            StringBuilder mappedWalkBuilder = new StringBuilder();
            int rVertex = -1;
            int firstVertexId = -1;
            int length = vertexSequence.length();
            for (int i = 0; i < length; i++) {
                int vertexId = vertexIdGetter.apply(vertexSequence, i);
                if (i == 0) {
                    //The first vertex starts the sequence
                    rVertex = vertexId;
                    //Keep track of the first vertex, its graphlet id labels the document
                    firstVertexId = vertexId;
                } else {
                    int lVertex = rVertex;
                    rVertex = vertexId;
                    mappedWalkBuilder.append(vertex2WordMapper.vertexMapping[lVertex]).append(vertex2WordMapper.vertexMapping[rVertex]);
                    // A separator is added only between pairs, so the content never ends with "\r"
                    // and the tokenizer sees no empty trailing token.
                    if (i < length - 1) {
                        mappedWalkBuilder.append("\r");
                    }
                }
            }
            String mappedWalk = mappedWalkBuilder.toString();
            LabelledDocument document = new LabelledDocument();
            document.setContent(mappedWalk);
            // The graphlet id of the first vertex alone labels the whole walk, so walks are
            // assumed to stay inside one graphlet.
            document.addLabel(String.valueOf(gmGraphLetIdProperty.GET(firstVertexId)));
            documents.add(document);
        }
    }

    private void extractDocumentsInt(Vertex2WordMapper vertex2WordMapper, GmProperty<?> gmGraphLetIdProperty, List<LabelledDocument> documents, String[] walks, GmVertexTable mainVertexTable) {
        // Empty pieces, such as those produced by a leading or doubled "\r", are dropped because
        // Integer.parseInt throws NumberFormatException on an empty string.
        Function<String, IntArrayWrapper> walkSplitter = walk -> new IntArrayWrapper(Arrays.stream(walk.split("\r"))
                .filter(v -> v.length() > 0)
                .mapToInt(Integer::parseInt)
                .toArray());

        BiFunction<IntArrayWrapper, Integer, Integer> vertexIdGetter = (vertexSequence, i) ->
                mainVertexTable.vertexKeyToId(vertexSequence.array[i]);

        extractDocumentsGeneric(vertex2WordMapper, gmGraphLetIdProperty, documents, walks, walkSplitter, vertexIdGetter);
    }

    private void extractDocumentsLong(Vertex2WordMapper vertex2WordMapper, GmProperty<?> gmGraphLetIdProperty, List<LabelledDocument> documents, String[] walks, GmVertexTable mainVertexTable) {
        // Each piece is parsed with Long.parseLong. Keys are translated to internal ids lazily,
        // one position at a time, by the getter below.
        Function<String, LongArrayWrapper> walkSplitter = walk -> new LongArrayWrapper(Arrays.stream(walk.split("\r"))
                .mapToLong(Long::parseLong)
                .toArray());
        BiFunction<LongArrayWrapper, Integer, Integer> vertexIdGetter = (vertexSequence, i) ->
                mainVertexTable.vertexKeyToId(vertexSequence.array[i]);

        extractDocumentsGeneric(vertex2WordMapper, gmGraphLetIdProperty, documents, walks, walkSplitter, vertexIdGetter);

    }

    private void extractDocumentsString(Vertex2WordMapper vertex2WordMapper, GmProperty<?> gmGraphLetIdProperty, List<LabelledDocument> documents, String[] walks, GmVertexTable mainVertexTable) {
        // String keys need no parsing, so the split pieces are used as keys directly.
        Function<String, StringArrayWrapper> walkSplitter = walk -> new StringArrayWrapper(walk.split("\r"));
        BiFunction<StringArrayWrapper, Integer, Integer> vertexIdGetter = (vertexSequence, i) ->
                mainVertexTable.vertexKeyToId(vertexSequence.array[i]);

        extractDocumentsGeneric(vertex2WordMapper, gmGraphLetIdProperty, documents, walks, walkSplitter, vertexIdGetter);
    }

    /**
     * Configures a lookup table with the configured layer size and no AdaGrad, sharing one
     * vocabulary cache with the model. The tokenizer splits on "\r", the same separator
     * extractDocumentsGeneric puts between edge tokens. cachedGraphVectors is replaced only after
     * fit returns, so a failed training run keeps the previous model.
     */
    private void trainModel(Pg2vecModelConfig modelConfig, List<LabelledDocument> trainData) {
        LOG.info("Training the paragraph vectors model");
        int trainingBatchSize = getTrainingBatchSize(modelConfig.getBatchSize(), trainData.size());
        LabelAwareIterator iterator = new SimpleLabelAwareIterator(trainData);
        AbstractCache<VocabWord> cache = new AbstractCache<>();
        TokenizerFactory tokenizerFactory = new CustomTokenizerFactory("\r");
        LabelsSource source = new LabelsSource("");
        WeightLookupTable<VocabWord> table = new InMemoryLookupTable.Builder<VocabWord>()
                .vectorLength(modelConfig.getLayerSize())
                .useAdaGrad(false)
                .cache(cache)
                .build();

        DM<VocabWord> sequenceLearningAlgorithm = new DM<>();

        ParagraphVectors graphletVectors = buildGraphletVectors(modelConfig, trainingBatchSize, iterator, cache, tokenizerFactory, source, table, sequenceLearningAlgorithm);
        graphletVectors.fit();
        cachedGraphVectors = graphletVectors;
    }

    /**
     * Word vectors are not trained; only the sequence (label) representations are learned, with DM
     * and hierarchical softmax. The fixed seed of 0 and a worker count equal to the available
     * processors make the run depend on the machine's core count.
     */
    private ParagraphVectors buildGraphletVectors(Pg2vecModelConfig modelConfig,
                                                  int trainingBatchSize, LabelAwareIterator iterator,
                                                  AbstractCache<VocabWord> cache, TokenizerFactory tokenizerFactory,
                                                  LabelsSource source,
                                                  WeightLookupTable<VocabWord> table,
                                                  DM<VocabWord> sequenceLearningAlgorithm) {
        return new ParagraphVectors.Builder()
                .minWordFrequency(modelConfig.getMinWordFrequency())
                .sequenceLearningAlgorithm(sequenceLearningAlgorithm)
                .batchSize(trainingBatchSize)
                .seed(0)
                .epochs(modelConfig.getNumEpochs())
                .workers(Runtime.getRuntime().availableProcessors())
                .layerSize(modelConfig.getLayerSize())
                .learningRate(modelConfig.getLearningRate())
                .minLearningRate(modelConfig.getMinLearningRate())
                .labelsSource(source)
                .windowSize(modelConfig.getWindowSize())
                .useHierarchicSoftmax(true)
                .iterate(iterator)
                .lookupTable(table)
                .trainWordVectors(false)
                .trainSequencesRepresentation(true)
                .vocabCache(cache)
                .tokenizerFactory(tokenizerFactory)
                .allowParallelTokenization(true)
                .build();
    }

    /**
     * Caps the batch at the number of documents. For example, a batch size of 512 with 100
     * documents gives 100. With no documents it returns 0.
     */
    private static int getTrainingBatchSize(int batchSize, int trainDataSize) {
        if (batchSize > trainDataSize) {
            return trainDataSize;
        } else {
            return batchSize;
        }
    }

    /**
     * Averages, over the documents in [startOffset, endOffset), the value -log10(exp(dot)), which
     * equals -dot times log10(e), about -0.434 times dot. For example, a dot product of 2.0
     * contributes about -0.869. Higher agreement between learned and inferred vectors therefore
     * gives a lower loss. Each segment sums locally and updates the shared atomics once, which
     * limits contention.
     */
    private double computeLoss(List<LabelledDocument> trainingDocuments,
                               final int startOffset, final int endOffset) {
        if (trainingDocuments.size() == 0) return 0.0;
        LOG.info("Computing loss on complete training data of {} samples", trainingDocuments.size());
        AtomicDouble loss = new AtomicDouble(0.0);
        AtomicInteger count = new AtomicInteger(0);
        // Inference tokenizes document content, so the model's tokenizer is set to split on the
        // same "\r" separator used when the documents were built.
        cachedGraphVectors.setTokenizerFactory(new CustomTokenizerFactory("\r"));
        int length = endOffset - startOffset;
        Parallel.foreach(new ThreadPool.ForEachInt(length) {
            @Override
            public void doSegment(int from, int to) {
                double localLoss = 0.0;
                for (int documentIndex = from; documentIndex < to; documentIndex++) {
                    LabelledDocument labelledDocument = trainingDocuments.get(documentIndex + startOffset);
                    double dotProductValue = getDotProductValue(labelledDocument);
                    localLoss -= Math.log10(Math.exp(dotProductValue));
                }
                loss.addAndGet(localLoss);
                count.addAndGet(to - from);
            }
        });
        double trainingLoss = loss.get() / count.doubleValue();
        LOG.info("Training loss after {} epochs: {}", modelConfig.getNumEpochs(), trainingLoss);
        return trainingLoss;
    }

    /**
     * Compares the vector the model learned for the document's first label with a vector freshly
     * inferred from the document's content. The dot product is raw, not normalized, and assumes
     * both vectors have the layer size.
     */
    private double getDotProductValue(LabelledDocument labelledDocument) {
        double[] learntVector = cachedGraphVectors.getWordVector(labelledDocument.getLabels().get(0));
        double[] inferredVector = cachedGraphVectors.inferVector(labelledDocument).data().asDouble();
        double dotProductValue = 0.0;
        for (int d = 0; d < learntVector.length; d++) {
            dotProductValue += (learntVector[d] * inferredVector[d]);
        }
        return dotProductValue;
    }

    @Override
    public GmRowTableWithProperties inferGraphletVector(DataStructureFactory dataStructureFactory, GmGraphWithProperties graphWithProperties) {
        GmRowTable rowTable;

        PropertyMap properties = new PropertyMap();

        Vertex2WordMapper vertex2WordMapper = processVertices(graphWithProperties, modelConfig.getGraphLetIdPropertyName(), modelConfig.getGraphletSizePropertyName(), modelConfig.getVertexPropertyNames());
        List<LabelledDocument> inferenceData = createDocuments(vertex2WordMapper, graphWithProperties, modelConfig.getWalkPropertyName(), modelConfig.getGraphLetIdPropertyName());

        int vectorDimension = modelConfig.getLayerSize();
        DoubleVectProperty vectorProperty = (DoubleVectProperty) allocateVectorPropertyForSize(
                dataStructureFactory, DOUBLE, 1, vectorDimension);

        properties.put("embedding", vectorProperty);

        long flattenedIndex = 0;
        DoubleArray vectorBackingArray = vectorProperty.getBackingArray();

        double[] embedding = inferSingle(inferenceData);
        LOG.info("Inferred vector: {}", Arrays.toString(embedding));
        for (int d = 0; d < vectorDimension; d++) {
            vectorBackingArray.set(flattenedIndex++, embedding[d]);
        }

        rowTable = new GmRowTable(dataStructureFactory);
        rowTable.overrideNumRows(1);
        return new GmRowTableWithProperties(rowTable, properties);
    }


    /**
     * Sums the inferred vectors of all documents into one accumulator, then divides by the
     * document count to get their mean. The accumulator is locked during each in-place add because
     * parallel stream threads would otherwise update it concurrently.
     */
    private double[] inferSingle(List<LabelledDocument> inferenceData) {
        INDArray vector = Nd4j.zeros(1, modelConfig.getLayerSize());
        cachedGraphVectors.setTokenizerFactory(new CustomTokenizerFactory("\r"));

        inferenceData.parallelStream().forEach(labelledDocument -> {
                    INDArray inferredVector = cachedGraphVectors.inferVector(labelledDocument);
                    synchronized (vector) {
                        vector.addi(inferredVector);
                    }
                }
        );
        vector.divi(inferenceData.size());

        return vector.data().asDouble();
    }

    @Override
    public GmRowTableWithProperties inferGraphletVectorBatched(DataStructureFactory dataStructureFactory, GmGraphWithProperties graphWithProperties) {
        PropertyMap properties = new PropertyMap();
        Vertex2WordMapper vertex2WordMapper = processVertices(graphWithProperties,
                modelConfig.getGraphLetIdPropertyName(),
                modelConfig.getGraphletSizePropertyName(),
                modelConfig.getVertexPropertyNames());
        List<LabelledDocument> inferenceData = createDocuments(vertex2WordMapper, graphWithProperties, modelConfig.getWalkPropertyName(), modelConfig.getGraphLetIdPropertyName());

        ConcurrentMap<String, INDArray> graphletVectors = inferBatched(inferenceData);
        long numGraphlets = graphletVectors.size();


        int vectorDimension = modelConfig.getLayerSize();
        PropertyType graphIdPropType = modelConfig.getGraphIdPropertyType();
        GmProperty graphletProperty = allocatePropertyForSize(
                dataStructureFactory, graphIdPropType, numGraphlets);
        DoubleVectProperty vectorProperty = (DoubleVectProperty) allocateVectorPropertyForSize(
                dataStructureFactory, DOUBLE, numGraphlets, vectorDimension);

        properties.put("graphlet", graphletProperty);
        properties.put("embedding", vectorProperty);

        long rowIndex = 0;
        long flattenedIndex = 0;

        DoubleArray vectorBackingArray = vectorProperty.getBackingArray();

        try {
            for (String documentName : graphletVectors.keySet()) {
                graphletProperty.SET(rowIndex, graphIdPropType.parse(documentName));
                double[] embedding = graphletVectors.get(documentName).data().asDouble();
                for (int d = 0; d < vectorDimension; d++) {
                    vectorBackingArray.set(flattenedIndex++, embedding[d]);
                }
                rowIndex++;
            }
        } catch (GmParseException e) {
            throw new IllegalStateException(e);
        }

        GmRowTable rowTable = new GmRowTable(dataStructureFactory);
        rowTable.overrideNumRows(numGraphlets);
        return new GmRowTableWithProperties(rowTable, properties);
    }

    /**
     * Groups the inferred walk vectors by label. The first vector stored for a label becomes that
     * label's sum and is added into in place, while a separate counter tracks that label's walks.
     * For example, graphlet 7 with three walks ends as the sum of three vectors divided by 3.
     * ConcurrentHashMap performs each merge atomically per key, so concurrent in-place adds to the
     * same sum are serialized.
     */
    private ConcurrentMap<String, INDArray> inferBatched(List<LabelledDocument> inferenceData) {
        ConcurrentMap<String, INDArray> vectors = new ConcurrentHashMap<>();
        ConcurrentMap<String, AtomicInteger> totalWalksPerGraphLet = new ConcurrentHashMap<>();
        cachedGraphVectors.setTokenizerFactory(new CustomTokenizerFactory("\r"));

        inferenceData.parallelStream().forEach(labelledDocument -> {
                    INDArray inferredVector = cachedGraphVectors.inferVector(labelledDocument);
                    String label = labelledDocument.getLabels().get(0);
                    // sum the vectors of all walks of the same graphlet atomically
                    vectors.merge(label, inferredVector, (cachedVector, newVector) -> cachedVector.addi(newVector));
                    totalWalksPerGraphLet.computeIfAbsent(label, key -> new AtomicInteger()).incrementAndGet();
                }
        );
        // Runs only after forEach has returned, so every sum and count is complete before
        // dividing.
        vectors.keySet().parallelStream().
                forEach(vectorKey -> vectors.get(vectorKey).divi(totalWalksPerGraphLet.get(vectorKey).intValue()));

        return vectors;
    }

    /**
     * Handles a single graphlet, so the output omits the source graphlet column.
     */
    @Override
    public GmRowTableWithProperties computeSimilars(DataStructureFactory dataStructureFactory,
                                                    String graphletId,
                                                    int k) {
        return computeSimilarsGeneric(dataStructureFactory, Collections.singletonList(graphletId), k, false);
    }

    @Override
    public GmRowTableWithProperties computeSimilarsBatched(DataStructureFactory dataStructureFactory,
                                                           List<String> graphletIds,
                                                           int k) {
        return computeSimilarsGeneric(dataStructureFactory, graphletIds, k, true);
    }

    /**
     * Clamps k to the number of trained labels and sizes every column to k times the number of
     * requested ids. For example, 3 ids, k of 5 and 4 labels give k of 4 and 12 rows. For each
     * known id, the model's nearest labels are listed and their cosine similarity is recomputed
     * against the id's vector. Unknown ids are collected, and a single IllegalArgumentException
     * naming all of them is thrown after the loop, so no partial table is returned.
     */
    private GmRowTableWithProperties computeSimilarsGeneric(DataStructureFactory dataStructureFactory,
                                                            List<String> graphletIds,
                                                            int k, boolean includeSrcGraphLetColumn) {
        int graphletCount = cachedGraphVectors.getLabelsSource().getLabels().size();
        if (graphletCount < k) {
            k = graphletCount;
        }
        PropertyMap properties = new PropertyMap();
        PropertyType graphIdPropType = modelConfig.getGraphIdPropertyType();

        LOG.info("Graphlet property type: {}", graphIdPropType);
        GmProperty srcGraphletProperty = null;
        if (includeSrcGraphLetColumn) {
            srcGraphletProperty = allocatePropertyForSize(
                    dataStructureFactory, graphIdPropType, k * graphletIds.size());
            properties.put("srcGraphlet", srcGraphletProperty);
        }
        GmProperty dstGraphletProperty = allocatePropertyForSize(
                dataStructureFactory, graphIdPropType, k * graphletIds.size());
        GmDoubleProperty similarityProperty = (GmDoubleProperty) allocatePropertyForSize(
                dataStructureFactory, DOUBLE, k * graphletIds.size());

        properties.put("dstGraphlet", dstGraphletProperty);
        properties.put("similarity", similarityProperty);
        cachedGraphVectors.setTokenizerFactory(new CustomTokenizerFactory("\r"));

        long rowIndex = 0;
        List<String> unknownGraphletIds = new ArrayList<>();

        try {
            for (String graphletId : graphletIds) {
                if (cachedGraphVectors.getLabelsSource().getLabels().contains(graphletId)) {
                    INDArray graphletVector = cachedGraphVectors.getWordVectorMatrix(graphletId);
                    // Used only to shorten similarities to three decimals in the log; the stored
                    // values keep full precision.
                    DecimalFormat df = new DecimalFormat("#.###");
                    // The vector is reshaped into a 1 by n row and duplicated before the
                    // nearest-neighbour query.
                    ArrayList<String> neighbors = new ArrayList<>(cachedGraphVectors.nearestLabels(graphletVector.reshape(1, graphletVector.length()).dup(), k));
                    LOG.info("Similars to {}: ", graphletId);
                    for (String neighbor : neighbors) {
                        double sim = Transforms.cosineSim(graphletVector, cachedGraphVectors.getWordVectorMatrix(neighbor));
                        LOG.info("GraphLet: {}, Similarity: {}", neighbor, df.format(sim));
                        if (includeSrcGraphLetColumn) {
                            srcGraphletProperty.SET(rowIndex, graphIdPropType.parse(graphletId));
                        }
                        dstGraphletProperty.SET(rowIndex, graphIdPropType.parse(neighbor));
                        similarityProperty.set(rowIndex, sim);
                        rowIndex++;
                    }
                } else {
                    unknownGraphletIds.add(graphletId);
                }
            }
        } catch (GmParseException e) {
            throw new IllegalStateException(e);
        }

        if (unknownGraphletIds.size() > 0) {
            throw new IllegalArgumentException(getMessage("UNKNOWN_GRAPHLETS") + ": " + Arrays.toString(unknownGraphletIds.toArray()));
        }

        GmRowTable rowTable = new GmRowTable(dataStructureFactory);
        rowTable.overrideNumRows(k * graphletIds.size());
        return new GmRowTableWithProperties(rowTable, properties);
    }

    @Override
    public GmRowTableWithProperties getTrainedGraphletVectors(DataStructureFactory dataStructureFactory) {
        PropertyMap properties = new PropertyMap();

        List<String> graphletNames = cachedGraphVectors.getVocab().vocabWords().stream()
                .filter(w -> w.isLabel())
                .map(VocabWord::getLabel).collect(Collectors.toList());
        long numGraphlets = graphletNames.size();

        int vectorDimension = modelConfig.getLayerSize();
        PropertyType graphIdPropType = modelConfig.getGraphIdPropertyType();
        GmProperty graphletProperty = allocatePropertyForSize(
                dataStructureFactory, graphIdPropType, numGraphlets);
        DoubleVectProperty vectorProperty = (DoubleVectProperty) allocateVectorPropertyForSize(
                dataStructureFactory, DOUBLE, numGraphlets, vectorDimension);

        properties.put("graphlet", graphletProperty);
        properties.put("embedding", vectorProperty);

        long rowIndex = 0;
        long flattenedIndex = 0;

        DoubleArray vectorBackingArray = vectorProperty.getBackingArray();

        try {
            for (String documentName : graphletNames) {
                graphletProperty.SET(rowIndex, graphIdPropType.parse(documentName));
                double[] embedding = cachedGraphVectors.getWordVector(documentName);

                for (int d = 0; d < vectorDimension; d++) {
                    vectorBackingArray.set(flattenedIndex++, embedding[d]);
                }
                rowIndex++;
            }
        } catch (GmParseException e) {
            throw new IllegalStateException(e);
        }

        GmRowTable rowTable = new GmRowTable(dataStructureFactory);
        rowTable.overrideNumRows(numGraphlets);
        return new GmRowTableWithProperties(rowTable, properties);
    }

    public ParagraphVectors getCachedGraphVectors() {
        return cachedGraphVectors;
    }

    /**
     * Replaces the model that all inference, similarity and export methods use, without changing
     * the config that describes it.
     */
    public void setCachedGraphVectors(ParagraphVectors cachedGraphVectors) {
        this.cachedGraphVectors = cachedGraphVectors;
    }
}
