/*
 * Pairs a graph with a map of its vertex properties, looked up by name.
 */
package oracle.pgx.runtime;

import oracle.pgx.runtime.property.GmProperty;
import oracle.pgx.runtime.property.PropertyMap;

/**
 * A graph and its vertex properties, each indexed by vertex index.
 */
public class GmGraphWithProperties {
    private final GmGraph graph;
    private final PropertyMap vertexProperties;

    public GmGraphWithProperties(GmGraph graph, PropertyMap vertexProperties) {
        this.graph = graph;
        this.vertexProperties = vertexProperties;
    }

    public GmGraph getGraph() {
        return graph;
    }

    /**
     * The cast is unchecked, so asking for the wrong property class fails with a
     * ClassCastException where the result is assigned, not here.
     */
    @SuppressWarnings("unchecked")
    public <P extends GmProperty<?>> P getVertexPropertyByName(String name) {
        return (P) vertexProperties.get(name);
    }
}
