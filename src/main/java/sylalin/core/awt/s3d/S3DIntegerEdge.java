package sylalin.core.awt.s3d;

/**
 * One colour channel along a triangle edge: its value at the edge's pixel on the current line.
 */
public class S3DIntegerEdge {
    int value;
    private int lineStep;
    private int extraStep;

    /**
     * @param start the channel's value at the edge's top vertex
     */
    void setup(S3DTriangleEdge edge, S3DIntegerGradient gradient, int start) {
        // The prestep moves the start from the top vertex to the edge's first pixel on its first
        // line.
        value = start + Math.round(edge.xPrestep * gradient.stepX + edge.yPrestep * gradient.stepY);
        lineStep = Math.round(gradient.stepY + edge.xStep * gradient.stepX);
        // This is lineStep plus one x step, for lines where the edge moves one pixel further.
        extraStep = Math.round(gradient.stepY + (edge.xStep + 1) * gradient.stepX);
    }

    /**
     * Follows the edge to the next line.
     *
     * @param extra whether the edge moved one pixel more than its xStep
     */
    void step(boolean extra) {
        value += extra ? extraStep : lineStep;
    }
}
