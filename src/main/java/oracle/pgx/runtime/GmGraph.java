/*
 * Wraps a vertex table; numNodes counts its distinct keys, so duplicate keys in the table count
 * once.
 */
package oracle.pgx.runtime;

public class GmGraph {
    private final GmVertexTable mainVertexTable;

    public GmGraph(GmVertexTable mainVertexTable) {
        this.mainVertexTable = mainVertexTable;
    }

    public int numNodes() {
        return mainVertexTable.numVertices();
    }

    public GmVertexTable getMainVertexTable() {
        return mainVertexTable;
    }
}
