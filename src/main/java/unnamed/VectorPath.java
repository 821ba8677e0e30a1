/*
 * Holds a named path as an array of PathDataNode plus flags. The copy constructor deep-copies
 * every node and expects the source's pathData to be non-null.
 */
package unnamed;

public abstract class VectorPath extends VectorElement {

    public PathDataNode[] pathData = null;
    public int flags;
    public String pathName;

    // Copy constructor
    public VectorPath(VectorPath vectorPath) {
        this.pathName = vectorPath.pathName;
        this.flags = vectorPath.flags;
        this.pathData = new PathDataNode[vectorPath.pathData.length];
        for (int i = 0; i < vectorPath.pathData.length; i++) {
            this.pathData[i] = new PathDataNode(vectorPath.pathData[i]);
        }
    }

    public VectorPath() {}

    public PathDataNode[] getPathData() {
        return pathData;
    }

    public String getPathName() {
        return pathName;
    }

    public void setPathData(PathDataNode[] nodes) {
        // The nodes can be copied in place only when types and parameter counts match
        boolean sameShape = this.pathData != null && nodes != null && this.pathData.length == nodes.length;
        // When shapes match, values go into the existing nodes, so an array obtained earlier from
        // getPathData sees the update. Otherwise a fresh copy replaces the array and that earlier
        // array goes stale. nodes must be non-null in both cases.
        if (sameShape) {
            for (int i = 0; i < this.pathData.length; i++) {
                if (this.pathData[i].type != nodes[i].type
                        || this.pathData[i].params.length != nodes[i].params.length) {
                    sameShape = false;
                    break;
                }
            }
        }
        if (!sameShape) {
            PathDataNode[] copy = new PathDataNode[nodes.length];
            for (int i = 0; i < nodes.length; i++) {
                copy[i] = new PathDataNode(nodes[i]);
            }
            this.pathData = copy;
        } else {
            // In-place copy: for example, two nodes with 2 and 4 params get their types and all 6
            // values overwritten, and no array is allocated.
            for (int i = 0; i < nodes.length; i++) {
                this.pathData[i].type = nodes[i].type;
                for (int j = 0; j < nodes[i].params.length; j++) {
                    this.pathData[i].params[j] = nodes[i].params[j];
                }
            }
        }
    }

}
