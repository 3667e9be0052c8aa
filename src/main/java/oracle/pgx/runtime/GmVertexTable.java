package oracle.pgx.runtime;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import oracle.pgx.common.types.IdType;

/**
 * The vertices of a graph: the key of each vertex and its index.
 */
public class GmVertexTable {
    private final IdType vertexKeyType;
    private final Map<Object, Integer> keyToId = new HashMap<>();

    /**
     * @param keys the vertex keys (Integer, Long or String, as the key type says), by vertex index
     */
    public GmVertexTable(IdType vertexKeyType, List<?> keys) {
        this.vertexKeyType = vertexKeyType;
        for (int id = 0; id < keys.size(); id++) {
            keyToId.put(keys.get(id), id);
        }
    }

    public IdType getVertexKeyType() {
        return vertexKeyType;
    }

    public int numVertices() {
        return keyToId.size();
    }

    public int vertexKeyToId(Object key) {
        return keyToId.get(key);
    }
}
