package sylalin.core.awt.s3d;

import sylalin.core.geometry.ScreenVertex;

/**
 * One edge of a triangle, walked a line at a time from its top vertex down. A line y belongs to
 * the edge when ceil(top y) <= y < ceil(bottom y), and its pixel is the first at or right of the
 * edge, ceil(x), so two triangles sharing an edge fill each pixel once.
 */
public class S3DTriangleEdge {
    int topY;
    int bottomY;
    int remainingLines;
    int currentX;
    int pixelOffset;
    float depth;

    /**
     * The whole pixels x moves per line, and how far the first pixel lies right of and below the
     * top vertex.
     */
    int xStep;
    float xPrestep;
    float yPrestep;

    private S3DTriangleGradient gradient;
    private ScreenVertex top;
    private float topDepth;
    private float slope;
    private int width;
    private int line;

    /**
     * @param topIndex the index of the upper vertex in the gradient
     * @param bottomIndex the index of the lower vertex
     * @param width the row length of the frame
     * @param height the number of rows; lines outside 0 to height - 1 are left out
     */
    void setup(S3DTriangleGradient gradient, int topIndex, int bottomIndex, int width, int height) {
        this.gradient = gradient;
        this.width = width;
        top = gradient.vertices[topIndex];
        topDepth = gradient.depths[topIndex];
        ScreenVertex bottom = gradient.vertices[bottomIndex];
        // Clamped to the frame: a top above row 0 starts at row 0, and moveTo prestep covers the
        // skipped lines.
        topY = Math.max((int) Math.ceil(top.y), 0);
        // bottomY is exclusive; ceil keeps the shared-edge rule.
        bottomY = Math.min((int) Math.ceil(bottom.y), height);
        // Zero lines when the edge is horizontal or lies wholly above or below the frame.
        remainingLines = Math.max(bottomY - topY, 0);
        // A horizontal edge gets slope 0 and draws no lines.
        slope = bottom.y > top.y ? (bottom.x - top.x) / (bottom.y - top.y) : 0;
        // floor keeps xStep at or below the true step. Example: slope -1.5 gives xStep -2, and x
        // then moves -1 or -2 a line.
        xStep = (int) Math.floor(slope);
        moveTo(topY);
    }

    /**
     * Moves to the next line.
     *
     * @return whether x moved one pixel more than xStep
     */
    boolean step() {
        int lastX = currentX;
        remainingLines--;
        moveTo(line + 1);
        return currentX - lastX > xStep;
    }

    private void moveTo(int y) {
        line = y;
        yPrestep = line - top.y;
        currentX = (int) Math.ceil(top.x + yPrestep * slope);
        xPrestep = currentX - top.x;
        pixelOffset = line * width + currentX;
        // Computed anew from the top vertex each line, so no error builds up along the edge.
        depth = topDepth + xPrestep * gradient.depthStepX + yPrestep * gradient.depthStepY;
    }
}
