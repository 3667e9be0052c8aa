/*
 * Keeps one eagerly created instance whose initialize asks ND4J for its backend and logs that
 * class the first time only, then just returns the same instance.
 */
package oracle.pgx.mllib.backend.dl4j;

import org.nd4j.linalg.factory.Nd4j;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The DeepLearning4J backend: loads ND4J's native backend once.
 */
public final class Dl4jBackend {
    private static final Logger LOG = LoggerFactory.getLogger(Dl4jBackend.class);
    private static final Dl4jBackend BACKEND = new Dl4jBackend();

    private boolean initialized;

    private Dl4jBackend() {
    }

    public static Dl4jBackend getBackend() {
        return BACKEND;
    }

    /**
     * Synchronized, so two first callers cannot both log; returns this so a call can be chained
     * onto getBackend.
     */
    public synchronized Dl4jBackend initialize() {
        if (!initialized) {
            LOG.info("ND4J backend: {}", Nd4j.getBackend().getClass().getName());
            initialized = true;
        }
        return this;
    }
}
