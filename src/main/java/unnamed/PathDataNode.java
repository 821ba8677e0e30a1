package unnamed;

import java.util.Arrays;

/** One path command: its type letter and parameters. */
public final class PathDataNode {
    public char type;
    public final float[] params;

    public PathDataNode(char type, float[] params) {
        this.type = type;
        this.params = params;
    }

    /** Copies the type and the parameters, so the two nodes share no array. */
    public PathDataNode(PathDataNode node) {
        this.type = node.type;
        this.params = Arrays.copyOf(node.params, node.params.length);
    }
}
